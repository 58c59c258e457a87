/*
 * Fills a circle centered in the bounds using the paint that PaintDrawable prepares; it has no
 * animator, so start leaves it static.
 */
package ai.evroza.videochat;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

public class CircleDrawable extends PaintDrawable
{

    @Override
    public void drawWithPaint(Canvas canvas, Paint paint) {
        if (getBoundsRect() != null) {
            final int width = getBoundsRect().width();
            final int height = getBoundsRect().height();
            // Integer division: bounds of 100 x 51 give a radius of 25.
            final int radius = Math.min(width, height) / 2;
            canvas.drawCircle(getBoundsRect().centerX(), getBoundsRect().centerY(), radius, paint);
        }
    }

    @Override
    public ValueAnimator createAnimator() {
        // no op
        return null;
    }
}
