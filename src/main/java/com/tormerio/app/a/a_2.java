package com.tormerio.app.a;

import com.tormerio.app.analytics.Analytics;

/** Analytics under its obfuscated name. */
public class a_2 {

    public static void a(String name) {
        Analytics.logEvent(name);
    }
}
