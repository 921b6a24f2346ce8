/*
 * Builds and drives the settings screen. onCreate sets the layout and calls refreshAccountState
 * once, which fills the phone-number area, the Google account area, the notification toggle and
 * the header, and wires every row to onClick. onClick dispatches on the view id: it either toggles
 * the notification preference in place or starts another activity, and the account paths also
 * finish this one. The activity registers itself as an XMPP_PHONE presence listener, an account
 * listener and an account update callback in onCreate, and unregisters all three in onDestroy.
 * Every callback posts its redraw through runOnUiThread.
 */
package com.belrino.moplusapp.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.AppInfo;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.prov.GmailProvisionActivity;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.moplusapp.prov.TelProvisionActivity;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig.PreviousFunction;
import com.belrino.moplusapp.common.CallNotifier;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.view.ImageCheckBox;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.Account2.AccountType;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.AccountService.AccountAction;
import com.belrino.tiger.api.AccountService.AccountListener;
import com.belrino.tiger.api.AccountService.AccountUpdateCallback;
import com.belrino.tiger.api.CallManager.AccountStatus;
import com.belrino.tiger.api.CallManager.ConnectionType;
import com.belrino.tiger.api.CallManager.PresenceListener;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.TigerManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设置主页面
 *
 */
@SuppressLint("HandlerLeak")
public class SettingActivity extends ProvBaseActivity implements View.OnClickListener, PresenceListener, AccountListener {
    // 区分对话框
    private static final int DILOG_LOGIN = 0;
    /**
     * 关于对话框
     */
    private static final int DILOG_ABOUT = 1;

    /**
     * Looked up and cached at the end of refreshAccountState, then read in onResume; onCreate
     * always runs before onResume, so these are set by the time they are used.
     */
    private TextView signatureText;
    private ViewGroup signatureContainer;
    private View signatureSeparator;

    /**
     * Reads the current XMPP_PHONE status from the call manager on every call rather than taking
     * it as an argument, so a redraw always shows the latest state. Both views are made visible
     * first. CONNECTING then hides the icon and leaves only the text. OFFLINE and UNKNOWN share
     * the offline text and icon. Any other status keeps whatever text and icon the views already
     * had, with both visible.
     */
    private void showStatus(ImageView iv_status, TextView tv_status)
    {
        iv_status.setVisibility(View.VISIBLE);
        tv_status.setVisibility(View.VISIBLE);
        AccountStatus status = TigerManager.getInstance().getCallManager().getStatus(ConnectionType.XMPP_PHONE);
        switch(status)
        {
            case CONNECTING:
                tv_status.setText(R.string.LoginConnecting);
                iv_status.setVisibility(View.GONE);
                break;
            case ONLINE:
                tv_status.setText(R.string.Available);
                iv_status.setVisibility(View.VISIBLE);
                iv_status.setBackgroundResource(R.drawable.monkey_android_main_status_call_online);
                break;
            case BUSY:
                tv_status.setText(R.string.Busy);
                iv_status.setVisibility(View.VISIBLE);
                iv_status.setBackgroundResource(R.drawable.monkey_android_main_status_call_donotdisturb);
                break;
            case OFFLINE:
            case UNKNOWN:
                tv_status.setText(R.string.Offline);
                iv_status.setVisibility(View.VISIBLE);
                iv_status.setBackgroundResource(R.drawable.monkey_android_main_status_call_offline);
                break;
            default:
                break;
        }
    }

