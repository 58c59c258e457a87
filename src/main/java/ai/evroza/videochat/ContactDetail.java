package ai.evroza.videochat;

import com.dalveno.library.entry.ContactEntry;

/**
 * Builds the "how we know each other" JSON sent with friend requests and acceptances
 * ({"type", "info", "desc"}), under the names its callers use (see ContactCodes.InviteInfo).
 */
public class ContactDetail {
    public static final ContactDetail instance = new ContactDetail();

    public static String buildByJson(String addType, String addInfo, String addDesc) {
        return ContactCodes.InviteInfo.buildByJson(addType, addInfo, addDesc);
    }

    public static String buildFromContact(ContactEntry contact) {
        return ContactCodes.InviteInfo.buildFromContact(contact);
    }

    public static class Builder extends ContactDetail {
    }

    public static class Relation extends ContactDetail {
    }
}
