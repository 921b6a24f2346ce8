package org.fenvavia.ngn.utils;

import android.util.Log;

import com.tormerio.util.HSLog;

public class MediaDebug {
	public static void Log(String msg) {
		if (HSLog.isDebugging())
			Log.d("media", String.valueOf(msg));
	}
}