    /**
     * Looks the views up again on every call, so it can be rerun from any callback. It makes two
     * independent decisions: whether the connection status row shows, and which account name fills
     * the text.
     */
    private void refreshGtalkAccountArea2(Account2 lionAccount, GTalkAccount gtalkAccount) {
        Logger.debug(String.format("refreshGtalkAccountArea(lionAccount=%s,gtalkAccount=%s)", lionAccount, gtalkAccount));

        //gtalk account area
        RelativeLayout rl_gtalk = (RelativeLayout) findViewById(R.id.rl_setting_gmail_account_touch_area);
        rl_gtalk.setOnClickListener(this);

        ImageView iv_gmail_unavailable = (ImageView)findViewById(R.id.iv_gmail_account_unavailable);
        TextView tv_gmail_account = (TextView) findViewById(R.id.tv_setting_gmail_info);
        TextView tv_gmail_type = (TextView) findViewById(R.id.tv_setting_gmail_type);


        //setting connection status

        ImageView iv_gmail_status = (ImageView)findViewById(R.id.iv_status_icon);
        TextView tv_gmail_status = (TextView)findViewById(R.id.tv_status);

        // The status row is hidden only when there is no gtalk account and the connection is not
        // CONNECTING. For example, a null account while the connection is CONNECTING still shows
        // the connecting text, so a login in progress stays visible. The unavailable icon is
        // INVISIBLE in both branches.
        if(gtalkAccount == null && connectionManager.getStatus(ConnectionType.XMPP_PHONE)!= AccountStatus.CONNECTING)
        {
            iv_gmail_unavailable.setVisibility(View.INVISIBLE);

            iv_gmail_status.setVisibility(View.INVISIBLE);
            tv_gmail_status.setVisibility(View.INVISIBLE);
        }
        else
        {
            iv_gmail_unavailable.setVisibility(View.INVISIBLE);

            showStatus(iv_gmail_status, tv_gmail_status);
        }



        //setting account text
        if(gtalkAccount != null)
        {
            tv_gmail_account.setText(gtalkAccount.getAccountName());
            tv_gmail_account.setVisibility(View.VISIBLE);

            tv_gmail_type.setText(R.string.GoogleTalk);
            tv_gmail_type.setVisibility(View.VISIBLE);
        }
        else
        {
            // Without a gtalk account, the name falls back to the first GOOGLE sub account of the
            // lion account. The type label shows the GoogleTalk string in every branch; only the
            // account name is hidden when neither source exists.
            if(lionAccount != null && lionAccount.hasSubAccount(AccountType.GOOGLE))
            {
                tv_gmail_account.setText(lionAccount.getSubAccounts(AccountType.GOOGLE).get(0).getAccountName());
                tv_gmail_account.setVisibility(View.VISIBLE);
                tv_gmail_type.setText(R.string.GoogleTalk);
                tv_gmail_type.setVisibility(View.VISIBLE);
            }
            else
            {
                tv_gmail_account.setVisibility(View.INVISIBLE);
                tv_gmail_type.setText(R.string.GoogleTalk);
                tv_gmail_type.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wraps the image in a new ImageCheckBox on every call, with checked and unchecked drawables.
     * It sets this activity as the listener, so taps on the image reach onClick under
     * cb_setting_notifi_config.
     */
    private void updateNotificationCheckbox(boolean isChecked){
        ImageView   notificationCheckbox = (ImageView) findViewById(R.id.cb_setting_notifi_config);
        ImageCheckBox checkBox = new ImageCheckBox(notificationCheckbox,R.drawable.checkbox_checked,R.drawable.checkbox_unchecked);
        checkBox.setChecked(isChecked);
        checkBox.setOnClickListener(this);
    }

    /**
     * Treats the Google account as bound when the lion account has a GOOGLE sub account or a gtalk
     * account exists. A bound account opens GmailAccountActivity and finishes this screen; an
     * unbound one logs "Bind" and shows the login dialog.
     */
    private void onGmailAccountClicked() {
        AccountService accountService = TigerManager.getInstance().getAccountService();
        Account2 lionAccount = accountService.getLionAccount();
        GTalkAccount gtalkAccount = accountService.getGtalkAccount();
        if(lionAccount != null)
        {
            Logger.debug("onclick rl_setting_gmail_account_touch_area lionAccount:"+lionAccount.toString());
        }
        if((lionAccount != null && lionAccount.hasSubAccount(AccountType.GOOGLE)) ||(gtalkAccount != null)) {
            Map<String,String> eventParameters = new HashMap<String, String>();
            String accountType = "Unknown";
            // "GoogleLogin" means only the lion sub account exists. Otherwise the gtalk account
            // level is mapped to a label, and a level the switch does not list keeps "Unknown".
            if(gtalkAccount==null){
                accountType = "GoogleLogin";
            }else{
                switch(gtalkAccount.getAccountLevel()){
                    case GTALK_AND_GVOICE_CALL:
                        accountType = "FreeCall";
                        break;
                    case GTALK_AND_GVOICE_CALL_MSG:
                        accountType = "FreeText";
                        break;
                    case GTALK_CALL_MSG:
                        accountType = "GTalk";
                        break;

                }
            }
            eventParameters.put("AccountType", accountType);
            Analytics.logEvent("Settings_GoogleAccount_Clicked",eventParameters);

            startActivity(new Intent(SettingActivity.this, GmailAccountActivity.class));
            finish();
        } else {
            //解绑或未绑定
            Map<String,String> eventParameters = new HashMap<String, String>();
            eventParameters.put("AccountType", "Bind");
            Analytics.logEvent("Settings_GoogleAccount_Clicked",eventParameters);


            // DILOG_LOGIN is built in onCreateDialog; its login button leads to provisioning
            // without finishing this screen.
            Analytics.logEvent("GoogleAccount_Login_Alert_Viewed");
            showDialog(DILOG_LOGIN);
        }
    }

    /**
     * Without a lion account, this shows dialog id 101, which onCreateDialog hands to the
     * superclass. With a TEL sub account, it opens the account view. Otherwise it picks one of
     * three binding paths; each one starts the next screen, finishes this one and logs "Bind".
     */
    private void onTelAccountClicked() {
        AccountService accountService = TigerManager.getInstance().getAccountService();
        Account2 lionAccount = accountService.getLionAccount();
        GTalkAccount gtalkAccount = accountService.getGtalkAccount();
        if(lionAccount != null)
        {
            Logger.debug("onclick setting_tel_touch_area lionAccount:"+lionAccount.toString());
            if(lionAccount != null && lionAccount.hasSubAccount(AccountType.TEL)) {
                startActivity(new Intent(SettingActivity.this, TelAccountActivity.class));
                finish();

                Map<String,String> eventParameters = new HashMap<String, String>();
                eventParameters.put("AccountType", "View");
                Analytics.logEvent("Settings_BelrinoAccount_Clicked",eventParameters);
            } else {
                TelephonyManager telephpnyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                //sim 卡已准备好
                boolean simReady = TelephonyManager.SIM_STATE_READY == telephpnyMgr.getSimState();
                //获取sim卡的号码
                boolean simNumValid = false;
                // The line number is read only when the SIM is ready. A null number, a null
                // country ISO or a parse failure all throw into the catch, which leaves
                // simNumValid false. Uppercasing with Locale.ENGLISH keeps region codes stable:
                // "in" becomes "IN" even under a Turkish default locale, where the plain uppercase
                // call would give a dotted capital I.
                if (simReady) {
                    String telNum = telephpnyMgr.getLine1Number();
                    com.google.i18n.phonenumbers.PhoneNumberUtil phoneNumberFormatter = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
                    try {
                        String countryIdForSim =  telephpnyMgr.getSimCountryIso().toUpperCase(Locale.ENGLISH);
                        simNumValid = phoneNumberFormatter.isValidNumber(phoneNumberFormatter.parse(telNum, countryIdForSim));
                    } catch (Exception e) {
                        simNumValid = false;
                    }
                }
                // A valid SIM number goes to ConfirmNumberActivity with input_another_number set
                // to false. The GTALK_AND_GVOICE_CALL_MSG level also goes there, but without that
                // extra. Every other case goes to TelProvisionActivity.
                if (simNumValid) {
                    Intent intent = new Intent(SettingActivity.this, ConfirmNumberActivity.class);
                    intent.putExtra("previous_function", PreviousFunction.SETTING);
                    intent.putExtra("input_another_number", false);
                    startActivity(intent);
                    finish();
                    Map<String,String> eventParameters = new HashMap<String, String>();
                    eventParameters.put("AccountType", "Bind");
                    Analytics.logEvent("Settings_BelrinoAccount_Clicked", eventParameters);
                } else if(gtalkAccount != null && gtalkAccount.getAccountLevel() == GTalkAccount.AccountLevel.GTALK_AND_GVOICE_CALL_MSG){
                    Intent intent = new Intent(SettingActivity.this, ConfirmNumberActivity.class);
                    intent.putExtra("previous_function", PreviousFunction.SETTING);;
                    startActivity(intent);
                    Map<String,String> eventParameters = new HashMap<String, String>();
                    eventParameters.put("AccountType", "Bind");
                    Analytics.logEvent("Settings_BelrinoAccount_Clicked", eventParameters);
                    finish();
                }
                else {
                    Intent intent = new Intent(SettingActivity.this, TelProvisionActivity.class);
                    intent.putExtra("previous_function", PreviousFunction.SETTING);
                    startActivity(intent);
                    finish();
                    Map<String,String> eventParameters = new HashMap<String, String>();
                    eventParameters.put("AccountType", "Bind");
                    Analytics.logEvent("Settings_BelrinoAccount_Clicked", eventParameters);
                }
            }
        }
        else {
            // 101 is not one of this class's dialog constants, so the default branch of
            // onCreateDialog builds it.
            showDialog(101);
        }
    }

    @Override
    public void onAccountUpdated(Account2 account, AccountAction action) {
        // All other actions are ignored. For this action, the redraw runs on the UI thread against
        // the current lion account.
        if (action == AccountAction.REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Account2 lionAccount = TigerManager.getInstance().getAccountService().getLionAccount();
                    if (lionAccount == null) {
                        Logger.error("onAccoutUpdated(), sub account is unbound but lion account is null");
                    } else {
                        // Redraws the area whose sub account type appears in both the updated
                        // account and the current lion account. GOOGLE is checked first, so when
                        // both types match, only the Google area is refreshed. Passing null as the
                        // gtalk account makes the name come from the updated account's GOOGLE sub
                        // account.
                        if (account.hasSubAccount(AccountType.GOOGLE) && lionAccount.hasSubAccount(AccountType.GOOGLE)) {
                            refreshGtalkAccountArea2(account, null);
                        } else if (account.hasSubAccount(AccountType.TEL) && lionAccount.hasSubAccount(AccountType.TEL)) {
                            updateTelAccountArea();
                        }
                    }
                }
            });
        }
    }

