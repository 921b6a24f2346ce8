package com.belrino.gvphone.ui;

import android.view.MotionEvent;
import android.view.View;

class ContactInfoActivity$2
    implements android.view.View.OnTouchListener
{

    final ContactInfoActivity activity;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        activity.hideMenu();
        return false;
    }

    ContactInfoActivity$2(ContactInfoActivity contactinfoactivity)
    {
        super();
        activity = contactinfoactivity;
    }
}
