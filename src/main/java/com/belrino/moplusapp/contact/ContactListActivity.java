/*
 * Hosts a ContactListFragment in R.id.context and exits through ActivityExitHelper on a completed
 * hardware back press, logging an analytics event marked as coming from the hardware key. Unlike
 * the contact info screen, it does not pass key events to its fragment. Creation is logged with a
 * timestamp and destruction is logged for debugging.
 */
package com.belrino.moplusapp.contact;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class ContactListActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate()");
        ActivityHelper.init(this);
        Logger.log("mainapp", "Favcontactlist oncreate  time:" + System.currentTimeMillis());

        setContentView(R.layout.main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // This reuses a fragment the framework restored on recreation; a new one is added only
        // when none is attached.
        ContactListFragment contactListFragment = (ContactListFragment) fragmentManager.findFragmentById(R.id.context);
        if (contactListFragment == null) {
            contactListFragment = new ContactListFragment();
            fragmentManager.beginTransaction().add(R.id.context, contactListFragment, null).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy()");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // isTracking requires that the matching key-down was tracked, and isCanceled filters out
        // aborted presses.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            ActivityExitHelper.exit(this);
            // The "From"="Hardware" value separates this exit from a UI back button in the
            // analytics.
            Map<String, String> params = new HashMap<String, String>();
            params.put("From", "Hardware");
            Analytics.logEvent("Contacts_BackButton_Clicked", params);

            // Returning true consumes the event, so Activity's default back handling in
            // super.onKeyUp does not run as well.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
