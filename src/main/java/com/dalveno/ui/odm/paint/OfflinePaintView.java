/*
 * Draws finger strokes on a board backed by an offscreen ARGB bitmap, and adds a movable text
 * editor layer and a zoomable picture background. Touch events flow from onTouchEvent through
 * startStroke, extendStroke and finishStroke. A finished stroke is queued in pendingStrokes, and
 * commitPending resolves undo and clear entries, paints what remains into the offscreen bitmap and
 * moves it to savedStrokes. requestRedraw rebuilds that bitmap from savedStrokes on the main
 * thread after a resize, undo or clear. onDraw stacks the transformed background, the offscreen
 * bitmap and the stroke still being drawn, and the one shared mPaint is reconfigured for each
 * stroke it draws.
 */
package com.dalveno.ui.odm.paint;

import ai.evroza.videochat.BackgroundStyle;
import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.CachingPreferences;
import ai.evroza.videochat.MotionUtils;
import ai.evroza.videochat.PressureSmoother;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.TextItem;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.ViewReflect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rockerhieu.emojicon.EmojiconEditText;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.call.paint.Stroke;

/**
 * Zoom, pan and fling state and gestureMatrix come from TouchView and drive the background layer;
 * strokes are drawn here only while no such gesture runs.
 */
public class OfflinePaintView extends TouchView {
    /**
     * Pen widths and the minimum step are given for this density and scaled by
     * screenDensity/baseDpi, e.g. 2 px at 480 dpi becomes 6 px.
     */
    final private int baseDpi = 160;
    private int screenDensity = baseDpi;

    private Paint mPaint;
    private Path mPath;
    /**
     * The eraser paints with this mode, which makes the covered pixels of the offscreen bitmap
     * transparent.
     */
    private final static Xfermode CLEAR_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private MaskFilter mEmboss;
    private MaskFilter mBlur;
    /**
     * Holds every committed stroke. onSizeChanged recreates it at the view size and requestRedraw
     * repaints it from savedStrokes; readers and writers lock on the bitmap object itself.
     */
    private Bitmap mOffscreenBitmap;
    private Canvas mOffscreenCanvas;

    /**
     * applyPenColor ORs this onto the pen's RGB, so a normal pen draws fully opaque.
     */
    private int defaultColorAlpha = 0xff000000;
    private int penColor            = 0xffff0000;
    private int textColor           = penColor;
    private int penPattern = 1;     // solid
    private int penWidthMin = 2;
    private int penWidthMax = 4;
    public CircularDeque<Stroke> savedStrokes = new CircularDeque<Stroke>();   // strokes already drawn into the offscreen bitmap
    /**
     * A clear-all resets it to 0, and canUndo adds it to savedStrokes.size().
     */
    private int strokeOffset    = 0;
    public CircularDeque<Stroke> pendingStrokes  = new CircularDeque<Stroke>();   // strokes waiting to be drawn into the offscreen bitmap
	private Stroke activeStroke    = null;                 // local stroke under creation
    private LoginEntry currentUser = null;

    // text layer: the editor over the board, and the text item taken from it
    public EmojiconEditText textEditor;
    public TextItem currentTextItem;
    /** Text size relative to the 27 dp base. */
    public float textScale = 1.0f;
    /** The editor's translation from its layout position. */
    public float textOffsetX;
    public float textOffsetY;
    /** True while the text has no background band and may move sideways. */
    public boolean textBackgroundOn = true;
    /**
     * Set by a down event over the text and cleared on up or cancel; while it is set, every touch
     * goes to dragText.
     */
    private boolean draggingText = false;
    private float dragLastX;
    private float dragLastY;

    // background layer: drawn under the strokes; a picture background can be zoomed and panned
    public BackgroundStyle currentBackground;
    public Bitmap backgroundBitmap;
    public Canvas backgroundCanvas;
    /** Maps backgroundBitmap onto the board once the picture was zoomed or panned; else null. */
    public Matrix backgroundMatrix;
    /**
     * The bitmap that backgroundMatrix was built for; onDraw compares it by identity with
     * backgroundBitmap.
     */
    private Bitmap matrixBitmap;

	// encoded point data
	final byte[] encodedBuffer = new byte[1024 * 8];
	int encodedLength           = 0;    // number of encoded points
	/**
	 * The pointer id is taken on ACTION_DOWN; move and up events act on the stroke only when their
	 * action index equals it.
	 */
	int activePointerId     = MotionEvent.INVALID_POINTER_ID;

	// host interface
	public interface StateListener {
	}
	public interface SizeListener {
		void onSizeChanged2(int w, int h, int oldw, int oldh);
	}
	private StateListener stateListener         = null;
	private SizeListener sizeListener           = null;

