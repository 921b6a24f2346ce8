/*
 * Shows one chat conversation with a single contact or set of numbers, and sends text, voice and
 * image messages into it. Messages are loaded 50 at a time on background threads into the shared
 * messages list, which is kept in ascending timestamp order so its last element is the newest. The
 * handler then binds that list to the adapter on the UI thread. Callbacks from MessageManager and
 * the contact notifiers update the same list and post adapter refreshes through the handler. Every
 * send first calls buildMessageInfo, which resolves route type, local and remote numbers from the
 * intent extras (while initialLoad is set), then from the newest message, then from the signed-in
 * account. Scrolling to the top of a full list pages in older messages.
 */
package com.belrino.moplusapp.message;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.ContactChangeNotifier;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AudioPlayer;
import com.belrino.moplusapp.util.AudioPlayerManager;
import com.belrino.moplusapp.util.CallEndTracker;
import com.belrino.moplusapp.util.MessageSender;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.util.PreferenceStore;
import com.belrino.moplusapp.view.AudioRecordPromptView;
import com.belrino.moplusapp.view.MessageButtonMenuView;
import com.belrino.moplusapp.view.PreViewPhotoView;
import com.belrino.tiger.api.Account;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.ChangeNotifier;
import com.belrino.tiger.api.ChatMessage;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.MessageContent;
import com.belrino.tiger.api.MessageManager;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.util.CountryCodeProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.vallara.ads.common.error.AdError;
import net.vallara.ads.expressad.BannerAd;

/**
 * Display chat conversation
 */
