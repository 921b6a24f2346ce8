/*
 * Turns broadcasts about call signaling, media, connectivity, headset and screen state into call
 * state changes on the activity. onReceive picks a handler by action string. The handlers update
 * flags and timing fields on the activity, drive its audio manager and views, and post codes to
 * uiHandler for UI work. Remote reject, remote hangup and connection loss each save a call record
 * and call state info, reset CallLauncher.current and finish the activity. Flags such as
 * isConnected, isRinging, shouldRate and timeoutHandled keep one-time steps from running again
 * when the same kind of broadcast repeats.
 */
package com.belrino.gvphone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.tellenix.XMPPSessionManager;
import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.Data;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.AudioEvent;
import com.belrino.gvphone.callstaff.CallDirection;
import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.callstaff.CallOptions;
import com.belrino.gvphone.callstaff.CallRecordBuilder;
import com.belrino.gvphone.callstaff.TextHolder;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.contacts.CallControlBase;

import java.util.HashMap;
import java.util.Map;

class CallingActivity$7 extends BroadcastReceiver {

    /**
     * Set by the first media error, packet timeout or peer-offline broadcast, so endCall and the
     * failure alert run only once across those three actions.
     */
    private boolean timeoutHandled;
    final CallingActivity activity;

    CallingActivity$7(CallingActivity paramCallingActivity) {
        activity = paramCallingActivity;
    }

    /**
     * A closed Gtalk connection is treated the same as losing the network.
     */
    private void onGtalkClosed() {
        handleConnectionLost();
    }

    /**
     * Ends the call after the remote side hung up. The tone to stop depends on direction: the
     * ringtone for a received call, ringback for an outgoing one. A call that never connected is
     * recorded as Missed, while a connected one gets the hangup tone and its chronometer stopped.
     */
    private void handleRemoteHangup(TextHolder textHolder) {
        activity.callEndParams.put("EndReason", "Remote_Hangup");
        String terminateMsg = textHolder.getText();
        if (terminateMsg != null) {
            activity.handleTerminateMessage(terminateMsg, CallLauncher.current.getDirection().ordinal());
        }
        activity.callStateHint.setText(activity.getApplicationContext().getResources().getString(R.string.call_ended));
        if (CallLauncher.current.getDirection() == CallDirection.Received) {
            activity.audioManager.stopRingtone(activity.getApplicationContext());
        } else {
            activity.audioManager.stopRingbackTone(activity.getApplicationContext());
        }
        if (activity.isConnected) {
            activity.audioManager.playHangupTone(activity.getApplicationContext());
            activity.callChronometer.stop();
        } else {
            activity.callInitParams.put("CallStatus", "Missed");
            GVoiceSettings.callEndEvent = "MissedCall";
        }

        CallRecordBuilder builder = activity.buildCallRecord();
        CallControlBase.saveCallRecord(builder);
        CallOptions callOptions = activity.buildCallStateInfo();
        CallingActivity.saveCallStateInfo(activity, callOptions);
        CallLauncher.current.reset();
        activity.finish();
    }

    private void onNetworkLost() {
        handleConnectionLost();
    }

    /**
     * Runs at most once per activity because isRinging is set on first entry and checked here, so
     * a network loss and a Gtalk close arriving together end the call only once. It stops all
     * tones, hangs up the XMPP session and saves the record. It shows the network alert and logs
     * Call_Failed only if the remote was reachable or the call had connected.
     */
    private void handleConnectionLost() {
        if (!activity.isRinging) {
            activity.isRinging = true;
            activity.callEndParams.put("Network", CommonUtils.getNetworkType(activity));
            activity.callEndParams.put("EndReason", "Connection_Lost");
            activity.callInitParams.put("CallStatus", "Other");

            activity.audioManager.stopAllTones(activity.getApplicationContext());
            XMPPSessionManager.instance.Hangup();

            CallRecordBuilder builder = activity.buildCallRecord();
            CallControlBase.saveCallRecord(builder);
            CallOptions callOptions = activity.buildCallStateInfo();
            CallingActivity.saveCallStateInfo(activity, callOptions);

            if (CallLauncher.current.isRemoteReachable() || activity.isConnected) {
                activity.showAlert(activity.getResources().getString(R.string.network_problem));

                Map<String, String> eventAttributes = new HashMap<String, String>();
                eventAttributes.put("Reason", "NetworkFailure");
                HSAnalytics.sharedAnalytics().logEvent("Call_Failed", eventAttributes);
            }
            CallLauncher.current.reset();
            activity.finish();
        }
    }

