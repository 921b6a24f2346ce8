/*
 * Turns broadcasts from the chat library and from the app itself into stored data, sounds, toasts,
 * status bar notifications and screen launches. onReceive first caches the avatar preference, the
 * context and the notification manager on the instance. It then queues incoming SMS and chat
 * messages on the message task queue, and it always queues a BroadcastActionTask that dispatches
 * the remaining actions by name. A message worker saves the message and posts it to the handler
 * with code 131 or 132, so notifyMessage runs on the handler's looper. Messages, presences and
 * accounts that cannot be matched yet are parked in lists on GVoiceSettings instead of being
 * saved.
 */
package com.belrino.gvphone.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.GTalkFriend;
import com.tormerio.chatlib.domain.MsgInfo;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.chatlib.domain.TeleSignInfo;
import com.tormerio.gvoice.GvoiceSms;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.BelriNoActivity;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.CallServiceAdapter;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.common.CallDirection;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.data.DataInterfaceImpl;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ChatEvent;
import com.belrino.gvphone.ui.AddGtalkFriendActivity;
import com.belrino.gvphone.ui.CallLogsActivity;
import com.belrino.gvphone.ui.CallingActivity;
import com.belrino.gvphone.ui.ContactInfoActivity;
import com.belrino.gvphone.ui.ContactListActivity;
import com.belrino.gvphone.ui.FavoritesActivity;
import com.belrino.gvphone.ui.GuideActivity;
import com.belrino.gvphone.ui.KeypadDialerActivity;
import com.belrino.gvphone.ui.MainActivity;
import com.belrino.gvphone.ui.MessagesActivity;
import com.belrino.gvphone.ui.ReplySmsActivity;
import com.belrino.gvphone.ui.SendMessageActivity;
import com.belrino.gvphone.ui.SettingActivity;
import com.belrino.gvphone.ui.StatusActivity;
import com.belrino.gvphone.ui.WelcomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receiver whose fields are filled per broadcast in onReceive and then read by the handler, the
 * message workers and BroadcastActionTask, so onReceive must set them before any work is queued.
 */
