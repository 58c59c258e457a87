/*
 * Draws a free-hand paint layer over a rounded image: the image itself, then a shared bitmap
 * layer, then the stroke being drawn. All stroke drawing goes through one shared Paint, which
 * drawStroke reconfigures from each stroke's color, width and pattern before it paints. init
 * converts the default pen widths from dp to pixels and applies the pen defaults, so the
 * constructors must call it before anything draws. Measuring ignores the parent's constraints and
 * sizes both sides from the screen width, which makes the view square. Touches go to a
 * GestureDetector, and the view consumes every one of them.
 */
package com.dalveno.ui.odm.paint;

import ai.evroza.videochat.R;
import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.ViewReflect;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.DisplayUtils;
import ai.evroza.videochat.ServiceLocator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.call.paint.Stroke;

public class MessagePaintView extends RoundedImageView {

    /**
     * Used when the pen color is 0, so that stroke erases the pixels under it instead of painting
     * with a transparent color.
     */
    private static final Xfermode CLEAR_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    /**
     * onDraw draws this at the view's origin, locking on the bitmap and skipping it once it has
     * been recycled.
     */
    public Bitmap bitmap; // paint view

    /**
     * Density in dpi, where 160 is the baseline (1 dp = 1 px); init replaces it with the device
     * value.
     */
    private int density = 160;
    private Paint strokePaint, bitmapPaint;
    private Path strokePath;

    /**
     * updatePenColor ORs this into every nonzero color, so 0x80123456 is painted as the opaque
     * 0xff123456.
     */
    private int alphaMask = 0xff000000;

    private int penColor = 0xffff0000;
    private int penPattern = 1;

    /**
     * Both widths are held in dp until init scales them; at 480 dpi, 2 becomes 2*480/160 = 6 px
     * and 4 becomes 12 px.
     */
    private int minStrokeWidth = 2; // 2dp stroke size
    private int maxStrokeWidth = 4;

    public CircularDeque<Stroke> strokes = new CircularDeque<Stroke>();
    public int strokeIndex = 0;
    /**
     * onDraw paints this on top of the bitmap layer unless hidden is set.
     */
    private Stroke currentStroke = null; // currently drawing stroke

    private LoginEntry entry = null;
    private StrokeListener strokeListener = null;
    private PaintListener paintListener = null;
    GestureDetector gestureDetector;

    final Rect bounds = new Rect();
    Rect dirtyRect = null; // dirty rect
    boolean hidden = false; // when set, the current stroke is not drawn

    public boolean doubleTapEnabled = false;

    Context context = null;


    public MessagePaintView(Context context) {
        super(context);
        this.context = context;
        init();
        // The detector is created after init, so its listener sees a view whose paints are already
        // set up.
        this.gestureDetector = new GestureDetector(context, new TouchListener());
    }

    public MessagePaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.init();
        this.gestureDetector = new GestureDetector(context, new TouchListener());
        // Only this constructor sets animTarget and loads showAnimation; the single-argument
        // constructor leaves both null.
        animTarget = this;
        this.showAnimation = AnimationUtils.loadAnimation(this.context, R.anim.ah);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true whatever the detector reports keeps the move and up events of a gesture
        // coming to this view after the down.
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    View animTarget = null; // the view to be transformed

    // makes the target view visible once an animation ends
    private Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            animTarget.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    Animation showAnimation;

    class TouchListener extends GestureDetector.SimpleOnGestureListener {

        private TouchListener() {
        }

        @Override
        public void onLongPress(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector only reports later events, such as taps, when onDown returns true.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(doubleTapEnabled) {
                return true;
            }
            else {
                return true;
            }
        }
    }

