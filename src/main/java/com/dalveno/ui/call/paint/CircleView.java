/*
 * Draws a circle with an optional bitmap and centred white text inside an ImageView, positioned
 * from the view's width. The setters store the color, bitmap, text or size, and most of them
 * request a redraw. updateTextPosition turns the font metrics and the bounds square into a
 * vertical baseline. onDraw first sizes bounds when it is still empty. It then paints the filled
 * circle, an extra ring for transparent or black colors, the bitmap and finally the text, so later
 * layers cover earlier ones.
 */
package com.dalveno.ui.call.paint;

import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleView extends ImageView {
    private Paint paint;
    private Bitmap bitmap;

    /**
     * Diameter in pixels before padding; getCircleWidth subtracts left and right padding from it.
     */
    private int circleWidth = 0;
    private int circleColor;
    private String text = "";
    /**
     * -1 means no size was set, so updateTextPosition falls back to 14dp.
     */
    private int textSize = -1;
    private float textBaseline = 0;
    /**
     * Square used to place the text; onDraw sets it to width by width the first time its bottom or
     * right is 0.
     */
    private Rect bounds = new Rect();
    private Rect tmpRect = new Rect();

    public CircleView(Context context) {
        super(context);

        initPaint(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint(context);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        circleColor = Color.BLACK;

        paint = new Paint();
        paint.setAntiAlias(true);

        // Runs from the constructors, before layout, so the width read here is 0 until
        // setCircleWidth is called.
        circleWidth = getWidth();
    }

    public void setText(String text) {
        this.text = text;

        updateTextPosition();
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // The size is taken in dp and converted to pixels for the paint.
        this.paint.setTextSize(ScreenUtils.dpToPx(textSize));

        updateTextPosition();
    }

    public void setCircleColor(int color) {
        circleColor = color;
        paint.setColor(circleColor);

        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        invalidate();
    }

    private void updateTextPosition() {
        try {
            if (textSize == -1) {
                paint.setTextSize(ScreenUtils.dpToPx(14));
            }

            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            // Centres the font's top-to-bottom box in bounds: the spare height is halved, then the
            // negative top is subtracted. With bounds 0..100, top -20 and bottom 5: (100 - 5 - 20)
            // / 2 = 37, and 37 + 20 = 57.
            textBaseline = bounds.top + (bounds.bottom - bounds.top - fontMetricsInt.bottom
                    + fontMetricsInt.top) / 2 - fontMetricsInt.top;
        } catch (Exception e) {

        }
    }

    public void setCircleWidth(int width) {
        circleWidth = width;

        invalidate();
    }

    public int getCircleWidth() {
        // With the default width of 0 and 8px padding on each side, this returns -16.
        return circleWidth - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        // Bounds is filled only while empty, so the text position stays fixed after the first
        // draw.
        if (bounds.bottom == 0 ||
                bounds.right == 0) {

            bounds.set(0, 0, getWidth(), getWidth());

            updateTextPosition();
        }

        paint.setColor(circleColor);

        // Width is used for both centre coordinates, so the circle sits in the top square of the
        // view.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2,
                getCircleWidth() / 2, paint);

        // A transparent fill gets a white 1dp ring, inset by half the stroke so it stays inside
        // the radius.
        if (circleColor == Color.TRANSPARENT) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ScreenUtils.dpToPx(1.0f));

            canvas.drawCircle(getWidth() / 2, getWidth() / 2,
                    (getCircleWidth() / 2 - ScreenUtils.dpToPx(0.5f)), paint);

            paint.setStyle(Paint.Style.FILL);
        }

        // Black gets a black ring and a white inner ring; style returns to FILL because the next
        // draws share this paint.
        if (circleColor == Color.BLACK) {
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ScreenUtils.dpToPx(1.0f));

            canvas.drawCircle(getWidth() / 2, getWidth() / 2,
                    getCircleWidth() / 2, paint);

            paint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() / 2, getWidth() / 2,
                    (getCircleWidth() / 2 - ScreenUtils.dpToPx(0.5f)), paint);

            paint.setStyle(Paint.Style.FILL);
        }

        if (bitmap != null) {
            // The bitmap is scaled into the square of side getCircleWidth around the circle's
            // centre.
            tmpRect.set(getWidth() / 2 - getCircleWidth() / 2, getWidth() / 2 - getCircleWidth() / 2,
                    getWidth() / 2 + getCircleWidth() / 2, getWidth() / 2 + getCircleWidth() / 2);
            canvas.drawBitmap(bitmap, null, tmpRect, null);
        }

        if (text != null) {
            paint.setColor(Color.WHITE);
            canvas.drawText(text, bounds.centerX(), textBaseline, paint);
        }
    }
}
