package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Asks the user to confirm a transfer to a chat peer and reports the answer to the listener.
 */
public class TransferConfirmHelper {

    public interface Listener {
        void onConfirm(boolean confirmed);
    }

    private final Activity activity;
    private final ChatPeer peer;
    private final TransferInfo transferInfo;
    private final Listener listener;

    public TransferConfirmHelper(Activity activity, ChatPeer peer, TransferInfo transferInfo, Listener listener) {
        this.activity = activity;
        this.peer = peer;
        this.transferInfo = transferInfo;
        this.listener = listener;
    }

    public void show() {
        String name = peer.name != null && peer.name.length() > 0 ? peer.name : peer.hid;
        ConfirmDialog dialog = new ConfirmDialog(activity,
                activity.getString(R.string.wallet_transfer_confirm, transferInfo.amount, transferInfo.symbol, name));
        dialog.setPositiveButton(R.string.wallet_transfer_confirm_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onConfirm(true);
                }
            }
        });
        dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onConfirm(false);
                }
            }
        });
        dialog.show();
    }
}
