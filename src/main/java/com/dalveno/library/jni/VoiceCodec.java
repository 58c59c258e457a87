/*
 * Implements OpusEncoder with Concentus Opus through a static table of Engine entries. Each entry
 * holds its own encoder, decoder and key/value state; the codecs are built on first use, and the
 * helpers synchronize on the Engine. State keys set before the first encode are applied when the
 * encoder is built. Two static hooks, notifyNoiseDetect and noiseReport, act only in one named
 * process and only while the SessionManager singleton has a state and a session id. The first
 * broadcasts its result; the second passes its values to that state.
 */
package com.dalveno.library.jni;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.OpusEncoder;
import ai.evroza.videochat.ProcessUtils;
import ai.evroza.videochat.SessionManager;

import android.content.Context;
import android.content.Intent;

public class VoiceCodec implements OpusEncoder {
    /**
     * libdalveno's call codec, done with the served Concentus Opus codec. The echo reference and
     * the noise filters of the native engine are not rebuilt: the microphone frame is encoded as
     * it is. State keys are kept per handle; 257 sets the complexity and 259 the expected loss.
     */
    private static final java.util.Map<Long, Engine> engines = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong nextHandle = new java.util.concurrent.atomic.AtomicLong(1);

    /**
     * After nativeOpen publishes it, every read and write of these fields happens while holding
     * the Engine's own monitor.
     */
    private static final class Engine {
        int sampleRate;
        int channels;
        int bitRate;
        io.github.jaredmdobson.concentus.OpusEncoder encoder;
        io.github.jaredmdobson.concentus.OpusDecoder decoder;
        final java.util.Map<Integer, Integer> state = new java.util.HashMap<>();
    }

    private static long nativeOpen(int sampleRate, int channelCount, int bitRate) {
        final Engine engine = new Engine();
        engine.sampleRate = Opus.validRate(sampleRate);
        engine.channels = channelCount == 2 ? 2 : 1;
        engine.bitRate = bitRate;
        final long handle = nextHandle.getAndIncrement();
        engines.put(handle, engine);
        return handle;
    }

    /**
     * Picks the longest frame of 20, 10, 5 or 2.5 ms that fits in the available samples per
     * channel; the 60 and 40 ms entries are skipped by the ms10 <= 200 test. At 48000 Hz, 1000
     * available samples give 960 (20 ms) and 500 give 480 (10 ms); 0 means not even 2.5 ms fits.
     */
    private static int frameSize(Engine engine, int available) {
        for (int ms10 : new int[] {600, 400, 200, 100, 50, 25}) {
            final int samples = engine.sampleRate * ms10 / 10000;
            if (ms10 <= 200 && samples <= available) return samples;
        }
        return 0;
    }

    private static int nativeEncode(long nativeHandle, short[] pcm, int length, short[] reference, int referenceSize, short overlap, byte[] encoded) {
        // Callers pass (echo reference, offset, microphone frame, offset, delay in ms, output).
        final Engine engine = engines.get(nativeHandle);
        // The frame to encode is read from the reference parameter, starting at offset
        // referenceSize.
        final short[] mic = reference;
        if (engine == null || mic == null || encoded == null) return -1;
        try {
            synchronized (engine) {
                if (engine.encoder == null) {
                    engine.encoder = new io.github.jaredmdobson.concentus.OpusEncoder(engine.sampleRate, engine.channels,
                            io.github.jaredmdobson.concentus.OpusApplication.OPUS_APPLICATION_VOIP);
                    if (engine.bitRate > 0) engine.encoder.setBitrate(engine.bitRate);
                    // State stored before the encoder existed is applied once, right after it is
                    // built.
                    applyState(engine);
                }
                // The samples left after the offset choose the frame length: a 960-sample mono
                // array read from offset 0 gives 20 ms at 48000 Hz.
                final int frame = frameSize(engine, (mic.length - referenceSize) / engine.channels);
                if (frame <= 0) return -1;
                // Exactly one frame is coded per call; the output is bounded by encoded.length,
                // and the byte count is returned.
                return engine.encoder.encode(mic, referenceSize, frame, encoded, 0, encoded.length);
            }
        } catch (Exception e) {
            FileLogger.error("voice encode failed: " + e.getMessage());
            return -1;
        }
    }

