/*
 * Accepts the call from the activity's phone number through the call record manager.
 */
package com.belrino.gvphone.ui;

class CallingActivity$12 implements Runnable {
	final CallingActivity activity;

	CallingActivity$12(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
	}

	public void run() {
        activity.callRecordManager.acceptCall(activity.phoneNumber);
	}
}
