package com.belrino.gvphone.ui;

import android.content.Context;
import android.content.Intent;

import com.belrino.gvphone.service.SuffixMatchReceiver;

import java.util.List;

class CallLogsActivity$1 extends SuffixMatchReceiver
{
    final CallLogsActivity activity;

    @Override
    protected String getRequiredSuffix()
    {
        return CallLogsActivity.class.getSimpleName();
    }

    @Override
    protected void onMatchedReceive(Context context, Intent intent)
    {
        int position = activity.listView.getFirstVisiblePosition();
        List callList = activity.queryCallLogs();
        activity.adapter.setCalls(callList);
        activity.listView.setAdapter(activity.adapter);
        activity.adapter.notifyDataSetChanged();
        if (activity.listView.getCount() > 8)
        {
            activity.listView.setSelection(position);
        }
    }

    CallLogsActivity$1(CallLogsActivity calllogsactivity)
    {
        super();
        activity = calllogsactivity;
    }
}
