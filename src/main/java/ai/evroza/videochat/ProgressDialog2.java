package ai.evroza.videochat;

import android.content.Context;

/**
 * The loading dialog under the name most callers hold it by; the dialog is LoadingDialog's.
 */
public class ProgressDialog2 extends LoadingDialog {

    public ProgressDialog2(Context context) {
        super(context);
    }
}
