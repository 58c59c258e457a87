package ai.evroza.videochat;

import android.app.Activity;
import android.view.View;

/**
 * Short messages for a page: snackbars under the name most callers use (SnackbarUtils does the
 * work), and the toast forms.
 */
public class ToastUtil extends SnackbarUtils {

    public static void show(Activity activity, int content, int duration) {
        showSnackbar(activity, content, duration);
    }

    public static void show(View view, int content, int duration) {
        showSnackbar(view, content, duration);
    }

    public static void show(View view, String content, int duration) {
        showSnackbar(view, content, duration);
    }

    public static void showSnackbarMessage(View view, String content, int duration) {
        showSnackbar(view, content, duration);
    }

    public static void showActivitySnackbar(Activity activity, int content, int duration) {
        showSnackbar(activity, content, duration);
    }

    public static void showMessage(Activity activity, String content, int duration) {
        showSnackbar(activity, content, duration);
    }

    /**
     * Toast durations: 0 short, anything else long.
     */
    public static void showToast(Activity activity, int content, int duration) {
        StyledToastUtils.showToast(content, duration);
    }
}
