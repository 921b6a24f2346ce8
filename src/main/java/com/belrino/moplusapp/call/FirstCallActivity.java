/*
 * Runs the first-call setup screen, which offers a free test call or a way to skip it. From
 * onCreate to onDestroy it listens for SIP_PHONE account status. updateCallButtonState keeps the
 * call button disabled with a connecting label until that status is ONLINE. Tapping call checks
 * the network, any ongoing call and the call manager's current call. If all are clear, it starts
 * CallActivity for result and dials the test number over SIP from the first TEL account, or
 * failing that the first GOOGLE account. A RESULT_OK for request 0 marks setup complete. Either
 * button records the user's choice under "already_test_call" in preferences named after the
 * package. The skip button stays hidden until a check run 3 seconds after a resume finds the
 * account still offline.
 */
package com.belrino.moplusapp.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.TigerManager;

/**
 * FirstCallActivity offers a test call to a special test number,
 * or lets the user skip it.
 */
public class FirstCallActivity extends BaseActivity implements CallManager.PresenceListener {
    
    /**
     * Assigned in onCreate and used by the status updates, the delayed skip check and listener
     * removal in onDestroy.
     */
    private CallManager callManager;
    private LinearLayout callButton;
    private TextView callTextView;
    private ImageView callIconView;
    private View skipButton;
    /**
     * Bound to the main thread; it runs the delayed skip check posted in onResume.
     */
    private Handler handler = new Handler();
    /**
     * The single alert shown by canPlaceCall. A new alert replaces a showing one, and the call
     * button checks this field before finishing.
     */
    private Dialog  dialog;

    /**
     * CallActivity is launched with request code 0 before dialing, and onActivityResult matches
     * that code. The intent carries no number; the number from R.string.test_call_number goes only
     * to makeCall.
     */
    private void startTestCall(Context context) {
        if (canPlaceCall(context, null)) {
            Intent intent = new Intent(context, CallActivity.class);
            String number = context.getString(R.string.test_call_number);
            startActivityForResult(intent, 0);

            String username = null;
            Account2 account = TigerManager.getInstance().getAccountManager().getAccount();
            // Uses the address of the first TEL entry, or else the first GOOGLE entry. With
            // neither, the method returns without calling makeCall.
            if(account.hasAccount(Account2.AccountType.TEL))
            {
            	Account2.Entry phoneAccount = (Account2.Entry) TigerManager.getInstance().getAccountManager().getAccount().getAccounts(Account2.AccountType.TEL).get(0);
            	username = phoneAccount.getAddress();
            }
            else if(account.hasAccount(Account2.AccountType.GOOGLE))
            {
            	Account2.Entry imAccount = (Account2.Entry) TigerManager.getInstance().getAccountManager().getAccount().getAccounts(Account2.AccountType.GOOGLE).get(0);
            	username = imAccount.getAddress();
            }
            else
            	return;
            
            TigerManager.getInstance().getCallManager().makeCall(CallManager.CallType.SIP_TO_SIP, username, number);
        }
    }

