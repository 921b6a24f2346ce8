/*
 * Shows the "add friends" screen, offering up to three ways to invite: GTalk, email and SMS.
 * onCreate builds the header and buttons, then sets the SMS button's label and visibility from the
 * account level, configured country lists and the device's telephony support, and logs a view
 * event tagged with the caller. Each button click logs an analytics event and starts
 * InviteActivity with a different contact lookup mode in the "invite_type" extra.
 */
package com.belrino.moplusapp.invite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.contact.ContactListFragment;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.TigerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddFriendActivity extends BaseActivity {

	/**
	 * Assigned in initViews, which must run before updateInviteSmsButtonState2 because that method
	 * dereferences all three.
	 */
	private Button gtalkButton, emailButton, smsButton;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent without extras is ignored, so the extras read in onCreate stay available from
		// getIntent().
		if (intent.getExtras() != null) {
			setIntent(intent);
		}
	}
	
	private void initViews() {
		gtalkButton = (Button) findViewById(R.id.bt_invite_gtalk);
		emailButton = (Button) findViewById(R.id.bt_invite_email);
		smsButton = (Button) findViewById(R.id.bt_invite_sms);

		// The activity itself is the listener; onClick picks the action by view id.
		gtalkButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		smsButton.setOnClickListener(this);
	    
		findViewById(R.id.iv_public_header_back).setOnClickListener(this);
		findViewById(R.id.iv_public_header_status).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
		
		TextView title = (TextView) findViewById(R.id.tv_public_header_title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.contact_addFriends);
	}

	/**
	 * With no GTalk account, the GTalk button is hidden and email and SMS are shown with the
	 * non-free label. The free label is used only when the level is GTALK_AND_GVOICE_CALL_MSG and
	 * the device country code is in either configured list. Otherwise the SMS button shows the
	 * non-free label if the config switch is on and the device has the telephony feature. If not,
	 * it becomes INVISIBLE, which still keeps its layout space. For example, a
	 * GTALK_AND_GVOICE_CALL_MSG account whose country is in neither list falls through to the
	 * telephony check.
	 */
	private void updateInviteSmsButtonState2() {
	    AccountService service = TigerManager.getInstance().getAccountService();
        GTalkAccount account = service.getGTalkAccount();
        // Both labels come from the same config path and differ only in the last key.
        String freeTextText = ConfigUtils.getString("Application", "Invitation", "ViaGoogleVoice", "InvitationButtonTitle", "GoogleVoice");
        String nonFreeText = ConfigUtils.getString("Application", "Invitation", "ViaGoogleVoice", "InvitationButtonTitle", "NonGoogleVoice");
        if (null == account) {
            gtalkButton.setVisibility(View.GONE);
            emailButton.setVisibility(View.VISIBLE);
            smsButton.setVisibility(View.VISIBLE);
            smsButton.setText(nonFreeText);
        } else {
            List<?> freetextCountry = ConfigUtils.getList("Application", "GoogleSupportCountry", "FreeText",
                    "Country");
            List<?> freeCallAndSMSCountry = ConfigUtils.getList("Application", "GoogleSupportCountry", "FreeCall",
                    "CanReceiveSMSCountry");
            String countryCode = ActivityHelper.getCountryCode();
            if (GTalkAccount.AccountLevel.GTALK_AND_GVOICE_CALL_MSG == account.getAccountLevel() &&
               (freetextCountry.contains(countryCode) || freeCallAndSMSCountry.contains(countryCode))) {
                smsButton.setText(freeTextText);
                smsButton.setVisibility(View.VISIBLE);
            } else {
                TelephonyManager tm = (TelephonyManager) this
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM state and device id are read only for this debug log.
                Logger.debug("updateInviteSmsButtonState(), sim card state = " + tm.getSimState() + ", imei = "
                        + tm.getDeviceId());
                boolean canPlaceCall = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                Logger.debug("updateInviteSmsButtonState(), does phone support place call: " + canPlaceCall);
                boolean isInviteSmsVisible = ConfigUtils.getBoolean("Application", "Invitation", "ViaGoogleVoice", "Enable")
                        && canPlaceCall;
                if (isInviteSmsVisible) {
                    smsButton.setVisibility(View.VISIBLE);
                    smsButton.setText(nonFreeText);
                } else {
                    smsButton.setVisibility(View.INVISIBLE);
                }
            }
        }
	}


	@Override
	public void onClick(View v) {
        // Only one branch can match; super.onClick(v) then runs for every click.
        int viewId = v.getId();
		if (viewId == R.id.iv_public_header_back) {
		    Map<String, String> valueMap = new HashMap<String, String>();
            valueMap.put("From", "UI");
            Analytics.logEvent("Invite_InviteMethod_Back_Clicked", valueMap );
			finish();
		}
		else if (viewId == R.id.bt_invite_gtalk) {
			HashMap<String,String> metrics3 = new HashMap<String,String>();
			metrics3.put("Method", "Gtalk");
			Analytics.logEvent("Invite_InviteMethod_Clicked ",metrics3);
			Intent intent = new Intent(this, InviteActivity.class);
			// InviteActivity reads "invite_type" to decide how contacts are looked up: GTalk only,
			// email or GTalk, or phone number.
			intent.putExtra("invite_type",  ContactManager.ContactLookupMode.BY_GTALK);
			startActivity(intent);
		} else if (viewId == R.id.bt_invite_email) {
			HashMap<String,String> metrics3 = new HashMap<String,String>();
			metrics3.put("Method", "Email");
			Analytics.logEvent("Invite_InviteMethod_Clicked ", metrics3);
			Intent intent = new Intent(this, InviteActivity.class);
			intent.putExtra("invite_type", ContactManager.ContactLookupMode.BY_EMAIL_GTALK);
			startActivity(intent);
		} else if (viewId == R.id.bt_invite_sms) {
			String mFreeText = ConfigUtils.getString("Application", "Invitation", "ViaGoogleVoice", "InvitationButtonTitle", "GoogleVoice");
			HashMap<String,String> metrics3 = new HashMap<String,String>();
			// Which label updateInviteSmsButtonState2 set on the button decides whether the click
			// is logged as FreeSMS or SMS.
			if (smsButton.getText().toString().equals(mFreeText)) {
				metrics3.put("Method", "FreeSMS");
			}
			else {
				metrics3.put("Method", "SMS");	
			}
			Analytics.logEvent("Invite_InviteMethod_Clicked ", metrics3);
			Intent intent = new Intent(this, InviteActivity.class);
			intent.putExtra("invite_type",  ContactManager.ContactLookupMode.BY_NUMBER);
			startActivity(intent);
		}
		super.onClick(v);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friend);
		initViews();
		updateInviteSmsButtonState2();
		// Expects the launching intent to carry extras; "father_activity" holds the simple class
		// name of the caller.
		String fatherActivity = getIntent().getExtras().getString("father_activity");
		HashMap<String,String> metric = new HashMap<String,String>();
        // Main, Settings and Contacts are matched by simple class name; a missing or other value
        // is logged as "BigBoard".
        if (fatherActivity != null && MainActivity.class.getSimpleName().equals(fatherActivity)){
        	metric.put("from", "Main");
        } else if (fatherActivity != null && SettingActivity.class.getSimpleName().equals(fatherActivity)) {
        	metric.put("from", "Settings");
        } else if (fatherActivity != null && ContactListFragment.class.getSimpleName().equals(fatherActivity)) {
        	metric.put("from", "Contacts");
        } else {
        	metric.put("from", "BigBoard");
        }
        Analytics.logEvent("Invite_InviteMethod_Viewed ", metric );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // This logs the back event for every key released, whatever the keyCode, before normal
        // handling.
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("From", "Hardware");
        Analytics.logEvent("Invite_InviteMethod_Back_Clicked", valueMap );
		return super.onKeyUp(keyCode, event);
	}
}
