/*
 * Wraps one native H.264 codec handle whose role, encoder or decoder, is fixed at construction.
 * Calls must go in order: create() obtains the handle and the supported color format list,
 * configure() checks and applies settings, encode or decode calls follow, and release() frees the
 * handle. The NalUnit decode path sizes a YUV buffer from the dimensions the last decode reported,
 * then wraps the output in an RtpPacket. setBitrate maps bitrate to one of three encoder
 * resolutions, keeping state across calls so that one-step changes wait for confirmation.
 */
package com.dalveno.video.codec;

import ai.evroza.videochat.CallOptions;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.NalUnit;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.VideoFormat;
import ai.evroza.videochat.RtpPacket;
import ai.evroza.videochat.CodecConfig;

import com.dalveno.jni.DalvenoAppNative;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Stand-in for libzayhuapp's OpenH264 binding (no H.264 codec is rebuilt): creating an encoder or
// decoder gives the 0 handle, which the code treats as a failed creation.
public class OpenH264Codec {

    /**
     * Read once when the class loads; configure() fails for every instance if the native library
     * was not loaded.
     */
    private static final boolean nativeLoaded = DalvenoAppNative.isLoaded();
    /**
     * Zero means no native codec exists, and forceIFrame() checks for it.
     */
    private long handle = 0;
    private String codecName;
    /**
     * After each decode, slot 0 holds the reported width and slot 1 the reported height.
     */
    private int[] outInfo = new int[4];
    /**
     * Dimensions from the last decode that reported a size; used to size the next output buffer,
     * and zero until then.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int[] encodeInfo = new int[2];
    /**
     * Encoder resolution as chosen by setBitrate, starting at 0 rather than the configured size.
     */
    private int width;
    private int height;
    /**
     * Last bitrate sent to the native encoder, used to skip changes of 5000 or less.
     */
    private int bitrate;
    private int[] reserved = new int[16];
    private boolean encoder;
    private CodecConfig config;
    private List<Integer> supportedFormats;
    private byte[] scratch;
    private boolean lowEnd = CallOptions.lowEndDevice;
    /**
     * Tier index (2, 3 or 4) of the previous setBitrate call; -100 marks that no call has happened
     * yet.
     */
    private int lastEncoderBlank2 = -100;
    private static boolean debugLog;

    public OpenH264Codec(boolean encoder) {
        this.codecName = encoder ? "com.evbenex.ENCODER.openh264" : "com.evbenex.DECODER.openh264";
        this.encoder = encoder;
    }

    public String getName() {
        return codecName;
    }

    public void release() {

            FileLogger.info("release codec");
            if (handle != 0) {
                if (this.encoder) {
                    this.nativeReleaseEncoder(handle);
                } else {
                    this.nativeReleaseDecoder(handle);
                }
            } else {
                if(debugLog) {
                    FileLogger.info("release codec while codec addr is 0!");
                }
            }

    }

    public boolean isSupported() {
        return true;
    }

    /**
     * For an encoder, create() must run first, because the format check reads the list it builds.
     * A nonzero native result counts as failure.
     */
    public boolean configure(CodecConfig config) {
        if (!nativeLoaded) {
            return false;
        }
        if (encoder) {
            if (config == null) {
                return false;
            }
            this.config = config;
            if (!getSupportedFormats().contains(this.config.colorFormat)) {
                FileLogger.error("not supported color format:" + this.config.colorFormat);
                return false;
            }
            // The scratch buffer below is sized w*h*3/2, the byte count of a 4:2:0 frame, for
            // example 640x480 gives 460800.
            long error = this.nativeConfigureEncoder(handle, this.config.colorFormat, this.config.width, this.config.height, this.config.frameRate, 23, config.bitrateFactor * 20);
            if (error != 0) {
                FileLogger.error("configure OpenH264 encoder error:" + error);
                return false;
            }
            this.scratch = new byte[config.width * config.height * 3 / 2];
        } else {
            long error = this.nativeConfigureDecoder(handle);
            if (error != 0) {
                FileLogger.error("configure OpenH264 encoder error:" + error);
                return false;
            }
            this.scratch = null;
        }
        return true;
    }

    public List<Integer> getSupportedFormats() {
        return this.supportedFormats;
    }

    /**
     * Succeeds only for a created encoder whose native call returns 0.
     */
    public boolean forceIFrame() {
        if (this.encoder && this.handle != 0 && this.nativeForceIFrame(this.handle) == 0) {
            return true;
        }
        return false;
    }

    public void close() {
    }

