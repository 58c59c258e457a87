/*
 * A FrameLayout that clips the drawing of its children to a rounded rectangle covering its own
 * bounds. The clip path is rebuilt whenever the size or the radius changes. dispatchDraw applies
 * it only while a positive radius is set, and a radius of zero or less is stored as -1, which
 * turns clipping off.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.ScreenUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Clips its children to a rounded rectangle.
 */
public class RoundCornerFrameLayout extends FrameLayout {

    /**
     * -1 in both means no rounding; otherwise they hold the dp value and its pixel conversion.
     */
    int cornerRadiusDp = -1, cornerRadiusPx = -1;
    final Path clipPath = new Path();
    /**
     * These stay -1 until the first onSizeChanged, so a radius set before that only stores the
     * value, and the path is built once the size is known.
     */
    int width = -1, height = -1;

    public RoundCornerFrameLayout(Context context) {
        super(context);
    }

    public RoundCornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundCornerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setRoundCornerInDP(int radiusDp) {
        ThreadUtils.ensureUiThread();
        cornerRadiusDp = radiusDp;
        if (cornerRadiusDp > 0) {
            cornerRadiusPx = ScreenUtils.dpToPx(cornerRadiusDp);

            if (width > 0 && height > 0) {
                final RectF clipRectF = new RectF(0, 0, width, height);
                clipPath.reset();
                clipPath.addRoundRect(clipRectF, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
            }

            boolean disableHardwareAcceleration = false;
            if (Build.MANUFACTURER.compareToIgnoreCase("OPPO") == 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                disableHardwareAcceleration = true;
            }
            // Canvas.clipPath is not supported on a hardware-accelerated canvas below API 18, so
            // on API 11 to 17, and for one device maker up to API 18, this view draws into a
            // software layer.
            if (disableHardwareAcceleration || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else {
            cornerRadiusDp = -1;
            cornerRadiusPx = -1;
            // Turning rounding off also drops any software layer set above.
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
        invalidate();
    }

    public int getRoundCornerInDP() {
        return cornerRadiusDp;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // An unchanged size keeps the existing path.
        if (w == oldw && h == oldh) {
            return;
        }
        this.width = w;
        this.height = h;
        final RectF clipRectF = new RectF(0, 0, this.width, this.height);
        clipPath.reset();
        // e.g. a 200×100 view with a 16-pixel radius gets a 200×100 rectangle with 16-pixel corner
        // arcs.
        clipPath.addRoundRect(clipRectF, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (cornerRadiusDp < 0) {
            super.dispatchDraw(canvas);
        } else {
            final int layer = canvas.save();
            try {
                canvas.clipPath(clipPath);
                super.dispatchDraw(canvas);
            } finally {
                canvas.restoreToCount(layer);
            }
        }
    }
}
