package com.belrino.gvphone.ui;

import android.content.DialogInterface;

import com.tormerio.chatlib.ChatContact;
import com.belrino.gvphone.contacts.GmailContactStore;

class AddGtalkFriendActivity$3 implements DialogInterface.OnClickListener {

    final AddGtalkFriendActivity activity;
    private final String val$invitee;

    public void onClick(DialogInterface dialog, int id)
    {
        ChatContact.dealBeingInvited(val$invitee, true);
        GmailContactStore.saveContact(val$invitee, null, 0, activity.avatarUrl);
        activity.finish();
    }

    AddGtalkFriendActivity$3(AddGtalkFriendActivity activity1, String s)
    {
        activity = activity1;
        val$invitee = s;
    }
}
