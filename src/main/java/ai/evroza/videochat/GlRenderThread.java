/*
 * Runs a GLES render loop on its own thread that draws a texture id onto a window surface through
 * EGL. startRenderThread computes the quad geometry and starts the thread. attachSurface hands a
 * window and shared context to the loop, which builds the EGL objects in initGl. renderFrame
 * queues draws that the loop performs one per pass, copying the matrix and texture id under the
 * lock and drawing outside it. release blocks until the loop has torn down its GL objects, and
 * every hand-off goes through wait/notifyAll on one lock object.
 */
package ai.evroza.videochat;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GlRenderThread implements Runnable {
    private boolean debugLog = DebugFlags.enabled;
    /**
     * Monitor for every wait and notify between caller threads and the render thread; guards
     * sharedContext, window, pendingSetup, pendingDraws, mvpMatrix, textureId and released.
     */
    private final Object lock = new Object();
    private EGLContext sharedContext;
    private boolean recordable;
    private Object window;
    private EglCore eglCore;
    private EglCore.WindowSurface windowSurface;
    /**
     * Set by attachSurface and cleared by the loop just before initGl; attachSurface blocks until
     * it is false again.
     */
    private boolean pendingSetup;
    private GlDrawer normalDrawer;
    private GlFilter filter;
    private boolean released;
    private float[] mvpMatrix = new float[16];
    /**
     * -1 means no frame yet; the loop skips drawing while the id is negative.
     */
    private int textureId = -1;
    private int rotation = 0;
    boolean flipped = false;
    private FilterType filterType = FilterType.NONE;
    /**
     * A counter, not a flag: two renderFrame calls before the loop wakes give two draws, both
     * using the latest matrix and texture id.
     */
    private int pendingDraws;
    private int previewWidth = -1;
    private int previewHeight = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private float zoom = 0.0F;
    private float xOffset = 0.0F;
    private float yOffset = 0.0F;
    private boolean hasOffset = false;
    protected VideoRenderView.ScaleType scaleType = VideoRenderView.ScaleType.CENTER_CROP;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    public float initialPreviewWidth;
    public float initialPreviewHeight;
    public float initialVideoWidth;
    public float initialVideoHeight;

    /**
     * The caller holds the lock while starting the thread, and run's first block needs that lock,
     * so run's notifyAll can only happen once wait has released it and cannot be missed.
     */
    public static final GlRenderThread startRenderThread(String threadName,
                                                               float previewWidth,
                                                               float previewHeight,
                                                               float videoWidth,
                                                               float videoHeight,
                                                               int rotation,
                                                               float oX,
                                                               float oY,
                                                               float zoom) {
        GlRenderThread handler = new GlRenderThread();
        handler.initialPreviewHeight = previewHeight;
        handler.initialPreviewWidth = previewWidth;
        handler.initialVideoHeight = videoHeight;
        handler.initialVideoWidth = videoWidth;
        // Sizes are truncated for the int fields, so 720.9 becomes 720, while the initial* fields
        // keep the float values.
        handler.setPreviewSize((int)previewWidth, (int)previewHeight);
        handler.setVideoSize((int)videoWidth, (int)videoHeight);
        handler.setOffsets(oX, oY, zoom);
        // rotation must be set before updateBuffers, which picks texture coordinates from it.
        handler.rotation = rotation;
        handler.updateBuffers(true, false);
        synchronized(handler.lock) {
            (new Thread(handler, !TextUtils.isEmpty(threadName) ? threadName : "RenderHandler")).start();

            try {
                // An interrupt is swallowed and the handler is returned anyway.
                handler.lock.wait();
            } catch (InterruptedException e) {
                ;
            }

            return handler;
        }
    }

    /**
     * Unsupported window types throw before the lock is taken. After release the call returns at
     * once without storing anything.
     */
    public final void attachSurface(EGLContext sharedContext, int width, Object surface, boolean isRecordable) {
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture) && !(surface instanceof SurfaceHolder)) {
            throw new RuntimeException("unsupported window type:" + surface);
        } else {
            synchronized(this.lock) {
                if (!this.released) {
                    this.sharedContext = sharedContext;
                    this.window = surface;
                    this.recordable = isRecordable;
                    this.pendingSetup = true;
                    this.lock.notifyAll();

                    try {
                        // Rechecked in a loop because renderFrame notifies the same monitor, so a
                        // wakeup does not mean setup finished.
                        while (this.pendingSetup && !this.released) {
                            this.lock.wait();
                        }
                    } catch (final InterruptedException ignore) {
                        ;
                    }
                }
            }
        }
    }

    public final void renderFrame(int textureId, float[] matrix) {
        this.renderFrameWithMatrices(textureId, matrix, null);
    }

    /**
     * A matrix shorter than 16 is ignored and the previous matrix is kept; only its first 16
     * values are copied.
     */
    public final void renderFrameWithMatrices(int textureId, float[] matrix, float[] texMatrix) {
        synchronized(this.lock) {
            if (!this.released) {
                if (matrix != null && matrix.length >= 16) {
                    System.arraycopy(matrix, 0, this.mvpMatrix, 0, 16);
                }

                this.textureId = textureId;
                ++this.pendingDraws;
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Returns once woken, normally by run's final block after releaseGl; later calls do nothing
     * because released is already true.
     */
    public final void release() {
        synchronized(this.lock) {
            if (!this.released) {
                this.released = true;
                this.lock.notifyAll();

                try {
                    this.lock.wait();
                } catch (final InterruptedException ignore) {
                    ;
                }
            }
        }
    }

    /**
     * Rotation is only read by updateBuffers, so it takes effect when updateBuffers is next
     * called.
     */
    public void setRotation(int rotation, boolean flipped){
        this.rotation = rotation;
        this.flipped = flipped;
    }

    /**
     * Read only in initGl, so a new type takes effect on the next attachSurface.
     */
    public void setFilterType(FilterType filterType){
        this.filterType = filterType;
    }

    public void setPreviewSize(int w, int h){
        this.previewWidth = w;
        this.previewHeight = h;
    }

    /**
     * Used by updateBuffers for the scale, and passed to the filter when initGl creates it.
     */
    public void setVideoSize(int w, int h){
        this.videoWidth= w;
        this.videoHeight= h;
    }

    @Override
    public final void run() {
        synchronized (this.lock) {
            // Resets the hand-off state and wakes startRenderThread.
            this.released = false;
            this.pendingSetup = false;
            this.pendingDraws = 0;
            this.lock.notifyAll();
        }

        final float[] localMatrix = new float[16];
        while (true) {
            boolean localPendingDraw;
            int localTextureId;
            synchronized (this.lock) {
                if (this.released) {
                    break;
                }
                // initialize
                if (this.pendingSetup) {
                    // initGl runs while the lock is held, so renderFrame and attachSurface callers
                    // block during GL setup.
                    this.pendingSetup = false;
                    initGl();
                }

                localPendingDraw = this.pendingDraws > 0 ? true : false;
                if (localPendingDraw) {
                    --this.pendingDraws;
                }
                // Snapshot taken under the lock so the draw calls below run without holding it.
                System.arraycopy(this.mvpMatrix, 0, localMatrix, 0, 16);
                localTextureId = this.textureId;
            }

            if (localPendingDraw) {
                // With no EGL core or texture the queued draw is still consumed, but nothing is
                // drawn.
                if (this.eglCore != null && localTextureId >= 0) {
                    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                    GLES20.glClear(16384);
                    // The matrix goes to normalDrawer even when the filter draws, and the filter
                    // is not given it.
                    this.normalDrawer.setMatrix(localMatrix);
                    if (this.filter == null) {
                        this.normalDrawer.draw(localTextureId, this.vertexBuffer, this.textureBuffer);
                    } else {
                        this.filter.draw(localTextureId, this.vertexBuffer, this.textureBuffer);
                    }

                    this.windowSurface.swapBuffers();
                }
                // Loops straight back so queued draws drain without waiting.
                continue;
            }

            synchronized (this.lock) {
                try {
                    while (!this.released && !this.pendingSetup && this.pendingDraws <= 0) {
                        this.lock.wait();
                    }
                } catch (final InterruptedException e) {
                    // An interrupt ends the loop and falls through to teardown.
                    break;
                }
            }
        }

        // Marks the thread released so later calls are no-ops, frees GL objects, and wakes release
        // and any waiting attachSurface.
        synchronized (this.lock) {
            this.released = true;
            this.releaseGl();
            this.lock.notifyAll();
        }
    }

    /**
     * Saves filterType because releaseGl resets it to NONE when a filter exists. The window
     * surface is made current on this thread, so every later GL call in run targets it. A filter
     * is set up only if the factory returns one, and it gets the video size and offsets truncated
     * to int.
     */
    private final void initGl() {
        FilterType type = this.filterType;
        this.releaseGl();
        this.filterType = type;
        this.eglCore = new EglCore(this.sharedContext, false, this.recordable);
        this.windowSurface = this.eglCore.createWindowSurface(this.window);
        this.windowSurface.makeCurrent();
        this.normalDrawer = new GlDrawer();
        this.normalDrawer.init();
        if (this.filterType != null) {
            this.filter = FilterFactory.create(this.filterType);
            if (this.filter != null) {
                this.filter.init();
                this.filter.setInputSize(this.videoWidth, this.videoHeight);
                this.filter.setOffset((int)this.xOffset, (int)this.yOffset);
            }
        }

        // The window reference is dropped once windowSurface wraps it.
        this.window = null;
        this.lock.notifyAll();
    }

    /**
     * Frees the surface, drawer and filter first, and the EGL core last.
     */
    private final void releaseGl() {
        if (this.windowSurface != null) {
            this.windowSurface.release();
            this.windowSurface = null;
        }

        if (this.normalDrawer != null) {
            this.normalDrawer.release();
            this.normalDrawer = null;
        }

        // Releasing a filter resets the type to NONE. initGl keeps the type that was set before
        // it released the previous objects.
        if (this.filter != null) {
            this.filter.release();
            this.filter = null;
            this.filterType = FilterType.NONE;
        }

        if (this.eglCore != null) {
            this.eglCore.release();
            this.eglCore = null;
        }
    }

    /**
     * Only positive values count, so negative offsets or zoom leave hasOffset false.
     */
    private void setOffsets(float x, float y, float zoom){
        this.xOffset = x;
        this.yOffset = y;
        this.zoom = zoom;
        this.hasOffset = this.xOffset > 0 || this.yOffset > 0 || this.zoom > 0;
    }

    /**
     * Direct buffers in native byte order at 4 bytes per float, filled with the default quad;
     * position 0 lets GL read from the start.
     */
    public GlRenderThread() {
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(GlGeometry.VERTICES.length * 4).
                    order(ByteOrder.nativeOrder()).
                    asFloatBuffer();
        }
        vertexBuffer.put(GlGeometry.VERTICES).position(0);
        if (textureBuffer == null) {
            textureBuffer = ByteBuffer.allocateDirect(GlGeometry.TEXTURE_COORDS.length * 4).
                    order(ByteOrder.nativeOrder()).
                    asFloatBuffer();
        }
        textureBuffer.put(GlGeometry.TEXTURE_COORDS).position(0);
    }

    /**
     * Example: preview 1080x1920, video 1280x720, no offsets. The ratios are 0.84375 and 2.667, so
     * scale is 2.667 and the frame is 3413x1920. The container ratios are 3.160 and 1.0, so in
     * CENTER_CROP distVertical is about 0.342 and distHorizontal is 0.
     */
    public void updateBuffers(boolean flip_vertical, boolean flip_horizontal) {
        float[] textureCords = GlGeometry.rotatedTextureCoords(Rotation.fromInt(this.rotation), flip_vertical, flip_horizontal);
        float[] vetexCords = GlGeometry.VERTICES;

        float videoRatio;
        float previewFrameWidth;
        // A positive xOffset replaces the preview width as the frame width; the same applies to
        // yOffset and height below.
        if(xOffset > 0){
            previewFrameWidth = xOffset;
        } else {
            previewFrameWidth = previewWidth;
        }
        videoRatio = previewFrameWidth / (float) videoWidth;

        float previewFrameHeight;
        if(yOffset > 0){
            previewFrameHeight = yOffset;
        } else {
            previewFrameHeight = previewHeight;
        }
        float heightRatio = previewFrameHeight / (float) videoHeight;

        // Taking the larger ratio scales the video to cover the frame in both dimensions.
        float scale = Math.max(videoRatio, heightRatio);

        int videoframe_width = Math.round(videoWidth * scale);

        int videoframe_height = Math.round(scale * videoHeight);

        float containerRatio_width = videoframe_width / previewFrameWidth;
        float containerRatio_height = videoframe_height / previewFrameHeight;

        // Shrinks the quad by dividing x by the height ratio and y by the width ratio; texture
        // coordinates stay as rotated.
        if(this.scaleType == VideoRenderView.ScaleType.CENTER_INSIDE) {
            vetexCords = new float[]{
                    GlGeometry.VERTICES[0] / containerRatio_height, GlGeometry.VERTICES[1] / containerRatio_width,
                    GlGeometry.VERTICES[2] / containerRatio_height, GlGeometry.VERTICES[3] / containerRatio_width,
                    GlGeometry.VERTICES[4] / containerRatio_height, GlGeometry.VERTICES[5] / containerRatio_width,
                    GlGeometry.VERTICES[6] / containerRatio_height, GlGeometry.VERTICES[7] / containerRatio_width,
            };
        } else if (this.scaleType == VideoRenderView.ScaleType.CENTER_CROP) {
            // Fraction trimmed from each end of the texture along each axis.
            float distVertical = (1 - (1 / containerRatio_width)) / 2;
            float distHorizontal = (1 - (1 / containerRatio_height)) / 2;
            float offset = 0f;
            float yShift = 0f;
            // Shifts apply only at rotation 90 or 270 with hasOffset. For a 600x800 frame, offset
            // is (1 - 600*0.75/800)/2 = 0.21875.
            if(hasOffset) {
                if (rotation == 270){
                    offset = ((1 - (previewFrameWidth * 0.75f / previewFrameHeight)) / 2) ;
                    yShift = zoom * (previewHeight/previewFrameHeight) / 2;
                } else if (rotation == 90) {
                    offset = -((1 - (previewFrameWidth * 0.75f / previewFrameHeight)) / 2);
                    yShift = - zoom * (previewHeight/previewFrameHeight) / 2;
                }
            }
            // The first two vertices get +offset and the last two -offset, and all four are
            // shifted by -yShift.
            textureCords = new float[] {
                    flipCoord(textureCords[0], distHorizontal) + offset - yShift, flipCoord(textureCords[1], distVertical),
                    flipCoord(textureCords[2], distHorizontal) + offset - yShift, flipCoord(textureCords[3], distVertical),
                    flipCoord(textureCords[4], distHorizontal) - offset - yShift, flipCoord(textureCords[5], distVertical),
                    flipCoord(textureCords[6], distHorizontal) - offset - yShift, flipCoord(textureCords[7], distVertical),
            };
            if(debugLog) {
                FileLogger.info("Video render. Rotation : " + rotation + " ,yScale : " + offset + " , yOffset : " + zoom + " ,videoWidth : " + videoWidth + " ,videoHeight : " + videoHeight + " ,preWidth : " + previewFrameWidth + " ,preHeight : " + previewFrameHeight + " ,oldPreWidth : " + previewWidth + " ,oldPreHeight : " + previewHeight);
                for (int i = 0; i < textureCords.length; i += 2) {
                    FileLogger.info("Video render textureCord : [" + textureCords[i] + ", " + textureCords[i + 1] + "]");
                }
                // Logs only on the first CENTER_CROP build; clearing the flag silences later
                // calls.
                debugLog = false;
            }
        }
        // clear resets position and limit before refilling, and position(0) rewinds for the
        // drawers.
        vertexBuffer.clear();
        vertexBuffer.put(vetexCords).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    /**
     * Keeps only whether the value is zero: with distance 0.342, 0 maps to 0.342 and 1 maps to
     * 0.658.
     */
    private float flipCoord(float value,float distance){
        if(value != 0.0f){
            return 1 - distance;
        } else {
            return distance;
        }
    }

}
