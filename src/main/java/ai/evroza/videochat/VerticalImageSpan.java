/*
 * Image span that centers its drawable vertically on the text line. getSize widens the line's font
 * metrics around the image, and draw shifts the drawable to the midpoint of ascent and descent.
 * Both fetch the drawable through a weakly held cache.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class VerticalImageSpan extends ImageSpan {
    private WeakReference<Drawable> drawableRef;

    public VerticalImageSpan(Context context,int drawable) {
        super(context, drawable);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int size = pfm.bottom-pfm.top;
            int halfImageSize = (rect.bottom-rect.top) / 2;
            // Example: a font height of 40 and an image height of 30 give half 15, descent 15-10=5
            // and ascent 15+10=25, so the metrics span the image's 30 pixels.
            int descent = halfImageSize - size/4;
            int ascent = halfImageSize + size/4;
            fm.ascent = -ascent;
            fm.descent = descent;
            fm.top = -ascent;
            fm.bottom = descent;
        }

        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getCachedDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // center the drawable on the text line around the baseline
        int transY = ((fm.descent + y) + (y + fm.ascent) ) / 2 - b.getBounds().bottom/2;
        // Example: y 100, ascent -30 and descent 10 give a midpoint of 90; a drawable with bottom
        // 20 is drawn from 80, so its center sits at 90.
        canvas.save();
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * Because the drawable is held weakly, it is fetched again from getDrawable and re-cached
     * after collection.
     */
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = drawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<Drawable>(d);
        }

        return d;
    }

}
