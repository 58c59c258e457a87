package com.dalveno.ui.odm.paint;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

/**
 * A view drawn by touch (the offline drawing board): it takes focus on touch so key and touch
 * input go to the board. Two fingers zoom and pan a gesture matrix, and a quick release flings
 * it on, while isGestureEnabled() allows; subclasses hear each change in onGestureChanged.
 */
public class TouchView extends View {

    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;

    protected final Matrix gestureMatrix = new Matrix();
    private final float[] values = new float[9];
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private boolean zooming;
    private boolean panning;
    private boolean flinging;
    private float lastSpan;
    private float lastFocusX;
    private float lastFocusY;
    private int flingX;
    private int flingY;

    public TouchView(Context context) {
        super(context);
        init();
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        scroller = new OverScroller(getContext());
    }

    public boolean isZooming() {
        return zooming;
    }

    public boolean isPanning() {
        return panning;
    }

    public boolean isFlinging() {
        return flinging;
    }

    /** Whether two fingers may zoom and pan; always by default. */
    protected boolean isGestureEnabled() {
        return true;
    }

    /** The gesture matrix changed. */
    protected void onGestureChanged() {
        invalidate();
    }

    protected void resetGesture() {
        scroller.forceFinished(true);
        zooming = false;
        panning = false;
        flinging = false;
        gestureMatrix.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isGestureEnabled()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    scroller.forceFinished(true);
                    flinging = false;
                    zooming = true;
                    panning = true;
                    lastSpan = span(event);
                    lastFocusX = (event.getX(0) + event.getX(1)) / 2f;
                    lastFocusY = (event.getY(0) + event.getY(1)) / 2f;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (zooming && event.getPointerCount() >= 2) {
                    float span = span(event);
                    float focusX = (event.getX(0) + event.getX(1)) / 2f;
                    float focusY = (event.getY(0) + event.getY(1)) / 2f;
                    gestureMatrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
                    if (lastSpan > 0 && span > 0) {
                        gestureMatrix.getValues(values);
                        float zoom = values[Matrix.MSCALE_X];
                        float factor = Math.max(MIN_ZOOM / zoom, Math.min(MAX_ZOOM / zoom, span / lastSpan));
                        gestureMatrix.postScale(factor, factor, focusX, focusY);
                    }
                    lastSpan = span;
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                    keepInside();
                    onGestureChanged();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (zooming && event.getPointerCount() <= 2) {
                    zooming = false;
                    velocityTracker.computeCurrentVelocity(1000);
                    int vx = (int) velocityTracker.getXVelocity();
                    int vy = (int) velocityTracker.getYVelocity();
                    panning = false;
                    if (Math.abs(vx) + Math.abs(vy) > 600) {
                        flinging = true;
                        flingX = 0;
                        flingY = 0;
                        scroller.fling(0, 0, vx, vy, -getWidth(), getWidth(), -getHeight(), getHeight());
                        postInvalidateOnAnimation();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zooming = false;
                panning = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (!flinging) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            gestureMatrix.postTranslate(x - flingX, y - flingY);
            flingX = x;
            flingY = y;
            keepInside();
            onGestureChanged();
            postInvalidateOnAnimation();
        } else {
            flinging = false;
        }
    }

    /** The zoomed content keeps covering the view: no gap opens at an edge. */
    private void keepInside() {
        gestureMatrix.getValues(values);
        float zoom = values[Matrix.MSCALE_X];
        float minX = getWidth() - getWidth() * zoom;
        float minY = getHeight() - getHeight() * zoom;
        float tx = Math.max(minX, Math.min(0f, values[Matrix.MTRANS_X]));
        float ty = Math.max(minY, Math.min(0f, values[Matrix.MTRANS_Y]));
        gestureMatrix.postTranslate(tx - values[Matrix.MTRANS_X], ty - values[Matrix.MTRANS_Y]);
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
