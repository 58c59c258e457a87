/*
 * Adapter for a grid of one DiscoveryItem's children. setData copies the children into its own
 * list and refreshes the grid. Each cell is a DiscoveryGridViewHolder built with the shared
 * activity and callbacks, and it is bound by position.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<DiscoveryGridViewHolder> {

    private final Activity activity;
    private final DiscoveryItemView callbacks;
    /**
     * Holds its own copy, so later changes to the parent's children list do not reach the grid
     * until setData is called again.
     */
    private List<DiscoveryItem> items = new ArrayList();

    public GridAdapter(Activity activity,
                       DiscoveryItemView callbacks) {
        super();

        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * Replaces the whole contents. Null data, or null or empty children, leaves an empty grid, and
     * it still notifies the view.
     */
    public void setData(DiscoveryItem data) {
        this.items.clear();
        if (data != null && data.children != null && !data.children.isEmpty()) {
            for (int i = 0; i < data.children.size(); i++) {
                this.items.add(data.children.get(i));
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public DiscoveryGridViewHolder onCreateViewHolder(ViewGroup parent,
                                            int viewType) {
        // viewType is ignored, so every cell uses the same layout and holder.
        return createItemHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    public DiscoveryGridViewHolder createItemHolder(ViewGroup parent,
                                                   int viewType) {
        return DiscoveryGridViewHolder.create(this.activity, this.callbacks, this);
    }

    @Override
    public void onBindViewHolder(DiscoveryGridViewHolder holder,
                                        int position) {
        this.bindItem(holder, position);
    }

    public void bindItem(DiscoveryGridViewHolder holder,
                                 int position) {
        // Positions index straight into the copied children list.
        DiscoveryItem item = this.items.get(position);
        holder.bind(item);
    }

}