    /**
     * The gtalkAccount argument is only logged. The redraw reads both accounts from accountService
     * again.
     */
    @Override
    public void onGTalkAccountUpdated(final GTalkAccount gtalkAccount) {
        Logger.debug("onAccountUpdated:" + gtalkAccount);
        runOnUiThread(new Runnable() {
            public void run() {
                refreshGtalkAccountArea2(accountService.getLionAccount(), accountService.getGtalkAccount());
            };
        });
    }

    /**
     * The superclass handles the status change first. The redraw then reads the status again
     * inside showStatus, not from newStatus.
     */
    @Override
    public void onStatusChanged(final AccountStatus newStatus, AccountStatus oldStatus,
                                 int disconnectReason) {
        Logger.debug(String.format("onStatusChanged(newStatus=%s,oldStatus=%s,reason=%s)", newStatus, oldStatus, disconnectReason));
        super.onStatusChanged(newStatus, oldStatus, disconnectReason);
        runOnUiThread(new Runnable() {
            public void run() {
                refreshGtalkAccountArea2(accountService.getLionAccount(), accountService.getGtalkAccount());
            };
        });

    }

    /**
     * Runs once from onCreate, after the layout is set. It draws both account areas, then attaches
     * this activity as the click listener on every row and the header back button.
     */
    protected void refreshAccountState(){
        Account2 lionAccount = accountService.getLionAccount();
        GTalkAccount gtalkAccount = accountService.getGtalkAccount();
        if(lionAccount != null)
        {
            Logger.debug("lionAccount:"+lionAccount.toString());
        }
        if(gtalkAccount!=null)
        {
            Logger.debug("GtalkAccount:"+ gtalkAccount.getAccountName());
        }
        updateTelAccountArea();
        refreshGtalkAccountArea2(lionAccount, gtalkAccount);
        findViewById(R.id.rl_setting_invite).setOnClickListener(this);
        findViewById(R.id.rl_setting_wallpaper).setOnClickListener(this);
        findViewById(R.id.rl_setting_notification_center).setOnClickListener(this);
        updateNotificationCheckbox(CallNotifier.getInstance().isShowInNotificationCenter());
        findViewById(R.id.rl_setting_about).setOnClickListener(this);
        findViewById(R.id.iv_public_header_back).setOnClickListener(this);
        // The whole Google block is shown only when the lion account has a GOOGLE sub account,
        // even though refreshGtalkAccountArea2 has just filled it in.
        findViewById(R.id.ll_setting_gmail_account_touch_area).setVisibility((lionAccount != null && lionAccount.hasSubAccount(AccountType.GOOGLE)) ? View.VISIBLE : View.GONE);
        findViewById(R.id.iv_public_header_status).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
        TextView tv_publicheader = (TextView)findViewById(R.id.tv_public_header_title);
        tv_publicheader.setVisibility(View.VISIBLE);
        tv_publicheader.setText(R.string.Settings);
        findViewById(R.id.rl_setting_private_policy).setOnClickListener(this);
        findViewById(R.id.rl_earn_free_credit).setOnClickListener(this);
        findViewById(R.id.rl_calling_rate).setOnClickListener(this);
        findViewById(R.id.rl_purchase_credit).setOnClickListener(this);

        // Cached here so that onResume can show or hide the signature row without looking the
        // views up again.
        signatureSeparator = findViewById(R.id.v_seperator_above_signature);
        signatureText = (TextView) findViewById(R.id.tv_set_signture);
        signatureContainer = (ViewGroup) findViewById(R.id.rl_set_signature);
        signatureContainer.setOnClickListener(this);
    }

