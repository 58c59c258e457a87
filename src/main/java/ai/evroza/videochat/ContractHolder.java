/*
 * RecyclerView holder that wraps an ArbitrateViewHolder and passes that object's itemView to the
 * superclass. This lets one holder type carry several concrete row holders. The static factory
 * chooses the concrete class from the view type and builds it with the caller's activity,
 * listener, adapter, inflater, manager, task runner and cache.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ContractHolder extends RecyclerView.ViewHolder {

    /**
     * The wrapped holder whose itemView this holder displays; callers reach the concrete row
     * holder through this field.
     */
    public ArbitrateViewHolder item;

    public ContractHolder(ArbitrateViewHolder item) {
        super(item.itemView);
        this.item = item;
    }

    public static ContractHolder create(Activity activity, ArbitrateGrabListFragment listener, WalletArbitrateAdapter adapter,
                                        ViewGroup parent, int viewType, DonateConfig manager, LayoutInflater inflater, TaskRunner taskRunner, WorkerPool contractCache) {

        ContractHolder contractHolder = null;

        // View type 0 builds an ArbitrateItemHolder on layout kw, 1 an ArbitrateEmptyHolder on rs
        // and 2 an ArbitrateContractHolder on l2. Any other value falls through to default, so
        // create returns null.
        switch (viewType) {
            case 0:
                ArbitrateItemHolder arbitrateItemHolder = new ArbitrateItemHolder(activity, listener, adapter,
                        parent, inflater, manager, R.layout.kw, taskRunner, contractCache);
                contractHolder = new ContractHolder(arbitrateItemHolder);
                break;
            case 1:
                ArbitrateEmptyHolder arbitrateEmptyHolder = new ArbitrateEmptyHolder(parent, inflater, R.layout.rs);
                contractHolder = new ContractHolder(arbitrateEmptyHolder);
                break;
            case 2:
                ArbitrateContractHolder arbitrateContractHolder = new ArbitrateContractHolder(activity, listener, adapter,
                        parent, inflater, manager, R.layout.l2, taskRunner, contractCache);
                contractHolder = new ContractHolder(arbitrateContractHolder);
                break;
            default:
                break;
        }

        return contractHolder;
    }
}
