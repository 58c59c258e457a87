/*
 * Builds confirm dialogs for codes 8 through 11, each with a title, a message and a single
 * negative button wired to the caller's listener, and with cancelable set to false. Every other
 * code, including 1 and 12, yields null, so callers must check the result before showing it.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.DialogInterface;

public class DialogFactory2 {
    public static ConfirmDialog createDialog(Context context, int i,
            DialogInterface.OnClickListener negtiveClickListener) {
        switch (i) {
            case 8: {
                // Each supported case passes its own code through to buildDialog, which chooses
                // the strings.
                ConfirmDialog dialog8 = buildDialog(context, 8, negtiveClickListener);
                return dialog8;
            }
            case 9: {
                ConfirmDialog dialog9 = buildDialog(context, 9, negtiveClickListener);
                return dialog9;
            }
            case 10: {
                ConfirmDialog dialog10 = buildDialog(context, 10, negtiveClickListener);
                return dialog10;
            }
            case 11: {
                ConfirmDialog dialog11 = buildDialog(context, 11, negtiveClickListener);
                return dialog11;
            }

            case 12: {

                break;
            }
            case 1: {

                break;
            } default: {

            }
        }
        return null;
    }

    private static ConfirmDialog buildDialog(Context context, int dialogEnum, DialogInterface.OnClickListener clickListener) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        // Code 8, and any code not matched below, keeps this default title and message pair; codes
        // 9, 10 and 11 each swap in their own pair.
        int title = R.string.b8b;
        int msgId = R.string.b8a;
        if (dialogEnum == 9) {
            title = R.string.b88;
            msgId = R.string.b87;
        } else if (dialogEnum == 10) {
            title = R.string.b8_;
            msgId = R.string.b89;
        } else if (dialogEnum == 11) {
            title = R.string.b86;
            msgId = R.string.b85;
        }
        dialog.setTitle(title);
        dialog.setMessage(msgId);
        dialog.setNegativeButton(R.string.nl, clickListener);
        dialog.setCancelable(false);
        return dialog;
    }
}
