/*
 * Draws a fixed-width 2dp line along the bottom edge of a text view, from the left padding to the
 * width minus the right padding. The color starts from resource R.color.mb and can be changed
 * through setBottomLineColor.
 */
package com.dalveno.cmp.material;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class YcBottomLineTextView extends TextView {

    private Paint paint;

    private int lineColor;

    public YcBottomLineTextView(Context context) {
        super(context);

        init();
    }

    public YcBottomLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public YcBottomLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        lineColor = getResources().getColor(R.color.mb);

        paint = new Paint();
        // The stroke width is set once here, and onDraw only updates the color.
        paint.setStrokeWidth(ScreenUtils.dpToPx(2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(lineColor);

        final float startX = 0 + getPaddingLeft();
        final float endX = getWidth() - getPaddingRight();
        final float y = getHeight();

        canvas.drawLine(startX, y, endX, getHeight(), paint);
    }

    public void setBottomLineColor(final int color) {
        // Zero is ignored and keeps the current color; any other value is applied and redrawn
        // immediately.
        if (color != 0) {
            lineColor = color;

            invalidate();
        }
    }
}
