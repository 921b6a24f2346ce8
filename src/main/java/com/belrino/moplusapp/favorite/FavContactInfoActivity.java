/*
 * The favorites section's version of the contact info screen. It hosts a ContactInfoFragment in
 * R.id.context, reusing one the framework restored, and sends key-up events to it first. A back
 * release the fragment leaves unhandled, if tracked and not cancelled, exits through
 * ActivityExitHelper, and other keys fall through to the default handling.
 */
package com.belrino.moplusapp.favorite;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.contact.ContactInfoFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

public class FavContactInfoActivity extends BaseFragmentActivity {

    private ContactInfoFragment contactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment re-attached after recreation is reused so that two copies never share the
        // container.
        contactFragment = (ContactInfoFragment) fragmentManager.findFragmentById(R.id.context);
        if (contactFragment == null) {
            contactFragment = new ContactInfoFragment();
            fragmentManager.beginTransaction().add(R.id.context, contactFragment, null).commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The field is set in onCreate, so key events depend on onCreate having run; true from the
        // fragment ends handling here.
        boolean processed = contactFragment.handleKeyUp(keyCode, event);
        if (!processed) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
                ActivityExitHelper.exit(this);
            } else {
                return super.onKeyUp(keyCode, event);
            }
        }
        return true;
    }
}
