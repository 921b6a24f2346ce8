/*
 * Runs phone-number verification and shows the dialogs used while an account is created or bound,
 * as a base for activities that do this setup. A verify code from AccountService arrives in
 * onVerifyCodeReady and opens confirm dialog 114 or 115. From there the user sends it either by a
 * direct SMS or through the phone's MMS composer. A successful send starts create or bind, and
 * onAccountUpdated turns the outcome into an alert. The canGoBack and started flags decide whether
 * Back is blocked and whether unforced dialogs may appear. Dialog ids are shared by
 * onCreateDialog, both onPrepareDialog overloads and every show call.
 */
package com.belrino.moplusapp.prov;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.prov.MmsChecker.CheckListener;
import com.belrino.moplusapp.prov.MmsChecker.CheckResult;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.ui.BulletinBoardManager;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.Account2.AccountEntry;
import com.belrino.tiger.api.Account2.AccountType;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.AccountService.AccountAction;
import com.belrino.tiger.api.AccountService.AccountUpdateCallback;
import com.belrino.tiger.api.AccountService.AccountSyncResult;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.CallManager.AccountStatus;
import com.belrino.tiger.api.CallManager.PresenceListener;
import com.belrino.tiger.api.CallManager.ServiceType;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.api.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for four things at once: dialog button clicks, the MMS check result, connection status
 * changes, and account updates.
 */
