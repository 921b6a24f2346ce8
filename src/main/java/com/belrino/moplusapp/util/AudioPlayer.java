package com.belrino.moplusapp.util;

import android.media.MediaPlayer;

import java.io.IOException;

/** Plays one voice note. */
public class AudioPlayer {

    public enum State {
        IDLE, PLAYING
    }

    private MediaPlayer player;

    public State getState() {
        return player != null && player.isPlaying() ? State.PLAYING : State.IDLE;
    }

    public void play(String path) {
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
