/*
 * Keeps a contact-info fragment on screen only while the current call is active, and closes the
 * screen when that call ends or stops being active. onCreate takes the call from the call manager
 * and finishes at once if there is none or it is inactive. Otherwise it registers messageHandler
 * on that call and then attaches the fragment. The call posts messages to the handler, and a
 * message with what 100 that carries an inactive or null call makes the handler detach itself and
 * finish. Key-ups go to the fragment before back handling, and onDestroy detaches the handler from
 * whichever call is current at that moment.
 */
package com.belrino.moplusapp.call;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.contact.ContactInfoFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;
import com.belrino.tiger.api.Call;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.TigerManager;

/**
 * CallContactInfoActivity shows contact info while a call is active
 * and closes once the call is no longer active.
 */
public class CallContactInfoActivity extends BaseFragmentActivity implements CallManager.CallListener {

    /**
     * Assigned before the early-finish check in onCreate, so onDestroy can still use it when the
     * activity finishes immediately.
     */
    private CallManager callManager;
    /**
     * Looked up in R.id.context first, because after recreation the fragment manager has already
     * restored the fragment there.
     */
    private ContactInfoFragment contactFragment;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    Call call = (Call) msg.obj;
                    // Close the screen once the call is gone or no longer active
                    if (call == null || !call.getState().isActive()) {
                        if (call != null) {
                            // Detaches from the call that sent the message so that it posts
                            // nothing further to this finishing activity.
                            call.removeHandler(this);
                        }
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCallStateUpdate(Call call) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callManager = TigerManager.getInstance().getCallManager();
        Call call = callManager.getCurrentCall();
        // For example, if the screen is opened after hang-up, getCurrentCall returns null and the
        // activity finishes without inflating any layout.
        if (call == null || !call.getState().isActive()) {
            finish();
            return;
        }

        call.addHandler(messageHandler);

        setContentView(R.layout.main);
        FragmentManager fm = getSupportFragmentManager();
        contactFragment = (ContactInfoFragment) fm.findFragmentById(R.id.context);
        // A fragment is created and added only when none exists, so recreation does not stack a
        // second fragment in the container.
        if (contactFragment == null) {
            contactFragment = new ContactInfoFragment();
            fm.beginTransaction().add(R.id.context, contactFragment, null).commit();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The fragment sees every key-up first, and returning true there skips the back handling
        // below.
        if (contactFragment.handleKeyUp(keyCode, event)) {
            return true;
        }
        // Only a back press that was tracked from its key-down and not cancelled leaves through
        // ActivityExitHelper.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            ActivityExitHelper.exit(this);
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
        // The current call here may differ from the call registered in onCreate, and it may be
        // null after hang-up.
        Call call = callManager.getCurrentCall();
        if (call != null) {
            call.removeHandler(messageHandler);
        }
    }

}
