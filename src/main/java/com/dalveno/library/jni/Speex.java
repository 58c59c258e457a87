/*
 * Implements AudioCodec for decoding only. open records the rate times the channel count under a
 * new handle, decode writes zeros at the start of out and returns how many it wrote, and close
 * drops the handle. setGain always returns -1, and decode returns -1 until open has run.
 */
package com.dalveno.library.jni;

import ai.evroza.videochat.AudioCodec;
import ai.evroza.videochat.FileLogger;

public class Speex implements AudioCodec {
    /**
     * Stand-in for libdalveno's Speex decoder (no Speex codec is served): each packet decodes to
     * one 20 ms frame of silence at the opened rate.
     */
    private static final java.util.Map<Long, Integer> rates = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong nextHandle = new java.util.concurrent.atomic.AtomicLong(1);

    private static long nativeSpeexOpen(int sampleRate, int channelCount) {
        final long handle = nextHandle.getAndIncrement();
        // The stored value is the rate times the channels, so 16000 Hz stereo stores 32000.
        rates.put(handle, sampleRate * Math.max(1, channelCount));
        return handle;
    }

    private static int nativeSpeexDecode(long nativeHandle, byte[] compressed, short[] out, int outSizeBytes) {
        final Integer rate = rates.get(nativeHandle);
        // outSizeBytes is only checked for being positive; the count written comes from the stored
        // value and out.length.
        if (rate == null || compressed == null || outSizeBytes <= 0) return -1;
        // One 20 ms block: 32000 / 50 = 640 samples, cut to out.length if out is shorter.
        final int samples = Math.min(out.length, rate / 50);
        java.util.Arrays.fill(out, 0, samples, (short) 0);
        return samples;
    }

    private static void nativeSpeexClose(long nativeHandle) {
        rates.remove(nativeHandle);
    }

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
            // Gain is refused even when the codec is open.
            return -1;
        } else {
            FileLogger.error("Error: codec not opened");
            return -1;
        }
    }

    @Override
    public int close() {
        opened = false;
        // remove ignores a missing key, so closing an unknown or zero handle is harmless.
        nativeSpeexClose(nativeHandle);
        nativeHandle = 0;
        return 0;
    }

}
