/*
 * Timer task that ends the call when it fires. For an outgoing call it plays the busy tone first,
 * while incoming calls skip the tone.
 */
package com.belrino.gvphone.ui;

import com.belrino.gvphone.callstaff.CallDirection;
import com.belrino.gvphone.callstaff.CallLauncher;

import java.util.TimerTask;

class CallingActivity$9 extends TimerTask
{
	final CallingActivity activity;

	CallingActivity$9(CallingActivity paramCallingActivity)
	{

		activity = paramCallingActivity;
	}

	public void run() 
	{
	    if(CallLauncher.current.getDirection() == CallDirection.DialOut)
          activity.audioManager.playBusyTone(activity.getApplicationContext());
	    
	    activity.endCall();
	}
}
