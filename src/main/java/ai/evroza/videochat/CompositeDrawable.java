/*
 * Groups several AnimatedDrawables into one. Subclasses build the children in createChildren, and
 * this drawable forwards color, bounds, start, stop and running checks to them. Drawing applies
 * this drawable's own scale first, then draws each child in array order, so later children paint
 * over earlier ones. Each child calls back into this object, and its invalidateDrawable turns
 * their redraw requests into its own.
 */
package ai.evroza.videochat;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * 复合效果器
 */
public abstract class CompositeDrawable extends AnimatedDrawable
{

    private int color3;
    private AnimatedDrawable[] children;
    {
        // Runs during construction, after AnimatedDrawable is set up but before any subclass field
        // initializers, so createChildren cannot rely on the subclass's own fields. The array then
        // goes to the setChildren hook.
        children = createChildren();
        attachChildren();
        setChildren(children);
    }

    private void attachChildren() {
        if (children != null) {
            for (AnimatedDrawable child : children) {
                child.setCallback(this);
            }
        }
    }

    public void setChildren(AnimatedDrawable... children) {
        // for subClass
    }

    public int getChildCount() {
        return children == null ? 0 : children.length;
    }

    public AnimatedDrawable getChild(int i) {
        return children == null ? null : children[i];
    }

    public abstract AnimatedDrawable[] createChildren();

    @Override
    public int getColor() {
        return color3;
    }

    @Override
    public void setColor(int color) {
        this.color3 = color;
        // color3 is kept apart from the base field, so getColor returns the group color while each
        // child applies the value through its own setColor.
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).setColor(color);
        }
    }

    public void drawChildren(Canvas canvas) {
        if (children != null) {
            for (AnimatedDrawable child : children) {
                // Each child gets its own save and restore, so canvas changes made by one child do
                // not carry over to the next.
                int restoreCount = canvas.save();
                child.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawChildren(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        for (AnimatedDrawable child : children) {
            child.setBounds(bounds);
        }
    }

    @Override
    public void start() {
        // The base start does nothing here because createAnimator returns null, so all motion
        // comes from the children.
        super.start();
        startAll(children);
    }

    @Override
    public void stop() {
        super.stop();
        stopAll(children);
    }

    @Override
    public boolean isRunning() {
        return anyRunning(children) || super.isRunning();
    }

    public static void startAll(AnimatedDrawable... drawables) {
        for (AnimatedDrawable child : drawables) {
            child.start();
        }
    }

    public static void stopAll(AnimatedDrawable... drawables) {
        for (AnimatedDrawable child : drawables) {
            child.stop();
        }
    }

    public static boolean anyRunning(AnimatedDrawable... drawables) {
        for (AnimatedDrawable child : drawables) {
            if (child.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ValueAnimator createAnimator() {
        return null;
    }
}
