/*
 * List entry of view type 2 carrying a contact key.
 */
package ai.evroza.videochat;

public class ContactListItem extends BlockedListItem{
    public String key;
    public int type5 = 1;

    public ContactListItem() {
        super(2);
    }
}
