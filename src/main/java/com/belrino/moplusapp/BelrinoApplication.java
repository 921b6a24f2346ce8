/*
 * Sets up the app process: onCreate builds a TigerConfig from app settings, initializes
 * TigerManager with it and then registers contact, account, presence and message listeners plus
 * handlers for named notifications. The tigerConfig field keeps the startup config, and its
 * storage paths and language lists are rewritten when external media mounts or the locale language
 * changes. A CONFIG_CHANGED notification re-applies settings to the config TigerManager returns.
 * Session loss and a presence error code of 8 both hang up any active call, then show a dialog
 * activity if the app is in the foreground, or a notification and WelcomeActivity if not. Activity
 * events reach the registered ActivityCallbacks only through the dispatch methods.
 */
package com.belrino.moplusapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.tormerio.commons.f.e;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.call.CallServiceInitializer;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.common.ActivityLifecycleListener;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.util.CallEndTracker;
import com.belrino.moplusapp.util.CallEndTracker.CallEndReason;
import com.belrino.moplusapp.common.CallNotifier;
import com.belrino.moplusapp.common.ThemeManager;
import com.belrino.moplusapp.contact.AddGtalkFriendActivity;
import com.belrino.moplusapp.prov.PushMessageAlertActivity;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.setting.Analytics;
import com.belrino.moplusapp.setting.CreditManager;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.Account2.AccountType;
import com.belrino.tiger.api.AccountService.AccountAction;
import com.belrino.tiger.api.AccountService.AccountEntry;
import com.belrino.tiger.api.AccountService.AccountSyncResult;
import com.belrino.tiger.api.AccountService.AccountUpdateCallback;
import com.belrino.tiger.api.Call;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.CallManager.AccountStatus;
import com.belrino.tiger.api.CallManager.CallType;
import com.belrino.tiger.api.CallManager.ChannelType;
import com.belrino.tiger.api.CallManager.PresenceListener;
import com.belrino.tiger.api.ContactManager.ContactListener;
import com.belrino.tiger.api.Message2;
import com.belrino.tiger.api.MessageContent;
import com.belrino.tiger.api.MessageManager.MessageListener;
import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerConfig.ConfigKey;
import com.belrino.tiger.api.TigerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.expressad.b_2;

public class BelrinoApplication extends com.tormerio.app.framework.b {

    /**
     * Set in onCreate, so getInstance and getActivityMonitor return null or throw until the
     * application has been created.
     */
    private static BelrinoApplication instance;

    /**
     * Receives activity events in the order callbacks were added, and the lifecycleListener is
     * added first. Adding a callback during a dispatch loop throws ConcurrentModificationException
     * from the ArrayList iterator.
     */
    private ArrayList<ActivityCallback> activityCallbacks = new ArrayList<ActivityCallback>();

    /**
     * Language code of the default locale, taken before the config is built because
     * applyI18nConfig reads it. onConfigurationChanged updates it only when the language really
     * changes.
     */
    private String language;
    /**
     * The same object handed to TigerManager.init; the media receiver and locale changes edit it
     * in place.
     */
    private TigerConfig tigerConfig;

    private ActivityLifecycleListener lifecycleListener;

    /**
     * Kept in a field so onTerminate can unregister the same instance.
     */
    private BroadcastReceiver mediaMountReceiver;


