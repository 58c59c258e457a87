/*
 * List row of type 2 that carries the id of the contact it shows.
 */
package ai.evroza.videochat;

public class ContactItem extends GroupMemberListItem {

    public String contactId;
    public int sizeHint = 1;

    public ContactItem() {
        super(2);
    }

}
