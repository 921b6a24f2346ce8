/*
 * Runs a Gmail sign-in screen: it takes an address and password, passes them to
 * connectionManager.login, and reacts to connection and account callbacks to create or bind an
 * account and then pick the next screen. doLogin2 locks the inputs and shows the progress bar.
 * onStatusChanged then creates or binds the account on connect, or calls reportLoginFailure when
 * the status is OFFLINE or UNKNOWN. onAccountUpdated ends the flow through finishLoginFlow or
 * re-enables the inputs. The progress bar's visibility is the shared busy flag that blocks repeat
 * logins, back and skip while a login is pending. The intent extras "previous_function" and
 * "previous_activity" choose the analytics labels and where navigation goes.
 */
package com.belrino.moplusapp.prov;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.GTalkAccount;

import java.util.HashMap;
import java.util.Locale;

/**
 * Receives XMPP_PHONE presence changes and account updates; onCreate registers the presence
 * listener, and onDestroy removes both listeners.
 */
@SuppressLint("HandlerLeak")
public class GmailProvisionActivity extends ProvBaseActivity implements View.OnClickListener, View.OnFocusChangeListener, CallManager.PresenceListener, AccountService.AccountListener {
	
	private ImageView emailClearButton;
	private ImageView passwordClearButton;
	private ImageView emailFooter;
	private ImageView passwordFooter;
	private EditText emailInput;
	private EditText passwordInput;
	private Button loginButton;
    private ProgressBar progressBar;
	/**
	 * Normalized address set by doLogin2 before connectionManager.login, and read again in
	 * onStatusChanged for createAccount or bindAccount.
	 */
	private String email;
	private String password;

