package com.tormerio.app.analytics;

public class AppAnalytics {

    public static void logEvent(String name) {
        Analytics.logEvent(name);
    }
}
