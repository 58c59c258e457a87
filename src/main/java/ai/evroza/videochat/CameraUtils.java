/*
 * Static helpers for the camera screen: null-safe list membership, checks of focus-area and
 * metering-area support on Camera.Parameters, quiet closing, status bar height and camera feature
 * lookup, bitmap rotation with optional mirroring, and memory-bounded JPEG decoding.
 * decodeSampledBitmap reads the image bounds first, then decodes at the sample size from
 * calculateInSampleSize, which rounds the value computeSampleSize gives.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import java.io.Closeable;
import java.util.List;

public class CameraUtils {
    /**
     * A null list counts as not containing the value.
     */
    public static boolean listContains(String value, List<String> list) {
        if ((list != null) && (list.indexOf(value) >= 0))
            return true;
        return false;
    }

    /**
     * True only when the camera allows at least one focus area and offers the "auto" focus mode;
     * any throwable from the parameters counts as unsupported.
     */
    public static boolean supportsFocusArea(Camera.Parameters parameters){
        boolean isAuto;
        try {
            if (parameters.getMaxNumFocusAreas() > 0 && listContains("auto", parameters.getSupportedFocusModes())) {
                isAuto = true;
            } else {
                isAuto = false;
            }
        }catch (Throwable t){
            isAuto = false;
        }
        return isAuto;
    }

    /**
     * Any throwable while reading the limit counts as unsupported.
     */
    public static boolean supportsMeteringArea(Camera.Parameters parameters) {
        boolean isSupportMeteringArea;
        try {
            if (parameters.getMaxNumMeteringAreas() > 0) {
                isSupportMeteringArea = true;
            } else {
                isSupportMeteringArea = false;
            }
        }catch (Throwable t){
            isSupportMeteringArea = false;
        }
        return isSupportMeteringArea;
    }

    /**
     * Null is ignored and any error from close is swallowed, so it can run in a finally block
     * after a failed write.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
            return;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up the platform status_bar_height dimen by name and returns 0 when it is not found.
     */
    public static int getStatusBarHeight(Context context) {
        int i = 0;
        int j = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (j > 0)
            i = context.getResources().getDimensionPixelSize(j);
        return i;
    }

    public static boolean hasCamera(Context packageContext){
        PackageManager pm = packageContext.getPackageManager();
        if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            return false;
        }else {
            return true;
        }
    }

    public static Bitmap rotateBitmap(Bitmap source, int rotation) {
        return mirrorRotateBitmap(source, rotation, false);
    }

    /**
     * Returns source untouched when it is null or there is nothing to do. When a new bitmap is
     * made the source is recycled, so callers must use only the returned bitmap.
     */
    public static Bitmap mirrorRotateBitmap(Bitmap source, int rotation, boolean mirror) {
        if ((rotation != 0 || mirror) && source != null) {
            int w = source.getWidth();
            int h = source.getHeight();
            Matrix m = new Matrix();
            if (mirror) {
                // Mirroring sends x negative, so a shift by the width, or by the height when the
                // result is turned sideways, brings the pixels back into positive coordinates.
                m.postScale(-1, 1);   // Mirror horizontally

                // Negatives are normalized, e.g. -90 becomes 270; with mirroring, only multiples
                // of 90 are accepted and anything else throws.
                rotation = (rotation + 360) % 360;
                switch (rotation) {
                    case 0:
                    case 180:
                        m.postTranslate(w, 0);
                        break;
                    case 90:
                    case 270:
                        m.postTranslate(h, 0);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid degrees=" + rotation);
                }
            }
            if (rotation != 0) {
                m.postRotate(rotation, (float) w / 2, (float) h / 2);
            }
            try {
                Bitmap b2 = Bitmap.createBitmap(source, 0, 0, w, h, m, true);
                if (source != b2) {
                    source.recycle();
                    source = b2;
                }
            } catch (OutOfMemoryError ex) {
                // We have no memory to rotate. Return the original bitmap.
                Logger.error("We have no memory to rotate. Return the original bitmap.");
            }
        }
        return source;
    }

    /**
     * Decode a byte array into a bitmap with a specific maxNumOfPixels. Or return a null.
     * Mainly used to reduce memory i.e. call this instead of computing resized bitmap directly.
     *
     * @param data           Image bytes
     * @param maxNumOfPixels Target max number of pixels. If it is negative, will use the full decoded bitmap (returned).
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int maxNumOfPixels) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass reads only the dimensions without allocating pixels; -1 sizes mean
            // the bytes could not be decoded, and null is returned.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }
            // Example: a 4000x3000 image with a 2,000,000 pixel cap gives ceil(sqrt(6)) = 3,
            // rounded to 4, so the decode is 1000x750.
            options.inSampleSize = calculateInSampleSize(options, -1, maxNumOfPixels);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError ex) {
            Logger.errorWithThrowable("Got oom exception ", ex);
            return null;
        }
    }

    /**
     * Rounds the computed sample size up to a power of two, or to a multiple of 8 above 8.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Above 8, rounds up to a multiple of 8: 9 through 16 all give 16.
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // lowerBound is the smallest sampling that keeps width*height/sample^2 within
        // maxNumOfPixels; upperBound is 128 when no minimum side is given.
        int lowerBound = (maxNumOfPixels < 0) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength < 0) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }
        if ((maxNumOfPixels < 0) && (minSideLength < 0)) {
            return 1;
        } else if (minSideLength < 0) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