    /**
     * The first media-ready broadcast marks the call connected; later ones do nothing because
     * isConnected is already true.
     */
    private void handleCallMediaReady() {
        if (!activity.isConnected) {
            // Init connected status
            if (!activity.isCallAnswered) {
                activity.cancelRingTimer();
                activity.audioManager.stopRingbackTone(activity.getApplicationContext());
            }
            activity.isConnected = true;
            // Both times are whole seconds by integer division, so 12,900 ms since callStartTime
            // gives 12. acceptToTalkTime is measured from answerTime, which handleCallConnecting
            // sets.
            activity.mediaSetupTime = (SystemClock.elapsedRealtime() - activity.callStartTime) / 1000;
            activity.acceptToTalkTime = (SystemClock.elapsedRealtime() - activity.answerTime) / 1000;

            activity.callInitParams.put("CallStatus", "Success");

            activity.callStateHint.setText("");

            activity.uiHandler.sendEmptyMessage(9);

            activity.showMuteHoldButtons();

            hideCallWidgets();
            activity.cancelUpdateTimer();
            activity.startChronometer();
            activity.isSelfHangup = true;
            activity.startNetworkMonitor();
        }
    }

    /**
     * Records the moment of answer. calleeAcceptTime is whole seconds from call start: a call
     * started at 1,000,000 ms and answered at 1,007,900 ms gives 7.
     */
    private void handleCallConnecting() {
        activity.isCallAnswered = true;
        activity.answerTime = SystemClock.elapsedRealtime();
        activity.calleeAcceptTime = (activity.answerTime - activity.callStartTime) / 1000;

        if (!activity.isConnected) {
            activity.callStateHint.setText(activity.getApplicationContext().getResources().getString(R.string.connecting_hint));
            activity.cancelRingTimer();
            activity.audioManager.stopRingbackTone(activity.getApplicationContext());
        }
    }

    /**
     * The remote refused or was busy: ringback is replaced by the busy tone, the call is saved
     * with status Remote_Rejected, an alert is shown, and Call_Failed is logged with reason
     * RemoteBusy.
     */
    private void handleRemoteRejected() {
        activity.callInitParams.put("CallStatus", "Remote_Rejected");
        
        activity.audioManager.stopRingbackTone(activity.getApplicationContext());
        // Remote Busy
        activity.audioManager.playBusyTone(activity.getApplicationContext());
        activity.updateStartTime();

        // Rejected
        CallRecordBuilder builder = activity.buildCallRecord();
        CallControlBase.saveCallRecord(builder);
        CallOptions callOptions = activity.buildCallStateInfo();
        CallingActivity.saveCallStateInfo(activity, callOptions);
        CallLauncher.current.reset();
        activity.showAlert(activity.getResources().getString(R.string.busy_number));

        Map<String, String> eventAttributes = new HashMap<String, String>();
        eventAttributes.put("Reason", "RemoteBusy");
        HSAnalytics.sharedAnalytics().logEvent("Call_Failed", eventAttributes);
        activity.finish();
    }

