package com.belrino.moplusapp;

import android.app.Activity;

/** Leaves a screen. */
public class ActivityExitHelper {

    public static void exit(Activity activity) {
        activity.finish();
    }

    public static void handleBack(Activity activity) { exit(activity); }
}
