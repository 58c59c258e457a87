/*
 * Adapter that builds the call list and fills in each contact's time zone. `loadTask` runs on a
 * background thread and gathers call-log uids and recommendation entries into a list of
 * `RecommendItem` rows, then swaps that list in on the main thread. It then submits
 * `loadLastSeen`, which reads cached time zones that are still fresh and sends the rest to
 * `requestLastSeen` and `parseLastSeen`; these fill the shared `timeZoneMap` and store results in
 * the contact manager. Store callbacks trigger a debounced reload. Holder lifecycle events are
 * forwarded through weak references kept in `holders`.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.data.entry.LastSeenEntry;
import com.dalveno.data.entry.RecommendEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LastSeenFeed extends RecyclerView.Adapter implements ResultCallback, MessageCallback {
    /**
     * Age after which a stored time zone is fetched again: 5 × 60 × 60 × 1000 = 18,000,000 ms.
     */
    static int expiryMillis = 5 * 60 * 60 * 1000; // 5 hour
    private ContactManager lastSeenStore;
    private MessageStore contactManager;
    private AppSettings settingsStore;

    private long lastUpdated;

    private CallListFragment host;

    private List<RecommendItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private CallListContactHolder permissionListener = null;

    /**
     * Keyed by list item, so each item maps to the last holder bound to it. The weak references
     * let recycled holders be collected without this map keeping them alive.
     */
    private final HashMap<RecommendItem, WeakReference<BaseContactHolder>> holders = new HashMap<>();
    /**
     * Shared with the call-log and notice holders through CallListViewHolder.create.
     */
    public final WorkerPool taskRunner = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    public WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<>();

    private final TaskRunner scheduler;
    private Activity activity;

    private RecommendItem inviteItem = null;

    /**
     * Maps a uid to its time zone string. It is filled from the contact cache by `loadLastSeen`
     * and from network replies by `parseLastSeen`. A uid that was fetched but left out of the
     * reply maps to "", so `loadLastSeen` skips it from then on.
     */
    public HashMap<String, String> timeZoneMap = new HashMap<>();

    private boolean started = false;

    public LastSeenFeed(Activity activity, CallListFragment host, TaskRunner scheduler) {
        this.activity = activity;
        this.host = host;
        this.inflater = LayoutInflater.from(activity);
        this.scheduler = scheduler;
    }

    /**
     * Must be called off the UI thread; debug builds check this. Only the first call runs
     * `loadTask`, and later reloads go through `scheduleRefresh`.
     */
    public void start() {
        if (BuildConfig.DEBUG) {
            ThreadUtils.ensureNonUiThread();
        }
        if (started) {
            return;
        }

        started = true;

        loadTask.run();
    }

    public void scheduleRefresh() {
        if (scheduler == null || host == null) {
            return;
        }

        // Removing before posting debounces the reload. A burst of callbacks collapses into a
        // single `loadTask` run, 350 ms after the last callback.
        scheduler.remove(delayedRefresh);
        scheduler.postDelayed(delayedRefresh, 350);
    }

    public String getTimeZone(String uid){
        // Returns "" both for uids not looked up yet and for uids the server did not answer.
        if(TextUtils.isEmpty(uid)||timeZoneMap == null || !timeZoneMap.containsKey(uid)){
            return "";
        }
        return timeZoneMap.get(uid);
    }

    private TaskCallback loadTask = new TaskCallback() {
        @Override
        public void execute() {
            // Once the host or activity is gone, the adapter stops listening to both stores so
            // their callbacks no longer schedule reloads, and the list is not rebuilt.
            if (host == null || activity == null || activity.isFinishing()) {
                if (contactManager != null) {
                    contactManager.removeReceiptListener(LastSeenFeed.this);
                }

                if (lastSeenStore != null) {
                    lastSeenStore.unregisterListener(LastSeenFeed.this);
                }
                return;
            }

            // Each store is fetched lazily. A listener is registered only when a store is first
            // obtained, so later reloads do not register the adapter again.
            if (settingsStore == null) {
                AppSettings settingsStore = UserDataManager.getUserSettings();
                LastSeenFeed.this.settingsStore = settingsStore;
            }

            if (lastSeenStore == null) {
                ContactManager lastSeenStore = UserDataManager.getContactManager();
                LastSeenFeed.this.lastSeenStore = lastSeenStore;

                if (lastSeenStore != null) {
                    lastSeenStore.registerListener(LastSeenFeed.this, 27);
                }
            }

            if (contactManager == null) {
                contactManager = UserDataManager.getChatManager();
                if (contactManager != null) {
                    contactManager.addReceiptFlag(LastSeenFeed.this, 7);
                }
            }

            RecommendManager recommendManager = UserDataManager.getRecommendManager();
            final List<RecommendItem> results = new ArrayList<>();

            List<RecommendItem> callLogItems = new ArrayList<>();
            // Without a message store there are no call-log rows.
            final String[] callLogUuids = contactManager == null ? new String[0] : contactManager.getCallLogUuids();
            for (int i = 0; i < callLogUuids.length; i++) {
                // view type 1: call log contact
                RecommendItem _item = new RecommendItem(1);
                _item.label = callLogUuids[i];
                callLogItems.add(_item);
            }

            List<RecommendItem> recommendItems = new ArrayList<>();

            LinkedHashMap<String, RecommendEntry> recommendEntries =
                    recommendManager == null ? new LinkedHashMap<String, RecommendEntry>(1) : recommendManager.loadRecommendMap();

            if (recommendEntries != null && recommendEntries.size() > 0) {
                for (Map.Entry<String, RecommendEntry> entry : recommendEntries.entrySet()) {
                    if (entry == null) continue;
                    // view type 4: recommended contact
                    RecommendItem _item = new RecommendItem(4);

                    _item.label = entry.getKey();
                    _item.recommendEntry = entry.getValue();
                    recommendItems.add(_item);
                }
            }

            // `items` and `results` are the same list, so every row added below is also seen by
            // the `results.isEmpty()` check at the end.
            final List<RecommendItem> items = results;

            final AppSettings settingsStore = UserDataManager.getUserSettings();

            if (settingsStore != null) {
                boolean isChecked = settingsStore.isShowNotification();
                final CallManager callManager = UserDataManager.getCallRuntimeManager();
                if (callManager != null) {
                    int missedCallCount =callManager.getMissedCallCount();
                    // The resident tip row is added only when notifications are off, a missed-call
                    // state exists and there have been fewer than 3 missed calls. Adding it also
                    // sets the static flag read by `NotificationSettingsFragment`.
                    if (!isChecked
                            && callManager.hasMissedCallState()
                            && missedCallCount < 3) {
                        NotificationSettingsFragment.showResidentTips = true;
                        // view type 6: resident notification tip
                        items.add(new RecommendItem(6));
                    }
                }
            }

            if (callLogItems.size() > 0) {
                items.addAll(callLogItems);
            }

            if (BuildConfig.DEBUG) {
                FileLogger.info("recommend items size = " + recommendItems.size());
            }

            // Row order is tip, then call logs, then a section title followed by recommendations.
            // For example, 2 call logs and 3 recommendations with no tip give 1,1,3,4,4,4, which
            // is six rows.
            if (recommendItems.size() > 0) {
                // view type 3: section title
                items.add(new RecommendItem(3));

                items.addAll(recommendItems);
                // The invite analytics event fires once each time `host.active` is set, because
                // the flag is cleared right after logging.
                if (host != null && !host.isActivityGone()
                        && host.active) {
                    Analytics.logNetworkEventWithParam("User_invite", "Invite_show", "Calltab");
                    host.active = false;
                }
            }

            // An empty list shows only the invite placeholder. It is the same cached instance on
            // every reload, so its entry in `holders` stays under one key.
            if (items.size() == 0) {
                items.add(getInviteItem());
            }

            // The new list replaces the old one on the main thread, and the notify call follows in
            // the same step. The adapter never sees a list that is only half built.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (host == null || host.isActivityGone()) {
                        return;
                    }

                    LastSeenFeed.this.items = items;
                    notifyDataSetChanged();
                }
            });

            if (!results.isEmpty() && host != null && !host.isActivityGone()) {
                if (scheduler == null) return;

                // The time-zone lookup runs as a separate scheduler task over the same list that
                // was just published.
                scheduler.submit(new TaskCallback() {
                    @Override
                    public void execute() {
                        loadLastSeen(items);
                    }
                });
            }
        }
    };

    private Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            if (scheduler != null) {
                scheduler.submit(loadTask);
            }
        }
    };

    /**
     * `pendingNumbers` holds uids waiting for a network reply. `fetching` lets only one request
     * chain run at a time; a load that finds a chain running leaves its uids here for that chain
     * to pick up.
     */
    private final HashSet<String> pendingNumbers = new HashSet<String>();
    private boolean fetching = false;

    /**
     * Only labelled rows that are main contacts and not already in `timeZoneMap` are considered,
     * so the tip, title and invite rows are skipped. A cached entry that is still fresh goes
     * straight into the map. The rest are joined into a comma list such as "a,b" and marked as
     * pending.
     */
    private void loadLastSeen(List<RecommendItem> items) {
        ThreadUtils.ensureNonUiThread();

        if (items == null || items.size() == 0) {
            return;
        }

        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
            return;
        }

        String uuids = "";
        HashSet<String> fetchSet = new HashSet<String>();

        for (RecommendItem item : items) {
            if (TextUtils.isEmpty(item.label) || !contactManager.isMainContact(item.label)
                    || timeZoneMap.containsKey(item.label)) {
                continue;
            }

            String payload = contactManager.getContactTimeZone(item.label);

            if (!TextUtils.isEmpty(payload) && !isExpired(contactManager.getContactTimeZoneTime(item.label))) {
                LastSeenEntry lastSeenEntry = LastSeenEntry.fromJson(payload);

                if (lastSeenEntry != null) {
                    timeZoneMap.put(item.label, lastSeenEntry.timezone);
                }
            } else {
                if (TextUtils.isEmpty(uuids)) {
                    uuids = uuids + item.label;
                } else {
                    uuids = uuids + "," + item.label;
                }

                fetchSet.add(item.label);
                // add pending number
                pendingNumbers.add(item.label);
            }
        }

        // Uids that are still pending offline or while a fetch runs stay in `pendingNumbers`. They
        // are sent by the running chain or by the next load.
        if (TextUtils.isEmpty(uuids) || !NetworkMonitor.isConnected()) {
            return;
        }
        if (fetching) {
            return;
        }

        requestLastSeen(uuids, contactManager, fetchSet);
    }

    /**
     * Sends one batch and then, in `finally`, removes that batch from `pendingNumbers`. If uids
     * were added meanwhile, it calls itself again with them. An `ApiException` is only logged, but
     * the batch is still removed, and because those uids never reach `timeZoneMap` a later load
     * queues them again.
     */
    private void requestLastSeen(String uuids, ContactManager contactManager, HashSet<String> fetched) {
        ThreadUtils.ensureNonUiThread();

        fetching = true;

        AccountManager2 accountManager = UserDataManager.getAccountManager();
        final LoginEntry entry = accountManager == null ? null : accountManager.getLoginEntry();

        // With no login, the flag is cleared and the pending uids are kept for a later attempt.
        if (entry == null) {
            fetching = false;
            return;
        }

        if (pendingNumbers.size() == 0 || TextUtils.isEmpty(uuids) || contactManager == null) {
            return;
        }

        try {
            final String payload = ConfigApi.fetchTimeZone(entry, uuids);

            parseLastSeen(payload, contactManager, fetched);
        } catch (ApiException e) {
            if (BuildConfig.DEBUG) {
                FileLogger.infoWithThrowable("Fetch last seen error : ", e);
            }
        } finally {
            // Chaining continues only while the activity is alive. `destroy` nulls `activity`,
            // which stops it.
            if (activity != null && !activity.isFinishing()) {
                fetching = false;
                pendingNumbers.removeAll(fetched);

                if (pendingNumbers.size() > 0) {
                    // `fetch` is `pendingNumbers` itself, so after the next round
                    // `removeAll(fetched)` empties the set and the chain ends.
                    HashSet<String> fetch = pendingNumbers;
                    String uuids1 = "";

                    for (String item:pendingNumbers) {
                        if (TextUtils.isEmpty(uuids1)) {
                            uuids1 = uuids1 + item;
                        } else {
                            uuids1 = uuids1 + "," + item;
                        }
                    }

                    if (!TextUtils.isEmpty(uuids1)) {
                        requestLastSeen(uuids1, contactManager, fetch);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * A timestamp of 0 means nothing was ever stored. For example, an entry stored 6 hours ago
     * gives 21,600,000 ≥ 18,000,000, so it is expired.
     */
    private static boolean isExpired(long updated) {
        if (updated == 0) return true;

        return System.currentTimeMillis() - updated >= expiryMillis;
    }

    /**
     * Expects a JSON object that maps uid to time zone. Each key is normalized with `formatHid`,
     * written into the stored `LastSeenEntry` and stamped with the current time. Fetched uids
     * missing from the reply (compared against the normalized keys) get "" and a fresh stamp, so
     * they are not asked for again until they expire.
     */
    private void parseLastSeen(String payload, ContactManager contactManager, HashSet<String> fetched) {
        ThreadUtils.ensureNonUiThread();

        if (TextUtils.isEmpty(payload)) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(payload);

            if (obj.length() > 0) {
                Iterator iterator = obj.keys();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = obj.getString(key);

                    key = PhoneNumberHelper.formatHid(key);

                    map.put(key, value);

                    LastSeenEntry lastSeenEntry = null;
                    if (contactManager != null) {
                        String s = contactManager.getContactTimeZone(key);
                        if (!TextUtils.isEmpty(s)) {
                            lastSeenEntry = LastSeenEntry.fromJson(s);
                        } else {
                            lastSeenEntry = new LastSeenEntry();
                        }

                        if (lastSeenEntry != null) {
                            lastSeenEntry.timezone = value;
                            JSONObject _obj = lastSeenEntry.toJson();
                            contactManager.setContactTimeZone(key, _obj == null? "":_obj.toString());
                            contactManager.setContactTimeZoneTime(key, System.currentTimeMillis());
                        }
                    }
                }
            }
            if (BuildConfig.DEBUG) {
                FileLogger.info("time zone map = " + timeZoneMap.toString());
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }

        if (fetched != null) {
            Iterator<String> fetchedIterator = fetched.iterator();
            while (fetchedIterator.hasNext()) {
                String item = fetchedIterator.next();
                if (!map.containsKey(item)) {
                    map.put(item, "");
                    LastSeenEntry lastSeenEntry = null;
                    if (contactManager != null) {
                        String s = contactManager.getContactTimeZone(item);
                        if (!TextUtils.isEmpty(s)) {
                            lastSeenEntry = LastSeenEntry.fromJson(s);
                        } else {
                            lastSeenEntry = new LastSeenEntry();
                        }

                        if (lastSeenEntry != null) {
                            JSONObject _obj = lastSeenEntry.toJson();
                            contactManager.setContactTimeZone(item, _obj == null? "":_obj.toString());
                            contactManager.setContactTimeZoneTime(item, System.currentTimeMillis());
                        }
                    }
                }
            }
        }

        // Results are merged into the map only after the whole reply is processed, and then the
        // rows are redrawn on the main thread.
        timeZoneMap.putAll(map);

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (host != null && !host.isActivityGone()) {
                    LastSeenFeed.this.notifyDataSetChanged();
                }
            }
        });
    }

    private RecommendItem getInviteItem() {
        if (inviteItem == null) {
            // view type 5: invite placeholder
            inviteItem = new RecommendItem(5);
        }

        return inviteItem;
    }

    public CallListViewHolder createHolder(final ViewGroup parent, int viewType) {
        return CallListViewHolder.create(activity, host, this, lastSeenStore, contactManager,
                settingsStore, parent, viewType, inflater);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        RecommendItem item = items.get(position);
        return item.viewType;
    }

    /**
     * Removing the item first keeps one entry per item, so rebinding an item points it at its
     * newest holder.
     */
    public void bindHolder(CallListViewHolder holder, int pos) {
        RecommendItem item = items.get(pos);

        holder.delegate.bind(item, pos);

        holders.remove(item);
        holders.put(item, new WeakReference<BaseContactHolder>(holder.delegate));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int pos) {
        bindHolder((CallListViewHolder) v, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Stops the worker pool and unregisters from both stores on a dispatcher thread. Clearing
     * `activity` makes any later `loadTask` return early and stops the fetch chain.
     */
    public void destroy() {
        taskRunner.shutdown();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager contactManager = lastSeenStore;
                if (contactManager == null) {
                    contactManager = UserDataManager.getContactManager();
                }

                if (contactManager != null) {
                    contactManager.unregisterListener(LastSeenFeed.this);
                }

                lastSeenStore = null;
                MessageStore contactManager2 = LastSeenFeed.this.contactManager;
                if (contactManager2 == null) {
                    contactManager2 = UserDataManager.getChatManager();
                }
                if (contactManager2 != null) {
                    contactManager2.removeReceiptListener(LastSeenFeed.this);
                }
            }
        });
        activity = null;
    }

    /**
     * Holders that have already been collected are skipped. The same rule applies in `resume`,
     * `release` and `dispatchActivityResult`.
     */
    public void pause() {
        for (WeakReference<BaseContactHolder> ref: holders.values()) {
            BaseContactHolder h = ref == null? null : ref.get();
            if (h != null) {
                h.onPause();
            }
        }
    }

    public void resume() {
        for (WeakReference<BaseContactHolder> ref: holders.values()) {
            BaseContactHolder h = ref == null? null : ref.get();
            if (h != null) {
                h.onResume();
            }
        }
    }

    public void release() {
        for (WeakReference<BaseContactHolder> ref: holders.values()) {
            BaseContactHolder h = ref == null? null : ref.get();
            if (h != null) {
                h.onRelease();
            }
        }
        bitmapCache.clear();
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (WeakReference<BaseContactHolder> ref: holders.values()) {
            BaseContactHolder h = ref == null? null : ref.get();
            if (h != null) {
                h.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Only this one holder receives permission results; setting a new one replaces the previous
     * one.
     */
    public void setPermissionListener(CallListContactHolder permissionListener) {
        this.permissionListener = permissionListener;
    }

    public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionListener != null) {
           permissionListener.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * True once more than 5000 ms have passed since `setLastUpdated`. If it was never called,
     * `lastUpdated` is 0 and this is always true.
     */
    public boolean isStale() {
        return System.currentTimeMillis() - lastUpdated > 5000;
    }

    /**
     * Both store callbacks only debounce a reload and ignore their arguments.
     */
    @Override
    public void onResult(int type, int requestId, String[] ids) {
        scheduleRefresh();
    }

    @Override
    public void onMessage(int requestId, int status, String text, MessageEntry entry) {
        scheduleRefresh();
    }
}
