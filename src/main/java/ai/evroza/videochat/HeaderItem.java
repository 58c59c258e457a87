/*
 * Section header row of type 1 that carries the title its holder shows.
 */
package ai.evroza.videochat;

public class HeaderItem extends GroupMemberListItem {

    public String title;
    public int index = 0;

    public HeaderItem() {
        super(1);
    }

}
