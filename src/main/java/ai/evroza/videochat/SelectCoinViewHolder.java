/*
 * Connects RecyclerView to the coin picker's row delegates. create maps the view type to one of
 * six BaseCoinPickerHolder subclasses, each inflating its own layout, and the wrapper adopts the
 * delegate's itemView. CoinPickerAdapter.bindHolder then binds through the delegate field.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Wraps a BaseCoinPickerHolder and takes its itemView. Binding goes through the delegate.
 */
public class SelectCoinViewHolder extends RecyclerView.ViewHolder {
    /**
     * Does the binding; it has package visibility so the adapter can call delegate.bind.
     */
    BaseCoinPickerHolder delegate;

    public SelectCoinViewHolder(BaseCoinPickerHolder delegate) {
        // Uses the delegate's view as this holder's view, so the delegate is recycled together
        // with the wrapper.
        super(delegate.itemView);
        this.delegate = delegate;
    }

    /**
     * Maps the view type, which is the CoinPickerItem style, to a delegate and layout. Only types 1 and
     * 4 receive the task queue and wallet manager.
     */
    public static SelectCoinViewHolder create(Activity activity,
                                         WalletSelectCoinFragment host,
                                         CoinPickerAdapter adapter,
                                         ViewGroup parent,
                                         int viewType,
                                         LayoutInflater inflater,
                                         YeeWalletManager walletManager,
                                         TaskExecutor taskQueue) {
        SelectCoinViewHolder holder = null;
        switch (viewType) {
            case 1: {
                // Types 1 and 4 get the task queue and wallet manager; types 2, 3, 5 and 6 share
                // one layout.
                BaseCoinPickerHolder delegate = new TransferItemHolder(activity, host, adapter, parent, viewType, inflater, taskQueue, walletManager, R.layout.rn);
                holder = new SelectCoinViewHolder(delegate);
                break;
            }

            case 2: {
                BaseCoinPickerHolder delegate = new SimpleItemHolder(activity, host, adapter, parent, viewType, inflater, R.layout.rp);
                holder = new SelectCoinViewHolder(delegate);
                break;
            }
            case 3: {
                BaseCoinPickerHolder delegate = new AppealReasonHolder(activity, host, adapter, parent, viewType, inflater, R.layout.rp);
                holder = new SelectCoinViewHolder(delegate);
                break;
            }
            case 4: {
                BaseCoinPickerHolder delegate = new ImageItemHolder(activity, host, adapter, parent, viewType, inflater, taskQueue, walletManager, R.layout.rm);
                holder = new SelectCoinViewHolder(delegate);
                break;
            }
            case 5: {
                BaseCoinPickerHolder delegate = new CoinSelectHolder(activity, host, adapter, parent, viewType, inflater, R.layout.rp);
                holder = new SelectCoinViewHolder(delegate);
                break;
            }
            case 6: {
                BaseCoinPickerHolder delegate = new CoinOptionHolder(activity, host, adapter, parent, viewType, inflater, R.layout.rp);
                holder = new SelectCoinViewHolder(delegate);
                break;
            }
        }
        // Any view type other than 1 to 6 returns null.
        return holder;
    }
}