	final Rect boundsA          = new Rect();
	final Rect boundsB          = new Rect();
	/**
	 * Grows with each point of the current stroke; onSizeChanged also unions the whole board plus
	 * a pen margin into it before invalidating.
	 */
	final Rect invalidRect      = new Rect();
	final RectF tmpRectF       = new RectF();
    Rect dirtyRect = null;			// points to invalidRect while a stroke is drawn


	// drawing
	private boolean needsRedraw   = false;
	/**
	 * Set while a posted redraw runs, so a redraw that finds it set skips its repaint; the finally
	 * block in requestRedraw clears it.
	 */
	private boolean redrawing = false;
	boolean ready = false;
	private float lastX;
	private float lastY;

	// nice strokes ...
	private float minStep = 4.0f;
	/**
	 * True from startStroke until finishStroke; a second finger uses it to end the stroke first,
	 * and isIdle reads it.
	 */
	private boolean strokeInProgress = false;
	private Stroke pendingStroke = null;

	private int sequence = 0;

	/**
	 * Starts at -1 and is raised only by a clear-all in trimPendingStrokes, to the larger of
	 * itself and the clear entry's time.
	 */
	private long lastStrokeTime = -1;

	public OfflinePaintView(Context context) {
		super(context);
		initPaint();
	}

