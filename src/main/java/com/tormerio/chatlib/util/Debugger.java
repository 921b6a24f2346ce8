package com.tormerio.chatlib.util;

import android.util.Log;

import com.tormerio.chatlib.Data;

public class Debugger {
	public static void Log(String msg) {
		d("chatlib", msg);
	}

	public static void d(String tag, String msg) {
		if (Data.isDebugging())
			Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
