/*
 * Base list row model; type picks the holder, 1 for a header and 2 for a contact.
 */
package ai.evroza.videochat;

public class GroupMemberListItem {

    public int type;

    public GroupMemberListItem(int type) {
        this.type = type;
    }

}
