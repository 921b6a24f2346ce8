package com.belrino.moplusapp.prov;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrino.gvphone.R;

/** Tells the user the account was signed out (kicked off, token no longer valid) or a number or address was unbound. */
public class PushMessageAlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("activity_dialog_type");
        final boolean unbound = "subaccount_unbind".equals(type);
        String message = unbound
                ? getString(R.string.sub_account_unbound_notification, getIntent().getStringExtra("account_display_name"))
                : getString("kick_off".equals(type) ? R.string.kick_off_notification : R.string.session_invalid_notification);
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!unbound) {
                            startActivity(new Intent(PushMessageAlertActivity.this, WelcomeActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                        finish();
                    }
                }).show();
    }
}
