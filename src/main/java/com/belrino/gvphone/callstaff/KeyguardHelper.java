/*
 * Wraps a single named keyguard lock so that calling code can disable the lock screen and later
 * re-enable it. release only drops the references; it does not re-enable the keyguard itself.
 * After release, disable and reenable do nothing.
 */
package com.belrino.gvphone.callstaff;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardHelper {

	private Context context;

	private KeyguardManager keyguardManager;

	private KeyguardManager.KeyguardLock keyguardLock;

	public KeyguardHelper(Context context) {
		this.context = context;
		initKeyguard();
	}

	@SuppressWarnings("deprecation")
	private void initKeyguard() {
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("CallingKeyGuardManager");
	}

	public void disableKeyguard() {
		if (null != keyguardLock) {
			keyguardLock.disableKeyguard();
		}
	}

	public void reenableKeyguard() {
		if (null != keyguardLock) {
			keyguardLock.reenableKeyguard();
		}
	}

	public void release() {
		if (null != keyguardManager) {
			keyguardManager = null;
		}
		if (null != keyguardLock) {
			keyguardLock = null;
		}
	}

}
