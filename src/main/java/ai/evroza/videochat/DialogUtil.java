package ai.evroza.videochat;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog helpers under the name most callers use; showing and dismissing are DialogUtils'.
 */
public class DialogUtil extends DialogUtils {

    public static void dismissSafely(Dialog dialog) {
        dismissDialog(dialog);
    }

    public static ProgressDialog2 createProgressDialog(Context context, String message) {
        return DialogHelper.createProgressDialog(context, message);
    }

    /**
     * Logs a dialog that could not be built from the data at hand.
     */
    public static void report(String message) {
        FileLogger.error("dialog: " + message);
    }
}
