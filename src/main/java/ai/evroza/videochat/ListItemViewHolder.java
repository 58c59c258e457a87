/*
 * RecyclerView holder wrapping the view produced by an ItemViewBase; itemHolder is left for
 * subclasses to set.
 */
package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;

public class ListItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewBase itemHolder;

    public ListItemViewHolder(ItemViewBase itemViewBase) {
        super(itemViewBase.itemView);
    }

}