	/**
	 * Resets the button text and hides the progress bar, which lets doLogin2 run again, then maps
	 * the reason code to an analytics label. Codes 2 and 11 both record IncorrectPassword, clear
	 * the password and show dialog 105. Only code 0 re-enables the inputs and button here. Codes
	 * with no case, such as 8, log the event with just a From key.
	 */
	private void reportLoginFailure(int reason) {
		Logger.log("onLoginFailed(" + reason + ") :");
		HashMap<String, String> hashMap = new HashMap<String, String>();
		loginButton.setText(R.string.login);
        progressBar.setVisibility(View.INVISIBLE);
		switch (reason) {
		case 1:
			hashMap.put("Reason", "CouldNotConnecttoGoogle");
			break;
		case 2:
			hashMap.put("Reason", "IncorrectPassword");
			passwordInput.setText("");
			showDialogIfAllowed(105, true);
			break;
		case 3:
			hashMap.put("Reason", "missing name");
			break;
		case 4:
			hashMap.put("Reason", "missing password");
			break;
		case 5:
			hashMap.put("Reason", "gvoice login fail");
			break;
		case 6:
			hashMap.put("Reason", "malformed user");
			break;
		case 7:
			hashMap.put("Reason", "account disabled");
			break;
		case 9:
			hashMap.put("Reason", "invalid second factor");
			break;
		case 11:
			hashMap.put("Reason", "IncorrectPassword");
			passwordInput.setText("");
			showDialogIfAllowed(105, true);
			break;
		case 10:
			hashMap.put("Reason", "NoInternet Connection");
			break;
		case 0:
			hashMap.put("Reason", "normal");
			emailInput.setFocusableInTouchMode(true);
			passwordInput.setFocusableInTouchMode(true);
			passwordInput.requestFocus();
			passwordInput.setSelection(passwordInput.getText().toString().length());
			loginButton.setClickable(true);
			break;
		default:
			break;
		}
		// PROVISION gives From=Login; any other value, including a missing extra, gives From=Bind.
		// onKeyUp, onResume and onClick repeat this rule.
		AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction)getIntent().getSerializableExtra("previous_function");
		if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
			hashMap.put("From", "Login");
		}else{
			hashMap.put("From", "Bind");
		}
		
		Analytics.logEvent("Login_GoogleLogIn_Failed", hashMap);
	}

	/**
	 * Asks AccountManager asynchronously for "com.google" accounts that have the "service_mail"
	 * feature. With a null handler the callback runs on the main thread, so it can set the email
	 * field directly.
	 */
	private void refreshAccountState() {
		if (Build.VERSION.SDK_INT >= 11) {
			String[] feauture = new String[] { "service_mail" };
			final AccountManager accountManager = AccountManager.get(this);
			accountManager.getAccountsByTypeAndFeatures("com.google", feauture, new AccountManagerCallback<Account[]>() {
				@Override
				public void run(AccountManagerFuture<Account[]> arg0) {
					try {
						// getResult throws if the lookup was cancelled or failed; the catch below
						// only logs this, so the field stays as typed.
						Account[] objects = arg0.getResult();
						// Only the first matching account is used; with none, the email field is
						// left unchanged.
						if (objects != null && objects.length > 0) {
							emailInput.setText(objects[0].name);
							Logger.log("gmail account is " + objects[0].name);
						} else {
							Logger.log("gamil account is null");
						}
					} catch (Exception e) {
						Logger.log("gamil account get failed:" + e.getMessage());
					}
				}
			}, null);
		}
	}

	/**
	 * Binds every view field and listener; this must run before refreshAccountState and listener
	 * registration, because their callbacks write to these fields.
	 */
	private void initViews() {
		emailClearButton = (ImageView) findViewById(R.id.iv_gmail_account_delete);
		emailClearButton.setOnClickListener(this);
		passwordClearButton = (ImageView) findViewById(R.id.iv_pwd_input_delete);
		passwordClearButton.setOnClickListener(this);
		emailInput = (EditText) findViewById(R.id.gmail_account_input);
		emailInput.setOnFocusChangeListener(this);
		emailInput.addTextChangedListener(new ClearIconWatcher(emailInput, emailClearButton));
		emailFooter = (ImageView) findViewById(R.id.gmail_account_input_footer);
		passwordInput = (EditText) findViewById(R.id.gmail_pass_input);
		passwordInput.setOnFocusChangeListener(this);
		passwordInput.addTextChangedListener(new ClearIconWatcher(passwordInput, passwordClearButton));
		passwordFooter = (ImageView) findViewById(R.id.gmail_pass_footer);
		loginButton = (Button) findViewById(R.id.bt_login);
		loginButton.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.contecting_progress_bar);
		
		TextView skip = (TextView) findViewById(R.id.gmail_skip);
		// Skip appears only when the user came from CongratulationActivity, the same case in which
		// onBackPressed goes to MainActivity.
		if (CongratulationActivity.class.getSimpleName().equals(getIntent().getStringExtra("previous_activity"))) {
			skip.setVisibility(View.VISIBLE);
			skip.setOnClickListener(this);
		} else {
			skip.setVisibility(View.INVISIBLE);
		}
		((TextView) findViewById(R.id.textView3)).setText(R.string.google_not_free_introducation);
	}
	/**
	 * Shows the clear icon only while its field has focus and holds text; onFocusChange covers
	 * focus changes, which trigger no text event.
	 */
	private class ClearIconWatcher implements TextWatcher {
		EditText editText;
		ImageView clearButton;
		ClearIconWatcher(EditText editText, ImageView clearButton) {
			this.editText = editText;
			this.clearButton = clearButton;
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (editText.isFocused() && !TextUtils.isEmpty(s)) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prov_gmail_provision);
		initViews();
		refreshAccountState();
		// From here on, onStatusChanged drives the login result.
		connectionManager.addListener(CallManager.AccountType.XMPP_PHONE, this);
	}

	@Override
	protected void onDestroy() {
		// Unhooks both listeners so no later callback touches this destroyed activity's views.
		connectionManager.removeListener(CallManager.AccountType.XMPP_PHONE, this);
		accountService.removeAccountListener((AccountService.AccountListener) this);
		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int viewId = v.getId();
		if (hasFocus) {
			if (viewId == R.id.gmail_account_input) {
				if (!TextUtils.isEmpty(emailInput.getText())) {
					emailClearButton.setVisibility(View.VISIBLE);
				} else {
					emailClearButton.setVisibility(View.INVISIBLE);
				}
				emailFooter.setBackgroundResource(R.drawable.monkey_android_login_line_click);
			} else if (viewId == R.id.gmail_pass_input) {
				if (!TextUtils.isEmpty(passwordInput.getText())) {
					passwordClearButton.setVisibility(View.VISIBLE);
				} else {
					passwordClearButton.setVisibility(View.INVISIBLE);
				}
				passwordFooter.setBackgroundResource(R.drawable.monkey_android_login_line_click);
			}
			
		} else {
			if (viewId == R.id.gmail_account_input) {
				String account = emailInput.getText().toString();
				if (!TextUtils.isEmpty(account) && !account.contains("@")) {
					account = account + "@gmail.com";
				}
				emailInput.setText(account);
				emailClearButton.setVisibility(View.INVISIBLE);
				emailFooter.setBackgroundResource(R.drawable.monkey_android_login_line);
			} else if (viewId == R.id.gmail_pass_input) {
				passwordClearButton.setVisibility(View.INVISIBLE);
				passwordFooter.setBackgroundResource(R.drawable.monkey_android_login_line);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Enter acts like the login button but is tagged Button=Keyboard; the event still goes on
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction)getIntent().getSerializableExtra("previous_function");
			HashMap<String, String> hashMap = new HashMap<String, String>();
			if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
				hashMap.put("From", "Login");
			}else{
				hashMap.put("From", "Bind");
			}
			hashMap.put("Button","Keyboard");
			Analytics.logEvent("Login_GoogleLogIn_Clicked", hashMap);
			doLogin2();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the inputs each time the screen returns to the front, since a login attempt
		// may have left them unfocusable.
		onDialogCancelled();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction)getIntent().getSerializableExtra("previous_function");
		if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
			hashMap.put("From", "Login");
		}else{
			hashMap.put("From", "Bind");
		}
		Analytics.logEvent("Login_GoogleLogIn_Viewed", hashMap);
	}

	@Override
	protected void onDialogCancelled() {
		// Returns without effect if any of the three views is unset.
		if (emailInput == null || passwordInput == null || loginButton == null) {
			return;
		}
		// Undoes the lock that doLogin2 applies, and puts the cursor at the end of the password so
		// the user can retype it.
		emailInput.setFocusableInTouchMode(true);
		passwordInput.setFocusableInTouchMode(true);
		passwordInput.requestFocus();
		passwordInput.setSelection(passwordInput.getText().toString().length());
		loginButton.setClickable(true);
	}

	@Override
	public void onBackPressed() {
		// The back click is logged even when it is then ignored below.
		Analytics.logEvent("Login_GoogleLogIn_Back_Clicked");
		// Back does nothing while a login is pending.
		if (progressBar.getVisibility() == View.VISIBLE) {
			return;
		}
		String previousActivity = getIntent().getStringExtra("previous_activity");
		Logger.log("onBackPressed() - " + previousActivity);
		// With no extra, back behaves normally. CongratulationActivity leads to MainActivity with
		// CLEAR_TOP and SINGLE_TOP, WelcomeActivity leads to a fresh WelcomeActivity, and any
		// other value just finishes this screen.
		if (previousActivity == null) {
			super.onBackPressed();
			return;
		} else if (CongratulationActivity.class.getSimpleName().equals(previousActivity)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (WelcomeActivity.class.getSimpleName().equals(previousActivity)) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	/**
	 * With no stored account it just finishes. For PROVISION or SETTING, a non-empty invite list
	 * goes to InformActivity; otherwise ActivityHelper picks the next screen unless every
	 * ConfirmNumberActivity condition below holds. Any other previous_function simply finishes.
	 */
	private void finishLoginFlow() {
		Logger.log("onLoginSuccess()");
		if (!AccountUtils.hasAccount(this)) {
			finish();
		} else {
			AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction)getIntent().getSerializableExtra("previous_function");
			if (AppConfig.PreviousFunction.PROVISION.equals(previousFunction) || AppConfig.PreviousFunction.SETTING.equals(previousFunction)) {
				if (!loginHelper.getInviteList().isEmpty()) {
					Intent intent = new Intent(this, InformActivity.class);
					intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
					startActivity(intent);
					finish();
				} else if (!getPackageName().equals("com.belrino.moplusapp") ||
						(accountService.getGTalkAccount() != null ? accountService.getGTalkAccount().getAccountLevel() : null) != GTalkAccount.AccountLevel.GTALK_AND_GVOICE_CALL_MSG
						|| accountService.getAccount() == null || accountService.getAccount().hasAccountType(Account2.AccountType.TEL)) {
					ActivityHelper.startNextActivity(this, (AppConfig.PreviousFunction)getIntent().getSerializableExtra("previous_function"));
					finish();
				} else {
					Intent intent = new Intent(this, ConfirmNumberActivity.class);
					intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
					startActivity(intent);
					finish();
				}
			} else {
				finish();
			}
		}
	}

	@Override
	public void onStatusChanged(CallManager.AccountStatus status, CallManager.AccountStatus oldStatus, final int reason) {
		super.onStatusChanged(status, oldStatus, reason);
		Logger.log("onStatusChanged(), new status = " + status + ", old status=" + oldStatus + ", reason = " + reason);
		if (status.isConnected()) {
			// login success
			Account2 account2 = accountService.getAccount();
			// Registers for the update result before calling createAccount or bindAccount, so the
			// result can reach onAccountUpdated.
			accountService.addUpdateCallback((AccountService.AccountUpdateCallback) this);
			// With no existing account a Google account is created; otherwise the Google address
			// is bound to the current account.
			if (account2 == null) {
				accountService.createAccount(Account2.AccountType.GOOGLE, email, true);
			} else {
				accountService.bindAccount(Account2.AccountType.GOOGLE, email, true,false);
			}
		} else {
			// Only OFFLINE and UNKNOWN count as failure; any other status leaves the screen in its
			// connecting state.
			if (CallManager.AccountStatus.OFFLINE == status || CallManager.AccountStatus.UNKNOWN == status) {
				// Posted to the UI thread because reportLoginFailure changes views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reportLoginFailure(reason);
					}
				});
			}
		}
	}

	@Override
	public void onGTalkAccountUpdated(GTalkAccount account) {
		Logger.log("onAccountUpdated(IGTalkAccount) account!=null?:" + (account != null));
	}

	@Override
	public void onAccountUpdated(final Account2 account2, final AccountService.AccountAction accountUpdateResult) {
		// This runnable unregisters the update callback and passes only the listed results to the
		// superclass. The code after it runs on the calling thread and does not wait for the
		// runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				accountService.removeUpdateCallback((AccountService.AccountUpdateCallback) GmailProvisionActivity.this);
				switch (accountUpdateResult) {
				case SESSION_INVALID:
				case CREATE_SUCCESS:
				case BIND_SUCCESS:
				case UNBIND_SUCCESS:
				case BIND_GOOGLE_ACCOUNT_HAS_MONEY:
					GmailProvisionActivity.super.onAccountUpdated(account2, accountUpdateResult);
					break;
				default:
					break;
				}
			}
		});
		String previousActivity = getIntent().getStringExtra("previous_activity");
		Logger.log("accountUpdateResult = " + accountUpdateResult + ", previous activity extra = " + previousActivity);
		// Coming from WelcomeActivity, CREATE_SUCCESS or BIND_SUCCESS calls finishLoginFlow
		// directly on the calling thread.
		if (WelcomeActivity.class.getSimpleName().equals(previousActivity)
				&& (accountUpdateResult == AccountService.AccountAction.CREATE_SUCCESS || accountUpdateResult == AccountService.AccountAction.BIND_SUCCESS)) {
			finishLoginFlow();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					loginButton.setText(R.string.login);
                    progressBar.setVisibility(View.INVISIBLE);
				    // In this branch only BIND_SUCCESS finishes the flow, after logging
				    // Login_AccountBind for PROVISION. Every other result, including
				    // CREATE_SUCCESS, re-enables the inputs so the user can try again.
				    switch (accountUpdateResult) {
					case BIND_SUCCESS:
						AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction)getIntent().getSerializableExtra("previous_function");
						if (previousFunction != null && AppConfig.PreviousFunction.PROVISION.equals(previousFunction)) {
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("BindAccount", "Google");
							Analytics.logEvent("Login_AccountBind", hashMap);
						}
						finishLoginFlow();
						break;
					default:
						onDialogCancelled();
						break;
					}
				}
			});
		}
	}

	@Override
	public void onClick(View clickView) {
		Logger.log("onClick(View)" + clickView.getId() + "  " + clickView.getContentDescription());
		int viewId = clickView.getId();
		// The clear icons empty their field. Login logs Button=UI and calls doLogin2. Skip is
		// ignored while a login is pending; otherwise it opens MainActivity, clearing activities
		// above it, and finishes.
		if (viewId == R.id.iv_gmail_account_delete) {
			emailClearButton.setVisibility(View.INVISIBLE);
			emailInput.setText("");
		} else if (viewId == R.id.iv_pwd_input_delete) {
			passwordClearButton.setVisibility(View.INVISIBLE);
			passwordInput.setText("");
		}else if (viewId == R.id.bt_login) {
			AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction)getIntent().getSerializableExtra("previous_function");
			HashMap<String, String> hashMap = new HashMap<String, String>();
			if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
				hashMap.put("From", "Login");
			}else{
				hashMap.put("From", "Bind");
			}
			hashMap.put("Button", "UI");
			Analytics.logEvent("Login_GoogleLogIn_Clicked", hashMap);
			doLogin2();
		}
		else if (viewId == R.id.gmail_skip) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Any dialog button click, after the superclass handles it, makes the inputs editable and the
	 * button clickable again.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		Logger.log("onClick(DialogInterface, " + which + ")");
		emailInput.setFocusableInTouchMode(true);
		passwordInput.setFocusableInTouchMode(true);
		passwordInput.requestFocus();
		passwordInput.setSelection(passwordInput.getText().toString().length());
		loginButton.setClickable(true);
	}

	private void doLogin2() {
		Logger.log("doLogin()");
        // The visible progress bar marks a pending login, so repeated taps or Enter presses do
        // nothing.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
		// Lowercasing uses Locale.ENGLISH so device locale rules cannot change the letters. The
		// password is trimmed but not lowercased.
		email = emailInput.getText().toString().toLowerCase(Locale.ENGLISH).trim();
		password = passwordInput.getText().toString().trim();
		// If either field is empty after trimming, the method returns with no feedback and the
		// inputs stay editable.
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
			if (email.endsWith("@googlemail.com")) {
				email = email.replaceFirst("@googlemail.com", "@gmail.com");
			}
			// Hides the keyboard and locks both inputs; onDialogCancelled, the dialog click
			// handler and reason code 0 are what unlock them.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
			emailInput.setFocusable(false);
			passwordInput.clearFocus();
			passwordInput.setFocusable(false);
			loginButton.setText(R.string.connecting_hint);
			loginButton.setClickable(false);
            // The bar must be visible before login is called, because it is the busy flag checked
            // by doLogin2, onBackPressed and skip.
            progressBar.setVisibility(View.VISIBLE);
			// The result arrives later through onStatusChanged.
			connectionManager.login(email, password);
		}
	}

}
