/*
 * An ImageView that clips its whole drawing, background included, to a rounded rectangle of its
 * bounds. It rebuilds its clip path on size or radius changes in the same way as the rounded
 * FrameLayout here. It differs in that it clips in draw rather than dispatchDraw and picks a
 * software layer once, in the constructor.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RoundCornerImageView extends ImageView {

    int cornerRadiusDp = -1, cornerRadiusPx = -1;
    final Path clipPath = new Path();
    int width = -1, height = -1;

    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Canvas.clipPath needs a software layer on API 11 to 17, so every instance on those
            // levels gets one, whatever radius it is later given.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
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
        } else {
            // A radius of zero or less is stored as -1, which draw treats as no clipping.
            cornerRadiusDp = -1;
            cornerRadiusPx = -1;
        }
        invalidate();
    }

    public int getRoundCornerInDP() {
        return cornerRadiusDp;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == oldw && h == oldh) {
            return;
        }
        this.width = w;
        this.height = h;
        final RectF clipRectF = new RectF(0, 0, this.width, this.height);
        clipPath.reset();
        clipPath.addRoundRect(clipRectF, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        if (cornerRadiusDp < 0) {
            super.draw(canvas);
        } else {
            final int layer = canvas.save();
            try {
                canvas.clipPath(clipPath);
                super.draw(canvas);
            } finally {
                canvas.restoreToCount(layer);
            }
        }
    }

}
