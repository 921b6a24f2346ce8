// Stand-in for Play services' GoogleApiAvailability (obfuscated): services are there when their package is installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class b {

    private static final b instance = new b();

    public static b a() {
        return instance;
    }

    /** 0 when Play services are installed, else 1 (missing). */
    public int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
