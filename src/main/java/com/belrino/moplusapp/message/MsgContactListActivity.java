/*
 * Places a ContactListFragment in the R.id.context container of the main layout, reusing a
 * fragment the FragmentManager already holds after recreation. A completed back press first lets
 * the fragment run handleBack, then closes the screen through ActivityExitHelper and consumes the
 * event. Any other key gets the default handling.
 */
package com.belrino.moplusapp.message;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.contact.ContactListFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

public class MsgContactListActivity extends BaseFragmentActivity
{
    private ContactListFragment contactListFragment;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        fragmentManager = getSupportFragmentManager();
        // Looking the fragment up first keeps a recreated activity from adding a duplicate on top
        // of the restored one.
        contactListFragment = (ContactListFragment) fragmentManager.findFragmentById(R.id.context);
        if (contactListFragment == null)
        {
            contactListFragment = new ContactListFragment();
            fragmentManager.beginTransaction().add(R.id.context, contactListFragment, null).commit();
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
        boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
        {
            // The fragment's handleBack runs before the exit, and its outcome does not change
            // whether the screen closes.
            contactListFragment.handleBack();
            ActivityExitHelper.exit(this);
            handle = true;
        }
        else
        {
            handle = super.onKeyUp(keyCode, event);
        }
        return handle;
    }

}
