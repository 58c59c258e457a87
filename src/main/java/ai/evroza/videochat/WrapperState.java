package ai.evroza.videochat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Constant state of a DrawableWrapper: the wrapped drawable's own constant state, from which
 * copies are made.
 */
abstract class WrapperState extends Drawable.ConstantState {
    Drawable.ConstantState innerState;
    int changingConfigurations;

    WrapperState(WrapperState orig, Resources res) {
        if (orig != null) {
            innerState = orig.innerState;
            changingConfigurations = orig.changingConfigurations;
        }
    }

    boolean canConstantState() {
        return innerState != null;
    }

    @Override
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public abstract Drawable newDrawable(Resources res);

    @Override
    public int getChangingConfigurations() {
        return changingConfigurations | (innerState != null ? innerState.getChangingConfigurations() : 0);
    }
}
