package ai.evroza.videochat;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view. A null view is ignored.
 */
public class KeyboardUtils {

    private static InputMethodManager inputManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = inputManager(view);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view and opens the keyboard on it.
     */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager manager = inputManager(view);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hide(View view) {
        hideKeyboard(view);
    }

    public static void show(View view) {
        showKeyboard(view);
    }

    public static void hideSoftInput(View view) {
        hideKeyboard(view);
    }

    /**
     * The keyboard follows the view's focus: open while it has focus, closed otherwise.
     */
    public static void updateKeyboard(View view) {
        if (view == null) {
            return;
        }
        if (view.hasFocus()) {
            InputMethodManager manager = inputManager(view);
            if (manager != null) {
                manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            hideKeyboard(view);
        }
    }
}
