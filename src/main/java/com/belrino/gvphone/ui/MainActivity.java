package com.belrino.gvphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.StatusInfo;
import com.belrino.gvphone.BelriNoActivity;
import com.belrino.gvphone.LoginManager;
import com.belrino.gvphone.LoginMode;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.model.ActivityName;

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
    private final BroadcastReceiver receiver = new MainActivity$4(this);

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
        findViewById(R.id.rootview1).setOnTouchListener(new MainActivity$5(this));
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
            fade.setAnimationListener(new MainActivity$6(this));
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

    /** Once the account has a Voice number, sets its Voice calls and texts to reach Google Talk (MainActivity$8). */
    void setUpForwarding() {
        if (AccountUtils.getAccountLevel(account) != GVoiceSettings.levelAdvanced
                || "true".equals(settingsStore.getString(account + "_set_trick"))) {
            return;
        }
        ready = true;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MainActivity$8(this, account, settingsStore.getString("password")));
        webView.loadUrl(RemoteSettings.autoLoginUrl);
    }

    /** Signs the saved account in again, the status icon blinking until the answer comes (MainActivity$1). */
    public void checkLogin() {
        new LoginManager(new MainActivity$1(this), this, account, settingsStore.getString("password"),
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
                .setCancelable(false).setPositiveButton(R.string.ok, new MainActivity$3(this)).create();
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

    /** Loads the banner of this ad unit; it shows at the bottom once it arrives (MainActivity$7). */
    void performSearch(String adUnit) {
        RelativeLayout root = (RelativeLayout) findViewById(R.id.rootview1);
        if (adView != null) {
            root.removeView(adView);
            adView.destroy();
        }
        adView = new AdView(this, AdSize.SMART_BANNER, adUnit);
        adView.setAdListener(new MainActivity$7(this));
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
}
