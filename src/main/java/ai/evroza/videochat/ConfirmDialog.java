package ai.evroza.videochat;

import android.content.Context;
import android.view.View;

/**
 * The alert dialog under the name most of the code uses; all of it is AppDialog's.
 */
public class ConfirmDialog extends AppDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    public ConfirmDialog(Context context, CharSequence message) {
        super(context, message);
    }

    public ConfirmDialog(Context context, View contentView) {
        super(context, contentView);
    }
}