@SuppressLint("HandlerLeak")
public class MultiMediaChatActivity extends BaseActivity implements ContactChangeNotifier.Listener, MessageAdapter.Listener, PreViewPhotoView.OnSaveListener,
        ChangeNotifier.ChangeListener, MessageManager.MessageListener {
    private ImageView menuButton;
    private ContactManager contactService;
    private AccountService accountService;
    private MessageManager messageManager;
    private MessageSender messageSender;
    /**
     * Conversation partner from the "contact" extra; may start null, in which case isSameContact
     * resolves it from the first matching message, and IGmailContact instances are replaced by
     * refreshed copies to pick up presence.
     */
    private IContactBase contact;
    /**
     * Null until the first load completes, which is why each listener callback falls back to
     * loadMessagesAsync when it sees null; it is replaced wholesale by background loads and by the
     * older-page loader.
     */
    private List<ChatMessage> messages;
    private MessageAdapter messageAdapter;
    private InputMethodManager inputMethodManager;
    private ListView messageList;
    /**
     * Numbers from the "message_numbers" extra; when non-empty they take precedence over contact
     * both for loading and for deciding whether an incoming message belongs here.
     */
    private List<String> messageNumbers;
    private TextView titleView;
    /**
     * True only between onResume and onPause; decides whether incoming messages are marked read at
     * once and whether onMessageCreated reports the message as handled.
     */
    private boolean resumed;
    private ImageView statusIcon;
    private MessageButtonMenuView inputBar;
    private VoiceRecorder voiceRecorder;
    private AudioRecordPromptView recordTipsView;
    private EditText inputEditText;
    private ProgressDialog progressDialog;
    /**
     * Set when the first banner is attached, so later ad loads are not added again and a tap on
     * the ad area no longer opens AddFriendActivity.
     */
    private boolean adShown;
    /**
     * Drafts are keyed by the contact's display name, so two contacts sharing a display name share
     * one draft slot.
     */
    private PreferenceStore draftStore;
    private PreViewPhotoView imagePreview;
    /**
     * True after onCreate or onNewIntent; while set, the route and number extras of the intent win
     * over the newest message, and it is cleared once a matching message is created so later sends
     * follow the conversation.
     */
    private boolean initialLoad;
    private BannerAd adView;
    /**
     * Constructed on the main thread, so handleMessage runs there; background loaders only replace
     * the messages list and send a what code, leaving all view work to this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Older page was prepended; arg1 holds the list size before prepending. With 50
                // shown and 50 older loaded, size is 100 and the selection is 100 - 50 - 1 = 49,
                // the last of the new rows, just above the row that was at the top, so the view
                // does not jump.
                case 11:
                    messageAdapter.setMessages(messages);
                    messageList.setSelection(messages.size() - msg.arg1 - 1);
                    break;
                // Full load finished: dismiss any progress dialog, bind the list, scroll toward
                // the newest message, then pick the input hint and title.
                case 10:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Route and number from the intent are the defaults for the hint.
                    CallManager.CallType routeType = (CallManager.CallType) getIntent().getSerializableExtra("route_type");
                    String remoteNumber = getIntent().getStringExtra("remote_number");
                    String fatherActivity = getIntent().getStringExtra("father_activity");
                    messageAdapter.setMessages(messages);
                    int i = messages.size();
                    messageList.setSelection(i);
                    if (i > 0) {
                        // After the first incoming message, or when opened from
                        // MessageThreadActivity, the newest message's route and number override
                        // the intent extras, so the hint matches what a reply would actually use.
                        if (!initialLoad || MessageThreadActivity.class.getSimpleName().equals(fatherActivity)) {
                            routeType = messages.get(i - 1).getRouteType();
                            remoteNumber = messages.get(i - 1).getRemoteNumber();
                        }
                    }
                    updateHint(routeType, remoteNumber);
                    updateTitle();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Picks the input hint from the route type; the hint is blanked unless route, contact and a
     * non-empty remote number are all present. Routes ending in NUMBER and unknown routes share
     * the same number hint text.
     */
    private void updateHint(CallManager.CallType routeType, String remoteNumber) {
        if (routeType != null && contact != null && !TextUtils.isEmpty(remoteNumber)) {
            String type = getString(R.string.message_type_sip_number);
            switch (routeType) {
                case SIP_TO_NUMBER:
                case XMPP_TO_NUMBER:
                    inputEditText.setHint(type);
                    break;
                case XMPP_TO_XMPP:
                    inputEditText.setHint(R.string.message_type_gtalk);
                    break;
                case SIP_TO_SIP:
                    inputEditText.setHint(R.string.message_type_mo);
                    break;
                default:
                    inputEditText.setHint(type);
                    break;
            }
        } else {
            inputEditText.setHint("");
        }
    }

    /**
     * Reloads the newest 50 messages on a new thread and marks them read, using messageNumbers
     * when non-empty and contact otherwise. If both are null nothing is loaded and the handler is
     * not signalled, so the list stays as it was.
     */
    private void loadMessagesAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (contact != null || messageNumbers != null) {
                    if (messageNumbers != null && !messageNumbers.isEmpty()) {
                        // load messages by the given numbers
                        messages = messageManager.loadMessages(messageNumbers,
                                50, -1L);
                        messageManager.markRead(messageNumbers);
                    } else {
                        // load messages by contact
                        messages = messageManager.loadMessages(contact,
                                50, -1L);
                        messageManager.markRead(contact);
                    }
                    // Refreshing an IGmailContact picks up its current presence for updateTitle,
                    // which runs after the handler receives code 10.
                    if (contact instanceof IGmailContact) {
                        // refresh GTalk contact
                        contact = contactService.refreshContact(contact);
                    }
                    // Hands the freshly assigned list to the UI thread; all adapter binding
                    // happens in the handler, not here.
                    handler.sendEmptyMessage(10);
                }
            }
        }).start();
    }

    /**
     * Inserts in ascending timestamp order by scanning from the newest end. With timestamps [10,
     * 20, 30] and a new 25: 30 is not older, 20 is, so it goes to index 2, giving [10, 20, 25,
     * 30]. A message with an equal timestamp lands before the existing one. An id already present
     * among the scanned elements makes this return without inserting.
     */
    private void insertMessage(ChatMessage msg) {
        for (int i = messages.size() - 1; i >= 0; --i) {
            if (msg.getId() == messages.get(i).getId()) {
                return;
            }
            if (msg.getTimestamp() > messages.get(i).getTimestamp()) {
                messages.add(i + 1, msg);
                return;
            }
        }
        // Reached when the list is empty or the message is older than every element.
        messages.add(0, msg);
    }

    /**
     * Logs the click, hides the keyboard, shows the ad area again, and sends the typed text only
     * when a contact is set, buildMessageInfo resolves a route, and the text is non-empty; each
     * failing check only logs.
     */
    private void sendMessage() {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("From","Chat");
        Analytics.logEvent("Chat_SendButton_Clicked",paramMap);
        Logger.log("Chat_SendButton_Clicked = " + paramMap.toString());

        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS, null);
        inputBar.getRl_ad_area().setVisibility(View.VISIBLE);
        if(null != adView){
            adView.setVisibility(View.VISIBLE);
        }
        if (null == contact) {
            Logger.debug("contact = null, cancel sending");
        } else {
            MessageInfo msgSendingInfo = buildMessageInfo();
            if (null == msgSendingInfo) {
                Logger.debug("msgSendingInfo = null, cancel sending");
            } else {
                String content = inputEditText.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    Logger.debug("content = null, cancel sending");
                } else {
                    // Input is cleared only after the send is handed to messageSender;
                    // setMaxLines(1) collapses the box that grew while typing.
                    MessageContent messageContent = MessageContent.Factory.fromText(content);
                    messageSender.sendMessage(msgSendingInfo.localNumber, msgSendingInfo.remoteNumber, msgSendingInfo.routeType, messageContent);
                    inputEditText.setText("");
                    inputEditText.setMaxLines(1);
                }
            }
        }
    }

    /**
     * Decides whether a message from a listener callback belongs to this conversation. With
     * messageNumbers it is a set lookup; otherwise it compares against the contact, resolving the
     * contact first if it is still null.
     */
    private boolean isSameContact(ChatMessage msg) {
        if (messageNumbers != null && !messageNumbers.isEmpty()) {
            // Addresses containing "@" are looked up as they are, others after
            // CountryCodeProvider.normalize, so messageNumbers must hold normalized numbers for
            // phone numbers to match.
            return msg.getRemoteNumber().contains("@") ? messageNumbers.contains(msg.getRemoteNumber())
                    : messageNumbers.contains(CountryCodeProvider.normalize(msg.getRemoteNumber()));
        } else {
            // Without messageNumbers, the number to match is the intent's remote_number, or
            // failing that the newest loaded message's remote number.
            String number = getIntent().getStringExtra("remote_number");
            if (number == null && messages != null && messages.size() > 0) {
                number = messages.get(messages.size() - 1).getRemoteNumber();
            }
            Logger.debug("isSameContact(), contact =" + contact);
            // Lazy resolution when the activity opened without a contact: the first message from
            // the expected number looks up the contact by address or number and reloads the list
            // on the calling thread.
            if (contact == null && number.equals(msg.getRemoteNumber())) {
                if (number.contains("@")) {
                    contact = contactService.lookupContact(number,
                            ContactManager.LookupMode.BY_EMAIL_GTALK);
                } else {
                    contact = contactService.lookupContact(number,
                            ContactManager.LookupMode.BY_NUMBER);
                }
                messages = messageManager.loadMessages(contact, 50, -1L);
                // Title and adapter contact must change on the UI thread, so they are posted
                // rather than set here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (contact != null) {
                            titleView.setText(contact instanceof IDummyContact ? NumberUtils
                                    .formatDisplayNumber(contact.getDisplayName()) : contact
                                    .getDisplayName());
                            messageAdapter.setContact(contact);
                        }
                    }
                });
                // Returning true lets the caller insert the message too; insertMessage skips it
                // when it meets the same id while scanning the reloaded list.
                return true;
            }
            // Phone contacts match an "@" address against their emails exactly, and a number
            // against each stored phone number after normalizing both sides.
            if (contact instanceof IPhoneContact) {
                IPhoneContact phoneContact = (IPhoneContact) contact;
                if (msg.getRemoteNumber().contains("@"))
                    for (IPhoneContact.HSContactContent contactContent : phoneContact.getEmails()) {
                        if (contactContent.getValue().equals(msg.getRemoteNumber()))
                            return true;
                    }
                else {
                    for (IPhoneContact.HSContactContent contactContent : phoneContact.getPhoneNumbers()) {
                        Logger.debug("isSameContactMessage(), phone contact  = #" + contactContent.getValue() + "#, message contact = #" + msg.getRemoteNumber() + "#");
                        if (CountryCodeProvider.normalize(contactContent.getValue()).equals(
                                CountryCodeProvider
                                        .normalize(msg.getRemoteNumber())))
                            return true;
                    }
                }
            } else if (contact instanceof IGmailContact) {
                IGmailContact gmailContact = (IGmailContact) contact;
                Logger.debug("isSameContactMessage(), gmail contact name = #" + gmailContact.getAccount() + "#, new message contact name = #" + msg.getRemoteNumber() + "#");
                if (msg.getRemoteNumber().equals(gmailContact.getAccount())) {
                    Logger.debug("isSameContactMessage(), new message is same contact message");
                    return true;
                }
            } else if (contact == null) {
                return false;
            } else if (contact.getDisplayName().contains("@")) {
                return contact.getDisplayName().equals(msg.getRemoteNumber());
            } else {
                return CountryCodeProvider.normalize(contact.getDisplayName())
                        .equals(CountryCodeProvider
                                .normalize(msg.getRemoteNumber()));
            }
        }
        return false;
    }

    /**
     * Resolves route type, local number and remote number for a send, in precedence order: intent
     * extras (only while initialLoad is set), then the newest message for any field still empty,
     * then account defaults. Returns null when no remote number can be found or no account fits
     * the route.
     */
    private MessageInfo buildMessageInfo() {
        MessageInfo ret = new MessageInfo();
        if (initialLoad) {
            ret.routeType = (CallManager.CallType) getIntent().getSerializableExtra(
                    "route_type");
            ret.remoteNumber = getIntent().getStringExtra("remote_number");
            ret.localNumber = getIntent().getStringExtra("local_number");
        }
        // Each field is filled independently, so an intent may supply the remote number while the
        // route comes from the newest message.
        if (messages != null && messages.size() > 0) {
            if (ret.routeType == null) {
                ret.routeType = messages.get(messages.size() - 1).getRouteType();
            }
            if (TextUtils.isEmpty(ret.localNumber)) {
                ret.localNumber = messages.get(messages.size() - 1).getLocalNumber();
            }
            if (TextUtils.isEmpty(ret.remoteNumber)) {
                ret.remoteNumber = messages.get(messages.size() - 1).getRemoteNumber();
            }
        }
        if (TextUtils.isEmpty(ret.remoteNumber)) {
            Logger.debug("remote number is null");
            return null;
        }
        Account account1 = accountService.getAccount();

        // Default route: an account with GOOGLE or TEL entries gives SIP_TO_SIP; otherwise a GTalk
        // account is required, and a local number without "@" gives XMPP_TO_NUMBER while a missing
        // or "@" local number gives XMPP_TO_XMPP.
        if (ret.routeType == null) {
            if (account1 != null
                    && (account1.hasAccountType(Account.AccountType.GOOGLE) || account1
                    .hasAccountType(Account.AccountType.TEL))) {
                ret.routeType = CallManager.CallType.SIP_TO_SIP;
            } else if (accountService.getGTalkAccount() == null) {
                Logger.debug("gtalk account is null");
                return null;
            } else if (ret.localNumber != null && !ret.localNumber.contains("@")) {
                ret.routeType = CallManager.CallType.XMPP_TO_NUMBER;
            } else {
                ret.routeType = CallManager.CallType.XMPP_TO_XMPP;
            }
        }

        // Default local number for SIP routes: an "@" remote prefers the first GOOGLE entry then
        // TEL; a plain remote number prefers the first TEL entry then GOOGLE. For example, a
        // remote "12345" with both entry types picks the TEL address.
        if (TextUtils.isEmpty(ret.localNumber)) {
            if (account1 != null && (CallManager.CallType.SIP_TO_SIP == ret.routeType
                    || CallManager.CallType.SIP_TO_NUMBER == ret.routeType)) {
                if (ret.remoteNumber.contains("@")) {
                    if (account1.hasAccountType(Account.AccountType.GOOGLE)) {
                        ret.localNumber = account1.getAccountEntries(
                                Account.AccountType.GOOGLE).get(0).getAddress();
                    } else if (account1.hasAccountType(Account.AccountType.TEL)) {
                        ret.localNumber = account1.getAccountEntries(
                                Account.AccountType.TEL).get(0).getAddress();
                    } else {
                        return null;
                    }
                } else {
                    if (account1.hasAccountType(Account.AccountType.TEL)) {
                        ret.localNumber = account1.getAccountEntries(
                                Account.AccountType.TEL).get(0).getAddress();
                    } else if (account1.hasAccountType(Account.AccountType.GOOGLE)) {
                        ret.localNumber = account1.getAccountEntries(
                                Account.AccountType.GOOGLE).get(0).getAddress();
                    } else {
                        return null;
                    }
                }
            } else if (CallManager.CallType.XMPP_TO_XMPP == ret.routeType
                    || CallManager.CallType.XMPP_TO_NUMBER == ret.routeType) {
                GTalkAccount gtalkAccount = accountService.getGTalkAccount();
                if (gtalkAccount == null) {
                    return null;
                }
                ret.localNumber = gtalkAccount.getJid();
            } else {
                return null;
            }
        }
        // For SIP_TO_SIP the local number is checked against the account again: an "@" local
        // number is kept only if a GOOGLE entry exists, otherwise swapped for the first TEL
        // address; a plain number is kept only if a TEL entry exists, otherwise swapped for the
        // first GOOGLE address; with neither, the send is refused.
        if (ret.routeType == CallManager.CallType.SIP_TO_SIP) {
            Logger.debug("getMessagePart(), before from = " + ret.localNumber);
            if (ret.localNumber.contains("@")) {
                if (account1.hasAccountType(Account.AccountType.GOOGLE)) {
                } else if (account1.hasAccountType(Account.AccountType.TEL)) {
                    ret.localNumber = account1.getAccountEntries(
                            Account.AccountType.TEL).get(0).getAddress();
                } else {
                    return null;
                }
            } else {
                if (account1.hasAccountType(Account.AccountType.TEL)) {
                } else if (account1.hasAccountType(Account.AccountType.GOOGLE)) {
                    ret.localNumber = account1.getAccountEntries(
                            Account.AccountType.GOOGLE).get(0).getAddress();
                } else {
                    return null;
                }
            }
            Logger.debug("getMessagePart(), after from =" + ret.localNumber);
        }
        return ret;
    }

    /**
     * Menu item order in items must match the case indexes below: 0 places a call, 1 opens contact
     * info, 2 asks to delete the conversation.
     */
    private void showMenuDialog() {
        String[] items = {
                getResources().getString(R.string.calllog_menu_item_2),
                getResources().getString(R.string.msg_menu_item_6),
                getResources().getString(R.string.msg_menu_item_2)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Analytics.logEvent("Chat_MenuCallButton_Clicked");
                                Logger.log("ihsflurry", "Chat_MenuCallButton_Clicked = ");
                                messageSender.placeCall(contact);
                                break;

                            case 1:
                                Analytics.logEvent("Chat_MenuContactButton_Clicked");
                                Logger.log("ihsflurry", "Chat_MenuContactButton_Clicked = ");
                                Intent intent = new Intent(MultiMediaChatActivity.this, ChatContactInfoActivity.class);
                                intent.putExtra("contact", contact);
                                intent.putExtra("father_activity", "MultimediaChatActivity");
                                startActivity(intent);
                                break;

                            case 2:
                                showDeleteDialog();
                                break;
                        }
                    }
                }
        );
        AlertDialog dlg = builder.create();
        dialogs.add(dlg);
        dlg.show();
    }

    /**
     * The positive button is labelled Cancel and only dismisses; the negative button labelled
     * delete finishes the activity and deletes the whole conversation on a background thread.
     */
    private void showDeleteDialog() {
        Analytics.logEvent("Chat_MenuDeleteButton_Clicked");
        Logger.log("ihsflurry", "Chat_MenuDeleteButton_Clicked = ");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setItems(null, null);
        builder.setMessage(R.string.msg_message_del_one);
        builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }

        );
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The activity finishes first so the user does not watch the list empty;
                        // the delete thread reads the contact field when it runs.
                        finish();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                messageManager.deleteConversation(contact);
                            }
                        }).start();
                    }
                }

        );
        AlertDialog dialog = builder.create();
        dialogs.add(dialog);
        dialog.show();
    }

    /**
     * Null contact shows a connecting placeholder with no status icon; IGmailContact shows a
     * presence icon, with unknown presence drawn as offline; other non-phone contacts show the
     * formatted display name, or the unknown-number string when it is empty.
     */
    private void updateTitle() {
        if (null == contact) {
            statusIcon.setVisibility(View.GONE);
            titleView.setText("Connecting...");
        } else if (contact instanceof IGmailContact) {
            switch (((IGmailContact)contact).getPresence()) {
                case ONLINE:
                    statusIcon.setImageResource(R.drawable.monkey_android_main_status_call_online);
                    break;
                case AWAY:
                    statusIcon.setImageResource(R.drawable.monkey_android_main_away);
                    break;
                case BUSY:
                    statusIcon.setImageResource(R.drawable.monkey_android_main_status_call_donotdisturb);
                    break;
                case OFFLINE:
                    statusIcon.setImageResource(R.drawable.monkey_android_main_status_call_offline);
                    break;
                default:
                    statusIcon.setImageResource(R.drawable.monkey_android_main_status_call_offline);
                    break;
            }
            statusIcon.setVisibility(View.VISIBLE);
            titleView.setText(contact.getDisplayName());
        } else if (contact instanceof IPhoneContact) {
            titleView.setText(contact.getDisplayName());
            statusIcon.setVisibility(View.GONE);
        } else {
            titleView.setText(!TextUtils.isEmpty(contact.getDisplayName()) ? NumberUtils.formatDisplayNumber(contact.getDisplayName()) : getString(R.string.number_type_unknown));
            statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Counts an open triggered from a notification; called from both onCreate and onNewIntent,
     * each time with the intent current at that moment.
     */
    private void trackNotificationClick() {
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Map<String, String> notificationInfo = new HashMap<>();
            notificationInfo.put("Type", "NewMessage");
            Analytics.logEvent("Notification_Clicked", notificationInfo);
        }
    }

    @Override
    public void onMessageContentUpdated(final long messageId, final MessageContent content) {
        Logger.debug("onMessageContentChanged(), msg id = " + messageId + ", content = "
                + content);
        if (messages == null) {
            // if message list hasn't been created, just refresh all data
            loadMessagesAsync();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (ChatMessage item : messages) {
                            if (item.getId() == messageId) {
                                item.setContent(content);
                            }
                        }
                        if (null != messageAdapter) {
                            messageAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception exception) {
                    }
                }
            });
        }
    }

    @Override
    public void onMessageStateChanged(final long messageId, final boolean whole, CallManager.CallType routeType,
                                     final com.belrino.tiger.api.Message2.MessageEvent status) {
        if (messages == null) {
            // if message list hasn't been created, just refresh all data
            loadMessagesAsync();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("onMessageStatusChanged(), messageStatus = "
                            + String.valueOf(status)
                            + " msgId = "
                            + messageId);
                    for (ChatMessage msg : messages) {
                        if (msg.getId() == messageId) {
                            msg.setStatus(status);
                            if (null != messageAdapter) {
                                messageAdapter.notifyDataSetChanged();
                            }

                            if (msg.isOutgoing()
                                    && msg.getStatus() == ChatMessage.Status.FAIL_INVALID_REMOTE_NUMBER) {
                                // Numbers without a leading "+" are shown with the value of
                                // getCountryCode prepended as text; numbers starting with "+" are
                                // shown unchanged.
                                String toNumber = msg.getRemoteNumber().startsWith("+") ? msg
                                        .getRemoteNumber() : CountryCodeProvider
                                        .getCountryCode() + msg.getRemoteNumber();
                                Toast.makeText(
                                        MultiMediaChatActivity.this.getApplicationContext(),
                                        MultiMediaChatActivity.this.getString(
                                                R.string.sip_number_is_not_valid, toNumber),
                                        Toast.LENGTH_LONG)
                                        .show();
                            } else if (msg.isOutgoing()
                                    && msg.getStatus() == ChatMessage.Status.FAIL_NOT_ENOUGH_CREDIT) {
                                messageSender.handleNotEnoughCredit();
                            } else if (msg.isOutgoing()
                                    && msg.getStatus() == ChatMessage.Status.FAIL_NOT_SUPPORT_COUNTRY) {
                                Toast.makeText(MultiMediaChatActivity.this.getApplicationContext(),
                                        R.string.send_sip_message_unsuport_country,
                                        Toast.LENGTH_LONG).show();
                            } else if (msg.isOutgoing()
                                    && msg.getStatus() == ChatMessage.Status.FAIL_REMOTE_USER_INVALID) {
                                Toast.makeText(MultiMediaChatActivity.this.getApplicationContext(),
                                        R.string.send_sip_message_invalid_remote_user,
                                        Toast.LENGTH_LONG).show();
                            } else if (!msg.isOutgoing() && resumed
                                    && ChatMessage.Status.SUCCESS == msg.getStatus()) {
                                // Marking read happens off the UI thread; it only runs while
                                // resumed, so messages arriving in the background stay unread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageManager.markMessageRead(msg);
                                    }
                                }).start();
                            }
                        }
                    }
                    if (messageId == imagePreview.getCurrentShowMesssageId()) {
                        imagePreview.update2();
                    }
                }
            });
        }
    }

    @Override
    public void onSave(Uri uri) {
        MessageInfo msgSendingInfo = buildMessageInfo();
        if (null != msgSendingInfo) {
            MessageContent messageContent = MessageContent.Factory.fromUri(uri);
            messageSender.sendMessage(msgSendingInfo.localNumber, msgSendingInfo.remoteNumber, msgSendingInfo.routeType, messageContent);
            imagePreview.hide();
        }
    }

    @Override
    public void onMessageDeleted(final ChatMessage message) {
        Logger.debug("onMessageDeleted(), message = " + message);
        if (null == messages) {
            // if message list hasn't been created, just refresh all data
            loadMessagesAsync();
        } else if (isSameContact(message)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ChatMessage itemRemoved = null;
                        for (ChatMessage item : messages) {
                            if (item.getId() == message.getId()) {
                                itemRemoved = item;
                            }
                        }
                        if (null != itemRemoved) {
                            messages.remove(itemRemoved);
                            if (null != messageAdapter) {
                                messageAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception exception) {
                    }
                }
            });
        }
    }

    @Override
    public void onContactsChanged(List<String> numbers) {
        if (null != contact) {
            if (contact instanceof IGmailContact) {
                contact = contactService.refreshContact(contact);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTitle();
                }
            });
        }
    }

    @Override
    public void onContactsChanged(Set<String> ids) {
    }

    @Override
    public void onMessageRead(List<Long> msgIds, final int readState) {
        Logger.debug("onMessageRead()");
        if (messages == null) {
            // if message list hasn't been created, just refresh all data
            loadMessagesAsync();
        } else {
            boolean needUpdate = false;
            for (ChatMessage item : messages) {
                if (msgIds.contains(item.getId())) {
                    item.setReadState(readState);
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (messageAdapter != null) {
                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the views and wires the input bar, typing notification, banner ad and voice recorder;
     * must run after setContentView and before initListeners, which uses inputBar, voiceRecorder
     * and messageList.
     */
    protected void initViews() {
        messageList = (ListView) findViewById(R.id.lv_sms_body);
        messageList.setDivider(null);
        messageList.setAnimationCacheEnabled(false);
        messageList.setDrawingCacheEnabled(false);
        statusIcon = (ImageView) findViewById(R.id.iv_sms_status);
        menuButton = (ImageView) findViewById(R.id.iv_sms_menu);
        recordTipsView = (AudioRecordPromptView) findViewById(R.id.rl_recoder_tips);
        inputBar = (MessageButtonMenuView) findViewById(R.id.ll_chat_input_bar);
        inputBar.setListeners(this);
        inputBar.getRl_ad_area().setVisibility(View.VISIBLE);
        inputBar.getRl_ad_area().setOnClickListener(this);
        inputBar.getBt_sms_send().setOnClickListener(this);
        inputEditText = inputBar.getEt_sms_content();
        inputEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            // Typing is announced only when a route can be resolved, since
                            // notifyTyping needs the route type.
                            MessageInfo msgSendingInfo = buildMessageInfo();
                            if (msgSendingInfo != null) {
                                messageSender.notifyTyping(msgSendingInfo.routeType);
                            }
                        }
                    }
                });
        inputMethodManager = inputBar.getInputMethodManager();

        adView = new BannerAd(this,getString(R.string.banner_placement_name));
        adView.load();
        adView.setAutoSwitchAd(3);
        adView.setListener(new BannerAd.BannerAdListener() {
            @Override
            public void onAdFailed(BannerAd bannerAd, AdError error) {
            }
            @Override
            public void onAdLoaded(BannerAd bannerAd) {
                // Only the first loaded banner is attached at the bottom centre of the ad area and
                // its placeholder background removed; later loads are ignored.
                if(!adShown){
                    RelativeLayout rl_ad_area = inputBar.getRl_ad_area();
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rl_ad_area.addView(bannerAd, lp);
                    rl_ad_area.setBackgroundDrawable(null);
                    adShown = true;
                }
            }});

        menuButton.setOnClickListener(this);
        // The recorder draws its prompt in recordTipsView and is driven by touches on the input
        // bar's voice button set in initListeners.
        voiceRecorder = new VoiceRecorder(MultiMediaChatActivity.this,
                recordTipsView, inputBar);
        voiceRecorder
                .setListener(new VoiceRecorder.RecordListener() {
                    @Override
                    public void onRecordStart() {
                    }

                    @Override
                    public void onRecordFinish(String audioUri, float duration) {
                        // A finished recording is sent as audio content with its duration through
                        // the same route resolution as text.
                        MessageInfo msgSendingInfo = buildMessageInfo();
                        if (null != msgSendingInfo) {
                            if (TextUtils.isEmpty(msgSendingInfo.remoteNumber)) {
                                recordTipsView.setVisibility(View.GONE);
                            } else {
                                MessageContent content = MessageContent.Factory.fromAudio(audioUri, duration);
                                messageSender.sendMessage(msgSendingInfo.localNumber, msgSendingInfo.remoteNumber, msgSendingInfo.routeType, content);
                            }
                        }
                    }
                });

        titleView = (TextView) findViewById(R.id.tv_public_header_title);
        findViewById(R.id.iv_back_message).setOnClickListener(this);

        imagePreview = (PreViewPhotoView) findViewById(R.id.ll_chat_image_preview);
    }

    @Override
    public boolean onMessageCreated(final ChatMessage message) {
        boolean handled = false;
        Logger.debug("onMessageCreated()" + message);
        if (null == messages) {
            // if message list hasn't been created, just refresh all data
            loadMessagesAsync();
            // With no list loaded, a full reload is started instead of inserting, and the message
            // counts as handled whenever the screen is resumed.
            handled = resumed;
        } else if (isSameContact(message)) {
            insertMessage(message);
            // A matching message ends the initial phase, so buildMessageInfo and the hint now
            // follow the newest message rather than the intent.
            initialLoad = false;
            if (!message.isOutgoing()) {
                if (resumed && ChatMessage.Status.SUCCESS == message.getStatus()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            messageManager.markMessageRead(message);
                        }
                    }).start();
                }
                // Incoming non-text content shows a storage error toast when external storage is
                // not mounted.
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)
                        && message.getContent().getType() != ChatMessage.Type.TEXT) {
                    Toast.makeText(this, R.string.no_sdcard_error, Toast.LENGTH_SHORT).show();
                }
                if (resumed) {
                    CallEndTracker.getInstance().trackEnd(CallEndTracker.Reason.MESSAGE_RECEIVED_FORE);
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != messageAdapter) {
                        messageAdapter.notifyDataSetChanged();
                    }
                    // Only incoming messages change the hint, taking route and number from the
                    // newest list element, which is this message unless it is older than others.
                    if (!message.isOutgoing()) {
                        updateHint(
                                messages.get(messages.size() - 1).getRouteType(), messages
                                        .get(messages.size() - 1)
                                        .getRemoteNumber());
                    }
                }
            });
            handled = resumed;
        } else {
            Logger.debug("onMessageCreated(), havent match contact end." + message + "!=contact=" + contact);
        }
        return handled;
    }

    /**
     * Must run after initViews; sets the voice-button touch handling and the scroll listener that
     * hides input extras and pages in older messages.
     */
    protected void initListeners() {
        inputBar.getIv_send_voice().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, MotionEvent motionEvent) {
                        inputBar.hideExtendButtons();
                        inputBar.getRl_ad_area().setVisibility(View.VISIBLE);
                        // Returning false leaves the touch event to other handlers after the
                        // recorder has seen it.
                        voiceRecorder.handleTouch(view, motionEvent);
                        return false;
                    }
                }
        );
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            final int position, long id) {
                    }
                }
        );
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        switch (scrollState) {
                            // Any user scroll hides the extra input buttons and the keyboard and
                            // shows the ad area again.
                            case SCROLL_STATE_FLING:
                            case SCROLL_STATE_TOUCH_SCROLL:
                                inputBar.hideExtendButtons();
                                inputBar.getRl_ad_area().setVisibility(View.VISIBLE);
                                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
                                break;
                            case SCROLL_STATE_IDLE:
                                // Older messages are fetched only when the list holds at least 50
                                // rows, a contact is set, the last row is not visible and row 0 is
                                // the first visible one, which is when the user has scrolled to
                                // the top of a full page.
                                if (messageList.getCount() >= 50 && contact != null && messageList.getLastVisiblePosition() != messageList.getCount() - 1) {
                                    if (messageList.getFirstVisiblePosition() == 0) {
                                        if (messages != null) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The oldest loaded timestamp bounds the query,
                                                    // which returns up to 50 messages from the same
                                                    // source (numbers or contact) used by the first
                                                    // load.
                                                    long timestamp = messages.get(0).getTimestamp();
                                                    List<ChatMessage> addmsgs;
                                                    if (messageNumbers != null && !messageNumbers.isEmpty()) {
                                                        addmsgs = messageManager.loadMessages(messageNumbers, 50, timestamp);
                                                    } else {
                                                        addmsgs = messageManager.loadMessages(contact, 50, timestamp);
                                                    }
                                                    // The older page comes first and the current
                                                    // messages are appended after it, keeping ascending
                                                    // order; arg1 records the old size before the list
                                                    // is swapped, for the handler's scroll math.
                                                    addmsgs.addAll(messages);
                                                    android.os.Message msg = handler.obtainMessage();
                                                    msg.what = 11;
                                                    msg.arg1 = messages.size();
                                                    messages = addmsgs;
                                                    handler.sendMessage(msg);
                                                }
                                            }).start();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }
                }
        );
    }

    @Override
    public void onImageClick(ChatMessage message) {
        imagePreview.displayMessagePhoto2(message, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.debug("onActivityResult(), requestCode =" + requestCode + ",resultCode="
                + resultCode + ",Intent =" + intent);
        inputBar.handleActivityResult(requestCode, resultCode, intent, imagePreview, this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.re_ad_area){
            // Before any banner is attached, tapping the ad area opens AddFriendActivity with the
            // GTalk account level, or UNKNOWN_LEVEL when there is no such account.
            if(!adShown){
                GTalkAccount.AccountLevel level = GTalkAccount.AccountLevel.UNKNOWN_LEVEL;
                GTalkAccount gTalkAccount = TigerManager.getInstance().getAccountService().getGTalkAccount();
                if (gTalkAccount != null) {
                    level = gTalkAccount.getAccountLevel();
                }
                Intent intentJump = new Intent(this, AddFriendActivity.class);
                intentJump.putExtra("father_activity", "Other");
                intentJump.putExtra("iHSAccountLevel", level);
                startActivity(intentJump);
            }
        }else if (id == R.id.iv_back_message) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("From","UI");
            Analytics.logEvent("Chat_BackButton_Clicked", paramMap);
            Logger.log("ihsflurry", "Chat_BackButton_Clicked = " + paramMap.toString());
            ActivityExitHelper.exit(MultiMediaChatActivity.this);
        } else if (id == R.id.iv_sms_menu) {
            if (imagePreview.getVisibility() != View.VISIBLE) {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("From","UI");
                Analytics.logEvent("Chat_MenuButton_Clicked", paramMap);
                Logger.log("ihsflurry", "Chat_MenuButton_Clicked = " + paramMap.toString());
                showMenuDialog();
            }

        } else if (id == R.id.bt_sms_send) {
            sendMessage();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        trackNotificationClick();
        if (android.os.Build.VERSION.SDK_INT > 9) {
            // Detects network access on the main thread on API levels above 9.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().build());
        }
        ActivityHelper.applyTheme(this);
        draftStore = new PreferenceStore(this);
        messageSender = new MessageSender(MultiMediaChatActivity.this, "Messages");
        initialLoad = true;
        super.onCreate(savedInstanceState);
        messageManager = TigerManager.getInstance().getMessageManager();
        contactService = TigerManager.getInstance().getContactManager();
        accountService = TigerManager.getInstance().getAccountService();
        messageManager.addListener(this);
        ContactChangeNotifier.addListener(this);
        ChangeNotifier.addListener((ChangeNotifier.ChangeListener) this);
        setContentView(R.layout.activity_multimedia);
        initViews();
        initListeners();
        contact = (IContactBase) getIntent().getParcelableExtra("contact");
        Logger.debug("onCreate(), contact = " + contact);
        messageNumbers = getIntent().getStringArrayListExtra("message_numbers");
        messageAdapter = new MessageAdapter(MultiMediaChatActivity.this, messages, contact);
        messageAdapter.setListener(MultiMediaChatActivity.this);
        messageList.setAdapter(messageAdapter);
        // Without a contact no load starts here; a conversation opened only with message_numbers
        // is loaded when the first listener callback finds messages null.
        if (contact != null) {
            loadMessagesAsync();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != messageAdapter) {
            messageAdapter.clear();
            messageAdapter.release();
        }
        messageManager.removeListener(this);
        ContactChangeNotifier.removeListener(this);
        ChangeNotifier.removeListener(this);
        inputBar.releaseListener();
        if (voiceRecorder != null) {
            voiceRecorder.setListener(null);
        }
        voiceRecorder = null;
        adView.release();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Map<String, String> sendMsgInfo = new HashMap<>();
            sendMsgInfo.put("From","Hardware");
            Analytics.logEvent("Chat_BackButton_Clicked", sendMsgInfo);
            Logger.log("ihsflurry", "Chat_BackButton_Clicked = " + sendMsgInfo);
            if (imagePreview.getVisibility() == View.VISIBLE) {
                imagePreview.hide();
            } else {
                ActivityExitHelper.exit(MultiMediaChatActivity.this);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Map<String, String> sendMsgInfo = new HashMap<>();
            sendMsgInfo.put("From","Hardware");
            Analytics.logEvent("Chat_MenuButton_Clicked", sendMsgInfo);
            Logger.log("ihsflurry", "Chat_MenuButton_Clicked = " + sendMsgInfo.toString());
            showMenuDialog();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityHelper.applyTheme(this);
        if (intent.getExtras() != null) {
            trackNotificationClick();
            setIntent(intent);
            initialLoad = true;
            contact = (IContactBase) intent.getParcelableExtra("contact");
            if (contact != null) {
                Logger.debug("onNewIntent() contact = " + contact.getDisplayName());
                titleView.setText(contact instanceof IDummyContact ? NumberUtils
                        .formatDisplayNumber(contact.getDisplayName()) : contact
                        .getDisplayName());
                messageAdapter.setContact(contact);
                loadMessagesAsync();
            }
            // The hint comes from the new extras; updateHint blanks it when contact is null or the
            // number is empty.
            updateHint((CallManager.CallType) intent.getSerializableExtra("route_type"),
                    intent.getStringExtra("remote_number"));
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        String draft = inputEditText.getText().toString();
        if (contact != null && !TextUtils.isEmpty(draft)) {
            draftStore.saveDraft(contact.getDisplayName(), draft);
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logEvent("Chat_Viewed",new HashMap<String,String>());
        Logger.log("Chat_Viewed");
        resumed = true;
        if (contact != null) {
            //check and update draft
            String draft = draftStore.getDraft(contact.getDisplayName());
            if (draftStore != null) {
                inputEditText.setText(draft);
                draftStore.saveDraft(contact.getDisplayName(), "");
            }
        }

        if (messages != null) {
            // mark received messages as read in the background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (ChatMessage msg : messages) {
                        if (msg.getSyncState() == 0 && !msg.isOutgoing() && ChatMessage.Status.SUCCESS == msg.getStatus()) {
                            TigerManager.getInstance().getMessageManager().markMessageRead(msg);
                        }
                    }
                }
            }).start();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop() {
        super.onStop();
        messageSender.release();
        if (AudioPlayerManager.getInstance().getState() == AudioPlayer.State.PLAYING) {
            AudioPlayerManager.getInstance().stop();
            AudioPlayerManager.getInstance().release();
        }
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
