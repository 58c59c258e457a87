package ai.evroza.videochat;

/**
 * ListItemViewHolder as the paged wallet and OTC lists name it.
 */
public class ItemViewHolder6 extends ListItemViewHolder {

    public ItemViewHolder6(ItemViewBase itemViewBase) {
        super(itemViewBase);
        this.itemHolder = itemViewBase;
    }
}
