// Stand-in for Google Analytics for Android v2's tracker: fields, dimensions and events go to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void setCustomDimension(int index, String value) {
		fields.put("&cd" + index, value);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("GoogleAnalytics", trackingId + " " + category + "/" + action + "/" + label + "/" + value + " " + fields);
	}
}
