/*
 * Lists DetailItem rows, where each item's type picks which binder class and layout
 * TransactionViewHolder creates. onBindViewHolder passes the item at that position, with its
 * index, to the holder's binder. The adapter keeps its own list: setItems copies the given
 * elements into it and refreshes the view, and clearItems empties it.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * This list belongs to the adapter. setItems copies elements into it, so later changes to the
     * caller's list do not alter the rows.
     */
    private List<DetailItem> items = new ArrayList<DetailItem>();
    private TaskQueue loader;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TransactionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TransactionAdapter(Activity activity, TaskQueue loader){
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.loader = loader;
    }

    public TransactionViewHolder createHolder(ViewGroup parent, int viewType) {
        TransactionViewHolder transactionViewHolder = TransactionViewHolder.createViewHolder(activity, loader, this, parent, viewType, inflater);
        return transactionViewHolder;
    }

    public void bindHolder(TransactionViewHolder holder, int position){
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

    /**
     * Empties the list without notifying the RecyclerView. getItemCount drops to 0 right away,
     * while the rows already on screen stay until the next notify.
     */
    public void clearItems(){
        this.items.clear();
    }

    @Override
    public int getItemViewType(int position){
        // The item's type becomes the view type, so it must be between 1 and 6 to get a binder
        // from TransactionViewHolder.createViewHolder.
        return items.get(position).type;
    }
}
