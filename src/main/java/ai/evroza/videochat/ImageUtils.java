/*
 * Static bitmap helpers. They decode images from resources, file paths and content URIs with
 * downsampling, and reshape bitmaps: center crop, ratio-aware zoom, plain scale, rounded corners,
 * circle, EXIF rotation and mirroring, and RenderScript blur. They also encode bitmaps to bytes,
 * files or streams, and probe bytes, files and videos for image data. The downsampling decoders
 * first read only the image bounds and then decode with a sample size. A stream is therefore read
 * twice and must be reset or reopened between passes. getExifOrientation produces the value that
 * rotateByOrientation consumes, and getMimeType gates the EXIF read. The only shared state is
 * zoom's cached Matrix, guarded by the class lock.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * All members are static, and zoom's matrix cache is the only state kept between calls.
 */
public class ImageUtils {

    // cache a matrix for image scaling, reduces resources and fragments used
    private static volatile Matrix matrixCache;
    /**
     * Read once when the class is initialised, so zoom's extra logging follows the flag's value at
     * that moment.
     */
    private static final boolean debug = DebugFlags.debug;

    /**
     * Blurring image, only work for ARGB_8888 bitmap.
     *
     * @param radius
     *            blur radius
     * @param bitmap
     *            Bitmap to blur
     * @return Blurred Bitmap, if RenderScript blur is not supported or bitmap format is not ARGB_8888
     *         which RenderScript could not handle well,
     *         original input bitmap will be return directly.
     */
    public static Bitmap blur(int radius, Bitmap bitmap) {
        // Element.U8_4 below expects four 8-bit channels per pixel, so any other config is handed
        // back untouched before any RenderScript object is made.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            FileLogger.info("blurBitmap is not ARGB_8888, return original bitmap directly");
            return bitmap;
        }
        // When the device check fails, nothing is blurred and the else branch returns the input.
        if (DeviceInfo.supportsRenderScriptBlur()) {
            Allocation inAlloc = null;
            Allocation outAlloc = null;
            ScriptIntrinsicBlur intrinsicBlur = null;
            RenderScript rs = null;

            // Each RenderScript object lives in a local declared outside the try, so the finally
            // block can destroy whichever ones were created, even when a later step throws.
            try {
                rs = RenderScript.create(AppContext.getContext());
                inAlloc = Allocation.createFromBitmap(rs, bitmap);
                // The output allocation takes the input's type, so it matches the bitmap's size
                // and element.
                outAlloc = Allocation.createTyped(rs, inAlloc.getType());
                intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                float blurRadius = (float) radius;
                // A radius the intrinsic rejects throws here, and the catch then returns the
                // input, because bitmap has not been replaced yet.
                intrinsicBlur.setRadius(blurRadius);
                intrinsicBlur.setInput(inAlloc);
                intrinsicBlur.forEach(outAlloc);
                // The result goes into a fresh ARGB_8888 bitmap of the same size; the input bitmap
                // is never written to or recycled.
                Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                // once created, the new bitmap is returned even if copying into it fails
                bitmap = outBitmap;
                outAlloc.copyTo(outBitmap);
                return outBitmap;
            } catch (Throwable e) {
                // Before the reassignment above, bitmap still refers to the input, so an early
                // failure hands back the unblurred original.
                return bitmap;
            } finally {
                // Each destroy sits in its own try, so a failure on one object still lets the rest
                // be released; errors are printed only when the debug flag is set.
                boolean logErrors = DebugFlags.debug;
                if (inAlloc != null) {
                    try {
                        inAlloc.destroy();
                    } catch (Throwable ex) {
                        if (logErrors) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (outAlloc != null) {
                    try {
                        outAlloc.destroy();
                    } catch (Throwable ex) {
                        if (logErrors) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (intrinsicBlur != null) {
                    try {
                        intrinsicBlur.destroy();
                    } catch (Throwable ex) {
                        if (logErrors) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The RenderScript context is destroyed last, after the allocations and script
                // that were created from it.
                if (rs != null) {
                    try {
                        rs.destroy();
                    } catch (Throwable ex) {
                        if (logErrors) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } else {
            return bitmap;
        }
    }

    /** fit center fill a rectangle */
    public static Bitmap cropCenter(Bitmap orig, boolean recycleOriginal, int targetWidth, int targetHeight) {
        // Cuts the largest centered region whose aspect matches the target, then scales it to
        // targetWidth by targetHeight in one createBitmap call. Example: a 400x300 bitmap with a
        // 100x100 target has ratio 1.33 > 1, so newW = 300 and x = 50, and the 300x300 middle is
        // scaled by 1/3 on both axes to 100x100.
        int width;
        int height;

        // A null or recycled input is returned as is, so a caller can get null back.
        if (null == orig || orig.isRecycled()) {
            return orig;
        }
        width = orig.getWidth();
        height = orig.getHeight();

        int x = 0;
        int y = 0;

        float targetRatio = targetWidth / (float) targetHeight;
        float cropW = width;
        float cropH = height;
        //compute crop area
        if (cropW / cropH > targetRatio) {
            // The source is wider than the target, so the full height is kept and the width is
            // trimmed equally from both sides.
            float newW = targetRatio * cropH;
            x = (int) ((cropW - newW) / 2f);
            cropW = newW;
        } else {
            // The source is taller than the target or has the same ratio, so the full width is
            // kept and the height is trimmed; a 300x400 source with a square target gives newH =
            // 300 and y = 50.
            float newH = cropW / targetRatio;
            y = (int) ((cropH - newH) / 2f);
            cropH = newH;
        }
        //compute scale factor to fill the crop area
        float sx = targetWidth / cropW;
        float sy = targetHeight / cropH;

        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        // Truncating to whole pixels keeps x + cropWidth within the source width, since x + newW
        // is at most (width + newW) / 2.
        int cropWidth = (int) cropW;
        int cropHeight = (int) cropH;
        try {
            // filter is false, so the scaling samples pixels without bilinear smoothing.
            Bitmap cutRectangle = Bitmap.createBitmap(orig, x, y, cropWidth, cropHeight, matrix, false);
            // The original is recycled only when asked and only if it is mutable; an immutable
            // source is left as is.
            if (recycleOriginal && orig.isMutable()) {
                orig.recycle();
            }

            return cutRectangle;
        } catch (Throwable t) {
            // On failure the original comes back unrecycled, because recycling only happens after
            // a successful createBitmap.
            FileLogger.infoWithThrowable("Cut rectangle bitmap error.", t);
            return orig;
        }

    }

    /**
     * Zoom a bitmap.
     *
     * @param bm bitmap to zoom
     * @param recycle if true, recycle the bitmap to free resource
     * @param width also width and height behave as container size
     * @param height measured by fill flag
     * @param fillFlag fill flag: 1 fit inside, 2 fill width, 3 fill height, 4 fill both
     * @return zoomed bitmap, may return the original bitmap.
     */
    public static Bitmap zoom(Bitmap bm, boolean recycle, int width, int height, int fillFlag) {
        // Works out a target size tw by th from the container and the fill mode, turns it into
        // separate x and y scale factors, and applies them in one createBitmap call. Example: a
        // 200x100 bitmap (r = 2) in a 100x100 container (r2 = 1) with fillFlag 1 gives tw = 100
        // and th = 100 / 2 = 50, so both factors are 0.5 and the result is 100x50.
        int bw = bm.getWidth();
        int bh = bm.getHeight();

        // already in correct size
        if (width == bw && height == bh) {
            // Only an exact size match skips the work; a bitmap with the same ratio at another
            // size is still scaled.
            FileLogger.info("Bitmap: " + bm + " is already required size: w=" + width + ", h=" + height);
            return bm;
        }

        // bitmap's w/h ratio
        float r = bw / (float) bh;
        // container's w/h ratio
        float r2 = width / (float) height;

        // width / height to rescale
        float tw = width, th = height;
        int fillFlagInternal;

        // representing the actual fill flag we use
        if (isZero(r - r2)) {
            // When the ratios match within isZero's tolerance, every mode gives the same shape, so
            // mode 0 takes the default branch and scales straight to width by height.
            fillFlagInternal = 0;
        } else {
            fillFlagInternal = fillFlag;
        }

        // Fill both covers the container on both axes, so one side may overflow. The same 200x100
        // bitmap in a 100x100 container resolves to fill height, giving tw = 200, th = 100 and
        // factors of 1, which is an unscaled 200x100 copy.
        if (4 == fillFlagInternal) {
            // r > r2 means the bitmap is wider than the container, so we fill the height
            // else, fill the width with bitmap
            fillFlagInternal = r > r2 ? 3: 2;
        }

        switch (fillFlagInternal) {
            case 1: {
                if (r > r2) {
                    // bitmap w/h ratio greater than container's w/h ratio, means bitmap's really
                    // wide, so compute the width, we need to let the width fits the whole container
                    // to fully fill and th follows the ratio
                    th = tw / r;
                } else {
                    // The bitmap is narrower than the container, so its height fills the container
                    // and the width follows the ratio, leaving empty space at the sides.
                    tw = th * r;
                }
                break;
            }
            case 2: {
                // Fill width sets th from tw alone, so the height can exceed or fall short of the
                // container.
                th = tw / r;
                break;
            }
            case 3: {
                // Fill height works the other way round: tw follows th, so a wide bitmap ends up
                // wider than the container.
                tw = th * r;
                break;
            }
            case 4: {
                throw new RuntimeException("fill both should be resolved to fill width / height");
            }
            // Mode 0 and any unlisted flag keep tw and th at the container size, which stretches
            // the bitmap when the ratios differ.
            default:
                break;
        }

        // The x and y factors match up to rounding in the ratio-keeping modes and differ only in
        // the stretched default case; the debug log reports which case applied as kr.
        float sw = tw / (float) bw;
        float sh = th / (float) bh;

        if (debug) {
            FileLogger.info("of=" + fillFlag + "\tf=" + fillFlagInternal // 1=fit 2=fw 3=fh 4=fb
                    + ",\tw=" + width + ",\th=" + height // container's width and height
                    + ",\tbw=" + bw + ",\tbh=" + bh // bitmap's origin width and height
                    + ",\ttw=" + tw + ",\tth=" + th // computed width and height we need
                    + ",\tsw=" + sw + ",\tsh=" + sh // computed scale factor
                    + ",\tkr=" + isZero(sh / sw - 1f));
        }

        Matrix m;
        // The cached Matrix is taken out under the class lock and the slot cleared, so two threads
        // zooming at once never share one instance; a caller that finds the slot empty creates its
        // own.
        synchronized(ImageUtils.class) {
            m = matrixCache;
            matrixCache = null;
        }
        if (null == m) {
            m = new Matrix();
        }
        m.setScale(sw, sh);
        // filter is true here, so downscaling is smoothed, unlike in cropCenter.
        Bitmap bma = Bitmap.createBitmap(bm, 0, 0, bw, bh, m, true);
        // The matrix goes back only if the slot is still empty, so at most one instance is cached
        // and extra ones made by concurrent calls are dropped.
        synchronized(ImageUtils.class) {
            if (null == matrixCache) {
                matrixCache= m;
            }
        }
        // Recycling comes after the copy has been made and applies only to mutable inputs.
        if (recycle && bm.isMutable()) {
            bm.recycle();
        }
        if (debug) {
            FileLogger.info("zoom: inWidth=" + bw + ", inHeight=" + bh + ", outWidth=" + bma.getWidth() + ", outHeight=" + bma.getHeight());
        }
        return bma;
    }

    /**
     * Draws an opaque rounded rectangle as a mask on a transparent ARGB_8888 canvas of the
     * source's size. It then draws the source with SRC_IN, so only pixels inside the rounded shape
     * survive and the corners become transparent. The source is not recycled.
     */
    public static Bitmap roundCorners(Bitmap source, float pixels) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears to fully transparent so that the area outside the rounded rectangle has zero
        // alpha when SRC_IN is applied.
        canvas.drawARGB(0, 0, 0, 0);
        // Only this color's alpha matters, because SRC_IN replaces its RGB with the source pixels.
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect is used for source and destination, so no scaling happens.
        canvas.drawBitmap(source, rect, rect, paint);
        return output;
    }

    /**
     * @param bm bitmap
     * @param format compress format
     */
    public static byte[] toByteArray(Bitmap bm, Bitmap.CompressFormat format) {
        // Delegates with quality 90, which lossless formats such as PNG ignore.
        return toByteArray(bm, format, 90);
    }

    /**
     * @param bm bitmap
     * @param format compress format
     * @param quality 1~100
     */
    public static byte[] toByteArray(Bitmap bm, Bitmap.CompressFormat format, int quality) {
        // A null or recycled bitmap is logged with a new Exception to capture the stack trace, and
        // yields null rather than an empty array.
        if (bm == null || bm.isRecycled()) {
            FileLogger.errorWithThrowable("bad bitmap: " + bm, new Exception());
            return null;
        }

        // The buffer starts at 64 KB and grows as needed; toByteArray returns only the bytes
        // actually written.
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        bm.compress(format, quality, out);
        return out.toByteArray();
    }

    /**
     * @param bm bitmap
     * @param file target file
     * @param format target image format
     */
    public static boolean saveToFile(Bitmap bm, File file, Bitmap.CompressFormat format) {
        // Delegates with quality 90.
        return saveToFile(bm, file, format, 90);
    }

    /**
     * @param bm bitmap
     * @param file target file
     * @param format target image format
     * @param quality 1~100
     */
    public static boolean saveToFile(Bitmap bm, File file, Bitmap.CompressFormat format, int quality) {
        if (bm == null || bm.isRecycled()) {
            FileLogger.errorWithThrowable("bad bitmap: " + bm, new Exception());
            return false;
        }

        // The stream is declared outside the try so the finally block closes it on every path,
        // including the early return when compress fails.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // When compress reports failure, the file is still left on disk, because opening the
            // stream created it.
            if (!bm.compress(format, quality, os)) {
                FileLogger.info("could not write file");
                return false;
            }
            // Closing explicitly inside the try lets a close error be caught and reported as
            // false; the quiet close in finally then meets an already closed stream.
            os.close();
        } catch (Exception e) {
            FileLogger.infoWithThrowable("could not write file", e);
            return false;
        } finally {
            AppContext.closeQuietly(os);
        }

        return true;
    }

    /**
     * @param format image format
     */
    public static boolean writeToStream(Bitmap bm, OutputStream os, Bitmap.CompressFormat format) {
        // Delegates with quality 90.
        return writeToStream(bm, os, format, 90);
    }

    /**
     * @param format image format
     * @param quality 1~100
     */
    public static boolean writeToStream(Bitmap bm, OutputStream os, Bitmap.CompressFormat format, int quality) {
        if (bm == null || bm.isRecycled()) {
            FileLogger.errorWithThrowable("bad bitmap: " + bm, new Exception());
            return false;
        }

        // The stream is flushed but not closed, so the caller keeps ownership and must close it;
        // true means compress and flush threw nothing.
        try {
            bm.compress(format, quality, os);
            os.flush();
            return true;
        } catch (Exception e) {
            FileLogger.infoWithThrowable("could not write to stream", e);
            return false;
        }
    }

    public static Bitmap scale(Bitmap bm, int width, int height) {
        // Scales to exactly width by height as ARGB_8888 and recycles the input.
        return scale(bm, width, height, Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap scale(Bitmap bm, int width, int height, boolean recycle) {
        // Same as above, but the caller chooses whether to recycle.
        return scale(bm, width, height, Bitmap.Config.ARGB_8888, recycle);
    }

    public static Bitmap scale(Bitmap bm, int width, int height, Bitmap.Config config) {
        // Keeps recycling on and lets the caller choose the pixel config.
        return scale(bm, width, height, config, true);
    }

    /**
     * Scale the bitmap to provided width and height.
     * If either width or height is not positive, the original bitmap is returned.
     * @param bm
     *      bitmap to zoom
     * @param width
     *      target width
     * @param height
     *      target height
     * @param config
     *      ARBG_8888, etc.
     * @param recycle
     *      recycle original bitmap or not
     * @return a new bitmap which has the same content of original bitmap
     *  with given width and height.
     */
    private static Bitmap scale(Bitmap bm, int width, int height, Bitmap.Config config, boolean recycle) {
        // A null input yields null, and a non-positive size returns the input without recycling
        // it.
        if (bm == null) {
            return null;
        }
        if (width <= 0 || height <= 0)
            return bm;

        // The target has exactly the requested size, so the aspect ratio is not preserved.
        Bitmap bmp = Bitmap.createBitmap(width, height, config);
        if (bmp == null) {
            return null;
        }
        // Copying the density makes the new bitmap draw at the same density as the source.
        bmp.setDensity(bm.getDensity());
        Canvas canvas = new Canvas(bmp);
        // The draw filter turns on antialiasing and bitmap filtering, so the stretched source is
        // smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), new Rect(0, 0, width, height), null);
        // Recycling here does not check isMutable, so when recycle is true the caller must not use
        // bm afterwards.
        if (recycle)
            bm.recycle();
        CompatReflect.setCanvasBitmap(canvas, null);
        return bmp;
    }

    public static Bitmap loadResource(int resId, int width, int height) {
        // Uses the application context and ARGB_8888.
        return loadResource(AppContext.getContext(), resId, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap loadResource(int resId, int width, int height, Bitmap.Config config) {
        // Uses the application context with the caller's config.
        return loadResource(AppContext.getContext(), resId, width, height, config);
    }

    public static Bitmap loadResource(Context context, int resId, int width, int height, Bitmap.Config config) {
        Bitmap bmp;
        // A null context falls back to the application context.
        if (context == null) {
            context = AppContext.getContext();
        }
        Resources res = context.getResources();
        InputStream os;
        try {
            // A failure to open, such as an unknown resource id, is logged and returns null.
            os = res.openRawResource(resId, new TypedValue());
        } catch (Exception e) {
            FileLogger.errorWithThrowable("ERROR load from res: " + resId, e);
            return null;
        }

        // Without a positive target size, the whole resource is decoded at full resolution in one
        // pass.
        if (width <= 0 || height <= 0) {
            try {
                bmp = BitmapFactory.decodeStream(os);
            } catch (Throwable th) {
                FileLogger.errorWithThrowable("ERROR load from res: " + resId, th);
                bmp = null;
            }

            AppContext.closeQuietly(os);
            return bmp;
        } else {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // The first pass reads only the header into outWidth and outHeight; no pixels are
            // allocated and the returned bitmap is null.
            option.inJustDecodeBounds = true;
            bmp = BitmapFactory.decodeStream(os, null, option);
            try {
                // The header pass consumed part of the stream, so it must be rewound, or reopened
                // if rewinding fails, before the real decode.
                os.reset();
            } catch (Exception e) {
                FileLogger.info("stream could not be reseted, re-create...");
                try {
                    AppContext.closeQuietly(os);
                    os = res.openRawResource(resId);
                } catch (Exception e2) {
                    return null;
                }
            }

            // An exact size match with no config requested is decoded as is. When a config is
            // given, the sampled path below runs with sample 1 so that inPreferredConfig still
            // applies.
            if (option.outWidth == width && option.outHeight == height && config == null) {
                bmp = BitmapFactory.decodeStream(os);
                AppContext.closeQuietly(os);
                return bmp;
            }

            // outWidth and outHeight stay -1 when the header cannot be read.
            if (option.outHeight != -1 && option.outWidth != -1) {
                // Taking min keeps the sampled image at least the target size on both axes, and
                // the result is not scaled to exactly width by height. Example: a 1000x800
                // resource with a 300x300 target gives min(800 / 300 = 2, 1000 / 300 = 3) = 2,
                // decoding about 500x400.
                int sample = Math.max(Math.min(option.outHeight / height, option.outWidth / width), 1);
                option.inSampleSize = sample;
                option.inJustDecodeBounds = false;
                option.inPreferredConfig = config;
                bmp = BitmapFactory.decodeStream(os, null, option);
                AppContext.closeQuietly(os);
                return bmp;
            } else {
                FileLogger.info("Error get bitmap dimension: " + resId);
                // With no known dimensions, this falls back to a full decode with default options.
                bmp = BitmapFactory.decodeStream(os);
                AppContext.closeQuietly(os);
                return bmp;
            }
        }
    }

    public static Bitmap loadBitmap(String uri, int maxWidth, int maxHeight) {
        FileLogger.info("load bitmap from: " + uri + ", maxW=" + maxWidth + ", maxW=" + maxHeight);
        Bitmap b = null;
        if (uri != null) {
            if (uri.startsWith("content://")) {
                b = loadContent(uri, maxWidth, maxHeight);
            } else {
                b = loadFile(uri, maxWidth, maxHeight);
            }
        }
        return b;
    }

    /**
     * Decodes a path in one or two passes. decodeFile opens the file itself on each call, so no
     * stream reset is needed between the bounds pass and the real decode.
     */
    private static Bitmap loadFile(String uri, int maxWidth, int maxHeight) {
        Bitmap bmp;
        if (maxWidth <= 0 || maxHeight <= 0) {
            bmp = BitmapFactory.decodeFile(uri);
            return bmp;
        } else {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            // This is the bounds-only pass; bmp is null here and is replaced below.
            bmp = BitmapFactory.decodeFile(uri, option);
            // An exact size match decodes at full resolution with default options.
            if (option.outWidth == maxWidth && option.outHeight == maxHeight) {
                bmp = BitmapFactory.decodeFile(uri);
            } else {
                if (option.outHeight != -1 && option.outWidth != -1) {
                    // Unlike loadResource, this takes the larger ratio. Example: 1000x800 with a
                    // 300x300 limit gives max(2, 3) = 3, decoding about 333x266. Because the
                    // division rounds down, the result can still exceed a maximum.
                    int sample = Math.max(Math.max(option.outHeight / maxHeight, option.outWidth / maxWidth), 1);
                    FileLogger.info("sample bitmap: " + uri + ", sample=" + sample
                            + ", bmpWidth=" + option.outWidth + ", bmpHeight=" + option.outHeight + ", width=" + maxWidth + ", height=" + maxHeight);
                    option.inSampleSize = sample;
                    option.inJustDecodeBounds = false;
                    bmp = BitmapFactory.decodeFile(uri, option);
                } else {
                    FileLogger.info("Error get bitmap dimension: " + uri);
                    bmp = BitmapFactory.decodeFile(uri);
                }
            }
            return bmp;
        }
    }

    /**
     * Uses the same two-pass scheme as loadResource, reading through the content resolver and
     * using loadFile's larger-ratio sampling.
     */
    private static Bitmap loadContent(String uri, int maxWidth, int maxHeight) {
        Bitmap bmp = null;
        Context context = AppContext.getContext();

        InputStream os;
        try {
            // Only FileNotFoundException is caught on open; it is logged and returns null.
            os = context.getContentResolver().openInputStream(Uri.parse(uri));
        } catch (FileNotFoundException e1) {
            FileLogger.errorWithThrowable("ERROR load from provider: " + uri, e1);
            return null;
        }

        if (maxWidth <= 0 || maxHeight <= 0) {
            try {
                bmp = BitmapFactory.decodeStream(os);
            } catch (Throwable th) {
                FileLogger.errorWithThrowable("ERROR load from provider: " + uri, th);
                bmp = null;
            }

            AppContext.closeQuietly(os);
            return bmp;
        } else {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            bmp = BitmapFactory.decodeStream(os, null, option);
            try {
                // If the stream cannot be reset, it is closed and reopened from the same uri so
                // the second decode starts at the beginning.
                os.reset();
            } catch (Exception e) {
                FileLogger.info("stream could not be reseted, re-create...");
                try {
                    AppContext.closeQuietly(os);
                    os = context.getContentResolver().openInputStream(Uri.parse(uri));
                } catch (FileNotFoundException e2) {
                    FileLogger.errorWithThrowable("ERROR load from provider: " + uri, e2);
                    return null;
                }
            }

            // An exact size match decodes at full resolution without applying any config.
            if (option.outWidth == maxWidth && option.outHeight == maxHeight) {
                bmp = BitmapFactory.decodeStream(os);
                AppContext.closeQuietly(os);
                return bmp;
            }

            if (option.outHeight != -1 && option.outWidth != -1) {
                // Uses the larger ratio, as in loadFile, so the same rounding-down applies.
                int sample = Math.max(Math.max(option.outHeight / maxHeight, option.outWidth / maxWidth), 1);
                FileLogger.info("sample bitmap: " + uri + ", sample=" + sample
                        + ", bmpWidth=" + option.outWidth + ", bmpHeight=" + option.outHeight + ", width=" + maxWidth + ", height=" + maxHeight);
                option.inSampleSize = sample;
                option.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeStream(os, null, option);
                AppContext.closeQuietly(os);
                return bmp;
            } else {
                FileLogger.info("Error get bitmap dimension: " + uri);
                bmp = BitmapFactory.decodeStream(os);
                AppContext.closeQuietly(os);
                return bmp;
            }
        }
    }

    /**
     * Check if input file is image by checking mimetype
     * Returns null if file does not exist or not an image or can not read the file.
     * @param file
     *      Input file
     * @return
     *      Returns null if file does not exist or not an image or can not read the file.
     */
    public static String getMimeType(String file) {
        // Only the header is parsed, and outMimeType stays null when the file is missing,
        // unreadable or not a decodable image.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, opt);
        return opt.outMimeType;
    }

    /**
     * Make a square bitmap to round.
     *
     * @param bmp square bitmap
     * @param radius radius of the round
     */
    public static Bitmap toCircle(Bitmap bmp, float radius) {
        // A null or recycled input returns null rather than the input.
        if (bmp == null || bmp.isRecycled())
            return null;

        // The output square is 2 * radius truncated to whole pixels; for example, radius 24.6
        // gives a 49x49 bitmap.
        int width = (int) (2 * radius);
        int height = width;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the alpha of the red fill matters, because SRC_IN replaces its color with the
        // bitmap.
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        float cx = radius;
        float cy = cx;
        canvas.drawCircle(cx, cy, radius, paint); // DST
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect draws the whole bitmap stretched into the 2 * radius square, so a
        // non-square input is distorted rather than cropped.
        canvas.drawBitmap(bmp, null, new RectF(0, 0, 2 * radius, 2 * radius), paint);
        return output;
    }

    /**
     * Get exif orientation attribute, now only support JPEG and TIFF
     * @return
     *  <ul>
     *  <li>1 = 0 degrees: correct
     *  <li>2 = 0 degrees, mirrored
     *  <li>3 = 180 degrees
     *  <li>4 = 180 degrees, mirrored
     *  <li>5 = 90 degrees counterclockwise, mirrored
     *  <li>6 = 90 degrees clockwise
     *  <li>7 = 90 degrees clockwise, mirrored
     *  <li>8 = 90 degrees counterclockwise
     *  </ul>
     */
    public static int getExifOrientation(String filepath) {
        // An empty path, an unknown or non-JPEG/TIFF mime type, and an unreadable file all report
        // ORIENTATION_NORMAL.
        if (TextUtils.isEmpty(filepath))
            return ExifInterface.ORIENTATION_NORMAL;
        String mimeType = ImageUtils.getMimeType(filepath);
        if (TextUtils.isEmpty(mimeType))
            return ExifInterface.ORIENTATION_NORMAL;
        // Upper-casing with Locale.US makes the suffix test independent of case and device
        // language; for example, image/jpeg becomes IMAGE/JPEG.
        mimeType = mimeType.toUpperCase(Locale.US);
        boolean jpg = mimeType.endsWith("JPEG");
        boolean tiff = mimeType.endsWith("TIFF");
        if (!(jpg || tiff)) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        ExifInterface exif;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        // A missing orientation tag defaults to normal.
        int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only the eight defined orientation values pass through; anything else, such as
        // ORIENTATION_UNDEFINED, falls back to normal.
        switch (ori) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return ori;
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Builds a matrix for an EXIF orientation value and applies it with createBitmap. A normal
     * orientation, a null or recycled bitmap, an unknown value or a failed copy each return the
     * input unchanged.
     */
    public static Bitmap rotateByOrientation(Bitmap bitmap, boolean recycle, int orientation) {
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            return bitmap;
        }

        if (bitmap == null || bitmap.isRecycled())
            return bitmap;

        // Steps are post-concatenated, so in the two combined cases the rotation is applied first
        // and the horizontal mirror second.
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                matrix.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                matrix.postScale(1, -1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.postRotate(90);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                matrix.postRotate(180);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.postRotate(270);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
                break;
            }
            default:
                return bitmap;
        }

        Bitmap rotatedBitmap;
        try {
            // createBitmap shifts the transformed bounds back to the origin, so a 90 degree turn
            // of a 400x300 bitmap yields 300x400.
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return bitmap;
        }
        if (rotatedBitmap == null) {
            return bitmap;
        }

        // The input is recycled only after a new bitmap exists, and without an isMutable check.
        if (recycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    /**
     * Check if input bytes array is image.
     *
     * @param imgBytes
     *            byte array
     * @return true if input bytes is containing an image
     */
    public static boolean isImage(byte[] imgBytes) {
        // A null or empty array is never an image.
        if (null != imgBytes && imgBytes.length > 0) {
            return ImageUtils.isImage(imgBytes, 0, imgBytes.length);
        }
        return false;
    }

    public static boolean isImage(byte[] imgBytes, int offset, int size) {
        // Rejects a null array, a negative offset and a range past the array end before anything
        // is decoded.
        if (null == imgBytes || offset < 0 || imgBytes.length < offset + size) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // the factory only process the image header, have no need to allocate memory
        BitmapFactory.decodeByteArray(imgBytes, offset, size, options);
        // mime type: "image/jpeg"
        return !TextUtils.isEmpty(options.outMimeType) && options.outHeight > 0 && options.outWidth > 0
                && options.outMimeType.startsWith("image/");
    }

    /**
     * Reads one frame from the source string with MediaMetadataRetriever; failures are printed and
     * yield null.
     */
    public static Bitmap getVideoFrame(String source) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;

        try {
            // An invalid source throws IllegalArgumentException, caught first; other runtime
            // failures from the retriever are caught next.
            mediaMetadataRetriever.setDataSource(source);
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (RuntimeException re) {
            re.printStackTrace();
        } finally {
            // Release runs on every path so the retriever's resources are freed; IOException is
            // caught too because release may declare it.
            try {
                mediaMetadataRetriever.release();
            } catch (IOException | RuntimeException r) {
                r.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * True when v lies strictly between -0.0001 and 0.0001. zoom uses it to treat nearly equal
     * aspect ratios as equal; for example, 1.7777 and 1.77778 differ by about 0.00008 and count as
     * a match.
     */
    static boolean isZero(float v) {
        return 1e-4 > v && -1e-4 < v;
    }

}
