/*
 * Holds the jid and account given by the invite dialog; a click passes both to
 * AccountUtils.sendInvite and then dismisses the dialog.
 */
package com.belrino.gvphone.contacts;

import android.content.DialogInterface;

class InviteNowClickListener implements DialogInterface.OnClickListener {
    private final String jid;
    private final String account;

    InviteNowClickListener(String jid, String account) {
        this.jid = jid;
        this.account = account;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccountUtils.sendInvite(jid, account);
        dialog.dismiss();
    }
}
