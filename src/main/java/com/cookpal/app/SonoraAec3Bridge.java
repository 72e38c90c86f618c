package com.cookpal.app;

/**
 * The JNI bridge to the Sonora AEC3 software echo canceller in native library
 * {@code sonora_aec3_bridge}, which AudioEngine loads before it makes a bridge.
 * All frames are 10 ms of 16 kHz mono PCM (160 samples).
 */
public final class SonoraAec3Bridge {

    /** The native processor, set by create() and cleared by release(). */
    private long handle;

    /** Makes the processor; returns whether it was made. */
    public native boolean create();

    /** Takes one far-end (played) frame as the echo reference. */
    public native void render(short[] frame);

    /** Cancels the echo in one captured frame, in place. */
    public native void processCapture(short[] frame);

    /** Frees the processor. */
    public native void release();
}
