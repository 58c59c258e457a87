package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws QR codes (zxing) as bitmaps, optionally with a logo in the middle.
 */
public class QrCodeEncoder {

    private QrCodeEncoder() {
    }

    /**
     * Returns null when the content can't be encoded. A logo, when given, is drawn centred at
     * logoSize pixels; the high error-correction level keeps the code readable under it.
     */
    public static Bitmap createQrBitmap(String content, int width, int height, Bitmap logo, int margin, int logoSize) {
        if (content == null || content.length() == 0 || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            FileLogger.infoWithThrowable("qr encode failed", e);
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        if (logo != null && logoSize > 0) {
            return drawLogo(bitmap, logo, logoSize);
        }
        return bitmap;
    }

    /**
     * A copy of the code with the logo centred at a fifth of its width.
     */
    public static Bitmap overlayLogo(Bitmap qr, Bitmap logo) {
        if (qr == null) {
            return null;
        }
        if (logo == null) {
            return qr.copy(Bitmap.Config.ARGB_8888, false);
        }
        return drawLogo(qr, logo, qr.getWidth() / 5);
    }

    private static Bitmap drawLogo(Bitmap qr, Bitmap logo, int logoSize) {
        Bitmap result = qr.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        int left = (result.getWidth() - logoSize) / 2;
        int top = (result.getHeight() - logoSize) / 2;
        canvas.drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
        return result;
    }
}
