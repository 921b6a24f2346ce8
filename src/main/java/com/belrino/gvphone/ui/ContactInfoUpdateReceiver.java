/*
 * Refreshes ContactInfoActivity's lists when its broadcasts arrive. The SuffixMatchReceiver base
 * is given the activity's simple class name as the required suffix and calls onMatchedReceive for
 * matching intents. A contact update refreshes the gtalk adapter when listType is 1, or the phone
 * adapter when listType is 2 and phones exist. A status change touches only the gtalk list, and a
 * call-log update refreshes the call-log adapter while threadId is set.
 */
package com.belrino.gvphone.ui;

import android.content.Context;
import android.content.Intent;

import com.belrino.gvphone.service.SuffixMatchReceiver;

class ContactInfoUpdateReceiver extends SuffixMatchReceiver
{

    final ContactInfoActivity activity;

    @Override
    protected String getRequiredSuffix()
    {
        return ContactInfoActivity.class.getSimpleName();
    }

    @Override
    protected void onMatchedReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals("com.belrino.gvphone.updatecontact"))
        {
            // listType 1 means loadContactData built googleAdapter; type 2 builds numberAdapter
            // only when phoneCount is above zero.
            if(activity.listType == 1)
            {
                activity.googleAdapter.notifyDataSetChanged();
                activity.googleList.setAdapter(activity.googleAdapter);
            } else
            if(activity.listType == 2 && activity.phoneCount > 0)
            {
                activity.numberAdapter.notifyDataSetChanged();
                activity.numberList.setAdapter(activity.numberAdapter);
            }
        } else
        if(intent.getAction().equals("status_change"))
        {
            if(activity.listType == 1)
            {
                activity.googleAdapter.notifyDataSetChanged();
                activity.googleList.setAdapter(activity.googleAdapter);
            }
        } else
        if(intent.getAction().equals("com.belrino.gvphone.updatecalllogs") && activity.threadId != null)
        {
            activity.callLogAdapter.notifyDataSetChanged();
            activity.callLogList.setAdapter(activity.callLogAdapter);
        }
    }

    ContactInfoUpdateReceiver(ContactInfoActivity activity)
    {
        super();
        this.activity = activity;
    }
}
