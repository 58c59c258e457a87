/*
 * Draws a face bitmap cropped to a circle at the centre of the view, surrounded by expanding,
 * fading rings that spawn faster as audio power rises. When clickable, a tap instead animates the
 * face between its normal radius and half the view's larger side. setFaceBitmap crops any bitmap,
 * or a cached default, to the configured radius. While running, onDraw advances each ring, moves
 * dead rings to a shared static pool and redraws itself every 60 ms, or every 100 ms on slow
 * devices, until stopped and all rings have faded; screen on and off broadcasts pause and resume
 * this loop. onAudioData, which may run off the UI thread, and the draw loop both update
 * powerAccumulator under the ripples lock.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.BroadcastHelper;
import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The view display user's face, with ripple style animation
 *
 */
public class ContactFaceView extends View implements View.OnClickListener {

    /**
     * Shared by all instances, so retired Ripple objects are reused instead of reallocated;
     * drawRipples fills it and obtainRipple drains it.
     */
    static final CircularDeque<Ripple> ripplePool = new CircularDeque<Ripple>();

    private int defaultFaceRes;

    int viewWidth, viewHeight;
    /**
     * radius is the face circle's radius, half the configured diameter; ringWidth is the filled
     * margin drawn around it; rippleStep is how many pixels each ring grows per frame.
     */
    float radius, ringWidth,rippleStep;
    Bitmap faceBitmap, imageBitmap;
    int centerX, centerY, imageHalfWidth, imageHalfHeight;
    /**
     * Half the larger view side, set in onSizeChanged; the click animation grows the face to this
     * radius.
     */
    float maxRadius;
    boolean hasImage = false;
    
    /**
     * running is switched by startAnimation and stopAnimation; paused is set by screen-off, and it
     * blocks both audio input and the redraw loop.
     */
    boolean running = false;
    boolean paused = false;

    // optimization-1: skip drawCircle() if no ripple was drawn
    boolean hasRipples = false;

    final Paint ringPaint = new Paint();
    final Paint fillPaint = new Paint();
    final CircularDeque<Ripple> ripples = new CircularDeque<Ripple>();
    /**
     * Grows by 1 for each drawn frame and by a scaled share of each audio level; once it passes
     * 60, a ring spawns and it resets to 0.
     */
    private float powerAccumulator;

    // ================= click animation section ===================

    int duration = -1;
    /**
     * Read from attributes; when true, the view handles its own clicks to run the grow and shrink
     * animation.
     */
    boolean clickable = false;
    /**
     * Flipped on each accepted click: true means the face grows from radius to maxRadius, and
     * false means it shrinks back.
     */
    boolean reverse = false;
    /**
     * Set once a grow animation has run its full duration; only then does onClick accept the click
     * that shrinks the face.
     */
    boolean finishing = false;
    boolean animating = false;
    long animStartTime = -1;
    /**
     * Reused destination rectangle for the scaled face, so drawAnimated allocates nothing per
     * frame.
     */
    Rect bounds = new Rect();
    /**
     * Weak cache of the decoded default face, so the bitmap can be reclaimed and decoded again on
     * demand.
     */
    WeakReference<Bitmap> defaultFaceRef = null;

    public ContactFaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public ContactFaceView(Context context) {
        this(context, null);
    }

    public ContactFaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        // A performance level of 1 selects the slower 100 ms redraw interval.
        slowRefresh = DeviceInfo.getPerformanceLevel() == 1;

