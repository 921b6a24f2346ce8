/*
 * Drives the upstream phone verification step, where the user sends a verification code by SMS or
 * MMS to a target address and the app then waits for the account service to confirm it. The code
 * and target come from Intent extras and are shown in refreshAccountState, whose button starts a
 * bind or create request and registers this activity as an account listener. A counter named
 * key_poll_times in the poll_pref preferences is shared by the click handler, onStart, onStop and
 * onAccountUpdated. It lets the activity give up after the user has left and come back a set
 * number of times. A wake lock keeps the screen lit while the result is awaited.
 */
package com.belrino.moplusapp.prov;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.tiger.api.Account;
import com.belrino.tiger.api.AccountService;

import java.util.HashMap;
import java.util.Map;

public class UpVerificationActivity extends ProvBaseActivity {

    /**
     * Created in onCreate and acquired or released only through the guarded helpers below, so
     * repeated acquire or release calls are harmless.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Set when verification succeeds while the app is in the background, so that navigation is
     * deferred to onResume instead of starting an activity from behind.
     */
    private boolean shouldFinishOnResume;

    /**
     * Fills the code and target views from the Intent and wires the send button; the request
     * itself is only sent when the button is clicked.
     */
    private void refreshAccountState() {
        TextView upSMSVerifyCode = ((TextView) findViewById(R.id.up_sms_verify_code));
        upSMSVerifyCode.setText(getIntent().getStringExtra("extra_key_verify_code"));
        TextView upSMSTargetAddr = ((TextView) findViewById(R.id.up_sms_target_addr));
        upSMSTargetAddr.setText(getIntent().getStringExtra("extra_key_target_addr"));

        Button upSMSVerificationPolling = (Button) findViewById(R.id.up_sms_verification_polling);
        upSMSVerificationPolling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableBack();
                showProgressMessage(R.string.progress_up_verification_hint);
                acquireWakeLock();
                // The value -2 marks that a send has just started; onStart turns it into the
                // return countdown the next time the activity becomes visible.
                getSharedPreferences("poll_pref", MODE_PRIVATE)
                        .edit()
                        .putInt("key_poll_times", -2)
                        .commit();
                // The listener is registered before the request is issued so that the
                // onAccountUpdated callback for this request is not missed.
                accountService.addListener(UpVerificationActivity.this);
                AccountService.AccountEntry upAuthenticateType = (AccountService.AccountEntry) getIntent().getSerializableExtra("up_authentication_type");
                Map<String, String> args = new HashMap<> ();
                args.put("MsgType", upAuthenticateType.equals(AccountService.AccountEntry.UP_MMS) ? "MMSTutorial" : "SMSTutorial");

                AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
                if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION){
                    //from provision activity
                    args.put("From", "Login");
                }else{
                    args.put("From", "Bind");

                }
                Analytics.logEvent("Login_UpVerify_MessageSend", args);
                Logger.log("Login_UpVerify_MessageSend = " + args.toString());
                // An existing account gets the phone number bound to it, otherwise a new TEL
                // account is created; both use the same entry type and verification code.
                if (accountService.getAccount() != null) {
                    accountService.bindAccount(Account.AccountType.TEL, phoneNumber, upAuthenticateType, getIntent().getStringExtra("extra_key_verify_code"));
                } else {
                    accountService.createAccount(Account.AccountType.TEL, phoneNumber, upAuthenticateType, getIntent().getStringExtra("extra_key_verify_code"));
                }

            }
        });
    }

    /**
     * Hands the previous_function extra to ActivityHelper, which picks the next screen, then
     * closes this one.
     */
    private void finishWithPreviousFunction() {
        ActivityHelper.startNextActivity(UpVerificationActivity.this, (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function"));
        finish();
    }

    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onAccountUpdated(final com.belrino.tiger.api.Account2 account, final AccountService.AccountAction action) {
        Logger.log("onAccountUpdated(" + action + ")");
        super.onAccountUpdated(account, action);
        runOnUiThread(new Runnable() {
            public void run() {
                accountService.removeListener(UpVerificationActivity.this);
                dismissProgress();
                enableBack();
                getSharedPreferences("poll_pref", MODE_PRIVATE).edit().remove("key_poll_times").commit();
                switch (action) {
                    case CREATE_SUCCESS:
                    case BIND_SUCCESS:
                        // Starting the next activity is deferred when the app is not in the
                        // foreground; onResume checks shouldFinishOnResume and finishes the flow
                        // then.
                        if (AccountUtils.isAppInForeground(getApplicationContext())) {
                            finishWithPreviousFunction();
                        } else {
                            shouldFinishOnResume = true;
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = null;
        // The return target is chosen by the previous_activity class name. Returning to
        // DownVerificationActivity also carries the number and entry type, and both targets
        // receive the original country, number and previous_function extras.
        if (TelProvisionActivity.class.getSimpleName().equals(getIntent().getStringExtra("previous_activity"))) {
            intent = new Intent(this, TelProvisionActivity.class);
        } else if (DownVerificationActivity.class.getSimpleName().equals(getIntent().getStringExtra("previous_activity"))) {
            intent = new Intent(this, DownVerificationActivity.class);
            intent.putExtra("formatted_number", phoneNumber);
            intent.putExtra("up_authentication_type", (AccountService.AccountEntry) getIntent().getSerializableExtra("up_authentication_type"));

        }
        intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
        intent.putExtra("country", getIntent().getStringExtra("country"));
        intent.putExtra("number", getIntent().getStringExtra("number"));
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prov_up_verification);
        refreshAccountState();
        // The click listener set up in refreshAccountState reads the inherited phoneNumber only
        // when clicked, so assigning it after that call still reaches the request.
        phoneNumber = getIntent().getStringExtra("extra_key_formatted_number");
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired,
        // and ON_AFTER_RELEASE keeps it lit briefly after release.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK| PowerManager.ACQUIRE_CAUSES_WAKEUP| PowerManager.ON_AFTER_RELEASE, "UP_VERIFICATION_SCREEN_LIGHT_WAKELOCK");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A success that arrived while in the background completes here. Otherwise the view is
        // logged with the same From and Type rules as the click handler.
        if (shouldFinishOnResume) {
            finishWithPreviousFunction();
        } else {
            AccountService.AccountEntry upAuthenticateType = (AccountService.AccountEntry) getIntent().getSerializableExtra("up_authentication_type");
            Map<String, String> args = new HashMap<> ();
            AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction)getIntent().getSerializableExtra("previous_function");
            if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION){
                //from provision activity
                args.put("From", "Login");
            }else{
                args.put("From", "Bind");

            }
            args.put("Type", upAuthenticateType.equals(AccountService.AccountEntry.UP_MMS) ? "MMSTutorial" : "SMSTutorial");
            Analytics.logEvent("Login_UpVerify_Viewed", args);
            Logger.log("Login_UpVerify_Viewed = " + args.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing key reads as -1, which neither branch acts on. Trace after a click: the key is
        // -2, stop leaves it at -2, start sets it to 2, stop makes 1, start does nothing, stop
        // makes 0, and the next start abandons verification.
        final int pollTimes = getSharedPreferences("poll_pref", MODE_PRIVATE).getInt("key_poll_times", -1);
        // On abandonment verification is stopped. The user is sent back to phone provisioning when
        // no account exists yet, or the app is restarted when one does.
        if (pollTimes == 0) {
            accountService.removeListener(this);
            getSharedPreferences("poll_pref", MODE_PRIVATE).edit().remove("key_poll_times").commit();
            accountService.stopVerification();
            if(accountService.getAccount() == null) {
                Intent intent = new Intent(this, TelProvisionActivity.class);
                intent.putExtra("previous_function", AppConfig.PreviousFunction.PROVISION);
                startActivity(intent);
            } else {
                restartApp();
            }
            finish();
        } else if (pollTimes == -2) {
            acquireWakeLock();
            getSharedPreferences("poll_pref", MODE_PRIVATE)
                    .edit()
                    .putInt("key_poll_times", 2).commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
        // Each stop uses up one allowed return while the countdown is positive; values of 0, -1
        // and -2 are left alone here.
        int pollTimes = getSharedPreferences("poll_pref", MODE_PRIVATE).getInt("key_poll_times", -1);
        if (pollTimes > 0) {
            getSharedPreferences("poll_pref", MODE_PRIVATE).edit().putInt("key_poll_times", pollTimes - 1).commit();
        }
    }

}