@SuppressLint("HandlerLeak")
public class GtalkListenerReceiver extends BroadcastReceiver {
    /**
     * Value of the "avatar" preference, reread on every onReceive and passed to every contact
     * lookup, account lookup and store call made here.
     */
    String avatarPref;
    /**
     * Kept because handleMessage has no context of its own; it is the context of the latest
     * broadcast.
     */
    Context context;
    MessageUtils messageSaver = new CallServiceAdapter();
    /**
     * Captured once when the receiver is constructed, so later changes to
     * RemoteSettings.messageSignatureContent do not reach this instance; it is stripped from shown
     * text and passed to the save calls.
     */
    String messageTag = RemoteSettings.messageSignatureContent;
    /**
     * Only the background branch of notifyMessage uses it, so onReceive must run before any
     * message reaches the handler.
     */
    private NotificationManager notificationManager;
    // handler,处理消息
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Code 131 means obj is a chat MsgInfo, 132 means obj is a GvoiceSms, and 110 means
            // obj is the String to toast.
            switch (msg.what) {
                case 131:// gtalk消息接收完通知
                    notifyMessage(context, msg.obj, true);
                    break;
                case 132:// gvoice消息接收完通知
                    notifyMessage(context, msg.obj, false);
                    break;
                case 110:// 显示提示消息
                    final String str = (String) msg.obj;
                    Toast.makeText(context, str, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    // 显示新消息的提示或通知
    final void notifyMessage(Context context, Object obj, boolean isGmail) {
        String SenderPhoneNumber = null;
        String content = null;
        // 接收 Gtalk信息
        if (isGmail) {
            // The cast depends on isGmail matching the real type of obj; a mismatch throws
            // ClassCastException.
            MsgInfo msg = (MsgInfo) obj;
            SenderPhoneNumber = msg.getFrom();
            // The sender is stored in shared state so that a later tap on the single-sender
            // notification (msgNotifyToChat) can find this sender's thread.
            GVoiceSettings.selfJid = SenderPhoneNumber;
            content = msg.getContent();
            // Every field needed later is read into locals before recycle, and msg is not touched
            // afterwards.
            msg.recycle();
        } else {
            // 接收 GvoiceMessage
            GvoiceSms msg = (GvoiceSms) obj;
            SenderPhoneNumber = msg.getPhoneNumber();
            GVoiceSettings.selfJid = SenderPhoneNumber;
            content = msg.getText();
            msg.recycle();
        }
        DebugLog.w("belrino", "notify接收gvoice消息的number：" + SenderPhoneNumber);
        long contactId;
        // findContactId gives -1 when no contact matches, and then the formatted raw number is
        // shown instead of a display name.
        contactId = ContactsHelper.findContactId(SenderPhoneNumber, avatarPref);
        String name = null;
        if (contactId != -1) {
            name = ContactsHelper.getDisplayNameById(contactId);
        } else {
            name = PhoneNumberHelper.formatNumberForDirection(SenderPhoneNumber, CallDirection.InComing);
        }
        DebugLog.w("belrino", "查询接收gvoice消息的number：" + name);
        // 去掉消息签名
        if (messageTag != null && content.contains(messageTag)) {
            content = content.replace(messageTag, "");
        }
        DebugLog.w("belrino", "DataManager.NUMBER_FROM:" + GVoiceSettings.currentAccount + "from_number:" + SenderPhoneNumber);
        // 应用在前台
        if (CommonUtils.isAppInForeground(context)) {
            String topActivityClassName = CommonUtils.getTopActivityClassName(context);
            // On this screen and the welcome and guide screens that follow, nothing is played or
            // shown.
            if (topActivityClassName.endsWith(BelriNoActivity.class.getSimpleName())) {
            } else if (topActivityClassName.endsWith(WelcomeActivity.class.getSimpleName())) {
            } else if (topActivityClassName.endsWith(GuideActivity.class.getSimpleName())) {
            } else if (topActivityClassName.endsWith(MessagesActivity.class.getSimpleName())) {
                // The messages list only gets a sound; the list itself is refreshed by the
                // updatesms broadcast the worker sends.
                MyApplication.getInstance(context).playSound(ChatEvent.MESSAGE_RECEIVED_FORE.ordinal());
            } else if (topActivityClassName.endsWith(ReplySmsActivity.class.getSimpleName()) && SenderPhoneNumber.equals(GVoiceSettings.currentAccount)) {
                MyApplication.getInstance(context).playSound(ChatEvent.MESSAGE_RECEIVED_FORE.ordinal());
            } else {
                MyApplication.getInstance(context).playSound(ChatEvent.MESSAGE_RECEIVED_FORE.ordinal());
                StringBuffer buff = new StringBuffer();
                buff.append(name).append(" : ");
                // A 60-character message is cut to its first 50 characters plus "...", giving 53
                // characters after "name : ".
                if (content.length() > 50) {
                    String str = content.substring(0, 50);
                    content = str + "...";
                }
                Toast.makeText(context, buff.append(content).toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            // 应用在后台,在 notificationManager 中显示
        } else {
            Notification notification = new Notification();
            notification.icon = R.drawable.ic_notify;
            String brief = name + ":" + content;
            notification.tickerText = brief;
            // messageCount is shared and grows with each background notification, so the text
            // below can report how many messages have arrived.
            GVoiceSettings.messageCount++;
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131034131");
            notification.flags = 16;
            // nameKey collects sender names: Ann then Bob gives "Ann, Bob"; a third message from
            // Bob leaves it unchanged because contains already finds "Bob". The check is a
            // substring test, so a name inside a longer listed name is not appended.
            if (GVoiceSettings.messageCount == 1) {
                GVoiceSettings.nameKey = name;
            } else {
                if (!GVoiceSettings.nameKey.equals(name)) {
                    if (!GVoiceSettings.nameKey.contains(name)) {
                        GVoiceSettings.nameKey += ", " + name;
                        HSLog.i("tag", "DataManager.NOTIFICATION_SIGN_NAME" + GVoiceSettings.nameKey);
                    }
                } else {
                    GVoiceSettings.nameKey = name;
                }
            }
            Intent notificationIntent;
            // A comma means more than one sender, so the tap goes to the messages list; otherwise
            // it opens the chat with the sender saved in selfJid. Both actions come back to this
            // receiver through BroadcastActionTask.
            if (!GVoiceSettings.nameKey.contains(",")) {
                notificationIntent = new Intent();
                notificationIntent.setAction("com.belrino.gvphone.msgNotifyToChat");

            } else {
                notificationIntent = new Intent();
                notificationIntent.setAction("com.belrino.gvphone.messageNotify");
            }
            // The intent carries only an action and is sent as a broadcast, so the tap is handled
            // by this receiver rather than by a screen directly.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
            // One message shows "name: content"; several senders show the count in the title and
            // the name list as text; repeated messages from one sender show the count and the
            // latest message. Ann, Bob, Ann gives count 3 with text "Ann, Bob".
            if (GVoiceSettings.messageCount == 1) {
                notification.setLatestEventInfo(context, context.getString(R.string.app_name), name + ": " + content, contentIntent);
            } else {
                if (!GVoiceSettings.nameKey.equals(name)) {
                    if (!GVoiceSettings.nameKey.contains(name)) {
                        notification.setLatestEventInfo(context, context.getString(R.string.app_name) + "       " + GVoiceSettings.messageCount + "  " + context.getString(R.string.new_message), GVoiceSettings.nameKey, contentIntent);
                    } else {
                        notification.setLatestEventInfo(context, context.getString(R.string.app_name) + "       " + GVoiceSettings.messageCount + "  " + context.getString(R.string.new_message), GVoiceSettings.nameKey, contentIntent);
                    }
                } else {
                    notification.setLatestEventInfo(context, context.getString(R.string.app_name) + "        " + GVoiceSettings.messageCount + "  " + context.getString(R.string.new_message), name + ":" + content, contentIntent);
                }
            }
            // A fixed id of 111 makes each new notification replace the previous one, which is why
            // the count and name list are accumulated in shared state.
            notificationManager.notify(111, notification);
        }
    }

    /**
     * Writes a contact's presence, then refreshes the stored vcard when the avatar hash differs;
     * StatusConstants.dbHelper must already be open, as BroadcastActionTask ensures.
     */
    public static void saveStatus(StatusInfo info, String rawUser) {
        ContentValues values = new ContentValues();
        String hash = info.getAvatarHash();
        String jidStr = info.getRawUser();
        // Capability flag is 1 when isGvPhoneClient is true, else 0.
        int capabilities = info.isGvPhoneClient() ? 1 : 0;
        GmailContactStore.updatePresence(jidStr, info.getStatus().ordinal(), capabilities, rawUser, values);
        // Without an avatar hash only the presence is updated.
        if (hash != null) {
            Cursor c = StatusConstants.dbHelper.query("vcard_temps", new String[]{"photo_hash"}, "jidStr=?", new String[]{jidStr}, null, null, null);
            if (c == null) return;
            // The vcard is saved only when a row exists with a non-null hash that differs ignoring
            // case; stored "ABC" and new "abc" count as equal, and no row means no save.
            if (c.moveToFirst()) {
                String chash = c.getString(0);
                if (chash != null && !chash.equalsIgnoreCase(hash)) {
                    GmailContactStore.saveGtalkVcard(jidStr, hash, values);
                }
            }
            c.close();
        }
    }

    /**
     * Runs for every broadcast this receiver gets; the fields are set first because the handler
     * and both task types read them later.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        DataInterfaceImpl.initialize();
        PrefsStore store = new PrefsStore(context);
        // Reread on each broadcast so every lookup below uses the current preference.
        this.avatarPref = store.getString("avatar");
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 收到新的 gvoice信息
        if (intent.getAction().equals(Data.Action.newGvoiceMsg)) {
            // SMS handling runs on the message task queue so the saves do not run inside onReceive
            // itself.
            TaskExecutor.getInstance().runMessageTask(new Runnable() {
                @Override
                public void run() {
                    GvoiceSms sms = intent.getParcelableExtra("GvoiceMsg");
                    Map<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("MessageType", "SMS");
                    HSAnalytics.sharedAnalytics().logEvent("Message_Received", eventParams);
                    HSLog.d("ihsflurry", "Message_Received" + " = " + eventParams.toString());
                    // An account id of -1 means the account is not stored yet, so the SMS is
                    // parked in GVoiceSettings.phoneContacts instead of being saved or announced.
                    if (AccountUtils.getAccountId(avatarPref, 1) == -1) {
                        HSLog.w("belrino", "未接收gvoice消息的gmail：" + sms.getPhoneNumber());
                        GVoiceSettings.phoneContacts.add(sms);
                    } else {
                        HSLog.w("belrino", "接收gvoice消息的gmail：" + sms.getPhoneNumber());
                        // Saving happens before the post because notifyMessage recycles the object
                        // it receives.
                        messageSaver.saveSms(sms, messageTag, avatarPref);
                        // Code 132 tells the handler the object is a GvoiceSms.
                        Message msg = handler.obtainMessage();
                        msg.what = 132;
                        msg.obj = sms;
                        handler.sendMessage(msg);
                        // 发送消息更新列表
                        CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatesms");
                        try {
                            // A 100 ms pause here applies only to the saved path; the chat worker
                            // below pauses in every case.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // 收到新的 Gtalk信息
        else if (intent.getAction().equals(Data.Action.newGtalkMsg)) {
            // Chat messages go through the same queue as SMS.
            TaskExecutor.getInstance().runMessageTask(new Runnable() {
                public void run() {
                    Map<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("MessageType", "GTalk");
                    HSAnalytics.sharedAnalytics().logEvent("Message_Received", eventParams);
                    HSLog.d("ihsflurry", "Untitled" + " = " + eventParams.toString());
                    MsgInfo msg = intent.getParcelableExtra("GtalkMsg");
                    HSLog.i("belrino", "" + msg.getFrom() + msg.getContent());
                    long contactId = ContactsHelper.findContactId(msg.getFrom(), avatarPref);
                    // A chat message is parked in GVoiceSettings.gvoiceContacts when there is no
                    // stored account or the sender matches no contact.
                    if (AccountUtils.getAccountId(avatarPref, 1) == -1 || contactId == -1) {
                        DebugLog.w("belrino", "登陆前未接收gtalk消息的email：" + msg.getFrom());
                        GVoiceSettings.gvoiceContacts.add(msg);
                    } else {
                        // Saved before the post for the same reason as the SMS path: notifyMessage
                        // recycles msg.
                        messageSaver.saveGtalkMessage(msg, messageTag, avatarPref);
                        Message messageGtalk = handler.obtainMessage();
                        // Code 131 tells the handler the object is a MsgInfo.
                        messageGtalk.what = 131;
                        messageGtalk.obj = msg;
                        handler.sendMessage(messageGtalk);
                        // 发送消息更新列表
                        CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatesms");
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Queued for every action, the two message actions included; those two match no branch in
        // the task and do nothing there.
        TaskExecutor.getInstance().execute(new BroadcastActionTask(this, context, intent, store));
    }

    /**
     * Dispatches one broadcast by its action string; it keeps the receiver to read avatarPref and
     * the result code.
     */
    private static class BroadcastActionTask implements Runnable {
        BroadcastActionTask(GtalkListenerReceiver receiver, Context context, Intent intent, PrefsStore prefs) {
            this.receiver = receiver;
            this.context = context;
            this.receivedIntent = intent;
            this.prefs = prefs;
        }

        final GtalkListenerReceiver receiver;
        private final Context context;
        private final Intent receivedIntent;
        private final PrefsStore prefs;

        @Override
        public void run() {
            // Opens the shared database helper on first use, since the presence, invitation and
            // notification branches query it.
            if (StatusConstants.dbHelper == null) {
                StatusConstants.dbHelper = DatabaseHelper.getInstance(context);
                StatusConstants.dbHelper.open();
            }
            // Scratch values handed to the store calls; the logout branch clears it.
            ContentValues values = new ContentValues();
            String action = receivedIntent.getAction();
            if (action.equals(Data.Action.newGtalkPresence)) {
                StatusInfo statusInfo = (StatusInfo) receivedIntent.getParcelableExtra("GtalkPresence");
                // A presence broadcast without its extra is ignored.
                if (statusInfo == null) {
                    return;
                }
                // Presences are parked in GVoiceSettings.gtalkContacts when no account is stored
                // or the user matches no contact; otherwise they are saved and "status_change" is
                // broadcast.
                if (AccountUtils.getAccountId(receiver.avatarPref, 1) == -1) {
                    HSLog.w("belrino", "未存帐号状态的gmail：" + statusInfo.getRawUser());
                    GVoiceSettings.gtalkContacts.add(statusInfo);
                } else {
                    if (ContactsHelper.findContactId(statusInfo.getRawUser(), receiver.avatarPref) == -1) {
                        HSLog.d("belrino", "未存联系人状态的gmail：" + statusInfo.getRawUser());
                        GVoiceSettings.gtalkContacts.add(statusInfo);
                    } else {
                        HSLog.d("belrino", "正接收状态的gmail：" + statusInfo.getRawUser());
                        GtalkListenerReceiver.saveStatus(statusInfo, receiver.avatarPref);
                        CommonUtils.sendActionBroadcast(context, "status_change");
                    }
                }

            } else if (action.equals(Data.Action.GtalkVoice)) {
                // When the app is in the background the call is labelled "IncomingCall".
                if (CommonUtils.isAppInForeground(context) == false) {
                    GVoiceSettings.directLabel = "IncomingCall";
                }
                TeleSignInfo gtalkVoiceSign = (TeleSignInfo) receivedIntent.getParcelableExtra("GtalkVoice");
                String remoteUser = gtalkVoiceSign.getFrom();
                long time = gtalkVoiceSign.getTime();
                // Drops the resource part of the address: "alice/res1" becomes "alice".
                String remoteBareUser = remoteUser.split("\\/")[0];
                // A caller not found among contacts gets an offline presence recorded under the
                // bare address.
                if (ContactsHelper.findContactId(remoteBareUser, receiver.avatarPref) == -1) {
                    GmailContactStore.updatePresence(remoteBareUser, StatusConstants.statusOffline,
                            0, receiver.avatarPref, values);
                }
                switch (gtalkVoiceSign.getSignType()) {
                case INCOMING_CALL:
                    // The shared CallLauncher.launcher gets the foreground flag, direction, bare
                    // address and time before the calling screen starts.
                    CallLauncher.launcher.setPhoneInCall(CommonUtils.isAppInForeground(context));
                    Intent calling = new Intent(context, CallingActivity.class);
                    CallLauncher.launcher.setDirection(com.belrino.gvphone.callstaff.CallDirection.Received);
                    CallLauncher.launcher.setNumber(remoteBareUser);
                    CallLauncher.launcher.setTime(time);
                    String numberType = ContactsHelper.getNumberTypeLabel(context, remoteBareUser);
                    calling.putExtra("number_type", numberType);
                    // NEW_TASK is required to start an activity from a receiver's context.
                    calling.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(calling);
                    break;
                case END_CALL:
                    Intent end = new Intent();
                    end.setAction("com.belrino.gvphone.endcall");
                    // The end-call broadcast carries the full address including its resource, not
                    // the bare one used for the incoming call.
                    end.putExtra("number", remoteUser);
                    end.putExtra("terminateMsg",gtalkVoiceSign.getTerminateMsg());
                    context.sendBroadcast(end);
                    break;
                case ANSWER_CALL:
                    Intent answer = new Intent();
                    answer.setAction("com.belrino.gvphone.answercall");
                    context.sendBroadcast(answer);
                    break;
                case REJECT_CALL:
                    Intent reject = new Intent();
                    reject.setAction("com.belrino.gvphone.rejectcall");
                    reject.putExtra("number", remoteUser);
                    context.sendBroadcast(reject);
                    break;
                default:
                    break;
                }

            } else if (action.equals(Data.Action.GoogleVoice)) {
                if (CommonUtils.isAppInForeground(context) == false) {
                    GVoiceSettings.directLabel = "IncomingCall";
                }
                TeleSignInfo googleVoiceSignInfo = (TeleSignInfo) receivedIntent.getParcelableExtra("GoogleVoice");
                String remoteUser = googleVoiceSignInfo.getFrom();
                long time = googleVoiceSignInfo.getTime();
                switch (googleVoiceSignInfo.getSignType()) {
                case INCOMING_CALL:
                    Intent calling = new Intent(context, CallingActivity.class);
                    CallLauncher.launcher.setPhoneInCall(CommonUtils.isAppInForeground(context));
                    CallLauncher.launcher.setDirection(com.belrino.gvphone.callstaff.CallDirection.Received);
                    CallLauncher.launcher.setNumber(remoteUser);
                    CallLauncher.launcher.setTime(time);
                    String numberType = ContactsHelper.getNumberTypeLabel(context, remoteUser);
                    calling.putExtra("number_type", numberType);
                    calling.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(calling);
                    break;
                case END_CALL:
                    Intent end = new Intent();
                    end.setAction("com.belrino.gvphone.endcall");
                    end.putExtra("terminateMsg",googleVoiceSignInfo.getTerminateMsg());
                    context.sendBroadcast(end);
                    break;
                case ANSWER_CALL:
                    Intent answer = new Intent();
                    answer.setAction("com.belrino.gvphone.answercall");
                    context.sendBroadcast(answer);
                    break;
                case REJECT_CALL:
                    Intent reject = new Intent();
                    reject.setAction("com.belrino.gvphone.rejectcall");
                    reject.putExtra("number", remoteUser);
                    context.sendBroadcast(reject);
                    break;
                default:
                    break;
                }

            } else if (action.equals(Data.Action.GtalkConClosed)) {
                HSLog.i("belrino", "与服务器断开");
                // On disconnect the stored and library status both become OFFLINE, every presence
                // is reset, and the contact list is told to refresh.
                prefs.putString2("current_status", StatusInfo.Type.OFFLINE.name());
                MeStatus.setStatus(StatusInfo.Type.OFFLINE, null);
                GmailContactStore.resetPresenceStatus();
                CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatecontact");
            } else if (action.equals(Data.Action.RingBackTone)) {
                HSLog.i("smack", "主叫电话线路已接通，开始响铃");
            } else if (action.equals(Data.Action.InvitationResult)) {
                HSLog.i("InvitationResult","from:"+receivedIntent.getCharSequenceExtra("from")+" isAccept:"+receivedIntent.getBooleanExtra("isAccept",false));
                String from = (String) receivedIntent.getCharSequenceExtra("from");
                boolean isAccept = receivedIntent.getBooleanExtra("isAccept",false);
                // An accepted invitation adds the contact; a refused one deletes the
                // gmail_contacts row for this account id and that address.
                if (isAccept) {
                    HSLog.d("belrino", "对方接受邀请:" + from);
                    GmailContactStore.upsertContact(from, null, 0, receiver.avatarPref);
                    CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatecontact");
                } else {
                    HSLog.d("belrino", "对方拒绝邀请:" + from);
                    StatusConstants.dbHelper.deleteRows("gmail_contacts", "account_id=? and bare_jid=?", new String[] { String.valueOf(AccountUtils.getAccountId(receiver.avatarPref,1)), from }, null);
                    CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatecontact");
                }
            } else if (action.equals(Data.Action.Invitated)) {
                // An incoming friend request in the background is labelled "FriendRequest" before
                // the add-friend screen opens.
                if (CommonUtils.isAppInForeground(context) == false) {
                    GVoiceSettings.directLabel = "FriendRequest";
                }
                String from = (String) receivedIntent.getCharSequenceExtra("from");
                HSLog.d("belrino", "被对方邀请:" + from);
                HSLog.d("ihsinvitate", "invitate friend name is " + from);
                Intent intent = new Intent(context, AddGtalkFriendActivity.class);
                intent.putExtra("from", from);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (action.equals("com.belrino.gvphone.homekey_user_logout")) {
                // Clears presences before logging out of the chat library.
                values.clear();
                GmailContactStore.resetPresenceStatus();
                ChatLogin.logout();
            } else if (action.equals(Data.Action.RosterChanged)) {
                @SuppressWarnings("unchecked")
                ArrayList<GTalkFriend> friends = receivedIntent.getParcelableArrayListExtra("rosterChangedList");
                // Each changed friend is upserted with its nickname, and one contact refresh is
                // broadcast after the whole list.
                for (GTalkFriend friend : friends) {
                    String name = friend.getNickname();
                    String user = friend.getUser();
                    HSLog.d("belrino", "rosterchanged:" + user);
                    GmailContactStore.updateContactAndAvatar(user, name, 0, receiver.avatarPref);
                }
                CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatecontact");

            } else if (action.equals("com.tormerio.homekey_pressed_action")) {
                // The home key marks a pending sync and enables the cache before pruning open
                // screens.
                GVoiceSettings.pendingSync = true;
                GVoiceSettings.otherLabel = "HomeButton";
                MessageUtils.clearNotifications();
                GVoiceSettings.directLabel = "Direct";
                GVoiceSettings.enableCache = true;
                HSLog.d("testactivity", "home press, current activity size is " + MyApplication.activities.size());
                if (MyApplication.activities != null) {
                    // With more than one tracked screen and auto answer off, screens from index 1
                    // on are finished and the list is cleared; with three screens, indexes 1 and 2
                    // finish and index 0 stays running but is no longer tracked.
                    if (MyApplication.activities.size() > 1 && !GVoiceSettings.autoAnswer) {
                        for (int i = 1; i < MyApplication.activities.size(); i++) {
                            Activity activity = MyApplication.activities.get(i);
                            activity.finish();
                            HSLog.d("testactivity", "activity finished......., activity is " + activity);
                        }
                        MyApplication.activities.clear();
                    }
                }
            } else if (action.equals("com.belrino.gvphone.enterMain")) {
                GVoiceSettings.directLabel = "LocalNotification";
                Intent intent = null;
                // Reopens the screen recorded in activeCall; the main screen, the default case and
                // a null activeCall also clear the task.
                if (GVoiceSettings.activeCall != null) {
                    switch (GVoiceSettings.activeCall) {

                    case MainActivity:
                        intent = new Intent(context,MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        break;
                    case StatusActivity:
                        intent = new Intent(context,StatusActivity.class);
                        break;
                    case GuideActivity:
                        intent = new Intent(context,GuideActivity.class);
                        break;
                    case WelcomeActivity:
                        intent = new Intent(context,WelcomeActivity.class);
                        break;
                    case SettingActivity:
                        intent = new Intent(context,SettingActivity.class);
                        break;
                    case ContactListActivity:
                        intent = new Intent(context,ContactListActivity.class);
                        break;
                    case CallLogsActivity:
                        intent = new Intent(context,CallLogsActivity.class);
                        break;
                    case KeypadDialerActivity:
                        intent = new Intent(context,KeypadDialerActivity.class);
                        break;
                    case FavoritesActivity:
                        intent = new Intent(context,FavoritesActivity.class);
                        break;
                    case ContactInfoActivity:
                        intent = new Intent(context,ContactInfoActivity.class);
                        break;
                    case MessagesActivity:
                        intent = new Intent(context,MessagesActivity.class);
                        break;
                    case ReplySmsActivity:
                        intent = new Intent(context,ReplySmsActivity.class);
                        break;
                    case SendMessageActivity:
                        intent = new Intent(context,SendMessageActivity.class);
                        break;
                    default:
                        intent = new Intent(context,MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        break;
                    }
                }else{
                    intent = new Intent(context,MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                // addFlags keeps CLEAR_TASK where it was set and adds the NEW_TASK that a
                // receiver's context needs.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (action.equals("com.belrino.gvphone.callNotify")) {
                GVoiceSettings.directLabel = "ViewMissedCall";
                Intent intent = new Intent(context, CallLogsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (action.equals("com.belrino.gvphone.messageNotify")) {
                // Opening the messages list also broadcasts updatesms so it shows the newest
                // messages.
                GVoiceSettings.directLabel = "ViewMessage";
                Intent intent = new Intent(context, MessagesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatesms");
            } else if (action.equals("com.belrino.gvphone.msgNotifyToChat")) {
                GVoiceSettings.directLabel = "ViewMessage";
                Intent intent = new Intent(context, ReplySmsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Looks up the last sender stored by notifyMessage; when no row matches, the reply
                // screen opens without number or thread extras.
                Cursor cursor = StatusConstants.dbHelper.query("contacted_numbers", null, "contacted_number=? ",
                        new String[] { GVoiceSettings.selfJid }, null, null, null);

                if (cursor.moveToFirst()) {
                    String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                    intent.putExtra("activityName", "Notification");
                    intent.putExtra("number", GVoiceSettings.selfJid);
                    // The row's contact_id serves as the thread id and that thread is marked read.
                    intent.putExtra("thread_id", Long.parseLong(contactId));
                    MessageUtils.markThreadRead(Long.parseLong(contactId));
                }
                context.startActivity(intent);
            } else if (action.equals("com.belrino.gvphone.sentsms")) {
                // The result code set for this broadcast decides whether the invitation SMS is
                // logged as sent or failed.
                if (receiver.getResultCode() == Activity.RESULT_OK) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Type", "SMS");
                    map.put("Succeed", "YES");
                    HSAnalytics.sharedAnalytics().logEvent("Friends_Invitation_Sent", map);
                } else {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Type", "SMS");
                    map.put("Succeed", "NO");
                    HSAnalytics.sharedAnalytics().logEvent("Friends_Invitation_Sent", map);
                }
            } else if (action.equals(Data.Action.URL_is_NULL)) {
                Map<String, String> map = new HashMap<String, String>();
                // Records the device as "maker/model/" together with the OS release when this
                // failure action arrives.
                map.put("Phone", new StringBuffer().append(Build.MANUFACTURER + "/" + Build.MODEL + "/").toString());
                map.put("Framware Version", Build.VERSION.RELEASE);
                HSAnalytics.sharedAnalytics().logEvent("Parserplist_Failed", map);
            }
        }
    }
}
