/*
 * Runs the screen where the user enters a code sent by SMS, then creates or binds a telephone
 * account with that code through accountService. onCreate registers an SMS receiver and starts a
 * 60-second countdown thread that rewrites the hint each second; at zero the hint becomes a link
 * that opens a dialog offering to resend the SMS or use another verification type. An incoming
 * message containing "Mo+" fills the code and presses continue, which calls refreshAccountState;
 * the account callbacks then finish, re-enable the UI or reroute verification. pendingFinish and
 * pendingRetry hold results that arrive while the app is in the background until onResume or
 * onStart, and the "poll_pref" counter is decremented in onStop and checked in onStart.
 */
package com.belrino.moplusapp.prov;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig.PreviousFunction;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.Account2.AccountType;
import com.belrino.tiger.api.AccountService.AccountAction;
import com.belrino.tiger.api.AccountService.AccountEntry;
import com.belrino.tiger.api.AccountService.AccountSyncResult;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownVerificationActivity extends ProvBaseActivity implements
        DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver smsReceiver = new SmsReceiver();
    private InputMethodManager inputMethodManager;
    /**
     * Replaced by a fresh instance whenever a new code is requested or verification fails; the old
     * one is cancelled first so that only one thread writes the hint.
     */
    private CountdownThread countdownThread;
    private TextView continueButton;
    private EditText codeInput;
    private ImageView codeBackground;
    private TextView noCodeHint;
    /**
     * Created in onCreate on the main thread, so runnables that the countdown posts through it
     * touch views on that thread.
     */
    private Handler handler;

    /**
     * Set when an account call succeeds while the app is not in the foreground; onResume then
     * finishes to the previous screen.
     */
    private boolean pendingFinish;
    /**
     * Set when a non-SMS verification code arrives in the background; onStart replays
     * routeVerification with the three values saved below.
     */
    private boolean pendingRetry;
    private AccountEntry verifyType;
    private String verifyNumber;
    private String verifyAddress;

    /**
     * Background timer that posts the remaining seconds to the hint text once a second and, if it
     * reaches zero, turns the middle part of the hint into a clickable link.
     */
    private class CountdownThread extends Thread {
        private TextView countdownText;
        private Handler handler;
        private int secondsLeft;
        private boolean cancelled;

        public CountdownThread(Handler handler, TextView countdownText) {
            this.handler = handler;
            this.countdownText = countdownText;
            this.cancelled = false;
            // Each instance counts from 60, which is why a restart creates a new thread instead of
            // reusing this one.
            this.secondsLeft = 60;
        }

        /**
         * Only stops the loop at its next check; a tick already posted or a sleep in progress
         * still completes.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                // Initial pause, during which the hint set in onCreate (already showing 60) stays
                // visible.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each pass posts the text, decrements, then sleeps 1 s, so 60 passes cover values 60
            // down to 1. The posted runnable reads secondsLeft when it runs on the main thread,
            // not when it was posted.
            while (!cancelled && secondsLeft > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        countdownText
                                .setText(
                                        String.format(
                                                getString(R.string.prov_sms_verif_nocode_hint1),
                                                secondsLeft)
                                                + " "
                                                + getString(R.string.prov_sms_verif_nocode_hint2)
                                                + getString(R.string.prov_sms_verif_nocode_hint3));
                    }
                });
                secondsLeft--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reached with zero only after a full countdown; a cancelled thread leaves secondsLeft
            // above zero and never installs the link.
            if (secondsLeft <= 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilds the hint as the fixed 60-second sentence, an underlined anchor
                        // around the second string, then the third string.
                        countdownText.setText("");
                        countdownText
                                .append(String
                                        .format(getString(R.string.prov_sms_verif_nocode_hint1),
                                                60) + " ");

                        // The empty-href anchor only marks a range with a URLSpan; that span is
                        // swapped for a NoCodeSpan below, so the href is never followed.
                        countdownText
                                .append(Html
                                        .fromHtml("<a href=\"\"><u>"
                                                + getString(R.string.prov_sms_verif_nocode_hint2)
                                                + "</u></a>"));
                        countdownText
                                .append(getString(R.string.prov_sms_verif_nocode_hint3));

                        CharSequence text = countdownText.getText();
                        Spannable sp = (Spannable) text;
                        // LinkMovementMethod is required for the ClickableSpan to receive taps.
                        countdownText.setMovementMethod(LinkMovementMethod
                                .getInstance());
                        // Copies the text, removes every span, then places a NoCodeSpan over each
                        // URLSpan range so that a tap opens the dialog instead of a URL.
                        SpannableStringBuilder style = new SpannableStringBuilder(
                                text);
                        style.clearSpans();
                        URLSpan[] urls = sp.getSpans(0, text.length(),
                                URLSpan.class);
                        for (URLSpan url : urls) {
                            NoCodeSpan span = new NoCodeSpan(countdownText
                                    .getCurrentTextColor());
                            style.setSpan(span, sp.getSpanStart(url),
                                    sp.getSpanEnd(url),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        countdownText.setText(style);
                    }
                });
            }
        }
    }

    /**
     * Returns to the screen named by the "previous_function" extra through ActivityHelper, then
     * closes this one.
     */
    private void finishToPrevious() {
        PreviousFunction previous = (PreviousFunction) getIntent()
                .getSerializableExtra("previous_function");
        ActivityHelper.openPreviousFunction(this, previous);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Listens for the system SMS_RECEIVED broadcast so that SmsReceiver can auto-fill the
        // code.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
        setContentView(R.layout.activity_prov_down_verification);

        codeInput = (EditText) findViewById(R.id.access_code_inputbox);
        codeBackground = (ImageView) findViewById(R.id.gmail_account_input_footer);
            // The formatting watcher may insert separators into the code; refreshAccountState
            // strips them before use.
            codeInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            codeInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					codeBackground.setBackgroundResource(R.drawable.monkey_android_login_line_click);
				}
            });

            // Swaps the underline drawable between the active and idle versions as focus changes.
            codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Logger.logVerbose("onFocusChange(View"+v+", boolean "+ hasFocus+")");
					if (hasFocus) {
						codeBackground.setBackgroundResource(R.drawable.monkey_android_login_line_click);
					} else {
						codeBackground.setBackgroundResource(R.drawable.monkey_android_login_line);
					}

				}
            });
        noCodeHint = (TextView) findViewById(R.id.sms_verification_nocode_hint);
        // Shows 60 seconds immediately, before the countdown thread's first tick.
        noCodeHint.setText(String.format(
                getString(R.string.prov_sms_verif_nocode_hint1), 60)
                + " "
                + getString(R.string.prov_sms_verif_nocode_hint2)
                + getString(R.string.prov_sms_verif_nocode_hint3));

        continueButton = (TextView) findViewById(R.id.sms_verification_continue);
        continueButton.setOnClickListener(this);

        handler = new Handler();
        countdownThread = new CountdownThread(handler, noCodeHint);
        countdownThread.start();

        // Number used by every code request, account call and up-verification hand-off below.
        phoneNumber = getIntent().getStringExtra("formatted_number");
    }

    /**
     * Link span that keeps the hint's own color with an underline; a tap opens dialog 1 and logs
     * an analytics event.
     */
    private class NoCodeSpan extends ClickableSpan {
        private int textColor;

        NoCodeSpan(int color) {
            textColor = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(textColor);
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {
            showDialog(1);

            Map<String, String> paraMap = new HashMap<String, String>();
            PreviousFunction previous = (PreviousFunction) getIntent()
                    .getSerializableExtra("previous_function");
            // "Login" only for PROVISION; a null or any other value is reported as "Bind".
            if (null != previous && previous == PreviousFunction.PROVISION) {
                paraMap.put("From", "Login");
            } else {
                paraMap.put("From", "Bind");
            }
            Analytics.logEvent("Login_EnterCode_NoCode_Clicked", paraMap);
            Logger.log("Login_EnterCode_NoCode_Clicked = "+paraMap.toString());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(R.array.nocode_item_list, this);
                dialog = builder.create();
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
        // Stops the countdown so it stops posting to this screen's views, and drops the receiver
        // and the cached dialog.
        countdownThread.cancel();
        unregisterReceiver(smsReceiver);
        removeDialog(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops an MmsChecker check still running when the screen comes back.
        if (MmsChecker.getInstance().isChecking()) {
            MmsChecker.getInstance().cancel();
        }

        // A pending up-verification request shows its progress message and blocks back until a
        // callback ends it.
        if (mmsRequested) {
            mmsRequested = false;
            showProgressMessage(R.string.progress_up_verification_hint);
            disableBack();
        }

        // A success that arrived in the background finishes now; otherwise the keyboard is toggled
        // after a 100 ms delay and the view event is logged.
        if (pendingFinish) {
            finishToPrevious();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        inputMethodManager.toggleSoftInputFromWindow(codeInput
                                .getWindowToken(), 0,
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            Map<String, String> paraMap = new HashMap<String, String>();
            PreviousFunction previous = (PreviousFunction) getIntent()
                    .getSerializableExtra("previous_function");
            if (null != previous && previous == PreviousFunction.PROVISION) {
                paraMap.put("From", "Login");
            } else {
                paraMap.put("From", "Bind");
            }
            Analytics.logEvent("Login_EnterCode_Viewed", paraMap);
            Logger.log("Login_EnterCode_Viewed = "+paraMap.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Replays a verification route that was deferred while the app was in the background.
        if (pendingRetry) {
            pendingRetry = false;
            routeVerification(verifyType, verifyNumber, verifyAddress);
        } else {
            // Reads the poll counter, where -1 means the key is absent. At 0 the verification is
            // abandoned: stop listening, clear the key, cancel, then restart provisioning if there
            // is no account or restart the app if there is one.
            int times = getSharedPreferences("poll_pref", MODE_PRIVATE)
                    .getInt("key_poll_times", -1);

            if (times == 0) {
                accountService.removeListener(this);
                getSharedPreferences("poll_pref", MODE_PRIVATE).edit()
                        .remove("key_poll_times").commit();
                accountService.cancelVerification();

                if (accountService.getAccount() == null) {
                    Intent intent = new Intent(DownVerificationActivity.this,
                            TelProvisionActivity.class);
                    intent.putExtra("previous_function",
                            PreviousFunction.PROVISION);
                    startActivity(intent);
                    finish();
                } else {
                    restartApp();
                }

            } else if (times == -2) {
                getSharedPreferences("poll_pref", MODE_PRIVATE).edit()
                        .putInt("key_poll_times", 2).commit();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only positive counts are decremented, so -1, -2 and 0 are left for onStart to handle.
        int times = getSharedPreferences("poll_pref", MODE_PRIVATE).getInt(
                "key_poll_times", -1);
        if (times > 0) {
            getSharedPreferences("poll_pref", MODE_PRIVATE).edit()
                    .putInt("key_poll_times", --times).commit();
        }
    }

    public class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Parses each PDU in the broadcast as a separate message.
            Object[] myOBJpdus = (Object[]) intent.getExtras().get("pdus");
            for (Object obj : myOBJpdus) {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) obj);
                String body = message.getMessageBody();
                Logger.log("receive sys sms sender:" + message.getOriginatingAddress());
                Logger.log("receive sys sms message");
                // Only messages containing "Mo+" are used, and the first run of digits is taken as
                // the code; "2500 (Mo+ access code ) ..." gives "2500". The code is filled in and
                // continue is pressed right away.
                if (body.contains("Mo+")) {
                    // Gets digits from message (assumes that digits come first)
                    String pattern = "\\d+";
                    Pattern p = Pattern.compile(pattern);
                    Matcher m = p.matcher(body);
                    if (m.find()){
                        String belrinoCode = m.group();
                        Logger.log("receive belrino verifycode");
                        codeInput.setText(belrinoCode);
                        onClick(continueButton);
                    }
                }
            }
            // Debug-only self test of the access code pattern
            if (Logger.isDebug()) {
                String body = "2500 (Mo+ access code ) Enter this code into Mo+ to complete the setup.";
                String signature = "@";
                if (body.contains(signature)) {
                    String pattern = ".*(?= \\(Mo\\+ access code \\))";
                    Pattern p = Pattern.compile(pattern);
                    Matcher m = p.matcher(body);
                    if (m.find()) {
                        String belrinoCode = m.group();
                        Logger.log("test receive belrino verifycode" + belrinoCode);
                    }
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back reopens provisioning with the same country, number and previous_function extras,
        // then lets the default handling close this screen.
        Intent provisionAct = new Intent(this, TelProvisionActivity.class);
        provisionAct.putExtra("country",
                getIntent().getStringExtra("country"));
        provisionAct
                .putExtra("number", getIntent().getStringExtra("number"));
        provisionAct.putExtra("previous_function",
                getIntent().getSerializableExtra("previous_function"));
        startActivity(provisionAct);
        super.onBackPressed();

        Map<String, String> paraMap = new HashMap<String, String>();
        PreviousFunction previous = (PreviousFunction) getIntent()
                .getSerializableExtra("previous_function");
        if (null != previous && previous == PreviousFunction.PROVISION) {
            paraMap.put("From", "Login");
        } else {
            paraMap.put("From", "Bind");
        }
        Analytics.logEvent("Login_EnterCode_Back_Clicked", paraMap);
        Logger.log("Login_EnterCode_Back_Clicked = "+paraMap.toString());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                disableBack();
                showSetupProgress();
                accountService.addListener(this);
                accountService.requestVerifyCode(AccountEntry.SMS, phoneNumber);

                Map<String, String> paraMap = new HashMap<String, String>();
                PreviousFunction previous = (PreviousFunction) getIntent()
                        .getSerializableExtra("previous_function");
                // Calling equals on the constant keeps a null extra in the "Bind" branch.
                if (PreviousFunction.PROVISION.equals(previous)) {
                    paraMap.put("From", "Login");
                } else {
                    paraMap.put("From", "Bind");
                }
                Analytics.logEvent("Login_EnterCode_Resend_Clicked", paraMap);
                Logger.log("Login_EnterCode_Resend_Clicked = "+paraMap.toString());
                break;
            case 1:
                accountService.addListener(this);
                disableBack();
                showSetupProgress();
                accountService
                        .requestVerifyCode((AccountEntry) getIntent()
                                .getSerializableExtra("up_authentication_type"),
                                phoneNumber);

                Map<String, String> paraMap2 = new HashMap<String, String>();
                PreviousFunction previous2 = (PreviousFunction) getIntent()
                        .getSerializableExtra("previous_function");
                if (PreviousFunction.PROVISION.equals(previous2)) {
                    paraMap2.put("From", "Login");
                } else {
                    paraMap2.put("From", "Bind");
                }
                Analytics.logEvent("Login_EnterCode_UpVerify_Clicked", paraMap2);
                Logger.log("Login_EnterCode_UpVerify_Clicked = "+paraMap2.toString());
                break;
            default:
                break;
        }
    }

    private void refreshAccountState() {
        // Trimmed and stripped of separators, so "25-00" becomes "2500"; an empty result makes
        // continue do nothing.
        String pin = PhoneNumberUtils.stripSeparators(codeInput.getText().toString().trim());

        if (!TextUtils.isEmpty(pin)) {
            disableBack();
            showProgressMessage(R.string.progress_down_verification_hint);
            accountService.addListener(this);

            // Creates a new account when none exists yet; otherwise binds the number to the
            // current account, both with the SMS entry and the pin.
            if (accountService.getAccount() == null) {
                accountService.createAccount(AccountType.TEL, phoneNumber,
                        AccountEntry.SMS, pin);
            } else {
                accountService.bindAccount(AccountType.TEL, phoneNumber,
                        AccountEntry.SMS, pin);
            }
            Map<String, String> paraMap = new HashMap<String, String>();
            PreviousFunction previous = (PreviousFunction) getIntent()
                    .getSerializableExtra("previous_function");

            if (null != previous && previous == PreviousFunction.PROVISION) {
                paraMap.put("From", "Login");
            } else {
                paraMap.put("From", "Bind");
            }
            Analytics.logEvent("Login_EnterCode_Continue_Clicked", paraMap);
            Logger.log("Login_EnterCode_Continue_Clicked = "+paraMap.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // Resets the underline, moves focus off the input and hides the keyboard before
        // submitting.
        if (v.getId() == R.id.sms_verification_continue) {
            codeBackground.setBackgroundResource(R.drawable.monkey_android_login_line);
            v.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 2);
            refreshAccountState();
        }
    }

    @Override
    public void onAccountUpdated(final Account2 sender, final AccountAction action) {
        super.onAccountUpdated(sender, action);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	accountService.removeListener(DownVerificationActivity.this);
            	getSharedPreferences("poll_pref", MODE_PRIVATE).edit()
                .remove("key_poll_times").commit();
            	
                switch (action) {
                    case CREATE_SUCCESS:
                    case BIND_SUCCESS:
                        if (AccountUtils
                                .isAppInForeground(getApplicationContext())) {
                            finishToPrevious();
                        } else {
                            pendingFinish = true;
                        }
                        break;
                    default:
                        dismissProgress();
                        enableBack();
                        continueButton.setClickable(true);
                        break;
                }
            }
        });
    }

    @Override
    public void onVerifyCodeFailed(final AccountEntry type, final AccountSyncResult action) {
        Logger.log("onVerifyCodeFailed(" + type + "," + action + ")");
        super.onVerifyCodeFailed(type, action);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableBack();
                dismissProgress();
                accountService.removeListener(DownVerificationActivity.this);
                countdownThread.cancel();
                countdownThread = new CountdownThread(handler, noCodeHint);
                countdownThread.start();
            }
        });
    }

    @Override
    public void onVerifyCodeReady(AccountEntry type, String number, String address) {
        Logger.log("onVerifyCodeReady(" + type + "," + address
                + ")");
        enableBack();
        dismissProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountService.removeListener(DownVerificationActivity.this);
            }
        });
        if (type == AccountEntry.SMS) {
            countdownThread.cancel();
            countdownThread = new CountdownThread(handler, noCodeHint);
            countdownThread.start();
        } else {
            verifyType = type;
            verifyNumber = number;
            verifyAddress = address;

            if (AccountUtils
                    .isAppInForeground(getApplicationContext())) {
                routeVerification(type, number, address);
            } else {
                pendingRetry = true;
            }
        }
    }

    private void routeVerification(AccountEntry type, String number,
            String address) {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean ready = telMan.getSimState() == TelephonyManager.SIM_STATE_READY;
        boolean supportTelephony = this.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (!ready || !supportTelephony) {
            Intent upVerIntent = new Intent(DownVerificationActivity.this,
                    UpVerificationActivity.class);
            upVerIntent.putExtra("extra_key_formatted_number", phoneNumber);
            upVerIntent.putExtra("extra_key_verify_code", number);
            upVerIntent.putExtra("extra_key_target_addr", address);
            upVerIntent.putExtra("previous_function",
                    getIntent().getSerializableExtra("previous_function"));
            upVerIntent.putExtra("previous_activity", getClass()
                    .getSimpleName());
            upVerIntent.putExtra("up_authentication_type", type);
            startActivity(upVerIntent);
            finish();
        } else {
            super.onVerifyCodeReady(type, number, address);
        }
    }
}
