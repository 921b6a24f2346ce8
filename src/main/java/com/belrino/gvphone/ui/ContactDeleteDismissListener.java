/*
 * Closes the pending-contact delete dialog without touching any data; it is attached to the
 * dialog's Cancel button.
 */
package com.belrino.gvphone.ui;

import android.content.DialogInterface;

class ContactDeleteDismissListener implements DialogInterface.OnClickListener {
    
    final ContactListItemClickListener owner;
    
    ContactDeleteDismissListener(ContactListItemClickListener owner) {
        this.owner = owner;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
