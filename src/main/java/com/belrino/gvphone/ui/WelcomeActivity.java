/*
 * Shows the post-login congratulation screen, whose rows and tick images depend on
 * GVoiceSettings.selectedPresence, and logs analytics for its viewing and its two buttons.
 * onCreate logs a Viewed event and clears GVoiceSettings.showNotifications before calling
 * super.onCreate. findViews fills the rows and, when an avatar path is given, stamps the account's
 * last SMS date and starts DataUpdateService. GVoiceSettings.retryDelay chooses between the Login
 * and Settings forms of most event names. Either button finishes this screen and goes to
 * MainActivity or GuideActivity; onDestroy undoes the activity registration and the notification
 * flag.
 */
package com.belrino.gvphone.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.service.DataUpdateService;

import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends BaseActivity {
	/**
	 * Static, so it is shared across instances; onCreate sets it to true.
	 */
	public static boolean isActive = false;
	private TextView firstGradeText, secondGradeText, thirdGradeText;
	/**
	 * Only read here: when true, Start skips launching MainActivity and just finishes this screen.
	 */
	public static boolean mainLaunched = false;

	@Override
	protected void findViews() {
		// Registers the activity in the application's activity list; onDestroy removes it, and
		// both steps tolerate a null list.
		if (MyApplication.activities != null) {
			MyApplication.activities.add(this);
		}
		firstGradeText = (TextView) findViewById(R.id.voice_first_grade);
		secondGradeText = (TextView) findViewById(R.id.voice_second_grade);
		thirdGradeText = (TextView) findViewById(R.id.voice_third_grade);

		((Button) findViewById(R.id.bt_starttouse)).setOnClickListener(this);
		ImageView firstGradeImage = (ImageView) findViewById(R.id.iv_voice_first_grade);
		ImageView secondGradeImage = (ImageView) findViewById(R.id.iv_voice_second_grade);
		ImageView thirdGradeImage = (ImageView) findViewById(R.id.iv_voice_third_grade);
		// Looks up the same view as thirdGradeText, so both names refer to one TextView.
		TextView thirdTextview = (TextView) findViewById(R.id.voice_third_grade);

		// Requires the launching intent to carry extras; without them getExtras() returns null and
		// this line throws. A missing avatar entry only skips the block below.
		String avatarPath = getIntent().getExtras().getString("avatar");

		if (avatarPath != null) {
			// Primary and unknown presence show two rows with only the second ticked, and
			// intermediate ticks both. Advanced shows three ticked rows with different tip texts.
			// Any other presence value keeps the layout's own images and texts.
			if (GVoiceSettings.selectedPresence == GVoiceSettings.levelPrimary
					|| GVoiceSettings.selectedPresence == GVoiceSettings.levelUnknown) {
				firstGradeImage.setImageResource(R.drawable.monkey_android_help_wrong);
				secondGradeImage.setImageResource(R.drawable.monkey_android_help_right);
				thirdGradeImage.setImageResource(R.drawable.monkey_android_help_wrong);
				firstGradeText.setText(R.string.tip_item_2);
				secondGradeText.setText(R.string.tip_item_1);
				// The third row is hidden with INVISIBLE, which keeps its space in the layout.
				thirdGradeImage.setVisibility(View.INVISIBLE);
				thirdTextview.setVisibility(View.INVISIBLE);
			} else if (GVoiceSettings.selectedPresence == GVoiceSettings.levelIntermediate) {
				firstGradeImage.setImageResource(R.drawable.monkey_android_help_right);
				secondGradeImage.setImageResource(R.drawable.monkey_android_help_right);
				thirdGradeImage.setImageResource(R.drawable.monkey_android_help_wrong);
				firstGradeText.setText(R.string.tip_item_2);
				secondGradeText.setText(R.string.tip_item_1);
				thirdGradeImage.setVisibility(View.INVISIBLE);
				thirdTextview.setVisibility(View.INVISIBLE);
			} else if (GVoiceSettings.selectedPresence == GVoiceSettings.levelAdvanced) {
				firstGradeImage.setImageResource(R.drawable.monkey_android_help_right);
				secondGradeImage.setImageResource(R.drawable.monkey_android_help_right);
				thirdGradeImage.setImageResource(R.drawable.monkey_android_help_right);
				firstGradeText.setText(R.string.tip_item_22);
				secondGradeText.setText(R.string.tip_item_3);
				thirdGradeText.setText(R.string.tip_item_1);
				thirdGradeImage.setVisibility(View.VISIBLE);
				thirdGradeImage.setVisibility(View.VISIBLE);
				thirdTextview.setVisibility(View.VISIBLE);
			}
			ContentValues values = new ContentValues();
			// Round the current time down to the start of the minute
			long currentTime = System.currentTimeMillis();
			// Example: 125,000 ms gives 125,000 % 60,000 = 5,000, so 120,000 is stored, the start
			// of that minute.
			long theLastMinute = currentTime - currentTime % (1000 * 60);
			values.put("last_received_sms_date", theLastMinute);
			// Updates the gmail_accountInfos row of the account resolved from avatarPath, and only
			// then starts DataUpdateService.
			StatusConstants.dbHelper.update("gmail_accountInfos", values, "account_id="
					+ AccountUtils.getAccountId(avatarPath, 1), null, null);
			Intent startIntent = new Intent(WelcomeActivity.this, DataUpdateService.class);
			startService(startIntent);
		}
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.new_welcome);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Filled in every Start branch but passed to analytics only with the FreeMessage events,
		// which are also the only ones echoed to the debug log.
		Map<String, String> flurryParams = new HashMap<String, String>();
		switch (v.getId()) {

		case R.id.bt_starttouse:
			// A zero retryDelay selects the Login_ event family for most presences and a nonzero
			// one the Settings_ family. The presence level then picks the event and its
			// AccountType value.
			if (GVoiceSettings.retryDelay == 0) {
				if (GVoiceSettings.levelAdvanced == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "FreeMessage");
					HSAnalytics
							.sharedAnalytics()
							.logEvent(
									"Login_CongratulationForFreeMessage_StartUsingButton_Clicked",
									flurryParams);
					HSLog.d("ihsflurry",
							"Login_CongratulationForFreeMessage_StartUsingButton_Clicked = "
									+ flurryParams.toString());
				} else if (GVoiceSettings.levelIntermediate == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "FreeCall");
					HSAnalytics
							.sharedAnalytics()
							.logEvent(
									"Settings_CongratulationForFreeCall_StartUsingButton_Clicked");
				} else if (GVoiceSettings.levelPrimary == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "Gtalk");
					HSAnalytics
							.sharedAnalytics()
							.logEvent(
									"Login_CongratulationForFreeCall_StartUsingButton_Clicked");
				} else {
					flurryParams.put("AccountType", "Unknown");
					HSAnalytics
							.sharedAnalytics()
							.logEvent(
									"Login_CongratulationForFreeCall_StartUsingButton_Clicked");
				}
			} else {
				if (GVoiceSettings.levelAdvanced == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "FreeMessage");
					HSAnalytics
							.sharedAnalytics()
							.logEvent(
									"Settings_CongratulationForFreeMessage_StartUsingButton_Clicked",
									flurryParams);
					HSLog.d("ihsflurry",
							"Settings_CongratulationForFreeMessage_StartUsingButton_Clicked = "
									+ flurryParams.toString());
				} else if (GVoiceSettings.levelIntermediate == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "FreeCall");
					HSAnalytics
							.sharedAnalytics()
							.logEvent(
									"Settings_CongratulationForFreeCall_StartUsingButton_Clicked");
				} else if (GVoiceSettings.levelPrimary == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "Gtalk");
					HSAnalytics
							.sharedAnalytics()
							.logEvent(
									"Settings_CongratulationForFreeCall_StartUsingButton_Clicked");
				} else {
					flurryParams.put("AccountType", "Unknown");
					HSAnalytics
							.sharedAnalytics()
							.logEvent(
									"Settings_CongratulationForFreeCall_StartUsingButton_Clicked");
				}
			}
			// If MainActivity has not been launched yet, it is started for a new user with a fade;
			// this screen finishes either way.
			if (!mainLaunched) {
				Intent i = new Intent(this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.putExtra("isNewUser", true);
				startActivity(i);
				WelcomeActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			this.finish();
			break;
		case R.id.bt_set_get_voice:
			// Only the nonzero retryDelay path logs the setup event; the zero path just fills the
			// map.
			if (GVoiceSettings.retryDelay == 0) {
				if (GVoiceSettings.levelPrimary == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "Gtalk");
				} else if (GVoiceSettings.levelIntermediate == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "FreeCall");
				} else {
					flurryParams.put("AccountType", "Unknown");
				}
			} else {
				if (GVoiceSettings.levelPrimary == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "Gtalk");
				} else if (GVoiceSettings.levelIntermediate == GVoiceSettings.selectedPresence) {
					flurryParams.put("AccountType", "FreeCall");
				} else {
					flurryParams.put("AccountType", "Unknown");
				}
				HSAnalytics
						.sharedAnalytics()
						.logEvent(
								"Settings_CongratulationForFreeCall_FreeMessageSetupButton_Clicked",
								flurryParams);
				HSLog.d("ihsflurry",
						"Settings_CongratulationForFreeCall_FreeMessageSetupButton_Clicked = "
								+ flurryParams.toString());
			}
			// Marks the call state as intermediate before handing over to GuideActivity, whose
			// showcancel extra is the string false, not a boolean.
			GVoiceSettings.callState = GVoiceSettings.levelIntermediate;
			intent = new Intent(WelcomeActivity.this, GuideActivity.class);
			intent.putExtra("showcancel", "false");
			startActivity(intent);
			WelcomeActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			WelcomeActivity.this.finish();

			break;
		default:
			break;
		}

	}

	@Override
	protected void bindListeners() {
		// Only the setup button is wired here; Start is wired in findViews, and both route to
		// onClick.
		findViewById(R.id.bt_set_get_voice).setOnClickListener(this);

	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Viewed events are logged before super.onCreate. Primary and unknown are exclusive of
		// each other, while intermediate and advanced are checked separately, and advanced logs
		// without parameters.
		if (GVoiceSettings.retryDelay == 0) {
			if (GVoiceSettings.levelPrimary == GVoiceSettings.selectedPresence) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("AccountType", "GTalk");
				HSAnalytics.sharedAnalytics()
						.logEvent("Login_CongratulationForFreeCall_Viewed", flurryParams);
				HSLog.d("ihsflurry", "Login_CongratulationForFreeCall_Viewed = " + flurryParams.toString());
			} else if (GVoiceSettings.selectedPresence == GVoiceSettings.levelUnknown) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("AccountType", "Unknown");
				HSAnalytics.sharedAnalytics()
						.logEvent("Login_CongratulationForFreeCall_Viewed", flurryParams);
				HSLog.d("ihsflurry", "Login_CongratulationForFreeCall_Viewed = " + flurryParams.toString());
			}
			if (GVoiceSettings.levelIntermediate == GVoiceSettings.selectedPresence) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("AccountType", "FreeCall");
				HSAnalytics.sharedAnalytics()
						.logEvent("Login_CongratulationForFreeCall_Viewed", flurryParams);
				HSLog.d("ihsflurry", "Login_CongratulationForFreeCall_Viewed = " + flurryParams.toString());
			}
			if (GVoiceSettings.levelAdvanced == GVoiceSettings.selectedPresence) {
				HSAnalytics.sharedAnalytics()
						.logEvent("Login_CongratulationForFreeMessage_Viewed");
			}
		} else {
			if (GVoiceSettings.levelPrimary == GVoiceSettings.selectedPresence) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("AccountType", "GTalk");
				HSAnalytics.sharedAnalytics()
						.logEvent("Settings_CongratulationForFreeCall_Viewed", flurryParams);
				HSLog.d("ihsflurry", "Settings_CongratulationForFreeCall_Viewed = " + flurryParams.toString());
			} else if (GVoiceSettings.selectedPresence == GVoiceSettings.levelUnknown) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("AccountType", "Unknown");
				HSAnalytics.sharedAnalytics()
						.logEvent("Login_CongratulationForFreeCall_Viewed", flurryParams);
				HSLog.d("ihsflurry", "Login_CongratulationForFreeCall_Viewed = " + flurryParams.toString());
			}
			if (GVoiceSettings.levelIntermediate == GVoiceSettings.selectedPresence) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("AccountType", "FreeCall");
				HSAnalytics.sharedAnalytics()
						.logEvent("Settings_CongratulationForFreeCall_Viewed", flurryParams);
				HSLog.d("ihsflurry", "Settings_CongratulationForFreeCall_Viewed = " + flurryParams.toString());
			}
			if (GVoiceSettings.levelAdvanced == GVoiceSettings.selectedPresence) {
				HSAnalytics.sharedAnalytics()
						.logEvent("Settings_CongratulationForFreeMessage_Viewed");
			}
		}
		// Notifications stay off while this screen exists; onDestroy turns them back on after
		// super.onDestroy.
		GVoiceSettings.showNotifications = false;
		isActive = true;
		super.onCreate(savedInstanceState);
		// Registers the shared framework as an observer of the session observable once the base
		// onCreate has run.
		HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Records this screen as the active one in GVoiceSettings before super.onResume, each time
		// it comes to the front.
		GVoiceSettings.pendingIndex = 1;
		GVoiceSettings.activeCall = ActivityName.WelcomeActivity;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (MyApplication.activities != null) {
			MyApplication.activities.remove(this);
		}

		super.onDestroy();
		GVoiceSettings.showNotifications = true;
	}

	@Override
	protected void onRestart() {
		// Screen metrics are recomputed before super.onRestart whenever the activity returns from
		// the stopped state.
		CommonUtils.initScreenMetrics();
		super.onRestart();
	}
}
