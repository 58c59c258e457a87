package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/** Adapter for list of items */
public abstract class ItemListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // the items to display
    private ArrayList<T> items;

    // basic members
    public Context context; // the context

    /** base constructor */
    public ItemListAdapter(Context context) {
        this.context = context;
    }

    // a) override methods as a RecyclerView adapter

    @Override
    public int getItemCount() {
        // items stays null until setItems is called; the list then reports 0 rows.
        return items != null ? items.size() : 0;
    }

    // 1) interfaces created for sub class

    public void setItems(ArrayList<T> items) {
        // Stores the caller's list itself, not a copy; later edits by the caller change what the
        // adapter reads.
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<T> getItems() {
        return items;
    }

    protected void refreshItem(int position) {
        notifyItemChanged(position);
    }
}
