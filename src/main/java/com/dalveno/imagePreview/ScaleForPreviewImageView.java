package com.dalveno.imagePreview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A previewed image that can be zoomed with two fingers (1x to 4x around the fingers) and moved
 * while zoomed; recenterAnimated brings it back to its fitted size.
 */
public class ScaleForPreviewImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4.0f;

    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoomLevel = 1.0f;
    private float lastX;
    private float lastY;

    public ScaleForPreviewImageView(Context context) {
        this(context, null);
    }

    public ScaleForPreviewImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleForPreviewImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float target = Math.max(1.0f, Math.min(MAX_ZOOM, zoomLevel * detector.getScaleFactor()));
                final float factor = target / zoomLevel;
                zoomLevel = target;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoomLevel > 1.0f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        return zoomLevel > 1.0f || event.getPointerCount() > 1 || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        final int save = canvas.save();
        canvas.concat(zoom);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    public void recenterAnimated() {
        final Matrix start = new Matrix(zoom);
        final float[] from = new float[9];
        final float[] to = new float[9];
        start.getValues(from);
        new Matrix().getValues(to);
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float t = (float) animation.getAnimatedValue();
                final float[] v = new float[9];
                for (int i = 0; i < 9; i++) {
                    v[i] = from[i] + (to[i] - from[i]) * t;
                }
                zoom.setValues(v);
                invalidate();
            }
        });
        zoomLevel = 1.0f;
        animator.start();
    }
}
