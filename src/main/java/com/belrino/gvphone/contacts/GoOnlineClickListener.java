/*
 * Writes the ONLINE type name to the "current_status" preference, then calls checkLogin on the
 * MainActivity instance, then dismisses the dialog. Because of this order, the new status is
 * stored before the login check runs.
 */
package com.belrino.gvphone.contacts;

import android.content.DialogInterface;

import com.tormerio.chatlib.domain.StatusInfo.Type;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.ui.MainActivity;

class GoOnlineClickListener implements DialogInterface.OnClickListener {
    private final PrefsStore prefs;

    GoOnlineClickListener(PrefsStore prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        prefs.putString("current_status", Type.ONLINE.name());
        MainActivity.getInstance().checkLogin();
        dialog.dismiss();
    }
}
