package com.belrino.gvphone.ui;

import android.content.DialogInterface;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.belrino.gvphone.R;

class CallLogsActivity$4 implements DialogInterface.OnClickListener
{
    final CallLogsActivity activity;

    public void onClick(DialogInterface dialog, int which)
    {
        HSAnalytics.sharedAnalytics().logEvent("CallLogs_MenuClearButton_Clicked");
        activity.showConfirmDialog(activity.getString(R.string.clearCalllog_title), activity.getString(R.string.delete_alert_msg));
    }

    CallLogsActivity$4(CallLogsActivity calllogsactivity)
    {
        activity = calllogsactivity;
    }
}
