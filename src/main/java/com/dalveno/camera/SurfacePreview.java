/*
 * Hosts one SurfaceView child and sends an android.hardware.Camera preview to its holder. Through
 * the CameraView interface, callers supply the camera and the preview size. onLayout sizes the
 * child from those so it covers at least the screen height. The camera is rebound to the holder
 * whenever the surface is created or changes, when onCameraChanged runs, and just before
 * startPreview starts frames.
 */
package com.dalveno.camera;

import ai.evroza.videochat.CameraView;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class SurfacePreview extends ViewGroup implements CameraView, SurfaceHolder.Callback {
    /**
     * Held in the camera's landscape orientation; onLayout swaps its width and height for a
     * portrait layout.
     */
    private Camera.Size previewSize;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;

    public SurfacePreview(Context context) {
        super(context);

        initSurface(context);
    }

    public SurfacePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        initSurface(context);
    }

    public SurfacePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initSurface(context);
    }

    private void initSurface(Context context) {
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers were needed for camera preview on old Android versions; newer versions set
        // the type on their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void setCamera(Camera c) {
        // The same camera is a no-op; a null camera is stored without a relayout.
        if (camera == c) {
            return;
        }

        camera = c;
        if (camera != null) {
            requestLayout();
        }
    }

    @Override
    public void setPreviewSize(Camera.Size previewSize) {
        // Does not request layout itself; the new size is used on the next layout pass.
        this.previewSize = previewSize;
    }

    @Override
    public void onCameraChanged(Camera camera) {
        try {
            // If binding throws, the error is only printed and setCamera is skipped, so the old
            // camera stays.
            camera.setPreviewDisplay(surfaceHolder);
            setCamera(camera);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            if (getChildCount() > 0) {
                final View child = getChildAt(0);

                // The view's own size is used only when no preview size was set.
                final int width = r - l;
                final int height = b - t;

                int previewWidth = width;
                int previewHeight = height;
                if (previewSize != null) {
                    // Swap the preview size's width and height
                    previewWidth = previewSize.height;
                    previewHeight = previewSize.width;
                }

                int actualHeight;
                int actualWidth;

                int screenWidth = ScreenUtils.getScreenWidth();
                int screenHeight = ScreenUtils.getScreenHeight();
                // Portrait preview: scale to screen width. With a 1080x2340 screen and a 1920x1080
                // preview, previewHeight is 1920 and the height becomes 1080*1920/1080 = 1920.
                // That is below 2340, so the next step gives 2340 high and 1080*2340/1920 = 1316
                // wide; the child overflows right and bottom, anchored at the top-left.
                if (previewHeight > previewWidth) {
                    actualHeight = screenWidth * previewHeight / previewWidth;
                    actualWidth = screenWidth;
                } else {
                    // Zeros force the fill-height branch for landscape or square previews.
                    actualHeight = 0;
                    actualWidth = 0;
                }

                // Fill at least the screen height
                if (actualHeight < screenHeight) {
                    actualHeight = screenHeight;
                    actualWidth = previewWidth * screenHeight / previewHeight;
                }

                // Any exception in this block, such as division by zero when a preview dimension
                // is 0, leaves the child at its previous bounds.
                child.layout(0, 0, actualWidth, actualHeight);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera may arrive later, and onCameraChanged and startPreview bind it then.
        if (null == camera) {
            return;
        }

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            FileLogger.errorWithThrowable("IOException caused by setPreviewDisplay()", exception);
        }
    }



    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (null == camera) {
            return;
        }

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            FileLogger.errorWithThrowable("IOException caused by setPreviewDisplay()", exception);
        }
    }

    /**
     * Neither stops the preview nor detaches the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void startPreview() {
        // A missing camera returns silently; a missing holder is logged.
        if (camera == null) {
            return;
        }

        if (surfaceHolder == null) {
            FileLogger.error("startPreview: surface holder is null.");
            return;
        }

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTouchListener(OnTouchListener listener) {
        setOnTouchListener(listener);
    }
}
