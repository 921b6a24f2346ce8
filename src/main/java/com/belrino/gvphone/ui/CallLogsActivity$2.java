package com.belrino.gvphone.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.belrino.gvphone.model.CallRecord;

class CallLogsActivity$2 implements AdapterView.OnItemClickListener
{
    final CallLogsActivity activity;

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        HSAnalytics.sharedAnalytics().logEvent("CallLogs_ContactInfoButton_Clicked");
        CallRecord record = (CallRecord)activity.adapter.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putLong("end_time", record.getEndTime());
        bundle.putLong("start_time", record.getStartTime());
        bundle.putInt("call_count", record.getState());
        bundle.putString("from", "CallLogsInfo");
        String number = record.number;
        Intent infoIntent = new Intent(activity, ContactInfoActivity.class);
        infoIntent.putExtra("contact_id", (long)record.id);
        infoIntent.putExtras(bundle);
        infoIntent.putExtra("number", number);
        activity.startActivity(infoIntent);
        activity.overridePendingTransition(17432576, 17432577);
    }

    CallLogsActivity$2(CallLogsActivity calllogsactivity)
    {
        activity = calllogsactivity;
    }
}
