package com.dalveno.library.jni;

import ai.evroza.videochat.AudioCodec;
import ai.evroza.videochat.FileLogger;

public class Speex implements AudioCodec {
    static {
        try {
            DalvenoNative.isLoaded();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Speex here only decodes.
     */
    private static native long nativeSpeexOpen(int sampleRate, int channelCount);
    private static native int nativeSpeexDecode(long nativeHandle, byte[] compressed, short[] out, int outSizeBytes);
    private static native void nativeSpeexClose(long nativeHandle);

    long nativeHandle = 0;

    boolean opened = false;

    @Override
    public long open(int sampleRate, int channelCount, int bitRate) {
        opened = true;
        nativeHandle = nativeSpeexOpen(sampleRate, channelCount);
        return nativeHandle;
    }

    final Object encodeLock = new Object();
    final Object decodeLock = new Object();
    @Override
    public int decode(byte[] compressed, short[] out, int outSizeBytes) {
        if (opened) {
            synchronized (decodeLock) {
                return nativeSpeexDecode(nativeHandle, compressed, out, outSizeBytes);
            }
        } else {
            FileLogger.error("Error: codec not opened");
            return -1;
        }
    }

    @Override
    public int setGain(int gainDb) {
        if (opened) {
            return -1;
        } else {
            FileLogger.error("Error: codec not opened");
            return -1;
        }
    }

    @Override
    public int close() {
        // Always returns 0.
        opened = false;
        nativeSpeexClose(nativeHandle);
        nativeHandle = 0;
        return 0;
    }

}
