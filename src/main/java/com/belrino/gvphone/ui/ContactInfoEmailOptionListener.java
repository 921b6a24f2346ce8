/*
 * Acts on the choice made in the dialog that ContactInfoEmailItemClickListener builds for one
 * email value. Item 0 adds the value as a Gtalk friend, item 1 sends an invite and logs it, and
 * item 2 dismisses.
 */
package com.belrino.gvphone.ui;

import android.content.DialogInterface;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.GmailContactStore;

import java.util.Map;

class ContactInfoEmailOptionListener implements DialogInterface.OnClickListener {
    final ContactInfoEmailItemClickListener itemListener;
    /**
     * The item listener creates this map once per tap, and the "From" key is overwritten on each
     * invite.
     */
    private final Map eventParams;
    private final String number;

    ContactInfoEmailOptionListener(ContactInfoEmailItemClickListener itemListener, Map eventParams, String number) {
        this.itemListener = itemListener;
        this.eventParams = eventParams;
        this.number = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                GmailContactStore.addGtalkFriend(this.eventParams, this.itemListener.activity.avatarPath, this.itemListener.activity, this.number);
                return;
            case 1:
                AccountUtils.sendInvite(this.number, this.itemListener.activity.avatarPath);
                // Extras are read again from the activity's intent at click time rather than from
                // a captured bundle.
                String isCallLogs = this.itemListener.activity.getIntent().getExtras().getString("from");
                // An absent "from" extra tags the event "ContactInfo"; any value, whatever it
                // contains, tags it "CallLogs".
                if (isCallLogs == null) {
                    this.eventParams.put("From", "ContactInfo");
                } else {
                    this.eventParams.put("From", "CallLogs");
                }
                HSAnalytics.sharedAnalytics().logEvent("Friends_Invitation_WillSent", this.eventParams);
                HSLog.d("ihsflurry", "Friends_Invitation_WillSent = " + this.eventParams.toString());
                return;
            case 2:
                dialog.dismiss();
                return;
            default:
                return;
        }
    }
}
