/*
 * Singleton that tracks device tilt from the accelerometer and takes still pictures. It decodes
 * the JPEG, rotates it, scales it to screen height, may crop it, and hands it to a Listener. start
 * registers the sensor listener and records the activity used for tip snackbars; stop unregisters
 * it. setCamera must supply a camera before takePicture, which derives pictureRotation from the
 * display orientation and the last device rotation. The picture callback then reads
 * pictureRotation and cameraId to choose its transforms, and the capturing flag allows one capture
 * at a time.
 */
package ai.evroza.videochat;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

public class CameraPreview implements Camera.PreviewCallback {

    /**
     * Tip kinds for showTip; each selects a different string resource.
     */
    public static int TIP_TYPE_FIRST = 0, TIP_TYPE_SECOND = 1;
    private static volatile CameraPreview instance;
    private Listener listener;
    private Activity activity;
    private SensorManager sensorManager;
    private Camera camera;
    /**
     * The crop and the extra portrait rotation in the picture callback run only when this is 1.
     */
    public int mirrorMode = 1;
    /**
     * True means a capture may start; takePicture clears it while a picture is in flight, and the
     * paths that end a capture set it again.
     */
    public boolean capturing = false;

    /**
     * While true, takePicture starts no capture and leaves capturing true.
     */
    public boolean suspended = false;
    /**
     * Last rotation from the accelerometer, one of 0, 90, 180 or 270.
     */
    private int deviceRotation = 0;
    private int animatedRotation = 0;
    /**
     * Starts at 90 and is recomputed in takePicture only when an indicator view supplies a
     * context.
     */
    private int displayOrientation = 90;
    /**
     * Set only for display orientation 90 or 270; for 0 or 180 it keeps its previous value, 0
     * before any capture.
     */
    private int pictureRotation;
    /**
     * Ids 0 and 1 have separate transform branches in the picture callback; any other id skips all
     * transforms.
     */
    private int cameraId = 0;

    public void setIndicatorView(ImageView indicatorView) {
        this.indicatorView = indicatorView;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    private ImageView indicatorView;
    /**
     * Skips non-accelerometer events; each reading recomputes deviceRotation from the x and y
     * gravity values.
     */
    private SensorEventListener orientationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType()) {
                return;
            }
            float[] g = event.values;
            deviceRotation = OrientationCalculator.computeRotation(g[0], g[1]);
            animateRotation();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Does nothing without an indicator view or while the rotation is unchanged. Otherwise it
     * starts a 500 ms AnimatorSet and records deviceRotation as the animated rotation.
     */
    private void animateRotation() {
        if (indicatorView == null) {
            return;
        }
        if (animatedRotation != deviceRotation) {
            int from = 0;
            switch (animatedRotation) {
                case 0:
                    from = 0;
                    break;
                case 90:
                    from = 90;
                    break;
                case 180:
                    from = 180;
                    break;
                case 270:
                    from = -90;
                    break;
            }
            int to = deviceRotation;
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(500);
            animatorSet.start();
            animatedRotation = deviceRotation;
        }
    }

    /**
     * Returns false when no camera is set or while suspended. Otherwise it returns true, even when
     * capturing was false and no capture started. The camera id is taken from user settings when
     * they hold a value.
     */
    public boolean takePicture(Listener listener) {
        if (camera == null) {
            return false;
        }
        this.listener = listener;
        AppSettings appSettings = UserDataManager.getUserSettings();
        if (appSettings != null && appSettings.getExtraValue() != null) {
            cameraId = appSettings.getExtraValue();
        }
        if (indicatorView != null) {
            displayOrientation = CameraOrientationHelper.getInstance().computeDisplayOrientation(indicatorView.getContext(), cameraId);
        }
        // Example: display 90 with device 270 gives (270 + 90) % 360 = 0; display 270 with device
        // 90 gives 270 - 90 = 180.
        switch (displayOrientation) {
            case 0: {
                break;
            }
            case 90: {
                pictureRotation = Math.abs(deviceRotation + displayOrientation) % 360;
                break;
            }
            case 180: {
                break;
            }
            case 270: {
                pictureRotation = Math.abs(displayOrientation - deviceRotation);
                break;
            }
        }

        if (capturing) {
            try {
                capturing = false;
                if (suspended) {
                    capturing = true;
                    return false;
                }
                // Only pictureCallback is passed; no shutter or raw callback is requested.
                camera.takePicture(null, null, pictureCallback);
            } catch (Exception e) {
                // A failed start re-arms capturing, logs the error and shows the second tip, which
                // also reports onFailed.
                capturing = true;
                FileLogger.errorWithThrowable("failed to capture image", e);
                showTip(TIP_TYPE_SECOND);

            }
        }
        return true;
    }

