package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.util.List;
import java.util.Map;

/**
 * The friend-request codes of ContactCodes and the contact calls of ContactApi under the name
 * some callers use.
 */
public class ContactRequests extends ContactCodes {

    public static class ContactDetail extends ai.evroza.videochat.ContactDetail {
    }

    public static boolean sendNameCard(String toAccountId, String name, String phoneNumber) {
        return BusinessMessages.sendNameCard(toAccountId, name, phoneNumber);
    }

    public static int queryExistingContacts(LoginEntry entry, String[] uids) throws ApiException {
        return ContactApi.queryExistingContacts(entry, uids);
    }

    public static int updateContacts(LoginEntry entry, int version, String[] adds, String[] removes) throws ApiException {
        return ContactApi.updateContacts(entry, version, adds, removes);
    }

    /**
     * Sends a friend request with its greeting.
     */
    public static int acceptFriendRequest(LoginEntry entry, String user, String detail, String message) throws ApiException {
        return ContactApi.sendFriendRequest(entry, user, detail, message);
    }

    /**
     * Answers the friend request of user.
     */
    public static int queryFriendRequest(LoginEntry entry, String user, String detail) throws ApiException {
        return ContactApi.acceptFriendRequest(entry, user, detail);
    }

    public static boolean deleteContact(LoginEntry entry, String user) throws ApiException {
        return ContactApi.deleteContact(entry, user);
    }

    public static int getContactList(LoginEntry entry, List<String> result) throws ApiException {
        return ContactApi.getContactList(entry, result);
    }

    public static boolean updateBlacklist(LoginEntry entry, int action, boolean updatePairs, String... uids) throws ApiException {
        return ContactApi.updateBlacklist(entry, action, updatePairs, uids);
    }

    public static Map<String, Boolean> setNoteNames(LoginEntry entry, Map<String, String> names) throws ApiException {
        return ContactApi.setNoteNames(entry, names);
    }

    public static boolean getContactFlag(LoginEntry entry, String uid, String with, String by) throws ApiException {
        return ContactApi.getContactFlag(entry, uid, with, by);
    }

    public static Map<String, InviteInfo> getContactDetails(LoginEntry entry, String... uids) throws ApiException {
        return ContactApi.getContactDetails(entry, uids);
    }

    public static boolean deleteAllContacts(LoginEntry entry) throws ApiException {
        return ContactApi.deleteAllContacts(entry);
    }
}
