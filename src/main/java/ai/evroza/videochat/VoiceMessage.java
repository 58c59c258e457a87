/*
 * Reads and writes the voice message format described below. read() parses and checks the header,
 * picks an Opus or Speex decoder, and turns the duration into a frame count. The caller then loops
 * on hasMoreFrames and readFrame, which read length-prefixed frames from the same DataInput and
 * decode them to PCM. write() emits the header followed by audioData copied unchanged, so
 * audioData has to be in the frame layout for readFrame to parse it.
 */
package ai.evroza.videochat;

import com.dalveno.library.jni.Opus;
import com.dalveno.library.jni.Speex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

public class VoiceMessage {

    /*
     * voice message file format:
     *
     * - header:
     *
     * [offset] [bytes] [description]
     *
     * 0x00 4 magic string
     * 0x04 1 version number
     * 0x05 1 channels, only 1 is supported now
     * 0x06 2 total duration in msec, unsigned, big-endian
     * 0x08 2 + strlen codec name, utf-8
     * 0x?? 1 wide frame length, 1=16-bit, otherwise=8-bit
     *
     * - then, repeat of audio frames:
     *
     * 0x?? 1|2 length of audio frame N, big-endian
     * 0x?? .. audio frame N
     *
     * - with more than one channel, each frame is followed by:
     *
     * 0x?? 1|2 length of extra data, big-endian, 0 means no data
     * 0x?? .. extra data, skipped
     *
     * - supported codecs: opus @ 8 kHz and 16 kHz, speex @ 8 kHz
     *
     * - frame size: 20 msec
     */

    public static int VERSION = 1;
    /**
     * Written and read as four single bytes through writeAscii and readAscii.
     */
    public static String MAGIC = "YCVM";
    public static String MIME_TYPE = "audio/x-acmechat-voice-msg";

    /**
     * Header fields: readHeader fills them from the stream, and write() emits them as they are
     * set.
     */
    public int channels = 1;
    public int duration = 0;
    public String codec = "opus-8k-20";
    public boolean wideLength = false;
    /**
     * Frame data written after the header by write(); it is not used when reading.
     */
    public EncodedPacket audioData;

    /**
     * Frames still expected. readHeader sets it to duration / 20, one frame per 20 ms, so 1000 ms
     * gives 50 frames and 1010 ms also gives 50.
     */
    private int framesLeft = 0;
    /**
     * Reused for every frame read; a frame longer than its array is rejected.
     */
    private EncodedPacket frameBuffer;

    private AudioCodec decoder;
    private DataInput input;

    public VoiceMessage() {
        frameBuffer = EncodedPacket.obtain();
    }

    /**
     * Returns null on any failure: bad magic, version, channel count or codec name, or a short
     * stream. On success the message keeps the DataInput for later readFrame calls.
     */
    public static VoiceMessage read(DataInput input) {
        VoiceMessage message = new VoiceMessage();
        try {
            message.readHeader(input);
        } catch (Throwable t) {
            t.printStackTrace();
            message = null;
        }

        return message;
    }

    private void readHeader(DataInput input) throws IOException {
        String magic = readAscii(input, 4);
        if (!MAGIC.equals(magic)) {
            throw new IOException("bad magic: " + magic);
        }

        int version = input.readByte() & 0xFF;
        if (version != VERSION) {
            throw new IOException("bad version: " + version);
        }

        channels = input.readByte() & 0xFF;
        if (channels != 1) {
            throw new IOException("stero is not supported in this version, ch=" + channels);
        }

        // Read as unsigned 16 bits, so durations range from 0 to 65535 ms.
        duration = input.readShort() & 0xFFFF;
        // readUTF reads a 2-byte length followed by modified UTF-8 text, matching the header
        // layout.
        codec = input.readUTF();
        // Only a byte of exactly 1 selects 2-byte frame lengths.
        wideLength = (input.readByte() == 1);

        if ("opus-8k-20".equals(codec)) {
            decoder = new Opus();
            decoder.configure(8000, 5, 0);
            decoder.setFrameSize(1024);
            framesLeft = duration / 20;
        } else if ("opus-16k-20".equals(codec)) {
            decoder = new Opus();
            decoder.configure(16000, 5, 0);
            decoder.setFrameSize(1024);
            framesLeft = duration / 20;
        } else if ("speex-8k-20".equals(codec)) {
            decoder = new Speex();
            decoder.configure(8000, 5, 0);
            framesLeft = duration / 20;
        } else {
            throw new IOException("bad codec: " + codec);
        }

        this.input = input;
    }

    /**
     * Must run off the UI thread, which ThreadUtils.ensureNonUiThread checks. The duration is
     * masked to 16 bits, so 70000 ms is written as 4464.
     */
    public void write(DataOutput output) throws IOException {
        ThreadUtils.ensureNonUiThread();

        if (audioData.length <= 0) {
            throw new IOException("no audio data");
        }
        Logger.info("write voice msg: duration=" + (duration & 0xFFFF));
        writeAscii(output, MAGIC);
        output.writeByte(VERSION);
        output.writeByte(channels);
        output.writeShort(duration & 0xFFFF);
        output.writeUTF(codec);
        output.writeByte(wideLength ? 1 : 0);
        output.write(audioData.data, 0, audioData.length);
        Logger.info("write voice msg: done");
    }

    /**
     * Keeps only the low 8 bits of each char, so only characters up to U+00FF survive a round trip
     * through readAscii.
     */
    static void writeAscii(DataOutput output, CharSequence s) throws IOException {
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            output.write(s.charAt(i) & 0xFF);
        }
    }

    static String readAscii(DataInput input, int len) throws IOException {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = (char)(input.readByte() & 0xFF);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returning false also releases the decoder, so readFrame decodes nothing after the count
     * reaches zero.
     */
    public boolean hasMoreFrames() {
        if (framesLeft > 0) return true;
        decoder.release();
        return false;
    }

    /**
     * Returns null when no frames remain or the stream ends early; an early end also sets
     * framesLeft to 0. A frame length larger than the reused buffer also sets the count to 0 and
     * throws an IOException.
     */
    public synchronized PcmBuffer readFrame() throws IOException {
        if (!hasMoreFrames()) return null;

        try {
            int frameLength;
            if (wideLength) {
                frameLength = input.readShort() & 0xFFFF;
            } else {
                frameLength = input.readByte() & 0xFF;
            }
            if (frameBuffer.data == null || frameLength > frameBuffer.data.length) {
                framesLeft = 0;
                throw new IOException("bad frame length: " + frameLength);
            }
            frameBuffer.length = frameLength;
            input.readFully(frameBuffer.data, 0, frameBuffer.length);
        } catch (EOFException e) {
            framesLeft = 0;
            return null;
        }

        // Skips the extra data that follows each frame when there is more than one channel; its
        // length uses the same 1- or 2-byte width as the frame length.
        if (channels > 1) {
            try {
                int skips;
                if (wideLength) {
                    skips = input.readShort() & 0xFFFF;
                } else {
                    skips = input.readByte() & 0xFF;
                }
                if (skips > 0) {
                    input.skipBytes(skips);
                }
            } catch (EOFException e) {
                framesLeft = 0;
                return null;
            }
        }

        // The count drops only after a whole frame and its trailer have been read.
        --framesLeft;

        PcmBuffer pcm = PcmBuffer.obtain();

        pcm.length = decoder.decode(frameBuffer.data, pcm.samples, frameBuffer.length);

        return pcm;
    }

}
