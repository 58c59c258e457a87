/*
 * Drives one android.hardware.Camera for still capture. open finds the back and front cameras and
 * reads the output Uri from the launching intent. resume opens and configures the chosen camera
 * and starts preview, and release takes a JPEG that pictureCallback rotates, scales and writes to
 * that Uri before finishing the activity. captureState gates the flow: only READY allows a shot or
 * switchCamera, CAPTURING and CHANGING block repeats, and pause leaves it at -1. open must run
 * before resume, since resume relies on the ids, view and activity it stores, and periodic
 * focusing runs as a self-reposting loop tied to focusLoopId.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CameraPresenter implements CameraControl {
    /**
     * Codes passed to finishWithError to choose which error string the snackbar shows.
     */
    static int ERROR_OPEN_CAMERA = 0;
    static int ERROR_CAPTURE = 1;
    private Rect previewRect = new Rect(0,0, DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight());
    private Activity activity;
    private int displayOrientation;
    private Matrix matrix = new Matrix();
    private ContentResolver contentResolver;
    private boolean stopped = false;
    /**
     * The back and front ids stay -1 when findCameras sees no camera facing that way; cameraId is
     * the one resume and destroy open, and it also picks the sensor info used for rotation and
     * image handling.
     */
    private int cameraCount, cameraId, backCameraId = -1, frontCameraId = -1;
    private Camera camera;
    private CameraView cameraView;
    private Camera.Size previewSize, pictureSize;
    /**
     * Kept across camera reopenings: configureParameters applies it again, and setFlashMode
     * updates it only after the camera accepts the new mode.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_AUTO;
    private boolean flashSupported = false, autoFocusSupported = false, focusAreaSupported, meteringAreaSupported;
    private List<Camera.Area> focusAreas, meteringAreas;
    private Uri outputUri;
    private static final int CAPTURE_IDLE = 0;
    private static final int CAPTURE_READY = 1;
    private static final int CAPTURE_CAPTURING = 3;
    private static final int CAPTURE_CHANGING = 4;
    /**
     * Holds one of the CAPTURE_ constants, or -1 while no camera session runs, which is both the
     * starting value and what pause leaves.
     */
    private int captureState = -1;
    private boolean focusing = false;
    /**
     * Generation counter: each startAutoFocusLoop takes a new value, so any earlier loop sees a
     * mismatch and stops reposting itself.
     */
    private int focusLoopId = 0;
    private Camera.AutoFocusCallback autoFocusCallback;
    private CaptureCallback captureCallback;

    /**
     * Call this API to open photo module.
     *
     * @param act              your activity
     * @param previewContainer the camera preview view
     */
    @Override
    public boolean open(Activity act, CameraView previewContainer) {
        this.activity = act;
        this.cameraView = previewContainer;
        // With zero cameras the method logs and returns false before it finds ids, reads flash
        // support or reads the output Uri.
        cameraCount = Camera.getNumberOfCameras();
        if (cameraCount > 0) {
            // This runs before anything else here because it sets cameraId and the back and front
            // ids that resume, switchCamera and the picture handling rely on.
            findCameras();
            // This checks the device flash feature. Each flash mode is still checked against
            // the camera's supported list before it is set.
            flashSupported = AppContext.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            this.contentResolver = this.activity.getContentResolver();
            readOutputUri();
        } else {
            Logger.error("THIS DEVICE DO NOT HAVE A CAMERA !!!");
            return false;
        }
        return true;
    }


    /**
     * Takes the destination Uri from the intent extra named "output"; with no extras outputUri
     * stays null.
     */
    private void readOutputUri(){
        Bundle extras = activity.getIntent().getExtras();
        if(extras != null){
            outputUri = (Uri) extras.getParcelable("output");
        }
    }

    /**
     * Scans every camera index. If several face the same way the last one wins, and cameraId
     * follows the back camera, so a device with only a front camera keeps cameraId at its default
     * 0. A failure on one index is logged in debug builds and the scan goes on.
     */
    public void findCameras() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; ++i) {
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                    cameraId = backCameraId;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                }
            } catch (Throwable t) {
                if (DebugFlags.enabled) {
                    Logger.infoWithThrowable("Fail to get camera info", t);
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when the camera cannot be opened; configureParameters then
     * sees no camera and finishes the activity.
     */
    private Camera openCamera(int cameraId) {
        try {
            Camera camera = Camera.open(cameraId);
            return camera;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The preview callback and the view are detached before release so nothing reaches the camera
     * after it is freed, and camera is cleared so later calls see none open.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            cameraView.setCamera(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Applies rotation, sizes, flash and focus to the open camera. It needs an open camera and no
     * pause in effect; otherwise the activity is finished.
     */
    private void configureParameters(){
        if (camera != null && !stopped) {
            setDisplayRotation(activity);
            Camera.Parameters parameters = camera.getParameters();
            // The picture size is chosen first because the preview search matches its width/height
            // ratio, so preview and photo keep the same framing.
            pictureSize = chooseBestPictureSize(camera.getParameters().getSupportedPictureSizes());
            previewSize = chooseBestPreviewSize(camera.getParameters().getSupportedPreviewSizes(), (double)pictureSize.width/pictureSize.height);
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (flashSupported && CameraUtils.listContains(flashMode, supportedFlashModes)) {
                parameters.setFlashMode(flashMode);
            }
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (CameraUtils.listContains(Camera.Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                // autoFocus and startAutoFocusLoop do nothing unless this flag is set.
                autoFocusSupported = true;
            }
            focusAreaSupported = CameraUtils.supportsFocusArea(parameters);
            meteringAreaSupported = CameraUtils.supportsMeteringArea(parameters);
            // The view gets the same size the camera preview is configured with.
            cameraView.setPreviewSize(previewSize);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setPictureFormat(ImageFormat.JPEG);
            // jpeg-quality is a raw camera parameter key, set here to its top value of 100.
            parameters.set("jpeg-quality", 100);
            this.camera.setParameters(parameters);
        }else if(activity != null){
            activity.finish();
        }
    }

    /**
     * Picks the preview size whose ratio matches the picture ratio and whose height is
     * closest to the shorter screen side; falls back to the closest height alone.
     */
    private Camera.Size chooseBestPreviewSize(List<Camera.Size> previewSizes, double imageSizeRatio) {
        if (previewSizes == null) {
            return null;
        }
        // Preview heights are compared with the shorter screen side, e.g. 1080 on a 1080x1920
        // screen; if that is not positive the screen height is used.
        int screenMinSize = Math.min(DisplayUtils.getScreenHeight(),DisplayUtils.getScreenWidth());
        if(screenMinSize <= 0){
            screenMinSize = DisplayUtils.getScreenHeight();
        }
        Camera.Size bestSize = null;
        double diff = Double.MAX_VALUE;
        for (Camera.Size size : previewSizes){
            double curRatio = (double)size.width/size.height;
            // Ratios within 0.05 count as a match: with a 1920x1080 picture (1.778), 1280x720
            // (1.778) is kept and 640x480 (1.333) is skipped.
            if(Math.abs(curRatio - imageSizeRatio) > 0.05){
                continue;
            }
            if(Math.abs(size.height - screenMinSize) < diff){
                diff = Math.abs(size.height - screenMinSize);
                bestSize = size;
            }
        }
        // When no size matches the ratio, this second pass ignores ratio and takes the height
        // closest to the shorter screen side; on ties the earlier size stays.
        if(bestSize == null){
            diff = Double.MAX_VALUE;
            for (Camera.Size size : previewSizes){
                if(Math.abs(size.height - screenMinSize) < diff){
                    diff = Math.abs(size.height - screenMinSize);
                    bestSize = size;
                }
            }
        }
        return bestSize;
    }

    /**
     * Among sizes at least as large as the screen and at most 1920x1080, picks the width closest
     * to the screen width: on a 1280x720 screen 1280x720 beats 1920x1080 (difference 0 against
     * 640). If none qualifies, the first listed size is returned, so the list must be non-empty.
     */
    private Camera.Size chooseBestPictureSize(List<Camera.Size> pictureSizes) {
        int screenWidth = DisplayUtils.getScreenWidth();
        int screenHeight = DisplayUtils.getScreenHeight();
        int minDif = 10000;
        Camera.Size bestSize = pictureSizes.get(0);
        for (Camera.Size size : pictureSizes){
            int diff = Math.abs(screenWidth - size.width);
            if(size.width >= screenWidth && size.width <= 1920
                    && size.height >= screenHeight&& size.height <= 1080
                    && diff < minDif){
                bestSize = size;
                minDif = diff;
            }
        }
        return bestSize;
    }

    @Override
    public void pause() {
        // stopped is set first so configureParameters and setDisplayRotation skip their work, and
        // clearing focusing ends the autofocus loop on its next tick.
        stopped = true;
        focusing = false;
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        setCaptureState(CAPTURE_IDLE);
        try {
            releaseCamera();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // -1 marks that no camera is open, which release treats as not ready to shoot.
        setCaptureState(-1);
    }

    @Override
    public void resume() {
        try {
            stopped = false;
            // openCamera returns null on failure; configureParameters then finishes the activity.
            camera = openCamera(cameraId);
            configureParameters();
            cameraView.setCamera(camera);
            // Preview starts after 300 ms, and only then does the state become READY, so shots and
            // switches are refused until preview has been started.
            ThreadHelper.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.startPreview();
                    setCaptureState(CAPTURE_READY);
                    startAutoFocusLoop();
                }
            },300);
        } catch (Exception e) {
            finishWithError(ERROR_OPEN_CAMERA);
        }
    }

    private void setDisplayRotation(Activity activity) {
        try {
            int degrees = 0;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // Converts the Surface rotation constant to degrees.
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int result;
            // Front example: sensor 270 and display 0 give (270+0)%360 = 270, then (360-270)%360 =
            // 90 to undo the mirror.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                // Back example: sensor 90 and display 90 give (90-90+360)%360 = 0; the added 360
                // keeps the result non-negative.
                result = (info.orientation - degrees + 360) % 360;
            }
            if (camera != null && !stopped) {
                camera.setDisplayOrientation(result);
                // Stored for toCameraArea, which turns touch coordinates by the same angle.
                displayOrientation = result;
            }
        } catch (Exception ex) {
            Logger.info("camera set rotate error");
        }
    }

    /**
     * The first focus call comes 5000 ms after the start, then one every 5000 ms, until pause
     * clears focusing, camera is null or a newer loop starts.
     */
    private void startAutoFocusLoop() {
        if (!autoFocusSupported)
            return;
        focusing = true;
        final int loopId = ++focusLoopId;
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null && focusing && loopId == focusLoopId) {
                    try {
                        camera.autoFocus(autoFocusCallback);
                        // The runnable reposts itself; if autoFocus throws, the exception is
                        // ignored and the loop ends because nothing reposts it.
                        ThreadHelper.postToMainDelayed(this, 5000);
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 5000);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setFocusArea(int touchx, int touchy) {
        // The touch area spans 100 screen pixels on each side of the touch point.
        Rect touchRect = new Rect(touchx - 100, touchy - 100, touchx + 100, touchy + 100);
        int i = DisplayUtils.getScreenWidth();
        int ii = DisplayUtils.getScreenHeight();
        // Maps a 200 px square around the touch into the camera's -1000..1000 area space, following
        // the display orientation and front mirroring, and clamps it to that range.
        Rect focusArea = toCameraArea(touchRect, i, ii);
        focusAreas = new ArrayList<>();
        focusAreas.add(new Camera.Area(focusArea, 1000));
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusAreas(focusAreas);
        camera.setParameters(parameters);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setMeteringArea(int touchx , int touchy) {
        Rect touchRect = new Rect(touchx - 100, touchy - 100, touchx + 100, touchy + 100);
        int i = DisplayUtils.getScreenWidth();
        int ii = DisplayUtils.getScreenHeight();
        Rect meteringArea = toCameraArea(touchRect, i, ii);
        meteringAreas = new ArrayList<>();
        meteringAreas.add(new Camera.Area(meteringArea, 1000));
        Camera.Parameters parameters = camera.getParameters();
        parameters.setMeteringAreas(meteringAreas);
        camera.setParameters(parameters);
    }

    /**
     * Builds the map from camera area space (-1000..1000) to view pixels (mirror for the front
     * camera, rotate, scale, center), then inverts it. Example: back camera, orientation 0,
     * 1000x2000 view, touch rect 400..600 by 900..1100 becomes -200..200 by -100..100.
     */
    private Rect toCameraArea(Rect touchRect, int width, int height) {
        Matrix toView = new Matrix();
        toView.setScale(cameraId == frontCameraId ? -1 : 1, 1);
        toView.postRotate(displayOrientation);
        toView.postScale(width / 2000f, height / 2000f);
        toView.postTranslate(width / 2f, height / 2f);
        // The inverse lands in the shared matrix field, which every call overwrites.
        toView.invert(matrix);
        RectF area = new RectF(touchRect);
        matrix.mapRect(area);
        return new Rect(clampArea(area.left), clampArea(area.top), clampArea(area.right), clampArea(area.bottom));
    }

    /**
     * Rounds, then limits to the camera area bounds: 1234.6 gives 1000 and -1500 gives -1000.
     */
    private static int clampArea(float value) {
        return Math.max(-1000, Math.min(1000, Math.round(value)));
    }

    @Override
    public void autoFocus(Camera.AutoFocusCallback callback , int touchx, int touchy) {
        if (!autoFocusSupported)
            return;
        // The callback is stored so the autofocus loop reuses it for its periodic calls.
        autoFocusCallback = callback;
        try {
            if (focusAreaSupported) {
                // setFocusArea and setMeteringArea each write their own area list into the camera
                // parameters.
                setFocusArea(touchx,touchy);
                camera.getParameters().setFocusAreas(focusAreas);
            }
            if (meteringAreaSupported) {
                setMeteringArea(touchx,touchy);
                camera.getParameters().setMeteringAreas(meteringAreas);
            }
            // Focus is requested even when neither area is supported.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        // Closes the current camera and opens the next id in index order, not the opposite-facing
        // one that switchCamera picks.
        if (cameraCount < 1) {
            Logger.debug("Only have one camera !!!");
            return;
        }
        setCaptureState(CAPTURE_CHANGING);
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            cameraView.setCamera(null);
            camera.release();
            camera = null;
        }
        // After a pause the camera stays closed and no new one is opened.
        if (stopped) {
            return;
        }
        // Ids wrap around: with two cameras, 0 goes to 1 and 1 goes back to 0.
        int curCameraId = (cameraId + 1) % cameraCount;
        Logger.debug("Switch Camera id: " + curCameraId);
        camera = openCamera(curCameraId);
        cameraId = curCameraId;
        configureParameters();
        // Unlike resume, this notifies the view through onCameraChanged and starts preview at
        // once, with no delay.
        cameraView.onCameraChanged(camera);
        try {
            if (camera != null)
                camera.startPreview();
        } catch (Exception ex) {
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("Switch camera failed.", ex);
            }
        }
        setCaptureState(CAPTURE_READY);
    }

    /**
     * Shows the error message, marks the result cancelled, then on the main thread notifies the
     * capture callback, resets the state and finishes the activity.
     */
    private void finishWithError(final int error) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                String errorStr = "";
                if(error == ERROR_OPEN_CAMERA){
                    errorStr = AppContext.get().getResources().getString(R.string.awq);
                }else if(error == ERROR_CAPTURE){
                    errorStr = AppContext.get().getResources().getString(R.string.az_);
                }
                ToastUtil.showSnackbar(activity.getWindow().getDecorView(), errorStr, -1);
            }
        });
        activity.setResult(Activity.RESULT_CANCELED);
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if(captureCallback != null){
                    captureCallback.onCaptureFinished();
                }
                setCaptureState(CAPTURE_READY);
                activity.finish();
            }
        });
    }

    @Override
    public void release() {
        try {
            // Prevent NullPointException and duplicate shot
            if (camera == null || captureState == CAPTURE_CAPTURING || captureState == CAPTURE_CHANGING || captureState == CAPTURE_IDLE || captureState == -1) {
                return;
            }
            // Only CAPTURE_READY gets here; setting CAPTURING before takePicture makes a second
            // call return early until the picture handling resets the state.
            setCaptureState(CAPTURE_CAPTURING);
            camera.takePicture(null, null, pictureCallback);
        } catch (Exception e) {
            Logger.errorWithThrowable("failed to capture image", e);
            finishWithError(ERROR_CAPTURE);
        }
    }

    /**
     * Processes the JPEG bytes through ThreadHelper.execute, then posts the capture callback, the
     * state reset and the finish to the main thread.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    OutputStream outputStream = null;
                    try {
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, info);
                        // The image is written to the Uri taken from the launching intent, through
                        // the content resolver.
                        outputStream = contentResolver.openOutputStream(outputUri);
                        int maxSize = DisplayUtils.getScreenHeight();
                        int minSize = DisplayUtils.getScreenHeight();
                        if (cameraId == backCameraId) {
                            // Decoding is capped at minSize*maxSize pixels to bound memory; a null
                            // decode falls back to writing the camera bytes unchanged.
                            Bitmap transform = CameraUtils.decodeSampledBitmap(data, minSize * maxSize);
                            if (transform != null) {
                                // Sensors mounted at 270 are turned -90, all others 90.
                                Bitmap source = info.orientation == 270 ? CameraUtils.rotateBitmap(transform, -90) : CameraUtils.rotateBitmap(transform, 90);
                                // Scales to height maxSize with the aspect kept in integer math:
                                // 1080x1920 with maxSize 2000 gives width 1080*2000/1920 = 1125.
                                source = BitmapUtil.scale(source, source.getWidth() * maxSize / source.getHeight(), maxSize, Bitmap.Config.RGB_565);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                source.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                outputStream.write(stream.toByteArray());
                            } else {
                                outputStream.write(data);
                            }
                        } else if (cameraId == frontCameraId) {
                            Bitmap transform = CameraUtils.decodeSampledBitmap(data, minSize * maxSize);
                            if (transform != null) {
                                Bitmap source;
                                if (info.orientation == 90) {
                                    // Front images are always mirrored; sensor 90 uses -90,
                                    // otherwise BuildChecker.isFrontFlipDevice chooses between 270
                                    // and 90.
                                    source = CameraUtils.mirrorRotateBitmap(transform, -90, true);
                                } else {
                                    source = BuildChecker.isFrontFlipDevice()
                                            ? CameraUtils.mirrorRotateBitmap(transform, 270, true) : CameraUtils.mirrorRotateBitmap(transform, 90, true);
                                }
                                source = BitmapUtil.scale(source, source.getWidth() * maxSize / source.getHeight(), maxSize, Bitmap.Config.RGB_565);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                source.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                outputStream.write(stream.toByteArray());
                            } else {
                                outputStream.write(data);
                            }
                        }

                        // Closing comes before RESULT_OK, so a failed close ends in
                        // RESULT_CANCELED; closeQuietly then covers a stream left open by an
                        // exception.
                        outputStream.close();
                        activity.setResult(Activity.RESULT_OK);
                    } catch (Exception e) {
                        activity.setResult(Activity.RESULT_CANCELED);
                    } finally {
                        CameraUtils.closeQuietly(outputStream);
                    }
                    // Runs whether or not the write succeeded, so the activity finishes after
                    // every picture that reaches this point.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if(captureCallback != null){
                                captureCallback.onCaptureFinished();
                            }
                            setCaptureState(CAPTURE_READY);
                            activity.finish();
                        }
                    });
                }
            });
        }

    };

    @Override
    public void setFlashMode(String mode) {
        // Returns without change when no camera is open, flash is absent, parameters cannot be
        // read or the mode is not supported.
        if (camera == null) {
            return;
        }
        if (!flashSupported)
            return;
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception ex) {
            if (DebugFlags.enabled) {
                Logger.infoWithThrowable("Photo module set flash mode error!", ex);
            }
            return;
        }
        // If get parameters failure, then return.
        if (parameters == null) {
            return;
        }
        // If not support, then return.
        if (!CameraUtils.listContains(mode, parameters.getSupportedFlashModes())) {
            return;
        }
        parameters.setFlashMode(mode);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException ex) {
            if (DebugFlags.enabled) {
                Logger.infoWithThrowable("Photo module set parameters error!", ex);
            }
            return;
        }
        // flashMode changes only after setParameters succeeds, so getFlashMode reports the mode
        // actually applied.
        flashMode = mode;
    }

    @Override
    public String getFlashMode() {
        if(camera != null){
            return flashMode;
        }else {
            return "";
        }
    }

    /** Reopens the preview on the other camera; only while ready and when both exist. */
    @Override
    public void switchCamera() {
        if (backCameraId == -1 || frontCameraId == -1 || captureState != CAPTURE_READY) {
            return;
        }
        setCaptureState(CAPTURE_CHANGING);
        // The id flips before pause so the following resume opens the other camera; pause sets the
        // state to -1 and resume restores READY after its delay.
        cameraId = cameraId == backCameraId ? frontCameraId : backCameraId;
        pause();
        resume();
    }

    private void setCaptureState(int state) {
        captureState = state;
        switch (state) {
            case CAPTURE_READY:

                break;
            case CAPTURE_IDLE:

                break;
        }
    }

    @Override
    public boolean isFlashSupported() {
        // Flash is reported only for the back camera, even if the front one lists flash modes.
        return flashSupported && cameraId == backCameraId;
    }

    @Override
    public void setView(CaptureCallback callback) {
        // The callback hears when a capture ends, after the image is written or after
        // finishWithError.
        this.captureCallback = callback;
    }


}