    public int decode(byte[] data, int offset, int len, long ts, byte[] outputBuffer, int[] outInfo) {
        ThreadUtils.ensureNonUiThread();
        if (this.encoder) {
            throw new RuntimeException("try to decode frame in encoder");
        }
        // The return value is the decoded byte count when positive; the NalUnit overload treats
        // zero or negative values as no frame.
        return this.nativeDecodeFrame(handle, data, offset, len, ts, outputBuffer, outInfo);
    }

    public RtpPacket decode(NalUnit nu) {
        if (nu == null) {
            return null;
        }
        Arrays.fill(outInfo, 0);
        RtpPacket frame;
        // Buffers above 500000 bytes get a fresh array instead of a pooled one: 1280x720 needs
        // 1382400 bytes and is wrapped, while 640x480 needs 460800 and is taken from the pool at
        // that exact size.
        if (this.lastWidth > 0 && this.lastHeight > 0 && lastWidth * lastHeight * 3 / 2 > 500 * 1000) {
            frame = RtpPacket.wrap(new byte[lastWidth * lastHeight * 3 / 2]);
        } else if (lastHeight == 0 || lastWidth == 0) {
            // Before any size is known, a 500000-byte pooled buffer is used.
            frame = RtpPacket.obtain(500 * 1000);
        } else {
            frame = RtpPacket.obtain(lastHeight * lastWidth * 3 / 2);
        }
        int ret = decode(nu.data, nu.offset, nu.length, nu.timeStamp, frame.data, outInfo);
        // -7: frame not ready yet, but the reported size is still valid
        if (ret > 0 || ret == -7) {
            this.lastHeight = outInfo[1];
            this.lastWidth = outInfo[0];
        }
        if (ret <= 0) {
            // The pooled or wrapped packet goes back via release() so no frame leaks when nothing
            // was decoded.
            frame.release();
            return null;
        }
        VideoFormat format = new VideoFormat();
        format.width = outInfo[0];
        format.height = outInfo[1];
        // The same format code that create() lists as the only supported one.
        format.colorFormat = 19;
        format.horizontalMirror = nu.horizontalMirror;
        format.verticalMirror = nu.verticalMirror;
        format.frameRate = nu.frameRate;
        frame.format = format;
        frame.offset = 0;
        frame.size = ret;
        frame.flags = nu.flags;
        frame.extras.reset();
        frame.extras.set(nu.extra);
        return frame;
    }

    /**
     * Requires a configured encoder, since config is read for the time scale. A positive result
     * with an unrecognized native frame type becomes -1.
     */
    public long encode(byte[] data, int offset, int len, int ts, int flags, int width, byte[] outputBuffer, int[] frameType, int[] outSize) {
        ThreadUtils.ensureNonUiThread();
        if (!this.encoder) {
            throw new RuntimeException("try to encode frame in decoder");
        }
        // The cast to long before multiplying avoids int overflow. For example, ts 180000 with
        // timeScale 90000 gives 2000.
        final long encodeTs = (long) ts * 1000 / this.config.timeScale;
        long ret = this.nativeEncodeFrame(handle, data, offset, len, encodeTs, flags, width, outputBuffer, frameType, outSize);
        if (ret > 0) {
            // normalize the native frame type
            switch (frameType[0]) {
                case 1:
                case 2:
                    frameType[0] = 1;
                    break;
                case 3:
                case 5:
                    frameType[0] = 2;
                    break;
                default:
                    return -1;
            }
        }
        return ret;
    }

    /**
     * Either role fails with IOException when the native call yields a 0 handle, leaving
     * supportedFormats unset.
     */
    public void create() throws IOException {
        if (this.encoder) {
            handle = this.nativeCreateEncoder();
            if (handle == 0) {
                throw new IOException("create OpenH264 encoder error:" + handle);
            }
            this.supportedFormats = new ArrayList<>();
            this.supportedFormats.add(19);
        } else {
            handle = this.nativeCreateDecoder();
            if (handle == 0) {
                throw new IOException("create OpenH264 decoder error:" + handle);
            }
            this.supportedFormats = new ArrayList<>();
            this.supportedFormats.add(19);
        }
    }

    /**
     *
     * @param resolution
     * @return 2 for widths of 80 to 239,
     *         3 for widths of 320 to 399,
     *         4 for widths of 640 to 719,
     *         0 otherwise
     */
    private int resolutionIndex(int resolution) {
        int index;
        // Integer division groups widths in steps of 80, for example 320/80 = 4 gives index 3, and
        // 160/80 = 2 gives index 2.
        switch (resolution / 80) {
            case 8 :
                index = 4;
                break;
            case 4 :
                index = 3;
                break;
            case 2 :
            case 1 :
                index = 2;
                break;
            default:
                index = 0;
                break;
        }
        return index;
    }

