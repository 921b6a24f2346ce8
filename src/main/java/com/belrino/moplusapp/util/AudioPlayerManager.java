package com.belrino.moplusapp.util;

/** The one voice note playing at a time. */
public class AudioPlayerManager {

    private static final AudioPlayerManager instance = new AudioPlayerManager();

    private final AudioPlayer player = new AudioPlayer();

    public static AudioPlayerManager getInstance() {
        return instance;
    }

    public AudioPlayer.State getState() {
        return player.getState();
    }

    public void play(String path) {
        player.play(path);
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.stop();
    }
}
