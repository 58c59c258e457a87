/*
 * Lets the user draw a doodle on a square canvas one screen-width wide, add a movable text
 * overlay, and send the result to the peer named by the thread id. onCreate wires the toolbar,
 * panels and listeners to an OfflinePaintView. It then either starts a fresh doodle or reloads an
 * existing doodle message by its uuid. A background comes from a static preset or from a camera or
 * gallery picture. Pictures are decoded on a worker, drawn on the main thread and saved to one of
 * two alternating cache files. Sending draws strokes and text into the paint view's background
 * bitmap, builds the message entry and payload, and stores several image sizes. The activity, its
 * listeners and worker tasks share the paint view's public fields (backgroundBitmap,
 * backgroundCanvas, currentBackground, textEditor, textScale), reading and writing them from both
 * the main thread and worker threads.
 */
package com.dalveno.ui.odm;

import ai.evroza.videochat.BackgroundStyle;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.ConfirmDialog;
import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.DialogUtils;
import ai.evroza.videochat.DigestUtil;
import ai.evroza.videochat.DoodleListAdapter;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.GzipUtils;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.KeyboardUtils;
import ai.evroza.videochat.LocaleHelper;
import ai.evroza.videochat.MessageSender;
import ai.evroza.videochat.MotionUtils;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.PictureUtils;
import ai.evroza.videochat.PriorityThread;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ResourceUtils;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.SessionTracker;
import ai.evroza.videochat.SimpleVoiceMessageStorage;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.TextItem;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.View3dAnimation;
import ai.evroza.videochat.ViewUtils2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.dalveno.cmp.PageTopBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.call.paint.CircleView;
import com.dalveno.ui.call.paint.ColorRoundView;
import com.dalveno.ui.call.paint.Stroke;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.odm.paint.OfflinePaintView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The activity is the click listener for every toolbar button, and the state and size listener of
 * its paint view. onClick dispatches on the view id and then always passes that id to
 * animateSelectedTab, which switches the visible panel.
 */
public class OfflineDoodleActivity extends Activity implements View.OnClickListener, OfflinePaintView.StateListener, OfflinePaintView.SizeListener {

    /**
     * Shared by every instance and filled once in the static block. A preset's index here is its
     * tag in the background grid, and its grid position is that index plus 2, because two picture
     * buttons come first.
     */
    static final CircularDeque<BackgroundStyle> backgroundPresets;
    private MessageSender messageSender;
    private String threadId;
    private RelativeLayout textPanel;
    private RelativeLayout colorPanel;
    private FrameLayout paintContainer;
    private GridView backgroundGrid;
    private LinearLayout bottomBar;
    private RelativeLayout palettePanel;
    /**
     * Button ids of the pen palette. Entry 0 (R.id.f8) becomes the eraser in setupPalette, and the
     * other fifteen become pen colours.
     */
    static int[] paletteButtonIds;
    /**
     * Button ids of the text colour panel. Button i gets paletteColors[i + 1], so this array with
     * 16 ids needs at least 17 palette entries.
     */
    static int[] colorButtonIds;
    /**
     * Brush widths in pixels. The constructor takes entry 2 (9) as the default, and the seek bar
     * in setupPalette snaps to these same six values.
     */
    static int[] strokeWidthSteps;
    /**
     * Background in force before a camera or gallery pick, so that a cancelled pick can put it
     * back in restoreBackground.
     */
    BackgroundStyle previousBackground;
    /**
     * Starts at the sentinel -100. It becomes R.id.dz when a picture flow or the background grid
     * starts, and returns to -100 after the text tab opens.
     */
    private int lastSelectedId;
    LinearLayout rootView;
    OfflinePaintView paintView;
    private ImageButton styleButton;
    private ColorRoundView eraserView;
    private ImageButton textButton;
    private ImageButton brushButton;
    private ImageButton undoButton;
    private ImageButton clearButton;
    public ImageView sendButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ToggleButton textBgToggle;
    private ImageView backButton;
    private SeekBar sizeSeekBar;
    int[] paletteColors;
    DoodleListAdapter backgroundAdapter;
    List<BackgroundItem> backgroundItems;
    /**
     * Path of the background file most recently saved. saveBackgroundFile reads it to choose the
     * other of its two file names, and restoreBackground reloads it after a cancelled pick.
     */
    String tempBackgroundPath;
    /**
     * Set when a newly taken or picked picture is being applied, and cleared again by
     * prepareBackgroundChange.
     */
    public boolean hasNewPicture;
    boolean backgroundSavedFlag;
    boolean tempBackgroundFlag;
    /**
     * Absolute path of the cache file written by the latest saveBackgroundFile for display modes
     * 20, 30 or 70.
     */
    String currentBackgroundPath;
    /**
     * True while the background was last drawn from a preset. prepareBackgroundChange then drops
     * both paths instead of keeping the old file as temp.
     */
    boolean isResourceBackground;
    boolean hasBackgroundFlag;
    /**
     * Pen tool mode passed to the paint view. 2 draws with penColor, and 1 is set by the eraser
     * button (R.id.f8).
     */
    int penMode;
    /**
     * brushSize and activeBrushSize are always written together by the seek bar; the pen tool
     * reads activeBrushSize.
     */
    int brushSize;
    int activeBrushSize;
    /**
     * Pen and text colours are ARGB ints. The text colour starts at -16777216, which is opaque
     * black (0xFF000000). onCreate later overwrites the pen colour with a random palette entry.
     */
    int penColor;
    int textColor;
    ColorRoundView selectedPaletteView;
    ColorRoundView selectedColorView;
    CircleView sizePreviewView;
    /**
     * True while a send is running on the PriorityThread; reset when that thread finishes its
     * normal path.
     */
    boolean sendingFlag;
    PageTopBar topBar;
    /**
     * Guard checked and set by the synchronized sendDoodleMessage, so a second tap on send while
     * one is running does nothing.
     */
    private boolean sendingInProgress;
    String messageUuid;
    MessageEntry messageEntry;
    private View.OnClickListener paletteClickListener;
    private View.OnClickListener colorClickListener;
    private final View.OnClickListener editClickListener;
    private final View.OnClickListener paintClickListener;
    private final View.OnFocusChangeListener focusChangeListener;
    /**
     * isDragging and dragCount are filled by touchListener from the editor's move events.
     * editClickListener reads them to tell a tap from a drag.
     */
    private boolean isDragging;
    private int dragCount;
    private final View.OnTouchListener touchListener;
    /**
     * Weak reference so onDestroy can dismiss a still-open exit dialog without the activity
     * keeping the dialog alive.
     */
    private WeakReference<ConfirmDialog> exitDialogRef;

    static
    {
        // Static setup runs once per class load. The preset deque is built here, so presets chosen
        // in one instance stay the same objects for the next.
        backgroundPresets = new CircularDeque<BackgroundStyle>();
        paletteButtonIds = new int[] {
                R.id.f8, R.id.ef, R.id.eg, R.id.eh, R.id.ei, R.id.ej, R.id.ek, R.id.el,
                R.id.em, R.id.en, R.id.eo, R.id.ep, R.id.eq, R.id.er, R.id.es, R.id.et };
        colorButtonIds = new int[] {
                R.id.ef, R.id.eg, R.id.eh, R.id.ei, R.id.ej, R.id.ek, R.id.el, R.id.em,
                R.id.en, R.id.eo, R.id.ep, R.id.eq, R.id.er, R.id.es, R.id.et, R.id.eu };
        strokeWidthSteps = new int[] { 2, 4, 9, 15, 25, 40 };


        BackgroundStyle background;
        // Each preset is added only when BackgroundStyle.of returns non-null, so the deque can
        // hold fewer than three entries. onCreate reads entry 0 as the default background.
        background = BackgroundStyle.of("bg_d19", -1, -1, -1, 10);
        if (background != null) backgroundPresets.add(background);
        background = BackgroundStyle.of("bg_d20", -1, -1, -529200, 10);
        if (background != null) backgroundPresets.add(background);
        background = BackgroundStyle.of("bg_d21", -1, -1, -11765064, 10);
        if (background != null) backgroundPresets.add(background);
    }

