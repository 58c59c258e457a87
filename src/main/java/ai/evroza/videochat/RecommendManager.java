/*
 * Builds the list of people to recommend to the user from several sources and filters it for
 * display. loadRecommendList runs under dataLock and first seeds addedNames with the contact keys
 * of people already known. It then fills one insertion-ordered map keyed by hid from friend
 * recommendations, frequent call-log numbers, keyword-matched close contacts, group members and
 * server-fetched relations; each source skips a hid already present, so earlier sources win. The
 * result replaces recommendList, which getRecommendsForDisplay filters against the dismissed
 * entries read by loadRemoveList. loadRecommendMap builds a separate call-log map, cached under
 * cacheLock until invalidateCache or updateNewContacts clears it.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.data.entry.RecommendEntry;
import com.dalveno.data.entry.RelationEntry;
import com.dalveno.data.entry.RelationItemEntry;
import com.dalveno.data.entry.SimpleContactEntry;
import com.dalveno.data.entry.SysCallLogEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.IndexEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class RecommendManager {

    /**
     * Shared by all instances. loadKeywords fills it once and never resets it, so it keeps
     * whatever the first load produced.
     */
    static CircularDeque<String> keywordCache;
    private final static HashMap<String, String> sharedValues = new HashMap<String, String>();
    /**
     * The fixed seed 6 makes the sequence of ranks handed out by getRecommendsForDisplay the same
     * in every process.
     */
    private Random random = new Random(6);
    /**
     * Replaced as a whole at the end of each loadRecommendList. Readers iterate what copy()
     * returns instead of this deque.
     */
    private CircularDeque<RecommendEntry> recommendList = new CircularDeque <RecommendEntry> ();
    private boolean showRecommend = false;
    /**
     * removeIds and removeItems hold the same hids. removeIds keeps the order of the stored comma
     * list, and removeItems maps each hid to the entry stored under its prefixed key. Only ids
     * that have a stored entry are kept.
     */
    private List<String> removeIds = new ArrayList<String>();
    private Map<String, RecommendEntry> removeItems = new HashMap<String, RecommendEntry>();
    /**
     * Loaded lazily by getInvitedIndex. Its tags hold the invited ids, and the whole index is
     * written back on each addition.
     */
    private IndexEntry invitedIndex;
    private final ContactStore contactManager;
    private final CachingPreferences settingsStore;
    /**
     * Guards only recommendCache; the recommendation list itself is guarded by dataLock.
     */
    private final Object cacheLock = new Object();
    /**
     * Null means the call-log map must be rebuilt on the next loadRecommendMap.
     */
    private LinkedHashMap <String, RecommendEntry> recommendCache = null;

    public RecommendManager(ContactStore contactManager, CachingPreferences settingsStore) {
        this.contactManager = contactManager;
        this.settingsStore = settingsStore;

    }

    public void addInvited(String userId) {
        // The check and the add happen under dataLock, so two callers cannot add the same id
        // twice. The full index is persisted after each new id, and an id that is already present
        // causes no write.
        synchronized (dataLock) {
            if (!isInvited(userId)) {
                getInvitedIndex().tags.add(userId);
                settingsStore.putExternalizable("dalveno.data.invited.list", invitedIndex);
            }
        }
    }

    /**
     * Reads without taking dataLock; the first call may load the stored index.
     */
    public boolean isInvited(String userId) {
        return getInvitedIndex().tags.contains(userId);
    }

    private IndexEntry getInvitedIndex() {
        // The first call reads the stored index and falls back to a new empty IndexEntry when
        // nothing is stored. Later calls return the same object, so changes made through tags are
        // visible before they are saved.
        if (invitedIndex == null) {
            invitedIndex = (IndexEntry) settingsStore.getExternalizable("dalveno.data.invited.list", new IndexEntry());
        }
        return invitedIndex;
    }


    public void loadRemoveList() {
        try {
            // The refresh is queued on ThreadDispatcher before the removed list is parsed. Both
            // take dataLock, so they do not interleave, but either may run first. If the refresh
            // wins, it uses the previous removeIds.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    refreshOnStart();
                }
            });

            String removeString = settingsStore.getString("dalveno.data.recommend.remove.list", "");
            // An empty stored string returns before the lock is taken, leaving the current
            // removeIds and removeItems as they are.
            if (TextUtils.isEmpty(removeString)) {
                return;
            }
            String[] lists = removeString.split(",");
            synchronized (dataLock) {
            // Both collections are rebuilt from scratch. Empty tokens are skipped, so "a,,b"
            // yields a and b, and an id whose item key holds nothing is dropped.
            removeIds = new ArrayList<String>();
            removeItems.clear();
            if (lists.length > 0) {
                for (String hid : lists) {
                    if (!TextUtils.isEmpty(hid)) {
                        RecommendEntry recommendEntry = (RecommendEntry) settingsStore.getSerializable("dalveno.data.recommend.remove.item-prefix-" + hid, (Serializable)null);
                        if (recommendEntry != null) {
                            removeIds.add(hid);
                            removeItems.put(hid, recommendEntry);
                        }
                    }
                }
            }
            }
        } catch (Throwable e) {
            // Any failure, including a stored item of the wrong type, is only logged, and ids
            // added before it stay in the lists.
            FileLogger.infoWithThrowable("Load user recommend data error", e);
        }
    }

    private boolean recommendLoaded = false;
    private void refreshOnStart() {
        try {
            refreshRecommend();
        } finally {
            // Set in finally, so the flag becomes true even when the refresh throws.
            recommendLoaded = true;
        }
    }

    public void updateNewContacts(final String[] usersUpdate, final String []usersAdd, final String[] usersDelete) {

        // Clears the call-log cache first so a later loadRecommendMap sees fresh data. It then
        // updates the stored new-contact index and rebuilds the list synchronously on the calling
        // thread.
        synchronized (cacheLock) {
            recommendCache = null;
        }
        updateNewContactsInternal(usersUpdate, usersAdd, usersDelete);
        refreshRecommend();
    }


    // lazy loading cache
    public void invalidateCache(final int eventID, final String eventName)
    {
        // Both parameters are ignored; any event just drops the cache so the next loadRecommendMap
        // rebuilds it.
        synchronized (cacheLock) {
            recommendCache = null;
        }
    }

    /** Returns the call log and close contact recommendations whose contact is not registered.
     */

    public List<RecommendEntry> getVisibleRecommends()
    {
        // Unlike getRecommendsForDisplay, this takes no lock, ignores dismissed items and has no
        // size cap. Types 8 and 3 are the sources that set contact.
        List<RecommendEntry> visibleRecommends = new ArrayList<RecommendEntry>();

        final CircularDeque<RecommendEntry> _recommendList = recommendList.copy();
        for(int i = 0; i < _recommendList.size(); i++) {
            RecommendEntry recommendEntry = _recommendList.get(i);
            if(recommendEntry != null) {
                String hid = recommendEntry.hid;
                if(recommendEntry.type == 8 ||recommendEntry.type == 3) {
                    if (recommendEntry.contact != null && !recommendEntry.contact.registered) {
                        visibleRecommends.add(recommendEntry);
                    }
                }
            }
        }

        return visibleRecommends;
    }

    /**
     * 获取推荐列列表
     */
    public CircularDeque<RecommendEntry> getRecommendsForDisplay() {

        synchronized(dataLock) {

            // This local deque shadows the field. Entries are read from a copy of the field and
            // added here in order.
            CircularDeque<RecommendEntry> recommendList = new CircularDeque<>();
            final CircularDeque<RecommendEntry> _recommendList = this.recommendList.copy();
            for (int i = 0; i < _recommendList.size(); i++) {
                RecommendEntry recommendEntry = _recommendList.get(i);
                if (recommendEntry != null) {
                    // A negative rank is replaced by the next value from the seeded random and
                    // written onto the entry obtained from the copy.
                    if (recommendEntry.rank < 0) {
                        recommendEntry.rank = random.nextInt();
                    }

                    String hid = recommendEntry.hid;

                    // A dismissed hid comes back only when its current type outranks the dismissed
                    // one. For example, an entry dismissed as type 8 (priority 7) but now found as
                    // type 3 (priority 8) is shown again. removeItems keys come only from
                    // non-empty ids, so the type 12 entry with its null hid is always kept.
                    if (removeItems.containsKey(hid)) {
                        RecommendEntry removedEntry = removeItems.get(hid);
                        if (shouldReplace(recommendEntry, removedEntry)) {
                            recommendList.add(recommendEntry);
                        }
                    } else {
                        recommendList.add(recommendEntry);
                    }
                }
                // Checked after every slot, including null ones, so at most 15 entries are
                // returned.
                if (recommendList.size() == 15) {
                    break;
                }
            }
            return recommendList;
        }
    }


    /**
     * A null current entry is never shown, and a missing dismissed entry never blocks. Equal
     * priority keeps the item hidden.
     */
    private boolean shouldReplace(RecommendEntry recommendEntry, RecommendEntry removeEntry) {
        if (recommendEntry == null) {
            return false;
        }

        if (removeEntry == null) {
            return true;
        }

        if (recommendPriority(recommendEntry.type) > recommendPriority(removeEntry.type)) {
            return true;
        }

        return false;
    }

    public boolean hasNewRecommend(boolean didQuit) {
        // When the com.whatsapp package is installed, the list carries the extra type 12 entry, so
        // the threshold is one higher. With didQuit false, 5 entries are needed when it is
        // installed and 4 otherwise; with didQuit true, 2 and 1. This method is called inside
        // loadRecommendList, which already holds dataLock; Java monitors are reentrant, so the
        // nested lock does not block.
        int minRecommendItems = didQuit ? 1 : 4;
        CircularDeque<RecommendEntry> recommendEntries = getRecommendsForDisplay();
        if (PackageHelper.isPackageInstalled(AppContext.getContext(), "com.whatsapp")) {
            if (recommendEntries != null && recommendEntries.size() > minRecommendItems) {
                return true;
            }
        } else {
            if (recommendEntries != null && recommendEntries.size() > minRecommendItems - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Declared after the methods that use it, but instance field initializers run before the
     * constructor body, so it is set before any method can lock on it.
     */
    private Object dataLock = new Object();
    /**
     * 刷新推荐列表，也就是获取数据
     */
    public CircularDeque<RecommendEntry> refreshRecommend() {

        // Always sends both the state-changed and the data-changed broadcasts.
        return loadRecommendList(true, false);
    }

    /**
     * Contact keys of people who are already known or already recommended during the current load.
     * One person with several numbers maps to one key, so the call-log and close-contact sources
     * use it to avoid recommending the same person twice. Cleared at the start of each load.
     */
    final LinkedHashSet<String> addedNames = new LinkedHashSet<String>();

    /**
     * 加载推荐列表
     */

    public CircularDeque<RecommendEntry> loadRecommendList(boolean notify, boolean keepState) {

        // Everything below runs under dataLock, which serialises loads with loadRemoveList,
        // updateNewContactsInternal and addInvited.
        synchronized (dataLock) {

            AppSettings appSettings = UserDataManager.getAppSettings();
            // When settings are missing or recommendations are disabled, an empty deque is
            // returned and recommendList keeps its previous contents.
            if (appSettings == null || appSettings.isRecommendDisabled()) {
                return new CircularDeque<>();
            }

            FileLogger.error("get recommend list");
            CircularDeque<RecommendEntry> result = new CircularDeque<RecommendEntry>();
            AppSettings appSettingManager = UserDataManager.getAppSettings();
            if (appSettingManager == null) {
                return result;
            }

            ContactSource allContacts = UserDataManager.getContactSource();
            if (allContacts != null) {
                // Only logs the contact count.
                FileLogger.info("11  allContacts.length:" + (allContacts.getAllContacts()).length);
            }


            //0. whatsapp
            addWhatsAppEntry(appSettingManager, result);


            // The insertion order of this map becomes the display order after the type 12 entry:
            // friend recommendations first, then call log, close contacts, group members and
            // relations.
            LinkedHashMap<String, RecommendEntry> recommendItems = new LinkedHashMap<String, RecommendEntry>();
            String[] mainContacts;

            // Main contacts, members of recommend_and_request and invited ids are recorded by
            // contact key, so the sources below that check addedNames skip them.
            addedNames.clear();
            // get all phone number already exist in MAIN contact lists
            mainContacts = contactManager.getGroupMemberArray("contact.group.name.main_contact");
            if (mainContacts != null) {
                for (String hid : mainContacts) {
                    SimpleContactEntry s = UserDataManager.getContactSource().getSimpleContact(hid);
                    if (s != null) {
                       addedNames.add(s.contactKey);
                    }
                }
            }

            HashSet<String> recommends = contactManager.getGroupMembers("contact.group.name.recommend_and_request");
            if (recommends != null) {
                for (String hid : recommends) {
                    SimpleContactEntry s = UserDataManager.getContactSource().getSimpleContact(hid);
                    if (s != null) {
                        addedNames.add(s.contactKey);
                    }
                }
            }

            IndexEntry index = getInvitedIndex();
            if (index != null && index.tags != null) {

                for (String hid : index.tags) {
                    SimpleContactEntry s = UserDataManager.getContactSource().getSimpleContact(hid);
                    if(s != null) {
                        addedNames.add(s.contactKey);
                    }
                }
            }

            // 3. 加载好友推荐
            addFriendRecommends(recommendItems);

            // 4. 加载通话日志里的通话号码
            addCallLogRecommends(recommendItems);


            // 6. 加载通讯录里的亲近联系人

            addCloseContacts(recommendItems);


            // 7.  加载分组里的推荐好友
            addGroupRecommends(recommendItems);
            int recommendSize = recommendItems.size();

            // 8 添加好友关系
            addRelationItems(recommendItems);

            for (String key : recommendItems.keySet()) {
                RecommendEntry recommendEntry = recommendItems.get(key);
                result.add(recommendEntry);
            }


            FileLogger.info("recommend count " + result.size());
            // The field is assigned only after all sources are merged, so it never holds a
            // half-built list.
            recommendList = result;
            // keepState is passed here as didQuit, which only changes the logged value.
            FileLogger.info("hasNew:" + hasNewRecommend(keepState) + ", mShowRecommend:" + showRecommend);

            // keepState suppresses the state-changed broadcast; notify separately controls the
            // data-changed broadcast.
            if (!keepState) {
                BroadcastHelper.sendBroadcast("action.user_recommend.state_CHANGED");
            }

            if (notify) {
                BroadcastHelper.sendBroadcast("event.key.recommend_data_changed");
            }
            return recommendList;
        }
    }

    /**
     * Judge If the contact can be added to the recommend.
     */
    private boolean isRecommendable(String hid) {

        // The self check compares contact keys. Any number that belongs to the same system contact
        // as the logged-in user is rejected, not only the login number.
        LoginEntry ourLoginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (ourLoginEntry != null) {

            SystemContactManager contactSource = (SystemContactManager) UserDataManager.getContactSource();
            SimpleContactEntry contactFromSystem = contactSource.getSimpleContact(hid);

            SimpleContactEntry ourNumber = contactSource.getSimpleContact(ourLoginEntry.hid);
            if (contactFromSystem != null && ourNumber != null && contactFromSystem.contactKey.equals(ourNumber.contactKey)) {
                return false;
            }
        }

        // Not in RECOMMEND AND REQUEST
        if (contactManager.getGroupMembers("contact.group.name.recommend_and_request").contains(hid)) {
            return false;
        }

        // not deleted
        if (contactManager.isDeleted(hid)) {
            return false;
        }

        // Used only by the call-log sources. The friend and group sources draw from
        // recommend_and_request, which this method rejects.
        return true;
    }

    //加入WhatsApp
    private void addWhatsAppEntry(AppSettings appSettingManager, CircularDeque<RecommendEntry> result) {
        // The entry has no hid or contact. The caller adds it straight to the result, ahead of
        // every map entry.
        boolean isInstalledWhatsApp = PackageHelper.isPackageInstalled(AppContext.getContext(), "com.whatsapp");
        if (isInstalledWhatsApp) {
            RecommendEntry recommendEntry = new RecommendEntry();
            recommendEntry.type = 12;
            result.add(recommendEntry);
        }
    }

    // recommend numbers called at least 3 times in the call log of the last 30 days
    private void addCallLogRecommends(LinkedHashMap<String, RecommendEntry> recommendItems) {
        // The window starts at midnight 30 days back, so any call on that day still counts. Up to
        // 500 of the newest calls are read.
        Calendar cal = Calendar.getInstance();
        int offset = -30;
        cal.add(Calendar.DAY_OF_YEAR, offset);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        List<SysCallLogEntry> callLists = queryCallLog("date>=?",
                new String[]{String.valueOf(cal.getTimeInMillis())}, "date DESC", 500);
        ContactSource contactSource = UserDataManager.getContactSource();
        // Fewer than three calls in the window cannot reach the threshold, so the scan is skipped.
        if (callLists != null && callLists.size() >= 3) {
            HashMap<String, Integer> counter = new HashMap<String, Integer>();
            final HashSet<String> remove = new HashSet<String>();
            PhoneNumberParser parser = PhoneNumberHelper.getPhoneNumberUtil();
            for (SysCallLogEntry s : callLists) {
                if (s != null) {
                    FileLogger.info("s.number:" + s.number + ",s.name:" + s.name);
                    // Each call is parsed once per self number. The self number supplies the
                    // region used to read numbers that lack a country code.
                    for (String self : SystemContactManager.getSelfNumbers(UserDataManager.getAccountManager().getLoginEntry())) {
                        PhoneNumberData.PhoneNumber2 phoneNumber2 = new PhoneNumberData.PhoneNumber2();
                        try {
                            phoneNumber2 = parser.parse(s.number, self);
                            // The key is the country code followed by the national number; for
                            // example, 44 and 2071234567 give 442071234567. Differently formatted
                            // numbers for the same line therefore share one key.
                            String pstring = String.valueOf(phoneNumber2.getCountryCode()) + String.valueOf(phoneNumber2.getNationalNumber());
                            ContactStore contactStore = UserDataManager.getContactStore();
                            FileLogger.info("code:" +
                                    self +
                                    ", pid:" +
                                    pstring);
                            // The first sighting stores 1. The sighting that brings the count to 3
                            // triggers the one-time candidate check. Calls come newest first, so
                            // the attached call-log entry is the one at which the count reached 3.
                            if (counter.containsKey(pstring)) {
                                int count = counter.get(pstring) + 1;
                                counter.put(pstring, count);
                                String hid;
                                if (count >= 3 && !remove.contains(pstring) ) {
                                    hid = PhoneNumberHelper.pidToHid(Long.valueOf(pstring).longValue());
                                    SimpleContactEntry simpleContactEntry = contactSource.getSimpleContact(hid);
                                    FileLogger.info(" try add hid:" + hid + ", pstring:"
                                                    + pstring + ", simpleContactEntry:" + simpleContactEntry);
                                    // Besides passing isRecommendable, a candidate must have a
                                    // system contact, not be taken by an earlier source, not be
                                    // invited, have a valid hid and have a contact key not seen
                                    // yet.
                                    if(simpleContactEntry != null && !recommendItems.containsKey(hid)
                                            && !isInvited(hid) && ContactManager.isValidHid(hid)
                                            && !contactManager.isDeleted(hid) && isRecommendable(hid)
                                        && !addedNames.contains(simpleContactEntry.contactKey)) {

                                        ContactEntry contactEntry = null;
                                        if (contactStore != null) {
                                            contactEntry = contactStore.getContact(hid);
                                        }

                                        FileLogger.info("load contact entry:" + contactEntry + " for pid :" + pstring);
                                        if (contactEntry != null) {
                                            // A hid known to the contact store is still
                                            // recommended but flagged as registered;
                                            // getVisibleRecommends drops such entries.
                                            simpleContactEntry.registered = true;
                                        }
                                        RecommendEntry recommendEntry = new RecommendEntry();
                                        recommendEntry.type = 3;
                                        recommendEntry.callLog = s;
                                        recommendEntry.hid = hid;
                                        recommendEntry.contact = simpleContactEntry;
                                        recommendItems.put(hid, recommendEntry);
                                        FileLogger.info("add into linkedMap, pid:" + pstring +
                                                ", hasRegister:" + simpleContactEntry.registered);
                                        // Recording the key stops other numbers of the same
                                        // contact from being added later in this load.
                                        addedNames.add(simpleContactEntry.contactKey);
                                    }
                                    // The key is marked whether or not it was added, so later
                                    // sightings never rerun the checks.
                                    remove.add(pstring);
                                }
                            } else {
                                counter.put(pstring, 1);
                            }
                        } catch (Throwable e) {
                            // A parse failure skips only this self number; the others are still
                            // tried.
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    /**
     * 查询通话日志
     */
    @SuppressLint("MissingPermission")
    private List<SysCallLogEntry> queryCallLog(String selection, String[] selectionArgs, String sortOrder, int limit) {

        // Rows are read by column index, matching the projection order.
        List<SysCallLogEntry> sysCallLogEntries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = AppContext.getContext().getContentResolver().
                    query(CallLog.Calls.CONTENT_URI, new String[]{
                                    "_id", "number", "type", "date", "duration", "name"},
                            selection, selectionArgs, sortOrder);
            // limit counts down. A positive limit caps the rows, zero reads none, and a negative
            // limit reads every row.
            while ((limit > 0 || limit < 0) && cursor.moveToNext()) {
                SysCallLogEntry entry = new SysCallLogEntry();
                entry.id = cursor.getLong(0);
                entry.number = cursor.getString(1);
                entry.type = cursor.getInt(2);
                entry.date = cursor.getLong(3);
                entry.duration = cursor.getLong(4);
                entry.name = cursor.getString(5);
                sysCallLogEntries.add(entry);
                limit--;
            }
        } catch (Throwable e) {
        } finally {
            AppContext.closeQuietly(cursor);
        }
        return sysCallLogEntries;
    }



    // 从最近30天的通话记录加载推荐，结果会被缓存
    public LinkedHashMap <String, RecommendEntry> loadRecommendMap()
    {
        // A cache hit returns a new map, so callers can change it without touching the cache; the
        // entries themselves are shared.
        synchronized(cacheLock) {
            if(recommendCache != null) {
                return new LinkedHashMap<String, RecommendEntry>(recommendCache);
            }
        }

        LinkedHashMap<String, RecommendEntry> recommendItems = new LinkedHashMap<String, RecommendEntry>();

        Calendar cal = Calendar.getInstance();
        int offset = -30;
        cal.add(Calendar.DAY_OF_YEAR, offset);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Same 30-day window as addCallLogRecommends, but only the newest 100 calls are read.
        // There is no three-call threshold and no invited or addedNames filter.
        List<SysCallLogEntry> callLists = queryCallLog("date>=?",
                new String[]{String.valueOf(cal.getTimeInMillis())}, "date DESC", 100);
        ContactSource contactSource = UserDataManager.getContactSource();
        if (callLists != null && callLists.size() >= 0) {
            final HashSet<String> remove = new HashSet<String>();
            PhoneNumberParser parser = PhoneNumberHelper.getPhoneNumberUtil();
            for (SysCallLogEntry s : callLists) {
                if (s != null) {
                    FileLogger.info("s.number:" + s.number + ",s.name:" + s.name);
                    for (String self : SystemContactManager.getSelfNumbers(UserDataManager.getAccountManager().getLoginEntry())) {
                        PhoneNumberData.PhoneNumber2 phoneNumber2 = new PhoneNumberData.PhoneNumber2();
                        try {
                            phoneNumber2 = parser.parse(s.number, self);

                            // A leading 0 on the raw number is kept in the key. For example,
                            // country code 44 with raw 0201234567 parsed to national 201234567
                            // gives 440201234567, so this key can differ from the one
                            // addCallLogRecommends builds for the same call.
                            String pstring = phoneNumber2.getCountryCode()
                                    + ""
                                    + (s.number.startsWith("0") ? "0" : "") +
                                    phoneNumber2.getNationalNumber();
                            ContactStore contactStore = UserDataManager.getContactStore();
                            FileLogger.info("code:" +
                                    self +
                                    ", pid:" +
                                    pstring);
                            // remove is keyed by the raw number and filled only after a successful
                            // parse. Once a number has been handled, the remaining self numbers
                            // and older calls with the same raw text are skipped, so the attached
                            // call is the newest one.
                            if (remove.contains(s.number)) {
                                continue;
                            }
                            String hid = PhoneNumberHelper.pidToHid(Long.valueOf(pstring).longValue());
                            SimpleContactEntry simpleContactEntry = contactSource.getSimpleContact(hid);

                            FileLogger.info(" try add hid:" + hid + ", pstring:"
                                    + pstring + ", simpleContactEntry:"
                                    + simpleContactEntry
                            );
                            if (simpleContactEntry != null && !recommendItems.containsKey(hid)
                                    && ContactManager.isValidHid(hid)
                                    && !contactManager.isDeleted(hid)
                                    && isRecommendable(hid)) {

                                ContactEntry contactEntry = null;
                                if(contactStore != null) {
                                    contactEntry = contactStore.getContact(hid);
                                }

                                FileLogger.info("load contact entry:" + contactEntry + " for pid :" + pstring);
                                if(contactEntry != null) {
                                    simpleContactEntry.registered = true;
                                }

                                RecommendEntry recommendEntry = new RecommendEntry();
                                recommendEntry.type = 3;
                                recommendEntry.callLog = s;
                                recommendEntry.hid = hid;
                                recommendEntry.contact = simpleContactEntry;

                                recommendItems.put(hid, recommendEntry);
                            }
                            remove.add(s.number);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }

        // The map is built outside the lock, and the last builder to finish stores its result.
        // invalidateCache and updateNewContacts reset it to null.
        synchronized(cacheLock) {
            recommendCache = recommendItems;
        }
        return new LinkedHashMap<String, RecommendEntry>(recommendItems);
    }


    // 加入分组里通讯录和对方添加的好友
    private void addGroupRecommends(LinkedHashMap<String, RecommendEntry> recommendItems) {

        // Members whose source is Contact become type 4 and go to the front of this map;
        // PeerContact members become type 5 and go to the end. For example, A(Contact),
        // B(PeerContact), C(Contact) end up as C, A, B. Members whose addSource is not 3, or whose
        // source is anything else, are dropped.
        LinkedHashMap<String, RecommendEntry> promoteRecommendItems = new LinkedHashMap<String, RecommendEntry>();
        String[] recommendHids = contactManager.getGroupMemberArray("contact.group.name.recommend_and_request");
        if (recommendHids != null && recommendHids.length > 0) {



            for (String hid : recommendHids) {

                if(contactManager.isDeleted(hid) || recommendItems.containsKey(hid)) {
                    continue;
                }

                if(promoteRecommendItems.containsKey(hid)) {
                    continue;
                }

                ContactEntry contactEntry = contactManager.getContact(hid);
                SimpleContactEntry simpleContactEntry = UserDataManager.getContactSource().getSimpleContact(hid);
                if (contactEntry != null && 3 ==  contactEntry.addSource) {

                    RecommendEntry recommendEntry = new RecommendEntry();

                    recommendEntry.hid = hid;
                    if ("Contact".equals(contactEntry.source)) {

                        recommendEntry.type = 4;

                        // Front insertion: copy the map, clear it, put the new entry, then restore
                        // the rest behind it.
                        LinkedHashMap<String, RecommendEntry> recommendItemsCopy = new LinkedHashMap<>(promoteRecommendItems);

                        promoteRecommendItems.clear();

                        promoteRecommendItems.put(hid, recommendEntry);

                        promoteRecommendItems.putAll(recommendItemsCopy);

                        if (simpleContactEntry != null) {
                            addedNames.add(simpleContactEntry.contactKey);
                        }

                    } else if("PeerContact".equals(contactEntry.source)) {
                        recommendEntry.type = 5;

                        promoteRecommendItems.put(hid, recommendEntry);
                        if (simpleContactEntry != null) {
                            addedNames.add(simpleContactEntry.contactKey);
                        }
                    }
                }
            }
        }
        // Appended after the earlier sources. Hids already present were skipped, so no earlier
        // entry is overwritten.
        recommendItems.putAll(promoteRecommendItems);
    }

    private void addFriendRecommends(LinkedHashMap<String, RecommendEntry> recommendItems) {

        // Deleted members and members already placed by an earlier source are skipped. Unlike the
        // call-log sources, this path does not check addedNames.
        LinkedHashMap<String, RecommendEntry> friendsRecommendItems = new LinkedHashMap<String, RecommendEntry>();
        String[] recommendHids = contactManager.getGroupMemberArray("contact.group.name.recommend_and_request");
        if (recommendHids != null && recommendHids.length > 0) {

            // Members are read from last to first, so the last group member is the first friend
            // entry. Only source "FriendRecommend" with addSource 3 is taken.
            for (int i = recommendHids.length - 1; i >= 0; i--) {
                String hid = recommendHids[i];

                if (contactManager.isDeleted(hid) || recommendItems.containsKey(hid)) {
                    continue;
                }

                if (friendsRecommendItems.containsKey(hid)) {
                    continue;
                }


                ContactEntry contactEntry = contactManager.getContact(hid);
                SimpleContactEntry simpleContactEntry = UserDataManager.getContactSource().getSimpleContact(hid);

                if (contactEntry != null && 3 == contactEntry.addSource) {

                    RecommendEntry recommendEntry = new RecommendEntry();
                    recommendEntry.hid = hid;

                    if ("FriendRecommend".equals(contactEntry.source)) {

                        recommendEntry.type = 2;

                        // reason holds the referrer's masked display name and sourceTag holds the
                        // referrer id. With no referrer, both are empty; with a referrer that is
                        // not a known contact, only sourceTag is set.
                        String referrer = contactManager.getFriendRecommender(contactEntry.account);
                        String referrerName = "";
                        if (!TextUtils.isEmpty(referrer)) {
                            ContactEntry referrerContact = contactManager.getContact(referrer);
                            if (referrerContact != null) {
                                referrerName = referrerContact.getMaskedDisplayName();
                            }
                        } else {
                            referrer = "";
                        }
                        recommendEntry.reason = referrerName;
                        recommendEntry.sourceTag = referrer;

                        friendsRecommendItems.put(hid, recommendEntry);
                        if (simpleContactEntry != null) {
                            addedNames.add(simpleContactEntry.contactKey);
                        }
                    }
                }
            }
        }
        recommendItems.putAll(friendsRecommendItems);
    }

    private void updateNewContactsInternal(final String[] usersUpdate, final String []usersAdd, final String[] usersDelete) {
        synchronized(dataLock) {
            // A missing or wrongly typed stored value starts a fresh index.
            IndexEntry newContacts = readIndexEntry("key.obj.NEW_CONTACTS");
            if (newContacts == null) {
                newContacts = new IndexEntry();
            }

            // Order matters: updates add ids first, then added and deleted ids are removed. An id
            // that appears in both usersUpdate and usersAdd therefore ends up absent.
            if (usersUpdate != null) {
                for (String userNumber : usersUpdate) {
                    if (!TextUtils.isEmpty(userNumber) && !contactManager.isDeleted(userNumber)
                            && !newContacts.tags.contains(userNumber) ) {
                        newContacts.tags.add(userNumber);
                        hasRandomPix(userNumber);
                    }
                }
            }

            if (usersAdd != null && newContacts.tags.isEmpty() == false) {
                for (String userNumber : usersAdd) {
                    newContacts.tags.remove(userNumber);
                }
            }

            if (usersDelete != null) {
                for (String userNumber : usersDelete) {
                    newContacts.tags.remove(userNumber);
                }
            }
            // Written back even when nothing changed.
            saveIndexEntry("key.obj.NEW_CONTACTS", newContacts);
        }
    }

    private void addCloseContacts(LinkedHashMap<String, RecommendEntry> recommendItems){

        // Returns early when there is no login, no contact source, no contacts or no keywords.
        LoginEntry ourLoginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if(ourLoginEntry == null || ourLoginEntry.hid == null) {
            return;
        }
        final ContactSource contactSource = UserDataManager.getContactSource();
        if(contactSource == null) {
            return;
        }

        String []allContacts = contactSource.getAllContacts();
        if(allContacts == null || allContacts.length == 0) {
            return;
        }

        CircularDeque<String> keywords = loadKeywords(AppContext.getContext());
        if(keywords == null || keywords.isEmpty()) {
            return;
        }
        CircularDeque<SimpleContactEntry> fitnessList = new CircularDeque<SimpleContactEntry>(2);

            FileLogger.info("allContacts:" + allContacts.length);
            for(String hid : allContacts) {
                if(ourLoginEntry.hid.equals(hid)) {
                    //oops, it is yourself
                    continue;
                }
                if(contactManager.isDeleted(hid)) {
                    //alread recycled
                    continue;
                }

                SimpleContactEntry simpleContactEntry = contactSource.getSimpleContact(hid);
                // A contact present in the contact store is treated as invited and marked as
                // registered, so registered contacts are excluded just like invited ones.
                boolean invited = isInvited(hid);
                if(invited == false) {
                    ContactEntry contactEntry = UserDataManager.getContactStore().getContact(hid);
                    if(contactEntry != null) {
                        invited = true;
                        if(simpleContactEntry != null) simpleContactEntry.registered = true;
                    }
                }

                //remove invided or registered.
                if(simpleContactEntry == null || simpleContactEntry.displayName == null || invited) {
                    continue;
                }
                // Only an exact match of the whole lower-cased display name counts: a keyword x
                // matches a contact named X but not one named X Y.
                if(keywords.contains(simpleContactEntry.displayName.toLowerCase(Locale.US))) {
                    fitnessList.add(simpleContactEntry);
                }
            }

        // The outer loop runs over keywords, so matches come out in keyword file order, not
        // contact order. After the first hid of a contact is added, its contact key is in
        // addedNames, so each contact adds at most one hid.
        for(int i = 0; i < keywords.size(); i++) {
            String pen = keywords.get(i);
            for(int j = 0; j < fitnessList.size(); j++) {
                SimpleContactEntry simpleContactEntry = fitnessList.get(j);
                if(simpleContactEntry.displayName.toLowerCase(Locale.US).equals(pen)) {
                    for(String hid : simpleContactEntry.hids) {
                        if(!recommendItems.containsKey(hid) && !isInvited(hid) && !contactManager.isDeleted(hid)
                            && !addedNames.contains(simpleContactEntry.contactKey)) {
                            RecommendEntry recommendEntry = new RecommendEntry();
                            recommendEntry.type = 8;
                            recommendEntry.contact = simpleContactEntry;
                            recommendEntry.hid = hid;
                            recommendItems.put(hid, recommendEntry);
                            FileLogger.info("add close contact hid:" + hid + ", pid:" +
                                    PhoneNumberHelper.parseHid(hid));
                            if (simpleContactEntry != null) {
                                addedNames.add(simpleContactEntry.contactKey);
                            }
                        }
                    }
                }
            }
        }
    }

    // loads the keyword list from assets once and caches it
    static CircularDeque<String> loadKeywords(Context ctx) {
        InputStream is = null;
        BufferedReader inReader =null;
        InputStreamReader inputReader = null;
        try {
            // keywordCache is assigned before the asset is read. If opening or reading fails, the
            // empty or partial deque stays cached and is returned on every later call without a
            // retry.
            if(keywordCache == null) {
                String line;

                keywordCache = new CircularDeque<String>();
                is = ctx.getResources().getAssets()
                        .open("fr_kw.yc");
                inputReader = new InputStreamReader(is);
                inReader = new BufferedReader(inputReader);
                while ((line = inReader.readLine()) != null) {
                    // Trimmed and lower-cased with Locale.US, matching how addCloseContacts
                    // lower-cases display names.
                    final String kw = line.trim().toLowerCase(Locale.US);
                    keywordCache.add(kw);
                }
            }
        } catch (Exception e) {
        } finally {
            AppContext.closeQuietly(is);
            AppContext.closeQuietly(inputReader);
            AppContext.closeQuietly(inReader);
        }
        return keywordCache;
    }

    private void addRelationItems(LinkedHashMap<String, RecommendEntry> recommendItems) {

        AppSettings appSettings = UserDataManager.getAppSettings();
        if(appSettings == null) {
            return;
        }

        // Relations come from settings, where fetchRelations stores them already sorted by count,
        // highest first.
        RelationEntry entry = appSettings.getRelationEntry();
        if(entry == null) {
            return;
        }

        List<RelationItemEntry> relations = entry.friends;
        if (relations.size() > 0) {

            for (RelationItemEntry relationItemEntry : relations) {

                // Only relations with a positive count are added, and the count is kept as score.
                if(relationItemEntry.count > 0 && !recommendItems.containsKey(relationItemEntry.hid)
                        && !isInvited(relationItemEntry.hid) && !contactManager.isDeleted(relationItemEntry.hid)) {
                    RecommendEntry recommendEntry = new RecommendEntry();
                    recommendEntry.type = 11;
                    recommendEntry.hid = relationItemEntry.hid;
                    recommendEntry.score = relationItemEntry.count;
                    recommendItems.put(relationItemEntry.hid, recommendEntry);
                }

                // The cap counts every entry in the map and grows with dismissed ids; with 3 ids
                // in removeIds it is 18. The check follows the add, so if earlier sources already
                // exceed the cap, one eligible relation is still added before the loop stops.
                if (recommendItems.size() >= 15 + removeIds.size()) {
                    break;
                }

            }
        }
    }


    // 新增好友
    private IndexEntry readIndexEntry(String key) {
        // Returns null for an empty key or for a stored value that is missing or not an
        // IndexEntry.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Externalizable remoteIndex = settingsStore.getExternalizable(key, (Externalizable)null);
        if (remoteIndex != null && remoteIndex instanceof IndexEntry) {
            return (IndexEntry) remoteIndex;
        } else {
            return null;
        }
    }

    private boolean saveIndexEntry(String key, IndexEntry newContacts) {
        if (!TextUtils.isEmpty(key) && newContacts != null) {
            // Returns the store's result, or false for an empty key or a null index.
            return settingsStore.putExternalizable(key, newContacts);
        }
        return false;
    }

    private boolean hasRandomPix(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        // True when a value is stored under the prefixed key for this user.
        return settingsStore.contains("key.obj.RANDOM_CONTACT_PIX-" + userId);
    }

    public void fetchRelations() {
        // Runs on a new PriorityThread and returns at once. Nothing happens without a login or
        // settings, or when relations are disabled.
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                LoginEntry ourLoginEntry = UserDataManager.getAccountManager().getLoginEntry();
                AppSettings appSettings = UserDataManager.getAppSettings();
                if(ourLoginEntry == null || appSettings == null) {
                    return;
                }
                if(appSettings.isRelationEnabled() == false) {
                    return;
                }

                RelationEntry relationEntry = null;
                try {
                    // An API error is printed and leaves relationEntry null, so the stored
                    // relations stay untouched.
                    JSONObject jsonObject =  FriendOfFriendApi.getFriendOfFriend(ourLoginEntry, 30);
                    if(jsonObject != null && jsonObject.length() > 0) {
                        relationEntry = RelationEntry.fromJson(jsonObject);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                }

                if(relationEntry != null) {
                    // Sorted before storing, so addRelationItems can walk the list in order.
                    sortRelations(relationEntry);
                    appSettings.setRelationEntry(relationEntry);
                    if(relationEntry.friends.size() > 0) {
                        String []relatedUsers = new String[relationEntry.friends.size()];
                        for(int i = 0; i < relationEntry.friends.size(); i++) {
                            relatedUsers[i] = relationEntry.friends.get(i).hid;
                        }
                        // Profiles of all related users are refreshed first. Each user then known
                        // both as a system contact with a display name and as a stored contact
                        // gets that name as fallbackName and is saved.
                        contactManager.refreshContactProfilesFull(relatedUsers, false, false);

                        ContactSource contactSource = UserDataManager.getContactSource();
                        for(String hid : relatedUsers) {
                            if(contactSource != null && !TextUtils.isEmpty(hid)) {
                                SimpleContactEntry simpleContact = contactSource.getSimpleContact(hid);
                                ContactEntry contactEntry = contactManager.getContact(hid);
                                if(simpleContact != null && !TextUtils.isEmpty(simpleContact.displayName) && contactEntry != null) {
                                    contactEntry.fallbackName = simpleContact.displayName;
                                    contactManager.saveContact(contactEntry);
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    private final Object relationLock = new Object();
    public boolean ensureRelations() {
        AppSettings settings  = UserDataManager.getAppSettings();
        if(settings != null) {
            if(settings.getRelationEntry() == null) {
                // Double-checked under relationLock. The empty RelationEntry placeholder is stored
                // before fetching, so only one caller starts a fetch and gets true. Later calls
                // see the placeholder and return false, even while the fetch is running or after
                // it has failed.
                synchronized (relationLock) {
                    if (settings.getRelationEntry() == null) {
                        settings.setRelationEntry(new RelationEntry());
                        fetchRelations();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void sortRelations(RelationEntry relationEntry) {
        if(relationEntry == null || relationEntry.friends.isEmpty()) {
            return;
        }

        // Higher count comes first: counts 5 and 2 give 2 - 5 = -3, so the count-5 entry leads.
        // Ties fall through to the name rules below.
        final Collator mCollator = Collator.getInstance();
        final CountryCodeResolver resolver = CountryCodeResolver.getInstance(DalvenoApplication.getAppContext());

        Collections.sort(relationEntry.friends, new Comparator() {
            public int compare(Object o1, Object o2) {

                RelationItemEntry entry1 = (RelationItemEntry) o1;
                RelationItemEntry entry2 = (RelationItemEntry) o2;

                if(entry1.count  != entry2.count) {
                    return entry2.count - entry1.count;
                } else {

                    // When either name is empty, the collator decides directly.
                    if(TextUtils.isEmpty(entry1.name) || TextUtils.isEmpty(entry2.name)) {
                        return mCollator.compare(entry1.name, entry2.name);
                    }

                    // The sort keys come from the resolver and only their first chars are
                    // compared, while the letter-or-digit test uses the first char of the original
                    // name.
                    String name1 = resolver.toSortKey(entry1.name);
                    String name2 = resolver.toSortKey(entry2.name);

                    char ch1 = TextUtils.isEmpty(name1) ? ' ' : name1.charAt(0);
                    char ch2 = TextUtils.isEmpty(name2) ? ' ' : name2.charAt(0);


                    char origin1 = TextUtils.isEmpty(entry1.name) ? ' ' : entry1.name.charAt(0);
                    char origin2 = TextUtils.isEmpty(entry2.name) ? ' ' : entry2.name.charAt(0);

                    boolean notGoodChar1 = resolver.isSpecialChar(origin1);
                    boolean notGoodChar2 = resolver.isSpecialChar(origin2);

                    // A name counts as good when its first original char is a letter, a digit or a
                    // char the resolver marks as special; good names come before the rest.
                    boolean b1 = Character.isLetterOrDigit(origin1) || notGoodChar1;
                    boolean b2 = Character.isLetterOrDigit(origin2) || notGoodChar2;

                    if(!b1 && b2) {
                        return 1;
                    } else if(b1 && !b2) {
                        return -1;
                    } else if(!b1) {
                        // Two names that are both not good are ordered by their sort keys.
                        return mCollator.compare(name1, name2);
                    } else {

                        // Among good names with the same leading sort-key char, a name starting
                        // with a special char goes after one starting with a letter or digit.
                        // Every other case falls through to comparing the original names with the
                        // collator.
                        if(ch1 == ch2) {
                            if (notGoodChar1 && !notGoodChar2) {
                                return 1;
                            } else if (!notGoodChar1
                                    && notGoodChar2) {
                                return -1;
                            }
                        }
                    }
                }

                return mCollator.compare(entry1.name, entry2.name);
            }
        } );
    }

    private int recommendPriority(int recommendType) {
        // A higher value wins in shouldReplace. Any type not listed here, including type 12, gets
        // -1 and so can never outrank a dismissed entry.
        if (recommendType == 11)
            return 3;
        else if (recommendType == 5)
            return 4;
        else if (recommendType == 4)
            return 5;
        else if (recommendType == 8)
            return 7;
        else if (recommendType == 3)
            return 8;
        else if (recommendType == 2)
            return 9;
        else
            return -1;
    }

}
