/*
 * Implements AudioCodec over the Concentus Opus codec through a static handle table. open
 * registers a Codec entry with the rate rounded up to one Opus accepts, and the encoder and
 * decoder in that entry are built on first use. decode, setGain, open and close share decodeLock,
 * while encode has its own lock, so encoding can run while decoding does. decode, encode and
 * setGain return -1 while opened is false, and close removes the table entry.
 */
package com.dalveno.library.jni;

import ai.evroza.videochat.AudioCodec;
import ai.evroza.videochat.FileLogger;

public class Opus implements AudioCodec {

    /**
     * libdalveno's Opus binding, done with the served Concentus codec (pure Java). A handle
     * names an encoder/decoder pair in this table.
     */
    private static final java.util.Map<Long, Codec> codecs = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong nextHandle = new java.util.concurrent.atomic.AtomicLong(1);

    /**
     * The encoder and decoder are created once and never rebuilt, so the rate, channel count and
     * bit rate fixed at open hold for the handle's whole life.
     */
    private static final class Codec {
        final int sampleRate;
        final int channels;
        final int bitRate;
        io.github.jaredmdobson.concentus.OpusEncoder encoder;
        io.github.jaredmdobson.concentus.OpusDecoder decoder;

        Codec(int sampleRate, int channels, int bitRate) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitRate = bitRate;
        }
    }

    /**
     * Rounds up to the next rate Opus accepts: 11025 becomes 12000 and 44100 becomes 48000;
     * anything above 48000 is clamped to 48000. The PCM is not resampled, so it is coded as if it
     * were at the rounded rate.
     */
    static int validRate(int sampleRate) {
        for (int r : new int[] {8000, 12000, 16000, 24000, 48000}) {
            if (sampleRate <= r) return r;
        }
        return 48000;
    }

    private static long nativeOpusOpen(int sampleRate, int channelCount, int bitRate) {
        // Any channel count other than 2 becomes mono.
        final Codec codec = new Codec(validRate(sampleRate), channelCount == 2 ? 2 : 1, bitRate);
        final long handle = nextHandle.getAndIncrement();
        codecs.put(handle, codec);
        return handle;
    }

    private static int nativeOpusEncode(long nativeHandle, short[] pcm, int length, byte[] encoded, int encodedSize) {
        final Codec codec = codecs.get(nativeHandle);
        if (codec == null) return -1;
        try {
            if (codec.encoder == null) {
                codec.encoder = new io.github.jaredmdobson.concentus.OpusEncoder(codec.sampleRate, codec.channels,
                        io.github.jaredmdobson.concentus.OpusApplication.OPUS_APPLICATION_VOIP);
                // A bit rate of 0 or less keeps the encoder's default.
                if (codec.bitRate > 0) codec.encoder.setBitrate(codec.bitRate);
            }
            // length counts interleaved samples, so it is divided by channels: 1920 stereo samples
            // give 960 per channel. The output limit is the smaller of encodedSize and the buffer
            // length.
            return codec.encoder.encode(pcm, 0, length / codec.channels, encoded, 0, Math.min(encodedSize, encoded.length));
        } catch (Exception e) {
            FileLogger.error("opus encode failed: " + e.getMessage());
            return -1;
        }
    }

    private static int nativeOpusDecode(long nativeHandle, byte[] compressed, short[] out, int length) {
        final Codec codec = codecs.get(nativeHandle);
        if (codec == null) return -1;
        try {
            if (codec.decoder == null) {
                codec.decoder = new io.github.jaredmdobson.concentus.OpusDecoder(codec.sampleRate, codec.channels);
            }
            // Decoding is capped at 120 ms, the longest Opus frame, and at what out can hold: at
            // 48000 Hz mono with a 4096-sample array, min(4096, 5760) = 4096.
            final int frameSize = Math.min(out.length / codec.channels, codec.sampleRate * 120 / 1000);
            // A null packet is passed with length 0, which makes the decoder conceal a lost frame.
            final int samples = codec.decoder.decode(compressed, 0, compressed == null ? 0 : length, out, 0, frameSize, false);
            // The decoder counts samples per channel; multiplying by channels gives the
            // interleaved count.
            return samples * codec.channels;
        } catch (Exception e) {
            FileLogger.error("opus decode failed: " + e.getMessage());
            return -1;
        }
    }

    private static int nativeOpusSetGain(long nativeHandle, int gainDb) {
        final Codec codec = codecs.get(nativeHandle);
        if (codec == null) return -1;
        try {
            if (codec.decoder == null) {
                codec.decoder = new io.github.jaredmdobson.concentus.OpusDecoder(codec.sampleRate, codec.channels);
            }
            // The decoder takes gain in 1/256 dB steps, so 6 dB becomes 1536.
            codec.decoder.setGain(gainDb * 256);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static int nativeOpusClose(long nativeLong) {
        return codecs.remove(nativeLong) != null ? 0 : -1;
    }

    long nativeHandle = 0;

    boolean opened = false;

    /**
     * Only encode takes encodeLock; open, close, decode and setGain all take decodeLock.
     */
    final Object encodeLock = new Object();
    final Object decodeLock = new Object();

	@Override
	public long open(int sampleRate, int channelCount, int bitRate) {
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
            synchronized (decodeLock) {
                return nativeOpusSetGain(nativeHandle, gainDb);
            }
        } else {
            FileLogger.error("Error: codec not opened");
            return -1;
        }
    }

	public long init(int sampleRate, int channelCount, int bitRate) {
        return open(sampleRate, channelCount, bitRate);
	}

	@Override
	public int close() {
        synchronized (decodeLock) {
            opened = false;
            // The handle is reset to 0 whatever happens; the result is -1 when the handle was not
            // in the table, as on a second close.
            final int res = nativeOpusClose(nativeHandle);
            nativeHandle = 0L;
            return res;
        }
	}

}
