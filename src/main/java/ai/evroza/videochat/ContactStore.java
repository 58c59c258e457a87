/*
 * Keeps the local contact book in CachingPreferences and updates it from push packets and server
 * syncs. Contacts are stored per account with dense slot numbers. Numeric-id groups hold sorted,
 * letter-bucketed member lists, while name-keyed order lists hold members in arrival order with
 * per-member unread flags. Push handlers and sync passes queue accounts in a TaskQueueStore; drain
 * methods such as syncContactGroups, refreshRecommendations and processPendingContacts refresh
 * profiles from the server before filing accounts into groups. loadContactData must run first: it
 * fills the group maps and only then registers the three push handlers, which release removes
 * again. Observers learn of changes through bitmask events from notifyListeners, and portraits
 * arrive through a lazily started background download queue.
 */
package ai.evroza.videochat;

import android.util.LruCache;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.data.entry.RateEntry;
import com.dalveno.data.entry.SimpleContactEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupPopUpIconConfigEntry;
import com.dalveno.library.entry.GroupPopUpIconConfigsEntry;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.OnlineStateEntry;

import java.io.Externalizable;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ContactStore {

    /**
     * Shared by every ContactIndexEntry comparison. It is built once for the default locale, so
     * the sort order of names inside groups follows the device locale at class load.
     */
    static final Collator collator = Collator.getInstance();

    /**
     * Tells insertGroupMember what to do with an account already in an order list: DoNotChange
     * keeps it where it is, while MoveToFirst moves it to the end of the stored list. Readers such
     * as handleInviteRequest treat the end as the newest position.
     */
    public enum MemberOrder {
        MoveToFirst,
        DoNotChange
    }

    /**
     * Portrait store. The full face, square thumb and round thumb are kept under per-account keys,
     * and the code drops all of them together whenever a portrait changes so that none goes stale.
     */
    final ContactStoreProvider faceCache;
    /**
     * Serializes whole refresh passes started through refreshContactsSync, so two callers cannot
     * run doRefreshContacts at the same time.
     */
    final Object syncLock = new Object();
    final Context context;
    /**
     * Runs group-member and recommendation refreshes off the calling thread once syncContactGroups
     * or addRecommendedContacts has queued the work.
     */
    final TaskExecutor taskExecutor = new TaskExecutor(new CircularDeque<Runnable>(), 0, 3);
    /**
     * In-memory copy of the contact.allGroups preference: group ids written as six-digit hex
     * strings and joined by pipes. createGroup and deleteGroupById keep it and the preference in
     * step.
     */
    final StringBuilder allGroupsBuilder = new StringBuilder();
    /**
     * Every known numeric group id. getGroupIdsOf scans this set, so a group missing from it is
     * not reported for any account.
     */
    final HashSet<Long> groupIds = new HashSet<Long>();
    /**
     * Maps a group name such as contact.group.name.main_contact to its id. getGroupId returns -1
     * for names not in the map, and most group methods treat that as an unknown group.
     */
    final HashMap<String, Long> groupIdByName = new HashMap<String, Long>();
    /**
     * The five LRU caches below each hold up to ten groups and are refilled together by
     * loadGroupMembers when the builder cache misses. They are the persisted pipe-joined index
     * lines, the member set, the sorted entry list, the account-to-entry map and the letter
     * counts.
     */
    final LruCache<Long, StringBuilder> groupMemberBuilders = new LruCache<Long, StringBuilder>(10);
    final LruCache<Long, LinkedHashSet<String>> groupMemberSets = new LruCache<Long, LinkedHashSet<String>>(10);
    final LruCache<Long, LinkedList<ContactIndexEntry>> groupMemberEntries = new LruCache<Long, LinkedList<ContactIndexEntry>>(10);
    final LruCache<Long, HashMap<String, ContactIndexEntry>> groupMemberIndex = new LruCache<Long, HashMap<String, ContactIndexEntry>>(10);
    /**
     * Bucket 0 counts members whose sort key does not start with A to Z; buckets 1 to 26 count A
     * to Z.
     */
    final LruCache<Long, int[]> groupLetterCounts = new LruCache<Long, int[]>(10);
    /**
     * Name-keyed order lists, loaded lazily by loadGroupOrder from contact.group.order_list_prefix
     * plus the name. The builder is the persisted pipe string, and the set gives fast membership
     * in the same order. Both maps are guarded by locking orderBuilders.
     */
    final HashMap<String, StringBuilder> orderBuilders = new HashMap<String, StringBuilder>();
    final HashMap<String, LinkedHashSet<String>> orderSets = new HashMap<String, LinkedHashSet<String>>();
    final CachingPreferences preferences;
    final CountryCodeResolver pinyinHelper;
    /**
     * Persisted new-friends list: pipe-joined index lines stored under contact.friends.new.list.
     * newFriendEntries maps each account to its parsed entry, so a removal can find both line
     * forms of that account.
     */
    final StringBuilder newFriendsBuilder = new StringBuilder();
    final HashMap<String, ContactIndexEntry> newFriendEntries = new HashMap<String, ContactIndexEntry>();
    /**
     * Next numeric group id to hand out. It is loaded from contact.group.nextId and written back
     * by allocateGroupId on every allocation.
     */
    long nextGroupId = 0L;

    /**
     * Holds queued accounts (new friends, recommendations, requests, active users, new groups and
     * note names) until a sync pass finds a stored profile for them and files them.
     */
    final TaskQueueStore pendingStore;
    /**
     * Time of the last online-state sync. Both refresh passes wait at least three minutes between
     * syncs, and they sync only in debug builds.
     */
    private long lastRefreshTime = 0L;
    final HashMap<String, OnlineStateEntry> onlineStates = new HashMap<String, OnlineStateEntry>();

    private boolean refreshing = true;

    /**
     * Own account id. handleHyperText fills it from the login entry on first use, and
     * doRefreshContacts refreshes it.
     */
    private String selfHid;

    /**
     * Claims only packets whose type is Event. Returning -1 tells the dispatcher the packet was
     * not handled here.
     */
    private PushDispatcher.PacketHandler eventListener = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] data) {
            if (!"Event".equals(packet.type)) {
                return -1;
            }
            final PayloadEvent payloadEvent = (PayloadEvent) packet;
            return dispatchEvent(payloadEvent, data);
        }
    };

    /**
     * Same pattern as the event handler, for Notification packets.
     */
    private PushDispatcher.PacketHandler notificationListener = new PushDispatcher.PacketHandler() {

        @Override
        public int handlePacket(PushPacket packet, byte[] data) {
            if (!"Notification".equals(packet.type)) {
                return -1;
            }
            final PayloadNotification payloadNotification = (PayloadNotification) packet;
            return handleNotification(payloadNotification, data);
        }
    };

    /**
     * Only HyperText packets with action 6 are handled; packets with any other action are declined
     * with -1.
     */
    private PushDispatcher.PacketHandler hyperTextListener = new PushDispatcher.PacketHandler() {

        @Override
        public int handlePacket(PushPacket packet, byte[] data) {
            if (!"HyperText".equals(packet.type)) {
                return -1;
            }
            final PayloadHyperText payloadHyperText = (PayloadHyperText) packet;
            if (payloadHyperText.action != null && payloadHyperText.action.intValue() == 6) {
                return handleHyperText(payloadHyperText, data);
            }
            return -1;
        }
    };

    /**
     * Each registered callback with the bitmask of events it wants. registerListener ORs new bits
     * into an existing mask rather than replacing it.
     */
    final HashMap<ResultCallback, Integer> listenerFlags = new HashMap<ResultCallback, Integer>();

    /**
     * Keeps the application context, so the store does not hold on to the caller's context. The
     * pending queue is built on the same preferences as the contacts.
     */
    ContactStore(Context context, CachingPreferences prefs, ContactStoreProvider provider) {
        this.context = context.getApplicationContext();
        this.pinyinHelper = CountryCodeResolver.getInstance(this.context);
        this.preferences = prefs;
        this.faceCache = provider;
        this.pendingStore = new TaskQueueStore(prefs);
    }

    /**
     * Routes group events by name. Recognized names return 1, including CallLimitExceeded, which
     * needs no local work. Any other name returns -1.
     */
    private int dispatchEvent(final PayloadEvent payloadEvent, byte[] data) {
        if ("GroupKick".equals(payloadEvent.eventName)) {
            onGroupKick(payloadEvent);
        } else if ("GroupAdd".equals(payloadEvent.eventName)) {
            onGroupAdd(payloadEvent);
        } else if ("GroupDismiss".equals(payloadEvent.eventName)) {
            onGroupDismiss(payloadEvent);
        } else if ("GroupLeave".equals(payloadEvent.eventName)) {
            onGroupLeave(payloadEvent);
        } else if ("GroupOwnerChange".equals(payloadEvent.eventName)) {
            onGroupOwnerChanged(payloadEvent);
        } else if ("GroupLimitChange".equals(payloadEvent.eventName)) {
            onGroupLimitChanged(payloadEvent);
        } else if ("GroupNameChange".equals(payloadEvent.eventName)) {
            onGroupNameChanged(payloadEvent);
        } else if ("CallLimitExceeded".equals(payloadEvent.eventName)) {
            // accepted without local handling
        } else if ("GroupAddManager".equals(payloadEvent.eventName)) {
            updateGroupManagers(payloadEvent, true);
        } else if ("GroupRemoveManager".equals(payloadEvent.eventName)) {
            updateGroupManagers(payloadEvent, false);
        } else if ("GroupCertifiedDetail".equals(payloadEvent.eventName)) {
            onGroupCertifiedDetail(payloadEvent);
        } else {
            return -1;
        }
        return 1;
    }

    /**
     * Group events carry the group as an international number. It is converted to a hid, and the
     * event is ignored unless that hid is in the local groups list.
     */
    private void onGroupNameChanged(PayloadEvent payloadEvent) {
        final String groupHid = PhoneNumberHelper.internationalNumberToHid(payloadEvent.from);
        if (!isInGroupsList(groupHid)) {
            return;
        }
        ContactEntry entry = getContact(groupHid);
        if (entry != null) {
            entry.name = payloadEvent.groupName;
            saveContact(entry);
            // Re-adding the group to the groups list re-sorts its index line under the new name.
            // The full-text index is updated separately below.
            addMembersToGroup("contact.group.name.groups", new String[]{groupHid});
        }
        FtsEventManager.sendUpdateGroupName(groupHid, payloadEvent.groupName);
    }

    /**
     * Applies new limits to a joined group's stored entry and broadcasts the change.
     */
    private void onGroupLimitChanged(PayloadEvent payloadEvent) {
        final String groupHid = PhoneNumberHelper.internationalNumberToHid(payloadEvent.from);
        if (!isInGroupsList(groupHid)) {
            return;
        }
        ContactEntry entry = getContact(groupHid);
        if (entry != null) {
            // Only positive limits count as a change. An event with both limits at zero or below
            // leaves the entry, the broadcast and the log untouched. Example: memberLimit 500 with
            // voiceCallLimit 0 updates only the member limit, and the intent carries only
            // memberLimit.
            boolean limitChange = false;
            Intent intent = new Intent("evbenex.action.GROUP.LIMIT_INFO_CHANGE");
            if (payloadEvent.memberLimit > 0) {
                limitChange = true;
                entry.memberLimit = payloadEvent.memberLimit;
                intent.putExtra("memberLimit", payloadEvent.memberLimit);
            }
            if (payloadEvent.voiceCallLimit > 0) {
                limitChange = true;
                entry.voiceCallLimit = payloadEvent.voiceCallLimit;
                intent.putExtra("voiceCallLimit", payloadEvent.voiceCallLimit);
            }
            if (limitChange) {
                intent.putExtra("GroupId", groupHid);
                saveContact(entry);
                Broadcasts.sendBroadcast(intent);
                FileLogger.info("MemberLimit:" + payloadEvent.memberLimit + "||VoiceCallLimit:" + payloadEvent.voiceCallLimit);
            }
        }
    }

    /**
     * Records a new owner for a joined group. Events without users are ignored.
     */
    private void onGroupOwnerChanged(PayloadEvent payloadEvent) {
        if (payloadEvent.users == null || payloadEvent.users.isEmpty()) {
            return;
        }
        final String groupHid = PhoneNumberHelper.internationalNumberToHid(payloadEvent.from);
        if (!isInGroupsList(groupHid)) {
            return;
        }
        ContactEntry entry = getContact(groupHid);
        if (entry != null) {
            // The first user listed is the new owner; an empty value stores an empty owner.
            String owner = payloadEvent.users.get(0);
            if (!TextUtils.isEmpty(owner)) {
                entry.owner = owner;
            } else {
                entry.owner = "";
            }
            // The owner is taken out of the aliases list that the manager add and remove events
            // edit, so one account is not kept as both owner and manager.
            if (entry.aliases.contains(owner)) {
                entry.aliases.remove(owner);
            }
            saveContact(entry);
            Intent intent = new Intent("y.event.GROUP_OWNER_CHANGED");
            intent.putExtra("group_hid", entry.account);
            Broadcasts.sendBroadcast(intent);
        }
    }

    /**
     * Removes leaving users from the group's member order list. Groups that isNumber803 accepts
     * are skipped.
     */
    private void onGroupLeave(PayloadEvent payloadEvent) {
        if (payloadEvent.users == null || payloadEvent.users.isEmpty()) {
            return;
        }
        final String groupHid = PhoneNumberHelper.internationalNumberToHid(payloadEvent.from);
        if (!isInGroupsList(groupHid)) {
            FileLogger.info("user does not joined group: " + groupHid + ", " + payloadEvent.from);
            return;
        }
        if (PhoneNumberHelper.isNumber803(groupHid)) {
            return;
        }
        // Removals go to the order list keyed by the group hid, which refreshGroupMembers fills
        // from the server. Each removal also drops the member's flag and notifies listeners.
        for (String each : payloadEvent.users) {
            removeGroupMember(groupHid, each);
        }
        FtsEventManager.sendResetOneGroupMember(groupHid);
    }

    /**
     * Same as a leave, but without the isNumber803 check, so kicks apply to every joined group.
     */
    private void onGroupKick(PayloadEvent payloadEvent) {
        if (payloadEvent.users == null || payloadEvent.users.isEmpty()) {
            return;
        }
        final String groupHid = PhoneNumberHelper.internationalNumberToHid(payloadEvent.from);
        if (!isInGroupsList(groupHid)) {
            return;
        }
        for (String each : payloadEvent.users) {
            removeGroupMember(groupHid, each);
        }
        FtsEventManager.sendResetOneGroupMember(groupHid);
    }

    /**
     * Adds joining users to the group's member order list.
     */
    private void onGroupAdd(PayloadEvent payloadEvent) {
        if (payloadEvent.users == null || payloadEvent.users.isEmpty()) {
            return;
        }
        final String groupHid = PhoneNumberHelper.internationalNumberToHid(payloadEvent.from);
        if (!isInGroupsList(groupHid)) {
            return;
        }
        if (PhoneNumberHelper.isNumber803(groupHid)) {
            return;
        }
        // DoNotChange appends only members not yet listed, so repeated add events do not reorder
        // the list. saveGroupList then hands the group to the pending store's group list.
        for (String each : payloadEvent.users) {
            insertGroupMember(groupHid, each, MemberOrder.DoNotChange);
        }
        pendingStore.saveGroupList(groupHid);
        FtsEventManager.sendResetOneGroupMember(groupHid);
    }

    /**
     * Edits the group's aliases list from manager add and remove events.
     */
    private void updateGroupManagers(PayloadEvent payloadEvent, boolean isAddOperation) {
        if (payloadEvent.users == null || payloadEvent.users.isEmpty()) {
            return;
        }
        final String groupHid = PhoneNumberHelper.internationalNumberToHid(payloadEvent.from);
        if (!isInGroupsList(groupHid)) {
            return;
        }
        ContactEntry entry = getContact(groupHid);
        if (entry != null) {
            // Adds skip managers already listed and removes skip those not listed, so duplicate or
            // stale events leave the list as it is. The entry is still saved with a notify even
            // when nothing changed.
            for (String manager : payloadEvent.users) {
                if (isAddOperation) {
                    if (!entry.aliases.contains(manager)) {
                        entry.aliases.add(manager);
                    }
                } else {
                    if (entry.aliases.contains(manager)) {
                        entry.aliases.remove(manager);
                    }
                }
            }
            saveContact(entry, true);
            Intent intent = new Intent("y.event.GROUP_MANAGER_CHANGED");
            intent.putExtra("group_hid", entry.account);
            Broadcasts.sendBroadcast(intent);
        }

    }

    /**
     * Copies the certification fields and re-indexes the group in the groups list, as a rename
     * does.
     */
    private void onGroupCertifiedDetail(PayloadEvent payloadEvent) {
        String groupNumber = PhoneNumberHelper.internationalNumberToHid(payloadEvent.from);
        if (!isInGroupsList(groupNumber)) {
            return;
        }
        final ContactEntry entry = getContact(groupNumber);
        if (entry != null) {
            entry.certified = payloadEvent.certified;
            entry.certifiedReason = payloadEvent.certifiedReason;
            saveContact(entry);
            addMembersToGroup("contact.group.name.groups", new String[]{groupNumber});
        }
    }

    /**
     * Returns 1 for handled notification types and -1 otherwise. Contact notifications that carry
     * no accounts are declined before any type is checked.
     */
    public int handleNotification(PayloadNotification payloadNotification, byte[] data) {
        if (null == payloadNotification) {
            FileLogger.info("payload notification is null " + (payloadNotification == null));
            return -1;
        }
        if (DalvenoApplication.debugEnabled) {
            FileLogger.info("payload notification = " + payloadNotification.getPayload());
        }
        if (payloadNotification.isContactEvent()) {
            if (null == payloadNotification.contacts || payloadNotification.contacts.isEmpty()) {
                return -1;
            }
            if (payloadNotification.type4.equals("Contact_New")) {
                // Every contact branch except deletion converts the triggering id with pidToHid
                // and passes it on as the inviter or trigger.
                String inviterHid = PhoneNumberHelper.pidToHid(payloadNotification.triggeredBy);
                onNewContacts(payloadNotification.contacts, payloadNotification.byType, payloadNotification.byInfo, payloadNotification.inviter, inviterHid, payloadNotification.uuid);
            } else if (payloadNotification.type4.equals("Contact_Del")) {
                handleContactsDeleted(payloadNotification.contacts);
            } else if (payloadNotification.type4.equals("Contact_Recommend")) {
                String inviterHid = PhoneNumberHelper.pidToHid(payloadNotification.triggeredBy);
                addRecommendedContacts(payloadNotification.contacts, 3, payloadNotification.byType, inviterHid);
            } else if ("Friend_Recommend".equals(payloadNotification.type4)) {
                String inviterHid = PhoneNumberHelper.pidToHid(payloadNotification.triggeredBy);
                addRecommendedContacts(payloadNotification.contacts, 3, "FriendRecommend", inviterHid);
            } else if (payloadNotification.type4.equals("Contact_Black")) {
                String inviterHid = PhoneNumberHelper.pidToHid(payloadNotification.triggeredBy);
                onBlacklistedByContact(payloadNotification.contacts, inviterHid);
            } else if (payloadNotification.type4.equals("Contact_Unblack")) {
                String inviterHid = PhoneNumberHelper.pidToHid(payloadNotification.triggeredBy);
                onUnblockedByContact(payloadNotification.contacts, inviterHid);
            } else {
                return -1;
            }
            // After any handled contact event, the main-contact count is reported to the event
            // tracker and as a stats property. countMainContacts runs once for each report.
            EventTracker.getInstance().track("contactsCount", "contacts_count", String.valueOf(countMainContacts()));
            StatsReporter.reportProperty(AppContext.getContext(), "contacts_count", "contacts_count", String.valueOf(countMainContacts()));
        } else if (payloadNotification.isSubscriptionEvent()) {
            if ("Subscription_Auto_Subscribe".equals(payloadNotification.type4)) {
                autoFollowSubscription(payloadNotification);
            } else if ("Subscription_User_Add_Subscription".equals(payloadNotification.type4)) {
                onSubscriptionAdded(payloadNotification);
            } else if ("Subscription_User_Remove_Subscription".equals(payloadNotification.type4)) {
                onSubscriptionRemoved(payloadNotification);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
        return 1;
    }

    /**
     * Formats each non-empty subscription id and auto-follows it; empty ids in the array are
     * skipped.
     */
    private void autoFollowSubscription(PayloadNotification payloadNotification) {
        if (DalvenoApplication.debugEnabled) {
            FileLogger.info("Subscription auto follow : " + payloadNotification.getRawText());
        }
        if (payloadNotification.subIds != null && payloadNotification.subIds.length > 0) {
            for (int i = 0; i < payloadNotification.subIds.length; i++) {
                final String subId = payloadNotification.subIds[i];
                if(!TextUtils.isEmpty(subId))
                    SubscriptionHelper.autoFollow(PhoneNumberHelper.formatHid(subId),false);
            }
        }
    }

    private void onSubscriptionAdded(final PayloadNotification payloadNotification) {
        if (DalvenoApplication.debugEnabled) {
            FileLogger.info("Subscription add : " + payloadNotification.subId + " ,source : " + payloadNotification.getRawText());
        }
        // The follow call runs on a worker thread; an empty subId means nothing is started.
        if (!TextUtils.isEmpty(payloadNotification.subId)) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    SubscriptionHelper.followSubscription(PhoneNumberHelper.formatHid(payloadNotification.subId));
                }
            });
        }
    }

    /**
     * Mirror of the add handler: unfollows on a worker thread when subId is non-empty.
     */
    private void onSubscriptionRemoved(final PayloadNotification payloadNotification) {
        if (DalvenoApplication.debugEnabled) {
            FileLogger.info("Subscription remove : " + payloadNotification.subId + " ,source : " + payloadNotification.getRawText());
        }
        if (!TextUtils.isEmpty(payloadNotification.subId)) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    SubscriptionHelper.unfollowSubscription(PhoneNumberHelper.formatHid(payloadNotification.subId));
                }
            });
        }
    }

    /**
     * Only action 6 is accepted. The packet must involve this account on one side, and peerHid is
     * whichever side is not self. Example: a packet from P to self gives peerHid P.
     */
    public int handleHyperText(PayloadHyperText packet, byte[] data) {
        if (packet.action.intValue() != 6) {
            return -1;
        }
        String from = PhoneNumberHelper.internationalNumberToHid(packet.from);
        String to = PhoneNumberHelper.internationalNumberToHid(packet.to);
        // selfHid is resolved only while it is empty. Without a login entry it stays empty, which
        // fails the equality checks below and declines the packet; the next packet tries to
        // resolve it again.
        if (TextUtils.isEmpty(selfHid)) {
            LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
            selfHid = entry == null ? "" : entry.hid;
        }
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to) || (!selfHid.equals(to) && !selfHid.equals(from))) {
            FileLogger.debug("onPeerPushPacket mSelfHID is not equals to packet.to and packet.from");
            return -1;
        }
        String peerHid = selfHid.equals(to) ? from : to;
        handlePeerPush(packet);
        // The remote service is asked to verify the packet after local handling, and its outcome
        // does not change the return value.
        registerPushCallback(packet.type, packet.uuid, peerHid);
        return 1;
    }

    /**
     * Exposes the queue so other components can add or read pending work.
     */
    public TaskQueueStore getPendingStore() {
        return pendingStore;
    }

    /**
     * Forces a full profile refresh for each account. Zeroing groupMtime makes the next merge see
     * a changed mtime, and the account is queued as a new entry under its stored source. Accounts
     * without a stored entry are skipped.
     */
    private void resetContactProfiles(List<String> uids) {
        if (null == uids || uids.isEmpty()) {
            return;
        }
        for (String eachUid : uids) {
            ContactEntry entry = getContact(eachUid);
            if (null == entry) {
                continue;
            }
            entry.groupMtime = 0L;
            saveContact(entry);
            TaskQueueStore.QueueEntry queueEntry = new TaskQueueStore.QueueEntry();
            queueEntry.key = eachUid;
            queueEntry.displayName = entry.source;
            pendingStore.saveNewEntry(queueEntry);
        }

        // One silent login attempt is made when not logged in. syncContactGroups runs only if the
        // login entry is logged in afterwards.
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            LoginManager.peekInstance().loginWithoutRelogin();
        }
        loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry != null && loginEntry.isLoggedIn()) {
            syncContactGroups();
        }
    }

    /**
     * Files accounts the server reports as new friends. Each usable account is saved, with a new
     * ContactEntry created when none exists. It is then queued as a new entry with addType as its
     * source and from as the trigger. extraFlags gets the current time, which getRecentNewFriends
     * uses to expire the new-friend entry after a day.
     */
    private void onNewContacts(List<String> accounts, String addType, String addTypeName, Integer fromId, String from, String uuid) {
        long currentTimestamp = System.currentTimeMillis();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        // Needs a ready login because the own hid is compared against each account.
        if (loginEntry == null || !loginEntry.isReady()) {
            FileLogger.info("error: user not registered");
            return;
        }
        int totalNums = accounts != null ? accounts.size() : 0;
        for (int i = 0; i < totalNums; i++) {
            String account = accounts.get(i);
            if (DebugFlags.enabled) {
                FileLogger.info("handling new contact: " + account + ", " + PhoneNumberHelper.hidToInternationalNumber(account));
            }
            // Blank, type-three, already-main and own accounts are not queued again.
            if (TextUtils.isEmpty(account) || ContactTypeChecks.isTypeThree(account)
                    || isMainContact(account) || account.equals(loginEntry.hid)) {
                continue;
            }
            TaskQueueStore.QueueEntry queueEntry = new TaskQueueStore.QueueEntry();
            queueEntry.key = accounts.get(i);
            queueEntry.displayName = addType;
            queueEntry.info3 = from;
            ContactEntry entry = null;
            // The existing entry is loaded at most once and reused for both the detail text and
            // the source id. It is saved once below.
            if (!TextUtils.isEmpty(addTypeName)) {
                entry = getContact(queueEntry.key);
                if (entry != null) {
                    entry.sourceDetail = addTypeName;
                }
            }
            if (fromId != null) {
                if (entry == null) {
                    entry = getContact(queueEntry.key);
                }
                if (entry != null) {
                    entry.sourceId = fromId;
                }
            }
            if (entry != null) {
                entry.extraFlags = currentTimestamp;
                saveContact(entry);
            } else {
                entry = new ContactEntry();
                entry.setAccountId(account);
                entry.extraFlags = currentTimestamp;
                if (SystemAccounts.isOfficialAccount(account) || SystemAccounts.isHelperAccount(account)) {
                    entry.name = SystemAccounts.getDisplayName(account);
                    entry.source = "System";
                }
                saveContact(entry, false);
            }

            Intent intent = new Intent("fst.actions.ACTION_ADD_FRIEND");
            intent.putExtra("KEY_CONTACT_ID", account);
            Broadcasts.sendBroadcast(intent);

            pendingStore.saveNewEntry(queueEntry);
        }

        // System accounts that are not main contacts yet are queued too, so the same drain re-adds
        // them.
        List<String> specialIds = SystemAccounts.getSystemAccounts();
        if (specialIds != null && !specialIds.isEmpty()) {
            for (String eachId : specialIds) {
                if (isMainContact(eachId)) {
                    continue;
                }
                TaskQueueStore.QueueEntry lastEntry = new TaskQueueStore.QueueEntry();
                lastEntry.key = eachId;
                lastEntry.displayName = "System";
                lastEntry.info3 = loginEntry.hid;
                pendingStore.saveNewEntry(lastEntry);
            }
        }

        // Drains the queue before the messages below are written, so sendFriendAddMessage can find
        // the saved entries.
        syncContactGroups();
        // Runs for every account in the list, including those skipped above; sendFriendAddMessage
        // applies its own filters.
        for (String account : accounts) {
            sendFriendAddMessage(loginEntry, addType, from, account, uuid);
        }
        Broadcasts.sendAction("dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED");
    }

    /**
     * Writes a NewFriend card into a conversation. For the listed add types, the card goes into
     * the new friend's conversation with triggerBy as the peer. For other types it goes into the
     * trigger's conversation with self as the peer, and nothing is written when self was the
     * trigger. A missing contact entry also stops it. A given uuid is reused, so a repeated push
     * maps to the same message id.
     */
    private void sendFriendAddMessage(LoginEntry loginEntry, String addType, String triggerBy, String account, String uuid) {
        String hid = loginEntry.hid;
        if (DebugFlags.enabled) {
            FileLogger.info("hid:" + hid + ", addType:" + addType + ", triggerBy:" + triggerBy + ", contact:" + account);
        }
        if (PhoneNumberHelper.isNumber802Or803(account) || PhoneNumberHelper.isNumber803(account) || PhoneNumberHelper.isNumber809(account)) {
            return;
        }
        if ("FriendInvite".equals(addType) || "Auto".equals(addType)
                || "FaceBook".equals(addType) || "PeerContact".equals(addType)) {
            if (hid.equals(account)) {
                return;
            }
            ContactEntry entry = getContact(account);
            if (entry == null) {
                FileLogger.info("load contact fail, accout=" + triggerBy);
                return;
            }
            MessageEntry message = new MessageEntry();
            message.uuid = TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
            message.senderId = account;
            message.groupEvent.eventType = "NewFriend";
            message.timestamp = System.currentTimeMillis();
            message.type = 9;
            message.groupEvent.peerHid = triggerBy;
            message.groupEvent.peerName = entry.getMaskedDisplayName();
            UserDataManager.getMessageStore().addMessage(account, message);
            StatsReporter.reportEvent(AppContext.getContext(), "friends_recommend", "friends_recommend_card", "card_create");

        } else if (!hid.equals(triggerBy)) {
            ContactEntry entry = getContact(triggerBy);
            if (entry == null) {
                FileLogger.info("load contact fail, accout=" + triggerBy);
                return;
            }
            MessageEntry message = new MessageEntry();
            message.uuid = TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
            message.senderId = triggerBy;
            message.groupEvent.eventType = "NewFriend";
            message.timestamp = System.currentTimeMillis();
            message.type = 9;
            message.groupEvent.peerHid = hid;
            message.groupEvent.peerName = entry.getMaskedDisplayName();
            UserDataManager.getMessageStore().addMessage(triggerBy, message);
        }
    }

    /**
     * Writes a FriendApply card with subType 5 into the applicant's conversation. When the message
     * store accepts it, its uuid is recorded as the contact's unhandled apply, so
     * removeUnhandledFriendApply can delete it later. Does nothing when not logged in.
     */
    private void sendFriendApplyMessage(String addType, String contact, String body, String uuid) {
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        String hid = loginEntry.hid;
        FileLogger.info("Friend Apply hid:" + hid + ", addType:" + addType + ", triggerBy:" + contact + ", body: " + body);
        // the self check only applies to the QRCode type
        if ("FriendInvite".equals(addType) || "Contact".equals(addType)
                || "NumberSearch".equals(addType) || "Group".equals(addType)
                || "PeerContact".equals(addType) || "QRCode".equals(addType) && !hid.equals(contact)) {
            ContactEntry entry = getContact(contact);
            MessageEntry message = new MessageEntry();
            message.senderId = contact;
            message.groupEvent.eventType = "FriendApply";
            message.timestamp = System.currentTimeMillis();
            message.type = 9;
            message.groupEvent.peerHid = contact;
            // The entry may be null here; ArrayUtils.getDisplayName receives both the id and the
            // entry to build the name.
            message.groupEvent.peerName = ArrayUtils.getDisplayName(contact, entry);
            message.body = body;
            message.uuid = TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
            message.subType = 5;
            if (UserDataManager.getMessageStore().addMessage(contact, message)) {
                setUnhandledFriendApply(contact, message.uuid);
            }
        }
    }

    /**
     * Deletes the pending FriendApply card recorded for the contact and forgets its uuid. Nothing
     * happens if no uuid is recorded.
     */
    public void removeUnhandledFriendApply(String contact) {
        if (TextUtils.isEmpty(contact)) {
            return;
        }
        String uuid = getUnhandledFriendApply(contact);
        if (!TextUtils.isEmpty(uuid)) {
            UserDataManager.getMessageStore().deleteMessage(contact, uuid);
            clearUnhandledFriendApply(contact);
        }
    }

    /**
     * Avoids duplicate apply cards. If the recorded apply message still exists, its conversation
     * is only marked read. If the record points to a message that is gone, a new card is written,
     * with the add type taken from the packet or else from the contact's stored source. With no
     * record, a card is written from the packet. The broadcast follows in every case except an
     * empty contact or a null packet.
     */
    private void handleFriendApply(String contact, PayloadHyperText applyText) {
        if (TextUtils.isEmpty(contact) || applyText == null) {
            if (DebugFlags.enabled) {
                FileLogger.info("Ignore update friend request apply message addByType : " + (applyText == null ? " null " : applyText.addByType));
            }
            return;
        }
        String oldUuid = getUnhandledFriendApply(contact);
        if (!TextUtils.isEmpty(oldUuid)) {
            MessageStore store = UserDataManager.getMessageStore();
            MessageEntry message = store.loadMessage(oldUuid);
            if (message != null) {
                store.markConversationRead(message.senderId);
            } else {
                String addType = applyText.addByType;
                if (TextUtils.isEmpty(addType)) {
                    ContactEntry contactEntry = getContact(contact);
                    if (contactEntry != null) {
                        addType = contactEntry.source;
                    }
                }
                sendFriendApplyMessage(addType, contact, applyText.body3, applyText.uuid);
            }
        } else {
            sendFriendApplyMessage(applyText.addByType, contact, applyText.body3, applyText.uuid);
        }
        Broadcasts.sendAction("new.apply.message_received");
    }

    /**
     * The time zone text and the time it was stored are kept per account under their own
     * preference prefixes. Empty accounts return false, an empty string, or 0.
     */
    public boolean setContactTimeZone(String account, String contactTimeZone) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(contactTimeZone)) {
            return false;
        }

        return preferences.put("contact.time.zone.prefix-" + account, contactTimeZone);
    }

    public String getContactTimeZone(String account) {
        if (TextUtils.isEmpty(account)) {
            return "";
        }
        return preferences.get("contact.time.zone.prefix-" + account, "");
    }

    public boolean setContactTimeZoneTime(String account, long time) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        return preferences.put("contact.time.zone.last.time.prefix-" + account, time);
    }

    public long getContactTimeZoneTime(String account) {
        if (TextUtils.isEmpty(account)) {
            return 0L;
        }
        return preferences.get("contact.time.zone.last.time.prefix-" + account, 0L);
    }

    /**
     * Keyed per contact; the value is the uuid of the FriendApply message that is still waiting
     * for an answer.
     */
    private boolean setUnhandledFriendApply(String userHid, String apply) {
        if (TextUtils.isEmpty(userHid)) {
            return false;
        }
        return preferences.put("contact.unhandle.friend.apply-" + userHid, apply);
    }

    private String getUnhandledFriendApply(String hid) {
        if (TextUtils.isEmpty(hid)) {
            return null;
        }
        return preferences.get("contact.unhandle.friend.apply-" + hid, (String) null);
    }

    private boolean clearUnhandledFriendApply(String hid) {
        if (TextUtils.isEmpty(hid)) {
            return false;
        }
        return preferences.remove("contact.unhandle.friend.apply-" + hid);
    }

    /**
     * Remembers who recommended an account. refreshRecommendations sets it for FriendRecommend
     * entries.
     */
    private boolean setFriendRecommender(String account, String recommender) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        return preferences.put("contact.friend.recommender.account-" + account, recommender);
    }

    public String getFriendRecommender(String account) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        return preferences.get("contact.friend.recommender.account-" + account, (String) null);
    }

    /**
     * Drains the new-entry queue. All queued profiles are refreshed first, and entries still
     * without a stored contact stay queued. The own account goes straight into the main group.
     * Accounts accepted by isSpecialAccount go into the groups list and the new-group queue.
     * Others go into the main group, leave the active list, drop their invite and recommend flags,
     * and become new friends unless their source is empty, unknown or System. Afterwards listeners
     * are told, note names are uploaded, the search index is scheduled, and queued groups refresh
     * in the background.
     */
    private void syncContactGroups() {
        String[] eachGroup = pendingStore.listNewIds();
        if (null == eachGroup || 0 == eachGroup.length) {
            return;
        }
        // Both groups are created if missing, so the ids below are valid even on an empty store.
        long mainGroupId = createGroup("contact.group.name.main_contact", new String[0]);
        long groupId = createGroup("contact.group.name.groups", new String[0]);
        FileLogger.info("main groupId: " + mainGroupId + ", groups groupId: " + groupId);
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        String hid = loginEntry.hid;
        refreshGroupMembersOf(loginEntry, false, false, eachGroup);
        LinkedHashSet<String> friends = new LinkedHashSet<String>();
        LinkedHashSet<String> groups = new LinkedHashSet<String>();
        for (int i = 0; i < eachGroup.length; i++) {
            TaskQueueStore.QueueEntry entry = pendingStore.getNewEntry(eachGroup[i]);
            if (entry != null && entry.isValid()) {
                if (entry.key.equals(hid)) {
                    // Clears any stored add time for the account before filing it; the returned
                    // flag is not used.
                    hasAddTime(entry.key);
                    pendingStore.removeNewEntry(entry.key);
                    addMembersById(mainGroupId, new String[]{entry.key});
                    continue;
                }
                // Chat rooms get their own profile fetch, with force and notify off, and their
                // saved preferences are loaded before the usual filing below.
                if (PhoneNumberHelper.isNumber803(entry.key)) {
                    FileLogger.info("found chat room " + entry.key);
                    refreshContactProfileFull(entry.key, false, false);
                    ChatRoomManager groupManager = UserDataManager.getChattingRoomManager();

                    if (groupManager != null) {
                        groupManager.loadPreference(entry.key);
                    }

                }
                ContactEntry contactEntry = getContact(entry.key);
                if (null == contactEntry) {
                    continue;
                }
                hasAddTime(entry.key);
                pendingStore.removeNewEntry(entry.key);
                boolean needSave = false;
                boolean needFlush = false;
                // A source of empty or unknown keeps the stored source and keeps the account off
                // the new-friend list; refreshFriendListHourly uses unknown for server-diff
                // additions.
                if (TextUtils.isEmpty(entry.displayName) || TextUtils.equals(entry.displayName, "unknown")) {
                    needFlush = true;
                } else {
                    contactEntry.source = entry.displayName;
                    needSave = true;
                }
                boolean isFriend = isSpecialAccount(entry.key);
                // A missing custom name is filled from the phone book and queued, so
                // syncFriendFlags can upload it as a note name.
                if (TextUtils.isEmpty(contactEntry.customName)) {
                    contactEntry.customName = getRemoteComment(contactEntry.account);
                    if (!TextUtils.isEmpty(contactEntry.customName)) {
                        if (DebugFlags.enabled) {
                            FileLogger.info("Update new friend comment name : " + contactEntry.customName);
                        }
                        if (pendingStore != null) {
                            pendingStore.saveCommentName(contactEntry.account, contactEntry.customName);
                        }
                        needSave = true;
                    }
                }
                if (needSave) {
                    saveContact(contactEntry, false);
                }
                if (isFriend) {
                    FileLogger.info("add to groups:" + entry.key);
                    addMembersByIdWithNotify(groupId, false, new String[]{entry.key});
                } else {
                    addMembersByIdWithNotify(mainGroupId, false, new String[]{entry.key});
                }
                // isNumber803 accounts are also added to the groups list by name, which creates
                // that group if it is missing.
                if (PhoneNumberHelper.isNumber803(entry.key)) {
                    addMembersByName("contact.group.name.groups", false, new String[]{entry.key});
                }
                if (!isFriend) {
                    removeMembersFromGroup("contact.group.name.active_contacts", new String[]{entry.key});
                    deleteGroupFlagAndNotify("contact.group.name.invite_contact", entry.key, false);
                    deleteGroupFlagAndNotify("contact.group.name.recommend", entry.key, false);
                    deleteGroupFlagAndNotify("contact.group.name.recommend_and_request", entry.key, false);
                    boolean isSystem = TextUtils.equals(entry.displayName, "System");
                    if (!needFlush && !isSystem) {
                        friends.add(entry.key);
                    }
                } else {
                    groups.add(entry.key);
                    pendingStore.saveGroupNew(entry.key);
                }
                // Built-in accounts set the matching welcome-message flag.
                if (SystemAccounts.isBuiltIn(entry.key)) {
                    markWelcomeMessage(entry.key);
                }
            }
        }
        // One notification covers all filed accounts, because the saves above ran without
        // notifying.
        notifyListeners(1, 1, null);
        if (!friends.isEmpty()) {
            String[] friendEntries = friends.toArray(new String[friends.size()]);
            addNewFriends(friendEntries);
            NotificationHelper.notifyNewFriends(friendEntries);
        }
        syncFriendFlags();
        flushContactChanges();
        // Group member lists are fetched on the executor, so this pass does not wait for one
        // request per group.
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                refreshGroupMembers();
            }
        });
    }

    /**
     * For each queued group, fetches its member list, adds the members to the order list named by
     * the group hid with DoNotChange, then refreshes every member's profile. Status -15 or -12
     * drops the group locally. Status -5, -2, -1 or -3 skips the group and leaves it queued for a
     * later pass. Other statuses fall through to the member handling below.
     */
    public void refreshGroupMembers() {
        String[] groups = pendingStore.listGroupNewIds();
        if (null == groups || groups.length == 0) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        for (String group : groups) {
            // Groups that isNumber803 accepts are not refreshed here and stay queued.
            if (PhoneNumberHelper.isNumber803(group)) {
                FileLogger.info(group + " is a chatroom, do not refresh its members");
                continue;
            }
            LinkedList<String> groupMembers = new LinkedList<String>();
            try {
                GroupApi.fetchGroupMemberVersion(loginEntry, group, groupMembers);
            } catch (ApiException e) {
                switch (e.statusNo) {
                    case -15:
                    case -12:
                        pendingStore.removeGroupNew(group);
                        removeMembersFromGroup("contact.group.name.groups", new String[]{group});
                        clearGroupOrder(group);
                        break;
                    case -5:
                    case -2:
                    case -1:
                        continue;
                    case -3:
                        FileLogger.info(e.getMessage(), e);
                        continue;
                    default:
                        break;
                }
            }
            // The group leaves the queue only when members came back, so an empty reply is retried
            // on the next pass.
            if (!groupMembers.isEmpty()) {
                for (String groupMember : groupMembers) {
                    insertGroupMember(group, groupMember, MemberOrder.DoNotChange, false);
                }
                pendingStore.removeGroupNew(group);
                pendingStore.saveGroupList(group);
            }
            refreshGroupFromServer(group);
        }
        // Event 16 carries every queued group id, including the skipped ones.
        notifyListeners(16, 1, groups);
    }

    /**
     * Refreshes the profiles of the members in the group's order list, then resets the search
     * index for that group. Does nothing when not logged in or when the list is empty.
     */
    public void refreshGroupFromServer(String group) {
        if (TextUtils.isEmpty(group)) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        String[] groups = getGroupMemberArray(group);
        if (groups == null || groups.length == 0) {
            return;
        }
        refreshGroupMembersOf(loginEntry, false, false, groups);
        FtsEventManager.sendResetOneGroupMember(group);
    }

    /**
     * Uploads queued note names. Accounts whose queued name is empty are not sent. Each account
     * the server answers true for leaves the queue; any other answer, or a failed call, keeps it
     * queued for the next pass.
     */
    private void syncFriendFlags() {
        String[] accounts = pendingStore.listCommentNameIds();
        if (null == accounts || accounts.length == 0) {
            return;
        }
        HashMap<String, String> commentNames = new HashMap<String, String>();
        for (int i = 0; i < accounts.length; i++) {
            String cacheComment = pendingStore.getCommentName(accounts[i]);
            if (!TextUtils.isEmpty(cacheComment)) {
                commentNames.put(accounts[i], cacheComment);
            }
        }
        if (commentNames.isEmpty()) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }

        Map<String, Boolean> result = null;
        try {
            result = ContactApi.setNoteNames(loginEntry, commentNames);
        } catch (ApiException e) {
            // ignore, names stay queued
        }

        if (result == null || result.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getValue().booleanValue()) {
                pendingStore.removeCommentName(entry.getKey());
            }
        }

    }

    /**
     * Handles removals; each account first leaves the new-entry queue, so a pending add cannot
     * bring it back. A group account leaves the groups list, and its order list and flags are
     * cleared. A main contact keeps its stored entry but has its add source and custom name reset.
     * It also leaves the main group and new-friend list and loses its request and recommendation
     * state, so isDeleted reports it when an add time is stored.
     */
    private void handleContactsDeleted(List<String> accounts) {
        FileLogger.info("contatcs delete " + accounts);
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        for (String account : accounts) {
            pendingStore.removeNewEntry(account);
            if (isInGroupsList(account)) {
                removeMembersFromGroup("contact.group.name.groups", new String[]{account});
                clearGroupOrder(account);
                continue;
            }
            if (isMainContact(account)) {
                ContactEntry entry = getContact(account);
                if (entry != null) {
                    entry.addSource = 0;
                    entry.customName = "";
                    entry.resetPending();
                    saveContact(entry);
                }
                removeMembersFromGroup("contact.group.name.main_contact", new String[]{account});
                removeNewFriends(true, new String[]{account});
                removeRecommendation(account);
            }
        }
        flushContactChanges();
        Broadcasts.sendAction("dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED");
    }

    /**
     * Queues recommended accounts with count set to state, and stores a request line for each one
     * when a sub-label applies. Main contacts and the own account are skipped. The filing itself
     * happens in refreshRecommendations on the executor.
     */
    private void addRecommendedContacts(List<String> accounts, int state, String addType, String triggerBy) {
        if (null == accounts || accounts.isEmpty()) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }

        String typeSubLabel = "";

        if ("Contact".equals(addType)) {
            typeSubLabel = context.getString(R.string.gr);
        } else if ("PeerContact".equals(addType)) {
            typeSubLabel = context.getString(R.string.gk);
        } else if ("FriendRecommend".equals(addType)) {
            ContactEntry contactEntry = UserDataManager.getContactManager().getContact(triggerBy);

            String cutName = context.getString(R.string.b72);
            if (contactEntry != null && !TextUtils.isEmpty(contactEntry.getMaskedDisplayName())) {
                cutName = contactEntry.getMaskedDisplayName();
            }

            // Names longer than twelve characters are cut to eight plus an ellipsis. A
            // fifteen-character name becomes eleven characters; a twelve-character name stays
            // whole.
            if (cutName.length() > 12) {
                cutName = cutName.substring(0, 8) + "...";
            }
            typeSubLabel = context.getString(R.string.gv, cutName);
        } else if ("FriendInvite".equals(addType)) {
            typeSubLabel = context.getString(R.string.s6);
        }

        for (int i = 0; i < accounts.size(); i++) {
            if (isMainContact(accounts.get(i)) || accounts.get(i).equals(loginEntry.hid)) {
                continue;
            }
            TaskQueueStore.QueueEntry entry = new TaskQueueStore.QueueEntry();
            entry.key = accounts.get(i);
            entry.displayName = addType;
            entry.info3 = triggerBy;
            entry.count = state;
            pendingStore.saveRecommendEntry(entry);

            if (!TextUtils.isEmpty(typeSubLabel)) {
                setContactRequest(entry.key, typeSubLabel);
            }
        }
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                refreshRecommendations();
            }
        });
    }

    /**
     * Drains recommendations. The own account and invalid entries are dropped, and entries without
     * a stored contact stay queued. Accounts already in the main group only leave the active list.
     * Others get their source, add source, time and a phone-book custom name if one exists. They
     * are then moved to the end of both recommend lists and flagged there. firstAccount is the
     * recommender of the last FriendRecommend entry seen, or empty.
     */
    private void refreshRecommendations() {
        String[] recommendedIds = pendingStore.listRecommendIds();
        if (null == recommendedIds || 0 == recommendedIds.length) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        refreshGroupMembersOf(loginEntry, false, false, recommendedIds);
        ContactSource systemContactManager = UserDataManager.getSystemContactManager();
        LinkedList<String> recommendFriends = new LinkedList<String>();
        String firstAccount = "";
        for (int i = 0; i < recommendedIds.length; i++) {
            TaskQueueStore.QueueEntry entry = pendingStore.getRecommendEntry(recommendedIds[i]);
            if (null == entry || !entry.isValid()) {
                continue;
            }
            if (entry.key.equals(loginEntry.hid)) {
                pendingStore.removeRecommendEntry(entry.key);
                continue;
            }
            ContactEntry contactEntry = getContact(entry.key);
            if (null == contactEntry) {
                continue;
            }

            if(isMainContact(entry.key)) {
                removeMembersFromGroup("contact.group.name.active_contacts", new String[]{entry.key});
            } else {
                contactEntry.extraTime = System.currentTimeMillis();
                contactEntry.source = entry.displayName;
                contactEntry.addSource = entry.count;
                if (systemContactManager != null) {
                    SimpleContactEntry systemEntry = systemContactManager.getContact(entry.key);
                    if (systemEntry != null && !TextUtils.isEmpty(systemEntry.nickname)) {
                        contactEntry.customName = systemEntry.nickname;
                    }
                }
                saveContact(contactEntry);
                moveMemberToFirst("contact.group.name.recommend", entry.key);
                setGroupMemberFlag("contact.group.name.recommend", entry.key);
                moveMemberToFirst("contact.group.name.recommend_and_request", entry.key);
                setGroupMemberFlag("contact.group.name.recommend_and_request", entry.key);
                recommendFriends.add(contactEntry.account);
                if ("FriendRecommend".equals(entry.displayName)) {
                    firstAccount = entry.info3;
                    setFriendRecommender(contactEntry.account, entry.info3);
                }
            }
            pendingStore.removeRecommendEntry(entry.key);
        }
        String[] entries = recommendFriends.toArray(new String[recommendFriends.size()]);
        NotificationHelper.notifyFriendRecommend(firstAccount, entries);
    }

    /**
     * Moves the account to the end of the order list, or appends it if it is not listed; the end
     * is where the newest entries sit.
     */
    public boolean moveMemberToFirst(String groupName, String account) {
        return insertGroupMember(groupName, account, MemberOrder.MoveToFirst);
    }

    public boolean insertGroupMember(String groupName, String account, MemberOrder order) {
        return insertGroupMember(groupName, account, order, true);
    }

    /**
     * Works on the name-keyed order lists, not on the numeric groups that isInGroup and
     * addMembersToGroup use. Empty accounts return false. Any other call returns true, even when
     * DoNotChange found the account already listed, and listeners get event 1 when asked. The
     * preference is rewritten inside the lock, so the stored string matches the set.
     */
    public boolean insertGroupMember(String groupName, String account, MemberOrder order, boolean isNeedNotify) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        synchronized (orderBuilders) {
            loadGroupOrder(groupName);
            LinkedHashSet<String> members = orderSets.get(groupName);
            StringBuilder memberBuilder = orderBuilders.get(groupName);
            switch (order) {
                case DoNotChange:
                    if (members.contains(account)) {
                        break;
                    }
                    PipeListUtils.appendUnique(memberBuilder, account);
                    members.add(account);
                    preferences.put("contact.group.order_list_prefix" + groupName, (Serializable) memberBuilder.toString());
                    break;
                case MoveToFirst:
                    // Removing and then appending moves the account to the end: with a, b, c
                    // stored, moving a gives b, c, a.
                    PipeListUtils.removeItemFromBuilder(memberBuilder, account);
                    PipeListUtils.appendUnique(memberBuilder, account);
                    members.remove(account);
                    members.add(account);
                    preferences.put("contact.group.order_list_prefix" + groupName, (Serializable) memberBuilder.toString());
                    break;
                default:
                    break;
            }
        }
        if (isNeedNotify) {
            notifyListeners(1, 1, new String[]{groupName});
        }
        return true;
    }

    /**
     * Rewrites the order list only when it differs; the same size and the same order count as
     * unchanged. Example: stored a, b and new b, a differ, so both are removed and re-added in the
     * new order. No listeners are notified, and the flags of removed members stay.
     */
    public boolean replaceGroupMembers(String groupName, LinkedList<String> members) {
        if (TextUtils.isEmpty(groupName) || null == members) {
            return false;
        }
        synchronized (orderBuilders) {
            LinkedHashSet<String> linkedHashSet = getGroupMembers(groupName);
            if (linkedHashSet == null) {
                for (String account : members) {
                    insertGroupMember(groupName, account, MemberOrder.DoNotChange, false);
                }
            } else {
                boolean isChanged = true;
                if (linkedHashSet.size() == members.size()) {
                    isChanged = false;
                    int i = 0;
                    for (String account : linkedHashSet) {
                        if (!members.get(i).equals(account)) {
                            isChanged = true;
                            break;
                        }
                        i++;
                    }
                }
                if (DebugFlags.enabled) {
                    FileLogger.info("replace group all members has diff : " + isChanged);
                }
                if (isChanged) {
                    for (String account : linkedHashSet) {
                        removeGroupMemberAndNotify(groupName, account, false);
                    }
                    for (String account : members) {
                        insertGroupMember(groupName, account, MemberOrder.DoNotChange, false);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Reads the member's flag for the list, giving false when none is stored. Despite the name it
     * changes nothing.
     */
    public boolean setGroupMemberFlagBool(String groupName, String account) {
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(account)) {
            return false;
        }
        synchronized (orderBuilders) {
            return preferences.get(groupName + "_" + account, false);
        }
    }

    /**
     * Membership in the order list, loading it from preferences first if needed.
     */
    public boolean isGroupMember(String groupName, String account) {
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(account)) {
            return false;
        }
        synchronized (orderBuilders) {
            loadGroupOrder(groupName);
            LinkedHashSet<String> members = orderSets.get(groupName);
            return members != null && members.contains(account);
        }
    }

    /**
     * Counts listed members whose flag is set; flags of accounts no longer listed are not counted.
     * handleInviteRequest uses this as the unread count.
     */
    public int countGroupMemberFlags(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return 0;
        }
        int count = 0;
        synchronized (orderBuilders) {
            loadGroupOrder(groupName);
            LinkedHashSet<String> members = orderSets.get(groupName);
            if (members != null && !members.isEmpty()) {
                for (String member : members) {
                    if (preferences.get(groupName + "_" + member, false)) {
                        count++;
                    }
                }
            }
            return count;
        }
    }

    /**
     * Flags are stored as separate booleans under the list name, an underscore and the account, so
     * they survive the order list being rewritten. Listeners hear about it only if the write
     * succeeded.
     */
    public boolean setGroupMemberFlag(String groupName, String account) {
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(account)) {
            return false;
        }
        boolean result = false;
        synchronized (orderBuilders) {
            result = preferences.put(groupName + "_" + account, true);
        }
        if (result) {
            notifyListeners(1, 1, new String[]{groupName});
        }
        return result;
    }

    public boolean deleteGroupFlag(String groupName, String account) {
        return deleteGroupFlagAndNotify(groupName, account, true);
    }

    /**
     * Removes the flag key. Listeners are told only when a key existed and isNeedNotify is set.
     */
    public boolean deleteGroupFlagAndNotify(String groupName, String account, boolean isNeedNotify) {
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(account)) {
            return false;
        }
        boolean result = false;
        synchronized (orderBuilders) {
            result = preferences.remove(groupName + "_" + account);
        }
        if (result && isNeedNotify) {
            notifyListeners(1, 1, new String[]{groupName});
        }
        return result;
    }

    /**
     * Clears every member's flag but keeps the members. Returns true only when at least one flag
     * was set, which is also the only case where listeners are told.
     */
    public boolean clearGroupMembers(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return false;
        }
        boolean result = false;
        synchronized (orderBuilders) {
            loadGroupOrder(groupName);
            int count = countGroupMemberFlags(groupName);
            if (count > 0) {
                LinkedHashSet<String> members = orderSets.get(groupName);
                if (members != null && !members.isEmpty()) {
                    for (String member : members) {
                        preferences.remove(groupName + "_" + member);
                    }
                    result = true;
                }
            }
        }
        if (result) {
            notifyListeners(1, 1, new String[]{groupName});
        }
        return result;
    }

    public boolean removeGroupMember(String groupName, String account) {
        return removeGroupMemberAndNotify(groupName, account, true);
    }

    /**
     * With isNeedNotify, the member's flag is also deleted and listeners get event 1 with reason
     * 2; without it, the flag stays. Returns false when the account was not listed.
     */
    public boolean removeGroupMemberAndNotify(String groupName, String account, boolean isNeedNotify) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        boolean result = false;
        synchronized (orderBuilders) {
            loadGroupOrder(groupName);
            LinkedHashSet<String> members = orderSets.get(groupName);
            StringBuilder memberBuilder = orderBuilders.get(groupName);
            result = members.contains(account);
            if (result) {
                members.remove(account);
                PipeListUtils.removeItemFromBuilder(memberBuilder, account);
                preferences.put("contact.group.order_list_prefix" + groupName, (Serializable) memberBuilder.toString());
                if (isNeedNotify) {
                    deleteGroupFlagAndNotify(groupName, account, false);
                }
            }
        }
        if (isNeedNotify && result) {
            notifyListeners(1, 2, new String[]{groupName});
        }
        return result;
    }

    /**
     * Clears the flags, then forgets the list both in memory and in preferences. Returns whether a
     * list was loaded. clearGroupMembers notifies from inside this lock, which is reentrant.
     */
    public boolean clearGroupOrder(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return false;
        }
        boolean result = false;
        synchronized (orderBuilders) {
            clearGroupMembers(groupName);
            result = orderSets.remove(groupName) != null;
            orderBuilders.remove(groupName);
            preferences.remove("contact.group.order_list_prefix" + groupName);
            return result;
        }
    }

    /**
     * Loads each list once: a cached builder ends the call. An absent or empty preference gives an
     * empty list, which is cached too, so later calls find a set for every loaded name.
     */
    private void loadGroupOrder(String groupName) {
        synchronized (orderBuilders) {
            if (null != orderBuilders.get(groupName)) {
                return;
            }
            StringBuilder buffer = new StringBuilder();
            LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>();
            String orderList = (String) preferences.get("contact.group.order_list_prefix" + groupName, (Serializable) null);
            String[] hidArray = null;
            if (!TextUtils.isEmpty(orderList)) {
                // Example: a|b|c becomes a set of a, b, c in that order. The raw string becomes
                // the builder, so later edits keep its format.
                hidArray = orderList.split("\\|");
            }
            if (hidArray != null && hidArray.length > 0) {
                for (int i = 0; i < hidArray.length; i++) {
                    linkedHashSet.add(hidArray[i]);
                }
                buffer.append(orderList);
            }
            orderBuilders.put(groupName, buffer);
            orderSets.put(groupName, linkedHashSet);
        }
    }

    /**
     * Returns a copy, so callers can iterate while other threads edit the list.
     */
    public LinkedHashSet<String> getGroupMembers(String groupName) {
        synchronized (orderBuilders) {
            loadGroupOrder(groupName);
            LinkedHashSet<String> linkedHashSet = orderSets.get(groupName);
            if (linkedHashSet != null) {
                linkedHashSet = new LinkedHashSet<String>(linkedHashSet);
            }
            return linkedHashSet;
        }
    }


    /**
     * Not null, because loading always leaves a set in place; an unknown name yields an empty
     * array.
     */
    public String[] getGroupMemberArray(String groupName) {
        synchronized (orderBuilders) {
            LinkedHashSet<String> linkedHashSet = getGroupMembers(groupName);
            return linkedHashSet.toArray(new String[linkedHashSet.size()]);
        }
    }

    /**
     * Adds the accounts to the own profile's extraLabels, skipping ones already present.
     * refreshPersonalBlacklist fills the same list from the server's blocked-by list. A notice
     * triggered by the own account is ignored. The relation-changed broadcast is sent even when no
     * profile is loaded.
     */
    private void onBlacklistedByContact(List<String> acccounts, String triggerBy) {
        if (null == acccounts || acccounts.isEmpty()) {
            return;
        }
        ContactEntry entry = UserDataManager.getAccountManager().getProfile();
        if (entry != null) {
            if (entry.account.equals(triggerBy)) {
                FileLogger.info("[wq] Abandon the blocking notification sent to you by the server");
                return;
            }
            for (String account : acccounts) {
                if (entry.extraLabels != null && !entry.extraLabels.contains(account)) {
                    entry.extraLabels.add(account);
                }
            }
            UserDataManager.getAccountManager().updateProfile(entry);
            UserDataManager.getContactManager().saveContact(entry);
        }
        Broadcasts.sendAction("dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED");
    }

    /**
     * Reverse of the method above: the accounts leave extraLabels.
     */
    private void onUnblockedByContact(List<String> acccounts, String triggerBy) {
        if (null == acccounts || acccounts.isEmpty()) {
            return;
        }
        ContactEntry entry = UserDataManager.getAccountManager().getProfile();
        if (entry != null) {
            if (entry.account.equals(triggerBy)) {
                FileLogger.info("[wq] Abandon the unblocking notification sent to you by the server");
                return;
            }
            for (String account : acccounts) {
                if (entry.extraLabels != null && entry.extraLabels.contains(account)) {
                    entry.extraLabels.remove(account);
                }
            }
            UserDataManager.getAccountManager().updateProfile(entry);
            UserDataManager.getContactManager().saveContact(entry);
        }
        Broadcasts.sendAction("dalveno.actions.ACTION_MESSAGE_ACTIVITY_FRIEND_RELATION_CHANGED");
    }

    /**
     * Packets without addContactRequest are ignored. NearBy requests use their own list; every
     * other add type goes to the invite lists.
     */
    private void handlePeerPush(final PayloadHyperText packet) {
        if (packet == null || packet.addContactRequest == null) {
            return;
        }
        String srcHid = PhoneNumberHelper.internationalNumberToHid(packet.from);
        if (TextUtils.equals(packet.addByType, "NearBy")) {
            handleNearbyRequest(packet, srcHid);
        } else {
            handleInviteRequest(packet, srcHid);
        }
    }

    /**
     * A request (true) stores the message text, using a resource string when the body is empty. It
     * then writes the apply card and queues the account as a request with count 1, and
     * processPendingContacts flags it. Otherwise the nearby list is updated and flagged at once.
     */
    private void handleNearbyRequest(PayloadHyperText packet, String srcHid) {
        if (packet.addContactRequest) {
            String body = packet.body3;
            setContactRequest(srcHid, TextUtils.isEmpty(body) ? context.getString(R.string.gl) : body);
            handleFriendApply(srcHid, packet);
            queueRecentContact(srcHid, 1, packet);
        } else {
            setContactRequest(srcHid, packet.body3);
            moveMemberToFirst("contact.group.name.invite_contact_from_nearby", srcHid);
            setGroupMemberFlag("contact.group.name.invite_contact_from_nearby", srcHid);
            handleFriendApply(srcHid, packet);
        }
    }

    /**
     * Same split as for nearby requests, but the account is filed into the invite and
     * recommend_and_request lists. Afterwards the flagged invite members form the unread set shown
     * in a notification.
     */
    private void handleInviteRequest(PayloadHyperText packet, String srcHid) {
        if (packet.addContactRequest != null && packet.addContactRequest) {
            String body = packet.body3;
            setContactRequest(srcHid, TextUtils.isEmpty(body) ? context.getString(R.string.gl) : body);
            FileLogger.info("[wq]FriendApply hyper text " + packet.getBody() + " add type " + packet.addByType + " from " + packet.from + " body " + packet.body3);
            handleFriendApply(srcHid, packet);
            queueRecentContact(srcHid, 1, packet);
        } else {
            setContactRequest(srcHid, packet.body3);
            moveMemberToFirst("contact.group.name.invite_contact", srcHid);
            setGroupMemberFlag("contact.group.name.invite_contact", srcHid);
            moveMemberToFirst("contact.group.name.recommend_and_request", srcHid);
            setGroupMemberFlag("contact.group.name.recommend_and_request", srcHid);
            handleFriendApply(srcHid, packet);
        }
        // Unread members are the last unreadCount entries of the invite list, copied newest first.
        // Example: list a, b, c, d with two flags gives d, c.
        int unreadCount = countGroupMemberFlags("contact.group.name.invite_contact");
        if (unreadCount == 0) {
            FileLogger.debug("New friend request may be none.");
            return;
        }
        String[] all = getGroupMemberArray("contact.group.name.invite_contact");
        String[] unread = new String[unreadCount];
        if (all.length > 0 && all.length >= unreadCount) {
            for (int i = all.length - 1; i > all.length - 1 - unreadCount; i--) {
                unread[all.length - 1 - i] = all[i];
            }
            NotificationHelper.notifyFriendRequest(packet.body3, unread);
        } else {
            FileLogger.debug("New friend request length or unread count may be wrong.");
        }
    }

    /**
     * Queues an incoming request for processPendingContacts, which runs at once. Empty, own and
     * main-contact accounts are not queued. The count i becomes the entry's add source, and a
     * value of 1 makes refreshGroupsFor set the unread flags.
     */
    private void queueRecentContact(String account, int i, PayloadHyperText packet) {
        if (TextUtils.isEmpty(account)) {
            return;
        }

        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        if (isMainContact(account)) {
            return;
        }
        if (account.equals(loginEntry.hid)) {
            return;
        }
        TaskQueueStore.QueueEntry entry = new TaskQueueStore.QueueEntry();
        entry.key = account;
        entry.displayName = packet.addByType;
        entry.info1 = packet.addByInfo;
        entry.info2 = packet.addByDesc;
        entry.count = i;
        pendingStore.saveRequestEntry(entry);
        processPendingContacts();
    }

    /**
     * Drains queued requests after refreshing their profiles; entries without a stored contact
     * stay queued. Requests from accounts already in the main group are cleared from the invite,
     * recommend_and_request and nearby lists together with their flags. Other accounts get their
     * source details saved and are placed by refreshGroupsFor.
     */
    private void processPendingContacts() {
        String[] items = pendingStore.listRequestIds();
        if (null == items || 0 == items.length) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        refreshGroupMembersOf(loginEntry, false, false, items);
        for (int i = 0; i < items.length; i++) {
            TaskQueueStore.QueueEntry entry = pendingStore.getRequestEntry(items[i]);
            if (null == entry || !entry.isValid()) {
                continue;
            }
            if (entry.key.equals(loginEntry.hid)) {
                pendingStore.removeRequestEntry(entry.key);
                continue;
            }
            ContactEntry contactEntry = getContact(entry.key);
            if (null == contactEntry) {
                continue;
            }
            pendingStore.removeRequestEntry(entry.key);
            if (isMainContact(entry.key)) {
                removeMembersFromGroup("contact.group.name.invite_contact", new String[]{entry.key});
                deleteGroupFlagAndNotify("contact.group.name.invite_contact", entry.key, false);
                removeGroupMember("contact.group.name.invite_contact", entry.key);

                deleteGroupFlagAndNotify("contact.group.name.recommend_and_request", entry.key, false);
                removeGroupMember("contact.group.name.recommend_and_request", entry.key);

                deleteGroupFlagAndNotify("contact.group.name.invite_contact_from_nearby", entry.key, false);
                removeGroupMember("contact.group.name.invite_contact_from_nearby", entry.key);
            } else {
                contactEntry.source = entry.displayName;
                contactEntry.sourceDetail = entry.info1;
                contactEntry.sourceTag = entry.info2;
                contactEntry.addSource = entry.count;
                contactEntry.extraTime = System.currentTimeMillis();
                saveContact(contactEntry);
                refreshGroupsFor(contactEntry);
            }
        }
        notifyListeners(1, 1, null);
    }

    /**
     * NearBy requests go to the end of the nearby list; others go to the end of the invite and
     * combined lists. Only addSource 1 sets the unread flags.
     */
    private void refreshGroupsFor(ContactEntry entry) {
        if (TextUtils.equals(entry.source, "NearBy")) {
            moveMemberToFirst("contact.group.name.invite_contact_from_nearby", entry.account);
            if (entry.addSource == 1) {
                setGroupMemberFlag("contact.group.name.invite_contact_from_nearby", entry.account);
            }
        } else {
            moveMemberToFirst("contact.group.name.invite_contact", entry.account);
            moveMemberToFirst("contact.group.name.recommend_and_request", entry.account);
            if (entry.addSource == 1) {
                setGroupMemberFlag("contact.group.name.invite_contact", entry.account);
                setGroupMemberFlag("contact.group.name.recommend_and_request", entry.account);
            }
        }
    }

    /**
     * Checks that it is off the UI thread before handing out the phone-book source.
     */
    private ContactSource getContactSource() {
        ThreadUtils.ensureNonUiThread();
        return UserDataManager.getSystemContactManager();
    }

    /**
     * Errors from loading are logged and reported rather than thrown.
     */
    public void loadContacts() {
        try {
            loadContactData();
        } catch (Throwable ex) {
            FileLogger.info("unable to load data", ex);
            UserDataManager.logLoadError(ex);
        }
    }

    /**
     * Rebuilds the in-memory state from preferences in this order: group ids and names, legacy
     * contact migration, the new-friends list, a one-time merge of the recommend and invite lists,
     * the fixed groups, and finally the push handlers. Registering last means packets reach these
     * handlers only after the maps they use are filled.
     */
    void loadContactData() {
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                // The name-order setting is read on an IO thread; the static
                // ContactEntry.defaultNameFirst may be set after this method returns.
                ContactEntry.defaultNameFirst = UserDataManager.getUserSettings().getDisplayNameAsChinese();
            }
        });
        String allGroups = (String) preferences.get("contact.allGroups", (Serializable) "");
        String[] groupIdStrings = null;
        if (!TextUtils.isEmpty(allGroups)) {
            groupIdStrings = allGroups.split("\\|");
        }
        allGroupsBuilder.setLength(0);
        if (groupIdStrings != null) {
            for (String groupIdString : groupIdStrings) {
                long groupId = -1;
                try {
                    // Ids are stored as hex, so 00001a parses to 26. A part that cannot be parsed
                    // leaves -1 and is skipped.
                    groupId = Long.parseLong(groupIdString, 16);
                } catch (NumberFormatException e) {
                }
                if (groupId >= 0) {
                    groupIds.add(groupId);
                }
            }
            allGroupsBuilder.append(allGroups);
        }
        FileLogger.info("load all groups: " + allGroups);
        for (long groupId : groupIds) {
            // A group with no stored name gets a fallback name, Group: followed by the id, so it
            // still maps to an id.
            String groupName = preferences.get("contact.group.name-" + groupId, "Group: " + groupId);
            groupIdByName.put(groupName, groupId);
            FileLogger.info("load group names: " + groupName + ", groupId: " + groupId);
        }
        nextGroupId = preferences.get("contact.group.nextId", 0L);

        // Legacy data under contact.allPeople is migrated into slots. The cleanup runs only until
        // the contact_list_changed flag is set.
        if (preferences.contains("contact.allPeople")) {
            String oldData = (String) preferences.get("contact.allPeople", (Serializable) "");
            if (!TextUtils.isEmpty(oldData)) {
                migrateLegacyContacts(oldData);
                if (!preferences.get("contact.flag.contact_list_changed", false)) {
                    cleanLegacyContacts();
                }
            }
        }
        newFriendsBuilder.setLength(0);
        newFriendEntries.clear();
        String newFriendEntryString = (String) preferences.get("contact.friends.new.list", (Serializable) "");
        if (!TextUtils.isEmpty(newFriendEntryString)) {
            String[] arr1 = newFriendEntryString.split("\\|");
            int size = arr1 != null ? arr1.length : 0;
            if (arr1 != null && size > 0) {
                for (int i = 0; i < size; i++) {
                    // Entries that fail to parse or have an empty account are left out of the map,
                    // though the raw string is still kept as the builder.
                    ContactIndexEntry entry = ContactIndexEntry.create(arr1[i], pinyinHelper);
                    if (entry == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(entry.account)) {
                        newFriendEntries.put(entry.account, entry);
                    }
                }
                newFriendsBuilder.append(newFriendEntryString);
            }
        }
        // Runs once: members of the old recommend and invite lists are moved into
        // recommend_and_request with their unread flags carried over. The merged flag stops this
        // from running again.
        if (!preferences.get("contact.flag.recommend_and_request_merged", false)) {
            String[] recommendList = getGroupMemberArray("contact.group.name.recommend");
            if (recommendList != null) {
                for (String each : recommendList) {
                    moveMemberToFirst("contact.group.name.recommend_and_request", each);
                    if (setGroupMemberFlagBool("contact.group.name.recommend", each)) {
                        setGroupMemberFlag("contact.group.name.recommend_and_request", each);
                    }
                }
            }
            String[] inviteList = getGroupMemberArray("contact.group.name.invite_contact");
            if (inviteList != null) {
                for (String each : inviteList) {
                    moveMemberToFirst("contact.group.name.recommend_and_request", each);
                    if (setGroupMemberFlagBool("contact.group.name.invite_contact", each)) {
                        setGroupMemberFlag("contact.group.name.recommend_and_request", each);
                    }
                }
            }
            preferences.put("contact.flag.recommend_and_request_merged", true);
        }
        // Fixed groups are created empty when missing. removeMembersById deletes a group once its
        // last member leaves, so this step may recreate them.
        if (getGroupId("contact.group.name.main_contact") < 0) {
            createGroup("contact.group.name.main_contact", new String[0]);
        }
        if (getGroupId("contact.group.name.groups") < 0) {
            createGroup("contact.group.name.groups", new String[0]);
        }
        if (getGroupId("contact.group.name.active_contacts") < 0) {
            createGroup("contact.group.name.active_contacts", new String[0]);
        }
        if (getGroupId("contact.group.name.chatroom") < 0) {
            createGroup("contact.group.name.chatroom", new String[0]);
        }
        if (getGroupId("contact.group.name.subscription") < 0) {
            createGroup("contact.group.name.subscription", new String[0]);
        }
        // Each handler is registered under its packet type with the argument 6;
        // unregisterListeners removes them with the same arguments.
        PushDispatcher.addPacketHandler("Notification", 6, notificationListener);
        PushDispatcher.addPacketHandler("HyperText", 6, hyperTextListener);
        PushDispatcher.addPacketHandler("Event", 6, eventListener);
    }

    public void unregisterListeners() {
        PushDispatcher.removePacketHandler("Notification", 6, notificationListener);
        PushDispatcher.removePacketHandler("HyperText", 6, hyperTextListener);
        PushDispatcher.removePacketHandler("Event", 6, eventListener);
    }

    /**
     * Gives each readable legacy account the next slot number in list order and writes both the
     * entry and its slot-to-account key. Unreadable accounts get no slot. Example: three accounts
     * with the second unreadable gives slots 0 and 1, and NEXT_SLOT_ID becomes 2.
     */
    private synchronized void migrateLegacyContacts(String oldFormatData) {
        String[] accountArray = TextUtils.isEmpty(oldFormatData) ? null : TextUtils.split(oldFormatData, "\\|");
        if (accountArray == null || accountArray.length == 0) {
            return;
        }
        int slotId = 0;
        for (String account : accountArray) {
            ContactEntry entry = getContact(account);
            if (entry != null) {
                entry.rowId = slotId++;
                preferences.put("contact.people-" + account, entry);
                preferences.put("contact.SLOT_2_ACCOUNT-" + entry.rowId, account);
                FileLogger.info("migrate old contacts: " + entry.rowId + " " + entry);
            } else {
                FileLogger.info("failed to load: " + account + ", migration skipped");
            }
        }
        preferences.remove("contact.allPeople");
        preferences.put("contact.NEXT_SLOT_ID", slotId);
        FileLogger.info("migration done. total contacts: " + slotId);
    }

    /**
     * One-time cleanup of migrated contacts. Type-three accounts are removed from the main group
     * and deleted. Accounts accepted by isSpecialAccount move from the main group to the groups
     * list, with their profiles refetched on a new thread, or are deleted when they were not main
     * contacts. The old recommend and invite numeric groups are then deleted and the done flag is
     * set.
     */
    private void cleanLegacyContacts() {
        String[] accounts = getAllContactAccounts();
        if (accounts != null && accounts.length > 0) {
            final LinkedList<String> removal = new LinkedList<String>();
            LinkedList<String> restore = new LinkedList<String>();
            for (String account : accounts) {
                if (account == null) {
                    continue;
                }
                account = account.trim();
                if (TextUtils.isEmpty(account)) {
                    continue;
                }
                if (ContactTypeChecks.isTypeThree(account)) {
                    restore.add(account);
                } else if (isSpecialAccount(account)) {
                    if (isMainContact(account)) {
                        removal.add(account);
                    } else {
                        removeMembersFromGroup("contact.group.name.groups", new String[]{account});
                        removeContact(account);
                    }
                }
            }
            if (!restore.isEmpty()) {
                for (String account : restore) {
                    removeMembersFromGroup("contact.group.name.main_contact", new String[]{account});
                    removeContact(account);
                }
            }
            if (!removal.isEmpty()) {
                final String[] removalArray = removal.toArray(new String[removal.size()]);
                removeMembersFromGroup("contact.group.name.main_contact", removalArray);
                addMembersToGroup("contact.group.name.groups", removalArray);
                new PriorityThread(new Runnable() {
                    @Override
                    public void run() {
                        resetContactProfiles(removal);
                    }
                }).start();
            }
        }
        deleteGroupByName("contact.group.name.recommend");
        deleteGroupByName("contact.group.name.invite_contact");
        preferences.put("contact.flag.contact_list_changed", true);
    }

    /**
     * Counts the trimmed members of the main group, skipping blank, type-three, special and
     * isNumber809 accounts.
     */
    public int countMainContacts() {
        final String[] accounts = getGroupAccounts("contact.group.name.main_contact");
        List<String> mainContact = new ArrayList<>();
        if (accounts != null && accounts.length > 0) {
            for (String account : accounts) {
                if (account == null) {
                    continue;
                }
                account = account.trim();
                if (TextUtils.isEmpty(account) || ContactTypeChecks.isTypeThree(account) || isSpecialAccount(account)) {
                    continue;
                }
                if (PhoneNumberHelper.isNumber809(account)) {
                    continue;
                }
                PhoneNumberHelper.hidToInternationalNumber(account);
                mainContact.add(account);
            }
        }
        return mainContact.size();
    }

    /**
     * True when any entry is stored for the account; the face getters use this as their gate.
     */
    public boolean hasContactEntry(String account) {
        return preferences.contains("contact.people-" + account);
    }

    /**
     * A contact that was added once and is no longer a friend: its entry and add time are kept
     * after removal, but it is out of the main and group lists.
     */
    public boolean isDeleted(String account) {
        if (TextUtils.isEmpty(account) || getContactDirect(account) == null) {
            return false;
        }
        return !isMainContact(account) && !isInGroupsList(account) && getAddTime(account) > 0;
    }

    /**
     * Main-contact status is membership in the numeric main group, not in any order list.
     */
    public boolean isMainContact(String account) {
        return isInGroup("contact.group.name.main_contact", account);
    }

    /**
     * Joined groups are the members of the numeric groups list.
     */
    public boolean isInGroupsList(String account) {
        return isInGroup("contact.group.name.groups", account);
    }

    /**
     * Feedback and team accounts count as subscriptions whether or not they are in the group.
     */
    public boolean isSubscription(String account) {
        if(AccountUtils.isFeedbackAccount(account) || AccountUtils.isTeamAccount(account))
            return true;
        return isInGroup("contact.group.name.subscription", account);
    }

    /**
     * The latest state per hid replaces the previous one; null entries are ignored.
     */
    public void putOnlineState(OnlineStateEntry onlineStateEntry) {
        if (onlineStateEntry != null) {
            onlineStates.put(onlineStateEntry.hid, onlineStateEntry);
        }
    }

    /**
     * Walks slots 0 up to NEXT_SLOT_ID minus 1 and collects distinct accounts. Empty or repeated
     * slots are logged and skipped, so the result can be shorter than the counter. The order is
     * that of the HashSet, not slot order.
     */
    public String[] getAllContactAccounts() {
        int nextSlotId = preferences.get("contact.NEXT_SLOT_ID", 0);
        HashSet<String> set = new HashSet<String>();
        for (int slotId = 0; slotId < nextSlotId; slotId++) {
            String account = preferences.get("contact.SLOT_2_ACCOUNT-" + slotId, "");
            if (TextUtils.isEmpty(account)) {
                FileLogger.info("ERROR: empty account for slot: " + slotId);
            } else if (set.contains(account)) {
                FileLogger.info("ERROR: duplicated error: slot=" + slotId + ", account: " + account);
            } else {
                set.add(account);
            }
        }
        if (nextSlotId != set.size()) {
            FileLogger.info("ERROR: inconsistent data found: total=" + nextSlotId + ", got=" + set.size());
        }
        return set.toArray(new String[set.size()]);
    }

    /**
     * An unknown name gives id -1, which yields null.
     */
    public String[] getGroupAccounts(String groupName) {
        return getGroupMembersById(getGroupId(groupName));
    }

    /**
     * Returns null for an unknown id or a group with no members, so callers must check for null.
     * The list is loaded from preferences when the cache holds nothing for the group.
     */
    private synchronized String[] getGroupMembersById(long groupId) {
        if (groupId < 0) {
            return null;
        }
        LinkedList<ContactIndexEntry> entries = groupMemberEntries.get(groupId);
        if (entries == null || entries.isEmpty()) {
            loadGroupMembers(groupId);
            entries = groupMemberEntries.get(groupId);
            if (entries == null || entries.isEmpty()) {
                return null;
            }
        }
        int count = entries.size();
        String[] array = new String[count];
        for (int i = 0; i < count; i++) {
            array[i] = entries.get(i).account;
        }
        return array;
    }

    /**
     * -1 for an empty name; otherwise the count for the named group's id.
     */
    public synchronized int countGroupMembers(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return -1;
        }
        return countGroupMembersById(getGroupId(groupName));
    }

    /**
     * Returns -1 for an unknown id and 0 when nothing is stored for the group.
     */
    private synchronized int countGroupMembersById(long groupId) {
        FileLogger.info("groupId:" + groupId);
        if (groupId < 0) {
            return -1;
        }
        LinkedHashSet<String> members = groupMemberSets.get(groupId);
        if (members == null) {
            loadGroupMembers(groupId);
            members = groupMemberSets.get(groupId);
            if (members == null) {
                return 0;
            }
        }
        return members.size();
    }

    public synchronized int[] getGroupLetterCounts(String groupName) {
        return getGroupLetterCountsById(getGroupId(groupName));
    }

    /**
     * Returns a copy of the counts, so callers cannot change the cache. Returns null for unknown
     * or empty groups.
     */
    private synchronized int[] getGroupLetterCountsById(long groupId) {
        if (groupId < 0) {
            FileLogger.info("Unknown group id");
            return null;
        }
        int[] groupLetters = groupLetterCounts.get(groupId);
        if (null == groupLetters || 0 == groupLetters.length) {
            loadGroupMembers(groupId);
            groupLetters = groupLetterCounts.get(groupId);
            if (null == groupLetters || groupLetters.length == 0) {
                return null;
            }
        }
        int[] counts = new int[groupLetters.length];
        System.arraycopy(groupLetters, 0, counts, 0, groupLetters.length);
        return counts;
    }

    /**
     * Maps a key's first character to a bucket: A gives 1 and Z gives 26. Anything else, including
     * lower-case letters, digits and an empty key, falls into bucket 0. Example: c gives 99 - 65 +
     * 1 = 35, which is over 26, so it goes to bucket 0.
     */
    private void incrementLetterCount(int[] counts, String firstLetterOfName) {
        int letterIndex = TextUtils.isEmpty(firstLetterOfName) ? -1 : firstLetterOfName.charAt(0) - 'A' + 1;
        if (letterIndex < 0) {
            letterIndex = 0;
        }
        if (letterIndex > 26) {
            letterIndex = 0;
        }
        counts[letterIndex]++;
    }

    /**
     * Uses the same bucket rule as incrementLetterCount, so a key counted in by one is counted out
     * of the same bucket by the other.
     */
    private void decrementLetterCount(int[] counts, String firstLetterOfName) {
        int letterIndex = TextUtils.isEmpty(firstLetterOfName) ? -1 : firstLetterOfName.charAt(0) - 'A' + 1;
        if (letterIndex < 0) {
            letterIndex = 0;
        }
        if (letterIndex > 26) {
            letterIndex = 0;
        }
        counts[letterIndex]--;
    }

    /**
     * Lists each non-empty bucket once: bucket 0 as #, and buckets 1 to 26 as A to Z via 64 plus
     * the index. Example: 2 in bucket 0 and 3 in bucket 2 give #, B.
     */
    public List<Character> getLetterSections(int[] letterCounts) {
        LinkedList<Character> result = new LinkedList<Character>();
        int letterRange = letterCounts != null ? letterCounts.length : 0;
        for (int i = 0; i < letterRange; i++) {
            if (letterCounts[i] > 0) {
                if (i == 0) {
                    result.add('#');
                } else {
                    result.add((char) (64 + i));
                }
            }
        }
        result.isEmpty();
        return result;
    }

    /**
     * Repeats each bucket's symbol once per member, giving one symbol per row in group order.
     * Example: 2 in bucket 0 and 1 in bucket 3 give #, #, C.
     */
    public List<Character> getLetterList(int[] letterCounts) {
        List<Character> result = new ArrayList<Character>();
        int letterRange = letterCounts == null ? 0 : letterCounts.length;
        for (int i = 0; i < letterRange; i++) {
            if (letterCounts[i] > 0) {
                char symbol = i == 0 ? '#' : (char) (64 + i);
                for (int count = 0; count < letterCounts[i]; count++) {
                    result.add(symbol);
                }
            }
        }
        return result;
    }

    /**
     * Gives the row where each non-empty bucket starts, as a running sum of the counts. Example:
     * counts 2, 0, 3, 1 in buckets 0 to 3 give offsets 0, 2, 5.
     */
    public List<Integer> getLetterOffsets(int[] letterCounts) {
        LinkedList<Integer> result = new LinkedList<Integer>();
        int letterRange = letterCounts != null ? letterCounts.length : 0;
        int offset = 0;
        for (int i = 0; i < letterRange; i++) {
            if (letterCounts[i] > 0) {
                result.add(offset);
                offset += letterCounts[i];
            }
        }
        result.isEmpty();
        return result;
    }

    /**
     * Add times use -1 as the absent value; isDeleted treats only positive times as an add.
     */
    public boolean setAddTime(String hid, long addTimeStamp) {
        return preferences.put("contact.friend.add_time_stamp-" + hid, addTimeStamp);
    }

    public long getAddTime(String hid) {
        return preferences.get("contact.friend.add_time_stamp-" + hid, -1L);
    }

    /**
     * Removes the stored add time and returns whether the key existed.
     */
    public boolean hasAddTime(String account) {
        return preferences.remove("contact.friend.add_time_stamp-" + account);
    }

    /**
     * Removes the account from the recommend, invite and combined lists together with their flags,
     * drops its per-account recommend-type list, and clears the stored request text.
     */
    public void removeRecommendation(String account) {
        removeGroupMember("contact.group.name.recommend", account);
        deleteGroupFlagAndNotify("contact.group.name.recommend", account, false);
        removeGroupMember("contact.group.name.invite_contact", account);
        deleteGroupFlagAndNotify("contact.group.name.invite_contact", account, false);
        removeGroupMember("contact.group.name.recommend_and_request", account);
        deleteGroupFlagAndNotify("contact.group.name.recommend_and_request", account, false);
        clearGroupOrder("contact.group.name.recommend_type.prefix-" + account);
        notifyListeners(1, 1, null);
        clearContactRequest(account);
    }

    /**
     * Saves and notifies listeners.
     */
    public boolean saveContact(ContactEntry entry) {
        return saveContact(entry, true);
    }

    /**
     * Stores a contact. The nickname sort key is recomputed on each save from the upper-cased
     * pinyin of the masked display name. A negative rowId reuses the slot of a stored entry with
     * the same account, or takes NEXT_SLOT_ID and bumps the counter. The entry is then written and
     * re-indexed in the fixed groups it belongs to. When notify is set, listeners get the account
     * with event 1.
     */
    public boolean saveContact(ContactEntry entry, boolean notify) {
        if (entry == null) {
            FileLogger.info("bad contact entry == null");
            return false;
        }
        if (DebugFlags.enabled) {
            FileLogger.info("contact: " + PhoneNumberHelper.hidToInternationalNumber(entry.account) + ", " + entry.getMaskedDisplayName(), new Throwable());
        }
        entry.nickname = pinyinHelper.toPinyin(entry.getMaskedDisplayName()).toUpperCase(Locale.getDefault());
        if (entry.rowId < 0) {
            ContactEntry existing = getContact(entry.account);
            if (existing == null) {
                // allocate new slot ID
                int nextSlotId = preferences.get("contact.NEXT_SLOT_ID", 0);
                entry.rowId = nextSlotId;
                preferences.put("contact.NEXT_SLOT_ID", nextSlotId + 1);
                FileLogger.info("allocating slotID: " + entry.rowId);
            } else {
                // reuse existing slot ID.
                entry.rowId = existing.rowId;
                FileLogger.info("reuse existing slotID: " + entry.rowId);
            }
        }
        preferences.put("contact.SLOT_2_ACCOUNT-" + entry.rowId, entry.account);
        preferences.invalidate("contact.people-" + entry.account);
        preferences.put("contact.people-" + entry.account, entry);
        refreshGroupsForAll(entry);
        if (notify) {
            notifyListeners(1, 1, new String[]{entry.account});
        }
        return true;
    }

    /**
     * Re-indexes with the notifying variant below.
     */
    private boolean refreshGroupsForAll(ContactEntry entry) {
        return refreshGroupsForAndNotify(entry, true);
    }

    /**
     * Re-indexes the account in each of the five fixed groups it belongs to, without notifying,
     * and returns whether any was found. Other groups keep the old index line until the account is
     * re-added to them.
     */
    private boolean refreshGroupsForAndNotify(ContactEntry entry, boolean notify) {
        if (entry == null) {
            return false;
        }
        boolean hasChange = false;
        long[] groupIds = getGroupIdsOf(entry.account);
        if (groupIds != null && groupIds.length > 0) {
            long mainId = getGroupId("contact.group.name.main_contact");
            long groupsId = getGroupId("contact.group.name.groups");
            long activeId = getGroupId("contact.group.name.active_contacts");
            long chattingRoomId = getGroupId("contact.group.name.chatroom");
            long subId = getGroupId("contact.group.name.subscription");
            for (long groupId : groupIds) {
                if (mainId == groupId || groupsId == groupId || activeId == groupId
                        || chattingRoomId == groupId || subId == groupId) {
                    // re-index the member so its sort position follows the new name
                    addMembersByIdWithNotify(groupId, false, new String[]{entry.account});
                    hasChange = true;
                }
            }
        }
        return hasChange;
    }

    /**
     * Deletes a contact and keeps the slots dense by moving the account in the last slot into the
     * freed one. Example: with five slots, removing rowId 2 moves slot 4's account to slot 2, sets
     * NEXT_SLOT_ID to 4 and drops slot key 4. Once the entry is found, the finally block removes
     * it, flushes and notifies on every path, including the early returns.
     */
    public synchronized void removeContact(String account) {
        ContactEntry entry = getContact(account);
        if (entry == null) {
            return;
        }
        try {
            faceCache.remove("contact.face-" + account);
            faceCache.remove("contact.face-v1-" + account);
            faceCache.remove("contact.face.thumb-v1-" + account);
            faceCache.remove("contact.face.radius.thumb-v1-" + account);

            if (!TextUtils.isEmpty(entry.ycid)) {
                preferences.remove("contact.evbenex.identifier-" + entry.ycid);
            }
            int lastSlotId = preferences.get("contact.NEXT_SLOT_ID", 0);
            lastSlotId--;
            // A counter of zero leaves nothing to swap; the counter key is removed and the slot
            // keys are left alone.
            if (lastSlotId < 0) {
                preferences.remove("contact.NEXT_SLOT_ID");
                FileLogger.info("serious error found: drop contacts data");
                return;
            }
            // swap slot IDs, then remove last ID
            FileLogger.info("swap slotID for removal: " + lastSlotId + " --> " + entry.rowId);
            // Removing the entry in the last slot only shrinks the counter.
            if (lastSlotId == entry.rowId) {
                preferences.put("contact.NEXT_SLOT_ID", lastSlotId);
                preferences.remove("contact.SLOT_2_ACCOUNT-" + lastSlotId);
                return;
            }
            String lastAccount = preferences.get("contact.SLOT_2_ACCOUNT-" + lastSlotId, "");
            ContactEntry lastEntry = getContact(lastAccount);
            // If the last slot's entry cannot be loaded, the slot keys are left as they were.
            if (null == lastEntry) {
                return;
            }
            // assign new slot id
            lastEntry.rowId = entry.rowId;
            preferences.put("contact.people-" + lastEntry.account, lastEntry);
            preferences.put("contact.NEXT_SLOT_ID", lastSlotId);
            preferences.remove("contact.SLOT_2_ACCOUNT-" + lastSlotId);
            preferences.put("contact.SLOT_2_ACCOUNT-" + lastEntry.rowId, lastEntry.account);
        } catch (Exception e) {
            FileLogger.info("failed to remove contact: " + account);
        } finally {
            preferences.remove("contact.people-" + account);
            preferences.flush();
            notifyListeners(1, 1, null);
        }
    }

    /**
     * Only one temporary contact is stored, and it is returned only when its account matches.
     */
    public ContactEntry getTemporaryContact(String account) {
        ContactEntry entry = (ContactEntry) preferences.get("contact.object.temporary", (Externalizable) null);
        if (entry == null) {
            return null;
        }
        if (!entry.account.equals(account)) {
            return null;
        }
        return entry;
    }

    public Bitmap getTemporaryFace(String account) {
        return faceCache.getBitmap("contact.face.temporey");
    }

    /**
     * Deletes the stored temporary contact and returns whether a key was removed.
     */
    public boolean hasTemporaryContact() {
        return preferences.remove("contact.object.temporary");
    }

    /**
     * Deletes the temporary face the same way.
     */
    public boolean hasTemporaryFace() {
        return faceCache.remove("contact.face.temporey");
    }

    /**
     * Loads the stored entry. A value that fails to load is removed, so later reads return null
     * instead of failing again.
     */
    public ContactEntry getContact(String account) {
        try {
            Externalizable serializable = preferences.get("contact.people-" + account, (Externalizable) null);
            if (serializable != null && serializable instanceof ContactEntry) {
                return (ContactEntry) serializable;
            }
        } catch (Throwable ex) {
            FileLogger.info("unable to load contactEntry: " + account, ex);
            preferences.remove("contact.people-" + account);
        }
        return null;
    }

    /**
     * Reads through peek instead of get, with the same key and the same type check.
     */
    public ContactEntry getContactDirect(String account) {
        Externalizable serializable = preferences.peek("contact.people-" + account, (Externalizable) null);
        return serializable instanceof ContactEntry ? (ContactEntry) serializable : null;
    }

    /**
     * Replaces the full face and drops the legacy face and both thumbs, so they are rebuilt from
     * the new face; listeners get event 32 with reason 3. Accounts without a stored entry are
     * refused.
     */
    public boolean saveFaceBitmap(String account, Bitmap newFace) {
        if (!hasContactEntry(account)) {
            return false;
        }
        if (newFace != null) {
            FileLogger.info("save face image for: " + account);
            faceCache.putBitmap("contact.face-v1-" + account, newFace);
            faceCache.remove("contact.face-" + account);
            faceCache.remove("contact.face.thumb-v1-" + account);
            faceCache.remove("contact.face.radius.thumb-v1-" + account);
            notifyListeners(32, 3, new String[]{account});
            return true;
        }
        return false;
    }

    /**
     * Same as saveFaceBitmap, but stores encoded bytes as received from the server.
     */
    private boolean saveFaceBytes(String account, byte[] faceBytes) {
        if (!hasContactEntry(account)) {
            return false;
        }
        if (faceBytes != null) {
            FileLogger.info("save face image for: " + account);
            faceCache.putBytes("contact.face-v1-" + account, faceBytes, 0, faceBytes.length);
            faceCache.remove("contact.face-" + account);
            faceCache.remove("contact.face.thumb-v1-" + account);
            faceCache.remove("contact.face.radius.thumb-v1-" + account);
            notifyListeners(32, 3, new String[]{account});
            return true;
        }
        return false;
    }

    /**
     * Returns the full face. Accounts without an entry are refused unless isNumber809 accepts
     * them. A legacy face is moved to the current key only if it is square. When no face exists,
     * or the legacy one is not square, a download is queued; the non-square bitmap is still
     * returned.
     */
    public Bitmap getFace(String account) {
        Bitmap fullFace;
        if (!hasContactEntry(account) && !PhoneNumberHelper.isNumber809(account)) {
            return null;
        }
        fullFace = faceCache.getBitmap("contact.face-v1-" + account);
        if (null == fullFace) {
            // fall back to the legacy face key and migrate it
            fullFace = faceCache.getBitmap("contact.face-" + account);
            if (fullFace != null) {
                faceCache.remove("contact.face-" + account);
            }
            if (fullFace != null && fullFace.getWidth() == fullFace.getHeight()) {
                if (DebugFlags.enabled) {
                    FileLogger.info("load full res face. found old face ==  w= " + fullFace.getWidth() + ", h=" + fullFace.getHeight() + ", " + getContact(account));
                }
                faceCache.putBitmap("contact.face-v1-" + account, fullFace);
            } else {
                queueFaceDownload(account);
            }
        } else if (DebugFlags.enabled) {
            FileLogger.info("load full res face: w=" + fullFace.getWidth() + ", h=" + fullFace.getHeight() + ", " + getContact(account));
        }
        return fullFace;
    }

    /**
     * Memory-only lookup of the full face, for callers that must not touch storage.
     */
    public Bitmap getCachedFace(String account) {
        if (!hasContactEntry(account)) {
            return null;
        }
        return faceCache.getMemoryBitmap("contact.face-v1-" + account);
    }

    /**
     * Thumbs are built on demand: a missing thumb is scaled to 100 by 100 from the full face and
     * stored. Without a face, null is returned, and getFace has queued a download.
     */
    public Bitmap getFaceThumb(String account) {
        if (!hasContactEntry(account) && !PhoneNumberHelper.isNumber809(account)) {
            return null;
        }
        Bitmap thumb = this.faceCache.getBitmap("contact.face.thumb-v1-" + account);
        if (thumb == null) {
            Bitmap face = getFace(account);
            if (face == null) {
                return null;
            }
            FileLogger.debug("rebuild thumb for: " + account);
            thumb = BitmapUtil.zoom(face, false, 100, 100, 4);
            faceCache.putBitmap("contact.face.thumb-v1-" + account, thumb);
        }
        return thumb;
    }

    /**
     * Memory-only lookup of the square thumb.
     */
    public Bitmap getCachedThumb(String account) {
        if (!hasContactEntry(account)) {
            return null;
        }
        return this.faceCache.getMemoryBitmap("contact.face.thumb-v1-" + account);
    }

    /**
     * Round thumbs are cut from the full face at 45 dp and stored both as PNG bytes and in memory.
     * If encoding gives no bytes, nothing is stored and the next call rebuilds it.
     */
    public Bitmap getRadiusThumb(String account) {
        if (!hasContactEntry(account) && !PhoneNumberHelper.isNumber809(account)) {
            FileLogger.info("no such contact: " + account + ", " + PhoneNumberHelper.hidToInternationalNumber(account));
            return null;
        }
        Bitmap thumb = this.faceCache.getBitmap("contact.face.radius.thumb-v1-" + account);
        if (thumb == null) {
            Bitmap face = getFace(account);
            if (face == null) {
                return null;
            }
            FileLogger.debug("rebuild thumb for: " + account);
            thumb = BitmapUtil.toCircle(face, DisplayUtils.dpToPxFloat(45));
            byte[] bytes = BitmapUtil.toByteArray(thumb, Bitmap.CompressFormat.PNG);
            if (bytes != null && bytes.length > 0) {
                faceCache.putBytes("contact.face.radius.thumb-v1-" + account, bytes, 0, bytes.length);
                faceCache.putMemoryBitmap("contact.face.radius.thumb-v1-" + account, thumb);
            }
        }
        return thumb;
    }

    /**
     * Memory-only lookup of the round thumb.
     */
    public Bitmap getCachedRadiusThumb(String account) {
        if (!hasContactEntry(account)) {
            FileLogger.info("no such contact: " + account + ", " + PhoneNumberHelper.hidToInternationalNumber(account));
            return null;
        }
        Bitmap thumb = this.faceCache.getMemoryBitmap("contact.face.radius.thumb-v1-" + account);
        return thumb;
    }

    /**
     * Last state received for the account, or null.
     */
    public OnlineStateEntry getOnlineState(String account) {
        return onlineStates.get(account);
    }

    /**
     * -1 for empty or unknown names. Most callers pass this straight on and rely on the negative
     * id.
     */
    private synchronized long getGroupId(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return -1;
        }
        Long groupId = groupIdByName.get(groupName);
        if (groupId != null) {
            return groupId;
        }
        FileLogger.debug("group: " + groupName + " not found");
        return -1;
    }

    /**
     * Numeric-group membership looked up by group name.
     */
    public boolean isInGroup(String groupName, String account) {
        return containsMember(getGroupId(groupName), account);
    }

    /**
     * Scans every known group and loads any that are not cached, so the cost grows with the number
     * of groups.
     */
    public synchronized long[] getGroupIdsOf(String account) {
        if (TextUtils.isEmpty(account)) {
            return new long[0];
        }
        List<Long> groups = new LinkedList<Long>();
        for (long groupId : groupIds) {
            if (containsMember(groupId, account)) {
                groups.add(groupId);
            }
        }
        long[] ids = new long[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            ids[i] = groups.get(i);
        }
        return ids;
    }

    /**
     * Loads the group on a cache miss. Returns false for a negative id, an empty account, or a
     * group with nothing stored.
     */
    public synchronized boolean containsMember(long groupId, String account) {
        if (groupId < 0 || TextUtils.isEmpty(account)) {
            return false;
        }
        Set<String> set = groupMemberSets.get(groupId);
        if (set == null) {
            loadGroupMembers(groupId);
            set = groupMemberSets.get(groupId);
        }
        return set != null && set.contains(account);
    }

    /**
     * For a known name, returns the existing id and adds any given members. Otherwise it allocates
     * an id, stores the name, appends the six-digit hex id to contact.allGroups and adds the
     * members. Example: id 26 is stored as 00001a.
     */
    public synchronized long createGroup(String groupName, String... members) {
        long groupId = getGroupId(groupName);
        FileLogger.info("create group " + groupName + ", " + groupId);
        if (groupId >= 0) {
            if (members != null && members.length > 0) {
                addMembersById(groupId, members);
            }
        } else {
            groupId = allocateGroupId();
            groupIds.add(groupId);
            groupIdByName.put(groupName, groupId);
            preferences.put("contact.group.name-" + groupId, groupName);
            String groupEntry = String.format("%06x", groupId);
            PipeListUtils.appendUnique(allGroupsBuilder, groupEntry);
            preferences.put("contact.allGroups", (Serializable) allGroupsBuilder.toString());
            if (members != null && members.length > 0) {
                addMembersById(groupId, members);
            }
        }
        return groupId;
    }

    /**
     * The counter is written on every allocation, so ids are not reused after a restart.
     */
    private synchronized long allocateGroupId() {
        long groupId = nextGroupId++;
        preferences.put("contact.group.nextId", nextGroupId);
        return groupId;
    }

    /**
     * An unknown name passes -1 on, which deleteGroupById logs and returns.
     */
    public synchronized long deleteGroupByName(String groupName) {
        return deleteGroupById(getGroupId(groupName));
    }

    public synchronized long addMembersToGroup(String groupName, String... members) {
        return addMembersByName(groupName, true, members);
    }

    /**
     * A missing group is created with the members, which also stores them.
     */
    public synchronized long addMembersByName(String groupName, boolean isNeedNotify, String... members) {
        long groupId = getGroupId(groupName);
        if (groupId < 0) {
            return createGroup(groupName, members);
        }
        return addMembersByIdWithNotify(groupId, isNeedNotify, members);
    }

    /**
     * An unknown name passes -1 on; nothing is stored for that id, so the call returns -1.
     */
    public synchronized long removeMembersFromGroup(String groupName, String... members) {
        return removeMembersById(getGroupId(groupName), members);
    }

    /**
     * Drops the group from all five caches, the id set, the name map and contact.allGroups, and
     * deletes its name and member keys. Returns -1 when no member key was stored, even though
     * everything else was still cleared.
     */
    public synchronized long deleteGroupById(long groupId) {
        if (groupId < 0) {
            FileLogger.info("unknown group id " + groupId);
            return groupId;
        }
        groupMemberSets.remove(groupId);
        groupMemberBuilders.remove(groupId);
        groupLetterCounts.remove(groupId);
        groupMemberEntries.remove(groupId);
        groupMemberIndex.remove(groupId);
        if (groupIds.contains(groupId)) {
            groupIds.remove(groupId);
            String groupName = null;
            for (Map.Entry<String, Long> entry : groupIdByName.entrySet()) {
                if (groupId == entry.getValue()) {
                    groupName = entry.getKey();
                    break;
                }
            }
            if (!TextUtils.isEmpty(groupName)) {
                groupIdByName.remove(groupName);
            }
            String groupString = String.format("%06x", groupId);
            PipeListUtils.removeItemFromBuilder(allGroupsBuilder, groupString);
            // An empty list removes the preference instead of writing an empty string.
            if (TextUtils.isEmpty(allGroupsBuilder)) {
                preferences.remove("contact.allGroups");
            } else {
                preferences.put("contact.allGroups", (Serializable) allGroupsBuilder.toString());
            }
        }
        preferences.remove("contact.group.name-" + groupId);
        if (!preferences.remove("contact.group.members-" + groupId)) {
            return -1;
        }
        return groupId;
    }

    /**
     * Adds members and notifies listeners.
     */
    public synchronized long addMembersById(long groupId, String... members) {
        return addMembersByIdWithNotify(groupId, true, members);
    }

    /**
     * Adds members to a numeric group in sorted position. addMemberEntry skips members without a
     * stored contact, and if none was added, nothing is written and -1 is returned. Otherwise the
     * index string is stored and listeners get event 1 when asked. Adding a member that is already
     * listed re-sorts it, which is how renames are re-indexed.
     */
    public synchronized long addMembersByIdWithNotify(long groupId, boolean isNeedNotify, String... members) {
        if (groupId < 0) {
            FileLogger.info("unknown group id " + groupId);
            return groupId;
        }
        if (members == null || members.length == 0) {
            FileLogger.info("members is empty for: " + groupId + ", could not add");
            return -1;
        }
        loadGroupMembers(groupId);
        LinkedHashSet<String> memberSet = groupMemberSets.get(groupId);
        if (null == memberSet) {
            memberSet = new LinkedHashSet<String>();
        }
        StringBuilder builder = groupMemberBuilders.get(groupId);
        if (null == builder) {
            builder = new StringBuilder();
        }
        int count = 0;
        for (String member : members) {
            if (addMemberEntry(groupId, builder, member)) {
                memberSet.add(member);
                count++;
            }
        }
        if (count <= 0) {
            return -1;
        }
        groupMemberBuilders.put(groupId, builder);
        groupMemberSets.put(groupId, memberSet);
        preferences.put("contact.group.members-" + groupId, (Serializable) builder.toString());
        if (isNeedNotify) {
            notifyListeners(1, 1, null);
        }
        return groupId;
    }

    /**
     * Places one member by insertion. Any old entry for the account is taken out of the list, the
     * index string and its letter bucket. The entry gets the current display name and nickname and
     * is inserted before the first entry it sorts below, or appended. The new line goes into the
     * string before the next entry's line, keeping the string in list order. Both old line forms
     * are removed, covering strings written before names were URL-encoded.
     */
    private synchronized boolean addMemberEntry(long groupId, StringBuilder builder, String member) {
        ContactEntry contactEntry = getContact(member);
        if (contactEntry == null) {
            FileLogger.info("unable to load contact: " + member + ", failed to add to group: " + groupId);
            return false;
        }
        HashMap<String, ContactIndexEntry> indexEntryMap = groupMemberIndex.get(groupId);
        if (null == indexEntryMap) {
            indexEntryMap = new HashMap<String, ContactIndexEntry>();
        }
        ContactIndexEntry originalIndexEntry = indexEntryMap != null ? indexEntryMap.get(member) : null;
        String originalIndexLine = originalIndexEntry != null ? originalIndexEntry.getIndexLine() : "";
        String originalLegacyLine = originalIndexEntry != null ? originalIndexEntry.getLegacyLine() : "";
        String originalFirstLetter = originalIndexEntry != null ? originalIndexEntry.remark : "";
        if (originalIndexEntry == null) {
            originalIndexEntry = ContactIndexEntry.create(member, pinyinHelper);
        }
        if (originalIndexEntry == null) {
            return false;
        }
        originalIndexEntry.updateNameAndRemark(contactEntry.getMaskedDisplayName(), contactEntry.nickname);
        String indexEntryLine = originalIndexEntry.getIndexLine();
        //Pop duplicate
        LinkedList<ContactIndexEntry> list = groupMemberEntries.get(groupId);
        if (list == null) {
            list = new LinkedList<ContactIndexEntry>();
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).account.equals(contactEntry.account)) {
                list.remove(i);
            }
        }
        //Insert index
        String nextEntryIndexLine = null;
        // Stops at the first entry that sorts after the new one. nextEntryIndexLine stays null
        // when there is none, which means append.
        for (int i = 0, total = list.size(); i < total; i++) {
            ContactIndexEntry current = list.get(i);
            if (originalIndexEntry.compareWith(current) < 0) {
                nextEntryIndexLine = current.getIndexLine();
                list.add(i, originalIndexEntry);
                break;
            }
        }
        //Update indexed build
        if (!TextUtils.isEmpty(originalIndexLine)) {
            PipeListUtils.removeItemFromBuilder(builder, originalLegacyLine);
            PipeListUtils.removeItemFromBuilder(builder, originalIndexLine);
        }
        int[] letterCounts = groupLetterCounts.get(groupId);
        if (null == letterCounts) {
            // One bucket for non-letters plus 26 for A to Z.
            letterCounts = new int[1 + 26];
        }
        // The old bucket is decremented only when the entry existed with a non-empty key, so a
        // first add does not drive a count negative.
        if (!TextUtils.isEmpty(originalFirstLetter)) {
            decrementLetterCount(letterCounts, originalFirstLetter);
        }
        incrementLetterCount(letterCounts, originalIndexEntry.remark);
        if (TextUtils.isEmpty(nextEntryIndexLine)) {
            list.addLast(originalIndexEntry);
        }
        PipeListUtils.insertBefore(builder, indexEntryLine, nextEntryIndexLine);
        indexEntryMap.put(member, originalIndexEntry);
        //Update maps
        groupMemberIndex.put(groupId, indexEntryMap);
        groupMemberEntries.put(groupId, list);
        groupLetterCounts.put(groupId, letterCounts);
        return true;
    }

    /**
     * Removes members from a numeric group, returning -1 for an empty member list or a group with
     * nothing stored. When the last member leaves, the whole group is deleted, id and name
     * included; otherwise the index string is rewritten. Listeners get event 1 either way.
     */
    public synchronized long removeMembersById(long groupId, String... members) {
        if (members == null || members.length == 0) {
            FileLogger.info("members is empty!");
            return -1;
        }
        loadGroupMembers(groupId);
        StringBuilder builder = groupMemberBuilders.get(groupId);
        if (builder == null) {
            return -1;
        }
        LinkedHashSet<String> memberSet = groupMemberSets.get(groupId);
        for (String member : members) {
            removeMemberEntry(groupId, builder, member);
            memberSet.remove(member);
        }
        if (memberSet.size() == 0) {
            deleteGroupById(groupId);
        } else {
            preferences.put("contact.group.members-" + groupId, (Serializable) builder.toString());
        }
        notifyListeners(1, 1, null);
        return groupId;
    }

    /**
     * Undoes addMemberEntry for one account: the entry leaves the map and list, its bucket is
     * decremented, and both line forms leave the string. Returns false when the account was not
     * indexed.
     */
    private synchronized boolean removeMemberEntry(long groupId, StringBuilder builder, String account) {
        HashMap<String, ContactIndexEntry> indexEntryMap = groupMemberIndex.get(groupId);
        LinkedList<ContactIndexEntry> list = groupMemberEntries.get(groupId);
        int[] letterCountList = groupLetterCounts.get(groupId);
        ContactIndexEntry entry = indexEntryMap.remove(account);
        if (entry == null) {
            return false;
        }
        String indexLine = entry.getIndexLine();
        String legacyLine = entry.getLegacyLine();
        String firstLetterIndex = entry.remark;
        list.remove(entry);
        decrementLetterCount(letterCountList, firstLetterIndex);
        PipeListUtils.removeItemFromBuilder(builder, legacyLine);
        PipeListUtils.removeItemFromBuilder(builder, indexLine);
        return true;
    }

    /**
     * Rebuilds a group's five caches from the stored pipe string when no builder is cached. Lines
     * keep their stored order, which addMemberEntry already sorted. Lines that fail to parse are
     * dropped, and legacy lines are rewritten in encoded form in memory. An absent or empty string
     * leaves the caches empty.
     */
    private synchronized void loadGroupMembers(long groupId) {
        if (null != groupMemberBuilders.get(groupId)) {
            return;
        }
        String memberList = (String) preferences.get("contact.group.members-" + groupId, (Serializable) null);
        if (TextUtils.isEmpty(memberList)) {
            return;
        }
        String[] members = memberList.split("\\|");
        if (members == null || members.length == 0) {
            return;
        }
        final StringBuilder memberIndexeds = new StringBuilder();
        final LinkedHashSet<String> memberSet = new LinkedHashSet<String>();
        final HashMap<String, ContactIndexEntry> memberIndexedMap = new HashMap<String, ContactIndexEntry>();
        final LinkedList<ContactIndexEntry> memberEntryIndexed = new LinkedList<ContactIndexEntry>();
        final int[] groupLetterCount = new int[1 + 26];
        // The caches are stored before they are filled, so the loop writes straight into them.
        groupMemberBuilders.put(groupId, memberIndexeds);
        groupMemberSets.put(groupId, memberSet);
        groupMemberIndex.put(groupId, memberIndexedMap);
        groupMemberEntries.put(groupId, memberEntryIndexed);
        groupLetterCounts.put(groupId, groupLetterCount);
        memberIndexeds.setLength(0);
        for (String member : members) {
            ContactIndexEntry contactIndexEntry = ContactIndexEntry.create(member, pinyinHelper);
            if (contactIndexEntry == null || TextUtils.isEmpty(contactIndexEntry.account)) {
                continue;
            }
            memberIndexeds.append("|" + contactIndexEntry.getIndexLine());
            memberSet.add(contactIndexEntry.account);
            memberIndexedMap.put(contactIndexEntry.account, contactIndexEntry);
            memberEntryIndexed.addLast(contactIndexEntry);
            incrementLetterCount(groupLetterCount, contactIndexEntry.remark);
        }
        // Each line was added with a leading pipe; the first one is cut off here, so |a|b becomes
        // a|b.
        if (memberIndexeds.length() > 0) {
            memberIndexeds.replace(0, 1, "");
        }
    }

    /**
     * Adds or refreshes accounts in the new-friends list, using the same index lines as groups.
     * Accounts without a stored contact, or with an id that cannot be parsed, are skipped. On any
     * success the list is saved, listeners are told, and an active rating prompt in state 0 moves
     * to state 1.
     */
    public synchronized boolean addNewFriends(String... accounts) {
        if (null == accounts || accounts.length == 0) {
            return false;
        }
        int success = 0;
        for (int i = 0; i < accounts.length; i++) {
            ContactEntry entry = getContact(accounts[i]);
            if (null == entry) {
                continue;
            }
            ContactIndexEntry existing = newFriendEntries.get(accounts[i]);
            String originalIndexLine = existing != null ? existing.getIndexLine() : null;
            String originalLegacyLine = existing != null ? existing.getLegacyLine() : null;
            if (existing == null) {
                existing = ContactIndexEntry.create(accounts[i], pinyinHelper);
            }
            if (existing == null) {
                continue;
            }
            existing.updateNameAndRemark(entry.getMaskedDisplayName(), entry.nickname);
            String indexLine = existing.getIndexLine();
            newFriendEntries.put(accounts[i], existing);
            PipeListUtils.removeItemFromBuilder(newFriendsBuilder, originalLegacyLine);
            PipeListUtils.removeItemFromBuilder(newFriendsBuilder, originalIndexLine);
            PipeListUtils.appendUnique(newFriendsBuilder, indexLine);
            success++;
        }
        if (success > 0) {
            preferences.put("contact.friends.new.list", (Serializable) newFriendsBuilder.toString());
            notifyListeners(1, 1, null);
            UserSettings userSettings = UserDataManager.getUserSettings();
            if (userSettings != null) {
                RateEntry entry = userSettings.getRateEntry();
                if (entry.active && entry.rateState == 0) {
                    entry.rateState = 1;
                    userSettings.setRateEntry(entry);
                }
            }
        }
        return success > 0;
    }

    /**
     * Removes accounts from the new-friends list in both line forms and saves the list when any
     * account was in it. Listeners get the given accounts when asked.
     */
    public synchronized boolean removeNewFriends(boolean isNeedNotify, String... accounts) {
        if (null == accounts || accounts.length == 0) {
            return false;
        }
        int success = 0;
        for (int i = 0; i < accounts.length; i++) {
            ContactIndexEntry item = newFriendEntries.remove(accounts[i]);
            if (item == null)
                continue;
            PipeListUtils.removeItemFromBuilder(newFriendsBuilder, item.getLegacyLine());
            PipeListUtils.removeItemFromBuilder(newFriendsBuilder, item.getIndexLine());
            success++;
        }
        if (success > 0) {
            preferences.put("contact.friends.new.list", (Serializable) newFriendsBuilder.toString());
            if (isNeedNotify) {
                notifyListeners(1, 1, accounts);
            }
        }
        return success > 0;
    }

    /**
     * Returns new friends in index order. Those whose extraFlags add time is more than 24 hours
     * (86,400,000 ms) old are dropped and removed from the stored list without notifying. Accounts
     * with no stored contact are kept.
     */
    public synchronized String[] getRecentNewFriends() {
        int size = newFriendEntries.size();
        List<ContactIndexEntry> tempEntryList = new ArrayList<ContactIndexEntry>(size);
        tempEntryList.addAll(newFriendEntries.values());
        Collections.sort(tempEntryList);
        List<String> result = new ArrayList<>();
        List<String> removeList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ContactEntry entry = getContact(tempEntryList.get(i).account);
            if (entry != null && System.currentTimeMillis() - entry.extraFlags > 24 * 60 * 60 * 1000L) {
                removeList.add(tempEntryList.get(i).account);
            } else {
                result.add(tempEntryList.get(i).account);
            }
        }
        if (removeList != null && removeList.size() > 0) {
            removeNewFriends(false, removeList.toArray(new String[removeList.size()]));
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * The request text is stored per account, and listeners are told when the write succeeds.
     */
    public boolean setContactRequest(String account, String firendRequest) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        boolean result = preferences.put("contact.request,add-" + account, (Serializable) firendRequest);
        if (result) {
            notifyListeners(1, 1, null);
        }
        return result;
    }

    public String getContactRequest(String account) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        return (String) preferences.get("contact.request,add-" + account, (Serializable) null);
    }

    public String takeContactRequest(String account) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        return (String) preferences.peek("contact.request,add-" + account, (Serializable) null);
    }

    public boolean clearContactRequest(String account) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        return preferences.remove("contact.request,add-" + account);
    }

    /**
     * Refreshes profiles for every account in the main, active and groups lists in batches of 100:
     * 250 accounts go as 0-99, 100-199 and 200-249. While the all-profiles flag is set, each
     * entry's groupMtime is reset to 0 first, so the merge sees it as changed. Online states are
     * refreshed at most every three minutes, in debug builds only.
     */
    public boolean refreshAllContacts() {
        ThreadUtils.ensureNonUiThread();
        if (!isReadyForRefresh()) {
            return false;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }
        HashSet<String> accounts = new HashSet<String>();
        String[] mainContacts = getGroupAccounts("contact.group.name.main_contact");
        if (mainContacts != null && mainContacts.length > 0) {
            Collections.addAll(accounts, mainContacts);
        }
        String[] activeContacts = getGroupAccounts("contact.group.name.active_contacts");
        if (activeContacts != null && activeContacts.length > 0) {
            Collections.addAll(accounts, activeContacts);
        }
        String[] groupArray = getGroupAccounts("contact.group.name.groups");
        if (groupArray != null && groupArray.length > 0) {
            Collections.addAll(accounts, groupArray);
        }
        String[] accountArray = accounts.toArray(new String[accounts.size()]);
        int accountLength = accountArray == null ? 0 : accountArray.length;
        long refreshTime = -1L;
        // The force flag starts true and is cleared after the first call, so only that call skips
        // reading the stored refresh time.
        boolean forceRefreshAll = preferences.get("contact.refresh.force_refresh_all", true);
        if (!forceRefreshAll) {
            refreshTime = preferences.get("contact.refresh.time", -1L);
        }
        preferences.put("contact.refresh.force_refresh_all", false);
        boolean forceRefreshAllProfile = preferences.get("contact.refresh.force_refresh_all_profiles", true);
        final int BATCH_ENTRY_SIZE = 100;
        for (int i = 0; i < accountLength; ) {
            int batchStart = i;
            i += BATCH_ENTRY_SIZE;
            int batchEnd = i >= accountLength ? accountLength : i;
            ArrayList<String> subList = new ArrayList<String>(32);
            for (int k = batchStart; k < batchEnd; k++) {
                ContactEntry contactEntry = getContact(accountArray[k]);
                if (contactEntry != null) {
                    subList.add(contactEntry.account);
                    if (forceRefreshAllProfile) {
                        contactEntry.groupMtime = 0L;
                        saveContact(contactEntry);
                    }
                }
            }
            if (!subList.isEmpty()) {
                refreshGroupMembersOf(loginEntry, false, false, subList.toArray(new String[subList.size()]));
            }
        }
        preferences.put("contact.refresh.force_refresh_all_profiles", false);
        preferences.put("contact.refresh.time", refreshTime);
        if (DalvenoApplication.debugEnabled && (lastRefreshTime == 0L || lastRefreshTime + 3 * 60 * 1000L < System.currentTimeMillis())) {
            syncOnlineStatus(loginEntry);
            this.lastRefreshTime = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Tracks upgrade version 1. An upgrade from version 0 turns on the group profile sync, while a
     * non-upgrade start from version 0 turns it off. When the flag is on, a background thread
     * force-refreshes the groups list's profiles and clears the flag only on success, so a failure
     * retries on the next start.
     */
    public void onVersionUpgraded(boolean isUpgrade) {
        int version = preferences.get("cnt.int_upgrade_version", 0);
        boolean hasRefreshProfileFlag = preferences.get("cnt.bool_force_sync_group_profile", true);
        if (isUpgrade) {
            if (version < 1) {
                hasRefreshProfileFlag = true;
                preferences.put("cnt.bool_force_sync_group_profile", hasRefreshProfileFlag);
            }
        } else {
            if (version < 1) {
                preferences.put("cnt.bool_force_sync_group_profile", false);
                hasRefreshProfileFlag = false;
            }
        }
        preferences.put("cnt.int_upgrade_version", 1);
        if (!hasRefreshProfileFlag) {
            return;
        }
        new PriorityThread() {
            @Override
            public void runBody() {
                String[] groups = getGroupAccounts("contact.group.name.groups");
                if (DebugFlags.enabled) {
                    FileLogger.info("onUpgraded refresh group profile : " + groups);
                }
                if (groups != null && groups.length > 0) {
                    LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                    boolean success = refreshGroupMembersOf(loginEntry, false, true, groups);
                    preferences.put("cnt.bool_force_sync_group_profile", !success);
                } else {
                    preferences.put("cnt.bool_force_sync_group_profile", false);
                }
            }
        }.start();
    }

    /**
     * Holds syncLock for the whole pass, so concurrent callers run one after another.
     */
    public boolean refreshContactsSync() {
        synchronized (syncLock) {
            return doRefreshContacts();
        }
    }

    /**
     * Full refresh pass, run off the UI thread once stored data is ready. Without a usable login
     * it starts a login in the background and returns false. A manual login or a negative
     * phone-book count takes the full path; otherwise an incremental friend sync runs. Chat rooms,
     * subscriptions, note names, active users, queued contacts, requests, recommendations and
     * registered contacts then follow in a fixed order, each draining its own queue.
     */
    private boolean doRefreshContacts() {
        System.currentTimeMillis();
        this.refreshing = false;
        ThreadUtils.ensureNonUiThread();
        UserDataManager.waitForData();
        if (!isReadyForRefresh()) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    LoginManager.peekInstance().doLogin(true);
                }
            });
            return false;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        boolean isManualLogin = UserDataManager.getGlobalConfig().isLoginManualLogin();
        selfHid = loginEntry == null ? "" : loginEntry.hid;
        refreshFriendListHourly();
        syncSystemContacts();
        ContactSource contactSource = UserDataManager.getSystemContactManager();
        int contactLocalLength = contactSource.getCount();
        if (isManualLogin || contactLocalLength < 0) {
            // The manual-login flag is cleared first, so the full path runs once per manual login.
            UserDataManager.getGlobalConfig().setLoginManualLogin(false);
            syncContactGroups();
            boolean refreshResult = refreshFriendsFromServer(loginEntry, true, false);
            this.refreshing = true;
            if (refreshResult) {
                notifyListeners(1, 1, null);
            }
            if (contactSource.getSize() > 0) {
                FileLogger.info("reset server contact success. now get registered contacts list");
                syncRegisteredContacts();
            }
        } else {
            this.refreshing = true;
            boolean refreshResult = refreshFriendsFromServer(loginEntry, false, false);
            if (refreshResult) {
                notifyListeners(1, 1, null);
            }
        }
        ChatRoomManager glicManager = UserDataManager.getChattingRoomManager();
        if (glicManager != null) {
            glicManager.refreshChatRoomList();
        }
        SubscriptionRefresher subManager = UserDataManager.getSubscriptionManager();
        if (subManager != null) {
            subManager.refreshSubscriptions(isManualLogin);
        }

        syncFriendCommentNames();
        syncActiveContacts();
        syncFriendFlags();
        syncContactGroups();
        processPendingContacts();
        refreshRecommendations();
        syncRegisteredContacts();
        saveServerGroupSettings(loginEntry, UserDataManager.getGlobalConfig());
        AttentionManager attentionManager = UserDataManager.getAttentionManager();
        if (attentionManager != null) {
            attentionManager.refreshAttention();
        }
        if (glicManager != null) {
            glicManager.cleanDeletedChatRooms();
        }
        if (isManualLogin) {
            UserSettings userSettings = UserDataManager.getUserSettings();
            if (userSettings != null) {
                userSettings.refreshServerSideUserSettingsConfig(true);
            }
        }
        if (DalvenoApplication.debugEnabled && (lastRefreshTime == 0L || lastRefreshTime + 3 * 60 * 1000L < System.currentTimeMillis())) {
            syncOnlineStatus(loginEntry);
            this.lastRefreshTime = System.currentTimeMillis();
        }
        refreshGroupMembers();
        return true;
    }

    /**
     * Copies phone-book display names into main contacts that lack a custom name, once per app
     * version name, and queues each one for upload. Contacts accepted by isNumber809,
     * isNumber802Or803 or isNumber801 are skipped. The synced mark is set before the loop, so a
     * failure part-way is not retried until the next version.
     */
    private void syncFriendCommentNames() {
        UserSettings userSettings = UserDataManager.getUserSettings();
        if (userSettings == null) {
            return;
        }
        String syncedVersion = userSettings.getCommentSyncVersion();
        if (!TextUtils.isEmpty(syncedVersion) && syncedVersion.equals(AppInfo.getVersionName())) {
            return;
        }
        ContactSource contactSource = getContactSource();
        if (contactSource == null) {
            return;
        }
        userSettings.markCommentSynced();
        if (DebugFlags.enabled) {
            FileLogger.info("sync friend comment name form sys contact.");
        }
        String[] mainContacts = getGroupAccounts("contact.group.name.main_contact");
        if (mainContacts != null && mainContacts.length > 0) {
            for (String account : mainContacts) {
                if (TextUtils.isEmpty(account)) {
                    continue;
                }
                if (PhoneNumberHelper.isNumber809(account) || PhoneNumberHelper.isNumber802Or803(account) || PhoneNumberHelper.isNumber801(account)) {
                    continue;
                }
                ContactEntry contactEntry = getContact(account);
                if (null == contactEntry || !TextUtils.isEmpty(contactEntry.customName)) {
                    continue;
                }
                try {
                    String customName = contactSource.getDisplayName(account);
                    if (!TextUtils.isEmpty(customName)) {
                        contactEntry.customName = customName;
                        saveContact(contactEntry);
                        if (pendingStore != null) {
                            pendingStore.saveCommentName(account, customName);
                        }
                    }
                } catch (Throwable ex) {
                    // skip this contact
                }
            }
        }
    }

    /**
     * Fetches group limits only when the config says a refresh is due, then stores both limits and
     * the fetch time.
     */
    private void saveServerGroupSettings(LoginEntry loginEntry, ServerIndex config) {
        if (config != null) {
            if (config.isGroupMemberRefreshDue()) {
                try {
                    GroupApi.MemberLimit result = GroupApi.getMemberLimit(loginEntry);
                    if (result != null) {
                        config.setGroupMemberLimitCount(result.limit);
                        config.setGroupVoiceCallLimitCount(result.voiceCallLimit);
                        config.setRefreshGroupMemberLimitTime(System.currentTimeMillis());
                    }
                } catch (ApiException apiException) {
                    apiException.printStackTrace();
                }
            }
        }
    }

    /**
     * Schedules a search-index sync on a worker thread.
     */
    private void flushContactChanges() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                FtsEventManager.scheduleSyncIndex();
            }
        });
    }

    /**
     * Compares the server friend list with the local main and groups lists at most once per hour.
     * A stored time in the future does not count as recent, so a changed clock forces a fetch. If
     * the server's version equals the saved one, nothing is done. Otherwise local accounts missing
     * from the server, except built-in ones, are deleted, and server accounts missing locally are
     * added with the unknown source. Example: local A, B and server B, C removes A and adds C.
     */
    private void refreshFriendListHourly() {
        System.currentTimeMillis();
        long refreshTime = UserDataManager.getUserSettings().getRefreshFriendListTime();
        long now = System.currentTimeMillis();
        if (refreshTime <= now && now - refreshTime < 60 * 60 * 1000L) {
            return;
        }
        FileLogger.info("load friend list every hour");
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        LinkedList<String> serverAccounts = new LinkedList<String>();
        int friendListVersion;
        try {
            friendListVersion = ContactApi.getContactList(loginEntry, serverAccounts);
            // The time is saved only when the call succeeds, so a failure retries on the next
            // pass.
            UserDataManager.getUserSettings().setRefreshFriendListTime(now);
        } catch (ApiException e) {
            FileLogger.info("error get friend list from server", e);
            friendListVersion = -1;
        }
        // A version of 0 or below, including the -1 set on failure, stops here.
        if (friendListVersion <= 0) {
            return;
        }
        int savedVersion = preferences.get("contact.friends.list.version", -1);
        if (savedVersion == friendListVersion) {
            FileLogger.info("friend list not changed. do not refresh. ver=" + friendListVersion);
            return;
        }
        preferences.put("contact.friends.list.version", friendListVersion);
        String[] mainContacts = getGroupAccounts("contact.group.name.main_contact");
        String[] otherGroups = getGroupAccounts("contact.group.name.groups");
        int mainContactLength = mainContacts != null ? mainContacts.length : 0;
        int otherGroupsLength = otherGroups != null ? otherGroups.length : 0;
        LinkedList<String> needAdd = new LinkedList<String>();
        LinkedList<String> needRemove = new LinkedList<String>();
        if (serverAccounts != null && !serverAccounts.isEmpty()) {
            needAdd.addAll(serverAccounts);
        }
        for (int i = 0; i < mainContactLength + otherGroupsLength; i++) {
            String account;
            if (i >= mainContactLength) {
                account = otherGroups[i - mainContactLength];
            } else {
                account = mainContacts[i];
            }
            if (!serverAccounts.contains(account) && !SystemAccounts.isBuiltIn(account)) {
                needRemove.add(account);
            }
            needAdd.remove(account);
        }
        if (needRemove != null && !needRemove.isEmpty()) {
            handleContactsDeleted(needRemove);
        }
        if (needAdd != null && !needAdd.isEmpty()) {
            onNewContacts(needAdd, "unknown", "", null, loginEntry.hid, null);
        }
    }

    /**
     * When isOldVersionUpgraded reports false, uploads the phone book, reads back the active list
     * and queues each account. Then it files active users and may show the invite dialog on the
     * main thread. That needs the active-user dialog flag, a non-empty active group, and either no
     * pending new-friend dialog with no invite dialog showing, or a main group holding only the
     * default system account.
     */
    private void syncRegisteredContacts() {
        boolean upgraded = UserDataManager.getUserSettings().isOldVersionUpgraded();
        if (!upgraded) {
            LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                return;
            }
            String[] accounts = null;
            boolean success = true;
            try {
                // the phone book's numbers go to the server (reset), which answers the registered ones
                ContactSource book = UserDataManager.getSystemContactManager();
                if (book != null && book.getSize() > 0) {
                    ContactApi.queryExistingContacts(loginEntry, book.getAllContacts());
                }
                accounts = ContactApi.getActiveList(loginEntry);
            } catch (ApiException e) {
                success = false;
                e.printStackTrace();
            }
            if (success) {
                long currentTime = System.currentTimeMillis();
                UserDataManager.getUserSettings().setRefreshActiveFriendsTime(currentTime);
            }
            int total = accounts == null ? 0 : accounts.length;
            for (int i = 0; i < total; i++) {
                TaskQueueStore.QueueEntry entry = new TaskQueueStore.QueueEntry();
                entry.key = accounts[i];
                pendingStore.saveActiveEntry(entry);
            }
            if (accounts != null && accounts.length > 0) {
                UserDataManager.getUserSettings().setRefreshActiveFriendsDone(true);
            }
        }
        syncActiveContacts();
        boolean isNeedShowActiveUserDialog = UserDataManager.getUserSettings().isNeedShowActiveUserDialog();
        if (!isNeedShowActiveUserDialog) {
            return;
        }
        boolean isNeedShowNewFriendDialog = UserDataManager.getUserSettings().isNeedShowNewFriendDialog();
        boolean isShowingInviteDialog = InviteDialogManager.getInstance().isShowing();
        int memberCount = countGroupMembers("contact.group.name.main_contact");
        boolean isMainHasSystem = isMainContact(SystemAccounts.getDefaultAccount());
        int isNeedShow = (!isNeedShowNewFriendDialog && !isShowingInviteDialog) ? 1 : 0;
        // Example: a main group whose one member is the default system account gives mainState 1,
        // which also clears the new-friend dialog flag.
        int mainState = (memberCount == 1 && isMainHasSystem) ? 1 : 0;
        if (mainState == 1) {
            UserDataManager.getUserSettings().setNeedShowNewFriendDialog(false);
        }
        if ((isNeedShow == 1 || mainState == 1) && isNeedShowActiveUserDialog
                && countGroupMembers("contact.group.name.active_contacts") > 0) {
            final String[] accounts = getGroupAccounts("contact.group.name.active_contacts");
            if (accounts != null && accounts.length > 0) {
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        InviteDialogManager.getInstance().showInviteDialog(accounts);
                    }
                });
            }
        }
    }

    /**
     * Uses the active list fetched within the last three hours (10,800,000 ms) and otherwise
     * fetches it again; a future stored time forces a fetch. Either way, queued active users are
     * then filed.
     */
    public void refreshRegisteredContactsIfStale() {
        long lastRefreshTime = UserDataManager.getUserSettings().getRefreshActiveFriendsTime();
        long currentTime = System.currentTimeMillis();
        if (lastRefreshTime <= currentTime && currentTime - lastRefreshTime <= 3 * 60 * 60 * 1000L) {
            syncActiveContacts();
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        String[] accounts = null;
        boolean success = true;
        try {
            accounts = ContactApi.getActiveList(loginEntry);
        } catch (ApiException e) {
            success = false;
            e.printStackTrace();
        }
        if (success) {
            UserDataManager.getUserSettings().setRefreshActiveFriendsTime(currentTime);
        }
        int total = accounts == null ? 0 : accounts.length;
        for (int i = 0; i < total; i++) {
            TaskQueueStore.QueueEntry entry = new TaskQueueStore.QueueEntry();
            entry.key = accounts[i];
            pendingStore.saveActiveEntry(entry);
        }
        if (accounts != null && accounts.length > 0) {
            UserDataManager.getUserSettings().setRefreshActiveFriendsDone(true);
        }
        syncActiveContacts();
    }

    /**
     * Files queued active users after refreshing their profiles. Accounts that are neither main
     * contacts nor self join the active group, and the rest leave it. Entries without a stored
     * contact stay queued.
     */
    private void syncActiveContacts() {
        String[] accounts = pendingStore.listActiveIds();
        if (null == accounts || accounts.length == 0) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        long activeContactGroupId = getGroupId("contact.group.name.active_contacts");
        if (activeContactGroupId < 0) {
            activeContactGroupId = createGroup("contact.group.name.active_contacts", new String[0]);
        }
        if (activeContactGroupId < 0) {
            return;
        }
        String selfHid = loginEntry.hid;
        refreshGroupMembersOf(loginEntry, false, false, accounts);
        List<String> notifyChangeAccounts = new ArrayList<String>();
        for (int i = 0; i < accounts.length; i++) {
            TaskQueueStore.QueueEntry activeEntry = pendingStore.getActiveEntry(accounts[i]);
            if (null == activeEntry || !activeEntry.isValid()) {
                continue;
            }
            ContactEntry entry = getContact(activeEntry.key);
            if (null == entry) {
                continue;
            }
            boolean mainContact = isMainContact(activeEntry.key);
            boolean selfContact = activeEntry.key.equals(selfHid);
            if (!mainContact && !selfContact) {
                notifyChangeAccounts.add(activeEntry.key);
            } else {
                removeMembersFromGroup("contact.group.name.active_contacts", new String[]{activeEntry.key});
            }
            pendingStore.removeActiveEntry(activeEntry.key);
        }

        if (notifyChangeAccounts.size() > 0) {
            String[] arr = new String[notifyChangeAccounts.size()];
            notifyChangeAccounts.toArray(arr);
            addMembersToGroup("contact.group.name.active_contacts", arr);
        }
    }

    /**
     * Makes sure official and helper accounts have an entry with their fixed name, recreating it
     * when it is missing or its name is one of two fixed values. Then it adds the system accounts
     * that are not yet main contacts and deletes removed ones. The list is walked from the end, so
     * removing an index does not skip the next item.
     */
    private void syncSystemContacts() {
        List<String> systemContacts = SystemAccounts.getSystemAccounts();
        List<String> removed = SystemAccounts.getRemovedAccounts();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (systemContacts != null && !systemContacts.isEmpty() && loginEntry != null) {
            for (int i = systemContacts.size() - 1; i >= 0; i--) {
                if (SystemAccounts.isOfficialAccount(systemContacts.get(i)) || SystemAccounts.isHelperAccount(systemContacts.get(i))) {
                    ContactEntry entry = getContactDirect(systemContacts.get(i));
                    if (entry == null || entry.name.equals("+809102") || entry.name.equals("+809100")) {
                        ContactEntry newEntry = new ContactEntry();
                        newEntry.setAccountId(systemContacts.get(i));
                        newEntry.name = SystemAccounts.getDisplayName(systemContacts.get(i));
                        newEntry.source = "System";
                        saveContact(newEntry, false);
                    }
                }
                if (isMainContact(systemContacts.get(i))) {
                    systemContacts.remove(i);
                }
            }
            if (!systemContacts.isEmpty()) {
                onNewContacts(systemContacts, "System", "", null, loginEntry.hid, null);
            }
        }
        if (removed != null && !removed.isEmpty()) {
            handleContactsDeleted(removed);
        }
    }

    /**
     * Ready means the silent login call succeeded and the login entry reports logged in.
     */
    private boolean isReadyForRefresh() {
        if (!LoginManager.peekInstance().loginWithoutRelogin()) {
            FileLogger.info("not connected, abort refresh contacts");
            return false;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("login credential error, abort refresh contacts");
            return false;
        }
        return true;
    }

    /**
     * Sets the welcome flag matching a team or feedback account; always returns true.
     */
    private boolean markWelcomeMessage(String account) {
        if (AccountUtils.isTeamAccount(account)) {
            AppPreferences.putBoolean("evbenex_msgid_team_welcome_msg", true);
        } else if (AccountUtils.isFeedbackAccount(account)) {
            AppPreferences.putBoolean("evbenex_msgid_feedback_welcome_msg", true);
        }
        return true;
    }

    /**
     * Phone-book display name for the account, or an empty string when there is none or the lookup
     * throws.
     */
    public String getRemoteComment(String account) {
        if (TextUtils.isEmpty(account)) {
            return "";
        }
        ContactSource contactSource = getContactSource();
        if (contactSource == null) {
            return "";
        }
        try {
            return contactSource.getDisplayName(account);
        } catch (Throwable ex) {
            FileLogger.info("remote exception", ex);
        }
        return "";
    }

    public boolean hasRemoteComment(String account) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        return !TextUtils.isEmpty(getRemoteComment(account));
    }

    /**
     * Unforced refresh with notification.
     */
    public boolean refreshContactProfile(String account) {
        return refreshContactProfileFull(account, false, true);
    }

    /**
     * Fetches one profile and merges it. Without force, a profile updated within the last 15
     * minutes (60 on 2G) is skipped, and an updatedAt in the future does not count as recent.
     * Example: on a non-2G network, an update 10 minutes ago is skipped and one 20 minutes ago is
     * fetched. Returns whether the merge found changes, and listeners get event 1 when it did.
     */
    public boolean refreshContactProfileFull(String account, boolean forceRefresh, boolean notify) {
        ContactEntry newContact;

        if (TextUtils.isEmpty(account)) {
            return false;
        }
        if (!NetworkMonitor.isCachedConnected()) {
            return false;
        }

        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("you are not login, could not refresh contact detail");
            return false;
        }

        ContactEntry oldContact = getContact(account);
        if (!forceRefresh) {
            long duration = NetworkMonitor.isCached2G() ? 60 * 60 * 1000L : 15 * 60 * 1000L;
            long currentTime = System.currentTimeMillis();
            if (oldContact != null && oldContact.updatedAt < currentTime && oldContact.updatedAt + duration > currentTime) {
                FileLogger.info("refreshed in last 15minutes, ignore request");
                return false;
            }
        }

        try {
            newContact = UserProfileApi.getUserProfile(loginEntry, account);
        } catch (Throwable ex) {
            try {
                FileLogger.info("failed to load contact entry from network: " + PhoneNumberHelper.hidToInternationalNumber(account), ex);
            } catch (Throwable e) {
                // logging failed, continue with the error path
            }
            FileLogger.info("failed to load contact entry from network, could not continue: " + PhoneNumberHelper.hidToInternationalNumber(account));
            return false;
        }
        if (newContact == null) {
            FileLogger.info("failed to load contact entry from network, could not continue: " + PhoneNumberHelper.hidToInternationalNumber(account));
            return false;
        }
        boolean hasChanges = mergeContactEntry(loginEntry, oldContact, newContact, forceRefresh, notify);
        if (hasChanges) {
            notifyListeners(1, 1, null);
        }
        return hasChanges;
    }

    /**
     * Unforced batch refresh with notification.
     */
    public boolean refreshContactProfiles(String[] accounts) {
        return refreshContactProfilesFull(accounts, false, true);
    }

    /**
     * Batch form. Accounts with no stored entry are always fetched; others are fetched only when
     * stale by the same 15 or 60 minute rule, unless forced. Accounts missing from the reply are
     * skipped, except those isNumber801 accepts, which get an empty entry merged. Changed accounts
     * reach listeners in one event, and a profile-reset broadcast follows.
     */
    public boolean refreshContactProfilesFull(String[] accounts, boolean forceRefresh, boolean notify) {
        if (accounts == null || accounts.length == 0) {
            FileLogger.info("no account supplied to refresh");
            return false;
        }
        if (!NetworkMonitor.isCachedConnected()) {
            return false;
        }

        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("you are not login, could not refresh contact detail");
            return false;
        }

        long duration = NetworkMonitor.isCached2G() ? 60 * 60 * 1000L : 15 * 60 * 1000L;
        long currentTime = System.currentTimeMillis();
        HashSet<String> setAccount = new HashSet<String>();
        HashMap<String, ContactEntry> contactEntryMap = new HashMap<>();
        for (String account : accounts) {
            ContactEntry contactEntry = getContact(account);
            if (contactEntry != null) {
                contactEntryMap.put(account, contactEntry);
                if (!forceRefresh) {
                    if (contactEntry.updatedAt >= currentTime || contactEntry.updatedAt + duration <= currentTime) {
                        setAccount.add(account);
                    }
                } else {
                    setAccount.add(account);
                }
            } else {
                setAccount.add(account);
            }
        }

        if (setAccount.isEmpty()) {
            return false;
        }
        FileLogger.info("get user details: " + setAccount);
        Map<String, ContactEntry> entryMap = null;
        try {
            entryMap = UserProfileApi.getUserProfiles(loginEntry, setAccount.toArray(new String[setAccount.size()]));
        } catch (Throwable ex) {
            FileLogger.info("failed to load multiple contact entry from network", ex);
            return false;
        }
        if (entryMap == null || entryMap.isEmpty()) {
            return false;
        }
        boolean hasChanges = false;
        List<String> chagedList = null;
        for (String account : setAccount) {
            ContactEntry newEntry = entryMap == null ? null : entryMap.get(account);
            ContactEntry oldEntry = contactEntryMap.get(account);
            if (newEntry == null) {
                if (PhoneNumberHelper.isNumber801(account)) {
                    newEntry = new ContactEntry();
                    newEntry.setAccountId(account);
                } else {
                    continue;
                }
            }
            // only the result of the last merged account is reported
            hasChanges = mergeContactEntry(loginEntry, oldEntry, newEntry, forceRefresh, notify);
            if (hasChanges) {
                if (chagedList == null) {
                    chagedList = new ArrayList<>();
                }
                chagedList.add(newEntry.account);
            }
        }
        if (chagedList != null && chagedList.size() > 0) {
            notifyListeners(1, 1, chagedList.toArray(new String[chagedList.size()]));
        }
        Broadcasts.sendAction("fst.actions.ACTION_RESET_USER_PROFILE");
        return hasChanges;
    }

    /**
     * Merges a fetched profile. A new contact takes the next slot directly, gets a phone-book
     * fallback name and the built-in display name, and has its cached faces dropped; an mtime of
     * -3 keeps the previous group mtime. An existing contact keeps its name if built-in and merges
     * fields. It counts as changed when the mtime differs, or when the portrait mtime differs or
     * is not positive, which also drops the faces and forces. Returns changed or forced.
     */
    boolean mergeContactEntry(LoginEntry loginEntry, ContactEntry oldEntry, ContactEntry newEntry, boolean forceRefresh, boolean notifyChange) {
        ContactEntry contactEntry = oldEntry;
        if (newEntry == null) {
            FileLogger.info("error: bad new CE");
            return false;
        }
        boolean changed;
        final String account = newEntry.account;
        if (contactEntry == null) {
            FileLogger.info("a new contact entry loaded from network: " + account + ", " + newEntry.getMaskedDisplayName());
            ContactSource contactSource = UserDataManager.getSystemContactManager();
            SimpleContactEntry simpleEntry = null;
            if (contactSource != null) {
                simpleEntry = contactSource.getContact(account);
            }
            if (simpleEntry != null && !TextUtils.isEmpty(simpleEntry.nickname)) {
                newEntry.fallbackName = simpleEntry.nickname;
            }
            if (SystemAccounts.isBuiltIn(newEntry.account)) {
                newEntry.name = SystemAccounts.getDisplayName(newEntry.account);
            }
            int lastSlotId = preferences.get("contact.NEXT_SLOT_ID", 0);
            preferences.put("contact.NEXT_SLOT_ID", lastSlotId + 1);
            preferences.put("contact.SLOT_2_ACCOUNT-" + lastSlotId, account);
            newEntry.rowId = lastSlotId;
            // A server mtime of -3 leaves the group mtime as it was instead of copying it.
            newEntry.groupMtime = newEntry.mtime == -3L ? newEntry.groupMtime : newEntry.mtime;
            newEntry.groupPortraitMtime = newEntry.portraitMtime == -3L ? newEntry.groupPortraitMtime : newEntry.portraitMtime;
            faceCache.remove("contact.face-v1-" + account);
            faceCache.remove("contact.face-" + account);
            faceCache.remove("contact.face.thumb-v1-" + account);
            faceCache.remove("contact.face.radius.thumb-v1-" + account);
            contactEntry = newEntry;
            changed = true;
            forceRefresh = true;
        } else {
            if (SystemAccounts.isBuiltIn(newEntry.account) && !TextUtils.isEmpty(contactEntry.name)) {
                newEntry.name = contactEntry.name;
            }
            boolean merged = contactEntry.mergeFrom(newEntry);
            ContactSource contactSource = UserDataManager.getSystemContactManager();
            SimpleContactEntry simpleEntry = null;
            if (contactSource != null) {
                simpleEntry = contactSource.getContact(account);
            }
            if (simpleEntry != null && !TextUtils.isEmpty(simpleEntry.nickname)) {
                contactEntry.fallbackName = simpleEntry.nickname;
            }
            boolean mtimeChanged;
            if (contactEntry.groupMtime != newEntry.mtime) {
                contactEntry.groupMtime = newEntry.mtime;
                mtimeChanged = true;
            } else {
                mtimeChanged = forceRefresh;
            }
            if (contactEntry.groupPortraitMtime != newEntry.portraitMtime || contactEntry.groupPortraitMtime <= 0L) {
                contactEntry.groupPortraitMtime = newEntry.portraitMtime;
                faceCache.remove("contact.face-" + account);
                faceCache.remove("contact.face-v1-" + account);
                faceCache.remove("contact.face.thumb-v1-" + account);
                faceCache.remove("contact.face.radius.thumb-v1-" + account);
                forceRefresh = true;
                mtimeChanged = true;
            }
            changed = merged | mtimeChanged;
        }
        // The result is always saved without notifying. With force and notifyChange, a face
        // download is also queued.
        contactEntry.updatedAt = System.currentTimeMillis();
        saveContact(contactEntry, false);
        if (forceRefresh && notifyChange) {
            faceCache.remove("contact.face-" + account);
            faceCache.remove("contact.face-v1-" + account);
            faceCache.remove("contact.face.thumb-v1-" + account);
            faceCache.remove("contact.face.radius.thumb-v1-" + account);
            queueFaceDownload(account);
        }
        return changed || forceRefresh;
    }

    /**
     * Pulls friend profiles changed since the saved server time, or all of them on a manual login.
     * Non-manual calls within 15 minutes of the last sync return false at once. The highest mtime
     * seen becomes the next query time, but both times are saved only when the detail sync
     * succeeds. Afterwards, profiles whose portrait failed earlier (-2) are force-refreshed.
     */
    private boolean refreshFriendsFromServer(LoginEntry loginEntry, boolean isManualLogin, boolean isRefreshDetail) {
        long lastRefreshtime = 0;
        boolean changed = false;
        if (!isManualLogin) {
            long lastModifyFriendTime = preferences.get("contact.key.last_sync_server_friend_time", -1L);
            long currentTime = System.currentTimeMillis();
            if (lastModifyFriendTime > 0 && lastModifyFriendTime + 15 * 60 * 1000L > currentTime) {
                if (DebugFlags.enabled) {
                    FileLogger.info("View friend ignore, less than interval time");
                }
                return false;
            }
        }
        try {
            if (!isManualLogin) {
                lastRefreshtime = preferences.get("contact.key.last_server_modify_friend_time", 0L);
            }
            Map<String, ContactEntry> serverContacts = UserProfileApi.getFriendProfiles(loginEntry, lastRefreshtime);
            List<String> onlineStatusAccounts = new ArrayList<>();
            List<String> changedAccounts = null;
            if (serverContacts != null && serverContacts.size() > 0) {
                Iterator<String> iterator = serverContacts.keySet().iterator();
                while (iterator.hasNext()) {
                    final String account = iterator.next();
                    ContactEntry newEntry = serverContacts.get(account);
                    if (newEntry == null) {
                        continue;
                    }
                    lastRefreshtime = Math.max(newEntry.mtime, lastRefreshtime);
                    if (mergeContactEntry(loginEntry, getContact(account), newEntry, isManualLogin, isRefreshDetail)) {
                        if (changedAccounts == null) {
                            changedAccounts = new ArrayList<>();
                        }
                        changedAccounts.add(newEntry.account);
                    }
                    onlineStatusAccounts.add(account);
                }
            }
            if (changedAccounts != null && changedAccounts.size() > 0) {
                notifyListeners(1, 1, changedAccounts.toArray(new String[changedAccounts.size()]));
            }
            changed = refreshFriendDetails(loginEntry, onlineStatusAccounts.toArray(new String[onlineStatusAccounts.size()]));
            if (DebugFlags.enabled) {
                FileLogger.info("View friend last request time : " + lastRefreshtime + " , has update profile count : " + serverContacts.size() + " ,SyncDetails : " + changed);
            }
            String[] mainContacts = getGroupAccounts("contact.group.name.main_contact");
            String[] otherGroups = getGroupAccounts("contact.group.name.groups");
            int mainContactLength = mainContacts != null ? mainContacts.length : 0;
            int otherGroupsLength = otherGroups != null ? otherGroups.length : 0;
            List<String> refreshPortraitAccount = new ArrayList<>();
            for (int i = 0; i < mainContactLength + otherGroupsLength; i++) {
                String account;
                if (i >= mainContactLength) {
                    account = otherGroups[i - mainContactLength];
                } else {
                    account = mainContacts[i];
                }
                ContactEntry localEntry = getContact(account);
                if (localEntry != null && localEntry.groupPortraitMtime == -2L) {
                    refreshPortraitAccount.add(account);
                }
            }
            if (refreshPortraitAccount.size() > 0) {
                refreshContactProfilesFull(refreshPortraitAccount.toArray(new String[refreshPortraitAccount.size()]), true, false);
            }
            if (changed) {
                preferences.put("contact.key.last_server_modify_friend_time", lastRefreshtime);
                preferences.put("contact.key.last_sync_server_friend_time", System.currentTimeMillis());
                return true;
            }
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.info("View friend profile error", e);
            }
        }
        Broadcasts.sendAction("fst.actions.ACTION_RESET_USER_PROFILE");
        return false;
    }

    /**
     * Refreshes profiles for the given accounts, skipping blanks and type-two accounts.
     * isRefreshServer becomes the force flag and isRefreshProfile the notify flag. A logged-out
     * state gets one silent login attempt first.
     */
    private boolean refreshGroupMembersOf(LoginEntry loginEntry, boolean isRefreshProfile, boolean isRefreshServer, String... groupArray) {
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            if (DebugFlags.enabled) {
                FileLogger.info("syncServerContactProfiles. you are not login, could not refresh contact detail");
            }
            LoginManager.peekInstance().loginWithoutRelogin();
            loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                if (DebugFlags.enabled) {
                    FileLogger.info("syncServerContactProfiles. you are not login, could not refresh contact detail ==");
                }
                return false;
            }
        }
        if (groupArray == null || groupArray.length == 0) {
            if (DebugFlags.enabled) {
                FileLogger.info("syncServerContactProfiles. sync contact list is empty");
            }
            return false;
        }

        List<String> accounts = new ArrayList<String>();
        for (String account : groupArray) {
            if (TextUtils.isEmpty(account)) {
                continue;
            }
            if (ContactTypeChecks.isTypeTwo(account)) {
                if (DebugFlags.enabled) {
                    FileLogger.info("syncServerContactProfiles. Ignore chat room : " + account);
                }
            } else {
                accounts.add(account);
            }
        }
        if (accounts.isEmpty()) {
            if (DebugFlags.enabled) {
                FileLogger.info("syncServerContactProfiles. contact list is empty");
            }
            return false;
        }
        return refreshContactProfilesFull(accounts.toArray(new String[accounts.size()]), isRefreshServer, isRefreshProfile);
    }

    /**
     * Applies invite details to stored contacts and saves those that report a change. Returns true
     * for any successful call, even an empty reply, which refreshFriendsFromServer takes as
     * permission to save its sync times.
     */
    private boolean refreshFriendDetails(LoginEntry loginEntry, String... groupArray) {
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            if (DebugFlags.enabled) {
                FileLogger.info("syncServerFriendDetails. you are not login, could not refresh contact detail");
            }
            return false;
        }
        if (groupArray == null || groupArray.length == 0) {
            if (DebugFlags.enabled) {
                FileLogger.info("syncServerFriendDetails. sync contact list is empty");
            }
            return false;
        }

        try {
            Map<String, ContactCodes.InviteInfo> entryMap = ContactApi.getContactDetails(loginEntry, groupArray);
            if (entryMap != null && entryMap.size() > 0) {
                Set<String> accounts = entryMap.keySet();
                for (String account : accounts) {
                    ContactEntry contactEntry = getContact(account);
                    if(null == contactEntry) {
                        continue;
                    }
                    ContactCodes.InviteInfo inviteInfo = entryMap.get(account);
                    if (contactEntry.updateFromRemote(inviteInfo)) {
                        saveContact(contactEntry, false);
                    }
                }
                notifyListeners(1, 1, null);
            }
            return true;
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.info("Sync Server Friend Details error.", e);
            }
        }
        return false;
    }

    /**
     * Stores every online state returned; true on a successful call even when the list is empty.
     */
    private boolean syncOnlineStatus(LoginEntry loginEntry) {
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            if (DebugFlags.enabled) {
                FileLogger.info("SyncServerOnlineStatus. Login state error");
            }
            return false;
        }
        try {
            List<OnlineStateEntry> onlineStateEntryList = UserProfileApi.getOnlineStates(loginEntry);
            if (onlineStateEntryList != null && onlineStateEntryList.size() > 0) {
                for (OnlineStateEntry onlineStateEntry : onlineStateEntryList) {
                    putOnlineState(onlineStateEntry);
                }
            }
            return true;
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.info("SyncServerOnlineStatus. Request error.");
            }
        }
        return false;
    }

    /**
     * Kept for callers; it runs the same test as ContactTypeChecks.isTypeOneOrTwo.
     */
    @Deprecated
    public static boolean isSpecialAccount(String hid) {
        return ContactTypeChecks.isTypeOneOrTwo(hid);
    }

    /**
     * Flags accumulate: registering with 1 and then with 32 stores 33, so the callback gets both
     * kinds of event.
     */
    public void registerListener(ResultCallback callback, int flag) {
        if (callback == null) {
            return;
        }
        synchronized (listenerFlags) {
            Integer curFlag = listenerFlags.get(callback);
            curFlag = curFlag == null ? Integer.valueOf(flag) : Integer.valueOf(flag | curFlag.intValue());
            listenerFlags.put(callback, curFlag);
        }
    }

    /**
     * Drops the callback together with all its flags.
     */
    public void unregisterListener(ResultCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (listenerFlags) {
            listenerFlags.remove(callback);
        }
    }

    /**
     * Applies a manager change on the server, then replaces the group's aliases with the returned
     * members formatted as hids. Status 830 is rethrown to the caller; any other failure returns
     * false.
     */
    public boolean addOrRemoveGroupManager(String groupId, boolean isAdd, String... membersHid) throws ApiException {
        boolean ret = true;
        try {
            LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            GroupApi.ManagerResult action = GroupApi.operateManager(loginEntry, groupId, isAdd, membersHid);
            if (null == action || !action.success) {
                return false;
            }
            ContactStore store = UserDataManager.getContactManager();
            if (store == null) {
                return false;
            }
            ContactEntry contactEntry = store.getContact(groupId);
            if (contactEntry == null) {
                return false;
            }
            List<String> formatMembers = new ArrayList<>();
            for (String eachMember : action.members) {
                formatMembers.add(PhoneNumberHelper.formatHid(eachMember));
            }
            contactEntry.aliases = formatMembers;
            store.saveContact(contactEntry, false);
        } catch (ApiException e) {
            FileLogger.info("got exception while addOrRemoveGroupManager for groupId:" + groupId + ", e.msg:" + e.getMessage());
            if (e.statusNo == 830) {
                throw e;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Same alias replacement as the method above, but from the server's current manager list;
     * failures are only logged.
     */
    public void refreshGroupOwner(String groupId) {
        try {
            LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            GroupApi.ManagerResult action = GroupApi.getManagerList(loginEntry, groupId);
            if (null == action || !action.success) {
                return;
            }
            ContactStore store = UserDataManager.getContactManager();
            if (store == null) {
                return;
            }
            ContactEntry contactEntry = store.getContact(groupId);
            if (contactEntry == null) {
                return;
            }
            List<String> formatMembers = new ArrayList<>();
            for (String eachMember : action.members) {
                formatMembers.add(PhoneNumberHelper.formatHid(eachMember));
            }
            contactEntry.aliases = formatMembers;
            store.saveContact(contactEntry, false);
        } catch (ApiException e) {
            FileLogger.info("got exception while refreshGroupOwnerMemberForGroup for groupId:" + groupId + ", e.msg:" + e.getMessage());
        }
    }

    /**
     * Replaces the cached notices of the group with the first page from the server; a failed
     * fetch keeps the cache.
     */
    public void refreshGroupNotice(String groupId) {
        GroupNoticeStore store = UserDataManager.getGroupNoticeManager();
        if (store == null) {
            return;
        }
        try {
            LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            List<GroupNoticeEntry> notices = GroupNoticeManager.getNoticeList(loginEntry, groupId, 1);
            if (notices != null) {
                store.saveNotices(groupId, notices);
                GroupNoticeUtils.broadcastNoticeChanged(groupId);
            }
        } catch (ApiException e) {
            FileLogger.info("got exception while refreshGroupNotice for groupId:" + groupId + ", e.msg:" + e.getMessage());
        }
    }

    /**
     * The returned members are first removed from the group's extraLabels and, on add, put back at
     * the front, so re-adding moves them first without duplicates. Status 830 is rethrown; other
     * failures return false.
     */
    public boolean addOrRemoveGroupBlacklist(String groupId, boolean isAdd, String... membersHid) throws ApiException {
        boolean ret = true;
        try {
            LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            GroupApi.ManagerResult action = GroupApi.operateBlockList(loginEntry, groupId, isAdd, membersHid);
            if (null == action || !action.success) {
                return false;
            }
            if (isAdd) {
                StatsReporter.reportAction("GroupAction", "GroupBlacklist", "Admin");
            }
            ContactStore contactStore = UserDataManager.getContactManager();
            if (contactStore == null) {
                return false;
            }
            ContactEntry contactEntry = contactStore.getContact(groupId);
            if (contactEntry == null) {
                return false;
            }
            List<String> formatMembers = new ArrayList<>();
            for (String eachMember : action.members) {
                formatMembers.add(PhoneNumberHelper.formatHid(eachMember));
            }
            contactEntry.extraLabels.removeAll(formatMembers);

            if (isAdd) {
                contactEntry.extraLabels.addAll(0, formatMembers);
            }
            contactStore.saveContact(contactEntry, false);
        } catch (ApiException e) {
            FileLogger.info("got exception while addOrRemoveGroupBlackList for groupId:" + groupId + ", e.msg:" + e.getMessage());
            if (e.statusNo == 830) {
                throw e;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Runs only when ContactHelper reports the group id as the current user or one of the current
     * user's contacts. The server's list then replaces extraLabels.
     */
    public void refreshGroupBlacklist(String groupId) {
        if (!ContactHelper.isCurrentUser(groupId) && !ContactHelper.isCurrentUserContact(groupId)) {
            return;
        }
        try {
            LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            GroupApi.ManagerResult action = GroupApi.getBlockList(loginEntry, groupId);
            if (null == action || !action.success) {
                return;
            }
            ContactStore store = UserDataManager.getContactManager();
            if (store == null) {
                return;
            }
            ContactEntry contactEntry = store.getContact(groupId);
            if (contactEntry == null) {
                return;
            }
            List<String> formatMembers = new ArrayList<>();
            for (String eachMember : action.members) {
                formatMembers.add(PhoneNumberHelper.formatHid(eachMember));
            }
            contactEntry.extraLabels = formatMembers;
            store.saveContact(contactEntry, false);
        } catch (ApiException e) {
            FileLogger.info("got exception while refreshGroupOwnerMemberForGroup for groupId:" + groupId + ", e.msg:" + e.getMessage());
        }
    }

    /**
     * Saves and notifies only when the level changed; returns true only in that case.
     */
    public boolean refreshGroupJoinVerification(String groupId) {
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }
        try {
            String verification = GroupApi.getVerificationLevel(loginEntry, groupId);
            if (!TextUtils.isEmpty(verification)) {
                ContactStore contactStore = UserDataManager.getContactManager();
                if (contactStore != null) {
                    ContactEntry contactEntry = contactStore.getContact(groupId);
                    if (contactEntry != null && !verification.equals(contactEntry.groupVerification)) {
                        contactEntry.groupVerification = verification;
                        contactStore.saveContact(contactEntry, true);
                        return true;
                    }
                }
            }
        } catch (ApiException e) {
            FileLogger.info("got exception while syncGroupJoinVerificationForGroup for groupId:" + groupId + ", e.msg:" + e.getMessage());
        }
        return false;
    }


    /**
     * Collects the matching callbacks under the lock and calls them after releasing it, so a
     * callback may register or unregister without deadlock or concurrent modification. A callback
     * matches when its mask has every bit of event: mask 33 matches 1 and 32 but not 16.
     */
    private void notifyListeners(int event, int reason, String[] details) {
        List<ResultCallback> callbacks = new ArrayList<>();
        synchronized (listenerFlags) {
            Iterator<ResultCallback> iter = listenerFlags.keySet().iterator();
            while (iter.hasNext()) {
                ResultCallback callback = iter.next();
                int flag = listenerFlags.get(callback).intValue();
                if ((flag & event) == event) {
                    callbacks.add(callback);
                }
            }
        }
        Iterator<ResultCallback> iter = callbacks.iterator();
        while (iter.hasNext()) {
            iter.next().onResult(event, reason, details);
        }
    }

    /**
     * faceLock guards the queue and both thread fields. Each worker nulls its own field under the
     * lock before exiting, so a later call can start a new one.
     */
    private final Object faceLock = new Object();

    private Thread faceThread = null;

    private Thread faceWorkerThread = null;

    CircularDeque<String> faceQueue = null;


    /**
     * Queues a portrait download, newest first: an account already queued is moved to the end, and
     * workers take from the end. The main worker waits up to 30 seconds for work before exiting. A
     * second worker starts when more than two accounts are queued and exits as soon as the queue
     * is empty. An account stays queued while it downloads and is removed afterwards.
     */
    public boolean queueFaceDownload(String account) {
        if(DebugFlags.enabled) {
            FileLogger.info("== add contact face task == hid : " + PhoneNumberHelper.hidToInternationalNumber(account));
        }
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        synchronized (faceLock) {
            if (null != faceQueue) {
                for (int i = faceQueue.size() - 1; i >= 0; i--) {
                    if (account.equals(faceQueue.get(i))) {
                        faceQueue.removeAt(i);
                        break;
                    }
                }
            } else {
                faceQueue = new CircularDeque<String>();
            }

            faceQueue.addLast(account);
            if (null == faceThread) {
                faceThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        } catch (Throwable ex) { /* ignore */ }
                        while (true) {
                            final String account;
                            synchronized (faceLock) {
                                if (faceQueue.isEmpty()) {
                                    try {
                                        faceLock.wait(30000L);
                                    } catch (Throwable e) {/* ignore */}
                                }
                                if (faceQueue.isEmpty()) {
                                    FileLogger.info("Wait more than 30s, shutdown face task1");
                                    faceThread = null;
                                    return;
                                }
                                account = faceQueue.peekLast();
                            }
                            downloadFace(account);
                            synchronized (faceLock) {
                                for (int i = faceQueue.size() - 1; i >= 0; i--) {
                                    if (account.equals(faceQueue.get(i))) {
                                        faceQueue.removeAt(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                };
                faceThread.start();
            }

            if (faceQueue.size() > 2 && null == faceWorkerThread) {
                faceWorkerThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        } catch (Throwable ex) { /* ignore */ }
                        while (true) {
                            final String account;
                            synchronized (faceLock) {
                                if (faceQueue.isEmpty()) {
                                    faceWorkerThread = null;
                                    return;
                                }
                                account = faceQueue.peekLast();
                            }
                            downloadFace(account);
                            synchronized (faceLock) {
                                for (int i = faceQueue.size() - 1; i >= 0; i--) {
                                    if (account.equals(faceQueue.get(i))) {
                                        faceQueue.removeAt(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                };
                faceWorkerThread.start();
            }
            // Wakes a worker waiting for work.
            faceLock.notifyAll();
            return true;
        }
    }

    /**
     * Downloads a portrait when the entry's portrait mtime is positive, -2 or -3, or when there is
     * no entry and isNumber809 accepts the account. Image bytes are saved through saveFaceBytes. A
     * reply that is not an image marks the entry -1. A failed request while connected marks it -2,
     * which refreshFriendsFromServer later force-refreshes.
     */
    private boolean downloadFace(String account) {
        if (!NetworkMonitor.isConnected()) {
            return false;
        }
        ContactEntry entry = getContact(account);
        if (entry != null && (entry.groupPortraitMtime > 0L || entry.groupPortraitMtime == -2L || entry.groupPortraitMtime == -3L)
            || (entry == null && PhoneNumberHelper.isNumber809(account))) {
            final UserProfileManager accountManager =  UserDataManager.getAccountManager();
            if (accountManager == null) {
                return false;
            }
            LoginEntry loginEntry = accountManager.getLoginEntry();
            if (loginEntry == null || !loginEntry.isLoggedIn()) {
                return false;
            }
            if (DebugFlags.enabled) {
                if (entry != null) {
                    FileLogger.info("face lost. reload face image from network: " + entry.getMaskedDisplayName() + " " + entry.number);
                } else {
                    FileLogger.info("face lost. reload face image from network: " + PhoneNumberHelper.hidToInternationalNumber(account));
                }
            }
            byte[] faceImage;
            try {
                faceImage = UserProfileApi.getUserPortrait(loginEntry, account);
            } catch (Throwable ex) {
                if (DebugFlags.enabled) {
                    FileLogger.info("failed get face image for: " + account, ex);
                }
                if (BitmapUtil.isImage((byte[]) null)) {
                    return saveFaceBytes(account, (byte[]) null);
                }
                if (entry == null) {
                    entry = getContact(account);
                }
                if (entry == null || !NetworkMonitor.isCachedConnected()) {
                    return false;
                }
                entry.groupPortraitMtime = -2L;
                saveContact(entry, false);
                if (DebugFlags.enabled) {
                    FileLogger.info("face image failed, net error ! entry : " + (entry == null ? "null" : (entry.number + " ,tsFace : " + entry.groupPortraitMtime)));
                }
                return false;
            }
            if (BitmapUtil.isImage(faceImage)) {
                return saveFaceBytes(account, faceImage);
            }
            if (entry == null) {
                entry = getContact(account);
            }
            if (entry != null) {
                if (faceImage != null && faceImage.length >= 0) {
                    // the server answered without an image: mark as not found
                    if (DebugFlags.enabled) {
                        FileLogger.info("no face image found for: " + account);
                    }
                    entry.groupPortraitMtime = -1L;
                    saveContact(entry, false);
                    return false;
                }
                if (NetworkMonitor.isCachedConnected()) {
                    entry.groupPortraitMtime = -2L;
                    saveContact(entry, false);
                    if (DebugFlags.enabled) {
                        FileLogger.info("face image failed, net error ! entry : " + (entry == null ? "null" : (entry.number + " ,tsFace : " + entry.groupPortraitMtime)));
                    }
                    return false;
                }
            }
            return false;
        } else {
            if (DebugFlags.enabled) {
                FileLogger.info("failed get face image. entry : " + (entry == null ? "null" : (entry.number + " ,tsFace : " + entry.groupPortraitMtime)));
            }
        }
        return false;
    }

    /**
     * Response code of the last blacklist update, 200 on success.
     */
    private int blacklistErrorCode = 200;

    private int personalBlacklistErrorCode = 200;

    /**
     * Stores the server's floating-icon config in user settings; failures are logged only in debug
     * builds.
     */
    public void refreshGroupPopUpIcons() {
        ThreadUtils.ensureNonUiThread();
        if (!NetworkMonitor.isConnected()) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        try {
            GroupPopUpIconConfigsEntry configsEntry = GroupApi.getFloatingIconConfig(loginEntry);
            if (configsEntry != null) {
                UserSettings userSettings = UserDataManager.getUserSettings();
                if (userSettings != null) {
                    userSettings.setGroupPopUpIconConfig(configsEntry);
                }
            }
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.info("[JING] " + e.getMessage());
            }
        }
    }

    /**
     * Looks up the stored config by group hid; null when none is stored.
     */
    public GroupPopUpIconConfigEntry getGroupPopUpIcon(String groupHid) {
        ThreadUtils.ensureNonUiThread();
        if (TextUtils.isEmpty(groupHid)) {
            return null;
        }
        UserSettings userSettings = UserDataManager.getUserSettings();
        if (userSettings != null) {
            GroupPopUpIconConfigsEntry configsEntry = userSettings.getGroupPopUpIconConfig();
            if (configsEntry != null && configsEntry.configs != null) {
                return configsEntry.configs.get(groupHid);
            }
        }
        return null;
    }

    /**
     * Reads the order list named by the formatted group hid, which refreshGroupMembers fills from
     * the server, and checks it for the own hid.
     */
    public boolean isSelfInGroup(String groupHid) {
        if (TextUtils.isEmpty(groupHid)) {
            return false;
        }
        groupHid = PhoneNumberHelper.formatHid(groupHid);
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        if (accountManager == null) {
            return false;
        }
        LoginEntry login = accountManager.getLoginEntry();
        if (login == null || !login.isLoggedIn()) {
            return false;
        }

        String[] members = getGroupMemberArray(groupHid);
        for (String member:members){
            if(member.equals(login.hid)) return true;
        }
        return false;
    }

    /**
     * Asks the remote service to verify the packet; false when the service is absent or the call
     * throws.
     */
    private boolean registerPushCallback(String type, String uuid, String peerHid) {
        VoipService service = PushDispatcher.getRemoteService();
        if (service == null) {
            return false;
        }
        try {
            service.verify(type, uuid, peerHid);
            return true;
        } catch (Throwable ex) {
            FileLogger.info("unable to register push callback");
            return false;
        }
    }

    /**
     * Sends type 1 when action is true and type 2 otherwise. The code is reset to 200 before each
     * call, and only an ApiException changes it. On success the own profile's labels get the
     * targets at the front (add) or lose them (remove), and the profile is saved both to the
     * account manager and as a contact.
     */
    public boolean updateBlacklist(LoginEntry loginEntry, boolean action, String... targets) {
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return false;
        }
        if (action) {
            try {
                blacklistErrorCode = 200;
                FileLogger.info("[wq]batch join blacklist result: " + ContactApi.updateBlacklist(loginEntry, 1, true, targets));
            } catch (ApiException e) {
                blacklistErrorCode = e.responseCode;
                FileLogger.info("[wq]batch join blacklist failed, errorCode:" + blacklistErrorCode + ",extraMsg:" + e.getDetailMessage());
            }

            if (blacklistErrorCode == 200) {
                ContactEntry entry = UserDataManager.getAccountManager().getProfile();
                if (entry != null) {
                    List<String> blackList = new ArrayList<String>();
                    for (String blackItem : targets) {
                        blackList.add(blackItem);
                    }

                    entry.labels.removeAll(blackList);
                    entry.labels.addAll(0, blackList);

                    UserDataManager.getAccountManager().updateProfile(entry);
                    UserDataManager.getContactManager().saveContact(entry);

                    return true;
                }
            }

        } else {
            try {
                blacklistErrorCode = 200;
                FileLogger.info("[wq]batch remove blacklist result: " + ContactApi.updateBlacklist(loginEntry, 2, true, targets));
            } catch (ApiException e) {
                blacklistErrorCode = e.responseCode;
                FileLogger.warn("[wq]batch remove blacklist failed, errorCode:" + blacklistErrorCode + ",extraMsg:" + e.getDetailMessage());
            }

            if (blacklistErrorCode == 200) {
                ContactEntry entry = UserDataManager.getAccountManager().getProfile();
                if (entry != null) {
                    List<String> blackList = new ArrayList<String>();
                    for (String blackItem : targets) {
                        blackList.add(blackItem);
                    }

                    entry.labels.removeAll(blackList);

                    UserDataManager.getAccountManager().updateProfile(entry);
                    UserDataManager.getContactManager().saveContact(entry);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Merges the server's lists into the own profile: blocked accounts go to the front of labels
     * and blocked-by accounts to the front of extraLabels, each without duplicates. Nothing is
     * saved when the call fails.
     */
    public void refreshPersonalBlacklist(LoginEntry loginEntry) {
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }
        ContactApi.BlacklistResult result = null;
        try {
            personalBlacklistErrorCode = 200;
            result = ContactApi.getBlacklist(loginEntry);
        } catch (ApiException e) {
            personalBlacklistErrorCode = e.responseCode;
            FileLogger.info("[wq] refresh personal blacklist failed, errorCode:" + personalBlacklistErrorCode + ",extraMsg:" + e.getDetailMessage());
        }
        if (result == null) {
            return;
        }
        if (personalBlacklistErrorCode == 200) {
            ContactEntry entry = UserDataManager.getAccountManager().getProfile();
            if (entry != null) {
                List<String> blackList = new ArrayList<String>();
                List<String> blackByList = new ArrayList<String>();

                if (result != null) {
                    if (result.blackList != null) {
                        for (String blackItem : result.blackList) {
                            blackList.add(blackItem);
                        }
                        entry.labels.removeAll(blackList);
                        entry.labels.addAll(0, blackList);
                    }

                    if (result.blackByList != null) {
                        for (String blackItem : result.blackByList) {
                            blackByList.add(blackItem);
                        }

                        entry.extraLabels.removeAll(blackByList);
                        entry.extraLabels.addAll(0, blackByList);
                    }

                    UserDataManager.getAccountManager().updateProfile(entry);
                    UserDataManager.getContactManager().saveContact(entry);
                }
            }
        }
    }

    private void onGroupDismiss(PayloadEvent payloadEvent) {
    }

    /**
     * Removes the push handlers registered by loadContactData.
     */
    public void release() {
        unregisterListeners();
    }

    /**
     * One member's sort record: the account, the display name and the sort key. Its index line
     * joins the account, the URL-encoded name and the URL-encoded key with tabs.
     */
    static class ContactIndexEntry implements Comparable<ContactIndexEntry> {
        private CountryCodeResolver pinyinHelper;

        public final String account;

        public String name;

        /**
         * Sort key, the upper-cased pinyin nickname; its first character picks the letter bucket.
         */
        public String remark;

        private String indexKey;

        @Override
        public int compareTo(ContactIndexEntry another) {
            return compareWith(another);
        }

        /**
         * Returns null instead of throwing when the line is rejected.
         */
        public static ContactIndexEntry create(String oldFormat, CountryCodeResolver pinYin) {
            ContactIndexEntry entry = null;
            try {
                entry = new ContactIndexEntry(oldFormat, pinYin);
            } catch (Throwable ex) {
                FileLogger.info("Obtain ContactIndexEntrt failed! " + oldFormat, ex);
            }
            return entry;
        }

        /**
         * Parses account, name and key from a tab-separated line, URL-decoding the last two. An
         * empty line gives an empty account. Accounts of eight characters or fewer, or whose
         * parsed hid is 99999 or less, throw, and create turns that into null.
         */
        private ContactIndexEntry(String indexed, CountryCodeResolver pinyinHelper) {
            this.pinyinHelper = pinyinHelper;
            if (TextUtils.isEmpty(indexed)) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Error contact index entry == " + indexed);
                }
                account = "";
                return;
            }
            String[] tuple = indexed.split("\t");
            if (tuple == null || tuple.length < 1) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Error contact index entry == " + indexed);
                }
                account = "";
                return;
            }
            account = tuple[0];
            long number = PhoneNumberHelper.parseHid(account);
            if (TextUtils.isEmpty(account) || account.length() <= 8 || number <= 99999L) {
                throw new IllegalArgumentException("Illegal account : " + account);
            }

            if (tuple.length >= 2) {
                name = tuple[1];
                name = URLDecoder.decode(name);
            } else {
                name = "";
            }

            if (tuple.length >= 3) {
                remark = tuple[2];
                remark = URLDecoder.decode(remark);
            } else {
                remark = "";
            }
            // The index line is always rebuilt in encoded form, so a line read in legacy form is
            // written back encoded.
            indexKey = account + '\t' + URLEncoder.encode(name) + '\t' + URLEncoder.encode(remark);
        }

        /**
         * Called before every insert, so the line reflects the current name and key.
         */
        public void updateNameAndRemark(String name, String remark) {
            this.name = name;
            this.remark = remark;
            String requoteName = URLEncoder.encode(this.name);
            String requoteRemark = URLEncoder.encode(this.remark);
            indexKey = account + '\t' + requoteName + '\t' + requoteRemark;
        }

        /**
         * The encoded form that group strings and the new-friends list store.
         */
        public String getIndexLine() {
            return indexKey;
        }

        /**
         * Unencoded form used by older strings; removal code deletes both forms.
         */
        @Deprecated
        public String getLegacyLine() {
            return account + '\t' + name + '\t' + remark;
        }

        /**
         * Orders by the sort key using the shared collator. The first-character checks below run
         * only when this name is non-empty and the other name is empty. Every other case goes
         * straight to the collator.
         */
        public int compareWith(ContactIndexEntry another) {
            final String cName = this.name;
            final String oName = another.name;
            final String cAlias = this.remark;
            final String oAlias = another.remark;
            if (TextUtils.isEmpty(cName) || !TextUtils.isEmpty(oName)) {
                return collator.compare(cAlias, oAlias);
            }
            final char fcalias = TextUtils.isEmpty(cAlias) ? ' ' : cAlias.charAt(0);
            final char foalias = TextUtils.isEmpty(oAlias) ? ' ' : oAlias.charAt(0);
            final char fcalias2 = TextUtils.isEmpty(cName) ? ' ' : cName.charAt(0);
            final char foalias2 = TextUtils.isEmpty(oName) ? ' ' : oName.charAt(0);
            boolean fcAliasChinese = pinyinHelper.isChineseChar(fcalias2);
            boolean foAliasChinese = pinyinHelper.isChineseChar(foalias2);
            boolean fcBothDigit = Character.isLetterOrDigit(fcalias2) || fcAliasChinese;
            boolean foBothDigit = Character.isLetterOrDigit(foalias2) || foAliasChinese;
            if (!fcBothDigit && foBothDigit) {
                return 1;
            }
            if (fcBothDigit && !foBothDigit) {
                return -1;
            }
            if (!fcBothDigit && !foBothDigit) {
                return collator.compare(cAlias, oAlias);
            }
            if (fcalias == foalias) {
                if (fcAliasChinese && !foAliasChinese) {
                    return 1;
                }
                if (!fcAliasChinese && foAliasChinese) {
                    return -1;
                }
            }
            return collator.compare(cAlias, oAlias);
        }
    }
}
