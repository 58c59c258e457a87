/*
 * Shrinks a GIF file by decoding each frame, drawing it at the width and height divided by
 * sampleSize, and writing the kept frames with their per-frame delays into temp.gif under the app
 * directory. The work runs synchronously on the calling thread, and results come back through
 * ResizeCallback: onError when a setup step fails, otherwise onStart followed by onSuccess with
 * the output path.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

/**
 * 将一个大的gif改小
 */
public class GifResizer {

    public static void resizeGif(String path, ResizeCallback callback, int sampleSize, int delay) {
        // Passing 0 as skipFrameStep keeps every frame.
        resizeGif(path, callback, sampleSize, delay, 0);
    }
    /**
     * 将一个大的gif改小
     *
     * @param path 大gif图片的路径
     * @param sampleSize 缩小的倍数，为1时不缩放，不能为0
     */
    public static void resizeGif(String path, ResizeCallback callback, int sampleSize, int delay, int skipFrameStep) {
        ThreadUtils.ensureNonUiThread();
        if (callback == null)
            throw new RuntimeException("call back cant be null.");
        GifDecoder decoder = null;
        try {
            decoder = new GifDecoder(new InputSource.FileSource(path));
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onError("gif decoder init fail for path:" + path);
            return;
        }

        if (decoder == null) {
            if (callback != null)
                callback.onError("gif decoder init fail for path:" + path);
            return;
        }

        // Checked before onStart, so this failure, like the decoder and output-file failures,
        // reports onError without a preceding onStart.
        if (sampleSize == 0) {
            if (callback != null)
                callback.onError("sampleSize cant be zero!");
            return;
        }
        if (callback != null)
            callback.onStart();

        int w = decoder.getWidth();
        int h = decoder.getHeight();

        // Integer division: a 400x300 source with sampleSize 2 gives 200x150, and with 3 gives
        // 133x100.
        final int dstWidth = w / sampleSize;
        final int dstHeight = h / sampleSize;

        GifEncoder encoder = new GifEncoder();
        // The output name is fixed, so each call overwrites the previous result at the same path.
        final File file = new File(StorageDirs.getAppDir(), "temp.gif");
        FileLogger.info("file.getPath:" + file.getAbsolutePath());
        try {
            encoder.start(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onError("file not found for path:" + file.getAbsolutePath());
            return;
        }
        encoder.setSize(dstWidth, dstHeight);
        encoder.setDelay(delay);

        int frames = decoder.getNumberOfFrames();


        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            int dspDelay = (int) decoder.renderFrame(bitmap);
            // 满足条件的帧才写入新的gif
            if (i <= 0 && i != frames - 1 || skipFrameStep <= 0 || i % skipFrameStep != 0) {
                if (sampleSize != 1) {
                    encoder.addFrame(ImageUtils.scale(bitmap, dstWidth, dstHeight, false));
                } else {
                    encoder.addFrame(bitmap);
                }
                encoder.setFrameDelay(dspDelay);
            }
        }
        encoder.finish();
        bitmap.recycle();
        decoder.recycle();

        if (callback != null)
            callback.onSuccess(file.getAbsolutePath());
    }

    public interface ResizeCallback {
        void onStart();

        void onSuccess(String newGif);

        void onError(String reason);
    }

}
