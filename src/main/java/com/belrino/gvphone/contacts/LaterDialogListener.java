/*
 * Dialog button handler whose only action is to dismiss the dialog that was clicked.
 */
package com.belrino.gvphone.contacts;

import android.content.DialogInterface;

class LaterDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
