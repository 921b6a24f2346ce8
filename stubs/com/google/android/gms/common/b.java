// Stand-in for Play services' GoogleApiAvailability (obfuscated): services are present.
package com.google.android.gms.common;

import android.content.Context;

public class b {

    private static final b instance = new b();

    public static b a() {
        return instance;
    }

    public int a(Context context) {
        return 0;
    }
}
