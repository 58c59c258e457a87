/*
 * Chooses the inner holder class for a row type and wraps it, so RecyclerView sees the inner
 * holder's itemView as its own.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * RecyclerView holder that wraps a BaseWalletSymbolHolder. The real view and binding live in content.
 */
public class WalletSymbolViewHolder extends RecyclerView.ViewHolder {

    /**
     * Public so the adapter can call bind on the inner holder directly.
     */
    public BaseWalletSymbolHolder content;

    public WalletSymbolViewHolder(BaseWalletSymbolHolder viewHolder) {
        // The inner holder's constructor must already have inflated itemView, since it becomes
        // this holder's view.
        super(viewHolder.itemView);
        this.content = viewHolder;
    }

    /**
     * Each known type gets its own holder class and layout: 5 count, 2 banner, 4 action, 7 project
     * info, 3 trend, 6 official group. Every one receives the same activity, fragment, adapter,
     * inflater and wallet service. Any other type leaves viewHolder null and null is returned, so
     * the adapter's rows must use only these six types.
     */
    public static WalletSymbolViewHolder create(Activity activity, WalletTransactionFragment listener, WalletSymbolAdapter callback, ViewGroup container, int viewType, DonateConfig walletService, TaskExecutor taskQueue, LayoutInflater inflater) {
        WalletSymbolViewHolder viewHolder = null;
        BaseWalletSymbolHolder coinItemHolder;
        switch (viewType) {
            case 5:
                coinItemHolder = new CoinCountHolder(activity, listener, callback, container, viewType, inflater, walletService, R.layout.rb);
                viewHolder = new WalletSymbolViewHolder(coinItemHolder);
                break;
            case 2:
                coinItemHolder = new CoinBannerHolder(activity, listener, callback, container, viewType, inflater, walletService, R.layout.r9);
                viewHolder = new WalletSymbolViewHolder(coinItemHolder);
                break;
            case 4:
                coinItemHolder = new ActionHolder(activity, listener, callback, container, viewType, inflater, walletService, R.layout.rc);
                viewHolder = new WalletSymbolViewHolder(coinItemHolder);
                break;
            case 7:
                coinItemHolder = new ProjectInfoHolder(activity, listener, callback, container, viewType, inflater, walletService, R.layout.ra);
                viewHolder = new WalletSymbolViewHolder(coinItemHolder);
                break;
            case 3:
                coinItemHolder = new CoinTrendHolder(activity, listener, callback, container, viewType, inflater, walletService, R.layout.ru);
                viewHolder = new WalletSymbolViewHolder(coinItemHolder);
                break;
            case 6:
                coinItemHolder = new OfficialGroupHolder(activity, listener, callback, container, viewType, inflater, walletService, R.layout.r_);
                viewHolder = new WalletSymbolViewHolder(coinItemHolder);
                break;
            default:
                break;
        }
        return viewHolder;
    }


}
