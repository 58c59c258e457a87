package com.dalveno.library.jni;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.OpusEncoder;
import ai.evroza.videochat.ProcessUtils;
import ai.evroza.videochat.SessionManager;

import android.content.Context;
import android.content.Intent;

public class VoiceCodec implements OpusEncoder {
    static {
        try {
            DalvenoNative.isLoaded();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static native long nativeOpen(int sampleRate, int channelCount, int bitRate);
    private static native int nativeEncode(long nativeHandle, short[] pcm, int length, short[] reference, int referenceSize, short overlap, byte[] encoded);
    private static native int nativeDecode(long nativeHandle, byte[] compressed, int length, int frameSizePerChannel, short[] out, int outCapacityPerChannel);
    private static native int nativeSetCodecState(long nativeHandle, int key, int value);
    private static native int nativeGetCodecState(long nativeHandle, int key);
    private static native int nativeClose(long nativeLong);

    long nativeHandle = 0L;

    boolean opened = false;

    final Object encodeLock = new Object();
    final Object decodeLock = new Object();

    @Override
    public synchronized long open(int sampleRate, int channelCount, int bitRate) {
        // opened becomes true only for a nonzero handle. A failure returns 0 and leaves the codec
        // closed.
        nativeHandle = nativeOpen(sampleRate, channelCount, bitRate);
        if (0L != nativeHandle) {
            opened = true;
            return nativeHandle;
        } else {
            return 0L;
        }
    }

    @Override
    public synchronized int close() {
        // The state is cleared only when the native close returns 0. Otherwise the handle is kept
        // and opened stays true. The method always returns 0.
        if (opened && 0 == nativeClose(nativeHandle)) {
            opened = false;
            nativeHandle = 0L;
        }
        return 0;
    }

    @Override
    public int decode(byte[] compressed, int compressedSize, int compressedSizePerChannel, short[] out, boolean fec) {
        // Returns -1 when not open. Encoding uses a separate lock, so encode and decode may
        // overlap.
        if (opened) {
            synchronized (decodeLock) {
                return nativeDecode(nativeHandle, compressed, compressedSize, compressedSizePerChannel, out, fec ? 1 : 0);
            }
        } else {
            FileLogger.error("Error: codec not opened for decode");
            return -1;
        }
    }

    @Override
    public int encode(short[] pcm, int length, short[] reference, int referenceSize, short overlap, byte[] out) {
        if (opened) {
            synchronized (encodeLock) {
                return nativeEncode(nativeHandle, pcm, length, reference, referenceSize, overlap, out);
            }
        } else {
            FileLogger.error("Error: codec not opened for encode");
            return -1;
        }
    }

    @Override
    public synchronized int setCodecState(int key, int value) {
        if (opened) {
            return nativeSetCodecState(nativeHandle, key, value);
        } else {
            FileLogger.error("Error: codec not opened for set state");
            return -1;
        }
    }

    @Override
    public synchronized int getCodecState(int key) {
        if (opened) {
            return nativeGetCodecState(nativeHandle, key);
        } else {
            FileLogger.error("Error: codec not opened for get state");
            return -1;
        }
    }

    // noise callbacks are only handled in the voice process
    static Boolean isVoiceApp = null;
    /**
     * The first non-null instance is cached. A null result is retried on the next call.
     */
    static SessionManager service = null;

    public static void notifyNoiseDetect(final int result) {
        if (null == isVoiceApp) {
            try {
                isVoiceApp = "com.evbenex.voice".equals(ProcessUtils.getCurrentProcessName());
            } catch (Throwable t) {
                isVoiceApp = false;
            }
        }
        if (!isVoiceApp) {
            return;
        }

        if (null == service) {
            service = SessionManager.getInstance();
        }

        // Broadcasts only during a live session and for a positive result. The intent goes only to
        // this package, and only to receivers holding the permission.
        if (null != service
                && service.state != null
                && service.getSessionId() != null
                && result > 0) {

            final Context ctx = AppContext.getContext();
            final Intent intent = new Intent("evbenex-broadcast-codec-noise-detect");
            intent.putExtra("ret", result);
            intent.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intent, "dalveno.permission.ACCESS_SVC");

        }
    }

    /**
     * Same process and session gating as notifyNoiseDetect, but without the positive-result check.
     */
    public static void noiseReport(int type, int prevendWrite) {
        if (null == isVoiceApp) {
            try {
                isVoiceApp = "com.evbenex.voice".equals(ProcessUtils.getCurrentProcessName());
            } catch (Throwable t) {
                isVoiceApp = false;
            }
        }
        if (!isVoiceApp) {
            return;
        }

        if (null == service) {
            service = SessionManager.getInstance();
        }

        if (null != service
                && service.state != null
                && service.getSessionId() != null) {
            service.state.reportNoise(type, prevendWrite);
        }
    }
}
