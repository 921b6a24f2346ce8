package com.belrino.moplusapp.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.BelrinoApplication;

import java.util.ArrayList;

/** MoPlus's screens: their dialogs go with them, the header's back button leaves, the app hears them come and go. */
public class BaseActivity extends com.tormerio.app.framework.activity.BaseActivity implements View.OnClickListener {

    public ArrayList<AlertDialog> dialogs = new ArrayList<AlertDialog>();

    protected void showManagedDialog(AlertDialog dialog) {
        dialogs.add(dialog);
        dialog.show();
    }

    /** Sets the screen's listeners on its views. */
    protected void initListeners() {
    }

    /** Called when the user has answered the contacts-upload question. */
    protected void onContactsAlertDismissed() {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_public_header_back) {
            ActivityExitHelper.exit(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BelrinoApplication.getInstance().dispatchActivityCreated(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BelrinoApplication.getInstance().dispatchActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BelrinoApplication.getInstance().dispatchActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BelrinoApplication.getInstance().dispatchActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BelrinoApplication.getActivityMonitor().onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (AlertDialog dialog : dialogs) {
            dialog.dismiss();
        }
        dialogs.clear();
    }
}
