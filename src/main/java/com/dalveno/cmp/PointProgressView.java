/*
 * Draws a horizontal row of seven white dots whose opacity rises and falls with a per-dot phase,
 * so a bright spot sweeps along the row while spinning. init builds a 360-entry alpha table and
 * the phase angles, onSizeChanged places the dots around the view centre, and onDraw looks up each
 * dot's alpha from its phase plus a shared rotation, which it advances before requesting another
 * frame for as long as spinning stays set.
 */
package com.dalveno.cmp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class PointProgressView extends View {
    /**
     * Both start in dp and are converted to pixels once in init, e.g. a radius of 3 becomes 6 at
     * density 2.
     */
    int dotRadius = 3, dotSpacing = 18;
    Point[] dots;
    int width, height, centerX, centerY;
    final Paint paint = new Paint();
    int[] angles;
    boolean spinning = false;
    int rotation;
    int extraOffset = 0;
    final int[] alphaTable = new int[360];

    public PointProgressView(Context context) {
        super(context);
        init();
    }

    public PointProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int layer = canvas.save();
        canvas.drawColor(Color.TRANSPARENT);

        int alpha;
        int angle;
        for(int i = 0; i < 7; i ++) {
            // Dot phase plus rotation, wrapped into the table's 0..359 range; a result of 180
            // picks the peak alpha of 255.
            angle = (angles[i] + rotation + 360) % 360;
            alpha = alphaTable[angle];
            paint.setAlpha(alpha);
            Point dot = dots[i];
            canvas.drawCircle(dot.x, dot.y, dotRadius, paint);
        }
        canvas.restoreToCount(layer);

        if(spinning) {
            // Taking 3 degrees off per frame moves the peak toward higher dot indices, which sit
            // further right, and invalidate schedules the next frame.
            rotation = (rotation + 360 - 3) % 360;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        centerX = width / 2; centerY = height / 2;
        Point dot;
        for(int i = 0; i < 7; i ++) {
            dot = dots[i];
            // Dot 3 sits on the centre and the others step dotSpacing pixels to its left or right.
            dot.x = centerX + (i - 3) * dotSpacing;
            dot.y = centerY;
        }
    }

    private void init() {
        final Resources res = getResources();
        float density = res.getDisplayMetrics().density;
        dotRadius = (int)(density * dotRadius);
        dotSpacing = (int)(dotSpacing * density);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        dots = new Point[7];

        double a;
        for(int i = 0; i < 360; i ++) {
            a = Math.sin(i * Math.PI / 360);
            // The sine over half a turn maps the indices onto roughly 76..256, e.g. index 90 gives
            // 76 + 127 = 203, while index 180 gives 256, which is above the paint's alpha range
            // and is overwritten just below.
            alphaTable[i] = 76 + (int)(180 * Math.abs(a));
        }
        alphaTable[180] = 255;

        angles = new int[7];
        for(int i = 0; i < 7; i ++) {
            angles[i] = 360 * (i + 1) / 7;
            dots[i] = new Point();
        }
    }

    public void startSpinning() {
        spinning = true;
        postInvalidate();
    }
}
