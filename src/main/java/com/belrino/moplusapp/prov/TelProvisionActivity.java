/*
 * Collects a phone number for sign-in or account binding, checks it with libphonenumber and drives
 * the account service through verification. The user picks a country from a name-sorted list read
 * from a raw resource, and that country's region code is used to parse the typed digits, while a
 * TextWatcher reformats them as they are typed. After a confirmation dialog the number is stored
 * in E.164 form and an account is created or bound; the service then calls back with verification
 * types, a ready code, a failure or an account update. Callbacks that arrive while the app is in
 * the background only set pendingVerify or pendingFinish, which onStart and onResume act on, and a
 * poll counter in the poll_pref preferences is counted down across onStop and onStart.
 */
package com.belrino.moplusapp.prov;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registered as the click listener for both the country label and the continue button, and as the
 * account service listener once a create or bind starts; each account callback unregisters it
 * again.
 */
public class TelProvisionActivity extends ProvBaseActivity implements View.OnClickListener {

    private TextView countryCodeView;
    private EditText numberEditor;

    private PhoneNumberWatcher phoneWatcher;
    /**
     * Sorted by country name, so an index chosen in the country dialog maps straight back to this
     * list.
     */
    private ArrayList<Country> countries;
    /**
     * Chosen in onCreate from the intent's "country" extra, then the helper's default, then "US";
     * replaced whenever a row of the country dialog is tapped.
     */
    private Country selectedCountry;


    /**
     * The three values of the last onVerifyCodeReady call, kept so onStart can route them once the
     * app returns to the foreground.
     */
    private AccountService.AccountEntry verifyType;
    private String verifyCode;
    private String targetAddress;



    /**
     * Set when a verification code arrives while the app is in the background; onStart then routes
     * the stored values instead of checking the poll counter.
     */
    private boolean pendingVerify;
    /**
     * Verification types last reported by the service; routeVerification reads it to pick the
     * upload type passed on with an SMS result.
     */
    private ArrayList<AccountService.AccountEntry> authTypes;
    private InputMethodManager imm;
    /**
     * Set when a create or bind succeeds while the app is in the background; onResume then leaves
     * through finishWithPreviousFunction.
     */
    private boolean pendingFinish;

    /**
     * Underline under the number field, switched between a focused and an unfocused drawable by
     * the editor's click and focus listeners and by onClick.
     */
    private ImageView iv_editor_line;
    /**
     * Opens the next screen for a ready verification code and finishes this one. For SMS it opens
     * DownVerificationActivity, passing along UP_SMS as the upload type when the service offered
     * it and UP_MMS otherwise. For any other type the code is handed to the base class only when
     * the SIM is ready and the device reports the telephony feature. Otherwise
     * UpVerificationActivity receives the code, target address and type. Both screens also get the
     * country code and raw editor text so they can rebuild this form.
     */
    private void routeVerification(AccountService.AccountEntry verifyType, String verifyCode, String targetAddress) {
        if(verifyType.equals(AccountService.AccountEntry.SMS)){
            Intent intent=new Intent(this,DownVerificationActivity.class);
            intent.putExtra("formatted_number",phoneNumber);
            intent.putExtra("previous_function",getIntent().getSerializableExtra("previous_function"));
            intent.putExtra("country", selectedCountry.getCode());
            intent.putExtra("number", numberEditor.getText().toString());
            if (authTypes.contains(AccountService.AccountEntry.UP_SMS)){
                intent.putExtra("up_authentication_type", AccountService.AccountEntry.UP_SMS);
            }else{
                intent.putExtra("up_authentication_type", AccountService.AccountEntry.UP_MMS);
            }
            startActivity(intent);
            finish();
       } else {
            TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            boolean isSimCardReady = telMgr.getSimState() == TelephonyManager.SIM_STATE_READY;
            boolean phoneFeature=getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            Logger.info("isSimCardReady:"+isSimCardReady+",hasTelephonyfeature:"+phoneFeature);
            if (isSimCardReady&&phoneFeature) {
                super.onVerifyCodeReady(verifyType, verifyCode, targetAddress);
            } else {
                Intent intent=new Intent(this,UpVerificationActivity.class);
                intent.putExtra("country", selectedCountry.getCode());
                intent.putExtra("number", numberEditor.getText().toString());
            	intent.putExtra("extra_key_formatted_number", phoneNumber);
                intent.putExtra("extra_key_verify_code", verifyCode);
                intent.putExtra("extra_key_target_addr", targetAddress);
				intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
				intent.putExtra("previous_activity",getClass().getSimpleName());
                intent.putExtra("up_authentication_type", verifyType);
                startActivity(intent);
                finish();
            }
        }
    }


