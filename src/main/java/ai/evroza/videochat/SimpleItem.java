/*
 * A list entry of type 1 that carries no other data.
 */
package ai.evroza.videochat;

public class SimpleItem extends ListItem {
    public SimpleItem() {
        super(1);
    }
}
