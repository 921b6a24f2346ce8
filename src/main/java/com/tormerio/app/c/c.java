package com.tormerio.app.c;

import android.content.pm.PackageManager;

import com.tormerio.app.framework.b;

/** Whether Play billing can be used: the Play Store is on the phone (obfuscated name). */
public class c {

    public static boolean c() {
        try {
            b.a().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
