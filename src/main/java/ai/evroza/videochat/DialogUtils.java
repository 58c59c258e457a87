/*
 * Static helpers that show or dismiss a Dialog from any thread. On the UI thread they act at once;
 * otherwise they post the same work to the main thread. Any exception thrown by show or dismiss is
 * logged instead of being passed to the caller.
 */
package ai.evroza.videochat;

import android.app.Dialog;

public class DialogUtils {

    public static void dismissDialog(final Dialog dialog) {

        // A null or already hidden dialog is a no-op, so repeated dismiss calls are harmless.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }

        if (ThreadUtils.isUiThread()) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
                FileLogger.infoWithThrowable("dismiss dialog error",ignored);
            }
        }
        else {

            ThreadDispatcher.postToMain(new Runnable() {

                @Override
                public void run() {
                    // Checked again inside the posted task because the dialog may have been
                    // dismissed between posting and running.
                    if (dialog != null && dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Throwable ignored) {
                            FileLogger.infoWithThrowable("dismiss dialog error",ignored);
                        }
                    }
                }
            });
        }
    }

    public static void showDialog(final Dialog dialog) {
        // Unlike dismissDialog there is no isShowing check, so a dialog that is already visible is
        // still passed to show.
        if (dialog == null) {
            return;
        }

        if (ThreadUtils.isUiThread()) {
            try {
                dialog.show();
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("Show dialog failed!!!", e);
            }
        }
        else {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.show();
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("Show dialog failed!!!", e);
                    }
                }
            });
        }
    }
}