    /**
     * Reads R.raw.countrylist as UTF-8, one country per line with three '|'-separated fields:
     * code, name and dial code, each trimmed. On an IOException the stack trace is printed and
     * whatever lines were already read are still sorted and used.
     */
    private void loadCountries() {
        countries = new ArrayList<Country>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    getResources().openRawResource(R.raw.countrylist), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The pipe is escaped because String.split takes a regular expression, where a
                // bare '|' would split between every character.
                String[] entry = line.split("\\|");
                countries.add(new Country(entry[0].trim(), entry[1].trim(), entry[2].trim()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Collections.sort(countries);
    }

    /**
     * Uses the raw Comparable type, so compareTo takes an Object and casts it to Country; ordering
     * is by name only, with String.compareTo's case-sensitive rules.
     */
    private class Country implements Comparable {
        private String code;
        private String name;
        private String dialCode;

        /**
         * The third argument is stored as dialCode, the value shown in brackets in the country
         * label, for example "(dial) name".
         */
        public Country(String code, String name, String includedAreaCodes) {
            super();
            this.code = code;
            this.name = name;
            this.dialCode = includedAreaCodes;
        }

        public int compareByName(Country country) {
            return name.compareTo(country.getName());
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getDialCode() {
            return dialCode;
        }

        @Override
        public int compareTo(Object another) {
            return compareByName((Country) another);
        }
    }

    /**
     * Checks the typed number before asking the user to confirm it. Empty text shows the
     * empty-number dialog. Otherwise the text is parsed against the selected country's region: a
     * parse failure or a number libphonenumber rejects shows the invalid-number dialog, and a
     * valid one is passed in a Bundle to the confirmation dialog, whose onPrepareDialog reads it
     * back under "phone_number". Only the invalid-but-parsed case logs the invalid-alert analytics
     * event.
     */
    private void onContinueClicked() {
        Logger.info("onBtContinueClicked()");
        Map<String, String> args = new HashMap<String, String>();
        AppConfig.PreviousFunction pf = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
        // The "From" value tags every analytics event from this screen; the same check recurs in
        // onBackPressed, onResume and the confirmation handler.
        if(pf!=null && pf == AppConfig.PreviousFunction.PROVISION){//从启动页进来
            args.put("From","Login");
        }else{//从设置界面进来
            args.put("From","Bind");
        }
	Analytics.logEvent("Login_EnterNumber_Continue_Clicked", args);
	Logger.info("Login_EnterNumber_Continue_Clicked = " + args.toString());
        String text = numberEditor.getText().toString();
        if (TextUtils.isEmpty(text)) {
            showDialog(DIALOG_ID_EMPTY_PHONE_NUMBER);
            return;
        }
        try {
            // The region code lets national formats parse: with region "US", text "201 555 0123"
            // parses to country code 1 and national number 2015550123.
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(text, selectedCountry.getCode());
            if (!PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
                showDialog(DIALOG_ID_ERROR_PHONE_NUMBER);

		Analytics.logEvent("Login_EnterNumber_InvalideNumberAlert_Viewed", args);
		Logger.info("Login_EnterNumber_InvalideNumberAlert_Viewed = " + args.toString());
            } else {
                Bundle data = new Bundle();
                data.putSerializable("phone_number", phoneNumber);
                showDialog(DIALOG_ID_PHONE_NUMBER_CONFIRM, data);
            }
        } catch (NumberParseException e) {
            showDialog(DIALOG_ID_ERROR_PHONE_NUMBER);
        }
    }

    /**
     * Chooses where back navigation lands before the base class finishes this screen. Provisioning
     * goes to WelcomeActivity; a caller recorded as ConfirmNumberActivity in "previous_activity"
     * is reopened with the same previous_function; any other case opens SettingActivity.
     */
    @Override
    public void onBackPressed() {
        Map<String, String> args = new HashMap<String, String>();
        
        AppConfig.PreviousFunction pf = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
        
        if(pf!=null && pf == AppConfig.PreviousFunction.PROVISION){//从启动页进来
            args.put("From","Login");
		}else{//从设置界面进来
            args.put("From","Bind");
		}
		Analytics.logEvent("Login_EnterNumber_Back_Clicked", args);
	    if(AppConfig.PreviousFunction.PROVISION.equals((AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function"))){
            Intent intent=new Intent(this,WelcomeActivity.class);
            startActivity(intent);
        }else if(ConfirmNumberActivity.class.getSimpleName().equals(getIntent().getStringExtra("previous_activity"))) {
            Intent intent=new Intent(this,ConfirmNumberActivity.class);
            intent.putExtra("previous_function",getIntent().getSerializableExtra("previous_function"));
            startActivity(intent);
	    }else{
			Intent intent=new Intent(this, SettingActivity.class);
			startActivity(intent);
		}
        // Runs after the replacement screen has been started, so the finish triggered here does
        // not leave the user without a screen.
        super.onBackPressed();
    }

    /**
     * Any click first hides the keyboard and shows the underline as unfocused, then dispatches on
     * the view id; ids other than the two registered views fall through with no action.
     */
    @Override
    public void onClick(View view) {
        Logger.info("onClick(view)" + view.getId() + " " + view.getContentDescription());

        // Moving focus to the clicked view takes it off the number field, whose focus listener
        // also resets the underline.
        view.requestFocus();

        imm.hideSoftInputFromWindow(numberEditor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        iv_editor_line.setBackgroundResource(R.drawable.monkey_android_login_line);
        switch (view.getId()) {
            case R.id.prov_country_code_spinner:
                showDialog(DIALOG_ID_COUNTRY_SELECTION);
                break;
            case R.id.prov_continue_button:
                onContinueClicked();
                break;
			default:
				break;

        }
    }
    

    /**
     * Wires the number field's listeners, loads the country list, picks the starting country and
     * fills in any number passed in the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_prov_tel_provision);

        countryCodeView = (TextView) findViewById(R.id.prov_country_code_spinner);
        countryCodeView.setOnClickListener(this);
        numberEditor = (EditText) findViewById(R.id.prov_number_editor);
        iv_editor_line=(ImageView)findViewById(R.id.iv_editor_line);
        // The watcher starts from the device locale's region, or "US" when that is empty; the
        // selected country is applied to it only when a country is picked from the dialog.
        phoneWatcher = new PhoneNumberWatcher();
        numberEditor.addTextChangedListener(phoneWatcher);
        numberEditor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

            iv_editor_line.setBackgroundResource(R.drawable.monkey_android_login_line_click);
				
			}
		});
        numberEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Logger.debug("onFocusChange(View" + v + ", boolean " + hasFocus + ")");
				if(hasFocus){
            		iv_editor_line.setBackgroundResource(R.drawable.monkey_android_login_line_click);
				}else{
					iv_editor_line.setBackgroundResource(R.drawable.monkey_android_login_line);
				}
				}
		});
       
        // Done and Go on the soft keyboard submit the form; returning false leaves the event to
        // the default handling as well.
        numberEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO){
                    onContinueClicked();
                }
                return false;
            }
        });

        // Returning true consumes the hardware Enter key so the field does not handle it after the
        // form is submitted.
        numberEditor.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onContinueClicked();
                    return true;
                }
                return false;
            }
        });
        TextView continueBtn = (TextView) findViewById(R.id.prov_continue_button);
        continueBtn.setOnClickListener(this);

        loadCountries();
        String defaultCountryCode = getIntent().getStringExtra("country");

        // A null extra means no country came from the caller, so the helper's default country code
        // is used; matching ignores case.
        if(defaultCountryCode == null){
            defaultCountryCode = ActivityHelper.getDefaultCountryCode(this);
        }
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase(defaultCountryCode)) {
                selectedCountry = country;
                break;
            }
        }
        // Falls back to the "US" entry when no code in the list matched the requested or default
        // country.
        if (selectedCountry == null) {
            for (Country country : countries) {
                if (country.getCode().equalsIgnoreCase("US")) {
                    selectedCountry = country;
                    break;
                }
            }
        }

        String defaultNumber = getIntent().getStringExtra("number");
        if (defaultNumber == null) {
            defaultNumber = "";
        }

        countryCodeView.setText("("+ selectedCountry.getDialCode() + ") "+ selectedCountry.getName());
        // Setting the text runs the watcher, and the cursor is then moved to the end so typing
        // continues after the prefilled number.
        numberEditor.setText(defaultNumber);
        numberEditor.setSelection(defaultNumber.length());

    }


    /**
     * Ids for the managed dialogs built in onCreateDialog and shown through showDialog; the values
     * only need to be distinct from each other.
     */
    private static final int DIALOG_ID_COUNTRY_SELECTION = 2;
    private static final int DIALOG_ID_ERROR_PHONE_NUMBER = 1;
    private static final int DIALOG_ID_PHONE_NUMBER_CONFIRM = 4;
    private static final int DIALOG_ID_EMPTY_PHONE_NUMBER = 3;
    private static final int DIALOG_ID_PHONE_NUMBER_EXISTS = 5;

    /**
     * Builds each managed dialog the first time its id is shown; Android keeps the instance until
     * removeDialog, so content that changes per showing is set in onPrepareDialog instead.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_COUNTRY_SELECTION:
                // Names are copied in list order, so the index "which" given to the click handler
                // is also an index into countries.
                String[] names = new String[countries.size()];
                for (int i = 0; i < countries.size(); i++)
                    names[i] = countries.get(i).getName();
                dialog = new AlertDialog.Builder(this).setTitle(R.string.prov_country_list_title)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface pDialog, int which) {
                                selectedCountry = countries.get(which);
                                countryCodeView.setText("(" + selectedCountry.getDialCode() + ") " + selectedCountry.getName());
                                // Only the formatter's region changes here; the text already in
                                // the field is reformatted on its next edit.
                                phoneWatcher.setCountryCode(selectedCountry.getCode());
                                pDialog.dismiss();
                            }
                        }).create();
                break;
            case DIALOG_ID_ERROR_PHONE_NUMBER:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.prov_invalid_number_title).setMessage(
                        getString(R.string.prov_invalid_number)).setNegativeButton(getString(R.string.ok), null).create();
                break;
            case DIALOG_ID_EMPTY_PHONE_NUMBER:
                dialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.prov_number_empty))
                        .setPositiveButton(getResources().getString(android.R.string.ok), null).create();
                break;
            // Offered when a bind fails because the number already belongs to another account.
            // Confirming repeats the bind with the last argument true, reusing the E.164 number
            // saved by the first attempt.
            case DIALOG_ID_PHONE_NUMBER_EXISTS:
                 ProgressDialogs.markBindConflictShown();
                 dialog = new AlertDialog.Builder(this).setMessage(
                    R.string.warning_text_when_bind_exist_number)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pDialog, int which) {
                            pDialog.dismiss();
                            // Back is disabled and progress shown before the request so the user
                            // cannot leave while the bind is running; the account callbacks undo
                            // both.
                            disableBack();
                            showSetupProgress();
                            accountService.registerListener(TelProvisionActivity.this);
                            accountService.bindAccount( Account2.AccountType.TEL,phoneNumber, false, true);
                            ProgressDialogs.markBindConflictConfirmed();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pDialog, int which) {
                            pDialog.dismiss();
                        }
                    }).create();
                break;
            case DIALOG_ID_PHONE_NUMBER_CONFIRM:
                // This id carries its number through the Bundle overload, so creation is delegated
                // to it with no args.
                return onCreateDialog(id, null);
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the number confirmation dialog; its message is empty here and filled in per showing
     * by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_PHONE_NUMBER_CONFIRM:
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.prov_verify_phone_number)).setMessage("");
                String yesString=getResources().getString(R.string.prov_number_confirm_yes);
                String noString=getResources().getString(R.string.prov_number_confirm_no);
                // The positive slot carries the "no" label and only dismisses the dialog, while
                // the negative slot below carries "yes" and starts the request.
                builder.setPositiveButton(noString, null);


                // Handles the "Yes" button

                builder.setNegativeButton(yesString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int which) {
                        // Parses the editor text again rather than reading the bundle, so the
                        // saved number reflects what is in the field when "yes" is tapped.
                        try {
                            Map<String, String> args = new HashMap<String, String>();
                            
                            AppConfig.PreviousFunction pf = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
                            if(pf!=null && pf == AppConfig.PreviousFunction.PROVISION){//从启动页进来
                                args.put("From","Login");
                            }else{//从设置界面进来
                                args.put("From","Bind");
                            }
							Analytics.logEvent("Login_EnterNumber_ConfirmAlert_Confirm_Clicked", args);
							Logger.info("Login_EnterNumber_ConfirmAlert_Confirm_Clicked = " + args.toString());
                        	
                            
                            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(numberEditor.getText().toString(),selectedCountry.getCode());
                            pDialog.dismiss();
                            disableBack();
                            showSetupProgress();
                            // Stored in E.164 form, for example "+12015550123" for US text "201
                            // 555 0123"; the same value is later passed to requestVerification and
                            // to the conflict dialog's retry.
                            TelProvisionActivity.this.phoneNumber = PhoneNumberUtil.getInstance().format(phoneNumber,PhoneNumberUtil.PhoneNumberFormat.E164);
                            accountService.registerListener(TelProvisionActivity.this);
                            // With no account yet the number creates one; with an existing account
                            // it is bound to it instead.
                            if( accountService.getAccount()==null){
                                accountService.createAccount( Account2.AccountType.TEL, TelProvisionActivity.this.phoneNumber, false);
                            }else{
                                accountService.bindAccount( Account2.AccountType.TEL, TelProvisionActivity.this.phoneNumber, false, false);
                            }
                        } catch (NumberParseException e) {
                            pDialog.dismiss();
                            showDialog(DIALOG_ID_ERROR_PHONE_NUMBER);
                        }
                    }
                });

                // Only added when debug logging is on; it runs the same create-or-bind flow with
                // true flags in place of false.
                if (Logger.isDebugEnabled()) {
                    builder.setNeutralButton("No VerifyCode for test", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface pDialog, int which) {

                            try {
                                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(numberEditor.getText().toString(),
                                        selectedCountry.getCode());

                                pDialog.dismiss();
                                disableBack();
                                showSetupProgress();
                                TelProvisionActivity.this.phoneNumber = PhoneNumberUtil.getInstance().format(phoneNumber,PhoneNumberUtil.PhoneNumberFormat.E164);
                                accountService.registerListener(TelProvisionActivity.this);
                                if( accountService.getAccount()==null){
                                    accountService.createAccount( Account2.AccountType.TEL, TelProvisionActivity.this.phoneNumber, true);
                                }else{
                                    accountService.bindAccount( Account2.AccountType.TEL, TelProvisionActivity.this.phoneNumber, true, true);
                                }


                            } catch (NumberParseException e) {
                                pDialog.dismiss();
                                showDialog(DIALOG_ID_ERROR_PHONE_NUMBER);
                            }

                        }
                    });

                }

                // The dialog is built after the optional neutral button so that button is included
                // only in debug builds of the dialog.
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }

        return dialog;
    }

    /**
     * Drops the four managed dialogs built for this activity so they are created afresh next time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeDialog(DIALOG_ID_COUNTRY_SELECTION);
        removeDialog(DIALOG_ID_PHONE_NUMBER_CONFIRM);
        removeDialog(DIALOG_ID_ERROR_PHONE_NUMBER);
        removeDialog(DIALOG_ID_EMPTY_PHONE_NUMBER);
    }

    /**
     * Fills in the confirmation message each time the dialog is shown, using the Bundle passed by
     * onContinueClicked.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case DIALOG_ID_PHONE_NUMBER_CONFIRM:
                // Rebuilt from the parsed parts: country code 1 and national number 2015550123
                // give "+12015550123" before NumberUtils.formatForDisplay is applied.
                String phoneNumber = NumberUtils.formatForDisplay("+" + ((Phonenumber.PhoneNumber) args.getSerializable("phone_number")).getCountryCode()
                        + ((Phonenumber.PhoneNumber) args.getSerializable("phone_number")).getNationalNumber());
                String message = String.format(getResources().getString(R.string.prov_check_phone_number),
                        phoneNumber);
                ((AlertDialog) dialog).setMessage(message);
                break;
            default:
                break;
        }
    }

    /**
     * Logs the screen view, stops any running MMS check, restores the progress state after an MMS
     * request, and either completes a success that arrived in the background or brings up the
     * keyboard.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Map<String, String> args = new HashMap<String, String>();
        AppConfig.PreviousFunction pf = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
        if(pf!=null && pf == AppConfig.PreviousFunction.PROVISION){//从启动页进来
            args.put("From","Login");
        }else{//从设置界面进来
            args.put("From","Bind");
        }
		Analytics.logEvent("Login_EnterNumber_Viewed", args);
		if(MmsChecker.getInstance().isChecking()){
			MmsChecker.getInstance().cancel();
		}
        // The flag is cleared as it is read, so the progress message and disabled back are applied
        // once per request.
        if(mmsRequested){
            mmsRequested=false;
            showProgressMessage(R.string.progress_up_verification_hint);
            disableBack();
        }
        // pendingFinish is set by onAccountUpdated when a create or bind succeeded while the app
        // was in the background.
        if(pendingFinish){
            finishWithPreviousFunction();
        } else {
            // Waits 100 ms on a worker thread, then toggles the soft keyboard for the number
            // field's window.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        Thread.sleep(100);
                        imm.toggleSoftInputFromWindow(numberEditor.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
                        Logger.debug("inputMethodManager" + imm);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

	/**
	 * Routes a verification code that arrived in the background, or otherwise checks the poll
	 * counter in poll_pref.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        if (pendingVerify) {
            routeVerification(verifyType, verifyCode, targetAddress);
        }else{
            // key_poll_times reads -1 when absent. Trace: -2 becomes 2 here, onStop lowers it to
            // 1, then to 0, and the next onStart takes the zero branch.
            SharedPreferences sp = this.getSharedPreferences("poll_pref", Context.MODE_PRIVATE);
            int times = sp.getInt("key_poll_times", -1);
            // At zero the counter is spent: the key is removed and the account refreshed. With no
            // account the form is unlocked and cleared for a new attempt; with an account the app
            // is restarted and this screen finished.
            if (times == 0) {
                accountService.unregisterListener( this);
                sp.edit().remove("key_poll_times").commit();
                accountService.refreshAccount();
                if(accountService.getAccount() == null){
                    enableBack();
                    dismissProgress();
                    numberEditor.setText("");
                }else{
                    restartApp();
                    finish();
                }
            } else if (times == -2) {
                // commit writes synchronously, so the new count is on disk before onStop can read
                // and lower it.
                sp.edit().putInt("key_poll_times", 2).commit();
            }
        }
	}

    /**
     * Lowers a positive key_poll_times by one on each stop; zero and negative values are left as
     * they are.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences sp = this.getSharedPreferences("poll_pref", Context.MODE_PRIVATE);
        int times = sp.getInt("key_poll_times", -1);
        if (times > 0) {
            sp.edit().putInt("key_poll_times", times - 1).commit();
        }
    }

    /**
     * Reformats the number field with libphonenumber's AsYouTypeFormatter while the user types,
     * keeping the cursor next to the same digit. As soon as an edit touches a character
     * PhoneNumberUtils does not count as a non-separator, formatting is switched off until the
     * field is emptied.
     */
    private class PhoneNumberWatcher implements TextWatcher {

        /**
         * True while afterTextChanged writes formatted text back, so the watcher callbacks fired
         * by that write are ignored instead of reformatting again.
         */
        private boolean applying = false;
        private AsYouTypeFormatter formatter;
        /**
         * Set by stopFormatting; afterTextChanged keeps it set until the text length is zero.
         */
        private boolean skipFormat;

        public PhoneNumberWatcher() {
            this(TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "US" : Locale.getDefault().getCountry());
        }

        public PhoneNumberWatcher(String countryCode) {
            formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
        }

        /**
         * inputDigitAndRememberPosition marks this digit so getRememberedPosition can later report
         * where it ended up in the formatted string.
         */
        private String format(char c, boolean rememberPosition) {
            return rememberPosition ? formatter.inputDigitAndRememberPosition(c) : formatter.inputDigit(c);
        }

        /**
         * Clears the formatter and feeds it every non-separator character of s, marking the last
         * one at or before the cursor. Trace for "2015" with the cursor at 4: curIndex is 3, so
         * '2', '0' and '1' are fed plainly and '5' is fed with position tracking after the loop.
         * Returns the formatter's last output, or null when s has no non-separator character.
         */
        private String reformat(CharSequence s, int cursor) {
            int curIndex = cursor - 1;
            String formatted = null;
            formatter.clear();
            int length = s.length();
            boolean rememberPosition = false;
            // Zero means no non-separator character has been seen yet, so nothing is pending to be
            // fed.
            char lastNonSeparator = 0;
            // Each digit is fed one step late so the one at the cursor is fed with position tracking
            for (int i = 0; i < length; i++) {
                char c = s.charAt(i);
                if (PhoneNumberUtils.isNonSeparator(c)) {
                    if (lastNonSeparator != 0) {
                        formatted = format(lastNonSeparator, rememberPosition);
                        rememberPosition = false;
                    }
                    lastNonSeparator = c;
                }
                if (i == curIndex) {
                    rememberPosition = true;
                }
            }

            // The final pending character is fed here, carrying the cursor mark if the cursor sat
            // on or after it.
            return lastNonSeparator != 0 ? format(lastNonSeparator, rememberPosition) : formatted;
        }

        private void stopFormatting() {
            skipFormat = true;
            formatter.clear();
        }

        /**
         * Returns true as soon as any character in [start, start + count) is one for which
         * isNonSeparator is false, and false when every character in the range passes.
         */
        private boolean hasNonSeparator(CharSequence s, int start, int count) {
            for (int i = start; i < start + count; i++) {
                if (!PhoneNumberUtils.isNonSeparator(s.charAt(i)))
                    return true;
            }
            return false;
        }

        /**
         * A null code falls back to ActivityHelper.getLocaleCountryCode(); a new formatter
         * replaces the old one, dropping any digits it had taken.
         */
        public void setCountryCode(String countryCode) {
            if(countryCode == null)
                countryCode = ActivityHelper.getLocaleCountryCode();
            formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
        }

        /**
         * Synchronized on the watcher, so concurrent callbacks cannot interleave the
         * clear-and-feed work in reformat.
         */
        @Override
        public synchronized void afterTextChanged(Editable s) {
            if (skipFormat)
                skipFormat = s.length() == 0 ? false : true;
            else if (!applying) {
                // The selection end is the cursor used to remember which digit to keep the cursor
                // beside.
                String formatted = reformat(s, Selection.getSelectionEnd(s));
                if (formatted != null) {
                    // Read before replace, whose watcher callbacks are suppressed by applying and
                    // so do not touch the formatter.
                    int rememberedPos = formatter.getRememberedPosition();
                    applying = true;
                    // Replacing the whole text triggers this watcher again, which is why applying
                    // is set just before and cleared just after.
                    s.replace(0, s.length(), formatted, 0, formatted.length());
                    // The cursor is placed only if the text now equals the formatted string, since
                    // the remembered position is an index into that string.
                    if (formatted.equals(s.toString()))
                        Selection.setSelection(s, rememberedPos);
                    applying = false;
                }
            }
        }

        /**
         * count is the number of characters about to be replaced, so deleting or overwriting a
         * separator the user typed stops formatting.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!applying && !skipFormat && count > 0 && hasNonSeparator(s, start, count))
                stopFormatting();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Here count is the number of new characters, so typing or pasting such a character
            // also stops formatting.
            if (!applying && !skipFormat && count > 0 && hasNonSeparator(s, start, count))
                stopFormatting();
        }

    }


    /**
     * Lets the base class handle the failure, then on the UI thread stops listening and unlocks
     * the form so the user can try again.
     */
    @Override
    public void onVerifyCodeFailed(final AccountService.AccountEntry verifyType, final AccountService.AccountSyncResult result) {
        Logger.info("onVerifyCodeFailed(" + verifyType + " " + result + ")");
        super.onVerifyCodeFailed(verifyType,result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountService.unregisterListener(TelProvisionActivity.this);
                enableBack();
                dismissProgress();
            }
        });

    }

    /**
     * Clears the poll counter, then ends a successful create or bind by leaving the screen, or
     * shows the conflict dialog when the number belongs to another account; in every case back is
     * re-enabled and progress dismissed.
     */
    @Override
    public void onAccountUpdated(final Account2 account, final AccountService.AccountAction action) {
        super.onAccountUpdated(account,action);
        Logger.info("onAccountUpdated(" + action + ")");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountService.unregisterListener( TelProvisionActivity.this);
                SharedPreferences sp = getSharedPreferences("poll_pref", MODE_PRIVATE);
                sp.edit().remove("key_poll_times").commit();
                switch (action){
                    // BIND_SUCCESS has no break and falls through, so it is handled exactly like
                    // CREATE_SUCCESS.
                    case BIND_SUCCESS:

                    case CREATE_SUCCESS:
                        // Leaving while the app is in the background is deferred through
                        // pendingFinish to onResume.
                        if(AccountUtils.isAppInForeground(TelProvisionActivity.this.getApplication())){
                            finishWithPreviousFunction();
                        } else {
                            pendingFinish=true;
                        }
                        break;
                    case BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT:
                        showDialog(DIALOG_ID_PHONE_NUMBER_EXISTS);
                        break;
                    default:
                        break;
                }
                enableBack();
                dismissProgress();
            }
        });
    }

    /**
     * Starts whatever screen the intent's previous_function leads to, then finishes this one.
     */
    private void finishWithPreviousFunction() {
        ActivityHelper.startForPreviousFunction(this,(AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function"));
                    finish();
    }

    /**
     * Saves the verification values in fields and routes them now if the app is in the foreground,
     * or sets pendingVerify so onStart routes them later.
     */
    @Override
    public void onVerifyCodeReady(final AccountService.AccountEntry verifyType, final String verifyCode, final String targetAddress) {
        Logger.info("onVerifyCodeReady(" + verifyType + ","
                + targetAddress + ")");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountService.unregisterListener( TelProvisionActivity.this);

            }
        });
        // These run on the calling thread, while only the unregister is posted to the UI thread.
        enableBack();
        dismissProgress();
        TelProvisionActivity.this.verifyType = verifyType;
        TelProvisionActivity.this.verifyCode = verifyCode;
        TelProvisionActivity.this.targetAddress = targetAddress;

        if (AccountUtils.isAppInForeground(getApplicationContext()))
            routeVerification(verifyType, verifyCode, targetAddress);
        else
            pendingVerify = true;
    }


    /**
     * Saves the offered types for routeVerification and requests a code for the saved phone
     * number, preferring SMS, then UP_SMS, then UP_MMS; a list with none of the first two, empty
     * included, requests UP_MMS.
     */
    @Override
    public void onVerifyTypesUpdated(ArrayList<AccountService.AccountEntry> verifyTypes) {
        Logger.info("onAuthenticate(" + verifyTypes + ")");
        this.authTypes = verifyTypes;
        if(verifyTypes.contains(AccountService.AccountEntry.SMS)){
            accountService.requestVerification( AccountService.AccountEntry.SMS, phoneNumber);
        }else if (verifyTypes.contains(AccountService.AccountEntry.UP_SMS)) {
            accountService.requestVerification( AccountService.AccountEntry.UP_SMS, phoneNumber);
        } else {
            accountService.requestVerification( AccountService.AccountEntry.UP_MMS, phoneNumber);
        }
    }

}
