package com.belrino.moplusapp.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.belrino.tiger.api.Call;

/** Puts the phone's audio in call mode while a call is connected, and tells the call screen the time connected as each second passes. */
public class CallAudioController {

    public interface CallAudioListener {
        void updateElapsedTime(long seconds);
    }

    private final AudioManager audioManager;
    private final CallAudioListener listener;
    private final Handler handler = new Handler();
    private Call call;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, call == null ? 1000 : 1000 - call.getDuration() % 1000);
        }
    };

    public CallAudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        listener = (CallAudioListener) context;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public void start() {
        if (!running) {
            running = true;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            handler.post(tick);
        }
    }

    public void stop() {
        if (running) {
            running = false;
            handler.removeCallbacks(tick);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void refresh() {
        if (call != null) {
            listener.updateElapsedTime(call.getDuration() / 1000);
        }
    }

    public void release() {
        stop();
        call = null;
    }
}
