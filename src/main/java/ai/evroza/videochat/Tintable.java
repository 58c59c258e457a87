/*
 * Contract for objects that accept a tint color, a tint color list and a PorterDuff tint mode.
 */
package ai.evroza.videochat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface Tintable {
    void setTint(int tintColor);
    void setTintList(ColorStateList tint);
    void setTintMode(PorterDuff.Mode tintMode);
}
