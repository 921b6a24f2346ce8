package com.tormerio.chatlib.util;

import android.os.Build;

public class CompatibilityHelper {
	private static final CompatibilityHelper instance = new CompatibilityHelper();

	public static CompatibilityHelper getInstance() {
		return instance;
	}

	/** Speakerphone switching needs the in-call mode set around it before Honeycomb. */
	public boolean useSetModeToHackSpeaker() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}
}
