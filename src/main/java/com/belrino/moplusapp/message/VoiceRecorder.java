package com.belrino.moplusapp.message;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belrino.moplusapp.view.AudioRecordPromptView;
import com.belrino.moplusapp.view.MessageButtonMenuView;
import com.belrino.tiger.api.storage.PathType;
import com.belrino.tiger.phone.PhoneManager;
import com.belrino.tiger.util.CountryCodeProvider;

import java.io.File;
import java.io.IOException;

/** Records a voice note while the talk button is held; sliding off the button cancels it. */
public class VoiceRecorder {

    public interface RecordListener {
        void onRecordStart();

        void onRecordFinish(String path, float seconds);
    }

    private final AudioRecordPromptView prompt;
    private RecordListener listener;
    Runnable onCancel;
    private MediaRecorder recorder;
    private String path;
    private long started;

    public VoiceRecorder(Context context, AudioRecordPromptView prompt, MessageButtonMenuView menu) {
        this.prompt = prompt;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void handleTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start();
                break;
            case MotionEvent.ACTION_MOVE:
                prompt.setCancelTipsVisible(event.getY() < 0);
                break;
            case MotionEvent.ACTION_UP:
                stop(event.getY() >= 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                stop(false);
                break;
            default:
                break;
        }
    }

    private void start() {
        String dir = PhoneManager.getInstance().getPathProvider().getPath(PathType.AUDIO_DIR);
        path = new File(dir, "note_" + System.currentTimeMillis() + ".amr").getPath();
        try {
            CountryCodeProvider.ensureDirectory(dir);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
            return;
        }
        started = SystemClock.elapsedRealtime();
        prompt.setVisibility(View.VISIBLE);
        prompt.startRecordingAnim();
        if (listener != null) {
            listener.onRecordStart();
        }
    }

    private void stop(boolean keep) {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            keep = false;
        }
        recorder.release();
        recorder = null;
        prompt.setVisibility(View.GONE);
        if (!keep) {
            new File(path).delete();
            if (onCancel != null) {
                onCancel.run();
            }
        } else if (listener != null) {
            listener.onRecordFinish(path, (SystemClock.elapsedRealtime() - started) / 1000f);
        }
    }
}
