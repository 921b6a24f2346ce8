/*
 * Describes one alert dialog: its title, icon, message, type code, two button labels, and what
 * each button click does in the given activity.
 */
package com.belrino.gvphone.callstaff;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

public class AudioRouteState implements Cloneable {

	private boolean headphoneOn;

	private boolean speakerOn;

	private Context context;

	private boolean microphoneMuted;

	private AudioManager audioManager;

	private boolean shouldVibrate;

	private Vibrator vibrator;

	private boolean wiredHeadsetOn;

	private boolean bluetoothOn;

	/**
	 * The AudioManager is fetched before initHeadset because the vibrate check reads the ringer
	 * mode from it.
	 */
	public AudioRouteState(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		initHeadset();
	}

	private boolean checkVibrateLegacy(Context context) {
		boolean ret = false;
		if (null == audioManager) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		if (null == vibrator) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (null != vibrator) {
			boolean vibrateWhenRinging = Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0) != 0;
			int ringerMode = audioManager.getRingerMode();
			// With vibrate_when_ringing on, any ringer mode except silent vibrates; with it off,
			// only vibrate mode does. Normal mode therefore gives true in the first case and false
			// in the second. If there is no Vibrator service, the result stays false.
			ret = vibrateWhenRinging ? !(ringerMode == AudioManager.RINGER_MODE_SILENT) : (ringerMode == AudioManager.RINGER_MODE_VIBRATE);
		}
		return ret;
	}

	private boolean checkVibrateModern(Context context) {
		if (null == audioManager) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
	}

	private void initHeadset() {
		// A null receiver registers nothing and only returns the last sticky headset-plug Intent,
		// or null if none exists. A state extra of 1 means plugged, and a missing extra reads as
		// 0.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		if (null != intent) {
			headphoneOn = intent.getIntExtra("state", 0) == 1;
		}
		setShouldVibrate(detectVibrate());
	}

	private boolean detectVibrate() {
		// At or above JELLY_BEAN the settings-based check runs; below it the
		// AudioManager.shouldVibrate check runs.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? checkVibrateLegacy(context) : checkVibrateModern(context);
	}

	@Override
	public String toString() {
		// The live speakerphone state is appended after the closing brace, so it can differ from
		// the stored speakerOn flag.
		return "{ " + "isHeadphoneOn=" + isHeadphoneOn() + " " + "isSpeakerOn=" + isSpeakerOn() + " " + "isMicrophoneMute=" + isMicrophoneMuted() + " "
				+ "isShouldVibrate=" + isShouldVibrate() + " }" + audioManager.isSpeakerphoneOn();
	}

	public void setHeadphoneOn(boolean headphoneOn) {
		this.headphoneOn = headphoneOn;
	}

	public boolean isHeadphoneOn() {
		return headphoneOn;
	}

	public void setSpeakerOn(boolean speakerOn) {
		this.speakerOn = speakerOn;
	}

	public boolean isSpeakerOn() {
		return speakerOn;
	}

	public void setMicrophoneMuted(boolean microphoneMutted) {
		this.microphoneMuted = microphoneMutted;
	}

	public boolean isMicrophoneMuted() {
		return microphoneMuted;
	}

	public void setShouldVibrate(boolean shouldVibrate) {
		this.shouldVibrate = shouldVibrate;
	}

	public boolean isShouldVibrate() {
		return shouldVibrate;
	}

	public void setBluetoothOn(boolean bluetoothOn) {
		this.bluetoothOn = bluetoothOn;
	}

	public boolean isBluetoothOn() {
		return bluetoothOn;
	}

	public void setWiredHeadsetOn(boolean wiredHeadsetOn) {
		this.wiredHeadsetOn = wiredHeadsetOn;
	}

	public boolean isWiredHeadsetOn() {
		return wiredHeadsetOn;
	}

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * super.clone copies the flags and shares the Context, AudioManager and Vibrator references.
	 * Because the class implements Cloneable, it does not throw here.
	 */
	public AudioRouteState copy() {
		AudioRouteState copy = null;
		try {
			copy = (AudioRouteState) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return copy;
	}

}
