/*
 * Runs a shared drawing board during a video call: the user draws on a PaintView laid over a
 * background bitmap that fills the root layout, and strokes arrive from the call runtime's stroke
 * listener. When the view is created, a worker first replays the stored strokes through that
 * listener and then subscribes it for live strokes. Each incoming stroke is routed by its noScale
 * flag to the self or the peer handler, and both post their work to the main thread. A background
 * can be a preset style, a local camera or gallery image, or an image downloaded from a URL a peer
 * sent. A local image is drawn, JPEG-uploaded, announced to the peer as an action-6 stroke, and
 * cached in the app cache directory under a file named from the session id and account id.
 * Floating overlays (colour/width picker, background panel, rotate tip) and a 15-second auto-hide
 * task share the touch and visibility flags declared below.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.data.CallSessionEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.call.paint.CircleView;
import com.dalveno.ui.call.paint.ColorRoundView;
import com.dalveno.ui.call.paint.PaintView;
import com.dalveno.ui.call.paint.Stroke;
import com.dalveno.ui.odm.paint.RoundedImageView;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

/**
 * Acts as the click listener for toolbar, picker and panel buttons, and as the PaintView's stroke
 * and size listener; onClick dispatches on the clicked view's id.
 */
public class CallBackgroundFragment extends BaseCallFragment implements View.OnClickListener, PaintView.StrokeListener, PaintView.SizeListener {

    /**
     * Read from the "key.open_by_self" argument and false when there are no arguments. When true,
     * onCreateView hands the current background to the paint view, and onViewCreated skips the
     * switch-trigger snackbar.
     */
    boolean openBySelf = true;

    FrameLayout rootLayout = null;
    PaintView paintView = null;


    ImageButton colorButton = null;
    ImageButton backgroundButton = null;
    ImageButton cameraButton = null;
    ImageButton extraButton = null;
    ImageButton saveButton = null;

    ViewGroup colorPickerContainer = null;
    ImageButton colorModeButton = null;
    ImageButton widthModeButton = null;

    CircleView colorPreviewCircle = null;
    ImageButton closePickerButton = null;
    ImageButton undoButton = null;
    ImageButton clearButton = null;
    LinearLayout layerToggleButton = null;

    ViewGroup colorPanel = null;
    ViewGroup widthPanel = null;

    /**
     * Canvas sides are static, so every instance shares them. computeCanvasSize fills them once
     * both are non-zero and never recomputes them afterwards. The background bitmap is sLongSide
     * wide and sShortSide high.
     */
    private static int sShortSide = 0;
    private static int sLongSide = 0;
    public static boolean sPaintEnabled = false;

    LinearLayout toolbarLayout = null;

    /**
     * Set from ContactStore.isSpecialAccount(getPeerId()) in onCreateView; onCallEntryLoaded does
     * nothing unless it is true.
     */
    boolean isSupported = false;

    /**
     * Written only in onCallEntryLoaded, from entry.activeCount, after the remote status check
     * passes.
     */
    int callMode = 0;

    /**
     * Taken from the activity in onActivityCreated; showWindowView and removeWindowView use it to
     * attach and detach the rotate tip as a separate window.
     */
    private WindowManager windowManager = null;
    private ViewGroup tipView;
    private boolean tipShowing = false;
    /**
     * Captured once in onActivityCreated from AudioManager.isWiredHeadsetOn(); while it is true,
     * showTip returns without showing anything.
     */
    private boolean headsetPlugged = false;

    /**
     * Preset backgrounds shared by all instances. Index 0 gives currentBackground its initial
     * value, peer "switch" strokes are matched against the presets by label, and the panel pairs
     * preset i with thumbnail i. The deque must therefore hold at least as many presets as
     * sBackgroundThumbIds has entries.
     */
    static final CircularDeque<BackgroundStyle> sBackgrounds = new CircularDeque<>();
    static {
        // BackgroundStyle.of can yield null, so the preset is added only when one was built.
        BackgroundStyle defaultStyle = BackgroundStyle.of("bg_d4", -1, -1, -1, 80);
        if (null != defaultStyle) {
            sBackgrounds.add(defaultStyle);
        }
    }


    /**
     * Palette swatch view ids. Swatch i shows paletteColors[i] and carries i as its tag, so the
     * palette resource must have at least as many colours as this array has ids.
     */
    static int[] sColorViewIds = new int[]{ai.evroza.videochat.R.id.eg, ai.evroza.videochat.R.id.eh, ai.evroza.videochat.R.id.ei, ai.evroza.videochat.R.id.ej,
            ai.evroza.videochat.R.id.ek, ai.evroza.videochat.R.id.el, ai.evroza.videochat.R.id.em, ai.evroza.videochat.R.id.en,
            ai.evroza.videochat.R.id.eo, ai.evroza.videochat.R.id.ep, ai.evroza.videochat.R.id.eq, ai.evroza.videochat.R.id.er,
            ai.evroza.videochat.R.id.es, ai.evroza.videochat.R.id.et, ai.evroza.videochat.R.id.eu, ai.evroza.videochat.R.id.ev};

    /**
     * Parallel to sBackgroundCheckIds and sBackgrounds: thumbnail i, check mark i and preset i
     * describe the same background.
     */
    static int[] sBackgroundThumbIds = new int[]{ai.evroza.videochat.R.id.ea};

    static int[] sBackgroundCheckIds = new int[]{ai.evroza.videochat.R.id.eb};

    /**
     * The six allowed stroke widths. Seek-bar steps 0, 20, 40, 60, 80 and 100 map onto them in
     * order, and isPenWidthValid accepts only these exact values.
     */
    static int[] sPenWidths = new int[]{2, 6, 10, 14, 18, 22};

    /**
     * RGB_565 bitmap installed as rootLayout's background drawable; every preset and image
     * background is painted into it through backgroundCanvas. ensureBackgroundCanvas recreates it
     * when it is null or recycled, and onDestroy recycles it.
     */
    Bitmap backgroundBitmap;
    Canvas backgroundCanvas;

    boolean colorPickerShown = false;
    ViewGroup colorPicker = null;

    boolean backgroundPanelShown = false;
    ViewGroup backgroundPanel = null;

    int[] paletteColors = null;

    /**
     * Starts as the first preset. A matched preset replaces it on a peer switch, a panel click
     * replaces it, and a fresh empty style replaces it whenever an image becomes the background.
     * onBoundsChanged reads its displayMode to decide whether to redraw.
     */
    BackgroundStyle currentBackground = sBackgrounds.get(0);
    String imagePath;

    /**
     * True from the start of setBackgroundFromFile until the worker that uploads and caches the
     * image finishes, or until decoding fails. saveCanvasImage and the cached-image loader re-post
     * themselves every 500 ms while it is set.
     */
    boolean settingBackground = false;

    /**
     * Mirrors the member's lockWhiteBoard flag from onCallEntryLoaded. While it is set, the
     * colour, background and camera buttons only show a message and change nothing.
     */
    boolean remoteVideoOn = false;

    /**
     * True while the onViewCreated worker replays stored strokes through queryStrokes. During that
     * time, background strokes (actions 5 and 6) go into pendingStroke, and only the last one is
     * kept. Peer strokes are also noted in pendingPeerStroke so that applyPeerStroke can compute
     * peerHasStroke.
     */
    boolean replayingStrokes = false;
    Stroke pendingStroke;
    Stroke pendingPeerStroke = null;
    boolean peerHasStroke = false;

    /**
     * Set in onViewCreated and cleared in onDestroy; a peer's preset switch updates
     * currentBackground but redraws it only while this is true.
     */
    boolean isViewActive = false;
    /**
     * overlayHidden makes onTouchDown hide the picker only once per hidden period, and
     * updateColorPicker clears it when the picker reappears. Together, touching and lastTouchTime
     * (the uptime of the last touch-down) block the picker from reappearing within 1000 ms of a
     * touch-down.
     */
    boolean overlayHidden = false;
    boolean touching = false;
    long lastTouchTime = 0;
    int activePointerId = -1;
    int secondPointerId = -1;
    /**
     * Record the sourceScreenWidth of the last peer stroke with action 1 and of the last peer
     * image background.
     */
    float peerPenWidth = 0;
    float peerImageWidth = 0;

    /**
     * Filled from CallHelper.getSessionId() in onActivityCreated and empty until then. It forms
     * part of the background cache file name and is passed to the upload.
     */
    String callSessionId = "";

    /**
     * Holds the jitter value from onMediaStats and starts at -1. uploadBackground derives the JPEG
     * quality from it: a value in 85..95 gives 20, a value in (0, 85) gives 10, and anything else,
     * including the initial -1, gives 30. For example, jitter 90 gives quality 20.
     */
    float jpegQuality = -1;

    /**
     * 2 means pen, applied through setPenTool with colorWidthLevel and penColor. 1 means the width
     * mode, applied through setEraserWidth with widthLevel. The value is persisted as the pen
     * type, and onCreateView accepts stored types 1..3 and falls back to 2 otherwise.
     */
    int paintMode = 2;