    /**
     * Returns true only when the network is up, ActivityHelper reports no ongoing call and the
     * call manager has no current call. The first two failures show an OK-only alert; a non-null
     * current call returns false with no alert. dismissListener is attached to the no-network
     * alert only, and the single caller passes null.
     */
    private boolean canPlaceCall(Context context, DialogInterface.OnDismissListener dismissListener) {
        boolean canPlaceCall = false;
        if (!ActivityHelper.isNetworkAvailable(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(R.string.no_network_message)
                    .setNegativeButton(R.string.ok, null);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            dialog.show();
        } else if (ActivityHelper.isInCall(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(R.string.calling_in_another_call)
                    .setNegativeButton(R.string.ok, null);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        } else if (TigerManager.getInstance().getCallManager().getCurrentCall() == null) {
            canPlaceCall = true;
        }
        return canPlaceCall;
    }

    /**
     * The status is read on the calling thread and captured for the UI-thread update. This lets
     * both onResume and onStatusChanged call the method.
     */
    private void updateCallButtonState() {
        final CallManager.AccountStatus status = callManager.getStatus(CallManager.AccountType.SIP_PHONE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status != CallManager.AccountStatus.ONLINE) {
                    callButton.setEnabled(false);
                    callTextView.setTextColor(getResources().getColor(R.color.first_call_connecting));
                    callTextView.setText(R.string.firstcall_connecting);
                    callIconView.setVisibility(View.GONE);
                } else {
                    callButton.setEnabled(true);
                    callTextView.setTextColor(Color.WHITE);
                    // Config text takes priority over R.string.firstcall_call_now, which is the
                    // fallback.
                    callTextView.setText(ConfigUtils.getStringWithDefault(getResources().getString(R.string.firstcall_call_now),
                            new String[] { "Application", "FirstCallTest", "FirstCallPageButtonContent" }));
                    callIconView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onStatusChanged(CallManager.AccountStatus preStatus, CallManager.AccountStatus curStatus, final int errorCode) {
        // The error code is only logged; the button state follows the new status either way.
        if (curStatus != CallManager.AccountStatus.ONLINE) {
            Logger.error("Sip server login fail, reason = " + errorCode);
        }
        updateCallButtonState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the test call started with request code 0 completes the
        // first call. Other results leave the flag untouched.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Logger.info("FirstCall ended succesfully");
            ActivityHelper.completeFirstCall(this);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("should show rate alert? " + AppConfig.showRateAlert);
        super.onCreate(savedInstanceState);
        // Replaces the thread policy with one that detects network access only. StrictMode needs
        // API level 9 or later, and this check runs it on API 10 and up.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_firstcall);
        TextView titleView = (TextView) findViewById(R.id.first_call_title_text);
        TextView descriptionView = (TextView) findViewById(R.id.first_call_description_text);

        // Title and description take their text from config and fall back to the string resources.
        titleView.setText(ConfigUtils.getStringWithDefault(getResources().getString(R.string.firstcall_try), new String[] {
                "Application", "FirstCallTest", "FirstCallPageTitle" }));
        descriptionView.setText(ConfigUtils.getStringWithDefault(getResources().getString(R.string.firstcall_it_is_free), new String[] {
                "Application", "FirstCallTest", "FirstCallPageContent" }));

        callButton = (LinearLayout) findViewById(R.id.firstcall_call_button);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Setup_TestCallBtn_Clicked");
                // The preference below is written whether or not the call was placed.
                startTestCall(FirstCallActivity.this);
                
                Logger.info("package name: " +getPackageName());

                SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // commit writes synchronously, so the value is stored before the activity may
                // finish.
                editor.putString("already_test_call", "test_call_status_shown");
                editor.commit();

                // If canPlaceCall showed an alert, for example because there was no network, the
                // screen stays open so the user can read it; otherwise it closes right after the
                // call starts.
                if (dialog == null || !dialog.isShowing()) {
                    finish();
                }
            }
        });
        callTextView = (TextView) findViewById(R.id.firstcall_call_text);
        callIconView = (ImageView) findViewById(R.id.firstcall_call_icon);
        skipButton = findViewById(R.id.firstcall_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Setup_SkipCallBtn_Clicked");
                // Skipping marks setup complete at once, with no call result to wait for.
                ActivityHelper.completeFirstCall(FirstCallActivity.this);

                SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("already_test_call", "test_call_status_skipped");
                editor.commit();

                finish();
            }
        });
        // Revealed only by the delayed check in onResume.
        skipButton.setVisibility(View.INVISIBLE);

        callManager = TigerManager.getInstance().getCallManager();
        // Paired with removeStatusListener in onDestroy, so status callbacks stop with the
        // activity.
        callManager.addStatusListener(CallManager.AccountType.SIP_PHONE, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        callManager.removeStatusListener(CallManager.AccountType.SIP_PHONE, this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed on key-down, so the user can leave this screen only through call or
    	// skip.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    		return true;
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, because status callbacks alone do not cover changes made
        // while paused.
        updateCallButtonState();
        // Offer skipping if the SIP account is still not online after a while
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-read after 3000 ms. If the account is still connecting then, skip becomes
                // visible, and nothing in this class hides it again.
                CallManager.AccountStatus status = callManager.getStatus(CallManager.AccountType.SIP_PHONE);
                if (status != CallManager.AccountStatus.ONLINE) {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
        }, 3000);
    }
}