    /**
     * The snackbar is posted to the main thread on the activity recorded by start, while onFailed
     * runs at once on the calling thread.
     */
    private void showTip(final int tipType) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                String tip = "";
                if (tipType == TIP_TYPE_FIRST) {
                    tip = AppContext.getContext().getResources().getString(R.string.awq);
                } else if (tipType == TIP_TYPE_SECOND) {
                    tip = AppContext.getContext().getResources().getString(R.string.az_);
                }
                SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),tip,-1);
            }
        };
        ThreadDispatcher.postToMain(run);
        if(listener != null){
            listener.onFailed();
        }
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            int screenHeight = ScreenUtils.getScreenHeight();
            int screenWidth = ScreenUtils.getScreenWidth();
            // The screen pixel count is the limit passed to decodeSampledBitmap; for example, 1080
            // by 2340 gives 2527200.
            int maxBitmapOptions = screenWidth * screenHeight;

            Bitmap bitmap = null;
            bitmap = CameraUtils.decodeSampledBitmap(data, maxBitmapOptions);
            if (bitmap != null) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                // Rotates by -90 when the sensor orientation is 270 and by 90 otherwise.
                if (cameraId == 0) {
                    Bitmap b = null;
                    if (info.orientation == 270) {
                        b = CameraUtils.rotateBitmap(bitmap, -90);
                    } else {
                        b = CameraUtils.rotateBitmap(bitmap, 90);
                    }
                    // Scales to screen height, keeping the aspect ratio with integer math.
                    // Example: 1080 by 1920 on a 2340-pixel-high screen becomes 1316 by 2340.
                    b = ImageUtils.scale(b, b.getWidth() * screenHeight / b.getHeight(), screenHeight,  Bitmap.Config.RGB_565);
                    //is portrait
                    if ((pictureRotation == 0 || pictureRotation == 180) && mirrorMode == 1) {
                        // Removes from each side half the width difference from the screen, less 8
                        // dp in pixels, never below 0. For w 1200 and screenWidth 1080 that is 60
                        // minus the 8 dp pixel count. The height is kept whole.
                        int h = b.getHeight();
                        int w = b.getWidth();
                        //crop
                        int paddingW = Math.max(0, (int) Math.floor(Math.abs(w - screenWidth) * w / w / 2) - ScreenUtils.dpToPx(8));
                        int paddingH = 0;
                        b = Bitmap.createBitmap(b, paddingW, paddingH, w - paddingW * 2, h - paddingH * 0);
                    }
                    // Portrait captures get one more quarter turn: -90 for rotation 0 and 90 for
                    // rotation 180.
                    if (mirrorMode == 1) {
                        if (pictureRotation == 0) {
                            b = CameraUtils.rotateBitmap(b, -90);
                        } else if (pictureRotation == 180) {
                            b = CameraUtils.rotateBitmap(b, 90);
                        }
                    }
                    bitmap = b;
                } else if (cameraId == 1) {
                    Bitmap b = null;
                    if (info.orientation == 90) {
                        b = CameraUtils.mirrorRotateBitmap(bitmap, -90, true);
                    } else {
                        if (DeviceInfo.isRotationReversed()) {
                            b = CameraUtils.mirrorRotateBitmap(bitmap, 270, true);
                        } else {
                            b = CameraUtils.mirrorRotateBitmap(bitmap, 90, true);
                        }
                    }
                    b = ImageUtils.scale(b, b.getWidth() * screenHeight / b.getHeight(), screenHeight,  Bitmap.Config.RGB_565);
                    //is portrait
                    if ((pictureRotation == 0 || pictureRotation == 180) && mirrorMode == 1) {
                        int h = b.getHeight();
                        int w = b.getWidth();
                        //crop
                        int paddingW = Math.max(0, (int) Math.floor(Math.abs(w - screenWidth) * w / w / 2) - ScreenUtils.dpToPx(8));
                        int paddingH = 0;
                        b = Bitmap.createBitmap(b, paddingW, paddingH, w - paddingW * 2, h - paddingH * 0);
                    }
                    if (mirrorMode == 1) {
                        if (pictureRotation == 0 && mirrorMode == 1) {
                            b = CameraUtils.rotateBitmap(b, -90);
                        } else if (pictureRotation == 180 && mirrorMode == 1) {
                            b = CameraUtils.rotateBitmap(b, 90);
                        }
                    }
                    bitmap = b;
                }
                // isLandscape is true only for rotations 90 and 270, and the rotation itself goes
                // in the last argument.
                if (listener != null) {
                    if ((pictureRotation == 90 || pictureRotation == 270)) {
                        listener.onPictureTaken2(bitmap, true, pictureRotation);
                    } else {
                        listener.onPictureTaken2(bitmap, false, pictureRotation);
                    }
                }
            } else if (listener != null) {
                // A failed decode is reported through onFailed.
                listener.onFailed();
            }
            // Re-arms capturing after every picture, whether decoding succeeded or not.
            capturing = true;
        }
    };

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }

    /**
     * The context must be an Activity, since it is cast here and later used for tip snackbars.
     */
    public void start(Context context) {
        this.activity = (Activity) context;
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager != null) {
            sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        }
    }

    /**
     * Looks up the sensor service itself if start was never called.
     */
    public void stop(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(orientationListener);
        }
    }

    public static synchronized CameraPreview getInstance() {
        if (instance == null) {
            synchronized (CameraPreview.class) {
                if (instance == null) {
                    instance = new CameraPreview();
                }
            }
        }
        return instance;
    }

    /**
     * onPictureTaken2 gets the final bitmap, whether the rotation is 90 or 270, and that rotation.
     */
    public interface Listener {
        void onFailed();

        void onPictureTaken2(Bitmap bitmap, boolean isLandscape,int ret);
    }
}