        TypedArray a = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.ContactFaceView, defStyleAttr, 0);
        int fillColor = a.getColor(3, Color.WHITE);
        ringWidth = a.getDimension(4, 0);
        // Each ring grows by 0.25 dp per frame; at density 2 that is 0.5 px.
        rippleStep = 0.25f * getResources().getDisplayMetrics().density;
        // The default diameter is 128 dp, halved on the next line; at density 2 that gives 256 px,
        // so the radius is 128 px.
        radius = a.getDimension(1, 2 * 64* getResources().getDisplayMetrics().density);
        radius = radius/2;
        clickable = a.getBoolean(5, false);
        duration = a.getInt(6, 1000);

        int ringFillColor = a.getColor(2, Color.WHITE);

        hasImage = a.hasValue(0);
        if (hasImage) {
            Drawable image = a.getDrawable(0);
            // The drawable is rasterized once at its intrinsic size, using RGB_565 when it is
            // opaque and ARGB_8888 when it needs alpha.
            imageBitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(),
                    image.getOpacity() != PixelFormat.OPAQUE? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
            Canvas drawCanvas = new Canvas(imageBitmap);
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            image.draw(drawCanvas);
            imageHalfHeight = imageBitmap.getHeight() / 2;
            imageHalfWidth = imageBitmap.getWidth() / 2;
        }

        a.recycle();
        ringPaint.setColor(ringFillColor);
        ringPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);

        defaultFaceRes = R.drawable.av2;
        // radius must already be set here, because setFaceBitmap sizes its output from it;
        // failures are only printed, and settingFace is cleared in every case.
        try {
            setFaceBitmap(getDefaultFace());
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            settingFace = false;
        }
        if (clickable) {
            // Only a clickable view registers itself, so non-clickable views take no clicks until
            // setOnClickListener is called.
            super.setOnClickListener(this);
        }
    }

    public void setDefaultFaceDrawableRes(int res) {
        // settingFace is set by each setFaceBitmap call that reaches the crop step and is cleared
        // only during construction, so the face is rebuilt from the new default here only if no
        // such call has happened since then.
        if (defaultFaceRes != res) {
            defaultFaceRef = null;
            defaultFaceRes = res;
            if (!settingFace) {
                setFaceBitmap((Bitmap) null);
            }
        }
    }

    /**
     * Returns the cached default if the weak reference still holds an unrecycled bitmap; otherwise
     * it decodes the resource and caches the result. If decoding throws, the stale cached value is
     * returned instead, and it may be null.
     */
    private Bitmap getDefaultFace() {
        Bitmap bitmap = null;
        WeakReference<Bitmap> eRef = defaultFaceRef;
        Bitmap bitmapNow = eRef == null ? null : eRef.get();

        try {
            if (bitmapNow == null || bitmapNow.isRecycled()) {
                bitmap = BitmapFactory.decodeResource(getResources(), defaultFaceRes);
                defaultFaceRef = new WeakReference<Bitmap>(bitmap);
                return bitmap;
            }
        } catch (Throwable t) {
            if (DebugFlags.DEBUG) {
                FileLogger.infoWithThrowable("Get default face failed.", t);
            }
            return bitmapNow;
        }
        return bitmapNow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // faceBitmap not guaranteed not null
        if (clickable && animating && faceBitmap != null) {
            // The animated path runs only for a clickable view during an animation that has a
            // face; every other frame runs the ripple loop.
            drawAnimated(canvas);
        } else {
            drawRipples(canvas);
        }
    }

    void drawRipples(Canvas canvas) {
        int count = canvas.save();
        // Rings are read and advanced under the same lock that the spawning code and setPowerLevel
        // use.
        synchronized (ripples) {
            int n = ripples.size();
            hasRipples = n > 0;
            for (int i = 0; i < n; i++) {
                final Ripple ripple = ripples.get(i);
                if (ripple.isAlive()) {
                    ringPaint.setAlpha((int)(ripple.alpha));
                    canvas.drawCircle(centerX, centerY, ripple.radius, ringPaint);
                    ripple.radius += rippleStep;
                    // Starting from 255 and losing 2 per frame, a ring is drawn 128 times before
                    // its alpha drops below zero, which is about 7.7 s at the 60 ms interval.
                    ripple.alpha -= 2.f;
                }
            }
        }
        if (hasImage) {
            canvas.drawBitmap(imageBitmap, centerX - imageHalfWidth, centerY - imageHalfHeight, null);
        } else {
            /**
             * drawCircle() is expensive, we can reduce it's calls.
             * 
             * Explain:
             * We can draw the circle only once/wave-motion.
             * The first (inner) circle drawed by fillPaint covers all lower circles,
             * so we just need to draw the first circle when all ripples are dead
             * (which also stands for the first ever wave-motion being played).
             * 
             * Makes sense? 
             */
            if (!hasRipples && ringWidth > 0) {
                canvas.drawCircle(centerX, centerY, radius + ringWidth, fillPaint);
            }
        }
        if (faceBitmap != null) {
            // The face is drawn last, so it covers the inner part of every ring and the fill
            // circle.
            canvas.drawBitmap(faceBitmap, centerX - radius, centerY - radius, null);
        }
        canvas.restoreToCount(count);
        if (running) {
            synchronized (ripples) {
                // With no audio, the count passes 60 on the 61st frame, so a ring spawns about
                // every 61 frames; audio power shortens that gap.
                powerAccumulator = powerAccumulator + 1;
                if (powerAccumulator > 60) {
                    final Ripple newRipple = obtainRipple();
                    newRipple.radius = radius;
                    newRipple.alpha = 255.f;
                    newRipple.power = powerAccumulator;
                    ripples.add(newRipple);
                    powerAccumulator = 0;
                }
            }
        }
        synchronized (ripples) {

            // All rings fade at the same rate, so they die in the order they were added, and
            // stopping at the first live ring leaves no dead one in front of it.
            while (!ripples.isEmpty()) {
                final Ripple peek = ripples.peek();
                if (peek.isAlive()) {
                    break;
                }
                ripples.poll();
                ripplePool.add(peek);
            }
            // Keeps at least one ring alive while running, and spends whatever power has built up.
            if (running && ripples.isEmpty()) {
                final Ripple newRipple = obtainRipple();
                newRipple.radius = radius;
                newRipple.alpha = 255.f;
                newRipple.power = powerAccumulator;
                powerAccumulator = 0;
                ripples.add(newRipple);
            }
        }
        // After stop, the loop keeps redrawing until the remaining rings have faded; while paused
        // it stops rescheduling until resumeAnimation posts a redraw.
        if ((running || !ripples.isEmpty()) && !paused) {
            if (slowRefresh) {
                postInvalidateDelayed(100);
            } else {
                postInvalidateDelayed(60);
            }
        }
    }

    void drawAnimated(Canvas canvas) {
        long during = SystemClock.elapsedRealtime() - animStartTime;
        if (during >= duration) {
            during = duration;
        }
        // Example: with radius 128, maxRadius 540, duration 1000 and 250 ms elapsed while growing,
        // curR is 128 + 412 * 250 / 1000 = 231.
        float curR = radius + (maxRadius - radius) * (reverse ? during : duration - during) / duration;
        if (hasImage) {
            canvas.drawBitmap(imageBitmap, centerX - imageHalfWidth, centerY - imageHalfHeight, null);
        } else {
            // The fill circle is drawn only while the face is smaller than the ring around it; a
            // larger face covers it.
            if (curR < radius + ringWidth) {
                canvas.drawCircle(centerX, centerY, radius + ringWidth, fillPaint);
            }
        }
        // Adding 0.5 before the int cast rounds each edge to the nearest pixel.
        int left = (int) (centerX - curR + 0.5);
        int top = (int) (centerY - curR + 0.5);
        int right = (int) (centerX + curR + 0.5);
        int bottom = (int) (centerY + curR + 0.5);
        bounds.set(left, top, right, bottom);
        canvas.drawBitmap(faceBitmap, null, bounds, null);

        // A finished shrink ends the animation and returns to ripples; a finished grow keeps
        // drawing the enlarged face and marks it ready for the next click.
        if (!reverse && during >= duration) {
            animating = false;
        } else if (reverse && during >= duration) {
            finishing = true;
        }
        if (during < duration) {
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        this.viewHeight = h;
        // Example: a 1080 by 720 view gives a centre of (540, 360) and a maxRadius of 540.
        this.centerX = w/2;
        this.centerY = h/2;
        this.maxRadius = Math.max(centerX, centerY);
    }

    private boolean settingFace = false;
    public synchronized void setFaceBitmap(Bitmap bitmap) {

        // Null or recycled input falls back to the default face; if that is also unusable, the
        // current face is left unchanged.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = getDefaultFace();
        }

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        settingFace = true;
        Bitmap output;
        try {
            // radius ==> diameter
            output = Bitmap.createBitmap((int) (radius * 2), (int) (radius * 2), Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }
        Canvas canvas = new Canvas(output);

        // Only the circle's alpha matters: SRC_IN keeps the source bitmap's pixels only where the
        // circle is opaque, and the hue is discarded.
        final int color = 0xffff0000;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // canvas draw circle => clip it into circle
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source is scaled to fill the whole square, so its aspect ratio is not preserved.
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, radius * 2, radius * 2), paint);
        this.faceBitmap = output;
        invalidate();
    }

    public void startAnimation() {
        // Resets the power and drops any rings still on screen, so each start begins with a fresh
        // ring.
        running = true;
        paused = false;
        powerAccumulator = 0;
        ripples.clear();
        BroadcastHelper.register(screenReceiver, Intent.ACTION_SCREEN_ON);
        BroadcastHelper.register(screenReceiver, Intent.ACTION_SCREEN_OFF);
        postInvalidate();
    }

    public void stopAnimation() {
        running = false;
        // A level of 0 adds nothing to the accumulator, so this only clamps; the rings that remain
        // fade out through the draw loop.
        setPowerLevel(0);
        BroadcastHelper.unregister(screenReceiver);
    }

    private void pauseAnimation() {
        paused = true;
    }

    private void resumeAnimation() {
        paused = false;
        postInvalidate();
    }
    
    final BroadcastHelper.IntentListener screenReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntent(Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                FileLogger.info("screen on, resume animation");
                resumeAnimation();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                FileLogger.info("screen off, paused animation");
                pauseAnimation();
            }
        }
    };
    
    public void onAudioData(double[] data, long ts) {
        // Input arriving while the screen is off is dropped.
        if (data == null || data.length == 0 || paused) {
            return;
        }
        // calculate mean value
        double mean = 0;
        int c = 0;
        for (int i = 0; i < data.length; i ++) {
            mean += 8*Math.abs(data [i]);
            ++c;
        }
        // Example: 100 samples, each of magnitude 0.01, sum to 8, then 8 * 100 / 100 = 8, which
        // setPowerLevel maps to 30.
        mean = mean*100/c; // don't loss precision
        setPowerLevel((int)mean);
        if (ThreadUtils.isUiThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    // To define a voice level, here are the levels: 
    // 0 - 3    ==> unchanged
    // 3 - 10   ==> 30
    // 10 - 100 ==> 60 - 100(make it easy to pick up)
    private void setPowerLevel(float f) {
        // Example: 5 becomes 30, and 55 becomes 60 + 45 * 40 / 90 = 80, which adds about 26.7 to
        // the accumulator; levels of 3 or less pass through unchanged.
        f = Math.max(Math.min(f, 100), 0);
        if (f > 3 && f < 10) {
            f = 30;
        } else if (f >= 10) {
            f = (float) (60+ (f -10.0)*40/90);
        }
        synchronized (ripples) {
            powerAccumulator = powerAccumulator + f/3;
        }
    }

    /**
     * Reuses a pooled ring when one is available and allocates a new one otherwise; the caller
     * resets its radius and alpha.
     */
    private synchronized Ripple obtainRipple() {
        Ripple r = null;
        if (!ripplePool.isEmpty()) {
            r = ripplePool.poll();
        }
        if (r == null) {
            r = new Ripple();
        }
        return r;
    }

    // optimization-2: use slowRefresh mode on low performance devices
    private boolean slowRefresh = false;

    static class Ripple {
        public float radius;
        public float alpha;
        public float power;

        public boolean isAlive() {
            return alpha > 0f;
        }
    }

    private OnClickListener userClickListener;

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The view always registers itself, so the internal animation toggle runs before the
        // caller's listener.
        super.setOnClickListener(this);
        this.userClickListener = onClickListener;
    }

    @Override
    public void onClick(View v) {
        if (clickable) {
            // Clicks are ignored while the face is shrinking, or while it is growing and has not
            // yet finished.
            if (animating && (!reverse || !finishing)) {
                // not allow change the state
            } else {
                animating = true;
                reverse = !reverse;
                finishing = false;
                animStartTime = SystemClock.elapsedRealtime();
                invalidate();
            }
        }
        if (userClickListener != null) {
            userClickListener.onClick(v);
        }
    }
}