    public void updateTelAccountArea(){
        // When the package name matches this id, the whole phone-number section is hidden and no
        // touch areas are wired.
        if(getPackageName().equals("com.belrino.gvphone"))
        {
            findViewById(R.id.setting_tel_account).setVisibility(View.GONE);
        }
        else
        {
        Account2 lionAccount = accountService.getLionAccount();
        //tel account area
        View v_setting_tel_touch_area1 = findViewById(R.id.rl_setting_tel_touch_area1);
        View v_setting_tel_touch_area2 = findViewById(R.id.rl_setting_tel_touch_area2);
        v_setting_tel_touch_area1.setOnClickListener(this);
        v_setting_tel_touch_area2.setOnClickListener(this);
        // Exactly one of the two touch areas is visible. Area 1 shows the formatted first TEL sub
        // account when one exists; otherwise area 2 shows. Both lead to onTelAccountClicked.
        if (lionAccount!=null && lionAccount.hasSubAccount(AccountType.TEL)) {
            v_setting_tel_touch_area1.setVisibility(View.VISIBLE);
            v_setting_tel_touch_area2.setVisibility(View.GONE);
            String telAccount = lionAccount.getSubAccounts(AccountType.TEL).get(0).getAccountName();
            ((TextView) findViewById(R.id.tv_setting_tel_account)).setText(NumberUtils.formatPhoneNumber(telAccount));
       } else {
            v_setting_tel_touch_area1.setVisibility(View.GONE);
            v_setting_tel_touch_area2.setVisibility(View.VISIBLE);
       }
    }
    }

