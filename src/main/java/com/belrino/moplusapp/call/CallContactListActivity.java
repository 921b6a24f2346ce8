/*
 * Keeps a contact-list fragment on screen for as long as the current call stays active. onCreate
 * reads the call from the call manager and finishes immediately when there is none or it is
 * inactive. Otherwise it hooks messageHandler onto that call and adds the fragment to
 * R.id.context. The handler closes the activity when a message with what 100 reports a null or
 * inactive call. A completed back press tells the fragment through handleBack and then finishes.
 */
package com.belrino.moplusapp.call;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.contact.ContactListFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;
import com.belrino.tiger.api.Call;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.TigerManager;

/**
 * CallContactListActivity shows the contact list while a call is active
 * and closes once the call is no longer active.
 */
@SuppressLint("HandlerLeak")
public class CallContactListActivity extends BaseFragmentActivity {

    /**
     * Set before the guard in onCreate so that onDestroy can reach it even when the activity
     * closes at once.
     */
    private CallManager callManager;
    private ContactListFragment contactListFragment;

    /**
     * Receives updates posted by the call; msg.obj holds the Call, and messages with any other
     * what value are dropped.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    Call call = (Call) msg.obj;
                    // Close the screen once the call is gone or no longer active
                    if (call == null || !call.getState().isActive()) {
                        if (call != null) {
                            // Removes itself from the reporting call before finish so that later
                            // updates are not delivered here.
                            call.removeHandler(this);
                        }
                        finish();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callManager = TigerManager.getInstance().getCallManager();
        Call call = callManager.getCurrentCall();
        // With no current call, or one already inactive, no layout or fragment is set up.
        if (call == null || !call.getState().isActive()) {
            finish();
            return;
        }

        call.addHandler(messageHandler);

        setContentView(R.layout.main);
        FragmentManager fm = getSupportFragmentManager();
        contactListFragment = (ContactListFragment) fm.findFragmentById(R.id.context);
        // After recreation the restored fragment is reused, so a new one is added only when the
        // container is empty.
        if (contactListFragment == null) {
            contactListFragment = new ContactListFragment();
            fm.beginTransaction().add(R.id.context, contactListFragment, null).commit();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Tracking plus not-cancelled means the back key went down and came up in this window; the
        // fragment is notified before the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            contactListFragment.handleBack();
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from whatever call is current during destruction, which can be a different call
        // from the one hooked in onCreate.
        Call call = callManager.getCurrentCall();
        if (call != null) {
            call.removeHandler(messageHandler);
        }
    }
}