    private static int nativeDecode(long nativeHandle, byte[] compressed, int length, int frameSizePerChannel, short[] out, int outCapacityPerChannel) {
        // Callers pass (packet or null, offset, length, output, fec flag).
        final Engine engine = engines.get(nativeHandle);
        if (engine == null || out == null) return -1;
        try {
            synchronized (engine) {
                if (engine.decoder == null) {
                    engine.decoder = new io.github.jaredmdobson.concentus.OpusDecoder(engine.sampleRate, engine.channels);
                }
                final int maxFrame = Math.min(out.length / engine.channels, engine.sampleRate * 120 / 1000);
                // outCapacityPerChannel carries the caller's fec flag; FEC decoding applies only
                // when there is a real packet.
                final boolean fec = outCapacityPerChannel != 0 && compressed != null;
                // Concealment of a null packet and FEC recovery both decode one 20 ms frame, 960
                // samples at 48000 Hz; a normal packet may fill up to 120 ms or the capacity of
                // out.
                final int frame = compressed == null || fec ? Math.min(maxFrame, engine.sampleRate / 50) : maxFrame;
                // length is the packet offset and frameSizePerChannel is its byte length, matching
                // the order callers use.
                final int samples = engine.decoder.decode(compressed, compressed == null ? 0 : length,
                        compressed == null ? 0 : frameSizePerChannel, out, 0, frame, fec);
                return samples * engine.channels;
            }
        } catch (Exception e) {
            FileLogger.error("voice decode failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Clamps complexity to 0..10 and loss to 0..100; a loss above 0 also turns on in-band FEC, so
     * key 259 set to 10 gives 10% expected loss with FEC, and 0 turns FEC off. Other keys are only
     * stored.
     */
    private static void applyState(Engine engine) {
        final Integer complexity = engine.state.get(257);
        if (complexity != null) engine.encoder.setComplexity(Math.max(0, Math.min(10, complexity)));
        final Integer loss = engine.state.get(259);
        if (loss != null) {
            engine.encoder.setPacketLossPercent(Math.max(0, Math.min(100, loss)));
            engine.encoder.setUseInbandFEC(loss > 0);
        }
    }

    private static int nativeSetCodecState(long nativeHandle, int key, int value) {
        final Engine engine = engines.get(nativeHandle);
        if (engine == null) return -1;
        synchronized (engine) {
            engine.state.put(key, value);
            // If the encoder already exists the value takes effect now; otherwise it waits for the
            // first encode.
            if (engine.encoder != null) applyState(engine);
        }
        return 0;
    }

    private static int nativeGetCodecState(long nativeHandle, int key) {
        final Engine engine = engines.get(nativeHandle);
        if (engine == null) return -1;
        synchronized (engine) {
            final Integer value = engine.state.get(key);
            // Unknown keys read as 0, while a missing engine gives -1.
            return value == null ? 0 : value;
        }
    }

    private static int nativeClose(long nativeLong) {
        return engines.remove(nativeLong) != null ? 0 : -1;
    }

    long nativeHandle = 0L;

    boolean opened = false;

    /**
     * encodeLock and decodeLock let encode and decode be called at once, but both helpers
     * synchronize on the same Engine, so their codec work does not overlap.
     */
    final Object encodeLock = new Object();
    final Object decodeLock = new Object();

    @Override
    public synchronized long open(int sampleRate, int channelCount, int bitRate) {
        nativeHandle = nativeOpen(sampleRate, channelCount, bitRate);
        // Handles count from 1, so a handle from nativeOpen is non-zero and opened is set.
        if (0L != nativeHandle) {
            opened = true;
            return nativeHandle;
        } else {
            return 0L;
        }
    }

    @Override
    public synchronized int close() {
        // The fields are reset only if the entry was actually removed; the method returns 0 in
        // every case.
        if (opened && 0 == nativeClose(nativeHandle)) {
            opened = false;
            nativeHandle = 0L;
        }
        return 0;
    }

    @Override
    public int decode(byte[] compressed, int compressedSize, int compressedSizePerChannel, short[] out, boolean fec) {
        if (opened) {
            synchronized (decodeLock) {
                // The fec flag travels as the last int, and nativeDecode treats any non-zero value
                // as a request for FEC.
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
     * The SessionManager singleton, fetched and cached by the first callback that passes the
     * process check.
     */
    static SessionManager service = null;

    public static void notifyNoiseDetect(final int result) {
        // The process name is looked up once and the answer cached; a failure to read it counts as
        // not being the voice process.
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

        // A broadcast is sent only for a positive result while a session with an id is active.
        if (null != service
                && service.state != null
                && service.getSessionId() != null
                && result > 0) {

            final Context ctx = AppContext.getContext();
            final Intent intent = new Intent("evbenex-broadcast-codec-noise-detect");
            intent.putExtra("ret", result);
            intent.setPackage(ctx.getPackageName());
            // Delivery is limited to this app's package and to receivers that hold the given
            // permission.
            ctx.sendBroadcast(intent, "dalveno.permission.ACCESS_SVC");

        }
    }

    /**
     * Makes the same process and session checks as notifyNoiseDetect but does not check type; the
     * values go straight to the session state.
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