    @Override
    public void onClick(View v) {
        Logger.debug("onClick(view)" + v.getId());
        // Ids not listed here fall through and do nothing.
        switch (v.getId()) {
            case R.id.rl_setting_tel_touch_area1:
            case R.id.rl_setting_tel_touch_area2:
                onTelAccountClicked();
                break;
            case R.id.rl_setting_gmail_account_touch_area:
                onGmailAccountClicked();
                break;
            case R.id.rl_setting_wallpaper:
                Analytics.logEvent("Settings_Wallpaper_Clicked");
                startActivity(new Intent(SettingActivity.this, WallPaperActivity.class));
                break;
            case R.id.rl_setting_invite:
                Analytics.logEvent("Settings_Invite_Clicked");
                Intent intent = new Intent(SettingActivity.this, AddFriendActivity.class);
                intent.putExtra("father_activity", "Settings");
                intent.putExtra("iHSAccountLevel", GTalkAccount.AccountLevel.UNKNOWN_LEVEL);
                startActivity(intent);
                break;
            case R.id.rl_setting_notification_center:
            case R.id.cb_setting_notifi_config:
            {
                // The row and the checkbox image share this case, so tapping either one flips the
                // stored flag. The notification is then updated, and the checkbox is redrawn with
                // the new state. For example, a stored true becomes false, and the event logs
                // ChangeTo as "Off".
                boolean newState = !CallNotifier.getInstance().isShowInNotificationCenter();
                CallNotifier.getInstance().setShowInNotificationCenter(newState);
                ActivityHelper.updateNotification();
                updateNotificationCheckbox(newState);

                Map<String,String> eventParameters = new HashMap<String,String>();
                eventParameters.put("ChangeTo", newState?"On":"Off");
                Analytics.logEvent("Settings_ShowInNotificationCenter_Clicked", eventParameters);
            }
                break;
            case R.id.rl_setting_about:
                Analytics.logEvent("Settings_About_Clicked");
                showDialog(DILOG_ABOUT);
                break;
            case R.id.iv_public_header_back:
            {
                Map<String,String> eventParameters = new HashMap<String,String>();
                eventParameters.put("From", "UI");
                Analytics.logEvent("Settings_BackButton_Clicked", eventParameters);
                ActivityExitHelper.exit(this);
            }
                break;
            case R.id.rl_setting_private_policy:
                Analytics.logEvent("Settings_PrivacyPolicy_Clicked");
                Intent viewIntent = new Intent();
                viewIntent.setAction("android.intent.action.VIEW");
                // The privacy policy address comes from a string resource and is opened with a
                // VIEW intent.
                viewIntent.setData(Uri.parse(getString(R.string.setting_private_policy_url)));
                startActivity(viewIntent);
                break;
            case R.id.rl_purchase_credit:
                Intent purchaseCreditIntent = new Intent(SettingActivity.this, TeleFundPurchaseActivity.class);
                purchaseCreditIntent.putExtra("FromWhere", TeleFundPurchaseActivity.FromWhere.FromWhere_Settings);
                startActivity(purchaseCreditIntent);
                break;
            case R.id.rl_earn_free_credit:
                Intent earnCreditIntent = new Intent(SettingActivity.this, EarnCreditActivity.class);
                earnCreditIntent.putExtra("fromWhere", EarnCreditActivity.EntryPoint.FROM_SETTINGS);
                startActivity(earnCreditIntent);
                break;
           case R.id.rl_calling_rate:
               Intent callingrateIntent = new Intent(SettingActivity.this, CallingRateActivity.class);
               startActivity(callingrateIntent);
               break;
            // No previous_function extra is passed, so SipSignatureActivity shows OK and lets the
            // back key work normally.
            case R.id.rl_set_signature:
                startActivity(new Intent(SettingActivity.this, SipSignatureActivity.class));
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before refreshAccountState, which finds every view by id. The
        // three listeners are registered only after that first draw.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_main);
        refreshAccountState();

        TigerManager.getInstance().getCallManager().addPresenceListener(ConnectionType.XMPP_PHONE, this);
        TigerManager.getInstance().getAccountService().addAccountListener((AccountListener)this);
        accountService.addAccountUpdateCallback((AccountUpdateCallback)this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DILOG_LOGIN:
                dialog =  new AlertDialog.Builder(this)
                        .setMessage(R.string.setting_gmail_login_alert_body)
                        .setPositiveButton(R.string.later, null)
                        .setNegativeButton(R.string.setting_gmail_login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.logEvent("GoogleAccount_Login_Alert_Login_Clicked");

                                Intent intent = new Intent(SettingActivity.this,GmailProvisionActivity.class);
                                intent.putExtra("previous_function", PreviousFunction.SETTING);
                                intent.putExtra("previous_activity", SettingActivity.class.getSimpleName());
                                startActivity(intent);
                            }
                        })
                        .create();
                break;
            case DILOG_ABOUT:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.setting_about_body)
                        .setPositiveButton(R.string.ok, null)
                        .setIcon(R.drawable.ic_launcher)
                        .setMessage(getString(R.string.setting_version_name) + " " + AppInfo.getInstance().versionName + "\n"
                                + getString(R.string.setting_version_coryright)+"\n"
                                + getString(R.string.setting_version_reserved))
                        .create();
                break;
            default:
                dialog= super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeDialog(101);
        removeDialog(DILOG_ABOUT);
        removeDialog(DILOG_LOGIN);
        TigerManager.getInstance().getCallManager().removePresenceListener(ConnectionType.XMPP_PHONE, this);
        TigerManager.getInstance().getAccountService().removeAccountListener((AccountListener)this);
        accountService.removeAccountUpdateCallback((AccountUpdateCallback)this);

        Logger.error("belrino",SettingActivity.class.getSimpleName() + "ondestory!");
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
                Map<String,String> eventParameters = new HashMap<String,String>();
                eventParameters.put("From", "Hardware");
                Analytics.logEvent("Settings_BackButton_Clicked", eventParameters);
                ActivityExitHelper.exit(this);
            }
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TigerManager.getInstance().getAccountService().getLionAccount() == null) {
            signatureContainer.setVisibility(View.GONE);
            signatureSeparator.setVisibility(View.GONE);
            return;
        }
        signatureContainer.setVisibility(View.VISIBLE);
        signatureSeparator.setVisibility(View.VISIBLE);
        signatureText.setText(TigerManager.getInstance().getAccountService().getLionAccount().getDisplayName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
