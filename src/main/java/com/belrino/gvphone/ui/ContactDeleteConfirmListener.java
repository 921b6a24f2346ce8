/*
 * Handles the OK button of the dialog asking to delete a still-pending contact: it looks up the
 * contact's jid from the owning listener's relatedId, asks ChatContact.removePendingContact to
 * remove it, and acts on the RemoveType it returns.
 */
package com.belrino.gvphone.ui;

import android.content.DialogInterface;

import com.tormerio.chatlib.ChatContact;
import com.tormerio.chatlib.ChatContact.RemoveType;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.data.StatusConstants;

class ContactDeleteConfirmListener implements DialogInterface.OnClickListener {
    final ContactListItemClickListener owner;

    ContactDeleteConfirmListener(ContactListItemClickListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        String jid = ContactsHelper.getJidById(owner.relatedId);
        RemoveType type = ChatContact.removePendingContact(jid);
        // Only SENT deletes the local gmail_contacts row for this account and jid, and
        // NETWORK_ERROR only shows a failure toast. Any other result changes nothing, and the
        // dialog is dismissed in every case.
        switch(type) {
            case NETWORK_ERROR:
                CommonUtils.showToast(R.string.delete_pending_fail);
                break;
            case SENT:
                StatusConstants.dbHelper.delete("gmail_contacts", "account_id=? and bare_jid=?", new String[] { String.valueOf(AccountUtils.getAccountId(owner.activity.avatar, 1)), jid }, null);
                break;
            default:
                //do nothing
        }
        dialog.dismiss();
    }
}
