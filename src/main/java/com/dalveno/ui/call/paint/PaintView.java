/*
 * Implements a drawing surface shared between the local user and a peer: local touches build
 * strokes, and strokes from the peer arrive as data. Both kinds are merged by timestamp into an
 * offscreen cache bitmap that onDraw copies to the screen. New strokes wait in the pending self
 * and peer queues. applyPending trims undo and erase-all entries out of those queues, replays the
 * rest into the cache and moves them to the committed lists, which a full redraw replays after
 * clearing the cache. Peer strokes can also be animated one point per frame from onDraw. Local
 * strokes, undos and erases are sent to the StrokeListener and the call runtime manager on a
 * background thread, while most queue work synchronizes on the view itself.
 */
package com.dalveno.ui.call.paint;

import ai.evroza.videochat.BackgroundStyle;
import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.MotionUtils;
import ai.evroza.videochat.PressureSmoother;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.ViewReflect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalveno.library.entry.LoginEntry;

public class PaintView extends View {

    /**
     * Encoded points of the stroke being drawn locally; strokeBufferLength is the write position
     * that Stroke.writePoint returns, reset to zero when a stroke begins and again after endStroke
     * hands the data to the stroke.
     */
    final byte[] strokeBuffer = new byte[8192];
    int strokeBufferLength = 0;
    /**
     * Set from pointer 0 on ACTION_DOWN and compared on later move and up events; stays -1 until
     * the first touch.
     */
    int activePointerId = -1;
    private StrokeListener strokeListener = null;
    private SizeListener  sizeListener = null;

    final Rect tmpRectA = new Rect();
    final Rect tmpRectB = new Rect();
    /**
     * The one Rect that dirtyRect points to while a stroke is live; beginStroke and
     * beginAnimatedStroke overwrite it, and resizeCache grows it to cover the whole view.
     */
    final Rect boundsRect = new Rect();
    final RectF tmpRectF = new RectF();
    /**
     * Null whenever no stroke is live; touch handling invalidates only this region when it is set.
     */
    Rect dirtyRect = null;
    boolean dirtyFlag = false;

    /**
     * Minimum travel in pixels before a move adds a point; init scales it by density, so at 320
     * dpi it becomes 8.
     */
    private float minMoveDistance = 4;

    /**
     * True between beginStroke and endStroke; peer strokes that arrive meanwhile wait in the
     * pending queue instead of animating.
     */
    private boolean selfStrokeActive = false;
    private boolean peerAnimating = false;
    private Stroke animatingStroke = null;
    private int animationIndex = 0;

    /**
     * Latest erase-all time seen; strokes stamped at or before it are removed from the queues or
     * left out of the committed lists.
     */
    private long lastResetTime = -1;
    /**
     * redrawPending marks that the cache needs a full replay; redrawRunning stops a posted redraw
     * from running again while one is already in progress.
     */
    private boolean redrawPending;
    private boolean redrawRunning;
    private float lastX , lastY;
    /**
     * When set, a touch begins a stroke only after the pointer moves more than 5 px from the down
     * point; each finished gesture clears it.
     */
    private boolean ignoreFirstPoint;
    Drawable backgroundDrawable = null;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;

    /**
     * Widths are given at this density and scaled by screenDensity / 160 to pixels.
     */
    private final int referenceDensity = 160;
    private int screenDensity = referenceDensity;

    /**
     * Flipped on each tap while the view is not interactive and reported through onModeToggled.
     */
    public boolean modeToggled = false;

    public boolean interactive = false;

    /**
     * Clears only the interaction and animation flags; queued strokes, history and the cache
     * bitmap are kept.
     */
    public void reset(){
        selfStrokeActive = false;
        peerAnimating=false;
        redrawPending = false;
        redrawRunning = false;
        modeToggled = false;
        interactive = false;
        eraserMode = false;
    }


    /** Cached drawing tools **/

    private int alphaMask = 0xFF000000;
    /**
     * Colour 0 selects the eraser and one fixed value selects the rainbow shader; any other colour
     * has its alpha forced to opaque through alphaMask.
     */
    private int penColor = 0xFFFF0000;
    /**
     * 1 uses no mask filter, 2 a blur and 3 an emboss.
     */
    private int penPattern = 1;
    /**
     * Held in pixels once scaled; the paint width is the average of the two and twice the maximum
     * is the margin of each dirty region.
     */
    private int penMinWidth = 2;
    private int penMaxWidth = 4;
    private Paint strokePaint;
    private Path strokePath;
    /**
     * Reused to rebuild strokes whose own path has been released.
     */
    private Path scratchPath;
    private MaskFilter embossFilter;
    private MaskFilter blurFilter;
    /**
     * CLEAR makes eraser strokes turn cache pixels transparent instead of painting over them.
     */
    private static final Xfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private Paint bitmapPaint;

    /** Peer History **/

    private CircularDeque<Stroke> committedSelfStrokes = new CircularDeque<>();
    /**
     * The committed lists hold strokes already drawn into the cache, kept so a full redraw can
     * replay them and undo can remove them; this offset is added to the self count, and erase-all
     * sets it back to 0.
     */
    private int selfStrokeOffset = 0;
    private CircularDeque<Stroke> committedPeerStrokes = new CircularDeque<>();
    /**
     * Added to the peer count during a full replay; stepForward raises it while it is negative and
     * erase-all sets it to 0.
     */
    private int peerStepCount = 0;
    /**
     * Strokes not yet drawn into the cache; applyPending drains them in timestamp order.
     */
    private CircularDeque<Stroke> pendingSelfStrokes = new CircularDeque<>();
    private CircularDeque<Stroke> pendingPeerStrokes = new CircularDeque<>();
    /**
     * Highest timestamp drawn into the cache; -1 after the cache is recreated or an erase-all is
     * trimmed.
     */
    private long lastStrokeTime;

    /**
     * The stroke drawn live over the cache in onDraw, either the local one being drawn or the peer
     * one being animated.
     */
    private Stroke currentStroke = null;
    /**
     * Loaded on a background thread, so it can be null; stroke times are then 0.
     */
    private LoginEntry localUser = null;

    public PaintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Both attribute-taking constructors end here and run init.
     */
    public PaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public PaintView(Context context) {
        super(context);
        init();
    }

    /** init functions **/

