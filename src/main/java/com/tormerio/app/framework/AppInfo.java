package com.tormerio.app.framework;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    private static AppInfo instance;

    public final String versionName;

    private AppInfo(String versionName) {
        this.versionName = versionName;
    }

    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo(versionOf(b.a()));
        }
        return instance;
    }

    static String versionOf(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
