/*
 * Same role as the surface-based preview, but draws the camera preview into a TextureView child.
 * The camera and preview size come from outside via CameraView. The SurfaceTexture becomes ready
 * asynchronously, so the camera is bound to it in onSurfaceTextureAvailable and on size changes
 * when a camera is already set. onCameraChanged and startPreview bind it directly too, and
 * startPreview needs the texture to be ready. onLayout makes the child cover at least the screen
 * height while keeping the preview's aspect ratio.
 */
package com.dalveno.camera;

import ai.evroza.videochat.CameraView;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ScreenUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * TextureView needs API 14; the lint check for newer APIs is suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class TexturePreview extends ViewGroup implements CameraView, TextureView.SurfaceTextureListener{
    /**
     * Kept in the camera's landscape orientation and swapped in onLayout.
     */
    private Camera.Size previewSize;
    private TextureView textureView;
    private Camera camera;

    public TexturePreview(Context context) {
        super(context);

        initTexture(context);
    }

    public TexturePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTexture(context);
    }

    public TexturePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initTexture(context);
    }

    private void initTexture(Context context) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Binds a camera set before the texture existed; without a camera nothing happens, and a
        // later onCameraChanged binds it.
        if (null == camera) {
            return;
        }

        try {
            camera.setPreviewTexture(surface);
        } catch (IOException exception) {
            FileLogger.errorWithThrowable("IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Rebinds so the camera keeps sending frames to the current texture.
        if (null == camera) {
            return;
        }

        try {
            camera.setPreviewTexture(surface);
        } catch (IOException exception) {
            FileLogger.errorWithThrowable("IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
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
                // Portrait preview: width fills the screen. A 1280x720 preview on a 720x1280
                // screen gives 720*1280/720 = 1280, which meets the screen height, so the fill
                // step below leaves it.
                if (previewHeight > previewWidth) {
                    actualHeight = screenWidth * previewHeight / previewWidth;
                    actualWidth = screenWidth;
                } else {
                    // Landscape or square previews fall through to the fill-height step.
                    actualHeight = 0;
                    actualWidth = 0;
                }

                // Fill at least the screen height
                if (actualHeight < screenHeight) {
                    actualHeight = screenHeight;
                    // Width follows from the preview's aspect ratio at screen height and may
                    // exceed the screen width.
                    actualWidth = previewWidth * screenHeight / previewHeight;
                }

                // Exceptions in this block, such as division by a zero preview dimension, leave
                // the child unchanged.
                child.layout(0, 0, actualWidth, actualHeight);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setCamera(Camera c) {
        // An identical camera is ignored; a new non-null one triggers a relayout so the preview
        // size takes effect.
        if (camera == c) {
            return;
        }

        camera = c;
        if (camera != null) {
            requestLayout();
        }
    }

    @Override
    public void setPreviewSize(Camera.Size size) {
        previewSize = size;
    }

    @Override
    public void onCameraChanged(Camera camera) {
        // getSurfaceTexture() returns null until the texture is available; the camera is still
        // stored, and onSurfaceTextureAvailable binds it later.
        if (null == camera || null == textureView) {
            return;
        }

        try {
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            setCamera(camera);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startPreview() {
        // The texture is checked before the camera, so a missing texture is logged even when no
        // camera is set.
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        if (surfaceTexture == null) {
            FileLogger.error("startPreview: surfaceTexture is not ready.");
            return;
        }
        if (camera == null) {
            return;
        }

        try {
            camera.setPreviewTexture(surfaceTexture);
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
