/*
 * Handles a pick from the invite dialog shown for a contact with several addresses. The entry at
 * the chosen index is sent an account invite if it contains @, or opened in SendMessageActivity
 * with the SMS invite text otherwise; the dialog is then dismissed.
 */
package com.belrino.gvphone.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.belrino.gvphone.contacts.AccountUtils;

import java.util.List;

class ContactInfoInviteChoiceListener
    implements android.content.DialogInterface.OnClickListener
{

    final ContactInfoActivity activity;
    private final List invitees;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // which is the index of the dialog item; the items were built from this same list in the
        // same order.
        String number = (String)invitees.get(which);
        if(number.contains("@"))
        {
            AccountUtils.sendInvite(number, activity.avatarPath);
        } else
        {
            Intent intent = new Intent(activity, SendMessageActivity.class);
            intent.putExtra("invite_content", activity.inviteContent);
            intent.putExtra("contact_name", activity.contactName);
            intent.putExtra("number", number);
            activity.startActivity(intent);
            activity.overridePendingTransition(0x10a0000, 0x10a0001);
        }
        dialog.dismiss();
    }

    ContactInfoInviteChoiceListener(ContactInfoActivity activity, List invitees)
    {
        super();
        this.activity = activity;
        this.invitees = invitees;
    }
}
