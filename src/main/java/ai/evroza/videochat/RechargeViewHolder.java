/*
 * Builds row holders for RechargeHistoryAdapter: view type 1 gets a TransactionDetailHolder
 * inflated from R.layout.rl, wrapped in this class, and every other type returns null.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class RechargeViewHolder extends LoadMoreItemViewHolder {
    public RechargeViewHolder(DetailBaseHolder itemHolder) {
        super(itemHolder);
        // Keeps the detail holder in itemHolder, where onBindItemViewHolder calls bind.
        this.itemHolder = itemHolder;

    }

    public static RechargeViewHolder create(Activity activity, RechargeStoreFragment fargment, RechargeHistoryAdapter adapter, ViewGroup parent, int viewType, DonateConfig walletManager, WorkerPool taskQueue, LayoutInflater inflater) {
        RechargeViewHolder holder = null;
        DetailBaseHolder itemHolder = null;
        // The recharge adapter only gives rows type 1.
        switch(viewType) {
            case 1:
                itemHolder = new TransactionDetailHolder(activity, fargment, adapter, parent, viewType, walletManager, inflater, R.layout.rl, taskQueue);
                holder = new RechargeViewHolder(itemHolder);
                break;
            default:
                break;
        }
        return holder;
    }
}
