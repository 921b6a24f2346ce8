/*
 * The favorites section's list screen. It hosts a ContactListFragment in R.id.context and keeps a
 * reference to it so the back key can reach it. On a completed back press, the fragment's
 * handleBack runs before the activity exits through ActivityExitHelper and the event is consumed,
 * while other keys get the default handling.
 */
package com.belrino.moplusapp.favorite;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.contact.ContactListFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

public class FavContactListActivity extends BaseFragmentActivity {

    /**
     * Held so that onKeyUp can call handleBack on the fragment that is on screen, whether it was
     * restored or newly created.
     */
    private ContactListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log("mainapp", "Favcontactlist oncreate  time:" + System.currentTimeMillis());

        setContentView(R.layout.main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This reuses a fragment the framework restored; a new one is added only when the
        // container is empty.
        listFragment = (ContactListFragment) fragmentManager.findFragmentById(R.id.context);
        if (listFragment == null) {
            listFragment = new ContactListFragment();
            fragmentManager.beginTransaction().add(R.id.context, listFragment, null).commit();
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
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            // handleBack is called before exit, so the fragment does its back work before the
            // activity leaves.
            listFragment.handleBack();
            ActivityExitHelper.exit(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
