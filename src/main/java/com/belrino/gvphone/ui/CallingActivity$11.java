/*
 * Asks the call record manager to prepare a call to the activity's phone number.
 */
package com.belrino.gvphone.ui;

class CallingActivity$11 implements Runnable {
	final CallingActivity activity;

	CallingActivity$11(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
	}

	public void run() {
        activity.callRecordManager.prepareCall(activity.phoneNumber);
	}
}
