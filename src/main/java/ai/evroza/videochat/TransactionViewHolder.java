/*
 * Chooses the binder for each row of the main transaction list. Types 1 to 6 map to avatar,
 * contact, copyable text, toggle, action and info rows, with layouts g9, g8, g7, g5, g6 and g4.
 * Types 2 to 4 use the same binder classes as TransactionSubViewHolder but different layouts. The
 * loader goes only to the avatar, contact and info binders.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class TransactionViewHolder extends RecyclerView.ViewHolder {
    public BaseWalletViewHolder binder;

    public TransactionViewHolder(BaseWalletViewHolder binder) {
        super(binder.itemView);
        this.binder = binder;
    }

    public static TransactionViewHolder createViewHolder(Activity activity, TaskQueue loader, TransactionAdapter adapter, ViewGroup parent, int viewType, LayoutInflater inflater){
        BaseWalletViewHolder holder = null;

        switch (viewType) {
            case 1: {
                holder = new AvatarItemViewHolder(activity, loader,adapter, parent, inflater, R.layout.g9);
                break;
            }
            case 2: {
                holder = new ContactItemViewHolder(activity,loader,adapter, parent, inflater, R.layout.g8);
                break;
            }
            case 3: {
                holder = new CopyableTextViewHolder(activity, adapter, parent, inflater, R.layout.g7);
                break;
            }
            case 4: {
                holder = new ToggleItemViewHolder(activity,adapter, parent, inflater, R.layout.g5);
                break;
            }
            case 5: {
                holder = new ActionItemViewHolder(activity,adapter, parent, inflater, R.layout.g6);
                break;
            }
            case 6: {
                holder = new InfoItemViewHolder(activity, loader, adapter, parent, inflater, R.layout.g4);
                break;
            }
            default: {
                break;
            }
        }
        // For a type outside 1 to 6, holder is null, and the constructor's binder.itemView access
        // throws a NullPointerException.
        TransactionViewHolder transactionViewHolder = new TransactionViewHolder(holder);
        return transactionViewHolder;
    }
}
