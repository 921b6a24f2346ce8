/*
 * Tears down the incoming-call alerts: the ringer is stopped and released first, then the incoming
 * call monitor, each stopped before it is released.
 */
package com.belrino.gvphone.ui;

class CallingActivity$5 implements Runnable {
	final CallingActivity activity;

	CallingActivity$5(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
	}

	public void run() {
        activity.callRingerController.stopRinging();
        activity.callRingerController.release();
        activity.incomingCallMonitor.stopMonitoring();
        activity.incomingCallMonitor.release();
	}
}
