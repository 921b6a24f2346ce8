package com.belrino.gvphone.common;

/**
 * A sound that was requested before it could be played
 */
class PendingSound {
    /** The loop value to play the sound with */
    public int loop;

    /** The type of sound that is to be played */
    public int soundKey;

    /** The type of stream to play the sound */
    public int streamType;

    /**
     * The manager whose loaded samples soundKey refers to. It is fixed at creation.
     */
    final SoundManager owner;

    /**
     * Creates an instance for the given sound manager
     */
    PendingSound(SoundManager owner) {
        this.owner = owner;
    }

}
