package ai.evroza.videochat;

/**
 * Base list entry. type selects the panel built in ItemViewHolder7.createHolder.
 */
public class ListItem3 {
    public int type;

    public ListItem3(int type) {
        this.type = type;
    }
}
