/*
 * Mutable holder for one contact card row; its card type is fixed at construction, while span size
 * starts at one and selected index at zero.
 */
package ai.evroza.videochat;

import com.dalveno.data.entry.ContactCardEntry;

public class ContactCardItem
{
    public final int cardType;
    public int selectedIndex = 0;
    public int iconRes;
    public String title;
    public int spanSize = 1;
    public String subtitle;
    public ContactCardEntry contactCard;
    public int count;
    public int position;

    public ContactCardItem(int cardType)
    {
        this.cardType = cardType;
    }
}
