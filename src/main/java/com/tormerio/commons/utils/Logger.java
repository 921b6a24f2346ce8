package com.tormerio.commons.utils;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tormerio.app.framework.b;

/** The log, under each name its callers use: debug, info (log), verbose and error lines, tagged "MoPlus" unless given a tag. */
public class Logger {

    private static final String TAG = "MoPlus";

    public static boolean isDebugging() {
        return b.a() != null && (b.a().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() { return isDebugging(); }

    public static boolean isDebugEnabled() { return isDebugging(); }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) { debug(TAG, msg); }

    public static void d(String tag, String msg) { debug(tag, msg); }

    public static void debugWithTag(String tag, String msg) { debug(tag, msg); }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String msg) { info(TAG, msg); }

    public static void i(String tag, String msg) { info(tag, msg); }

    public static void log(String msg) { info(TAG, msg); }

    public static void log(String tag, String msg) { info(tag, msg); }

    public static void logWithTag(String tag, String msg) { info(tag, msg); }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void logVerbose(String msg) { verbose(msg); }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg) { error(TAG, msg); }
}