    /**
     * Initialize the view
     */
    void init() {
        // In the layout editor preview the service lookups and display queries below are skipped,
        // so the paints stay unset there.
        if(this.isInEditMode()) {
            return;
        }

        // load the login entry in the background
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                entry = ServiceLocator.getAccountManager().getGlobalConfig();
            }
        });

        ServiceLocator.getGlobalConfig().refresh();

        // reset the density every time, the density of screen
        density = Stroke.defaultDpi = DisplayUtils.getDensityDpi();
        Stroke.screenWidth = DisplayUtils.getScreenWidth();

        // create stroke paint
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(0xffff0000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(12);

        strokePath = new Path();

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        // Multiplying before dividing keeps integer precision: 2*240/160 = 3, while 2/160 would
        // truncate to 0 first.
        minStrokeWidth = (minStrokeWidth * density / 160);
        maxStrokeWidth = (maxStrokeWidth * density / 160);

        // Puts the defaults into strokePaint, so it matches penColor, penPattern and the scaled
        // widths before the first draw; this also replaces the width of 12 set above.
        updatePenColor(penColor);
        setStrokeWidth(minStrokeWidth, maxStrokeWidth);
        applyPenPattern(penPattern);
        setBackgroundDrawable(null); // clear the background
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The order of drawing sets the layering: image first, then the bitmap layer, then the
        // current stroke on top.
        super.onDraw(canvas); // call the super class to draw the image
        // draw the bitmap onto canvas
        Bitmap b = this.bitmap;
        if (b != null) {
            synchronized (b) {
                if (!b.isRecycled()) {
                    canvas.drawBitmap(b, 0, 0, bitmapPaint);
                }
            }
        }
        Stroke current = this.currentStroke;
        if (null != current && !hidden) {
            drawStroke(canvas, current);
        }
    }

    /**
     * Draw all strokes
     */
    public synchronized void drawStrokes(Canvas canvas) {
        drawStrokes(canvas, strokes, strokeIndex);
    }

    synchronized void drawStrokes(Canvas canvas, CircularDeque<Stroke> array, int idx) {
        array.size();
        // Draws entries 0 through size-1: with 3 strokes it draws i = 0, 1, 2 and breaks when i+1
        // reaches 3; an empty deque draws nothing.
        for (int i = 0;!array.isEmpty();i++) {
            drawStroke(canvas, array.get(i));
            if(i + 1 >= array.size()) {
                break;
            }
        }
    }


    /**
     * Draw one stroke
     */
    void drawStroke(Canvas canvas, Stroke stroke) {
        // strokePaint is shared, so each stroke sets its own color, width and pattern first;
        // afterwards the paint holds the last stroke's settings rather than penColor.
        updatePenColor(stroke.color);
        setStrokeWidth(stroke.widthMin, stroke.widthMax);
        applyPenPattern(stroke.pattern);
        if(null != stroke.path) {
            canvas.drawPath(stroke.path, strokePaint);
        }
        else {
            // A stroke without a prebuilt path is built into the reused strokePath, which is then
            // drawn.
            stroke.buildPath(strokePath);
            canvas.drawPath(strokePath, strokePaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setDrawingCacheEnabled(boolean enabled) {
        // Drawing cache stays off whatever value the caller passes.
        super.setDrawingCacheEnabled(false);
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int color) {
        // The paint is updated only when the color actually changes.
        if(penColor != color) {
            penColor = color;
            Logger.info("udpate pen color to: "+Integer.toHexString(color));
            updatePenColor(penColor);
        }
    }

    void updatePenColor(int color) {
        // Only the exact value 0 erases; 0x00ff0000 is nonzero, so it becomes opaque red
        // 0xffff0000.
        if(color == 0) {
            strokePaint.setColor(Color.TRANSPARENT);
            strokePaint.setAlpha(0);
            // Shader and xfermode are cleared in both branches, so neither erase mode nor a shader
            // left by an earlier stroke carries over.
            if(null != strokePaint.getShader()) {
                strokePaint.setShader(null);
            }
            // An identity comparison with the shared constant avoids setting the same mode again.
            if(strokePaint.getXfermode() != CLEAR_XFERMODE) {
                strokePaint.setXfermode(CLEAR_XFERMODE);
            }
        }
        else {
            strokePaint.setColor((color & 0x00ffffff) | alphaMask);
            if (null != strokePaint.getShader()) {
                strokePaint.setShader(null);
            }
            if(null != strokePaint.getXfermode()) {
                strokePaint.setXfermode(null);
            }
        }
    }

    public int getPenPattern() {
        return penPattern;
    }

    public void setPenPatten(int pattern) {
        if(penPattern != pattern) {
            penPattern = pattern;
            // Any layer type other than none is switched to none before the new pattern is
            // applied.
            if(ViewReflect.getLayerType(this) != View.LAYER_TYPE_NONE) {
                ViewReflect.setLayerType(this, View.LAYER_TYPE_NONE, null);
            }
            applyPenPattern(penPattern);
        }
    }

    void applyPenPattern(int pattern) {
        // Whatever the pattern, strokePaint ends up with no mask filter.
        strokePaint.setMaskFilter(null);
    }

    /**
     * Set the stroke width to the average of min and max
     */
    void setStrokeWidth(int min, int max) {
        // Integer division truncates: min 6 and max 12 give 9, while min 3 and max 6 give 4.
        strokePaint.setStrokeWidth((min + max) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Spec 0 has mode UNSPECIFIED, so both sizes come from the screen-width formula; if
            // that throws, both fall back to EXACTLY 480, that is 480 px.
            setMeasuredDimension(measureWidth(0), measureHeight(0));
        }
        catch(Exception e) {
            // in case of exception, use a fixed exact size
            setMeasuredDimension(
                    measureWidth(View.MeasureSpec.EXACTLY | 480),
                    measureHeight(View.MeasureSpec.EXACTLY | 480));
            e.printStackTrace();
        }
    }

    /**
     * Determines the width of this view
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the width, calculate local bounds
            result = DisplayUtils.getScreenWidth() - (int)(DisplayUtils.getDensity() * (114))
                    - (int)(DisplayUtils.getDensity() * (16)) - 4 + (int)(DisplayUtils.getDensity() * (2));
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Determines the height of this view
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height from the screen width, so the view stays square
            result = DisplayUtils.getScreenWidth() - (int)(DisplayUtils.getDensity() * (114))
                    - (int)(DisplayUtils.getDensity() * (16)) - 4 + (int)(DisplayUtils.getDensity() * (2));
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    public void setPenTexture(Bitmap bitmap) {
    }

    public interface StrokeListener {

    }

    public interface PaintListener {

    }
}
