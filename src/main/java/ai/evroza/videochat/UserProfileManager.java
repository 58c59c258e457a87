package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.Externalizable;

/**
 * The logged-in account: its login entry (kept in the global config), its own profile and its
 * face. Profile and face edits are stored at once and marked dirty until they reach the server
 * (uploadProfileChanges / uploadFaceChanges).
 */
public class UserProfileManager {
    private static final String K_PROFILE = "account.profile-";
    private static final String K_PROFILE_DIRTY = "account.profile.dirty-";
    private static final String K_FACE_DIRTY = "account.face.dirty-";
    private static final String K_LAST_LOGIN = "account.last_login_entry";

    final CachingPreferences store;
    private final Object lock = new Object();
    private ContactEntry profile;
    private String profileHid;

    UserProfileManager(CachingPreferences store) {
        this.store = store;
    }

    // ------------------------------------------------------------------ login entry

    public LoginEntry getLoginEntry() {
        return UserDataManager.getGlobalConfig().getLoginEntry();
    }

    public LoginEntry e() {
        return getLoginEntry();
    }

    public LoginEntry getLoginInfo() {
        return getLoginEntry();
    }

    public LoginEntry getCurrentLogin() {
        return getLoginEntry();
    }

    public LoginEntry getCurrentLoginEntry() {
        return getLoginEntry();
    }

    public LoginEntry getCurrentEntry() {
        return getLoginEntry();
    }

    public LoginEntry getCurrentAccount() {
        return getLoginEntry();
    }

    public LoginEntry getGlobalConfig() {
        return getLoginEntry();
    }

    /**
     * The entry of the account that logged in last, kept over a logout.
     */
    public LoginEntry getLastLoginEntry() {
        Object stored = store.getObject(K_LAST_LOGIN, (Externalizable) null);
        return stored instanceof LoginEntry ? (LoginEntry) stored : null;
    }

    public void saveLoginEntry(LoginEntry entry) {
        setLoginEntry(entry);
    }

    public void setLoginEntry(LoginEntry entry) {
        UserDataManager.getGlobalConfig().setLoginEntry(entry);
        if (entry != null) {
            store.putObject(K_LAST_LOGIN, entry);
        }
    }

    public LoginEntry getLoginItem() {
        return getLoginEntry();
    }

    /**
     * A login that still waits for its first successful connection.
     */
    public void setLoginPending(boolean pending) {
        store.putBoolean("account.login_pending", pending);
    }

    public boolean isLoginPending() {
        return store.getBoolean("account.login_pending", false);
    }

    /**
     * Forgets the current account before another one is saved.
     */
    public void clearAccount() {
        logout();
    }

    public void clearLoginEntry() {
        UserDataManager.getGlobalConfig().setLoginEntry((LoginEntry) null);
    }

    /**
     * Forgets the logged-in account: its entry is kept as the last login, the global entry is
     * cleared and the account's data is unloaded.
     */
    public void logout() {
        LoginEntry entry = getLoginEntry();
        if (entry != null) {
            store.putObject(K_LAST_LOGIN, entry);
        }
        synchronized (lock) {
            profile = null;
            profileHid = null;
        }
        clearLoginEntry();
        UserDataManager.unloadUserData();
    }

    /**
     * Stores the email state of the account (address and verification status) in its entry.
     */
    public void updateExtraInfo(String extraInfo, int extraStatus) {
        LoginEntry entry = getLoginEntry();
        if (entry == null) {
            return;
        }
        entry.extraInfo = extraInfo == null ? "" : extraInfo;
        entry.extraStatus = extraStatus;
        // the stored form leaves out the login state (status, server time): the entry read back keeps it
        String state = entry.toStatusString();
        UserDataManager.getGlobalConfig().setLoginEntry(entry);
        LoginEntry stored = getLoginEntry();
        if (stored != null) {
            stored.restoreFromString(state);
        }
    }

    public void setEmailStatus(String email, int status) {
        updateExtraInfo(email, status);
    }

    // ------------------------------------------------------------------ own profile

    private String selfHid() {
        LoginEntry entry = getLoginEntry();
        return entry == null ? null : entry.hid;
    }

