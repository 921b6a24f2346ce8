package com.belrino.moplusapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.tormerio.app.analytics.Analytics;

/** Counts how calls and chats end, for the rate prompt and analytics; plays the keypad's tones. */
public class CallEndTracker {

    public enum CallEndReason {
        CALL_END_NORMAL, CALL_END_BUSY, CALL_END_NETWORK_PROBLEM, MESSAGE_SENT_IN_CHAT, MESSAGE_RECEIVED_FORE,
        DTMF_0, DTMF_1, DTMF_2, DTMF_3, DTMF_4, DTMF_5, DTMF_6, DTMF_7, DTMF_8, DTMF_9, DTMF_STAR, DTMF_POUND
    }

    /** CallEndReason under the name the chat uses. */
    public interface Reason { CallEndReason MESSAGE_RECEIVED_FORE = CallEndReason.MESSAGE_RECEIVED_FORE; }

    private static CallEndTracker instance;

    private final SharedPreferences prefs;
    private ToneGenerator tones;

    private CallEndTracker(Context context) {
        prefs = context.getSharedPreferences("call_end_tracker", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new CallEndTracker(context.getApplicationContext());
    }

    public static CallEndTracker getInstance() {
        return instance;
    }

    public void track(CallEndReason reason) {
        prefs.edit().putInt(reason.name(), prefs.getInt(reason.name(), 0) + 1).commit();
        Analytics.logEvent("CallEnd_Tracked", "Reason", reason.name());
    }

    public void trackCallEnd(CallEndReason reason, int errorCode) { track(reason); }

    public void trackEnd(CallEndReason reason) { track(reason); }

    /** The keypad tone of a DTMF key. */
    public void play(CallEndReason key) {
        if (tones == null) {
            tones = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
        }
        int tone = key == CallEndReason.DTMF_STAR ? ToneGenerator.TONE_DTMF_S
                : key == CallEndReason.DTMF_POUND ? ToneGenerator.TONE_DTMF_P
                : ToneGenerator.TONE_DTMF_0 + key.ordinal() - CallEndReason.DTMF_0.ordinal();
        tones.startTone(tone, 150);
    }
}