    public OfflineDoodleActivity()
    {
        super();
        // -100 marks that no picture or grid action has been recorded yet.
        this.lastSelectedId = -100;
        this.rootView = null;
        this.paintView = null;
        this.styleButton = null;
        this.eraserView = null;
        this.textButton = null;
        this.brushButton = null;
        this.undoButton = null;
        this.clearButton = null;
        this.sendButton = null;
        this.zoomInButton = null;
        this.zoomOutButton = null;
        this.sizeSeekBar = null;
        this.paletteColors = null;
        this.backgroundAdapter = null;
        this.backgroundItems = null;
        this.tempBackgroundPath = null;
        this.hasNewPicture = false;
        this.backgroundSavedFlag = false;
        this.tempBackgroundFlag = false;
        this.currentBackgroundPath = null;
        this.isResourceBackground = false;
        this.hasBackgroundFlag = false;
        // Defaults: drawing mode 2, brush width strokeWidthSteps[2] = 9, and black for both pen
        // and text.
        this.penMode = 2;
        this.brushSize = OfflineDoodleActivity.strokeWidthSteps[2];
        this.activeBrushSize = this.brushSize;
        this.penColor = -16777216;
        this.textColor = -16777216;
        this.selectedPaletteView = null;
        this.selectedColorView = null;
        this.sizePreviewView = null;
        this.sendingFlag = false;
        this.topBar = null;
        this.sendingInProgress = false;
        this.messageUuid = "";
        this.messageEntry = null;
        // Text colour picker for the buttons wired in setupColorButtons. The view's tag is an
        // index into paletteColors, for example tag 3 gives paletteColors[3]. The previous
        // selection is cleared before the new one is marked, and the colour goes to both the paint
        // view and the live editor so typed text changes at once.
        this.paletteClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                final int index = (int)view.getTag();
                final int color = OfflineDoodleActivity.this.paletteColors[index];
                if (OfflineDoodleActivity.this.selectedPaletteView != null) {
                    OfflineDoodleActivity.this.selectedPaletteView.setSelected(false);
                }
                OfflineDoodleActivity.this.selectedPaletteView = (ColorRoundView)view;
                OfflineDoodleActivity.this.textColor = color;
                if (OfflineDoodleActivity.this.textColor == -1) {
                    OfflineDoodleActivity.this.selectedPaletteView.setSelected(true);
                }
                else {
                    OfflineDoodleActivity.this.selectedPaletteView.setSelected(true);
                }
                OfflineDoodleActivity.this.paintView.setTextColor(OfflineDoodleActivity.this.textColor);
                OfflineDoodleActivity.this.paintView.textEditor.setTextColor(OfflineDoodleActivity.this.textColor);
            }
        };
        // Pen colour picker for the buttons wired in setupPalette. Picking a colour also deselects
        // the eraser and forces penMode back to 2. Because penMode is 2 right after that
        // assignment, the pen tool is always reapplied with the new colour and the current width.
        this.colorClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                final int index = (int)view.getTag();
                final int color = OfflineDoodleActivity.this.paletteColors[index];
                if (OfflineDoodleActivity.this.selectedColorView != null) {
                    OfflineDoodleActivity.this.selectedColorView.setSelected(false);
                    OfflineDoodleActivity.this.eraserView.setSelected(false);
                }
                OfflineDoodleActivity.this.selectedColorView = (ColorRoundView)view;
                OfflineDoodleActivity.this.penColor = color;
                if (OfflineDoodleActivity.this.penColor == -1) {
                    OfflineDoodleActivity.this.selectedColorView.setSelected(true);
                    OfflineDoodleActivity.this.eraserView.setSelected(false);
                }
                else {
                    OfflineDoodleActivity.this.selectedColorView.setSelected(true);
                    OfflineDoodleActivity.this.eraserView.setSelected(false);
                }
                OfflineDoodleActivity.this.penMode = 2;
                if (OfflineDoodleActivity.this.penMode != 1) {
                    OfflineDoodleActivity.this.paintView.setPenTool(OfflineDoodleActivity.this.penMode, OfflineDoodleActivity.this.activeBrushSize, OfflineDoodleActivity.this.penColor, OfflineDoodleActivity.this.textColor);
                    OfflineDoodleActivity.this.paintView.setPenColor(color);
                }
            }
        };
        // Tap on the text editor. Both branches use the same test: a tap counts when no move was
        // seen or at most 10 move events arrived. For example, 4 moves opens text mode, while 12
        // moves is treated as a drag and ignored.
        this.editClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                if (OfflineDoodleActivity.this.colorPanel.getVisibility() == View.VISIBLE) {
                    if (!OfflineDoodleActivity.this.isDragging || OfflineDoodleActivity.this.dragCount <= 10) {
                        OfflineDoodleActivity.this.onTextModeSelected();
                    }
                }
                else if (!OfflineDoodleActivity.this.isDragging || OfflineDoodleActivity.this.dragCount <= 10) {
                    OfflineDoodleActivity.this.onTextModeSelected();
                }
            }
        };
        // Tap on the square container around the paint view. While text is being edited, an empty
        // editor switches to text mode. When the view is idle, non-empty text only hides the
        // keyboard, and an empty editor toggles between hidden and shown with the keyboard.
        this.paintClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                FileLogger.info("mPaintViewOnClickListener clicked");
                if (OfflineDoodleActivity.this.paintView.isEditingText()) {
                    if (OfflineDoodleActivity.this.paintView.textEditor != null && TextUtils.isEmpty((CharSequence)OfflineDoodleActivity.this.paintView.textEditor.getText())) {
                        OfflineDoodleActivity.this.onTextModeSelected();
                    }
                }
                else if (OfflineDoodleActivity.this.paintView.isIdle()) {
                    if (OfflineDoodleActivity.this.paintView.textEditor == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty((CharSequence)OfflineDoodleActivity.this.paintView.textEditor.getText())) {
                        KeyboardUtils.hideKeyboard(view);
                    }
                    else if (OfflineDoodleActivity.this.paintView.textEditor.getVisibility() == View.INVISIBLE) {
                        OfflineDoodleActivity.this.paintView.textEditor.setVisibility(View.VISIBLE);
                        OfflineDoodleActivity.this.paintView.textEditor.setFocusable(true);
                        OfflineDoodleActivity.this.paintView.textEditor.setFocusableInTouchMode(true);
                        OfflineDoodleActivity.this.paintView.textEditor.requestFocus();
                        OfflineDoodleActivity.this.paintView.textEditor.setCursorVisible(true);
                        KeyboardUtils.showKeyboard(OfflineDoodleActivity.this.paintView.textEditor);
                    }
                    else {
                        OfflineDoodleActivity.this.paintView.textEditor.setVisibility(View.INVISIBLE);
                        KeyboardUtils.hideKeyboard(view);
                    }
                }
            }
        };
        // Only logs focus loss; the keyboard itself is hidden elsewhere, by KeyboardUtils calls.
        this.focusChangeListener = new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (!hasFocus) {
                    FileLogger.info("lose Focus, hide input keyboard");
                }
            }
        };
        this.isDragging = false;
        this.dragCount = 0;
        // Installed on the text editor. Its events carry coordinates relative to the editor, so
        // each one is copied with an offset into the paint view's coordinates before the paint
        // view sees it. The editor's own handling of the event still runs only when this method
        // returns false, which is always the case outside text dragging.
        this.touchListener = new View.OnTouchListener() {
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                final boolean draggingText = OfflineDoodleActivity.this.paintView.isDraggingText();
                boolean touchEvent = false;
                if (draggingText) {
                    // Forward the touch to the paint view in its own coordinates
                    int offsetX;
                    int offsetY;
                    // From Honeycomb on, the View translation properties are read directly; older
                    // devices read them through the View3dAnimation wrapper used when the
                    // translation was set.
                    if (DeviceInfo.isHoneycombOrLater()) {
                        offsetX = (int)(OfflineDoodleActivity.this.paintView.textEditor.getLeft() * 1.0f + OfflineDoodleActivity.this.paintView.textEditor.getTranslationX());
                        offsetY = (int)(OfflineDoodleActivity.this.paintView.textEditor.getTop() * 1.0f + OfflineDoodleActivity.this.paintView.textEditor.getTranslationY());
                    }
                    else {
                        offsetX = (int)(OfflineDoodleActivity.this.paintView.textEditor.getLeft() * 1.0f + View3dAnimation.forView(OfflineDoodleActivity.this.paintView.textEditor).getTranslationX());
                        offsetY = (int)(OfflineDoodleActivity.this.paintView.textEditor.getTop() * 1.0f + View3dAnimation.forView(OfflineDoodleActivity.this.paintView.textEditor).getTranslationY());
                    }
                    // Example: editor left 40 with translationX 10, and a touch at x 5 in editor
                    // space, becomes x 55 for the paint view. The pressure slot receives
                    // getAction() as written.
                    final MotionEvent obtain = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(), motionEvent.getAction(), motionEvent.getX() + offsetX, motionEvent.getY() + offsetY, motionEvent.getAction(), motionEvent.getSize(), motionEvent.getMetaState(), motionEvent.getXPrecision(), motionEvent.getYPrecision(), motionEvent.getDeviceId(), motionEvent.getEdgeFlags());
                    touchEvent = OfflineDoodleActivity.this.paintView.onTouchEvent(obtain);
                }
                else {
                    // In scale mode the raw event goes to the paint view unchanged, and its result
                    // is returned.
                    if (OfflineDoodleActivity.this.paintView.isScaleMode()) {
                        FileLogger.info("onTouchListener in scale mode");
                        return OfflineDoodleActivity.this.paintView.onTouchEvent(motionEvent);
                    }
                    // ACTION_DOWN (0) resets the drag tracking, and each ACTION_MOVE (2) counts
                    // one more move for editClickListener.
                    switch (MotionUtils.getActionMasked(motionEvent)) {
                        case 0: {
                            OfflineDoodleActivity.this.isDragging = false;
                            OfflineDoodleActivity.this.dragCount = 0;
                            break;
                        }
                        case 2: {
                            OfflineDoodleActivity.this.isDragging = true;
                            ++OfflineDoodleActivity.this.dragCount;
                            break;
                        }
                    }
                    // Here the offset is the difference between the two hit rectangles rather than
                    // left plus translation, and the paint view's result is not returned.
                    final Rect rect = new Rect();
                    OfflineDoodleActivity.this.paintView.textEditor.getHitRect(rect);
                    final Rect rect2 = new Rect();
                    OfflineDoodleActivity.this.paintView.getHitRect(rect2);
                    final int offsetX = rect.left - rect2.left;
                    final int offsetY = rect.top - rect2.top;
                    final MotionEvent obtain = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(), motionEvent.getAction(), motionEvent.getX() + offsetX, motionEvent.getY() + offsetY, motionEvent.getAction(), motionEvent.getSize(), motionEvent.getMetaState(), motionEvent.getXPrecision(), motionEvent.getYPrecision(), motionEvent.getDeviceId(), motionEvent.getEdgeFlags());
                    OfflineDoodleActivity.this.paintView.onTouchEvent(obtain);
                }
                return touchEvent;
            }
        };
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Applies the app locale before any view is inflated, so the inflated strings follow it.
        LocaleHelper.wrapContext(this);
        final LayoutInflater layoutInflater = (LayoutInflater)this.getApplicationContext().getSystemService("layout_inflater");
        // Inflated without a parent; it becomes the content view only at the end of onCreate,
        // after all of its children are configured.
        this.rootView = (LinearLayout)layoutInflater.inflate(R.layout.a3, (ViewGroup)null);
        // The uuid extra decides the mode. When it is absent a new doodle starts with the optional
        // text extra; when present, that stored message is loaded for editing.
        final String stringExtra = this.getIntent().getStringExtra("extra_msg_thread");
        final String stringExtra2 = this.getIntent().getStringExtra("extra_msg_text");
        this.threadId = stringExtra;
        final String stringExtra3 = this.getIntent().getStringExtra("extra_msg_entry_uuid");
        this.messageUuid = stringExtra3;
        // Palette colours from resources. View tags and the random pen colour are indexes into
        // this array.
        this.paletteColors = this.getResources().getIntArray(R.array.g);
        this.messageSender = MessageSender.getInstance();
        (this.paintView = (OfflinePaintView) this.rootView.findViewById(R.id.p)).setStateListener((OfflinePaintView.StateListener)this);
        this.paintView.setSizeListener((OfflinePaintView.SizeListener)this);
        this.topBar = (PageTopBar) this.rootView.findViewById(R.id.acc);
        // Shows the contact's masked name in the top bar when the contact manager knows the thread
        // id.
        final ContactEntry contact = UserDataManager.getContactManager().getContact(this.threadId);
        if (contact != null) {
            this.topBar.setCenterViewText(contact.getMaskedDisplayName());
        }
        this.topBar.setLeftViewOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                OfflineDoodleActivity.this.confirmExit();
            }
        });
        // A wide enough screen swaps the top bar for a floating back button. For example,
        // 1080x1800 gives 0.6 and shows the button, while 1080x2340 gives about 0.46 and keeps the
        // bar.
        if (ScreenUtils.getScreenWidth() * 1.0f / ScreenUtils.getScreenHeight() >= 0.58f) {
            (this.backButton = (ImageView) this.rootView.findViewById(R.id.g)).setVisibility(View.VISIBLE);
            this.backButton.setOnClickListener((View.OnClickListener)this);
            this.backButton.bringToFront();
            this.topBar.setVisibility(View.GONE);
        }
        this.backgroundAdapter = new DoodleListAdapter(this);
        this.backgroundItems = new ArrayList<BackgroundItem>();
        this.zoomInButton = (ImageButton) this.rootView.findViewById(R.id.k7);
        this.zoomOutButton = (ImageButton) this.rootView.findViewById(R.id.k8);
        this.zoomInButton.setOnClickListener((View.OnClickListener)this);
        this.zoomOutButton.setOnClickListener((View.OnClickListener)this);
        this.styleButton = (ImageButton) this.rootView.findViewById(R.id.ga);
        this.textButton = (ImageButton) this.rootView.findViewById(R.id.dz);
        // The text tab (R.id.dz) starts selected, with the highlight colour R.color.n2.
        this.textButton.setSelected(true);
        this.textButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n2));
        this.brushButton = (ImageButton) this.rootView.findViewById(R.id.fh);
        this.undoButton = (ImageButton) this.rootView.findViewById(R.id.kb);
        this.clearButton = (ImageButton) this.rootView.findViewById(R.id.k9);
        this.sendButton = (ImageView) this.rootView.findViewById(R.id.gf);
        this.backgroundGrid = (GridView) this.rootView.findViewById(R.id.dd);
        this.bottomBar = (LinearLayout) this.rootView.findViewById(R.id.a93);
        this.textPanel = (RelativeLayout) this.rootView.findViewById(R.id.ct);
        this.palettePanel = (RelativeLayout) this.rootView.findViewById(R.id.pb);
        this.sizeSeekBar = (SeekBar) this.rootView.findViewById(R.id.ahn);
        (this.textBgToggle = (ToggleButton) this.rootView.findViewById(R.id.gu)).setOnClickListener((View.OnClickListener)this);
        this.paintContainer = (FrameLayout) this.rootView.findViewById(R.id.q);
        this.paintContainer.setOnClickListener(this.paintClickListener);
        // Forces the drawing container to a square of screen width on both sides, matching the
        // square background bitmaps built later.
        final ViewGroup.LayoutParams layoutParams = this.paintContainer.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        layoutParams.height = ScreenUtils.getScreenWidth();
        this.paintContainer.setLayoutParams(layoutParams);
        this.paintContainer.measure(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth());
        this.colorPanel = (RelativeLayout) this.rootView.findViewById(R.id.a4p);
        this.styleButton.setOnClickListener((View.OnClickListener)this);
        this.undoButton.setOnClickListener((View.OnClickListener)this);
        this.clearButton.setOnClickListener((View.OnClickListener)this);
        this.brushButton.setOnClickListener((View.OnClickListener)this);
        this.sendButton.setOnClickListener((View.OnClickListener)this);
        this.textButton.setOnClickListener((View.OnClickListener)this);
        // Random pen colour. Index 4 is moved to 3 because setupPalette gives no pen button to
        // paletteColors[4], so the chosen colour can always be shown as selected.
        int colorIndex = new Random().nextInt(this.paletteColors.length);
        if (colorIndex == 4) {
            colorIndex = 3;
        }
        this.penColor = this.paletteColors[colorIndex];
        this.penMode = 2;
        // Starts with preset 0 as both the stored and the drawn background.
        this.paintView.currentBackground = OfflineDoodleActivity.backgroundPresets.get(0);
        this.paintView.setDrawingBackground(this.paintView.currentBackground);
        // The text editor lives in the layout but is held by the paint view. It must be assigned
        // before the listeners, text scale and touch forwarding that use it.
        this.paintView.textEditor = (EmojiconEditText) this.rootView.findViewById(R.id.am2);
        this.paintView.textEditor.setOnTouchListener(this.touchListener);
        this.paintView.textEditor.setOnFocusChangeListener(this.focusChangeListener);
        this.paintView.textEditor.setOnClickListener(this.editClickListener);
        final FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) this.paintView.textEditor.getLayoutParams();
        this.paintView.textEditor.setMinHeight((int)this.getResources().getDimension(R.dimen.g3));
        layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.paintView.textEditor.setLayoutParams(layoutParams2);
        this.paintView.setClickable(true);
        // Keeps the soft keyboard closed when the page opens; it opens only on explicit editor
        // actions.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (stringExtra3 == null) {
            // Text scale is the editor's pixel text size over 27 dp. For example, 81 px at density
            // 3 gives 81 / 81 = 1.0.
            final float textScale = this.paintView.textEditor.getTextSize() / (ScreenUtils.getDensity() * 27.0f);
            this.paintView.setTextViewParams(textScale);
            this.paintView.setPenTool(2, this.activeBrushSize, this.penColor, this.textColor);
            this.paintView.textEditor.setTextColor(this.textColor);
            this.ensureBackgroundCanvas();
            if (this.paintView.currentBackground != null) {
                this.applyBackgroundItem(this.paintView.currentBackground);
            }
            // A non-empty text extra is URL-decoded and shown at once in the editor.
            if (!TextUtils.isEmpty((CharSequence)stringExtra2)) {
                this.paintView.textEditor.setText((CharSequence) URLDecoder.decode(stringExtra2));
                this.paintView.refreshCanvas();
                this.paintView.textEditor.setVisibility(View.VISIBLE);
            }
        }
        else {
            // When the entry is already cached, loadMsgEntry2 fills messageEntry at once and the
            // background loads here. Otherwise its async path calls loadBackground itself after
            // loading.
            this.loadMsgEntry2(stringExtra3);
            if (this.messageEntry != null) {
                this.loadBackground(stringExtra3);
            }
        }
        // Runs in both modes so the paint view uses the current tool even after a loaded message
        // changed textColor.
        this.paintView.setPenTool(this.penMode, this.activeBrushSize, this.penColor, this.textColor);
        // The background grid is built from currentBackground, so it must follow the preset or
        // message setup above. The colour buttons depend on textColor and penColor, which are
        // final by then.
        this.setupBackgroundGrid();
        this.setContentView((View)this.rootView);
        this.setupColorButtons();
        this.setupPalette(this.penColor);
    }

    /**
     * All three setContentView variants pass 0 for the android.R.id.content view to
     * ViewUtils2.setImportantForAccessibility before delegating to the platform.
     */
    @Override
    public void setContentView(final int layoutResId) {
        ViewUtils2.setImportantForAccessibility(this.findViewById(android.R.id.content), 0);
        super.setContentView(layoutResId);
    }

    @Override
    public void setContentView(final View view) {
        ViewUtils2.setImportantForAccessibility(this.findViewById(android.R.id.content), 0);
        super.setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams layoutParams) {
        ViewUtils2.setImportantForAccessibility(this.findViewById(android.R.id.content), 0);
        super.setContentView(view, layoutParams);
    }

    /**
     * Mode 70 marks a bitmap taken from an existing message; saveBackgroundFile records its path
     * for that mode as well.
     */
    private void setBackgroundBitmap(final Bitmap bitmap) {
        this.applyBitmapBackground(bitmap, 70);
        this.lastSelectedId = R.id.dz;
    }

    /**
     * Reads this.messageEntry, not the uuid argument, so loadMsgEntry2 must run first. The image
     * kinds are tried in this order: cached kind 0; then, on a worker, kind 0 loaded from storage;
     * then kind 1 from cache or storage when hasImage reports it. If kind 1 is absent, the current
     * preset is redrawn. Every view update is posted back to the main thread.
     */
    public void loadBackground(final String messageUuid) {
        final Bitmap cachedBitmap = UserDataManager.getChatManager().getCachedImage(0, this.messageEntry);
        if (cachedBitmap != null) {
            this.setBackgroundBitmap(cachedBitmap);
        }
        else {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap loadedBitmap = UserDataManager.getChatManager().loadImage(0, messageEntry);
                    if (loadedBitmap != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                setBackgroundBitmap(loadedBitmap);
                            }
                        });
                    } else if (UserDataManager.getChatManager().hasImage(1, messageEntry)) {
                        final Bitmap cachedImage;
                        cachedImage = UserDataManager.getChatManager().getCachedImage(1, messageEntry);
                        if (cachedImage != null) {

                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    setBackgroundBitmap(cachedImage);
                                }
                            });
                        } else {
                            final Bitmap loadedImage = UserDataManager.getChatManager().loadImage(1, messageEntry);
                            if (loadedImage != null) {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        setBackgroundBitmap(loadedImage);
                                    }
                                });
                            }
                        }
                    } else {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                ensureBackgroundCanvas();
                                if (paintView.currentBackground != null) {
                                    OfflineDoodleActivity.this.applyBackgroundItem(paintView.currentBackground);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Restores a saved text item. Sizes and positions are stored as ratios of screen width and
     * rebuilt here. Example: sizeRatio 0.1 on a 1080 px screen at density 3 gives 0.1 * 1080 / 3 =
     * 36 dp, capped at maxScale * 27.
     */
    private void applyTextItem(final TextItem currentTextItem) {
        this.paintView.currentTextItem = currentTextItem;
        float offsetX = 0.0f;
        float textSize;
        if (currentTextItem.sizeRatio != 0.0f) {
            textSize = currentTextItem.sizeRatio * ScreenUtils.getScreenWidth() / ScreenUtils.getDensity();
        }
        else {
            textSize = currentTextItem.textSize;
        }
        if (textSize / 27.0f > TextItem.maxScale) {
            textSize = TextItem.maxScale * 27.0f;
        }
        this.paintView.textEditor.setTextSize(textSize);
        this.paintView.textEditor.setEmojiconSize(ScreenUtils.dpToPxInt(textSize));
        this.paintView.textEditor.setText((CharSequence)currentTextItem.text);
        this.paintView.textEditor.setTextColor(currentTextItem.color);
        // Example with W = 1000: widthRatio 0.4 and centerX 0.5 give width 400 and left (0.5 -
        // 0.2) * 1000 = 300. An item with a background colour is stretched to full width, and its
        // x offset stays 0.
        int width = (int)(currentTextItem.widthRatio * ScreenUtils.getScreenWidth());
        final int height = (int)(currentTextItem.heightRatio * ScreenUtils.getScreenWidth());
        final float left = (currentTextItem.centerX - currentTextItem.widthRatio / 2.0f) * ScreenUtils.getScreenWidth();
        final float top = (currentTextItem.centerY - currentTextItem.heightRatio / 2.0f) * ScreenUtils.getScreenWidth();
        if (currentTextItem.backgroundColor != 0) {
            width = ScreenUtils.getScreenWidth();
            currentTextItem.widthRatio = 1.0f;
        }
        else {
            offsetX = left;
        }
        this.paintView.textEditor.setWidth(width);
        this.paintView.textEditor.setHeight(height);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.paintView.textEditor.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.paintView.textEditor.setLayoutParams(layoutParams);
        if (currentTextItem.backgroundColor != 0) {
            this.paintView.textEditor.setBackgroundColor(currentTextItem.backgroundColor);
            this.textBgToggle.setChecked(true);
            this.paintView.textBackgroundOn = false;
        }
        else {
            this.paintView.textEditor.setBackgroundColor(Color.TRANSPARENT);
            this.textBgToggle.setChecked(false);
            this.paintView.textBackgroundOn = true;
        }
        final float textScale = this.paintView.textEditor.getTextSize() / (ScreenUtils.getDensity() * 27.0f);
        this.paintView.setTextViewParams(textScale);
        final OfflinePaintView paintView = this.paintView;
        // Translation is measured from the editor's layout position. Example: offsetX 300, W 1000,
        // width 400 and editor left 0 give 300 - 500 + 200 = 0, so a centred item needs no shift;
        // a full-width item also gets 0 - 500 + 500 = 0.
        paintView.textOffsetX = offsetX - ScreenUtils.getScreenWidth() * 0.5f + width * 1.0f / 2.0f - this.paintView.textEditor.getLeft();
        final OfflinePaintView paintView2 = this.paintView;
        // Vertical offset is taken against the bottom of the square. Example: W 1000, centerY 0.8,
        // heightRatio 0.2 give top 700, height 200, and 700 - 1000 + 200 = -100 minus the editor's
        // layout top.
        paintView2.textOffsetY = top - ScreenUtils.getScreenWidth() * 1.0f + height * 1.0f - this.paintView.textEditor.getTop();
        if (DeviceInfo.isHoneycombOrLater()) {
            this.paintView.textEditor.setTranslationX(this.paintView.textOffsetX);
            this.paintView.textEditor.setTranslationY(this.paintView.textOffsetY);
        }
        else {
            View3dAnimation.forView(this.paintView.textEditor).setTranslationX(this.paintView.textOffsetX);
            View3dAnimation.forView(this.paintView.textEditor).setTranslationY(this.paintView.textOffsetY);
        }
        // The editor shows the item's colour, so textColor follows it and later setPenTool calls
        // keep that colour.
        this.textColor = currentTextItem.color;
        this.paintView.refreshCanvas();
        this.paintView.textEditor.setVisibility(View.VISIBLE);
    }

    /**
     * Only type 8 entries, the type createDoodleMessage writes, are restored. Every item in the
     * parsed body goes through the same editor, so with several items the last non-empty one
     * remains shown. An empty item resets the editor to 27 sp and black text.
     */
    private void loadDoodleEntry(final MessageEntry messageEntry) {
        if (messageEntry.type == 8) {
            final TextItem[] items = TextItem.parseArray(messageEntry.body);
            if (items != null) {
                for (int i = 0; i < items.length; ++i) {
                    final TextItem textItem = items[i];
                    if (textItem != null && !textItem.text.isEmpty()) {
                        this.applyTextItem(textItem);
                    }
                    else {
                        this.paintView.textEditor.setTextSize(27.0f);
                        this.textColor = -16777216;
                    }
                    this.paintView.setPenTool(2, this.activeBrushSize, this.penColor, this.textColor);
                    this.paintView.textEditor.setTextColor(this.textColor);
                }
            }
            // Packed strokes are read from storage on a worker. At most 65536 bytes are read; the
            // bytes actually read are copied out, gunzipped and unpacked into savedStrokes, then a
            // redraw is requested.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final SimpleVoiceMessageStorage systemOnlyAdapter = UserDataManager.getSystemOnlyAdapter();
                    final byte[] array = new byte[65536];
                    final int read = systemOnlyAdapter.read(messageEntry.uuid, array, 0, array.length);
                    if (read > 0) {
                        final byte[] array2 = new byte[read];
                        System.arraycopy(array, 0, array2, 0, read);
                        final byte[] decompress = GzipUtils.decompress(array2);
                        if (decompress != null && decompress.length > 0) {
                            paintView.savedStrokes = Stroke.unpackStrokes(decompress);
                            paintView.requestRedraw();
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads a message for editing. A cached entry is applied synchronously and onCreate then loads
     * its background. Otherwise the entry is loaded on a worker and, back on the main thread, the
     * doodle is applied when found. loadBackground is called in either case.
     */
    public void loadMsgEntry2(final String messageUuid) {
        final MessageEntry entry = UserDataManager.getChatManager().getCachedMessage(messageUuid);
        this.messageUuid = messageUuid;
        this.messageEntry = entry;
        if (this.messageEntry != null) {
            this.loadDoodleEntry(this.messageEntry);
        }
        else {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final MessageEntry loaded;
                    loaded = UserDataManager.getChatManager().loadMessage(messageUuid);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (loaded != null) {
                                OfflineDoodleActivity.this.messageEntry = loaded;
                                loadDoodleEntry(loaded);
                            }
                            else {
                                FileLogger.info("loadMsgEntry(), msgEntry==null, do nothing now");
                            }
                            loadBackground(messageUuid);
                        }
                    });
                }
            });
        }
    }

    /**
     * onStart, onResume, onPause and onStop report to SessionTracker under the same page name,
     * pairing the session start with its delayed end and the page timer start with its end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SessionTracker.getInstance().startSession(this.getPageName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionTracker.getInstance().startPageTimer(this.getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionTracker.getInstance().endPageTimer(this.getPageName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionTracker.getInstance().scheduleSessionEnd(this.getPageName());
    }

    /**
     * Back never closes the page directly; it asks through the same dialog as the top bar and back
     * button.
     */
    @Override
    public void onBackPressed() {
        this.confirmExit();
    }

    /**
     * The text (R.id.dz) and style (R.id.ga) buttons have no case here; they only reach
     * animateSelectedTab below.
     */
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        switch (id) {
            default: {
                break;
            }
            case R.id.g: {
                this.confirmExit();
                break;
            }
            case R.id.kb: {
                // canUndo is checked first, so undo is only called when the paint view reports
                // something to undo.
                if (this.paintView.canUndo()) {
                    this.paintView.undo();
                }
                break;
            }
            case R.id.k9: {
                this.paintView.clearAll();
                break;
            }
            // R.id.f8 is the eraser button set up in setupPalette. Mode 1 keeps the current width
            // and colour, and the selection marks move from the colour button to the eraser.
            case R.id.f8: {
                this.penMode = 1;
                this.paintView.setPenToolWidth(this.penMode, this.activeBrushSize);
                this.paintView.setPenTool(this.penMode, this.activeBrushSize, this.penColor, this.textColor);
                if (this.eraserView != null) {
                    this.eraserView.setSelected(true);
                }
                if (this.selectedColorView != null) {
                    this.selectedColorView.setSelected(false);
                }
                break;
            }
            // The brush button handles text-background toggling the same way as R.id.gu and
            // onTextModeSelected. With the toggle on, the editor takes R.color.nm as a full-width
            // band at x offset 0 and keeps its y offset.
            case R.id.fh: {
                if (this.textBgToggle.isChecked()) {
                    this.paintView.textEditor.setBackgroundColor(this.getResources().getColor(R.color.nm));
                    this.paintView.setTextMode(false);
                    this.paintView.setTextOffset(0.0f, this.paintView.textOffsetY);
                }
                else {
                    this.paintView.textEditor.setBackgroundColor(Color.TRANSPARENT);
                    this.paintView.setTextMode(true);
                }
                break;
            }
            case R.id.gf: {
                // Before sending, the visible non-empty editor is captured as the current text
                // item with the current scale, so createDoodleMessage can serialize it into the
                // body.
                if (this.paintView.textEditor != null && this.paintView.textEditor.getVisibility() == View.VISIBLE && !TextUtils.isEmpty((CharSequence)this.paintView.textEditor.getText())) {
                    if (DeviceInfo.isHoneycombOrLater()) {
                        this.paintView.currentTextItem = TextItem.fromEditText(this.paintView.textEditor);
                    }
                    else {
                        this.paintView.currentTextItem = TextItem.fromEditText(this.paintView.textEditor, this.textBgToggle.isChecked());
                    }
                    this.paintView.currentTextItem.scale = this.paintView.textScale;
                    this.paintView.refreshCanvas();
                }
                // A static switch on ConversationActivity selects the 100-message debug send
                // instead of the normal one.
                if (ConversationActivity.sendBombEnabled) {
                    SnackbarUtils.showSnackbar(this.sendButton, "send 100 doodle message", 0);
                    this.sendBombMessages();
                }
                else {
                    this.sendDoodleMessage();
                }
                break;
            }
            case R.id.gu: {
                if (this.textBgToggle.isChecked()) {
                    this.paintView.textEditor.setBackgroundColor(this.getResources().getColor(R.color.nm));
                    this.paintView.setTextMode(false);
                    this.paintView.setTextOffset(0.0f, this.paintView.textOffsetY);
                }
                else {
                    this.paintView.textEditor.setBackgroundColor(Color.TRANSPARENT);
                    this.paintView.setTextMode(true);
                }
                break;
            }
            // Zoom in multiplies the text scale by 1.2 and clamps it between TextItem.minScale and
            // maxScale. For example, 1.0 becomes 1.2, giving 32.4 sp text. Min height 0 and
            // wrap_content let the editor shrink or grow with the text.
            case R.id.k7: {
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.paintView.textEditor.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.paintView.textEditor.setLayoutParams(layoutParams);
                this.paintView.textEditor.setMinHeight(0);
                final OfflinePaintView paintView = this.paintView;
                paintView.textScale *= 1.2f;
                final OfflinePaintView paintView2 = this.paintView;
                paintView2.textScale = Math.max(TextItem.minScale, Math.min(this.paintView.textScale, TextItem.maxScale));
                this.paintView.textEditor.setTextSize(this.paintView.textScale * 27.0f);
                this.paintView.textEditor.setEmojiconSize(ScreenUtils.dpToPxInt(this.paintView.textScale * 27.0f));
                ResourceUtils.updateEmojiSize(this, this.paintView.textEditor.getText(), ScreenUtils.dpToPxInt(this.paintView.textScale * 27.0f));
                break;
            }
            // Zoom out divides by 1.2 under the same clamp; for example, 1.2 returns to 1.0, which
            // is 27 sp.
            case R.id.k8: {
                final FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) this.paintView.textEditor.getLayoutParams();
                layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.paintView.textEditor.setLayoutParams(layoutParams2);
                this.paintView.textEditor.setMinHeight(0);
                final OfflinePaintView paintView3 = this.paintView;
                paintView3.textScale /= 1.2f;
                final OfflinePaintView paintView4 = this.paintView;
                paintView4.textScale = Math.max(TextItem.minScale, Math.min(this.paintView.textScale, TextItem.maxScale));
                this.paintView.textEditor.setTextSize(this.paintView.textScale * 27.0f);
                this.paintView.textEditor.setEmojiconSize(ScreenUtils.dpToPxInt(this.paintView.textScale * 27.0f));
                ResourceUtils.updateEmojiSize(this, this.paintView.textEditor.getText(), ScreenUtils.dpToPxInt(this.paintView.textScale * 27.0f));
                break;
            }
        }
        this.animateSelectedTab(id);
    }

    /**
     * Text colour buttons: button i shows paletteColors[i + 1] and is tagged i + 1 for
     * paletteClickListener. The button matching the current text colour is selected and
     * remembered, and the rest are deselected. Missing views are skipped.
     */
    private void setupColorButtons() {
        for (int i = 0; i < OfflineDoodleActivity.colorButtonIds.length; ++i) {
            final ColorRoundView colorRoundView = (ColorRoundView) this.colorPanel.findViewById(OfflineDoodleActivity.colorButtonIds[i]);
            if (colorRoundView != null) {
                colorRoundView.setBackgroundColor(this.paletteColors[i + 1]);
                colorRoundView.setTag(i + 1);
                colorRoundView.setOnClickListener(this.paletteClickListener);
                if (this.textColor == this.paletteColors[i + 1]) {
                    if (this.textColor == -1) {
                        colorRoundView.setSelected(true);
                    }
                    else {
                        colorRoundView.setSelected(true);
                    }
                    this.selectedPaletteView = colorRoundView;
                }
                else {
                    colorRoundView.setSelected(false);
                }
            }
        }
    }

    /**
     * Switches between three panels. R.id.fh (brush button) shows the text colour panel and opens
     * the keyboard on the editor. R.id.dz (text button) shows textPanel. R.id.ga (style button)
     * shows the pen palette and ends text editing. Any panel being hidden plays R.anim.ag, and the
     * panel being shown plays R.anim.ah.
     */
    private void animateSelectedTab(final int viewId) {
        FileLogger.info("animate id:" + viewId + ", R.id.btSelectScene:2131296429");
        switch (viewId) {
            case R.id.fh: {
                this.paintView.textEditor.setVisibility(View.VISIBLE);
                this.textButton.setSelected(false);
                this.textButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n4));
                this.styleButton.setSelected(false);
                this.styleButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n4));
                this.brushButton.setSelected(true);
                this.brushButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n2));
                this.bottomBar.setVisibility(View.VISIBLE);
                this.colorPanel.setVisibility(View.VISIBLE);
                if (this.textPanel.getVisibility() == View.VISIBLE) {
                    this.textPanel.setVisibility(View.GONE);
                    this.textPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ag));
                    this.colorPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ah));
                }
                if (this.palettePanel.getVisibility() == View.VISIBLE) {
                    this.palettePanel.setVisibility(View.GONE);
                    this.palettePanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ag));
                    this.colorPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ah));
                }
                this.paintView.textEditor.setFocusable(true);
                this.paintView.textEditor.setFocusableInTouchMode(true);
                this.paintView.textEditor.requestFocus();
                this.paintView.textEditor.setCursorVisible(true);
                KeyboardUtils.showKeyboard(this.paintView.textEditor);
                break;
            }
            case R.id.dz: {
                // Acts only when textPanel is not already visible. An empty editor loses its band
                // colour when the colour panel closes, and the method returns early after
                // resetting lastSelectedId.
                if (this.textPanel.getVisibility() != View.VISIBLE) {
                    this.textButton.setSelected(true);
                    this.textButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n2));
                    this.styleButton.setSelected(false);
                    this.styleButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n4));
                    this.brushButton.setSelected(false);
                    this.brushButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n4));
                    this.bottomBar.setVisibility(View.VISIBLE);
                    this.textPanel.setVisibility(View.VISIBLE);
                    if (this.palettePanel.getVisibility() == View.VISIBLE) {
                        this.palettePanel.setVisibility(View.GONE);
                        this.palettePanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ag));
                        this.textPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ah));
                    }
                    if (this.colorPanel.getVisibility() == View.VISIBLE) {
                        if (this.paintView.textEditor != null && TextUtils.isEmpty((CharSequence)this.paintView.textEditor.getText())) {
                            this.paintView.textEditor.setBackgroundColor(Color.TRANSPARENT);
                        }
                        this.colorPanel.setVisibility(View.GONE);
                        this.colorPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ag));
                        this.textPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ah));
                    }
                    this.paintView.refreshCanvas();
                    this.lastSelectedId = -100;
                    return;
                }
                break;
            }

            case R.id.ga: {
                // Acts only when the palette panel is hidden. finishTextEdit runs after the switch
                // so drawing starts with text editing closed.
                if (this.palettePanel.getVisibility() != View.VISIBLE) {
                    this.textButton.setSelected(false);
                    this.textButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n4));
                    this.styleButton.setSelected(true);
                    this.styleButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n2));
                    this.brushButton.setSelected(false);
                    this.brushButton.setBackgroundColor(AppContext.get().getResources().getColor(R.color.n4));
                    this.bottomBar.setVisibility(View.VISIBLE);
                    this.palettePanel.setVisibility(View.VISIBLE);
                    if (this.textPanel.getVisibility() == View.VISIBLE) {
                        this.textPanel.setVisibility(View.GONE);
                        this.textPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ag));
                        this.palettePanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ah));
                    }
                    if (this.colorPanel.getVisibility() == View.VISIBLE) {
                        if (this.paintView.textEditor != null && TextUtils.isEmpty((CharSequence)this.paintView.textEditor.getText())) {
                            this.paintView.textEditor.setBackgroundColor(Color.TRANSPARENT);
                        }
                        this.colorPanel.setVisibility(View.GONE);
                        this.colorPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ag));
                        this.palettePanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ah));
                    }
                    this.paintView.finishTextEdit();
                }
                break;
            }
        }
    }

    /**
     * Runs on every RESULT_OK before a new picture is applied. A preset background drops both
     * paths. A picture background keeps its file as the temp path and, when the paint view has a
     * background matrix, copies the part currently shown into a fresh square bitmap. That bitmap
     * is saved to the temp file on a worker.
     */
    private void prepareBackgroundChange() {
        if (this.isResourceBackground) {
            FileLogger.info("resource background, clear old and current path ");
            this.tempBackgroundPath = null;
            this.currentBackgroundPath = null;
            this.isResourceBackground = false;
            this.hasNewPicture = false;
            this.backgroundSavedFlag = true;
            this.tempBackgroundFlag = false;
        }
        else {
            this.tempBackgroundPath = this.currentBackgroundPath;
            FileLogger.info("Picture background, set old path as current and then clear current path, temp:" + this.tempBackgroundPath + ", current:" + this.currentBackgroundPath);
            this.currentBackgroundPath = null;
            this.hasNewPicture = false;
            this.backgroundSavedFlag = false;
            this.tempBackgroundFlag = true;
            if (this.paintView.backgroundMatrix != null) {
                final int screenWidth = ScreenUtils.getScreenWidth();
                final int screenWidth2 = ScreenUtils.getScreenWidth();
                // The old bitmap is copied before the field is replaced, because the copy is the
                // drawing source and is recycled after use.
                final Bitmap backgroundBitmap = Bitmap.createBitmap(this.paintView.backgroundBitmap);
                this.paintView.backgroundBitmap = Bitmap.createBitmap(screenWidth, screenWidth2, Bitmap.Config.RGB_565);
                final BitmapDrawable backgroundDrawable = new BitmapDrawable(this.getResources(), this.paintView.backgroundBitmap);
                backgroundDrawable.setBounds(0, 0, screenWidth, screenWidth2);
                this.paintView.setBackgroundDrawable(backgroundDrawable);
                this.paintView.backgroundCanvas = new Canvas(this.paintView.backgroundBitmap);
                this.paintView.backgroundCanvas.drawColor(-1849);
                final float[] values = new float[9];
                // Matrix values 0, 2, 4 and 5 are scale x, translate x, scale y and translate y.
                // Example: scale 2, translate -200 gives source left 100 and a source width of W /
                // 2, so the zoomed window is stretched back over the full square. values[0] sets
                // both source sizes.
                this.paintView.backgroundMatrix.getValues(values);
                final int left = 0 - (int)(values[2] / values[0]);
                final int top = 0 - (int)(values[5] / values[4]);
                final Rect rect = new Rect(left, top, (int)(screenWidth / values[0]) + left, (int)(screenWidth2 / values[0]) + top);
                final Rect rect2 = new Rect(0, 0, screenWidth, screenWidth2);
                this.paintView.backgroundCanvas.drawBitmap(backgroundBitmap, rect, rect2, new Paint(Paint.FILTER_BITMAP_FLAG));
                backgroundBitmap.recycle();
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (OfflineDoodleActivity.this.paintView.backgroundBitmap == null) {
                            return;
                        }
                        OfflineDoodleActivity.this.saveTempBackground(OfflineDoodleActivity.this.paintView.backgroundBitmap);
                    }
                });
                this.paintView.invalidate();
            }
            this.paintView.refreshCanvas();
        }
    }

    /**
     * Request code 2000 marks the gallery flow in onActivityResult. Failure to start the activity,
     * such as no handler, is only printed.
     */
    private void pickPicture() {
        this.lastSelectedId = R.id.dz;
        if (this.isFinishing()) {
            return;
        }
        final Intent intent = PictureUtils.createFullScreenPreviewIntent((View)this.rootView);
        try {
            this.startActivityForResult(intent, 2000);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request code 2001 marks the camera flow; a null capture intent starts nothing.
     */
    public void takePicture() {
        if (this.isFinishing()) {
            return;
        }
        final Intent intent = PictureUtils.createCaptureIntent((View)this.rootView);
        if (intent != null) {
            try {
                this.startActivityForResult(intent, 2001);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Any result other than RESULT_OK (-1) puts back the background saved before the pick, and
        // re-selects the grid item that the grid click had cleared.
        if (resultCode != -1) {
            this.lastSelectedId = R.id.dz;
            this.restoreBackground();
            this.backgroundItems.get(this.backgroundAdapter.getSelectedPosition()).selected = true;
            this.backgroundAdapter.notifyDataSetChanged();
            return;
        }
        // prepareBackgroundChange runs for every OK result, including request codes passed on to
        // the superclass.
        this.prepareBackgroundChange();
        switch (requestCode) {
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
            case 2000: {
                this.handlePickedPicture(intent);
                break;
            }
            case 2001: {
                this.handleTakenPicture(intent);
                break;
            }
        }
    }

    /**
     * The camera result is read from the temp path given by PictureUtils, not from the intent. It
     * is decoded on a worker with mode 20, through decodeLargeBitmap.
     */
    private void handleTakenPicture(final Intent intent) {
        if (this.isFinishing()) {
            return;
        }
        final String tempFilePath = PictureUtils.getTempFilePath(false);
        if (TextUtils.isEmpty((CharSequence)tempFilePath)) {
            return;
        }
        this.hasNewPicture = true;
        this.isResourceBackground = false;
        this.backgroundSavedFlag = false;
        this.tempBackgroundFlag = false;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                applyPictureBackground(tempFilePath, 20);
            }
        });
    }

    /**
     * Same as the camera path, but mode 30 sends the temp file through decodeBitmapToScreen.
     */
    private void handlePickedPicture(final Intent intent) {
        if (this.isFinishing()) {
            return;
        }
        final String tempFilePath = PictureUtils.getTempFilePath(false);
        if (TextUtils.isEmpty((CharSequence)tempFilePath)) {
            return;
        }
        this.hasNewPicture = true;
        this.isResourceBackground = false;
        this.backgroundSavedFlag = false;
        this.tempBackgroundFlag = false;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                applyPictureBackground(tempFilePath, 30);
            }
        });
    }

    /**
     * Fits the picture inside the square: a bounds-only pass picks an integer sample size from the
     * longer side, then the decoded image is scaled so its longer side equals the screen width.
     * Example: 4000x3000 at W 1080 samples by 3 to about 1333x1000, then scales to 1080x810.
     * Returns null when decoding fails.
     */
    public static Bitmap decodeBitmapToScreen(final String path) {
        final int targetWidth = ScreenUtils.getScreenWidth();
        final int targetHeight = ScreenUtils.getScreenWidth();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outHeight > options.outWidth) {
            options.inSampleSize = Math.max(options.outHeight / targetHeight, 1);
        }
        else {
            options.inSampleSize = Math.max(options.outWidth / targetWidth, 1);
        }
        options.inJustDecodeBounds = false;
        final Bitmap decodeFile = BitmapFactory.decodeFile(path, options);
        if (decodeFile == null) {
            return null;
        }
        Bitmap decodeFile2;
        if (options.outHeight > options.outWidth) {
            decodeFile2 = ImageUtils.scale(decodeFile, decodeFile.getWidth() * targetHeight / decodeFile.getHeight(), targetHeight);
        }
        else {
            decodeFile2 = ImageUtils.scale(decodeFile, targetWidth, decodeFile.getHeight() * targetWidth / decodeFile.getWidth());
        }
        return decodeFile2;
    }

    /**
     * Covers the square instead of fitting it. The sample size is the height over 800, rounded, so
     * 3000 high gives 4 and anything up to 800 gives 1. EXIF rotation is applied next. Ratio is 1
     * because both target sides are the screen width: a 1000x750 image scales to 1440x1080, and a
     * 750x1000 one to 1080x1440.
     */
    public static Bitmap decodeLargeBitmap(final String path) {
        final int width = ScreenUtils.getScreenWidth();
        final int height = ScreenUtils.getScreenWidth();
        final float widthF = (float)width;
        final float heightF = (float)height;
        final float ratio = (float)(width / height);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outHeight > 800) {
            options.inSampleSize = (int)(options.outHeight / 800.0f + 0.5);
        }
        else {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        final Bitmap decodeFile = BitmapFactory.decodeFile(path, options);
        if (decodeFile == null) {
            return null;
        }
        final int exifOrientation = ImageUtils.getExifOrientation(path);
        Bitmap rotateByOrientation = decodeFile;
        if (exifOrientation != 1) {
            rotateByOrientation = ImageUtils.rotateByOrientation(decodeFile, true, exifOrientation);
        }
        Bitmap scale;
        if (rotateByOrientation.getWidth() / (float)rotateByOrientation.getHeight() > ratio) {
            final int targetHeight = (int)heightF;
            scale = ImageUtils.scale(rotateByOrientation, rotateByOrientation.getWidth() * targetHeight / rotateByOrientation.getHeight(), targetHeight);
        }
        else {
            final int targetWidth = (int)widthF;
            scale = ImageUtils.scale(rotateByOrientation, targetWidth, rotateByOrientation.getHeight() * targetWidth / rotateByOrientation.getWidth());
        }
        return scale;
    }

    /**
     * Called on worker threads, so the decode stays off the main thread. The new style replaces
     * currentBackground, and the old one is kept in previousBackground. Drawing is posted to the
     * main thread, which recycles the decoded bitmap after drawing and then saves the result to a
     * cache file on a worker. Returns false for a null path or a failed decode.
     */
    private boolean applyPictureBackground(final String path, final int displayMode) {
        if (path == null) {
            return false;
        }
        Bitmap bitmap = null;
        if (displayMode == 20) {
            bitmap = decodeLargeBitmap(path);
        }
        else if (displayMode == 30) {
            bitmap = decodeBitmapToScreen(path);
        }
        if (bitmap == null) {
            return false;
        }
        final BackgroundStyle style = BackgroundStyle.empty();
        this.previousBackground = this.paintView.currentBackground;
        style.displayMode = displayMode;
        style.fillColor = -1;
        this.paintView.currentBackground = style;

        final Bitmap finalBitmap = bitmap;

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                renderBackgroundItem(style, finalBitmap);
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (paintView.backgroundBitmap == null) {
                            return;
                        }
                        OfflineDoodleActivity.this.saveBackgroundFile(OfflineDoodleActivity.this.paintView.backgroundBitmap, displayMode);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Like applyPictureBackground, but for a bitmap already in memory. previousBackground is left
     * alone, and drawBackgroundItem does not recycle the bitmap, so one returned by getCachedImage
     * stays usable.
     */
    private boolean applyBitmapBackground(final Bitmap bitmap, final int displayMode) {
        if (bitmap == null) {
            return false;
        }
        final BackgroundStyle style = BackgroundStyle.empty();
        style.displayMode = displayMode;
        style.fillColor = -1;
        this.paintView.currentBackground = style;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                drawBackgroundItem(style, bitmap);
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (paintView == null || paintView.backgroundBitmap == null) {
                            return;
                        }
                        OfflineDoodleActivity.this.saveBackgroundFile(OfflineDoodleActivity.this.paintView.backgroundBitmap, displayMode);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Overwrites the file the temp path points to, or background_I.jpgdata when there is none,
     * with a JPEG at quality 100. Example: temp ".../cache/background_II.jpgdata" keeps the name
     * "background_II.jpgdata".
     */
    private void saveTempBackground(final Bitmap bitmap) {
        FileLogger.info("saveBackgroundToTemp called, temp path:" + this.tempBackgroundPath);
        if (bitmap == null) {
            return;
        }
        String fileName;
        if (this.tempBackgroundPath == null) {
            fileName = "background_I.jpgdata";
        }
        else {
            fileName = this.tempBackgroundPath.substring(this.tempBackgroundPath.lastIndexOf("background"));
        }
        final File file = new File(this.getApplicationContext().getCacheDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        ImageUtils.saveToFile(bitmap, file, Bitmap.CompressFormat.JPEG, 100);
    }

    private void saveBackgroundFile(final Bitmap bitmap, final int displayMode) {
        if (bitmap == null) {
            return;
        }

        String fileName = null;
        FileLogger.info("SaveBackground called, temp:" + this.tempBackgroundPath + ", current:" + this.currentBackgroundPath);

        // Alternates between two file names so the new save does not overwrite the file the temp
        // path still names. No temp, or temp on I, writes II only in the second case; temp on II
        // writes I.
        if (this.tempBackgroundPath == null) {
            fileName = "background_I.jpgdata";
        } else if (this.tempBackgroundPath.contains("background_I.jpgdata")) {
            fileName = "background_II.jpgdata";
        } else if (this.tempBackgroundPath.contains("background_II.jpgdata")) {
            fileName = "background_I.jpgdata";
        }

        final File file = new File(this.getApplicationContext().getCacheDir(), fileName);
        if (file.exists()) {
            file.delete();
        }

        ImageUtils.saveToFile(bitmap, file, Bitmap.CompressFormat.JPEG, 100);

        // Modes 20, 30 and 70 record the new file as current. The temp path then follows current,
        // so the next save picks the other name.
        if (displayMode == 20) {
            final String absolutePath = file.getAbsolutePath();
            this.currentBackgroundPath = absolutePath;
            FileLogger.info("confirm for taking picture");
        }
        else if (displayMode == 30) {
            // 暂用选择的图片
            final String absolutePath2 = file.getAbsolutePath();
            this.currentBackgroundPath = absolutePath2;
            FileLogger.info("temporarily for picking picture");
        }
        else if (displayMode == 70) {
            final String absolutePath3 = file.getAbsolutePath();
            this.currentBackgroundPath = absolutePath3;
        }

        this.tempBackgroundPath = this.currentBackgroundPath;
        FileLogger.info("SaveBackground ended, filename:" + fileName + ", temp:" + this.tempBackgroundPath + ", current:" + this.currentBackgroundPath);
    }

    /**
     * Undo after a cancelled pick. A remembered file is decoded again in mode 30 on a worker;
     * otherwise the preset in previousBackground is redrawn at once.
     */
    private void restoreBackground() {
        this.paintView.currentBackground = this.previousBackground;
        FileLogger.info("restore background: temp:" + this.tempBackgroundPath + ", current:" + this.currentBackgroundPath + ", mTempCurrentBackground" + this.previousBackground + ", mPaintView.mCurrentBackground");
        if (this.tempBackgroundPath != null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    FileLogger.info("restore：applyoldBackground");
                    OfflineDoodleActivity.this.applyPictureBackground(OfflineDoodleActivity.this.tempBackgroundPath, 30);
                }
            });
        }
        else if (this.paintView.currentBackground != null) {
            this.applyBackgroundItem(this.paintView.currentBackground);
            this.paintView.setDrawingBackground(this.paintView.currentBackground);
        }
        this.isResourceBackground = false;
        this.previousBackground = null;
        this.paintView.invalidate();
        this.paintView.refreshCanvas();
    }

    /**
     * Creates a square RGB_565 background bitmap (no alpha channel) only when none exists, shows
     * it as the paint view's background drawable, and wraps it in the canvas that every background
     * draw uses.
     */
    private void ensureBackgroundCanvas() {
        if (this.paintView.backgroundBitmap == null) {
            FileLogger.debug("re-create background bitmap ...");
            final int screenWidth = ScreenUtils.getScreenWidth();
            final int screenWidth2 = ScreenUtils.getScreenWidth();
            this.paintView.backgroundBitmap = Bitmap.createBitmap(screenWidth, screenWidth2, Bitmap.Config.RGB_565);
            final BitmapDrawable backgroundDrawable = new BitmapDrawable(this.getResources(), this.paintView.backgroundBitmap);
            backgroundDrawable.setBounds(0, 0, screenWidth, screenWidth2);
            this.paintView.setBackgroundDrawable(backgroundDrawable);
        }
        if (this.paintView.backgroundCanvas == null) {
            this.paintView.backgroundCanvas = new Canvas(this.paintView.backgroundBitmap);
        }
    }

    /**
     * Preset path: draws the style into the shared background bitmap and marks the background as
     * coming from a resource, which changes how prepareBackgroundChange treats the paths.
     */
    private void applyBackgroundItem(final BackgroundStyle backgroundStyle) {
        if (backgroundStyle != null) {
            this.ensureBackgroundCanvas();
            backgroundStyle.drawInto(this.getApplicationContext(), this.paintView.backgroundBitmap, this.paintView.backgroundCanvas);
            this.isResourceBackground = true;
            this.paintView.invalidate();
        }
    }

    /**
     * Draws a decoded picture into the background canvas, then recycles that picture, since the
     * canvas already holds its pixels.
     */
    private void renderBackgroundItem(final BackgroundStyle backgroundStyle, final Bitmap bitmap) {
        this.ensureBackgroundCanvas();
        if (this == null) {
            return;
        }
        this.isResourceBackground = false;
        backgroundStyle.drawInto(this.getApplicationContext(), bitmap, this.paintView.backgroundCanvas);
        this.paintView.invalidate();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Same drawing as renderBackgroundItem, but the source bitmap stays alive for its owner.
     */
    private void drawBackgroundItem(final BackgroundStyle backgroundStyle, final Bitmap bitmap) {
        this.ensureBackgroundCanvas();
        if (this == null) {
            return;
        }
        this.isResourceBackground = false;
        backgroundStyle.drawInto(this.getApplicationContext(), bitmap, this.paintView.backgroundCanvas);
        this.paintView.invalidate();
    }

    /**
     * Burns a view's drawing cache into the background canvas at the view's left and top plus
     * translation, so the text editor's look is merged into the background bitmap. The cache is
     * switched off again after drawing.
     */
    public synchronized void drawViewToCanvas(final View view) {
        view.setDrawingCacheEnabled(true);
        final Bitmap bitmap = view.getDrawingCache();
        if (bitmap == null || bitmap.isRecycled()) {
            view.buildDrawingCache();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            int left;
            int top;
            if (DeviceInfo.isHoneycombOrLater()) {
                left = (int)(view.getLeft() * 1.0f + view.getTranslationX());
                top = (int)(view.getTop() * 1.0f + view.getTranslationY());
            }
            else {
                left = (int)(view.getLeft() * 1.0f + View3dAnimation.forView(view).getTranslationX());
                top = (int)(view.getTop() * 1.0f + View3dAnimation.forView(view).getTranslationY());
            }
            this.paintView.backgroundCanvas.drawBitmap(bitmap, (float)left, (float)top, new Paint(Paint.FILTER_BITMAP_FLAG));
            view.setDrawingCacheEnabled(false);
        }
    }

    // Debug helper: sends the current doodle 100 times, then closes the page
    private synchronized void sendBombMessages() {
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // The payload is built once, so all 100 messages share one raw image and one
                // quarter-scale thumbnail. Each message gets its own numbered text item with fixed
                // layout ratios and a fresh uuid.
                final DoodleData doodleData = buildDoodleData();
                final Bitmap scaledBitmap = createScaledBitmap(1.0f);
                doodleData.thumbnail = compressScaledBitmap(scaledBitmap, 0.25f, 80);
                for (int index = 0; index < 100; ++index) {
                    final TextItem textItem = new TextItem();
                    textItem.backgroundColor = 587202560;
                    textItem.text = "" + index;
                    textItem.color = -16777216;
                    textItem.widthRatio = 1.0f;
                    textItem.heightRatio = 0.39444444f;
                    textItem.centerX = 0.5f;
                    textItem.centerY = 0.80277777f;
                    textItem.sizeRatio = 0.29859847f;
                    textItem.textSize = 107.49545f;
                    final MessageEntry doodleMessage = createDoodleMessage();
                    doodleMessage.hypertext.size = doodleData.rawImage.length;
                    doodleMessage.hypertext.md5 = DigestUtil.md5Bytes(doodleData.rawImage);
                    doodleMessage.body = textItem.serialize();
                    doodleMessage.uuid = UUID.randomUUID().toString();
                    saveMessageImages(scaledBitmap, doodleMessage, doodleData, 80);
                    FileLogger.info("sending bomb: " + index);
                    if (messageSender != null) {
                        messageSender.sendDoodle(threadId, doodleMessage, doodleData);
                    }
                }
                // The page closes only after all 100 sends have been handed to the sender.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * sendingInProgress blocks repeated taps until the send has finished or has given up. A
     * contact the manager does not know sends nothing and leaves the page open.
     * Otherwise the page closes with RESULT_OK before sending finishes, and the rest runs on a
     * PriorityThread.
     */
    private synchronized void sendDoodleMessage() {
        if (!this.sendingInProgress) {
            this.sendingInProgress = true;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    if (paintView.backgroundBitmap == null) {
                        return;
                    }
                    OfflineDoodleActivity.this.sendingFlag = true;
                    new PriorityThread(new Runnable() {
                        @Override
                        public void run() {
                            final ContactEntry contact = UserDataManager.getContactManager().getContact(threadId);
                            if (contact == null) {
                                OfflineDoodleActivity.this.sendingInProgress = false;
                                return;
                            }
                            // Peers without doodle support receive a plain image instead
                            if (contact.hasFeatureBit() || ContactManager.isSpecialAccount(threadId)) {
                                final MessageEntry doodleMessage = createDoodleMessage();
                                // buildDoodleData runs before createScaledBitmap, so rawImage
                                // holds the background before strokes and text are drawn into it.
                                // The strokes travel separately in the payload.
                                final DoodleData doodleData = buildDoodleData();
                                if (doodleMessage == null || doodleData == null) {
                                    OfflineDoodleActivity.this.sendingInProgress = false;
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            SnackbarUtils.showSnackbar(sendButton, R.string.k3, -1);
                                        }
                                    });
                                    return;
                                }
                                final Bitmap scaledBitmap = createScaledBitmap(1.0f);
                                doodleMessage.hypertext.size = doodleData.rawImage.length;
                                doodleMessage.hypertext.md5 = DigestUtil.md5Bytes(doodleData.rawImage);
                                doodleData.thumbnail = compressScaledBitmap(scaledBitmap, 0.25f, 80);
                                // The sender and thread id are copied into locals before the page
                                // is finished, because onDestroy sets messageSender to null.
                                final MessageSender sender = OfflineDoodleActivity.this.messageSender;
                                final String peerId = OfflineDoodleActivity.this.threadId;
                                // The page closes with RESULT_OK as soon as the payload is ready;
                                // saving and sending continue on this thread afterwards.
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        setResult(-1);
                                        finish();
                                    }
                                });
                                if (sender != null && doodleMessage != null) {
                                    // Images are saved before the scaled bitmap is recycled, and
                                    // the send comes last.
                                    saveMessageImages(scaledBitmap, doodleMessage, doodleData, 80);
                                    scaledBitmap.recycle();
                                    sender.sendDoodle(peerId, doodleMessage, doodleData);
                                }
                            } else {
                                FileLogger.info("peer doesn't support doodle message, sending image instead");
                                final MessageEntry imageMessage = createImageMessage();
                                if (imageMessage == null) {
                                    OfflineDoodleActivity.this.sendingInProgress = false;
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            SnackbarUtils.showSnackbar(sendButton, R.string.k3, -1);
                                        }
                                    });
                                    return;
                                }
                                final Bitmap scaledBitmap2 = createScaledBitmap(1.0f);
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        setResult(-1);
                                        finish();
                                    }
                                });
                                // Image fallback: the full-size composite is compressed to JPEG
                                // 80. Its size, MD5 and pixel dimensions go into the message
                                // before any saving.
                                final byte[] compressScaledBitmap = compressScaledBitmap(scaledBitmap2, 1.0f, 80);
                                if (compressScaledBitmap == null) {
                                    return;
                                }
                                imageMessage.hypertext.size = compressScaledBitmap.length;
                                imageMessage.hypertext.md5 = DigestUtil.md5Bytes(compressScaledBitmap);
                                imageMessage.hypertext.width = scaledBitmap2.getWidth();
                                imageMessage.hypertext.height = scaledBitmap2.getHeight();
                                // Saves kinds 2 (full JPEG), 4 (eighth scale) and 3 (quarter
                                // scale) on a worker. The message is saved only when the thumbnail
                                // was created, while the same bitmap is passed to
                                // sendDoodleAsImage here.
                                ThreadDispatcher.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        (UserDataManager.getChatManager()).saveImage(2, imageMessage, compressScaledBitmap);
                                        final Bitmap scale = ImageUtils.scale(scaledBitmap2, (int)(scaledBitmap2.getWidth() * 0.125f), (int)(scaledBitmap2.getHeight() * 0.125f), false);
                                        final byte[] byteArray = ImageUtils.toByteArray(scale, Bitmap.CompressFormat.JPEG, 80);
                                        FileLogger.info("saved smallest image size III:" + byteArray.length);
                                        if (byteArray != null) {
                                            UserDataManager.getChatManager().saveImage(4, imageMessage, byteArray);
                                        }
                                        scale.recycle();
                                        final byte[] thumbnail = OfflineDoodleActivity.compressScaledBitmap(scaledBitmap2, 0.25f, 80);
                                        if (thumbnail != null) {
                                            UserDataManager.getChatManager().saveImage(3, imageMessage, thumbnail);
                                            UserDataManager.getChatManager().saveMessage(imageMessage.senderId, imageMessage);
                                        }
                                    }
                                });
                                if (OfflineDoodleActivity.this.messageSender != null) {
                                    OfflineDoodleActivity.this.messageSender.sendDoodleAsImage(imageMessage, scaledBitmap2);
                                }
                            }
                            // Reached only when the path runs to its end; the early returns above
                            // clear sendingInProgress themselves or skip these resets.
                            sendingFlag = false;
                            OfflineDoodleActivity.this.sendingInProgress = false;
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Returns null without a valid login. Otherwise builds a type 6 image/jpeg entry with a new
     * uuid, direction 1, sub type 5, the login's hid as senderHid, and senderId set to the thread
     * id.
     */
    public synchronized MessageEntry createImageMessage() {
        final LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        if (login == null || !login.isValid()) {
            return null;
        }
        final String sender = login.hid;
        final MessageEntry messageEntry = new MessageEntry();
        messageEntry.uuid = UUID.randomUUID().toString();
        messageEntry.type = 6;
        messageEntry.mimeType = "image/jpeg";
        messageEntry.senderHid = sender;
        messageEntry.timestamp = System.currentTimeMillis();
        messageEntry.direction = 1;
        messageEntry.subType = 5;
        messageEntry.senderId = this.threadId;
        return messageEntry;
    }

    /**
     * Builds a type 8 entry with the doodle mime type and the paint view's pixel size. A body is
     * written only when the current text item has non-empty text, so a doodle without text has no
     * body.
     */
    public synchronized MessageEntry createDoodleMessage() {
        if (this.paintView == null) {
            return null;
        }
        final MessageEntry messageEntry = new MessageEntry();
        final String uuid = UUID.randomUUID().toString();
        final String sender = UserDataManager.getAccountManager().getLoginEntry().hid;
        messageEntry.uuid = uuid;
        messageEntry.type = 8;
        messageEntry.mimeType = "application/doodle";
        messageEntry.senderHid = sender;
        messageEntry.hypertext.width = this.paintView.getWidth();
        messageEntry.hypertext.height = this.paintView.getHeight();
        messageEntry.timestamp = System.currentTimeMillis();
        messageEntry.direction = 1;
        messageEntry.subType = 5;
        messageEntry.senderId = this.threadId;
        if (this.paintView.currentTextItem != null && this.paintView.currentTextItem.text != null && this.paintView.currentTextItem.text.length() > 0) {
            messageEntry.body = this.paintView.currentTextItem.serialize();
        }
        return messageEntry;
    }

    /**
     * Returns null when there is no paint view, no background bitmap, or compression fails.
     * rawImage is the background as JPEG 60. Strokes are gzipped only when the paint view has
     * strokes, otherwise compress gets null. The peer's international number fills both peerNumber
     * and peerName.
     */
    public synchronized DoodleData buildDoodleData() {
        if (this.paintView == null || this.paintView.backgroundBitmap == null) {
            return null;
        }
        final byte[] byteArray = ImageUtils.toByteArray(this.paintView.backgroundBitmap, Bitmap.CompressFormat.JPEG, 60);
        if (byteArray == null) {
            return null;
        }
        final byte[] packStrokes = GzipUtils.compress(this.paintView.hasStrokes() ? Stroke.packStrokes(this.paintView.savedStrokes) : null);
        final String hidToInternationalNumber = PhoneNumberHelper.hidToInternationalNumber(this.threadId);
        final DoodleData doodleData = new DoodleData();
        doodleData.rawImage = byteArray;
        doodleData.strokes = packStrokes;
        doodleData.url = "";
        doodleData.peerNumber = hidToInternationalNumber;
        doodleData.peerName = hidToInternationalNumber;
        return doodleData;
    }

    /**
     * Stores the message under several image kinds: 2 as a full JPEG at the given quality, 3 as
     * the payload thumbnail, 4 at one eighth scale (for example 1080 px to 135 px) and 0 as the
     * raw background. The entry itself is saved last.
     */
    private synchronized void saveMessageImages(final Bitmap bitmap, final MessageEntry messageEntry, final DoodleData doodleData, final int quality) {
        if (bitmap == null) {
            return;
        }
        final byte[] byteArray = ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, quality);
        if (byteArray != null) {
            UserDataManager.getChatManager().saveImage(2, messageEntry, byteArray);
            FileLogger.info("saved big image size:" + byteArray.length + ", scale rate:" + 1.0f + ", for msgUUID:" + messageEntry.uuid);
        }
        if (doodleData.thumbnail != null) {
            UserDataManager.getChatManager().saveImage(3, messageEntry, doodleData.thumbnail);
            FileLogger.info("saved small image size II:" + doodleData.thumbnail.length);
        }
        final Bitmap scale = ImageUtils.scale(bitmap, (int)(bitmap.getWidth() * 0.125f), (int)(bitmap.getHeight() * 0.125f), false);
        final byte[] byteArray2 = ImageUtils.toByteArray(scale, Bitmap.CompressFormat.JPEG, 80);
        FileLogger.info("saved smallest image size III:" + byteArray2.length);
        if (byteArray2 != null) {
            UserDataManager.getChatManager().saveImage(4, messageEntry, byteArray2);
        }
        scale.recycle();
        if (doodleData.rawImage != null) {
            UserDataManager.getChatManager().saveImage(0, messageEntry, doodleData.rawImage);
            FileLogger.info("msgEntry.downloadUrl:" + messageEntry.hypertext.url + ", msgEntry.downloadSize:" + messageEntry.hypertext.size + ", msgEntry.downloadMD5:" + messageEntry.hypertext.md5);
            FileLogger.info("saved raw image size:" + doodleData.rawImage.length);
        }
        UserDataManager.getChatManager().saveMessage(messageEntry.senderId, messageEntry);
    }

    /**
     * Also draws the strokes and, when present, the editor text permanently into backgroundBitmap.
     * After this call that bitmap is a composite, and the copy returned is scaled by scaleRate.
     * Returns null when there is no background bitmap.
     */
    private synchronized Bitmap createScaledBitmap(final float scaleRate) {
        if (this.paintView.backgroundBitmap == null) {
            return null;
        }
        this.paintView.drawStrokes(this.paintView.backgroundCanvas);
        if (this.paintView.textEditor != null && this.paintView.textEditor.getText().length() > 0) {
            this.drawViewToCanvas(this.paintView.textEditor);
        }
        final Bitmap scale = ImageUtils.scale(this.paintView.backgroundBitmap, (int)(this.paintView.backgroundBitmap.getWidth() * scaleRate), (int)(this.paintView.backgroundBitmap.getHeight() * scaleRate), false);
        FileLogger.info("created scaled bitmap, scaleRate" + scaleRate);
        return scale;
    }

    /**
     * Static and synchronized, so it locks the class object rather than an activity. Example:
     * 1080x1080 at 0.25 becomes 270x270 before JPEG compression.
     */
    public static synchronized byte[] compressScaledBitmap(final Bitmap bitmap, final float scaleRate, final int quality) {
        if (bitmap == null) {
            return null;
        }
        final Bitmap scale = ImageUtils.scale(bitmap, (int)(bitmap.getWidth() * scaleRate), (int)(bitmap.getHeight() * scaleRate), false);
        final byte[] byteArray = ImageUtils.toByteArray(scale, Bitmap.CompressFormat.JPEG, quality);
        scale.recycle();
        FileLogger.info("created image size:" + byteArray.length + ", scale rate:" + scaleRate);
        return byteArray;
    }

    /**
     * Applies the text-background toggle to the editor and then opens the R.id.fh panel, as if the
     * brush button were tapped.
     */
    private void onTextModeSelected() {
        if (this.textBgToggle.isChecked()) {
            this.paintView.textEditor.setBackgroundColor(this.getResources().getColor(R.color.nm));
            this.paintView.setTextMode(false);
            this.paintView.setTextOffset(0.0f, this.paintView.textOffsetY);
        }
        else {
            this.paintView.textEditor.setBackgroundColor(Color.TRANSPARENT);
            this.paintView.setTextMode(true);
        }
        this.animateSelectedTab(R.id.fh);
    }

    /**
     * Button 0 is the eraser and sends its clicks to onClick. Buttons 1 to 15 take palette indexes
     * 1, 2, 3 and then 5 to 16, skipping index 4. For example, i = 4 uses index 5 and i = 15 uses
     * index 16. Unselected buttons have their image cleared.
     */
    private synchronized void setupPalette(final int color) {
        this.eraserView = (ColorRoundView) this.palettePanel.findViewById(OfflineDoodleActivity.paletteButtonIds[0]);
        this.eraserView.setEraser(true);
        this.eraserView.setOnClickListener((View.OnClickListener)this);
        for (int i = 1; i < OfflineDoodleActivity.paletteButtonIds.length; ++i) {
            final ColorRoundView colorRoundView = (ColorRoundView) this.palettePanel.findViewById(OfflineDoodleActivity.paletteButtonIds[i]);
            int colorIndex;
            if (i >= 4) {
                colorIndex = i + 1;
            }
            else {
                colorIndex = i;
            }
            if (colorRoundView != null) {
                colorRoundView.setBackgroundColor(this.paletteColors[colorIndex]);
                colorRoundView.setTag(colorIndex);
                colorRoundView.setOnClickListener(this.colorClickListener);
                if (this.penColor == this.paletteColors[colorIndex]) {
                    if (this.penColor == -1) {
                        colorRoundView.setSelected(true);
                    }
                    else {
                        colorRoundView.setSelected(true);
                    }
                    this.selectedColorView = colorRoundView;
                }
                else {
                    colorRoundView.setImageBitmap(null);
                }
            }
        }
        this.sizeSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }
            
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }
            
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Snap the bar to the nearest step and pick the matching brush width
                final int progress = seekBar.getProgress();
                int width;
                // Example: releasing at 35 gives width 9 and moves the bar to 40; a value outside
                // 0..100 gives width 5 and leaves the bar as it is.
                if (progress >= 0 && progress <= 10) {
                    width = 2;
                    seekBar.setProgress(5);
                }
                else if (progress > 10 && progress <= 30) {
                    width = 4;
                    seekBar.setProgress(20);
                }
                else if (progress > 30 && progress <= 50) {
                    width = 9;
                    seekBar.setProgress(40);
                }
                else if (progress > 50 && progress <= 70) {
                    width = 15;
                    seekBar.setProgress(60);
                }
                else if (progress > 70 && progress <= 90) {
                    width = 25;
                    seekBar.setProgress(80);
                }
                else if (progress > 90 && progress <= 100) {
                    width = 40;
                    seekBar.setProgress(95);
                }
                else {
                    width = 5;
                }
                OfflineDoodleActivity.this.brushSize = width;
                OfflineDoodleActivity.this.activeBrushSize = width;
                // In drawing mode the whole pen tool is reapplied. In eraser mode only the width
                // changes, through setPenToolWidth.
                if (OfflineDoodleActivity.this.penMode == 2) {
                    OfflineDoodleActivity.this.paintView.setPenTool(OfflineDoodleActivity.this.penMode, OfflineDoodleActivity.this.activeBrushSize, OfflineDoodleActivity.this.penColor, OfflineDoodleActivity.this.textColor);
                    return;
                }
                OfflineDoodleActivity.this.paintView.setPenToolWidth(OfflineDoodleActivity.this.penMode, OfflineDoodleActivity.this.brushSize);
            }
        });
        // Puts the bar at the mark for the current width, for example the default 9 at 40. Width 2
        // starts at 0 and width 40 at 100, while a later drag snaps them to 5 and 95.
        switch (this.activeBrushSize) {
            default: {
                this.sizeSeekBar.setProgress(0);
                break;
            }
            case 2: {
                this.sizeSeekBar.setProgress(0);
                break;
            }
            case 4: {
                this.sizeSeekBar.setProgress(20);
                break;
            }
            case 9: {
                this.sizeSeekBar.setProgress(40);
                break;
            }
            case 15: {
                this.sizeSeekBar.setProgress(60);
                break;
            }
            case 25: {
                this.sizeSeekBar.setProgress(80);
                break;
            }
            case 40: {
                this.sizeSeekBar.setProgress(100);
                break;
            }
        }
    }

    /**
     * The grid lists a take-picture item (id -1), a pick-picture item (id -2), then one item per
     * preset with the preset index as id. Grid position is therefore the preset index plus 2. Each
     * cell is a quarter of the screen width square, and the preset whose label matches the current
     * background starts selected.
     */
    private synchronized void setupBackgroundGrid() {
        this.lastSelectedId = R.id.dz;
        final int screenWidth = ScreenUtils.getScreenWidth();
        final int screenWidth2 = ScreenUtils.getScreenWidth();
        final int itemWidth = screenWidth / 4;
        final int itemHeight = screenWidth2 / 4;
        final List<BackgroundItem> backgroundItems = this.backgroundItems;
        final DoodleListAdapter backgroundAdapter = this.backgroundAdapter;
        backgroundItems.add(new BackgroundItem(-1, "TAKE_PICTURE_BUTTON", this.getResources().getColor(R.color.n5), this.getResources().getDrawable(R.drawable.kf), itemWidth, itemHeight, false));
        backgroundItems.add(new BackgroundItem(-2, "PICK_PICTURE_BUTTON", this.getResources().getColor(R.color.n5), this.getResources().getDrawable(R.drawable.kd), itemWidth, itemHeight, false));
        for (int i = 0; i < OfflineDoodleActivity.backgroundPresets.size(); ++i) {
            final BackgroundStyle backgroundStyle = OfflineDoodleActivity.backgroundPresets.get(i);
            if (this.paintView.currentBackground != null && this.paintView.currentBackground.label != null && this.paintView.currentBackground.label.equals(backgroundStyle.label)) {
                backgroundItems.add(new BackgroundItem(i, backgroundStyle.label, this.getResources().getColor(R.color.n5), backgroundStyle.toDrawable(this, itemWidth, itemHeight), itemWidth, itemHeight, true));
            }
            else {
                backgroundItems.add(new BackgroundItem(i, backgroundStyle.label, this.getResources().getColor(R.color.n5), backgroundStyle.toDrawable(this, itemWidth, itemHeight), itemWidth, itemHeight, false));
            }
        }
        backgroundAdapter.setItems(backgroundItems);
        this.backgroundGrid.setAdapter(backgroundAdapter);
        this.backgroundGrid.setOnItemClickListener((AdapterView.OnItemClickListener)new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long rowId) {
                FileLogger.info("onClick" + view.getTag());
                final DoodleListAdapter.ViewHolder viewHolder = (DoodleListAdapter.ViewHolder)view.getTag();
                // A negative tag is one of the two picture actions. Memory is released and the
                // current background remembered before the camera or gallery opens. The current
                // grid item is deselected, and onActivityResult re-selects it if the pick is
                // cancelled.
                if ((int)viewHolder.square.getTag() < 0) {
                    if ((int)viewHolder.square.getTag() == -1) {
                        UserDataManager.releaseMemory();
                        System.gc();
                        OfflineDoodleActivity.this.previousBackground = OfflineDoodleActivity.this.paintView.currentBackground;
                        OfflineDoodleActivity.this.takePicture();
                    }
                    else if ((int)viewHolder.square.getTag() == -2) {
                        UserDataManager.releaseMemory();
                        System.gc();
                        OfflineDoodleActivity.this.previousBackground = OfflineDoodleActivity.this.paintView.currentBackground;
                        OfflineDoodleActivity.this.pickPicture();
                    }
                    OfflineDoodleActivity.this.backgroundItems.get(backgroundAdapter.getSelectedPosition()).selected = false;
                    backgroundAdapter.notifyDataSetChanged();
                    return;
                }
                // A preset becomes both the current and the previous background. The temp path is
                // cleared so a later cancelled pick redraws this preset rather than an older
                // picture file. Selection moves to position tag + 2.
                final BackgroundStyle backgroundStyle = OfflineDoodleActivity.backgroundPresets.get((int)viewHolder.square.getTag());
                OfflineDoodleActivity.this.paintView.currentBackground = backgroundStyle;
                FileLogger.info("current background: " + OfflineDoodleActivity.this.paintView.currentBackground);
                OfflineDoodleActivity.this.previousBackground = OfflineDoodleActivity.this.paintView.currentBackground;
                OfflineDoodleActivity.this.tempBackgroundPath = null;
                OfflineDoodleActivity.this.applyBackgroundItem(backgroundStyle);
                OfflineDoodleActivity.this.paintView.setDrawingBackground(backgroundStyle);
                backgroundItems.get(backgroundAdapter.getSelectedPosition()).selected = false;
                backgroundItems.get((int)viewHolder.square.getTag() + 2).selected = true;
                viewHolder.square.setSelected(true);
                backgroundAdapter.notifyDataSetChanged();
            }
        });
        this.previousBackground = this.paintView.currentBackground;
    }

    /**
     * Size changes of the paint view are only logged; nothing is re-laid out here.
     */
    @Override
    public void onSizeChanged2(final int width, final int height, final int oldWidth, final int oldHeight) {
        FileLogger.info("onSizeChanged was called");
    }

    /**
     * Dismisses any open exit dialog, recycles the background bitmap and nulls view and sender
     * fields. Worker tasks that later read paintView.backgroundBitmap check it for null first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtils.dismissDialog(this.exitDialogRef == null ? null : this.exitDialogRef.get());
        this.exitDialogRef = null;
        ScreenUtils.checkView((View)this.rootView);
        this.rootView = null;
        this.styleButton = null;
        this.eraserView = null;
        this.undoButton = null;
        this.sendButton = null;
        this.clearButton = null;
        this.selectedColorView = null;
        this.messageSender = null;
        this.bottomBar = null;
        this.colorPanel = null;
        this.brushButton = null;
        if (this.paintView.backgroundBitmap != null && !this.paintView.backgroundBitmap.isRecycled()) {
            this.paintView.backgroundBitmap.recycle();
            this.paintView.backgroundBitmap = null;
        }
        this.tempBackgroundPath = null;
        this.previousBackground = null;
    }

    /**
     * Hides the keyboard first when the editor is visible, then asks for confirmation. The
     * positive button finishes the page without saving the doodle, and the dialog is kept weakly
     * for onDestroy.
     */
    public void confirmExit() {
        if (this.paintView.textEditor != null && this.paintView.textEditor.getVisibility() == View.VISIBLE) {
            KeyboardUtils.hideKeyboard((View)this.paintView.textEditor);
        }
        final String string = this.getString(R.string.hk);
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, string);
        confirmDialog.setNegativeButton(this.getString(R.string.hj), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
            }
        }, false);
        confirmDialog.setPositiveButton(this.getString(R.string.hl), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
                OfflineDoodleActivity.this.finish();
            }
        }, false);
        confirmDialog.show();
        this.exitDialogRef = new WeakReference<ConfirmDialog>(confirmDialog);
    }

    /**
     * Same page name for every SessionTracker call, so the starts and ends match.
     */
    private String getPageName() {
        return "offlineDoodle";
    }

    /**
     * Model for one cell of the background grid. selected is switched by the grid click handler
     * and by onActivityResult, and the adapter is then notified.
     */
    public class BackgroundItem
    {
        public int id;
        public String name;
        public int textColor;
        public Drawable icon;
        public int width;
        public int height;
        public boolean selected;

        public BackgroundItem(final int id, final String name, final int textColor, final Drawable icon, final int width, final int height, final boolean selected) {
            super();
            this.name = name;
            this.textColor = textColor;
            this.icon = icon;
            this.width = width;
            this.height = height;
            this.id = id;
            this.selected = selected;
        }
    }

    /* Payload sent along with a doodle message */
    public static class DoodleData
    {
        public int id;
        public int flags;
        public String url;
        /**
         * rawImage is the background as JPEG 60 without strokes, thumbnail is the composite at
         * quarter scale, and strokes is the gzipped packed stroke list.
         */
        public byte[] rawImage;
        public byte[] thumbnail;
        public byte[] strokes;
        public byte[] extraData;
        public String peerNumber;
        public String peerName;
        
        /**
         * A new payload starts with id -1, flags 0, an empty url and no byte arrays; the peer
         * fields stay null until buildDoodleData sets them.
         */
        public DoodleData() {
            super();
            this.id = -1;
            this.flags = 0;
            this.url = "";
            this.rawImage = null;
            this.thumbnail = null;
            this.strokes = null;
            this.extraData = null;
        }
    }
}
