// Stand-in for the animated GIF encoder the app bundles: writes a looping GIF89a with a fixed
// 256-colour (3-3-2) palette and LZW-coded frames.
package ai.evroza.videochat;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class GifEncoder {
    private OutputStream out;
    private int width;
    private int height;
    private int delayMs = 100;
    private boolean headerWritten = false;

    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        out = os;
        try {
            writeString("GIF89a");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void setSize(int w, int h) {
        width = Math.max(1, w);
        height = Math.max(1, h);
    }

    public void setDelay(int ms) {
        delayMs = Math.max(0, ms);
    }

    /** Delay for the frames added from now on. */
    public void setFrameDelay(int ms) {
        setDelay(ms);
    }

    public boolean addFrame(Bitmap frame) {
        if (out == null || frame == null) {
            return false;
        }
        try {
            if (!headerWritten) {
                if (width == 0 || height == 0) {
                    setSize(frame.getWidth(), frame.getHeight());
                }
                writeScreenAndPalette();
                headerWritten = true;
            }
            Bitmap image = frame;
            if (frame.getWidth() != width || frame.getHeight() != height) {
                image = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            int[] argb = new int[width * height];
            image.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] indices = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                indices[i] = (byte) (((r >> 5) << 5) | ((g >> 5) << 2) | (b >> 6));
            }
            // graphic control extension
            out.write(0x21);
            out.write(0xf9);
            out.write(4);
            out.write(0);
            writeShort(delayMs / 10);
            out.write(0);
            out.write(0);
            // image descriptor, no local colour table
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            writeLzw(indices);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            out.write(0x3b);
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            out = null;
        }
    }

    private void writeScreenAndPalette() throws IOException {
        writeShort(width);
        writeShort(height);
        out.write(0xf7); // global colour table of 256 entries
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            out.write(((i >> 5) & 7) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        // NETSCAPE2.0: loop forever
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(0);
        out.write(0);
    }

    private void writeLzw(byte[] indices) throws IOException {
        final int minCodeSize = 8;
        final int clear = 1 << minCodeSize;
        final int eoi = clear + 1;
        out.write(minCodeSize);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] bitState = {0, 0}; // buffer, bit count
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = minCodeSize + 1;
        int next = eoi + 1;
        writeCode(data, bitState, clear, codeSize);
        int prefix = indices.length > 0 ? indices[0] & 0xff : -1;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xff;
            int key = (prefix << 8) | k;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            writeCode(data, bitState, prefix, codeSize);
            // the width grows once the next free code no longer fits, as decoders expect
            if (next > (1 << codeSize) - 1 && codeSize < 12) {
                codeSize++;
            }
            if (next < 4096) {
                table.put(key, next++);
            } else {
                writeCode(data, bitState, clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = eoi + 1;
            }
            prefix = k;
        }
        if (prefix >= 0) {
            writeCode(data, bitState, prefix, codeSize);
            if (next > (1 << codeSize) - 1 && codeSize < 12) {
                codeSize++;
            }
        }
        writeCode(data, bitState, eoi, codeSize);
        if (bitState[1] > 0) {
            data.write(bitState[0] & 0xff);
        }
        byte[] bytes = data.toByteArray();
        for (int off = 0; off < bytes.length; off += 255) {
            int len = Math.min(255, bytes.length - off);
            out.write(len);
            out.write(bytes, off, len);
        }
        out.write(0);
    }

    private static void writeCode(ByteArrayOutputStream data, int[] state, int code, int size) {
        state[0] |= code << state[1];
        state[1] += size;
        while (state[1] >= 8) {
            data.write(state[0] & 0xff);
            state[0] >>>= 8;
            state[1] -= 8;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }
}
