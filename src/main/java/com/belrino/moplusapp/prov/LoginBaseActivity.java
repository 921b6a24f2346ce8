package com.belrino.moplusapp.prov;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.belrino.gvphone.R;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.UserInfo;

/** The sign-in screens' base: the Talk channel to sign in on, the friends to tell afterwards, and the failure messages. */
public class LoginBaseActivity extends ProvBaseActivity {

    protected CallManager callManager;
    protected UserInfo inviteManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callManager = connectionManager;
        inviteManager = loginHelper;
    }

    /** After a failed sign-in the screen takes input again. */
    protected void resetLoginState() {
        enableBack();
        dismissProgress();
    }

    /** 109: no connection to Google; 117: Google did not accept the sign-in. */
    protected void reportLoginFailure(int dialogId) {
        resetLoginState();
        showDialogIfAllowed(dialogId, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 109:
                return new AlertDialog.Builder(this).setTitle(R.string.prov_network_error_title)
                        .setMessage(R.string.prov_network_error_body).setPositiveButton(R.string.ok, this).create();
            case 117:
                return new AlertDialog.Builder(this).setTitle(R.string.gmail_service_unavailable_title)
                        .setMessage(R.string.gmail_service_unavailable).setPositiveButton(R.string.ok, this).create();
            default:
                return super.onCreateDialog(id);
        }
    }
}
