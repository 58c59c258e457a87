/*
 * Image view that, once started, pulses its drawable's opacity in a triangle wave between nearly
 * transparent and opaque. Each draw works out the alpha from the time since startAnimation and
 * then invalidates itself. Frames keep coming until stopAnimation puts the drawable back to full
 * opacity.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.AttributeResources;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;

public class AlphaImageView extends android.widget.ImageView {

    long animStartTime;
    /**
     * Used only when the view is built without attributes; with attributes the styled value
     * replaces it, defaulting to 3000.
     */
    long duration = 4000;
    long halfDuration = 2000;
    boolean animating = false;

    public AlphaImageView(Context context) {
        this(context, null);
    }

    public AlphaImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    AttributeResources.Styleable.AlphaImageView);
            duration = a.getInteger(0, 3000);
            halfDuration = duration / 2;
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!animating) {
            super.onDraw(canvas);
            return;
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }

        long nowTime = SystemClock.elapsedRealtime();
        // Alpha falls linearly from 255 at the start of each period to 25 at its half and rises
        // back. With duration 3000, an offset of 0 gives 1500*230/1500+25 = 255 and an offset of
        // 1500 gives 25.
        long timeOffset = (nowTime - animStartTime) % duration;
        int alpha = Math.abs((int) (timeOffset - halfDuration));
        alpha = (int) (alpha * 230L / halfDuration) + 25;
        drawable.setAlpha(alpha);

        super.onDraw(canvas);
        // Requesting another draw from inside onDraw keeps the pulse running for as long as
        // animating stays set.
        invalidate();
    }

    public void startAnimation() {
        animating = true;
        animStartTime = SystemClock.elapsedRealtime();
        invalidate();
    }

    public void stopAnimation() {
        animating = false;
        animStartTime = 0;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The alpha lives on the drawable itself, so it must be reset to opaque here or the
            // image keeps its last pulsed value.
            drawable.setAlpha(255);
        }
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

}
