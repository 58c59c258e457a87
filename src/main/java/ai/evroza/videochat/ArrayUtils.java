package ai.evroza.videochat;

import com.dalveno.library.entry.ContactEntry;

/**
 * ContactHelper under the name some callers use.
 */
public class ArrayUtils extends ContactHelper {

    public static String getDisplayName(String hid, ContactEntry entry) {
        return maskContactName(hid, entry);
    }

    public static boolean isOfficialGroup(String groupId) {
        return IdUtils.isNumber803(groupId);
    }

    /** Verified groups are hosted by a system account. */
    public static boolean isVerifiedGroup(String groupId) {
        return IdUtils.isNumber809(groupId);
    }
}
