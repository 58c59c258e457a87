/*
 * Static helpers over the contact store reached through ServiceLocator. They add, activate and
 * befriend contacts by writing source fields, moving the account between named groups and clearing
 * invite flags. They also build display labels for group members, decide whether a contact may be
 * reached (with optional snackbars), and keep per-contact timestamps keyed by login hid that drive
 * the ban and visibility checks. Many methods fetch the login entry or the store on each call and
 * return false, -1 or 0 when it is missing. getContactState and isFriendOnline call
 * ThreadUtils.ensureNonUiThread, and addFriend makes a remote request inline, so these belong off
 * the main thread.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactHelper {

    /**
     * Records a pending add: the add time is stamped with the current clock, the source fields are
     * copied onto the entry, the entry is saved, and the request text is stored under its account.
     * src and scanId overwrite the entry's fields only when non-empty. rcType "NearBy" files the
     * account in the nearby invite group; any other value, null included, files it in the general
     * invite group and adds it to the recommend-and-request order with DoNotChange.
     */
    public static void addContactEntry(ContactEntry theEntry, String theRequest, int attr, String rcType, String src, String scanId) {
        long now = System.currentTimeMillis();
        ServiceLocator.getContactManager().setAddTime(theEntry.account, now);
        theEntry.addSource = attr;
        theEntry.source = rcType;
        if (!TextUtils.isEmpty(src)) {
            theEntry.sourceDetail = src;
        }
        if (!TextUtils.isEmpty(scanId)) {
            theEntry.sourceTag = scanId;
        }
        ServiceLocator.getContactManager().saveContact(theEntry);
        ServiceLocator.getContactManager().setContactRequest(theEntry.account, theRequest);
        if (TextUtils.equals(rcType, "NearBy")) {
            ServiceLocator.getContactManager().addMemberToGroup("contact.group.name.invite_contact_from_nearby", theEntry.account);
        }
        else {
            ServiceLocator.getContactManager().addMemberToGroup("contact.group.name.invite_contact", theEntry.account);
            ServiceLocator.getContactManager().addToGroupOrder("contact.group.name.recommend_and_request", theEntry.account, ContactStore.MemberOrder.DoNotChange);
        }
    }

    /**
     * Promotes a pending contact: addSource resets to 0, the source fields are copied as in
     * addContactEntry, and an empty customName is filled from fallbackName before saving.
     */
    public static void activateContact(final LoginEntry theLogin, final ContactEntry theEntry, String theRequest, String rcType, String src, String scanId) {
        theEntry.addSource = 0;
        theEntry.source = rcType;
        if (!TextUtils.isEmpty(src)) {
            theEntry.sourceDetail = src;
        }
        if (!TextUtils.isEmpty(scanId)) {
            theEntry.sourceTag = scanId;
        }
        if (TextUtils.isEmpty(theEntry.customName) && !TextUtils.isEmpty(theEntry.fallbackName)) {
            theEntry.customName = theEntry.fallbackName; // sync down default name
        }
        ServiceLocator.getContactManager().hasAddTime(theEntry.account);
        ServiceLocator.getContactManager().saveContact(theEntry);
        ServiceLocator.getContactManager().setContactRequest(theEntry.account, theRequest);
        // The account leaves active_contacts and joins main_contact; then only the invite flags
        // matching rcType are deleted, the nearby flag for "NearBy" and both the invite and
        // recommend-and-request flags otherwise.
        ServiceLocator.getContactManager().removeMembersFromGroup("contact.group.name.active_contacts", new String[]{theEntry.account});
        ServiceLocator.getContactManager().addMembersToGroup("contact.group.name.main_contact", new String[]{theEntry.account});
        if (TextUtils.equals(rcType, "NearBy")) {
            ServiceLocator.getContactManager().deleteGroupFlag("contact.group.name.invite_contact_from_nearby", theEntry.account);
        }
        else {
            ServiceLocator.getContactManager().deleteGroupFlag("contact.group.name.invite_contact", theEntry.account);
            ServiceLocator.getContactManager().deleteGroupFlag("contact.group.name.recommend_and_request", theEntry.account);
        }

        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                if (false) {
                    // sync comment name to server
                    ServiceLocator.getContactManager().getCommentNameSync().saveCommentName(theEntry.account, theEntry.customName);
                    boolean succ = false;
                    try {
                        succ = ContactApi.getContactFlag(theLogin, theEntry.account, theEntry.customName, ContactCodes.InviteInfo.buildFromContact(theEntry));
                    }
                    catch (ApiException e) {
                        e.printStackTrace();
                    }
                    if (succ) {
                        // sync succeeded, drop the pending record
                        ServiceLocator.getContactManager().getCommentNameSync().removeCommentName(theEntry.account);
                    }
                }
            }
        }).start();
    }

    /**
     * Completes a friendship. The friend's remote detail is fetched on the calling thread and
     * merged with updateFromRemote; an ApiException is printed and the local entry is kept. The
     * entry is then saved, regrouped and unflagged as in activateContact, notifyContactAdded is
     * called, and a NewFriend event is added to the friend's chat.
     */
    public static void addFriend(final LoginEntry theLogin, final ContactEntry theEntry, final String rcType, final String msgId) {
        theEntry.addSource = 0;
        theEntry.source = rcType;

        boolean needSync = false;
        try {
            ContactCodes.InviteInfo friendInfo = ContactApi.getContactDetail(theLogin, theEntry.account);
            if (friendInfo != null) {
                Logger.debug("Friend Entry: CommentName " + friendInfo.noteName + ", Type: " + friendInfo.byType);
                theEntry.updateFromRemote(friendInfo);
                Logger.debug("Contact Entry: CommentName " + theEntry.customName + ", Type: " + theEntry.source);
            }
        }
        catch (ApiException e) {
            e.printStackTrace();
        }
        // Runs after the remote merge, so a remote note name wins over the fallback; needSync
        // becomes true only when the fallback is actually used.
        if (TextUtils.isEmpty(theEntry.customName) && !TextUtils.isEmpty(theEntry.fallbackName)) {
            needSync = true;
            theEntry.customName = theEntry.fallbackName;
        }

        ServiceLocator.getContactManager().saveContact(theEntry);
        ServiceLocator.getContactManager().removeMembersFromGroup("contact.group.name.active_contacts", new String[]{theEntry.account});
        ServiceLocator.getContactManager().addMembersToGroup("contact.group.name.main_contact", new String[]{theEntry.account});
        if (TextUtils.equals(rcType, "NearBy")) {
            ServiceLocator.getContactManager().deleteGroupFlag("contact.group.name.invite_contact_from_nearby", theEntry.account);
        }
        else {
            ServiceLocator.getContactManager().deleteGroupFlag("contact.group.name.invite_contact", theEntry.account);
            ServiceLocator.getContactManager().deleteGroupFlag("contact.group.name.recommend_and_request", theEntry.account);
        }
        ServiceLocator.getContactManager().notifyContactAdded(theEntry.account);

        sendNewFriendMessage(theEntry, msgId);

        // Copied into a final local because needSync is assigned more than once and the anonymous
        // Runnable can capture only final or effectively final variables.
        final boolean doSync = needSync;
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                if (doSync) {
                    // sync comment name to server
                    ServiceLocator.getContactManager().getCommentNameSync().saveCommentName(theEntry.account, theEntry.customName);
                    boolean succ = false;
                    try {
                        succ = ContactApi.getContactFlag(theLogin, theEntry.account, theEntry.customName, ContactCodes.InviteInfo.buildFromContact(theEntry));
                    }
                    catch (ApiException e) {
                        e.printStackTrace();
                    }
                    if (succ) {
                        // sync succeeded, drop the pending record
                        ServiceLocator.getContactManager().getCommentNameSync().removeCommentName(theEntry.account);
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a type 9 message from the friend's account carrying a NewFriend group event with the
     * friend's masked name, and adds it to that account's chat. A non-empty preGenMsgId becomes
     * the uuid, letting a caller know the message id in advance; otherwise a random UUID is used.
     */
    private static void sendNewFriendMessage(ContactEntry theEntry, String preGenMsgId) {
        MessageEntry msgEntry = new MessageEntry();
        msgEntry.uuid = TextUtils.isEmpty(preGenMsgId) ? UUID.randomUUID().toString() : preGenMsgId;
        msgEntry.senderId = theEntry.account;
        msgEntry.groupEvent.eventType = "NewFriend";
        msgEntry.timestamp = System.currentTimeMillis();
        msgEntry.type = 9;
        msgEntry.groupEvent.peerHid = theEntry.account;
        msgEntry.groupEvent.peerName = theEntry.getMaskedDisplayName();
        ServiceLocator.getChatManager().addMessage(theEntry.account, msgEntry);
    }

    /**
     * Builds a comma-separated label from the group's member list. It falls back to the
     * international-number form of theHid when the group has no members, nobody is logged in, or
     * no member name resolves.
     */
    public static String getContactDisplayNames(String theHid) {
        ContactStore store = ServiceLocator.getContactManager();
        String[] members = store.getGroupMemberArray(theHid);
        if (null == members || members.length <= 0) {
            return IdUtils.hidToInternationalNumber(theHid);
        }

        LoginEntry theLogin = ServiceLocator.getAccountManager().getLoginEntry();
        if (null == theLogin) {
            return IdUtils.hidToInternationalNumber(theHid);
        }

        StringBuilder builder = new StringBuilder();
        ContactEntry entry;

        // A single member that is the login itself is named from the self contact rather than from
        // the store.
        if (members.length == 1) {
            if (theLogin.hid.equals(members[0])) {
                builder.append(ServiceLocator.getAccountManager().getSelfContact().getMaskedDisplayName());
            }
            else {
                entry = store.getContact(members[0]);
                if (null != entry) {
                    builder.append(entry.getMaskedDisplayName());
                }
            }
        }
        else if (members.length == 2) {
            // With two members, the one other than the login is listed first when the login is
            // first in the array; otherwise the array order is kept.
            if (members[0].equals(theLogin.hid)) {
                entry = store.getContact(members[1]);
                if (null != entry) {
                    builder.append(entry.getMaskedDisplayName()).append(",");
                }
                entry = store.getContact(members[0]);
                if (null != entry) {
                    builder.append(entry.getMaskedDisplayName());
                }
            }
            else {
                entry = store.getContact(members[0]);
                if (null != entry) {
                    builder.append(entry.getMaskedDisplayName()).append(",");
                }
                entry = store.getContact(members[1]);
                if (null != entry) {
                    builder.append(entry.getMaskedDisplayName());
                }
            }
        }
        else {
            // Shows at most five names. Example: members [A, me, B, C, D, E, F] start with count
            // 5; skipping me raises count to 6, so A, B, C, D and E are shown, commas follow all
            // but the entry at index count - 1, and the result is "A,B,C,D,E...".
            int count = members.length > 5 ?
                    5 : members.length;
            for (int a = 0; a < count; a++) {
                if (theLogin.hid.equals(members[a])) {
                    // Widens the window by one so that skipping the login does not cost a name,
                    // but never past the end of the array.
                    if (members.length >= count + 1) {
                        count++;
                    }
                    continue;
                }
                entry = store.getContact(members[a]);
                if (null != entry) {
                    builder.append(entry.getMaskedDisplayName());
                    if (a < count - 1) {
                        builder.append(",");
                    }
                }
            }
            // The ellipsis appears only when members beyond the possibly widened window were left
            // out.
            if (members.length > count) {
                builder.append("...");
            }
        }

        String displayString = builder.toString();
        if (!TextUtils.isEmpty(displayString)) {
            return displayString;
        }
        return IdUtils.hidToInternationalNumber(theHid);
    }

    /**
     * True when the stored contact for theUserId has the logged-in hid as its owner; false without
     * a login, a store or a stored contact.
     */
    public static boolean isCurrentUser(String theUserId) {
        LoginEntry theLogin = ServiceLocator.getAccountManager().getLoginEntry();
        if (theLogin == null) {
            return false;
        }
        return isContactOfUser(theUserId, theLogin.hid);
    }

    public static boolean isContactOfUser(String theUserId, String theContactId) {
        ContactEntry theEntry;
        ContactStore theStore = ServiceLocator.getContactManager();
        if (theStore == null || TextUtils.isEmpty(theContactId)) {
            return false;
        }
        theEntry = theStore.getContact(theUserId);
        return isContactOfEntry(theEntry, theContactId);
    }

    public static boolean isContactOfEntry(ContactEntry theEntry, String theContactId) {
        if (theEntry == null) {
            return false;
        }
        return theEntry.owner.equals(theContactId);
    }

    /**
     * Like isCurrentUser, but tests whether the login hid is among the stored contact's aliases
     * instead of being its owner.
     */
    public static boolean isCurrentUserContact(String theUserId) {
        LoginEntry theLogin = ServiceLocator.getAccountManager().getLoginEntry();
        if (theLogin == null) {
            return false;
        }
        return isContactOfUserId(theUserId, theLogin.hid);
    }

    public static boolean isContactOfUserId(String theUserId, String theContactId) {
        ContactEntry theEntry;
        ContactStore theStore = ServiceLocator.getContactManager();
        if (theStore == null || TextUtils.isEmpty(theContactId)) {
            return false;
        }
        theEntry = theStore.getContact(theUserId);
        return isEntryContainedIn(theEntry, theContactId);
    }

    public static boolean isEntryContainedIn(ContactEntry theEntry, String theContactId) {
        if (theEntry == null) {
            return false;
        }
        return theEntry.aliases.contains(theContactId);
    }

    public static boolean checkContactAllowed(View intoView, String theContactId) {
        return checkContactAllowedWithToast(intoView, theContactId, true);
    }

    /**
     * Three exclusive branches decide the result. Special accounts pass only if isInGroupsList
     * holds. Followable ids pass only if already subscribed. Every other id must be a main contact
     * that is not in the self contact's extraLabels. Each refusal shows its own snackbar on
     * intoView when theShowToast is true; a missing store returns false without a snackbar.
     */
    public static boolean checkContactAllowedWithToast(View intoView, String theContactId, boolean theShowToast) {
        ContactStore theStore = ServiceLocator.getContactManager();
        if (theStore == null) {
            return false;
        }
        if (ContactStore.isSpecialAccount(theContactId)) {
            if (!theStore.isInGroupsList(theContactId)) {
                if (theShowToast) {
                    ToastUtil.showSnackbar(intoView, R.string.b3p, -1);
                }
                return false;
            }
            else {
                return true;
            }
        }
        else {
            if (SubscriptionHelper.isFollowable(theContactId)) {
                if (!theStore.isSubscription(theContactId)) {
                    if (theShowToast) {
                        ToastUtil.showSnackbar(intoView, R.string.a_h, -1);
                    }
                    return false;
                }
                else {
                    return true;
                }
            }
            else {
                boolean isMainContact = theStore.isMainContact(theContactId);
                boolean isBlockedContact = ContactHelper.isInSecondaryList(theContactId);
                if (!isMainContact) {
                    if (theShowToast) {
                        ToastUtil.showSnackbar(intoView, R.string.b63, -1);
                    }
                    return false;
                }
                else if (isBlockedContact) {
                    if (theShowToast) {
                        ToastUtil.showSnackbar(intoView, R.string.ajd, -1);
                    }
                    return false;
                }
                else {
                    return true;
                }
            }
        }
    }

    /**
     * True only for a stored contact whose addSource is 1; addContactEntry stores its attr
     * argument there, while activateContact and addFriend reset it to 0.
     */
    public static boolean isMarkedContact(String theContactId) {
        if (TextUtils.isEmpty(theContactId)) {
            return false;
        }
        ContactEntry entry;
        ContactStore store = ServiceLocator.getContactManager();
        if (store != null) {
            entry = store.getContact(theContactId);
            if (entry != null && entry.addSource == 1) {
                return true;
            }
        }
        return false;
    }

    public static int indexOfString(String[] theStrings, String theString) {
        // return the index of fiding string
        if (theStrings == null || theStrings.length == 0) {
            return -1;
        }
        if (TextUtils.isEmpty(theString)) {
            return -1;
        }
        for (int a = 0; a < theStrings.length; a++) {
            if (TextUtils.equals(theStrings[a], theString)) {
                return a;
            }
        }
        return -1;
    }

    /**
     * Returns the same array instance when there is nothing to remove; otherwise returns a new
     * array that keeps the survivors in order and drops every occurrence of each removed value.
     */
    public static String[] removeStrings(String[] theStrings, ArrayList<String> theRemoves) {
        if (theStrings == null || theRemoves == null || theRemoves.size() == 0) {
            return theStrings;
        }
        ArrayList<String> keepStrings = new ArrayList<String>();
        for (int a = 0; a < theStrings.length; a++) {
            String aString = theStrings[a];
            if (!theRemoves.contains(aString)) {
                keepStrings.add(aString);
            }
        }
        return keepStrings.toArray(new String[keepStrings.size()]);
    }

    /**
     * Copies the elements around index into an array one shorter. Example: [a, b, c] with index 1
     * gives [a, c]. An index of -1 from indexOfString returns the input unchanged.
     */
    public static String[] removeStringAt(String[] theStrings, int index) {
        if (index < 0) return theStrings;
        String[] result = new String[theStrings.length - 1];
        for (int a = 0; a < theStrings.length; a++) {
            if (a < index) {
                result[a] = theStrings[a];
            }
            else if (a > index) {
                result[a - 1] = theStrings[a];
            }
        }
        return result;
    }

    /**
     * theCounts holds how many consecutive entries fall under each letter section. The loop
     * accumulates them until the running total exceeds the removed position, then lowers that
     * section's count in place. Example: counts [2, 3, 1] and remove 3 give totals 2, then 5 > 3,
     * so the result is [2, 2, 1]. The input array itself is modified.
     */
    public static int[] decrementCountAt(int[] theCounts, int remove) {
        if (remove < 0) return theCounts;
        int count = 0;
        for (int a = 0; a < theCounts.length; a++) {
            count += theCounts[a];
            if (count > remove) {
                theCounts[a]--;
                break;
            }
        }
        return theCounts;
    }

    /**
     * Returns a two-slot array holding the main_contact accounts and their per-letter counts, with
     * six fixed system accounts removed; without a store, both slots are empty arrays.
     */
    public static Object[] getMainContactGroups(ContactStore theStore) {
        Object[] result = new Object[2]; // String[] and int[]
        if (theStore != null) {
            String[] allContacts = theStore.getGroupAccounts("contact.group.name.main_contact");
            int[] allCounters = theStore.getGroupLetterCounts("contact.group.name.main_contact");
            // Each search runs on the already shortened array, and the same index is applied to
            // both the accounts and the counters before the next search, which keeps the two
            // aligned.
            int removeIndex = indexOfString(allContacts, ContactKeys.officialAccountId());
            allContacts = removeStringAt(allContacts, removeIndex);
            allCounters = decrementCountAt(allCounters, removeIndex);
            removeIndex = indexOfString(allContacts, ContactKeys.teamAccountId());
            allContacts = removeStringAt(allContacts, removeIndex);
            allCounters = decrementCountAt(allCounters, removeIndex);
            removeIndex = indexOfString(allContacts, ContactKeys.assistantAccountId());
            allContacts = removeStringAt(allContacts, removeIndex);
            allCounters = decrementCountAt(allCounters, removeIndex);
            removeIndex = indexOfString(allContacts, ContactKeys.newsAccountId());
            allContacts = removeStringAt(allContacts, removeIndex);
            allCounters = decrementCountAt(allCounters, removeIndex);
            removeIndex = indexOfString(allContacts, ContactKeys.serviceAccountId());
            allContacts = removeStringAt(allContacts, removeIndex);
            allCounters = decrementCountAt(allCounters, removeIndex);
            removeIndex = indexOfString(allContacts, ContactKeys.feedbackAccountId());
            allContacts = removeStringAt(allContacts, removeIndex);
            allCounters = decrementCountAt(allCounters, removeIndex);
            result[0] = allContacts;
            result[1] = allCounters;
        }
        else {
            result[0] = new String[0];
            result[1] = new int[0];
        }
        return result;
    }

    /**
     * An entry, when given, supplies its masked display name. Otherwise the id is converted to
     * international-number form and the four characters before its last two are replaced. Example:
     * an 11-character "+1234567890" gives end 5 and start 9, so the result is "+1234****90". Ids
     * of two characters or fewer come back whole after "****", and ids of three to six characters
     * come back as "****" plus their last two.
     */
    public static String maskContactName(String theId, ContactEntry theEntry) {
        if (theId == null && theEntry == null) {
            return "";
        }
        if (theEntry == null) {
            String rawId = IdUtils.hidToInternationalNumber(theId);

            int idLen = rawId.length();
            int start = 0;
            int end = 0;
            if (idLen > 2) {
                start = idLen - 2;
            }
            if (idLen > 6) {
                end = idLen - 6;
            }
            String first2 = rawId.substring(0, end);
            String last2 = rawId.substring(start);
            return first2 + "****" + last2;
        }
        else {
            return theEntry.getMaskedDisplayName();
        }
    }

    /**
     * Both hids are normalized with formatHid before comparing, so different spellings of one id
     * match; an empty login hid never matches.
     */
    public static boolean isSameLogin(LoginEntry theLogin, String theLoginId) {
        if (theLogin == null || TextUtils.isEmpty(theLogin.hid)) {
            return false;
        }
        return TextUtils.equals(IdUtils.formatHid(theLogin.hid), IdUtils.formatHid(theLoginId));
    }

    /**
     * Returns 1 for a stored main contact or subscription, 2 if the stored add time is less than
     * 24 * 60 * 60 * 1000 = 86,400,000 ms ago, 3 if addSource is 1, and 4 otherwise, checked in
     * that order. A stored add time later than now makes addTime negative and skips state 2.
     */
    public static int getContactState(ContactStore theStore, String theContactId) {
        ThreadUtils.ensureNonUiThread();
        ContactEntry result = theStore.getContact(theContactId);
        long addTime = System.currentTimeMillis() - theStore.getAddTime(theContactId);
        if (result != null && (theStore.isMainContact(result.account) || theStore.isSubscription(result.account))) { // main contacts or follow contacts
            return 1;
        }
        else if (addTime >= 0 && addTime < 24 * 60 * 60 * 1000) {
            return 2;
        }
        else if (result != null && result.addSource == 1) {
            return 3;
        }
        else {
            return 4;
        }
    }

    /**
     * Returns -1 with no login or contact. Manager add and removal events and banned-message
     * events return -1 unless the login hid is a key of theNotifMember. A manager add gives 0 and
     * a manager removal gives groupSize. An owner change gives groupSize when the login is the new
     * owner, otherwise 0 if notified and -1 if not. Banned messages and every other event type
     * give 1 or 0 from isVisibleToLogin.
     */
    public static int getGroupEventVisibility(ContactEntry theContact, String groupEventType, String theOwnerId,
                                        LinkedHashMap<String, String> theNotifMember, int groupSize) {
        LoginEntry login = ServiceLocator.getAccountManager().getLoginEntry();
        if (login == null || theContact == null) {
            return -1;
        }

        if ("GroupAddManager".equals(groupEventType)) {
            if (theNotifMember != null && containsKey(theNotifMember, login.hid)) {
                return 0;
            }
            else {
                return -1;
            }
        }
        else if ("GroupRemoveManager".equals(groupEventType)) {
            if (theNotifMember != null && containsKey(theNotifMember, login.hid)) {
                return groupSize;
            }
            else {
                return -1;
            }
        }
        else if ("GroupOwnerChange".equals(groupEventType)) {
            if (theOwnerId.equals(login.hid)) {
                return groupSize;
            }
            else {
                if (theNotifMember != null && containsKey(theNotifMember, login.hid)) {
                    return 0;
                }
                else {
                    return -1;
                }
            }
        }
        else if ("GroupMemberBannedMsg".equals(groupEventType)) {
            if (theNotifMember != null && containsKey(theNotifMember, login.hid)) {
                return isVisibleToLogin(theContact, login) ? 1 : 0;
            }
            else {
                return -1;
            }
        }
        else {
            return isVisibleToLogin(theContact, login) ? 1 : 0;
        }
    }

    /**
     * A linear scan over a copy of the key set; theKey is dereferenced, so it must be non-null
     * whenever the map has entries.
     */
    public static boolean containsKey(LinkedHashMap<String, String> theMap, String theKey) {
        if (null != theMap && theMap.size() > 0) {
            Collection<String> keys = theMap.keySet();
            String[] allKeys = keys.toArray(new String[keys.size()]);
            for (String aKey : allKeys) {
                if (theKey.equals(aKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores theDuration under each id in theElaspeds, normalized with formatHid, and creates the
     * map on first use. An element that getString cannot read is printed and skipped while the
     * rest continue. isVisibleToLogin and getRemainingTime compare the stored value with
     * getServerTime(), treating it as an end time.
     */
    public static void putTimestamps(ContactEntry theContact, JSONArray theElaspeds, Long theDuration) {
        if (theContact == null || theElaspeds == null || theElaspeds.length() == 0) {
            return;
        }
        if (theContact.timestamps == null) {
            theContact.timestamps = new HashMap<String, Long>();
        }
        String oneId = null;
        Long oneBlockDuration = null;
        for (int a = 0; a < theElaspeds.length(); a++) {
            try {
                oneId = theElaspeds.getString(a);
                oneBlockDuration = theDuration;
                theContact.timestamps.put(IdUtils.formatHid(oneId), oneBlockDuration);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False when the login is the contact's owner or one of its aliases. Otherwise true when the
     * group ban switch is 1, or when the value stored under the login hid is later than the
     * login's server time.
     */
    public static boolean isVisibleToLogin(ContactEntry theContact, LoginEntry theAccount) {
        if (theContact == null || theAccount == null) {
            return false;
        }
        if (theContact.aliases.contains(theAccount.hid) || theContact.owner.equals(theAccount.hid)) {
            return false;
        }
        else {
            if (isBlockedContact(theContact)) {
                return true;
            }
            return !TextUtils.isEmpty(theAccount.hid) && theContact.timestamps != null &&
                    theContact.timestamps.containsKey(theAccount.hid) && theContact.timestamps.get(theAccount.hid) > theAccount.getServerTime();
        }
    }

    /**
     * Only a groupBannedSwitch of exactly 1 counts; any other value does not.
     */
    public static boolean isBlockedContact(ContactEntry theContact) {
        if (theContact == null) {
            return false;
        }
        return theContact.groupBannedSwitch == 1;
    }

    // formats a duration given in seconds as days, hours and minutes
    public static String formatDuration(Context theContext, Long theDuration) {
        // Example: 90061 seconds = 86400 + 3600 + 60 + 1 gives 1 day, 1 hour and 1 minute, each
        // number followed by its singular unit string. Zero parts are omitted and leftover seconds
        // are dropped, so any value under 60 returns an empty string.
        StringBuilder builder = new StringBuilder();

        int days = (int)(theDuration / (24 * 60 * 60));
        if (days > 0) {
            builder.append(days);
            if (days == 1) {
                builder.append(theContext.getString(R.string.a9w));
            }
            else {
                builder.append(theContext.getString(R.string.a9x));
            }
        }

        // The remainder after whole days; it is reduced again below to get the minutes.
        Long rest = theDuration % (24 * 60 * 60);
        int hours = (int)(rest / (60 * 60));
        if (hours > 0) {
            builder.append(hours);
            if (hours == 1) {
                builder.append(theContext.getString(R.string.a9z));
            }
            else {
                builder.append(theContext.getString(R.string.a_0));
            }
        }

        rest = rest % (60 * 60);
        int minutes = (int)(rest / 60);
        if (minutes > 0) {
            builder.append(minutes);
            if (minutes == 1) {
                builder.append(theContext.getString(R.string.a_1));
            }
            else {
                builder.append(theContext.getString(R.string.a_2));
            }
        }

        return builder.toString();
    }

    /**
     * Follows the same rules as isVisibleToLogin, but returns a length. It gives 0 for the owner
     * or an alias, Long.MAX_VALUE while the ban switch is 1, and otherwise the stored end time
     * minus server time. Example: end 5000 and server time 3000 give 2000; a past end time gives
     * 0. Unlike isVisibleToLogin, theAccount must be non-null.
     */
    public static long getRemainingTime(ContactEntry theContact, LoginEntry theAccount) {
        if (theContact == null) {
            return 0;
        }
        if (theContact.aliases.contains(theAccount.hid) || theContact.owner.equals(theAccount.hid)) {
            return 0;
        }
        else {
            if (isBlockedContact(theContact)) {
                return Long.MAX_VALUE;
            }
            if (TextUtils.isEmpty(theAccount.hid) || theContact.timestamps == null || !theContact.timestamps.containsKey(theAccount.hid)) {
                return 0;
            }
            Long endTime = theContact.timestamps.get(theAccount.hid);
            if (endTime > theAccount.getServerTime()) {
                return endTime - theAccount.getServerTime();
            }
            return 0;
        }
    }

    /**
     * Looks up theProvedId exactly as given, while putTimestamps stores its keys through
     * formatHid; any missing input gives 0.
     */
    public static long getTimestamp(ContactEntry theContact, String theProvedId) {
        if (theContact == null || TextUtils.isEmpty(theProvedId)) {
            return 0;
        }
        if (theContact.timestamps == null || !theContact.timestamps.containsKey(theProvedId)) {
            return 0;
        }
        return theContact.timestamps.get(theProvedId);
    }

    public static String formatTimestamp(Context theContext, ContactEntry theContact, String theProvedId) {
        long end = getTimestamp(theContact, theProvedId);
        // The value is read as epoch milliseconds and formatted in the device's default time zone;
        // a missing timestamp is formatted as epoch zero.
        return theContext.getString(R.string.a9y, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(end)));
    }

    /**
     * Answered from isInGroupsList in the local store; no network call happens in this method, but
     * it still must run off the UI thread.
     */
    public static boolean isFriendOnline(String theFriendId) {
        ThreadUtils.ensureNonUiThread();
        if (TextUtils.isEmpty(theFriendId)) {
            return false;
        }

        ContactStore store = ServiceLocator.getContactManager();
        if (store != null) {
            return store.isInGroupsList(theFriendId);
        }
        return false;
    }

    /**
     * Ids are removed as given, without formatHid; ids that are not present are ignored.
     */
    public static void removeTimestamps(ContactEntry theContact, List<String> theProvedIds) {
        if (theContact == null || theProvedIds == null) {
            return;
        }
        if (theContact.timestamps == null) {
            return;
        }
        for (int a = 0; a < theProvedIds.size(); a++) {
            String oneId = theProvedIds.get(a);
            if (theContact.timestamps.containsKey(oneId)) {
                theContact.timestamps.remove(oneId);
            }
        }
    }

    /**
     * Checks the self contact's labels list; it is false when there is no self contact or no list.
     */
    public static boolean isInMainList(String theContactId) {
        if (TextUtils.isEmpty(theContactId)) {
            return false;
        }

        ContactEntry loginEntry = ServiceLocator.getAccountManager().getSelfContact();
        if (loginEntry != null && loginEntry.labels != null) {
            return loginEntry.labels.contains(theContactId);
        }
        return false;
    }

    /**
     * Checks the self contact's extraLabels; checkContactAllowedWithToast and isContactAllowed use
     * this to refuse main contacts that are listed here.
     */
    public static boolean isInSecondaryList(String theContactId) {
        if (TextUtils.isEmpty(theContactId)) {
            return false;
        }

        ContactEntry loginEntry = ServiceLocator.getAccountManager().getSelfContact();
        if (loginEntry != null && loginEntry.extraLabels != null) {
            return loginEntry.extraLabels.contains(theContactId);
        }
        return false;
    }

    /**
     * Makes the same decision as checkContactAllowedWithToast without showing any snackbar; when
     * the rules change, the two must be changed together.
     */
    public static boolean isContactAllowed(String theContactId) {
        ContactStore theStore = ServiceLocator.getContactManager();
        if (theStore == null) {
            return false;
        }
        if (ContactStore.isSpecialAccount(theContactId)) {
            if (!theStore.isInGroupsList(theContactId)) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            if (SubscriptionHelper.isFollowable(theContactId)) {
                if (!theStore.isSubscription(theContactId)) {
                    return false;
                }
                else {
                    return true;
                }
            }
            else {
                boolean isMainContact = theStore.isMainContact(theContactId);
                boolean isBlockedContact = ContactHelper.isInSecondaryList(theContactId);
                if (!isMainContact) {
                    return false;
                }
                else if (isBlockedContact) {
                    return false;
                }
                else {
                    return true;
                }
            }
        }
    }

    /**
     * connType 2 and 3 each have their own drawable; every other value gets the default one.
     */
    public static int getOnlineIcon(int connType) {
        int resId = 0;
        switch (connType) {
            case 2:
                resId = R.drawable.aew;
                break;
            case 3:
                resId = R.drawable.aes;
                break;
            default:
                resId = R.drawable.aeu;
        }
        return resId;
    }

    /**
     * The badge shown beside a certified group's name; 0 for groups that are not certified.
     */
    public static int getCertifiedIcon(int certifiedType) {
        // All positive types share one badge; zero and negative values give 0.
        return certifiedType > 0 ? R.drawable.contacts_certified : 0;
    }

    /**
     * Uses the same connType mapping as getOnlineIcon, but picks the offline drawables.
     */
    public static int getOfflineIcon(int connType) {
        int resId = 0;
        switch (connType) {
            case 2:
                resId = R.drawable.aex;
                break;
            case 3:
                resId = R.drawable.aet;
                break;
            default:
                resId = R.drawable.aev;
        }
        return resId;
    }
}
