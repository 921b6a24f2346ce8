/*
 * Receives a push payload as a bundle extra when the activity resumes, logs analytics for it,
 * copies the known fields into mBundle through parserMsg, then branches on the numeric AlertType.
 * Type 0 posts a status-bar notification whose tap opens the action activity. Types 1 and 2 play
 * the default sound and vibrate when the payload asks for it, then start that activity directly
 * with mBundle. The window is set to show over the lock screen and turn the screen on, so it can
 * act while the device is locked. One static MediaPlayer is shared by every instance.
 */
package com.tormerio.session;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.alerts.HSAlert;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;

public class HSPushActivity extends HSActivity {
	/**
	 * Reused for every payload: onResume clears it before parsing, so fields from an earlier push
	 * never carry into the next one.
	 */
	private Bundle mBundle = new Bundle();
	/**
	 * Static, so every instance of this activity shares one player; playDefaultNotificationSound
	 * resets it before each use.
	 */
	private static MediaPlayer mediaPlayer = new MediaPlayer();

	/**
	 * Both branches give the shared alert's icon, so any icon name, including null, yields the
	 * same resource id.
	 */
	private int getIcon(String iconName) {
		int nID = HSAlert.sharedAlert().getIcon();
		if ((iconName) != null && "default".equalsIgnoreCase(iconName)) {
			nID = HSAlert.sharedAlert().getIcon();
		}

		return nID;
	}

