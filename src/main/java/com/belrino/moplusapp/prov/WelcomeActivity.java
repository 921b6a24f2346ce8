/*
 * Runs the first login screen and offers two paths depending on the package name. With the fixed
 * package name, the SIM's own number, read and normalized in onCreate, is provisioned as a TEL
 * account through AccountService, or the user is sent to manual number entry when no number is
 * found. In other packages, the user signs in with Google for an authorization code.
 * TokenFetchTask exchanges that code for tokens off the UI thread, and CallManager logs in with
 * them. onStatusChanged then provisions a GOOGLE account once connected. onAccountUpdated reacts
 * to the provisioning result, and failures are reported to analytics with reason labels.
 */
package com.belrino.moplusapp.prov;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.util.store.MemoryDataStoreFactory;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.api.Account;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.Configuration;
import com.belrino.tiger.phone.PhoneManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WelcomeActivity extends LoginBaseActivity implements View.OnClickListener {
	/**
	 * Requested both by the sign-in client and by the authorization code flow and token request,
	 * so all three use the same scope list.
	 */
	private static final List<String> SCOPES = Arrays.asList(
			"https://www.googleapis.com/auth/plus.login",
			"https://www.google.com/m8/feeds",
			"https://www.googleapis.com/auth/googletalk");
	private ProgressBar progressBar;
	private Button continueButton;
	private String simPhoneNumber;
	private TextView noPhoneNumberView;
	private String accountId;
	private com.google.android.gms.auth.api.signin.c googleSignInClient;
	/**
	 * Set when provisioning succeeds while the app is backgrounded; onResume then completes the
	 * navigation.
	 */
	private boolean shouldFinishOnResume;

	/**
	 * Restores the continue button and hides the progress bar, then logs the failure reason as an
	 * analytics label.
	 */
	private void onLoginFailed2(int reason) {
		Logger.log("onLoginFailed(" + reason + ") :");
		HashMap<String, String> args = new HashMap<String, String>();
		continueButton.setText(getResources().getString(R.string.prov_welcome_continue2));
		progressBar.setVisibility(View.INVISIBLE);
		continueButton.setClickable(true);
		// Reason codes map to fixed labels; for example 2 logs "IncorrectPassword". A code with no
		// case, such as 8, logs only the From key.
		switch (reason) {
			case 0:
				args.put("Reason", "normal");
				break;
			case 1:
				args.put("Reason", "CouldNotConnecttoGoogle");
				break;
			case 2:
				args.put("Reason", "IncorrectPassword");
				break;
			case 3:
				args.put("Reason", "missing name");
				break;
			case 4:
				args.put("Reason", "missing password");
				break;
			case 5:
				args.put("Reason", "gvoice login fail");
				break;
			case 6:
				args.put("Reason", "malformed user");
				break;
			case 7:
				args.put("Reason", "account disabled");
				break;
			case 9:
				args.put("Reason", "invalid second factor");
				break;
			case 10:
				args.put("Reason", "NoInternet Connection");
				break;
			case 11:
				args.put("Reason", "IncorrectAccessToken");
				reportLoginFailure(117);
			default:
				break;
		}
		// From is "Login" only when arriving from provisioning; a missing or different
		// previous_function counts as "Bind".
		AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
		if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION){
			//from provision activity
			args.put("From", "Login");
		}else{
			args.put("From", "Bind");

		}
		Analytics.logEvent("Login_GoogleLogIn_Failed", args);
	}

	private void initViews() {
		continueButton = (Button) findViewById(R.id.bt_continue);
		continueButton.setOnClickListener(this);
		noPhoneNumberView = (TextView) findViewById(R.id.no_phone_number);
		noPhoneNumberView.setVisibility(View.INVISIBLE);
		noPhoneNumberView.setOnClickListener(this);
		// The button wording depends on Play Services because onClick routes to manual Gmail
		// provisioning when they are unavailable.
		continueButton.setText(isPlayServicesAvailable() ? getResources().getString(R.string.prov_welcome_continue2) : getResources().getString(R.string.prov_welcome_continue1));
		// The manual-number link appears only in the SIM-number package and only when onCreate
		// could not get a valid SIM number.
		if (TextUtils.isEmpty(simPhoneNumber) && this.getPackageName().equals("com.belrino.moplusapp")) {
			Logger.log("simCardPhoneNumber is empty");
			noPhoneNumberView.setVisibility(View.VISIBLE);
		}

		TextView featureDesc1View = (TextView) findViewById(R.id.feature_desc1);
		TextView featureDesc2View = (TextView) findViewById(R.id.feature_desc2);
		TextView featureDesc3View = (TextView) findViewById(R.id.feature_desc3);
		featureDesc1View.setText(R.string.prov_welcome_freetext_feature_desc1);
		featureDesc1View.setVisibility(View.VISIBLE);
		featureDesc2View.setText(R.string.prov_welcome_freetext_feature_desc2);
		featureDesc2View.setVisibility(View.VISIBLE);
		if (this.getPackageName().equals("com.belrino.moplusapp")) {
			featureDesc3View.setText(R.string.prov_welcome_freetext_feature_desc3);
			featureDesc3View.setVisibility(View.VISIBLE);
		}else{
			featureDesc3View.setVisibility(View.INVISIBLE);
			((ImageView) findViewById(R.id.dot3)).setVisibility(View.INVISIBLE);
			progressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
		}

	}

	/**
	 * Starts manual Gmail provisioning marked as coming from provisioning and this activity, then
	 * closes this screen.
	 */
	private void onNoPhoneNumberClicked2() {
		Logger.log("onNoPhoneNumberClicked()");
		Intent intent = new Intent(this, GmailProvisionActivity.class);
		intent.putExtra("previous_function", AppConfig.PreviousFunction.PROVISION);
		intent.putExtra("previous_activity", WelcomeActivity.class.getSimpleName());
		startActivity(intent);
		finish();
	}

	private void onBtContinueClick2() {
		Logger.log("onBtContinueClick()");
		HashMap<String, String> args = new HashMap<String, String>();
		// An empty number covers both a SIM that is not ready and a number that failed parsing or
		// validation in onCreate.
		if (TextUtils.isEmpty(simPhoneNumber)) {
			args.put("Type", "LoginWithNumber");
			Intent intent = new Intent(this, TelProvisionActivity.class);
			intent.putExtra("previous_function", AppConfig.PreviousFunction.PROVISION);
			startActivity(intent);
			finish();
		} else {
			args.put("Type", "Continue");
			continueButton.setClickable(false );
			showSetupProgress();
			showErrorDialog(R.string.progress_setup_account);
			accountService.addListener(this);
			// This activity listens for the provisioning result; onAccountUpdated removes the
			// listener when the result arrives.
			accountService.provisionAccount(Account.AccountType.TEL, simPhoneNumber, true);
		}
		Analytics.logEvent("Login_LoginWithNumber_Clicked", args);
	}

	private void finishWithProvision() {
		ActivityHelper.startNextActivity(this, AppConfig.PreviousFunction.PROVISION);
		finish();
	}

	private boolean isPlayServicesAvailable() {
		return com.google.android.gms.common.b.a().a(this) == 0;
	}

	private void createGoogleApiClient() {
		// The client is built once and reused. If building throws, it stays null and onClick skips
		// launching sign-in.
		if(googleSignInClient == null) {
			try {
				googleSignInClient = com.google.android.gms.auth.api.signin.a_2.a(this,
						new GoogleSignInOptions.a_2(GoogleSignInOptions.f)
								.a(new Scope(SCOPES.get(0)),
								   new Scope(SCOPES.get(1)),
								   new Scope(SCOPES.get(2)))
								.a(PhoneManager.getInstance().getConfig().getString(Configuration.Key.GOOGLE_CLIENT_ID), true)
								.b()
								.c()
								.d());
				Logger.logWithTag("WelcomeActivity", "createGoogleApiClientSuccessfully");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the code-exchange flow from configured token and authorization server URLs, client ID
	 * and client secret, keeping credentials only in memory. It returns null on IOException, which
	 * onActivityResult checks.
	 */
	private com.google.api.client.auth.oauth2.AuthorizationCodeFlow createAuthorizationFlow() {
		com.google.api.client.auth.oauth2.AuthorizationCodeFlow authorizationCodeFlow = null;
		try {
			authorizationCodeFlow = new com.google.api.client.auth.oauth2.AuthorizationCodeFlow.Builder(
					com.google.api.client.auth.oauth2.BearerToken.authorizationHeaderAccessMethod(), new com.google.api.client.http.javanet.NetHttpTransport(),
					com.google.api.client.json.gson.GsonFactory.getDefaultInstance(),
					new com.google.api.client.http.GenericUrl(PhoneManager.getInstance().getConfig().getString(Configuration.Key.GOOGLE_TOKEN_SERVER_URL)),
					new com.google.api.client.auth.oauth2.ClientParametersAuthentication(
							PhoneManager.getInstance().getConfig().getString(Configuration.Key.GOOGLE_CLIENT_ID),
							PhoneManager.getInstance().getConfig().getString(Configuration.Key.GOOGLE_CLIENT_SECRET)),
					PhoneManager.getInstance().getConfig().getString(Configuration.Key.GOOGLE_CLIENT_ID),
					PhoneManager.getInstance().getConfig().getString(Configuration.Key.GOOGLE_AUTHORIZATION_SERVER_URL))
					.setScopes(SCOPES).setDataStoreFactory(new MemoryDataStoreFactory()).build();
			Logger.logWithTag("WelcomeActivity", "AuthorizationCodeFlow: succeed");

		} catch (IOException e) {
			Logger.logWithTag("WelcomeActivity", "AuthorizationCodeFlow: fail");
			e.printStackTrace();
		}
		return authorizationCodeFlow;
	}

	private void signOutGoogle() {
		if(googleSignInClient!=null){
			googleSignInClient.b();
		}
	}

	/**
	 * Navigation happens only when the app is in the foreground; otherwise the activity just
	 * finishes. Pending invites route to InformActivity before the normal next screen.
	 */
	private void onLoginSuccess2() {
		Logger.log("onLoginSuccess()");
		if (AccountUtils.isAppInForeground(this)){
			if (!inviteManager.getPendingInvites().isEmpty()) {
				Intent intent = new Intent(this, InformActivity.class);
				intent.putExtra("previous_function", AppConfig.PreviousFunction.PROVISION);
				startActivity(intent);
				finish();
			} else {
				ActivityHelper.startNextActivity(this, AppConfig.PreviousFunction.PROVISION);
				finish();
			}
		}else{
			finish();
		}
	}

	@Override
	public void onAccountUpdated(final com.belrino.tiger.api.Account2 account, final AccountService.AccountAction action) {
		super.onAccountUpdated(account, action);
		Logger.log("onAccountUpdate : " + action.name());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				accountService.removeListener(WelcomeActivity.this);
				// The listener is removed first, so each provisioning request is answered once.
				// Only CREATE_SUCCESS proceeds; the SIM-number package may defer via
				// shouldFinishOnResume, while other packages go through the invite check.
				switch (action) {
					case CREATE_SUCCESS:
						if (getPackageName().equals("com.belrino.moplusapp")) {
							if (AccountUtils.isAppInForeground(getApplication())) {
								finishWithProvision();
							} else {
								shouldFinishOnResume = true;
							}
						} else {
							onLoginSuccess2();
						}
						break;
					// Any other action resets the Google client, button, login state and progress
					// so the user can retry.
					default:
						signOutGoogle();
						continueButton.setClickable(true);
						resetLoginState();
						dismissProgress();
						break;
				}
			}
		});
	}

	@Override
	public void onStatusChanged(final CallManager.AccountStatus newStatus, CallManager.AccountStatus oldStatus, final int reason) {
		super.onStatusChanged(newStatus, oldStatus, reason);
		Logger.log("onStatusChanged(), new status = " + newStatus + ", old status=" + oldStatus + ", reason = " + reason);
		// A connected status after the token login triggers GOOGLE provisioning with the accountId
		// captured in onActivityResult. OFFLINE or UNKNOWN is treated as a failed login, and the
		// UI work is posted to the main thread.
		if (newStatus.isConnected()) {
			accountService.addListener(this);
			accountService.provisionAccount(Account.AccountType.GOOGLE, accountId, true);
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("Result", "Success");
			Analytics.logEvent("Login_Welcome_OAuth", args);
		} else if (CallManager.AccountStatus.OFFLINE == newStatus || CallManager.AccountStatus.UNKNOWN == newStatus) {
			signOutGoogle();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onLoginFailed2(reason);
				}
			});
		}
	}

	//create short cut
	public void createShortcut() {
		// The flag is saved before the broadcast, so the shortcut request is sent at most once
		// while this preference survives.
		SharedPreferences sharedPreferences = getSharedPreferences("has_create_shortcut", MODE_PRIVATE);
		final boolean hasCreateShortcut = sharedPreferences.getBoolean("has_create_shortcut", false);
		if (hasCreateShortcut) {
			return;
		}
		sharedPreferences.edit().putBoolean("has_create_shortcut", true).commit();
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// Asks the launcher not to add a second shortcut with the same name and intent.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent shortcutIntent = new Intent(this, MainActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		sendBroadcast(shortcut);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 9003 matches the request code used when onClick starts the sign-in intent.
		if (requestCode == 9003) {
			try {
				GoogleSignInAccount account =
						com.google.android.gms.auth.api.signin.a_2.a(
								data).a(com.google.android.gms.common.api.b.class);
				// The account id is kept in a field because both the token login and the later
				// GOOGLE provisioning need it.
				accountId = account.c();
				com.google.api.client.auth.oauth2.AuthorizationCodeFlow flow = createAuthorizationFlow();
				if (flow == null) {
					signOutGoogle();
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					// The pair carries the value from i(), passed as the authorization code to
					// newTokenRequest, together with the flow built above.
					new TokenFetchTask().execute(new Pair<>(account.i(), flow));
				}
			}
			catch (com.google.android.gms.common.api.b e) {
				// When sign-in fails, the connectivity check decides whether the failure is logged
				// as a network error or as another cause.
				new ConnectivityCheckTask().execute();
				signOutGoogle();
			}
		}
	}

	@Override
	public void onClick(View view) {
		Logger.log("onClick(view)" + view.getId() + view.getContentDescription());
		switch (view.getId()) {
		case R.id.bt_continue:
			if (this.getPackageName().equals("com.belrino.moplusapp")) {
				onBtContinueClick2();
			} else {
				// Without Play Services, Google sign-in cannot run, so this path falls back to
				// manual Gmail provisioning.
				if (!isPlayServicesAvailable()) {
					onNoPhoneNumberClicked2();
					Analytics.logPlainEvent("Login_NoPhoneNumber_Clicked");
				} else if (progressBar.getVisibility() != View.VISIBLE) {
					// The listener is registered before sign-in starts, so onStatusChanged
					// receives the result of the later token login.
					callManager.registerListener(CallManager.AccountType.XMPP_PHONE, this);
					progressBar.setVisibility(View.VISIBLE);
					createGoogleApiClient();
					if(googleSignInClient!=null){
						Intent intent = googleSignInClient.a();
						startActivityForResult(intent, 9003);
						Analytics.logPlainEvent("Login_Welcome_LoginButton_Clicked");
					}
				}
			}
			break;
		case R.id.no_phone_number: {
			onNoPhoneNumberClicked2();
			Analytics.logPlainEvent("Login_NoPhoneNumber_Clicked");
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.info("onCreate()");

		// Opening the welcome screen marks the app as not logged in.
		AppConfig.isLoggedIn = false;

		setContentView(R.layout.activity_prov_welcome);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		//SIM_STATE_READY = 0x00000005;
		if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
			simPhoneNumber = tm.getLine1Number();
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneNumberUtils = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
			try {
				com.google.i18n.phonenumbers.Phonenumber.PhoneNumber proto = phoneNumberUtils.parse(simPhoneNumber
						, tm.getSimCountryIso().toUpperCase(Locale.ENGLISH));
				if (phoneNumberUtils.isValidNumber(proto)) {
					simPhoneNumber = phoneNumberUtils.format(proto, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
				} else {
					simPhoneNumber = null;
				}
			} catch (Exception e) {
				simPhoneNumber = null;
			}
		}
		initViews();
		createShortcut();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.logPlainEvent("Login_Welcome_Viewed");

		// Completes a success that arrived while the app was in the background.
		if (shouldFinishOnResume) {
			finishWithProvision();
		}
	}

	/**
	 * The network exchange runs in doInBackground, and onPostExecute updates views on the UI
	 * thread. An IOException yields a null response, which is treated as a token failure.
	 */
	private class TokenFetchTask extends AsyncTask<Pair<String, com.google.api.client.auth.oauth2.AuthorizationCodeFlow>, Void, TokenResponse> {
		@Override
		protected TokenResponse doInBackground(final Pair<String, com.google.api.client.auth.oauth2.AuthorizationCodeFlow>... entry) {
			TokenResponse tokenResponse = null;
			try {
				tokenResponse = entry[0].second.newTokenRequest(entry[0].first).setScopes(SCOPES)
						.setRedirectUri(PhoneManager.getInstance().getConfig().getString(Configuration.Key.GOOGLE_REDIRECT_URI)).execute();
			} catch (IOException e) {
				Logger.logWithTag("WelcomeActivity", e.getMessage());
				e.printStackTrace();
			}
			return tokenResponse;
		}

		@Override
		protected void onPostExecute(TokenResponse tokenResponse) {
			// With tokens, CallManager logs in and the button is locked until onStatusChanged
			// reports the outcome. Without them, the button is restored and the failure is logged.
			if (tokenResponse != null) {
				callManager.loginWithGoogleToken(accountId,
							  tokenResponse.getAccessToken(),
							  tokenResponse.getRefreshToken());
				continueButton.setText(getResources().getString(R.string.prov_welcome_continue3));
				continueButton.setClickable(false);
				showSetupProgress();
			} else {
				continueButton.setText(getResources().getString(R.string.prov_welcome_continue2));
				progressBar.setVisibility(View.INVISIBLE);
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("Result", "failed");
				args.put("Reason", "GetTokenFail");
				Analytics.logEvent("Login_Welcome_OAuth", args);
			}
		}
	}

	/**
	 * Tests general connectivity by expecting an HTTP 204 reply with an empty body. Any other
	 * reply or an IOException counts as no network.
	 */
	private class ConnectivityCheckTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				URL url = new URL("http://clients3.google.com/generate_204");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("User-Agent", "Test");
				urlConnection.setRequestProperty("Connection", "close");
				// Five-second connect and read timeouts bound how long the failed sign-in waits
				// for its classification.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				urlConnection.connect();
				return urlConnection.getResponseCode() == 204 && urlConnection.getContentLength() == 0;
			} catch (IOException e) {
				Logger.logWithTag("WelcomeActivity",e.getMessage());
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isNetWorkAvailable) {
			// No network reports login failure code 109 and logs "NetworkError"; otherwise the
			// failure is logged as "Others".
			progressBar.setVisibility(View.INVISIBLE);
			if (!isNetWorkAvailable) {
				reportLoginFailure(109);
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("Result", "failed");
				args.put("Reason", "NetworkError");
				Analytics.logEvent("Login_Welcome_OAuth", args);
			} else {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("Result", "failed");
				args.put("Reason", "Others");
				Analytics.logEvent("Login_Welcome_OAuth", args);
			}
		}
	}

}
