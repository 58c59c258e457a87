/*
 * Wraps a BaseWalletViewHolder for the nested transaction list. Type 2 builds a contact row with
 * layout i1, type 3 a copyable text row with hz, and type 4 a toggle row with i0. Only the contact
 * row gets the task loader.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class TransactionSubViewHolder extends RecyclerView.ViewHolder {

    public BaseWalletViewHolder binder;

    public TransactionSubViewHolder(BaseWalletViewHolder binder) {
        super(binder.itemView);

        this.binder = binder;
    }

    public static TransactionSubViewHolder createViewHolder(Activity activity, TaskQueue loader, RecyclerView.Adapter adapter, ViewGroup parent, int viewType, LayoutInflater inflater){
        BaseWalletViewHolder holder = null;

        switch (viewType) {
            case 2: {
                holder = new ContactItemViewHolder(activity,loader,adapter, parent, inflater, R.layout.i1);
                break;
            }
            case 3: {
                holder = new CopyableTextViewHolder(activity, adapter, parent, inflater, R.layout.hz);
                break;
            }
            case 4: {
                holder = new ToggleItemViewHolder(activity,adapter, parent, inflater, R.layout.i0);
                break;
            }
            default: {
                break;
            }
        }
        // For any type other than 2 to 4, holder stays null, and the constructor's read of
        // binder.itemView throws a NullPointerException.
        TransactionSubViewHolder transactionSubViewHolder = new TransactionSubViewHolder(holder);

        return transactionSubViewHolder;
    }
}