	/**
	 * Builds the event label from both type strings, e.g. GCMType "2" and AlertType "1" end it
	 * with _GCMType_2_AlertType_1_Received. Any exception from the analytics calls is printed and
	 * swallowed, so it cannot stop the push from being handled.
	 */
	private void analyticsMsg(String GCMType, String AlertType) {
		try {
			HSAnalytics.sharedAnalytics().logEvent("HSPushAlert_Message_Received");
			HSAnalytics.sharedAnalytics().trackGoogleEvent("iHandyAlerts_Events", "iHandyAlerts_PushAlert_GCMType_"
					+ GCMType + "_AlertType_" + AlertType + "_Received", HSContext.context.getPackageName(), 1L);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Vibrates once for 1000 ms.
	 */
	private void openVibrate(Context context) {      
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000);
    }
	
	/**
	 * Copies from data into budnleData the payload fields that later steps read, turning the icon
	 * name into a resource id and the vibrate text into a boolean. Keys absent from data are
	 * stored as null.
	 */
	private void parserMsg(Context context, Bundle data, Bundle budnleData) {
		budnleData.putInt(HSSessionConstant.IconName, getIcon(data.getString(HSSessionConstant.IconName)));
		budnleData.putString(HSSessionConstant.MsgTitle, data.getString(HSSessionConstant.MsgTitle));
		budnleData.putString(HSSessionConstant.MsgBody, data.getString(HSSessionConstant.MsgBody));

		budnleData.putString(HSSessionConstant.SoundName, data.getString(HSSessionConstant.SoundName));

		final String Vibrate = data.getString(HSSessionConstant.Vibrate);
		// Boolean.valueOf is true only for "true" in any case, so "TRUE" gives true while "1",
		// "yes" or a missing value give false.
		final int vibrate = Vibrate != null ? Boolean.valueOf(Vibrate) ? 1 : 0 : 0;
		budnleData.putBoolean(HSSessionConstant.Vibrate, vibrate == 1 ? true : false);

		String actions = data.getString(HSSessionConstant.Actions);
		budnleData.putString(HSSessionConstant.Actions, actions);
		// Each comma-separated action index pulls its label into the bundle; for "0,2" that is
		// ActionOK and ActionURL. A missing Actions string, a non-number or an index past the
		// enum's end throws and is caught here, keeping the labels copied so far, and the steps
		// after the try still run.
		try {
			String[] arr = actions.split(",");
			for (String s: arr) {
				HSLog.d("iHSSession", "action type is " + s);
				// The number is used as an enum ordinal, so the payload's indices must follow
				// HSPushActionType's declaration order.
				HSPushActionType enumtype = HSPushActionType.values()[Integer.valueOf(s)];

				switch (enumtype) {
				case ActionOK:
					budnleData.putString(HSSessionConstant.ActionOK, data.getString(HSSessionConstant.ActionOK));
					break;
				case ActionCancel:
					budnleData.putString(HSSessionConstant.ActionCancel, data.getString(HSSessionConstant.ActionCancel));
					break;
				case ActionURL:
					budnleData.putString(HSSessionConstant.ActionURL, data.getString(HSSessionConstant.ActionURL));
					break;
				case ActionRate:
					budnleData.putString(HSSessionConstant.ActionRate, data.getString(HSSessionConstant.ActionRate));
					break;
				case ActionNotRate:
					budnleData.putString(HSSessionConstant.ActionNotRate, data.getString(HSSessionConstant.ActionNotRate));
					break;
				case ActionDownload:
					budnleData.putString(HSSessionConstant.ActionDownload, data.getString(HSSessionConstant.ActionDownload));
					break;
				case ActionMailTo:
					budnleData.putString(HSSessionConstant.ActionMailTo, data.getString(HSSessionConstant.ActionMailTo));
					break;
				case ActionOpen:
					budnleData.putString(HSSessionConstant.ActionOpen, data.getString(HSSessionConstant.ActionOpen));
					break;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		budnleData.putString(HSSessionConstant.URL, data.getString(HSSessionConstant.URL));

		budnleData.putString(HSSessionConstant.Market, data.getString(HSSessionConstant.Market));
		budnleData.putString(HSSessionConstant.Package, data.getString(HSSessionConstant.Package));
		budnleData.putString(HSSessionConstant.Activity, data.getString(HSSessionConstant.Activity));
		budnleData.putString(HSSessionConstant.IntentFilter, data.getString(HSSessionConstant.IntentFilter));
		budnleData.putString(HSSessionConstant.Mailto, data.getString(HSSessionConstant.Mailto));
		budnleData.putString(HSSessionConstant.MailSubject, data.getString(HSSessionConstant.MailSubject));
		budnleData.putString(HSSessionConstant.MailBody, data.getString(HSSessionConstant.MailBody));
	}
	
	/**
	 * Plays the user's default notification sound through the shared player, and only when the
	 * notification stream volume is not zero. Any failure, such as an unreadable ringtone URI, is
	 * printed and ignored.
	 */
	private void playDefaultNotificationSound(Context context) {
	      Uri notificationSound = RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION);
	        try {
	        	// the shared player has to be idle again before a new data source is set
	        	mediaPlayer.reset();
	        	mediaPlayer.setDataSource(context, notificationSound);
	        	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
					HSLog.d("ihsgcm", "start play default notification sound");
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mediaPlayer.setLooping(false);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
	        } catch (Exception e) {
				e.printStackTrace();
			}
	    }	

	/**
	 * Builds a status-bar notification from the parsed bundle, turning a null body or title into
	 * an empty string. A sound name of "default" in any case adds the system default sound, any
	 * other value is parsed as a URI, and no sound name leaves the notification silent.
	 */
	private void showNotification(Context context, Bundle data) {

		String msg = data.getString(HSSessionConstant.MsgBody);
		if (msg == null) {
			msg = "";
		}

		NotificationManager ntfMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The icon is the resource id parserMsg stored under IconName, not the name from the
		// payload.
		Notification ntf = new Notification(data.getInt(HSSessionConstant.IconName), msg, System.currentTimeMillis());
		// Auto-cancel removes the notification once the user taps it.
		ntf.flags = ntf.flags | Notification.FLAG_AUTO_CANCEL;

		String soundName = data.getString(HSSessionConstant.SoundName);

		if (soundName != null) {
			if ("default".equalsIgnoreCase(soundName)) {
				ntf.defaults |= Notification.DEFAULT_SOUND;
			} else {
				try {
					ntf.sound = Uri.parse(soundName);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}

		if (data.getBoolean(HSSessionConstant.Vibrate)) {
			ntf.defaults |= Notification.DEFAULT_VIBRATE;
		}

		Intent intent = new Intent();
		// The intent carries no extras; the payload is left in the static mBannerBundle instead,
		// cleared first so no keys from an earlier push remain.
		HSPushActionActivity.mBannerBundle.clear();
		HSPushActionActivity.mBannerBundle.putAll(data);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		HSLog.d("ihsgcmpart", "notification" + ":budnle data is " + HSPushActionActivity.mBannerBundle.toString());
		intent.setClassName(getApplicationContext(), HSSessionConstant.ACTION_PACKAGE_NAME);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		String title = data.getString(HSSessionConstant.MsgTitle);
		if (title == null) {
			title = "";
		}

		ntf.setLatestEventInfo(context, title, msg, contentIntent);
		// A fixed id of 0 means each new push notification replaces the previous one instead of
		// stacking.
		ntfMgr.notify(0, ntf);
	}

	/**
	 * Starts the activity named by ACTION_PACKAGE_NAME with the bundle attached under the package
	 * name followed by Bundle_Tag.
	 */
	private void startActonActivity(Bundle data) {
		Intent intent = new Intent();
		intent.putExtra(getPackageName() + HSSessionConstant.Bundle_Tag, data);
		intent.setClassName(getApplicationContext(), HSSessionConstant.ACTION_PACKAGE_NAME);
		startActivity(intent);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to come before any content is set; with the window flags below, the activity can
		// show over the keyguard and wake the screen when a push arrives.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		mBundle.clear();

		Intent intent = getIntent();
		Bundle data = intent.getBundleExtra(HSSessionConstant.Bundle_Tag);
		// The extra is removed after reading, so a later resume with the same intent does not
		// handle the same push twice.
		intent.removeExtra(HSSessionConstant.Bundle_Tag);

		// Nothing happens unless the payload carries both GCMType and AlertType.
		if (data != null) {
			String GCMType = data.getString("GCMType");

			if (GCMType != null) {
				String AlertType = data.getString("AlertType");

				if (AlertType != null) {
					analyticsMsg(GCMType, AlertType);

					try {
						parserMsg(getApplicationContext(), data, mBundle);
						// AlertType is an ordinal of HSPush_AlertType: "0" is notification, "1"
						// alert and "2" redirect. Any other value throws and is caught below,
						// after analytics has already been logged.
						HSPush_AlertType type = HSPush_AlertType.values()[Integer.valueOf(AlertType)];

						switch (type) {
						case HSPUSH_NOTIFICATION:
							// The flag records whether an in-app alert is the current
							// presentation; only the alert branch sets it true.
							HSSessionConstant.bShowAlerted = false;
							mBundle.putInt(HSSessionConstant.AlertyType, HSPush_AlertType.HSPUSH_NOTIFICATION.ordinal());
							showNotification(getApplicationContext(), mBundle);
							break;
						case HSPUSH_ALERT:
							HSSessionConstant.bShowAlerted = true;
							mBundle.putInt(HSSessionConstant.AlertyType, HSPush_AlertType.HSPUSH_ALERT.ordinal());
							// Only the "default" sound is played here; a custom sound name is
							// passed along in the bundle but not played by this branch.
							String soundName = mBundle.getString(HSSessionConstant.SoundName);
							if (soundName != null) {
								if ("default".equalsIgnoreCase(soundName)) {
									playDefaultNotificationSound(getApplicationContext());
								}
							}
							
							if (mBundle.getBoolean(HSSessionConstant.Vibrate)) {
								openVibrate(getApplicationContext());
							}
							// Alert and redirect differ only in the flag value and in the
							// AlertType stored in the bundle the action activity receives.
							startActonActivity(mBundle);
							break;
						case HSPUSH_REDIRECT:
							HSSessionConstant.bShowAlerted = false;
							mBundle.putInt(HSSessionConstant.AlertyType, HSPush_AlertType.HSPUSH_REDIRECT.ordinal());
							soundName = mBundle.getString(HSSessionConstant.SoundName);
							if (soundName != null) {
								if ("default".equalsIgnoreCase(soundName)) {
									playDefaultNotificationSound(getApplicationContext());
								}
							}
							
							if (mBundle.getBoolean(HSSessionConstant.Vibrate)) {
								openVibrate(getApplicationContext());
							}
							startActonActivity(mBundle);

						}
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the package-prefixed key, the same one startActonActivity uses, from this
		// activity's intent.
		Intent intent = getIntent();
		intent.removeExtra(getPackageName() + HSSessionConstant.Bundle_Tag);
				
	}
}
