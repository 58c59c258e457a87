/*
 * Builds the holder for the footer row that LoadMoreRecyclerAdapter appends while loadingMore is
 * true, inflating R.layout.rs through FooterItemView.
 */
package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public class FooterViewHolder extends ListItemViewHolder {

    public static final int FOOTER_ITEM_TYPE = 2000;

    public FooterViewHolder(ItemViewBase itemViewBase) {
        super(itemViewBase);
        // The base constructor passes only the view on to RecyclerView, so the item view is stored
        // in itemHolder here.
        this.itemHolder = itemViewBase;
    }

    public static FooterViewHolder create(ViewGroup parent, int viewType, LayoutInflater inflater) {
        switch (viewType) {
            case FOOTER_ITEM_TYPE: {
                FooterItemView itemView = new FooterItemView(parent, viewType, inflater, R.layout.rs);
                return new FooterViewHolder(itemView);
            }

            default: {
                // Any other view type yields null; the adapter calls this only for
                // FOOTER_ITEM_TYPE.
                return null;
            }
        }
    }
}