    /**
     * Bitrate picks a tier: at most 150000 gives 160x120 (index 2), at most 450000 gives 320x240
     * (index 3), and anything higher gives 640x480 (index 4). The resolution switches on the first
     * call, when the index of the current width is more than one tier from the target, or when the
     * previous call already chose this tier. So from 320 wide, one call at 100000 only records
     * tier 2, and a second call switches. From 640 wide, the jump to tier 2 happens at once.
     */
    public void setBitrate(int bitrate) {
        boolean resetEncode = false;
        // The bitrate is resent only for changes over 5000, for example 300000 to 303000 is
        // skipped.
        if (Math.abs(this.bitrate - bitrate) > 5000) {
            this.nativeSetEncoderBitrate(handle, bitrate);
            this.bitrate = bitrate;
            if (debugLog) {
                FileLogger.info("@@@@@@@set encoder bitrate to:" + bitrate + ", w:" + width + ", h:" + height + ", resetEncode:" + resetEncode);
            }
        }
        if (debugLog) {
            FileLogger.info("@@@@@@@set encoder bitrate to:" + bitrate + ", w:" + width + ", h:" + height + ", resetEncode:" + resetEncode + " mLastEncoderBlank:" + lastEncoderBlank2);
        }
        int currentRatioBlank = resolutionIndex(this.width);
        if (bitrate <= 150000) {
            if ((width != 160) || (height != 120)) {
                currentRatioBlank = Math.abs(currentRatioBlank - 2);
                // The -100 sentinel maps to 100, which forces the first switch even though width
                // starts at 0.
                if (((lastEncoderBlank2 == -100) ? 100 : currentRatioBlank) > 1 || lastEncoderBlank2 == 2) {

                    nativeSetEncoderResolution(handle, 160, 120);
                    width = 160;
                    height = 120;
                    resetEncode = true;
                }
            }
            // Set whether or not a switch happened, so the next call in the same tier confirms it.
            lastEncoderBlank2 = 2;
        } else if (bitrate <= 450000) {
            if ((width != 320) || (height != 240)) {
                currentRatioBlank = Math.abs(currentRatioBlank - 3);
                if (((lastEncoderBlank2 == -100) ? 100 : currentRatioBlank) > 1 || lastEncoderBlank2 == 3) {
                    nativeSetEncoderResolution(handle, 320, 240);
                    width = 320;
                    height = 240;
                    resetEncode = true;
                }
            }
            lastEncoderBlank2 = 3;
        } else {
            if ((width != 640) || (height != 480)) {
                currentRatioBlank = Math.abs(currentRatioBlank - 4);
                if (((lastEncoderBlank2 == -100) ? 100 : currentRatioBlank) > 1 || lastEncoderBlank2 == 4) {
                    nativeSetEncoderResolution(handle, 640, 480);
                    width = 640;
                    height = 480;
                    resetEncode = true;
                }
            }
            lastEncoderBlank2 = 4;
        }

        FileLogger.info("set encoder bitrate to:" + bitrate + ", w:" + width + ", h:" + height + ", resetEncode:" + resetEncode);
        if (resetEncode) {
            if (debugLog) {
                FileLogger.info("@@@@@@@set encoder bitrate to:" + bitrate + ", w:" + width + ", h:" + height + ", resetEncode:" + resetEncode + " mLastEncoderBlank:" + lastEncoderBlank2);
            }
            // The bitrate is sent again after a resolution change, even if it was just sent above.
            this.nativeSetEncoderBitrate(handle, bitrate);
            this.bitrate = bitrate;
        }
    }

    private int nativeSetEncoderResolution(long handle, int width, int height) {
        return -1;
    }

    private int nativeSetEncoderBitrate(long handle, int bitrate) {
        return -1;
    }

    private int nativeReleaseDecoder(long handle) {
        return 0;
    }

    private long nativeCreateDecoder() {
        return 0;
    }

    private long nativeConfigureDecoder(long handle) {
        return -1;
    }

    private int nativeDecodeFrame(long handle, byte[] data, int offset, int len, long ts, byte[] outputBuffer, int[] outInfo) {
        return -1;
    }

    private int nativeReleaseEncoder(long handle) {
        return 0;
    }

    private long nativeCreateEncoder() {
        return 0;
    }

    /**
     * The configure() caller treats any nonzero return as an error to log.
     */
    private long nativeConfigureEncoder(long handle, int color, int width, int height, int fps, int qpMax, int bitrate) {
        return -1;
    }

    /**
     * encode() reads a positive return as success and then normalizes the frame type in the first
     * array.
     */
    private long nativeEncodeFrame(long handle, byte[] data, int offset, int len, long ts, int flags, int flags2, byte[] outputBuffer, int[] encodeInfo, int[] reserved) {
        return -1;
    }

    private int nativeForceIFrame(long handle) {
        return -1;
    }

}
