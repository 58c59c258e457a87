package ai.evroza.videochat;

/**
 * Base list entry. type selects the panel built in BlockedListViewHolder.createHolder.
 */
public class BlockedListItem {
    public int type;

    public BlockedListItem(int type) {
        this.type = type;
    }
}
