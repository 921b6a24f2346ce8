/*
 * Listens for telephony call-state changes during an app call and turns them into audio routing
 * changes on the owning CallingActivity. It logs a short label when debugging. describeState keeps
 * lastState across callbacks and acts only on a change to idle or ringing; off-hook is ignored.
 */
package com.belrino.gvphone.ui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tormerio.chatlib.Data;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.callstaff.AudioEvent;
import com.belrino.gvphone.common.TaskExecutor;

public class CallStateListener extends PhoneStateListener {
	/**
	 * Starts as idle, so an initial idle report is treated as a repeat and skipped.
	 */
	private int lastState;
	final CallingActivity activity;
	{
		lastState = TelephonyManager.CALL_STATE_IDLE;
	}

	public CallStateListener(CallingActivity activity) {
		this.activity = activity;
	}

	private String describeState(int state) {
		String ret;
		// Off-hook and a repeat of the last handled state are skipped;
		// ringing is handled as the start of a phone call
		if (state != TelephonyManager.CALL_STATE_OFFHOOK && state != lastState) {
			// Off-hook never reaches here, so lastState keeps its prior value through a call. For
			// example, ringing, off-hook, idle handles ringing and then idle.
			lastState = state;
			switch (lastState) {
			case TelephonyManager.CALL_STATE_IDLE:
				activity.callAudioControl.setWiredHeadsetOn(false);
				// Idle always hands the GSM audio event to TaskExecutor rather than handling it
				// inline; ringing does so only while activity.isConnected is true.
				TaskExecutor.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						activity.audioManager.handleEvent(AudioEvent.GSM);
					}
				});
				ret = "Idle";
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				activity.callAudioControl.setWiredHeadsetOn(true);
				if (activity.isConnected) {
					TaskExecutor.getInstance().execute(new Runnable() {

						@Override
						public void run() {
							activity.audioManager.handleEvent(AudioEvent.GSM);
						}
					});
				}
				ret = "Off hook";
				break;
			default:
				ret = Integer.toString(state);
				break;
			}
		} else {
			ret = state + " quitted.(same or not need)";
		}
		return ret;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		String description = describeState(state);
		if (Data.isDebugging()) {
			HSLog.i("telephony-example", "State changed: " + description);
		}
	}
}
