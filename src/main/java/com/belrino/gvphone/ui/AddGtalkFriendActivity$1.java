package com.belrino.gvphone.ui;

import android.content.DialogInterface;

import com.tormerio.chatlib.ChatContact;

class AddGtalkFriendActivity$1 implements DialogInterface.OnClickListener {

    final AddGtalkFriendActivity activity;
    private final String val$invitee;

    public void onClick(DialogInterface dialog, int id)
    {
        ChatContact.dealBeingInvited(val$invitee, false);
        dialog.dismiss();
        activity.finish();
    }

    AddGtalkFriendActivity$1(AddGtalkFriendActivity activity1, String s)
    {
        activity = activity1;
        val$invitee = s;
    }
}
