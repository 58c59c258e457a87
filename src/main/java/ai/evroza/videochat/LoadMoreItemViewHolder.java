package ai.evroza.videochat;

/**
 * ListItemViewHolder as the paged wallet and OTC lists name it.
 */
public class LoadMoreItemViewHolder extends ListItemViewHolder {

    public LoadMoreItemViewHolder(ItemViewBase itemViewBase) {
        super(itemViewBase);
        this.itemHolder = itemViewBase;
    }
}
