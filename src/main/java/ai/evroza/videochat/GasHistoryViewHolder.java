/*
 * Builds row holders for GasHistoryAdapter: view type 1 gets a TransactionCardHolder inflated from
 * R.layout.rt, wrapped in this class, and any other type returns null.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class GasHistoryViewHolder extends LoadMoreItemViewHolder {
    public GasHistoryViewHolder(BaseTransactionCardHolder itemHolder) {
        super(itemHolder);
        // The card is stored again after super, so itemHolder points at the card that bind is
        // later called on.
        this.itemHolder = itemHolder;

    }

    public static GasHistoryViewHolder create(Activity activity, TransactionStoreFragment fargment, GasHistoryAdapter adapter, ViewGroup parent, int viewType, DonateConfig walletManager, WorkerPool taskQueue, LayoutInflater inflater) {
        GasHistoryViewHolder holder = null;
        BaseTransactionCardHolder itemHolder = null;
        // 1 is the only type the gas adapter gives its rows.
        switch(viewType) {
            case 1:
                itemHolder = new TransactionCardHolder(activity, fargment, adapter, parent, viewType, walletManager, inflater, R.layout.rt, taskQueue);
                holder = new GasHistoryViewHolder(itemHolder);
                break;
            default:
                break;
        }
        return holder;
    }
}
