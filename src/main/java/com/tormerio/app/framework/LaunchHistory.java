package com.tormerio.app.framework;

import android.content.Context;
import android.content.SharedPreferences;

/** The version the app was first launched with, kept across upgrades. */
public class LaunchHistory {

    private static LaunchHistory firstLaunch;

    public final String versionName;

    private LaunchHistory(String versionName) {
        this.versionName = versionName;
    }

    static void record(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("launch_history", Context.MODE_PRIVATE);
        if (!prefs.contains("first_version")) {
            prefs.edit().putString("first_version", AppInfo.versionOf(context)).commit();
        }
        firstLaunch = new LaunchHistory(prefs.getString("first_version", ""));
    }

    public static LaunchHistory getFirstLaunch() {
        return firstLaunch;
    }
}
