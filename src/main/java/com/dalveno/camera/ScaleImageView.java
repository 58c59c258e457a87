package com.dalveno.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An image view for full-screen pictures: the picture is fitted to the view, can be pinched to
 * zoom (1x to MAX_SCALE) and dragged while zoomed; a double tap resets the fit. A single tap is
 * handed to the listener.
 */
public class ScaleImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean zoomEnabled = true;
    private boolean fitScreen = false;
    private float currentScale = 1f;
    private View.OnClickListener listener;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float target = Math.max(1f, Math.min(currentScale * factor, MAX_SCALE));
                factor = target / currentScale;
                currentScale = target;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onClick(ScaleImageView.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fitToView();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (currentScale > 1f) {
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public void setFitScreenImageBitmap(Bitmap bitmap) {
        setFitScreenImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Shows the picture fitted into the view, centred, with zoom reset.
     */
    public void setFitScreenImageDrawable(Drawable drawable) {
        fitScreen = true;
        setScaleType(ScaleType.MATRIX);
        setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (fitScreen) {
            fitToView();
        }
    }

    private void fitToView() {
        Drawable drawable = getDrawable();
        currentScale = 1f;
        imageMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        if (getScaleType() == ScaleType.MATRIX) {
            setImageMatrix(imageMatrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled && getScaleType() == ScaleType.MATRIX) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            return true;
        }
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
            listener.onClick(this);
        }
        return super.onTouchEvent(event) || listener != null;
    }
}
