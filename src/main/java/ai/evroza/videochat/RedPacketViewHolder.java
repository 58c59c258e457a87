/*
 * Wraps one BaseItemHolder per RecyclerView row, so the red-packet adapter can use several row
 * holders under a single ViewHolder type. create chooses the holder class and layout from the view
 * type.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class RedPacketViewHolder extends RecyclerView.ViewHolder {
    BaseItemHolder delegate;

    public RedPacketViewHolder(BaseItemHolder delegate) {
        // The delegate's itemView becomes this holder's view, so the delegate must have inflated
        // it before being wrapped.
        super(delegate.itemView);
        this.delegate = delegate;
    }

    public static RedPacketViewHolder create(Activity activity, RedPacketListFragment host, RedPacketListAdapter adapter, ViewGroup parent, int viewType, DonateConfig walletManager, LayoutInflater inflater, TaskRunner taskRunner, WorkerPool executor) {
        BaseItemHolder holder;
        // 0 header, 1 history row, 2 coin row (the only one given the worker pool), 3 loading
        // footer; any other type returns null.
        switch (viewType) {
            case 0:
                holder = new MessageMenuHolder(activity, host, adapter, parent, inflater, walletManager, R.layout.qa, taskRunner);
                return new RedPacketViewHolder(holder);
            case 1:
                holder = new RedPacketHolder(activity, host, adapter, parent, inflater, walletManager, R.layout.q_);
                return new RedPacketViewHolder(holder);
            case 2:
                holder = new WalletCoinHolder(activity, host, adapter, parent, inflater, walletManager, R.layout.q9, executor);
                return new RedPacketViewHolder(holder);
            case 3:
                holder = new EmptyItemHolder(parent, inflater, R.layout.rs);
                return new RedPacketViewHolder(holder);
            default:
                return null;
        }
    }
}
