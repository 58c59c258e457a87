/*
 * A list entry tagged with an int type code that identifies its kind.
 */
package ai.evroza.videochat;

public class ListItem {
    public int type = 1;

    public ListItem(int type) {
        this.type = type;
    }
}
