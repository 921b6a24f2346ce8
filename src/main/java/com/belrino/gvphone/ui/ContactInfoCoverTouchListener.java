/*
 * Hides ContactInfoActivity's menu on any touch of the cover. It returns false, so the touch is
 * not consumed by this listener.
 */
package com.belrino.gvphone.ui;

import android.view.MotionEvent;
import android.view.View;

class ContactInfoCoverTouchListener
    implements android.view.View.OnTouchListener
{

    final ContactInfoActivity activity;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        activity.hideMenu();
        return false;
    }

    ContactInfoCoverTouchListener(ContactInfoActivity activity)
    {
        super();
        this.activity = activity;
    }
}
