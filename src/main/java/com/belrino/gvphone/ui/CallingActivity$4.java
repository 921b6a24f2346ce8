/*
 * Timer task that first refreshes the network quality stats, then posts message 1 so the handler
 * redraws the quality banner from them.
 */
package com.belrino.gvphone.ui;

import java.util.TimerTask;

class CallingActivity$4 extends TimerTask {
	final CallingActivity activity;

	CallingActivity$4(CallingActivity paramCallingActivity) {
		super();
		activity = paramCallingActivity;
	}

	public void run() {
        activity.networkQualityMonitor.updateStats();
        activity.uiHandler.sendEmptyMessage(1);
	}
}
