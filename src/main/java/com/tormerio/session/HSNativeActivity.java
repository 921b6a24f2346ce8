/*
 * Lifecycle-logging base for a NativeActivity: each callback runs super and then records its state
 * name under the runtime class name in StateTracker. Creation and restart also set
 * HSContext.activity to this instance and store the application context.
 */
package com.tormerio.session;

import android.app.NativeActivity;
import android.os.Bundle;

import com.tormerio.util.HSContext;

public class HSNativeActivity extends NativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A context that is already stored stays in place; only null is replaced here.
        if(HSContext.context==null)
            HSContext.context = getApplicationContext();
        HSContext.activity = this;

        // State entries use the runtime class name, so a subclass is tracked under its own name.
        StateTracker.sharedInstance().addState(getClass().getName(), "create");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        StateTracker.sharedInstance().addState(getClass().getName(), "destroy");

    }

    @Override
    protected void onPause() {
        super.onPause();

        StateTracker.sharedInstance().addState(getClass().getName(), "pause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refreshes both static fields on restart, the one path back from stopped that skips
        // onCreate; start and resume do not touch them.
        HSContext.context = getApplicationContext();
        HSContext.activity = this;

        StateTracker.sharedInstance().addState(getClass().getName(), "restart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        StateTracker.sharedInstance().addState(getClass().getName(), "resume");

    }

    @Override
    protected void onStart() {
        super.onStart();

        StateTracker.sharedInstance().addState(getClass().getName(), "start");

    }

    @Override
    protected void onStop() {
        super.onStop();

        StateTracker.sharedInstance().addState(getClass().getName(), "stop");
    }

}
