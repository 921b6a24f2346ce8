/*
 * Shows which calling and messaging features the current account level unlocks, then routes the
 * user on when Next is tapped. onCreate logs a view event, sets the layout, and initViews fills up
 * to three icon-and-text rows according to the GTalk account level read from accountService. The
 * same level also sets the analytics "AccountType" value. Tapping Next logs a click event, and
 * onNextClicked picks the next activity from the "previous_function" intent extra and the accounts
 * loginHelper holds, then finishes this one. The back key is swallowed, so Next is the only way
 * off the screen.
 */
package com.belrino.moplusapp.prov;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.GTalkAccount.AccountLevel;

import java.util.HashMap;

public class CapabilityActivity extends ProvBaseActivity implements View.OnClickListener {

	private TextView voiceFirstGrade;

	private TextView voiceSecondGrade;

	private TextView voiceThirdGrade;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// buildAnalyticsParams always returns a new map, so this view event is logged on every
		// creation, including recreation after a configuration change.
		HashMap<String, String> analyticsParams = buildAnalyticsParams();
		if (analyticsParams != null) {
			Analytics.logEvent("Login_GoogleLogIn_NowYouCan_Viewed", analyticsParams);
		}
		// The layout must be set before initViews, because initViews looks every widget up with
		// findViewById; called earlier, those lookups would return null.
		setContentView(R.layout.activity_prov_capability);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the system never sees it; every other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void initViews() {
		findViewById(R.id.tv_next_welcome).setOnClickListener(this);

		ImageView iv_welcome_logo = (ImageView) findViewById(R.id.iv_welcome_logo);

		voiceFirstGrade = (TextView) findViewById(R.id.voice_first_grade);
		voiceSecondGrade = (TextView) findViewById(R.id.voice_second_grade);
		voiceThirdGrade = (TextView) findViewById(R.id.voice_third_grade);
		ImageView iv_voice_first_grade = (ImageView) findViewById(R.id.iv_voice_first_grade);
		ImageView iv_voice_second_grade = (ImageView) findViewById(R.id.iv_voice_second_grade);
		ImageView iv_voice_third_grade = (ImageView) findViewById(R.id.iv_voice_third_grade);

		// Only the four levels tested below change the views. Any other level leaves the layout's
		// default images and texts in all three rows.
		AccountLevel accountLevel = accountService.getGTalkAccount().getAccountLevel();
		if (accountLevel == AccountLevel.UNKNOWN_LEVEL || accountLevel == AccountLevel.GTALK_CALL_MSG) {
			iv_welcome_logo.setImageResource(R.drawable.monkey_android_welcome_logo_freecall);
			// The first row gets the "wrong" icon, so the first description reads as a feature
			// this level lacks, while the second row is marked as available.
			iv_voice_first_grade.setImageResource(R.drawable.monkey_android_help_wrong);
			voiceFirstGrade.setText(R.string.prov_cability_gtalk_feature_desc1);
			iv_voice_second_grade.setImageResource(R.drawable.monkey_android_help_right);
			voiceSecondGrade.setText(R.string.prov_cability_gtalk_feature_desc2);
			// INVISIBLE rather than GONE keeps the hidden row's space, so the two-row cases have
			// the same height as the three-row case.
			iv_voice_third_grade.setVisibility(View.INVISIBLE);
			voiceThirdGrade.setVisibility(View.INVISIBLE);
		} else if (accountLevel == AccountLevel.GTALK_AND_GVOICE_CALL) {
			iv_welcome_logo.setImageResource(R.drawable.monkey_android_welcome_logo_freecall);
			iv_voice_first_grade.setImageResource(R.drawable.monkey_android_help_right);
			voiceFirstGrade.setText(R.string.prov_cability_freecall_feature_desc1);
			iv_voice_second_grade.setImageResource(R.drawable.monkey_android_help_right);
			voiceSecondGrade.setText(R.string.prov_cability_freecall_feature_desc2);
			iv_voice_third_grade.setVisibility(View.INVISIBLE);
			voiceThirdGrade.setVisibility(View.INVISIBLE);

		} else if (accountLevel == AccountLevel.GTALK_AND_GVOICE_CALL_MSG) {
			// This is the only level that fills all three rows and uses the free-message logo.
			iv_welcome_logo.setImageResource(R.drawable.monkey_android_welcome_logo_freemsg);

			iv_voice_first_grade.setImageResource(R.drawable.monkey_android_help_right);
			voiceFirstGrade.setText(R.string.prov_cability_freetext_feature_desc1);
			iv_voice_second_grade.setImageResource(R.drawable.monkey_android_help_right);
			voiceSecondGrade.setText(R.string.prov_cability_freetext_feature_desc2);
			iv_voice_third_grade.setImageResource(R.drawable.monkey_android_help_right);
			voiceThirdGrade.setText(R.string.prov_cability_freetext_feature_desc3);
		}
	}