    /**
     * The own profile: from memory, else as stored, else a new entry for the account.
     */
    public ContactEntry getProfile() {
        String hid = selfHid();
        if (TextUtils.isEmpty(hid)) {
            return null;
        }
        synchronized (lock) {
            if (profile != null && hid.equals(profileHid)) {
                return profile;
            }
            Object stored = store.getObject(K_PROFILE + hid, (Externalizable) null);
            ContactEntry entry;
            if (stored instanceof ContactEntry) {
                entry = (ContactEntry) stored;
            } else {
                entry = new ContactEntry();
                entry.setAccountId(hid);
            }
            profile = entry;
            profileHid = hid;
            return entry;
        }
    }

    /**
     * The own profile if it is in memory already.
     */
    public ContactEntry getCachedProfile() {
        String hid = selfHid();
        synchronized (lock) {
            return hid != null && hid.equals(profileHid) ? profile : null;
        }
    }

    public ContactEntry getSelfContact() {
        return getProfile();
    }

    public ContactEntry getSelfEntry() {
        return getProfile();
    }

    public ContactEntry getContactEntry() {
        return getProfile();
    }

    public ContactEntry getCurrentContact() {
        return getProfile();
    }

    public ContactEntry getMyContact() {
        return getProfile();
    }

    public ContactEntry getUserInfo() {
        return getProfile();
    }

    public ContactEntry me() {
        return getProfile();
    }

    public ContactEntry loadProfile() {
        return getProfile();
    }

    private void storeProfile(ContactEntry entry, boolean dirty) {
        String hid = selfHid();
        if (entry == null || TextUtils.isEmpty(hid)) {
            return;
        }
        synchronized (lock) {
            entry.setAccountId(hid);
            entry.mtime = System.currentTimeMillis();
            profile = entry;
            profileHid = hid;
            store.putObject(K_PROFILE + hid, entry);
            if (dirty) {
                store.putBoolean(K_PROFILE_DIRTY + hid, true);
            }
        }
        ContactManager contacts = UserDataManager.getContactManager();
        if (contacts != null) {
            contacts.saveContact(entry);
        }
        BroadcastHelper.send("dalveno.actions.ACTION_PROFILE_UPDATED");
    }

    /**
     * Stores an edited profile; it is sent to the server by uploadProfileChanges.
     */
    public void updateProfile(ContactEntry entry) {
        storeProfile(entry, true);
    }

    public void saveProfile(ContactEntry entry) {
        storeProfile(entry, true);
    }

    public void updateSelfEntry(ContactEntry entry) {
        storeProfile(entry, true);
    }

    public void updateContact(ContactEntry entry) {
        storeProfile(entry, true);
    }

    public void updateMyContact(ContactEntry entry) {
        storeProfile(entry, true);
    }

    public void updateSelfContact(ContactEntry entry) {
        storeProfile(entry, true);
    }

    public boolean isProfileDirty() {
        String hid = selfHid();
        return hid != null && store.getBoolean(K_PROFILE_DIRTY + hid, false);
    }

    public boolean isProfileChanged() {
        return isProfileDirty();
    }

    /**
     * Sends the edited profile to the server; true when nothing is left to send.
     */
    public boolean uploadProfileChanges() {
        if (!isProfileDirty()) {
            return true;
        }
        LoginEntry login = getLoginEntry();
        ContactEntry entry = getProfile();
        if (login == null || entry == null) {
            return false;
        }
        try {
            if (UserApi.updateProfile(login, entry.toFullJson().toString())) {
                store.putBoolean(K_PROFILE_DIRTY + login.hid, false);
                return true;
            }
        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable("upload profile failed", e);
        }
        return false;
    }

    public boolean commitProfile() {
        return uploadProfileChanges();
    }

    /**
     * Sends whatever edits are left (profile and face).
     */
    public boolean commitPending() {
        boolean profileSent = uploadProfileChanges();
        boolean faceSent = uploadFaceChanges();
        return profileSent && faceSent;
    }