	public OfflinePaintView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OfflinePaintView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initPaint();
	}

	/**
	 * Passes spec 0 instead of the given specs. Mode 0 is UNSPECIFIED, so both sizes come from
	 * ScreenUtils.getScreenWidth() and the board is square at screen width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int width = measureWidth(0);
			int height = measureHeight(0);
			setMeasuredDimension(width, height);
		} catch (Exception ex) {
			// fall back to an exact spec of 480
			int width = measureWidth(0x400001E0);
			int height = measureHeight(0x400001E0);
			setMeasuredDimension(width, height);
			ex.printStackTrace();
		}
	}

	/**
	 * EXACTLY returns the spec size; otherwise the result is the screen width, capped by the spec
	 * size under AT_MOST, e.g. AT_MOST 600 on a 1080 px screen gives 600.
	 */
	private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = ScreenUtils.getScreenWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Follows the same rules as measureWidth and also starts from the screen width.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = ScreenUtils.getScreenWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    // call from constructor only !
	//////////////////////////////////////////////////////////////////////
	// painting & scribbling
	//////////////////////////////////////////////////////////////////////
	void initPaint() {
		// In edit mode this returns before any field is set up, so mPaint, the offscreen fields
		// and pressureMapper stay null; requestRedraw also returns early there.
		if(isInEditMode()) {
			return;
		}
		// The login entry is fetched on the IO thread, so currentUser can still be null when the
		// first stroke starts; stroke times then fall back to 0.
		ThreadDispatcher.executeIo(new Runnable() {
			@Override
			public void run()
			{
				currentUser = UserDataManager.getAccountManager().getLoginEntry();
			}
		});

        CachingPreferences keyValueStore2 = UserDataManager.getGlobalConfig().getKeyValueStore();
        pressureMapper = new PressureSmoother(keyValueStore2);

		// Stroke.defaultDpi and Stroke.screenWidth are static, so every Stroke shares the values
		// set by the last view initialised.
		Stroke.defaultDpi = screenDensity = ScreenUtils.getDensityDpi();
        Stroke.screenWidth = ScreenUtils.getScreenWidth();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xffff0000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);
        mPath = new Path();
        scratchPath = new Path();

		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
        mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		mCanvasPaint = new Paint(Paint.DITHER_FLAG);

        // Scales the defaults to this screen, e.g. at 320 dpi the widths become 4 and 8 px and
        // minStep 8 px. Integer math truncates, so at 120 dpi 2 px becomes 1.
        penWidthMin = penWidthMin*screenDensity/baseDpi;
        penWidthMax = penWidthMax*screenDensity/baseDpi;
        minStep     = 4.0f*screenDensity/baseDpi;
		// These calls read mPaint, so they must run after mPaint and the mask filters are created
		// above.
		applyPenColor(penColor);
        applyStrokeWidth(penWidthMin, penWidthMax);
        applyPenPattern(penPattern);
        setBackgroundDrawable(null);
	}

	/**
	 * Resets the encode buffer and copies the current pen settings into a new Stroke with its own
	 * Path. It then writes the first point with mapped pressure and seeds dirtyRect with a square
	 * of half-side 2 × penWidthMax around the point, e.g. 24 px when the max width is 12.
	 */
	private void startStroke(boolean fromMotion, float x, float y, float pressure) {
		// Retries the login lookup in the background when none is held yet; this stroke still uses
		// whatever currentUser holds now.
		if(currentUser == null || !currentUser.isValid()) {
			ThreadDispatcher.executeIo(new Runnable() {
				@Override
				public void run()
				{
					currentUser = UserDataManager.getAccountManager().getLoginEntry();
				}
			});
		}
		// finishStroke commits at once, so the pending queue is expected to be empty here; a
		// non-empty queue is only logged, not changed.
		if(pendingStrokes.size()>0) {
			FileLogger.error("Error in program state: pending self strokes not empty");
		}
		strokeInProgress = true;
		encodedLength = 0;
		
		Stroke stroke = new Stroke();
		stroke.noScale = true;
		stroke.action = 1;      // drawn stroke
		stroke.time = currentUser!=null ? currentUser.getServerTime() : 0;
		stroke.dpi = screenDensity;
		stroke.color = penColor;
		stroke.pattern = penPattern;
		stroke.widthMin = penWidthMin;
		stroke.widthMax = penWidthMax;
        stroke.path = new Path();
		stroke.path.rewind();
		stroke.path.moveTo(x, y);

        // eraserActive follows the last color applied to mPaint, and a repaint that draws an
        // eraser stroke can leave it true; resetting it lets onDraw preview this stroke.
        if(penColor!=0) eraserActive = false;

		encodedLength = Stroke.writePoint(encodedBuffer, encodedLength, (int) x, (int) y, pressureMapper.map(pressure));
		lastX = x;
		lastY = y;
        dirtyRect = invalidRect;
		dirtyRect.set((int) x - penWidthMax * 2, (int) y - penWidthMax * 2, (int) x + penWidthMax * 2, (int) y + penWidthMax * 2);
		activeStroke = stroke;
	}
	
	/**
	 * Adds a point only after the finger has moved at least minStep on one axis. With minStep 12,
	 * a move of (5, 8) is ignored and lastX/lastY stay put, so small moves add up until one axis
	 * passes 12.
	 */
	private void extendStroke(boolean fromMotion, float x, float y, float pressure) {
        // Caps the encoded data near 1000 points; later moves neither extend the path nor update
        // lastX/lastY, so finishStroke ends the path at the last accepted point.
        if(encodedLength > 1000) return;        // don't collect anymore

		final float dx = Math.abs(x - lastX);
        final float dy = Math.abs(y - lastY);
        if (dx < minStep && dy < minStep) {
            return;
        }

        Stroke stroke = activeStroke;
        if(stroke!=null) {
            float cx = (lastX + x) / 2;
            float cy = (lastY + y) / 2;

            // Smooths the line by using the previous sample as the control point and the midpoint
            // to the new one as the end. The path therefore trails the finger by half a step, and
            // finishStroke closes the gap with lineTo.
            stroke.path.quadTo(lastX, lastY, cx, cy);
            encodedLength = Stroke.writePoint(encodedBuffer, encodedLength, (int) x, (int) y, pressureMapper.map(pressure));
            dirtyRect.union((int)x - penWidthMax*2, (int)y - penWidthMax*2, (int)x + penWidthMax*2, (int)y + penWidthMax*2);
            // partial draw into offscreen
            if(penColor==0) {
                drawStroke(mOffscreenCanvas, stroke);
            }
        }
        lastX = x;
        lastY = y;
	}
	
	/**
	 * Writes a closing point with pressure 0, ends the path at the last accepted position and
	 * copies the encoded bytes into the stroke. It then commits the stroke through the pending
	 * queue, which paints it into the offscreen bitmap and moves it to savedStrokes. Nothing
	 * happens when no stroke is active, e.g. on a second ACTION_UP.
	 */
	private void finishStroke(boolean fromMotion) {
        Stroke stroke = activeStroke;
        activeStroke = null;
        if(stroke!=null) {
            encodedLength = Stroke.writePoint(encodedBuffer, encodedLength, (int) lastX, (int) lastY, (byte) 0);
            stroke.path.lineTo(lastX, lastY);

            stroke.setData(encodedBuffer, 0, encodedLength * 5);    // 5 bytes per point

            pendingStrokes.addLast(stroke);
            // With dirtyRect null, ACTION_MOVE stops invalidating a region until the next stroke
            // starts.
            dirtyRect = null;
            commitPending(2);

            strokeInProgress = false;
        }
	}
	
	/**
	 * Routes each event in this order. A running zoom, pan or fling goes to TouchView. A touch
	 * that starts on visible text drags the text, and so does every event after it until release.
	 * A second finger on a gesture-enabled background ends the stroke and starts a gesture.
	 * Anything else draws. The method returns true in every case, so the view keeps receiving the
	 * stream.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((isZooming() || isPanning() || isFlinging())) {
			return super.onTouchEvent(event);
		}

		final int action = MotionUtils.getActionMasked(event);
		final int index = MotionUtils.getActionIndex(event);

		if (draggingText || (action == MotionEvent.ACTION_DOWN && isOnText(event.getX(), event.getY()))) {
			return dragText(action, event.getX(), event.getY());
		}
		if (action == MotionEvent.ACTION_POINTER_DOWN && isGestureEnabled()) {
			// A second finger on a picture background zooms or pans it instead of drawing.
			if (strokeInProgress) {
				finishStroke(true);
			}
			return super.onTouchEvent(event);
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			final float xStart = event.getX(index);
			final float yStart = event.getY(index);
            final float pressureStart = event.getPressure(index);
			activePointerId = event.getPointerId(0);
			startStroke(true, xStart, yStart, pressureStart);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
            // Only the dirty rectangle collected for this stroke is invalidated, not the whole
            // view.
            if (index == activePointerId) {
                extendStroke(true, event.getX(index), event.getY(index), event.getPressure(index));
                if(dirtyRect!=null) {
                    invalidate(dirtyRect);
                }
				return true;
            }
            break;
		case MotionEvent.ACTION_CANCEL:
			finishStroke(true);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		// A lifted finger ends the stroke only when its index matches the drawing pointer; the
		// view is invalidated either way.
		case MotionEvent.ACTION_POINTER_UP:
			if (index == activePointerId) {
				finishStroke(true);
			}
			invalidate();
			return true;
		}
		return true;
	}

	@Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The matrix belongs to the picture it was made on; a new background bitmap drops it.
		if (backgroundMatrix != null && backgroundBitmap != matrixBitmap) {
			backgroundMatrix = null;
			resetGesture();
		}
		final Bitmap background = backgroundBitmap;
		if (backgroundMatrix != null && background != null && !background.isRecycled()) {
			canvas.drawBitmap(background, backgroundMatrix, mCanvasPaint);
		}

        final Bitmap bitmap = mOffscreenBitmap;
        if(bitmap!=null) {
            // onSizeChanged recycles the bitmap and the redraw task clears it under the same lock,
            // so neither can happen in the middle of this draw.
            synchronized (bitmap) {
                if (!bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, 0, 0, mCanvasPaint);
                }
            }
        }

		// Eraser strokes are already in the offscreen bitmap through extendStroke, so only
		// non-eraser strokes are drawn live.
		if (activeStroke!=null && !eraserActive) {
            drawStroke(canvas, activeStroke);
        }
	}

	/**
	 * Locks the view while walking savedStrokes; the posted redraw already holds that lock when it
	 * calls this.
	 */
	synchronized void drawSavedStrokes(Canvas canvas) {
		drawStrokeList(canvas, savedStrokes, strokeOffset);
	}

	/**
	 * Resolves undo and clear entries first, then paints the remaining pending strokes into the
	 * offscreen bitmap and moves them, in order, to the tail of savedStrokes. It is synchronized
	 * on the view, like the posted repaint, so the lists do not change while a repaint walks them.
	 */
	synchronized void commitPending(int action) {
        trimPendingStrokes();
        // Runs after trimming, so an undo or clear entry never reaches the bitmap; trimming may
        // also have scheduled a full repaint from savedStrokes.
        drawStrokeList(mOffscreenCanvas, pendingStrokes, 0);
        while(!pendingStrokes.isEmpty()) {
            Stroke stroke = pendingStrokes.pollFirst();
            if(stroke != null) {
                savedStrokes.addLast(stroke);
            }
        }
        invalidate();
	}

	/**
	 * Draws the strokes in list order, so later strokes, erasers included, land on top of earlier
	 * ones.
	 */
	synchronized void drawStrokeList(Canvas canvas, CircularDeque<Stroke> strokes, int offset) {
		final int nPending = strokes.size();
		offset = 0;
        // partial draw into offscreen
		for (int i = 0; i < nPending; ++i) {
			Stroke s = strokes.get(i + offset);
            drawStroke(canvas, s);
		}
	}

    private Path scratchPath;
    /**
     * Reapplies the stroke's own color, width and pattern to the shared mPaint before drawing;
     * mPaint keeps that state until the next apply call. A stroke without a Path is rebuilt from
     * its data into the reused scratchPath.
     */
    void drawStroke(Canvas canvas, Stroke stroke) {
        applyPenColor(stroke.color);
        applyStrokeWidth(stroke.widthMin, stroke.widthMax);
        applyPenPattern(stroke.pattern);

        if(stroke.path!=null) { // for active strokes
            canvas.drawPath(stroke.path, mPaint);
        } else {    // for binary strokes
            stroke.buildPath(scratchPath);
            canvas.drawPath(scratchPath, mPaint);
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

        // Captures pressureMapper in a local, so the background save uses this smoother even if
        // the field changes later.
        final PressureSmoother smoother = pressureMapper;
        if(smoother!=null) {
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
	 * Replaces the offscreen bitmap with one of the new size. The old bitmap is recycled under its
	 * own lock and, on API 14 and later, detached from its canvas. requestRedraw then repaints
	 * every saved stroke into the new bitmap on the main thread; parts outside the new size are
	 * cut off.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		FileLogger.info("w=" + w + ", h=" + h + ", oldW=" + oldw + ", oldH=" + oldh);

		// The listener hears the new size before the bitmap is replaced.
		if(sizeListener!=null) sizeListener.onSizeChanged2(w, h, oldw, oldh);

        final Bitmap bitmap = mOffscreenBitmap;
        final Canvas canvas = mOffscreenCanvas;
        if(bitmap!=null) {
            synchronized (bitmap) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
            }
        }
		mOffscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mOffscreenCanvas = new Canvas(mOffscreenBitmap);
		if(canvas!=null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					canvas.setBitmap(null);
				} catch (Throwable error) {
					// no-op
				}
			}
		}

		needsRedraw = true;
		// Widens the invalid area by twice the max pen width on each side, e.g. 24 px for max
		// width 12, and merges it into invalidRect.
		final int touchRoom = penWidthMax*2;
        invalidRect.union(0 - touchRoom, 0 - touchRoom, w + touchRoom, h + touchRoom);

		invalidate(invalidRect);
        requestRedraw();
	}

	@Override
	public void setDrawingCacheEnabled(boolean enable) {
        // The argument is ignored and the drawing cache is always kept off.
        super.setDrawingCacheEnabled(false);
	}

	//////////////////////////////////////////////////////////////////////
	// public API
	//////////////////////////////////////////////////////////////////////
    public void setBounds(Rect bounds) {
    }

	public void setDrawingBackground(BackgroundStyle bckgndStyle) {
		Stroke stroke = new Stroke();
		stroke.noScale = true;
		stroke.action = 5;      // background
        stroke.name = bckgndStyle.label;
        stroke.time = currentUser!=null ? currentUser.getServerTime() : 0;
	}

	public void setPenTexture(final Bitmap bitmap) {
	}

	public int getPenColor() {
		return penColor;
	}
	public void setPenColor(int color) {
		// Returns early when the color is unchanged; color 0 selects the eraser in applyPenColor.
		if (penColor == color) return;
		penColor = color;
		FileLogger.info("udpate pen color to: " + Integer.toHexString(color));

		applyPenColor(penColor);
	}
	public void setTextColor(int color) {
		if (textColor == color) return;
		textColor = color;
		FileLogger.info("udpate text color to: " + Integer.toHexString(color));
	}

    /**
     * A 100 px horizontal gradient with mirror tiling, so the rainbow runs forward across one 100
     * px span and backward across the next along x.
     */
    LinearGradient rainbowGradient = new LinearGradient(0, 0, 100, 0, new int[] {0xFFFF0000,
			0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000},
            null, Shader.TileMode.MIRROR);

	boolean eraserActive = false;
	/**
	 * Sets mPaint for one of three pens and records eraserActive. Color 0 clears pixels with CLEAR
	 * and no shader. The value -13031379 paints with rainbowGradient in opaque black. Any other
	 * color keeps its RGB and takes defaultColorAlpha, e.g. 0x80336699 draws as 0xff336699. The
	 * getter checks skip redundant sets.
	 */
	void applyPenColor(int color) {
        eraserActive = color==0;
        if(color==0) {      // eraser
            mPaint.setColor(0x00000000);
            mPaint.setAlpha(0x00000000);
            if(mPaint.getShader()!=null) {
				mPaint.setShader(null);
			}
            if(mPaint.getXfermode()!=CLEAR_XFERMODE) {
                mPaint.setXfermode(CLEAR_XFERMODE);
            }
        } else if(color == -13031379) {     // rainbow pen
			mPaint.setColor(0xff000000);
			if(mPaint.getShader()!=rainbowGradient) {
				mPaint.setShader(rainbowGradient);
			}
			if(mPaint.getXfermode()!=null) {
				mPaint.setXfermode(null);
			}
        } else {
            mPaint.setColor((color&0xffffff) | defaultColorAlpha);
		    if(mPaint.getShader()!=null) {
			    mPaint.setShader(null);
		    }
            if(mPaint.getXfermode()!=null) {
                mPaint.setXfermode(null);
            }
        }
    }

	public int getPenPattern() {
		return penPattern;
	}
	/**
	 * Stores the pattern, sets the view's layer type through ViewReflect (software for blur 2 and
	 * emboss 3, none otherwise), then installs the matching mask filter. An unchanged pattern
	 * returns early, so the layer type is touched only on a change.
	 */
	public void setPenPatten(final int pattern) {
		if(penPattern == pattern) return;
		penPattern = pattern;
        switch (penPattern) {
            case 3:     // emboss
                if(ViewReflect.getLayerType(OfflinePaintView.this)!=View.LAYER_TYPE_SOFTWARE) {
                    ViewReflect.setLayerType(OfflinePaintView.this, View.LAYER_TYPE_SOFTWARE, null);
                }
                break;
            case 2:     // blur
                if(ViewReflect.getLayerType(OfflinePaintView.this)!=View.LAYER_TYPE_SOFTWARE) {
                    ViewReflect.setLayerType(OfflinePaintView.this, View.LAYER_TYPE_SOFTWARE, null);
                }
                break;
            default:
                if(ViewReflect.getLayerType(OfflinePaintView.this)!=View.LAYER_TYPE_NONE) {
                    ViewReflect.setLayerType(OfflinePaintView.this, View.LAYER_TYPE_NONE, null);
                }
                break;
        }
        applyPenPattern(penPattern);
	}
    /**
     * Pattern 3 embosses, 2 blurs and anything else clears the mask filter. Unlike setPenPatten,
     * it leaves the layer type alone, so drawing a stroke of another pattern changes only the
     * paint.
     */
    void applyPenPattern(int pattern) {
        switch (pattern) {
            case 3:     // emboss
                if(mPaint.getMaskFilter()!=mEmboss) {
                    mPaint.setMaskFilter(mEmboss);
                }
                break;
            case 2:     // blur
                if(mPaint.getMaskFilter()!=mBlur) {
                    mPaint.setMaskFilter(mBlur);
                }
                break;
            default:
                mPaint.setMaskFilter(null);
                break;
        }
    }

	/**
	 * Rejects min above max with a log, then scales both to screen density, e.g. 3 and 6 at 320
	 * dpi become 6 and 12. The update is skipped if the scaled pair is unchanged.
	 */
	public void setPenWidthRange(int minWidth, int maxWidth) {
		if(minWidth>maxWidth) {
			FileLogger.error("bad pen width value: min=" + minWidth + ", max=" + maxWidth);
			return;
		}
        minWidth = minWidth*screenDensity/baseDpi;
        maxWidth = maxWidth*screenDensity/baseDpi;
		if(minWidth == penWidthMin && maxWidth == penWidthMax) return;
		penWidthMin = minWidth;
		penWidthMax = maxWidth;
        applyStrokeWidth(penWidthMin, penWidthMax);
	}

    /**
     * Only one width is used: the integer mean, e.g. 5 and 8 give 6.
     */
    void applyStrokeWidth(int min, int max) {
        mPaint.setStrokeWidth((min + max) / 2);
    }

	/**
	 * Maps a tool id to pattern, color and width: 1 is the eraser (solid, color 0), 2 the pencil
	 * (solid) and 3 the pen (blur). Only tools 2 and 3 set the text color. A negative width or any
	 * other tool id returns false and changes nothing.
	 */
	public boolean setPenTool(final int tool, final int toolWidth, final int color, final int textColor) {
		if(toolWidth < 0) return false;

        switch (tool) {
			case 1:     // eraser
				setPenPatten(1);
				setPenColor(0);
				setPenWidthRange(toolWidth, toolWidth);
				return true;
			case 2:     // pencil
				setPenPatten(1);
				setPenColor(color);
				setPenWidthRange(toolWidth, toolWidth);
                setTextColor(textColor);
				return true;
			case 3:     // pen
				setPenPatten(2);
				setPenColor(color);
				setPenWidthRange(toolWidth, toolWidth);
                setTextColor(textColor);
				return true;
        }
        return false;
    }

    /**
     * Only the eraser's width can be changed here; it reselects the eraser through setPenTool and
     * passes the current text color.
     */
    public boolean setPenToolWidth(int tool, int width) {
		if (tool != 1) {
			return false;
		}
		return setPenTool(1, width, 0, textColor);
	}

    public boolean canUndo() {
        return savedStrokes.size()+strokeOffset>0;
    }

	/**
	 * Queues an undo entry and commits it. With nothing before it in the pending queue,
	 * trimPendingStrokes pops the last saved stroke and requests a full repaint, so that stroke
	 * leaves the bitmap once the posted redraw runs.
	 */
	public boolean undo() {
        if (!canUndo()) return false;
        FileLogger.info("called");

        Stroke stroke = new Stroke();
        stroke.noScale = true;
		stroke.action = 2;      // undo
		stroke.time = currentUser!=null ? currentUser.getServerTime() : 0;
        pendingStrokes.add(stroke);
        commitPending(1);
        return true;
	}

	/**
	 * Queues a clear entry and trims at once, which empties both lists, resets strokeOffset and
	 * requests a repaint from the now empty savedStrokes; this method draws nothing itself.
	 */
	public void clearAll() {
        Stroke stroke = new Stroke();
        stroke.noScale = true;
        stroke.action = 0;      // clear all
        stroke.time = currentUser!=null ? currentUser.getServerTime() : 0;
        pendingStrokes.add(stroke);
        trimPendingStrokes();
	}

    /**
     * Copies the committed-strokes bitmap onto another canvas at 0,0 under the bitmap lock; the
     * copy is skipped if the bitmap is missing or recycled.
     */
    public void drawOffscreen(Canvas canvas) {
        final Bitmap bitmap = mOffscreenBitmap;
        if(bitmap!=null) {
            synchronized (bitmap) {
                if (!bitmap.isRecycled()) {
                    canvas.drawBitmap(mOffscreenBitmap, 0, 0, null);
                }
            }
        }
    }

	//////////////////////////////////////////////////////////////////////
	// cached
	//////////////////////////////////////////////////////////////////////
    private Paint mCanvasPaint;

    /**
     * Posts a full repaint to the main thread. The offscreen bitmap is cleared to transparent,
     * every saved stroke is drawn again and the view is invalidated. A throw is logged, and the
     * finally block resets redrawing even then, so each later post repaints again.
     */
    public synchronized void requestRedraw() {
        needsRedraw = true;
        if(isInEditMode()) return;
        ThreadDispatcher.postToMain( new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (OfflinePaintView.this) {
                        redraw();
                    }
                } catch(Throwable error) {
                    FileLogger.infoWithThrowable("error redraw", error);
                } finally {
                    redrawing = false;
                }
            }

            public void redraw() {
                if (!redrawing) {
                    redrawing = true;
                    final Bitmap bitmap = mOffscreenBitmap;
                    // Before the first onSizeChanged there is no bitmap, and the early return
                    // leaves needsRedraw set.
                    if(bitmap==null) return;
                    synchronized (bitmap) {
                        mOffscreenCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        drawSavedStrokes(mOffscreenCanvas);
                        needsRedraw = false;
                    }
                    FileLogger.info("invalidate all on redraw request");
                    invalidate();
                }
            }
        });
    }

	//////////////////////////////////////////////////////////////////////
	// listeners mgmt
	//////////////////////////////////////////////////////////////////////
	public StateListener setStateListener(StateListener newListener) {
		// Swaps in the new listener and returns the previous one, which may be null.
		StateListener old = stateListener;
		stateListener = newListener;
		return old;
	}

	public SizeListener setSizeListener(SizeListener newListener) {
		SizeListener old = sizeListener;
		sizeListener = newListener;
		return old;
	}

	//////////////////////////////////////////////////////////////////////
	// undo
	//////////////////////////////////////////////////////////////////////
	private void trimPendingStrokes() {
		int nAction = pendingStrokes.size();
		int i = 0;
		boolean reallyChanged = false;
		Stroke changer;
        while (true) {
            if (i >= nAction) {
                changer = null;
                break;
            }
            int action = pendingStrokes.get(i).action;
            if (action != 0) {
                if (action == 2) {          // undo: drop it together with the stroke it acts upon
                    pendingStrokes.removeAt(i);
                    // Stepping back and the ++i below make the loop revisit the slot the removal
                    // shifted into.
                    --i;
                    --nAction;
                    if (i >= 0) {
                        if (pendingStrokes.get(i).action == 1) {
                            pendingStrokes.removeAt(i);
                            --i;
                            --nAction;
                        }
                    } else if (savedStrokes.size() > 0) {
                        savedStrokes.pollLast();      // consume tail
                        reallyChanged = true;
                    }
                }
                ++i;
                continue;
            }
            // clear all: drop everything
            changer = pendingStrokes.get(i);
            strokeOffset = 0;
            savedStrokes.clear();
            pendingStrokes.clear();
            reallyChanged = true;
            break;
        }
        if(reallyChanged) {
			requestRedraw();
			if(changer!=null) {
				lastStrokeTime = Math.max(lastStrokeTime, changer.time);
			}
        }
    }

	//////////////////////////////////////////////////////////////////////
	//
	//////////////////////////////////////////////////////////////////////
	public boolean hasStrokes() {
		// Counts queued entries as well, so a pending undo or clear also reports true.
		return savedStrokes.size()>0 || pendingStrokes.size()>0;
	}

	/** Draws the committed strokes onto canvas, e.g. the background to bake the doodle. */
	public void drawStrokes(Canvas canvas) {
		drawOffscreen(canvas);
	}

	//////////////////////////////////////////////////////////////////////
	// text layer
	//////////////////////////////////////////////////////////////////////
	/** The text size in use, relative to the 27 dp base. */
	public void setTextViewParams(float scale) {
		// Clamps the scale to TextItem's range, then sizes emoji in the editor at scale × 27 dp,
		// e.g. 1.5 gives 40.5 dp converted to px.
		textScale = Math.max(TextItem.minScale, Math.min(scale, TextItem.maxScale));
		if (textEditor != null) {
			textEditor.setEmojiconSize(ScreenUtils.dpToPxInt(textScale * 27.0f));
		}
	}

	/** Free text moves in both directions; text on a background band only up and down. */
	public void setTextMode(boolean free) {
		// Stores the flag and re-places the editor; while the flag is false, refreshCanvas puts
		// the editor back at x 0.
		textBackgroundOn = free;
		refreshCanvas();
	}

	public void setTextOffset(float x, float y) {
		// The offsets are kept in fields even when there is no editor, so a later refreshCanvas
		// can apply them.
		textOffsetX = x;
		textOffsetY = y;
		if (textEditor != null) {
			textEditor.setTranslationX(x);
			textEditor.setTranslationY(y);
		}
	}

	/** Puts the editor where the offsets say and redraws the board. */
	public void refreshCanvas() {
		// The x offset applies only while textBackgroundOn is true; otherwise the editor snaps to
		// x 0 but textOffsetX keeps its old value.
		setTextOffset(textBackgroundOn ? textOffsetX : 0.0f, textOffsetY);
		invalidate();
		requestRedraw();
	}

	public boolean isEditingText() {
		// Editing means the editor is visible and holds focus.
		return textEditor != null && textEditor.getVisibility() == View.VISIBLE && textEditor.hasFocus();
	}

	public boolean isDraggingText() {
		return draggingText;
	}

	public boolean isScaleMode() {
		return isGestureEnabled() && (isZooming() || isPanning() || isFlinging());
	}

	public boolean isIdle() {
		// Idle means no stroke, no text drag, no background gesture and no text editing is in
		// progress.
		return !strokeInProgress && !draggingText && !isScaleMode() && !isEditingText();
	}

	/** Ends editing: a non-empty text becomes currentTextItem, and the keyboard goes. */
	public void finishTextEdit() {
		draggingText = false;
		if (textEditor == null) {
			return;
		}
		// An empty editor leaves any earlier currentTextItem as it was; otherwise a new item is
		// built from the editor and given the current scale.
		if (textEditor.getText() != null && textEditor.getText().length() > 0) {
			currentTextItem = TextItem.fromEditText(textEditor);
			currentTextItem.scale = textScale;
		}
		textEditor.setCursorVisible(false);
		textEditor.clearFocus();
		// Hides the soft keyboard through the editor's window token; a null manager is skipped.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
		}
		refreshCanvas();
	}

	private boolean isOnText(float x, float y) {
		if (textEditor == null || textEditor.getVisibility() != View.VISIBLE
				|| textEditor.getText() == null || textEditor.getText().length() == 0) {
			return false;
		}
		// Converts the editor's box to this view's coordinates: its left edge plus its
		// translation, minus this view's left (likewise for top). E.g. editor left 40, translation
		// 10 and view left 0 give 50. The right and bottom edges are exclusive.
		float left = textEditor.getLeft() + textEditor.getTranslationX() - getLeft();
		float top = textEditor.getTop() + textEditor.getTranslationY() - getTop();
		return x >= left && x < left + textEditor.getWidth() && y >= top && y < top + textEditor.getHeight();
	}

	/**
	 * Moves the editor by the finger's travel since the last event; x travel counts only while
	 * textBackgroundOn is true. Release or cancel ends the drag and redraws, and other actions
	 * such as a second finger are swallowed.
	 */
	private boolean dragText(int action, float x, float y) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			draggingText = true;
			dragLastX = x;
			dragLastY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = textBackgroundOn ? x - dragLastX : 0.0f;
			setTextOffset(textOffsetX + dx, textOffsetY + (y - dragLastY));
			dragLastX = x;
			dragLastY = y;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			draggingText = false;
			refreshCanvas();
			return true;
		default:
			return true;
		}
	}

	//////////////////////////////////////////////////////////////////////
	// background layer
	//////////////////////////////////////////////////////////////////////
	/** Only a picture background (fitted, cropped or taken as is) zooms and pans. */
	@Override
	protected boolean isGestureEnabled() {
		// When this is false, a second finger reaches the drawing switch, which has no case for
		// ACTION_POINTER_DOWN and just returns true.
		return backgroundBitmap != null && currentBackground != null
				&& (currentBackground.displayMode == 20 || currentBackground.displayMode == 30
						|| currentBackground.displayMode == 70);
	}

	@Override
	protected void onGestureChanged() {
		if (backgroundMatrix == null) {
			backgroundMatrix = new Matrix();
		}
		backgroundMatrix.set(gestureMatrix);
		matrixBitmap = backgroundBitmap;
		invalidate();
	}

	///////////////////////////////////////////////////////////////
	// local state
	///////////////////////////////////////////////////////////////
    PressureSmoother pressureMapper = null;
}
