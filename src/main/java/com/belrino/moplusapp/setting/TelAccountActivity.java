/*
 * Shows the phone number of the current account's first TEL identity and lets the user log out
 * after confirming in a dialog. Tapping the log-out row opens dialog 0. Confirming it registers
 * this activity as an account listener, calls logout, blocks back navigation and shows a progress
 * message. When onAccountUpdated reports LOGOUT_SUCCESS, the listener is removed and restartApp
 * runs at once if the app is in the foreground; otherwise pendingRefresh defers it to the next
 * onResume. Both the header back button and the system back key return to SettingActivity.
 */
package com.belrino.moplusapp.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;

/**
 * TelAccountActivity shows the user's phone account number.
 * And the user can log out from the current account.
 */
public class TelAccountActivity extends ProvBaseActivity implements View.OnClickListener {

    /**
     * Set when logout succeeds while the app is not in the foreground; onResume checks it on every
     * resume and calls restartApp when it is true.
     */
    private boolean pendingRefresh;

    @Override
    public void onAccountUpdated(Account2 account, final AccountService.AccountAction action) {
        // These steps run for every reported action, not only LOGOUT_SUCCESS, so the back lock and
        // progress message set on confirmation are released whatever the outcome.
        super.onAccountUpdated(account, action);
        enableBack();
        dismissProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is added only when a logout is confirmed, so it is dropped after
                // the first update it receives.
                accountService.removeListener(TelAccountActivity.this);
                switch (action) {
                case LOGOUT_SUCCESS:
                    if (AccountUtils.isAppInForeground(getApplicationContext())) {
                        restartApp();
                    } else {
                        // restart once the activity is resumed
                        pendingRefresh = true;
                    }
                    break;

                default:
                    break;
                }
            }
        });
    }

    /**
     * Sets up the header and shows the current phone account number
     * together with the option "log out".
     */
    public void refreshAccountState() {
        findViewById(R.id.iv_public_header_status).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_public_header_back).setOnClickListener(this);
        findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
        TextView tvTitle = (TextView) findViewById(R.id.tv_public_header_title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.Account);
        ((TextView) findViewById(R.id.tel_account_number)).setText(NumberUtils.formatNumber(((Account2.Identity) accountService.getAccount().getIdentities(Account2.AccountType.TEL).get(0)).getAddress()));
        findViewById(R.id.rl_tel_account_log_out).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SettingActivity.class);
        // With SINGLE_TOP, an existing SettingActivity at the top of the task is reused instead of
        // a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_public_header_back) {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // The header button finishes explicitly, while the system back key in onBackPressed
            // relies on super.onBackPressed to close this screen.
            finish();
        } else if (id == R.id.rl_tel_account_log_out) {
            // The login flag is cleared on the tap itself, ahead of the confirmation dialog below.
            AppConfig.isLoggedIn = false;
            Analytics.logEvent("Settings_BelrinoAccount_LogOut_Clicked");
            // Dialog id 0 is the one built by onCreateDialog and removed again in onDestroy.
            showDialog(0);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_tel_account);
        refreshAccountState();
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 0:
            // The positive button is labelled Cancel and has no listener, so it only dismisses;
            // the negative button performs the logout.
            dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.setting_tel_logout_alert_body)
            .setPositiveButton(R.string.Cancel, null)
            .setNegativeButton(R.string.setting_alert_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is registered before logout is called so the resulting account
                    // update is delivered to onAccountUpdated.
                    accountService.addListener(TelAccountActivity.this);
                    accountService.logout();
                    disableBack();
                    showProgressMessage(R.string.dialog_sending_request);
                }
            })
            .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the managed dialog 0 so the activity no longer holds it after destruction.
        removeDialog(0);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Completes a restart deferred by onAccountUpdated while the app was in the background.
        if (pendingRefresh) {
            restartApp();
        }
    }
}
