/*
 * Closes the setup flow with a congratulation screen. Once, guarded by a SharedPreferences flag,
 * it logs whether the SIM number could be read. initViews and onClick each put the account into a
 * "CongratulationsType": the non-Google case is no GTalk account plus an existing account without
 * the GOOGLE type; otherwise the presence of a TEL type decides. The button click logs an event
 * and leaves for the main screen, Gmail provisioning or settings, depending on the
 * "previous_function" extra. The back key is swallowed.
 */
package com.belrino.moplusapp.prov;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.TigerManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CongratulationActivity extends ProvBaseActivity implements View.OnClickListener {
    private TextView usingBelrinoButton;
    /**
     * When true, the start button click is reported with ButtonType "Skip" instead of
     * "StartUsingMo+".
     */
    boolean skipped = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log(CongratulationActivity.class.getSimpleName() + ": should show rate alert? " + AppConfig.showRateAlert);
        super.onCreate(savedInstanceState);
        // initViews sets the content view; recordRegionOnce touches no views, so it may run after
        // it.
        initViews();
        recordRegionOnce();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The flag uses the same string for the preferences file and the key. Once it is true, later
     * launches log nothing.
     */
    private void recordRegionOnce() {
        SharedPreferences prefs = this.getSharedPreferences("has_record_flurry", 0);
        boolean hasRecord = prefs.getBoolean("has_record_flurry", false);
        if (!hasRecord) {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            boolean isValidNumber = false;
            try {
                // Only the validity of the number is kept, never the number itself. A parse
                // exception leaves isValidNumber false, so that case is logged as
                // "CannotGetNumber".
                Phonenumber.PhoneNumber parsedNumber = PhoneNumberUtil.getInstance().parse(mPhoneNumber, tMgr.getSimCountryIso().toUpperCase(Locale.ENGLISH));
                isValidNumber = PhoneNumberUtil.getInstance().isValidNumber(parsedNumber);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }

            Map<String, String> loglevelParam = new HashMap<String, String>();
            loglevelParam.put("LocalRegion", ActivityHelper.getRegion());
            loglevelParam.put("OS Version", android.os.Build.VERSION.RELEASE);
            loglevelParam.put("Carrier", tMgr.getSimOperatorName());
            if (isValidNumber) {
                Analytics.logEvent("CanGetNumber", loglevelParam);
                Logger.log("CanGetNumber = " + loglevelParam.toString());
            } else {
                Analytics.logEvent("CannotGetNumber", loglevelParam);
                Logger.log("CannotGetNumber = " + loglevelParam.toString());
            }

            // commit writes synchronously, so the flag is on disk before this method returns.
            prefs.edit().putBoolean("has_record_flurry", true).commit();
        }
    }

    protected void initViews() {
        Map<String, String> params = new HashMap<String, String>();
        AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
        if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
            params.put("From", "Login");
        } else {
            params.put("From", "Bind");
        }
        // initViews reads the service from TigerManager, while onClick uses the inherited
        // accountService field.
        AccountService accountService = TigerManager.getInstance().getAccountService();
        // Both branches set the same layout and differ only in the reported type. Example: no
        // GTalk account and an account without GOOGLE gives "FinishwithnotGoogle"; otherwise a TEL
        // account gives "FinishWithGoogle", and anything else, including no account at all, gives
        // "OnlyGoogle".
        if (accountService.getGTalkAccount() == null && accountService.getAccount() != null
                && !accountService.getAccount().hasType(Account2.AccountType.GOOGLE)) {
            setContentView(R.layout.activity_prov_congrat_third);
            params.put("CongratulationsType", "FinishwithnotGoogle");
        } else {
            setContentView(R.layout.activity_prov_congrat_third);
            if (accountService.getAccount() != null && accountService.getAccount().hasType(Account2.AccountType.TEL)) {
                params.put("CongratulationsType", "FinishWithGoogle");
            } else {
                params.put("CongratulationsType", "OnlyGoogle");
            }
        }
        usingBelrinoButton = (TextView) findViewById(R.id.bt_using_belrino);
        usingBelrinoButton.setOnClickListener(this);
        Analytics.logEvent("Login_Congratulations_Viewed", params);
    }

    @Override
    public void onClick(View v) {
        Map<String, String> params = new HashMap<String, String>();
        AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
        if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
            params.put("From", "Login");
        } else {
            params.put("From", "Bind");
        }
        // In the non-Google case, onClick also checks the region against the configured
        // GoogleSupportCountry list: a listed region reports "FinishWithnotGoogle", which differs
        // in letter case from the initViews value, and an unlisted one reports "BindGoogle".
        if (accountService.getGTalkAccount() == null && accountService.getAccount() != null
                && !accountService.getAccount().hasType(Account2.AccountType.GOOGLE)) {
            String region = ActivityHelper.getRegion();
            if (ConfigUtils.getList("Application", "GoogleSupportCountry", "GTalk", "Country").contains(region)) {
                params.put("CongratulationsType", "FinishWithnotGoogle");
            } else {
                params.put("CongratulationsType", "BindGoogle");
            }
        } else {
            if (accountService.getAccount() != null && accountService.getAccount().hasType(Account2.AccountType.TEL)) {
                params.put("CongratulationsType", "FinishWithGoogle");
            } else {
                params.put("CongratulationsType", "OnlyGoogle");
            }
        }

        int id = v.getId();
        // A click on any other id logs the event with no ButtonType.
        if (id == R.id.bt_using_belrino) {
            if (skipped) {
                params.put("ButtonType", "Skip");
            } else {
                params.put("ButtonType", "StartUsingMo+");
            }
            goToMainScreen();
        } else if (id == R.id.bt_google_account) {
            params.put("ButtonType", "Continue");

            openGmailProvisioning();
        }
        // finish() does not stop this method, so the click event is logged after the navigation
        // has been started.
        Analytics.logEvent("Login_Congratulations_Button_Clicked", params);

    }

    private void openGmailProvisioning() {
        Intent in = new Intent(this, GmailProvisionActivity.class);
        // Tells GmailProvisionActivity it came from this screen and forwards the flow type.
        in.putExtra("previous_activity", CongratulationActivity.class.getSimpleName());
        in.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
        startActivity(in);
        CongratulationActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goToMainScreen() {
        // For PROVISION, CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front,
        // clears the activities above it, and delivers this intent to it instead of creating a new
        // one. UPGRADE and GUIDE just close. Any other value, including none, opens settings
        // without forwarding the extra.
        if (AppConfig.PreviousFunction.PROVISION.equals(getIntent().getSerializableExtra("previous_function"))) {
            Intent intent = new Intent(CongratulationActivity.this, MainActivity.class);
            intent.putExtra("previous_function", AppConfig.PreviousFunction.PROVISION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            this.finish();
        } else if (AppConfig.PreviousFunction.UPGRADE.equals(getIntent().getSerializableExtra("previous_function"))) {
            this.finish();
        } else if (AppConfig.PreviousFunction.GUIDE.equals(getIntent().getSerializableExtra("previous_function"))) {
            this.finish();
        } else {
            startActivity(new Intent(CongratulationActivity.this, SettingActivity.class));
            this.finish();
        }
    }
}
