/*
 * Drives a camera capture panel for one conversation. A tap on the record area takes a photo, a
 * hold of more than 150 ms starts a video recording, and a horizontal drag while recording
 * switches between sending at once and cancelling. Touch listeners move gestureState through 1 to
 * 4 and set flags such as recording, swipedRight, swipedLeft, photoTaken and cancelPending, which
 * the release handler reads to take, send, keep or discard the result. Recording is set up on an
 * IO thread under recorderLock, and the recorder reports through onStateChanged and
 * onUploadFinished, which drive the main-thread uiHandler that draws the timer and the 15-second
 * progress ring. A ratio toggle switches the preview between two layouts, and encoder size and
 * photo cropping follow the chosen layout.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.VideoEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.video.ui.view.YcCircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VideoRecordView extends FrameLayout implements VideoSegmentRecorder.MuxerListener, View.OnClickListener {
    /**
     * Label string resources in the same order as filterTypes; both arrays hold four entries.
     */
    static final int[] filterLabelRes = new int[]{
            R.string.a_t,
            R.string.a_r,
            R.string.a_s,
            R.string.a_q,
    };

    static final FilterType[] filterTypes = new FilterType[]{
            FilterType.NONE,
            FilterType.ROMANCE,
            FilterType.INKWELL,
            FilterType.EMERALD,
    };

    // Layout
    private ViewGroup contentContainer;
    private ViewGroup bottomContainer;
    private ViewGroup previewFrame;
    private ImageView closeButton;
    private ImageView flipButton;
    private TextView hintText;
    private ContactFaceView faceView;
    private ImageView capturedImage;
    private View closeArea;

    private ImageView swipeIcon;

    private TextView labelText;

    private ImageView retakeButton;
    private TextView ratioText;
    private ProgressBar progressBar;
    private View focusIndicator;
    private View topSpacer;
    private View bottomSpacer;

    protected ViewGroup rootView;
    protected ViewGroup bottomPanel;
    protected YcCircularProgressBar recordProgress;
    protected ViewGroup recordArea;
    protected ViewGroup previewContainer;

    protected ImageView innerRingImage;
    protected ImageView outerRingImage;

    protected ViewGroup leftSwipePanel;
    protected ViewGroup rightSwipePanel;
    protected ImageView leftArrow;
    protected ImageView rightArrow;

    // State
    protected final Context context;

    /**
     * Set on detach and in release. While true, uiHandler drops every queued message, hideHint
     * leaves the hint alone, and onUploadFinished deletes the upload instead of acting on it.
     */
    protected boolean detached = false;
    /**
     * True from startRecordingSession until stopRecording. While set, onClick ignores all clicks
     * and the preview touch listener returns false so touches pass on.
     */
    protected boolean recording = false;
    /**
     * Set when abortRecording or onRecordFailed stops an active recording. A later tap on the
     * record area then sends the kept video, and onUploadFinished shows the preview instead of
     * sending.
     */
    protected boolean failed = false;
    /**
     * False while a finger is down on the record area. onUploadFinished drops a left-swiped upload
     * only when this is true, so the drop waits until the finger lifts.
     */
    protected boolean idle = true;

    /**
     * Set by updateSwipeState when the finger moves right of the inner ring, and cleared when it
     * returns over the ring. While set, releasing keeps the recording running (finishRecording)
     * and the finished upload is sent at once (onUploadFinished).
     */
    protected boolean swipedRight = false;
    /**
     * Set when the finger moves left of the inner ring. If an upload finishes while this is set
     * and no finger is down, the video is deleted. resetUi also skips the preview restart while
     * this is set, unless a photo was taken.
     */
    protected boolean swipedLeft = false;

    /**
     * True while the press animation runs. Its last frame or the first drag clears it; onDrag uses
     * it to snap the rings to their final scales.
     */
    protected boolean buttonPressed = false;
    /**
     * Set by openShare so that onReturn only pauses the camera instead of dismissing the panel.
     */
    protected boolean shareOpened = false;

    /**
     * Upload result of a recording lasting at least 1000 ms that is waiting to be sent or retaken.
     * It is cleared after sending or after deleting the video file, and it is read and cleared on
     * background threads.
     */
    protected FilePackageEntry pendingEntry = null;
    /**
     * Screen position of the inner ring. It is measured on the first drag after each press and
     * reset to null at every ACTION_DOWN.
     */
    protected int[] previewLocation = null;

    ViewGroup cameraContainer;
    private CameraGLView cameraPreview;
    private MediaChooser photoCallback;

    // Camera Data
    private VideoSegmentRecorder recorder;
    private RecordDismissListener listener;
    /**
     * Guards recorder and the recording flag across the main thread and the IO tasks that build
     * and stop the recorder.
     */
    private final Object recorderLock = new Object();

    // Video Config
    private boolean pendingFlag = false;
    private final String conversationId;
    private boolean ready = true;

    /**
     * Besides the layout, this value picks the encoder size in startRecordingSession and the crop
     * in cropToPreview. setRatioMode also copies it to CameraPreview.mirrorMode.
     */
    private int ratioMode = 1; // 1 = 16:9, 2 = 4:3

    // Touch State
    private boolean cancelPending = false;
    /**
     * ACTION_DOWN sets 2. recordStartTask sets 3 after 150 ms and 4 once the audio permission
     * check passes. handleRelease returns it to 1 after a tap or after a hold that never started
     * recording.
     */
    private int gestureState; // 1 idle, 2 ready, 3 hold, 4 recording
    /**
     * Set inside the picture callback, before the bitmap reaches the main thread. While set, the
     * next tap on the record area sends the photo through processCapture, and resetUi clears it.
     */
    private boolean photoTaken = false;
    /**
     * Makes onDrag show the swipe panels only once per drag; ACTION_UP and ACTION_CANCEL clear it.
     */
    private boolean dragActive = false;
    /**
     * Set at ACTION_DOWN when a failed recording is waiting, so that the matching release calls
     * sendPendingVideo.
     */
    private boolean pendingRelease = false;

    // Dismiss
    private boolean dismissing = false;

    // Capture
    private Bitmap capturedBitmap;
    /**
     * Absolute path of the last JPEG written by processCapture.
     */
    private String capturedPath;
    /**
     * True from hideControls until the press is handled. It keeps hideControls from running twice,
     * and together with recording it lets drag moves through.
     */
    private boolean capturing = false;
    /**
     * Cleared when a recording under 1000 ms is turned into a photo. onRecordFailed and
     * discardPendingVideo then skip the UI reset that would hide the new photo preview; resetUi
     * sets it back.
     */
    private boolean restartAllowed = true;
    /**
     * Set when the progress ring passes 100 ticks without a right swipe. Drag handling stops, and
     * finishRecording only stops the recorder because the preview is already shown.
     */
    private boolean timeUp = false;

    /**
     * Time of the last ACTION_DOWN; handleRelease compares it with 150 ms.
     */
    private long pressTime = 0;
    /**
     * Checked by recordStartTask after the permission check, so a finger lifted in the meantime
     * does not start a recording.
     */
    private boolean touching = false;

    /**
     * Allows one missing-permission dialog per onResume; the camera start callback clears it.
     */
    private boolean canShowDialog = true;
    /**
     * One-shot switch: setting it to false before resetUi skips the preview restart, and resetUi
     * sets it to true again at its end.
     */
    private boolean resumeCamera = true;

    private AppSettings settings;
    private TaskRunner mainThread;

    // Rotation of the captured picture
    private int rotation;

    /**
     * Main-thread timer for a recording. Message 1 resets and starts both counters, 2 ticks the
     * seconds label every 1000 ms, 3 advances the ring every 150 ms, 4 stops and clears
     * everything, and 5 puts an icon on the ratio label. The ring reaches 100 after 100 × 150 ms =
     * 15 s.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        // Per-recording counters: elapsed whole seconds and progress-ring ticks. Message 1 resets
        // both.
        private int sec = 0;
        private int prog = 0;

        @Override
        public void handleMessage(Message msg) {
            // After detach, every message is dropped and the queue emptied, so no view is touched
            // after release.
            if (detached) {
                removeCallbacksAndMessages(null);
                return;
            }
            switch (msg.what) {
                // Removes pending 2 and 3 messages before rescheduling them, so repeated starts
                // never run two tick chains at once.
                case 1:
                    sec = 0;
                    prog = 0;
                    recordProgress.setProgress(0);
                    progressBar.setProgress(0);
                    setViewVisibility(recordProgress, View.VISIBLE);
                    setViewVisibility(progressBar, View.GONE);
                    uiHandler.removeMessages(2);
                    uiHandler.removeMessages(3);
                    ratioText.setText(DateTimeUtils.formatDuration(sec));
                    ratioText.setBackgroundResource(0);
                    uiHandler.sendEmptyMessageDelayed(2, 1000);
                    uiHandler.sendEmptyMessageDelayed(3, 150);
                    break;
                case 2:
                    sec++;
                    ratioText.setText(DateTimeUtils.formatDuration(sec * 1000));
                    uiHandler.sendEmptyMessageDelayed(2, 1000);
                    break;
                // Each tick adds one step. Tick 101 clamps to 100 and ends the chain; unless the
                // user swiped right, it also sets timeUp and shows the preview, so a held
                // recording stops growing after about 15 s.
                case 3:
                    prog++;
                    if (prog > 100) {
                        prog = 100;
                        if (!swipedRight) {
                            timeUp = true;
                            showPreviewState();
                        }
                        uiHandler.removeMessages(3);
                    } else {
                        recordProgress.setProgress(prog);
                        uiHandler.sendEmptyMessageDelayed(3, 150);
                    }
                    break;
                // Stops both tick chains and clears the label and its icon, then reapplies the
                // current ratio layout without animation.
                case 4:
                    uiHandler.removeMessages(2);
                    uiHandler.removeMessages(3);
                    progressBar.setProgress(0);
                    recordProgress.setProgress(0);
                    setViewVisibility(progressBar, View.GONE);
                    setViewVisibility(recordProgress, View.GONE);
                    ratioText.setText("");
                    ratioText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    setRatioMode(ratioMode, false);
                    break;
                case 5:
                    ratioText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aq0, 0, 0, 0);
                    break;
            }
        }
    };

    /**
     * Runs 150 ms after ACTION_DOWN. The audio permission check runs on an IO thread; only if it
     * passes is the start posted back to the main thread. Without permission, gestureState stays 3
     * and the release resets the UI.
     */
    private Runnable recordStartTask = new Runnable() {
        @Override
        public void run() {
            gestureState = 3;
            ThreadDispatcher.executeIo(new Runnable() {
                @Override
                public void run() {
                    if (!PermissionChecker3.checkRecordAudio((Activity) context)) {
                        FileLogger.info("no permission to video record ");
                    } else {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecked on the main thread because the finger may have lifted,
                                // the state may have changed, or a photo may have been taken while
                                // the check ran.
                                if (!touching || gestureState != 3 || photoTaken) {
                                    return;
                                }
                                gestureState = 4;
                                playPressAnimation();
                                startRecording();
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Fades out the hint text. Any error is logged instead of being thrown into the caller.
     */
    private Runnable hideHintTask = new Runnable() {
        @Override
        public void run() {
            try {
                hideHint();
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("Dismiss filter error", t);
            }
        }
    };

    /**
     * Fields are assigned before initViews because the views, the expand animation and the
     * thumbnail loader read context, settings and mainThread.
     */
    public VideoRecordView(final Context context, final String conversationId, AppSettings settings, TaskRunner mainThread) {
        super(context);
        this.context = context;
        this.conversationId = conversationId;
        this.settings = settings;
        this.mainThread = mainThread;
        initViews();
    }

    /**
     * Inflates the layout, binds views and click listeners, and installs both touch listeners. The
     * camera view itself is created when the panel's expand animation ends.
     */
    protected void initViews() {
        rootView = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.r1, this, true);

        closeArea = rootView.findViewById(R.id.y4);
        bottomPanel = (ViewGroup) rootView.findViewById(R.id.rg);
        cameraContainer = (ViewGroup) rootView.findViewById(R.id.a08);
        focusIndicator = rootView.findViewById(R.id.yw);
        contentContainer = (ViewGroup) rootView.findViewById(R.id.afb);
        bottomContainer = (ViewGroup) rootView.findViewById(R.id.af7);
        previewFrame = (ViewGroup) rootView.findViewById(R.id.af6);
        closeButton = (ImageView) rootView.findViewById(R.id.ou);
        flipButton = (ImageView) rootView.findViewById(R.id.akt);
        hintText = (TextView) rootView.findViewById(R.id.y7);
        faceView = (ContactFaceView) rootView.findViewById(R.id.ot);

        recordArea = (ViewGroup) rootView.findViewById(R.id.af_);

        innerRingImage = (ImageView) rootView.findViewById(R.id.af5);
        swipeIcon = (ImageView) rootView.findViewById(R.id.afa);
        outerRingImage = (ImageView) rootView.findViewById(R.id.af9);

        leftSwipePanel = (ViewGroup) rootView.findViewById(R.id.uf);
        rightSwipePanel = (ViewGroup) rootView.findViewById(R.id.a7v);
        leftArrow = (ImageView) rootView.findViewById(R.id.ud);
        rightArrow = (ImageView) rootView.findViewById(R.id.a7u);

        ratioText = (TextView) rootView.findViewById(R.id.amk);
        progressBar = (ProgressBar) rootView.findViewById(R.id.ae_);

        retakeButton = (ImageView) rootView.findViewById(R.id.a1s);
        previewContainer = (ViewGroup) rootView.findViewById(R.id.af8);

        bottomSpacer = rootView.findViewById(R.id.a1k);
        recordProgress = (YcCircularProgressBar) rootView.findViewById(R.id.on);
        topSpacer = rootView.findViewById(R.id.a1l);
        capturedImage = (ImageView) rootView.findViewById(R.id.acy);
        labelText = (TextView) rootView.findViewById(R.id.alb);

        faceView.setDefaultFaceDrawableRes(R.drawable.apq);
        closeArea.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        faceView.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
        ratioText.setOnClickListener(this);
        bottomSpacer.setOnClickListener(this);

        // The inner ring starts at the same 0.8181818 scale used as the base by the press and
        // reset animations.
        innerRingImage.setScaleX(0.8181818f);
        innerRingImage.setScaleY(0.8181818f);

        setupPreviewTouch();
        setupRecordTouch();
        loadThumbnail();

        gestureState = 1;

        // Slides the panel in. At its last frame it creates the GL camera view, adds it full size,
        // wires callbacks, resumes it and applies the 16:9 layout, so the camera is built only
        // after the panel has opened.
        Animation expandAnim = new Animation() {
            private boolean done = false;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Animations can deliver the final frame more than once; the done flag keeps the
                // camera view from being created twice.
                if (interpolatedTime >= 1.0f && !done) {
                    try {
                        cameraPreview = new CameraGLView(context);
                        if (settings != null && settings.getExtraValue() != null) {
                            cameraPreview.setup(settings, settings.getExtraValue());
                        } else {
                            cameraPreview.setup(settings);
                        }

                        ViewGroup.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        cameraContainer.addView(cameraPreview, lp);
                        setupCameraCallback();
                        cameraPreview.onResume();

                        // Keeps the focus indicator above the newly added camera view.
                        cameraContainer.bringChildToFront(focusIndicator);

                        // Restores the hint's original bottom margin, which the 4:3 layout may
                        // have changed.
                        MarginLayoutParams lp1 = (MarginLayoutParams) hintText.getLayoutParams();
                        if (lp1.bottomMargin != getFilterMarginBottom()) {
                            lp1.bottomMargin = getFilterMarginBottom();
                            hintText.requestLayout();
                        }

                        // Collapses both spacers and the camera's top margin, which is the 16:9
                        // arrangement that setRatioMode(1, false) also produces.
                        if (bottomSpacer.getHeight() > 0) {
                            bottomSpacer.getLayoutParams().height = 0;
                            bottomSpacer.requestLayout();
                        }
                        if (topSpacer.getHeight() > 0) {
                            topSpacer.getLayoutParams().height = 0;
                            topSpacer.requestLayout();
                        }

                        previewFrame.setBackgroundResource(R.drawable.hm);
                        MarginLayoutParams camLp = (MarginLayoutParams) cameraContainer.getLayoutParams();
                        if (camLp.topMargin != 0) {
                            camLp.topMargin = 0;
                            cameraContainer.requestLayout();
                        }
                        ratioText.setBackgroundResource(R.drawable.hl);
                        ratioText.setText("16:9");
                    } catch (Throwable t1) {
                        t1.printStackTrace();
                    }
                    done = true;
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Starts 80 ms after being scheduled and lasts 280 ms, so the camera view appears about
        // 360 ms after construction.
        expandAnim.setDuration(280);
        expandAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        expandAnim.setStartOffset(80);

        bottomPanel.startAnimation(expandAnim);

        // Consumes every touch on the preview frame so touches don't reach the views behind it.
        previewFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Installs camera callbacks. A successful start triggers at most one audio-permission check
     * per resume, and a camera error shows an error dialog. In both dialogs, dismissal closes the
     * panel.
     */
    private void setupCameraCallback() {
        if (cameraPreview != null) {
            cameraPreview.setCameraCallback(new CameraGLView.CameraCallback() {
                @Override
                public void onCameraStarted() {
                    if (canShowDialog) {
                        canShowDialog = false;
                        ThreadDispatcher.executeIo(new Runnable() {
                            @Override
                            public void run() {
                                // With the permission granted nothing else happens; only a missing
                                // permission leads to the dialog.
                                if (PermissionChecker3.checkRecordAudio((Activity) context)) return;
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog is skipped if the activity is already
                                        // finishing.
                                        if (context == null || ((Activity) context).isFinishing()) {
                                            return;
                                        }
                                        ConfirmDialog dlg = new ConfirmDialog(context);
                                        dlg.setTitle(R.string.b1j);
                                        dlg.setMessage(R.string.b1k);
                                        dlg.setPositiveButton(R.string.nl, null);
                                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                dismiss(true);
                                            }
                                        });
                                        dlg.show();
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onCameraError(Throwable t) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            ConfirmDialog dlg = new ConfirmDialog(context);
                            dlg.setTitle(R.string.a_p);
                            dlg.setMessage(R.string.a_o);
                            dlg.setPositiveButton(R.string.nl, null);
                            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dismiss(true);
                                }
                            });
                            dlg.show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads the thumbnail of the last id in the self-sent video list, center-cropped to 45 dp by
     * 45 dp, into the face view. With no ids the face view is cleared. View errors in either
     * branch are ignored.
     */
    private void loadThumbnail() {
        mainThread.post(new TaskCallback() {
            @Override
            public void execute() {
                VideoManager mgr = UserDataManager.getVideoManager();
                String[] ids = mgr.getSelfSentVideoIds();
                if (ids != null && ids.length > 0) {
                    String latestId = ids[ids.length - 1];
                    final Bitmap bmp = ImageUtils.cropCenter(mgr.getThumbnailPreview(latestId), false, ScreenUtils.dpToPx(45), ScreenUtils.dpToPx(45));
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                faceView.setFaceBitmap(bmp);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                } else {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                faceView.setFaceBitmap(null);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Tap-to-focus and swipe-down-to-close on the camera area. The touch-down position is kept in
     * view and screen coordinates, and the release decides between focus, dismiss and nothing.
     */
    private void setupPreviewTouch() {
        cameraContainer.setOnTouchListener(new View.OnTouchListener() {
            private float dx, dy;
            private float rawX, rawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false while recording leaves the touch unhandled here.
                if (recording) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = event.getX();
                        dy = event.getY();
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upX = event.getRawX();
                        float upY = event.getRawY();
                        // Example: down at raw (300, 400), up at (310, 520) gives diffX 10 and
                        // diffY 120. Vertical movement wins, is at least 50 and points downward,
                        // so the panel is dismissed. A horizontal move of 50 px or more does
                        // nothing.
                        int diffX = (int) Math.abs(rawX - Math.abs(upX));
                        int diffY = (int) Math.abs(rawY - Math.abs(upY));
                        if (diffY > diffX) {
                            if (diffY >= 50) {
                                if (rawY <= upY) {
                                    dismiss(true);
                                }
                            } else if (!failed) {
                                focusAt((int) dx, (int) dy);
                            }
                        } else if (diffX < 50 && !failed) {
                            focusAt((int) dx, (int) dy);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Shows a 500 ms zoom-in and fade-in focus marker at the touch and passes one weighted focus
     * area to the camera. Errors are logged only when debug flags are on.
     */
    private void focusAt(int x, int y) {
        try {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) focusIndicator.getLayoutParams();
            // Places the marker's top-left corner 60 px up and left of the touch point.
            lp.setMargins(x - 60, y - 60, 0, 0);
            focusIndicator.setLayoutParams(lp);
            focusIndicator.setVisibility(View.VISIBLE);

            ScaleAnimation scaleAnim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
            AnimationSet animSet = new AnimationSet(true);
            animSet.addAnimation(scaleAnim);
            animSet.addAnimation(alphaAnim);
            animSet.setDuration(500);

            focusIndicator.startAnimation(animSet);
            // Hides the marker again after the same 500 ms that the animation takes.
            focusIndicator.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusIndicator.setVisibility(View.INVISIBLE);
                }
            }, 500);

            List<Camera.Area> areas = new ArrayList();
            // Maps the touch to the camera's -1000..1000 grid with the axes swapped. Example on a
            // 1080 × 1920 screen, touch (270, 480): centerX = -500 + 1000 = 500 and centerY = 500
            // - 1000 = -500, giving Rect(-600, 400, -400, 600), a 200-unit square clamped to the
            // grid.
            int centerX = (-x * 2000) / ScreenUtils.getScreenWidth() + 1000;
            int centerY = (y * 2000) / ScreenUtils.getScreenHeight() - 1000;
            int left = Math.max(-1000, centerY - 100);
            int top = Math.max(-1000, centerX - 100);
            int right = Math.min(1000, centerY + 100);
            int bottom = Math.min(1000, centerX + 100);
            Rect rect = new Rect(left, top, right, bottom);
            areas.add(new Camera.Area(rect, 800));

            if (cameraPreview != null) {
                cameraPreview.setFocusAreas(areas);
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("Point focus error", e);
            }
        }
    }

    /**
     * Plays a 250 ms press effect: the outer ring shrinks from scale 1.0 (0.28035712 + 0.7196429)
     * to 0.7196429 while the inner ring grows from 0.8181818 to 1.0. buttonPressed stays true
     * until the last frame.
     */
    private void playPressAnimation() {
        Animation pressAnim = new Animation() {
            float outerScale = 0.7196429f;
            float outerDelta = 0.28035712f;
            float innerScale = 0.8181818f;
            float innerDelta = 0.18181819f;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                outerScale = (1.0f - interpolatedTime) * outerDelta + 0.7196429f;
                outerRingImage.setScaleX(outerScale);
                outerRingImage.setScaleY(outerScale);
                innerScale = innerDelta * interpolatedTime + 0.8181818f;
                innerRingImage.setScaleX(innerScale);
                innerRingImage.setScaleY(innerScale);
                if (interpolatedTime >= 1.0f) {
                    buttonPressed = false;
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        pressAnim.setDuration(250);
        outerRingImage.startAnimation(pressAnim);
        buttonPressed = true;
    }

    /**
     * Touch handling for the record button. Press, hold, drag and release are turned into
     * gestureState changes and flags, and the final decision is left to handleRelease.
     */
    private void setupRecordTouch() {
        pendingRelease = false;
        pressTime = 0;
        touching = false;

        recordArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        previewLocation = null;
                        pendingRelease = false;
                        idle = false;
                        touching = true;
                        pressTime = System.currentTimeMillis();
                        gestureState = 2;
                        // When a photo or a kept video is already on screen, a press only notes
                        // whether a failed recording should be sent on release. No new capture
                        // starts.
                        if (photoTaken || cancelPending) {
                            if (failed) {
                                pendingRelease = true;
                            }
                        } else if (recording) {
                            // Pressing again during a recording that was released after a right
                            // swipe stops that recording and marks it failed.
                            if (swipedRight) {
                                abortRecording();
                            }
                        } else if (failed) {
                            pendingRelease = true;
                        } else {
                            // Fresh press: controls hide at once, and any earlier start task is
                            // replaced by one 150 ms later. A release before then leaves
                            // gestureState at 2, which handleRelease treats as a photo tap.
                            hideControls();
                            uiHandler.removeCallbacks(recordStartTask);
                            uiHandler.postDelayed(recordStartTask, 150);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touching = false;
                        idle = true;
                        dragActive = false;
                        handleRelease();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Drags are tracked only while something is being captured and the 15 s
                        // limit has not been hit.
                        if (!photoTaken && !cancelPending && ((recording || capturing) && !timeUp)) {
                            onDrag(event.getRawX(), event.getRawY());
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        dragActive = false;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Decides what a release means from gestureState and the flags. It must run after the
     * ACTION_UP flags are set, because the branches below rely on touching and idle already being
     * cleared.
     */
    private void handleRelease() {
        // When a result is already on screen, a press longer than 150 ms is handled as a hold
        // (state 3) instead of a tap.
        if ((photoTaken || cancelPending) && System.currentTimeMillis() - pressTime > 150) {
            gestureState = 3;
        }

        // Cancels the pending record start, so a release within 150 ms never begins a recording.
        uiHandler.removeCallbacks(recordStartTask);

        switch (gestureState) {
            // Tap: sends a shown photo, or sends a kept video (failed with pendingRelease, or
            // cancelPending). After a swipe it resets without restarting the preview; otherwise it
            // takes a photo.
            case 2:
                if (photoTaken) {
                    resetUi();
                    processCapture();
                } else if (failed) {
                    if (pendingRelease) {
                        sendPendingVideo();
                    }
                } else if (cancelPending) {
                    sendPendingVideo();
                } else if (swipedRight || swipedLeft) {
                    resumeCamera = false;
                    resetUi();
                } else {
                    takePhoto();
                }
                capturing = false;
                gestureState = 1;
                break;
            // Hold without recording: a shown photo or a kept failed video is still sent;
            // otherwise only the UI is reset.
            case 3:
                if (photoTaken || failed) {
                    if (photoTaken) {
                        resetUi();
                        processCapture();
                    } else if (failed && pendingRelease) {
                        sendPendingVideo();
                    }
                } else {
                    capturing = false;
                    resetUi();
                    gestureState = 1;
                }
                break;
            // Release during recording: finishRecording either keeps recording after a right swipe
            // or stops it.
            case 4:
                if (!photoTaken && (recording || capturing)) {
                    finishRecording();
                    capturing = false;
                }
                break;
        }
    }

    /**
     * On the first move of a hold it shows both swipe panels, measures the inner ring once per
     * press, and cancels a running press animation before swipe detection.
     */
    protected void onDrag(float rawX, float rawY) {
        if (!dragActive && (3 == gestureState || 4 == gestureState)) {
            dragActive = true;
            setViewVisibility(leftSwipePanel, View.VISIBLE);
            setViewVisibility(rightSwipePanel, View.VISIBLE);
        }

        if (previewLocation == null) {
            previewLocation = new int[2];
            innerRingImage.getLocationOnScreen(previewLocation);
        }

        // Snaps the rings to the press animation's end scales (outer 0.7196429, inner 1.0) so a
        // drag never shows a half-finished press.
        if (buttonPressed) {
            outerRingImage.clearAnimation();
            outerRingImage.setScaleX(0.7196429f);
            outerRingImage.setScaleY(0.7196429f);
            innerRingImage.setScaleX(1.0f);
            innerRingImage.setScaleY(1.0f);
            buttonPressed = false;
            updateSwipeState(rawX, rawY);
        } else {
            updateSwipeState(rawX, rawY);
        }
    }

    /**
     * Compares the finger's raw x with the inner ring's span. Example: ring at x 480, width 120.
     * rawX 610 is past 600, so right swipe; rawX 470 is left of 480, so left swipe; rawX 500
     * clears both and restores the normal icons and panels.
     */
    protected void updateSwipeState(float rawX, float rawY) {
        int innerW = innerRingImage.getWidth();
        if (rawX > previewLocation[0] + innerW) {
            if (!swipedRight) {
                setViewVisibility(swipeIcon, View.VISIBLE);
                setImageRes(outerRingImage, R.color.hr);
                setImageRes(swipeIcon, R.drawable.apz);
                setImageRes(innerRingImage, R.drawable.jb);
                setViewVisibility(leftSwipePanel, View.GONE);
                setViewVisibility(rightSwipePanel, View.GONE);
                recordProgress.setProgressColorResource(R.color.hs);
                swipedRight = true;
            }
        } else if (rawX < previewLocation[0]) {
            if (!swipedLeft) {
                setViewVisibility(swipeIcon, View.VISIBLE);
                setImageRes(outerRingImage, R.color.hr);
                setImageRes(swipeIcon, R.drawable.apt);
                setImageRes(innerRingImage, R.drawable.jc);
                setViewVisibility(leftSwipePanel, View.GONE);
                setViewVisibility(rightSwipePanel, View.GONE);
                recordProgress.setProgressColorResource(R.color.hs);
                swipedLeft = true;
            }
        } else if (swipedRight || swipedLeft) {
            setViewVisibility(swipeIcon, View.GONE);
            setImageRes(swipeIcon, 0);
            setImageRes(outerRingImage, R.drawable.je);
            setImageRes(innerRingImage, R.drawable.ja);
            setViewVisibility(leftSwipePanel, View.VISIBLE);
            setViewVisibility(rightSwipePanel, View.VISIBLE);
            recordProgress.setProgressColorResource(R.color.ew);
            swipedRight = false;
            swipedLeft = false;
        }
    }

    /**
     * Plays a capture effect over the camera area: the flash fades in for 100 ms, the photo
     * appears and the flash fades out for 100 ms, then the photo shrinks to 0.3 while moving right
     * by a quarter screen width for 200 ms and moves up by half the root height for 300 ms. Both
     * overlay views are removed when their steps end.
     */
    private void playCaptureFlash(final Bitmap bmp) {
        ThreadUtils.ensureNonUiThread();
        // A null bitmap plays no effect, for example when no thumbnail exists for an upload.
        if (bmp == null) return;

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                final ImageView photoView = new ImageView(context);
                cameraContainer.addView(photoView, lp);

                final ImageView flashView = new ImageView(context);
                flashView.setImageResource(R.color.gx);
                flashView.setAlpha(0.0f);
                cameraContainer.addView(flashView, lp);

                // The animations are declared last-to-first because each one starts the next from
                // its final frame; the done flags keep a repeated final frame from starting a step
                // twice.
                final Animation slideDown = new Animation() {
                    boolean done = false;
                    float maxY = rootView.getHeight() / 2.0f;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (!done) {
                            photoView.setTranslationY(-maxY * interpolatedTime);
                            if (interpolatedTime >= 1.0f) {
                                cameraContainer.removeView(photoView);
                                done = true;
                            }
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                slideDown.setDuration(300);
                slideDown.setInterpolator(new AccelerateInterpolator());

                final Animation shrinkH = new Animation() {
                    boolean done = false;
                    float maxX = ScreenUtils.getScreenWidth() / 4.0f;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (!done) {
                            float s = (1.0f - interpolatedTime) * 0.7f + 0.3f;
                            photoView.setScaleX(s);
                            photoView.setScaleY(s);
                            photoView.setTranslationX(maxX * interpolatedTime);
                            if (interpolatedTime >= 1.0f) {
                                photoView.startAnimation(slideDown);
                                done = true;
                            }
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                shrinkH.setDuration(200);
                shrinkH.setInterpolator(new AccelerateInterpolator());

                final Animation flashFadeOut = new Animation() {
                    boolean done = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (!done) {
                            flashView.setAlpha((1.0f - interpolatedTime) * 1.0f);
                            if (interpolatedTime >= 1.0f) {
                                photoView.startAnimation(shrinkH);
                                cameraContainer.removeView(flashView);
                                done = true;
                            }
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                flashFadeOut.setDuration(100);
                flashFadeOut.setInterpolator(new AccelerateInterpolator());

                Animation flashFadeIn = new Animation() {
                    boolean done = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (!done) {
                            flashView.setAlpha(interpolatedTime * 1.0f);
                            if (interpolatedTime >= 1.0f) {
                                photoView.setImageBitmap(bmp);
                                flashView.startAnimation(flashFadeOut);
                                done = true;
                            }
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                flashFadeIn.setDuration(100);
                flashFadeIn.setInterpolator(new AccelerateInterpolator());
                flashView.startAnimation(flashFadeIn);
            }
        });
    }

    /**
     * Hides the face, flip, close, label and swipe views for a new press and resets the ring
     * colour. The capturing flag limits this to once per press.
     */
    private void hideControls() {
        if (!capturing) {
            setViewVisibility(faceView, View.GONE);
            setViewVisibility(flipButton, View.GONE);
            setViewVisibility(closeButton, View.GONE);
            setViewVisibility(leftSwipePanel, View.GONE);
            setViewVisibility(rightSwipePanel, View.GONE);
            setViewVisibility(flipButton, View.GONE);
            setViewVisibility(labelText, View.GONE);
            recordProgress.setProgressColorResource(R.color.ew);
            capturing = true;
        }
    }

    /**
     * Starts a session with the flag value 28, which is passed unchanged to the video encoder.
     */
    protected void startRecording() {
        startRecordingSession(28);
    }

    /**
     * Marks the session as recording on the main thread, then creates the recorder and queues its
     * setup on an IO thread. A second call while recording returns at once.
     */
    protected void startRecordingSession(final int flag) {
        if (recording) return;
        swipedRight = false;
        swipedLeft = false;
        failed = false;
        synchronized (recorderLock) {
            recording = true;
            if (recorder == null) {
                try {
                    recorder = new VideoSegmentRecorder(conversationId);
                    recorder.setListener(VideoRecordView.this);
                    ThreadDispatcher.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked under the lock because stopRecording may have run, and
                            // cleared the flag, between queueing and running this task.
                            synchronized (recorderLock) {
                                if (recorder == null || !recording) return;
                                try {
                                    // Takes transient audio focus for the recording; stopRecording
                                    // gives it up.
                                    AudioManager audioMgr = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
                                    audioMgr.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                                    int screenW = ScreenUtils.getScreenWidth();
                                    float ratio = (float) ScreenUtils.getScreenHeight() * 1.0f / screenW;

                                    int w = 240;
                                    int h = 320;
                                    int halfW;
                                    int halfH;

                                    if (ratioMode == 1) {
                                        // Grow the width in steps of 16, rounding the height up to a multiple of 16
                                        float alignedH;
                                        // Example on a 1080 × 2340 screen (ratio 2.1666667): w 432
                                        // gives h 944, w 448 gives 970 rounded up to 976, and w
                                        // 464 gives 1008, which passes 1000, so w falls back to
                                        // 448. The size is 448 × 976. On a 1080 × 1920 screen the
                                        // loop ends at w 480 with h 864.
                                        for (; w < 480 && h < 1000; h = (int) alignedH) {
                                            w += 16;
                                            for (alignedH = (int) (w * ratio); alignedH % 16.0f != 0.0f; alignedH += 1.0f) {
                                            }
                                            if (alignedH > 1000.0f) {
                                                w -= 16;
                                                break;
                                            }
                                        }
                                        if (DebugFlags.enabled) {
                                            FileLogger.info("record width : " + w + " ,record height : " + h);
                                        }
                                        // The recorder is given half of the encoder size, e.g. 240
                                        // × 432 for 480 × 864.
                                        halfW = (int) (w / 2.0f);
                                        halfH = (int) (h / 2.0f);
                                    } else {
                                        // The 4:3 mode uses a fixed 640 × 480 encoder size and 320
                                        // × 240 for the recorder.
                                        halfW = 320;
                                        halfH = 240;
                                        w = 640;
                                        h = 480;
                                    }

                                    if (cameraPreview != null) {
                                        int orient = 0;
                                        if (cameraPreview.cameraOrientation != -1) {
                                            orient = cameraPreview.cameraOrientation;
                                        }
                                        if (ratioMode == 1) {
                                            new AvcVideoEncoder(recorder, encoderCallback, w, h, cameraPreview.getVideoWidth(), cameraPreview.getVideoHeight(), cameraPreview.filterType, orient, 0.0f, 0.0f, 0.0f, flag);
                                        } else {
                                            // In 4:3 the encoder also gets the preview's size and
                                            // its top offset as a fraction of preview height, e.g.
                                            // a 240 px margin on a 1920 px preview gives 0.125.
                                            float topOff = Math.abs(((MarginLayoutParams) cameraContainer.getLayoutParams()).topMargin);
                                            new AvcVideoEncoder(recorder, encoderCallback, w, h, cameraPreview.getVideoWidth(), cameraPreview.getVideoHeight(), cameraPreview.filterType, orient, cameraPreview.getWidth(), cameraPreview.getHeight(), topOff / cameraPreview.getHeight(), flag);
                                        }
                                    }

                                    // The video size and both encoders must be attached to the
                                    // recorder before finishEncoding and startRecording are
                                    // called.
                                    recorder.setVideoSize(halfW, halfH);
                                    new AudioEncoder(recorder, encoderCallback);
                                    recorder.finishEncoding();
                                    recorder.startRecording();
                                } catch (Throwable t) {
                                    // Any setup error is reported on the main thread through
                                    // onRecordFailed.
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            onRecordFailed();
                                        }
                                    });
                                }
                            }
                        }
                    });
                } catch (Throwable t) {
                    onRecordFailed();
                }
            }
        }
    }

    /**
     * Stops an active recording and marks it failed. The UI is reset without restarting the
     * preview, except when a plain release or a short-clip photo kept the result for preview. A
     * left swipe always allows the reset.
     */
    protected void onRecordFailed() {
        if (recording) {
            failed = true;
            stopRecording();
            setRatioMode(ratioMode, false);
        }
        if (!cancelPending || swipedLeft) {
            if (restartAllowed) {
                resumeCamera = false;
                resetUi();
            }
        }
    }

    /**
     * Stops a running recording and marks it failed without touching the UI; the upload callback
     * then decides what to show.
     */
    private void abortRecording() {
        if (recording) {
            failed = true;
            stopRecording();
        }
    }

    /**
     * Returns to the ready state: restarts the 640 × 480 preview when allowed, clears all capture
     * flags, shows the default controls, hides the result controls and plays the ring-reset
     * animation.
     */
    private void resetUi() {
        // The preview restart is skipped when resumeCamera was turned off for this call, or after
        // a left swipe unless a photo is being handled.
        if (cameraPreview != null && resumeCamera && (!swipedLeft || photoTaken)) {
            cameraPreview.startPreview(640, 480);
        }
        CameraPreview.getInstance().capturing = true;
        failed = false;
        cancelPending = false;
        restartAllowed = true;
        photoTaken = false;
        dragActive = false;
        resumeCamera = true;
        timeUp = false;
        setViewVisibility(previewFrame, View.VISIBLE);
        setViewVisibility(faceView, View.VISIBLE);
        setViewVisibility(flipButton, View.VISIBLE);
        setViewVisibility(cameraPreview, View.VISIBLE);
        setViewVisibility(capturedImage, View.GONE);
        setViewVisibility(leftSwipePanel, View.GONE);
        setViewVisibility(rightSwipePanel, View.GONE);
        setViewVisibility(swipeIcon, View.GONE);
        setImageRes(swipeIcon, 0);
        setViewVisibility(retakeButton, View.GONE);
        setImageRes(retakeButton, 0);
        setViewVisibility(labelText, View.VISIBLE);
        setImageRes(outerRingImage, R.drawable.je);
        setImageRes(innerRingImage, R.drawable.ja);
        setViewVisibility(closeButton, View.VISIBLE);
        setViewVisibility(ratioText, View.VISIBLE);
        recordProgress.setProgress(0);
        setViewVisibility(recordProgress, View.GONE);

        outerRingImage.clearAnimation();
        // Runs the press animation in reverse over 250 ms: the outer ring grows from 0.7196429 to
        // 1.0 and the inner ring shrinks from 1.0 to 0.8181818.
        Animation resetAnim = new Animation() {
            float outerScale = 0.7196429f;
            float outerDelta = 0.28035712f;
            float innerScale = 0.8181818f;
            float innerDelta = 0.18181819f;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                outerScale = interpolatedTime * outerDelta + 0.7196429f;
                outerRingImage.setScaleX(outerScale);
                outerRingImage.setScaleY(outerScale);
                innerScale = innerDelta * (1.0f - interpolatedTime) + 0.8181818f;
                innerRingImage.setScaleX(innerScale);
                innerRingImage.setScaleY(innerScale);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        resetAnim.setDuration(250);
        outerRingImage.startAnimation(resetAnim);
        setRatioMode(ratioMode, false);
    }

    /**
     * Shows the result screen for a photo or a kept video. The live preview stays visible, the
     * face and flip views are hidden, the retake button and send icon appear, and the ring shows
     * its finished look.
     */
    protected void showPreviewState() {
        setViewVisibility(previewFrame, View.VISIBLE);
        setViewVisibility(faceView, View.GONE);
        setViewVisibility(flipButton, View.GONE);
        setViewVisibility(cameraPreview, View.VISIBLE);
        setViewVisibility(capturedImage, View.GONE);
        setViewVisibility(leftSwipePanel, View.GONE);
        setViewVisibility(rightSwipePanel, View.GONE);
        setViewVisibility(swipeIcon, View.VISIBLE);
        setViewVisibility(retakeButton, View.VISIBLE);
        setViewVisibility(labelText, View.GONE);
        setImageRes(retakeButton, R.drawable.j9);
        setImageRes(swipeIcon, R.drawable.aq2);
        setImageRes(outerRingImage, R.color.hr);
        setImageRes(innerRingImage, R.drawable.jd);
        setViewVisibility(closeButton, View.GONE);
        setViewVisibility(ratioText, View.VISIBLE);
        recordProgress.setProgress(0);
        setViewVisibility(recordProgress, View.GONE);
        setRatioMode(ratioMode, false);
    }

    /**
     * Opens the clips screen for this conversation, marks it as open so onReturn won't dismiss,
     * and logs an analytics event.
     */
    protected void openShare() {
        shareOpened = true;
        Bundle args = new Bundle();
        args.putString("extra.share_to", conversationId);
        DalvenoContainerActivity.presentFragmentWithAnim((Activity) context, VideoClipsFragment.class, args, 1);
        Analytics.logEventWithParam(AppContext.get(), "VideoMsg", "myVideoEntrance", "conversationEntrance");
    }

    /**
     * Switches the layout: mode 2 shows a 4:3 window with spacers and a negative camera top
     * margin, mode 1 removes them for 16:9, and any other value clears the label and stores 2.
     * When animate is false, it changes only values that differ.
     */
    private void setRatioMode(final int mode, boolean animate) {
        MarginLayoutParams lp = (MarginLayoutParams) hintText.getLayoutParams();
        if (lp.bottomMargin != getFilterMarginBottom()) {
            lp.bottomMargin = getFilterMarginBottom();
            hintText.requestLayout();
        }

        if (mode == 2) {
            ratioMode = mode;
            final int topPad = ScreenUtils.dpToPx(120);
            // Example with dpToPx(120) at 360, root height 1920 and a 1080 × 1920 screen:
            // bottomPad = 1920 - 360 - 810 = 750 and topOffset = -240. The hint then sits 750 px
            // plus 16 dp from the bottom.
            final int bottomPad = (int) ((float) rootView.getHeight() - (float) topPad - ScreenUtils.getScreenWidth() * 0.75f);
            final int topOffset = (int) (-(ScreenUtils.getScreenHeight() / 8.0f));

            if (animate) {
                Animation slideAnim = new Animation() {
                    boolean done = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Spacers and camera margin grow linearly with interpolatedTime; at 0.5
                        // the bottom spacer is 375 px in the example above.
                        int bp = (int) ((float) bottomPad * interpolatedTime);
                        bottomSpacer.getLayoutParams().height = bp;

                        int tp = (int) ((float) topPad * interpolatedTime);
                        topSpacer.getLayoutParams().height = tp;

                        MarginLayoutParams camLp = (MarginLayoutParams) cameraContainer.getLayoutParams();
                        camLp.topMargin = (int) ((float) topOffset * interpolatedTime);

                        bottomSpacer.requestLayout();
                        topSpacer.requestLayout();

                        // The hint margin, frame background and "4:3" label are set once, at the
                        // final frame.
                        if (interpolatedTime >= 1.0f && !done) {
                            MarginLayoutParams hintLp = (MarginLayoutParams) hintText.getLayoutParams();
                            hintLp.bottomMargin = bp + ScreenUtils.dpToPx(16);
                            hintText.requestLayout();

                            previewFrame.setBackgroundResource(R.color.hr);
                            ratioText.setBackgroundResource(R.drawable.hl);
                            ratioText.setText("4:3");
                            done = true;
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                slideAnim.setDuration(400);
                slideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                previewContainer.startAnimation(slideAnim);
            } else {
                if (bottomSpacer.getHeight() != bottomPad) {
                    bottomSpacer.getLayoutParams().height = bottomPad;
                    bottomSpacer.requestLayout();
                }
                if (topSpacer.getHeight() != topPad) {
                    topSpacer.getLayoutParams().height = topPad;
                    topSpacer.requestLayout();
                }
                previewFrame.setBackgroundResource(R.color.hr);
                MarginLayoutParams camLp = (MarginLayoutParams) cameraContainer.getLayoutParams();
                if (camLp.topMargin != topOffset) {
                    camLp.topMargin = topOffset;
                    cameraContainer.requestLayout();
                }

                MarginLayoutParams hintLp = (MarginLayoutParams) hintText.getLayoutParams();
                hintLp.bottomMargin = bottomPad + ScreenUtils.dpToPx(16);
                hintText.requestLayout();

                ratioText.setBackgroundResource(R.drawable.hl);
                ratioText.setText("4:3");
            }
        } else if (mode == 1) {
            ratioMode = mode;
            if (animate) {
                Animation slideAnim = new Animation() {

                    // The same sizes as the 4:3 branch are computed, but scaled by 1 -
                    // interpolatedTime, so the 4:3 window collapses back to full height.
                    final int topPad = ScreenUtils.dpToPx(120);
                    final int bottomPad = (int) ((float) rootView.getHeight() - (float) topPad - ScreenUtils.getScreenWidth() * 0.75f);
                    final int topOffset = (int) (-(ScreenUtils.getScreenHeight() / 8.0f));
                    boolean done = false;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // The 16:9 background is set on the first frame so it shows during the
                        // collapse.
                        if (interpolatedTime == 0) {
                            previewFrame.setBackgroundResource(R.drawable.hm);
                        }

                        int bp = (int) ((float) bottomPad * (1.0f - interpolatedTime));
                        bottomSpacer.getLayoutParams().height = bp;
                        int tp = (int) ((float) topPad * (1.0f - interpolatedTime));
                        topSpacer.getLayoutParams().height = tp;

                        MarginLayoutParams camLp = (MarginLayoutParams) cameraContainer.getLayoutParams();
                        camLp.topMargin = (int) ((float) topOffset * (1.0f - interpolatedTime));

                        bottomSpacer.requestLayout();
                        topSpacer.requestLayout();

                        if (interpolatedTime >= 1.0f && !done) {
                            ratioText.setBackgroundResource(R.drawable.hl);
                            ratioText.setText("16:9");
                            done = true;
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                slideAnim.setDuration(400);
                slideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                previewContainer.startAnimation(slideAnim);
            } else {
                if (bottomSpacer.getHeight() > 0) {
                    bottomSpacer.getLayoutParams().height = 0;
                    bottomSpacer.requestLayout();
                }
                if (topSpacer.getHeight() > 0) {
                    topSpacer.getLayoutParams().height = 0;
                    topSpacer.requestLayout();
                }
                previewFrame.setBackgroundResource(R.drawable.hm);
                MarginLayoutParams camLp = (MarginLayoutParams) cameraContainer.getLayoutParams();
                if (camLp.topMargin != 0) {
                    camLp.topMargin = 0;
                    cameraContainer.requestLayout();
                }
                ratioText.setBackgroundResource(R.drawable.hl);
                ratioText.setText("16:9");
            }
        } else {
            ratioText.setBackgroundResource(0);
            ratioText.setText("");
            ratioMode = 2;
        }
        CameraPreview.getInstance().mirrorMode = ratioMode;
    }

    private int filterMarginBottom = 0;

    /**
     * Caches the hint's first non-zero bottom margin, so setRatioMode can restore it after the 4:3
     * layout changes it. A zero margin is read again on each call.
     */
    private int getFilterMarginBottom() {
        if (filterMarginBottom == 0) {
            MarginLayoutParams lp = (MarginLayoutParams) hintText.getLayoutParams();
            filterMarginBottom = lp.bottomMargin;
        }
        return filterMarginBottom;
    }

    /**
     * Hands the running video encoder to the camera view when it starts and clears it when it
     * stops; audio encoders are ignored.
     */
    private final MediaEncoder.EncoderListener encoderCallback = new MediaEncoder.EncoderListener() {
        @Override
        public void onEncoderStarted(MediaEncoder encoder) {
            if (encoder instanceof AvcVideoEncoder && cameraPreview != null) {
                cameraPreview.setVideoEncoder((AvcVideoEncoder) encoder);
            }
        }

        @Override
        public void onEncoderStopped(MediaEncoder encoder) {
            if (encoder instanceof AvcVideoEncoder && cameraPreview != null) {
                cameraPreview.setVideoEncoder(null);
            }
        }
    };

    @Override
    public void onSegmentReady(VideoSegmentRecorder.SegmentInfo segment) {
    }

    /**
     * Recorder state 2 starts the timer only if a recording is still active; state 4 clears all
     * timer messages.
     */
    @Override
    public void onStateChanged(int state) {
        if (state == 2) {
            if (recording) {
                uiHandler.sendEmptyMessage(1);
            }
        } else if (state == 4) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Handles a finished upload. Drops it on a left swipe after lift, on detach or with no login.
     * Clips of at least 1000 ms are kept and sent (right swipe) or previewed; shorter clips become
     * a photo and the video is deleted.
     */
    @Override
    public void onUploadFinished(final FilePackageEntry entry, long duration, int errorCode, int chunks) {
        mainThread.post(new TaskCallback() {
            @Override
            public void execute() {
                VideoManager mgr = UserDataManager.getVideoManager();
                LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();

                // Deleting the upload here means a video cancelled by a left swipe never reaches
                // the pending slot.
                if ((swipedLeft && idle) || detached || login == null) {
                    uiHandler.removeCallbacksAndMessages(null);
                    if (entry != null) {
                        mgr.removeVideo(entry.tarFileKey);
                    }
                    return;
                }

                // While a right-swiped recording is still running, the timer counters restart from
                // zero; otherwise all timer messages are cleared.
                if (recording && swipedRight) {
                    uiHandler.sendEmptyMessage(1);
                } else {
                    uiHandler.removeCallbacksAndMessages(null);
                }

                // Example: 1200 ms is kept as pendingEntry; 800 ms takes the short-clip path
                // below.
                if (duration >= 1000) {
                    pendingEntry = entry;
                    if (failed) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                showPreviewState();
                            }
                        });
                    } else if (swipedRight) {
                        sendVideoMessage(login, entry);
                        pendingEntry = null;
                    } else if (!swipedLeft) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                showPreviewState();
                            }
                        });
                    }
                } else {
                    // restartAllowed is cleared before onRecordFailed and discardPendingVideo run,
                    // so neither of them resets the UI away from the photo that takePhoto is
                    // capturing.
                    restartAllowed = false;
                    takePhoto();
                    if (entry != null) {
                        mgr.removeVideo(entry.tarFileKey);
                    }
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            onRecordFailed();
                            discardPendingVideo();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a video message from the upload entry and sends it deferred. It also plays the
     * capture effect with the upload's thumbnail, refreshes the face thumbnail and logs the
     * duration in whole seconds (e.g. 4300 ms gives 4).
     */
    protected void sendVideoMessage(LoginEntry login, FilePackageEntry entry) {
        if (login == null || entry == null) return;

        VideoManager mgr = UserDataManager.getVideoManager();
        if (mgr != null) {
            Bitmap thumb = mgr.getThumbnailPreview(entry.tarFileKey);
            playCaptureFlash(thumb);
        }

        MessageEntry msg = new MessageEntry();
        msg.video = new VideoEntry();
        msg.video.videoUUID = entry.tarFileKey;
        msg.video.videoFID = entry.fid;
        msg.video.width = entry.width;
        msg.video.height = entry.height;
        msg.video.size = entry.size;
        msg.video.duration = entry.duration;

        // timestamp and subType are each assigned twice; the later values are the ones sent, so
        // subType ends as 1.
        msg.type = 22;
        msg.mimeType = "video/MP2T";
        msg.senderHid = login.hid;
        msg.senderId = conversationId;
        msg.uuid = UUID.randomUUID().toString();
        msg.timestamp = System.currentTimeMillis();
        msg.direction = 5;
        msg.subType = 5;
        msg.timestamp = System.currentTimeMillis();
        msg.subType = 1;

        MessageSender.getInstance().sendMessageDeferred(false, msg);
        loadThumbnail();

        Analytics.logEventWithParam(AppContext.get(), "VideoMsg", "videoSendFrom", "sendFromConversation");
        Analytics.logEventWithParam(AppContext.get(), "VideoMsg", "videoDuration", String.valueOf(entry.duration / 1000L));
    }

    /**
     * Asks the camera singleton for a picture on the mainThread runner. If the request is refused,
     * the UI is reset without restarting the preview. A later failure callback closes the panel.
     */
    private void takePhoto() {
        mainThread.post(new TaskCallback() {
            @Override
            public void execute() {
                boolean ok = CameraPreview.getInstance().takePicture(new CameraPreview.Listener() {
                    @Override
                    public void onPictureTaken2(final Bitmap bmp, final boolean fromCamera, final int rot) {
                        // Set before the bitmap reaches the main thread, so a release in between
                        // already sees a photo in progress.
                        photoTaken = true;
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                onPhotoReady(bmp, fromCamera, rot);
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        dismiss(true);
                    }
                });

                if (!ok) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            resumeCamera = false;
                            resetUi();
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the bitmap and its rotation for cropping and shows the result screen. Only when the
     * bitmap did not come from the camera and the layout is 16:9 is it shown in the still image
     * view, with the live view hidden and the preview restarted.
     */
    private void onPhotoReady(Bitmap bmp, boolean fromCamera, int rot) {
        capturedBitmap = bmp;
        rotation = rot;

        showPreviewState();

        if (!fromCamera && 1 == ratioMode) {
            capturedImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            capturedImage.setImageBitmap(bmp);
            setViewVisibility(capturedImage, View.VISIBLE);
            setViewVisibility(cameraPreview, View.GONE);

            if (cameraPreview != null) {
                cameraPreview.startPreview(640, 480);
                CameraPreview.getInstance().capturing = true;
            }
        } else {
            setViewVisibility(cameraPreview, View.VISIBLE);
        }

        setViewVisibility(ratioText, View.GONE);
    }

    /**
     * On a background thread, crops the captured photo to the visible layout, saves it as JPEG
     * and, if a chooser is set, plays the capture effect and passes the file path to it.
     */
    private void processCapture() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Returns early if the bitmap is missing or recycled, e.g. after release.
                if (capturedBitmap == null || capturedBitmap.isRecycled()) {
                    return;
                }
                Bitmap shot = capturedBitmap;
                // An immutable bitmap is first copied into a mutable RGB_565 one before cropping.
                if (!shot.isMutable()) {
                    shot = shot.copy(Bitmap.Config.RGB_565, true);
                }
                final Bitmap cropped = cropToPreview(shot);
                capturedPath = saveBitmap(cropped);
                if (photoCallback != null) {
                    playCaptureFlash(cropped);
                    photoCallback.deliverPath(capturedPath);
                }
            }
        });
    }

    /**
     * Crops the photo to what the layout showed. In 4:3 it trims the sides and the spacer areas.
     * In 16:9 it trims only the sides, and only for 90° or 270° rotations. Other cases return the
     * bitmap as is.
     */
    private Bitmap cropToPreview(Bitmap bmp) {
        int screenW = ScreenUtils.getScreenWidth();
        ScreenUtils.getScreenHeight();

        if (ratioMode == 2) {
            int h = bmp.getHeight();
            int w = bmp.getWidth();
            // Example with a 1080 × 1920 bitmap on a 1080 px screen, dpToPx(16) at 48 and the
            // setRatioMode figures: gap 48, start y 360 + 240 - 48 = 552, crop height 1920 - 360 -
            // 240 - 750 + 96 = 666, crop width 984.
            int gap = (int) Math.floor((float) (Math.abs(w - screenW) * w / w / 2) + ScreenUtils.dpToPx(16));
            int topY = ScreenUtils.dpToPx(120);
            int bottomH = (int) ((float) rootView.getHeight() - (float) topY - ScreenUtils.getScreenWidth() * 0.75f);
            int topOffset = (int) (-(ScreenUtils.getScreenHeight() / 8.0f));
            int cropH = h - topY + topOffset - bottomH + ScreenUtils.dpToPx(16) * 2;
            bmp = Bitmap.createBitmap(bmp, gap, topY - topOffset - ScreenUtils.dpToPx(16), w - gap * 2, cropH);
        } else if (ratioMode == 1) {
            if (rotation == 90 || rotation == 270) {
                int h = bmp.getHeight();
                int w = bmp.getWidth();
                // Example: a 1440 px wide bitmap on a 1080 px screen with dpToPx(8) at 24 gives
                // gap 180 - 24 = 156, so the crop is 1128 px wide at full height.
                int gap = (int) Math.floor((float) (Math.abs(w - screenW) * w / w / 2)) - ScreenUtils.dpToPx(8);
                bmp = Bitmap.createBitmap(bmp, gap, 0, w - gap * 2, h);
            }
        }

        return bmp;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 under a random UUID name, and asks the media
     * scanner to index the file only if the write succeeded. The path is returned either way.
     */
    public String saveBitmap(Bitmap bmp) {
        File dir = StorageDirs.getImageDir();
        File out = new File(dir, UUID.randomUUID() + ".jpg");
        // If the image directory is missing or not a directory, the file goes to the external
        // storage root.
        if (!dir.exists() || !dir.isDirectory()) {
            out = new File(Environment.getExternalStorageDirectory(), UUID.randomUUID() + ".jpg");
        }
        if (out.exists()) {
            out.delete();
        }

        boolean saved = ImageUtils.saveToFile(bmp, out, Bitmap.CompressFormat.JPEG, 100);
        String path = out.getAbsolutePath();

        if (!TextUtils.isEmpty(path) && saved) {
            PictureUtils.scanMediaFile(AppContext.get(), path);
        }

        return path;
    }

    /**
     * Clears the recording flag and stops the timer at once, then stops the recorder and gives up
     * audio focus on an IO thread. Calling it while not recording does nothing.
     */
    protected void stopRecording() {
        if (!recording) return;
        synchronized (recorderLock) {
            recording = false;
            uiHandler.sendEmptyMessage(4);
            if (recorder != null) {
                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (recorderLock) {
                            // The recorder is stopped and dropped only if no new session has set
                            // recording again in the meantime.
                            if (recorder != null && !recording) {
                                recorder.stopRecording();
                                recorder = null;
                            }
                            AudioManager audioMgr = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
                            audioMgr.abandonAudioFocus(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles a release during recording. After a right swipe, the recording keeps running, the
     * send icon is shown and the label gets its icon through message 5. Otherwise the recording is
     * stopped.
     */
    private void finishRecording() {
        if (recording && swipedRight) {
            setViewVisibility(leftSwipePanel, View.GONE);
            setViewVisibility(rightSwipePanel, View.GONE);
            setViewVisibility(flipButton, View.GONE);
            setViewVisibility(faceView, View.GONE);
            setViewVisibility(swipeIcon, View.VISIBLE);
            setViewVisibility(labelText, View.GONE);
            setImageRes(swipeIcon, R.drawable.aq1);
            setImageRes(outerRingImage, R.color.hr);
            setImageRes(innerRingImage, R.drawable.ja);
            recordProgress.setProgressColorResource(R.color.ew);
            uiHandler.sendEmptyMessage(5);
        } else {
            // A plain release while recording sets cancelPending. onRecordFailed then stops the
            // recorder without resetting the UI, so the upload callback can show the preview. When
            // the 15 s limit was hit, the preview is already up, so only the recorder is stopped.
            if (recording) {
                cancelPending = true;
            }
            if (!timeUp) {
                onRecordFailed();
            } else {
                stopRecording();
            }
        }
    }

    /**
     * Switches between cameras, keeping the same 640 × 480 preview size used elsewhere.
     */
    private void toggleCamera() {
        if (cameraPreview != null) {
            cameraPreview.switchCamera(640, 480);
        }
    }

    /**
     * Fades the hint out over 300 ms and hides it at the end unless the view has been detached.
     */
    private void hideHint() {
        hintText.clearAnimation();
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!detached) {
                    setViewVisibility(hintText, View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hintText.startAnimation(fadeOut);
    }

    /**
     * Must run on the UI thread. It resets the UI without restarting the preview, then sends the
     * pending video on a background thread if a login and a pending entry exist.
     */
    private void sendPendingVideo() {
        ThreadUtils.ensureUiThread();
        resumeCamera = false;
        resetUi();
        failed = false;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
                if (login == null) {
                    return;
                }
                final FilePackageEntry pkg = pendingEntry;
                if (pkg == null) {
                    return;
                }
                sendVideoMessage(login, pkg);
                pendingEntry = null;
                failed = false;
            }
        });
    }

    /**
     * Must run on the UI thread. It resets the UI when allowed or when a photo is shown; if no
     * photo was taken, it deletes the pending video file on a background thread.
     */
    protected void discardPendingVideo() {
        ThreadUtils.ensureUiThread();
        if (restartAllowed || photoTaken) {
            resetUi();
        }
        if (!photoTaken) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final FilePackageEntry pkg = pendingEntry;
                    if (pkg == null) {
                        return;
                    }
                    UserDataManager.getVideoManager().removeVideo(pkg.tarFileKey);
                    pendingEntry = null;
                    failed = false;
                }
            });
        }
    }

    /**
     * Skips null views and values that are already set.
     */
    protected void setViewVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Sets the image only when the view has no tag, or when an Integer tag differs from resId. A
     * tag of any other type blocks the change.
     */
    protected void setImageRes(ImageView imageView, int resId) {
        if (imageView == null) return;
        Object tag = imageView.getTag();
        if (tag == null) {
            imageView.setImageResource(resId);
        } else if (tag instanceof Integer && ((Integer) tag).intValue() != resId) {
            imageView.setImageResource(resId);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    /**
     * Marks the view detached so the handler stops, and pauses the camera view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        if (cameraPreview != null) {
            cameraPreview.onPause();
        }
    }

    /**
     * Routes clicks for close, flip, face, retake and ratio; every click is ignored while
     * recording. The ratio label toggles 1 and 2 with animation.
     */
    @Override
    public void onClick(View v) {
        if (recording) {
            return;
        }
        if (v == closeButton || v == closeArea) {
            dismiss(true);
        } else if (v == flipButton) {
            toggleCamera();
        } else if (v == faceView) {
            openShare();
        } else if (v == retakeButton) {
            discardPendingVideo();
        } else if (v == ratioText) {
            if (ratioMode == 2) {
                setRatioMode(1, true);
            } else if (ratioMode == 1) {
                setRatioMode(2, true);
            }
        }
    }

    /**
     * Closes the panel once; later calls return at once. The panel slides down and is hidden, the
     * camera is paused and the listener is notified; without animation this happens at once. Any
     * pending video is deleted in the background.
     */
    public void dismiss(boolean animate) {
        if (dismissing) return;
        dismissing = true;

        // Example: a 600 px panel with dpToPx(100) at 300 gives -900, so halfway through the
        // bottom margin is -450.
        final int offset = -bottomPanel.getHeight() - ScreenUtils.dpToPx(100);
        if (animate) {
            Animation hideAnim = new Animation() {
                boolean done = false;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int px = (int) ((float) offset * interpolatedTime);
                    MarginLayoutParams lp = (MarginLayoutParams) bottomPanel.getLayoutParams();
                    lp.bottomMargin = px;
                    int h = bottomPanel.getHeight();
                    // The height is pinned to the current value on every frame so the panel moves
                    // instead of resizing as its margin changes.
                    lp.height = h;
                    bottomPanel.requestLayout();
                    if (interpolatedTime >= 1.0f && !done) {
                        setViewVisibility(bottomPanel, View.GONE);
                        if (cameraPreview != null) {
                            cameraPreview.onPause();
                            setViewVisibility(cameraPreview, View.GONE);
                        }
                        done = true;
                        if (listener != null) {
                            listener.onDismissed();
                        }
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            hideAnim.setDuration(220);
            hideAnim.setInterpolator(new AccelerateInterpolator());
            bottomPanel.startAnimation(hideAnim);
        } else {
            if (cameraPreview != null) {
                cameraPreview.onPause();
                setViewVisibility(cameraPreview, View.GONE);
            }
            MarginLayoutParams lp = (MarginLayoutParams) bottomPanel.getLayoutParams();
            lp.bottomMargin = offset;
            bottomPanel.requestLayout();
            if (listener != null) {
                listener.onDismissed();
            }
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final FilePackageEntry pkg = pendingEntry;
                if (pkg == null) {
                    return;
                }
                UserDataManager.getVideoManager().removeVideo(pkg.tarFileKey);
                pendingEntry = null;
                failed = false;
            }
        });
    }

    /**
     * Stores the chooser that receives saved photo paths and registers the flip button with the
     * camera singleton.
     */
    public void setSwitchView(MediaChooser callback) {
        this.photoCallback = callback;
        if (flipButton != null) {
            CameraPreview.getInstance().setIndicatorView(flipButton);
        }
    }

    /**
     * Allows the permission dialog again, resumes the camera view and reloads the thumbnail.
     */
    public void onResume() {
        canShowDialog = true;
        if (cameraPreview != null) {
            cameraPreview.onResume();
        }
        loadThumbnail();
    }

    /**
     * After the clips screen it only pauses the camera and clears shareOpened; any other return
     * closes the panel without animation.
     */
    public void onReturn() {
        if (shareOpened) {
            if (cameraPreview != null) {
                cameraPreview.onPause();
            }
            shareOpened = false;
            return;
        }
        dismiss(false);
    }

    /**
     * Tears down the panel: marks it detached, stops recording, pauses and destroys the camera
     * surface, stops the camera singleton, removes all child views and recycles the captured
     * bitmap.
     */
    public void release() {
        detached = true;
        stopRecording();
        if (cameraPreview != null) {
            cameraPreview.onPause();
            cameraPreview.onSurfaceDestroyed();
        }
        CameraPreview.getInstance().stop(context);
        rootView.removeAllViews();
        if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
            capturedBitmap.recycle();
        }
        capturedBitmap = null;
    }

    /**
     * Sets the listener that dismiss notifies once the panel is closed.
     */
    public void setIYCVideoRecordListener(RecordDismissListener listener) {
        this.listener = listener;
    }

    /**
     * Callback invoked by dismiss, after the closing animation when animated or right away
     * otherwise.
     */
    public interface RecordDismissListener {
        void onDismissed();
    }
}
