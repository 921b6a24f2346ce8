/*
 * Looks up and shows the call rate and SMS rate for a phone number typed into a field, while
 * formatting that number as the user types. Each text change goes to NumberFormatWatcher, which
 * hides the results or starts queryRateTask on a new thread. That task resolves the rate through
 * the two rate providers and posts the view updates back through handler. The number can also
 * arrive as a "number" extra, from the launching intent or from onNewIntent.
 * CallingRateSelectActivity sends it back that way after the user picks a contact.
 */
package com.belrino.moplusapp.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.util.CountryCodeProvider;

import java.util.Locale;

public class CallingRateActivity extends BaseActivity {

    private InputMethodManager inputMethodManager;
    private EditText numberInput;
    private TextView regionView;
    private TextView creditPerMinView;
    private TextView smsCreditPerMinView;
    private TextView smsTitleView;
    private View creditPerMinLayout;
    private View smsCreditUnitView;
    /**
     * Created in onCreate on the main thread, so the no-argument constructor ties it to that
     * thread's looper and posted view updates run there.
     */
    private Handler handler;

    /**
     * Runs off the main thread. The provider lookups happen here, and only the results are handed
     * to handler for display.
     */
    private Runnable queryRateTask = new Runnable() {
        @Override
        public void run() {
            String number = numberInput.getText().toString();
            // A number the utility recognises that lacks a leading "+" is turned into
            // international form first, so both rate tables are searched with the same kind of
            // key.
            if (NumberUtils.isPhoneNumber(number) && !number.startsWith("+")) {
                number = NumberUtils.toInternationalNumber(number);
            }
            final CallingRateInfo rateInfo = RateTableProvider.getInstance(getApplicationContext()).findRate(number);
            final CallingRateInfo smsRateInfo = SmsRateProvider.getInstance(getApplicationContext()).findRate(number);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing call rate hides the whole block and ignores any SMS rate. The SMS
                    // line is only filled when a call rate exists.
                    if (rateInfo != null) {
                        creditPerMinLayout.setVisibility(View.VISIBLE);
                        regionView.setText(rateInfo.getRegion());
                        creditPerMinView.setText(rateInfo.getRate());
                        if (smsRateInfo != null) {
                            // The SMS rate string is parsed and shown with two decimals, so "0.5"
                            // is displayed as "0.50".
                            Float editeSmsInfo = Float.valueOf(smsRateInfo.getRate());
                            smsCreditPerMinView.setText(String.format("%.2f",editeSmsInfo));
                            smsCreditUnitView.setVisibility(View.VISIBLE);
                        } else {
                            smsCreditPerMinView.setText("Unsupported");
                            smsCreditUnitView.setVisibility(View.GONE);
                        }
                    } else {
                        creditPerMinLayout.setVisibility(View.INVISIBLE);
                        regionView.setText("");
                        creditPerMinView.setText("");
                        smsCreditPerMinView.setText("");
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_calling_rate);
        initViews();

        // This must come before the "number" extra is applied below. setText fires the watcher,
        // which may start queryRateTask, and that task posts through handler.
        handler = new Handler();

        // Toggle the soft keyboard after a short delay
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 300 ms on a separate thread so the window has a token before the
                    // keyboard toggle is requested.
                    Thread.sleep(300);
                    inputMethodManager.toggleSoftInputFromWindow(numberInput.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        String number = getIntent().getStringExtra("number");
        if (number != null) {
            numberInput.setText(number);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without extras are ignored and the stored intent is kept. Setting the text runs
        // the watcher, which looks up the rate again.
        if (intent.getExtras() != null) {
            setIntent(intent);
            String number = getIntent().getStringExtra("number");
            if (number != null) {
                numberInput.setText(number);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus back into the number field and puts the cursor after the last character, so
        // typing continues at the end.
        numberInput.clearFocus();
        numberInput.findFocus();
        numberInput.requestFocus();
        numberInput.setSelection(numberInput.getText().toString().length());
    }

    private void initViews() {
        findViewById(R.id.iv_public_header_back).setOnClickListener(this);
        findViewById(R.id.iv_public_header_status).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
        TextView headerTitleView = (TextView) findViewById(R.id.tv_public_header_title);
        headerTitleView.setVisibility(View.VISIBLE);
        headerTitleView.setText(R.string.calling_rate_title);

        findViewById(R.id.iv_calling_rate_search_number).setOnClickListener(this);
        regionView = (TextView) findViewById(R.id.tv_number_region);
        creditPerMinLayout = findViewById(R.id.rl_credit_per_min);
        creditPerMinView = (TextView) findViewById(R.id.tv_credit_per_min);
        smsCreditPerMinView = (TextView) findViewById(R.id.tv_sms_credit_per_min);
        smsCreditUnitView = findViewById(R.id.tv_sms_credit_unit);
        smsTitleView = (TextView) findViewById(R.id.tv_sms_title);

        numberInput = (EditText) findViewById(R.id.et_calling_rate_number);
        NumberFormatWatcher mWatcher = new NumberFormatWatcher();
        numberInput.addTextChangedListener(mWatcher);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.iv_public_header_back) {
            finish();
        } else if (viewId == R.id.iv_calling_rate_search_number) {
            Intent intent = new Intent(this, CallingRateSelectActivity.class);
            // A negative request code makes this behave like a plain start with no result
            // delivered. The picked number comes back as a new intent carrying the "number" extra.
            startActivityForResult(intent, -1);
        }
    }
    /**
     * Keeps the field's text in the formatter's layout and triggers a rate lookup on each change.
     * The userTyping and reformatting flags decide when the text may be rewritten.
     */
    private class NumberFormatWatcher implements TextWatcher {

        /* The formatter that the user types into. */
        private AsYouTypeFormatter mFormatter;

        /**
         * Set while the text is being rewritten, to prevent recursive
         * reformatting.
         */
        private boolean reformatting = false;

        /**
         * Set while the user is typing, to prevent reformatting on top of the
         * user's typing action.
         */
        private boolean userTyping;

        /**
         * Uses the default locale's country, falling back to "US" when that country is empty.
         */
        public NumberFormatWatcher() {
            this(TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "US" :
                    Locale.getDefault().getCountry());
        }

        public NumberFormatWatcher(String countryCode) {
            mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
        }

        /**
         * We pass through every change that the user types.
         */
        private String formatNumber(CharSequence source, int cursorPos) {
            // This is the index of the character just before the cursor. The formatter remembers
            // its position when that character, or the last digit before it, is fed.
            int positionFromStart = cursorPos - 1;
            String formattedNumber = null;
            mFormatter.clear();
            int len = source.length();
            char lastNonSeparator = 0;
            boolean hasCursor = false;
            // Each non-separator is fed one step late, when the next one is found, so the cursor
            // flag can be attached to it. For "12-3" with the cursor after "2", index 1 sets
            // hasCursor, and the next digit "3" feeds "2" with position remembering. Text with no
            // non-separators returns null.
            for (int i = 0; i < len; i++) {
                char charAt = source.charAt(i);
                if (PhoneNumberUtils.isNonSeparator(charAt)) {
                    if (lastNonSeparator != 0) {
                        formattedNumber = formatChar(lastNonSeparator, hasCursor);
                        hasCursor = false;
                    }
                    lastNonSeparator = charAt;
                }
                if (i == positionFromStart) {
                    hasCursor = true;
                }
            }
            if (lastNonSeparator != 0) {
                formattedNumber = formatChar(lastNonSeparator, hasCursor);
            }
            return formattedNumber;
        }

        /**
         * Feeds one digit to the formatter, remembering its position if the
         * cursor follows it.
         */
        private String formatChar(char changedChar, boolean hasCursor) {
            return hasCursor ? mFormatter.inputDigitAndRememberPosition(changedChar) :
                    mFormatter.inputDigit(changedChar);
        }

        /**
         * Resets state as if the user is typing a new number from the beginning.
         */
        private void resetFormatter() {
            userTyping = true;
            mFormatter.clear();
        }

        /**
         * Checks a range of text to see whether it contains a phone separator.
         */
        private boolean containsSeparator(CharSequence s, int start, int count) {
            for (int i = start; i < start + count; i++) {
                if (!PhoneNumberUtils.isNonSeparator(s.charAt(i))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)){
                creditPerMinLayout.setVisibility(View.INVISIBLE);
            }else {
                Logger.debug("check calling rate ,number = " + numberInput.getText().toString());
                // Text the country-code check rejects clears every result field instead of
                // starting a lookup thread.
                if(CountryCodeProvider.isValidNumber(s.toString())) {
                    new Thread(queryRateTask).start();
                }else {
                    creditPerMinLayout.setVisibility(View.INVISIBLE);
                    regionView.setText("");
                    creditPerMinView.setText("");
                    smsCreditPerMinView.setText("");
                }
                if (userTyping) {
                    // When the user is typing, leave the text alone.
                    // Once the whole field is erased, typing state ends.
                    userTyping = (s.length() != 0);
                } else if (!reformatting) {
                    String formatted = formatNumber(s,
                            Selection.getSelectionEnd(s));
                    if (formatted != null) {
                        // The remembered position is read before the replace, because the nested
                        // watcher calls run during it.
                        int curPos = mFormatter.getRememberedPosition();

                        // s.replace fires this watcher again. The flag makes the nested before, on
                        // and after callbacks skip reformatting, which would otherwise recurse.
                        reformatting = true;
                        s.replace(0, s.length(), formatted, 0, formatted.length());

                        // Only fix the selection if the text now equals the
                        // formatted result.
                        if (formatted.equals(s.toString())) {
                            Selection.setSelection(s, curPos);
                        }
                        reformatting = false;
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(
                CharSequence s, int start, int count, int after) {
            // Checks the old text's range that is about to be removed. Deleting a separator the
            // formatter placed means the user is editing the layout by hand.
            if (!reformatting) {
                // Externally visible change. If the user isn't currently
                // typing and a separator is removed, reset the formatter.
                if (!userTyping && count > 0 && containsSeparator(s, start, count)) {
                    resetFormatter();
                }
            }
        }

        @Override
        public void onTextChanged(
                CharSequence s, int start, int before, int count) {
            // Checks the newly inserted range. A separator the user typed also switches to typing
            // mode, so the formatter stops overwriting their layout.
            if (!reformatting && !userTyping && count > 0 && containsSeparator(s, start, count)) {
                resetFormatter();
            }
        }
    }
}
