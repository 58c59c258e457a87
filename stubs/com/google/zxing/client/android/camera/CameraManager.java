// Stand-in for the zxing Android sample's CameraManager: opens the camera, runs its preview and hands out preview frames and the scanning frame.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public final class CameraManager {

    private final Context mContext;
    private Camera mCamera;
    private boolean mPreviewing;
    private boolean mTorch;
    private Point mScreen;
    private Point mPreviewSize;
    private Rect mFramingRect;
    private Rect mFramingRectInPreview;

    public CameraManager(Context context) {
        mContext = context;
    }

    /** Whether the device has a camera flash. */
    public static boolean hasFlash(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public synchronized boolean isOpen() {
        return mCamera != null;
    }

    /** Opens the back camera and shows its preview on the holder's surface. */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera camera = mCamera;
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            mCamera = camera;
        }
        camera.setPreviewDisplay(holder);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mScreen = new Point(dm.widthPixels, dm.heightPixels);
        Camera.Parameters params = camera.getParameters();
        if (params != null) {
            Camera.Size best = bestPreviewSize(params.getSupportedPreviewSizes());
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
                camera.setParameters(params);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (size != null) {
                mPreviewSize = new Point(size.width, size.height);
            }
        }
        if (mScreen.y > mScreen.x) {
            camera.setDisplayOrientation(90);
        }
    }

    // The supported size whose shape is nearest the screen's (seen in landscape), largest first.
    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        float screenRatio = (float) Math.max(mScreen.x, mScreen.y) / Math.max(1, Math.min(mScreen.x, mScreen.y));
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size s : sizes) {
            float diff = Math.abs((float) s.width / Math.max(1, s.height) - screenRatio);
            if (best == null || diff < bestDiff - 0.01f || (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)) {
                best = s;
                bestDiff = diff;
            }
        }
        return best;
    }

    public synchronized void closeDriver() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            mCamera = null;
            mFramingRect = null;
            mFramingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    public synchronized void setTorch(boolean on) {
        if (mCamera == null || on == mTorch) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            mCamera.setParameters(params);
            mTorch = on;
        }
    }

    /** Toggles the torch; returns its new state: 0 on, 1 off. */
    public synchronized int toggleTorch() {
        setTorch(!mTorch);
        return mTorch ? 0 : 1;
    }

    /** A centred square, 5/8 of the screen's shorter side, in screen pixels. */
    public synchronized Rect getFramingRect() {
        if (mFramingRect == null) {
            if (mScreen == null) {
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                mScreen = new Point(dm.widthPixels, dm.heightPixels);
            }
            int side = Math.min(mScreen.x, mScreen.y) * 5 / 8;
            int left = (mScreen.x - side) / 2;
            int top = (mScreen.y - side) / 2;
            mFramingRect = new Rect(left, top, left + side, top + side);
        }
        return mFramingRect;
    }

    /** The framing rect in the (upright) preview frame's pixels. */
    public synchronized Rect getFramingRectInPreview() {
        if (mFramingRectInPreview == null) {
            Rect frame = getFramingRect();
            if (frame == null || mPreviewSize == null || mScreen == null) {
                return null;
            }
            boolean portrait = mScreen.y > mScreen.x;
            int frameW = portrait ? mPreviewSize.y : mPreviewSize.x;
            int frameH = portrait ? mPreviewSize.x : mPreviewSize.y;
            mFramingRectInPreview = new Rect(frame.left * frameW / mScreen.x, frame.top * frameH / mScreen.y,
                    frame.right * frameW / mScreen.x, frame.bottom * frameH / mScreen.y);
        }
        return mFramingRectInPreview;
    }

    /** Whether preview frames come rotated against the screen (a portrait screen). */
    public synchronized boolean isPortrait() {
        return mScreen != null && mScreen.y > mScreen.x;
    }

    /** Asks for one preview frame: message what with arg1 width, arg2 height and obj the NV21 data. */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera == null || !mPreviewing) {
            return;
        }
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Point size = mPreviewSize;
                if (handler != null && size != null) {
                    handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
                }
            }
        });
    }

    /** The frame's part inside the framing rect, as a luminance source (null before the camera is set). */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        int left = Math.max(0, Math.min(rect.left, width - 1));
        int top = Math.max(0, Math.min(rect.top, height - 1));
        int w = Math.min(rect.width(), width - left);
        int h = Math.min(rect.height(), height - top);
        return new PlanarYUVLuminanceSource(data, width, height, left, top, w, h, false);
    }
}
