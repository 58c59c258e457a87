package ai.evroza.videochat;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title whose whole look is the content view its caller sets.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
