/*
 * Adapts a CoinListItemHolder to RecyclerView's holder type: the item holder supplies itemView and
 * does the binding. The factory builds that holder for view type 1 with layout r8, passing along
 * the activity, fragment, adapter, wallet, inflater and worker pool. For any other type it returns
 * null, so the adapter must report type 1 only.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class CoinListViewHolder extends RecyclerView.ViewHolder{
    /**
     * CoinListAdapter.bindHolder calls bindCoinList on this object; the holder itself keeps no row
     * data.
     */
    CoinListItemHolder binder;

    public CoinListViewHolder(CoinListItemHolder binder) {
        super(binder.itemView);
        this.binder = binder;
    }

    public static CoinListViewHolder createViewHolder(Activity activity, YcWalletAssetsFragment fragment,
                                                      CoinListAdapter adapter, ViewGroup parent, int viewType,
                                                      DonateConfig wallet,
                                                      LayoutInflater inflater, WorkerPool workerPool) {
        CoinListViewHolder coinListViewHolder = null;
        CoinListItemHolder holder;
        switch (viewType) {
                case 1: {
                    holder = new CoinListItemHolder(activity, fragment, adapter, parent, viewType, wallet, inflater, R.layout.r8, workerPool);
                    coinListViewHolder = new CoinListViewHolder(holder);
                    break;
                }
            default: {
                break;
            }
        }
        return coinListViewHolder;
    }
}
