package com.dalveno.library.jni;

import ai.evroza.videochat.AudioCodec;
import ai.evroza.videochat.FileLogger;

public class Opus implements AudioCodec {

    static {
        try {
            DalvenoNative.isLoaded();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static native long nativeOpusOpen(int sampleRate, int channelCount, int bitRate);
    private static native int nativeOpusEncode(long nativeHandle, short[] pcm, int length, byte[] encoded, int encodedSize);
    private static native int nativeOpusDecode(long nativeHandle, byte[] compressed, short[] out, int length);
    private static native int nativeOpusSetGain(long nativeHandle, int gainDb);
    private static native int nativeOpusClose(long nativeLong);

    long nativeHandle = 0;

    boolean opened = false;

    final Object encodeLock = new Object();
    final Object decodeLock = new Object();

	@Override
	public long open(int sampleRate, int channelCount, int bitRate) {
        // open and close hold decodeLock, so a decode never runs while the handle is being
        // replaced or freed.
        synchronized (decodeLock) {
            opened = true;
            nativeHandle = nativeOpusOpen(sampleRate, channelCount, bitRate);
            return nativeHandle;
        }
	}

	@Override
	public int decode(byte[] compressed, short[] out, int length) {
        if (opened) {
            synchronized (decodeLock) {
                return nativeOpusDecode(nativeHandle, compressed, out, length);
            }
        } else {
            FileLogger.error("Error: codec not opened");
            return -1;
        }
    }

	/**
	 * encode and decode use separate locks, so one handle may encode and decode at the same time.
	 */
	public int encode(short[] pcm, int length, byte[] out, int outSizeBytes) {
        if (opened) {
            synchronized (encodeLock) {
                return nativeOpusEncode(nativeHandle, pcm, length, out, outSizeBytes);
            }
        } else {
            FileLogger.error("Error: codec not opened");
            return -1;
        }
    }

	@Override
	public int setGain(int gainDb) {
        if (opened) {
            return nativeOpusSetGain(nativeHandle, gainDb);
        } else {
            FileLogger.error("Error: codec not opened");
            return -1;
        }
    }

	@Override
	public int close() {
        synchronized (decodeLock) {
            // opened is cleared first, so later calls get -1. The handle is reset to 0 after the
            // native close.
            opened = false;
            final int res = nativeOpusClose(nativeHandle);
            nativeHandle = 0L;
            return res;
        }
	}

}
