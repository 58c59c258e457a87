/*
 * Draws a small marker over an ImageButton's drawable. Outside eraser mode the marker is a filled
 * rounded bar in the pen color at the drawable's lower right; in eraser mode it is a white
 * outlined circle. Both setters store their value and invalidate, and onDraw reads the state on
 * each pass.
 */
package com.dalveno.ui.call.paint;

import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ColorPenView extends ImageButton {
    private Paint paint = new Paint();
    private RectF rect = new RectF();

    private int penColor = Color.WHITE;
    private float penX = -1, penY = -1;
    private boolean eraser = false;

    public ColorPenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public boolean isEraser() {
        return eraser;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;

        invalidate();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any exception, for example from a null drawable, is swallowed, so only the marker is
        // skipped.
        try {
            if (!isEraser()) {
                paint.setStyle(Paint.Style.FILL);

                // Anchors the bar's bottom-right corner 6px left of the drawable's right edge.
                // With width 100 and a 48px drawable: 50 + 24 - 6 = 68, and the bar extends 8dp
                // left and 2dp up from there.
                penX = getWidth() / 2 + getDrawable().getIntrinsicWidth() / 2 - 6;
                penY = getHeight() / 2 + getDrawable().getIntrinsicHeight() / 2;

                rect.set(penX - ScreenUtils.dpToPx(8), penY - ScreenUtils.dpToPx(2),
                        penX, penY);

                paint.setColor(penColor);
                canvas.drawRoundRect(rect, ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(2), paint);
            } else {
                paint.setStrokeWidth(ScreenUtils.dpToPx(1));
                paint.setStyle(Paint.Style.STROKE);

                // The circle is centred 2dp up and left of the drawable's bottom-right corner,
                // with a 3dp radius and a 1dp stroke.
                penX = getWidth() / 2 + getDrawable().getIntrinsicWidth() / 2 - ScreenUtils.dpToPx(2);
                penY = getHeight() / 2 + getDrawable().getIntrinsicHeight() / 2 - ScreenUtils.dpToPx(2);

                paint.setColor(Color.WHITE);
                canvas.drawCircle(penX, penY, ScreenUtils.dpToPx(3), paint);
            }
        } catch (Exception e) {

        }
    }
}