    /* media mount receiver */
    private void registerMediaMountReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Media-mounted broadcasts carry a file: data URI, and an IntentFilter with no data scheme
        // would not match an intent that has data. Without this line the receiver would never
        // fire.
        intentFilter.addDataScheme( "file");
        mediaMountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                    // The storage directories are built from
                    // Environment.getExternalStorageDirectory(), so they are reset once new
                    // storage is mounted.
                    BelrinoApplication.this.applyStoragePaths(tigerConfig);
                }
            }
        };
        registerReceiver(mediaMountReceiver, intentFilter);
    }

    private void initPurchaseProducts() {
        // Billing setup depends on this check, but the five refill product IDs below are
        // registered either way.
        if (com.tormerio.app.c.c.c()) {
            CreditManager.initBilling(this);
        }
        ArrayList<String> productIds = new ArrayList<String>();
        productIds.add("com.belrino.gvphone.pid.refillaccount.tier1");
        productIds.add("com.belrino.gvphone.pid.refillaccount.tier2");
        productIds.add("com.belrino.gvphone.pid.refillaccount.tier3");
        productIds.add("com.belrino.gvphone.pid.refillaccount.tier4");
        productIds.add("com.belrino.gvphone.pid.refillaccount.tier5");
        CreditManager.registerProducts(this, productIds);
    }

    public static final BelrinoApplication getInstance() {
        return instance;
    }

    /**
     * Created in onCreate before the push notification handler is registered, so that handler
     * never sees it as null.
     */
    private PushHandler pushHandler;

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        // Assigned before any initialization so listeners and static helpers called during startup
        // can already reach the application.
        instance = this;

        // Must run before createTigerConfig: applyTigerConfig passes language to applyI18nConfig,
        // which calls toLowerCase on it.
        language = Locale.getDefault().getLanguage();

        // TigerManager.getInstance() is used on the following lines, so init must come first.
        TigerManager.init(this, createTigerConfig());
        CallNotifier.init(this);
        CallServiceInitializer.init(this);

        TigerManager.getInstance().getContactManager().addContactListener(friendRequestListener); // receive friend request
        TigerManager.getInstance().getAccountService().addAccountListener(accountListener);
        // Presence changes are watched only on the XMPP_PHONE channel.
        TigerManager.getInstance().getCallManager().addStateListener(ChannelType.XMPP_PHONE, loginStateListener);

        CallEndTracker.init(this);

        //ui
        ThemeManager.init(this);
        lifecycleListener = new ActivityLifecycleListener();
        addActivityCallback(lifecycleListener);
        registerMediaMountReceiver();

        // The result is discarded; the call only makes the phone-number library create its shared
        // instance at startup rather than on first use.
        com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        initPurchaseProducts();

        //接收消息
        TigerManager.getInstance().getMessageManager().addMessageListener(messageListener);

        pushHandler = new PushHandler(this);

        com.tormerio.commons.e.a_2.a("hs.commons.config.CONFIG_CHANGED", new com.tormerio.commons.e.c() {
            @Override
            public void a(String notificationName, com.tormerio.commons.f.b bundle) {
                // Re-applies signatures, invitation limit, language lists and storage paths to the
                // config TigerManager returns. createTigerConfig's server and OAuth values are
                // left unchanged.
                applyTigerConfig(TigerManager.getInstance().getConfig());
            }
        });

        com.tormerio.commons.e.a_2.a("hs.app.push.MSG_RECEIVED", new com.tormerio.commons.e.c() {
            @Override
            public void a(String notificationName, com.tormerio.commons.f.b bundle) {
                // The sender must put the Intent in the bundle under "MSG_INTENT"; whatever is
                // found there goes to pushHandler unchanged.
                Intent intent = (Intent) bundle.a("MSG_INTENT");
                pushHandler.handlePushIntent(intent);
            }
        });

        com.tormerio.commons.e.a_2.a("hs.app.session.SESSION_START", new com.tormerio.commons.e.c() {
            @Override
            public void a(String notificationName, com.tormerio.commons.f.b bundle) {

                // Credit is sent to Analytics at each session start, before the credit check
                // decides which of the two calls below runs.
                Analytics.logUserCredit(CreditManager.getInstance().getCredit());

                ActivityHelper.onSessionStart();

                // hasEnoughCredit is false without an account, below the RateSweetPoint threshold,
                // or when AppConfig.showAlert is off, so each of those cases takes the first
                // branch.
                if(!hasEnoughCredit()) {
                    com.tormerio.app.alerts.a_2.a();
                } else {
                    com.tormerio.app.alerts.a_2.b();
                }

                Account2 moppoAccount = TigerManager.getInstance().getAccountService().getAccount();
                if (moppoAccount != null) {
                }
            }
        });

        com.tormerio.commons.e.a_2.a("hs.app.session.SESSION_END", new com.tormerio.commons.e.c() {
            @Override
            public void a(String notificationName, com.tormerio.commons.f.b bundle) {
            }
        });

        net.vallara.a_2.a().a(this);
        net.vallara.ads.c.b.a().a(this);
        // The reward placement name comes from a string resource and is passed as a one-element
        // array, and EarnCreditActivity is passed on the next line.
        net.vallara.ads.c.b.a().a(new String[]{getString(R.string.reward_placement_name)});
        net.vallara.ads.c.b.a().a(EarnCreditActivity.class);
        b_2.b().a(this);
        b_2.b().a(getString(R.string.banner_placement_name));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the language part of the new locale is compared, so a region-only change such as
        // en_US to en_GB does nothing.
        String currentLang = newConfig.locale.getLanguage();
        e.a("onConfigurationChanged(),locale = " + currentLang);
        // Example: language "en" and new locale "fr" differ, so language becomes "fr" and the fr
        // Audio and Image lists replace the current ones. "EN" against "en" matches and is
        // skipped.
        if (!language.equalsIgnoreCase(currentLang)) {
            language = currentLang;
            applyI18nConfig(tigerConfig, language);
        }
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(mediaMountReceiver);
        super.onTerminate();
    }

    /**
     * Each dispatch method forwards one activity event to every registered callback in add order.
     * Activities must call these themselves, since this class does not register with the
     * framework's lifecycle callbacks.
     */
    public void dispatchActivityCreated(Activity activity) {
        for (ActivityCallback activityCallback : activityCallbacks) {
            activityCallback.onActivityCreated(activity);
        }
    }

    public void dispatchActivityStarted(Activity activity) {
        for (ActivityCallback activityCallback : activityCallbacks) {
            activityCallback.onActivityStarted(activity);
        }
    }

    public void dispatchActivityResumed(Activity activity) {
        for (ActivityCallback activityCallback : activityCallbacks) {
            activityCallback.onActivityResumed(activity);
        }
    }

    public void dispatchActivityPaused(Activity activity) {
        for (ActivityCallback activityCallback : activityCallbacks) {
            activityCallback.onActivityPaused(activity);
        }
    }

    public static ActivityCallback getActivityMonitor() {
        // Returns the ActivityLifecycleListener created in onCreate; calling it before onCreate
        // throws because instance is still null.
        return instance.lifecycleListener;
    }

    public void addActivityCallback(ActivityCallback activityCallback) {
        activityCallbacks.add(activityCallback);
    }

    /**
     * Three conditions must all hold: an account exists, credit is at least the RateSweetPoint
     * value, and AppConfig.showAlert is true. Example: threshold 3, credit 5.0 returns showAlert;
     * credit 2.5 returns false. A float is compared with an int here, so credit 3.0 against
     * threshold 3 passes.
     */
    public static boolean hasEnoughCredit() {
        Account2 moppoAccount = TigerManager.getInstance().getAccountService().getAccount();
        if (moppoAccount != null) {
            boolean hasEnoughCredit = false;
            float credit = CreditManager.getInstance().getCredit();
            int ratesweetpoint = com.tormerio.commons.config.a_2.a(0, new String[]{"Application", "RateSweetPoint"});
            e.b("credit = " + credit + ",ratesweetpoint = " + ratesweetpoint);
            if (credit >= ratesweetpoint) {
                hasEnoughCredit = AppConfig.showAlert;
            } else {
                hasEnoughCredit = false;
            }
            return hasEnoughCredit;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, the earliest application hook, so classes in secondary dex
        // files can load before onCreate uses them.
        MultiDex.install(this);
    }
    private TigerConfig createTigerConfig() {
        TigerConfig tigerConfig = new TigerConfig();

        // Stored before applyTigerConfig runs so the field and the object TigerManager receives
        // are the same instance.
        this.tigerConfig = tigerConfig;
        // Applies the settings that can change at runtime first; the fixed identity, server and
        // OAuth keys set below are not touched by later re-applies.
        applyTigerConfig(tigerConfig);

        tigerConfig.setOption(ActivityLifecycleListener.TIGER_OPTION);

        tigerConfig.set(TigerConfig.ConfigKey.APP_PACKAGE, "com.belrino.monkey.gv");
        tigerConfig.set(TigerConfig.ConfigKey.APP_VERSION, com.tormerio.app.c.b.b());

        // Server endpoints and OAuth client values are read from AppConfig by name and copied one
        // by one into matching ConfigKeys.
        String cscfProxy = AppConfig.getServerConfig("CscfProxy");
        String relayProxy = AppConfig.getServerConfig("RelayProxy");
        String fileProxy = AppConfig.getServerConfig("FileProxy");
        String invitation = AppConfig.getServerConfig("Invitation");
        String serverClientId = AppConfig.getOAuthConfig("ServerClientId");
        String serverClientSecret = AppConfig.getOAuthConfig("ServerClientSecret");
        String tokenServerUrl = AppConfig.getOAuthConfig("TokenServerURL");
        String authorizationServerUrl = AppConfig.getOAuthConfig("AuthorizationServerURL");
        String redirectUrl = AppConfig.getOAuthConfig("RedirectURL");
        tigerConfig.set(TigerConfig.ConfigKey.CSCF_PROXY, cscfProxy);
        tigerConfig.set(TigerConfig.ConfigKey.RELAY_PROXY, relayProxy);
        tigerConfig.set(TigerConfig.ConfigKey.FILE_PROXY, fileProxy);
        tigerConfig.set(TigerConfig.ConfigKey.INVITATION, invitation);
        tigerConfig.set(TigerConfig.ConfigKey.SERVER_CLIENT_ID, serverClientId);
        tigerConfig.set(TigerConfig.ConfigKey.SERVER_CLIENT_SECRET, serverClientSecret);
        tigerConfig.set(TigerConfig.ConfigKey.TOKEN_SERVER_URL, tokenServerUrl);
        tigerConfig.set(TigerConfig.ConfigKey.AUTHORIZATION_SERVER_URL, authorizationServerUrl);
        tigerConfig.set(TigerConfig.ConfigKey.REDIRECT_URL, redirectUrl);

        tigerConfig.set(TigerConfig.ConfigKey.APP_NAME, "GVPhone");

        return tigerConfig;
    }

    /**
     * Shared by startup and the CONFIG_CHANGED handler, so anything set here is refreshed whenever
     * the settings change. It always ends by applying the current language lists and storage
     * paths.
     */
    public void applyTigerConfig(TigerConfig tigerConfig) {

        String localPushKey = "SipSMSContent";
        String remotePushKey = "SipSMSContentWithName";
        // Both SMS texts come from the MessageSignature group: one under SipSMSContent and one
        // under SipSMSContentWithName.
        String messageText = com.tormerio.commons.config.a_2.c("Application", "MessageSignature", localPushKey);
        String messageTextWithSender = com.tormerio.commons.config.a_2.c("Application", "MessageSignature", remotePushKey);

         tigerConfig.set(TigerConfig.ConfigKey.SIP_SMS_CONTENT, messageText);
         tigerConfig.set(TigerConfig.ConfigKey.SIP_SMS_CONTENT_WITH_NAME, messageTextWithSender);

         String showInOtherClients = com.tormerio.commons.config.a_2.c("Application", "StatusSignature", "ShowInOtherClients");
         tigerConfig.set(TigerConfig.ConfigKey.STATUS_SIGNATURE, showInOtherClients);

        // The limit is looked up along the path Application, Invitation, ViaServerEmail,
        // InvitationLimit and stored as an int.
        int invitationLimit = com.tormerio.commons.config.a_2.a(new String[] { "Application", "Invitation", "ViaServerEmail", "InvitationLimit" });
        tigerConfig.set(TigerConfig.ConfigKey.INVITATION_LIMIT, invitationLimit);

        applyI18nConfig(tigerConfig, language);
        applyStoragePaths(tigerConfig);
    }

    /**
     * 国际化设置
     * @param tigerConfig
     * @param currentLang 当前系统语言
     */
    @SuppressLint("DefaultLocale")
    private void applyI18nConfig(TigerConfig tigerConfig, String currentLang) {
        // The language map is fetched first only to decide which branch runs. The lists are then
        // fetched again under the chosen key.
        Map audioConfig = com.tormerio.commons.config.a_2.e("Application", "WebMessage",
                currentLang.toLowerCase());
        // Falls back to the "Default" entries when the language is empty or has no non-empty map.
        // Example: "de" with no WebMessage entry sets the Default Audio and Default Image lists.
        if (TextUtils.isEmpty(currentLang) || audioConfig == null || audioConfig.isEmpty()) {
            e.b("setI18nChangeConfig(),use default config. ");
            List<Object> audioLanguageList = com.tormerio.commons.config.a_2.d("Application", "WebMessage", "Default",
                    "Audio");
            tigerConfig.set(ConfigKey.WEB_MESSAGE_AUDIO, audioLanguageList);
            List<Object> imageLanguageList = com.tormerio.commons.config.a_2.d("Application", "WebMessage", "Default",
                    "Image");
            tigerConfig.set(ConfigKey.WEB_MESSAGE_IMAGE, imageLanguageList);
        } else {
            e.b("setI18nChangeConfig(), use language config: " + currentLang);
            List<Object> audioLanguageList = com.tormerio.commons.config.a_2.d("Application", "WebMessage",
                    currentLang.toLowerCase(), "Audio");
            tigerConfig.set(ConfigKey.WEB_MESSAGE_AUDIO, audioLanguageList);
            List<Object> imageLanguageList = com.tormerio.commons.config.a_2.d("Application", "WebMessage",
                    currentLang.toLowerCase(), "Image");
            tigerConfig.set(ConfigKey.WEB_MESSAGE_IMAGE, imageLanguageList);
        }
    }

    private void applyStoragePaths(TigerConfig tigerConfig) {
        // All three paths sit under a Belrino folder at the external storage root and end in a
        // slash. They are recomputed on every call so a newly mounted volume is picked up.
        tigerConfig.set(TigerConfig.ConfigKey.AUDIO_DIRECTORY, Environment.getExternalStorageDirectory() + "/Belrino/Belrino Audio/");
        tigerConfig.set(TigerConfig.ConfigKey.IMAGE_DIRECTORY, Environment.getExternalStorageDirectory() + "/Belrino/Belrino Image/");
        tigerConfig.set(TigerConfig.ConfigKey.CAMERA_DIRECTORY, Environment.getExternalStorageDirectory() + "/Belrino/Belrino Camera/");
    }

    private MessageListener messageListener = new MessageListener() {

        @Override
        public void onMessageStateChanged(long messageId, boolean isOutgoing, CallType routeType, Message2.MessageEvent messageEvent) {
            e.b("msg id = " + messageId + ", is outgoing = " + isOutgoing + ", route type = " + routeType + ", message state = " + messageEvent);
            // Only outgoing messages that reach SUCCESS count; incoming messages and other states
            // are logged and ignored.
            if (isOutgoing && Message2.MessageEvent.SUCCESS == messageEvent) {
                CallEndTracker.getInstance().track(CallEndReason.MESSAGE_SENT_IN_CHAT);

                // Credit is refreshed only for the SIP_TO_NUMBER route; other successful routes
                // are tracked but do not trigger a refresh.
                if (CallType.SIP_TO_NUMBER == routeType) {
                    CreditManager.getInstance().refreshCredit();
                }
            }
        }

        @Override
        public void onMessageDeleted(com.belrino.tiger.api.ChatMessage message) {
        }

        @Override
        public boolean onMessageCreated(com.belrino.tiger.api.ChatMessage message) {
            return false;
        }

        @Override
        public void onMessageContentUpdated(long messageId, MessageContent messageContent) {
        }

        @Override
        public void onMessageRead(List<Long> messageIds, int errorCode) {
        }

    };

    private ContactListener friendRequestListener = new ContactListener() {

        @Override
        public void onFriendRequest(final String fromGmailId) {
            e.b("onFriendRequest(), gmail = " + fromGmailId + ", should show alert = " + AppConfig.showAlert);
            // With AppConfig.showAlert off, friend requests produce no screen at all.
            if (AppConfig.showAlert) {
                Intent addGtalkFriendActivity = new Intent(BelrinoApplication.this, AddGtalkFriendActivity.class);
                addGtalkFriendActivity.putExtra("from", fromGmailId);
                // The start comes from the application context rather than an activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                addGtalkFriendActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(addGtalkFriendActivity);
            }
        }
    };

    /**
     * One-shot listener added by loginStateListener just before logout. It removes itself on its
     * first onAccountUpdated whatever the result, so it only handles the result of that logout.
     */
    private AccountUpdateCallback accessTokenListener = new AccountUpdateCallback() {

        @Override
        public void onAccountUpdated(Account2 account,
                              AccountAction result) {

            e.b("accessTokenInvalidListener onAccoutUpdated(), account = " + account + ", result = " + result);

            // Removal comes before the switch, so an outcome other than LOGOUT_SUCCESS still
            // leaves the listener unregistered and nothing else happens.
            TigerManager.getInstance().getAccountService().removeAccountListener(accessTokenListener);

            switch (result) {
                case LOGOUT_SUCCESS:
                    CallManager callManager = TigerManager.getInstance().getCallManager();
                    if (null != callManager) {
                        Call call = callManager.getCurrentCall();
                        // Only a call whose state reports active is hung up; a missing call or an
                        // inactive one is left alone.
                        if (null != call && call.getState().isActive()) {
                            call.hangUp();
                        }
                    }

                    if (AccountUtils.isAppInForeground(BelrinoApplication.this)) { // in foreground
                        final Intent alertIntent = new Intent(BelrinoApplication.this, PushMessageAlertActivity.class);
                        // Dialog type "access_token_invalid" tells PushMessageAlertActivity which
                        // message to show. Session loss uses "kick_off" instead.
                        alertIntent.putExtra("activity_dialog_type", "access_token_invalid");
                        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(alertIntent);
                    } else { // in background

                        e.b("onAccoutUpdated(), application is not in foreground");
                        // In the background the user gets a notification and is also sent to
                        // WelcomeActivity.
                        CallNotifier.getInstance().showSessionInvalidNotification();
                        Intent welcomeIntent = new Intent(BelrinoApplication.this, WelcomeActivity.class);
                        welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(welcomeIntent);
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onVerifyCodeFailed(
                AccountEntry accountEntry,
                AccountSyncResult result) {

        }

        @Override
        public void onVerifyTypesUpdated(
                ArrayList<AccountEntry> accountEntries) {

        }

        @Override
        public void onVerifyCodeReady(
                AccountEntry accountEntry,
                String errorCode, String errorMsg) {

        }
    };

    /**
     * Registered in onCreate for the life of the process. It handles SESSION_INVALID and unbound
     * sub-accounts, and ignores every other result.
     */
    private AccountUpdateCallback accountListener = new AccountUpdateCallback() {

        @Override
        public void onAccountUpdated(Account2 account,
                              AccountAction result) {

            e.b("onAccoutUpdated(), account = " + account + ", result = " + result);

            switch (result) {
                case SESSION_INVALID:
                    CallManager callManager = TigerManager.getInstance().getCallManager();
                    if (null != callManager) {
                        Call call = callManager.getCurrentCall();
                        if (null != call && call.getState().isActive()) {
                            call.hangUp();
                        }
                    }

                    if (AccountUtils.isAppInForeground(BelrinoApplication.this)) { // in foreground
                        final Intent alertIntent = new Intent(BelrinoApplication.this, PushMessageAlertActivity.class);
                        alertIntent.putExtra("activity_dialog_type", "kick_off");
                        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(alertIntent);

                    } else { // in background

                        e.b("onAccoutUpdated(), application is not in foreground");
                        CallNotifier.getInstance().showSessionInvalidNotification();
                        Intent welcomeIntent = new Intent(BelrinoApplication.this, WelcomeActivity.class);
                        welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(welcomeIntent);
                    }
                    break;

                case REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND:

                    // Built before the checks below. If either check breaks out of the switch, the
                    // intent is never started.
                    final Intent alertIntent = new Intent(BelrinoApplication.this, PushMessageAlertActivity.class);
                    alertIntent.putExtra("activity_dialog_type",
                            "subaccount_unbind");

                    Account2 moppoAccount = TigerManager.getInstance().getAccountService().getAccount();
                    if (null == moppoAccount) {
                        e.b("onAccoutUpdated(), sub account is unbound but lion account is null");
                        break;
                    }

                    String unboundSubAccount = null;
                    // GOOGLE is checked before TEL, and a type counts only when both the updated
                    // account and the current account have it. The display name comes from the
                    // current account's first sub-account of that type.
                    if (account.hasSubAccount(AccountType.GOOGLE)
                            && moppoAccount.hasSubAccount(AccountType.GOOGLE)) {
                        unboundSubAccount = moppoAccount.getSubAccounts(AccountType.GOOGLE).get(0).getDisplayName();
                    } else if (account.hasSubAccount(AccountType.TEL)
                            && moppoAccount.hasSubAccount(AccountType.TEL)) {
                        unboundSubAccount = moppoAccount.getSubAccounts(AccountType.TEL).get(0).getDisplayName();
                    }

                    // A null name, or a case where neither type matched on both accounts, ends
                    // handling with no alert or notification.
                    if (TextUtils.isEmpty(unboundSubAccount)) {
                        e.b("onAccoutUpdated(), can not found unbound sub account does not exist");
                        break;
                    }

                    if (AccountUtils.isAppInForeground(BelrinoApplication.this)) { // in foreground
                        alertIntent.putExtra("account_display_name", unboundSubAccount);
                        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(alertIntent);

                    } else { // in background
                        e.b("onAccoutUpdated(), application is not in foreground");
                        // Unlike session loss, the background case here only posts a notification
                        // and does not open WelcomeActivity.
                        CallNotifier.getInstance().showSubAccountUnboundNotification(unboundSubAccount);
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onVerifyCodeFailed(
                AccountEntry accountEntry,
                AccountSyncResult result) {

        }

        @Override
        public void onVerifyTypesUpdated(
                ArrayList<AccountEntry> accountEntries) {

        }

        @Override
        public void onVerifyCodeReady(
                AccountEntry accountEntry,
                String errorCode, String errorMsg) {

        }
    };

    private PresenceListener loginStateListener = new PresenceListener() {

        @Override
        public void onStatusChanged(AccountStatus oldStatus, AccountStatus newStatus, int errorCode) {
            // on error 8, log out and let accessTokenListener handle the result
            if (8 == errorCode) {
                // Added before logout so the listener is already registered when the logout result
                // arrives.
                TigerManager.getInstance().getAccountService().addAccountListener(accessTokenListener);
                TigerManager.getInstance().getAccountService().logout();
            }

        }
    };


}