	@Override
	public void onClick(View v) {
		Logger.log("onClick()" + v.getId());
		// Only the Next view is given this listener in initViews; clicks with any other id fall
		// through without effect.
		switch (v.getId()) {
		case R.id.tv_next_welcome:
			HashMap<String, String> analyticsParams = buildAnalyticsParams();
			if (analyticsParams != null) {
				Analytics.logEvent("Login_GoogleLogIn_NowYouCan_Next_Clicked", analyticsParams);
			}
			onNextClicked();
			break;
		}
	}

	private void onNextClicked() {
		Logger.log("onBtNextClicked()");
		// A missing extra yields null, which matches neither PROVISION nor SETTING, so that case
		// goes straight to the final finish() with no new activity.
		AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra(
				"previous_function");
		if (AppConfig.PreviousFunction.PROVISION.equals(previousFunction)
				|| AppConfig.PreviousFunction.SETTING.equals(previousFunction)) {
			AccountLevel accountLevel = accountService.getGTalkAccount().getAccountLevel();
			// For GTALK_AND_GVOICE_CALL_MSG this is true when either the email or the phone
			// account list is non-empty; for any other level, only a non-empty email list counts.
			// Example: no email accounts and one phone account gives true at
			// GTALK_AND_GVOICE_CALL_MSG but false at GTALK_AND_GVOICE_CALL.
			boolean hasPhoneAccount = accountLevel == AccountLevel.GTALK_AND_GVOICE_CALL_MSG ? !(loginHelper
					.getEmailAccounts().isEmpty() && loginHelper.getPhoneAccounts().isEmpty()) : !loginHelper
					.getEmailAccounts().isEmpty();
			if (hasPhoneAccount) {
				Intent in = new Intent(this, InformActivity.class);
				in.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
				startActivity(in);
				this.finish();
			} else if ("com.belrino.moplusapp".equals(getPackageName()) && accountService.getAccount() != null
					&& !accountService.getAccount().hasType(Account2.AccountType.TEL)
					&& accountLevel == AccountLevel.GTALK_AND_GVOICE_CALL_MSG) {
				// Reached only when hasPhoneAccount is false, the app runs under the package name
				// checked above, an account exists without a TEL type, and the level is
				// GTALK_AND_GVOICE_CALL_MSG. The user is then asked to confirm a phone number.
				Intent intent = new Intent(this, ConfirmNumberActivity.class);
				intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
				startActivity(intent);
				this.finish();
			} else {
				// Any other case lets ActivityHelper choose the next screen from the same
				// previous_function value.
				ActivityHelper.startNextActivity(this, (AppConfig.PreviousFunction) getIntent().getSerializableExtra(
						"previous_function"));
				this.finish();
			}
		} else {
			this.finish();
		}
	}

	/**
	 * "From" is "Login" only for PROVISION; every other value, including a missing extra, reports
	 * "Bind". "AccountType" is left out of the map when the level matches none of the four
	 * branches.
	 */
	private HashMap<String, String> buildAnalyticsParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra(
				"previous_function");
		if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
			params.put("From", "Login");
		} else {
			params.put("From", "Bind");
		}

		AccountLevel accountLevel = accountService.getGTalkAccount().getAccountLevel();
		if (accountLevel == AccountLevel.UNKNOWN_LEVEL || accountLevel == AccountLevel.GTALK_CALL_MSG) {
			params.put("AccountType", "GTalk");

		} else if (accountLevel == AccountLevel.GTALK_AND_GVOICE_CALL) {
			params.put("AccountType", "FreeCall");

		} else if (accountLevel == AccountLevel.GTALK_AND_GVOICE_CALL_MSG) {
			params.put("AccountType", "FreeText");
		}

		return params;
	}
}
