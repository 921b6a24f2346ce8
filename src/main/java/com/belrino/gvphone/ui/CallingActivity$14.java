/*
 * Wraps a single HOLD audio event for the activity's audio manager in a Runnable, so the caller
 * decides which thread runs it.
 */
package com.belrino.gvphone.ui;

import com.belrino.gvphone.callstaff.AudioEvent;

class CallingActivity$14 implements Runnable {
	final CallingActivity activity;

	CallingActivity$14(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
	}

	public void run() {
        activity.audioManager.handleAudioEvent(AudioEvent.HOLD);
	}
}
