package ai.evroza.videochat;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

/** The profile calls of UserApi under the name the contact store uses. */
public class UserProfileApi extends UserApi {

    public static ContactEntry fetchContact(LoginEntry loginEntry, String hid) throws DeprecatedChatException {
        return getUserProfile(loginEntry, hid);
    }

    public static byte[] fetchAvatar(LoginEntry loginEntry, String hid) throws DeprecatedChatException {
        return getUserPortrait(loginEntry, hid);
    }
}
