/*
 * Timer task for one indicator tick: it only posts message 0 and leaves the rotation and redraw to
 * the handler.
 */
package com.belrino.gvphone.ui;

import java.util.TimerTask;

class CallingActivity$8 extends TimerTask 
{
	final CallingActivity activity;

	CallingActivity$8(CallingActivity paramCallingActivity) {
		super();
		activity = paramCallingActivity;
	}

	public void run() 
	{
	    activity.uiHandler.sendEmptyMessage(0);
	}
}
