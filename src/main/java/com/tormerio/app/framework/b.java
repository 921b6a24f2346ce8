package com.tormerio.app.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tormerio.commons.notification.NotificationCenter;

/** The Application base: holds the app context and starts and ends sessions as activities come and go. */
public class b extends Application {

    private static Context context;
    private int startedActivities;

    public static Context a() {
        return context;
    }

    @Override
    public void onCreate() {
        context = this;
        LaunchHistory.record(this);
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    NotificationCenter.post("hs.app.session.SESSION_START", null);
                }
            }

            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    NotificationCenter.post("hs.app.session.SESSION_END", null);
                }
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
