package com.belrino.gvphone.ui;

import android.content.DialogInterface;

class AddGtalkFriendActivity$2 implements DialogInterface.OnClickListener {

    final AddGtalkFriendActivity activity;

    public void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
        activity.finish();
    }

    AddGtalkFriendActivity$2(AddGtalkFriendActivity activity1)
    {
        activity = activity1;
    }
}
