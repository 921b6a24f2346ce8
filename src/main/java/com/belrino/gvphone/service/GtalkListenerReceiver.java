package com.belrino.gvphone.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.MsgInfo;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.gvoice.GvoiceSms;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.BelriNoActivity;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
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
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ChatEvent;
import com.belrino.gvphone.ui.GuideActivity;
import com.belrino.gvphone.ui.MessagesActivity;
import com.belrino.gvphone.ui.ReplySmsActivity;
import com.belrino.gvphone.ui.WelcomeActivity;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class GtalkListenerReceiver extends BroadcastReceiver {
    String avatarPref;
    Context context;
    MessageUtils messageSaver = new CallServiceAdapter();
    String messageTag = RemoteSettings.messageSignatureContent;
    private NotificationManager notificationManager;
    // handler,处理消息
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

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
            MsgInfo msg = (MsgInfo) obj;
            SenderPhoneNumber = msg.getFrom();
            GVoiceSettings.selfJid = SenderPhoneNumber;
            content = msg.getContent();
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
            if (topActivityClassName.endsWith(BelriNoActivity.class.getSimpleName())) {
            } else if (topActivityClassName.endsWith(WelcomeActivity.class.getSimpleName())) {
            } else if (topActivityClassName.endsWith(GuideActivity.class.getSimpleName())) {
            } else if (topActivityClassName.endsWith(MessagesActivity.class.getSimpleName())) {
                MyApplication.getInstance(context).playSound(ChatEvent.MESSAGE_RECEIVED_FORE.ordinal());
            } else if (topActivityClassName.endsWith(ReplySmsActivity.class.getSimpleName()) && SenderPhoneNumber.equals(GVoiceSettings.currentAccount)) {
                MyApplication.getInstance(context).playSound(ChatEvent.MESSAGE_RECEIVED_FORE.ordinal());
            } else {
                MyApplication.getInstance(context).playSound(ChatEvent.MESSAGE_RECEIVED_FORE.ordinal());
                StringBuffer buff = new StringBuffer();
                buff.append(name).append(" : ");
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
            GVoiceSettings.messageCount++;
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131034131");
            notification.flags = 16;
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
            if (!GVoiceSettings.nameKey.contains(",")) {
                notificationIntent = new Intent();
                notificationIntent.setAction("com.belrino.gvphone.msgNotifyToChat");

            } else {
                notificationIntent = new Intent();
                notificationIntent.setAction("com.belrino.gvphone.messageNotify");
            }
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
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
            notificationManager.notify(111, notification);
        }
    }

    public static void saveStatus(StatusInfo info, String rawUser) {
        ContentValues values = new ContentValues();
        String hash = info.getAvatarHash();
        String jidStr = info.getRawUser();
        int capabilities = info.isGvPhoneClient() ? 1 : 0;
        GmailContactStore.updatePresence(jidStr, info.getStatus().ordinal(), capabilities, rawUser, values);
        if (hash != null) {
            Cursor c = StatusConstants.dbHelper.query("vcard_temps", new String[]{"photo_hash"}, "jidStr=?", new String[]{jidStr}, null, null, null);
            if (c == null) return;
            if (c.moveToFirst()) {
                String chash = c.getString(0);
                if (chash != null && !chash.equalsIgnoreCase(hash)) {
                    GmailContactStore.saveGtalkVcard(jidStr, hash, values);
                }
            }
            c.close();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        DataInterfaceImpl.initialize();
        PrefsStore store = new PrefsStore(context);
        this.avatarPref = store.getString("avatar");
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 收到新的 gvoice信息
        if (intent.getAction().equals(Data.Action.newGvoiceMsg)) {
            TaskExecutor.getInstance().runMessageTask(new Runnable() {
                @Override
                public void run() {
                    GvoiceSms sms = intent.getParcelableExtra("GvoiceMsg");
                    Map<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("MessageType", "SMS");
                    HSAnalytics.sharedAnalytics().logEvent("Message_Received", eventParams);
                    HSLog.d("ihsflurry", "Message_Received" + " = " + eventParams.toString());
                    if (AccountUtils.getAccountId(avatarPref, 1) == -1) {
                        HSLog.w("belrino", "未接收gvoice消息的gmail：" + sms.getPhoneNumber());
                        GVoiceSettings.phoneContacts.add(sms);
                    } else {
                        HSLog.w("belrino", "接收gvoice消息的gmail：" + sms.getPhoneNumber());
                        messageSaver.saveSms(sms, messageTag, avatarPref);
                        Message msg = handler.obtainMessage();
                        msg.what = 132;
                        msg.obj = sms;
                        handler.sendMessage(msg);
                        // 发送消息更新列表
                        CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatesms");
                        try {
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
            TaskExecutor.getInstance().runMessageTask(new Runnable() {
                public void run() {
                    Map<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("MessageType", "GTalk");
                    HSAnalytics.sharedAnalytics().logEvent("Message_Received", eventParams);
                    HSLog.d("ihsflurry", "Untitled" + " = " + eventParams.toString());
                    MsgInfo msg = intent.getParcelableExtra("GtalkMsg");
                    HSLog.i("belrino", "" + msg.getFrom() + msg.getContent());
                    long contactId = ContactsHelper.findContactId(msg.getFrom(), avatarPref);
                    if (AccountUtils.getAccountId(avatarPref, 1) == -1 || contactId == -1) {
                        DebugLog.w("belrino", "登陆前未接收gtalk消息的email：" + msg.getFrom());
                        GVoiceSettings.gvoiceContacts.add(msg);
                    } else {
                        messageSaver.saveGtalkMessage((MsgInfo) msg, messageTag, avatarPref);
                        Message messageGtalk = handler.obtainMessage();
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
        TaskExecutor.getInstance().execute(new GtalkListenerReceiverClosure4(this, context, intent, store));
    }
}
