package ai.evroza.videochat;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws another one and forwards its state; subclasses change single aspects.
 */
abstract class DrawableWrapper extends Drawable implements Drawable.Callback {
    Drawable drawable;
    WrapperState state;

    DrawableWrapper(Drawable drawable) {
        this.state = newConstantState();
        setWrappedDrawable(drawable);
    }

    DrawableWrapper(WrapperState state, Resources res) {
        this.state = state;
        if (state != null && state.innerState != null) {
            setWrappedDrawable(state.innerState.newDrawable(res));
        }
    }

    /** The constant state for copies of this wrapper. */
    abstract WrapperState newConstantState();

    final void setWrappedDrawable(Drawable d) {
        if (drawable != null) {
            drawable.setCallback(null);
        }
        drawable = d;
        if (d != null) {
            d.setCallback(this);
            d.setVisible(isVisible(), true);
            d.setState(getState());
            d.setLevel(getLevel());
            d.setBounds(getBounds());
            if (state != null) {
                state.innerState = d.getConstantState();
            }
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean isStateful() {
        return drawable != null && drawable.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        return drawable != null && drawable.setState(stateSet);
    }

    @Override
    protected boolean onLevelChange(int level) {
        return drawable != null && drawable.setLevel(level);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable != null && drawable.getPadding(padding);
    }

    @Override
    public ConstantState getConstantState() {
        if (state != null && state.canConstantState()) {
            state.changingConfigurations = getChangingConfigurations();
            return state;
        }
        return null;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
