// Stand-in for the Acb ads SDK's logger (net.vallara).
package net.vallara.ads.common.utils;

import android.util.Log;

public class AcbLogger {

    public static void w(String message) {
        Log.w("AcbAds", message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
