package ai.evroza.videochat;

import android.view.View;

/**
 * Null-safe view helpers used before a content view is swapped. The window's content frame is
 * passed with 0, which is both View.VISIBLE and IMPORTANT_FOR_ACCESSIBILITY_AUTO.
 */
public class ViewUtils2 {

    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void applyViewMode(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void applyTopInset(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void applyWindowInsets(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void setViewFlags(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void setImportantForAccessibility(View view, int mode) {
        if (view != null) {
            view.setImportantForAccessibility(mode);
        }
    }

    public static float getTranslationX(View view) {
        return view == null ? 0f : view.getTranslationX();
    }
}
