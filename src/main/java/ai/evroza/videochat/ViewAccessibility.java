package ai.evroza.videochat;

import android.view.View;

/**
 * Accessibility helpers for views.
 */
public final class ViewAccessibility {
    private ViewAccessibility() {
    }

    public static void setDescription(View view, CharSequence description) {
        if (view != null) {
            view.setContentDescription(description);
        }
    }
}
