package com.belrino.gvphone.ui;

import android.widget.AbsListView;

import com.belrino.gvphone.common.GVoiceSettings;

class CallLogsActivity$3 implements AbsListView.OnScrollListener
{
    final CallLogsActivity activity;

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    public void onScrollStateChanged(AbsListView absListView, int i)
    {
        switch (i) {
            case 0: {
                GVoiceSettings.playSounds = true;
                return;
            }
            case 2: {
                GVoiceSettings.playSounds = false;
                return;
            }
            case 1: {
                return;
            }
        }

    }

    CallLogsActivity$3(CallLogsActivity calllogsactivity)
    {
        activity = calllogsactivity;
    }
}
