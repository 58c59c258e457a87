/*
 * Works like TransactionAdapter for a nested list, but creates holders through
 * TransactionSubViewHolder, which handles only types 2 to 4 and uses its own layouts. Items are
 * copied into the adapter's own list by setItems, which then refreshes the rows. This adapter has
 * no clear operation.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TransactionSubAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * setItems copies elements into this list, so the caller's list can change afterwards without
     * affecting the rows.
     */
    private List<DetailItem> items = new ArrayList<DetailItem>();
    private TaskQueue loader;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TransactionSubViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TransactionSubAdapter(Activity activity, TaskQueue loader){
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.loader = loader;
    }

    public TransactionSubViewHolder createHolder(ViewGroup parent, int viewType) {
        TransactionSubViewHolder subViewHolder = TransactionSubViewHolder.createViewHolder(activity, loader, this, parent, viewType, inflater);
        return subViewHolder;
    }

    public void bindHolder(TransactionSubViewHolder holder, int position){
        DetailItem item = items.get(position);

        holder.binder.bind(item, position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<DetailItem> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position){
        // Each item's type must be 2, 3 or 4, the only types
        // TransactionSubViewHolder.createViewHolder handles.
        return items.get(position).type;
    }

}
