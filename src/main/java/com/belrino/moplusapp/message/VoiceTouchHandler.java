package com.belrino.moplusapp.message;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.belrino.moplusapp.view.AudioRecordPromptView;
import com.belrino.moplusapp.view.MessageButtonMenuView;

/** VoiceRecorder as the new-message screen uses it: a recorded note, or a cancel. */
public class VoiceTouchHandler {

    public interface Listener {
        void onRecorded(String path, float seconds);

        void onCancel();
    }

    private final VoiceRecorder recorder;

    public VoiceTouchHandler(Context context, AudioRecordPromptView prompt, MessageButtonMenuView menu) {
        recorder = new VoiceRecorder(context, prompt, menu);
    }

    public void setListener(final Listener listener) {
        recorder.onCancel = listener == null ? null : new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        };
        recorder.setListener(listener == null ? null : new VoiceRecorder.RecordListener() {
            @Override
            public void onRecordStart() {
            }

            @Override
            public void onRecordFinish(String path, float seconds) {
                listener.onRecorded(path, seconds);
            }
        });
    }

    public void handleTouch(View view, MotionEvent event) {
        recorder.handleTouch(view, event);
    }
}