    /**
     * Reads the own profile from the server unless a local edit is still unsent (or force).
     */
    public boolean fetchProfileFromServer(boolean force) {
        if (!force && isProfileDirty()) {
            return false;
        }
        LoginEntry login = getLoginEntry();
        if (login == null || !login.isLoggedIn()) {
            return false;
        }
        try {
            ContactEntry remote = UserApi.getSelfProfile(login);
            if (remote == null) {
                return false;
            }
            storeProfile(remote, false);
            store.putBoolean(K_PROFILE_DIRTY + login.hid, false);
            if (!isFaceDirty()) {
                byte[] face = UserApi.getUserPortrait(login, login.hid);
                if (face != null && face.length > 0) {
                    ContactManager contacts = UserDataManager.getContactManager();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(face, 0, face.length);
                    if (contacts != null && bitmap != null) {
                        contacts.saveFaceBitmap(login.hid, bitmap);
                    }
                }
            }
            return true;
        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable("fetch profile failed", e);
            return false;
        }
    }

    public boolean syncSelfEntry() {
        if (isProfileDirty()) {
            return uploadProfileChanges();
        }
        return fetchProfileFromServer(false);
    }

    // ------------------------------------------------------------------ own face

    /**
     * The own face as stored (the face of the own hid in the contact faces).
     */
    public Bitmap getUserFace() {
        String hid = selfHid();
        ContactManager contacts = UserDataManager.getContactManager();
        return hid == null || contacts == null ? null : contacts.getFace(hid);
    }

    public Bitmap getFaceBitmap() {
        return getUserFace();
    }

    public Bitmap getSelfFace() {
        return getUserFace();
    }

    public Bitmap loadAvatar() {
        return getUserFace();
    }

    public Bitmap getAvatarBitmap() {
        return getUserFace();
    }

    public Bitmap getUserFaceThumb() {
        String hid = selfHid();
        ContactManager contacts = UserDataManager.getContactManager();
        return hid == null || contacts == null ? null : contacts.getRadiusThumb(hid);
    }

    public Bitmap getCachedFace() {
        String hid = selfHid();
        ContactManager contacts = UserDataManager.getContactManager();
        return hid == null || contacts == null ? null : contacts.getCachedFace(hid);
    }

    public Bitmap getCachedAvatar() {
        return getCachedFace();
    }

    public Bitmap getCachedFaceThumb() {
        String hid = selfHid();
        ContactManager contacts = UserDataManager.getContactManager();
        return hid == null || contacts == null ? null : contacts.getCachedRadiusThumb(hid);
    }

    /**
     * The face shown while the account has none: the default avatar.
     */
    public Bitmap getFallbackFaceBitmap() {
        return BitmapFactory.decodeResource(UserDataManager.context().getResources(), R.drawable.av2);
    }

    public Bitmap getDefaultAvatarBitmap() {
        return getFallbackFaceBitmap();
    }

    /**
     * Stores a new own face; it is sent to the server by uploadFaceChanges.
     */
    public void updateFace(Bitmap face) {
        String hid = selfHid();
        ContactManager contacts = UserDataManager.getContactManager();
        if (face == null || hid == null || contacts == null) {
            return;
        }
        if (!contacts.hasContactEntry(hid)) {
            contacts.saveContact(getProfile(), false);
        }
        contacts.saveFaceBitmap(hid, face);
        store.putBoolean(K_FACE_DIRTY + hid, true);
        BroadcastHelper.send("dalveno.actions.ACTION_PROFILE_UPDATED");
    }

    public void saveFace(Bitmap face) {
        updateFace(face);
    }

    public void setFaceBitmap(Bitmap face) {
        updateFace(face);
    }

    public void updateAvatar(Bitmap face) {
        updateFace(face);
    }

    public boolean isFaceDirty() {
        String hid = selfHid();
        return hid != null && store.getBoolean(K_FACE_DIRTY + hid, false);
    }

    public boolean isFaceChanged() {
        return isFaceDirty();
    }

    /**
     * Sends the new own face to the server; true when nothing is left to send.
     */
    public boolean uploadFaceChanges() {
        if (!isFaceDirty()) {
            return true;
        }
        LoginEntry login = getLoginEntry();
        Bitmap face = getUserFace();
        if (login == null || face == null) {
            return false;
        }
        try {
            if (UserApi.uploadPortrait(login, face)) {
                store.putBoolean(K_FACE_DIRTY + login.hid, false);
                return true;
            }
        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable("upload face failed", e);
        }
        return false;
    }

    public boolean commitFace() {
        return uploadFaceChanges();
    }
}
