/*
 * Keeps the screen fully on, waking it when acquired, through one full wake lock. release only
 * clears references; releaseWakeLock must run first, or a held lock cannot be released through
 * this object.
 */
package com.belrino.gvphone.callstaff;

import android.content.Context;
import android.os.PowerManager;

public class ScreenOnManager {

	private Context context;

	private PowerManager powerManager;

	private PowerManager.WakeLock wakeLock;

	public ScreenOnManager(Context context) {
		this.context = context;
		initPowerManager();
	}

	private void initPowerManager() {
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"AlwaysScreenOnManager");
	}

	public void acquireWakeLock() {
		// Loops until held and stops once it is held; releaseWakeLock loops until no reference is
		// held.
		while (null != wakeLock && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		while (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public void release() {
		if (null != powerManager) {
			powerManager = null;
		}
		if (null != wakeLock) {
			wakeLock = null;
		}
	}

}
