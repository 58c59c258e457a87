package ai.evroza.videochat;

/**
 * Relation checks on an account against the contact list.
 */
public final class ContactState {
    private ContactState() {
    }

    /** True when the account is one of the user's contacts. */
    public static boolean isKnownContact(String account) {
        ContactStore contacts = UserDataManager.getContactManager();
        return contacts != null && account != null && contacts.isMainContact(account);
    }
}
