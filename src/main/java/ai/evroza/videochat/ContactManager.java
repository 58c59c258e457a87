package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The logged-in account's contacts, groups and faces: ContactStore, with the members its callers
 * use under other names.
 */
public class ContactManager extends ContactStore {

    ContactManager(Context context, CachingPreferences prefs, ContactStoreProvider provider) {
        super(context, prefs, provider);
    }

    public static boolean isGroupAccount(String account) {
        return AccountUtils.isGroupAccount(account);
    }

    public static boolean isValidHid(String hid) {
        return !TextUtils.isEmpty(hid) && PhoneNumberHelper.parseHid(hid) >= 0;
    }

    // ------------------------------------------------------------------ listeners

    public void addListener(ResultCallback callback, int flags) {
        registerListener(callback, flags);
    }

    public void removeListener(ResultCallback callback) {
        unregisterListener(callback);
    }

    // ------------------------------------------------------------------ contacts

    public boolean hasContact(String account) {
        return hasContactEntry(account);
    }

    public boolean containsContact(String account) {
        return hasContactEntry(account);
    }

    public boolean isFriend(String account) {
        return isMainContact(account);
    }

    public boolean isSubscribed(String account) {
        return isSubscription(account);
    }

    public ContactEntry getContactEntry(String account) {
        return getContactDirect(account);
    }

    public ContactEntry queryContactEntry(String account) {
        return getContact(account);
    }

    /**
     * Fetches the profile from the server; true when a profile is stored afterwards.
     */
    public boolean loadContactEntry(String account) {
        refreshContactProfileFull(account, true, true);
        return hasContactEntry(account);
    }

    /**
     * Makes sure an entry exists for the account, fetching its profile when it is new.
     */
    public void ensureContact(String account) {
        if (TextUtils.isEmpty(account) || hasContactEntry(account)) {
            return;
        }
        ContactEntry entry = new ContactEntry();
        entry.setAccountId(account);
        saveContact(entry, false);
        refreshContactProfileFull(account, true, true);
    }

    /**
     * Refreshes the profiles of the accounts; true when all of them are stored afterwards.
     */
    public boolean reloadContacts(String[] accounts, boolean force, boolean notify) {
        if (accounts == null || accounts.length == 0) {
            return false;
        }
        refreshContactProfilesFull(accounts, force, notify);
        for (String account : accounts) {
            if (!hasContactEntry(account)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the entry; listeners are told unless silent.
     */
    public boolean saveContactAndNotify(ContactEntry entry, boolean silent) {
        return saveContact(entry, !silent);
    }

    public boolean addMemberToGroup(String groupName, String account, MemberOrder order) {
        return insertGroupMember(groupName, account, order);
    }

    public long addMemberToGroup(String groupName, String account) {
        return addMembersToGroup(groupName, account);
    }

    public boolean addToGroupOrder(String groupName, String account, MemberOrder order) {
        return insertGroupMember(groupName, account, order);
    }

    /**
     * Tells the listeners that the account's contact was added (saved again with notice).
     */
    public void notifyContactAdded(String account) {
        ContactEntry entry = getContact(account);
        if (entry != null) {
            saveContact(entry, true);
        }
    }

    /**
     * The name to show for the account: the contact's name, else its number.
     */
    public String getDisplayName(String account) {
        ContactEntry entry = getContact(account);
        if (entry != null) {
            String name = entry.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return TextUtils.isEmpty(account) ? "" : PhoneNumberHelper.hidToInternationalNumber(account);
    }

    public int getFriendsCount() {
        return countMainContacts();
    }

    public int getFriendCount() {
        return countMainContacts();
    }

    public int getGroupCount(String groupName) {
        return countGroupMembers(groupName);
    }

    public String[] getMemberHids(String groupName) {
        return getGroupMemberArray(groupName);
    }

    public String[] getRecommends() {
        return getGroupMemberArray("contact.group.name.recommend");
    }

    /**
     * The initial (first letter of the shown name, or "#") of each member of the group, in the
     * group's order.
     */
    public String[] getGroupInitials(String groupName) {
        String[] members = getGroupAccounts(groupName);
        if (members == null) {
            return new String[0];
        }
        String[] initials = new String[members.length];
        for (int i = 0; i < members.length; i++) {
            String name = getDisplayName(members[i]);
            char first = TextUtils.isEmpty(name) ? '#' : Character.toUpperCase(name.charAt(0));
            initials[i] = Character.isLetter(first) ? String.valueOf(first).toUpperCase(Locale.ROOT) : "#";
        }
        return initials;
    }

    public List<Character> toCharacterList(String[] initials) {
        if (initials == null) {
            return null;
        }
        List<Character> result = new ArrayList<Character>(initials.length);
        for (String initial : initials) {
            result.add(TextUtils.isEmpty(initial) ? '#' : initial.charAt(0));
        }
        return result;
    }

    /**
     * Notifications of the conversation are on (not muted).
     */
    public boolean isRemindOn(String account) {
        ContactEntry entry = getContact(account);
        return entry != null && !entry.pinned;
    }

    /**
     * Mentions in a group the account belongs to are reminded of even when the group is muted.
     */
    public boolean isMentionRemindOn(String account) {
        return isGroupAccount(account) && isInGroupsList(account);
    }

    public boolean containsGroup(String groupId) {
        return isInGroupsList(groupId);
    }

    public int getContactCount() {
        return countMainContacts();
    }

    public boolean updateContact(ContactEntry entry, boolean notify) {
        return saveContact(entry, notify);
    }

    /**
     * The queue of remark names waiting to be sent to the server.
     */
    public TaskQueueStore getCommentNameSync() {
        return getPendingStore();
    }

    // ------------------------------------------------------------------ faces

    public Bitmap getAvatar(String account) {
        return getFace(account);
    }

    public Bitmap getLargeAvatar(String account) {
        return getFace(account);
    }

    public Bitmap loadAvatar(String account) {
        return getFace(account);
    }

    public Bitmap getCachedAvatar(String account) {
        return getCachedFace(account);
    }

    public Bitmap getAvatarThumbnail(String account) {
        return getRadiusThumb(account);
    }

    public Bitmap loadThumbnail(String account) {
        return getRadiusThumb(account);
    }

    public Bitmap getCachedThumbnail(String account) {
        return getCachedRadiusThumb(account);
    }

    public boolean saveAvatar(String account, Bitmap face) {
        return saveFaceBitmap(account, face);
    }

    public boolean savePortrait(String account, Bitmap face) {
        return saveFaceBitmap(account, face);
    }

    // ------------------------------------------------------------------ refreshing

    public void reload() {
        loadContacts();
    }

    public boolean refreshAll() {
        return refreshAllContacts();
    }

    public boolean refreshPartial() {
        return refreshContactsSync();
    }

    public boolean syncWithServer(LoginEntry loginEntry) {
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }
        return refreshContactsSync();
    }
}
