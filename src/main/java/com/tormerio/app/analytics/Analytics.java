package com.tormerio.app.analytics;

import com.tormerio.commons.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/** Usage events, written to the log. */
public class Analytics {

    public static void logEvent(String name) {
        logEvent(name, new HashMap<String, String>());
    }

    public static void logEvent(String name, String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        logEvent(name, params);
    }

    public static void logEvent(String name, Map<String, String> params) {
        Logger.info("Analytics", name + " " + params);
    }

    public static void logEventWithParams(String name, Map<String, String> params) { logEvent(name, params); }

    public static void logPlainEvent(String name) {
        logEvent(name);
    }
}
