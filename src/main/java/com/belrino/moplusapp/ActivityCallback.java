package com.belrino.moplusapp;

import android.app.Activity;

/** Hears MoPlus's screens come and go. */
public interface ActivityCallback {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);
}
