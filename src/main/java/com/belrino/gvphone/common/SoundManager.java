package com.belrino.gvphone.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.model.ChatEvent;

import java.util.Vector;

/**
 * Plays sound pool effects and raw resources. Sounds requested before their sample has loaded are replayed once
 * loading completes.
 */
public class SoundManager {

    /** Logging tag */
    static String logTag = SoundManager.class.getSimpleName();

    /** Reference to the application context */
    private Context context;

    /** Where the sounds come from */
    private SoundPool soundPool;

    /** Maps sound keys to loaded sample ids */
    private SparseIntArray soundIds;

    /** Media player component used for the sound */
    MediaPlayer mediaPlayer;

    /** The audio manager handling the playback */
    private AudioManager audioManager;

    /** Drops the media player after an error */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        // Dropping the field makes the next playRawResource create a new player. Returning false
        // also lets MediaPlayer invoke its OnCompletionListener.
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mediaPlayer = null;
            return false;
        }
    };

    /** To keep track of the last stream */
    int lastStreamId;

    /**
     * Creates an instance of the sound player with the given context. Loads the resources for the sound manager
     * 
     * @param context
     *            The context of the application
     */
    public SoundManager(final Context context) {
        this.context = context;
        loadSounds(context);
    }

    /**
     * Load the sounds into the sound manager, and assigns the according resources to the given keys
     * 
     * @param aContext
     *            The application context
     */
    private void loadSounds(final Context aContext) {
        // At most 2 streams play at once. Starting a third one stops one of the active streams.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        if (soundPool != null) {
            soundIds = new SparseIntArray();
            // Keys are ChatEvent ordinals. load returns a sample id at once while decoding
            // continues in the background. A play of that sample before loading completes returns
            // 0.
            soundIds.put(ChatEvent.DTMF_1.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_1, 1));
            soundIds.put(ChatEvent.DTMF_2.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_2, 1));
            soundIds.put(ChatEvent.DTMF_3.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_3, 1));
            soundIds.put(ChatEvent.DTMF_4.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_4, 1));
            soundIds.put(ChatEvent.DTMF_5.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_5, 1));
            soundIds.put(ChatEvent.DTMF_6.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_6, 1));
            soundIds.put(ChatEvent.DTMF_7.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_7, 1));
            soundIds.put(ChatEvent.DTMF_8.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_8, 1));
            soundIds.put(ChatEvent.DTMF_9.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_9, 1));
            soundIds.put(ChatEvent.DTMF_0.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_0, 1));
            soundIds.put(ChatEvent.DTMF_STAR.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_star, 1));
            soundIds.put(ChatEvent.DTMF_POUND.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_dtmf_pound, 1));

            soundIds.put(ChatEvent.MESSAGE_RECEIVED_FORE.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_message_received_fore, 1));
            soundIds.put(ChatEvent.MESSAGE_RECEIVED_BACK.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_message_received_back, 1));
            soundIds.put(ChatEvent.MESSAGE_SENT_IN_CHAT.ordinal(),
                    soundPool.load(aContext, R.raw.monkey_android_audio_message_sent_in_chat, 1));
        }

        // Replay a pending sound once its sample has finished loading
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Only the first pending entry for the loaded sample is replayed and removed.
                // Returning right after remove avoids changing the Vector while the for-each loop
                // still iterates it. The replay passes false, so a second failure is not queued
                // again.
                if (pendingSounds != null) {
                    for (PendingSound pendingSound : pendingSounds) {
                        if (sampleId == soundIds.get(pendingSound.soundKey)) {
                            lastStreamId =
                                    playSoundWithStream(pendingSound.loop, pendingSound.soundKey,
                                            pendingSound.streamType, false);
                            HSLog.i(logTag, "SoundManager replay when loaded:" + lastStreamId);
                            pendingSounds.remove(pendingSound);
                            return;
                        }
                    }
                }
            }
        });
    }

    /** Tracks sound that should be played once loading completes */
    Vector<PendingSound> pendingSounds = new Vector<PendingSound>();

    /**
     * Plays the sound with the assigned ID once
     * 
     * @param aSoundId
     *            The assigned ID of the sound to play
     * 
     * @return The ID of the played stream, or 0 if the sound could not be played
     */
    public int playSound(final int aSoundId) {
        // We only play the sound once
        return playSoundLooped(0, aSoundId);
    }

    /** A key's tone (keys as ChatEvent ordinals, DTMF_0..DTMF_POUND). */
    public int sendDtmf(final int aSoundId) {
        // Keys are the same ChatEvent ordinals used in loadSounds. The tone plays once.
        return playSound(aSoundId);
    }

    /**
     * Plays the sound with the assigned ID on the music stream
     * 
     * @param aNumerOfRepetitions
     *            The loop value passed to the sound pool
     * @param aSoundId
     *            The assigned ID of the sound to play
     * 
     * @return The ID of the played stream, or 0 if the sound could not be played
     */
    public int playSoundLooped(final int aNumerOfRepetitions, final int aSoundId) {
        return playSoundWithStream(aNumerOfRepetitions, aSoundId, AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Plays the sound with the assigned ID at the volume of the given stream
     * 
     * @param aNumerOfRepetitions
     *            The loop value passed to the sound pool
     * @param aSoundId
     *            The assigned ID of the sound to play
     * @param aStreamType
     *            The stream whose volume is used
     * @param playIfUnloaded
     *            Whether to queue the sound for replay if it could not be played
     * 
     * @return The ID of the played stream, or 0 if the sound could not be played
     */
    public int playSoundWithStream(final int aNumerOfRepetitions, final int aSoundId,
            final int aStreamType, boolean playIfUnloaded) {
        // The loop value goes to SoundPool.play. 0 plays once and -1 loops until stopped.
        int numberOfRepetitions = aNumerOfRepetitions;
        int streamId = 0;
        if (soundPool != null) {
            // Use the volume of the given stream
            int audioLevel = 0;
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioLevel = audioManager.getStreamVolume(aStreamType);
            }

            // Now play the sound with the according configuration
            streamId =
                    soundPool.play(soundIds.get(aSoundId), audioLevel, audioLevel, 1,
                            numberOfRepetitions, 1.0f);
            // A result of 0 means play failed, for example because the sample is still loading. An
            // unknown key also maps to sample 0 through SparseIntArray.get and yields 0 as well.
            if (streamId == 0) {
                if (pendingSounds == null) {
                    pendingSounds = new Vector<PendingSound>();
                }

                // Queued entries are replayed by the load-complete listener. Each failed call adds
                // another entry, including repeats of the same key.
                if (playIfUnloaded) {
                    PendingSound pendingSound = new PendingSound(this);
                    pendingSound.loop = aNumerOfRepetitions;
                    pendingSound.soundKey = aSoundId;
                    pendingSound.streamType = aStreamType;

                    pendingSounds.add(pendingSound);
                }
            }
        }
        return streamId;
    }

    /**
     * Stop playback
     * 
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Same as stopPlayback.
     */
    public void a() {
        stopPlayback();
    }

    /**
     * Play an raw resource
     * 
     * @param resId
     */
    public void playRawResource(final int resId, final boolean looping, final int audioStreamType) {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            final int volume = audioManager.getStreamVolume(audioStreamType);
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // reset returns a reused player to its idle state, which setDataSource and the setters
            // need. This holds even when the previous sound is still playing or failed.
            mediaPlayer.reset();
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setLooping(looping);
            mediaPlayer.setAudioStreamType(audioStreamType);
            final AssetFileDescriptor fd = context.getResources().openRawResourceFd(resId);
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getDeclaredLength());
            // MediaPlayer keeps its own reference after setDataSource, so the descriptor can be
            // closed as soon as that call returns.
            fd.close();
            // Preparation runs asynchronously. Playback starts only from the prepared callback
            // below.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (Exception ex) {
            // Drop the player so the next call creates a new one
            ex.printStackTrace();
            mediaPlayer = null;
        }
    }

    /**
     * Same as playRawResource.
     */
    public void a(final int resId, final boolean looping, final int audioStreamType) {
        playRawResource(resId, looping, audioStreamType);
    }

    /**
     * Stops the given stream
     * 
     * @param aStreamId
     *            The stream to stop, or 0 for the last replayed stream
     */
    public void stopSound(final int aStreamId) {
        // A stream id of 0 stops lastStreamId, which only the load-complete replay sets.
        if (soundPool != null) {
            if (aStreamId == 0) {
                soundPool.stop(lastStreamId);
            } else {
                soundPool.stop(aStreamId);
            }
        }
    }

    /**
     * Same as stopSound.
     */
    public void b(final int aStreamId) {
        stopSound(aStreamId);
    }
}
