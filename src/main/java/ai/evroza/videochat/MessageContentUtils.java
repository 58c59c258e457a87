/*
 * Classifies message content by which of text, two button labels and a picture are present, builds
 * a response string from tagged segments, and encodes Bitmaps to byte arrays. The content checks
 * treat a picture as absent when it is null or already recycled, so a recycled Bitmap counts the
 * same as no picture. The compression methods work in a chain: compressThumbnail scales and hands
 * off to compressToPng, and compressUnderSize uses getBitmapSize to decide whether to downscale
 * before it lowers quality in steps.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

public class MessageContentUtils {
    public static boolean isBlankContent(String text, String buttonOk, String buttonCancel, Bitmap picture) {
        return TextUtils.isEmpty(text)
                && TextUtils.isEmpty(buttonOk)
                && TextUtils.isEmpty(buttonCancel)
                && (null == picture || picture.isRecycled());
    }

    /**
     * True only when text is non-empty, both button labels are empty and there is no usable
     * picture; text together with a picture returns false here and in hasBitmapOnly.
     */
    public static boolean hasTextOnly(String text, String buttonOk, String buttonCancel, Bitmap picture) {
        return !TextUtils.isEmpty(text)
                && TextUtils.isEmpty(buttonOk)
                && TextUtils.isEmpty(buttonCancel)
                && (null == picture || picture.isRecycled());
    }

    public static boolean hasBitmapOnly(String text, String buttonOk, String buttonCancel, Bitmap picture) {
        return picture != null
                && !picture.isRecycled()
                && TextUtils.isEmpty(text)
                && TextUtils.isEmpty(buttonOk)
                && TextUtils.isEmpty(buttonCancel);
    }

    /**
     * The current epoch milliseconds are concatenated with no separator, so "id" becomes "id"
     * followed by the millisecond digits; null text yields only the digits.
     */
    public static String appendTimestamp(String text) {
        return text == null ? String.valueOf(System.currentTimeMillis())
                : (text + System.currentTimeMillis());
    }

    public static boolean hasAnyText(String text, String buttonOk, String buttonCancel) {
        return !TextUtils.isEmpty(text)
                || !TextUtils.isEmpty(buttonOk)
                || !TextUtils.isEmpty(buttonCancel);
    }

    /**
     * Each non-empty response adds one tagged segment after baseMessage, in the fixed order ok,
     * cancel, fail; for example base "m" with only responseOk "y" gives
     * "m_*respOk_s_y_respOk_e*_". A null baseMessage is appended as the text "null".
     */
    public static String buildResponseMessage(String baseMessage, String responseOk, String responseCancel, String responseFail) {
        StringBuilder finalMessage = new StringBuilder();
        finalMessage.append(baseMessage);
        if (!TextUtils.isEmpty(responseOk)) {
            finalMessage.append("_*").append("respOk").append("_s_")
                    .append(responseOk)
                    .append("_respOk_e*_");
        }
        if (!TextUtils.isEmpty(responseCancel)) {
            finalMessage.append("_*").append("respCancel").append("_s_")
                    .append(responseCancel)
                    .append("_respCancel_e*_");
        }
        if (!TextUtils.isEmpty(responseFail)) {
            finalMessage.append("_*").append("respFail").append("_s_")
                    .append(responseFail)
                    .append("_respFail_e*_");
        }
        return finalMessage.toString();
    }

    /**
     * 压缩到png
     */
    public static byte[] compressToPng(Bitmap bitmap, boolean recycle) {
        // A null or recycled bitmap yields an empty array, not null; the bitmap is recycled only
        // after compress has written all of its bytes into the stream.
        if (bitmap != null && !bitmap.isRecycled()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            if (recycle) {
                bitmap.recycle();
            }
            byte[] bytes = baos.toByteArray();
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bytes;
        }
        return new byte[0];
    }

    /**
     * 压缩至超小图
     */
    public static byte[] compressThumbnail(Bitmap bitmap, boolean recycle) {
        // Scales to exactly 90 by 90 regardless of aspect ratio, and the recycle flag then applies
        // to the scaled copy, not to the bitmap passed in. A null bitmap makes createScaledBitmap
        // throw.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 90, 90, true);
        return compressToPng(scaledBitmap, recycle);
    }

    /**
     * 压缩小于限定大小的图片
     */
    public static byte[] compressUnderSize(Bitmap bitmap, Bitmap.CompressFormat format, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        ByteArrayOutputStream baos = null;
        try {
            // Above 32768 bytes of pixel memory the image is cut to a quarter of each side, a
            // sixteenth of the pixels; for example 400 by 400 at four bytes per pixel is 640000
            // bytes and becomes 100 by 100. The original is recycled here whatever the recycle
            // flag says.
            if (getBitmapSize(bitmap) > 32 * 1024) {
                int scaleWidth = bitmap.getWidth() / 4;
                int scaleHeight = bitmap.getHeight() / 4;
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
                bitmap.recycle();
                bitmap = scaleBitmap;
            }
            baos = new ByteArrayOutputStream();
            bitmap.compress(format, 100, baos);
            int options = 100;
            // Because of integer division the loop runs while the output is at least 30720 bytes.
            // Quality steps down 90, 80 and so on to 10, and when it would reach 0 the method
            // returns null, so there are at most nine re-encodes.
            while (baos.toByteArray().length / 1024 >= 30) { // 循环判断如果压缩后图片是否大于30kb,大于继续压缩
                options = options - 10;                     //每次都减少10
                if (options <= 0) {
                    return null;
                }
                baos.reset();                               //重置baos即清空baos
                bitmap.compress(format, options, baos);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (recycle) {
                    bitmap.recycle();
                }
                if (null != baos) {
                    baos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static long getBitmapSize(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        // getByteCount exists from API 12; older releases fall back to row stride times height,
        // e.g. 400-byte rows by 50 rows give 20000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
