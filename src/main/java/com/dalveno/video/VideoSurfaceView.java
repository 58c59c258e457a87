/*
 * Draws I420 video frames carried in RtpPackets onto an OpenGL ES 2 surface. queueFrame passes
 * packets to a RenderThread, which keeps a small deque and loads each frame into a FrameBuffer
 * through a native crop to a fixed size. It then calls requestRender, and onDrawFrame picks the
 * normal or smoother YuvRenderer, sets crop, flip and effect progress, and uploads the planes.
 * Both sides hold the view's monitor while they touch the FrameBuffer. onResume must run to start
 * a rendering thread, and after onPause incoming packets are released unused. updateSurfaceSize
 * and setSurfaceSize fix the surface buffer size and the aspectRatio that the crop uses.
 */
package com.dalveno.video;

import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.FrameListener;
import ai.evroza.videochat.RtpPacket;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.VideoEffect;
import ai.evroza.videochat.VideoSupportUtils;
import ai.evroza.videochat.YuvRenderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.dalveno.jni.DalvenoAppNative;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Told onVideoStarted at the first loaded frame after each resume, onVideoStopped on pause,
     * and onProgress(1) when the GL programs fail to build.
     */
    private FrameListener renderStateListener;

    private boolean firstFrameRendered = false;

    /**
     * This first thread is never started; until onResume replaces it, enqueueFrame finds it not
     * running and releases every packet.
     */
    private RenderThread renderThread = new RenderThread();

    private FrameBuffer frameBuffer = new FrameBuffer();

    private YuvRenderer normalProgram;
    private YuvRenderer smootherProgram;

    private  String name;



    /**
     * Surface width divided by height as last set by a size method; onDrawFrame uses it to pick
     * the crop.
     */
    private float aspectRatio = 0;

    /**
     * Advanced once per drawn smoother frame while the animation is on; it can also be set from
     * outside.
     */
    private float smoothEffectProgress = 0f;


    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    private boolean doSmootherAnimation = false;

    public VideoSurfaceView(Context context) {
        super(context);

        init(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    @Override
    public String toString() {
        return "VideoSurfaceView@"+this.hashCode();
    }

    public void setRenderStateListener(FrameListener listener) {
        renderStateListener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // The later chooser replaces the 8/8/8/8/16 one, so the config used asks for no depth
        // buffer.
        setEGLConfigChooser(false);

        setRenderer(this);
        // Frames are drawn only after requestRender, which the render thread calls after each
        // frame it loads.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        updateSurfaceSize();
    }

    /**
     * Fits the screen's aspect ratio inside a base size of 240x320, or 480x640 when
     * hasEnoughResources is false. For a 1080x1920 screen the ratio 0.5625 is below 0.75, so the
     * height stays 320 and the width is 320*0.5625+0.5 = 180.5, truncated to 180, giving an aspect
     * ratio of 0.5625.
     */
    public void updateSurfaceSize() {
        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();

        int bestWidth, bestHeight;
        if (VideoSupportUtils.hasEnoughResources()) {
            bestWidth = 240;
            bestHeight = 320;
        } else {
            bestWidth = 240*2;
            bestHeight = 320*2;
        }

        double expectRatio = screenWidth * 1.0 / screenHeight;
        double bestRatio = bestWidth * 1.0 / bestHeight;

        try {
            if (bestRatio < expectRatio) {
                surfaceWidth = bestWidth;
                surfaceHeight = (int)(surfaceWidth / expectRatio + 0.5);
                // Odd results are bumped up by one so both dimensions stay even.
                if (surfaceHeight % 2 != 0) {
                    surfaceHeight++;
                }
            } else {
                surfaceHeight = bestHeight;
                surfaceWidth = (int)(surfaceHeight * expectRatio + 0.5);
                if (surfaceWidth % 2 != 0) {
                    surfaceWidth++;
                }
            }
        } catch (Exception e) {
            surfaceWidth = bestWidth;
            surfaceHeight = bestHeight;
        }

        getHolder().setFixedSize(surfaceWidth, surfaceHeight);

        aspectRatio = (float) (surfaceWidth * 1.0 / surfaceHeight);
    }

    public void setSmoothEffectProgress(float progress)
    {
        smoothEffectProgress = progress;
    }

    @Override
    public void onPause() {
        // The field is cleared before stopping, so queueFrame releases packets instead of handing
        // them to a stopping thread.
        RenderThread oldThread = renderThread;
        renderThread = null;
        if (oldThread != null) {
            oldThread.stopRendering();
        }

        if (renderStateListener != null) {
            renderStateListener.onVideoStopped();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Until the new thread loads a frame, onDrawFrame only clears the surface.
        firstFrameRendered = false;

        if (renderThread != null) {
            renderThread.stopRendering();
            renderThread = null;
        }

        // A fresh thread is created on each resume, named after the current name.
        renderThread = new RenderThread(this.name);
        renderThread.startRendering();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        FileLogger.info("Surface create:"+this.name);
        try {
            normalProgram = new YuvRenderer(YuvRenderer.ShaderType.TYPE_NORMAL);
            normalProgram.setupProgram();
            smootherProgram = new YuvRenderer(YuvRenderer.ShaderType.TYPE_SMOOTHER_LOWER);
            smootherProgram.setupProgram();
        } catch (Exception e) {
            FileLogger.error("create OpenGL program failed");

            if (renderStateListener != null) {
                renderStateListener.onProgress(1);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
         GLES20.glViewport(0, 0, width, height);
    }

    public void setName(String name)
    {
        this.name = name;
        if(renderThread != null)
        {
            // Renames only the current thread; threads made later in onResume take the name then.
            renderThread.setName("Renderer@"+this.name);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Until a frame has loaded, draws a transparent black screen and nothing else.
        if (!firstFrameRendered) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            return;
        }

        // The same monitor the render thread holds while loading, so a frame is never rewritten
        // during upload.
        synchronized (this) {
            if (frameBuffer.frameInfo == null) {
                return;
            }

            YuvRenderer usedProgram = null;
            if(frameBuffer.frameInfo.isSmoother())
            {
                usedProgram =smootherProgram;
            }
            else
            {
                usedProgram = normalProgram;
            }

            if (usedProgram == null) {
                return;
            }

            float cropTop;
            if (frameBuffer.frameInfo.isThin()) {
                // Thin frames lose twice the usual share at the top: 0.03 instead of 0.015.
                cropTop = 0.015f*2;
            } else {
                cropTop = 0.015f;
            }

            usedProgram.setCropTop(cropTop);

            usedProgram.setFlipV(frameBuffer.flipped);

            usedProgram.setFlipH(frameBuffer.mirrored);

            int frameWidth = frameBuffer.width;
            int frameHeight =  frameBuffer.height;

            // Crop the left or the bottom so the frame fits the surface aspect ratio
            float cropLeft = 0;
            float cropRight = 1;
            float cropBottom = 0;
            // For a 640x480 frame on a 0.5625 surface, scaledWidth is 360 and ratio is
            // (480-360)/480/2 = 0.125, which becomes cropBottom. For a 640x360 frame on a square
            // surface, ratio is (360-640)/360/2 ≈ -0.389, so cropLeft ≈ 0.259 and nothing is cut
            // at the bottom.
            float scaledWidth = frameWidth * aspectRatio;
            float ratio = (frameHeight - scaledWidth) * 1.0f / frameHeight / 2.0f;
            if (ratio < 0) {
                cropLeft = -ratio / 1.5f;
            } else {
                cropBottom = ratio;
            }

            float smoothValue = computeSmoothValue(frameBuffer.frameInfo);

            usedProgram.setAnimatedProgress(smoothValue);

            usedProgram.setCropBottom(cropBottom);

            usedProgram.setCropLeft(cropLeft);

            usedProgram.setCropRight(cropRight);

            // The planes are tightly packed byte arrays, so rows are read with 1-byte alignment
            // whatever the width.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

            usedProgram.uploadPlanes(frameBuffer.yBuffer, frameBuffer.uBuffer, frameBuffer.vBuffer, frameBuffer.width, frameBuffer.height);
            usedProgram.drawFrame(0);
        }
    }

    /**
     * Takes ownership of the packet: it is released here when there is no render thread, otherwise
     * by that thread once it loads, drops or drains it.
     */
    public void queueFrame(RtpPacket packet) {
        if (packet == null) {
            return;
        }

        if(renderThread != null) {
            renderThread.enqueueFrame(packet);
        } else {
            packet.release();
        }
    }

    /**
     * Returns the effect strength: 1 or 0 from the frame's smoother flag when animation is off.
     * With animation on, each smoother frame adds 1/15 to the stored progress, so from 0 it
     * reaches full strength after about 15 drawn frames; non-smoother frames return 0 without
     * resetting the progress.
     */
    public float computeSmoothValue(VideoEffect frameInfo)
    {
        if(doSmootherAnimation)
        {
            if(frameInfo.isSmoother())
            {
                if(smoothEffectProgress<1.0){
                    smoothEffectProgress = (float) (smoothEffectProgress + 1.0 / 15.0);
                    return smoothEffectProgress;
                }
                else
                {
                    return 1.0f;
                }
            }
            else
            {
               return 0f;
            }
        }
        else
        {
            if(frameInfo.isSmoother())
            {
                return 1.0f;
            }
            else
            {
                return 0f;
            }

        }
    }

    public void setDoSmootherAnimation(boolean doAnimate)
    {
        this.doSmootherAnimation = doAnimate;
    }

    /**
     * Holds the latest cropped frame as three plane arrays, each wrapped once in a ByteBuffer for
     * upload, plus its flip, mirror and effect flags.
     */
    static class FrameBuffer {
        int width = 0;
        int height = 0;

        byte[] yPlane;
        byte[] uPlane;
        byte[] vPlane;
        ByteBuffer yBuffer;
        ByteBuffer uBuffer;
        ByteBuffer vBuffer;

        boolean flipped;
        boolean mirrored;

        VideoEffect frameInfo = new VideoEffect();

        /**
         * True here selects the smaller 320x240 output size in load.
         */
        private boolean lowResolution = VideoSupportUtils.hasEnoughResources();

        private FrameBuffer() {}

        /**
         * Returns false without touching the planes if the array is shorter than offset plus
         * length, or if length is below the I420 size of the source. A 640x480 source needs at
         * least 640*480*3/2 = 460800 bytes.
         */
        public boolean load(byte[] videoFrame, int offset, int videoFrameLength, int videoWidth, int videoHeight,final VideoEffect frameInfo, boolean mirrored, boolean flipped) {
            if (videoFrame == null || videoFrame.length < videoFrameLength+offset) {
                return false;
            }

            if (videoFrameLength < (videoWidth*videoHeight*3/2)) {
                return false;
            }

            this.flipped = flipped;
            this.mirrored = mirrored;

            this.frameInfo.copyFrom(frameInfo);

            if (lowResolution) {
                width = 320;
                height = 240;
            } else {
                width = 640;
                height = 480;
            }
            // A 1280x720 source always becomes 640x360, keeping 16:9, whichever size was picked
            // above.
            if ((videoWidth==1280)&&(videoHeight==720)) {
                width = 640;
                height = 360;
            }

            // Arrays and their wrappers are replaced only when the output size changes; at 320x240
            // they are 76800 bytes for Y and 19200 for each of U and V.
            if (yPlane == null || yPlane.length != width * height) {
                yPlane = new byte[width * height];
                yBuffer = ByteBuffer.wrap(yPlane);
            }

            if (uPlane == null || uPlane.length != width * height / 4) {
                uPlane = new byte[width * height / 4];
                uBuffer = ByteBuffer.wrap(uPlane);
            }

            if (vPlane == null || vPlane.length != width * height / 4) {
                vPlane = new byte[width * height / 4];
                vBuffer = ByteBuffer.wrap(vPlane);
            }

            // A false from the native crop rejects the frame. On success the buffer positions are
            // then reset to 0 so the upload reads each plane from its start.
            if (!DalvenoAppNative.nativeCropI420(videoFrame, offset, videoFrameLength, yPlane, uPlane, vPlane, videoWidth, videoHeight, width, height)) {

                return false;
            }

            ((Buffer) yBuffer).position(0);
            ((Buffer) uBuffer).position(0);
            ((Buffer) vBuffer).position(0);

            return true;
        }
    }

    /**
     * Consumer thread between queueFrame and the GL thread. queueLock guards the deque and
     * running, and stopping interrupts the thread.
     */
    class RenderThread extends Thread {
        private boolean running = false;
        private CircularDeque<RtpPacket> frameQueue = null;

        private final Object queueLock = new Object();

        public RenderThread(String threadName) {
            super("Renderer@"+threadName);
        }

        public RenderThread() {
            this("NotSet");
        }

        /**
         * The deque is created before start() so that enqueueFrame and takeFrame find it; the
         * running check stops a second start.
         */
        public synchronized void startRendering() {
            if (running) {
                FileLogger.info("RenderThread is already running");
                return;
            }

            frameQueue = new CircularDeque<RtpPacket>(5);

            running = true;
            start();
        }

        public synchronized void stopRendering() {
            FileLogger.info("stop view surface view renderer:"+this.getName());
            running = false;
            // Interrupting while holding queueLock wakes a takeFrame wait, which then sets running
            // to false.
            synchronized (queueLock) {
                interrupt();
            }
        }

        @Override
        public void run() {
            try {
                renderLoop();
            } catch (Exception ex) {
                FileLogger.errorWithThrowable(this.getName()+" exception:",ex);
            } finally {
                // Whether the loop ended normally or threw, any packets still queued are released.
                if (frameQueue != null) {
                    synchronized (queueLock) {
                        running = false;
                        while (!frameQueue.isEmpty()) {
                            RtpPacket packet = frameQueue.pollFirst();
                            if (packet != null) {
                                packet.release();
                            }
                        }
                    }
                }

                running = false;
            }
        }

        private void renderLoop() {
            while (running) {
                // A null only means nothing arrived within a wait or the thread is stopping; the
                // loop then re-checks running.
                RtpPacket rtpVideoPacket = takeFrame();
                if (rtpVideoPacket == null) {
                    continue;
                }

                int queuedFrames;
                synchronized (queueLock) {
                    queuedFrames = frameQueue.size();
                }
                // The count is taken after this frame was removed, so five or more still waiting
                // means a backlog; this frame is released and the loop moves on.
                if (queuedFrames >= 5) {
                    // Rendering falls behind; drop the frame to stay real time
                    FileLogger.info("Render Queue is full. Drop video frame");
                    rtpVideoPacket.release();
                    continue;
                }

                synchronized (VideoSurfaceView.this) {
                    if (frameBuffer.load(rtpVideoPacket.data, rtpVideoPacket.offset, rtpVideoPacket.length, rtpVideoPacket.format.width, rtpVideoPacket.format.height, rtpVideoPacket.effect, rtpVideoPacket.format.horizontalMirror, rtpVideoPacket.format.verticalMirror)) {
                        if (!firstFrameRendered) {
                            firstFrameRendered = true;

                            if (renderStateListener != null) {
                                renderStateListener.onVideoStarted();
                            }
                        }

                        requestRender();
                    }
                    // Released whether or not it loaded, since load has already copied the pixels
                    // out.
                    rtpVideoPacket.release();
                }
            }
        }

        public void enqueueFrame(RtpPacket packet) {
            if (packet == null) {
                return;
            }

            synchronized (queueLock) {
                if (!running) {
                    packet.release();
                    return;
                }

                // Once the deque holds more than five packets, the oldest is released before the
                // new one is added.
                if (frameQueue.size()>5) {
                    RtpPacket oldFrame = frameQueue.pollFirst();
                    if (oldFrame != null) {
                        oldFrame.release();
                    }
                }

                frameQueue.addLast(packet);

                // Wakes a takeFrame that is waiting on an empty deque.
                queueLock.notify();
            }

            return;
        }

        /**
         * Waits in slices of up to 50 ms while running and empty. An interrupt stops the thread,
         * and null is returned whenever the deque is still empty.
         */
        private RtpPacket takeFrame() {
            synchronized (queueLock) {
                while (running) {
                    if (frameQueue.isEmpty()) {
                        try {
                            queueLock.wait(50);
                        } catch (InterruptedException e) {
                            running = false;
                            break;
                        }
                    } else {
                        break;
                    }
                }

                if (frameQueue.isEmpty()) {
                    return null;
                } else {
                    return frameQueue.pollFirst();
                }
            }
        }
    }

    /**
     * Like updateSurfaceSize but from a given size: the base is 720x960, or the given width by 4/3
     * of it when either side is smaller. For 1080x1920 the ratio 0.5625 is below 0.75, so the
     * height stays 960 and the width becomes 540. For 600x800 the base is 600x800 and the result
     * 600x800.
     */
    public void setSurfaceSize(float mWidth, float mHeight) {

        int bestWidth = 720;
        int bestHeight = 960;

        if (720 > mWidth || 960 > mHeight) {
            bestWidth = (int) mWidth;
            bestHeight = (int) (mWidth * 4.0f / 3.0f);
        }

        double expectRatio = mWidth * 1.0 / mHeight;
        double bestRatio = bestWidth * 1.0 / bestHeight;

        try {
            if (bestRatio < expectRatio) {
                int expectWidth = bestWidth;
                int expectHeight = (int) (expectWidth / expectRatio + 0.5);
                if (expectHeight % 2 != 0) {
                    expectHeight++;
                }
                bestHeight = expectHeight;
            } else {
                int expectHeight = bestHeight;
                int expectWidth = (int) (expectHeight * expectRatio + 0.5);
                if (expectWidth % 2 != 0) {
                    expectWidth++;
                }
                bestWidth = expectWidth;
            }
        } catch (Exception e) {
        }

        getHolder().setFixedSize(bestWidth, bestHeight);
        aspectRatio = (float) (bestWidth * 1.0 / bestHeight);
    }

}
