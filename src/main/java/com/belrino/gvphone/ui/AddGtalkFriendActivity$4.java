package com.belrino.gvphone.ui;

import android.content.DialogInterface;

class AddGtalkFriendActivity$4 implements DialogInterface.OnCancelListener {

    final AddGtalkFriendActivity activity;

    public void onCancel(DialogInterface arg0)
    {
        activity.finish();
    }

    AddGtalkFriendActivity$4(AddGtalkFriendActivity activity1)
    {
        activity = activity1;
    }
}