public class ProvBaseActivity extends BaseActivity
		implements DialogInterface.OnClickListener, CheckListener,
		PresenceListener, AccountUpdateCallback {

	/**
	 * All four services are fetched from the TigerManager singleton in onCreate, so they are null
	 * before super.onCreate of a subclass returns.
	 */
	protected CallManager connectionManager;
	protected AccountService accountService;
	protected UserInfo loginHelper;
	protected TigerManager accountManager;

	/**
	 * Number used for create/bind and in the wrong-number dialog; it is never assigned in this
	 * class.
	 */
	protected String phoneNumber;

	/**
	 * True only between onStart and onStop; unforced dialogs are dropped while it is false.
	 */
	protected boolean started;
	protected boolean mmsRequested;
	/**
	 * Read by onKeyDown. While false, the Back key is swallowed.
	 */
	private boolean canGoBack;

	/**
	 * Kept from onCreateDialog(111) so onPrepareDialog can fill in the account name each time the
	 * dialog is shown again.
	 */
	private View gmailDialogView;

	/**
	 * The SMS goes to the phoneNumber parameter (the target address), while create/bind later uses
	 * the phoneNumber field, so the two may differ.
	 */
	private void sendVerifySms(String phoneNumber, final String verifyCode) {
		Logger.debug("phoneNumber:" + phoneNumber);
		String SENT = "SMS_SENT";
		// The send result comes back as a broadcast on the action "SMS_SENT", so the receiver
		// below must be registered before sendTextMessage is called.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				SENT), 0);

		// ---when the SMS has been sent---
		Logger.debugWithTag("SMS Service", "SMS SEND CALLED");

		// Only the last receiver is kept in the field; onDestroy uses it to unregister a send
		// whose result never arrived.
		smsSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.debugWithTag("SMS Service", "RECEIVE CALLED");
				// Each error code undoes the progress dialog and the Back lock that were set
				// before sending; on RESULT_OK neither is undone here.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Logger.debugWithTag("SMS Service ", "SMS SENT");
					Map<String, String> map = new HashMap<String, String>();
					map.put("From",
							TigerManager.getInstance().getAccountService().getAccount() == null ? "Login"
									: "Bind");
					map.put("MsgType", "AutoSMS");
					Analytics.logEvent("Login_UpVerify_MessageSend", map);
					Logger.debug("Login_UpVerify_MessageSend = " + map.toString());

					// The listener is added just before create/bind because onAccountUpdated
					// removes it again after the first update.
					accountService.addListener(ProvBaseActivity.this);
					// With no current account a new TEL account is created; otherwise the number
					// is bound to the existing account.
					if (accountService.getAccount() == null) {
						accountService
								.create(AccountType.TEL,
										ProvBaseActivity.this.phoneNumber,
										AccountService.AccountEntry.UP_SMS,
										verifyCode);
					} else {
						accountService
								.bind(AccountType.TEL,
										ProvBaseActivity.this.phoneNumber,
										AccountService.AccountEntry.UP_SMS,
										verifyCode);
					}
					SharedPreferences sharedPreferences = getSharedPreferences(
							"poll_pref",
							Activity.MODE_PRIVATE);
					// Writes -2 to key_poll_times in poll_pref with a synchronous commit; nothing
					// in this class reads it back.
					sharedPreferences.edit()
							.putInt("key_poll_times",
									-2)
							.commit();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					dismissProgress();
					enableBack();
					Logger.debugWithTag("SMS Service ", "GENERIC FAILURE");
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					dismissProgress();
					enableBack();
					Logger.debugWithTag("SMSService ", "Radio Off");
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					dismissProgress();
					enableBack();
					Logger.debugWithTag("SMSService ", "Null PDU");
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					dismissProgress();
					enableBack();
					Logger.debugWithTag("SMSService ", "NO SERVICE");
					break;
				default:
					dismissProgress();
					enableBack();
					break;
				}
				// The receiver removes itself after one result, so each send gets exactly one
				// callback.
				unregisterReceiver(this);
				smsSentReceiver = null;
			}
		};

		registerReceiver(smsSentReceiver, new IntentFilter(SENT));

		SmsManager sms = SmsManager.getDefault();
		showProgressMessage(R.string.progress_up_verification_hint);
		disableBack();
		sms.sendTextMessage(phoneNumber, null, verifyCode, sentPI, null);
	}

	private void refreshAccountState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BulletinBoardManager.getInstance(getApplicationContext()).refresh();
			}
		});
	}

	/**
	 * The dialog is forced, so it still shows while stopped as long as the activity is not
	 * finishing. The string id travels in the bundle and is applied in onPrepareDialog.
	 */
	protected void showProgressMessage(final int stringId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				b.putInt("progress_message", stringId);
				showDialogWithArgsIfAllowed(100, b, true);
			}
		});
	}

	public void showDialogWithArgs(int id, Bundle b) {
		showDialogWithArgsIfAllowed(id, b, false);
	}

	/**
	 * Shows nothing once finishing has begun. Otherwise it shows only when forced or between
	 * onStart and onStop.
	 */
	public void showDialogWithArgsIfAllowed(int id, Bundle b, boolean force) {
		if (!isFinishing() && (force || started)) {
			showDialog(id, b);
		}
	}

	public void showDialogIfAllowed(int id, boolean force) {
		if (!isFinishing() && (force || started)) {
			showDialog(id);
		}
	}

	@Override
	public void onCheckFinished(CheckResult result) {
		switch (result) {
		case SUCCESS:
			Logger.debug("MMS onCheckFinished(" + result + ")");
			Map<String, String> map = new HashMap<String, String>();
			map.put("From", TigerManager.getInstance().getAccountService().getAccount() == null ? "Login"
					: "Bind");
			map.put("MsgType", "ManualMMS");
			Analytics.logEvent("Login_UpVerify_MessageSend", map);
			Logger.debug("Login_UpVerify_MessageSend = " + map.toString());
			// CLEAR_TOP together with SINGLE_TOP brings an existing instance of this class back to
			// the top through onNewIntent. That intent carries no extras, so onNewIntent keeps the
			// current intent.
			Intent i = new Intent(this, this.getClass());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			accountService.addListener(this);
			if (accountService.getAccount() == null) {
				// The code that was sent is read back from MmsChecker, which was given it in
				// onPrepareDialog(115).
				accountService.create(AccountType.TEL, phoneNumber,
						AccountService.AccountEntry.UP_MMS, MmsChecker.getInstance()
								.getVerifyCode());
			} else {
				accountService.bind(AccountType.TEL, phoneNumber,
						AccountService.AccountEntry.UP_MMS, MmsChecker.getInstance()
								.getVerifyCode());
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences sharedPreferences = getSharedPreferences(
							"poll_pref",
							Activity.MODE_PRIVATE);
					sharedPreferences
							.edit()
							.putInt("key_poll_times",
									-2)
							.commit();
				}
			});

			break;
		// A timeout releases the Back lock and the progress dialog. Any other result is ignored.
		case TIME_OUT:
			Logger.debug("MMS onCheckFinished(" + result + ")");
			enableBack();
			dismissProgress();
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccountUpdated(Account2 account, final AccountAction action) {
		Logger.debug("onAccountUpdate : " + action.name());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removed before handling, so each listener registration receives one update; a
				// later create/bind must add it again.
				accountService.removeListener(ProvBaseActivity.this);
				switch (action) {
				// Failures of the same kind for bind, create, logout and unbind share one dialog
				// id. None of these alerts is forced, so each is dropped while the activity is
				// stopped.
				case SESSION_INVALID:
					restartApp();
					break;
				case BIND_WRONG_NUMBER:
				case CREATE_WRONG_NUMBER:
					showErrorDialog(116);
					break;
				case BIND_NETWORK_ERROR:
				case CREATE_NETWORK_ERROR:
				case LOGOUT_NETWORK_ERROR:
				case UNBIND_NETWORK_ERROR:
					showErrorDialog(102);
					break;
				case BIND_FAILED:
				case CREATE_FAILED:
				case LOGOUT_FAILED:
				case UNBIND_FAIL:
					showErrorDialog(101);
					break;
				case BIND_VERIFICATION_ERROR:
				case CREATE_VERIFICATION_ERROR:
					showErrorDialog(112);
					break;
				case BIND_VERIFICATION_TIMEOUT:
				case BIND_VERIFY_CODE_NOT_RECEIVED:
				case CREATE_VERIFICATION_TIMEOUT:
				case CREATE_VERIFY_CODE_NOT_RECEIVED:
					showErrorDialog(113);
					break;
				case BIND_GOOGLE_ACCOUNT_HAS_MONEY:
					showErrorDialog(110);
					break;
				case BIND_SUCCESS:
				case CREATE_SUCCESS:
					// Reloaded first so that user info reflects the new account before any name is
					// copied.
					loginHelper.reload();
					if (accountService.getAccount() != null
							&& accountService.getBoundAccount() != null) {
						Account2 accountToBind = accountService.getAccount();
						Account2 boundAccount = accountService
								.getBoundAccount();

						// Names the current account only when it has a GOOGLE entry and no name
						// yet. Its first name comes from the bound account, for example "Ann Lee"
						// gives "Ann".
						if (accountToBind.hasType(AccountType.GOOGLE)
								&& TextUtils.isEmpty(accountToBind.getName())) {
							String userName = boundAccount.getName();
							if (!TextUtils.isEmpty(userName)) {
								String firstName = userName.split(" ")[0];
								accountService.getAccount().setName(
										firstName);
							}
							// only a bind refreshes the account state here
							if (AccountAction.BIND_SUCCESS == action) {
								refreshAccountState();
							}
						}
					}
					break;
				case UNBIND_SUCCESS:
					refreshAccountState();
					break;
				case LOGOUT_SUCCESS:
					refreshAccountState();
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onStatusChanged(final AccountStatus newStatus,
			AccountStatus oldStatus, final int reason) {
		Logger.debug("onStatusChanged() newStatus:" + newStatus + ", oldStatus="
				+ oldStatus + ", reason"
														+ reason);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a change to OFFLINE reacts. Reasons 1, 2, 7, 9 and 10 open forced dialogs
				// 108, 105, 103, 104 and 107, and any other reason shows nothing.
				if (AccountStatus.OFFLINE == newStatus) {
					switch (reason) {
					case 1:
						showDialogIfAllowed(108, true);
						break;
					case 2:
						showDialogIfAllowed(105, true);
						break;
					case 7:
						showDialogIfAllowed(103, true);
						break;
					case 9:
						showDialogIfAllowed(104, true);
						break;
					case 10:
						showDialogIfAllowed(107, true);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	@Override
	public void onVerifyCodeFailed(AccountService.AccountEntry type, final AccountSyncResult reason) {
		Logger.debug("onVerifyCodeFailed(" + type + "," + reason + ")");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// FAILED and TOO_OFTEN share the generic alert 101; any other result shows
				// nothing.
				switch (reason) {
				case FAILED:
				case TOO_OFTEN:
					showErrorDialog(101);
					break;
				case NETWORK_ERROR:
					showErrorDialog(102);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onVerifyCodeReady(final AccountService.AccountEntry type, final String verifyCode,
			final String targetAddress) {
		Logger.debug("onVerifyCodeReady(" + type + "," + targetAddress + ")");
		// Needs a non-empty code and target address, and skips the plain SMS entry. UP_MMS opens
		// dialog 115 and every other entry opens 114. The bundle keys are read by onPrepareDialog.
		if (!TextUtils.isEmpty(verifyCode) && !TextUtils.isEmpty(targetAddress)
				&& !type.equals(AccountService.AccountEntry.SMS)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle b = new Bundle();
					b.putString("targetaddr", targetAddress);
					b.putString("verifycode", verifyCode);
					Map<String, String> map = new HashMap<String, String>();
					map.put("From", TigerManager.getInstance().getAccountService().getAccount() == null ? "Login"
							: "Bind");
					if (type == AccountService.AccountEntry.UP_MMS) {
						map.put("Type", "ManualMMS");
						Analytics.logEvent("Login_UpVerify_Viewed", map);
						Logger.debug("Login_UpVerify_Viewed = " + map.toString());
						// Not forced, so a code that arrives while the activity is stopped shows
						// no dialog.
						showDialogWithArgs(115, b);
					} else {
						map.put("Type", "AutoSMS");
						Analytics.logEvent("Login_UpVerify_Viewed", map);
						Logger.debug("Login_UpVerify_Viewed = " + map.toString());
						showDialogWithArgs(114, b);
					}
				}
			});
		}
	}

	@Override
	public void onVerifyTypesUpdated(ArrayList<AccountService.AccountEntry> types) {
		// no need to do anything here
	}

	public void showErrorDialog(int error) {
		showDialogIfAllowed(error, false);
	}

	protected void enableBack() {
		canGoBack = true;
	}

	protected void disableBack() {
		canGoBack = false;
	}

	/**
	 * Shown without a bundle, so the cached dialog keeps whatever message it last had until
	 * dismissProgress removes it.
	 */
	protected void showSetupProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialogIfAllowed(100, true);
			}
		});
	}

	protected void dismissProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// removeDialog drops the cached dialog, so the next show rebuilds it with the
				// default setup message.
				removeDialog(100);
			}
		});
	}

	protected void restartApp() {
		Intent startActivity = getPackageManager()
				.getLaunchIntentForPackage(getPackageName());
		// CLEAR_TOP removes activities above the launcher activity if it is already in the task.
		startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startActivity);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Shared handler for the plain alerts built with this as the button listener; it only
		// dismisses.
		dialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(ProvBaseActivity.class.getSimpleName()
						+ ": should show rate alert? "
						+ AppConfig.showRateAlert);
		super.onCreate(savedInstanceState);
		// Back starts enabled; only disableBack, called when an SMS send begins, turns it off.
		canGoBack = true;
		accountManager = TigerManager.getInstance();
		loginHelper = accountManager.getUserInfo();
		accountService = accountManager.getAccountService();
		connectionManager = accountManager.getCallManager();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Ids 112, 113 and 116 pass a null button listener, which still dismisses the dialog on
		// click.
		switch (id) {
		case 101:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.prov_belrino_service_unavailable)
					.setPositiveButton(android.R.string.ok, this).create();
			break;
		case 106:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.suspiciousactivity)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case 107:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.gmail_no_internet_title)
					.setMessage(R.string.gmail_no_internet)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case 108:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.gmail_service_unavailable_title)
					.setMessage(R.string.gmail_service_unavailable)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case 112:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.prov_verifycode_error_title)
			.setMessage(R.string.prov_sms_verifycode_error_body)
			.setPositiveButton(android.R.string.ok, null).create();
			break;
		case 113:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.prov_verifycode_timeout_body)
			.setPositiveButton(android.R.string.ok, null).create();
			break;
		case 100:
			// the progress dialog gets no cancel listener
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.progress_setup_account));
			progress.setCancelable(false);
			dialog = progress;
			progress.setCanceledOnTouchOutside(false);
			return dialog;
		case 103:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.account_disabled)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case 102:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.prov_network_error_title)
					.setMessage(R.string.prov_network_error_body)
					.setPositiveButton(android.R.string.ok, this).create();
			break;
		case 104:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.InvalidSecondFactor)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case 110:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.prov_google_account_has_money_account)
			.setPositiveButton(android.R.string.ok, this).create();
			break;
		case 105:
			// Title, body and button text all come from remote config keys, not from string
			// resources.
			String bodyMessage = ConfigUtils.getString("Application",
					"AlertContents",
					"LoginGmailAccountFailedAlert", "Body");
			TextView myMsg = new TextView(this);
			myMsg.setText(bodyMessage);
			myMsg.setAutoLinkMask(Linkify.WEB_URLS);
			myMsg.setMovementMethod(LinkMovementMethod.getInstance());
			myMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			myMsg.setLineSpacing(0, 1.5f);
			myMsg.setTextColor(Color.WHITE);
			myMsg.setBackgroundColor(Color.BLACK);
			float density = getResources().getDisplayMetrics().density;
			// Converts 5 dp to pixels, for example density 2.0 gives 10 px of side padding.
			int py = (int) (5 * density);
			myMsg.setPadding(py, 0, py, 0);
			dialog = new AlertDialog.Builder(this)
					.setTitle(
							ConfigUtils.getString("Application",
									"AlertContents",
									"LoginGmailAccountFailedAlert",
									"Title"))
					.setView(myMsg)
					.setPositiveButton(
							ConfigUtils.getString("Application",
									"AlertContents",
									"LoginGmailAccountFailedAlert",
									"Action"), this).create();
			break;
		case 111:
			gmailDialogView = LayoutInflater.from(this).inflate(
					R.layout.dialog_verify_gmail_account, null);
			final EditText input = (EditText) gmailDialogView
					.findViewById(R.id.setting_signature);
			// The button labelled Cancel is the positive one and only dismisses. The button
			// labelled OK is the negative one and starts the connection.
			dialog = new AlertDialog.Builder(this)
					.setView(gmailDialogView)
					.setPositiveButton(R.string.Cancel, this)
					.setNegativeButton(R.string.ok,
							new AlertDialog.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									// ready to establish connection
									connectionManager
											.removeStatusListener(ServiceType.XMPP_PHONE,
													ProvBaseActivity.this);
									connectionManager
											.addStatusListener(ServiceType.XMPP_PHONE,
													ProvBaseActivity.this);
									// Logs in with the first GOOGLE entry of the current account
									// and the text the user typed.
									connectionManager.connect(
											((AccountEntry) accountService.getAccount()
													.getEntries(AccountType.GOOGLE)
													.get(0)).getAccountName(),
											input.getText().toString());
								}
							}).create();
			break;
		case 116:
			dialog = new AlertDialog.Builder(this)
			.setMessage("")
			.setTitle(R.string.prov_alert_verif_wrong_number_title)
			.setPositiveButton(android.R.string.ok, null).create();
			break;
		case 114:
		case 115:
			// Returned bare, before the cancel listener is set. onPrepareDialog inflates its
			// content and button handlers on every show.
			return new Dialog(this,
					com.belrino.gvphone.R.style.UpVerificationConfirmDialog);
		default:
			break;
		}
		if (dialog != null) {
			// Back or touch-cancel on any alert built above reaches the onDialogCancelled hook,
			// which does nothing here.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onDialogCancelled();
				}
			});
		}
		return dialog;
	}

	protected void onDialogCancelled() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending MMS check and detaches every listener this activity may have registered.
		MmsChecker.getInstance().cancel();
		connectionManager.removeStatusListener(ServiceType.XMPP_PHONE, this);
		accountService.removeListener(this);
		// Non-null only when a sent broadcast has not arrived yet; the receiver clears the field
		// after it runs.
		if (smsSentReceiver != null) {
			unregisterReceiver(smsSentReceiver);
		}
	}

	private BroadcastReceiver smsSentReceiver;

	/**
	 * Prevent user from going back during provisioning
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the key, so Back does nothing while provisioning holds the lock.
		if (keyCode == KeyEvent.KEYCODE_BACK && !canGoBack) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents without extras leave getIntent unchanged, so the extras from the original launch
		// are kept.
		if (intent.getExtras() != null) {
			setIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 111:
			// Relies on gmailDialogView set in onCreateDialog(111), which always runs before the
			// first prepare for that id.
			TextView gmailTV = (TextView) gmailDialogView
					.findViewById(R.id.tv_gmail_account);
			Account2 account = accountService
					.getAccount();
			if (account != null && account.hasType(AccountType.GOOGLE)) {
				AccountEntry entry = (AccountEntry) account
						.getEntries(AccountType.GOOGLE)
						.get(0);
				if (entry != null) {
					gmailTV.setText(entry.getAccountName());
				}
			}
			break;
		case 116:
			AlertDialog alertDialog = (AlertDialog) dialog;
			// Filled in at each show so the message uses the current phoneNumber.
			alertDialog.setMessage(getString(R.string.prov_alert_verif_wrong_number_body, phoneNumber));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
		// The framework's default calls the two-argument onPrepareDialog, so ids 111 and 116 are
		// prepared there before this switch runs.
		super.onPrepareDialog(id, dialog, null);
		switch (id) {
		case 100:
			if (args != null) {
				ProgressDialog progress = ((ProgressDialog) dialog);
				// Message from showProgressMessage; with no bundle the dialog keeps its current
				// text.
				progress.setMessage(getString(args.getInt("progress_message")));
			}
			break;
		case 114: {
			// A fresh view is inflated on each show so the click handlers capture this call's args
			// and dialog.
			View v = LayoutInflater.from(this).inflate(R.layout.alert_up_verification_confirm, null);
			dialog.setContentView(v);
			Button button1 = (Button) v.findViewById(R.id.button1);
			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends the code by SMS in the background. Progress and the Back lock start
					// inside sendVerifySms, before the dialog closes.
					sendVerifySms(args.getString("targetaddr"),
							args.getString("verifycode"));
					dialog.dismiss();
				}
			});
			Button button2 = (Button) v.findViewById(R.id.button2);
			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
			break;
			case 115: {
				View v = LayoutInflater.from(this).inflate(R.layout.alert_up_verification_confirm, null);
				dialog.setContentView(v);
				Button button1 = (Button) v.findViewById(R.id.button1);
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts MmsChecker, which later calls onCheckFinished, and then opens the
						// user's messaging app with the code already filled in. If no app can
						// handle the mmsto: intent, the failure is only logged and the dialog
						// still closes.
						mmsRequested = true;
						MmsChecker.getInstance().sendMms(args.getString("targetaddr"),
								args.getString("verifycode"),
								ProvBaseActivity.this,
								ProvBaseActivity.this);
						Uri smsToUri = Uri.parse("mmsto:"
								+ args.getString("targetaddr"));
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								smsToUri);
										/* Send default text message */
						intent.putExtra(
								"sms_body",
								getString(
										R.string.prov_mms_content,
										args.getString("verifycode")));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.error("no sms app is installed on phone");
						}
						dialog.dismiss();
					}
				});
				Button button2 = (Button) v.findViewById(R.id.button2);
				button2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}

}
