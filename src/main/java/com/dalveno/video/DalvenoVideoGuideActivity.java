/*
 * Runs a camera preview page. onCreate registers the activity as the single live instance through
 * a static weak reference and binds its views. onStart attaches frameListener to the shared
 * CameraCapture and starts capture, and each frame has its mirror flags adjusted for the device
 * rotation before it is queued on the VideoSurfaceView. Camera callbacks post their UI changes to
 * the main thread and skip them once the activity is finishing. The retouch switch is loaded from
 * and saved to the user settings on worker threads, and onStop and onDestroy stop the camera off
 * the main thread.
 */
package com.dalveno.video;

import ai.evroza.videochat.AppSettings;
import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.CameraCapture;
import ai.evroza.videochat.DeviceOrientationManager;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.FrameListener;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.RtpPacket;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.call.paint.BottomBarAnimator;

import java.lang.ref.WeakReference;

public class DalvenoVideoGuideActivity extends BaseCallActivity
        implements DeviceOrientationManager.Listener, FrameListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Taken from CameraCapture.getInstance() in onStart. The background shutdown threads read it,
     * and the one started by onDestroy sets it back to null.
     */
    private CameraCapture previewController;

    private VideoSurfaceView videoSurface;

    private View loadingView;

    private ImageView closeButton;

    private View confirmButton;

    private BottomBarAnimator bottomBar;

    private TextView hintText;

    private SwitchCompat effectSwitch;

    private ViewGroup overlayContainer;

    /**
     * Image swept across the screen when the effect is switched on, and hidden when the sweep ends
     * or the effect is switched off.
     */
    private ImageView effectImage = null;

    /**
     * Built on the first enable and reused afterwards, so its end listener is attached only once.
     */
    private Animation slideAnimation = null;

    private boolean hasPendingState = false;

    private View toggleButton;

    /**
     * Holds mirrorX from onPreviewStarted or isMainFacing from onPreviewSwitched; toggleButton
     * passes its negation to switchCamera.
     */
    private boolean isStreaming = true;

    /**
     * Three states: null until the camera reports, true once the preview starts, false after a
     * camera error. resetStatusBar and onVideoStarted treat null the same as false.
     */
    private Boolean renderReady = null;

    private Boolean lastCheckedState = null;

    /**
     * Set to effectEnabled by initCallTip. While it is true, the next setEffectEnabled call clears
     * it and skips the animation branch, but effectEnabled and the stored setting are still
     * updated.
     */
    private boolean suppressSwitchEvent = false;

    /**
     * Makes the delayed main-thread check in onFrame run once per page start. onCreate sets it to
     * true and onStop sets it to false.
     */
    private boolean firstFrame = true;

    /**
     * Read on every frame to drive the smoother, so a change takes effect from the next frame
     * without restarting capture.
     */
    private boolean effectEnabled = false;

    /**
     * Last rotation reported by DeviceOrientationManager, in degrees; only 90 and 270 change the
     * frame flags.
     */
    private int rotation = 0;

    private CameraCapture.CaptureListener frameListener = new CameraCapture.CaptureListener() {

        @Override
        public void onFrame(RtpPacket frame) {
            // Null frames are ignored, so nothing is queued or released for them.
            if (frame == null) {
                return;
            }
            adjustFrameOrientation(frame);
            frame.effect.setSmoother(effectEnabled);

            // Each non-null frame either goes to queueFrame or is released in the else branch.
            if (videoSurface != null) {
                videoSurface.queueFrame(frame);
                if (firstFrame)
                {
                    // Posted once per start, 300 ms after the first frame, because firstFrame is
                    // cleared straight after posting.
                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            if (renderReady != null)
                            {
                                renderReady.booleanValue();
                            }
                        }
                    }, 300);
                    firstFrame = false;
                }
            } else {
                // No surface to draw on, release the frame
                frame.release();
            }
        }

        @Override
        public void onCameraError(int error) {
            // Set before posting so that resetStatusBar and onVideoStarted see the error even
            // before the UI runnable runs.
            renderReady = false;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    // Clears the overlay so no tip stays over the hidden preview.
                    onTipBarClicked();

                    if (videoSurface != null)
                    {
                        videoSurface.setVisibility(View.INVISIBLE);
                    }
                    if (loadingView != null)
                    {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    // Disables the hint and the switch until onPreviewStarted enables them again.
                    setViewEnabled(hintText, false);
                    setViewEnabled(effectSwitch, false);
                }
            });
        }

        // Accepts null views and calls setEnabled only when the state actually changes.
        private void setViewEnabled(View view, boolean enabled)
        {
            if (view != null)
            {
                if (view.isEnabled() != enabled)
                {
                    view.setEnabled(enabled);
                }
            }
        }

        @Override
        public void onPreviewStarted(final boolean mirrorX, final int width, final int height, final int streams) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        // renderReady is set before the loadingView check, so the state is
                        // recorded even if the views were never bound.
                        isStreaming = mirrorX;
                        renderReady = true;

                        if (loadingView == null)
                        {
                            return;
                        }

                        loadingView.setVisibility(View.GONE);
                        // The toggle button is shown only when mirrorX is false; otherwise it
                        // keeps the visibility it already had.
                        if (!mirrorX) {
                            toggleButton.setVisibility(View.VISIBLE);
                        }

                        hintText.setEnabled(true);
                        effectSwitch.setEnabled(true);
                    }
                });
        }

        @Override
        public void onPreviewSwitched(boolean mirrorX, boolean isMainFacing, int width, int height) {
            isStreaming = isMainFacing;
        }

        @Override
        public void onCameraClosed() {}
    };

    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (isFinishing()) {
                return;
            }
            // Only a change in bottom triggers a resize. For example, left 0, right 1080, top 0
            // and bottom 1920 give a surface of 1080x1920; a change in width alone is ignored.
            if (bottom != oldBottom) {
                if (videoSurface != null) {
                    videoSurface.setSurfaceSize(right - left, bottom - top);
                }
            }
        }
    };

    /**
     * Weak, so the static field does not keep a finished activity alive. Cleared by
     * applyDefaultStatusBar.
     */
    static WeakReference<DalvenoVideoGuideActivity> instance;

    public DalvenoVideoGuideActivity() {
        super("page_video_guide");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The previous instance is looked up before this one registers, so the check can only find
        // an earlier activity.
        DalvenoVideoGuideActivity instance = makeWindowTransparent();
        // An earlier live instance is finished, and this one registers itself and sets up its
        // views in its place.
        if (instance != null && instance != DalvenoVideoGuideActivity.this) {
            instance.finish();
        }
        // Registration happens after the old instance is finished, so the static field points at
        // this activity from here on.
        DalvenoVideoGuideActivity.instance = new WeakReference<>(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ak);

        setStatusBarColorRes(R.color.gx);

        loadingView = findViewById(R.id.aue);

        closeButton = findViewById(R.id.aub);
        closeButton.setOnClickListener(this);

        bottomBar = findViewById(R.id.ds);
        bottomBar.findViewById(R.id.cr).setVisibility(View.GONE);
        hintText = bottomBar.findViewById(R.id.kk);
        effectSwitch = bottomBar.findViewById(R.id.ns);

        overlayContainer = findViewById(R.id.auf);
        effectImage = findViewById(R.id.agt);

        bottomBar.setDisplayedChild(1);
        toggleButton = findViewById(R.id.aud);
        toggleButton.setOnClickListener(this);

        videoSurface = findViewById(R.id.ae2);
        videoSurface.setRenderStateListener(DalvenoVideoGuideActivity.this);

        // Attached to the decor view, so any change to the window's bottom edge resizes the video
        // surface.
        getWindow().getDecorView().addOnLayoutChangeListener(layoutListener);

        initCallTip();
        firstFrame = true;
    }

    /**
     * Reads the retouch setting on a worker thread, treating missing settings as off, then applies
     * it on the main thread. The change listener is attached only after setChecked, so restoring
     * the value does not call setEffectEnabled.
     */
    private void initCallTip()
    {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings contactStore = UserDataManager.getUserSettings();
                effectEnabled = contactStore != null ? contactStore.isOpenRetouchEffect() : false;

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        suppressSwitchEvent = effectEnabled;
                        effectSwitch.setChecked(effectEnabled);
                        if (effectEnabled)
                        {
                            // A restored setting shows the full effect at once, with no sweep
                            // animation.
                            videoSurface.setSmoothEffectProgress(1.0f);
                        }
                        effectSwitch.setOnCheckedChangeListener(DalvenoVideoGuideActivity.this);
                    }
                });
            }
        });

    }

    /**
     * Registers for rotation and starts capture each time the page becomes visible; onStop undoes
     * both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DeviceOrientationManager.addListener(this);
        previewController = CameraCapture.getInstance();
        previewController.startCaptureThread();
        previewController.setListener(frameListener);
        previewController.startCapture(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoSurface != null)
        {
            videoSurface.onResume();
        }
    }

    /**
     * Clears the overlay first so that repeated calls replace the inflated view instead of
     * stacking copies.
     */
    private void createTipClickListener()
    {
        if (overlayContainer != null)
        {
            overlayContainer.removeAllViews();
            View tipIsRenderedView = getLayoutInflater().inflate(R.layout.kg, overlayContainer, false);
            overlayContainer.addView(tipIsRenderedView);
        }
    }

    private void onTipBarClicked()
    {
        if (overlayContainer != null)
        {
            overlayContainer.removeAllViews();
        }
    }

    @Override
    protected void onStop() {
        FileLogger.info("onStop");
        if (videoSurface != null) {
            videoSurface.onPause();
        }
        // Camera shutdown runs on a new thread so the main thread is not blocked. removeListener
        // detaches only this page's listener.
        if (previewController != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraCapture _cameraCapture = previewController;
                    if (_cameraCapture != null) {
                        _cameraCapture.removeListener(frameListener);
                        _cameraCapture.stopCapture();
                        _cameraCapture.stopIfOpen();
                    }
                }
            }).start();
            firstFrame = false;
        }
        super.onStop();
        DeviceOrientationManager.removeListener(this);

    }

    /**
     * Returns the registered live instance, or null when none is registered or it has been garbage
     * collected.
     */
    public static DalvenoVideoGuideActivity makeWindowTransparent()
    {
        return instance != null ? instance.get() : null;
    }

    public static void applyDefaultStatusBar()
    {
        FileLogger.info("now clear last instance");
        instance = null;
    }

    /**
     * Called from outside this class. It hides the loading view and inflates the overlay only when
     * the preview has started; otherwise it shows loading and clears the overlay.
     */
    public void resetStatusBar()
    {
        if (renderReady != null && renderReady) {
            loadingView.setVisibility(View.GONE);
            createTipClickListener();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            onTipBarClicked();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static field only if it still points here. For example, if A is followed by
        // B, B's onCreate finishes A, and A's onDestroy then sees B registered and leaves the
        // field alone.
        if (this == makeWindowTransparent()) {
            applyDefaultStatusBar();
        }
        super.onDestroy();
        onTipBarClicked();

        if (videoSurface != null) {
            videoSurface.onPause();
        }
        if (videoSurface != null) {
            // Besides stopping the camera, this thread sets previewController, videoSurface and
            // frameListener to null. It uses setListener(null) rather than removeListener, so the
            // capture listener is reset outright.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraCapture _cameraCapture = previewController;
                    if (_cameraCapture != null) {
                        _cameraCapture.setListener(null);
                        _cameraCapture.stopCapture();
                        _cameraCapture.stopIfOpen();
                        previewController = null;
                    }
                    videoSurface = null;
                    frameListener = null;
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the page-down exit transition applies to this finish.
        PageAnimation.pageFinishDown(DalvenoVideoGuideActivity.this);
    }

    @Override
    public void onClick(View view) {
         if (view == closeButton)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (view == confirmButton)
         {
             setResult(RESULT_OK);
             finish();
         }
        else if (view == toggleButton)
        {
            // Asks for the opposite of the stored value; for example, isStreaming true passes
            // false.
            previewController.switchCamera(!isStreaming);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton == effectSwitch)
        {
            setEffectEnabled(b);
        }
    }

    /**
     * Turning the effect on resets the surface progress to 0 and plays a sweep of effectImage.
     * Turning it off cancels the sweep and hides the image. In both cases the new value is stored
     * in memory and then persisted off the main thread.
     */
    private void setEffectEnabled(final boolean enable) {
        if (suppressSwitchEvent) {
            suppressSwitchEvent = false;
        } else if (enable) {
            effectImage.setVisibility(View.VISIBLE);
            videoSurface.setSmoothEffectProgress(0.0f);

            if (slideAnimation == null) {
                // Slides from x 0 to the full screen width over 1400 ms, then the end listener
                // hides the image.
                slideAnimation = new TranslateAnimation(0, ScreenUtils.getScreenWidth(), 0, 0);
                slideAnimation.setDuration(1400);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (effectImage != null) {
                            effectImage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
            effectImage.startAnimation(slideAnimation);
        } else {
            // Cancels only a sweep that has already started; clearAnimation below then detaches it
            // from the view.
            if (slideAnimation != null && slideAnimation.hasStarted()) {
                slideAnimation.cancel();
            }
            effectImage.clearAnimation();
            effectImage.setVisibility(View.GONE);
        }
        // Updated even when the switch event was suppressed, so the frame path always follows the
        // switch.
        effectEnabled = enable;

        // Persist the setting in the background.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final AppSettings contactStore = UserDataManager.getUserSettings();
                if (contactStore != null) {
                    contactStore.setOpenRetouchEffect(enable);
                }
            }
        });
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onRotationChanged(int rotation) {
        // Only stored here; it is read on the frame path by adjustFrameOrientation.
        this.rotation = rotation;
    }


    /**
     * Changes the packet format in place. With rotation 90, horizontal true and vertical false
     * become false and true; at 0 or 180 the flags stay unchanged.
     */
    private void adjustFrameOrientation(RtpPacket packet) {
        boolean isHFylipped = packet.format.horizontalMirror;
        boolean isVFylipped = packet.format.verticalMirror;
        // Invert both flip flags when the device is held sideways
        if (rotation == 270 || rotation == 90) {
            isHFylipped = !isHFylipped;
            isVFylipped = !isVFylipped;
        }
        packet.format.horizontalMirror = isHFylipped;
        packet.format.verticalMirror = isVFylipped;
    }

    @Override
    public void onVideoStopped() {}

    /**
     * Once rendering starts, the overlay is cleared if the camera has not reported a started
     * preview, such as before the first report or after an error.
     */
    @Override
    public void onVideoStarted() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (renderReady == null || !renderReady)
                {onTipBarClicked();}
            }
        });
    }

    @Override
    protected String getPageName() {
        // Page name returned to BaseCallActivity.
        return "videoGuide";
    }
}
