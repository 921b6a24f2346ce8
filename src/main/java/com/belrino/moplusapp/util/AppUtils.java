package com.belrino.moplusapp.util;

import android.content.Context;

/** Whether the app can go on to its next screen now: it is in front. */
public class AppUtils {

    public static boolean isReady(Context context) {
        return AccountUtils.isAppInForeground(context);
    }
}
