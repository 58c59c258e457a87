package ai.evroza.videochat;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The clip's picture: the camera preview's texture drawn, on a render thread sharing the preview's
 * EGL context, into the input surface of an H.264 MediaCodec. With a colour filter the preview
 * hands over its unfiltered 2D frame and the filter is applied here; otherwise it hands over the
 * camera's external texture.
 */
public class AvcVideoEncoder extends MediaEncoder {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final float BITS_PER_PIXEL = 0.25f;

    private final int width;
    private final int height;
    private final int inputWidth;
    private final int inputHeight;
    private final FilterType filterType;
    private final float viewWidth;
    private final float viewHeight;
    private final float topOffsetFraction;
    private final int frameRate;
    private final float[] texMatrix = new float[16];
    private final FloatBuffer vertices = floatBuffer(GlGeometry.VERTICES);
    private FloatBuffer texCoords = floatBuffer(GlGeometry.TEXTURE_COORDS);
    private int orientation;
    private boolean mirror;

    private Surface inputSurface;
    private HandlerThread renderThread;
    private Handler renderHandler;
    private EglCore eglCore;
    private EglCore.WindowSurface windowSurface;
    private GlDrawer drawer;
    private GlFilter filter;
    private boolean frameQueued;

    /**
     * width x height is the encoded size and inputWidth x inputHeight the preview's video size.
     * viewWidth x viewHeight is the preview view's size (0 when the whole preview is recorded),
     * topOffsetFraction the part of its height hidden above the view's top.
     */
    public AvcVideoEncoder(VideoSegmentRecorder recorder, MediaEncoder.EncoderListener listener, int width, int height,
            int inputWidth, int inputHeight, FilterType filterType, int orientation,
            float viewWidth, float viewHeight, float topOffsetFraction, int frameRate) {
        super(recorder, listener);
        this.width = width;
        this.height = height;
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.filterType = filterType;
        this.orientation = orientation;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.topOffsetFraction = topOffsetFraction;
        this.frameRate = frameRate > 0 ? frameRate : 25;
        android.opengl.Matrix.setIdentityM(texMatrix, 0);
        texCoords = floatBuffer(GlGeometry.rotateTextureCoords(Rotation.fromDegrees(orientation), false, false));
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BITS_PER_PIXEL * frameRate * width * height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        codec.start();
        renderThread = new HandlerThread("clip-video");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        if (listener != null) {
            listener.onEncoderStarted(this);
        }
    }

    /** Called on the preview's GL thread: the render thread shares its context, and so textureId. */
    public void setEglContext(final EGLContext sharedContext, final int textureId) {
        final Handler handler = renderHandler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eglCore != null || inputSurface == null) {
                    return;
                }
                try {
                    eglCore = new EglCore(sharedContext, false, true);
                    windowSurface = eglCore.createWindowSurface(inputSurface);
                    windowSurface.makeCurrent();
                    if (filterType != null) {
                        filter = FilterFactory.create(filterType);
                        filter.init();
                        filter.setInputSize(inputWidth, inputHeight);
                    } else {
                        drawer = new GlDrawer();
                        drawer.init();
                        drawer.setInputSize(inputWidth, inputHeight);
                    }
                } catch (Throwable t) {
                    FileLogger.infoWithThrowable("clip encoder has no GL surface", t);
                    releaseGl();
                }
            }
        });
    }

    /** The camera's orientation in degrees, and whether to mirror (front camera). */
    public void configureRender(int orientation, boolean mirror) {
        synchronized (texMatrix) {
            if (this.orientation != orientation || this.mirror != mirror) {
                this.orientation = orientation;
                this.mirror = mirror;
                texCoords = floatBuffer(GlGeometry.rotateTextureCoords(Rotation.fromDegrees(orientation), false, mirror));
            }
        }
    }

    /** Called on the preview's GL thread for each frame to record; a frame still queued is skipped. */
    public void drawFrame(final int textureId, float[] textureMatrix) {
        final Handler handler = renderHandler;
        if (handler == null || !capturing || endOfStreamRequested) {
            return;
        }
        synchronized (texMatrix) {
            if (frameQueued) {
                return;
            }
            frameQueued = true;
            if (textureMatrix != null && textureMatrix.length >= 16) {
                System.arraycopy(textureMatrix, 0, texMatrix, 0, 16);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderFrame(textureId);
            }
        });
    }

    private void renderFrame(int textureId) {
        FloatBuffer coords;
        synchronized (texMatrix) {
            frameQueued = false;
            coords = texCoords;
            if (drawer != null) {
                drawer.applyTextureMatrix(texMatrix);
            }
        }
        if (windowSurface == null || !capturing || endOfStreamRequested) {
            return;
        }
        windowSurface.makeCurrent();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        applyViewport();
        if (filter != null) {
            filter.draw(textureId, vertices, coords);
        } else if (drawer != null) {
            drawer.draw(textureId, vertices, coords);
        }
        windowSurface.setPresentationTime(nextPresentationTimeUs() * 1000L);
        windowSurface.swapBuffers();
        drain(false);
    }

    /**
     * Without a view size the preview fills the frame. With one, the preview is laid across the
     * frame's width at the view's shape, and the part hidden above the view's top is pushed out
     * of the frame, so the frame shows what the view shows.
     */
    private void applyViewport() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            GLES20.glViewport(0, 0, width, height);
            return;
        }
        int fullHeight = Math.round(width * viewHeight / viewWidth);
        int hiddenTop = Math.round(fullHeight * topOffsetFraction);
        GLES20.glViewport(0, height - fullHeight + hiddenTop, width, fullHeight);
    }

    @Override
    protected void signalEndOfStream() {
        final Handler handler = renderHandler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (codec != null) {
                        codec.signalEndOfInputStream();
                    }
                } catch (Throwable t) {
                    FileLogger.infoWithThrowable("video end of stream failed", t);
                }
                drain(true);
                releaseGl();
                release();
                if (inputSurface != null) {
                    inputSurface.release();
                    inputSurface = null;
                }
                renderHandler = null;
                renderThread.quitSafely();
            }
        });
    }

    private void releaseGl() {
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (filter != null) {
            filter.release();
            filter = null;
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
