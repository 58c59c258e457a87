/*
 * Shows the live camera preview through OpenGL ES 2.0 and passes each rendered frame on to an
 * optional video encoder. Camera work runs on a dedicated CameraThread: the view's methods send
 * messages through a CameraHandler, and handleMessage on that thread opens, switches, focuses or
 * stops the camera. Camera frames land in an external texture behind a SurfaceTexture.
 * onFrameAvailable sets a volatile flag and requests a render, and onDrawFrame latches the frame,
 * draws it (through a framebuffer and a filter when one is set) and hands the texture to the
 * encoder. Sizes and orientation flow from openCamera, via posted setCameraOri and setVideoSize
 * calls, into updateLayout and updateBuffers, which rebuild the vertex and texture-coordinate
 * buffers.
 */
package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own renderer, and as the frame listener of the SurfaceTexture it creates in
 * onSurfaceCreated.
 */
@TargetApi(18)
public class CameraGLView extends GLRenderView implements GLRenderView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Receives setExtraValue(1) when the front camera is chosen and setExtraValue(0) for the back
     * camera; both calls are skipped while it is null.
     */
    private AppSettings listener;

    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP,
        FIT_XY
    }

    public interface CameraCallback {
        void onCameraStarted();

        void onCameraError(Throwable error);
    }

    private static final String TAG = "YCCameraGLView";

    private static final int SCALE_KEEP_ASPECT = 3;

    /**
     * Surface sizes come from onSurfaceChanged; preview sizes are copied from videoWidth and
     * videoHeight in updateLayout and also size the filter's input and the drawer's framebuffer.
     */
    protected int surfaceWidth;
    protected int surfaceHeight;
    protected int previewWidth;
    protected int previewHeight;
    /**
     * Read only by updateBuffers to choose between shrinking the quad (CENTER_INSIDE), cropping
     * texture coordinates (CENTER_CROP) or stretching (FIT_XY).
     */
    protected ScaleType scaleType = ScaleType.CENTER_CROP;

    private CameraCallback cameraCallback = null;
    private CameraHandler cameraHandler = null;

    /**
     * Set true once onSurfaceCreated has built the texture, and false in onSurfaceDestroyed;
     * onResume restarts the camera only while it is true.
     */
    private boolean surfaceReady;
    /**
     * Sensor orientation in degrees, copied from Camera.CameraInfo; it decides whether
     * setVideoSize swaps width and height and how texture coordinates are rotated.
     */
    public int cameraOrientation = 0;


    private int scaleMode = SCALE_KEEP_ASPECT;

    /**
     * Holds a Camera.CameraInfo facing constant and is also passed to CameraThread as its camera
     * id.
     */
    private int cameraFacing = 0;
    private int videoWidth, videoHeight;
    /**
     * -1 means no external texture exists yet; onPause resets it so the next onSurfaceCreated
     * creates a fresh texture and SurfaceTexture.
     */
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    /**
     * Set to identity in initBuffers and passed unchanged to the drawer and the encoder on every
     * frame.
     */
    private final float[] textureMatrix = new float[16];

    private AvcVideoEncoder videoEncoder;

    private GlDrawer drawer;
    public FilterType filterType = null;

    /**
     * Written by onFrameAvailable, which can run off the render thread, and cleared by onDrawFrame
     * before updateTexImage, so a frame that arrives during drawing triggers another render.
     */
    private volatile boolean frameAvailable = false;
    private boolean readyToDraw = true;
    private boolean renderReady = true;

    protected GlFilter filter;

    private FloatBuffer vertexBuffer, texCoordBuffer;

    private double renderFrameCount;
    private long renderFpsStart;
    private double encodeFrameCount;
    private long encodeFpsStart;

    //============= for dynamic fps=================
    private int frameIndex = 0;
    /**
     * Per-window timing state for onDrawFrame: every fourth frame closes a window, and
     * slowFrameCount counts encoder submissions still to be skipped.
     */
    private long fpsWindowStart = 0;
    private long fpsWindowEnd = 0;
    private int slowFrameCount = 0;

    public CameraGLView(final Context context) {
        this(context, null);
    }

    public CameraGLView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the current cameraFacing, which starts as 0.
     */
    public void setup(AppSettings listener) {
        setup(listener, cameraFacing);
    }

    /**
     * Must run before the view is attached and rendering starts, since it sets the GLES 2.0 client
     * version, fills the geometry buffers and installs this object as renderer.
     */
    public void setup(AppSettings listener, int cameraFacing) {
        this.listener = listener;
        this.cameraFacing = cameraFacing;
        Log.e(TAG, "CameraGLView:");
        setEGLContextClientVersion(2);    // GLES 2.0
        initBuffers();
        setRenderer(this);
        setRenderMode(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume:");
        if (surfaceReady && cameraHandler == null) {
            Log.e(TAG, "surface already exist");
            startPreview(640, 480);
            CameraPreview.getInstance().capturing = true;
        }
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause:");
        if (cameraHandler != null) {
            // とりあえずカメラプレビューを終了要求
            // プレビュー終了待ちでブロックするとメインスレッドが停止するのでここでは待機しない
            cameraHandler.requestStop(false);
        }
        // Dropping the drawer and the texture id makes onSurfaceCreated build both again for the
        // new GL context.
        drawer = null;
        textureId = -1;
        super.onPause();
    }

    public void setF(final FilterType v) {
        // Filter replacement is queued through queueEvent, like the other setters here that touch
        // GL state, and the render is requested so the new filter shows up at once.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (filter != null) {
                        filter.destroy();
                        filter = null;
                    }
                    filter = FilterFactory.create(v);
                    if (filter != null)
                        filter.init();
                    // Resizes the new filter and creates or releases the drawer's framebuffer to
                    // match.
                    updateFilterSize();
                    filterType = v;
                }
            }
        });
        requestRender();
    }

    public void setScaleMode(final int mode) {
        // Setting the same mode again queues nothing; a new value only queues updateLayout.
        if (scaleMode != mode) {
            scaleMode = mode;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    updateLayout();
                }
            });
        }
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public void setCameraCallback(CameraCallback cameraCallback) {
        this.cameraCallback = cameraCallback;
    }

    public void setCameraOri(int ori) {
        cameraOrientation = ori;
    }

    /**
     * With a 90 or 270 degree sensor the sizes are swapped, so 640x480 becomes videoWidth 480 and
     * videoHeight 640; at 0 or 180 they are kept.
     */
    public void setVideoSize(final int width, final int height) {
        if ((cameraOrientation % 180) == 0) {
            videoWidth = width;
            videoHeight = height;
        } else {
            videoWidth = height;
            videoHeight = width;
        }
        // Layout is recomputed on the render thread, since updateLayout calls glViewport and
        // glClear.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                updateLayout();
            }
        });
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * The queued task calls eglGetCurrentContext on the render thread, so the encoder gets the
     * rendering context and the camera texture id. It holds the view lock that onDrawFrame's draw
     * and encode steps also take.
     */
    public void setVideoEncoder(final AvcVideoEncoder encoder) {
        Log.e(TAG, "setVideoEncoder:tex_id=" + textureId + ",encoder=" + encoder);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraGLView.this) {
                    if (encoder != null) {
                        encoder.setEglContext(EGL14.eglGetCurrentContext(), textureId);
                    }
                    videoEncoder = encoder;
                }
            }
        });
    }

    public synchronized void startPreview(final int width, final int height) {
        // Marks the shared preview as suspended until openCamera clears the flag at its end,
        // whether the open worked or not.
        CameraPreview.getInstance().suspended = true;
        // Creates the camera thread lazily; getHandler blocks until that thread has built its
        // Looper and handler, so the message below always has a target.
        if (cameraHandler == null) {
            final CameraThread thread = new CameraThread(this, cameraFacing);
            thread.start();
            cameraHandler = thread.getHandler();
        }
        cameraHandler.requestStartPreview(width, height);
    }

    public synchronized void setFocusAreas(List<Camera.Area> areas) {
        if (cameraHandler == null) {
            final CameraThread thread = new CameraThread(this, cameraFacing);
            thread.start();
            cameraHandler = thread.getHandler();
        }
        cameraHandler.requestFocus(areas);
    }

    public synchronized void switchCamera(final int width, final int height) {
        // A front camera maps to mode 2 (back); any other facing maps to mode 1 (front).
        int facingMode = this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 2 : 1;
        setCameraFacing(facingMode, width, height);
    }

    // facingMode 1 selects the front camera, 2 the back camera
    public synchronized void setCameraFacing(int facingMode, final int width, final int height) {
        // Any mode other than 1 or 2 returns before any state changes.
        int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        switch (facingMode) {
            case 1:
                if (listener != null) {
                    listener.setExtraValue(1);
                }
                break;
            case 2:
                if (listener != null) {
                    listener.setExtraValue(0);
                }
                facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            default:
                return;
        }

        // Asking for the facing already in use does nothing, so repeated taps don't reopen the
        // camera.
        if (this.cameraFacing == facing) {
            return;
        }

        this.cameraFacing = facing;
        if (cameraHandler == null) {
            final CameraThread thread = new CameraThread(this, cameraFacing);
            thread.start();
            cameraHandler = thread.getHandler();
        }
        // The switch message carries the new facing, which restartCamera uses as the camera id to
        // reopen with.
        cameraHandler.requestSwitch(facing, width, height);
    }

    private void initBuffers() {
        Matrix.setIdentityM(mvpMatrix, 0);
        // Direct buffers in native byte order, 4 bytes per float, hold the quad and texture
        // coordinates handed to the drawer and filter; position is reset to 0 so readers start at
        // the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(GlGeometry.VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(GlGeometry.VERTICES).position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(GlGeometry.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(GlGeometry.TEXTURE_COORDS).position(0);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * when GLSurface context is soon destroyed
     */
    @Override
    public void onSurfaceDestroyed() {
        Log.e(TAG, "surfaceDestroyed:");
        if (cameraHandler != null) {
            // wait for finish previewing here
            cameraHandler.requestStop(true);
        }
        cameraHandler = null;
        surfaceReady = false;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * Passes the current sizes to the filter and the drawer.
     */
    protected void updateFilterSize() {
        // With a filter, the drawer gets a preview-sized framebuffer to render the camera image
        // into for the filter; without one, that framebuffer is released and the drawer draws
        // straight to the screen.
        if (filter != null) {
            filter.setOutputSize(surfaceWidth, surfaceHeight);
            filter.setInputSize(previewWidth, previewHeight);
        }
        if (drawer != null) {
            if (filter != null) {
                drawer.initFrameBuffer(previewWidth, previewHeight);
            } else {
                drawer.releaseFrameBuffer();
            }
        }
    }

    /**
     * Unlike setF this runs on the caller's thread and does not record filterType; a null result
     * from FilterFactory leaves no filter and releases the framebuffer.
     */
    public void setFilter(final FilterType filterType) {
        if (filter != null) {
            filter.destroy();
        }
        filter = null;
        filter = FilterFactory.create(filterType);
        if (filter != null) {
            filter.init();
        }
        updateFilterSize();
    }

    public void setFilter2(FilterType type, boolean force) {
        // Without force, a null type or the type already recorded is ignored; force rebuilds even
        // an unchanged type, as onSurfaceCreated does after the GL context is recreated.
        if (!force && (type == null || (filterType != null && filterType == type))) {
            return;
        }
        filterType = type;
        synchronized (this) {
            setFilter(filterType);
        }
    }

    @Override
    public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
        Log.e(TAG, "onSurfaceCreated:");
        // Camera frames arrive as an external OES texture, so the view fails early with a
        // RuntimeException on devices without that extension.
        final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (!extensions.contains("OES_EGL_image_external"))
            throw new RuntimeException("This system does not support OES_EGL_image_external.");
        if (drawer == null)
            drawer = new GlDrawer();
        drawer.init();
        // create texture ID
        if (textureId == -1) {
            // The texture and its SurfaceTexture are created only when textureId is -1, which
            // holds on first creation and after onPause.
            textureId = TextureHelper.createOesTexture();
            if (textureId != -1) {
                // create SurfaceTexture with texture ID.
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener(this);
            }
        }
        GLES20.glClearColor(1.f, 1.f, 0.f, 1.f);

        surfaceReady = true;

        // A filter chosen before the surface existed, other than NONE, is rebuilt here with force
        // so it gets GL objects in the current context.
        if (filterType != null && filterType != FilterType.NONE) {
            setFilter2(filterType, true);
        }
        // Each new surface starts the 640x480 preview, creating the camera thread if none is
        // running.
        startPreview(640, 480);
        CameraPreview.getInstance().capturing = true;
    }

    @Override
    public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
        Log.e(TAG, String.format("onSurfaceChanged:(%d,%d)", width, height));
        // A zero width or height is ignored and the previous surface size and layout stay in
        // place.
        if ((width == 0) || (height == 0)) return;
        surfaceWidth = width;
        surfaceHeight = height;
        updateLayout();
    }

    private final void updateLayout() {
        // The viewport uses the view's own size, while the scale math in updateBuffers uses the
        // surface size from onSurfaceChanged.
        final int view_width = getWidth();
        final int view_height = getHeight();
        GLES20.glViewport(0, 0, view_width, view_height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        final double video_width = videoWidth;
        final double video_height = videoHeight;
        // Until setVideoSize has run (posted from openCamera), both sizes are 0 and only the clear
        // happens.
        if ((video_width == 0) || (video_height == 0)) return;
        Matrix.setIdentityM(mvpMatrix, 0);
        if (drawer != null) {
            previewWidth = (int) video_width;
            previewHeight = (int) video_height;
            drawer.setOutputSize(view_width, view_height);
            drawer.setInputSize(previewWidth, previewHeight);
            boolean needMirror = false;
            // The front camera is mirrored horizontally so the preview behaves like a mirror.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                needMirror = true;
            }
            updateBuffers(cameraOrientation, surfaceWidth, surfaceHeight, previewWidth, previewHeight, false, needMirror);
        }
    }

    /**
     * Rebuilds both geometry buffers from rotation, flips and scale type, then sets
     * pendingDrawCount so onDrawFrame waits for a camera frame before drawing with the new
     * geometry.
     */
    protected void updateBuffers(int rotation, float surfaceWidth, float surfaceHeight,
                                 float videoWidth, float videoHeight, boolean flipVertical, boolean flipHorizontal) {
        float[] texCoord = GlGeometry.rotateTextureCoords(Rotation.fromDegrees(rotation), flipVertical, flipHorizontal);
        float[] vertices = GlGeometry.VERTICES;
        // The larger ratio makes the scaled video cover the surface. For a 1080x1920 surface and
        // 480x640 video the ratios are 2.25 and 3, so scale is 3, scaled size 1440x1920,
        // widthScale about 1.333 and heightScale 1.
        float scale = Math.max(surfaceWidth / videoWidth, surfaceHeight / videoHeight);
        int scaledWidth = Math.round(videoWidth * scale);
        int scaledHeight = Math.round(videoHeight * scale);
        float widthScale = scaledWidth / surfaceWidth;
        float heightScale = scaledHeight / surfaceHeight;
        if (scaleType == ScaleType.CENTER_INSIDE) {
            // Even entries are divided by heightScale and odd ones by widthScale; in the example
            // above odd entries of ±1 become ±0.75, so the quad shrinks to fit inside the surface.
            vertices = new float[]{
                    GlGeometry.VERTICES[0] / heightScale, GlGeometry.VERTICES[1] / widthScale,
                    GlGeometry.VERTICES[2] / heightScale, GlGeometry.VERTICES[3] / widthScale,
                    GlGeometry.VERTICES[4] / heightScale, GlGeometry.VERTICES[5] / widthScale,
                    GlGeometry.VERTICES[6] / heightScale, GlGeometry.VERTICES[7] / widthScale,
            };
        } else if (scaleType == ScaleType.FIT_XY) {
            // FIT_XY keeps the full coordinates
        } else if (scaleType == ScaleType.CENTER_CROP) {
            // In the example, distHorizontal is (1 - 0.75) / 2 = 0.125 and distVertical is 0, so
            // the odd texture coordinates run from 0.125 to 0.875, cropping 12.5% from each side.
            float distHorizontal = (1 - 1 / widthScale) / 2;
            float distVertical = (1 - 1 / heightScale) / 2;
            texCoord = new float[]{
                    flipTexCoord(texCoord[0], distVertical), flipTexCoord(texCoord[1], distHorizontal),
                    flipTexCoord(texCoord[2], distVertical), flipTexCoord(texCoord[3], distHorizontal),
                    flipTexCoord(texCoord[4], distVertical), flipTexCoord(texCoord[5], distHorizontal),
                    flipTexCoord(texCoord[6], distVertical), flipTexCoord(texCoord[7], distHorizontal),
            };
        }

        // Each buffer is cleared before the put so the new 8 floats start at index 0, and position
        // is reset so GL reads from the start.
        vertexBuffer.clear();
        vertexBuffer.put(vertices).position(0);
        texCoordBuffer.clear();
        texCoordBuffer.put(texCoord).position(0);
        pendingDrawCount = GL_DRAW_COUNT;
    }

    /**
     * Moves an edge coordinate inward by distance: exactly 0 becomes distance, and any other value
     * is treated as the far edge and becomes 1 - distance.
     */
    private float flipTexCoord(float original, float distance) {
        return (original == 0.f ? distance : 1 - distance);
    }

    private int pendingDrawCount = 0;
    private static final int GL_DRAW_COUNT = 6;

    @Override
    public boolean onDrawFrame(final GL10 unused) {
        long start_time = System.currentTimeMillis();
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);
        // After a layout change, renders that arrive with no new camera frame return false without
        // drawing; the first real frame sets the counter to 0.
        if (pendingDrawCount > 0 && !frameAvailable) {
            return false;
        } else if (frameAvailable) {
            pendingDrawCount = 0;
        }
        int texId = textureId;
        // Counts every render that gets past the wait, but the rate is logged only on frames with
        // a new camera image once at least 1000 ms have passed; 30 renders in 1000 ms log 30.0.
        renderFrameCount++;
        if (renderFpsStart == 0) renderFpsStart = System.currentTimeMillis();
        if (encodeFpsStart == 0) encodeFpsStart = System.currentTimeMillis();
        // update texture(came from camera)
        if (frameAvailable) {
            frameAvailable = false;
            if (surfaceTexture != null) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - renderFpsStart >= 1000) {
                    double newfps = (renderFrameCount * 1000 / (currentTimeMillis - renderFpsStart));
                    FileLogger.info("=============fps[" + newfps + "]");
                    renderFpsStart = currentTimeMillis;
                    renderFrameCount = 0;
                }
                // Latches the newest camera image into the external texture, which has to happen
                // on the thread that owns the GL context.
                surfaceTexture.updateTexImage();
            }
        }
        // draw to preview screen
        synchronized (this) {
            if (drawer != null) {
                drawer.applyTextureMatrix(textureMatrix);
            }
            if (filter == null) {
                if (drawer != null) {
                    drawer.draw(textureId, vertexBuffer, texCoordBuffer);
                }
            } else if (drawer != null) {
                // With a filter, the camera texture is first drawn into the drawer's framebuffer,
                // and the returned texture id is what both the filter and the encoder receive;
                // without a filter, texId stays the camera texture.
                texId = drawer.drawToFrameBuffer(textureId);
                filter.draw(texId, vertexBuffer, texCoordBuffer);
            }
        }
        readyToDraw = true;
        if (readyToDraw) {
            synchronized (this) {
                if (frameIndex == 0) {
                    fpsWindowStart = System.currentTimeMillis();
                }
                // Closes a window every four frames and computes the average frame time with
                // integer division. A 120 ms window gives 30 ms, about 33 fps, above 20, so one
                // later frame skips the encoder; a 240 ms window gives 60 ms, about 16.7 fps, and
                // skips none.
                if (frameIndex % 4 == 3) {
                    fpsWindowEnd = System.currentTimeMillis();
                    long duration = fpsWindowEnd - fpsWindowStart;
                    fpsWindowStart = fpsWindowEnd;
                    if (duration < 500000 && ((1000f / (duration / 4)) > 20)) {
                        slowFrameCount += 1;
                    }
                }
                frameIndex++;
                // Frames are sent to the encoder only when no skip is pending; otherwise one
                // pending skip is consumed and the frame is only shown on screen.
                if (slowFrameCount == 0) {
                    if (videoEncoder != null) {
                        boolean needMirror = false;
                        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            needMirror = true;
                        }
                        // Orientation and mirroring are passed to the encoder before every frame,
                        // so a camera switch takes effect on the next encoded frame.
                        videoEncoder.configureRender(cameraOrientation, needMirror);
                    }
                    renderReady = true;
                    if (renderReady) {
                        encodeFrameCount++;
                        long currentTimeMillis = System.currentTimeMillis();
                        // Logs the rate of frames sent to the encoder once at least 1000 ms have
                        // passed, in the same way as the render rate.
                        if (currentTimeMillis - encodeFpsStart >= 1000) {
                            double newfps = (encodeFrameCount * 1000 / (currentTimeMillis - encodeFpsStart));
                            FileLogger.info("=============fps1[" + newfps + "]");
                            encodeFpsStart = currentTimeMillis;
                            encodeFrameCount = 0;
                        }
                        if (videoEncoder != null) {
                            videoEncoder.drawFrame(texId, textureMatrix);
                        }
                    }
                } else {
                    slowFrameCount--;
                }
            }
        }
        return true;
    }

    /**
     * Reset to identity in initBuffers and at the start of each layout update.
     */
    private final float[] mvpMatrix = new float[16];

    /**
     * This method is set as listener of SurfaceTexture#setOnFrameAvailableListener
     * when camera previewing required a new frame.
     */
    @Override
    public void onFrameAvailable(final SurfaceTexture st) {
        // Can run on a thread other than the render thread; the volatile flag and requestRender
        // hand the frame over to onDrawFrame.
        frameAvailable = true;
        requestRender();
    }

    /**
     * Owns the Camera object and runs a Looper so that every camera operation happens on this one
     * thread, driven by CameraHandler messages.
     */
    static final class CameraThread extends Thread {
        private final Object lock = new Object();
        /**
         * Weak, so a running camera thread does not keep a discarded view alive; each use checks
         * for null.
         */
        private final WeakReference<CameraGLView> ownerRef;
        /**
         * True after openCamera finds continuous video focus supported, and set back to false if
         * autoFocus throws.
         */
        private boolean continuousFocus = false;
        private CameraHandler cameraHandler;
        /**
         * Volatile because requestStop reads it on another thread to decide whether to wait for
         * the stop.
         */
        private volatile boolean threadReady = false;
        private Camera camera;
        private int cameraId;

        ScheduledExecutorService executor;

        public CameraThread(final CameraGLView parent, final int cameraId) {
            super("Camera thread");
            ownerRef = new WeakReference<>(parent);
            this.cameraId = cameraId;
            executor = Executors.newSingleThreadScheduledExecutor();
        }

        /**
         * Blocks the caller until run has created the handler. If the wait is interrupted it
         * returns whatever the field holds, which may be null.
         */
        public CameraHandler getHandler() {
            synchronized (lock) {
                try {
                    while (!threadReady) lock.wait();
                } catch (final InterruptedException e) {
                }
            }
            return cameraHandler;
        }

        @Override
        public void run() {
            Log.d(TAG, "Camera thread start");
            // The Looper has to be prepared before the handler is built so that CameraHandler
            // binds to this thread's queue; notify then releases the thread waiting in getHandler.
            Looper.prepare();
            synchronized (lock) {
                cameraHandler = new CameraHandler(this);
                threadReady = true;
                lock.notify();
            }
            // Returns only after MSG_PREVIEW_STOP quits the Looper; the handler and ready flag are
            // then cleared so requestStop no longer waits on this thread.
            Looper.loop();
            Log.d(TAG, "Camera thread finish");
            synchronized (lock) {
                cameraHandler = null;
                threadReady = false;
            }
        }

        /**
         * openCamera closes any open camera first, so a switch swaps cameras on the camera thread
         * without a separate stop.
         */
        private final void restartCamera(final int cameraId, final int width, final int height) {
            this.cameraId = cameraId;
            openCamera(width, height);
        }

        /**
         * Applies the areas for metering only where the camera supports metering areas, and stops
         * there if continuous video focus is not offered.
         */
        private final void setFocusAreas(List<Camera.Area> areas) {
            if (camera == null)
                return;
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumMeteringAreas() > 0) { // check that metering areas are supported
                params.setMeteringAreas(areas);
            }
            if (!params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                return;
            }
            camera.cancelAutoFocus();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.setParameters(params);

            // A helper thread waits 100 ms after the parameters change and then starts an
            // autofocus pass; a null camera at that point ends it quietly.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (camera == null)
                        return;
                    // Camera callbacks come on the thread that opened the camera, here the camera
                    // thread. A successful focus reapplies the focus mode and sizes, restarts the
                    // preview and cancels the autofocus, leaving continuous focus in charge.
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (success) {
                                Camera.Parameters params = CameraThread.this.camera.getParameters();
                                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                }
                                Camera.Size previewSize = CameraSizes.choosePreviewSize(CameraThread.this.camera);
                                params.setPreviewSize(previewSize.width, previewSize.height);
                                params.setPreviewSize(640, 480);
                                Camera.Size pictureSize = CameraSizes.choosePictureSize(CameraThread.this.camera);
                                params.setPictureSize(pictureSize.width, pictureSize.height);
                                params.setPictureSize(640, 480);
                                CameraThread.this.camera.setParameters(params);
                                CameraThread.this.camera.startPreview();
                                CameraThread.this.camera.cancelAutoFocus();
                            }
                        }
                    });
                }
            }.start();
        }

        /**
         * Synchronized on the thread object. Callbacks and the preview texture are detached before
         * release; if any step throws, release is tried once more and a second failure is only
         * logged.
         */
        private synchronized void closeCamera() {
            FileLogger.info("close camera");
            if (camera == null) {
                FileLogger.error("Camera already closed");
                return;
            }

            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewTexture(null);
                camera.release();
                camera = null;
            } catch (Exception e) {
                if (DebugFlags.enabled) {
                    FileLogger.errorWithThrowable("Stop camrea error!", e);
                }
                try {
                    camera.release();
                    camera = null;
                } catch (Exception e1) {
                    FileLogger.errorWithThrowable("ERROR", e1);
                }
            }
        }

        private final void openCamera(final int width, final int height) {
            Log.e(TAG, "startPreview:");
            // The view is read once up front, and the camera is opened only while it still exists.
            CameraGLView view = ownerRef.get();
            if (camera != null) {
                closeCamera();
            }
            if (view != null && camera == null) {
                try {
                    camera = Camera.open(cameraId);
                    CameraPreview.getInstance().setCamera(camera);
                    continuousFocus = false;
                    try {
                        // A failure to compute or set the display orientation is logged and the
                        // open goes on.
                        int rotation = CameraOrientationHelper.getInstance().computeDisplayOrientation(AppContext.get(), cameraId);
                        if (camera != null) {
                            camera.setDisplayOrientation(rotation);
                        }
                    } catch (Exception e) {
                        FileLogger.info("camera set rotate error");
                    }
                    Camera.Parameters params = camera.getParameters();
                    if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        continuousFocus = true;
                    }
                    Camera.Size previewSize = CameraSizes.choosePreviewSize(camera);
                    params.setPreviewSize(previewSize.width, previewSize.height);
                    params.setPreviewSize(640, 480);
                    Camera.Size pictureSize = CameraSizes.choosePictureSize(camera);
                    params.setPictureSize(pictureSize.width, pictureSize.height);
                    params.setPictureSize(640, 480);
                    camera.setParameters(params);
                    // A startup autofocus pass runs only when continuous video focus was set; if
                    // it throws, autoFocus clears continuousFocus.
                    if (continuousFocus) {
                        autoFocus(null);
                    }
                    final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    final CameraGLView target = view;
                    // The sensor orientation and size are posted to the view's thread, and
                    // setVideoSize queues updateLayout on the render thread.
                    target.post(new Runnable() {
                        @Override
                        public void run() {
                            target.setCameraOri(cameraInfo.orientation);
                            target.setVideoSize(640, 480);
                        }
                    });
                    // The camera renders into the SurfaceTexture built in onSurfaceCreated, which
                    // must exist before the preview starts.
                    final SurfaceTexture st = view.surfaceTexture;
                    camera.setPreviewTexture(st);
                    if (camera != null) {
                        camera.startPreview();
                    }
                    // The started callback runs on the camera thread, not the UI thread.
                    final CameraCallback callback = view.cameraCallback;
                    if (callback != null) {
                        callback.onCameraStarted();
                    }
                } catch (final Exception e) {
                    FileLogger.error("startPreview:" + e);
                    // On any failure the half-opened camera is released and the error is passed to
                    // the callback, if one is set, still on the camera thread.
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                    final CameraCallback callback = view.cameraCallback;
                    if (callback != null) {
                        callback.onCameraError(e);
                    }
                }
            }
            CameraPreview.getInstance().suspended = false;
        }

        private void autoFocus(Camera.AutoFocusCallback cb) {
            try {
                camera.autoFocus(cb);
            } catch (Exception e) {
                continuousFocus = false;
            }
        }

        /**
         * Clears the view's handler reference so a later startPreview or focus request creates a
         * new camera thread.
         */
        private void stopPreview() {
            Log.e(TAG, "stopPreview:");
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            CameraGLView view = ownerRef.get();
            if (view == null)
                return;
            view.cameraHandler = null;
        }

    }

    /**
     * Runs on the camera thread's Looper, turning requests from other threads into calls on
     * CameraThread.
     */
    static final class CameraHandler extends Handler {
        private static final int MSG_PREVIEW_START = 1;
        private static final int MSG_PREVIEW_STOP = 2;
        private static final int MSG_CAMERA_SWITCH = 3;
        private static final int MSG_PREVIEW_FOCUS = 4;

        private CameraThread cameraThread;

        public CameraHandler(final CameraThread thread) {
            cameraThread = thread;
        }

        public void requestStartPreview(final int width, final int height) {
            sendMessage(obtainMessage(MSG_PREVIEW_START, width, height));
        }

        public void requestSwitch(final int cameraFacing, final int width, final int height) {
            // The new facing travels in obj as a boxed Integer and the size in arg1 and arg2,
            // matching the cast in handleMessage.
            sendMessage(obtainMessage(MSG_CAMERA_SWITCH, width, height, cameraFacing));
        }

        public void requestFocus(List<Camera.Area> areas) {
            sendMessage(obtainMessage(MSG_PREVIEW_FOCUS, areas));
        }

        /**
         * request to stop camera preview
         *
         * @param needWait need to wait for stopping camera preview
         */
        public void requestStop(final boolean needWait) {
            // The lock is held from send to wait, and the handler notifies under the same lock, so
            // the notification can't slip in before this thread waits. A thread that is not yet
            // ready is not waited on.
            synchronized (this) {
                sendEmptyMessage(MSG_PREVIEW_STOP);
                if (needWait && cameraThread.threadReady) try {
                    Log.d(TAG, "wait for terminating of camera thread");
                    wait();
                } catch (final InterruptedException e) {
                }
            }
        }

        /**
         * message handler for camera thread
         */
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_PREVIEW_START:
                    // Width and height come in arg1 and arg2.
                    cameraThread.openCamera(msg.arg1, msg.arg2);
                    break;
                case MSG_PREVIEW_STOP:
                    // After the camera is released, waiters in requestStop are woken and the
                    // Looper quits, which ends CameraThread.run.
                    cameraThread.stopPreview();
                    synchronized (this) {
                        notifyAll();
                    }
                    Looper.myLooper().quit();
                    cameraThread = null;
                    break;
                case MSG_PREVIEW_FOCUS:
                    // Focus failures are caught so a bad area list can't stop the camera thread;
                    // they are logged only when debug flags are on.
                    try {
                        cameraThread.setFocusAreas((List<Camera.Area>) msg.obj);
                    } catch (Throwable t) {
                        if (DebugFlags.enabled) {
                            FileLogger.infoWithThrowable("Point camera focus error", t);
                        }
                    }
                    break;
                case MSG_CAMERA_SWITCH:
                    cameraThread.restartCamera((Integer) msg.obj, msg.arg1, msg.arg2);
                    break;
                default:
                    // Only the four codes defined here are valid; any other code throws on the
                    // camera thread.
                    throw new RuntimeException("unknown message:what=" + msg.what);
            }
        }
    }
}
