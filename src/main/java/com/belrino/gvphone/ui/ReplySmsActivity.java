/*
 * Shows one conversation as a chat screen. findViews works out the thread's number from the
 * intent's thread_id, sets the title and hint, and logs a chat-viewed analytics event bucketed by
 * unread count. onResume then loads the newest messages into the list, restores a draft saved
 * under the chat number, and registers a receiver that reloads on update broadcasts; scrolling to
 * the top pulls in older rows 50 at a time. Most views and the chat number are static fields so
 * the static helper classes and showNewMessageState can reach them. A banner ad is placed in an ad
 * area that is torn down when the input field is touched and shown again after a send.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syredor.SyreDorNetworkExtras;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.adfonic.AdfonicNetworkExtras;
import com.google.ads.mediation.inmobi.InMobiAdapterExtras;
import com.google.ads.mediation.jumptap.JumpTapAdapterExtras;
import com.google.ads.mediation.millennial.MillennialAdapterExtras;
import com.huntmads.admobadaptor.HuntMadsExtras;
import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.mdotm.android.admobadapter.MdotMNetworkExtras;
import com.mobfox.adapter.Extras;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.model.ChatEvent;
import com.belrino.gvphone.service.SuffixMatchReceiver;
import com.belrino.gvphone.ui.adapter.SmsChatAdapter;
import com.belrino.gvphone.view.MyList;

import java.util.HashMap;
import java.util.Map;

public class ReplySmsActivity extends BaseActivity {
    /**
     * Set in onCreate, so getInstance returns the most recently created chat screen.
     */
    private static ReplySmsActivity instance;
    /**
     * Context that the static helpers pass to message sending, dialogs and sound playback; set in
     * onCreate alongside instance.
     */
    static Context sInstanceContext;
    InputMethodManager inputMethodManager;
    SmsChatAdapter adapter;
    /**
     * Static so that ChatInputHandler, which holds no activity reference, can change the hint and
     * clear focus.
     */
    static EditText contentInput;
    private TextView titleView;
    /**
     * Number or address of the conversation. findViews resets and resolves it, it keys the draft
     * store, and it is handed to the call launcher and the status icon.
     */
    static String chatNumber = null;
    /**
     * chatAddress is the send target used by SendClickListener and starts out equal to chatNumber;
     * chatAddressType is read by ChatInputHandler when it builds the hint.
     */
    static String chatAddress, chatAddressType;
    ImageView statusImage;
    static ImageView lineImage;
    private ImageView menuImage;
    View selectView;
    private static View testLayout;
    View sendView;
    static MyList smsList;
    /**
     * Container for adView; its click opens the invite screen only while clickable is true.
     */
    static RelativeLayout adArea;
    String avatarSetting;
    /**
     * Index, in timestamp order, of the first row currently loaded. Example with 130 messages:
     * loadMessages sets 80, the first scroll to the top sets 30, the next sets 0, and 0 or below
     * stops further paging.
     */
    int pageOffset;
    /**
     * Total rows for this account and thread, counted in loadMessages; also used as the LIMIT row
     * count so that every page query reaches the newest row.
     */
    int messageCount;
    private boolean pending = false;
    /**
     * Backs the current adapter; each page load replaces it, and onDestroy closes the last one.
     */
    Cursor cursor = null;
    /**
     * Becomes false when an ad arrives and true again when an ad fails, so the ad area acts as an
     * invite button only while no ad fills it.
     */
    boolean clickable = true;
    /**
     * Takes the value onResume has just written into GVoiceSettings.activeCall; onDestroy writes
     * it back.
     */
    ActivityName previousSource;
    /**
     * Stays -1 until findViews reads thread_id. It is passed as contact_id in every message query
     * and to the delete, mark-read and contact-info calls.
     */
    long threadId = -1;
    /**
     * Opened in onCreate from the DatabaseHelper singleton, before super.onCreate runs.
     */
    SQLiteDatabase database;
    /**
     * Configured in onCreate with the messages/contacted_numbers join, so the page queries can
     * filter on both account_id and contact_id.
     */
    SQLiteQueryBuilder queryBuilder;
    private String chatName;
    /**
     * Preferences store holding unsent drafts keyed by chat number, plus the "avatar" value that
     * onCreate reads into avatarSetting.
     */
    private PrefsStore draftStore;

    static String lastNumber = null;
    /**
     * Static so the static listeners can reach it; loadAd replaces it and InputTouchListener
     * destroys it.
     */
    static AdView adView = null;

    public static ReplySmsActivity getInstance() {
        return instance;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first initializes this class.
     */
    static Handler uiHandler = new ChatInputHandler();

    /**
     * Needs findViews to have run, because lineImage and adArea are assigned there. Posting what=1
     * makes ChatInputHandler clear focus from the input field; the ad area and any existing ad are
     * then made visible.
     */
    public static void showNewMessageState() {
        lineImage.setBackgroundResource(R.drawable.monkey_android_newmessage_to);
        Message m = uiHandler.obtainMessage();
        m.what = 1;
        uiHandler.sendMessage(m);
        adArea.setVisibility(View.VISIBLE);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only from findViews, after chatNumber has been resolved; chatNumber must not be null
     * because endsWith is called on it. Sets the input hint and the title and hooks up the back,
     * ad-area and menu clicks.
     */
    private void initViews() {
        findViewById(R.id.iv_back_message).setOnClickListener(this);
        adArea = (RelativeLayout) findViewById(R.id.re_ad_area);
        adArea.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        String numberLabel;
        // A number ending in "com" is treated as a chat address and gets a chat hint; any other
        // number gets its contact number-type label in the hint when one exists.
        if (chatNumber.endsWith("com")) {
            contentInput.setHint("GTalk Message");
        } else {
            numberLabel = ContactsHelper.getNumberTypeLabel(this, chatNumber);
            if (numberLabel != null) {
                contentInput.setHint("Text Message(" + numberLabel + ")");
            } else {
                contentInput.setHint("Text Message");
            }
        }
        DebugLog.w("belrino", " chat name:" + chatName + " chat number:" + chatNumber);
        // getLong returns 0 for a missing key, so this takes the else branch only when the intent
        // explicitly carried -1; the contact name is preferred, with the number as fallback.
        if (threadId != -1) {
            if (!TextUtils.isEmpty(chatName)) {
                titleView.setText(chatName);
            } else {
                titleView.setText(chatNumber);
            }
        } else {
            titleView.setText(chatNumber);
        }
        menuImage.setOnClickListener(this);
    }

    /**
     * Looks up every view first, then, only when the intent has extras, resolves the thread's
     * number, shows any requested dialog, logs the view event and calls initViews.
     */
    @Override
    protected void findViews() {
        smsList = (MyList) findViewById(R.id.lv_sms_body);
        smsList.setDivider(null);
        statusImage = (ImageView) findViewById(R.id.iv_sms_status);
        menuImage = (ImageView) findViewById(R.id.iv_sms_menu);
        testLayout = findViewById(R.id.rl_test);
        contentInput = (EditText) findViewById(R.id.et_sms_content);
        lineImage = (ImageView) findViewById(R.id.iv_line);
        sendView = findViewById(R.id.rl_send_sms);
        // Send stays disabled until SendStateWatcher sees text in the input.
        sendView.setEnabled(false);
        selectView = findViewById(R.id.rl_sms_select);
        if (this.getIntent().getExtras() != null) {
            threadId = getIntent().getExtras().getLong("thread_id");
            String[] args = new String[] {
                String.valueOf(threadId)
            };
            // Picks the number from this contact's newest message, joined through number_id, so
            // replies go to the number that was used most recently.
            Cursor cursor = StatusConstants.dbHelper.rawQuery(
                                "select messages.number AS number FROM messages LEFT OUTER JOIN contacted_numbers ON " +
                                " messages.number_id = contacted_numbers.number_id " +
                                " WHERE contacted_numbers.contact_id=? " +
                                " ORDER BY timestamp DESC ", args);

            // Drop the number left over from a previously opened chat
            chatNumber = null;
            if (cursor.moveToFirst()) {
                chatNumber = cursor.getString(0);
                DebugLog.w("belrino", "最新一条短信的号码" + chatNumber);
            }
            cursor.close();
            // A thread with no stored messages falls back to the number passed in the intent.
            if (chatNumber == null) {
                chatNumber = this.getIntent().getExtras().getString("number");
                DebugLog.w("belrino", "getExtras number" + chatNumber);
            }
            GVoiceSettings.currentAccount = chatNumber;
            chatAddress = chatNumber;
            // The optional "dialog" extra chooses which dialog opens with the chat: the invite
            // prompt or the free-message setup dialog.
            String invitedFrom = this.getIntent().getExtras().getString("dialog");
            if ("InvitedAlert".equals(invitedFrom)) {
                AlertHelper.showInviteIfOffline(this, chatNumber, threadId, avatarSetting);
            } else if ("showSetUp".equals(invitedFrom)) {
                AlertHelper.showFreeMessageSetupDialog(sInstanceContext, avatarSetting);
            }
            chatName = ContactsHelper.getDisplayNameById(threadId);
            String numberFrom = this.getIntent().getExtras().getString("activityName");
            int unreadCount = MessageUtils.getUnreadMessageCount();
            AlertHelper.updateContactStatusIcon(statusImage, chatNumber, avatarSetting);
            // Unread count is bucketed for analytics: 0 gives "0", 1 to 5 gives "0-5", 6 to 10
            // gives "6-10", and anything else gives "10+"; for example, 7 unread logs "6-10".
            Map<String, String> eventParam = new HashMap<String, String>();
            eventParam.put("From", numberFrom);
            if (unreadCount == 0) {
                eventParam.put("UnreadMessage", "0");
            } else if (unreadCount >= 1 && unreadCount <= 5) {
                eventParam.put("UnreadMessage", "0-5");
            } else if (unreadCount >= 6 && unreadCount <= 10) {
                eventParam.put("UnreadMessage", "6-10");
            } else {
                eventParam.put("UnreadMessage", "10+");
            }
            HSAnalytics.sharedAnalytics().logEvent("Chat_Viewed", eventParam);
            HSLog.d("ihsflurry", "Chat_Viewed = " + eventParam.toString());
            initViews();
        }
        // Runs whether or not the intent had extras.
        MessageUtils.clearNotifications();
        if (MyApplication.openActivities != null) {
            MyApplication.openActivities.add(this);
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.reply_sms);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void bindListeners() {
        // Each listener is a static nested class that holds this activity explicitly.
        sendView.setOnClickListener(new SendClickListener(this));

        selectView.setOnClickListener(new ReplyTypeDialogOpener(this));

        contentInput.setOnTouchListener(new InputTouchListener(this));
        contentInput.addTextChangedListener(new SendStateWatcher(this));
        // Loads older pages when the list settles at its top.
        smsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Scrolled to the top: load the previous page of messages
                        if (smsList.getLastVisiblePosition() != (smsList.getCount() - 1)) {
                            if (smsList.getFirstVisiblePosition() == 0) {
                                // At least 50 older rows remain. The query starts 50 rows earlier
                                // and runs to the newest row; with pageOffset 80 and 130 messages,
                                // LIMIT "30,130" returns rows 30 to 129.
                                if (pageOffset >= 50) {
                                    cursor = queryBuilder.query(database, null, "account_id=? and contact_id=?",
                                                                new String[] {
                                                                    String.valueOf(AccountUtils.getAccountId(avatarSetting,
                                                                            1)),
                                                                    String.valueOf(threadId)
                                                                }, null, null, "timestamp", String.valueOf(pageOffset - 50) +
                                                                "," + String.valueOf(messageCount));
                                    pageOffset = pageOffset - 50;
                                    adapter = new SmsChatAdapter(ReplySmsActivity.this, cursor);
                                    smsList.setAdapter(adapter);
                                    // The 50 newly added older rows come before the row that was
                                    // previously first, so position 50 keeps that row on screen.
                                    smsList.setSelection(50);
                                } else if ((pageOffset < 50) && (pageOffset > 0)) {
                                    cursor = queryBuilder.query(database, null, "account_id=? and contact_id=?",
                                                                new String[] {
                                                                    String.valueOf(AccountUtils.getAccountId(avatarSetting,
                                                                            1)),
                                                                    String.valueOf(threadId)
                                                                }, null, null, "timestamp", "0," + messageCount);
                                    adapter = new SmsChatAdapter(ReplySmsActivity.this, cursor);
                                    smsList.setAdapter(adapter);
                                    smsList.setSelection(pageOffset);
                                    pageOffset = 0;
                                }
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Handles the back arrow, the ad area and the menu icon, which are registered in initViews and
     * findViews.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_back_message:
                Map<String, String> eventParam = new HashMap<String, String>();
                eventParam.put("From", "UI");
                HSAnalytics.sharedAnalytics().logEvent("Chat_BackButton_Clicked", eventParam);
                HSLog.d("ihsflurry", "Chat_BackButton_Clicked = " + eventParam.toString());
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                ReplySmsActivity.this.finish();
                break;
            // Only while no ad fills the area does a tap open the contact list in invite mode; a
            // negative request code means no result is delivered back.
            case R.id.re_ad_area:
                if (clickable) {
                    Intent contactsIntent = new Intent(this, ContactListActivity.class);
                    contactsIntent.putExtra("IsInviteFriends", true);
                    Bundle bd = new Bundle();
                    bd.putString("invite_gtalk", "invite_gtalk");
                    contactsIntent.putExtras(bd);
                    startActivityForResult(contactsIntent, -1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            case R.id.iv_sms_menu:
                Map<String, String> eventParam1 = new HashMap<String, String>();
                eventParam1.put("From", "UI");
                HSAnalytics.sharedAnalytics().logEvent("Chat_MenuButton_Clicked", eventParam1);
                HSLog.d("ihsflurry", "Chat_MenuButton_Clicked = " + eventParam1.toString());
                showChatMenu(chatName, chatNumber);
                break;
        }
    }

    /**
     * Sets the static context, the instance, the database and the query join, and reads
     * avatarSetting, all before super.onCreate; the observer is registered afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.w("belrino", "chat 重新创建");
        sInstanceContext = this;
        instance = this;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        this.database = dbHelper.getWritableDatabase();
        this.queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("messages  LEFT JOIN contacted_numbers ON "
                               + "messages.number_id=contacted_numbers.number_id");
        // Resets shared settings before the screen is built.
        GVoiceSettings.messageCount = 0;
        GVoiceSettings.nameKey = "name";
        draftStore = new PrefsStore(this);
        avatarSetting = draftStore.getString("avatar");
        super.onCreate(savedInstanceState);
        HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
    }

    /**
     * Restores GVoiceSettings.activeCall from previousSource and closes the list's cursor before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {
        GVoiceSettings.activeCall = previousSource;
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    /**
     * Logs hardware back and menu presses; the menu key also opens the chat menu. The event is
     * always passed on to super, so back keeps its normal behaviour.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Map<String, String> eventParam = new HashMap<String, String>();
            eventParam.put("From", "Hardware");
            HSAnalytics.sharedAnalytics().logEvent("Chat_BackButton_Clicked", eventParam);
            HSLog.d("ihsflurry", "Chat_BackButton_Clicked = " + eventParam);
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Map<String, String> eventParam = new HashMap<String, String>();
            eventParam.put("From", "Hardware");
            HSAnalytics.sharedAnalytics().logEvent("Chat_MenuButton_Clicked", eventParam);
            HSLog.d("ihsflurry", "Chat_MenuButton_Clicked = " + eventParam.toString());
            showChatMenu(chatName, chatNumber);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Unregisters the receiver registered in onResume; the two calls must stay paired. The current
     * text is saved under chatNumber even when empty, which overwrites any older draft.
     */
    @Override
    protected void onPause() {
        resumed = false;
        unregisterReceiver(updateReceiver);
        String draft = contentInput.getText().toString();
        if (draft != null) {
            draftStore.putString(chatNumber, draft);
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CommonUtils.initScreenMetrics();
    }

    /**
     * Marks the chat as the active screen and reloads messages. It then restores the draft for
     * chatNumber and listens for the update and status_change broadcasts until onPause. An ad
     * loads only when GVoiceSettings.searchKeyword is set.
     */
    @Override
    protected void onResume() {
        resumed = true;
        GVoiceSettings.activeCall = ActivityName.ReplySmsActivity;
        previousSource = GVoiceSettings.activeCall;
        loadMessages();
        GVoiceSettings.currentAccount = chatNumber;
        DebugLog.w("belrino", "numberfrom for receive message Check number:" +
                   chatNumber);
        String draft = draftStore.getString(chatNumber);
        if (draftStore != null) {
            contentInput.setText(draft);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrino.gvphone.updatesms");
        filter.addAction("status_change");
        registerReceiver(updateReceiver, filter);
        super.onResume();
        GVoiceSettings.maxEntries = 2;
        if (GVoiceSettings.searchKeyword != null) {
            // The keyword is passed to loadAd, which uses it as the ad unit id for the new AdView.
            loadAd(GVoiceSettings.searchKeyword);
        }
        GVoiceSettings.pendingIndex = 1;
        GVoiceSettings.maxEntries = 2;
    }

    /**
     * Counts the thread's rows, then loads at most the newest 50 with a LIMIT offset. With 130
     * rows, pageOffset is 80 and LIMIT "80,130" yields rows 80 to 129. With 30 rows, pageOffset is
     * -20 and everything is loaded, and the scroll listener's branches skip negative offsets. The
     * old cursor is closed only after the new adapter is attached, and the list is then scrolled
     * to the bottom.
     */
    final void loadMessages() {
        Cursor previous = cursor;
        Cursor countCursor = queryBuilder.query(database, null, "account_id=? and contact_id=?",
                                    new String[] {
                                        String.valueOf(AccountUtils.getAccountId(avatarSetting, 1)),
                                        String.valueOf(threadId)
                                    }, null, null, "timestamp");
        messageCount = countCursor.getCount();
        countCursor.close();
        pageOffset = messageCount - 50;
        if (messageCount > 50) {
            cursor = queryBuilder.query(database, null, "account_id=? and contact_id=?",
                                        new String[] {
                                            String.valueOf(AccountUtils.getAccountId(
                                                                avatarSetting, 1)),
                                            String.valueOf(threadId)
                                        }, null, null, "timestamp",
                                        String.valueOf(messageCount - 50) + "," + messageCount);
        } else {
            cursor = queryBuilder.query(database, null, "account_id=? and contact_id=?",
                                        new String[] {
                                            String.valueOf(AccountUtils.getAccountId(
                                                                avatarSetting, 1)),
                                            String.valueOf(threadId)
                                        }, null, null, "timestamp");
        }
        adapter = new SmsChatAdapter(ReplySmsActivity.this, cursor);
        smsList.setAdapter(adapter);
        smsList.setSelection(smsList.getCount());
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * resumed decides whether a received ad logs AD_Viewed; active records whether the last ad
     * request succeeded.
     */
    boolean resumed = false;
    boolean active = false;
    /**
     * Reports this class's simple name as its suffix to SuffixMatchReceiver. For each broadcast it
     * accepts, it reloads the messages, marks the thread read and refreshes the contact status
     * icon.
     */
    private BroadcastReceiver updateReceiver = new SuffixMatchReceiver() {

        @Override
        protected String getRequiredSuffix() {
            return ReplySmsActivity.class.getSimpleName();
        }

        @Override
        protected void onMatchedReceive(Context context, Intent intent) {
            loadMessages();
            MessageUtils.markThreadRead(threadId, false);
            AlertHelper.updateContactStatusIcon(statusImage, chatNumber, avatarSetting);
        }

    };
    private Handler messageHandler = new MessageReloadHandler(this);

    /**
     * Stops, detaches and destroys any previous ad before creating a smart banner and requesting
     * an ad with extras for each mediation network. The new view is not attached here:
     * ChatAdListener.onReceiveAd adds it to adArea.
     */
    public void loadAd(String scope) {
        if (adView != null) {
            adView.stopLoading();
            adArea.removeView(adView);
            adView.destroy();
        }
        adView = new AdView(ReplySmsActivity.this, AdSize.SMART_BANNER, scope);
        AdRequest request = new AdRequest();
        MillennialAdapterExtras extras = new MillennialAdapterExtras();
        request.setNetworkExtras(extras);
        InMobiAdapterExtras inMobiAdapterExtras = new InMobiAdapterExtras();
        request.setNetworkExtras(inMobiAdapterExtras);
        request.setNetworkExtras(new JumpTapAdapterExtras());
        request.setNetworkExtras(new AdfonicNetworkExtras());
        request.setNetworkExtras(new Extras());
        request.setNetworkExtras(new HuntMadsExtras());
        request.setNetworkExtras(new SyreDorNetworkExtras());
        request.setNetworkExtras(new MdotMNetworkExtras());
        adView.loadAd(request);
        adView.setAdListener(new ChatAdListener(this));
    }

    /**
     * When names and number differ (compared with !=), the menu offers call, contact info and
     * delete; otherwise it offers only call and delete. Every dialog it shows is added to dialogs.
     */
    public void showChatMenu(final String names, final String number) {
        final String[] items;
        final String[] items1;
        String call = getResources().getString(R.string.favorites_menu_item_1);
        String contact = getResources().getString(R.string.msg_menu_item_6);
        String delete = getResources().getString(R.string.msg_menu_item_2);
        if (names != number) {
            items = new String[] {
                call, contact, delete
            };
            final AlertDialog.Builder builder = new AlertDialog.Builder(ReplySmsActivity.this);
            builder.setItems(items, new AlertDialog.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            HSAnalytics.sharedAnalytics().logEvent("Chat_MenuCallButton_Clicked");
                            HSLog.d("ihsflurry", "Chat_MenuCallButton_Clicked = ");
                            // The number is set on the shared launcher before callFrom starts the
                            // call from this screen.
                            CallLauncher.launcher.callNumber(chatNumber);
                            CallLauncher.launcher.callFrom(ReplySmsActivity.this, "Messages");
                            break;
                        case 1:
                            HSAnalytics.sharedAnalytics().logEvent("Chat_MenuContactButton_Clicked");
                            HSLog.d("ihsflurry", "Chat_MenuContactButton_Clicked = ");
                            Intent intent = new Intent(ReplySmsActivity.this, ContactInfoActivity.class);
                            // threadId goes out as contact_id so the info screen opens the same
                            // contact.
                            intent.putExtra("contact_id", threadId);
                            intent.putExtra("number", number);
                            intent.putExtra("from", "MessagesInfo");
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            break;
                        case 2:
                            HSAnalytics.sharedAnalytics().logEvent("Chat_MenuDeleteButton_Clicked");
                            HSLog.d("ihsflurry", "Chat_MenuDeleteButton_Clicked = ");
                            // Reuses the same builder, clearing its items and adding a message.
                            // Cancel sits on the positive button and delete on the negative one.
                            // Confirming deletes the whole thread, resets the status counters and
                            // closes the chat.
                            builder.setTitle(R.string.delete).setItems(null, null).setMessage(R.string.msg_message_del_one)
                            .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                                              )
                            .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MessageUtils.deleteThread(threadId, avatarSetting);
                                    StatusConstants.counter = 0;
                                    StatusConstants.enabled = false;
                                    StatusConstants.counter = 0;
                                    dialog.dismiss();
                                    ReplySmsActivity.this.finish();
                                }
                            }
                                              );
                            AlertDialog deleteDialog = builder.create();
                            dialogs.add(deleteDialog);
                            deleteDialog.show();
                            break;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialogs.add(dialog);
            dialog.show();
        } else {
            items1 = new String[] {
                call, delete
            };
            final AlertDialog.Builder builder = new AlertDialog.Builder(ReplySmsActivity.this);
            builder.setItems(items1, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            HSAnalytics.sharedAnalytics().logEvent("Chat_MenuCallButton_Clicked");
                            HSLog.d("ihsflurry", "Chat_MenuCallButton_Clicked = ");
                            CallLauncher.launcher.callNumber(chatNumber);
                            CallLauncher.launcher.callFrom(ReplySmsActivity.this, "Messages");
                            break;
                        case 1:
                            HSAnalytics.sharedAnalytics().logEvent("Chat_MenuDeleteButton_Clicked");
                            HSLog.d("ihsflurry", "Chat_MenuDeleteButton_Clicked = ");
                            // Same delete confirmation as in the three-item menu, reached here as
                            // item 1 because the contact entry is absent.
                            builder.setTitle(R.string.delete).setItems(null, null).setMessage(R.string.msg_message_del_one)
                            .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                                              )
                            .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MessageUtils.deleteThread(threadId, avatarSetting);
                                    StatusConstants.counter = 0;
                                    StatusConstants.enabled = false;
                                    dialog.dismiss();
                                    ReplySmsActivity.this.finish();
                                }
                            }
                                              );
                            AlertDialog deleteDialog1 = builder.create();
                            dialogs.add(deleteDialog1);
                            deleteDialog1.show();
                            break;
                    }
                }
            });
            AlertDialog dialog1 = builder.create();
            dialogs.add(dialog1);
            dialog1.show();
        }
    }

    /**
     * Moves a received ad into adArea and records the outcome in the activity's active and
     * clickable flags.
     */
    private static class ChatAdListener implements AdListener {
        final ReplySmsActivity activity;

        ChatAdListener(ReplySmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismissScreen(Ad ad) {
            HSLog.d("ads", "onDismissScreen");

        }

        @Override
        public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
            // A failed ad leaves the area empty, so clicks on it open the invite screen again.
            activity.active = false;
            HSLog.d("ads", "onFailedToReceiveAd");
            activity.clickable = true;
        }

        @Override
        public void onLeaveApplication(Ad ad) {
            HSLog.d("ads", "onLeaveApplication");

        }

        @Override
        public void onPresentScreen(Ad ad) {
            HSLog.d("ads", "onPresentScreen");
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("From", "Chat");
            HSAnalytics.sharedAnalytics().logEvent("AD_Clicked", articleParams);
            HSLog.d("ihsflurry", "AD_Clicked = " + articleParams);

        }

        /**
         * The ad view is removed before it is added, because adding a view that already has a
         * parent throws. It is then pinned bottom-centre, and the area's background is cleared.
         * AD_Viewed is logged only while the activity is resumed.
         */
        @Override
        public void onReceiveAd(Ad ad) {
            activity.active = true;
            ReplySmsActivity.adView.setVisibility(View.INVISIBLE);
            ReplySmsActivity.adArea.removeView(ReplySmsActivity.adView);
            ReplySmsActivity.adArea.setBackgroundResource(0);
            activity.clickable = false;
            RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ReplySmsActivity.adArea.addView(ReplySmsActivity.adView, adLayoutParams);
            ReplySmsActivity.adView.setVisibility(View.VISIBLE);
            if(activity.resumed){
                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("From", "Chat");
                HSAnalytics.sharedAnalytics().logEvent("AD_Viewed", articleParams);
                HSLog.d("ihsflurry", "AD_Viewed = " + articleParams);

            }

        }
    }

    /**
     * Reloads the message list when it receives what=0; any other code is ignored.
     */
    private static class MessageReloadHandler extends Handler {
        final ReplySmsActivity activity;

        MessageReloadHandler(ReplySmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                activity.loadMessages();// 更新UI
                break;
            default:
                break;
            }
        }
    }

    /**
     * Works only on the static fields. what=0 rebuilds the hint, treating addresses that contain
     * "@" as chat addresses; what=1 clears input focus; what=2 logs the payload and refreshes the
     * send state.
     */
    private static class ChatInputHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // 更新UI
                if (ReplySmsActivity.chatAddress.contains("@")) {
                    ReplySmsActivity.contentInput.setHint("GTalk Message");
                } else {
                    ReplySmsActivity.contentInput.setHint("Text Message(" + ReplySmsActivity.chatAddressType + ")");
                }
                break;
            case 1:
                ReplySmsActivity.contentInput.clearFocus();
                break;
            case 2:
                Log.i("belrino", "belrino: " + msg.obj);
                MessageUtils.refreshSendState();

                break;
            default:
                break;
            }
        }
    }

    /**
     * Shows the ad area again, then hides the keyboard using the focused view's window token. It
     * sends the typed text to chatAddress for this thread, plays the sent sound and empties the
     * input.
     */
    private static class SendClickListener implements View.OnClickListener {
        final ReplySmsActivity activity;

        SendClickListener(ReplySmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            HSAnalytics.sharedAnalytics().logEvent("Chat_SendButton_Clicked");
            HSLog.d("ihsflurry", "Chat_SendButton_Clicked = ");

            ReplySmsActivity.adArea.setVisibility(View.VISIBLE);
            if (ReplySmsActivity.adView != null) {
                ReplySmsActivity.adView.setVisibility(View.VISIBLE);
            }
            // 隐藏键盘并清除焦点
            activity.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            activity.inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            ReplySmsActivity.contentInput.clearFocus();
            String text_input = ReplySmsActivity.contentInput.getText().toString();
            DebugLog.w("belrino", "chat selected number= " + ReplySmsActivity.chatAddress);
                MessageUtils.sendMessage(ReplySmsActivity.chatAddress, ReplySmsActivity.sInstanceContext,
                        activity.threadId, null, text_input, activity.avatarSetting);
            MyApplication.getEventTracker(ReplySmsActivity.sInstanceContext).playSound(ChatEvent.MESSAGE_SENT_IN_CHAT.ordinal());
            // Emptying the field triggers SendStateWatcher, which disables the send view until new
            // text is typed.
            ReplySmsActivity.contentInput.setText("");

        }
    }

    /**
     * Opens the reply-type dialog only when the contact's address list could be fetched, that is,
     * when it is not null.
     */
    private static class ReplyTypeDialogOpener implements View.OnClickListener {
        final ReplySmsActivity activity;

        ReplyTypeDialogOpener(ReplySmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {

            java.util.List<String> numberlist = ContactsHelper.getContactAddresses(activity.threadId,false);
            Log.i("mopuls", "numberlist: " + numberlist);
            if (null != numberlist) {
                ReplyTypeDialog dialog = new ReplyTypeDialog(activity, activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }

        }

    }

    /**
     * Every touch event, not only ACTION_UP, removes and destroys the ad and hides the ad area.
     * Returning false lets the EditText still handle the touch, for cursor placement and the
     * keyboard.
     */
    private static class InputTouchListener implements View.OnTouchListener {
        final ReplySmsActivity activity;

        InputTouchListener(ReplySmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(ReplySmsActivity.adView != null){
                ReplySmsActivity.adView.stopLoading();	
                ReplySmsActivity.adArea.removeView(ReplySmsActivity.adView);
                ReplySmsActivity.adView.destroy();
                ReplySmsActivity.adView.setVisibility(View.GONE);
            }
            ReplySmsActivity.adArea.setVisibility(View.GONE);
            if(event.getAction()==MotionEvent.ACTION_UP){
                HSAnalytics.sharedAnalytics().logEvent("Chat_InputField_Clicked");
                HSLog.d("ihsflurry", "Chat_InputField_Clicked = ");

            }
            // Switches the divider to its clicked drawable; showNewMessageState switches it back.
            ReplySmsActivity.lineImage.setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
            ReplySmsActivity.contentInput.requestFocus();
            return false;
        }

    }

    /**
     * Keeps the send view's enabled, clickable and focusable states in step with whether the input
     * holds text.
     */
    private static class SendStateWatcher implements TextWatcher {
        final ReplySmsActivity activity;

        SendStateWatcher(ReplySmsActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs after onTextChanged for each edit, so its emptiness check decides the final state.
         * For example, deleting the last character of "a" makes onTextChanged see count 0 and
         * before 1 and enable send, and then this method sees "" and disables it.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String conString = ReplySmsActivity.contentInput.getText().toString();
            if (conString.length() != 0) {
                activity.sendView.setEnabled(true);
                activity.sendView.setClickable(true);
                activity.sendView.setFocusable(true);
            } else {
                activity.sendView.setEnabled(false);
                activity.sendView.setClickable(false);
                activity.sendView.setFocusable(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        /**
         * Disables send when nothing was inserted, except when exactly one character was removed;
         * any other edit enables it.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count == 0 && before != 1) {
                activity.sendView.setEnabled(false);
                activity.sendView.setClickable(false);
                activity.sendView.setFocusable(false);
            } else {
                activity.sendView.setEnabled(true);
                activity.sendView.setClickable(true);
                activity.sendView.setFocusable(true);
            }

        }
    }
}
