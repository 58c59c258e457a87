/*
 * Wraps another Drawable through DrawableWrapper and forwards the auto-mirroring setting to it in
 * both directions. MirroredState, its constant state, builds new MirroredDrawable copies from a
 * shared WrapperState.
 */
package ai.evroza.videochat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class MirroredDrawable extends DrawableWrapper {
    MirroredDrawable(Drawable drawable) {
        super(drawable);
    }

    MirroredDrawable(WrapperState state, Resources res) {
        super(state, res);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    @Override
    public boolean isAutoMirrored() {
        return drawable.isAutoMirrored();
    }

    /**
     * Passes null Resources; each copy made later gets its Resources through
     * MirroredState.newDrawable.
     */
    @Override
    WrapperState newConstantState() {
        return new MirroredState(state, null);
    }

    static class MirroredState extends WrapperState {
        MirroredState(WrapperState orig, Resources res) {
            super(orig, res);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new MirroredDrawable(this, res);
        }
    }
}
