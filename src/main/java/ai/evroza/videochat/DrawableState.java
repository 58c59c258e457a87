/*
 * Holds an image load state: loaded and failed flags, the drawable, and a rotation starting at -1.
 */
package ai.evroza.videochat;

import android.graphics.drawable.Drawable;

class DrawableState {
    boolean loaded = false;
    Drawable drawable = null;
    int rotation = -1;
    boolean failed = false;

    @Override
    public String toString() {
        return "LDR [f=" + loaded + ", d=" + drawable + ", rT=" + rotation + "]";
    }
}
