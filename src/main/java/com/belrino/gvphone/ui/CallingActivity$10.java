/*
 * Dials phoneNumber from localNumber through the call record manager; any exception is printed and
 * the activity is finished, so a failed dial closes the call screen.
 */
package com.belrino.gvphone.ui;

import org.fenvavia.ngn.utils.MediaDebug;

class CallingActivity$10 implements Runnable {
	final CallingActivity activity;

	CallingActivity$10(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
	}

	public void run() {
        try {
            MediaDebug.Log("---dialCall invoked---")
            ;
            activity.callRecordManager.dialCall(activity.phoneNumber, activity.localNumber);
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
	}
}
