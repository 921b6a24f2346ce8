/*
 * Decodes audio through a native library, holding one native decoder handle per instance from
 * construction until finalization.
 */
package com.gardelia.speexjni;

public class SpeexDecoder
{
    protected static native int allocate(int mode);
    protected static native void deallocate(int handle);

    static {
        System.loadLibrary("speex");
    }

    private final int nativeHandle;


    public SpeexDecoder(SpeexConfig config) {
        nativeHandle = allocate(config.mode);
    }

    private static native short[] decode(int handle, byte[] input);
    public short[] decodeAudio(byte[] input) {
        return decode(nativeHandle, input);
    }

    @Override
    protected void finalize() {
        // The native state is freed only when the garbage collector finalizes the object; the
        // class has no explicit release method.
        deallocate(nativeHandle);
    }
}
