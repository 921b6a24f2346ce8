package com.tormerio.app.c;

import com.tormerio.app.framework.AppInfo;

/** The app's version (obfuscated name). */
public class b {

    public static String b() {
        return AppInfo.getInstance().versionName;
    }
}
