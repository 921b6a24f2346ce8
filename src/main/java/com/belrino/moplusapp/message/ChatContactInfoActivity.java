/*
 * Places a ContactInfoFragment in the R.id.context container of the main layout and routes key-up
 * events to it first. If the fragment does not consume the event, a completed back press closes
 * the screen through ActivityExitHelper; any other key gets the default handling.
 */
package com.belrino.moplusapp.message;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.contact.ContactInfoFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

public class ChatContactInfoActivity extends BaseFragmentActivity
{
    private ContactInfoFragment contactInfoFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After the activity is recreated, the FragmentManager already holds the fragment in this
        // container, so reusing it avoids stacking a second copy.
        contactInfoFragment = (ContactInfoFragment) fragmentManager.findFragmentById(R.id.context);
        if (contactInfoFragment == null)
        {
            contactInfoFragment = new ContactInfoFragment();
            fragmentManager.beginTransaction().add(R.id.context, contactInfoFragment, null).commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The fragment gets first refusal; contactInfoFragment is set in onCreate, which runs
        // before any key can arrive.
        boolean handle = contactInfoFragment.handleKeyUp(keyCode, event);
        if (!handle)
        {
            // Tracking plus not canceled means the release pairs with a back press that was fully
            // made, not one cut short.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
            {
                ActivityExitHelper.exit(this);
                handle = true;
            }
            else
            {
                handle = super.onKeyUp(keyCode, event);
            }
        }
        return handle;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
