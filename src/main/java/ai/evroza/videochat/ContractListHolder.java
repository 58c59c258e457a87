/*
 * RecyclerView holder that wraps a ContractViewHolder and passes that object's itemView to the
 * superclass. The static factory chooses the wrapped class from the view type and builds it with
 * the caller's activity, listener, adapter, inflater and manager.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ContractListHolder extends RecyclerView.ViewHolder {

    public ContractViewHolder item;

    public ContractListHolder(ContractViewHolder item) {
        super(item.itemView);
        this.item = item;
    }

    public static ContractListHolder create(Activity activity, ContractRecordFragment listener, WalletContractAdapter adapter,
                                            ViewGroup parent, int viewType, DonateConfig manager, LayoutInflater inflater, TaskRunner taskRunner, WorkerPool contractCache) {

        ContractListHolder contractHolder = null;

        // View type 0 builds a ContractItemHolder on layout l2, and 1 builds a ContractEmptyHolder
        // on rs. Only the item holder receives contractCache. Any other view type leaves
        // contractHolder null, which create then returns.
        switch (viewType) {
            case 0:
                ContractItemHolder contractItem = new ContractItemHolder(parent, activity, listener, adapter, inflater, manager, R.layout.l2, contractCache);
                contractHolder = new ContractListHolder(contractItem);
                break;
            case 1:
                ContractEmptyHolder contractEmpty = new ContractEmptyHolder(parent, activity, listener, adapter, inflater, manager, R.layout.rs);
                contractHolder = new ContractListHolder(contractEmpty);
                break;
            default:
                break;
        }

        return contractHolder;
    }
}
