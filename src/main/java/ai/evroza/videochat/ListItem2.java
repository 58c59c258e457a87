package ai.evroza.videochat;

/**
 * Row model. type picks the holder in ItemViewHolder.create: 1 is a header, 2 is a contact.
 */
public class ListItem2 {

    public int type;

    public ListItem2(int type) {
        this.type = type;
    }

}
