/*
 * Turns one peer's queued video packets into on-screen drawing, using a worker thread that crops
 * each packet into the shared I420 frame and a draw method that a GL caller invokes. Producers
 * call queueFrame, the thread started by startRendering or setSession takes packets in order, and
 * draw either uploads the latest frame or shows a placeholder texture for the current render
 * state. The shared frame is guarded by frameLock and the packet queue by queueLock. setState
 * drives the state machine, and stopRendering ends the thread and releases every packet still
 * held.
 */
package ai.evroza.videochat;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Handler;
import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.video.newrender.VideoSurfaceView;

/**
 * 视频渲染器
 */
public class VideoRenderer {

    /**
     * Held both while the render thread crops a packet into frame and while draw uploads its
     * planes, so an upload never sees a half-written frame.
     */
    private final Object frameLock = new Object();
    // 是否渐显进入
    private boolean fadingIn = false;
    /**
     * peerName may be filled in later by a background lookup; until then, name drawing falls back
     * to fallbackName.
     */
    private String peerId, peerName;
    // 当前用于渲染的yuv数据
    private volatile I420Cropper frame = null;
    // 文字和图标内容的图片素材
    private VideoOverlayRenderer textureBank = null;
    /**
     * Cache of twenty text textures, one per alpha step used by drawOverlay; an entry of zero
     * means not built yet.
     */
    private int[] textureIds = null;
    // 全屏模式下是否绘制名字和标签
    private boolean showLabel = false, wideLayout = false;
    private float fadeProgress = 0.0f;
    // 渲染状态
    private volatile RenderState renderState = RenderState.STATE_CAMERA_OFF;
    private String fallbackName;
    private float textSizePx, topPadding, scaleFactor, screenRatio;

    /**
     * Bounded by queueFrame, which drops the oldest packet once more than ten are waiting.
     */
    private CircularDeque<RtpPacket> frameQueue = null;
    private final Object queueLock = new Object();
    private Thread renderThread = null;
    /**
     * Set only once the render thread has started; until then draw does nothing.
     */
    private boolean started = false;
    // 渲染中且会话仍在运行时由frameWatchdog置位
    private volatile boolean frameReady = false;
    CallManager stats;

    /**
     * Takes the values 1 or 2, which choose between resetting the matrix and fit-center layout,
     * and between the two sets of placeholder textures.
     */
    private int renderMode = 1;
    private YuvRenderer smoothProgram, normalProgram;
    private FrameListener sessionHolder;
    private VideoSession session;
    private Handler handler = new Handler();
    private boolean highlighted = false;
    private int currentTexture;
    private int frameIndex;
    /**
     * Zero means no packet has arrived yet, so the first packet only records its time.
     */
    private long lastFrameTime = 0;

    private final Object threadLock = new Object();
    private boolean running = false;

