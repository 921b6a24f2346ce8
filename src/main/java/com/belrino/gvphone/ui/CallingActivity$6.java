/*
 * Hangs up the call to the activity's phone number through the call record manager.
 */
package com.belrino.gvphone.ui;

class CallingActivity$6 implements Runnable {
	final CallingActivity activity;

	CallingActivity$6(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
	}

	public void run() {
        activity.callRecordManager.hangupCall(activity.phoneNumber);
	}
}
