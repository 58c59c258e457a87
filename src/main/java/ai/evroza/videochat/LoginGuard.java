package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

/**
 * Lets a message action run only while a user is logged in.
 */
public final class LoginGuard {
    private LoginGuard() {
    }

    public static boolean check() {
        if (UserDataManager.getAccountManager() == null) {
            return false;
        }
        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        return login != null && login.hid != null && login.hid.length() > 0;
    }

    /** The same check, for actions that need the login's credential. */
    public static boolean checkCredential() {
        return check();
    }
}
