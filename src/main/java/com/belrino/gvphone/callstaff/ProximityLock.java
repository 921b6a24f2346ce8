/*
 * Holds a proximity screen-off wake lock, which turns the screen off while the proximity sensor is
 * covered.
 */
package com.belrino.gvphone.callstaff;

import android.content.Context;
import android.os.PowerManager;

public class ProximityLock {

	private Context context;

	private PowerManager powerManager;

	private PowerManager.WakeLock wakeLock;

	public ProximityLock(Context context) {
		this.context = context;
		initWakeLock();
	}

	private void initWakeLock() {
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Belrino_Proximity");
	}

	public void acquire() {
		// The loop stops as soon as the lock is held; release loops until every held reference is
		// dropped.
		while (null != wakeLock && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public void release() {
		while (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	public boolean isScreenOn() {
		return powerManager.isScreenOn();
	}

	/**
	 * Releases the lock before clearing references. After this, isScreenOn throws because
	 * powerManager is null.
	 */
	public void destroy() {
		if (null != wakeLock) {
			release();
			wakeLock = null;
		}
		if (null != powerManager) {
			powerManager = null;
		}
		if (null != context) {
			context = null;
		}
	}

}
