// Stand-in for android-gif-drawable's GifDecoder (its native code cannot load here): reads the GIF's size, frames and delays from its blocks and draws each frame as the first image android.graphics decodes.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDecoder {

    private final int mWidth;
    private final int mHeight;
    private final List<Integer> mDelays = new ArrayList<>();
    private Bitmap mFirstFrame;
    private int mNextFrame;

    public GifDecoder(InputSource source) throws IOException {
        byte[] data;
        InputStream in = source.open();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF: " + source.path());
        }
        mWidth = (data[6] & 0xff) | (data[7] & 0xff) << 8;
        mHeight = (data[8] & 0xff) | (data[9] & 0xff) << 8;
        readFrames(data);
        mFirstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    // Walks the GIF's blocks: each image descriptor is a frame, its delay from the graphic
    // control extension before it (in 1/100 s).
    private void readFrames(byte[] d) throws IOException {
        int p = 13;
        int flags = d[10] & 0xff;
        if ((flags & 0x80) != 0) {
            p += 3 * (1 << ((flags & 0x07) + 1));
        }
        int delay = 0;
        while (p < d.length) {
            int block = d[p++] & 0xff;
            if (block == 0x3B) {
                break;
            } else if (block == 0x21) {
                if (p >= d.length) {
                    break;
                }
                int label = d[p++] & 0xff;
                if (label == 0xF9 && p + 4 < d.length) {
                    delay = ((d[p + 2] & 0xff) | (d[p + 3] & 0xff) << 8) * 10;
                }
                p = skipSubBlocks(d, p);
            } else if (block == 0x2C) {
                if (p + 9 > d.length) {
                    break;
                }
                int imageFlags = d[p + 8] & 0xff;
                p += 9;
                if ((imageFlags & 0x80) != 0) {
                    p += 3 * (1 << ((imageFlags & 0x07) + 1));
                }
                p++;
                p = skipSubBlocks(d, p);
                mDelays.add(delay);
                delay = 0;
            } else {
                throw new IOException("bad GIF block " + block);
            }
        }
        if (mDelays.isEmpty()) {
            throw new IOException("GIF without frames");
        }
    }

    private static int skipSubBlocks(byte[] d, int p) {
        while (p < d.length) {
            int size = d[p++] & 0xff;
            if (size == 0) {
                break;
            }
            p += size;
        }
        return p;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getNumberOfFrames() {
        return mDelays.size();
    }

    /** Draws the next frame into the bitmap (scaled to it) and returns that frame's delay in ms. */
    public long renderFrame(Bitmap bitmap) {
        int index = mNextFrame;
        mNextFrame = (mNextFrame + 1) % mDelays.size();
        if (mFirstFrame != null && bitmap != null && !bitmap.isRecycled()) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(mFirstFrame, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return mDelays.get(index);
    }

    public void recycle() {
        if (mFirstFrame != null) {
            mFirstFrame.recycle();
            mFirstFrame = null;
        }
    }
}
