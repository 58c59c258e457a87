/*
 * Keeps the chat room feature's state in a caching preferences store: whether the entrance is
 * enabled, each room's rule result, the room ids from the last server config, banner bitmaps and
 * each room's no-disturb preference. A broadcast listener registered in the constructor reacts to
 * changes of the "chat_room_config" rule by clearing the refresh timestamp, which refreshes the
 * room list, and then re-evaluating the entrance and per-room rules. refreshChatRoomList gets
 * rooms from fetchChatRoomConfig, stores their ids by index and merges them into contacts. Rooms
 * that drop out go into a delete list that cleanDeletedChatRooms leaves on the server. Joining and
 * leaving add and remove the room in the "groups" contact group around the server call, and many
 * methods call ensureNonUiThread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.data.entry.ChatRoomEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.IndexEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.conversation.ConversationActivity;

import java.io.Externalizable;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomManager {

    // rule engine
    private RuleEvaluator ruleMatcher = new RuleEvaluator();
    /**
     * Held only by fetchChatRoomConfig while it compares and stores the last config string; it is
     * separate from the instance monitor that the list persistence and getChatRoomEntries use.
     */
    private final Object configLock = new Object();
    /**
     * Handles both rule actions but acts only when the changed config is "chat_room_config".
     * resetRefreshTime and loadChatRoomList both call ensureNonUiThread, so this callback has to
     * arrive off the UI thread.
     */
    final Broadcasts.BroadcastListener configReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            // The action is read only for a non-null intent, so a null intent ends up ignored by
            // the check below instead of throwing.
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            if (intent != null
                    && !TextUtils.isEmpty(action)
                    && ("dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED".equals(action)
                    || "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED".equals(action))) {
                // Clears the timestamp first so the list refresh inside resetRefreshTime is not
                // throttled. It then re-evaluates the entrance with notification on, and finally
                // recomputes each room's rule result.
                if ("chat_room_config".equals(intent.getStringExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME"))) {
                    Logger.info("force fresh chatroom list");
                    resetRefreshTime();
                    updateEnterConfig(true);
                    loadChatRoomList();
                }

            }
        }
    };
    /**
     * Filled lazily from UserDataManager.getContactManager() by the methods that need it; it stays
     * null until then, and those methods return early while it is still null.
     */
    ContactManager contactStore;
    /**
     * Holds every piece of persisted state here: flags, timestamps, indexed room ids, the delete
     * list, rule results and room preferences.
     */
    final CachingPreferences prefs;
    /**
     * Keys are "key.chatroom.BANNER_URL_PREFIX-" plus either a room id (getBannerBitmap,
     * getCachedBanner) or a banner url (loadBanner).
     */
    final BitmapCache bannerCache;
    /**
     * Weak so the large default image can be collected; getDefaultBitmap reloads it when the
     * reference is empty or cleared.
     */
    WeakReference<Bitmap> defaultBitmap = null;

    // constructor

    public ChatRoomManager(CachingPreferences prefs, BitmapCache bannerCache) {
        this.prefs = prefs;
        this.bannerCache = bannerCache;
        // The same listener object is registered for both actions, because it filters on the
        // config name itself.
        Broadcasts.registerReceiver(configReceiver,
                "dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED");
        Broadcasts.registerReceiver(configReceiver,
                "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED");
    }

    /**
     * Only notifyEntranceChanged clears this flag here; nothing in this class reads it.
     */
    public void setItemShowing(boolean isShowing) {
        prefs.put("key.chat.room.item.is.showing", isShowing);
    }

    /**
     * Defaults to false until updateEnterConfig has stored a result.
     */
    public boolean isChatRoomEnabled() {
        return prefs.get("key.enable.entry.chatRoom", false);
    }

    public void setChatRoomEnabled(boolean enabled) {
        prefs.put("key.enable.entry.chatRoom", enabled);
    }

    /**
     * Re-evaluates the enter rule (broadcasting only if asked and changed), then requires both the
     * rule result and the user setting's force-enable flag.
     */
    public boolean refreshAndCheckEnabled(boolean notifyChange) {
        updateEnterConfig(notifyChange);
        return isChatRoomEnabled()
                && UserDataManager.getUserSettings().isForceEnableChatroom();
    }

    /**
     * Computes the entrance flag from the "enterConfig" string inside the server rule JSON and
     * stores it. Every parse or evaluation failure stores false, and when settings are null
     * nothing is stored. A broadcast goes out only when notifyChange is set and the value flipped.
     */
    public void updateEnterConfig(boolean notifyChange) {

        AppSettings settings = UserDataManager.getUserSettings();
        if (settings != null) {

            String rule = settings.getServerConfigRule("chat_room_config");
            boolean sendBroadCast = false;
            boolean oldValue;
            // Reads the previous value under the instance monitor so it is compared against the
            // same state that the write below replaces.
            synchronized (this) {
                oldValue = isChatRoomEnabled();
            }
            // stays false when the rule cannot be parsed or evaluated
            boolean newValue = false;
            // A missing "enterConfig" key or unparseable rule text throws here and is swallowed by
            // the Throwable catch, leaving newValue false.
            try {
                JSONObject jsonObject = new JSONObject(rule);

                String rulesString = jsonObject.getString("enterConfig");

                newValue = ruleMatcher.evaluate(rulesString);
            } catch (Throwable e) {
                if (DebugFlags.DEBUG) {
                    Logger.infoWithThrowable("Parse chatRoom enterConfig error", e);
                }
            } finally {
                if (DebugFlags.DEBUG) {
                    Logger.info("Update chatRoom enter config : " + newValue + " ,rule : " + rule);
                }

                // Example: stored true, rule now evaluates false, notifyChange true, so false is
                // stored and sendBroadCast is set.
                synchronized (this) {
                    setChatRoomEnabled(newValue);

                    if (notifyChange && oldValue != newValue) {
                        sendBroadCast = true;
                    }
                }

                // Notification happens outside the lock; notifyEntranceChanged does its work on
                // another thread.
                if (sendBroadCast) {

                    notifyEntranceChanged();
                    Broadcasts.sendBroadcast("dalveno.actions.ACTION_CHATROOM_ENTRANCE_CHANGED");
                }
            }
        }
    }

    /**
     * Evaluates each room's "config" rule against the user's chosen country code and language and
     * stores the boolean per room. The values are read from UserDataManager's chatting room
     * manager, not from this instance's fields.
     */
    public void loadChatRoomList() {

        ThreadUtils.ensureNonUiThread();

        final String countryCode = UserDataManager.getChattingRoomManager().getCountryCodeChanged();
        final String language = UserDataManager.getChattingRoomManager().getLanguageChanged();
        // Until both values have been chosen, previously stored rule results are left untouched.
        if (countryCode == null || language == null) {
            return;
        }

        String chatRoomConfig = UserDataManager.getUserSettings()
                .getServerConfigRule("chat_room_config");
        JSONObject jsonObject = null;
        if (chatRoomConfig != null) {
            try {
                jsonObject = new JSONObject(chatRoomConfig);
            } catch (Throwable th) {
                Logger.infoWithThrowable("bad json: " + chatRoomConfig, th);
            }
        }

        // A missing or unparseable config leaves jsonObject null, and nothing is evaluated.
        if (jsonObject == null) { // json format is bad
            return;
        }

        // Both factors are added to the shared ruleMatcher, which updateEnterConfig also evaluates
        // with. Each anonymous factor captures the value read at this call, and the type codes 2
        // and 1 are interpreted by the rule engine.
        ruleMatcher.addFactor("countryCodeChatRoom", new RuleFactors.Factor() {
            @Override
            public Object getValue() {
                return countryCode;
            }

            @Override
            public int getValueType() {
                return 2;
            }
        });

        ruleMatcher.addFactor("languageChatRoom", new RuleFactors.Factor() {
            @Override
            public Object getValue() {
                return language;
            }

            @Override
            public int getValueType() {
                return 1;
            }
        });

        // optJSONArray yields null for a missing or non-array "chatRoomList", which skips
        // evaluation entirely.
        JSONArray array = jsonObject.optJSONArray("chatRoomList");
        if (array != null) {

            final int length = array.length();
            for (int i = 0; i < length; i++) {

                // A non-object element ends the whole method, so rooms after it keep whatever
                // result was stored before.
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    return;
                }

                // The gid is normalised by formatHid before use as the key. optString gives "" for
                // a missing config, which updateRuleMatch stores as false.
                updateRuleMatch(PhoneNumberHelper.formatHid(object.optString("gid")),
                        object.optString("config"));
            }
        }
    }

    /**
     * Stores false for an empty rule without consulting the rule engine; otherwise it stores the
     * evaluator's verdict under the prefixed room id.
     */
    private void updateRuleMatch(String chatRoomId, String rule) {

        ThreadUtils.ensureNonUiThread();

        boolean isRuleMatched = false;
        if (!TextUtils.isEmpty(rule)) {
            isRuleMatched = ruleMatcher.evaluate(rule);
        }
        String prefKey = "key.chat.room.rule.match.result.prefix-" + chatRoomId;
        prefs.put(prefKey, isRuleMatched);
    }

    /**
     * Returns false for rooms never evaluated, so an unknown room counts as not matching.
     */
    public boolean isRuleMatched(String chatRoomId) {
        String prefKey = "key.chat.room.rule.match.result.prefix-" + chatRoomId;
        return prefs.get(prefKey, false);
    }

    // logic

    public void resetRefreshTime() {
        // The timestamp key includes the app version name, so removing it forces the next refresh.
        // For the same reason, a new version name also starts without a timestamp.
        prefs.remove("key.chatroom.LAST_REFRESH" +
                        PackageHelper.getVersionName()
        );

        // The refresh runs synchronously here and now passes the five-minute check.
        refreshChatRoomList();
    }


    /**
     * Refreshes at most once per five minutes per app version. It pulls rooms from the config,
     * stores them by index, merges them into contacts and the chatroom group, and queues rooms no
     * longer listed for leaving.
     */
    public void refreshChatRoomList() {
        ThreadUtils.ensureNonUiThread();

        // check if need fresh?
        long lastRefresh = prefs.get("key.chatroom.LAST_REFRESH" +
                        PackageHelper.getVersionName(),
                -1L);
        final long now = System.currentTimeMillis();
        // 5 * 60 * 1000 = 300000 ms.
        final long FIVE_MINS = 5 * (60 * 1000);
        if (lastRefresh != -1) {
            long next = lastRefresh + FIVE_MINS;
            // Example: lastRefresh 1000000 and now 1100000 give next 1300000, so it waits 200000
            // ms. A clock earlier than lastRefresh fails the second test, so a refresh runs.
            if (next > now && now > lastRefresh) {
                Logger.info("wait for next refresh: " + (next - now) + " ms");
                return;
            }
        }

        // perform fresh now
        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        // A stored valid login is required first, and then loginWithoutRelogin must report
        // success.
        if (login != null && login.isValid()) {
            if (!LoginManager.peekInstance().loginWithoutRelogin()) {
                Logger.info("failed to wait for login");
                return;
            }

            CircularDeque<ContactEntry> entries
                    = new CircularDeque<ContactEntry>();
            boolean ok = false;
            try {
                // False means the config string is unchanged or unusable. The timestamp is then
                // not written, so the next call checks again instead of waiting five minutes.
                ok = fetchChatRoomConfig(entries);
            } catch (Throwable th) {
                Logger.errorWithThrowable("failed list chat room", th);
                return;
            }
            if (!ok) {
                return;
            }

            // Refresh has got data from server
            prefs.put("key.chatroom.LAST_REFRESH" +
                            PackageHelper.getVersionName(),
                    now);

            // The timestamp is already written at this point, so a missing contact or chat store
            // skips persistence until the next window.
            if (contactStore == null) {
                contactStore = UserDataManager.getContactManager();
            }
            if (contactStore == null) {
                return ;
            }

            final MessageStore chatsStore = UserDataManager.getChatManager();
            if (chatsStore == null) {
                return;
            }

            // persist them
            synchronized (ChatRoomManager.this) {
                // Starts from the ids that earlier runs failed to leave, so they keep being
                // retried.
                final IndexEntry oldIndexes =
                        (IndexEntry) prefs.get("key.obj.CHATROOM_DELETE_LIST", new IndexEntry());

                // load old rooms as delete list
                {
                    // Every previously indexed id is first treated as deleted, and ids found again
                    // in the new list are removed from the set below. Example: old {a,b} and new
                    // {b,c} leave a in the delete list.
                    int oldCount = prefs.get("key.chatroom.CHATROOM_COUNT", -1);
                    if (oldCount > 0) {
                        for (int i = 0; i < oldCount; ++i) {
                            String oldId = prefs.get("key.chatroom.CHATROOM_ID_PREFIX-" + i, "");
                            oldIndexes.tags.add(oldId);
                        }
                    }
                }

                // save new chat room
                int chatRoomCount = entries.size();
                // The count is written before the ids. Readers stop at the count, so old id slots
                // beyond it are ignored.
                prefs.put("key.chatroom.CHATROOM_COUNT", chatRoomCount);
                for (int i = 0; i < chatRoomCount; ++i) {
                    // The index i matches the slot read back by getChatRoomEntries.
                    ContactEntry ce = entries.get(i);
                    if (ce != null) {

                        // remove from old index list
                        oldIndexes.tags.remove(ce.account);

                        // update the pref too
                        prefs.put("key.chatroom.CHATROOM_ID_PREFIX-" + i, ce.account);

                        // An existing contact keeps its local fields and takes only the server's
                        // name, banner url and stateCode. A new contact is saved with pinned
                        // false.
                        ContactEntry local = contactStore.getContact(ce.account);
                        if (local != null) {
                            local.name = ce.name;
                            local.bannerUrl = ce.bannerUrl;
                            local.stateCode = ce.stateCode;
                            contactStore.saveContactAndNotify(local, false);
                        } else {
                            ce.pinned = false;
                            contactStore.saveContactAndNotify(ce, false);
                        }

                        // add to local contact
                        contactStore.addMembersByName(
                                "contact.group.name.chatroom",
                                false,
                                new String[]{ce.account}
                        );

                        // Rooms the user has not joined lose any conversation, so only joined
                        // rooms keep chat history.
                        if (!contactStore.isInGroupsList(ce.account)){
                            chatsStore.deleteConversation(ce.account);
                        }

                    }
                } // for store

                // remove contact in deprecated indexes
                if (chatRoomCount == 0) {
                    // for empty result, remove all
                    String[] allIds = contactStore.getGroupAccounts("contact.group.name.chatroom");
                    // Only an empty new list empties the chatroom group; with a non-empty list,
                    // old members are left in the group.
                    if (allIds != null) {
                        contactStore.removeMembersFromGroup("contact.group.name.chatroom", allIds);
                    }
                }

                // per-del next time
                prefs.put("key.obj.CHATROOM_DELETE_LIST", oldIndexes);

                // leave rooms that are no longer listed
                cleanDeletedChatRooms();
            }
        } else {
            // Nothing is written when there is no valid stored login.
            Logger.info("failed with use not login");
        }
    }

    /**
     * Works through the persisted delete list. For each room still in the groups list it asks the
     * server to leave, and on success drops the id and deletes its conversation. Ids of rooms not
     * joined and failed leaves stay in the list.
     */
    public void cleanDeletedChatRooms() {

        ThreadUtils.ensureNonUiThread();

        final MessageStore chatsStore = UserDataManager.getChatManager();
        if (chatsStore == null) {
            return;
        }

        if (contactStore == null) {
            contactStore = UserDataManager.getContactManager();
        }
        if (contactStore == null) {
            return ;
        }

        synchronized (ChatRoomManager.this) {
            final IndexEntry oldIndexes = (IndexEntry) prefs.get(
                    "key.obj.CHATROOM_DELETE_LIST",
                    new IndexEntry()
            );
            if (oldIndexes.tags.size() > 0) {
                // Iterates over a copy so ids can be removed from the live set inside the loop.
                String[] deletedGids = oldIndexes.tags.toArray(new String[oldIndexes.tags.size()]);
                for (String gid : deletedGids) {

                    // only rooms still joined need to be left
                    if (!contactStore.isInGroupsList(gid)) {
                        continue;
                    }

                    ContactEntry ce = contactStore.getContact(gid);

                    // leave it on the server
                    {
                        // leaveChatRoom also clears the room preference and group membership, even
                        // when the server returns false.
                        boolean left = leaveChatRoom(gid);
                        if (left) {
                            // remove from old list
                            oldIndexes.tags.remove(gid);

                            // clean messages
                            chatsStore.deleteConversation(gid);
                        }
                    }

                }

                // The shrunken list is written back inside the same lock so a concurrent refresh
                // does not overwrite it with stale contents.
                prefs.put("key.obj.CHATROOM_DELETE_LIST", oldIndexes);
            }
        }
    }

    /**
     * For every "groups" member that PhoneNumberHelper.isNumber803 accepts, calls
     * CallCommands.pickLast. It passes the newest stored message uuid with 1000, or an empty uuid
     * with 0 when the conversation has no messages.
     */
    public void refreshGroupInfo() {

        ThreadUtils.ensureNonUiThread();

        if (contactStore == null) {
            contactStore = UserDataManager.getContactManager();
        }

        final MessageStore chatsStore = UserDataManager.getChatManager();
        if (contactStore == null || chatsStore == null) {
            return;
        }

        String[] gids = contactStore.getGroupAccounts("contact.group.name.groups");
        if (gids != null && gids.length != 0) {
            for (String gid : gids) {
                if (PhoneNumberHelper.isNumber803(gid)) {

                    String latest = chatsStore.findLatestMessageUuid(gid);
                    if (TextUtils.isEmpty(latest)) {
                        CallCommands.pickLast(gid, "", 0, false);
                    } else {
                        CallCommands.pickLast(gid, latest, 1000, false);
                    }
                }
            }
        }
    }

    /**
     * Checks only the memory layer of the banner cache, keyed by room id, so it never triggers a
     * load.
     */
    public Bitmap getBannerBitmap(String chatRoomId) {
        String urlKey = "key.chatroom.BANNER_URL_PREFIX-" + chatRoomId;
        Bitmap bm = bannerCache.getMemoryBitmap(urlKey);
        return bm;
    }

    /**
     * Decodes the raw resource bounded by 2000 by 2000 when the weak reference is empty or
     * collected, and keeps a fresh weak reference to it.
     */
    public Bitmap getDefaultBitmap() {
        Bitmap bm = null;
        if (defaultBitmap != null) {
            bm = defaultBitmap.get();
        }
        if (bm == null) {
            bm = ImageUtils.loadResource(R.raw.f,
                    2000, 2000);
            defaultBitmap = new WeakReference<Bitmap>(bm);
        }
        return bm;
    }

    /**
     * Same key as getBannerBitmap, but uses getBitmap, which may consult more than the in-memory
     * layer.
     */
    public Bitmap getCachedBanner(String chatRoomId) {
        String urlKey = "key.chatroom.BANNER_URL_PREFIX-" + chatRoomId;
        Bitmap bm = bannerCache.getBitmap(urlKey);
        return bm;
    }

    /**
     * Returns a cached banner if it was downloaded within the last 15 minutes. Otherwise, when
     * online, it starts a download that stores the bytes and a timestamp. It then returns whatever
     * the cache holds once download() returns.
     */
    public Bitmap loadBanner(final String url) {

        ThreadUtils.ensureNonUiThread();
        // The literal string "null" is treated like a missing url.
        if (TextUtils.isEmpty(url) || "null".equals(url)) {
            Logger.info("null url: could not load bannner");
            return null;
        }

        final String bannerKey = "key.chatroom.BANNER_URL_PREFIX-" + url;

        long lastUpdate = prefs.get("key.chatroom.BANNER_URL_UPDATETIME_PREFIX-" + url, -1L);
        final long now = System.currentTimeMillis();
        // 15 * 60000 = 900000 ms. With no stored time the value is -1, so diff is now + 1, which
        // is far over the window and forces a download.
        final long diff = now - lastUpdate;
        if (diff > 0 && diff < (15 * ((1000 * 60))))
        {
            Bitmap bitmap = bannerCache.getBitmap(bannerKey);
            if (bitmap != null) {
                return bitmap;
            }
        }

        // check before load
        if (!NetworkMonitor.isConnected()){
            return null;
        }

        // trigger the download
        DownloadManager.getInstance().download(
                url,
                new ResponseCallback() {
                    @Override
                    public void onComplete(int result, DownloadRequest request) {
                        // Only results 0 and 1 store data; any other result leaves the cache and
                        // timestamp untouched.
                        if (result != 0
                                && result != 1) {
                            return;
                        }
                        // The timestamp is written after the bytes, so a stored time always
                        // follows a cache write from this callback.
                        byte[] data = StreamUtils.readAll(request.stream);
                        bannerCache.putBytes(bannerKey, data, 0, data.length);
                        prefs.put(
                                "key.chatroom.BANNER_URL_UPDATETIME_PREFIX-" + url,
                                System.currentTimeMillis()
                        );
                    }

                    @Override
                    public void onFailed(int reason, DownloadRequest request) {
                        Logger.info("failed to load: "
                                + url + ", result=" + request.responseCode
                                + ", reason=" + reason
                        );
                    }
                },
                0L,
                -1L,
                0x20,
                1,
                0
        );

        // May be null or an older bitmap if the download callback has not run yet.
        return bannerCache.getBitmap(bannerKey);
    }

    /**
     * Rebuilds the room list from the stored count and indexed ids, resolving each id to its
     * contact. Synchronizing on the instance keeps this read from interleaving with the
     * persistence block of refreshChatRoomList.
     */
    public synchronized ContactEntry[] getChatRoomEntries() {

        ThreadUtils.ensureNonUiThread();

        if (contactStore == null) {
            contactStore = UserDataManager.getContactManager();
        }
        if (contactStore == null) {
            return new ContactEntry[0];
        }

        final int chatRoomCount = prefs.get("key.chatroom.CHATROOM_COUNT", 0);
        // A missing or zero count returns an empty array, never null.
        if (chatRoomCount <= 0 || contactStore == null) {
            return new ContactEntry[0];
        }

        CircularDeque<ContactEntry> list = new CircularDeque<ContactEntry>();
        for (int i = 0; i < chatRoomCount; ++i) {
            String key = "key.chatroom.CHATROOM_ID_PREFIX-" + i;
            String gid = prefs.get(key, (String)null);
            if (!TextUtils.isEmpty(gid)) {
                try {
                    ContactEntry ce = contactStore.getContact(gid);
                    if (ce != null) {
                        // The updated field is reused to carry whether the room is currently
                        // joined.
                        ce.updated = contactStore.isInGroupsList(ce.account);
                        list.addLast(ce);
                        // Rooms that are not joined lose any leftover conversation, matching what
                        // refreshChatRoomList does.
                        if (!ce.updated) {
                            MessageStore chatsStore = UserDataManager.getChatManager();
                            if (chatsStore != null && chatsStore.hasConversation(ce.account)) {
                                chatsStore.deleteConversation(ce.account);
                            }
                        }

                    }
                } catch (Throwable th) {
                    //做错误处理
                    Logger.info("unable to load chat room information for: " + i);
                }
            }
        } // end of for

        ContactEntry[] chatRooms = list.toArray(
                new ContactEntry[list.size()]
        );

        return chatRooms;
    }

    /**
     * Reports false when no contact manager is available.
     */
    public boolean isJoined(String chatRoomId) {
        ThreadUtils.ensureNonUiThread();

        if (contactStore == null) {
            contactStore = UserDataManager.getContactManager();
        }

        return contactStore != null && contactStore.isInGroupsList(
                chatRoomId
        );
    } // isJoined()

    /**
     * Puts the room in the groups list, then calls the join API, and removes it again in finally
     * unless the join succeeded. Server error codes 804 and 721, an online failure and an offline
     * failure each show their own snackbar. A room already joined returns true without any server
     * call.
     */
    public boolean joinChatRoom(final Activity activity, final String chatRoomId) {

        final boolean isJoin=isJoined(chatRoomId);
        if (isJoin) {
            Logger.info("already joined " + chatRoomId + ", should not call this more");
            return true;
        }
        if (contactStore == null) {
            contactStore = UserDataManager.getContactManager();
        }

        // join the server
        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        if (login != null && login.isValid()) {
            Logger.info("now joining chatroom: " + chatRoomId);
        } else {
            Logger.info("no login credential found, could not join");
            return false;
        }
        final String roomId = chatRoomId;


        boolean joined = false;

        // Membership is added before the request, so the room already counts as joined while the
        // call is in flight.
        try {
            contactStore.addMembersToGroup(
                    "contact.group.name.groups",
                    new String[]{chatRoomId}
            );
            joined = ChatRoomApi.joinChatRoom(
                    login,
                    chatRoomId
            );
        } catch (ApiException e) {
            Logger.infoWithThrowable("failed to join chat room: " + chatRoomId
                            + " response = " + e.responseCode
                            + ", status = " + e.statusNo,
                    e
            );

            // Codes 804 and 721 each get their own snackbar and analytics label; other API errors
            // are split by connectivity.
            if (e.responseCode == 804) {

                SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.axe, -1);

                // Analytics is sent through ThreadDispatcher rather than inline.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logEventWithParam(AppContext.getContext(),
                                "chatroom_new",
                                "ChatRoomJoinFail",
                                "Chat room is full"
                        );
                    }
                });
            } else if (e.responseCode == 721) {
                SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.awv, -1);
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logEventWithParam(AppContext.getContext(),
                                "chatroom_new",
                                "ChatRoomJoinFail",
                                "joined blacklist"
                        );
                    }
                });
            } else if (NetworkMonitor.isConnected()) {
                SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.axg, -1);

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logEventWithParam(AppContext.getContext(),
                                "chatroom_new",
                                "ChatRoomJoinFail",
                                "service error"
                        );
                    }
                });
            } else {
                SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.axf, -1);
            }
        } catch (Throwable th) {
            Logger.infoWithThrowable("failed to join chat room: " + chatRoomId, th);
            if (NetworkMonitor.isConnected()) {
                SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.axg, -1);
            } else {
                SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.axf, -1);
            }
        } finally {
            // Runs on success, on API errors and on any other exception, so a failed join never
            // leaves the room in the groups list.
            if (!joined) {
                contactStore.removeMembersFromGroup(
                        "contact.group.name.groups",
                        new String[]{chatRoomId}
                );
            }
        }

        // The room preference sync runs on another thread, so the caller gets the result without
        // waiting for it.
        if (joined) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    loadPreference(roomId);
                }
            });
        }
        return joined;
    }

    /**
     * Needs a successful loginWithoutRelogin and a valid stored login. It returns the server's
     * answer, but clears the local preference and group membership regardless of that answer.
     */
    public boolean leaveChatRoom(String chatRoomId) {

        // check login first
        boolean useNotLogin = !LoginManager.peekInstance().loginWithoutRelogin();
        if (useNotLogin) {
            Logger.info("leave chat room wait for login failed");
            return false;
        }

        // load credential
        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        if (login == null || !login.isValid()) {
            return false;
        }

        boolean roomLeftOk = false;
        try {
            roomLeftOk = ChatRoomApi.leaveChatRoom(
                    login,
                    chatRoomId
            );

            Logger.info("leave chat room result:"+ roomLeftOk);
        } catch (ApiException e) {
            Logger.infoWithThrowable("failed to leave chat room: " + chatRoomId, e);
        } finally {
            // clear the local room preference
            prefs.remove("key.chatroom.CHATROOM_PREFERENCE_PREFIX-" + chatRoomId);
        }

        // clean now
        if (contactStore == null) {
            contactStore = UserDataManager.getContactManager();
        }
        if (contactStore != null) {
            contactStore.removeMembersFromGroup("contact.group.name.groups", new String[]{chatRoomId});
        }

        return roomLeftOk;
    } // leaveChatRoom()

    // preference access to the server

    public boolean loadPreference(String chatRoomId) {

        // Fetches the room's server preference once, stores it with pinned marking it as synced,
        // and copies noDisturb onto the contact's pinned field.
        ThreadUtils.ensureNonUiThread();

        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        if (login == null || !login.isValid()) {
            return false;
        }

        // skip if already synced with the server
        CachingPreferences prefs = this.prefs;
        // Key shared with updateNoDisturb and leaveChatRoom; an entry left with pinned false by a
        // failed update is refetched here.
        String prefKey = "key.chatroom.CHATROOM_PREFERENCE_PREFIX-" + chatRoomId;
        ChatRoomEntry cre = (ChatRoomEntry) prefs.get(
                prefKey,
                (Externalizable)null
        );
        if (cre != null && cre.pinned) {
            return true;
        }

        // load from server
        String rsp;
        try {
            rsp = ChatRoomApi.getChatRoomInfo(
                    login,
                    chatRoomId
            );
            Logger.info("load preference from server: " + chatRoomId
                    + ", " + rsp
            );
        } catch (ApiException e) {
            Logger.info("failed to refresh no disturb preference");
            return false;
        }

        // An unparseable response falls back to a default entry, so a reachable server always
        // leaves a synced local entry.
        cre = ChatRoomEntry.fromPreference(chatRoomId, rsp);
        if (cre == null) {
            Logger.info("reset nodisturb settings for chat room with default");
            cre = new ChatRoomEntry();
        }

        // update and save
        boolean flag = false;
        if (cre != null) {
            cre.roomName = chatRoomId;
            cre.pinned = true;
            // Saved with pinned true, so later calls return early until updateNoDisturb clears it.
            prefs.put(prefKey, cre);

            ContactManager contactStore = UserDataManager.getContactManager();
            ContactEntry ce = null;
            if (contactStore != null) {
                ce = contactStore.getContact(chatRoomId);
            }
            if (ce != null) {
                // On contacts, pinned carries the no-disturb state for the room.
                ce.pinned = cre.noDisturb;
                contactStore.saveContact(ce);
            }
            flag = true;
        }

        return flag;
    } // loadPreference()

    /**
     * Stores the new no-disturb value locally with pinned false, then pushes it to the server and
     * sets pinned to the server result. An entry left with pinned false is later overwritten by
     * loadPreference's server fetch. Snackbars go on rootView.
     */
    public boolean updateNoDisturb(View rootView, String chatRoomId, boolean checked) {

        ThreadUtils.ensureNonUiThread();

        // load ori value
        CachingPreferences prefs = this.prefs;
        ChatRoomEntry cre = (ChatRoomEntry) prefs.get(
                "key.chatroom.CHATROOM_PREFERENCE_PREFIX-" + chatRoomId,
                (Externalizable)null
        );

        // set to empty
        if (cre == null) {
            cre = new ChatRoomEntry();
            cre.roomName = chatRoomId;
            cre.pinned = false;
            prefs.put("key.chatroom.CHATROOM_PREFERENCE_PREFIX-" + chatRoomId, cre);
        }

        // check if same
        if (cre.noDisturb == checked && cre.pinned) {
            Logger.info("nothing changed, no need up update server");
            return true;
        }

        // update locally and try updating server
        cre.roomName = chatRoomId;
        cre.noDisturb = checked;
        cre.pinned = false;
        prefs.put("key.chatroom.CHATROOM_PREFERENCE_PREFIX-" + chatRoomId, cre);

        // cannot update: mark it dirty
        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        // Offline or logged out returns false with pinned false already saved.
        if (login == null || !login.isValid() || !NetworkMonitor.isConnected()) {
            Logger.info("no network or not login, could not update settings");
            return false;
        }

        boolean serverChange = false;
        try {
            serverChange = ChatRoomApi.updateChatRoomConfig(
                    login,
                    chatRoomId,
                    cre.toPreferenceJson().toString()
            );
        } catch (ApiException e) {
            Logger.infoWithThrowable("failed to refresh no disturb preference " + e.getMessage(), e);
            // Status -3 and -14 get their own snackbars; every other API failure gets the generic
            // one.
            switch (e.statusNo) {
                case -3:
                    SnackbarUtils.showSnackbar(rootView, R.string.fu, -1);
                    return false;
                case -14:
                    SnackbarUtils.showSnackbar(rootView, R.string.b3p, -1);
                    return false;
            }
            SnackbarUtils.showSnackbar(rootView, R.string.b49, -1);
            return false;
        } catch (Throwable th) {
            Logger.errorWithThrowable("failed to update config for chatroom: " + chatRoomId, th);
            SnackbarUtils.showSnackbar(rootView, R.string.b49, -1);
            return false;
        } finally {
            // Runs on every path after the request, including the returns in the catch blocks, so
            // pinned is false whenever the server call did not succeed.
            cre.pinned = serverChange;
            prefs.put("key.chatroom.CHATROOM_PREFERENCE_PREFIX-" + chatRoomId, cre);
        }

        //done
        return serverChange;
    } // updateNoDisturb

    /**
     * Drops only the default image reference; banner cache entries are untouched.
     */
    public void clearBitmapCache() {
        defaultBitmap = null;
    }


    // helpers

    private boolean fetchChatRoomConfig(CircularDeque<ContactEntry> list) {

        // Fills list from the "chatRoomList" array of the server config. It returns true only when
        // the config text is non-empty, differs from the last stored text and parses, and then
        // stores the text as the new last value.
        AppSettings settings = UserDataManager.getUserSettings();
        if (settings != null) {
            String config = settings.getServerConfigRule("chat_room_config");

            // do not unpack it if not changed
            synchronized (configLock) {

                // compare with local cache
                String oldValue = prefs.get(
                        "evbenex.chatroom.str_Last_Chatroom_Config",
                        (String)null
                );
                // Example: stored "X" and current "X" returns false, so refreshChatRoomList skips
                // persistence. An empty stored value never counts as a match.
                if (!TextUtils.isEmpty(oldValue) && oldValue.equals(config)) {
                    Logger.info("Chatroom config not change, break....");
                    return false;
                }

                // Empty config returns false without storing, so the last stored text is kept.
                if (!TextUtils.isEmpty(config)) {

                    // extract all information
                    JSONObject configObject = null;
                    try {
                        configObject = new JSONObject(config);
                    } catch (Throwable th) {
                        Logger.infoWithThrowable("failed to parse config: " + config, th);
                    }
                    if (configObject == null) {
                        return false;
                    }

                    // A missing array still returns true with the list untouched; the caller's
                    // empty list then saves count 0 and empties the chatroom group.
                    JSONArray desc = configObject.optJSONArray("chatRoomList");
                    if (desc != null) {

                        int chatRoomCount = desc.length();
                        list.clear();
                        for (int i = 0; i < chatRoomCount; ++i) {
                            JSONObject jo = desc.optJSONObject(i);
                            // The first non-object element ends parsing, and later rooms are
                            // dropped from this result.
                            if (jo == null) {
                                break;
                            }
                            ContactEntry contact = ContactEntry.fromChatRoomJson(jo);

                            // add to output queue
                            if (contact != null) {
                                // Entries that fromChatRoomJson cannot build are skipped, so list
                                // size can be smaller than the array length.
                                list.addLast(contact);
                            }
                        }
                    }

                    // success: confirm the new value
                    prefs.put(
                            "evbenex.chatroom.str_Last_Chatroom_Config",
                            config
                    );
                    return true;

                }

                Logger.info("no server config rule found for chatroom");
            }

            return false;
        }

        return false;
    }

    public boolean isLanguageConfirmed(){
        return prefs.get(
                "key.user.chat.room.enter.language.click.confim", false);
    }

    public boolean setLanguageConfirmed(boolean isConfirmed){
        return prefs.put(
                "key.user.chat.room.enter.language.click.confim",
                isConfirmed);
    }

    /**
     * The country code and language stored by these setters are what loadChatRoomList reads; the
     * name values are only stored and read back.
     */
    public boolean setCountryCodeChanged(String countryCode) {

        return prefs.put(
                "key.user.chat.room.enter.countrycode.changed",
                countryCode
        );
    }

    public String getCountryCodeChanged() {

        return prefs.get(
                "key.user.chat.room.enter.countrycode.changed", (String)null
        );
    }

    public boolean setLanguageChanged(String language) {

        return prefs.put(
                "key.user.chat.room.enter.language.changed",
                language
        );
    }

    public String getLanguageChanged() {

        return prefs.get(
                "key.user.chat.room.enter.language.changed", (String)null
        );
    }

    public boolean setCountryNameChanged(String countryName) {

        return prefs.put(
                "key.user.chat.room.enter.country.name.changed",
                countryName
        );
    }

    public String getCountryNameChanged() {

        return prefs.get(
                "key.user.chat.room.enter.country.name.changed", (String)null
        );
    }

    public boolean setLanguageNameChanged(String languageName) {

        return prefs.put(
                "key.user.chat.room.enter.language.name.changed",
                languageName
        );
    }

    public String getLanguageNameChanged() {

        return prefs.get(
                "key.user.chat.room.enter.language.name.changed", (String)null
        );
    }

    public void onResume(){

    }
    public void onPause(){

    }

    /**
     * Requires a connection and a valid login, then joins the room. On success it bumps the
     * contact's stateCode, broadcasts, opens the conversation on the main thread, adds a local
     * join event message, turns no-disturb off and logs analytics.
     */
    public void addChatRoom(final Activity activity, final String chatRoomId) {
        ThreadUtils.ensureNonUiThread();

        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        if (!NetworkMonitor.isConnected() || entry == null || !entry.isValid()){
            SnackbarUtils.showSnackbar(activity, R.string.axf, -1);
            return;
        } else {

            boolean join = joinChatRoom(activity, chatRoomId);
            // when join success
            if (join) {

                // update count
                {
                    ContactManager contactManager = UserDataManager.getContactManager();
                    if (contactManager != null) {
                        ContactEntry sce = contactManager.getContact(chatRoomId);
                        // The room's stateCode is incremented by one and saved right after the
                        // join succeeds.
                        ++sce.stateCode;
                        contactManager.saveContact(sce);
                    }
                }

                Broadcasts.sendBroadcast("add_chat_room_success_action");

                // Snackbar and navigation are posted to the main thread because this method runs
                // off it.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        SnackbarUtils.showSnackbar(activity, R.string.axh, -1);
                        ConversationActivity.openConversation(activity, chatRoomId);
                    }
                });

                // A local type 9 message records the join event in the room's conversation; it is
                // built here and only added to the local chat store.
                MessageEntry me = new MessageEntry();
                me.uuid = UUID.randomUUID().toString();
                me.type = 9;
                me.timestamp = System.currentTimeMillis();
                me.groupEvent.action = "addChatRoomAction";
                me.groupEvent.groupId = chatRoomId;
                UserDataManager.getChatManager().addMessage(chatRoomId, me);

                // Pushes no-disturb off to the server for the new room.
                updateNoDisturbSettings(chatRoomId, activity);

                Analytics.logEventWithParam(AppContext.getContext(), "chatroom_new", "ChatRoomJoinSuccess", "1");
            }
        }
    }

    /**
     * Sets the contact's pinned, used as the no-disturb flag, to false and pushes that through
     * updateContactNoDisturb, for joined rooms only. Any exception, such as a missing contact, is
     * logged and swallowed.
     */
    private void updateNoDisturbSettings(String chatRoomId, Activity activity) {
        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
            Logger.info("unable to load contacts data");
            return;
        }

        ChatRoomManager chatRoomManager = UserDataManager.getChattingRoomManager();
        if (contactManager != null && chatRoomManager != null && chatRoomManager.isJoined(chatRoomId)) {
            try {
                ContactEntry ce = contactManager.getContact(chatRoomId);
                if (ce.pinned) {
                    // True becomes false and false stays false, so the value sent is always false.
                    ce.pinned = !ce.pinned;
                }
                Logger.info("ce.noDistrub:" + ce.pinned);
                updateContactNoDisturb(ce, activity);
            } catch (Exception e) {
                Logger.info("failed to update no disturb settings for: ");
            }
        }
    }

    /**
     * Saves the contact before the server call, so local state already holds the new value if the
     * update fails. A View built from the activity serves as the snackbar anchor for
     * updateNoDisturb.
     */
    boolean updateContactNoDisturb(ContactEntry ce, Activity activity) {
        ThreadUtils.ensureNonUiThread();

        ContactManager contactManager = UserDataManager.getContactManager();
        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
        if (contactManager == null || userProfileManager == null) {
            return false;
        }
        LoginEntry entry = userProfileManager.getLoginEntry();
        if (entry == null || !entry.isValid()){
            return false;
        } else {
            contactManager.saveContact(ce);
            return updateNoDisturb(new View(activity), ce.account, ce.pinned);
        }
    }

    /**
     * Runs on a background thread: removes the entrance's conversation and clears the item-showing
     * flag so the entrance entry is dropped.
     */
    public void notifyEntranceChanged(){

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                MessageStore chatsStore = UserDataManager.getChatManager();
                if (chatsStore == null) {
                    return;
                }
                chatsStore.deleteConversation(ContactKeys.getChatRoomEntranceId());

                setItemShowing(false);
            }
        });
    }
}
