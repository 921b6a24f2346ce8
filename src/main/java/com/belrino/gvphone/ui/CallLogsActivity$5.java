package com.belrino.gvphone.ui;

import android.content.DialogInterface;

class CallLogsActivity$5 implements DialogInterface.OnClickListener
{
    final CallLogsActivity activity;

    public void onClick(DialogInterface dialog, int id)
    {
    }

    CallLogsActivity$5(CallLogsActivity calllogsactivity)
    {
        activity = calllogsactivity;
    }
}