    void init() {
        // The layout preview skips all setup, so it never reaches the managers or screen helpers.
        if (isInEditMode()) {
            return;
        }

        // pressureMapper is set only by this task, and onTouchEvent ignores touches until it is,
        // so it doubles as the ready signal.
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                localUser = UserDataManager.getAccountManager().getLoginEntry();
                pressureMapper = new PressureSmoother(UserDataManager.getGlobalConfig().getPreferences());
            }
        });

        // Stroke.screenWidth gets the shorter screen side; getStatusBarHeight returns 0, so
        // nothing is taken off.
        Stroke.defaultDpi = screenDensity = ScreenUtils.getDensityDpi();
        if(ScreenUtils.getScreenHeight()<ScreenUtils.getScreenWidth()) {
            Stroke.screenWidth = ScreenUtils.getScreenHeight() - getStatusBarHeight();
        }else{
            Stroke.screenWidth = ScreenUtils.getScreenWidth()  - getStatusBarHeight();
        }
        // These paint defaults are overwritten by the applyPen calls below.
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(0xFFFF0000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(12);
        strokePath = new Path();
        scratchPath = new Path();
        // The emboss filter serves pattern 3 and the blur filter pattern 2.
        embossFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 },
                0.4f, 6, 3.5f);
        blurFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        // Integer scaling truncates: at 240 dpi the minimum 2 becomes 2*240/160 = 3 and the
        // maximum 4 becomes 6.
        penMinWidth = penMinWidth * screenDensity / referenceDensity;
        penMaxWidth = penMaxWidth * screenDensity / referenceDensity;
        minMoveDistance = 4 * (float)screenDensity / (float)referenceDensity;
        applyPenColor(penColor);
        applyPenWidth(penMinWidth, penMaxWidth);
        applyPenPattern(penPattern);

        // Removes any background drawable from the view.
        setBackgroundDrawable(null);
        // Both branches pass the longer screen side as the width, so the first cache has landscape
        // shape; onSizeChanged later resizes it to the real view size when they differ.
        if(ScreenUtils.getScreenHeight()<ScreenUtils.getScreenWidth()) {
            resizeCache(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - getStatusBarHeight());
        }else{
            resizeCache(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth()  - getStatusBarHeight());
        }
    }
    /**
     * Returns 0, so every subtraction of the status bar height leaves the value unchanged.
     */
    public static int getStatusBarHeight(){
      return 0;
    }

    private void beginStroke(boolean isLocal, float x, float y, float pressure) {
    	// A missing or logged-out entry is reloaded in the background, but this stroke still uses
    	// the current value and may get time 0.
    	if(localUser==null||!localUser.isLoggedIn()) {
			// reload the login entry in the background
    		ThreadDispatcher.executeIo(new Runnable(){
				@Override
				public void run() {
					localUser = UserDataManager.getAccountManager().getLoginEntry();
				}
    		});
    	}
        // Only logged; the new stroke goes ahead anyway.
        if (pendingSelfStrokes.size() > 0) {
            FileLogger.error("Error in program state: pending self strokes not empty");
        }
        // A peer animation is cut short: applyPending(1) drops the live animated path and draws
        // every pending stroke, the interrupted one included, straight into the cache.
        if (peerAnimating) {
            FileLogger.info("Stop animating peer stroke");
            applyPending(1);
            peerAnimating = false;
        }
        selfStrokeActive = true;
        strokeBufferLength = 0;

        final Stroke stroke = new Stroke();
        // sendStroke only sends strokes with noScale set.
        stroke.noScale = true;
        stroke.action = 1;
        stroke.time = localUser == null ? 0 : localUser.getServerTime();
        stroke.dpi = screenDensity;
        stroke.color = penColor;
        stroke.pattern = penPattern;
        stroke.widthMin = penMinWidth;
        stroke.widthMax = penMaxWidth;
        stroke.path = strokePath; // shared path, reused by every stroke
        // Rewinding clears the shared path, which may still hold the previous live stroke.
        stroke.path.rewind();
        stroke.path.moveTo(x, y);

        // A real colour leaves eraser mode, which a peer stroke drawn with colour 0 may have
        // turned on through applyPenColor.
        if(penColor!=0){
            eraserMode = false;
        }
        
        // The first point goes into the buffer with its pressure normalized by the smoother.
        strokeBufferLength = Stroke.writePoint(strokeBuffer, strokeBufferLength,
                (int) x, (int) y, pressureMapper.normalizePressure(pressure));
        lastX = x;
        lastY = y;

        // The dirty box is the point padded by twice the max width: at (100, 50) with max width 8
        // it spans 84..116 by 34..66.
        dirtyRect = boundsRect;
        int maxW = penMaxWidth * 2;
        dirtyRect.set(
                (int) x - maxW,
                (int) y - maxW,
                (int) x + maxW,
                (int) y + maxW);
        FileLogger.info("initial bounds: " + dirtyRect);
        currentStroke = stroke;
    }
    /**
     * Adds one smoothed segment to the live local stroke and grows the dirty box; a move shorter
     * than minMoveDistance on both axes is dropped.
     */
    private void extendStroke(boolean isLocal, float x, float y, float pressure) {

		// Once the buffer position passes 1000, later points are ignored and the stroke keeps what
		// it has.
		if(strokeBufferLength>1000){
			return;
		}
        final float dx = Math.abs(x - lastX);
        final float dy = Math.abs(y - lastY);
        // A move is skipped only when both axes are short: with threshold 4, dx 3 and dy 2 is
        // skipped, while dx 5 and dy 0 is kept.
        if (dx < minMoveDistance && dy < minMoveDistance) {
            return;
        }
        Stroke stroke = currentStroke;
        if (stroke != null) {
            // The old point becomes the curve control point and the midpoint its end, so from
            // lastX 10 to x 20 the curve ends at 15.
            float hx = (lastX + x) / 2;
            float hy = (lastY + y) / 2;
            stroke.path.quadTo(lastX, lastY, hx, hy);

             strokeBufferLength = Stroke.writePoint(strokeBuffer, strokeBufferLength,
                    (int) x, (int) y, pressureMapper.normalizePressure(pressure));

            int maxW = penMaxWidth * 2;
            dirtyRect.union(
                    (int) x - maxW,
                    (int) y - maxW,
                    (int) x + maxW,
                    (int) y + maxW);

            // onDraw does not draw a live eraser stroke, so the erased area shows only by clearing
            // the cache at once; redrawing the whole path each move clears the same pixels again.
            if (penColor == 0) {
                drawStroke(cacheCanvas, stroke);
            }
        }
        // The last point advances even with no live stroke, so later distances are measured from
        // here.
        lastX = x;
        lastY = y;
    }

    /**
     * Listener exceptions are caught and printed so a failing callback cannot break touch
     * handling.
     */
    private void notifyTouchDown(){
        if (strokeListener != null) {
            try {
                strokeListener.onTouchDown();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    private void notifyTouchUp(){
        if (strokeListener != null) {
            try {
                strokeListener.onTouchUp();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    /**
     * Finishes the live local stroke: closes its data and path, merges it into the cache through
     * the pending queue, then sends it on a background thread.
     */
    private synchronized void endStroke(boolean isLocal) {
        final Stroke stroke = currentStroke;
        currentStroke = null;
        if (stroke == null) {
            return;
        }
        // A closing point with pressure 0 is written at the last position.
        strokeBufferLength = Stroke.writePoint(strokeBuffer, strokeBufferLength,
                (int) lastX, (int) lastY, (byte) 0);
        stroke.path.lineTo(lastX, lastY);
        stroke.time = localUser == null ? 0 : localUser.getServerTime();
        // The data is handed over before the buffer position is reset for the next stroke.
        stroke.setData(strokeBuffer, 0, strokeBufferLength * 5);
        strokeBufferLength = 0;
        // Queued as pending so applyPending(2) draws it in timestamp order with any waiting peer
        // strokes, stopping right after this one.
        pendingSelfStrokes.addLast(stroke);

        dirtyRect = null;
        applyPending(2);
        // The path is the shared strokePath, which the next stroke rewinds, so it is released here
        // and later draws rebuild it from the data.
        stroke.path = null;

        // Sending and storing happen off the UI thread.
        ThreadDispatcher.execute(new Runnable(){
			@Override
			public void run() {
		        sendStroke(stroke);
		        stroke.noScale = true;
		        UserDataManager.getCallRuntimeManager().addStroke(stroke);
			}
        });

        selfStrokeActive = false;
        
        // Peer strokes that queued while the user was drawing start animating now.
        if (!pendingPeerStrokes.isEmpty()) {
            animateNextStroke();
        }
    } 
	/**
	 * Queues a ready-made local stroke: the first pass draws up to and including it, and the
	 * second replays whatever is still pending.
	 */
	public void addSelfStroke(final Stroke stroke) {
        pendingSelfStrokes.addLast(stroke);
        dirtyRect = null;
        applyPending(2);
        selfStrokeActive = false;
        applyPending(1);
	}

    /** primary interaction **/

    float touchDownX=0.0f, touchDownY=0.0f;
    /**
     * Routes touches: before the smoother is ready every event is swallowed, and in
     * non-interactive mode a tap only toggles the mode; otherwise down, move and up drive
     * beginStroke, extendStroke and endStroke.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (pressureMapper==null) { // initialization is not finished
            return true;
        }

        int action = MotionUtils.getActionMasked(event);

        if(!interactive){
            // not interactive: a tap only toggles the mode
            if(action==MotionEvent.ACTION_UP){
                modeToggled = !modeToggled;
                if (strokeListener != null) {
                    strokeListener.onModeToggled(modeToggled);
                }
            }
            return true;
        }

        // The pointer index for this action; its coordinates are read below.
        int index = MotionUtils.getActionIndex(event);

        switch (action) {

            case MotionEvent.ACTION_DOWN:
            {
                final float x = event.getX(index);
                final float y = event.getY(index);
                final float pressure = event.getPressure(index);
                // The pointer id is taken from pointer 0 whatever the action index.
                activePointerId = event.getPointerId(0);

                // With ignoreFirstPoint set, only the down position is kept and the stroke waits
                // for real movement.
                if(!ignoreFirstPoint) {
                    beginStroke(true, x, y, pressure);
                    invalidate();
                }else {
                    touchDownX = x;
                    touchDownY = y;
                }

                // The listener hears the touch-down even when the stroke is deferred.
                notifyTouchDown();

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                if (index != activePointerId) {
                    break;
                }
                final float x = event.getX(index);
                final float y = event.getY(index);
                final float pressure = event.getPressure(index);

                if(ignoreFirstPoint){
                    // the stroke starts only once the pointer has really moved
                    if( Math.abs(x-touchDownX)>5 || Math.abs(y-touchDownY)>5){
                        // The stroke starts at the recorded down point and is then extended to the
                        // current point.
                        beginStroke(true, touchDownX,touchDownY, pressure);
                        ignoreFirstPoint = false;
                        invalidate();
                        extendStroke(true, x, y, pressure);
                        if (dirtyRect != null) {
                            invalidate(dirtyRect);
                        }
                    }else {
                        break;
                    }
                }else {
                    extendStroke(true, x, y, pressure);
                    if (dirtyRect != null) {
                        invalidate(dirtyRect);
                    }
                }
                break;
            }

            // Cancel, up and pointer-up all end the stroke; a deferred stroke that never began has
            // nothing to end.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                if (index == activePointerId) {
                    if(!ignoreFirstPoint) {
                        endStroke(true);
                    }
                    // Clearing the flag makes the deferral apply to one gesture only until
                    // setIgnoreFirstPoint is called again.
                    ignoreFirstPoint = false;
                }

                notifyTouchUp();

                invalidate();

                break;
            }
        }

        // Every event is consumed so the view keeps getting the rest of the gesture.
        return true;
    }

    /** Cached drawing **/

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws in layers: the cache bitmap, then the live stroke on top, then one more point of a
        // peer animation.
        super.onDraw(canvas);

        final Bitmap cache = cacheBitmap;
        if (cache != null) {
            // Locking the bitmap stops resizeCache or releaseBitmap from recycling it during the
            // copy.
            synchronized (cache) {
                if (!cache.isRecycled()) {
                    canvas.drawBitmap(cache, 0, 0, bitmapPaint);
                }
            }
        }
        final Stroke stroke = currentStroke;
        // Eraser strokes are skipped here because they already clear the cache directly.
        if (stroke != null && !eraserMode) {
            drawStroke(canvas, stroke);
        }
        // Each frame advances one point and then invalidates, so the peer stroke replays at frame
        // rate.
        if (peerAnimating) {
            ++animationIndex;
            // Points run from index 1 to count minus 2; with 10 points, 1 through 8 are drawn and
            // reaching 9 finishes the stroke.
            if ((animationIndex + 1) < animatingStroke.getPointCount()) {
                advanceAnimatedStroke(
                        false,
                        animatingStroke.getPointX(animationIndex),
                        animatingStroke.getPointY(animationIndex),
                        animatingStroke.getPointFlag(animationIndex));
            } else {
                finishAnimatedStroke(false);
                FileLogger.info("finish stroke");
                final boolean hasPending;
                // The queue is read under the view lock because peer strokes can be added from
                // other threads.
                synchronized (this) {
                    hasPending = !pendingPeerStrokes.isEmpty();
                }
                if (!hasPending) {
                    peerAnimating = false;
                    return;
                } else {
                    FileLogger.info("animate next stroke - pending: " + pendingPeerStrokes.size());
                    animateNextStroke();
                }
            }
            invalidate();
        }
    }
    /**
     * Replays the whole committed history from time -1 in mode 1; called only by the posted redraw
     * after it clears the cache.
     */
    synchronized void replayHistory(Canvas canvas) {
        final ReplayCursor cursor = replayStrokes(canvas, -1, replayCursor,
                committedSelfStrokes, selfStrokeOffset,
                committedPeerStrokes, peerStepCount,
                1);
        lastStrokeTime = cursor.timestamp;
        // The timestamp stays -1 when nothing with a positive time is replayed.
        if (lastStrokeTime <= 0) {
            FileLogger.error("ERROR: server error: stroke do not perserve time stamp order");
        }
    }
    /**
     * Tracks a merge over two lists: how many self and peer strokes are used and the highest time
     * seen so far.
     */
    static class ReplayCursor {
        public int selfIndex = 0;
        public int peerIndex = 0;
        public long timestamp = -1;
        public void reset(long timestamp) {
            selfIndex = 0;
            peerIndex = 0;
            this.timestamp = timestamp;
        }
        /**
         * Reports a stroke whose time is not above the highest seen: at timestamp 100, a stroke at
         * 100 returns true and the timestamp stays 100.
         */
        public boolean consumeSelf(long strokeTime) {
            final boolean outOfOrder = timestamp >= strokeTime;
            selfIndex ++;
            timestamp = Math.max(timestamp, strokeTime);
            return outOfOrder;
        }
        public boolean consumePeer(long strokeTime) {
            final boolean outOfOrder = timestamp >= strokeTime;
            peerIndex ++;
            timestamp = Math.max(timestamp, strokeTime);
            return outOfOrder;
        }
    }
    /**
     * One cursor shared by every replay; the synchronized callers keep replays from overlapping.
     */
    final ReplayCursor replayCursor = new ReplayCursor();
    /**
     * Merges pending strokes into the cache: trims undo and erase entries, draws the rest from
     * lastStrokeTime on, then moves each drawn stroke into its committed list.
     */
    synchronized void applyPending(int mode) {
        // Trimming first removes undone or erased strokes before they are drawn.
        trimPendingPeer();
        trimPendingSelf();
        final ReplayCursor cursor = replayStrokes(cacheCanvas, lastStrokeTime, replayCursor,
                pendingSelfStrokes, 0,
                pendingPeerStrokes, 0,
                mode);
        lastStrokeTime = cursor.timestamp;
        // A full redraw is requested only when the merge ends with a timestamp of 0 or less, as
        // after a reset with only zero-time strokes.
        final boolean outOfOrder = lastStrokeTime <= 0;
        // The cursor counts tell how many strokes were drawn from the head of each queue; those
        // older than the last reset are dropped instead of committed.
        while (!pendingSelfStrokes.isEmpty() && cursor.selfIndex > 0) {
            Stroke stroke = pendingSelfStrokes.pollFirst();
            --cursor.selfIndex;
            if (stroke != null) {
                if (stroke.time > lastResetTime) {
                    committedSelfStrokes.addLast(stroke);
                }
            }
        }
        while (!pendingPeerStrokes.isEmpty() && cursor.peerIndex > 0) {
            Stroke stroke = pendingPeerStrokes.pollFirst();
            --cursor.peerIndex;
            if (stroke != null) {
                if (stroke.time > lastResetTime) {
                    committedPeerStrokes.addLast(stroke);
                }
            }
        }
        if (outOfOrder) {
            FileLogger.info("Out of order: full redraw is required");
            scheduleRedraw();
        } else {
            invalidate();
        }
    }

    // replayMode 1: replay all and drop the current stroke, 2: stop after a self stroke, 3: stop after a peer stroke
    synchronized ReplayCursor replayStrokes(Canvas canvas, long lastStrokeTime, ReplayCursor cursor,
                                            CircularDeque<Stroke> selfStrokes, int selfStrokeCount,
                                            CircularDeque<Stroke> peerStrokes, int peerStrokeCount,
                                            int replayMode) {
        // Mode 1 drops the live stroke and releases its shared path, so it is neither drawn live
        // nor replayed through that path.
        if (replayMode == 1) {
            final Stroke stroke = currentStroke;
            currentStroke = null;
            if (stroke != null) {
                stroke.path = null;
            }
        }
        // Counts include the offsets, so a replay of committed history covers the offset on top of
        // the list sizes.
        cursor.reset(lastStrokeTime);
        final int selfCount = selfStrokeCount + selfStrokes.size();
        final int peerCount = peerStrokeCount + peerStrokes.size();

        FileLogger.info("Self: " + selfCount + ", Peer: " + peerCount + ", Total: " + (selfCount + peerCount));

        // Merge loop: the earlier of the two head strokes is drawn, with ties going to self; self
        // times 10 and 30 with peer 20 draw in the order 10, 20, 30.
        do {
            boolean outOfOrder = false;

            final Stroke selfStroke = cursor.selfIndex >= selfCount ? null : selfStrokes.get(cursor.selfIndex);
            final Stroke peerStroke = cursor.peerIndex >= peerCount ? null : peerStrokes.get(cursor.peerIndex);

            if (selfStroke != null && peerStroke != null) {
                if (selfStroke.time <= peerStroke.time) {
                    outOfOrder = cursor.consumeSelf(selfStroke.time);
                    drawStroke(canvas, selfStroke);
                } else {
                    outOfOrder = cursor.consumePeer(peerStroke.time);
                    drawStroke(canvas, peerStroke);
                }
            } else if (selfStroke == null && peerStroke != null) {
                outOfOrder = cursor.consumePeer(peerStroke.time);
                drawStroke(canvas, peerStroke);
            } else if (selfStroke != null && peerStroke == null) {
                outOfOrder = cursor.consumeSelf(selfStroke.time);
                drawStroke(canvas, selfStroke);
            } else {
                break;
            }

            if (outOfOrder) {
                FileLogger.info("OutofOrder: self=" + cursor.selfIndex + ", peer=" + cursor.peerIndex);
            }

        } while (!(
                (replayMode == 3 && cursor.peerIndex > 0) // stop once a peer stroke is drawn
                        || (replayMode == 2 && cursor.selfIndex > 0) // stop when self stroke is consumed
                        || (cursor.selfIndex >= selfCount && cursor.peerIndex >= peerCount)) // stop if everything is drawn
                );
        return cursor;
    }
    /**
     * Draws one stroke with its own colour, width and pattern loaded into the shared paint, so
     * each call resets the paint; applyPenColor also updates eraserMode, which onDraw reads.
     */
    void drawStroke(Canvas canvas, Stroke stroke) {
        if (canvas == null || stroke == null) {
            FileLogger.error("null pointer error: canvas=" + canvas + ", stroke=" + stroke);
            return;
        }

        applyPenColor(stroke.color);
        applyPenWidth(stroke.widthMin, stroke.widthMax);
        applyPenPattern(stroke.pattern);

        long strokeTime = stroke.time;
        long resetTime = lastResetTime;
        // A live or just-ended stroke still has its path; others are rebuilt from their point data
        // into scratchPath.
        if (stroke.path != null) {
            canvas.drawPath(stroke.path, strokePaint);
        } else {
            // no path kept: rebuild it from the point data
            stroke.buildPath(scratchPath);
            canvas.drawPath(scratchPath, strokePaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FileLogger.info("called");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FileLogger.info("called");
        // The smoother is captured first so its settings are saved on the background thread even
        // if the field changes later.
        final PressureSmoother smoother = pressureMapper;
        if (smoother != null) {
            ThreadDispatcher.executeIo(new Runnable() {
                @Override
                public void run() {
                    smoother.saveSettings();
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        FileLogger.info("changed=" + changed + ", l=" + l + ", t=" + t + ", r=" + r + ", b=" + b);
    }

    /**
     * Tells the size listener, then rebuilds the cache when there is none, when the size differs
     * from the screen width and screen height, or when a side is not positive.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onBoundsChanged(w, h, oldw, oldh);
        }
        int screenHeight =  ScreenUtils.getScreenHeight() - getStatusBarHeight();
        if (cacheCanvas == null
                || w != ScreenUtils.getScreenWidth() || h != screenHeight 
                || w <= 0 || h <= 0) {
                
            resizeCache(w, h);
        }
    }
    /**
     * Swaps in a new cache bitmap of the given size and requests a full replay, since the new
     * bitmap starts blank.
     */
    private void resizeCache(int w, int h) {
        final Bitmap oldCacheBitmap = cacheBitmap;
        final Canvas oldCacheCanvas = cacheCanvas;
        if (oldCacheBitmap != null) {
            // Recycling under the bitmap's lock waits for any onDraw or drawCache copy in
            // progress.
            synchronized (oldCacheBitmap) {
                if (!oldCacheBitmap.isRecycled()) {
                    oldCacheBitmap.recycle();
                    System.gc();
                }
            }
        }
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Resetting lastStrokeTime marks the new cache as holding no strokes.
        lastStrokeTime = -1;
        cacheCanvas = new Canvas(cacheBitmap);
        // The old canvas is detached from the recycled bitmap on API 14 and later, and any error
        // is ignored.
        if (oldCacheCanvas != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                oldCacheCanvas.setBitmap(null);
            } catch (Throwable t) {}
        }
        redrawPending = true;
        int maxW = penMaxWidth * 2;
        // union only grows the box, so it ends up covering the whole view plus the pen margin.
        boundsRect.union(
                0 - maxW,
                0 - maxW,
                w + maxW,
                h + maxW);
        invalidate(boundsRect);
        scheduleRedraw();
    }
    /**
     * Clears the field before recycling so onDraw, drawCache and redraw see null and skip; the
     * cache canvas is left as it was.
     */
    public void releaseBitmap() {
        final Bitmap bitmap = cacheBitmap;
        cacheBitmap = null;
        if (bitmap != null) {
            synchronized (bitmap) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }
    
    @Override
    public void setDrawingCacheEnabled(boolean enabled) {
        // Any request is turned into disabled.
        super.setDrawingCacheEnabled(false); // always disabled
    }

    public void setBounds(Rect bounds) {
    }

    /**
     * Builds a background-change stroke (action 5) that carries the style label; it is not drawn
     * here and is sent only when needSend is true.
     */
    public void receiveStroke(BackgroundStyle bg, boolean needSend){
        final Stroke stroke = new Stroke();
        stroke.noScale = true;
        stroke.action = 5;
        stroke.name = bg.label;
        stroke.time = localUser == null ? 0 : localUser.getServerTime();
        
        if(needSend) {
	        ThreadDispatcher.execute(new Runnable(){
				@Override
				public void run() {
			        sendStroke(stroke);
			        stroke.noScale = true;
			        UserDataManager.getCallRuntimeManager().addStroke(stroke);
				}    	        
	        });
        }
    }
    
    public int getPenColor() {
        return penColor;
    }
    /**
     * Acts only on a change, and colour 0 switches the paint into eraser mode.
     */
    public void setPenColor(int color) {
        if (penColor != color) {
            penColor = color;
            FileLogger.info("udpate pen color to: " + Integer.toHexString(color));
            applyPenColor(penColor);
        }
    }

    public void setPenTexture(Bitmap bitmap) {
    }
    /**
     * The colours span 100 px along x and then mirror, so the pattern repeats every 200 px.
     */
    LinearGradient rainbowShader = new LinearGradient(0, 0, 100, 0,
            new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
                    0xFFFF00FF, 0xFFFF0000},
            null, Shader.TileMode.MIRROR);
    boolean eraserMode = false;
    PressureSmoother pressureMapper = null;
    /**
     * Loads one of three paint setups: clearing for colour 0, the rainbow shader for its marker
     * colour, or a plain opaque colour with shader and transfer mode removed.
     */
    void applyPenColor(int color) {
        eraserMode = color == 0;
        if (color == 0) { // eraser
            strokePaint.setColor(Color.TRANSPARENT);
            strokePaint.setAlpha(0);
            if (strokePaint.getShader() != null) {
                strokePaint.setShader(null);
            }
            if (strokePaint.getXfermode() != clearXfermode) {
                strokePaint.setXfermode(clearXfermode);
            }
        } else if (color == 0xFF39282D) { // rainbow pen
            strokePaint.setColor(0xFF000000);
            if (strokePaint.getShader() != rainbowShader) {
                strokePaint.setShader(rainbowShader);
            }
            if (strokePaint.getXfermode() != null) {
                strokePaint.setXfermode(null);
            }
        } else {
            if (strokePaint.getShader() != null) {
                strokePaint.setShader(null);
            }
            if (strokePaint.getXfermode() != null) {
                strokePaint.setXfermode(null);
            }
            // Alpha is replaced by alphaMask, so 0x00123456 paints as 0xFF123456.
            strokePaint.setColor((color & 0xFFFFFF) | alphaMask);
        }
    }
    public int getPenPattern() {
        return penPattern;
    }
    /**
     * Blur and emboss mask filters need a software layer, so patterns 2 and 3 switch to one and
     * other patterns go back to no layer.
     */
    public void setPenPatten(int pattern) {
        if (penPattern != pattern) {
            penPattern = pattern;

                switch (pattern) {
                    case 2:
                        if (ViewReflect.getLayerType(this) != View.LAYER_TYPE_SOFTWARE) {
                            ViewReflect.setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
                        }
                        break;
                    case 3:
                        if (ViewReflect.getLayerType(this) != View.LAYER_TYPE_SOFTWARE) {
                            ViewReflect.setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
                        }
                        break;
                    default:
                        if (ViewReflect.getLayerType(this) != View.LAYER_TYPE_NONE) {
                            ViewReflect.setLayerType(this, View.LAYER_TYPE_NONE, null);
                        }
                        break;
                }
            applyPenPattern(penPattern);
        }
    }
    /**
     * Only patterns 2 and 3 attach a mask filter; every other value removes it.
     */
    void applyPenPattern(int pattern) {
        switch (pattern) {
            case 2:
                if (strokePaint.getMaskFilter() != blurFilter) {
                    strokePaint.setMaskFilter(blurFilter);
                }
                break;
            case 3:
                if (strokePaint.getMaskFilter() != embossFilter) {
                    strokePaint.setMaskFilter(embossFilter);
                }
                break;
            default:
                strokePaint.setMaskFilter(null);
        }
    }
    /**
     * Widths arrive at 160 dpi and are scaled, so 3 and 6 become 9 and 18 at 480 dpi; min above
     * max is only logged.
     */
    public void setPenWidth(int min, int max) {
        if (min > max) {
            FileLogger.error("bad pen width value: min=" + min + ", max=" + max);
        } else {
            min = min * screenDensity / referenceDensity;
            max = max * screenDensity / referenceDensity;
            if (min != penMinWidth || max != penMaxWidth) {
                penMinWidth = min;
                penMaxWidth = max;
                applyPenWidth(min, max);
            }
        }
    }
    void applyPenWidth(int min, int max) {
        // Integer average: 9 and 18 give width 13.
        final int width = (min + max) / 2;
        strokePaint.setStrokeWidth(width);
    }
    /**
     * Tools 1 eraser, 2 pencil and 3 marker set pattern, colour and width in that order; a
     * negative width or unknown tool returns false and changes nothing.
     */
    public boolean setPenTool(int tool, int width, int color) {

        switch (tool) {
            case 1: { // eraser
                if (width < 0) {
                    return false;
                }
                setPenPatten(1);
                setPenColor(0);
                setPenWidth(width, width);
                return true;
            }
            case 2: { // pencil
                if (width < 0) {
                    return false;
                }
                setPenPatten(1);
                setPenColor(color);
                setPenWidth(width, width);
                return true;
            }
            case 3: { // marker
                if (width < 0) {
                    return false;
                }
                setPenPatten(2);
                setPenColor(color);
                setPenWidth(width, width);
                return true;
            }
        }
        return false;
    }
    /**
     * Accepts only the eraser tool and passes the width through with colour 0.
     */
    public boolean setEraserWidth(int tool, int width) {
        if (tool != 1) {
            return false;
        }
        return setPenTool(1, width, 0);
    }
    public boolean canUndo() {
        // Counts committed strokes only, so a stroke still pending cannot be undone this way.
        return committedSelfStrokes.size() + selfStrokeOffset > 0;
    }
    /**
     * Queues an undo (action 2) aimed at the newest committed self stroke; applyPending trims it,
     * which drops that stroke or the draw just before it in the queue and requests a redraw, and
     * the undo is then sent.
     */
    public synchronized boolean undo() {
        if (!canUndo()) {
            return false;
        }
        FileLogger.info("called");
        final Stroke stroke = new Stroke();
        stroke.noScale = true;
        stroke.action = 2;
        stroke.time = localUser == null ? 0 : localUser.getServerTime();
        stroke.strokeTime = committedSelfStrokes.peekLast().time;

        pendingSelfStrokes.add(stroke);
        applyPending(1);
        ThreadDispatcher.execute(new Runnable(){
			@Override
			public void run() {
		        sendStroke(stroke);
		        stroke.noScale = true;
		        UserDataManager.getCallRuntimeManager().addStroke(stroke);
			}        	
        });
        return true;
    }
    /**
     * Queues an erase-all (action 0) and trims at once, which records the reset time, empties
     * history up to it and requests a redraw; it is then sent.
     */
    public synchronized void eraseAll(boolean ignoreReset) {
        final Stroke stroke = new Stroke();
        stroke.noScale = true;
        stroke.action = 0;
        stroke.time = localUser == null ? 0 : localUser.getServerTime();
        if(ignoreReset){
        	stroke.ignoreResetFlag = ignoreReset;
        }
        pendingSelfStrokes.add(stroke);
        trimPendingSelf();

        ThreadDispatcher.execute(new Runnable(){
			@Override
			public void run() {
		        sendStroke(stroke);
		        stroke.noScale = true;
		        UserDataManager.getCallRuntimeManager().addStroke(stroke);
			}        	
        });
    }
    /**
     * Only queues and trims; the stroke is drawn at the next applyPending.
     */
    public synchronized void addPeerStroke(Stroke stroke) {
        if (stroke == null) {
            return;
        }
        pendingPeerStrokes.addLast(stroke);
        trimPendingPeer();
    }
    /**
     * Copies the cache onto another canvas under the bitmap lock, doing nothing once the bitmap is
     * released or recycled.
     */
    public void drawCache(Canvas canvas) {
        Bitmap bitmap = cacheBitmap;
        if (bitmap != null) {
            synchronized (bitmap) {
                if (!bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
            }
        }
    }
    /**
     * Posts a full rebuild to the main thread; each call posts its own task, and the view lock
     * keeps it from overlapping with queue changes.
     */
    public synchronized void scheduleRedraw() {
        redrawPending = true;
        if (isInEditMode()) {
            return;
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (PaintView.this) {
                        redraw();
                    }
                } catch (Throwable t) {
                    FileLogger.infoWithThrowable("error redraw", t);
                } finally {
                    redrawRunning = false;
                }
            }
            public void redraw() {
                if (redrawRunning) {
                    return;
                }
                redrawRunning = true;
                Bitmap cacheBitmap = PaintView.this.cacheBitmap;
                if (cacheBitmap == null) {
                    return;
                }
                synchronized (cacheBitmap) {
                    // The cache is cleared to transparent and all committed history is replayed.
                    cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    replayHistory(cacheCanvas);
                    redrawPending = false;
                }
                FileLogger.info("invalidate all on redraw request");
                invalidate();
            }
        });
    }

    /**
     * Returns the listener it replaced.
     */
    public StrokeListener setStrokeListener(StrokeListener callback){
        StrokeListener ret = strokeListener;
        strokeListener = callback;
        return ret;
    }

    public SizeListener setSizeListener(SizeListener callback) {
        SizeListener ret = sizeListener;
        sizeListener = callback;
        return ret;
    }

    /**
     * Sends only strokes with noScale set and only while a listener exists, always with action
     * code 4; listener errors are printed and swallowed.
     */
    public void sendStroke(final Stroke stroke) {
        if (strokeListener != null
                && stroke.noScale) {
            try {
                strokeListener.onStrokeData(
                        4,
                        stroke.toJson(), stroke.getFlippedData());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    /**
     * An animated stroke is queued and starts only when nothing else is drawing, otherwise
     * endStroke or the end of the current animation picks it up; a plain stroke is drawn at once.
     */
    public synchronized void receivePeerStroke(Stroke stroke, boolean animated) {
        if (stroke == null) {
            return;
        }
        // Only logged: the stroke is still queued and drawn, but applyPending will not commit it.
        if (stroke.time < lastResetTime) {
            FileLogger.info("entries before reset: dropped - ");
        }
        pendingPeerStrokes.addLast(stroke);
        if (animated) {
            if (peerAnimating || selfStrokeActive) {
                FileLogger.info("Another animation in progress. wait for next... self=" + selfStrokeActive + ", peer=" + peerAnimating);
            } else {
                animateNextStroke();
            }
        } else {
            applyPending(1);
        }
    }
    /**
     * True only while the step count is negative.
     */
    public boolean canStepForward() {
        return peerStepCount < 0;
    }
    /**
     * Like an animated receivePeerStroke: queues the stroke and starts animating only when idle.
     */
    public synchronized void enqueuePeerStroke(Stroke stroke) {
        if (stroke == null) {
            return;
        }
        if (stroke.time < lastResetTime) {
            FileLogger.info("entries before reset: dropped - ");
        }
        pendingPeerStrokes.addLast(stroke);
        if (peerAnimating || selfStrokeActive) {
            FileLogger.info("Another animation in progress. wait for next... self=" + selfStrokeActive + ", peer=" + peerAnimating);
        } else {
            animateNextStroke();
        }
    }
    /**
     * Moves the replay one peer stroke on and rebuilds the cache.
     */
    public void stepForward() {
        if (canStepForward()) {
            ++peerStepCount;
            scheduleRedraw();
        } else {
            FileLogger.error("Error: peer could not go forward");
        }
    }

    /**
     * Applies pending self undo and erase-all entries: an undo removes itself and the draw before
     * it, or the newest committed stroke when it is first; an erase drops everything up to its
     * time from all lists and ends the scan.
     */
    private void trimPendingSelf() {
        boolean opaquePass = false;
        int size = pendingSelfStrokes.size();
        for (int i = 0; i < size; ++i) {
            final Stroke current = pendingSelfStrokes.get(i);
            final int action = current.action;
            if (action == 1) {
                // no-op
            } else if (action == 2) {
                // Pending [draw A, undo] loses both; a lone undo with committed [A, B] removes B
                // instead.
                pendingSelfStrokes.removeAt(i);
                --i;
                --size;

                if (i >= 0) {
                    final Stroke prev = pendingSelfStrokes.get(i);
                    if (prev.action == 1) {
                        pendingSelfStrokes.removeAt(i);
                        --i;
                        --size;
                    }
                } else {
                    final int committedCount = committedSelfStrokes.size();
                    if (committedCount > 0) {
                        committedSelfStrokes.pollLast();
                        opaquePass = true;
                    }
                }
            } else if (action == 0) {
                Stroke reset = pendingSelfStrokes.get(i);
                // Taking the maximum keeps an older reset from moving the reset time back.
                lastResetTime = Math.max(lastResetTime, reset.time);
                peerStepCount = 0;
                for (int j = committedPeerStrokes.size() - 1; j >= 0; -- j) {
                    if (committedPeerStrokes.get(j).time <= lastResetTime) {
                        committedPeerStrokes.removeAt(j);
                    }
                }
                selfStrokeOffset = 0;
                for (int j = committedSelfStrokes.size() - 1; j >= 0; -- j) {
                    if (committedSelfStrokes.get(j).time <= lastResetTime) {
                        committedSelfStrokes.removeAt(j);
                    }
                }
                for (int j = pendingPeerStrokes.size() - 1; j >= 0 ; -- j) {
                    if (pendingPeerStrokes.get(j).time <= lastResetTime) {
                        pendingPeerStrokes.removeAt(j);
                    }
                }
                // The erase stroke's time is at most lastResetTime, so it is removed here along
                // with every earlier pending self stroke.
                for (int j = 0; j <= i; ++j) {
                    if (pendingSelfStrokes.get(j).time <= lastResetTime) {
                        pendingSelfStrokes.removeAt(j);
                        --j;
                        --i;
                    }
                }
                lastStrokeTime = -1; // trigger reset
                opaquePass = true;
                // Entries after the erase are left for the next call.
                break;
            }
        }
        if (opaquePass) {
            scheduleRedraw();
        }
    }

    /**
     * Applies pending peer undo and erase-all entries; unlike the self pass, the scan goes on
     * after an erase, and a peer undo may name a target time.
     */
    private void trimPendingPeer() {
        boolean opaquePass = false;
        int size = pendingPeerStrokes.size();

        for (int i = 0; i < size; ++i) {
            final Stroke current = pendingPeerStrokes.get(i);
            final int action = current.action;
            if (action == 0) {
                final Stroke reset = pendingPeerStrokes.get(i);
                lastResetTime = Math.max(lastResetTime, reset.time);
                peerStepCount = 0;
                for (int j = committedPeerStrokes.size() - 1; j >= 0; -- j) {
                    if (committedPeerStrokes.get(j).time <= lastResetTime) {
                        committedPeerStrokes.removeAt(j);
                    }
                }
                selfStrokeOffset = 0;
                for (int j = committedSelfStrokes.size() - 1; j >= 0; -- j) {
                    if (committedSelfStrokes.get(j).time <= lastResetTime) {
                        committedSelfStrokes.removeAt(j);
                    }
                }
                for (int j = pendingSelfStrokes.size() - 1; j >= 0 ; -- j) {
                    if (pendingSelfStrokes.get(j).time <= lastResetTime) {
                        pendingSelfStrokes.removeAt(j);
                    }
                }
                // size is also lowered here so the outer loop stops at the shortened queue.
                for (int j = 0; j <= i; ++j) {
                    if (pendingPeerStrokes.get(j).time <= lastResetTime) {
                        pendingPeerStrokes.removeAt(j);
                        --j;
                        --i;
                        --size;
                    }
                }
                lastStrokeTime = -1; // trigger reset
                opaquePass = true;
            } else if (action == 1) {
                // no-op
            } else if (action == 2) {
                // Every peer undo is consumed and forces a redraw, even when it finds nothing to
                // remove.
                Stroke undo = pendingPeerStrokes.removeAt(i);
                opaquePass = true;
                --i;
                --size;
                if (i >= 0) {
                    final Stroke prev = pendingPeerStrokes.get(i);
                    if (prev.action == 1) {
                        // A target of -1 removes the draw just before the undo; otherwise every
                        // pending stroke stamped with the target time is removed.
                        if (undo.strokeTime == -1) {
                            pendingPeerStrokes.removeAt(i);
                            --i;
                            --size;
                        } else {
                            for (int j = 0; j < size; ++j) {
                                if (pendingPeerStrokes.get(j).time == undo.strokeTime) {
                                    pendingPeerStrokes.removeAt(j);

                                    --j;
                                    --i;
                                    --size;
                                }
                            }
                        }
                    }
                } else {
                    final int committedCount = committedPeerStrokes.size();
                    if (committedCount > 0) {
                        if (undo.strokeTime == -1) { // undo without a target: drop the last one
                            committedPeerStrokes.pollLast();
                        } else {
                            // With a target, only committed draw strokes whose time equals it are
                            // removed.
                            int count = committedPeerStrokes.size();
                            for (int j = 0; j < count; ++j) {
                                if (committedPeerStrokes.get(j).action == 1
                                        && committedPeerStrokes.get(j).time == undo.strokeTime) {
                                    committedPeerStrokes.removeAt(j);
                                    --j;
                                    --count;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (opaquePass) {
            scheduleRedraw();
        }
    }

    /**
     * Starts animating the oldest pending peer stroke, which stays queued until
     * finishAnimatedStroke draws and commits it; an empty queue or a running animation is only
     * logged.
     */
    private synchronized void animateNextStroke() {
        if (pendingPeerStrokes.isEmpty()) {
            FileLogger.error("Error: animate empty stroke");
        } else if (peerAnimating) {
            FileLogger.error("Error: another animation in progress");
        } else {
            // Trimming can empty the queue, in which case nothing starts.
            trimPendingPeer();
            if (pendingPeerStrokes.isEmpty()) {
                return;
            }

            FileLogger.info("start animating stroke ...");
            animatingStroke = pendingPeerStrokes.peekFirst();
            animationIndex = 0;
            peerAnimating = true;

            beginAnimatedStroke(
                    false,
                    animatingStroke,
                    animatingStroke.getPointX(animationIndex),
                    animatingStroke.getPointY(animationIndex),
                    animatingStroke.getPointFlag(animationIndex));
            invalidate();
        }
    }
    /**
     * Gives the peer stroke the shared strokePath and starts it at its first point with a fresh
     * dirty box; returns early if the animation was cancelled.
     */
    private void beginAnimatedStroke(boolean isLocal, Stroke stroke, float x, float y, float pressure) {
        if (!peerAnimating) { // animation was cancelled
            return;
        }
        // Taking the shared path replaces whatever local stroke last used it.
        stroke.path = strokePath;
        stroke.path.rewind();
        stroke.path.moveTo(x, y);
        lastX = x;
        lastY = y;

        dirtyRect = boundsRect;
        int maxW = penMaxWidth * 2;
        dirtyRect.set(
                (int) x - maxW,
                (int) y - maxW,
                (int) x + maxW,
                (int) y + maxW);

        currentStroke = stroke;
    }
    /**
     * Mirrors extendStroke for peer animation, but records no point data; an animated eraser
     * stroke is drawn straight into the cache.
     */
    private void advanceAnimatedStroke(boolean isLocal, float x, float y, float pressure) {

		if(strokeBufferLength>1000){
			return;
		}
        if (!peerAnimating) { // animation was cancelled
            return;
        }

        Stroke stroke = currentStroke;
        if (stroke != null) {
            float hx = (lastX + x) / 2;
            float hy = (lastY + y) / 2;
            stroke.path.quadTo(lastX, lastY, hx, hy);

            int maxW = penMaxWidth * 2;
            if (dirtyRect != null) {
                dirtyRect.union(
                        (int) x - maxW,
                        (int) y - maxW,
                        (int) x + maxW,
                        (int) y + maxW);
            }
            if (stroke.color == 0) {
                drawStroke(cacheCanvas, stroke);
            }
        }
        lastX = x;
        lastY = y;
    }
    /**
     * Closes and releases the animated path, then applyPending(3) draws pending strokes up to the
     * first peer stroke, which is the one being animated unless an earlier self stroke comes
     * first.
     */
    private void finishAnimatedStroke(boolean isLocal) {
        if (!peerAnimating) {
            return;
        }
        Stroke stroke = currentStroke;
        currentStroke = null;
        if (stroke != null) {
            if (stroke.path != null) {
                stroke.path.lineTo(lastX, lastY);
                stroke.path = null;
            }

            dirtyRect = null;
            applyPending(3);
        }
        animatingStroke = null;
        // -1 marks no stroke in progress; animateNextStroke sets it to 0 again.
        animationIndex = -1;
        peerAnimating = false;
    }
    
    /**
     * Takes effect on the next ACTION_DOWN and is cleared once that gesture ends.
     */
    public void setIgnoreFirstPoint(boolean ignoreFirstPoint){
    	this.ignoreFirstPoint = ignoreFirstPoint;
    }

    /**
     * onStrokeData is called from a background task; the touch and mode callbacks come from
     * onTouchEvent, and only onModeToggled is not wrapped in a catch.
     */
    public static interface StrokeListener {
        void onStrokeData(int action, String json, byte[] data);
        void onTouchUp();
        void onTouchDown();
        void onModeToggled(boolean isModeToggled);
    }

    /**
     * Called from onSizeChanged before the cache is resized.
     */
    public static interface SizeListener {
        public void onBoundsChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Accepts the same three tool codes that setPenTool handles.
     */
    public static boolean isDrawingTool(int tool) {
        return tool == 2
                || tool == 3
                || tool == 1;
    }

}