    public VideoRenderer(String id) {
        initialize(id);
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * Peer name resolution runs on another thread because it goes through the contact manager;
     * setSelectedPeer repeats the same lookup if it is still empty.
     */
    private void initialize(final String id) {
        this.peerId = id;
        this.frame = new I420Cropper();
        this.fallbackName = PhoneNumberHelper.hidToInternationalNumber(peerId);
        this.textSizePx = DalvenoApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.mo);
        this.topPadding = ScreenUtils.dpToPx(4);
        this.scaleFactor = ScreenUtils.getScreenWidth();
        this.screenRatio = ScreenUtils.getScreenHeight();
        this.textureIds = new int[20];
        this.frameQueue = new CircularDeque<RtpPacket>(10);
        this.textureBank = VideoOverlayRenderer.getInstance();
        this.wideLayout = PhoneNumberHelper.isNumber802Or803(peerId);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(peerName)) {
                    ContactEntry entry = UserDataManager.getContactManager().getContact(peerId);
                    if (entry != null) {
                        peerName = entry.getMaskedDisplayName();
                    }
                }
            }
        });
    }

    public RenderState getState() {
        return renderState;
    }

    public void setFadeProgress(float p) {
        fadeProgress = p;
    }

    /**
     * Worked example of the bottom and left crop: for a 640x480 frame and ratio 0.5, 480 - 320 =
     * 160, and 160 / 480 / 2 gives a bottom crop of about 0.167. For ratio 1.0 the result is
     * -0.167, so it becomes a left crop of 0.167 / 1.5, about 0.111, and the bottom crop is set to
     * 0. Does nothing until a packet has been cropped and cropRect is set.
     */
    public void applyFrameParams(float ratio, YuvRenderer program) {
        if (frame.cropRect == null) {
            return;
        }

        // The same shift formula appears in setupProgram, so frames and placeholders line up in
        // mode 2.
        float expectWidth = scaleFactor * (1.0f / VideoSurfaceView.aspectRatio) * (4.0f / 3.0f) / screenRatio;
        if (renderMode == 2) {
            program.setCropShift((1.0f / VideoSurfaceView.aspectRatio - expectWidth) * 2.0f);
        } else {
            program.setCropShift(0.0f);
        }

        // crop top
        if (frame.cropRect.isThin()) {
            program.setCropTop(0.03f);
        } else {
            program.setCropTop(0.015f);
        }

        program.setFlipV(frame.flipped);
        program.setFlipH(frame.mirrored);

        // use ratio to crop bottom, or left when the frame is too high
        int w = frame.width;
        float h = frame.height;
        float calculatedRatio = h - ratio * w;
        float bottomRatio = calculatedRatio * 1.0f / h / 2.0f;
        float leftRatio = 0;
        if (bottomRatio < 0) {
            leftRatio = -bottomRatio / 1.5f;
            bottomRatio = 0;
        }

        program.setAnimatedProgress(computeAlpha(frame.cropRect));
        program.setCropBottom(bottomRatio);
        program.setCropLeft(leftRatio);
        program.setCropRight(1.0f);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    /**
     * Has a side effect while fading in: each call for a smoother effect raises fadeProgress by
     * 1/15. From 0 it takes about fifteen draws to reach 1, after which the value stays at 1.
     * Effects that are not smoother always get 0.
     */
    public float computeAlpha(VideoEffect effect) {
        if (fadingIn) {
            if (effect.isSmoother()) {
                if (fadeProgress < 1.0) {
                    fadeProgress = (float) (fadeProgress + 1.0 / 15.0);
                    return fadeProgress;
                }
                return 1.0f;
            } else {
                return 0.0f;
            }
        } else {
            return effect.isSmoother() ? 1.0f : 0.0f;
        }
    }

    /**
     * running is set before the thread starts so its loop does not exit at once; a second call
     * while running only logs.
     */
    public void startRendering() {
        synchronized (threadLock) {
            if (running) {
                FileLogger.info("RenderThread is already running");
                return;
            }

            renderThread = new Thread(renderLoop, peerId);
            running = true;
            renderThread.start();
            started = true;
        }
    }

    /**
     * Interrupting the thread wakes it from queueLock.wait in takeNextFrame. release runs outside
     * threadLock and clears the programs, the name cache and the session holder.
     */
    public void stopRendering() {
        synchronized (threadLock) {
            if (renderThread == null) {
                return;
            }

            running = false;

            clearFrames();
            renderThread.interrupt();
            renderThread = null;
        }
        release();
    }

    /**
     * Waits at most once, so a wake-up with nothing queued, or an interrupt, returns null;
     * renderFrames then loops and checks running again.
     */
    private RtpPacket takeNextFrame() {
        synchronized (queueLock) {
            if (running && frameQueue.isEmpty()) {
                try {
                    queueLock.wait();
                } catch (InterruptedException ie) {
                    running = false;
                }
            }
            return frameQueue.isEmpty() ? null : frameQueue.pollFirst();
        }
    }

    /**
     * Each packet is cropped into the shared frame and then released, whether or not cropping
     * succeeded.
     */
    private void renderFrames() {
        while (running) {
            RtpPacket packet = takeNextFrame();
            if (packet == null) {
                continue;
            }

            if (stats == null) {
                stats = UserDataManager.getCallRuntimeManager();
            }

            // Gaps of a second or more between consecutive packets are reported as jitter. For
            // example, packets at 5000 ms and 6200 ms report 1200.
            if (lastFrameTime == 0) lastFrameTime = System.currentTimeMillis();
            else {
                long now = System.currentTimeMillis();
                long interval = now - lastFrameTime;
                if (interval >= 1000L && stats != null) {
                    stats.addJitter(interval);
                }
                lastFrameTime = now;
            }

            boolean success;
            synchronized (frameLock) {
                success = frame.crop(packet.data, packet.length, packet.offset,
                        packet.format.width, packet.format.height, packet.effect, packet.format.horizontalMirror, packet.format.verticalMirror);
            }
            // The first good frame after loading or error switches to rendering. It counts as the
            // first frame only when not fading in.
            if (success && (renderState == RenderState.STATE_LOADING || renderState == RenderState.STATE_ERROR)) {
                setState(RenderState.STATE_RENDERING);
                if (!isFadingIn() && stats != null) {
                    stats.recordFirstFrame();
                }
            }
            packet.release();
        }
    }

    /**
     * Once the thread has stopped, packets are released at once instead of queued, so none are
     * held without a consumer. notify wakes the single waiting render thread.
     */
    public void queueFrame(RtpPacket packet) {
        if (packet == null) return;
        synchronized (queueLock) {
            if (!running) {
                packet.release();
                return;
            }

            if (frameQueue.size() > 10) {
                RtpPacket frame = frameQueue.pollFirst();
                if (frame != null) {
                    frame.release();
                }
            }

            frameQueue.addLast(packet);
            queueLock.notify();
        }
    }

    /**
     * Releases each queued packet before emptying the queue. Called on every state change and on
     * session refresh, so frames from an earlier state are never drawn.
     */
    public void clearFrames() {
        synchronized (queueLock) {
            if (frameQueue != null) {
                synchronized (frameQueue) {
                    while (!frameQueue.isEmpty()) {
                        RtpPacket frame = frameQueue.pollFirst();
                        if (frame != null) {
                            frame.release();
                        }
                    }
                    frameQueue.clear();
                }
            }
        }
    }

    public boolean isFadingIn() {
        return fadingIn;
    }

    /**
     * Changing the mode while a session is attached clears that session's pending key-frame flag.
     */
    public void setRenderMode(int mode) {
        if (this.renderMode != mode && session != null) {
            session.setKeyFramePending(false);
        }

        this.renderMode = mode;
    }

    public synchronized int getRenderMode() {
        return this.renderMode;
    }

    /**
     * A null session is ignored, leaving the previous session and state. Otherwise the queue is
     * cleared, the thread is started if needed, and the state is derived from the session: a
     * nonzero error type wins over the camera flag.
     */
    public void setSession(VideoSession session, boolean fadingIn) {
        FileLogger.info("refresh session, hid:" + PhoneNumberHelper.hidToInternationalNumber(this.peerId));
        if (session == null) {
            return;
        }

        this.fadingIn = fadingIn;
        this.session = session;
        this.sessionHolder = session;
        clearFrames();

        if (!running) {
            startRendering();
        }

        // always update cam state
        if (session.getErrorType() != 0) {
            // error, show reason
            setState(RenderState.STATE_ERROR);
        } else if (session.isCameraOn()) {
            // camera on, wait for frames
            setState(RenderState.STATE_LOADING);
        } else {
            // camera off
            setState(RenderState.STATE_CAMERA_OFF);
        }
    }

    /**
     * Repeating the current state returns early without clearing frames. Entering loading restarts
     * the placeholder animation at index 0 and arms a ten second timeout; any change cancels a
     * pending timeout first.
     */
    public void setState(RenderState state) {
        if (this.renderState == state) {
            return;
        }

        clearFrames();

        this.renderState = state;
        this.handler.removeCallbacks(loadingTimeout);
        this.handler.removeCallbacks(frameWatchdog);

        // -- schedule the loading timeout
        if (RenderState.STATE_CAMERA_OFF == this.renderState) {
            // camera off, do nothing
        } else if (RenderState.STATE_LOADING == this.renderState) {
            frameIndex = 0;
            handler.postDelayed(loadingTimeout, 10000L);
        } else if (RenderState.STATE_RENDERING == this.renderState || RenderState.STATE_ERROR == this.renderState) {
            // nothing to schedule
        } else if (RenderState.STATE_BLANK == this.renderState) {
            // set blank view
        }
    }

    public void setLayout(boolean wideLayout, boolean showLabel) {
        this.wideLayout = wideLayout;
        this.showLabel = showLabel;
    }

    /**
     * When this renderer's highlighted status flips, the cached name textures are discarded
     * because they were drawn with the old highlight flag.
     */
    public void setSelectedPeer(String peer) {
        if (peer == null) {
            return;
        }

        if (TextUtils.isEmpty(peerName)) {
            ContactEntry contact = UserDataManager.getContactManager().getContact(peerId);
            if (contact != null) {
                peerName = contact.getMaskedDisplayName();
            }
        }

        if (highlighted != peer.equals(peerId)) {
            resetHistory();
        }

        highlighted = peer.equals(peerId);
    }

    /**
     * Writes the field directly rather than through setState, so no frames are cleared and nothing
     * is rescheduled.
     */
    private Runnable loadingTimeout = new Runnable() {
        @Override
        public void run() {
            if (renderState == RenderState.STATE_LOADING || renderMode == 1) {
                renderState = RenderState.STATE_ERROR;
            }
        }
    };

    // -- Watchdog used to check the health of the frame rendering
    private Runnable frameWatchdog = new Runnable() {
        @Override
        public void run() {
            if (session == null) {
                return;
            }

            if (renderState == RenderState.STATE_RENDERING && session.isRunning()) {
                frameReady = true;
            }
        }
    };

    /**
     * Zeroing the ids makes drawOverlay rebuild each name texture on next use.
     */
    public void resetHistory() {
        for (int i = 0; i < 20; i++) {
            textureIds[i] = 0;
        }
    }

    private void release() {
        running = false;
        started = false;
        smoothProgram = null;
        normalProgram = null;
        resetHistory();
        if (sessionHolder != null) {
            sessionHolder.onVideoStopped();
            sessionHolder = null;
        }

        handler.removeCallbacks(loadingTimeout);
    }

    /**
     * The finally block drains the queue and clears running under queueLock, so later queueFrame
     * calls release their packets instead of queueing them.
     */
    private Runnable renderLoop = new Runnable() {
        @Override
        public void run() {
            try {
                renderFrames();
            } catch (Exception e) {
                FileLogger.errorWithThrowable(getPeerId() + " exception:", e);
            } finally {
                synchronized (queueLock) {
                    while (frameQueue != null && !frameQueue.isEmpty()) {
                        RtpPacket frame = frameQueue.pollFirst();
                        if (frame != null) {
                            frame.release();
                        }
                    }
                    running = false;
                }
            }
        }
    };

    /**
     * Both programs are created lazily on first use, and null is returned if creating either one
     * throws a RuntimeException. The choice between them follows the current frame's effect.
     */
    public YuvRenderer getProgram() {
        try {
            if (normalProgram == null) {
                normalProgram = new YuvRenderer(YuvRenderer.ShaderType.TYPE_NORMAL);
                normalProgram.setupProgram();
            }
            if (smoothProgram == null) {
                smoothProgram = new YuvRenderer(YuvRenderer.ShaderType.TYPE_SMOOTHER_LOWER);
                smoothProgram.setupProgram();
            }
        } catch (RuntimeException e) {
            FileLogger.error("create program error");
            return null;
        }

        return frame.cropRect.isSmoother() ? smoothProgram : normalProgram;
    }

    /**
     * Used for placeholder textures; mode 2 applies the same horizontal shift that
     * applyFrameParams uses for video.
     */
    private void setupProgram(YuvRenderer program, RectF parentFrame, float surfaceWidth, float surfaceHeight) {
        if (renderMode == 1) {
            program.resetMatrix();
            program.setCropShift(0.0f);
        } else if (renderMode == 2) {
            program.fitCenter(parentFrame, surfaceWidth, surfaceHeight);

            float expectWidth = scaleFactor * (1.0f / VideoSurfaceView.aspectRatio) * (4.0f / 3.0f) / screenRatio;
            program.setCropShift((1.0f / VideoSurfaceView.aspectRatio - expectWidth) * 2.0f);
        }
    }

    public enum RenderState {
        STATE_CAMERA_OFF,                                     // -- camera is off
        STATE_RENDERING,                                      // -- video frames are rendering
        STATE_LOADING,                                        // -- camera is on, waiting for frames
        STATE_ERROR,                                          // -- error, or camera loading timeout
        STATE_BLANK,                                          // -- empty
        STATE_WAITING_PEER                                    // -- waiting for the peer
    }

    /**
     * 根据当前状态, 将对应的渲染结果绘制到view上
     */
    public void draw(YuvRenderer program, float heightRatio, RectF parentFrame, float surfaceWidth, float surfaceHeight) {
        if (!started) {
            return;
        }

        if (RenderState.STATE_CAMERA_OFF == renderState) {
            setupProgram(program, parentFrame, surfaceWidth, surfaceHeight);
            bindCameraOffTexture(textureBank);
            program.drawFrame(currentTexture);
        } else if (RenderState.STATE_LOADING == renderState) {
            setupProgram(program, parentFrame, surfaceWidth, surfaceHeight);
            bindLoadingTexture(textureBank);
            program.drawFrame(currentTexture);
        } else if (RenderState.STATE_RENDERING == renderState) {
            YuvRenderer selected = getProgram();
            if (selected == null) {
                return;
            }

            if (renderMode == 1) {
                selected.resetMatrix();
            } else if (renderMode == 2) {
                selected.fitCenter(parentFrame, surfaceWidth, surfaceHeight);
            }

            applyFrameParams(heightRatio, selected);
            synchronized (frameLock) {
                selected.uploadPlanes(frame.yBuffer, frame.uBuffer, frame.vBuffer, frame.width, frame.height);
            }
            // The video path draws texture 0, so currentTexture is reset to keep it from pointing
            // at a stale placeholder.
            resetTexture();
            selected.drawFrame(0);
        } else if (RenderState.STATE_ERROR == renderState) {
            setupProgram(program, parentFrame, surfaceWidth, surfaceHeight);
            bindErrorTexture(textureBank);
            program.drawFrame(currentTexture);
        } else if (RenderState.STATE_BLANK == renderState) {
            setupProgram(program, parentFrame, surfaceWidth, surfaceHeight);
            bindBlankTexture(textureBank);
            program.drawFrame(currentTexture);
        } else if (RenderState.STATE_WAITING_PEER == renderState) {
            setupProgram(program, parentFrame, surfaceWidth, surfaceHeight);
            bindWaitingTexture(textureBank);
            program.drawFrame(currentTexture);
        }

        if (renderMode == 2 && wideLayout) {
            drawOverlay(program, parentFrame, surfaceWidth, surfaceHeight);
        }
    }

    /**
     * The name texture's alpha depends on how far the tile's top is below the surface height. For
     * example, with surface height 1000, top 990, padding 8 and text size 40, (1000 - 990 - 8) /
     * 40 * 20 gives step 1 and alpha 0.05. Results are clamped to steps 0 to 19, each cached in
     * textureIds.
     */
    private void drawOverlay(YuvRenderer program, RectF parentFrame, float surfaceWidth, float surfaceHeight) {
        program.alignBottom(parentFrame, surfaceWidth, surfaceHeight);
        program.setCropShift(0.0f);

        // one cached name texture per alpha step
        int offset = (int) ((surfaceHeight - parentFrame.top - topPadding) / textSizePx * 20.0f);
        if (offset < 0) {
            offset = 0;
        }
        if (offset >= 20) {
            offset = 19;
        }
        if (textureIds[offset] == 0) {
            float alpha = offset * 1.0f / 20.0f;
            String name = TextUtils.isEmpty(peerName) ? fallbackName : peerName;
            textureIds[offset] = TextRenderer.createTextTexture(textureBank.drawAlphaText(name, alpha, highlighted, session.isSelfSession()));
        }
        program.drawFrame(textureIds[offset]);

        // The label and highlight badges are both aligned to the top and drawn after the name.
        if (showLabel) {
            program.alignTop(parentFrame, surfaceWidth, surfaceHeight);
            program.drawFrame(textureBank.getTextureId(7));
        }

        if (this.highlighted) {
            program.alignTop(parentFrame, surfaceWidth, surfaceHeight);
            program.drawFrame(textureBank.getTextureId(10));
        }
    }

    /**
     * In mode 1 the camera-off image differs depending on whether the renderer is fading in; mode
     * 2 uses one image.
     */
    private void bindCameraOffTexture(VideoOverlayRenderer textureBank) {
        if (renderMode == 1) {
            if (fadingIn) {
                currentTexture = textureBank.getTextureId(1);
            } else {
                currentTexture = textureBank.getTextureId(0);
            }
        } else if (renderMode == 2) {
            currentTexture = textureBank.getTextureId(2);
        }
    }

    /**
     * The frame index advances once per draw and cycles through 32 animation frames; setState
     * resets it on entering loading.
     */
    private void bindLoadingTexture(VideoOverlayRenderer textureBank) {
        if (renderMode == 1) {
            currentTexture = textureBank.getIconTextureId(frameIndex++ % 32);
        } else if (renderMode == 2) {
            currentTexture = textureBank.getSpinnerTextureId(frameIndex++ % 32);
        }
    }

    private void bindWaitingTexture(VideoOverlayRenderer textureBank) {
        if (renderMode == 1) {
            currentTexture = textureBank.getTextureId(11);
        } else if (renderMode == 2) {
            currentTexture = textureBank.getTextureId(2);
        }
    }

    private void resetTexture() {
        currentTexture = 0;
    }

    private void bindBlankTexture(VideoOverlayRenderer textureBank) {
        if (renderMode == 1) {
            currentTexture = textureBank.getTextureId(9);
        } else {
            currentTexture = textureBank.getTextureId(8);
        }
    }

    /**
     * In mode 1 each error type maps to its own image, with types 4 and 5 sharing one. With no
     * session, the previous texture is kept. Mode 2 shows the spinner animation instead.
     */
    private void bindErrorTexture(VideoOverlayRenderer textureBank) {
        if (renderMode == 1) {
            if (session == null) {
                return;
            }
            int errorType = session.getErrorType();
            if (errorType == 2) {
                currentTexture = textureBank.getTextureId(3);
            } else if (errorType == 3) {
                currentTexture = textureBank.getTextureId(4);
            } else if (errorType == 4) {
                currentTexture = textureBank.getTextureId(5);
            } else if (errorType == 5) {
                currentTexture = textureBank.getTextureId(5);
            } else {
                currentTexture = textureBank.getTextureId(6);
            }
        } else if (renderMode == 2) {
            currentTexture = textureBank.getSpinnerTextureId(frameIndex++ % 32);
        }
    }
}
