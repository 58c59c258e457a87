/*
 * Adds a rectangular outline over the normal ImageView drawing whenever the view is selected. The
 * stroke color and width default to -1, meaning unset. In that case onDraw uses a resource color
 * on a white background, or white on any other, and a width of 4dp. setBackgroundColor both
 * records the color for that choice and applies it to the view.
 */
package com.dalveno.ui.call.paint;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorSquareView extends ImageView {
    private int backgroundColor = Color.WHITE;
    private Paint paint;
    private int strokeColor = -1;
    private int strokeWidth = -1;

    public ColorSquareView(Context context) {
        super(context);
    }

    public ColorSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Neither stroke setter invalidates, so new values show on the next redraw.
     */
    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        super.setBackgroundColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isSelected()) {
            // The paint is created on the first selected draw and reused after that.
            if (null == paint) {
                paint = new Paint();
            }

            // -1 is both the unset marker and opaque white, so white can't be requested explicitly
            // as a stroke color.
            if (this.strokeColor != -1) {
                paint.setColor(this.strokeColor);
            } else {
                if (backgroundColor == Color.WHITE) {
                    paint.setColor(getResources().getColor(R.color.m7));
                } else {
                    paint.setColor(Color.WHITE);
                }
            }

            paint.setStyle(Paint.Style.STROKE);

            if (this.strokeWidth != -1) {
                paint.setStrokeWidth(this.strokeWidth);
            } else {
                paint.setStrokeWidth(ScreenUtils.dpToPx(4));
            }

            // The stroke is centred on the rectangle's edges, so half its width falls outside the
            // view.
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
