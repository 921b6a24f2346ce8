/*
 * Encodes audio through a native library, holding one native encoder handle per instance,
 * allocated with a mode and quality and freed at finalization.
 */
package com.gardelia.speexjni;

public class SpeexEncoder
{
    protected static native int allocate(int mode, int quality);
    protected static native void deallocate(int handle);

    static {
        System.loadLibrary("speex");
    }

    private final int nativeHandle;


    public SpeexEncoder(SpeexConfig config, int quality) {
        nativeHandle = allocate(config.mode, quality);
    }

    private static native int getFrameSize(int handle);
    /**
     * Synchronized like encodeAudio, so native calls on one handle run one at a time per instance.
     */
    public synchronized int frameSize() {
        return getFrameSize(nativeHandle);
    }

    private static native byte[] encode(int handle, short[] input);
    public synchronized byte[] encodeAudio(short[] input) {
        return encode(nativeHandle, input);
    }

    @Override
    protected void finalize() {
        deallocate(nativeHandle);
    }
}
