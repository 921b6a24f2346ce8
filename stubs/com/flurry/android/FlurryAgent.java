// Stand-in for the Flurry analytics SDK: events go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static boolean logEnabled;

	public static void onStartSession(Context context, String apiKey) {
		Log.i("Flurry", "session " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("Flurry", "session end");
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogEvents(boolean enabled) {
	}

	public static void logEvent(String event, Map<String, String> params) {
		logEvent(event, params, false);
	}

	public static void logEvent(String event, Map<String, String> params, boolean timed) {
		if (logEnabled)
			Log.i("Flurry", event + (timed ? " (timed) " : " ") + params);
	}

	public static void endTimedEvent(String event) {
		if (logEnabled)
			Log.i("Flurry", event + " ended");
	}
}
