/*
 * Sends the activity's last pressed key code as a DTMF tone through the shared XMPP session
 * manager instance.
 */
package com.belrino.gvphone.ui;

import com.tellenix.XMPPSessionManager;

class CallingActivity$3 implements Runnable {
	final CallingActivity activity;

	CallingActivity$3(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
	}

	public void run() {
        XMPPSessionManager.instance.sendDTMF(activity.lastKeyCode);
	}
}
