package com.dalveno.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress ring. Indeterminate (the default) it spins an arc while visible and animating;
 * determinate it fills the ring by progress / maxProgress.
 */
public class CircularProgressView extends View {

    private static final long SPIN_PERIOD_MS = 1200L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress = 0f;
    private float maxProgress = 100f;
    private boolean indeterminate = true;
    private boolean animating = true;
    private long animationStart = 0L;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setColor(0x33000000);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFF1E88E5);
    }

    public void setColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void setThickness(float px) {
        trackPaint.setStrokeWidth(px);
        arcPaint.setStrokeWidth(px);
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(progress, maxProgress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress <= 0 ? 1f : maxProgress;
        invalidate();
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public void startAnimation() {
        animating = true;
        animationStart = System.currentTimeMillis();
        invalidate();
    }

    public void stopAnimation() {
        animating = false;
        invalidate();
    }

    public void resetAnimation() {
        startAnimation();
    }

    public void setIsIndeterminate(boolean indeterminate) {
        setIndeterminate(indeterminate);
    }

    public void start() {
        startAnimation();
    }

    public void stop() {
        stopAnimation();
    }

    public void startRotating() {
        startAnimation();
    }

    public void stopRotating() {
        stopAnimation();
    }

    public void startSpinning() {
        startAnimation();
    }

    public void stopSpinning() {
        stopAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = arcPaint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        if (indeterminate) {
            long elapsed = (System.currentTimeMillis() - animationStart) % SPIN_PERIOD_MS;
            float start = 360f * elapsed / SPIN_PERIOD_MS - 90f;
            canvas.drawArc(bounds, start, 90f, false, arcPaint);
            if (animating && getVisibility() == VISIBLE) {
                postInvalidateOnAnimation();
            }
        } else {
            canvas.drawArc(bounds, -90f, 360f * progress / maxProgress, false, arcPaint);
        }
    }
}
