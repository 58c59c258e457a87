/*
 * List entry of view type 1 carrying a section title.
 */
package ai.evroza.videochat;

public class HeaderListItem extends BlockedListItem{
    public String title;
    public int type6 = 0;

    public HeaderListItem() {
        super(1);
    }
}
