/*
 * Runs the in-call screen for the single active call held by TigerManager's call manager.
 * initForCurrentCall2 attaches callHandler to that call, and each event the handler receives
 * passes through updateCallUi, which switches on the call state to change layouts, start or stop
 * the call timer, take or drop wake locks and the keyguard lock, and finally decide how the screen
 * closes. Button presses go through onClick to small actions on the active call. A system
 * PhoneStateListener holds the call while a cellular call is in progress, and a headset receiver
 * keeps the speaker off while a headset is plugged. onCreate must run bindViews before
 * bindListeners and initForCurrentCall2, because both use the view fields.
 */
package com.belrino.moplusapp.call;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.setting.CreditManager;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.utils.CallAudioController;
import com.belrino.moplusapp.util.CallEndTracker;
import com.belrino.moplusapp.common.CallNotifier;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.util.PreferenceStore;
import com.belrino.moplusapp.common.ThemeManager;
import com.belrino.moplusapp.view.AutoAlphaImageView;
import com.belrino.moplusapp.view.AutoGrayImageView;
import com.belrino.moplusapp.view.DialOutRingCircle;
import com.belrino.tiger.api.Call;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.TigerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Suppresses the lint warning for callHandler, an anonymous Handler subclass created as a field,
 * which keeps a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class CallActivity extends BaseActivity implements CallAudioController.CallAudioListener, ThemeManager.ThemeListener {

    /*====== For phone state listener to pause and resume the GV call ======*/
    private class SavedCallState {
        /**
         * Settings the call had when a cellular call started, kept so they can be put back when
         * the phone returns to idle.
         */
        public boolean wasOnHold;
        public boolean wasMuted;
        public boolean wasSpeakerOn;
    }
    /**
     * Holds the in-app call while a cellular call rings or is off-hook, and restores it on idle.
     * savedCallState is non-null only between the first non-idle state and the next idle one. It
     * is registered in onCreate and unregistered in onDestroy.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        private SavedCallState savedCallState = null;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.debug("PhoneStateListener, onCallStateChanged(), state = " + state);
            if(callManager == null) {
                return;
            }
            Call call = callManager.getActiveCall();
            if(call == null) {
                return;
            }
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // The snapshot is taken only on the first non-idle state. If RINGING is followed
                // by OFFHOOK, taking it again would record the hold=true, mute=false and
                // speaker-off values this branch has just forced.
                if (savedCallState == null) {
                    savedCallState = new SavedCallState();
                    savedCallState.wasOnHold = call.getState().isOnHold();
                    savedCallState.wasMuted = call.isMuted();
                    savedCallState.wasSpeakerOn = isSpeakerOn2();
                }
                // The call is held, unmuted and moved off the loudspeaker while the cellular call
                // uses the audio.
                call.setHold(true);
                call.setMuted(false);
                ActivityHelper.setSpeakerOn(CallActivity.this, false);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (savedCallState != null) {
                    call.setHold(savedCallState.wasOnHold);
                    call.setMuted(savedCallState.wasMuted);
                    // If a headset was plugged in while the cellular call ran, the speaker stays
                    // off whatever the saved value says.
                    ActivityHelper.setSpeakerOn(CallActivity.this, headsetPlugged ? false : savedCallState.wasSpeakerOn);
                }
                // Cleared even when nothing was saved, so the next ring always takes a fresh
                // snapshot.
                savedCallState = null;
                break;
            }
        }
        
    };
    /*====== End of phone state listener ======*/
    
    private static final String keyguardTag = CallActivity.class.getSimpleName() + " keyguard";
    
    /**
     * Receives call events on the thread that built the activity. what 100 carries the updated
     * Call, 101 a Call.CallQuality and 102 a media stats string; other values are ignored. It is
     * attached to the active call in initForCurrentCall2 and to a retried call in
     * handleDisconnectCall2, and removed in onDestroy. It also runs the delayed credit refresh and
     * the posted result of the contact lookup.
     */
    private Handler callHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Logger.debug("handleMessage(), message what = " + msg.what);
            switch(msg.what) {
            case 100:
                onCallUpdated((Call)msg.obj);
                break;
            case 101:
                updateNetworkQuality((Call.CallQuality)msg.obj);
                break;
            case 102:
                showMediaStats((String)msg.obj);
                break;
            default:
                break;
            }
        };
    };
    
    /**
     * Set once a keypad digit has been typed. While it is true, updateContactName leaves
     * telNumberText showing the digits. hideKeypadPanel clears it.
     */
    private boolean hasTypedDigits;
    /**
     * Seeded from the sticky headset broadcast in onCreate and kept current by headsetReceiver. It
     * is read to keep the speaker off when the call becomes ACTIVE or a cellular call ends.
     */
    private boolean headsetPlugged;
    /**
     * True between onResume and onPause. The two acquire methods take no wake lock while it is
     * false, but the release methods do not check it.
     */
    private boolean activityVisible;
    
    private RelativeLayout callingLayout;
    private RelativeLayout networkStateLayout;
    private TextView networkStateText;
    private ImageView networkStateBackground;
    private TextView callStateHintText;
    
    private ImageView contactPhotoView;
    private TextView telNumberText;
    private TextView mediaStatsText;
    
    /**
     * Taken from TigerManager in onCreate. Most methods null-check it, but onResume, onNewIntent,
     * endCall's log line and the dialog dismiss listener use it directly.
     */
    private CallManager callManager;
    /**
     * This activity is passed in as its listener and receives updateElapsedTime. It is pointed at
     * the call and started only in the ACTIVE state, and stopped in the other states and in
     * onDestroy.
     */
    private CallAudioController callAudioController;
    
    private DialOutRingCircle dialOutRingCircle;
    private ImageView dialCirclePhoneIcon;
    
    private RelativeLayout sixCircleContent;
    private AutoGrayImageView favoriteButton;
    private AutoGrayImageView contactButton;
    private AutoGrayImageView keypadButton;
    private AutoGrayImageView muteButton;
    private AutoGrayImageView holdButton;
    private AutoGrayImageView speakerButton;
    private TextView callTimeText;
    
    // Small Keypad View
    private RelativeLayout smallKeypadContent;
    private AutoAlphaImageView keypadButton1;
    private AutoAlphaImageView keypadButton2;
    private AutoAlphaImageView keypadButton3;
    private AutoAlphaImageView keypadButton4;
    private AutoAlphaImageView keypadButton5;
    private AutoAlphaImageView keypadButton6;
    private AutoAlphaImageView keypadButton7;
    private AutoAlphaImageView keypadButton8;
    private AutoAlphaImageView keypadButton9;
    private AutoAlphaImageView keypadButton0;
    private AutoAlphaImageView keypadStarButton;
    private AutoAlphaImageView keypadSharpButton;
    private RelativeLayout incomingCallLayout;
    private RelativeLayout sixCircleBottomLayout;
    private RelativeLayout bottomSmallKeypadLayout;
    private RelativeLayout endCallContent;
    private ImageView endCallIcon;
    private RelativeLayout hideKeypadContent;
    private RelativeLayout declineContent;
    private RelativeLayout answerContent;
    
    /**
     * Comes from the "contact" intent extra or, if that is missing, from the background lookup in
     * initForCurrentCall2. Null means the remote party is shown by number only and the favorite
     * button stays disabled.
     */
    private IContactBase contact;
    private ContactManager contactManager;
    
    /**
     * Disables the keyguard in onStart when the device is locked, so the call screen can show. It
     * is re-enabled when the call reaches IDLE or is gone.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Recorded in onStart and only logged afterwards.
     */
    private boolean keyguardShown;
    

    /**
     * Turns the screen off while the device is near the user's face. It is taken for CONNECTING,
     * DIALING and ACTIVE calls and dropped at IDLE, when the call is gone, or on stop while the
     * app is in the background.
     */
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Wakes the screen and keeps it on while an incoming call rings or an outgoing call dials. It
     * is released in the same places as the proximity lock.
     */
    private PowerManager.WakeLock screenLightWakeLock;
    
    
    
    /**
     * Checked so that a state update does not replace an open keypad with the six circle buttons.
     */
    private boolean isSmallKeypadShown() {
        return smallKeypadContent.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Alpha 254 gives the enabled look, and disableFavoriteButton's 180 gives the greyed one.
     */
    private void enableFavoriteButton() {
        favoriteButton.setClickable(true);
        favoriteButton.setHighlighted(true);
        favoriteButton.getBackground().setAlpha(254);
        favoriteButton.invalidate();
    }

    /**
     * Reads the speakerphone state from the system AudioManager each time, so it reflects changes
     * made through ActivityHelper.setSpeakerOn. Returns false if the audio service is unavailable.
     */
    private boolean isSpeakerOn2() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) {
            Logger.debug("isSpeakerOn(), audio manager is null");
            return false;
        }

        return audioManager.isSpeakerphoneOn();
    }
    
    /**
     * Called from onStop. If a call is still live, an ongoing-call notification for the contact
     * and remote number is posted from a background thread so the user can get back to the call.
     * With no call or an IDLE call, any such notification is cancelled. onStart cancels it again
     * when the screen returns.
     */
    private void syncWithCallService() {
        final Call call = TigerManager.getInstance().getCallManager().getActiveCall();
        if(call == null || Call.CallState.IDLE == call.getState()) {
            CallNotifier.getInstance().cancel();
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    CallNotifier.getInstance().showOngoingCall(contact, call.getRemoteNumber());
                }
            })).start();
        }
    }

    /**
     * Logs a Notification_Clicked analytics event of type OngoingCall only when the current intent
     * has from_notification set to true. It runs from onCreate and onNewIntent.
     */
    private void reportNotificationClick() {
        Intent intent = getIntent();
        boolean fromNotification = intent.getBooleanExtra("from_notification", false);
        if(fromNotification) {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("Type", "OngoingCall");
            Analytics.logEvent("Notification_Clicked", attributes);
        }
    }
    
    /**
     * The isHeld check keeps the lock from being acquired twice, which would then need two
     * releases to drop it.
     */
    private void acquireProximityWakeLock() {
        if(proximityWakeLock != null && (!proximityWakeLock.isHeld()) && activityVisible) {
            proximityWakeLock.acquire();
        }
    }

    /**
     * Checking isHeld first means calling this when nothing is held does nothing.
     */
    private void releaseProximityWakeLock() {
        if(proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }
    
    /**
     * Same guards as acquireProximityWakeLock: a lock must exist, must not be held yet, and the
     * activity must be visible.
     */
    private void acquireLightWakeLock() {
        Logger.debug("acquireLightWakelock(), isVisible = " + activityVisible);
        if(screenLightWakeLock != null && (!screenLightWakeLock.isHeld()) && activityVisible) {
            screenLightWakeLock.acquire();
        }
    }

    /**
     * Safe to call repeatedly; the IDLE path, the null-call path and onStop all call it.
     */
    private void releaseLightWakeLock() {
        Logger.debug("releaseLightWakelock(), isVisible = " + activityVisible);
        if(screenLightWakeLock != null && screenLightWakeLock.isHeld()) {
            screenLightWakeLock.release();
        }
    }
    
    /**
     * Groups error codes into three end reasons for CallEndTracker: 2 maps to normal, the first
     * list to busy and the second to network problem. Any other code returns null, and
     * handleDisconnectCall2 then tracks nothing. For example, 24 gives CALL_END_BUSY, 30 gives
     * CALL_END_NETWORK_PROBLEM and 36 gives null.
     */
    private CallEndTracker.CallEndReason mapCallEndReason(int callError) {
        CallEndTracker.CallEndReason endReason = null;
        switch(callError) {
        case 2:
            endReason = CallEndTracker.CallEndReason.CALL_END_NORMAL;
            break;
        case 3:
        case 18:
        case 19:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 31:
        case 32:
        case 35:
            endReason = CallEndTracker.CallEndReason.CALL_END_BUSY;
            break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 30:
        case 33:
        case 34:
            endReason = CallEndTracker.CallEndReason.CALL_END_NETWORK_PROBLEM;
            break;
        }
        return endReason;
    }
    
    /**
     * Shown for handler message 101. POOR shows a red banner and WEAK an orange one. Any other
     * value, null included, sets the banner INVISIBLE, so it still takes up its space in the
     * layout.
     */
    private void updateNetworkQuality(Call.CallQuality callQuality) {
        if(Call.CallQuality.POOR == callQuality) {
            networkStateBackground.setBackgroundResource(R.drawable.monkey_android_stats_red);
            networkStateText.setGravity(Gravity.CENTER);
            networkStateText.setText("Network quality: Poor");
            networkStateLayout.setVisibility(View.VISIBLE);
        } else if(Call.CallQuality.WEAK == callQuality) {
            networkStateBackground.setBackgroundResource(R.drawable.monkey_android_stats_orange);
            networkStateText.setGravity(Gravity.CENTER);
            networkStateText.setText("Network quality: Weak");
            networkStateLayout.setVisibility(View.VISIBLE);
        } else {
            networkStateLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decides how the screen closes after a call. While the call is still active it returns
     * without finishing. Otherwise the finally block finishes the activity in every path. Before
     * that it may start one follow-up screen: the test call report, the invite alert or the rating
     * dialog, checked in that order.
     */
    private void finishCallActivity(Call call) {
        Logger.debug("finish(), call = " + call + ", isKeyguardShown = " + keyguardShown);
        
        // Current call is not ended.
        if(call != null && call.getState().isActive()) {
            Logger.debug("finish(), current call state is active, not call super.finish()");
            return;
        }
        
        try {
            // Test call
            if((call != null) && call.getRemoteNumber().equals(getString(R.string.test_call_number))) {
                reportTestCallEnd(call);
                ActivityHelper.onTestCallFinished(CallActivity.this);
                return;
            }
            
            // Check whether display call invite alert activity 
            if(call != null && call.getDuration() > 0) {
                // Each XMPP call's duration is added to a stored running total. For other call
                // types accumulatedCallTime stays 0, which fails the invite check whenever the
                // configured threshold is zero or more.
                PreferenceStore store = new PreferenceStore(CallActivity.this);
                long accumulatedCallTime = 0;
                if(CallManager.CallType.XMPP_TO_NUMBER == call.getCallType() || CallManager.CallType.XMPP_TO_XMPP == call.getCallType()) {
                    accumulatedCallTime = store.getLong("AccumulatedXMPPCallTime", 0L);
                    accumulatedCallTime += call.getDuration();
                    store.putLong("AccumulatedXMPPCallTime", accumulatedCallTime);
                }
                // The invite alert needs either no contact or a contact that is not an app user, a
                // call longer than MinimumCallTime seconds, and a stored total above
                // AccumulatedCallTime seconds. For example, with 60 and 300 configured, a 90 s
                // XMPP call that raises the total from 250 s to 340 s shows the alert.
                if(((contact == null) || (contact != null && (!contact.isAppUser()))) && 
                        call.getDuration() > ConfigUtils.getInt(new String[]{"Application", "InviteAlert", "MinimumCallTime"}) * 1000 && 
                        accumulatedCallTime > ConfigUtils.getInt(new String[]{"Application", "InviteAlert", "AccumulatedCallTime"}) * 1000) {
                    Intent intent = new Intent(CallActivity.this, CallInviteAlertActivity.class);
                    if(contact != null) {
                        intent.putExtra("contact", contact);
                    }
                    intent.putExtra("remote_number", call.getRemoteNumber());
                    startActivity(intent);
                    return;
                }
                
                // The rating threshold is in minutes. nextInt(100) returns 0 to 99, so with
                // Probability set to 20 the values 0 to 19 pass and roughly one qualifying call in
                // five shows the dialog. The rating dialog is not tried once the invite alert has
                // been started.
                if(call.getDuration() > ConfigUtils.getInt(new String[]{"Application", "CallRatingAlert", "MinimumCallTime"}) * 60 * 1000) {
                    Random random = new Random();
                    int prob = ConfigUtils.getInt(new String[]{"Application", "CallRatingAlert", "Probability"});
                    if(random.nextInt(100) < prob) {
                        Intent intent = new Intent(CallActivity.this, CallRatingDialogActivity.class);
                        intent.putExtra("extra_call_type_key", call.getCallType().getValue());
                        startActivity(intent);
                        return;
                    }
                }
                
            }
        } finally {
            // Runs after each return above, so the activity finishes behind the follow-up screen
            // it just started, and it also finishes if a config lookup throws.
            finish();
        } // end of try/finally
    };

    /**
     * Shown for handler message 102. A null string is ignored, and the text view becomes visible
     * with the first stats received.
     */
    private void showMediaStats(String stats) {
        if(stats != null) {
            if(mediaStatsText.getVisibility() != View.VISIBLE) {
                mediaStatsText.setVisibility(View.VISIBLE);
            }
            mediaStatsText.setText(stats);
        }
    }
    
    /**
     * Central state handler for the screen, called from handler messages, onResume, onNewIntent
     * and the retry in handleDisconnectCall2. A null call means the call is gone: the screen shows
     * the ended text, stops the timer, re-enables the keyguard, releases both locks and finishes.
     */
    private void updateCallUi(Call call) {
        if (call == null) {
            Logger.debug("update(), call is null");
            callStateHintText.setText(getResources().getString(R.string.call_ended));
            callAudioController.stop();
            callTimeText.setText("");
            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
            }
            releaseLightWakeLock();
            releaseProximityWakeLock();
            finishCallActivity(null);
        } else {
            Logger.debug("update(), call info = " + call);
            switch (call.getState()) {
            case RINGING:
                // Volume keys control the ring stream for incoming and outgoing rings alike, but
                // only an incoming ring changes the layout.
                setVolumeControlStream(AudioManager.STREAM_RING);
                if(! call.isOutgoing()) {
                    if(!call.isOutgoing()) {
                        // An incoming ring plays through the speaker and wakes the screen, and the
                        // answer/decline layout replaces the six buttons.
                        ActivityHelper.setSpeakerOn(CallActivity.this, true);
                    }
                    acquireLightWakeLock();
                    dialOutRingCircle.startRing();
                    callAudioController.stop();
                    disableFavoriteButton();
                    callTimeText.setText("");
                    callStateHintText.setText("");
                    
                    incomingCallLayout.setVisibility(View.VISIBLE);
                    hideSixCircleButtons();
                }
                break;
            case ACTIVE:
                // Volume keys now control the voice call stream. The audio controller is pointed
                // at this call and started, so updateElapsedTime begins filling callTimeText.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                dialOutRingCircle.stopRing();
                callStateHintText.setText("");
                
                callAudioController.setCall(call);
                callAudioController.start();
                callAudioController.refresh();
                
                enableMuteAndHoldButtons();
                hideDialCircle();
                if(! isSmallKeypadShown()) {
                    showSixCircleButtons();
                }
                // Puts the hold button back to its normal look, which matters when the call comes
                // back from HOLD.
                holdButton.setBackgroundResource(R.drawable.monkey_android_calling_hold);
                holdButton.setHighlighted(false);
                
                incomingCallLayout.setVisibility(View.GONE);
                updateFavoriteState();
                // With a headset plugged in, the speaker is forced off, which also undoes the
                // speaker turned on for an incoming ring.
                if(headsetPlugged) {
                    ActivityHelper.setSpeakerOn(CallActivity.this, false);
                    speakerButton.setBackgroundResource(R.drawable.monkey_android_calling_speaker);
                    speakerButton.setHighlighted(false);
                }
                // The lock is only acquired if the activity is currently visible.
                acquireProximityWakeLock();
                break;
            case CONNECTING:
                // For an answered incoming call, the speaker turned on for the ring is switched
                // off before audio connects.
                if(! call.isOutgoing()) {
                    ActivityHelper.setSpeakerOn(CallActivity.this, false);
                }
                callAudioController.stop();
                callTimeText.setText("");
                callStateHintText.setText(getResources().getString(R.string.connecting_hint));
                if (! isSmallKeypadShown()) {
                    showSixCircleButtons();
                }
                disableFavoriteButton();
                acquireProximityWakeLock();
                break;
            case DIALING:
                // An outgoing call being dialled shows the animated ring circle and the six
                // buttons, and wakes the screen.
                dialOutRingCircle.startRing();
                callAudioController.stop();
                disableFavoriteButton();
                callTimeText.setText("");
                sixCircleContent.setVisibility(View.VISIBLE);
                sixCircleBottomLayout.setVisibility(View.VISIBLE);
                
                incomingCallLayout.setVisibility(View.GONE);
                showSixCircleButtons();
                updateCallHint2();
                setVolumeControlStream(AudioManager.STREAM_RING);
                acquireLightWakeLock();
                acquireProximityWakeLock();
                showSixCircleButtons();
                break;
            // Only the hold button changes; the timer and the other controls keep the look they
            // had in ACTIVE.
            case HOLD:
                holdButton.setBackgroundResource(R.drawable.monkey_android_calling_hold_click);
                holdButton.setHighlighted(true);
                break;
            // Call ended. The delayed credit refresh is scheduled, the locks are released, the
            // ring and timer stop and the speaker is turned off. Then handleDisconnectCall2 either
            // retries, shows a dialog whose dismissal finishes the screen, or returns false so the
            // screen finishes here.
            case IDLE:
                dismissCallAfterDelay(call);
                releaseLightWakeLock();
                releaseProximityWakeLock();
                dialOutRingCircle.stopRing();
                callAudioController.stop();
                callStateHintText.setText(getResources().getString(R.string.call_ended));
                if (keyguardLock != null) {
                    keyguardLock.reenableKeyguard();
                }
                if(isSpeakerOn2()) {
                    ActivityHelper.setSpeakerOn(CallActivity.this, false);
                }
                if (! handleDisconnectCall2(call)) {
                    finishCallActivity(call);
                }
                break;
            }
        }
    }

    /**
     * The first typed digit replaces the shown name or number and later digits are appended, so
     * the field shows the DTMF sequence sent. Each digit is also sent as DTMF on the active call;
     * with no call it is only displayed.
     */
    private void appendDigit(String digit) {
        if (hasTypedDigits) {
            telNumberText.setText(telNumberText.getText() + digit);
        }
        else {
            telNumberText.setText(digit);
        }
        if (callManager != null && callManager.getActiveCall() != null) {
            callManager.getActiveCall().sendDtmf(digit);
        }
        hasTypedDigits = true;
    }

    /**
     * After an outgoing SIP_TO_NUMBER call that had a duration, the credit balance is refreshed
     * 2000 ms later through callHandler. Other calls schedule nothing.
     */
    private void dismissCallAfterDelay(Call call) {
        if(call.isOutgoing() && call.getDuration() > 0 && call.getCallType() == CallManager.CallType.SIP_TO_NUMBER) {
            callHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CreditManager.getInstance().refreshCredit();
                }
            }, 2000);
        }
    }
    
    /**
     * Holds at most one error dialog. Showing a new one dismisses the previous one, and onStop and
     * onNewIntent dismiss it too, which runs its dismiss listener.
     */
    private Dialog callDialog;
    /**
     * Returns true when it takes over ending the call (a retry was started or a dialog is shown)
     * and false when the caller should finish the screen itself. A null call returns false.
     */
    private boolean handleDisconnectCall2(final Call call) {
        Logger.debug("handleDisconnectCall(), call = " + call);
        
        if(call == null) {
            return false;
        }
        
        // Retry as a SIP call when the outgoing XMPP call to a number fails with error 27.
        if(call.isOutgoing() && CallManager.CallType.XMPP_TO_NUMBER == call.getCallType() && 
                27 == call.getErrorCode()) {
            // The failed call's handler is removed first so its later events no longer drive this
            // screen. The new SIP_TO_NUMBER call to the same number gets the handler, and the UI
            // is redrawn from it at once.
            call.removeHandler(callHandler);

            Call webrtcCall = callManager.makeCall(CallManager.CallType.SIP_TO_NUMBER, call.getLocalAccount(), call.getRemoteNumber());
            webrtcCall.addHandler(callHandler);
            updateCallUi(webrtcCall);
            return true;
        }
        
        // Map call error code to call end tracker reason.
        CallEndTracker.CallEndReason endReason = mapCallEndReason(call.getErrorCode());
        // The tracked end is reported with a second argument of 0.
        if(endReason != null) {
            CallEndTracker.getInstance().trackCallEnd(endReason, 0);
        }
        
        // Set the SIP account back online for these errors.
        if(26 == call.getErrorCode() || 36 == call.getErrorCode()) {
            // This runs before the message lookup, so it happens even when no dialog is shown;
            // code 36 has no message and returns false below.
            callManager.setAccountStatus(CallManager.AccountType.SIP_PHONE, CallManager.AccountStatus.ONLINE);
            TigerManager.getInstance().getAccountManager().reconnect();
        }
        
        // A negative value means the error code has no message, and the caller then finishes the
        // screen without a dialog. For example, code 2 falls to the default case and returns -1.
        int errorReason = getCallErrorStringRes(call);
        if (errorReason < 0) {
            return false;
        }
        
        // For this code on XMPP_TO_NUMBER calls, a toast is shown instead of a dialog. Duration 1
        // equals Toast.LENGTH_LONG, and the application context lets the toast stay up after the
        // activity finishes.
        if(35 == call.getErrorCode() && 
                CallManager.CallType.XMPP_TO_NUMBER == call.getCallType()) {
            Toast.makeText(getApplicationContext(), errorReason, 1).show();
            return false;
        }
        
        // Whether free credit button should be shown to user
        boolean showFreeCreditButton = false;
        // Only the SIP_TO_NUMBER credit error offers the free credit button, and then the dismiss
        // button reads "later" instead of "ok".
        if(27 == call.getErrorCode() && 
                CallManager.CallType.SIP_TO_NUMBER == call.getCallType()) {
            showFreeCreditButton = true;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
        builder.setMessage(getString(errorReason));
        builder.setNegativeButton(showFreeCreditButton ? R.string.later : R.string.ok, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        if(showFreeCreditButton) {
            builder.setPositiveButton(R.string.calling_not_enough_credit_free_credits, 
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(CallActivity.this, EarnCreditActivity.class).
                            putExtra("fromWhere", EarnCreditActivity.EntryPoint.FROM_ALERT));
                    dialog.dismiss();
                }
            });
        }
        
        // Dismissing an older dialog runs its listener, which may finish the screen for the
        // earlier call.
        if(callDialog != null && callDialog.isShowing()) {
            callDialog.dismiss();
        }
        callDialog = builder.create();
        // Closing the dialog finishes the screen unless an active call is present by then, such as
        // one started while the dialog was up.
        callDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if(callManager.getActiveCall() == null || (! callManager.getActiveCall().getState().isActive())) {
                    finishCallActivity(call);
                }
            }
        });
        callDialog.show();
        
        return true;
    }

    /**
     * Binds the screen to the current call. It reads the contact from the intent and attaches
     * callHandler to the active call. If no contact was passed, it looks one up on a background
     * thread, by email when the value contains @ and by number otherwise, and posts the result
     * back through callHandler. With no active call it finishes straight away. It runs from
     * onCreate and again from onNewIntent.
     */
    private void initForCurrentCall2() {
        Intent intent = getIntent();
        contact = (IContactBase) intent.getParcelableExtra("contact");
        Logger.debug("initForCurrentCall(), contact = " + contact);
        
        Call activeCall = callManager.getActiveCall();
        if (activeCall != null && activeCall.getState().isActive()) {
            callManager.getActiveCall().addHandler(callHandler); // Set call event listener
            
            // Contact is null, need to query it from contact manager with new thread.
            final String number = callManager.getActiveCall().getRemoteNumber();
            // No lookup is made for an empty remote number or the test number.
            if(contact == null && !TextUtils.isEmpty(number)
                    && (!getString(R.string.test_call_number).equals(number))) {
                Logger.debug("initForCurrentCall(), contact is null, start new thread to query contact info");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContactManager.ContactLookupMode lookupMode = ContactManager.ContactLookupMode.BY_NUMBER;
                        if(number.contains("@")) {
                            lookupMode = ContactManager.ContactLookupMode.BY_EMAIL_GTALK;
                        }
                        // contact is written on the worker thread and read on the main thread in
                        // the posted runnable.
                        contact = contactManager.findContact(number, lookupMode);
                        if(contact == null) {
                            Logger.debug("initForCurrentCall(), searched contact is null");
                            return;
                        }
                        callHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(contact != null) {
                                    Logger.debug("initForCurrentCall(), searched contact finish, contact name = " + contact.getDisplayName());
                                }
                                updateFavoriteState();
                                updateContactName();
                                updateCallHint2();
                            }
                        });
                    }
                }).start();
            }
        } else {
            finishCallActivity(activeCall);
        }
        
        // Runs before the lookup finishes, so the number shows first and is replaced by the name
        // when the posted update arrives.
        updateContactName();
    } // end of initForCurrentCall2.
    
    /**
     * Handler entry point for message 100; it only forwards to updateCallUi.
     */
    private void onCallUpdated(Call call) {
        updateCallUi(call);
    }
    
    /**
     * Maps error codes to message strings, with -1 meaning no message. Codes 25 and 27 also depend
     * on the call type: 25 has a message only for SIP_TO_SIP and SIP_TO_NUMBER and gives -1
     * otherwise, while 27 gives the not-enough-credit text for SIP_TO_NUMBER and the payment text
     * otherwise.
     */
    private int getCallErrorStringRes(Call call) {
        int stringRes = -1;
        switch(call.getErrorCode()) {
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 30:
        case 33:
        case 34:
            stringRes = R.string.network_problem_text_during_call;
            break;
        
        case 3:
        case 21:
            stringRes = R.string.remote_user_is_busy_text;
            break;
            
        case 19:
        case 22:
        case 23:
            stringRes = R.string.remote_user_not_respond_text;
            break;
        
        case 25:
            if(CallManager.CallType.SIP_TO_SIP == call.getCallType()) {
                stringRes = R.string.contact_is_not_lion_user_text;
            } else if(CallManager.CallType.SIP_TO_NUMBER == call.getCallType()) {
                stringRes = R.string.number_is_not_valid;
            }
            break;
            
        case 24:
            stringRes = R.string.number_can_not_reached_text;
            break;
        case 32:
            stringRes = R.string.google_unavaiable_text;
            break;
            
        case 26:
            stringRes = R.string.network_problem_text_during_call;
            break;
            
        case 35:
            stringRes = R.string.number_error;
            break;
        case 27:
            if(CallManager.CallType.SIP_TO_NUMBER == call.getCallType()) {
                stringRes = R.string.calling_not_enough_credit_message;
            } else {
                stringRes = R.string.payment_required_text;
            }
            break;
            
        default:
            break;
        }
        return stringRes;
    }
    
    /**
     * Sets the calling hint only while an outgoing call is RINGING or DIALING; other states leave
     * the hint as it is. Calls between accounts get a fixed service name. Number calls get a route
     * suffix, with the label of the dialled entry in front when the contact is a phone contact.
     */
    private void updateCallHint2() {
        Logger.debug("updateCallHint()");
        if (callManager == null || callManager.getActiveCall() == null) {
            Logger.debug("updateCallHint(), phone manager or active call is null");
            return;
        }
        
        Call activeCall = callManager.getActiveCall();
        // The test call shows the calling text with an empty type.
        if(getString(R.string.test_call_number).equals(activeCall.getRemoteNumber())) {
            callStateHintText.setText(getResources().getString(R.string.callingWithType, ""));
            Logger.debug("updateCallHint(), test call");
            return;
        }
        
        Logger.debug("CallState = " + activeCall.getState());
        if (activeCall.isOutgoing() && (Call.CallState.RINGING == activeCall.getState() || Call.CallState.DIALING == activeCall.getState())) {
            if(CallManager.CallType.SIP_TO_SIP == activeCall.getCallType()) {
                callStateHintText.setText(getResources().getString(R.string.callingWithType, "GVPhone"));
            }
            else if(CallManager.CallType.XMPP_TO_XMPP == activeCall.getCallType()) {
                callStateHintText.setText(getResources().getString(R.string.callingWithType, "GTalk"));
            }
            else if(contact != null && contact instanceof IPhoneContact) {
                Logger.debug("updateCallHint(), contact is IPhoneContact");
                IPhoneContact phoneContact = (IPhoneContact) contact;
                String labelType = null;
                String remoteNumberOrEmail = callManager.getActiveCall().getRemoteNumber();
                // Addresses containing @ are matched exactly against the contact's emails. Numbers
                // are compared after NumberUtils.normalize on both sides, so formatting
                // differences do not prevent a match. If several entries match, the last one's
                // label is used.
                if(remoteNumberOrEmail.contains("@")) { // Email type.
                    ArrayList<IPhoneContact.HSContactContent> emailList = phoneContact.getEmails();
                    Logger.debug("updateCallHint(), email list size = " + emailList.size());
                    for(IPhoneContact.HSContactContent item : emailList) {
                        if(item.getValue().equals(remoteNumberOrEmail)) {
                            labelType = item.getLabel();
                        }
                    }
                } else {
                    ArrayList<IPhoneContact.HSContactContent> numberList = phoneContact.getPhoneNumbers();
                    Logger.debug("updateCallHint(), number list size = " + numberList.size());
                    for(IPhoneContact.HSContactContent item : numberList) {
                        Logger.debug("updateCallHint(), content = " + item.getValue() + ", type = " + item.getLabel());
                        if(NumberUtils.normalize(item.getValue()).equals(NumberUtils.normalize(remoteNumberOrEmail))) {
                            labelType = item.getLabel();
                        }
                    }
                }
                
                Logger.debug("updateCallHint(), hint = " + labelType);
                // With no label only the route suffix is shown. Call types other than
                // SIP_TO_NUMBER and XMPP_TO_NUMBER leave the hint unchanged.
                if(TextUtils.isEmpty(labelType)) {
                    if(CallManager.CallType.SIP_TO_NUMBER == activeCall.getCallType()) {
                        callStateHintText.setText(getString(R.string.callingWithType, "via GVPhone"));
                    } else if(CallManager.CallType.XMPP_TO_NUMBER == activeCall.getCallType()) {
                        callStateHintText.setText(getString(R.string.callingWithType, "via Google Voice"));
                    }
                } else {
                    if(CallManager.CallType.SIP_TO_NUMBER == activeCall.getCallType()) {
                        callStateHintText.setText(getString(R.string.callingWithType, 
                                labelType + " via GVPhone"));
                    } else if(CallManager.CallType.XMPP_TO_NUMBER == activeCall.getCallType()) {
                        callStateHintText.setText(getString(R.string.callingWithType, 
                                labelType + " via Google Voice"));
                    }
                }
            } else {
                if (CallManager.CallType.SIP_TO_NUMBER == activeCall.getCallType()) {
                    callStateHintText.setText(getString(R.string.callingWithType, "via GVPhone"));
                }
                else if (CallManager.CallType.XMPP_TO_NUMBER == activeCall.getCallType()) {
                    callStateHintText.setText(getString(R.string.callingWithType, "via Google Voice"));
                }
            }
        }
    }
    
    // For button click
    private void answerCall() {
        // Answers through the call; the layout changes when the resulting state arrives through
        // callHandler.
        if (callManager != null && callManager.getActiveCall() != null) {
            callManager.getActiveCall().answer();
        }
    }
    
    // Report call end for test call.
    private void reportTestCallEnd(Call call) {
        // The duration is in milliseconds and integer division drops the remainder, so 65400 ms is
        // logged as 65.
        Integer callDuration = (int) (call.getDuration() / (long) 1000);
        
        HashMap<String,String> attributes = new HashMap<String,String>();
        attributes.put("CallDuration", callDuration.toString());

        String networkCondition;
        if(!ActivityHelper.isNetworkReachable(this)) {
            networkCondition = "NotReachable";
        } else {
            // Any generation other than 2, 3 or 4 is reported as WiFi.
            switch (ActivityHelper.getNetworkGeneration(this)) {
            case 4:
                networkCondition = "4G";
                break;
            case 3:
                networkCondition = "3G";
                break;
            case 2:
                networkCondition = "2G";
                break;
            default:
                networkCondition = "WiFi";
            }
        }
        attributes.put("NetworkCondition", networkCondition);
        Analytics.logEvent("Setup_TestCall_End", attributes);
    }
    
    /**
     * Declines through the call; the screen reacts only to the state event that follows.
     */
    private void declineCall() {
        if (callManager != null && callManager.getActiveCall() != null) {
            callManager.getActiveCall().decline();
        }
    }
    
    /**
     * Goes back from the keypad to the six buttons. It clears hasTypedDigits first so
     * updateContactName replaces the typed digits with the name or number again.
     */
    private void hideKeypadPanel() {
        hideSmallKeypadView();
        showSixCircleButtons();
        hasTypedDigits = false;
        updateContactName();
    }
    
    /**
     * Only opens the keypad; hideKeypadPanel closes it.
     */
    private void toggleKeypad() {
        hideSixCircleButtons();
        showSmallKeypad();
    }

    /**
     * Flips the contact's hidden flag and picks the look from the new value. A hidden contact gets
     * the pressed favorite drawable with the highlight cleared; otherwise it gets the plain
     * drawable with the highlight set. Nothing happens without a contact.
     */
    private void toggleFavorite() {
        if(contact != null) {
            contact.setHidden(! contact.isHidden());
            int res = contact.isHidden() ? R.drawable.monkey_android_calling_favorites_click : 
                R.drawable.monkey_android_calling_favorites;
            favoriteButton.setBackgroundResource(res);
            favoriteButton.setHighlighted(contact.isHidden() ? false : true);
        }
    }
    
    /**
     * Opens the contact list with extras marking that it was started from this call screen.
     */
    private void openContactList() {
        Intent intent = new Intent(CallActivity.this, CallContactListActivity.class);
        intent.putExtra("isFromCalling", "isFromCalling");
        intent.putExtra("father_activity", CallActivity.class.getSimpleName());
        startActivity(intent);
    }
    
    /**
     * isMuted is read back after the change, so the button shows the state the call reports.
     */
    private void toggleMute() {
        if(callManager != null && callManager.getActiveCall() != null) {
            Logger.debug("onMuteButtonClicked(), mute state = " + callManager.getActiveCall().isMuted());
            callManager.getActiveCall().setMuted(! callManager.getActiveCall().isMuted());
            boolean mute = callManager.getActiveCall().isMuted();
            int res = mute ? R.drawable.monkey_android_calling_mute_click : R.drawable.monkey_android_calling_mute;
            muteButton.setBackgroundResource(res);
            muteButton.setHighlighted(mute);
        } else {
            Logger.debug("onMuteButtonClicked(), phone manager or active call is null");
        }
    }
    
    /**
     * Only asks the call to change state. The hold button's look is updated when the resulting
     * HOLD or ACTIVE state arrives in updateCallUi. Any other state is only logged.
     */
    private void toggleHold() {
        Logger.debug("onHoldButtonClicked()");
        if (callManager != null && callManager.getActiveCall() != null) {
            if(Call.CallState.ACTIVE == callManager.getActiveCall().getState()) {
                callManager.getActiveCall().setHold(true);
            } else if(Call.CallState.HOLD == callManager.getActiveCall().getState()) {
                callManager.getActiveCall().setHold(false);
            } else {
                Logger.debug("try to hold or unhold when call state is not ACTIVE and HOLD");
            }
        }
    }
    /**
     * Each isSpeakerOn2 call re-reads AudioManager, so the drawable follows the state after the
     * toggle.
     */
    private void toggleSpeaker() {
        ActivityHelper.setSpeakerOn(this, ! isSpeakerOn2());
        speakerButton.setBackgroundResource(isSpeakerOn2() ? R.drawable.monkey_android_calling_speaker_click : R.drawable.monkey_android_calling_speaker);
        speakerButton.setHighlighted(! isSpeakerOn2());
    }
    /**
     * The screen does not close here; it closes when the IDLE event arrives through callHandler.
     */
    private void endCall() {
        Logger.debug("onClick(), end button is clicked, active call = " + callManager.getActiveCall());
        if (callManager != null && callManager.getActiveCall() != null) {
            callManager.getActiveCall().hangUp();
        }
    }
    
    /**
     * Alpha 180 out of 255 gives the greyed look, matching the muted look that bindViews gives the
     * mute and hold buttons.
     */
    private void disableFavoriteButton() {
        favoriteButton.setClickable(false);
        favoriteButton.setHighlighted(false);
        favoriteButton.getBackground().setAlpha(180);
    }
    
    /**
     * Shows the remote party unless the user has typed digits. Without a contact it shows the test
     * call name for the test number, the raw value when it contains @, or the formatted number.
     * With a contact it loads the photo and shows the display name, or the formatted remote number
     * for a dummy contact.
     */
    private void updateContactName() {
        if (callManager == null || callManager.getActiveCall() == null) {
            return;
        }
        
        if(hasTypedDigits) {
            return;
        }
        
        if(contact == null) {
            String telNumber = callManager.getActiveCall().getRemoteNumber();
            
            // Test call
            if(getString(R.string.test_call_number).equals(telNumber)) {
                telNumber = getString(R.string.test_call_display_name);
            } 
            // Email
            else if(telNumber.contains("@")) {
            }
            else {
                telNumber = NumberUtils.formatNumber(telNumber);
            }
            telNumberText.setText(telNumber);
        } else {
            TigerManager.getInstance().getContactManager().loadContactPhoto(contactPhotoView, contact, -1);
            String displayName = null;
            if (contact instanceof IDummyContact) {
                displayName = NumberUtils.formatDisplayNumber(callManager.getActiveCall().getRemoteNumber());
            } else {
                displayName = contact.getDisplayName();
            }
            telNumberText.setText(displayName);
        }
    }
    
    /**
     * The button is enabled only for an ACTIVE or HOLD call with a known contact, and a hidden
     * contact also gets the pressed drawable. In every other case it is disabled.
     */
    private void updateFavoriteState() {
        if(callManager == null || callManager.getActiveCall() == null) {
            disableFavoriteButton();
        } else {
            if (Call.CallState.ACTIVE != callManager.getActiveCall().getState() && Call.CallState.HOLD != callManager.getActiveCall().getState()) {
                disableFavoriteButton();
            } else {
                if(contact == null) {
                    disableFavoriteButton();
                } else {
                    if(contact.isHidden()) {
                        int res = contact.isHidden() ? R.drawable.monkey_android_calling_favorites_click : 
                            R.drawable.monkey_android_calling_favorites;
                        favoriteButton.setBackgroundResource(res);
                        favoriteButton.setHighlighted(contact.isHidden() ? false : true);
                    }
                    enableFavoriteButton();
                }
            }
        }
    }
    
    /**
     * Mute and hold start greyed (alpha 180) from bindViews and become usable once the call is
     * ACTIVE.
     */
    private void enableMuteAndHoldButtons() {
        muteButton.setClickable(true);
        muteButton.setHighlighted(true);
        holdButton.setClickable(true);
        holdButton.setHighlighted(true);
        muteButton.getBackground().setAlpha(254);
        holdButton.getBackground().setAlpha(254);
        muteButton.invalidate();
        holdButton.invalidate();
    }
    
    /**
     * INVISIBLE keeps the circle's space in the layout while hiding it once the call is active.
     */
    private void hideDialCircle() {
        dialOutRingCircle.setVisibility(View.INVISIBLE);
        dialCirclePhoneIcon.setVisibility(View.INVISIBLE);
    }
    
    /**
     * GONE releases the keypad's layout space for the six buttons.
     */
    private void hideSmallKeypadView() {
        smallKeypadContent.setVisibility(View.GONE);
        bottomSmallKeypadLayout.setVisibility(View.GONE);
    }
    
    /**
     * Shows the six buttons and their bottom bar together; hideSixCircleButtons hides both.
     */
    private void showSixCircleButtons() {
        sixCircleContent.setVisibility(View.VISIBLE);
        sixCircleBottomLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Used when an incoming call shows its answer/decline layout and when the keypad opens.
     */
    private void hideSixCircleButtons() {
        sixCircleContent.setVisibility(View.GONE);
        sixCircleBottomLayout.setVisibility(View.GONE);
    }
    
    /**
     * Each keypad key's background is made fully transparent and the key is made clickable
     * whenever the keypad opens.
     */
    private void showSmallKeypad() {
        smallKeypadContent.setVisibility(View.VISIBLE);
        bottomSmallKeypadLayout.setVisibility(View.VISIBLE);
        keypadButton1.getBackground().setAlpha(0);
        keypadButton2.getBackground().setAlpha(0);
        keypadButton3.getBackground().setAlpha(0);
        keypadButton4.getBackground().setAlpha(0);
        keypadButton5.getBackground().setAlpha(0);
        keypadButton6.getBackground().setAlpha(0);
        keypadButton7.getBackground().setAlpha(0);
        keypadButton8.getBackground().setAlpha(0);
        keypadButton9.getBackground().setAlpha(0);
        keypadButton0.getBackground().setAlpha(0);
        keypadStarButton.getBackground().setAlpha(0);
        keypadSharpButton.getBackground().setAlpha(0);
        keypadButton1.setClickable(true);
        keypadButton2.setClickable(true);
        keypadButton3.setClickable(true);
        keypadButton4.setClickable(true);
        keypadButton5.setClickable(true);
        keypadButton6.setClickable(true);
        keypadButton7.setClickable(true);
        keypadButton8.setClickable(true);
        keypadButton9.setClickable(true);
        keypadButton0.setClickable(true);
        keypadStarButton.setClickable(true);
        keypadSharpButton.setClickable(true);
    }
    /*====== End of show/hide some button ======*/

    @Override
    public void updateElapsedTime(long timeInMilliseconds) {
        // Callback from callAudioController; the value is formatted with
        // DateUtils.formatElapsedTime into the timer text.
        callTimeText.setText(DateUtils.formatElapsedTime(timeInMilliseconds));
    }
    
    @Override
    public void onThemeChanged() {
        // Called by ThemeManager after this activity registers in onCreate; it re-applies the
        // shared background drawable.
        callingLayout.setBackgroundDrawable(ThemeManager.getInstance().getBackgroundDrawable());
    }
    
    
    /**
     * Must run after setContentView. It sets the starting look: dial circle visible, network
     * banner hidden, mute and hold greyed at alpha 180, favorite disabled and media stats gone.
     */
    protected void bindViews() {
        callingLayout=(RelativeLayout)findViewById(R.id.calling);
        callStateHintText=(TextView)findViewById(R.id.tx_callstatehint);
        callStateHintText.setText("");
        telNumberText=(TextView)findViewById(R.id.tv_tele_number);
        contactPhotoView=(ImageView)findViewById(R.id.iv_head_dial);
        networkStateBackground=(ImageView)findViewById(R.id.iv_networkstate_bg);
        networkStateLayout=(RelativeLayout)findViewById(R.id.rl_networkstate);
        networkStateText=(TextView)findViewById(R.id.tv_networkstate_display);
        networkStateLayout.setVisibility(View.INVISIBLE);
        sixCircleContent=(RelativeLayout)findViewById(R.id.rl_sixcircle_content);
        favoriteButton=(AutoGrayImageView)findViewById(R.id.call_favorite);
        contactButton=(AutoGrayImageView)findViewById(R.id.call_contact);
        keypadButton=(AutoGrayImageView)findViewById(R.id.call_keypad);
        muteButton=(AutoGrayImageView)findViewById(R.id.call_mute);
        holdButton=(AutoGrayImageView)findViewById(R.id.call_hold);
        speakerButton=(AutoGrayImageView)findViewById(R.id.call_speaker);
        dialOutRingCircle=(DialOutRingCircle)findViewById(R.id.iv_dail_circle);
        dialCirclePhoneIcon=(ImageView)findViewById(R.id.iv_dail_circle_phone);
        callTimeText=(TextView)findViewById(R.id.tv_call_time);
        
        dialOutRingCircle.setVisibility(View.VISIBLE);
        dialCirclePhoneIcon.setVisibility(View.VISIBLE);
        contactButton.setClickable(true);
        keypadButton.setClickable(true);
        holdButton.setClickable(false);
        muteButton.setHighlighted(false);
        holdButton.setClickable(false);
        holdButton.setHighlighted(false);
        muteButton.getBackground().setAlpha(180);
        holdButton.getBackground().setAlpha(180);
        disableFavoriteButton();
        speakerButton.setClickable(true);
        
        // Small Keypad View
        smallKeypadContent=(RelativeLayout)findViewById(R.id.smallkeypad_content);
        keypadButton1=(AutoAlphaImageView)findViewById(R.id.small_keypad1);
        keypadButton2=(AutoAlphaImageView)findViewById(R.id.small_keypad2);
        keypadButton3=(AutoAlphaImageView)findViewById(R.id.small_keypad3);
        keypadButton4=(AutoAlphaImageView)findViewById(R.id.small_keypad4);
        keypadButton5=(AutoAlphaImageView)findViewById(R.id.small_keypad5);
        keypadButton6=(AutoAlphaImageView)findViewById(R.id.small_keypad6);
        keypadButton7=(AutoAlphaImageView)findViewById(R.id.small_keypad7);
        keypadButton8=(AutoAlphaImageView)findViewById(R.id.small_keypad8);
        keypadButton9=(AutoAlphaImageView)findViewById(R.id.small_keypad9);
        keypadButton0=(AutoAlphaImageView)findViewById(R.id.small_keypad0);
        keypadStarButton=(AutoAlphaImageView)findViewById(R.id.small_keypad_star);
        keypadSharpButton=(AutoAlphaImageView)findViewById(R.id.small_keypad_sharp);
        
        // Incoming call view
        incomingCallLayout=(RelativeLayout)findViewById(R.id.rl_incomming_call);
        declineContent=(RelativeLayout)findViewById(R.id.rl_decline_content);
        answerContent=(RelativeLayout)findViewById(R.id.rl_answer_content);
        
        
        // Bottom Layout
        sixCircleBottomLayout=(RelativeLayout)findViewById(R.id.rl_sixcirclebottom);
        endCallIcon=(ImageView)findViewById(R.id.iv_call_end);
        bottomSmallKeypadLayout=(RelativeLayout)findViewById(R.id.rl_bottomSmallKeypad);
        endCallContent=(RelativeLayout)findViewById(R.id.rl_endcall);
        hideKeypadContent=(RelativeLayout)findViewById(R.id.rl_hideSmallKeypad);
        
        // Test call Bottom UI
        mediaStatsText=(TextView)findViewById(R.id.tv_mediastats);
        mediaStatsText.setVisibility(View.GONE);
    }
    
    /**
     * Every clickable view uses this activity's shared onClick, which tells them apart by view id.
     */
    protected void bindListeners() {
        favoriteButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        keypadButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        endCallIcon.setOnClickListener(this);
        keypadButton1.setOnClickListener(this);
        keypadButton2.setOnClickListener(this);
        keypadButton3.setOnClickListener(this);
        keypadButton4.setOnClickListener(this);
        keypadButton5.setOnClickListener(this);
        keypadButton6.setOnClickListener(this);
        keypadButton7.setOnClickListener(this);
        keypadButton8.setOnClickListener(this);
        keypadButton9.setOnClickListener(this);
        keypadButton0.setOnClickListener(this);
        keypadStarButton.setOnClickListener(this);
        keypadSharpButton.setOnClickListener(this);
        endCallContent.setOnClickListener(this);
        hideKeypadContent.setOnClickListener(this);
        declineContent.setOnClickListener(this);
        answerContent.setOnClickListener(this);
    }
    
    
    /**
     * Dispatches by view id. Both the end-call bar and its icon end the call, and each keypad id
     * sends its character through appendDigit.
     */
    @Override
    public void onClick(View view) {
        Logger.debug("onClick()");
        int id = view.getId();
        if(id == R.id.rl_answer_content) {
            answerCall();
        } else if(id == R.id.rl_decline_content) {
            declineCall();
        } else if(id == R.id.rl_hideSmallKeypad) {
            hideKeypadPanel();
        } else if(id == R.id.call_favorite) {
            toggleFavorite();
        } else if(id == R.id.call_contact) {
            openContactList();
        } else if(id == R.id.call_keypad) {
            toggleKeypad();
        } else if(id == R.id.call_mute) {
            toggleMute();
        } else if(id == R.id.call_hold) {
            toggleHold();
        } else if(id == R.id.call_speaker) {
            toggleSpeaker();
        } else if(id == R.id.rl_endcall || id == R.id.iv_call_end) {
            endCall();
        } else if(id == R.id.small_keypad0) {
            appendDigit("0");
        } else if(id == R.id.small_keypad1) {
            appendDigit("1");
        } else if(id == R.id.small_keypad2) {
            appendDigit("2");
        } else if(id == R.id.small_keypad3) {
            appendDigit("3");
        } else if(id == R.id.small_keypad4) {
            appendDigit("4");
        } else if(id == R.id.small_keypad5) {
            appendDigit("5");
        } else if(id == R.id.small_keypad6) {
            appendDigit("6");
        } else if(id == R.id.small_keypad7) {
            appendDigit("7");
        } else if(id == R.id.small_keypad8) {
            appendDigit("8");
        } else if(id == R.id.small_keypad9) {
            appendDigit("9");
        } else if(id == R.id.small_keypad_star) {
            appendDigit("*");
        } else if(id == R.id.small_keypad_sharp) {
            appendDigit("#");
        }
    }

    /**
     * Order matters here: views are bound before listeners and before initForCurrentCall2 reads
     * them, and the managers are fetched before that call uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportNotificationClick();
        setContentView(R.layout.dial_code);
        
        bindViews();
        bindListeners();
        
        Logger.debug("onCreate(), savedInstanceState = " + savedInstanceState);
        
        // Register phone state listener
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Starts the cellular hold and restore handled by phoneStateListener.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        // Create keyguard lock.
        keyguardLock = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(keyguardTag);
        // Create wakelocks.
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns it on when acquired,
        // and ON_AFTER_RELEASE leaves it lit for a short while after release.
        screenLightWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "SCREEN_LIGHT_WAKELOCK");
        // PROXIMITY_SCREEN_OFF_WAKE_LOCK blanks the screen when the proximity sensor is covered.
        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, 
                "PROXIMITY_WAKELOCK");
        
        // Init call audio controller.
        callAudioController = new CallAudioController(this);
        
        // Reset the flag when calling.
        AppConfig.callFlag = false;
        
        // Register Headset Receiver
        IntentFilter intentFilter = new IntentFilter();
        // Headset plug broadcasts are sticky, so registerReceiver returns the last one and gives
        // the starting state without waiting for a change.
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        Intent intent = registerReceiver(headsetReceiver, intentFilter);
        if(intent != null) {
            headsetPlugged = intent.getIntExtra("state", 0) != 0;
        }
        callManager = TigerManager.getInstance().getCallManager();
        contactManager = TigerManager.getInstance().getContactManager();
        
        // Register theme listener.
        ThemeManager.getInstance().addListener((ThemeManager.ThemeListener) this);
        // The theme background is applied once here, and onThemeChanged re-applies it later.
        callingLayout.setBackgroundDrawable(ThemeManager.getInstance().getBackgroundDrawable());

        initForCurrentCall2();
    }
    
    /**
     * Undoes onCreate's setup: stops and releases the audio controller, detaches callHandler,
     * unregisters the headset receiver, the phone state listener and the theme listener, and
     * clears the background.
     */
    @Override
    public void onDestroy() {
        Logger.debug("onDestroy()");
        super.onDestroy();
        
        callAudioController.stop();
        callAudioController.release();
        
        if(callManager != null && callManager.getActiveCall() != null) {
            callManager.getActiveCall().removeHandler(callHandler);
        }
        
        unregisterReceiver(headsetReceiver);
        
        if(dialOutRingCircle != null) {
            dialOutRingCircle.release();
        }
        
        // Unregister phone state listener
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, 
                PhoneStateListener.LISTEN_NONE);
        
        // Clear the call background.
        callingLayout.setBackgroundDrawable(null);
        // Removed after clearing the background, so a theme change can no longer reach this
        // activity.
        ThemeManager.getInstance().removeListener(this);
    }

    /**
     * The back key is swallowed, so the call screen cannot be left that way; other keys keep their
     * normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Intents without extras are ignored. Only refresh_call_info=true rebinds the screen to the
     * current call.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("onNewIntent()");
        
        if(intent.getExtras() == null) {
            return;
        }
        
        reportNotificationClick();
        boolean refreshInfo = intent.getBooleanExtra("refresh_call_info", false);
        
        if(refreshInfo) {
            // The stored intent is replaced so initForCurrentCall2 reads the new contact extra.
            // The old dialog is dismissed before rebinding.
            setIntent(intent);
            if(callDialog != null && callDialog.isShowing()) {
                callDialog.dismiss();
            }
            initForCurrentCall2();
            updateCallUi(callManager.getActiveCall());
        }
    }
    
    /**
     * Clearing the flag stops later acquire calls from taking wake locks while the screen is not
     * in front.
     */
    @Override
    protected void onPause() {
        Logger.debug("onPause()");
        super.onPause();
        activityVisible = false;
    }
    
    /**
     * Re-acquires both locks for a live call, then redraws from the current call; a missing call
     * finishes the screen here.
     */
    @Override
    protected void onResume() {
        Logger.debug("onResume()");
        super.onResume();
        activityVisible = true;
        if(callManager.getActiveCall() != null && callManager.getActiveCall().getState().isActive()) {
            acquireLightWakeLock();
            acquireProximityWakeLock();
        }
        updateCallUi(callManager.getActiveCall());
    }

    /**
     * Checks whether the device is locked each time the screen starts, and cancels the
     * ongoing-call notification while the screen is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("onStart()");

        // If the keyguard is shown, disable it so that the call screen shows above it.
        keyguardShown = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (keyguardShown && keyguardLock != null) {
            keyguardLock.disableKeyguard();
        }
        
        CallNotifier.getInstance().cancel();
    }
    
    /**
     * Dismissing the dialog runs its listener, which may finish the screen. The locks are kept
     * while another of the app's screens is in front, such as the contact list opened from the
     * call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if(callDialog != null && callDialog.isShowing()) {
            callDialog.dismiss();
        }
        
        if(! AccountUtils.isAppInForeground(this)) {
            releaseLightWakeLock();
            releaseProximityWakeLock();
        }
        
        syncWithCallService();
    }

    /**
     * Tracks headset plug events. On plug-in it forces the speaker off and refreshes the speaker
     * button, except while an incoming call is ringing, when the speaker stays on. Unplugging only
     * updates headsetPlugged.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Broadcasts without a state extra are ignored.
                boolean state = intent.hasExtra("state");
                if(state) {
                    headsetPlugged = intent.getIntExtra("state", 0) == 0 ? false : true;
                    
                    if(callManager == null || callManager.getActiveCall() == null ||
                            callManager.getActiveCall().isOutgoing() || Call.CallState.RINGING != callManager.getActiveCall().getState()) {
                        if(headsetPlugged) {
                            ActivityHelper.setSpeakerOn(CallActivity.this, false);
                            int res = isSpeakerOn2() ? R.drawable.monkey_android_calling_speaker_click : R.drawable.monkey_android_calling_speaker;
                            speakerButton.setBackgroundResource(res);
                            speakerButton.setHighlighted(isSpeakerOn2()); 
                        }
                    }
                }
            }
        }
    };
}
