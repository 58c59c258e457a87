/*
 * Declares what a contact provider exposes: name arrays, counts, per-index enabled flags, display
 * names, and contact entries looked up by file name or hid.
 */
package ai.evroza.videochat;

import com.dalveno.data.entry.SimpleContactEntry;

public interface ContactSource {

    String[] getAllNames();
    String[] getNamesAt(int i);
    int getSize();
    boolean isEnabled(int index);
    SimpleContactEntry getContact(String fileName);
    int getCount();

    public String getDisplayName(String name);

    SimpleContactEntry getSimpleContact(String hid);

    String[] getAllContacts();
}
