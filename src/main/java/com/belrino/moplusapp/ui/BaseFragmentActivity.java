/*
 * Base activity that reports each start, resume, pause and stop to the application's activity
 * monitor and clears pending notifications whenever an activity returns to the foreground. Dialogs
 * that subclasses add to the shared list are dismissed together when the activity is destroyed.
 */
package com.belrino.moplusapp.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.tormerio.app.framework.activity.FrameworkFragmentActivity;
import com.belrino.moplusapp.BelrinoApplication;

import java.util.ArrayList;

public class BaseFragmentActivity extends FrameworkFragmentActivity {

    /**
     * Subclasses add dialogs here so they can be closed in one pass; null entries are allowed and
     * skipped.
     */
    public ArrayList<AlertDialog> dialogs = new ArrayList<AlertDialog>();

    protected void dismissDialogs() {
        for (AlertDialog dialog : dialogs) {
            if (dialog != null)
                dialog.dismiss();
        }
        // The list is emptied after dismissal so a second call does not dismiss the same dialogs
        // again.
        dialogs.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown, so dialogs still open at that point are closed with
        // the activity.
        dismissDialogs();
    }

    @Override
    protected void onPause() {
        super.onPause();

        BelrinoApplication.getActivityMonitor().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        // Clear all pending notifications once the app is in the foreground
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before the superclass resume, so notifications are gone by the time the activity is
        // visible.
        nm.cancelAll();

        super.onResume();

        BelrinoApplication.getActivityMonitor().onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        BelrinoApplication.getActivityMonitor().onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        BelrinoApplication.getActivityMonitor().onActivityStopped(this);
    }
}
