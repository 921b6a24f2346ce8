/*
 * Lets the user confirm a phone number and bind it as a TEL account. onCreate reads the SIM line
 * number, and only if libphonenumber judges it valid does it add one preselected row whose tag
 * holds the number. OK registers this activity as an account listener and calls bindAccount with
 * selectedNumber. onAccountUpdated then removes the listener and either moves on, deferring to
 * onResume when AppUtils.isReady is false, or offers a retry when the number belongs to another
 * account. Every exit checks or forwards the "previous_function" extra, and the back key is
 * swallowed.
 */
package com.belrino.moplusapp.prov;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AppUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ConfirmNumberActivity extends ProvBaseActivity implements View.OnClickListener {
	/**
	 * Stays null when no valid SIM number was found; OK ignores clicks while it is null. Otherwise
	 * it holds the tag of the row chosen last.
	 */
	private String selectedNumber;

	/**
	 * Maps each number row to its checkmark, so a click on one row can show its own mark and hide
	 * all the others.
	 */
	private HashMap<View, ImageView> checkmarkViews = new HashMap<View, ImageView>();

	/**
	 * Holds the retry prompt, so that a newer prompt replaces a showing one and onDestroy can
	 * dismiss it.
	 */
	private Dialog confirmDialog;

	/**
	 * getSimNumber writes this as a side effect, and onCreate reads it right after that call, so
	 * the two must stay in that order.
	 */
	private boolean isValidNumber = false;

	// set when binding succeeded but the next page is opened on resume
	private boolean finishOnResume;

	/**
	 * Parses the line number using the SIM country as the default region. A valid result comes
	 * back in E.164 form; for example, a ten-digit national number on a SIM with country "us"
	 * becomes "+1" followed by those ten digits. An invalid or unparsable number is returned raw.
	 * On a parse exception isValidNumber keeps its earlier value, which is false on the first
	 * call.
	 */
	private String getSimNumber() {
		TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		try {
			Phonenumber.PhoneNumber parsedNumber = PhoneNumberUtil.getInstance().parse(mPhoneNumber,
					tMgr.getSimCountryIso().toUpperCase(Locale.ENGLISH));
			isValidNumber = PhoneNumberUtil.getInstance().isValidNumber(parsedNumber);
			if (isValidNumber) {
				mPhoneNumber = PhoneNumberUtil.getInstance().format(parsedNumber,
						PhoneNumberUtil.PhoneNumberFormat.E164);
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		return mPhoneNumber;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra(
				"previous_function");
		Logger.log(previousFunction == null ? "null" : previousFunction.toString());
		HashMap<String, String> params = new HashMap<String, String>();
		if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
			params.put("From", "Login");
		} else {
			params.put("From", "Bind");
		}
		Analytics.logEvent("ConfirmNumber_Page_Viewed", params);

		setContentView(R.layout.activity_prov_confirm_number);
		LinearLayout confirmNumberContainer = (LinearLayout) findViewById(R.id.confirm_number_container);
		LayoutInflater inflater = LayoutInflater.from(this);

		String simNumber = getSimNumber();
		// When the SIM number is not valid, no row is added and selectedNumber stays null. The
		// user can then only defer the step or, where it is offered, type another number.
		if (isValidNumber) {
			View confirmNumberView = inflater.inflate(R.layout.item_confirm_number, null);
			confirmNumberContainer.addView(confirmNumberView);

			confirmNumberView.setOnClickListener(this);
			// The tag carries the formatted number; the row click handler reads it back into
			// selectedNumber.
			confirmNumberView.setTag(simNumber);

			ImageView checkmarkView = (ImageView) confirmNumberView.findViewById(R.id.confirm_checkmark);
			((TextView) confirmNumberView.findViewById(R.id.confirm_number)).setText(NumberUtils.formatForDisplay(simNumber));
			((TextView) confirmNumberView.findViewById(R.id.confirm_number_item_type))
					.setText(R.string.label_confirm_number_sim);
			checkmarkViews.put(confirmNumberView, checkmarkView);
			selectedNumber = simNumber;
			// The single SIM row starts out selected, so OK works without a tap on the row first.
			checkmarkView.setVisibility(View.VISIBLE);
		}

		((Button) findViewById(R.id.prov_confirm_number_ok)).setOnClickListener(this);
		((TextView) findViewById(R.id.do_it_later)).setOnClickListener(this);
		TextView anotherNumber = (TextView) findViewById(R.id.input_another_number);
		// During PROVISION the option to type another number is hidden. Elsewhere it is shown
		// unless the caller passed "input_another_number" as false; the default is true.
		if (AppConfig.PreviousFunction.PROVISION.equals(getIntent().getSerializableExtra("previous_function"))) {
			anotherNumber.setVisibility(View.INVISIBLE);
		} else {
			boolean canInputOtherNumber = getIntent().getBooleanExtra("input_another_number", true);
			if (canInputOtherNumber) {
				anotherNumber.setVisibility(View.VISIBLE);
				anotherNumber.setOnClickListener(this);
			} else {
				anotherNumber.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Logger.log("onClick()" + v.getId() + v.getContentDescription());
		int id = v.getId();
		switch (id) {
			case R.id.do_it_later:
				// PROVISION moves on to the next setup step and UPGRADE simply closes. Any other
				// value, including a missing extra, opens settings and forwards the extra.
				if (AppConfig.PreviousFunction.PROVISION.equals(getIntent().getSerializableExtra("previous_function"))) {
					ActivityHelper.startNextActivity(this, (AppConfig.PreviousFunction) getIntent().getSerializableExtra(
							"previous_function"));
					this.finish();
				} else if (AppConfig.PreviousFunction.UPGRADE.equals(getIntent().getSerializableExtra("previous_function"))) {
					this.finish();
				} else {
					Intent intent = new Intent(this, SettingActivity.class);
					intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
					startActivity(intent);
					this.finish();
				}
				break;
			case R.id.prov_confirm_number_ok:
				if (selectedNumber == null) {
					break;
				}
				// Back is disabled and progress shown until onAccountUpdated reverses both. The
				// listener is added before bindAccount so its result is not missed.
				disableBack();
				showProgressMessage(R.string.progress_setup_account);
				accountService.addListener(this);
				accountService.bindAccount(Account2.AccountType.TEL, selectedNumber, true, false);

				AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra(
						"previous_function");
				HashMap<String, String> params = new HashMap<String, String>();
				if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
					params.put("From", "Login");
				} else {
					params.put("From", "Bind");
				}
				Analytics.logEvent("ConfirmNumber_Page_OK_Clicked", params);
				break;
			case R.id.input_another_number:
				Intent intentOther = new Intent(this, TelProvisionActivity.class);
				intentOther.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
				// Tells TelProvisionActivity that it was opened from this screen.
				intentOther.putExtra("previous_activity", this.getClass().getSimpleName());
				startActivity(intentOther);
				this.finish();
				break;
			case R.id.item_confirm_number:
				// Single selection: only the clicked row's checkmark stays visible, and
				// selectedNumber follows that row's tag.
				for (Map.Entry<View, ImageView> iterable_element : checkmarkViews.entrySet()) {
					if (iterable_element.getKey() != v) {
						iterable_element.getValue().setVisibility(View.INVISIBLE);
					} else {
						iterable_element.getValue().setVisibility(View.VISIBLE);

						selectedNumber = (String) v.getTag();
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onAccountUpdated(Account2 account, final AccountService.AccountAction action) {
		super.onAccountUpdated(account, action);
		Logger.log("onAccountUpdate : " + action.name());
		// Dialogs and progress views must be touched on the main thread, so the result is handled
		// in a Runnable posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				// The listener is removed on every action, including those that fall to default,
				// so a later bind has to register it again, as the retry button does.
				accountService.removeListener(ConfirmNumberActivity.this);
				enableBack();
				dismissProgress();
				switch (action) {
					case BIND_SUCCESS:
						if ((AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function") == AppConfig.PreviousFunction.UPGRADE) {
							ConfirmNumberActivity.this.finish();
						} else {
							// When AppUtils.isReady is false, finishOnResume is set instead, and
							// onResume performs the same navigation.
							if (AppUtils.isReady(getApplicationContext())) {
								goToNextPage();
							} else {
								finishOnResume = true;
							}
						}
						break;
					case BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT:
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConfirmNumberActivity.this);
						alertDialog.setMessage(R.string.warning_text_when_bind_exist_number);
						alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								disableBack();
								showProgressMessage(R.string.progress_setup_account);
								accountService.addListener(ConfirmNumberActivity.this);
								// Retries the same selectedNumber; the only difference from the
								// first attempt is that the last argument is true.
								accountService.bindAccount(Account2.AccountType.TEL, selectedNumber, true, true);
								ProgressDialogs.onRetryConfirmed();
							}
						});
						alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						// Dismisses any prompt still showing, so only one retry dialog is on
						// screen and confirmDialog always refers to it.
						if (confirmDialog != null && confirmDialog.isShowing()) {
							confirmDialog.dismiss();
						}
						confirmDialog = alertDialog.create();
						confirmDialog.show();

						ProgressDialogs.onRetryPromptShown();

						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving its activity.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
	}

	private void goToNextPage() {
		ActivityHelper.startNextActivity(this, (AppConfig.PreviousFunction) getIntent().getSerializableExtra(
				"previous_function"));
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Completes a successful bind that happened while AppUtils.isReady was false; goToNextPage
		// finishes the activity, so the flag never needs resetting.
		if (finishOnResume) {
			goToNextPage();
		}
	}
}
