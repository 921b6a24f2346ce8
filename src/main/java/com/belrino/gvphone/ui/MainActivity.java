package com.belrino.gvphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.util.HSLog;
import com.tormerio.version.HSVersionControl;
import com.belrino.gvphone.BelriNoActivity;
import com.belrino.gvphone.LoginManager;
import com.belrino.gvphone.LoginMode;
import com.belrino.gvphone.LoginResult;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.contacts.CallControlBase;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.service.DataUpdateService;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** The home screen: own status, unread badges, the tiles to the other screens, and the ad. */
public class MainActivity extends BaseActivity {
    private static MainActivity instance;
    public Timer statusTimer;
    View statusIcon;
    View statusPanel;
    View welcomeLayout;
    TextView callLogBadge;
    TextView messageBadge;
    TextView settingTipsText;
    private TextView statusText;
    String account;
    boolean isActivityVisible;
    boolean webLoaded;
    boolean phonesSubmitted;
    boolean ready;
    boolean smsSettingsSubmitted;
    WebView webView;
    PrefsStore settingsStore;
    AdView adView;
    private final BroadcastReceiver receiver = new HomeUpdateReceiver(this);

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.gv_main);
    }

    @Override
    protected void findViews() {
        instance = this;
        MyApplication.activities.add(this);
        settingsStore = new PrefsStore(this);
        account = settingsStore.getString("avatar");
        statusIcon = findViewById(R.id.iv_status);
        statusPanel = findViewById(R.id.rl_status_panel);
        statusText = (TextView) findViewById(R.id.tv_status);
        welcomeLayout = findViewById(R.id.rl_welcome);
        callLogBadge = (TextView) findViewById(R.id.tv_newCalllog_num);
        messageBadge = (TextView) findViewById(R.id.tv_newMsg_num);
        settingTipsText = (TextView) findViewById(R.id.tv_setting_tips);
    }

    @Override
    protected void bindListeners() {
        statusIcon.setOnClickListener(this);
        statusPanel.setOnClickListener(this);
        findViewById(R.id.rootview1).setOnTouchListener(new StatusPanelHider(this));
        int[] tiles = { R.id.iv_Contacts, R.id.iv_Calllogs, R.id.iv_Keypad, R.id.iv_Favorites, R.id.iv_Messages,
                R.id.iv_Settings };
        for (int tile : tiles) {
            findViewById(tile).setOnClickListener(this);
        }
    }

    @Override
    protected void loadData() {
        IntentFilter filter = new IntentFilter();
        String[] actions = { "com.belrino.gvphone.updatecalllogs", "com.belrino.gvphone.updatesms",
                Data.Action.GtalkConClosed, "android.net.conn.CONNECTIVITY_CHANGE",
                "com.belrino.gvphone.homekey_user_login", "com.belrino.gvphone.homekey_user_logout",
                "com.belrino.gvphone.updateUserGrade" };
        for (String action : actions) {
            filter.addAction(action);
        }
        registerReceiver(receiver, filter);
        for (int i = 0; i < 2; i++) {
            receiver.onReceive(this, new Intent(actions[i]));
        }
        receiver.onReceive(this, new Intent(actions[6]));
        if (getIntent().getBooleanExtra("isNewUser", false)
                && !"showed".equals(settingsStore.getString(account + "ad_show"))) {
            Animation fade = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            fade.setStartOffset(2000);
            fade.setAnimationListener(new WelcomeFadeListener(this));
            welcomeLayout.startAnimation(fade);
        } else {
            welcomeLayout.setVisibility(View.GONE);
            if (GVoiceSettings.searchKeyword != null) {
                performSearch(GVoiceSettings.searchKeyword);
            }
        }
        updateStatusIcon();
        setUpForwarding();
        if (MeStatus.isActualOffline() && MeStatus.MyStatus != StatusInfo.Type.CONNECTING
                && !StatusInfo.Type.OFFLINE.name().equals(settingsStore.getString("current_status"))) {
            checkLogin();
        }
    }

    /** Once the account has a Voice number, sets its Voice calls and texts to reach Google Talk (ForwardingSetupClient). */
    void setUpForwarding() {
        if (AccountUtils.getAccountLevel(account) != GVoiceSettings.levelAdvanced
                || "true".equals(settingsStore.getString(account + "_set_trick"))) {
            return;
        }
        ready = true;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ForwardingSetupClient(this, account, settingsStore.getString("password")));
        webView.loadUrl(RemoteSettings.autoLoginUrl);
    }

    /** Signs the saved account in again, the status icon blinking until the answer comes (LoginAnswerHandler). */
    public void checkLogin() {
        new LoginManager(new LoginAnswerHandler(this), this, account, settingsStore.getString("password"),
                LoginMode.MAIN).login();
        statusText.setText(R.string.LoginConnecting);
        if (statusTimer == null) {
            statusTimer = new Timer();
            statusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (statusTimer != null) {
                                statusIcon.setVisibility(statusIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE
                                        : View.VISIBLE);
                            }
                        }
                    });
                }
            }, 500, 500);
        }
    }

    /** Shows the own status on the icon and in the panel; a sign-in under way keeps blinking. */
    void updateStatusIcon() {
        if (MeStatus.MyStatus == StatusInfo.Type.CONNECTING) {
            return;
        }
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        StatusInfo.Type status = MeStatus.isActualOffline() ? StatusInfo.Type.OFFLINE : MeStatus.MyStatus;
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setBackgroundResource(GVoiceSettings.onlineStatusIcons[status.ordinal()]);
        statusText.setText(status == StatusInfo.Type.ONLINE ? R.string.Online
                : status == StatusInfo.Type.OFFLINE ? R.string.Offline : R.string.Busy);
    }

    void showMessageDialog(int message) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
                .setCancelable(false).setPositiveButton(R.string.ok, new BackToSignInListener(this)).create();
        dialogs.add(dialog);
        dialog.show();
    }

    /** Back to the sign-in screen: the open screens close and the account is no longer signed in. */
    void clearActivitiesAndRestart(MainActivity activity) {
        settingsStore.putString(account + "welcome_show", "");
        AlertHelper.clearFirstLoginFlag(account);
        for (Activity open : MyApplication.activities.toArray(new Activity[0])) {
            if (open != activity) {
                open.finish();
            }
        }
        MyApplication.activities.clear();
        activity.startActivity(new Intent(activity, BelriNoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** The connection changed: show it, and sign in again when the network is back and the user wants to be on. */
    void handleConnectionChange(Context context) {
        updateStatusIcon();
        if (CommonUtils.isNetworkConnected(context) && MeStatus.isActualOffline()
                && MeStatus.MyStatus != StatusInfo.Type.CONNECTING
                && !StatusInfo.Type.OFFLINE.name().equals(settingsStore.getString("current_status"))) {
            checkLogin();
        }
    }

    /** Loads the banner of this ad unit; it shows at the bottom once it arrives (BannerAdListener). */
    void performSearch(String adUnit) {
        RelativeLayout root = (RelativeLayout) findViewById(R.id.rootview1);
        if (adView != null) {
            root.removeView(adView);
            adView.destroy();
        }
        adView = new AdView(this, AdSize.SMART_BANNER, adUnit);
        adView.setAdListener(new BannerAdListener(this));
        adView.setVisibility(View.INVISIBLE);
        root.addView(adView);
        adView.loadAd(new AdRequest());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v == statusIcon) {
            statusPanel.setVisibility(statusPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            return;
        }
        if (v == statusPanel) {
            statusPanel.setVisibility(View.INVISIBLE);
            startActivity(new Intent(this, StatusActivity.class));
            return;
        }
        Class<?> screen = id == R.id.iv_Contacts ? ContactListActivity.class : id == R.id.iv_Calllogs ? CallLogsActivity.class
                : id == R.id.iv_Keypad ? KeypadDialerActivity.class : id == R.id.iv_Favorites ? FavoritesActivity.class
                : id == R.id.iv_Messages ? MessagesActivity.class : SettingActivity.class;
        startActivity(new Intent(this, screen));
    }

    @Override
    protected void onResume() {
        isActivityVisible = true;
        GVoiceSettings.activeCall = ActivityName.MainActivity;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isActivityVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (adView != null) {
            adView.destroy();
        }
        MyApplication.activities.remove(this);
        if (instance == this) {
            instance = null;
            WelcomeActivity.mainLaunched = false;
        }
        super.onDestroy();
    }

    private static class LoginAnswerHandler extends Handler {
        final MainActivity activity;

        LoginAnswerHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.statusIcon.setVisibility(0);
            LoginResult result = LoginResult.values()[msg.what];
            switch (result) {
            case LOGIN_MISSING_USERNAME:
                activity.clearActivitiesAndRestart(activity);
                break;
            case LOGIN_MISSING_PASS:
                if (CommonUtils.isAppInForeground(activity))
                    activity.updateStatusIcon();
                activity.sendBroadcast(new Intent()
                        .setAction("com.belrino.gvphone.homekey_user_logout"));
                activity.showMessageDialog(2131296279);
                break;
            case LOGIN_NETWORK_ERROR:
                if (CommonUtils.isAppInForeground(activity)) {
                    activity.updateStatusIcon();
                    CommonUtils.showToast(2131296277);
                }
                activity.sendBroadcast(new Intent()
                        .setAction("com.belrino.gvphone.homekey_user_logout"));
                break;
            case LOGIN_SUCCESS:
                if (activity.statusTimer != null) {
                    activity.statusTimer.cancel();
                    activity.statusTimer = null;
                }
                activity.sendBroadcast(new Intent()
                        .setAction("com.belrino.gvphone.homekey_user_login"));
                Intent initIntent = new Intent(activity, DataUpdateService.class);
                activity.startService(initIntent);
                activity.updateStatusIcon();
                break;
            case LOGIN_USER_OR_PASS_WRONG:
                if (CommonUtils.isAppInForeground(activity))
                    activity.updateStatusIcon();
                activity.sendBroadcast(new Intent()
                        .setAction("com.belrino.gvphone.homekey_user_logout"));
                activity.showMessageDialog(2131296279);
                break;
            case LOGIN_WEBLOGINREQUIRED:
                if (CommonUtils.isAppInForeground(activity)) {
                    activity.updateStatusIcon();
                    activity.showMessageDialog(R.string.suspiciousactivity);
                }
                activity.sendBroadcast(new Intent()
                        .setAction("com.belrino.gvphone.homekey_user_logout"));
                break;
            case LOGIN_CANNOTCONNECTTOGOOGLE:
                if (CommonUtils.isAppInForeground(activity)) {
                    activity.updateStatusIcon();
                    CommonUtils.showToast(2131296277);
                }
                activity.sendBroadcast(new Intent()
                        .setAction("com.belrino.gvphone.homekey_user_logout"));
                break;
            case LOGIN_ACCOUNTDISABLED:
                if (CommonUtils.isAppInForeground(activity)) {
                    activity.updateStatusIcon();
                    activity.showMessageDialog(R.string.account_disabled);
                }
                activity.sendBroadcast(new Intent()
                        .setAction("com.belrino.gvphone.homekey_user_logout"));
                break;
            case LOGIN_INVALIDSECONDFACTOR:
                if (CommonUtils.isAppInForeground(activity)) {
                    activity.updateStatusIcon();
                    activity.showMessageDialog(R.string.InvalidSecondFactor);
                }
                activity.sendBroadcast(new Intent()
                        .setAction("com.belrino.gvphone.homekey_user_logout"));
                break;
            default:
                break;
            }
        }
    }

    private static class AddFriendAnswerHandler
        extends Handler
    {
        final MainActivity activity;

        AddFriendAnswerHandler(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            this.activity.statusIcon.setVisibility(0);
            switch (msg.what)
            {
            case 21: 
                HSLog.d("webview", "add friend failed,,,, ");
                break;
            }
        }
    }

    private static class BackToSignInListener
        implements DialogInterface.OnClickListener
    {
        final MainActivity activity;

        BackToSignInListener(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            this.activity.clearActivitiesAndRestart(this.activity);
            this.activity.finish();
        }
    }

    private static class HomeUpdateReceiver
        extends BroadcastReceiver
    {
        final MainActivity activity;

        HomeUpdateReceiver(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            HSLog.d("ihsinvitate", "onreceive entranced, action is " + intent.getAction());
            if (intent.getAction().equals("com.belrino.gvphone.updatecalllogs"))
            {
                int callCount = CallControlBase.getUnreadCallCount();
                if ((callCount > 0) && (callCount < 10))
                {
                    this.activity.callLogBadge.setVisibility(0);
                    this.activity.callLogBadge.setText(String.valueOf(callCount));
                    this.activity.callLogBadge.setBackgroundResource(R.drawable.monkey_android_badge_single);
                }
                else if ((callCount >= 10) && (callCount < 100))
                {
                    this.activity.callLogBadge.setVisibility(0);
                    this.activity.callLogBadge.setText(String.valueOf(callCount));
                    this.activity.callLogBadge.setBackgroundResource(R.drawable.monkey_android_badge_double);
                }
                else if (callCount >= 100)
                {
                    this.activity.callLogBadge.setVisibility(0);
                    this.activity.callLogBadge.setText("...");
                }
                else
                {
                    this.activity.callLogBadge.setVisibility(4);
                }
            }
            else if (intent.getAction().equals("com.belrino.gvphone.updatesms"))
            {
                int msgCount = MessageUtils.getUnreadMessageCount();
                if ((msgCount > 0) && (msgCount < 10))
                {
                    this.activity.messageBadge.setVisibility(0);
                    this.activity.messageBadge.setText(String.valueOf(msgCount));
                    this.activity.messageBadge.setBackgroundResource(R.drawable.monkey_android_badge_single);
                }
                else if ((msgCount >= 10) && (msgCount < 100))
                {
                    this.activity.messageBadge.setVisibility(0);
                    this.activity.messageBadge.setText(String.valueOf(msgCount));
                    this.activity.messageBadge.setBackgroundResource(R.drawable.monkey_android_badge_double);
                }
                else if (msgCount >= 100)
                {
                    this.activity.messageBadge.setVisibility(0);
                    this.activity.messageBadge.setText("...");
                }
                else
                {
                    this.activity.messageBadge.setVisibility(4);
                }
            }
            else if (intent.getAction().equals(Data.Action.GtalkConClosed))
            {
                if (!HSVersionControl.sharedVersionControl().firstTimeLaunchApp())
                {
                    this.activity.handleConnectionChange(context);
                }
            }
            else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
            {
                if (intent.getBooleanExtra("noConnectivity", false)) {
                    GmailContactStore.resetPresenceStatus();
                    CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatecontact");
                }
                this.activity.handleConnectionChange(context);
            }
            else if (intent.getAction().equals("com.belrino.gvphone.homekey_user_login"))
            {
                if (CommonUtils.isAppInForeground(context)) {
                    Toast.makeText(context, R.string.conn_gtalk, 0).show();
                }
                this.activity.updateStatusIcon();
            }
            else if (intent.getAction().equals("com.belrino.gvphone.homekey_user_logout"))
            {
                if (CommonUtils.isAppInForeground(context)) {
                    this.activity.updateStatusIcon();
                }
            }
            else if (intent.getAction().equals("com.belrino.gvphone.updateUserGrade"))
            {
                int grade = AccountUtils.getAccountLevel(this.activity.account);
                GVoiceSettings.selectedPresence = grade;
                if (grade == GVoiceSettings.levelAdvanced) {
                    this.activity.settingTipsText.setVisibility(4);
                } else {
                    if ((grade != GVoiceSettings.levelPrimary) && (grade != GVoiceSettings.levelUnknown)) {
                        this.activity.settingTipsText.setText("1");
                    } else {
                        this.activity.settingTipsText.setText("2");
                    }
                    this.activity.settingTipsText.setVisibility(0);
                }
            }
        }
    }

    private static class StatusPanelHider implements View.OnTouchListener {
        final MainActivity activity;

        StatusPanelHider(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            this.activity.statusPanel.setVisibility(4);
            return false;
        }
    }

    private static class WelcomeFadeListener
        implements Animation.AnimationListener
    {
        final MainActivity activity;

        WelcomeFadeListener(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            this.activity.welcomeLayout.setVisibility(8);
            this.activity.settingsStore.saveString(this.activity.account + "ad_show", "showed");
            if (GVoiceSettings.searchKeyword != null) {
                this.activity.performSearch(GVoiceSettings.searchKeyword);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
    }

    private static class BannerAdListener
        implements AdListener
    {
        final MainActivity activity;

        BannerAdListener(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onDismissScreen(Ad ad)
        {
            HSLog.d("ads", "onDismissScreen");
        }

        @Override
        public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
        {
            HSLog.d("ads", "onFailedToReceiveAd");
        }

        @Override
        public void onLeaveApplication(Ad ad)
        {
            HSLog.d("ads", "onLeaveApplication");
        }

        @Override
        public void onPresentScreen(Ad ad)
        {
            HSLog.d("ads", "onPresentScreen");
            Map<String, String> extendParam = new HashMap();
            extendParam.put("From", "Main");
            HSAnalytics.sharedAnalytics().logEvent("AD_Clicked", extendParam);
        }

        @Override
        public void onReceiveAd(Ad ad)
        {
            this.activity.adView.setVisibility(4);
            RelativeLayout parentLayout = (RelativeLayout)this.activity.findViewById(R.id.rootview1);
            parentLayout.removeView(this.activity.adView);
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(-2, -2);
            adParams.addRule(12);
            adParams.addRule(14);
            parentLayout.addView(this.activity.adView, adParams);
            this.activity.adView.setVisibility(0);
            if (this.activity.isActivityVisible)
            {
                Map<String, String> extendParam = new HashMap();
                extendParam.put("From", "Main");
                HSAnalytics.sharedAnalytics().logEvent("AD_Viewed", extendParam);
            }
        }
    }

    private static class ForwardingSetupClient
        extends WebViewClient
    {
        final MainActivity activity;
        private final String email;
        private final String password;

        ForwardingSetupClient(MainActivity activity, String email, String password)
        {
            this.activity = activity;
            this.email = email;
            this.password = password;
        }

        // Escapes a value for use inside a single-quoted JavaScript string literal.
        private static String escapeJs(String value)
        {
            return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            Log.d("webview", "onPageFinished ......., url is " + url);
            if (url.startsWith(RemoteSettings.loginHostUrl))
            {
                if (this.activity.webLoaded)
                {
                    try
                    {
                        Class.forName("android.webkit.WebView").getMethod("onPause", new Class[0]).invoke(this.activity.webView, new Object[0]);
                    }
                    catch (Exception e) {}
                    this.activity.webView.pauseTimers();
                    this.activity.webView.stopLoading();
                    CookieSyncManager.createInstance(this.activity.getApplicationContext());
                    CookieSyncManager.getInstance().stopSync();
                    this.activity.webView.destroy();
                    this.activity.webView = null;
                    this.activity.settingsStore.saveString(this.email + "_set_trick", "true");
                }
                else
                {
                    this.activity.webLoaded = true;
                    Log.d("webview", "loginaddress is finished.......");
                    view.loadUrl(new StringBuffer().append("javascript:document.getElementById('Email').value='").append(escapeJs(this.email)).append("'").toString());
                    view.loadUrl(new StringBuffer().append("javascript:document.getElementById('Passwd').value='").append(escapeJs(this.password)).append("'").toString());
                    view.loadUrl(new StringBuffer().append("javascript:document.getElementById('gaia_loginform').submit()").toString());
                }
            }
            else if (url.equalsIgnoreCase(RemoteSettings.loginCallbackUrl))
            {
                Log.d("webview", "logincallback finished.......");
                this.activity.webView.loadUrl(RemoteSettings.phoneUrl);
            }
            else if (url.equalsIgnoreCase(RemoteSettings.phoneCallbackUrl))
            {
                Log.d("webview", "callback finished.......");
                if (!this.activity.phonesSubmitted)
                {
                    this.activity.phonesSubmitted = true;
                    view.loadUrl(new StringBuffer().append("javascript:var cbs=document.getElementsByTagName('input'); var ret = true;").append("for(var i=0;i<cbs.length;i++){").append("  if(cbs[i].name=='ephones') {").append("      cbs[i].checked='true';").append("      break;").append("  }").append("}").toString());
                    if ((this.activity.ready) && (RemoteSettings.disableAutoForwardingPhones))
                    {
                        view.loadUrl(new StringBuffer().append("javascript:var cbs=document.getElementsByTagName('input'); var ret = true;").append("for(var i=0;i<cbs.length;i++){").append("  if(cbs[i].name=='ephones') {").append("      if (ret) {ret = false;}").append("      else {cbs[i].checked='';}").append("  }").append("}").toString());
                    }
                    view.loadUrl(new StringBuffer().append("javascript:var cbs=document.getElementsByTagName('form');").append("cbs[0].submit();").toString());
                }
                else
                {
                    this.activity.webView.loadUrl(RemoteSettings.smsUrl);
                }
            }
            else if (url.equalsIgnoreCase(RemoteSettings.smsCallbackUrl))
            {
                Log.d("webview", "smsback finished.......");
                if (!this.activity.smsSettingsSubmitted)
                {
                    this.activity.smsSettingsSubmitted = true;
                    view.loadUrl("javascript:document.getElementById('enableSmsForwarding').checked='true'");
                    view.loadUrl("javascript:document.getElementById('off').checked='checked'");
                    view.loadUrl("javascript:document.getElementById('csUnknown').checked=''");
                    view.loadUrl("javascript:document.getElementById('vmEmail').checked='checked'");
                    view.loadUrl("javascript:var cbs=document.getElementsByTagName('form');cbs[0].submit();");
                }
            }
            else if (url.equalsIgnoreCase(RemoteSettings.finishCallbackUrl))
            {
                Log.d("webview", "finishcallback finished.......");
                this.activity.webView.loadUrl(RemoteSettings.logoutUrl);
            }
            else
            {
                Log.d("webview", "the url is " + url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("webview", "onpagefinished.......,error url is " + failingUrl);
            try
            {
                Class.forName("android.webkit.WebView").getMethod("onPause", new Class[0]).invoke(this.activity.webView, new Object[0]);
            }
            catch (Exception e) {}
            this.activity.webView.pauseTimers();
            this.activity.webView.stopLoading();
            CookieSyncManager.createInstance(this.activity.getApplicationContext());
            CookieSyncManager.getInstance().stopSync();
            this.activity.webView.destroy();
            this.activity.webView = null;
        }
    }
}
