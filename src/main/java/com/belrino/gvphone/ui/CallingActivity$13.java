/*
 * Wraps a single MUTE audio event for the activity's audio manager in a Runnable, so the caller
 * decides which thread runs it.
 */
package com.belrino.gvphone.ui;

import com.belrino.gvphone.callstaff.AudioEvent;

class CallingActivity$13 implements Runnable {
	final CallingActivity activity;

	CallingActivity$13(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
	}

	public void run() {
        activity.audioManager.handleAudioEvent(AudioEvent.MUTE);
	}
}
