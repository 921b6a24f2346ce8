/*
 * Prompts the user, possibly over the lock screen, to invite a contact passed in the intent.
 * onCreate sets window flags, inflates a dialog-style layout whose root view closes the activity
 * when tapped, and reads the "contact" and "remote_number" extras. Every onResume rebuilds and
 * shows an AlertDialog through showDialog2. Its invite-now button starts an e-mail for an
 * IGmailContact and an SMS to remoteNumber in every other case, using message text from
 * ConfigUtils, and then finishes. Cancelling the dialog, by back or by touching outside it, also
 * finishes the activity.
 */
package com.belrino.moplusapp.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.IGmailContact;

/**
 * CallInviteAlertActivity shows a dialog asking whether to invite the contact,
 * by e-mail for Gmail contacts and by SMS otherwise.
 */
public class CallInviteAlertActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The dialog most recently shown; it is replaced on each resume and dismissed in onDestroy.
     */
    private AlertDialog alertDialog;
    /**
     * Null when the intent carries no "contact" extra, which sends the invite down the SMS branch.
     */
    private IContactBase contact;
    /**
     * getStringExtra gives null when "remote_number" is absent, and that value is passed straight
     * to sendSms.
     */
    private String remoteNumber;

    /**
     * The positive button is labelled Cancel and has a null listener, so it only dismisses the
     * dialog without triggering onCancel, and the activity stays open until its root view is
     * tapped.
     */
    private void showDialog2() {
        Logger.debug("showDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.call_invite);
        builder.setPositiveButton(R.string.Cancel, null);
        builder.setNegativeButton(R.string.invite_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The e-mail branch runs for Gmail contacts only; a null contact or any other
                // contact type falls through to SMS.
                if (contact != null && contact instanceof IGmailContact) {
                    IGmailContact gmailContact = (IGmailContact) contact;
                    String content = ConfigUtils.getString("Application", "Invitation", "ViaDeviceEmail", "Body");
                    String subject = ConfigUtils.getString("Application", "Invitation", "ViaDeviceEmail", "Subject");
                    // No predefined receiver addresses
                    ActivityHelper.sendEmail(CallInviteAlertActivity.this, new String[] {}, subject, content, null, null);
                } else {
                    String content = ConfigUtils.getString("Application", "Invitation", "ViaSMS", "InvitationContentViaSMS");
                    ActivityHelper.sendSms(CallInviteAlertActivity.this, remoteNumber, content);
                }
                dialog.dismiss();
                finish();
            }
        });
        // Fires when the dialog is cancelled rather than closed by a button, and ends the activity
        // with it.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.debug("onCancel()");
                finish();
            }
        });

        // onResume calls this method every time, so an older dialog that is still showing is
        // dismissed first and one dialog at most is visible.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {
        // A tap on the dimmed root view behind the dialog closes the activity.
        if (view.getId() == R.id.rl_dailog_rootview) {
            Logger.debug("onClick()");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("onCreate()");
        Window wd = this.getWindow();
        // These flags let the prompt appear above the keyguard and wake the screen, then keep it
        // on while the activity is showing.
        wd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.add_contacts_dialog);
        super.onCreate(savedInstanceState);

        findViewById(R.id.rl_dailog_rootview).setOnClickListener(this);

        contact = (IContactBase) getIntent().getParcelableExtra("contact");
        remoteNumber = getIntent().getStringExtra("remote_number");
    }

    @Override
    protected void onDestroy() {
        Logger.debug("onDestroy()");

        super.onDestroy();
        // Dismissing the dialog here keeps it from outliving the activity's window.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("onPause()");
    }

    @Override
    protected void onResume() {
        Logger.debug("onResume()");
        super.onResume();
        showDialog2();
    }
}
