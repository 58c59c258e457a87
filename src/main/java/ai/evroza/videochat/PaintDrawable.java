/*
 * Draws through one anti-aliased Paint. Its color is the base color with that color's alpha
 * multiplied by the drawable's alpha, recomputed whenever either changes and applied to the paint
 * just before drawWithPaint.
 */
package ai.evroza.videochat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

public abstract class PaintDrawable extends AnimatedDrawable
{

    private Paint paint;
    private int baseColor;
    private int color2;

    public PaintDrawable() {
        // Runs after AnimatedDrawable's initializer, so alpha 125 is already set and black
        // 0xFF000000 becomes color2 0x7C000000.
        setColor(0xFF000000);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color2);
    }

    @Override
    public int getColor() {
        return baseColor;
    }

    @Override
    public void setColor(int color) {
        this.baseColor = color;
        updateColor();
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        updateColor();
    }

    private void updateColor() {
        final int myAlpha = getAlpha();
        final int previousAlpha = (baseColor >>> 24);
        // map alpha from [0:255] to [0:256]
        final int scale = myAlpha + (myAlpha >> 7);
        // Calculate new combined alpha
        final int newAlpha = (previousAlpha * scale) >> 8;
        // Example: alpha 125 gives scale 125 and newAlpha (255*125)>>8 = 124. Alpha 255 gives
        // scale 256, which leaves the base alpha unchanged.
        final int alphaOffset = newAlpha << 24;
        // Shifting left and then unsigned-right by 8 clears the top byte and keeps only the RGB
        // part.
        final int rgbOnly = baseColor << 8 >>> 8;
        color2 = alphaOffset | rgbOnly;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    protected final void drawContent(Canvas canvas) {
        paint.setColor(color2);
        drawWithPaint(canvas, paint);
    }

    public abstract void drawWithPaint(Canvas canvas, Paint paint);

}
