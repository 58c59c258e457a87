/*
 * Builds list item holders for the OTC order list. Types 1 and 2 both wrap an OrderItemViewHolder
 * that uses layout pw; any other type returns null, which callers must handle. The fragment is
 * cast to BaseOtcMarketFragment, so passing any other fragment type throws ClassCastException.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class SimpleListHolder extends LoadMoreItemViewHolder {
    public SimpleListHolder(ListContext listContext) {
        super(listContext);
        // The same listContext is passed to the parent constructor and also stored as itemHolder.
        this.itemHolder = listContext;
    }
    public static SimpleListHolder create(Activity activity, RefreshableListFragment fragment, OtcOrderListPresenter
            presenter, ViewGroup parent, int type, YeeWalletManager priceFormatter, ContactStore store, WorkerPool taskExecutor, LayoutInflater mInflater) {
        SimpleListHolder holder;
        switch (type) {
            case 1:
            case 2:
                holder = new SimpleListHolder(new OrderItemViewHolder(activity, (BaseOtcMarketFragment) fragment,
                        presenter, parent, type, priceFormatter, store, mInflater, R.layout.pw, taskExecutor));
                break;
            default:
                holder = null;
        }

        return holder;
    }
}