    /**
     * widthLevel is the width used in mode 1 and starts at 18. colorWidthLevel is the pen width
     * used in mode 2; it starts at 10 and also replaces an invalid stored size.
     */
    int widthLevel = sPenWidths[4];
    int colorWidthLevel = sPenWidths[2];
    int penColor = Color.BLACK;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. It only schedules and cancels autoHideTask.
     */
    private Handler handler = new Handler();
    /**
     * Scheduled 15 s after onResume, after the picker is closed, and whenever the mode is toggled
     * off. If the host activity's menuPopup still holds a live reference, the task re-posts itself
     * for another 15 s. Otherwise it calls setChromeVisible(true), which hides the secondary
     * container and the toolbar, and sets the paint view's modeToggled flag.
     */
    Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            // The task can fire after the fragment has left its window, so it quits before
            // touching the activity or any views.
            if (isDetached() || !isWindowAlive()) return;
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) return;
            DalvenoCallActivity dalvenoCallActivity = (DalvenoCallActivity) activity;
            if (dalvenoCallActivity.menuPopup != null && dalvenoCallActivity.menuPopup.get() != null) {
                handler.postDelayed(this, 15000);
            } else {
                setChromeVisible(true);
                if (paintView != null) {
                    paintView.modeToggled = true;
                }
            }
        }
    };


    /**
     * Receives every stroke, replayed and live alike. Strokes with noScale set go to
     * applySelfStroke; uploadBackground stores its own strokes that way, so they replay as self
     * strokes. All others go to applyPeerStroke.
     */
    private CallManager.StrokeListener strokeListener = new CallManager.StrokeListener() {
        @Override
        public void onStroke(Stroke s) {
            FileLogger.debug("Receive Stroke: self " + s.noScale + "        " + s.action + "         " + s.url);
            // Background strokes seen during replay are held instead of drawn, and a later one
            // overwrites an earlier one. After the replay, onViewCreated applies the held stroke
            // through applyPeerBackground, unless the fragment was opened for the camera or a
            // picture.
            if (replayingStrokes && (s.action == 6 || s.action == 5)) {
                // picture will be rendered in replay stage
                pendingStroke = s;
                return;
            }
            if (s.noScale) {
                applySelfStroke(s);
            } else {
                // Remembers the replayed peer stroke so that case 1 in applyPeerStroke can tell it
                // apart when the posted runnable runs.
                if (replayingStrokes) {
                    pendingPeerStroke = s;
                }
                applyPeerStroke(s);
            }
        }
    };

    /**
     * Captures paintView at call time and posts to the main thread. Action 0 erases everything
     * with flag false, action 1 adds the stroke, and action 2 undoes once if the paint view allows
     * it. Every other action, including the action-6 image stroke saved by uploadBackground, is
     * ignored here.
     */
    private void applySelfStroke(final Stroke s) {
        final PaintView paint = paintView;
        FileLogger.debug("self stroke arrive " + s.action);
        if (s == null || paint == null) return;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread because the fragment may have been detached
                // between the post and the run.
                if (paint == null || isDetached() || !isWindowAlive()) {
                    return;
                }
                switch (s.action) {
                    case 0:
                        paint.eraseAll(false);
                        break;
                    case 1:
                        paint.addSelfStroke(s);
                        break;
                    case 2:
                        if (paint.canUndo()) {
                            paint.undo();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Main-thread handler for peer strokes. Actions 0, 1 and 2 hand the stroke to different
     * paint-view entry points, and action 3 steps the paint view forward. Action 6 downloads the
     * image background on a worker. Action 5 switches to a preset found by label, or does nothing
     * when no preset has that label or it is already current.
     */
    private void applyPeerStroke(final Stroke s) {
        final PaintView paint = paintView;
        FileLogger.debug("peer stroke arrive s.actionId:" + s.action + ", s.url:" + s.url);
        if (s == null || paint == null) return;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (paint == null || isDetached() || !isWindowAlive()) {
                    return;
                }
                switch (s.action) {
                    case 0:
                        paint.addPeerStroke(s);
                        break;
                    case 1:
                        peerPenWidth = s.sourceScreenWidth;
                        // When the runnable runs, the flag is false while any replayed peer stroke
                        // is still pending. If the pending stroke is this one, the flag becomes
                        // true afterwards and the pending slot is cleared, so later strokes get
                        // true.
                        peerHasStroke = pendingPeerStroke == null;
                        paint.receivePeerStroke(s, peerHasStroke);
                        if (pendingPeerStroke != null && pendingPeerStroke == s) {
                            peerHasStroke = true;
                            pendingPeerStroke = null;
                        }
                        break;
                    case 2:
                        paint.enqueuePeerStroke(s);
                        break;
                    case 3:
                        paint.stepForward();
                        break;
                    case 6:
                        // Downloading blocks, so it runs on a worker. setBackgroundFromFile with
                        // mode 50 downloads the image, scales it by the sender's screen width, and
                        // then draws it on the main thread.
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                peerImageWidth = s.sourceScreenWidth;
                                setBackgroundFromFile(s.url, 50, s.sourceScreenWidth);
                            }
                        });
                        break;
                    case 5: {
                        BackgroundStyle matched = null;
                        for (int i = 0; i < sBackgrounds.size(); i++) {
                            BackgroundStyle style = sBackgrounds.get(i);
                            if (style.label.equals(s.name)) {
                                matched = style;
                                break;
                            }
                        }
                        // Comparing with equals avoids redrawing a preset that is already current.
                        // Without an active view, only the field is updated.
                        if (null != matched && !matched.equals(currentBackground)) {
                            currentBackground = matched;
                            if (isViewActive) {
                                drawBackground(matched);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs on the replay worker for the single background stroke held during replay, so the
     * drawing steps are posted to the main thread. Action 5 behaves like the preset switch in
     * applyPeerStroke. Action 6 with a URL downloads the image, and without a URL it reloads the
     * JPEG that saveBackgroundCache wrote for this session.
     */
    private void applyPeerBackground(final Stroke s) {
        final PaintView paint = paintView;
        FileLogger.debug("peer stroke arrive s.actionId:" + s.action + ", s.url:" + s.url + ", mPaintView:" + paintView);
        if (s == null || paint == null) return;
        switch (s.action) {
            case 5:
                FileLogger.debug("Stroke.ACTION_SWITCH_BACKGROUND");
                BackgroundStyle matched = null;
                for (int i = 0; i < sBackgrounds.size(); i++) {
                    BackgroundStyle style = sBackgrounds.get(i);
                    if (style.label.equals(s.name)) {
                        matched = style;
                        break;
                    }
                }
                if (null != matched && !matched.equals(currentBackground)) {
                    currentBackground = matched;
                    if (isViewActive) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                drawBackground(currentBackground);
                            }
                        });
                    }
                }
                break;
            case 6:
                FileLogger.debug("Stroke.ACTION_IMAGE_BACKGROUND");
                String peerAccount = "";
                // The account id becomes part of the cache file name. If the remote call throws,
                // the name is built without it, and it then matches only a file saved under the
                // same failure.
                try {
                    peerAccount = IdUtils.getRemoteService().getAccountId();
                } catch (RemoteException e) {
                }
                // The file name must be built exactly as in saveBackgroundCache, or the cached
                // image is never found and nothing is drawn.
                if (TextUtils.isEmpty(s.url)) {  //  use cache loading
                    final File file = new File(AppContext.get().getCacheDir(), callSessionId + "_" + peerAccount + "_paintng_call_background.jpg");
                    FileLogger.debug("file:" + file.toString());
                    if (file.exists()) {
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                FileLogger.debug("mSettingBackground:" + settingBackground);
                                // Waits until any background that is still being set has been
                                // written and cached, polling every 500 ms on the internal
                                // handler.
                                if (settingBackground) {
                                    ThreadDispatcher.getInternalHandler().postDelayed(this, 500);
                                    return ;
                                }
                                FileLogger.debug("loading storedd image from file:" + file.toString());
                                final Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A fresh empty style with fill -1 and displayMode 50
                                        // marks the background as an image. onBoundsChanged
                                        // therefore does not repaint it as a preset.
                                        currentBackground = BackgroundStyle.empty();
                                        currentBackground.fillColor = -1;currentBackground.displayMode = 50;
                                        drawBackgroundBitmap(currentBackground, b);
                                    }
                                });


                            }
                        });
                    }

                } else {  // use server loading
                    FileLogger.debug("loading image for s.url:" + s.url);
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            peerImageWidth = s.sourceScreenWidth;
                            setBackgroundFromFile(s.url, 50, s.sourceScreenWidth);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }


    /**
     * Does nothing until rootLayout exists. The first call, or any call after the bitmap was
     * recycled, sizes the canvas, creates a long-by-short RGB_565 bitmap, and installs it as the
     * root's dithered background. The canvas is created only when the field is null.
     */
    private void ensureBackgroundCanvas() {
        if (rootLayout == null) return;
        if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
            FileLogger.debug("re-create background bitmap ... " + backgroundBitmap);
            computeCanvasSize();
            backgroundBitmap = Bitmap.createBitmap(sLongSide, sShortSide, Bitmap.Config.RGB_565);
            BitmapDrawable bd = new BitmapDrawable(getResources(), backgroundBitmap);
            bd.setBounds(0, 0, sLongSide, sShortSide);
            bd.setDither(true);
            rootLayout.setBackgroundDrawable(bd);
        }
        if (backgroundCanvas == null) {
            backgroundCanvas = new Canvas(backgroundBitmap);
        }
    }

    /**
     * Runs its body only while either side is still 0. It prefers rootLayout's measured size and
     * falls back to the screen size minus the status bar when the layout has not been measured.
     * For example, on an unmeasured 1080x1920 portrait screen with a 63 px status bar, height =
     * 1080 - 63 = 1017 and width = 1920, giving short 1017 and long 1920. A 1920x1080 landscape
     * screen gives the same result.
     */
    private void computeCanvasSize() {
        if (sShortSide == 0 || sLongSide == 0) {
            int height = rootLayout.getMeasuredHeight();
            int width = rootLayout.getMeasuredWidth();
            if (height == 0 || width == 0) {
                if (ScreenUtils.getScreenHeight() < ScreenUtils.getScreenWidth()) {
                    height = ScreenUtils.getScreenHeight() - PaintView.getStatusBarHeight();
                    width = ScreenUtils.getScreenWidth();
                } else {
                    height = ScreenUtils.getScreenWidth() - PaintView.getStatusBarHeight();
                    width = ScreenUtils.getScreenHeight();
                }
            }
            sShortSide = height < width ? height : width;
            sLongSide = height < width ? width : height;
        }
    }

    /**
     * Paints a preset into the shared background bitmap, then invalidates the root so the drawable
     * redraws. It returns early when the view is gone or the window is dead.
     */
    private void drawBackground(BackgroundStyle style) {
        if (rootLayout == null) return;
        if (!isWindowAlive()) return;
        ensureBackgroundCanvas();
        style.drawInto(AppContext.get(), backgroundBitmap, backgroundCanvas);
        rootLayout.invalidate();
    }

    /**
     * Rotates the supplied image with ORIENTATION_ROTATE_270 before drawing it into the landscape
     * canvas. It then recycles the caller's bitmap, so callers must not use it afterwards.
     */
    private void drawBackgroundBitmap(BackgroundStyle style, Bitmap b) {
        ensureBackgroundCanvas();
        if (rootLayout == null) return;
        if (!isWindowAlive()) return;

        style.drawInto(AppContext.get(), ImageUtils.rotateByOrientation(b, true, ExifInterface.ORIENTATION_ROTATE_270), backgroundCanvas);
        rootLayout.invalidate();

        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
    }


    /**
     * Inflates the board and wires the toolbar buttons. It then restores the saved pen colour,
     * type and size on the IO thread, writes the normalised values back, and applies them on the
     * main thread. paletteColors is loaded before that task is queued because the task reads it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        Bundle bundle = getArguments();
        openBySelf = (bundle != null) && bundle.getBoolean("key.open_by_self", false);

        isSupported = ContactStore.isSpecialAccount(getPeerId());

        rootLayout = (FrameLayout) inflater.inflate(ai.evroza.videochat.R.layout.ds, container, false);
        paintView = (PaintView) rootLayout.findViewById(ai.evroza.videochat.R.id.p);
        paintView.setStrokeListener(this);
        paintView.setSizeListener(this);
        if (openBySelf) {
            //  set the current background as default
            paintView.receiveStroke(currentBackground, false);
        }
        toolbarLayout = (LinearLayout)rootLayout.findViewById(ai.evroza.videochat.R.id.dr);

        colorButton = (ImageButton) rootLayout.findViewById(ai.evroza.videochat.R.id.ga);
        backgroundButton = (ImageButton) rootLayout.findViewById(ai.evroza.videochat.R.id.dz);
        cameraButton = (ImageButton) rootLayout.findViewById(ai.evroza.videochat.R.id.gz);
        saveButton = (ImageButton) rootLayout.findViewById(ai.evroza.videochat.R.id.gd);

        colorButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        paletteColors = getResources().getIntArray(ai.evroza.videochat.R.array.g);

        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                int index = UserDataManager.getCallRuntimeManager().getPenColor();
                int size = UserDataManager.getCallRuntimeManager().getPenSize();
                int type = UserDataManager.getCallRuntimeManager().getPenType();
                // An out-of-range stored index becomes a random palette index. Index 0 is then
                // replaced by a random index from 1 to length-1, so colour 0 is never picked at
                // startup. With 16 colours, nextInt(15) + 1 yields 1..15.
                if (!isColorIndexValid(index)) {
                    Random random = new Random();
                    int offset = random.nextInt(paletteColors.length);
                    index = offset;
                }

                if (index == 0) {
                    Random random = new Random();
                    int offset = random.nextInt(paletteColors.length - 1);
                    index = offset + 1;
                }

                if (type < 1 || type > 3)
                    type = 2;
                if (!isPenWidthValid(size))
                    size = colorWidthLevel;
                UserDataManager.getCallRuntimeManager().setPenColor(index);
                UserDataManager.getCallRuntimeManager().setPenType(type);
                UserDataManager.getCallRuntimeManager().setPenSize(size);
                final int finalIndex = index;
                final int finalType = type;
                final int finalSize = size;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The restored values are applied only if the views still exist when the
                        // main-thread task runs; otherwise nothing is applied, although the
                        // normalised values have already been saved.
                        if (colorButton == null || isDetached() || !isWindowAlive() || paintView == null)
                            return;
                        penColor = paletteColors[finalIndex];
                        paintMode = finalType;
                        colorWidthLevel = finalSize;
                        paintView.setPenTool(finalType, finalSize, penColor);
                    }
                });

            }
        });

        setHasOptionsMenu(true);
        return rootLayout;
    }


    /**
     * Marks the view active and starts one worker that replays stored strokes and then registers
     * strokeListener for live ones. Because registration happens after the replay, live strokes
     * are not delivered to the listener until the replay has finished. The temporary image is
     * loaded for camera or picture opens. A snackbar names the contact when another party opened
     * the board. The rotate tip is shown in portrait.
     */
    @Override
    public void onViewCreated(View container, Bundle savedInstance) {
        super.onViewCreated(container, savedInstance);
        isViewActive = true;
        Bundle bundle = getArguments();
        String openType = null;
        if (bundle != null) {
            openType = bundle.getString("key_open_type");
        }
        final String openTypeFinal = openType;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                replayingStrokes = true;
                UserDataManager.getCallRuntimeManager().queryStrokes(strokeListener);
                // When the fragment was opened for the camera or a picture, the held background
                // stroke is dropped, because the local image loaded below becomes the background
                // instead.
                if (!TextUtils.equals("open_type_camera", openTypeFinal) && !TextUtils.equals("open_type_picture", openTypeFinal)) {
                    boolean pending = pendingStroke != null;
                    if (replayingStrokes && pending) {
                        applyPeerBackground(pendingStroke);
                        pendingStroke = null;
                    }
                }
                replayingStrokes = false;
                UserDataManager.getCallRuntimeManager().addStrokeListener(strokeListener);
            }
        });
        if (!TextUtils.isEmpty(openType)) {
            if ("open_type_camera".equals(openType)) {
                loadCameraImage();
            } else if ("open_type_picture".equals(openType)) {
                loadPictureImage();
            }
        }
        String switchTrigger = null;
        if (bundle != null) {
            switchTrigger = bundle.getString("key.switch_trigger");
        }
        // Shown only when another party opened the board; the contact's masked name is used, or
        // the id turned into an international number when no contact is stored.
        if (!openBySelf && !TextUtils.isEmpty(switchTrigger)) {

            final String triggerId = switchTrigger;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ContactEntry contact = UserDataManager.getContactManager().getContact(triggerId);

                    String name = null;
                    if (contact != null) {
                        name = contact.getMaskedDisplayName();
                    } else {
                        name = PhoneNumberHelper.hidToInternationalNumber(triggerId);
                    }

                    String message = AppContext.get().getResources().getString(ai.evroza.videochat.R.string.b01, name);
                    TopSnackBarHelper.showSnackBar(rootLayout, message, -1);
                }
            });
        }
        // The tip is delayed 3000 ms when the switch snackbar is also on screen, and 10 ms
        // otherwise.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            showTipOnRotate(!TextUtils.isEmpty(switchTrigger));
        }
    }

    /**
     * Shows the tip only while the session's firstEnter counter reads exactly 1; onActivityCreated
     * increments that counter on a worker. The delayed main-thread task checks that the host
     * activity is still running before asking it for the button rectangle.
     */
    public void showTipOnRotate(final boolean isDelay) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callManager = UserDataManager.getCallRuntimeManager();
                if (callManager != null  && callManager.getSession() != null && callManager.getSession().firstEnter == 1) {
                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (hostActivity == null || hostActivity.isFinishing()) {
                                return;
                            }
                            Rect overRect = ((DalvenoCallActivity) hostActivity).getButtonRect();
                            showTip(overRect);
                        }
                    }, isDelay ? 3000 : 10);
                }
            }
        });
    }

    /**
     * Unregisters strokeListener on a worker, using a local copy because the field is nulled a few
     * lines later. The background drawable is detached before the bitmap is recycled, so the root
     * never draws a recycled bitmap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (strokeListener != null) {
            final CallManager.StrokeListener listener = strokeListener;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getCallRuntimeManager().removeStrokeListener(listener);
                }
            });
        }
        setHasOptionsMenu(false);
        isViewActive = false;
        if (rootLayout != null) {
            rootLayout.setBackgroundDrawable(null);
        }
        final Bitmap b = backgroundBitmap;
        backgroundBitmap = null;
        backgroundCanvas = null;
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
        strokeListener = null;
        if (paintView != null) {
            paintView.releaseBitmap();
            paintView = null;
        }
    }

    /**
     * Takes the session id when hosted by the call activity, the window manager for the tip, and
     * the wired-headset state. It also increments the session's firstEnter counter on a worker,
     * which showTipOnRotate later reads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Activity act = hostActivity;
        if (act != null) {
            if (act instanceof DalvenoCallActivity) {
                final DalvenoCallActivity act1 = (DalvenoCallActivity) act;
                callSessionId = CallHelper.getSessionId();
            }
        }
        windowManager = getActivity().getWindowManager();
        super.onActivityCreated(savedInstanceState);
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        headsetPlugged = am.isWiredHeadsetOn();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callManager = UserDataManager.getCallRuntimeManager();
                CallSessionEntry callSessionEntry = null;
                if (callManager != null) {
                    callSessionEntry = callManager.getSession();
                }
                if (callSessionEntry != null) {
                    callSessionEntry.firstEnter += 1;
                }
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Starts the 15 s auto-hide countdown each time the fragment resumes; onPause cancels it.
        handler.postDelayed(autoHideTask, 15000);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(autoHideTask);
    }
    /**
     * Dismisses the clear dialog, releases the paint bitmap and drops the view references. It also
     * removes any tip window. Because paintView is nulled here, the paintView release in onDestroy
     * then finds null.
     */
    @Override
    public void onDestroyView() {
        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = null;
        rootLayout = null;
        if (paintView != null) {
            paintView.releaseBitmap();
        }
        paintView = null;
        colorButton = null;
        colorPicker = null;

        hideTip();

        colorClickListener = null;
        super.onDestroyView();
    }

    @Override
    public void onSessionStarted() {
        FileLogger.debug("session started");
    }

    @Override
    public void onSessionStateChanged(int state) {
        FileLogger.debug("session stopped");
    }

    /**
     * Handles every button in the toolbar, the picker and the background panel. Colour, background
     * and camera actions first refuse with a message while remoteVideoOn is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ai.evroza.videochat.R.id.ga:
                if (remoteVideoOn) {
                    String message = AppContext.get().getResources().getString(ai.evroza.videochat.R.string.awf);
                    CallMessageHelper.showCallMessage(AppContext.get(), message);
                    return;
                }

                // Only one overlay is open at a time: the background panel closes before the
                // picker opens.
                if (backgroundPanelShown) {
                    hideBackgroundPanel();
                }

                if (colorPickerShown && colorPicker != null) { //  处于展开状态
                    FileLogger.error("should not run to here, need to double check removeColorPicker()");
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), ai.evroza.videochat.R.anim.al);
                    colorPicker.startAnimation(animation);
                    colorPicker.setVisibility(View.VISIBLE);
                    colorPanel.setVisibility(View.GONE);
                    widthPanel.setVisibility(View.GONE);
                    colorModeButton.setSelected(true);
                    widthModeButton.setSelected(false);
                    colorPreviewCircle.setCircleColor(penColor);
                } else { //  唤出
                    // Opening the picker toggles the drawing mode on, hides the chrome and stops
                    // auto-hide while the user draws. It also makes the paint view interactive,
                    // reapplies the current pen, and persists the pen type.
                    if (paintView == null) return;
                    paintView.modeToggled = true;
                    setChromeVisible(paintView.modeToggled);
                    handler.removeCallbacks(autoHideTask);
                    paintView.interactive = true;
                    paintView.setPenTool(paintMode, colorWidthLevel, penColor);
                    showColorPicker(penColor, colorWidthLevel, widthLevel, penColor);
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            UserDataManager.getCallRuntimeManager().setPenType(paintMode);
                        }
                    });
                }
                break;
            case ai.evroza.videochat.R.id.dz:
                if (remoteVideoOn) {
                    String message = AppContext.get().getResources().getString(ai.evroza.videochat.R.string.awf);
                    CallMessageHelper.showCallMessage(AppContext.get(), message);
                    return;
                }

                // updateColorPicker(true) only hides the picker; it stays attached and counted as
                // shown, so it can reappear later.
                if (colorPickerShown) {
                    updateColorPicker(true);
                }

                if (backgroundButton.isSelected()) {
                    if (backgroundPanelShown) {
                        hideBackgroundPanel();
                    }
                    backgroundButton.setSelected(false);
                } else {
                    showBackgroundPanel();
                }
                break;

            case ai.evroza.videochat.R.id.gz:
                if (remoteVideoOn) {
                    String message = AppContext.get().getResources().getString(ai.evroza.videochat.R.string.awf);
                    CallMessageHelper.showCallMessage(AppContext.get(), message);
                    return;
                }

                if (backgroundPanelShown) {
                    hideBackgroundPanel();
                }

                // Frees memory on a worker before the camera opens. The permission calls return
                // true when a request was issued, and the flow then continues in
                // onRequestPermissionsResult under code 101 or 102.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserDataManager.trimMemory();
                        System.gc();
                    }
                });
                if (PermissionChecker3.requestCameraFragment(this, 101)) {
                    return;
                }
                if (PermissionChecker3.requestWriteExternalStorageFragment(this, 102)) {
                    return;
                }
                takePicture();
                break;

            case ai.evroza.videochat.R.id.gd:
                // When a request is issued, the save continues in onRequestPermissionsResult under
                // code 104.
                if (PermissionChecker3.requestWriteExternalStorageFragment(this, 104)) {
                    return;
                }
                saveCanvasImage();
                if (backgroundPanelShown) {
                    hideBackgroundPanel();
                }
                break;

            case ai.evroza.videochat.R.id.ft: // color mode
                if (paintView == null) return;
                if (colorPicker == null) return;
                hidePanels();

                // Colour mode always reapplies the pen with the colour width and the current
                // colour; the mode switch is not persisted here.
                paintMode = 2;
                paintView.setPenTool(paintMode, colorWidthLevel, penColor);

                colorModeButton.setSelected(true);
                widthModeButton.setSelected(false);
                colorPreviewCircle.setCircleColor(penColor);
                break;

            case ai.evroza.videochat.R.id.fw: // width mode
                if (paintView == null) return;
                if (colorPicker == null) return;
                hidePanels();

                // Width mode applies widthLevel through setEraserWidth and clears the preview
                // circle to transparent; the mode switch is persisted on a worker.
                paintMode = 1;
                paintView.setEraserWidth(paintMode, widthLevel);

                v.setSelected(true);
                colorModeButton.setSelected(false);
                widthModeButton.setSelected(true);
                colorPreviewCircle.setCircleColor(Color.TRANSPARENT);

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserDataManager.getCallRuntimeManager().setPenType(paintMode);
                    }
                });
                break;

            case ai.evroza.videochat.R.id.fy: // clear button
                if (paintView == null) return;
                if (colorPicker == null) return;
                hidePanels();
                // show confirm dialog
                showClearDialog();
                break;

            case ai.evroza.videochat.R.id.fu: // close picker
                if (paintView == null) return;
                if (colorPicker == null) return;
                // Closing removes the picker, turns drawing interaction off, and restarts the 15 s
                // auto-hide countdown.
                hideColorPicker();

                paintView.modeToggled = false;
                paintView.interactive = false;
                handler.postDelayed(autoHideTask, 15000);
                break;

            case ai.evroza.videochat.R.id.fx: // layers
                if (paintView == null) return;
                if (colorPicker == null) return;
                // Toggles the colour panel or the width panel, whichever matches the selected mode
                // button; the other panel is always hidden.
                if (colorModeButton.isSelected()) {
                    if (colorPanel.getVisibility() == View.VISIBLE) {
                        colorPanel.setVisibility(View.GONE);
                        widthPanel.setVisibility(View.GONE);
                    } else {
                        colorPanel.setVisibility(View.VISIBLE);
                        widthPanel.setVisibility(View.GONE);
                    }
                }

                if (widthModeButton.isSelected()) {
                    if (widthPanel.getVisibility() == View.VISIBLE) {
                        colorPanel.setVisibility(View.GONE);
                        widthPanel.setVisibility(View.GONE);
                    } else {
                        colorPanel.setVisibility(View.GONE);
                        widthPanel.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case ai.evroza.videochat.R.id.fz: // undo button
                if (paintView == null) return;
                if (colorPicker == null) return;
                if (paintView.canUndo()) {
                    hidePanels();
                    paintView.undo();
                }
                break;

            case ai.evroza.videochat.R.id.g1: // share image
                if (colorPickerShown) {
                    updateColorPicker(true);
                }

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserDataManager.trimMemory();
                        System.gc();
                    }
                });

                // When no permission request is needed, the panel closes and the share preview
                // starts at once; otherwise the share continues under code 103.
                if (!PermissionChecker3.requestWriteExternalStorageFragment(this, 103)) {
                    hideBackgroundPanel();
                    shareImage();
                }
                break;
        }
    }

    /**
     * At most one clear dialog exists; it is dismissed before a new one is made, and also in
     * onDestroyView, hideColorPicker and beforeSwitchApp.
     */
    ConfirmDialog confirmDialog;


    /**
     * Hides the picker while the non-cancelable dialog is up. Both buttons bring it back through
     * updateColorPicker(false), which still honours the 1000 ms touch rule. Only the positive
     * button erases the board, with flag false.
     */
    private void showClearDialog() {
        final Activity activity = hostActivity;
        if (activity == null || activity.isFinishing()) return;
        updateColorPicker(true);
        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setCancelable(false);
        confirmDialog.setMessage(ai.evroza.videochat.R.string.kz);

        confirmDialog.setPositiveButton(ai.evroza.videochat.R.string.kt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isWindowAlive()) return;
                dialog.dismiss();
                updateColorPicker(false);
                if (paintView != null)
                    paintView.eraseAll(false);
            }
        });

        confirmDialog.setNegativeButton(ai.evroza.videochat.R.string.bb, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isWindowAlive()) return;
                dialog.dismiss();
                updateColorPicker(false);
            }
        });
        confirmDialog.show();


    }

    /**
     * Exact membership test against sPenWidths: 10 is valid, while 12 is not.
     */
    boolean isPenWidthValid(int penWidth) {
        for (int sPenWidth : sPenWidths) {
            if (sPenWidth == penWidth) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false while the palette has not been loaded, as well as for any index outside
     * 0..length-1.
     */
    boolean isColorIndexValid(int index) {
        if (index < 0) return false;
        if (paletteColors == null) return false;
        return index < paletteColors.length;
    }

    /**
     * Flags the host activity as starting a sub-activity, then opens the full-screen preview built
     * from rootLayout with request code 2001. Failures to start it are only printed.
     */
    private void shareImage() {
        final DalvenoCallActivity activity = (DalvenoCallActivity)getActivity();
        if (activity.isFinishing() || isDetached()) return;
        activity.startingSubActivity = true;
        Intent intent = PictureUtils.createFullScreenPreviewIntent(rootLayout);
        if (intent != null) {
            try {
                BaseCallActivity.putAnimExtras(intent, 2, 2);
                startActivityForResult(intent, 2001);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the alternative full-screen preview with request code 2000; a failure to start it is
     * logged as an analytics permission event.
     */
    public void takePicture() {
        if (getActivity().isFinishing()) {
            return;
        }

        Intent intent = PictureUtils.createFullScreenPreviewAltIntent(rootLayout);
        if (intent != null) {
            try {
                BaseCallActivity.putAnimExtras(intent, 1, 1);
                startActivityForResult(intent, 2000);
            } catch (Exception e) {
                e.printStackTrace();
                Analytics.logEventWithParam(AppContext.get(), "yc_permission", "camera", "in_call_take_picture_camera_per_error");
            }
        }
    }

    /**
     * Acts only on RESULT_OK. Code 2000 loads the temp image in mode 30 and code 2001 in mode 20.
     * Any OK result, including codes passed to super, then erases the drawing with flag true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2000:
                    loadPictureImage();
                    break;
                case 2001:
                    loadCameraImage();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
            if (paintView != null) {
                paintView.eraseAll(true);
            }
        }
    }

    /**
     * Reads the shared temp image path and, 50 ms later on the main thread, makes it the
     * background in mode 20; the decode runs on that thread.
     */
    private void loadCameraImage() {
        final String path = PictureUtils.getTempFilePath(false);
        if (TextUtils.isEmpty(path)) return;
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isWindowAlive()) return;
                setBackgroundFromFile(path, 20, -1);
            }
        }, 50);
    }

    /**
     * Same path and delay as loadCameraImage, but in mode 30, which picks the sample size from the
     * image's longer side.
     */
    private void loadPictureImage() {
        final String path = PictureUtils.getTempFilePath(false);
        if (TextUtils.isEmpty(path)) return;
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isWindowAlive()) return;
                setBackgroundFromFile(path, 30, -1);
            }
        }, 50);
    }
    /**
     * Decodes an image twice: bounds first, then pixels with a sample size. It applies the EXIF
     * rotation and scales the result to fit a portrait short-by-long target. Mode 30 samples by
     * the longer side; mode 20 samples by the height only when it exceeds the long side. The
     * ratios use integer division, so 4000 / 1920 gives 2.
     */
    private Bitmap decodeBackground(String path, int displayMode) {
        if (rootLayout == null) return null;
        computeCanvasSize();

        float targetWidth = sShortSide * 1.0f;
        float targetHeight = sLongSide * 1.0f;

        BitmapFactory.Options bo2 = new BitmapFactory.Options();
        bo2.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bo2);
        if (displayMode == 30) {
            if (bo2.outHeight > bo2.outWidth) {
                float scaleX = bo2.outHeight / sLongSide;
                bo2.inSampleSize = (int) Math.max(scaleX, 1);
            } else {
                float scaleY = bo2.outWidth / sShortSide;
                bo2.inSampleSize = (int) Math.max(scaleY, 1);
            }
        } else if (displayMode == 20) {
            if (bo2.outHeight > (sLongSide)) {
                float scaleY = bo2.outHeight / sLongSide;
                bo2.inSampleSize = (int) scaleY;
            } else {
                bo2.inSampleSize = 1;
            }
        }
        bo2.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, bo2);
        if (bitmap == null) return null;
        int orientation = ImageUtils.getExifOrientation(path);
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            bitmap = ImageUtils.rotateByOrientation(bitmap, true, orientation);
        }

        // An image already matching either target side is returned unscaled.
        if (bitmap.getWidth() == targetWidth || bitmap.getHeight() == targetHeight) {
            return bitmap;
        }

        // The bounds aspect, measured before rotation, decides which side to fit. For example, a
        // 3000x4000 image with a 1017x1920 target has aspect 0.75 > 0.53, so the width is fitted.
        // After sampling by 2 it is 1500x2000, and it becomes 1017 x (1017 * 2000 / 1500) =
        // 1017x1356.
        if (bo2.outWidth * 1.0f / bo2.outHeight < targetWidth / targetHeight) {
            bitmap = ImageUtils.scale(bitmap, (int) (bitmap.getWidth() * targetHeight * 1.0f / bitmap.getHeight()),
                    (int) targetHeight, Bitmap.Config.RGB_565);
        } else {
            bitmap = ImageUtils.scale(bitmap, (int) targetWidth, (int) (targetWidth * bitmap.getHeight() * 1.0f / bitmap.getWidth()),
                    Bitmap.Config.RGB_565);
        }
        return bitmap;
    }

    /**
     * Logs in silently if needed, then JPEG-encodes the bitmap at a quality chosen from
     * jpegQuality and uploads it for this session. It announces the resulting URL to the peer in
     * an action-6 stroke and stores that stroke locally. It returns false on login failure, empty
     * bytes, a missing download entry, or DeprecatedChatException.
     */
    private boolean uploadBackground(Bitmap b) {
        if (b == null) return false;

        // upload the image to blob
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            LoginManager.peekInstance().loginSilently();
            loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                FileLogger.debug("relogin failed");
                return false;
            }
        }
        try {
            int quality = 30;
            if (jpegQuality > 0 && jpegQuality <= 95 && jpegQuality >= 85) {
                quality = 20;
            } else if (jpegQuality > 0 && jpegQuality < 85) {
                quality = 10;
            }
            byte[] imageData = ImageUtils.toByteArray(b, Bitmap.CompressFormat.JPEG, quality);
            if (imageData == null || imageData.length == 0)
                return false;

            final JsonResponse response = FileTransferClient.uploadBytes(loginEntry,"image/jpeg", imageData, (FileTransferClient.TransferListener) null, null, callSessionId);
            final JsonResponse.Download d = response == null ? null : response.download;
            if (d == null)
                return false;
            // send a message to the peer
            Stroke s = new Stroke();
            s.url = d.url;
            s.action = 6;
            s.dpi = ScreenUtils.getDensityDpi();
            // The sender's short side travels with the stroke; downloadBackground on the receiving
            // side divides by it to rescale the image.
            s.sourceScreenWidth = sShortSide;
            IdUtils.sendRemotePacket("AppTransfer", 4, 6, s.toJson(), null);
            // save strokes in local memory
            s.noScale = true;
            UserDataManager.getCallRuntimeManager().saveStroke(s);
            return true;
        } catch (DeprecatedChatException e) {
            return false;
        }
    }

    /**
     * Must run off the UI thread, which ensureNonUiThread enforces. It logs in silently if needed
     * and decodes the response stream inside onResponse into a holder. The holder is read right
     * after downloadFile returns, so only a bitmap delivered by then is used.
     */
    private Bitmap downloadBackground(String path, float sourceScreenWidth) {
        ThreadUtils.ensureNonUiThread();
        computeCanvasSize();

        // download the image as a bitmap from blob
        final ObjectHolder holder = new ObjectHolder();
        try {
            LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                LoginManager.peekInstance().loginSilently();
                loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    FileLogger.debug("relogin failed");
                    return null;
                }
            }

            FileTransferClient.downloadFile(loginEntry, path, new FileTransferClient.TransferListener() {
                @Override
                public void onProgress(String status, int type, long transmitted, long length) {
                }

                @Override
                public void onFailure(String url, int statusCode) {
                }

                @Override
                public void onResponse(int statusCode, String url, InputStream content) {
                    Bitmap b = null;
                    try {
                        b = BitmapFactory.decodeStream(content);
                    } catch (Throwable e) {
                        FileLogger.errorWithThrowable(e.getMessage(), e);
                    }

                    if (b != null) {
                        holder.getAndSet(b);
                    }
                }
            });
        } catch (DeprecatedChatException e) {
            FileLogger.debug(e.getMessage(), e);
        } catch (DeprecatedRequestException e) {
            FileLogger.debug(e.getMessage(), e);
        }

        if (holder.get() != null) {
            Bitmap b = (Bitmap) holder.get();
            // Rescales from the sender's screen to this one. For example, a sender short side of
            // 1440 against a local 1017 gives 0.706, so a 1000 px wide image becomes 706 px.
            float ratio = sShortSide / sourceScreenWidth;
            b = ImageUtils.scale(b, (int) (b.getWidth() * ratio), (int) (b.getHeight() * ratio), Bitmap.Config.RGB_565);
            return b;
        } else {
            return null;
        }
    }

    /**
     * Loads an image by mode: 20 and 30 decode a local file, and 50 downloads a URL. Any other
     * mode yields no bitmap and returns false. The new empty style becomes currentBackground
     * before drawing starts. It returns true once drawing is queued, not when the upload and cache
     * save have finished.
     */
    private boolean setBackgroundFromFile(String path, int displayMode, float sourceScreenWidth) {
        if (path == null) return false;
        settingBackground = true;
        imagePath = path;
        Bitmap bitmap = null;
        if (displayMode == 20) {
            bitmap = decodeBackground(path, 20);
        } else if (displayMode == 30) {
            bitmap = decodeBackground(path, 30);
        } else if (displayMode == 50) {
            bitmap = downloadBackground(path, sourceScreenWidth);
        }

        if (bitmap == null){
            settingBackground = false;
            return false;
        }

        final Bitmap finalBitmap = bitmap;
        final BackgroundStyle style = BackgroundStyle.empty();
        style.displayMode = displayMode;
        style.fillColor = -1;
        currentBackground = style;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                drawBackgroundBitmap(style, finalBitmap);
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // backgroundBitmap is null here only if the fragment was destroyed while
                        // drawing was queued; the flag is cleared so that waiting tasks stop
                        // polling.
                        if (backgroundBitmap == null) {
                            settingBackground = false;
                            return;
                        }
                        // local pictures are sent to the peer, downloaded ones are not
                        if (style.displayMode == 30 || style.displayMode == 20) {
                            Bitmap b = ImageUtils.rotateByOrientation(backgroundBitmap, false, ExifInterface.ORIENTATION_ROTATE_90);
                            uploadBackground(b);
                        }
                        FileLogger.debug("mSettingBackground:" + settingBackground);
                        saveBackgroundCache(backgroundBitmap);
                        settingBackground = false;
                    }
                });
            }
        });
        return true;
    }

    /**
     * Writes the current background as a quality-100 JPEG, replacing any earlier file. The name is
     * built from the session id and account id, exactly as applyPeerBackground expects when it
     * reloads the cache.
     */
    private void saveBackgroundCache(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        IdUtils.getRemoteService();
        String publicAccount = "";
        try {
            publicAccount = IdUtils.getRemoteService().getAccountId();
        } catch (RemoteException e) {
        }
        File file = new File(AppContext.get().getCacheDir(), callSessionId + "_" + publicAccount + "_paintng_call_background.jpg");
        FileLogger.debug("file:" + file.toString());
        if (file.exists()) {
            file.delete();
        }
        ImageUtils.saveToFile(bitmap, file, Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * Blocks a second save while one is queued or waiting; every exit path of the save task clears
     * it, except the 500 ms re-post, which keeps it set.
     */
    boolean saving = false;
    /**
     * Frees memory, then on a worker copies the background bitmap, draws the paint view's cache on
     * top, and saves the result with a notification. A failure shows a snackbar instead.
     */
    private void saveCanvasImage() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.trimMemory();
                System.gc();
            }
        });
        if (saving) return;
        saving = true;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (backgroundBitmap == null || paintView == null) {
                    saving = false;
                    return;
                }
                // Waits until a background that is being set has been drawn and cached, so the
                // saved picture includes it.
                if (settingBackground) {
                    ThreadDispatcher.getInternalHandler().postDelayed(this, 500);
                    return ;
                }
                Context context = AppContext.get();
                try {
                    Bitmap bitmap = backgroundBitmap.copy(Bitmap.Config.RGB_565, true);
                    Canvas canvas = new Canvas(bitmap);
                    paintView.drawCache(canvas);
                    PictureUtils.saveBitmapAndNotify(context, bitmap, rootLayout, true);
                } catch (Exception e) {
                    TopSnackBarHelper.showSnackBarRes(rootLayout, ai.evroza.videochat.R.string.ku, -1);
                    FileLogger.errorWithThrowable("save image failed", e);
                }
                saving = false;
            }
        });
    }

    @Override
    public void onStrokeData(int cmdType, String name, byte[] data) {
        // Forwards the paint view's outgoing stroke data to the peer on the same channel and with
        // the same value 6 that uploadBackground uses.
        IdUtils.sendRemotePacket("AppTransfer", cmdType, 6, name, data);
    }

    @Override
    public void onModeToggled(boolean toggled) {
        // Switching the mode off restarts the 15 s auto-hide countdown from now; the chrome
        // visibility follows the flag either way.
        if (!toggled) {
            handler.removeCallbacks(autoHideTask);
            handler.postDelayed(autoHideTask, 15000);
        }
        setChromeVisible(toggled);
    }


    /**
     * Tries to bring the picker back 1 s after the finger lifts. For example, with a touch-down at
     * 0 ms and an up at 200 ms, the check at 1200 ms passes because 1200 >= 1000. If another
     * touch-down came at 900 ms, that check fails (300 ms), and the one queued by the later up
     * shows it.
     */
    @Override
    public void onTouchUp() {
        touching = false;
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                updateColorPicker(false);
            }
        }, 1000);
    }

    @Override
    public void onTouchDown() {
        touching = true;
        lastTouchTime = SystemClock.uptimeMillis();
        // Hides the picker only on the first touch of a drawing burst; overlayHidden stays set
        // until updateColorPicker shows it again.
        if (overlayHidden) return;
        overlayHidden = true;
        updateColorPicker(true);
    }

    /**
     * Ignores calls where the size did not change. A real resize makes sure the background canvas
     * exists, then repaints it only for presets with displayMode 10 or 80; image backgrounds are
     * not redrawn here.
     */
    @Override
    public void onBoundsChanged(int w, int h, int oldW, int oldH) {
        FileLogger.debug("onSizeChanged IN");
        if (w == oldW && h == oldH) {
            FileLogger.debug("onSizeChanged return");
            return;
        }
        if (w > 0 && h > 0) {
            ensureBackgroundCanvas();
            if (currentBackground == null)
                return;
            if (10 == currentBackground.displayMode ||
                    80 == currentBackground.displayMode) {
                drawBackground(currentBackground);
            }
        }
        FileLogger.debug("onSizeChanged OUT");
    }

    private void hidePanels() {
        if (widthPanel.getVisibility() != View.GONE) {
            widthPanel.setVisibility(View.GONE);
        }
        if (colorPanel.getVisibility() != View.GONE) {
            colorPanel.setVisibility(View.GONE);
        }
    }

    /**
     * When the picker already counts as shown, it is only re-shown through
     * updateColorPicker(false). Otherwise it is inflated afresh, because hideColorPicker drops it,
     * and its state is rebuilt from the fields. colorPickerShown is set only on this inflating
     * path.
     */
    private synchronized void showColorPicker(int lastPenColor, int lastPenSize, int lastEraserSize, int penColor) {
        if (colorPickerShown) {
            updateColorPicker(false);
            return;
        }
        if (colorPicker == null) {
            colorPicker = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    ai.evroza.videochat.R.layout.s6, rootLayout, false);
            colorPicker.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    event.getY();
                    // A touch-down on the picker hides it and tells the paint view to ignore its
                    // first point. Returning false lets the event continue.
                    if( action == MotionEvent.ACTION_DOWN) {
                        updateColorPicker(true);
                        if (paintView != null) {
                            paintView.setIgnoreFirstPoint(true);
                        }
                    }
                    return false;
                }
            });
            colorPickerContainer = (ViewGroup)colorPicker.findViewById(R.id.ace);

            clearButton = (ImageButton) colorPicker.findViewById(R.id.fy);
            clearButton.setOnClickListener(this);

            undoButton = (ImageButton) colorPicker.findViewById(R.id.fz);
            undoButton.setOnClickListener(this);

            widthModeButton = (ImageButton) colorPicker.findViewById(R.id.fw);
            widthModeButton.setOnClickListener(this);

            colorModeButton = (ImageButton) colorPicker.findViewById(R.id.ft);
            colorModeButton.setOnClickListener(this);

            closePickerButton = (ImageButton) colorPicker.findViewById(R.id.fu);
            closePickerButton.setOnClickListener(this);

            colorPreviewCircle = (CircleView) colorPicker.findViewById(R.id.fv);
            colorPreviewCircle.setCircleWidth(ScreenUtils.getDensityDpi() * 20 / 160);
            colorPreviewCircle.setCircleColor(this.penColor);

            layerToggleButton = (LinearLayout) colorPicker.findViewById(R.id.fx);
            layerToggleButton.setOnClickListener(this);

            colorPanel = (ViewGroup)colorPicker.findViewById(R.id.aca);
            ((LinearLayout)colorPicker.findViewById(R.id.acb)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            widthPanel = (ViewGroup)colorPicker.findViewById(R.id.acd);
            widthPanel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            CircleView pensizeView = (CircleView) colorPicker.findViewById(R.id.tt);
            pensizeView.setCircleWidth(ScreenUtils.getDensityDpi() * lastPenSize / 160);
            pensizeView.setCircleColor(penColor);

            CircleView eraserSizeView = (CircleView) colorPicker.findViewById(R.id.wp);
            eraserSizeView.setCircleWidth(ScreenUtils.getDensityDpi() * lastEraserSize / 160);
            eraserSizeView.setCircleColor(Color.TRANSPARENT);

            colorModeButton.setSelected(true);
            SeekBar eraserSizeSeekBar = (SeekBar) colorPicker.findViewById(R.id.wq);
            SeekBar penSizeSeekBar = (SeekBar) colorPicker.findViewById(R.id.dy);
            penSizeSeekBar.setOnSeekBarChangeListener(new BrushSizeListener(pensizeView));
            eraserSizeSeekBar.setOnSeekBarChangeListener(new BrushSizeListener(eraserSizeView));
            // Turns a stored width back into a seek-bar step: 2 gives 0, 6 gives 20, and so on up
            // to 22, which gives 100. Any other value gives 0. The eraser bar below uses the same
            // table.
            switch (lastPenSize){
                case 2:
                    penSizeSeekBar.setProgress(0);
                    break;
                case 6:
                    penSizeSeekBar.setProgress(20);
                    break;
                case 10:
                    penSizeSeekBar.setProgress(40);
                    break;
                case 14:
                    penSizeSeekBar.setProgress(60);
                    break;
                case 18:
                    penSizeSeekBar.setProgress(80);
                    break;
                case 22:
                    penSizeSeekBar.setProgress(100);
                    break;
                default:
                    penSizeSeekBar.setProgress(0);
            }

            switch (lastEraserSize){
                case 2:
                    eraserSizeSeekBar.setProgress(0);
                    break;
                case 6:
                    eraserSizeSeekBar.setProgress(20);
                    break;
                case 10:
                    eraserSizeSeekBar.setProgress(40);
                    break;
                case 14:
                    eraserSizeSeekBar.setProgress(60);
                    break;
                case 18:
                    eraserSizeSeekBar.setProgress(80);
                    break;
                case 22:
                    eraserSizeSeekBar.setProgress(100);
                    break;
                default:
                    eraserSizeSeekBar.setProgress(0);
            }

            // Swatches are tagged with their palette index for colorClickListener. A swatch starts
            // selected only when its colour equals penColor and the pen mode (2) is active.
            for (int i = 0; i < sColorViewIds.length; i++) {
                ColorRoundView colorView = (ColorRoundView)(colorPicker.findViewById(sColorViewIds[i]));
                if (colorView == null) continue;
                colorView.setBackgroundColor(paletteColors[i]);
                colorView.setTag(i);
                colorView.setOnClickListener(colorClickListener);
                if (this.penColor == paletteColors[i] && paintMode == 2) {
                    pensizeView.setCircleColor(paletteColors[i]);
                    colorView.setSelected(true);
                } else {
                    colorView.setSelected(false);
                }
            }
            rootLayout.addView(colorPicker);

            colorPickerShown = true;
        }
    }

    /**
     * Does nothing unless the picker is shown. If the picker is no longer attached to rootLayout,
     * only the flags are reset. Otherwise it animates out, is removed and dropped, and paintMode
     * returns to 2. onModeToggled(false) then restarts auto-hide and shows the chrome, and any
     * clear dialog is dismissed.
     */
    private synchronized void hideColorPicker() {
        if (colorPicker == null || !colorPickerShown) {
            return;
        }
        if (colorPicker.getParent() != rootLayout) {
            colorPickerShown = false;
            colorPicker = null;
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), ai.evroza.videochat.R.anim.am);
        colorPicker.startAnimation(animation);
        rootLayout.removeView(colorPicker);
        colorPickerShown = false;
        colorButton.setSelected(false);

        colorPicker = null;

        paintMode = 2;

        onModeToggled(false);
        if (confirmDialog != null) {
            DialogUtils.dismissDialog(confirmDialog);
        }
    }

    /**
     * Reads the palette index from the swatch tag and updates both preview circles and the swatch
     * selection. It switches to pen mode 2, applies the colour to the paint view, and persists the
     * index and type on a worker.
     */
    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!colorPickerShown || colorPicker == null) return;

            final int index = (Integer)v.getTag();
            int color = paletteColors[index];

            CircleView colorCircle = (CircleView)colorPicker.findViewById(R.id.tt);
            colorCircle.setCircleColor(color);
            colorPreviewCircle.setCircleColor(color);
            for (int i = 0; i < sColorViewIds.length; i++) {
                ColorRoundView colorView = (ColorRoundView)(colorPicker.findViewById(sColorViewIds[i]));
                if (colorView == null) continue;
                if (i == index) {
                    colorView.setSelected(true);
                } else {
                    colorView.setSelected(false);
                }
            }
            if (v instanceof ColorRoundView) {
                ((ColorRoundView) v).setSelected(true);
            }
            FileLogger.debug("User select color: " + HexCodec.intToHex(color));
            penColor = color;
            paintMode = 2;
            if (paintMode != 1) {
                if (paintView == null) return;
                paintView.setPenTool(paintMode, colorWidthLevel, penColor);
                paintView.setPenColor(color);
            }
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getCallRuntimeManager().setPenColor(index);
                    UserDataManager.getCallRuntimeManager().setPenType(paintMode);
                }
            });
        }
    };
    
    int selectedColorIndex = -1;

    /**
     * One instance per seek bar, each driving its own preview circle. Circle sizes are width * dpi
     * / 160; for example, width 18 at 480 dpi gives 54 px.
     */
    class BrushSizeListener implements SeekBar.OnSeekBarChangeListener{

        private CircleView circle = null;

        BrushSizeListener(CircleView brushView){
            circle = brushView;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int penSize = sPenWidths[1];
            // Progress ranges map to widths: 0..10 gives 2, 11..30 gives 6, 31..50 gives 10,
            // 51..70 gives 14, 71..90 gives 18, and 91..100 gives 22.
            if (progress >= 0 && progress <= 10){
                penSize = sPenWidths[0];
            } else if (progress > 10 && progress <= 30){
                penSize = sPenWidths[1];
            } else if (progress > 30 && progress <= 50){
                penSize = sPenWidths[2];
            } else if (progress > 50 && progress <= 70){
                penSize = sPenWidths[3];
            } else if (progress > 70 && progress <= 90){
                penSize = sPenWidths[4];
            } else if (progress > 90 && progress <= 100){
                penSize = sPenWidths[5];
            }
            circle.setCircleWidth(penSize * ScreenUtils.getDensityDpi() / 160);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {


        }

        /**
         * On release, the bar snaps to the step of its range, which makes onProgressChanged run
         * again with the same width. The width then goes to colorWidthLevel or widthLevel
         * according to the current paintMode, is applied to the paint view, and is persisted on a
         * worker.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            int penSize = sPenWidths[1];
            // snap the bar to the nearest step
            if (progress >= 0 && progress <= 10) {
                penSize = sPenWidths[0];
                seekBar.setProgress(0);
            } else if (progress > 10 && progress <= 30) {
                penSize = sPenWidths[1];
                seekBar.setProgress(20);
            } else if (progress > 30 && progress <= 50) {
                penSize = sPenWidths[2];
                seekBar.setProgress(40);
            } else if (progress > 50 && progress <= 70) {
                penSize = sPenWidths[3];
                seekBar.setProgress(60);
            } else if (progress > 70 && progress <= 90) {
                penSize = sPenWidths[4];
                seekBar.setProgress(80);
            } else if (progress > 90 && progress <= 100) {
                penSize = sPenWidths[5];
                seekBar.setProgress(100);
            }
            if (paintMode == 2) {
                colorWidthLevel = penSize;
            } else {
                widthLevel = penSize;
            }
            circle.setCircleWidth(penSize * ScreenUtils.getDensityDpi() / 160);

            if (paintView != null) {
                if (paintMode == 2) {
                    paintView.setPenTool(paintMode, colorWidthLevel, penColor);
                } else {
                    paintView.setEraserWidth(paintMode, widthLevel);
                }
            }

            // store pen size
            final int finalSize = penSize;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getCallRuntimeManager().setPenSize(finalSize);
                }
            });
        }
    }

    /**
     * With toHide, the picker and both panels fade out but stay attached and counted as shown.
     * Otherwise the picker reappears only when no finger is down and at least 1000 ms have passed
     * since the last touch-down. If it was detached elsewhere, the state is reset instead.
     */
    private synchronized void updateColorPicker(boolean toHide) {
        if (colorPicker == null || !colorPickerShown) return ;
        if (colorPicker.getParent() != rootLayout) {
            colorPickerShown = false;
            colorPicker = null;
            return;
        }
        if (toHide) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), ai.evroza.videochat.R.anim.am);
            colorPicker.startAnimation(animation);
            colorPicker.setVisibility(View.GONE);
            colorPanel.setVisibility(View.GONE);
            widthPanel.setVisibility(View.GONE);
        } else if (!touching && SystemClock.uptimeMillis() - lastTouchTime >= 1000) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), ai.evroza.videochat.R.anim.al);
            colorPicker.startAnimation(animation);
            colorPicker.setVisibility(View.VISIBLE);
            overlayHidden = false;
        }
    }

    /**
     * Inflates the panel once and reuses it, refreshing only the tags and check marks on later
     * openings. It then attaches the panel under rootLayout and positions it from the background
     * button and the paint view's height.
     */
    private synchronized void showBackgroundPanel() {
        if (backgroundPanelShown) {
            return;
        }

        if (backgroundPanel == null) {
            backgroundPanel = (ViewGroup) getActivity().getLayoutInflater().inflate(ai.evroza.videochat.R.layout.dt, rootLayout, false);
            backgroundPanel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch-down anywhere on the panel closes it, and every touch is consumed so
                    // that none reaches the board.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                       hideBackgroundPanel();
                    }
                    return true;
                }
            });

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a different preset, compared by label, makes it current, paints it,
                    // and hands it to the paint view with flag true. It then updates the check
                    // marks and erases the drawing with flag true. Any tap closes the panel.
                    if (paintView == null) return;
                    BackgroundStyle style = (BackgroundStyle) v.getTag();
                    if (style != null && !style.label.equals(currentBackground.label)) {
                        currentBackground = style;
                        drawBackground(style);
                        paintView.receiveStroke(style, true);

                        for (int i = 0; i < sBackgroundThumbIds.length; i++) {
                            AppCompatCheckBox cb = (AppCompatCheckBox) backgroundPanel.findViewById(sBackgroundCheckIds[i]);
                            BackgroundStyle bStyle = sBackgrounds.get(i);
                            boolean selected = bStyle == currentBackground;
                            if (selected) {
                                cb.setVisibility(View.VISIBLE);
                            } else {
                                cb.setVisibility(View.GONE);
                            }
                        }
                        if (paintView != null) {
                            paintView.eraseAll(true);
                        }
                    }
                    hideBackgroundPanel();
                }
            };
            ((ImageView) backgroundPanel.findViewById(R.id.g1)).setOnClickListener(this);
            for (int i = 0; i < sBackgroundThumbIds.length; i++) {
                RoundedImageView iv = (RoundedImageView) backgroundPanel.findViewById(sBackgroundThumbIds[i]);
                BackgroundStyle bStyle = sBackgrounds.get(i);
                iv.setCornerRadius(ScreenUtils.dpToPxFloat(3));
                // For displayMode 80 the preset's patternResId is used directly as a colour; other
                // presets load the resource as an 87x113 dp thumbnail.
                if (bStyle.displayMode == 80) {
                    iv.setImageDrawable(new ColorDrawable(bStyle.patternResId));
                } else {
                    iv.setImageBitmap(ImageUtils.loadResource(bStyle.patternResId, ScreenUtils.dpToPx(87), ScreenUtils.dpToPx(113)));
                }
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setTag(bStyle);
                iv.setOnClickListener(clickListener);
                AppCompatCheckBox cb = (AppCompatCheckBox) backgroundPanel.findViewById(sBackgroundCheckIds[i]);

                if (currentBackground != null && currentBackground == bStyle) {
                    cb.setVisibility(View.VISIBLE);
                } else {
                    cb.setVisibility(View.GONE);
                }
            }
        } else {
            for (int i = 0; i < sBackgroundThumbIds.length; i++) {
                RoundedImageView iv = (RoundedImageView) backgroundPanel.findViewById(sBackgroundThumbIds[i]);
                BackgroundStyle bStyle = sBackgrounds.get(i);
                iv.setTag(bStyle);
                AppCompatCheckBox cb = (AppCompatCheckBox) backgroundPanel.findViewById(sBackgroundCheckIds[i]);
                boolean selected = currentBackground != null && currentBackground.label != null && currentBackground.label.equals(bStyle.label);
                if (selected) {
                    cb.setVisibility(View.VISIBLE);
                } else {
                    cb.setVisibility(View.GONE);
                }
            }
        }
        backgroundButton.setSelected(true);

        rootLayout.addView(backgroundPanel);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backgroundPanel.getLayoutParams();
        if (paintView != null) {
            // The top margin is the button's y plus an eighth of the paint view's height, minus 12
            // dp. The right margin of 61 dp is 183 px at density 3.
            lp.topMargin = (int) (backgroundButton.getY() + paintView.getHeight() / 8 - ScreenUtils.getDensity() * 12);
        }
        lp.rightMargin = (int)(61 * ScreenUtils.getDensity());
        backgroundPanelShown = true;
    }

    /**
     * Acts only while the panel is shown and still attached to rootLayout; it animates the panel
     * out, detaches it, and deselects the background button.
     */
    private synchronized void hideBackgroundPanel() {
        if (backgroundPanel == null || !backgroundPanelShown) return;

        if (backgroundPanel.getParent() != rootLayout)
            return;

        Animation animation = AnimationUtils.loadAnimation(getActivity(), ai.evroza.videochat.R.anim.aa);
        backgroundPanel.startAnimation(animation);
        rootLayout.removeView(backgroundPanel);
        backgroundPanelShown = false;
        backgroundButton.setSelected(false);
    }



    @Override
    public void onMediaStats(long delay, int quality, float jitter) {
        super.onMediaStats(delay, quality, jitter);
        // Stores the jitter reading that uploadBackground turns into a JPEG quality.
        this.jpegQuality = jitter;
    }


    @Override
    public boolean isVideoMode() {
        return true;
    }

    @Override
    public void onStatusText(int status, String text) {
    }


    @Override
    public void onAudioStats(long delay, int quality, float jitter) {
    }

    @Override
    public void onRawStats(long millis, double[] stats) {
    }

    /**
     * Ignores a null entry, an ended call, and a missing or finishing activity, and acts only for
     * supported accounts. A 300 ms delayed check of the remote status runs alongside a worker that
     * applies this user's member locks from the entry.
     */
    @Override
    public void onCallEntryLoaded(String msgType, final CallRuntimeEntry entry) {
        final DalvenoCallActivity act = (DalvenoCallActivity) getActivity();
        if (entry == null || "CallEnded".equals(msgType) || act == null || act.isFinishing() || isDetached()) return;
        if (isSupported) {
            ThreadDispatcher.postToInternalDelayed(new Runnable() {
                @Override
                public void run() {
                    VoipService remoteService = IdUtils.getRemoteService();
                    if (remoteService == null) return;
                    try {
                        final int status = remoteService.getStatus();
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DalvenoCallActivity act2 = DalvenoCallActivity.getInstance();
                                // Settles the call only if the remote status is 4 after a 300 ms
                                // delay and the window is still alive: a pending close of the
                                // call page is cancelled.
                                if (isWindowAlive() && status == 4 && act2 != null) {
                                    act2.cancelScheduledClose();
                                    callMode = entry.activeCount;
                                }
                            }
                        });
                    } catch (RemoteException e) {
                        // ignored
                    }
                }
            }, 300);

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                    String hid = null;
                    // Only a logged-in user's hid can find its member entry; without one, the menu
                    // and board locks are left unchanged.
                    if (loginEntry != null && loginEntry.isLoggedIn()) {
                        hid = loginEntry.hid;
                    }
                    if (hid != null) {
                        CallRuntimeEntry.Member member = entry.getMembers().get(hid);
                        if (member != null) {
                            if (member.lockAppId) {
                                act.menuLocked = true;
                            } else {
                                act.menuLocked = false;
                            }

                            // A board lock closes an open picker, turns off drawing, restarts
                            // auto-hide, switches the three buttons to their alternative icons,
                            // and resets the paint view once. Clearing the lock restores the icons
                            // but keeps the paint view as it is.
                            if (member.lockWhiteBoard) {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (colorPickerShown && colorPicker != null && paintView != null) {
                                            hideColorPicker();
                                            paintView.modeToggled = false;
                                            paintView.interactive = false;
                                            handler.postDelayed(autoHideTask, 15000);
                                        }

                                        if (!remoteVideoOn) {
                                            remoteVideoOn = true;
                                            colorButton.setImageResource(ai.evroza.videochat.R.drawable.jw);
                                            backgroundButton.setImageResource(ai.evroza.videochat.R.drawable.kx);
                                            cameraButton.setImageResource(ai.evroza.videochat.R.drawable.l2);
                                            if (paintView != null) {
                                                paintView.reset();
                                            }
                                        }
                                    }
                                });
                            } else {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (remoteVideoOn) {
                                            remoteVideoOn = false;
                                            colorButton.setImageResource(ai.evroza.videochat.R.drawable.jv);
                                            backgroundButton.setImageResource(ai.evroza.videochat.R.drawable.kw);
                                            cameraButton.setImageResource(ai.evroza.videochat.R.drawable.l1);
                                        }
                                    }
                                });
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Skipped while a wired headset is plugged in. The tip is measured at exactly 200 dp wide and
     * placed with its right edge 30 dp past the rectangle's centre, 25 dp below its top. For
     * example, a centre of 950 with a 600 px tip and 90 px for 30 dp gives x = 440. It hides
     * itself after 5 s.
     */
    private void showTip(Rect rect) {
        if(headsetPlugged){
            return;
        }
        tipView = (ViewGroup) LayoutInflater.from(AppContext.get()).inflate(ai.evroza.videochat.R.layout.fu, null);
        tipView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.dpToPx(200), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        TextView textView= (TextView) tipView.findViewById(R.id.amp);
        textView.setText(R.string.b_m);
        showWindowView(tipView, rect.left / 2 + rect.right / 2 - tipView.getMeasuredWidth() + ScreenUtils.dpToPx(30), rect.top + ScreenUtils.dpToPx(25));
        tipShowing = true;
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                hideTip();
            }
        }, 5000);
    }

    /**
     * tipShowing guards against removing the tip window twice, since both the 5 s timer and
     * onDestroyView call this.
     */
    private void hideTip() {
        if (tipShowing) {
            removeWindowView(tipView);
            tipShowing = false;
        }
    }



    /**
     * Adds the view as a non-focusable, transparent attached-dialog window of 200 dp width with
     * top-left gravity, so x and y are offsets from the top-left corner. Errors from addView are
     * swallowed.
     */
    public void showWindowView(View listView, int x, int y) {
        if (listView == null)
            return;
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(ScreenUtils.dpToPx(200) ,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        try {
            windowManager.addView(listView, params);
        } catch (Exception e) {
        }

    }

    /**
     * Errors from removeView, such as a view that was never added, are swallowed.
     */
    public void removeWindowView(View view) {
        try {
            windowManager.removeView(view);
        } catch (Exception e) {

        }
    }

    /**
     * Dismisses the clear dialog before the app switch and records the colour index that was
     * passed in.
     */
    @Override
    public void beforeSwitchApp(int switchType, int colorIndex) {
        super.beforeSwitchApp(switchType, colorIndex);
        if (confirmDialog != null) {
            DialogUtils.dismissDialog(confirmDialog);
        }

        this.selectedColorIndex = colorIndex;
    }


    /**
     * true hides the secondary container and the toolbar, also closing the background panel; false
     * shows both again. Only acts when hosted in DalvenoCallActivity.
     */
    private void setChromeVisible(boolean visible) {

        // Does nothing outside the call activity. Hiding animates out only the parts that are
        // currently visible, while showing animates both parts in unconditionally.
        FragmentActivity hostAct = getActivity();
        if (hostAct == null || !(hostAct instanceof DalvenoCallActivity))
            return;
        if (visible) {
            View sdv = ((DalvenoCallActivity) hostAct).getSecondaryContainer();
            if (sdv != null && sdv.getVisibility() == View.VISIBLE) {
                sdv.startAnimation(AnimationUtils.makeOutAnimation(getActivity(), false));
                sdv.setVisibility(View.GONE);
            }

            if (toolbarLayout != null) {
                if (toolbarLayout.getVisibility() == View.VISIBLE) {
                    toolbarLayout.startAnimation(AnimationUtils.makeOutAnimation(getActivity(), true));
                    toolbarLayout.setVisibility(View.GONE);
                    hideBackgroundPanel();
                }
            }
        } else {
            View sdv = ((DalvenoCallActivity) hostAct).getSecondaryContainer();
            sdv.startAnimation(AnimationUtils.makeInAnimation(getActivity(), true));
            sdv.setVisibility(View.VISIBLE);
            if (toolbarLayout != null) {
                toolbarLayout.startAnimation(AnimationUtils.makeInAnimation(getActivity(), false));
                toolbarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resumes the flows started in onClick once the first permission is granted. 101 (camera) asks
     * for storage next and takes the picture only if no request is pending. 102 takes the picture,
     * 103 shares, and 104 saves and closes the panel. A denial ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!PermissionChecker3.requestWriteExternalStorageFragment(this, 102))
                        takePicture();
                }
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                }
                break;
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveCanvasImage();
                    if (backgroundPanelShown) {
                        hideBackgroundPanel();
                    }
                }
                break;
        }

    }

    @Override
    public void onAvatarLoaded(Bitmap bitmap) {
    }

}