    private void hideCallWidgets() {
        activity.rotateIndicatorView.setVisibility(View.INVISIBLE);
        activity.dialCircleImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() is compared without a null check, so each broadcast reaching here must carry
        // an action.
        if (intent.getAction().equals("com.belrino.gvphone.rejectcall")) {
            handleRemoteRejected();
        } else if (intent.getAction().equals("com.belrino.gvphone.endcall")) {
            // The terminate text may be absent, in which case handleRemoteHangup skips
            // handleTerminateMessage.
            String terminateMsg = (String) intent.getCharSequenceExtra("terminateMsg");
            TextHolder textHolder = new TextHolder();
            textHolder.setText(terminateMsg);
            handleRemoteHangup(textHolder);
        } else if (intent.getAction().equals("com.belrino.gvphone.answercall")) {
            handleCallConnecting();
        } else if (intent.getAction().equals("com.belrino.gvphone.RingBackTone")) {
            // shouldRate lets only the first ringback broadcast count: it stores whole seconds
            // from call start and posts 12, which starts the ringback tone in the handler.
            if (!activity.shouldRate) {
                activity.shouldRate = true;
                activity.ringbackStartSeconds = (SystemClock.elapsedRealtime() - activity.callStartTime) / 1000;
                activity.uiHandler.sendEmptyMessage(12);
            }

        } else if (intent.getAction().equals(Data.Action.MediaReady)) {
            handleCallMediaReady();
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The noConnectivity extra is true when no network is left; regaining a network is
            // ignored.
            boolean isConnected = !intent.getBooleanExtra("noConnectivity",
                    false);
            if (!isConnected) {
                onNetworkLost();
            }
        } else if (intent.getAction().equals(Data.Action.GtalkConClosed)) {
            onGtalkClosed();
        } else if (intent.getAction().equals(Data.Action.MissedCall)) {
            // A missed call is saved as a received-direction record starting now with end time -1,
            // and a toast shows the caller's number formatted into single_missed_call.
            activity.callInitParams.put("CallStatus", "Missed");
            
            activity.audioManager.playMissedCallTone(activity
                    .getApplicationContext());
            String phoneNum = intent.getStringExtra("from");
            String displayText = activity.getApplicationContext()
                    .getResources().getString(R.string.single_missed_call);
            CallRecordBuilder builder = new CallRecordBuilder();
            builder.setTag(activity.localNumber)
                    .setId(phoneNum)
                    .setLabel(null)
                    .setCode(CallDirection.Received.ordinal())
                    .setStartTime(System.currentTimeMillis()).setEndTime(-1L);
            CallControlBase.saveCallRecord(builder);
            Toast.makeText(activity.getApplicationContext(), String.format(displayText, phoneNum),
                    Toast.LENGTH_LONG).show();
        } else if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            if (intent.hasExtra("state")) {
                // A state of 0 means unplugged. Plugging in turns the speaker off and unmutes,
                // then message 11 refreshes the speaker button.
                if (intent.getIntExtra("state", 0) == 0) {
                    activity.callAudioControl.setHeadsetConnected(false);
                } else {
                    activity.callAudioControl.setHeadsetConnected(true);
                    activity.callAudioControl.setSpeakerEnabled(false);
                    activity.callControlState.setMuted(false);
                    activity.uiHandler.sendEmptyMessage(11);
                }
                
                // The HEADSET audio event is handed to the TaskExecutor for both plug and unplug.
                TaskExecutor.getInstance().execute(new Runnable() {
					
					@Override
					public void run() {
                        activity.audioManager.handleAudioEvent(AudioEvent.HEADSET);
					}
				});
            }
        } else if (intent.getAction().equals(Data.Action.MediaPacketError)
                || intent.getAction().equals(Data.Action.MediaPacketTimeOut)
                || intent.getAction().equals(Data.Action.PeerGtalkOffline)) {
			if (timeoutHandled) {
                return;
			}
            timeoutHandled = true;
            activity.endCall();

            // The alert and the analytics event appear only if the remote was reachable or the
            // call had connected.
            if (CallLauncher.current.isRemoteReachable() || activity.isConnected) {
                activity.showAlert(activity.getResources().getString(R.string.call_notrespond));

                Map<String, String> eventAttributes = new HashMap<String, String>();
                eventAttributes.put("Reason", "RemoteBusy");
                HSAnalytics.sharedAnalytics().logEvent("Call_Failed",
                        eventAttributes);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Android's Chronometer keeps counting from its base while stopped, so stopping it
            // with the screen off only pauses display updates, and restarting it on screen on
            // shows the correct elapsed time.
            activity.isActive = false;
            if (activity.callChronometer != null) {
                activity.callChronometer.stop();
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            if (activity.callChronometer != null) {
                activity.callChronometer.start();
            }
            activity.isActive = true;
        } else if (intent.getAction().equals(Data.Action.RedirectError)) {
            activity.finish();
        } else if (intent.getAction().equals("com.tormerio.homekey_pressed_action")) {
            // Home key presses are ignored during a call
        }
    }
}
