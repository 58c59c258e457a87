/*
 * Keeps the client-side state for a topic-and-answer feature and talks to a remote API for topics,
 * answer candidates, answers and polls. Most flags and lists are held in memory and written
 * through to CachingPreferences, and their getters load from preferences on first read. Server
 * work starts with loadLoginEntry, which resolves the login on a ThreadDispatcher thread and then
 * hands it to a callback that usually starts a PriorityThread for the network call. Results go
 * back through small callback interfaces, some of them posted to the main thread. Answer
 * candidates for a topic come from stored server-suggested names or the topic's own options,
 * filtered against the contact manager, followed by phone contacts from the system contact source.
 * Progress through the topics is a 1-based current index that submitAnswer advances and resets
 * after the last topic.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.data.entry.SimpleContactEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.TBHOptionsEntry;
import com.dalveno.library.entry.TBHTopicEntry;
import com.dalveno.library.entry.TBHTopicsEntry;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TbhManager {
    private final CachingPreferences preferences;
    private final BitmapCache bitmapCache;
    /**
     * Resolved lazily from UserDataManager by whichever contact method first needs it; it stays
     * null if the manager is unavailable, and those methods then return empty results.
     */
    private ContactManager contactHelper;
    /**
     * Set as a side effect of loadLoginEntry; loadContactOptions reads it to leave out the user's
     * own hid, and submitAnswer reads it for the evaluator hid and the submit call.
     */
    private LoginEntry loginEntry;
    private UserProfileManager accountManager;
    /**
     * These boxed flags are null until first read or written; null means the preference has not
     * been loaded into memory yet.
     */
    private Boolean hasEnteredWelcome;
    private Boolean hasAnsweredComplete;
    /**
     * The answerable topic list, loaded lazily from preferences and replaced whole by setTopics.
     */
    private TBHTopicsEntry topics;
    /**
     * Phone-contact candidates shared by initTbh, which refreshes them, and getTopicAnswers, which
     * reloads them only while this is null or empty.
     */
    private List<TBHOptionsEntry> cachedOptions;
    /**
     * Kept only in memory; it is not persisted and starts true for every new instance.
     */
    private boolean enabled = true;
    /**
     * Null until isTbhEntranceEnabled evaluates a non-empty config once; after that the stored
     * result is returned without parsing again.
     */
    private Boolean tbhEnabledCache = null;
    private boolean entranceShown = false;
    private TBHTopicsEntry mainTopics;
    /**
     * The 1-based position of the topic being answered, as getTopicAt uses it; 0 is the default
     * when nothing is stored.
     */
    private Integer currentTopicIndex;
    private String submitContent;
    private String entranceUrl;

    TbhManager(CachingPreferences preferences, BitmapCache bitmapCache) {
        this.preferences = preferences;
        this.bitmapCache = bitmapCache;
    }

    /**
     * Any Throwable from init is logged and reported through UserDataManager instead of reaching
     * the caller.
     */
    public void loadTbhData() {
        try {
            init();
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("[MORGAN] failed to loadCoinsFromServer tbh data", e);
            UserDataManager.logLoadError(e);
        }
    }

    private void init() {
    }

    /**
     * Runs on a ThreadDispatcher thread, so the callback is invoked there rather than on the
     * caller's thread. If neither an account manager nor a login entry can be found, it returns
     * silently and the callback never fires, so the public methods built on it report nothing in
     * that case.
     */
    private void loadLoginEntry(final LoginEntryCallback callback) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (null == accountManager) {
                    accountManager = UserDataManager.getAccountManager();
                }

                if (null == accountManager) {
                    return;
                }

                // Overwrites the shared field on each call, so later readers see the most recent
                // login entry.
                loginEntry = accountManager.getLoginEntry();

                if (null == loginEntry) {
                    return;
                }

                if (null != callback) {
                    callback.onLoginEntry(loginEntry);
                }
            }
        });
    }

    /**
     * The contact list is reloaded and stored before the activation call, so cachedOptions is
     * filled even when activation then throws; an ApiException is only logged.
     */
    public void initTbh() {
        loadLoginEntry(new LoginEntryCallback() {
            @Override
            public void onLoginEntry(final LoginEntry entry) {
                new PriorityThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cachedOptions = getContactOptions(true);
                            TbhApiClient.activateTbh(entry);
                        } catch (ApiException e) {
                            FileLogger.info("[TBH_J] init tbh exception" + " responseCode:" + e.responseCode + " statusCode:" + e.statusNo);
                        }
                    }
                }).start();
            }
        });
    }

    public boolean setHasEnteredWelcome(boolean enter) {
        // Updates the in-memory copy first, then persists it; the return value is the result of
        // the preference write.
        hasEnteredWelcome = enter;
        return preferences.putBoolean("key.tbh.has.enter." + "tbh_welcome", enter);
    }

    /**
     * false clears the entrance's unread badge by marking the feature as visited; the badge never
     * comes back once visited.
     */
    public void setHasUnread(boolean unread) {
        if (unread) {
            return;
        }
        AppSettings settings = UserDataManager.getUserSettings();
        if (settings != null) {
            settings.markTbhEverEnter();
        }
    }

    /**
     * Read from preferences once, defaulting to false, then served from memory.
     */
    public boolean getHasEnteredWelcome() {
        if (null == hasEnteredWelcome) {
            hasEnteredWelcome = preferences.getBoolean("key.tbh.has.enter." + "tbh_welcome", false);
        }
        return hasEnteredWelcome;
    }

    public boolean setHasAnsweredComplete(boolean hasAnswered) {
        hasAnsweredComplete = hasAnswered;
        return preferences.putBoolean("key.tbh.has.answer_" + "complete", hasAnswered);
    }

    /**
     * Defaults to true when nothing is stored, so on a fresh install fetchTopics takes the branch
     * that downloads a new topic list.
     */
    public boolean getHasAnsweredComplete() {
        if (null == hasAnsweredComplete) {
            hasAnsweredComplete = preferences.getBoolean("key.tbh.has.answer_" + "complete", true);
        }
        return hasAnsweredComplete;
    }

    /**
     * A null entry returns false and leaves both the in-memory and the stored topics unchanged.
     */
    public boolean setTopics(TBHTopicsEntry entry) {
        if (null == entry) {
            return false;
        }
        topics = entry;
        return preferences.putExternalizable("key.tbh.topics_ja", entry);
    }

    /**
     * Loads the stored list on the first call and keeps it; returns the inner topics list, or null
     * when nothing has been stored.
     */
    public List<TBHTopicEntry> getTopics() {
        if (null == topics) {
            topics = (TBHTopicsEntry) preferences.getExternalizable("key.tbh.topics_ja", (Externalizable) null);
        }

        if (null != topics) {
            return topics.topics;
        }
        return null;
    }

    /**
     * The id is appended to the key, so id "42" uses the key "tbh.has.enter.list42"; an id that
     * was never marked reads as false.
     */
    public boolean markListEntered(String id) {
        return preferences.putBoolean("tbh.has.enter.list" + id, true);
    }

    public boolean isListEntered(String id) {
        return preferences.getBoolean("tbh.has.enter.list" + id, false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Same write-through pattern as setTopics, but under its own key, so the main list and the
     * answerable topic list are stored independently.
     */
    public boolean setMainTopics(TBHTopicsEntry entry) {
        if (null == entry) {
            return false;
        }
        mainTopics = entry;
        return preferences.putExternalizable("key.tbh.topics." + "main_list", entry);
    }

    public TBHTopicsEntry getMainTopics() {
        if (null == mainTopics) {
            mainTopics = (TBHTopicsEntry) preferences.getExternalizable("key.tbh.topics." + "main_list", (Externalizable) null);
        }

        return mainTopics;
    }

    public boolean setCurrentTopicIndex(int currentIndex) {
        currentTopicIndex = currentIndex;
        return preferences.putInt("key.tbh." + "current.topic_index", currentIndex);
    }

    /**
     * Returns 0 until an index has been stored; fetchTopics treats 0 or less as no topic in
     * progress.
     */
    public int getCurrentTopicIndex() {
        if (null == currentTopicIndex) {
            currentTopicIndex = preferences.getInt("key.tbh." + "current.topic_index", 0);
        }

        return currentTopicIndex;
    }

    /**
     * The index is 1-based: with three topics, index 3 returns the element at position 2 and index
     * 4 returns null. A missing list also gives null.
     */
    public TBHTopicEntry getTopicAt(int index) {
        List<TBHTopicEntry> entries = getTopics();
        if (null == entries || entries.size() < index) {
            return null;
        }
        return entries.get(index - 1);
    }

    /**
     * Empty hids are dropped. Each entry is stored as type "evbenex" under a per-topic key, for
     * example "key.tbh.current.topic.answers_more" + "t1".
     */
    private boolean saveMoreAnswers(String topicId, JSONArray names) {
        // An empty or missing reply writes nothing and returns false.
        if (null == names || names.length() <= 0) {
            return false;
        }

        TBHTopicEntry entry = new TBHTopicEntry();
        List<TBHOptionsEntry> optionsEntryList = new ArrayList<TBHOptionsEntry>();
        for (int i = 0; i < names.length(); i++) {
            String hid = names.optString(i);
            if (!TextUtils.isEmpty(hid)) {
                TBHOptionsEntry optionsEntry = new TBHOptionsEntry();
                optionsEntry.hid = hid;
                optionsEntry.type = "evbenex";
                optionsEntryList.add(optionsEntry);
            }
        }

        // Only the options list is filled in; the topic id is carried by the storage key instead.
        entry.options = optionsEntryList;

        return preferences.putExternalizable("key.tbh.current.topic." + "answers_more" + topicId, entry);
    }

    /**
     * Returns null when nothing is stored or the stored list is empty. Otherwise it keeps only
     * hids that are main contacts and have a non-empty masked name, so the result can still be
     * empty. Kept entries have their name and isSelect overwritten in place.
     */
    private List<TBHOptionsEntry> loadMoreAnswers(String topicId) {
        TBHTopicEntry entry = (TBHTopicEntry) preferences.getExternalizable("key.tbh.current.topic." + "answers_more" + topicId, (Externalizable) null);

        if (null == entry || entry.options.size() <= 0) {
            return null;
        }

        List<TBHOptionsEntry> options = new ArrayList<TBHOptionsEntry>();

        for (TBHOptionsEntry optionsEntry : entry.options) {
            if (!isInContactList(optionsEntry.hid)) {
                continue;
            }

            String name = getContactName(optionsEntry.hid);
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            optionsEntry.name = name;
            optionsEntry.isSelect = false;
            options.add(optionsEntry);
        }

        return options;
    }

    /**
     * Written by doRequestOptions after any reply, including an empty one, under a per-topic key.
     */
    private boolean setMoreAnswersRequested(String topicId, boolean requested) {
        return preferences.putBoolean("key.tbh.request.topic." + "answers_more" + topicId, requested);
    }

    public boolean isMoreAnswersRequested(String topicId) {
        return preferences.getBoolean("key.tbh.request.topic." + "answers_more" + topicId, false);
    }

    public boolean setSubmitContent(String content) {
        submitContent = content;
        return preferences.putString("tbh.submit.content", content);
    }

    /**
     * An empty in-memory value counts as not loaded, so after setSubmitContent("") each call reads
     * preferences again.
     */
    public String getSubmitContent() {
        if (TextUtils.isEmpty(submitContent)) {
            submitContent = preferences.getString("tbh.submit.content", (String) null);
        }
        return submitContent;
    }

    /**
     * Must run off the UI thread because it reads contacts. Returns null for an empty topic id;
     * otherwise it returns a list that may be empty but is never null.
     */
    public List<TBHOptionsEntry> getTopicAnswers(String topicId) {
        ThreadUtils.ensureNonUiThread();
        if (TextUtils.isEmpty(topicId)) {
            return null;
        }

        List<TBHOptionsEntry> entries = new ArrayList<TBHOptionsEntry>();

        try {
            // The set drops duplicate options according to TBHOptionsEntry's equals and hashCode
            // before sorting.
            Set<TBHOptionsEntry> optionsEntries = new HashSet<TBHOptionsEntry>();

            // Stored server names take priority: the topic's own options are used only when no
            // usable stored names remain after filtering.
            List<TBHOptionsEntry> moreAnswers = loadMoreAnswers(topicId);
            if (null != moreAnswers && moreAnswers.size() > 0) {
                optionsEntries.addAll(moreAnswers);
            }

            if (null == moreAnswers || moreAnswers.size() <= 0) {
                List<TBHOptionsEntry> topicAnswers = getTopicOptions(topicId);
                if (null != topicAnswers && topicAnswers.size() > 0) {
                    optionsEntries.addAll(topicAnswers);
                }
            }

            entries.addAll(optionsEntries);

            // Sorting by hid gives the topic-related candidates a fixed order, since HashSet
            // iteration order is unspecified.
            Collections.sort(entries, new Comparator<TBHOptionsEntry>() {
                @Override
                public int compare(TBHOptionsEntry o1, TBHOptionsEntry o2) {
                    return compareEntries(o1, o2);
                }

                public int compareEntries(TBHOptionsEntry o1, TBHOptionsEntry o2) {
                    return o1.hid.compareTo(o2.hid);
                }
            });

            // Phone contacts are appended after the sorted candidates in random order and are not
            // checked against the earlier entries.
            List<TBHOptionsEntry> entryList = getContactOptions(false);
            if (null != entryList && entryList.size() > 0) {
                // getContactOptions(false) can return the cachedOptions field itself, and in that
                // case the shuffle reorders that shared list too.
                Collections.shuffle(entryList);

                if (entryList.size() > 0) {
                    entries.addAll(entryList);
                }
            }
        } catch (Throwable e) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("[TBH_J] getTopicAnswers failed " + e.getMessage());
            }
        }

        return entries;
    }

    /**
     * With updateCache true the list is always reloaded and returned without being stored here;
     * the caller stores it. With false, a null or empty cache triggers a reload that is stored, so
     * with no usable contacts every call reloads.
     */
    private List<TBHOptionsEntry> getContactOptions(boolean updateCache) {
        if (updateCache) {
            return loadContactOptions();
        }

        boolean limited = false;
        if (null == cachedOptions || cachedOptions.size() <= 0) {
            limited = true;
        }

        if (!limited) {
            return cachedOptions;
        }

        cachedOptions = loadContactOptions();

        return cachedOptions;
    }

    private List<TBHOptionsEntry> loadContactOptions() {
        // Returns null without READ_CONTACTS on API 23 and later, and also when
        // PermissionChecker3.hasPhoneContacts reports false.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (PermissionChecker.checkSelfPermission(AppContext.get(), Manifest.permission.READ_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED)) {
            return null;
        }

        if (!PermissionChecker3.hasPhoneContacts(AppContext.get())) {
            return null;
        }

        if (null == contactHelper) {
            contactHelper = UserDataManager.getContactManager();
        }

        ContactSource contactSource = UserDataManager.getSystemContactManager();
        if (null == contactSource) {
            return null;
        }

        contactSource.getCount();

        String[] hids = contactSource.getAllNames();

        // No names or no contact manager gives null rather than an empty list.
        if (null == hids || hids.length <= 0 || null == contactHelper) {
            return null;
        }

        // Tracks contact ids already handled, so a contact reachable through several hids yields
        // at most one entry, taken from the first hid seen.
        Set<Long> set = new HashSet<Long>();
        List<TBHOptionsEntry> contactEntryList = new ArrayList<TBHOptionsEntry>();
        for (String hid : hids) {
            // Leaves out the logged-in user's own hid; while loginEntry has not been loaded, no
            // hid is excluded here.
            if (null != loginEntry && loginEntry.hid.equals(hid)) {
                continue;
            }

            SimpleContactEntry contactEntry = contactSource.getContact(hid);
            if (null == contactEntry || set.contains(contactEntry.contactId)) {
                continue;
            }

            // Contacts the contact manager already counts as main contacts, and contacts without a
            // nickname, are marked handled and left out, so later hids for the same contact are
            // skipped as well.
            if (contactHelper.isMainContact(PhoneNumberHelper.internationalNumberToHid(contactEntry.region)) ||
                    TextUtils.isEmpty(contactEntry.nickname)) {
                set.add(contactEntry.contactId);
                continue;
            }

            TBHOptionsEntry entry = new TBHOptionsEntry();
            entry.hid = hid;
            entry.name = contactSource.getDisplayName(hid);
            // "evbenex" marks a phone contact that the contact manager already knows; any other
            // contact is "contact".
            if (contactHelper.hasContactEntry(PhoneNumberHelper.internationalNumberToHid(contactEntry.region))) {
                entry.type = "evbenex";
            } else {
                entry.type = "contact";
            }
            entry.isSelect = false;

            contactEntryList.add(entry);
            set.add(contactEntry.contactId);
        }

        return contactEntryList;
    }

    /**
     * Returns null for an empty id or when no topics are stored, but an empty list when the topic
     * is not found or has no options.
     */
    private List<TBHOptionsEntry> getTopicOptions(String topicId) {
        if (TextUtils.isEmpty(topicId)) {
            return null;
        }

        List<TBHTopicEntry> entries = getTopics();

        if (null == entries) {
            return null;
        }

        TBHTopicEntry topicEntry = null;
        // The first topic with a matching id wins; null entries in the list are passed over.
        for (int i = 0; i < entries.size(); i++) {
            TBHTopicEntry entry = entries.get(i);
            if (null == entry) {
                continue;
            }
            if (topicId.equals(entry.topicId)) {
                topicEntry = entry;
                break;
            }
        }

        List<TBHOptionsEntry> options = new ArrayList<TBHOptionsEntry>();

        if (null == topicEntry || null == topicEntry.options) {
            return options;
        }

        // Keeps only options whose hid is a main contact and has a non-empty masked name. It
        // overwrites name and isSelect on the stored objects themselves, so the cached topic list
        // sees these changes.
        for (TBHOptionsEntry optionsEntry : topicEntry.options) {
            if (!isInContactList(optionsEntry.hid)) {
                continue;
            }

            String name = getContactName(optionsEntry.hid);
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            optionsEntry.name = name;
            optionsEntry.isSelect = false;
            options.add(optionsEntry);
        }

        return options;
    }

    /**
     * The hid is normalized with formatHid before the lookup; with no contact manager the answer
     * is false.
     */
    public boolean isInContactList(String hid) {
        if (null == contactHelper) {
            contactHelper = UserDataManager.getContactManager();
        }

        if (null != contactHelper) {
            return contactHelper.isMainContact(PhoneNumberHelper.formatHid(hid));
        }

        return false;
    }

    /**
     * Tries getContactDirect first and falls back to getContact, then returns the masked form from
     * ContactHelper.maskContactName; every miss gives an empty string rather than null.
     */
    public String getContactName(String hid) {
        if (TextUtils.isEmpty(hid)) {
            return "";
        }
        hid = PhoneNumberHelper.formatHid(hid);

        if (null == contactHelper) {
            contactHelper = UserDataManager.getContactManager();
        }

        if (null == contactHelper) {
            return "";
        }

        ContactEntry entry = contactHelper.getContactDirect(hid);
        if (null == entry) {
            entry = contactHelper.getContact(hid);
        }

        if (null != entry) {
            return ContactHelper.maskContactName(hid, entry);
        }

        return "";
    }

    /**
     * Joins the filtered option hids with commas and no trailing separator: hids "h1", "h2" and
     * "h3" give "h1,h2,h3", and a single hid gives just that hid. No options give an empty string.
     */
    private String joinTopicAnswers(String topicId) {
        List<TBHOptionsEntry> options = getTopicOptions(topicId);
        if (null == options || options.size() <= 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            builder.append(options.get(i).hid);
            if (i >= (options.size() - 1)) {
                continue;
            }
            builder.append(",");
        }
        return builder.toString();
    }

    /**
     * On a cache miss the bytes are downloaded by hid and stored only if ImageUtils accepts them
     * as an image; the final read returns the cached bitmap or null.
     */
    public Bitmap getAvatarBitmap(String hid) {
        if (TextUtils.isEmpty(hid) || null == bitmapCache) {
            return null;
        }

        Bitmap bitmap = bitmapCache.getBitmap(hid);
        if (null != bitmap) {
            return bitmap;
        }

        Bitmap bitmapInCache = bitmapCache.getBitmap(hid);
        if (null != bitmapInCache) {
            return bitmapInCache;
        }

        byte[] bytes = ImageDownloader.downloadBytes(hid);
        if (ImageUtils.isImage(bytes)) {
            bitmapCache.putBytes(hid, bytes, 0, bytes.length);
        }

        return bitmapCache.getBitmap(hid);
    }

    /**
     * The request runs on its own PriorityThread after the login entry is resolved; if no login
     * entry is found, the callback is never called.
     */
    public void requestTopicOptions(final String topicId, final BooleanCallback callback) {
        loadLoginEntry(new LoginEntryCallback() {
            @Override
            public void onLoginEntry(final LoginEntry entry) {
                new PriorityThread(new Runnable() {
                    @Override
                    public void run() {
                        doRequestOptions(topicId, entry, callback);
                    }
                }).start();
            }
        });
    }

    /**
     * Must run off the UI thread. The topic's current filtered answers are sent along with the id
     * as one comma-joined string.
     */
    private void doRequestOptions(String topicId, LoginEntry entry, BooleanCallback callback) {
        ThreadUtils.ensureNonUiThread();
        try {
            JSONArray names = TbhApiClient.getTopicOptions(entry, topicId, joinTopicAnswers(topicId));
            // The callback is called with true only when the server returns names. An empty reply
            // still marks the topic as requested and reports false. A failure reports false
            // and leaves the flag unset.
            if (null != names && names.length() > 0) {
                // Once saved, these names take priority over the topic's own options in
                // getTopicAnswers.
                saveMoreAnswers(topicId, names);

                if (null != callback) {
                    callback.onResult(true);
                }
            } else if (null != callback) {
                callback.onResult(false);
            }
            setMoreAnswersRequested(topicId, true);
        } catch (ApiException e) {
            if (null != callback) {
                callback.onResult(false);
            }
            if (DebugFlags.DEBUG) {
                FileLogger.info("[TBH_J] request " + topicId + "'s Options failed statusNO:" + e.statusNo +
                        " responseCode:" + e.responseCode);
            }
        }
    }

    /**
     * Follows one of two paths. With an unfinished topic list stored, it only requests options for
     * the current topic; otherwise it downloads a new list. Apart from the early onDone when the
     * current topic is missing, callbacks run on worker threads rather than being posted to the
     * main thread.
     */
    public void fetchTopics(final TopicFetchCallback callback, final View view) {
        if (!getHasAnsweredComplete() && null != getTopics() && getTopics().size() > 0) {
            final int index = getCurrentTopicIndex();
            // An index of 0 or less returns without calling the callback at all.
            if (index <= 0) {
                return;
            }
            TBHTopicEntry topicEntry = getTopicAt(index);
            if (null == topicEntry) {
                if (null != callback) {
                    callback.onDone();
                }
                return;
            }

            // Whatever the outcome, the callback receives the index read again at that moment, not
            // the one captured above.
            requestTopicOptions(topicEntry.topicId, new BooleanCallback() {
                @Override
                public void onResult(boolean success) {
                    if (null != callback) {
                        callback.onTopicIndex(getCurrentTopicIndex());
                    }
                }
            });
        } else {
            loadLoginEntry(new LoginEntryCallback() {
                @Override
                public void onLoginEntry(final LoginEntry entry) {
                    new PriorityThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On a non-empty list the stored topics are replaced, progress
                                // restarts at topic 1, and the caller is told before options for
                                // topic 1 are requested on this same thread with no callback.
                                JSONArray array = TbhApiClient.getTopics(entry);
                                if (null != array && array.length() > 0) {
                                    setTopics(TBHTopicsEntry.fromJsonArray(array));
                                    setHasAnsweredComplete(false);
                                    setCurrentTopicIndex(1);
                                    if (null != callback) {
                                        callback.onTopicIndex(1);
                                        callback.onDone();
                                    }
                                    TBHTopicEntry entry1 = getTopicAt(1);
                                    if (null != entry1) {
                                        doRequestOptions(entry1.topicId, entry, null);
                                    }
                                } else {
                                    if (null != callback) {
                                        callback.onEmpty();
                                        callback.onDone();
                                    }
                                }
                            } catch (ApiException e) {
                                if (DebugFlags.DEBUG) {
                                    FileLogger.info("[TBH_J] request topic list failed. statusNo:" + e.statusNo +
                                            " responseCode:" + e.responseCode);
                                }
                                // onDone is sent for every API failure before the status checks,
                                // so a 204 response gives onDone followed by onEmpty.
                                if (null != callback) {
                                    callback.onDone();
                                }
                                if (e.responseCode == 204) {
                                    if (null != callback) {
                                        callback.onEmpty();
                                    }
                                    return;
                                }
                                // Only a status of -1 shows the snackbar; other failures end after
                                // onDone.
                                if (e.statusNo == -1) {
                                    SnackbarUtils.showSnackbar(view, R.string.o3, -1);
                                }
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Does nothing for a null topic. The topic object itself is modified before sending: the
     * evaluator hid, the gender text and contact nicknames are written into it.
     */
    public void submitAnswer(final AnswerSubmitCallback callback, final int index,
                             final TBHTopicEntry topic, final View view) {
        if (null == topic) {
            return;
        }

        loadLoginEntry(new LoginEntryCallback() {
            @Override
            public void onLoginEntry(final LoginEntry entry) {
                // Reads the field that loadLoginEntry assigned just before passing the same object
                // to this callback.
                topic.evaluatorHid = loginEntry.hid;
                String gender = "";

                // Missing account data ends the call with onFinished(true), invoked directly on
                // the dispatcher thread.
                if (null == accountManager) {
                    if (null != callback) {
                        callback.onFinished(true);
                    }
                    return;
                }

                ContactEntry loginEntry = accountManager.getProfile();

                if (null == loginEntry) {
                    if (null != callback) {
                        callback.onFinished(true);
                    }
                    return;
                }

                // Gender 1 maps to "boy" and 2 to "girl"; any other value sends an empty string.
                if (loginEntry.gender == 1) {
                    gender = "boy";
                } else if (loginEntry.gender == 2) {
                    gender = "girl";
                }

                if (null != topic.options && topic.options.size() > 0) {
                    // Each option name is replaced with the contact's unmasked name when one is
                    // found, and kept otherwise. getContactNickname requires a non-UI thread,
                    // which holds here because loadLoginEntry runs this callback on a dispatcher
                    // thread.
                    for (TBHOptionsEntry option : topic.options) {
                        String contactNickname = getContactNickname(option.hid);
                        if (TextUtils.isEmpty(contactNickname)) {
                            continue;
                        }
                        option.name = contactNickname;
                    }
                }

                topic.gender = gender;

                new PriorityThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean success = TbhApiClient.submitTopic(TbhManager.this.loginEntry, topic);
                            // A false result reports onFinished(true) directly on this worker
                            // thread.
                            if (!success) {
                                if (null != callback) {
                                    callback.onFinished(true);
                                }
                                return;
                            }

                            List<TBHTopicEntry> entries = getTopics();
                            // Advances unless the submitted index equals the topic count. With
                            // three topics, submitting index 2 stores 3 and reports onNoChange,
                            // while submitting index 3 takes the end-of-list branch. A missing
                            // topic list also takes the end-of-list branch.
                            if (null != entries && index != entries.size()) {
                                setCurrentTopicIndex(index + 1);

                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != callback) {
                                            callback.onNoChange();
                                            callback.onFinished(false);
                                        }
                                    }
                                });
                            } else {
                                setTopics(null);
                                // After the last topic, progress restarts at 1 and the list is
                                // marked complete; it is reopened only if the server returns new
                                // topics.
                                setCurrentTopicIndex(1);

                                setHasAnsweredComplete(true);

                                final JSONArray array = TbhApiClient.getTopics(TbhManager.this.loginEntry);
                                if (null != array && array.length() > 0) {
                                    setHasAnsweredComplete(false);
                                }

                                setTopics(TBHTopicsEntry.fromJsonArray(array));

                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports status 0 when the new list is non-empty and 1
                                        // otherwise, followed by onFinished(false) in both cases.
                                        if (null != array && array.length() >= 1) {
                                            if (null != callback) {
                                                callback.onStatusCode(0);
                                            }
                                        } else {
                                            if (null != callback) {
                                                callback.onStatusCode(1);
                                            }
                                        }

                                        if (null != callback) {
                                            callback.onFinished(false);
                                        }
                                    }
                                });
                            }
                        } catch (ApiException e) {
                            if (DebugFlags.DEBUG) {
                                FileLogger.info("[TBH_J] submit answer failed. statusNo:" + e.statusNo +
                                        " responseCode:" + e.responseCode);
                            }

                            // The snackbar needs a view; a null view skips it, but the callbacks
                            // below still run.
                            if ((e.statusNo == -1) && null != view) {
                                SnackbarUtils.showSnackbar(view, R.string.o3, -1);
                            }

                            // Mark the topic as skipped and submit it again.
                            if (e.responseCode == 809) {
                                topic.isSkip = true;
                                submitAnswer(callback, index, topic, view);
                                return;
                            }

                            // A 204 response is reported the same way as an empty new list: status
                            // 1, then onFinished(false).
                            if (e.responseCode == 204) {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != callback) {
                                            callback.onStatusCode(1);
                                        }

                                        if (null != callback) {
                                            callback.onFinished(false);
                                        }
                                    }
                                });
                                return;
                            }

                            // Every other API failure reports onFinished(true) on the main thread.
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != callback) {
                                        callback.onFinished(true);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Uses the same lookup order as getContactName but returns the unmasked entry name. Unlike
     * getContactName, it formats the hid before the emptiness check.
     */
    private String getContactNickname(String hid) {
        ThreadUtils.ensureNonUiThread();
        hid = PhoneNumberHelper.formatHid(hid);

        if (TextUtils.isEmpty(hid)) {
            return "";
        }

        if (null == contactHelper) {
            contactHelper = UserDataManager.getContactManager();
        }

        if (null == contactHelper) {
            return "";
        }

        ContactEntry entry = contactHelper.getContactDirect(hid);
        if (null == entry) {
            entry = contactHelper.getContact(hid);
        }

        if (null != entry) {
            return entry.name;
        }

        return "";
    }

    /**
     * On success the saved submit content is cleared; the result is posted to the main thread
     * either way.
     */
    public void submitPoll(final BooleanCallback callback, final String topicId, final View view) {
        loadLoginEntry(new LoginEntryCallback() {
            @Override
            public void onLoginEntry(final LoginEntry entry) {
                new PriorityThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final boolean result = TbhApiClient.reportContributor(entry, topicId);
                            if (result) {
                                setSubmitContent("");
                            }
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != callback) {
                                        callback.onResult(result);
                                    }
                                }
                            });
                        } catch (ApiException e) {
                            if (DebugFlags.DEBUG) {
                                FileLogger.info("[TBH_J] submit poll failed. statusNo:" + e.statusNo +
                                        " responseCode:" + e.responseCode);
                            }
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != callback) {
                                        callback.onResult(false);
                                    }
                                }
                            });
                            // After the failure is posted, the snackbar is shown from this worker
                            // thread, using R.string.o3 for status -1 and R.string.aof for any
                            // other status.
                            if (e.statusNo != -1) {
                                SnackbarUtils.showSnackbar(view, R.string.aof, -1);
                            } else {
                                SnackbarUtils.showSnackbar(view, R.string.o3, -1);
                            }
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Only a non-empty "yc_tbh" config is evaluated, and only once. The cache is set to false
     * before parsing, so a JSON error or a failing rule is remembered as false, and true needs
     * both a passing rule and a non-empty entranceUrl. An empty config returns false without
     * touching the cache.
     */
    public boolean isTbhEntranceEnabled(AppSettings settings) {
        String config = settings.getServerConfigRule("yc_tbh");
        if (!TextUtils.isEmpty(config)) {
            if (null == tbhEnabledCache) {
                try {
                    tbhEnabledCache = false;
                    JSONObject object = new JSONObject(config);
                    String rule = object.optString("rules");
                    boolean enabled = new RuleEvaluator().evaluate(rule);
                    String url = object.optString("entranceUrl");
                    if (enabled && !TextUtils.isEmpty(url)) {
                        tbhEnabledCache = true;
                    }
                } catch (JSONException e) {
                    FileLogger.info("[TBH_J]  e:" + e.getMessage());
                }
            }

            return tbhEnabledCache;
        }

        return false;
    }

    /**
     * Parses the config only while the stored URL is empty. optString gives an empty string for a
     * missing key, so a config without entranceUrl is parsed again on every call. Null settings
     * return the current value unchanged.
     */
    public String getEntranceUrl(AppSettings settings) {
        if (TextUtils.isEmpty(entranceUrl) && null != settings) {
            try {
                String config = settings.getServerConfigRule("yc_tbh");
                JSONObject object = new JSONObject(config);
                entranceUrl = object.optString("entranceUrl");
            } catch (JSONException e) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("[TBH_J] " + e.getMessage());
                }
            }
        }
        return entranceUrl;
    }


    public void release() {

    }

    /**
     * Called on the ThreadDispatcher thread, and only with a non-null entry.
     */
    public interface LoginEntryCallback {
        void onLoginEntry(LoginEntry entry);
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * onTopicIndex carries the 1-based topic to show; onEmpty is sent when the server has no
     * topics or answers with response code 204.
     */
    public interface TopicFetchCallback {
        void onEmpty();

        void onTopicIndex(int index);

        void onDone();
    }

    /**
     * onFinished(true) follows failures and missing account data, and onFinished(false) follows a
     * completed submit or an empty-list result; onNoChange comes first when progress only moved to
     * the next topic.
     */
    public interface AnswerSubmitCallback {
        void onNoChange();

        void onFinished(boolean fromError);

        void onStatusCode(int code);
    }
}
