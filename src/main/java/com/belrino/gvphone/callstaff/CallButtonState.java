/*
 * Tracks the on/off state of the mute, hold, speaker and favorite call buttons and maps each
 * button option to its icon. Toggles and setters change the flags, and getIconRes reads them, so
 * the icon should be fetched again after each change.
 */
package com.belrino.gvphone.callstaff;

import com.belrino.gvphone.R;

public class CallButtonState {

	private boolean mute;

	private boolean hold;

	private boolean speaker;

	private boolean favorite;

	/**
	 * A set flag picks the "_click" drawable, for example mute true gives
	 * monkey_android_calling_mute_click. Contact and Keypad always get one fixed icon. An option
	 * matching no case returns 0, and a null option throws NullPointerException at the switch.
	 */
	public int getIconRes(CallOption option) {
		int resId = 0;
		switch (option) {
		case Mute:
			resId = mute ? R.drawable.monkey_android_calling_mute_click : R.drawable.monkey_android_calling_mute;
			break;
		case Hold:
			resId = hold ? R.drawable.monkey_android_calling_hold_click : R.drawable.monkey_android_calling_hold;
			break;
		case Speaker:
			resId = speaker ? R.drawable.monkey_android_calling_speaker_click : R.drawable.monkey_android_calling_speaker;
			break;
		case Favorite:
			resId = favorite ? R.drawable.monkey_android_calling_favorites_click : R.drawable.monkey_android_calling_favorites;
			break;
		case Contact:
			resId = R.drawable.monkey_android_calling_contacts;
			break;
		case Keypad:
			resId = R.drawable.monkey_android_calling_keypad;
			break;
		}
		return resId;
	}

	public void toggleFavorite() {
		favorite = !favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setSpeaker(boolean speaker) {
		this.speaker = speaker;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void toggleMute() {
		mute = !mute;
	}

	public boolean isMute() {
		return mute;
	}

	public void toggleHold() {
		this.hold = !this.hold;
	}

	public boolean isHold() {
		return hold;
	}

	public void toggleSpeaker() {
		this.speaker = !this.speaker;
	}

	public boolean isSpeaker() {
		return speaker;
	}

}
