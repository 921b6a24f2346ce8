package com.belrino.moplusapp.common;

import android.app.Activity;

import com.belrino.moplusapp.ActivityCallback;

/** Knows whether one of MoPlus's screens is in front. */
public class ActivityLifecycleListener implements ActivityCallback {

    /** The SDK option telling it the app reports its screens. */
    public static final int TIGER_OPTION = 1;

    private static int resumed;

    public static boolean isForeground() {
        return resumed > 0;
    }

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    public void onActivityStopped(Activity activity) {
    }
}
