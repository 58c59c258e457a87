package ai.evroza.videochat;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The camera shared by the video call windows and the video guide: it runs the camera on its own
 * thread and hands each preview frame, as an I420 RtpPacket, to the current listener. Windows
 * start and stop it as owners, so it closes when the last owner stops.
 */
public class CameraCapture {

    public interface CaptureListener {
        void onPreviewStarted(boolean front, int cameraId, int width, int height);

        void onPreviewSwitched(boolean front, boolean senderFlip, int cameraId, int fps);

        void onCameraClosed();

        void onCameraError(int error);

        void onFrame(RtpPacket frame);
    }

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static CameraCapture instance;

    private final Object lock = new Object();
    private final Set<Integer> owners = new HashSet<>();
    private HandlerThread thread;
    private Handler handler;
    private CaptureListener listener;
    private Camera camera;
    private SurfaceTexture texture;
    private boolean front = true;
    private int cameraId = -1;

    public static synchronized CameraCapture getInstance() {
        if (instance == null) {
            instance = new CameraCapture();
        }
        return instance;
    }

    public void setListener(CaptureListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    public void setCallback(CaptureListener listener) {
        setListener(listener);
    }

    public void removeListener(CaptureListener listener) {
        synchronized (lock) {
            if (this.listener == listener) {
                this.listener = null;
            }
        }
    }

    private CaptureListener listener() {
        synchronized (lock) {
            return listener;
        }
    }

    public void startCaptureThread() {
        synchronized (lock) {
            if (thread == null) {
                thread = new HandlerThread("camera-capture");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
        }
    }

    private void post(Runnable r) {
        startCaptureThread();
        synchronized (lock) {
            handler.post(r);
        }
    }

    public boolean isCameraOpen() {
        synchronized (lock) {
            return camera != null;
        }
    }

    public void startCapture(final boolean useFront) {
        post(new Runnable() {
            @Override
            public void run() {
                open(useFront, false);
            }
        });
    }

    public void startCaptureForOwner(boolean useFront, int owner) {
        synchronized (lock) {
            owners.add(owner);
        }
        startCapture(useFront);
    }

    public void stopCaptureForOwner(int owner) {
        final boolean last;
        synchronized (lock) {
            owners.remove(owner);
            last = owners.isEmpty();
        }
        if (last) {
            stopCapture();
        }
    }

    public void switchCamera(final boolean useFront) {
        post(new Runnable() {
            @Override
            public void run() {
                closeCamera(false);
                open(useFront, true);
            }
        });
    }

    public void stopCapture() {
        post(new Runnable() {
            @Override
            public void run() {
                closeCamera(true);
            }
        });
    }

    public void stopIfOpen() {
        if (isCameraOpen()) {
            stopCapture();
        }
    }

    public void stopPreview() {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (camera != null) {
                        camera.setPreviewCallbackWithBuffer(null);
                        camera.stopPreview();
                    }
                }
            }
        });
    }

    /**
     * Closes the camera and ends the capture thread.
     */
    public void close() {
        final HandlerThread t;
        synchronized (lock) {
            owners.clear();
            t = thread;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeCamera(true);
                    }
                });
            }
            thread = null;
            handler = null;
        }
        if (t != null) {
            t.quitSafely();
        }
    }

    private static int findCamera(boolean useFront) {
        final int facing = useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    private void open(boolean useFront, boolean switched) {
        if (isCameraOpen() && front == useFront) {
            return;
        }
        closeCamera(false);
        final int id = findCamera(useFront);
        if (id < 0) {
            notifyError(1);
            return;
        }
        try {
            final Camera c = Camera.open(id);
            final Camera.Parameters params = c.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            final Camera.Size size = pickSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            c.setParameters(params);
            final Camera.Size preview = c.getParameters().getPreviewSize();
            final int width = preview != null ? preview.width : WIDTH;
            final int height = preview != null ? preview.height : HEIGHT;
            final SurfaceTexture st = new SurfaceTexture(10);
            c.setPreviewTexture(st);
            c.addCallbackBuffer(new byte[width * height * 3 / 2]);
            c.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    deliver(data, width, height);
                    cam.addCallbackBuffer(data);
                }
            });
            c.startPreview();
            synchronized (lock) {
                camera = c;
                texture = st;
                front = useFront;
                cameraId = id;
            }
            final CaptureListener l = listener();
            if (l != null) {
                if (switched) {
                    l.onPreviewSwitched(useFront, useFront, id, 15);
                } else {
                    l.onPreviewStarted(useFront, id, width, height);
                }
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("unable to open camera " + id, t);
            closeCamera(false);
            notifyError(2);
        }
    }

    private static Camera.Size pickSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        for (Camera.Size s : sizes) {
            if (s.width == WIDTH && s.height == HEIGHT) {
                return s;
            }
        }
        return sizes.isEmpty() ? null : sizes.get(0);
    }

    private void deliver(byte[] nv21, int width, int height) {
        final CaptureListener l = listener();
        final int frameSize = width * height;
        if (l == null || nv21 == null || nv21.length < frameSize * 3 / 2) {
            return;
        }
        final RtpPacket frame = RtpPacket.obtain(frameSize * 3 / 2);
        final byte[] out = frame.data;
        System.arraycopy(nv21, 0, out, 0, frameSize);
        final int quarter = frameSize / 4;
        for (int i = 0; i < quarter; i++) {
            out[frameSize + i] = nv21[frameSize + 2 * i + 1];
            out[frameSize + quarter + i] = nv21[frameSize + 2 * i];
        }
        frame.offset = 0;
        frame.length = frame.size = frameSize * 3 / 2;
        frame.format.width = width;
        frame.format.height = height;
        frame.format.horizontalMirror = front;
        frame.header.setFrontCamera(front);
        frame.header.timestamp = System.currentTimeMillis();
        l.onFrame(frame);
    }

    private void notifyError(int error) {
        final CaptureListener l = listener();
        if (l != null) {
            l.onCameraError(error);
        }
    }

    private void closeCamera(boolean notify) {
        final Camera c;
        synchronized (lock) {
            c = camera;
            camera = null;
            if (texture != null) {
                texture.release();
                texture = null;
            }
            cameraId = -1;
        }
        if (c != null) {
            try {
                c.setPreviewCallbackWithBuffer(null);
                c.stopPreview();
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("stop preview failed", t);
            }
            c.release();
            final CaptureListener l = listener();
            if (notify && l != null) {
                l.onCameraClosed();
            }
        }
    }
}
