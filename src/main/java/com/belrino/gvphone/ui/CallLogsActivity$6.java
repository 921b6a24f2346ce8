package com.belrino.gvphone.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.belrino.gvphone.data.StatusConstants;

class CallLogsActivity$6 implements DialogInterface.OnClickListener
{
    final CallLogsActivity activity;

    public void onClick(DialogInterface dialog, int id)
    {
        HSAnalytics.sharedAnalytics().logEvent("CallLogs_ClearConfirmButton_Clicked");
        Intent ntent = new Intent().setAction("com.belrino.gvphone.updatecalllogs");
        StatusConstants.dbHelper.deleteRows("calllogs", (String) null, (String[]) null, ntent);
    }

    CallLogsActivity$6(CallLogsActivity calllogsactivity)
    {
        activity = calllogsactivity;
    }
}
