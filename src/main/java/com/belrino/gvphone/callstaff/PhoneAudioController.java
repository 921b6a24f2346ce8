package com.belrino.gvphone.callstaff;

import android.content.Context;
import android.os.Vibrator;

import com.tellenix.XMPPSessionManager;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.util.ThreadPoolManager;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;

/**
 * A facade for the audio route and the system ringer. This class is not thread safe.
 */
public class PhoneAudioController {
	/**
	 * Vibrator timings in ms: start at once (0), vibrate 1000, pause 1000. With repeat index 1 it
	 * loops 1 s on, 1 s off until cancel().
	 */
	private static final long[] vibratePattern = {0, 1000, 1000};
	private AudioRouteState audioState;
	private boolean ringbackPlaying;
	private boolean active;
	private Vibrator vibrator;

	private int soundStreamId;

	public void setAudioState(final AudioRouteState audioState) {
		this.audioState = audioState;
		if (Data.isDebugging() && this.audioState != null) {
			HSLog.d("PhoneAudioState", this.audioState.toString());
		}
	}
	
    /**
     * Pushes the stored route to the session. audioState must already be set, or this throws
     * NullPointerException.
     */
    private void applyAudioState() {
    	XMPPSessionManager.instance.setSpeakerOn(audioState.isSpeakerOn());
    	XMPPSessionManager.instance.setMicrophoneMute(audioState.isMicrophoneMuted());
    	XMPPSessionManager.instance.hold(audioState.isBluetoothOn());
	}


    private void holdCall() {
    	XMPPSessionManager.instance.hold(true);
    	XMPPSessionManager.instance.setSpeakerOn(false);
    	XMPPSessionManager.instance.setMicrophoneMute(false);
    }

    private void resetAudio() {
    	XMPPSessionManager.instance.setSpeakerOn(false);
    	XMPPSessionManager.instance.setMicrophoneMute(false);
    }

	/**
	 * Every path except HEADSET and SPEAKER while active reads audioState, so it must be set
	 * first.
	 */
	public void handleEvent(final AudioEvent audioEvent) {

		switch (audioEvent) {
		case GSM:
			if (audioState.isWiredHeadsetOn()) {
				holdCall();
			} else {
				applyAudioState();
			}
			break;
		case HEADSET:
			// While active, the speaker is forced on whatever the headset state is, and the debug
			// log below is skipped.
			if (active) {
				XMPPSessionManager.instance.setSpeakerOn(true);
				return;
			}
			if (audioState.isHeadphoneOn()) {
				XMPPSessionManager.instance.setSpeakerOn(false);
			} else {
				XMPPSessionManager.instance.setSpeakerOn(audioState.isSpeakerOn());
			}
			break;
		case SPEAKER:
			if (!active) {
				XMPPSessionManager.instance.setSpeakerOn(audioState.isSpeakerOn());
				break;
			}
			// Speaker changes are ignored while active. Returning here also skips the debug log.
			return;
		case HOLD:
        	XMPPSessionManager.instance.hold(audioState.isBluetoothOn());
        	break;
		case MUTE:
			XMPPSessionManager.instance.setMicrophoneMute(audioState.isMicrophoneMuted());
			break;
		}
		if (Data.isDebugging() && audioState != null) {
			HSLog.d("PhoneAudioState", audioState.toString());
		}
	}

	public void setActive(final boolean isActive) {
		this.active = isActive;
	}

	/**
	 * Marks the call active and ringing until stopIncomingCall. The speaker switch is queued on
	 * the thread pool, so it may run after the tone starts.
	 */
	public void startIncomingCall(final Context context) {
		MyApplication.a(context).a();
		active = true;
		ringbackPlaying = true;
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			
			@Override
			public void run() {
				XMPPSessionManager.instance.setSpeakerOn(true);
			}
		});
		MyApplication.a(context).a(R.raw.monkey_android_audio_incoming_call_guitar, true, 2);
		// audioState must be non-null here. The vibrator is looked up once and reused on later
		// calls.
		if (audioState.isShouldVibrate()) {
			if (vibrator == null) {
				vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			}
			vibrator.vibrate(vibratePattern, 1);
		}
	}

	public void stopIncomingCall(final Context context) {

        if (vibrator != null) {
            vibrator.cancel();
        }
		MyApplication.a(context).a();
		// Speaker goes back off only if the stored route wants it off. Otherwise it stays on from
		// startIncomingCall.
		if(!audioState.isSpeakerOn()) {
			ThreadPoolManager.getInstance().addTask(new Runnable() {
				
				@Override
				public void run() {
					XMPPSessionManager.instance.setSpeakerOn(false);
				}
			});
		}
		ringbackPlaying = false;
		active = false;
	}

	public void stopRingback(final Context context) {
		MyApplication.a(context).a();
		ringbackPlaying = false;
	}

	public void playRingback(final Context context) {

		ringbackPlaying = true;
		MyApplication.a(context).a();
		MyApplication.a(context).a(R.raw.monkey_android_audio_ringbacktone, true, 0);
	}

	public void playBusy(final Context context) {
		MyApplication.a(context).a();
		MyApplication.a(context).a(R.raw.monkey_android_audio_call_busy, false, 0);
	}

	public void playMissed(final Context context) {
		MyApplication.a(context).a();
		MyApplication.a(context).a(R.raw.monkey_android_audio_call_missed, false, 0);
	}

	public void playNetworkProblem(final Context context) {
		MyApplication.a(context).a();
		MyApplication.a(context).a(R.raw.monkey_android_audio_call_network_problem, false, 0);
	}

	public void playCallEnd(final Context context) {
		MyApplication.a(context).a();
		MyApplication.a(context).a(R.raw.monkey_android_audio_call_end, false, 0);
	}

	/**
	 * The vibrator is only fetched when a ring vibrates, so it may still be null. resetAudio
	 * leaves speaker off and the microphone unmuted.
	 */
	public void endCall(final Context context) {
		if (vibrator != null) {
            vibrator.cancel();
        }
		if (ringbackPlaying) {
			MyApplication.a(context).a();
		}
		MyApplication.a(context).b(soundStreamId);
		resetAudio();
	}
}
