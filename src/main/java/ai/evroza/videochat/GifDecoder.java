package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;

/**
 * Decodes the first frame of a GIF.
 */
public class GifDecoder {

    private final Bitmap frame;

    public GifDecoder(GifInput input) throws IOException {
        frame = BitmapFactory.decodeFile(input.getPath());
        if (frame == null) {
            throw new IOException("not a readable GIF: " + input.getPath());
        }
    }

    public int getWidth() {
        return frame.getWidth();
    }

    public int getHeight() {
        return frame.getHeight();
    }

    /**
     * Draws the frame into target, which should be getWidth() x getHeight().
     */
    public void renderFrame(Bitmap target) {
        new Canvas(target).drawBitmap(frame, 0, 0, null);
    }
}
