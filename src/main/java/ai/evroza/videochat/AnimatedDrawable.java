/*
 * Base for drawables whose look is driven by a ValueAnimator that a subclass supplies from
 * createAnimator. start builds the animator once through prepareAnimator, registers this object as
 * its update listener and starts it, and each update frame asks the host callback to redraw. draw
 * scales the canvas by scaleX and scaleY around the pivot, then hands the canvas to drawContent.
 * The SCALE, COLOR and ALPHA properties expose the setters to animators, and the Drawable.Callback
 * methods let drawables that call back into this one trigger its redraw.
 */
package ai.evroza.videochat;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.FloatProperty;
import android.util.IntProperty;
import android.util.Property;

public abstract class AnimatedDrawable extends Drawable
        implements ValueAnimator.AnimatorUpdateListener, Animatable, Drawable.Callback
{

    /**
     * The property wrappers write through the setters, so subclass overrides still run, such as
     * PaintDrawable's color math and CompositeDrawable's fan-out to children.
     */
    public static final Property<AnimatedDrawable, Float> SCALE = new FloatProperty<AnimatedDrawable>("scale") {
        @Override
        public Float get(AnimatedDrawable object) {
            return object.getScale();
        }

        @Override
        public void setValue(AnimatedDrawable object, float value) {
            object.setScale(value);
        }
    };
    public static final Property<AnimatedDrawable, Integer> COLOR = new IntProperty<AnimatedDrawable>("color") {

        @Override
        public Integer get(AnimatedDrawable object) {
            return object.getColor();
        }

        @Override
        public void setValue(AnimatedDrawable object, int value) {
            object.setColor(value);
        }
    };

    public static final Property<AnimatedDrawable, Integer> ALPHA = new IntProperty<AnimatedDrawable>("alpha") {

        @Override
        public Integer get(AnimatedDrawable object) {
            return object.getAlpha();
        }

        @Override
        public void setValue(AnimatedDrawable object, int value) {
            object.setAlpha(value);
        }
    };
    /**
     * Shared placeholder so getBoundsRect does not return null before the first bounds change;
     * setBoundsRect replaces the reference instead of writing into it.
     */
    private static final Rect EMPTY_RECT = new Rect();
    private int alpha;
    private int color;

    private float scale;
    private float scaleX;
    private float scaleY;
    private float pivotX;
    private float pivotY;

    private int startDelay;

    private ValueAnimator animator;

    protected Rect bounds;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Sets the uniform scale and overwrites both axes; a later setScaleX or setScaleY can make the
     * axes differ while scale keeps the last uniform value.
     */
    public void setScale(float scale) {
        this.scale = scale;
        setScaleX(scale);
        setScaleY(scale);
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;

    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public AnimatedDrawable setStartDelay(int startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    {
        bounds = EMPTY_RECT;

        // Defaults are alpha 125 of 255, opaque white, no scaling, and a pivot at the origin until
        // bounds arrive and setBoundsRect moves it to the center.
        alpha = 125;
        color = 0xFFFFFFFF;

        scaleX = scaleY = scale = 1f;
        pivotX = pivotY = 0f;
    }

    @Override
    public void start() {
        // A second start while the animator is already started does not restart it.
        if (isAnimatorStarted(animator)) {
            return;
        }
        animator = prepareAnimator();
        // Subclasses that return null from createAnimator, such as CircleDrawable and
        // CompositeDrawable, make start a no-op from here on.
        if (animator == null) {
            return;
        }
        startAnimator(animator);
        invalidateSelf();
    }

    public ValueAnimator prepareAnimator() {
        // The animator is created once and reused, but the update listener is added on every call;
        // stop removes all listeners, so a later restart registers it once more.
        if (animator == null) {
            animator = createAnimator();
        }
        if (animator != null) {
            animator.addUpdateListener(this);
            animator.setStartDelay(startDelay);
        }
        return animator;
    }

    @Override
    public void stop() {
        if (isAnimatorStarted(animator)) {
            // Listeners are removed before end(), so the final value that end sets does not send
            // another redraw request through onAnimationUpdate; the scale then goes back to 1.
            animator.removeAllUpdateListeners();
            animator.end();
            resetScale();

        }
    }

    public void resetScale() {
        setScale(1f);
    }

    @Override
    public boolean isRunning() {
        return isAnimatorRunning(animator);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Copies the new bounds into a fresh Rect and moves the pivot to its center, so the
        // scaling in draw shrinks or grows the content around the middle.
        applyBounds(bounds);
    }

    public void setBoundsRect(int left, int top, int right, int bottom) {
        bounds = new Rect(left, top, right, bottom);

        // Example: bounds (0, 0, 100, 50) give a pivot of (50, 25).
        setPivotX(getBoundsRect().centerX());
        setPivotY(getBoundsRect().centerY());
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Children of CompositeDrawable use this object as their callback, so their invalidations
        // become invalidations of this drawable.
        invalidateSelf();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Runs on each animator frame and only requests a redraw from the host; no animated value
        // is read here.
        final Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    public abstract ValueAnimator createAnimator();

    protected abstract void drawContent(Canvas canvas);

    @Override
    public int getOpacity() {
        return 1;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    public Rect getBoundsRect() {
        return bounds;
    }

    public void applyBounds(Rect bounds) {
        setBoundsRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restoreToCount keep the scale from affecting whatever the caller draws next.
        // With scale 0.5 and pivot (50, 25), the point (100, 50) is drawn at (75, 37.5).
        final int saveCount = canvas.save();
        canvas.scale(getScaleX(), getScaleY(), getPivotX(), getPivotY());
        drawContent(canvas);
        canvas.restoreToCount(saveCount);
    }

    public static boolean isAnimatorStarted(ValueAnimator animator) {
        return animator != null && animator.isStarted();
    }

    public static boolean isAnimatorRunning(ValueAnimator animator) {
        return animator != null && animator.isRunning();
    }

    public static void startAnimator(Animator animator) {
        // Skips animators that are already started, including those still waiting out a start
        // delay.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

}
