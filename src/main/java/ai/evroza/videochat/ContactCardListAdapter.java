/*
 * Turns contact data into one flat row list for a RecyclerView, and supplies section titles to a
 * fast scroller. The row list is built from several source lists: header entries, secondary
 * entries, request and recommendation rows, and friend rows. Each row is stored with a matching
 * section character. A delayed load task reads groups, initials and recommendations from the
 * contact manager and drops the system, official, assistant and service accounts. It then posts
 * the results to the UI runner, where the source lists are replaced and the rows rebuilt. The
 * adapter listens to the contact manager and broadcasts the pending request count; release()
 * unregisters it and stops its worker pool.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.cmp.YCFastScroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactCardListAdapter extends RecyclerView.Adapter<ContactListViewHolder> implements ResultCallback, YCFastScroller.SectionTitleProvider {
    private Activity activity;
    private ContactListFragment fragment;
    private LayoutInflater inflater;
    private ContactManager contactManager;
    private AppSettings contactStore;

    /**
     * The rows the RecyclerView reads, in display order. sectionChars below is filled at the same
     * indexes by addItem, so position n in one list matches position n in the other.
     */
    private List<ContactCardItem> contactItems = new ArrayList<ContactCardItem>();
    private List<ContactCardItem> headerItems = new ArrayList<ContactCardItem>();
    private List<ContactCardItem> secondaryItems = new ArrayList<ContactCardItem>();
    /**
     * friendItems and friendInitials are paired by index, because rebuildItems reads
     * friendInitials.get(i) for friend i.
     */
    private List<ContactCardItem> friendItems = new ArrayList<ContactCardItem>();
    private List<ContactCardItem> requestItems = new ArrayList<ContactCardItem>();
    private List<Character> sectionChars = new ArrayList<Character>();
    private List<Character> friendInitials = new ArrayList<Character>();

    private long lastUpdateTime;
    private boolean loaded = false;
    /**
     * Stays null until the first load result is applied, which sets it to true. rebuildItems sets
     * it to false the first time there is content to show. Once false, it never returns to true,
     * because the load task only sets it while it is null.
     */
    private Boolean firstLoadDone = null;
    private ContactCallHolder permissionListener = null;

    private final TaskRunner uiHandler;
    /**
     * Maps each bound row item to a weak reference to its holder, so activity results can be
     * forwarded to the holders currently on screen without keeping recycled holders alive.
     */
    private final HashMap<ContactCardItem, WeakReference<BaseContactHolder>> holderRefs = new HashMap<ContactCardItem, WeakReference<BaseContactHolder>>();
    /**
     * Shut down by release().
     */
    final WorkerPool taskRunner = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    private boolean headerCollapsed = false;
    private boolean enabled = true;

    /**
     * Debounces the count refresh. Any pending run is cancelled before a new one is posted, so
     * calls made within 350 ms of each other lead to a single run. Returns false, and posts
     * nothing, once disabled or when the activity or fragment is gone.
     */
    private boolean postRefresh() {
        if (this.enabled && this.activity != null && this.fragment != null && !this.activity.isFinishing()) {
            this.uiHandler.removeCallbacks(startRefreshTask);
            this.uiHandler.postDelayed(startRefreshTask, 350L);
            return true;
        }
        return false;
    }

    public ContactCardListAdapter(Activity activity, ContactListFragment fragment, TaskRunner uiHandler) {
        this.activity = activity;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(activity);
        this.uiHandler = uiHandler;
        // This only posts the refresh. It runs 350 ms later, after init() has queued the load
        // task.
        postRefresh();

        // Runs addHeaderItems, which ends in rebuildItems and its UI-thread check, so the
        // constructor must be called on the UI thread.
        init();
    }

    private void addHeaderItems() {
        // Header cards reuse the position and count fields to carry a drawable id and a string id.
        ContactCardItem header = new ContactCardItem(2);
        header.title = ("yc_header_add_friend");
        header.position = (R.drawable.alq);
        header.count = (R.string.a8h);
        addHeaderItem(header);

        header = new ContactCardItem(2);
        header.title = ("yc_header_groups");
        header.position = (R.drawable.alw);
        header.count = (R.string.a8i);
        addHeaderItem(header);

        // Rebuilds right away, so the header rows appear before the delayed load task fills in
        // friends and requests.
        refreshItems();
    }

    /**
     * Looks up the manager lazily and registers this adapter with the value 59 on the first lookup
     * that succeeds. If the lookup returns null, it is tried again on the next call.
     */
    private ContactManager getContactManager() {
        ContactManager manager = contactManager;
        if (manager == null) {
            manager = (contactManager = UserDataManager.getContactManager());
            if (manager != null) {
                manager.addListener(this, 59);
            }
        }

        return manager;
    }

    public void init() {
        postLoadTask();
        addHeaderItems();
    }

    /**
     * Debounced the same way as postRefresh, with a 200 ms delay, so a burst of change events
     * triggers one reload.
     */
    private void postLoadTask() {
        final Activity activity = this.activity;
        if (fragment == null || activity == null || activity.isFinishing())
            return;

        this.uiHandler.removeCallbacks(scheduleLoadTask);
        this.uiHandler.postDelayed(scheduleLoadTask, 200L);
    }

    /**
     * Collects friends, their initials and recommendations, then applies them on the UI runner.
     */
    private TaskCallback loadTask = new TaskCallback() {
        @Override
        public void execute() {
            if (fragment == null
                    || activity == null || activity.isFinishing())
                return;
            if (contactStore == null) {
                AppSettings contactStore = UserDataManager.getAppSettings();
                ContactCardListAdapter.this.contactStore = contactStore;
            }
            final List<ContactCardItem> requestList = new ArrayList<ContactCardItem>();
            final List<ContactCardItem> friendList = new ArrayList<ContactCardItem>();
            final List<Character> initialList = new ArrayList<Character>();
            int requestNumber = 0;
            {
                final ContactManager contactManager = getContactManager();
                if(null != contactManager) {
                    requestNumber = contactManager.countGroupMemberFlags("contact.group.name.recommend_and_request");
                    String[] friends = contactManager.getGroupAccounts("contact.group.name.main_contact");
                    // the initials drop the entry at this index too
                    final int systemIndex = ContactHelper.indexOfString(friends, AccountUtils.getSystemUid());
                    friends = ContactHelper.removeStringAt(friends, systemIndex);
                    String[] groupInitials = ContactHelper.removeStringAt(contactManager.getGroupInitials("contact.group.name.main_contact"), systemIndex);
                    // Each index is looked up after the previous removal, so it refers to the
                    // already shortened array, and the same index is dropped from the initials so
                    // both arrays stay paired.
                    int removeIndex = ContactHelper.indexOfString(friends, AccountUtils.getOfficialUid());
                    friends = ContactHelper.removeStringAt(friends, removeIndex);
                    groupInitials = ContactHelper.removeStringAt(groupInitials, removeIndex);
                    removeIndex = ContactHelper.indexOfString(friends, AccountUtils.getAssistantUid());
                    friends = ContactHelper.removeStringAt(friends, removeIndex);
                    groupInitials = ContactHelper.removeStringAt(groupInitials, removeIndex);
                    removeIndex = ContactHelper.indexOfString(friends, AccountUtils.getServiceUid());
                    friends = ContactHelper.removeStringAt(friends, removeIndex);
                    groupInitials = ContactHelper.removeStringAt(groupInitials, removeIndex);

                    // After the removals above, this list lines up with friends by index.
                    final List<Character> initials = contactManager.toCharacterList(groupInitials);

                    String[] recommends = contactManager.getRecommends();
                    if (null != friends && friends.length > 0) {
                        for (int i = 0; i < friends.length; ++i) {
                            // Empty and hidden entries are skipped, but i keeps counting, so each
                            // kept friend still takes the initial at its own index. For example,
                            // friends ["a","","b"] with initials ['A','X','B'] give friendList
                            // [a,b] and initialList [A,B].
                            if (TextUtils.isEmpty(friends[i])) continue;
                            final ContactCardItem item = new ContactCardItem(6);
                            item.spanSize = (1);
                            item.subtitle = (friends[i]);
                            if (AccountUtils.isHiddenUid(item.subtitle)) {
                                continue;
                            }
                            friendList.add(item);
                            if (null != initials && i < initials.size()) {
                                initialList.add(initials.get(i));
                            }
                        }
                    }
                    if (null != recommends && recommends.length > 0) {
                        for (int i = 0; i < recommends.length; ++i) {
                            if (TextUtils.isEmpty(recommends[i])) continue;
                            final ContactCardItem item = new ContactCardItem(6);
                            item.subtitle = (recommends[i]);
                            // A span size of 2 marks request and recommendation rows. removeItem
                            // uses it to tell them apart from friend rows, which have span size 1.
                            item.spanSize = (2);
                            requestList.add(item);
                        }
                    }
                }
            }

            final TaskRunner uiHandler = ContactCardListAdapter.this.uiHandler;
            if (null == uiHandler) {
                return;
            }
            // Copied into a final local so the posted runnable can capture it.
            final int finalRequestNumber = requestNumber;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment's activity may be gone by the time this
                    // runnable runs.
                    if (fragment == null || fragment.isActivityGone())
                        return;

                    // The shared lists are changed only inside this UI-runner callback, never on
                    // the thread that gathered the data.
                    requestItems.clear();
                    requestItems.addAll(requestList);
                    friendInitials.clear();
                    friendInitials.addAll(initialList);
                    friendItems.clear();
                    friendItems.addAll(friendList);
                    // Relies on the header added by addHeaderItems during init. Its selectedIndex
                    // field carries the pending request count.
                    ContactCardItem header = findHeaderItem("yc_header_add_friend");
                    header.selectedIndex = finalRequestNumber;

                    // Broadcasts the count so other parts of the app can show it. startRefreshTask
                    // sends the same action and extra.
                    Intent intent = new Intent("event.friends_request.number.action");
                    intent.putExtra("event.friends.request.number", finalRequestNumber);
                    BroadcastHelper.sendBroadcast(intent);

                    if (firstLoadDone == null) {
                        firstLoadDone = true;
                    }

                    refreshItems();

                    if (!loaded) {
                        loaded = true;
                    }
                }
            });
        }
    };

    public ContactListFragment getFragment() {
        return fragment;
    }

    /**
     * Created on the first refresh and reused after that.
     */
    private TaskCallback refreshTask = null;
    private Runnable startRefreshTask = new Runnable() {

        @Override
        public void run() {
            final TaskRunner uiHandler = ContactCardListAdapter.this.uiHandler;
            if (null == uiHandler) {
                return;
            }

            if (null == refreshTask) {
                refreshTask = (new TaskCallback() {

                    @Override
                    public void execute() {
                        final ContactManager contactManager = getContactManager();
                        if (null == contactManager) {
                            return;
                        }
                        if (activity == null || fragment == null || activity.isFinishing()) {
                            return;
                        }
                        // Only the request count is read here. This path does not change any list;
                        // it only broadcasts the count.
                        final int n = contactManager.countGroupMemberFlags("contact.group.name.recommend_and_request");

                        final TaskRunner uiHandler = ContactCardListAdapter.this.uiHandler;
                        if (null == uiHandler) {
                            return;
                        }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the activity may finish between the
                                // background count and this posted runnable.
                                if (activity == null || fragment == null || activity.isFinishing()) {
                                    return;
                                }

                                Intent intent = new Intent("event.friends_request.number.action");
                                intent.putExtra("event.friends.request.number", n);
                                BroadcastHelper.sendBroadcast(intent);
                            }
                        });
                    }
                });
            }
            uiHandler.runTask(refreshTask);
        }
    };

    private Runnable scheduleLoadTask = new Runnable() {
        @Override
        public void run() {
            final TaskRunner uiHandler = ContactCardListAdapter.this.uiHandler;
            if (null != uiHandler) {
                uiHandler.runTask(loadTask);
            }
        }
    };

    /**
     * Compares by identity, not equals(), so only the same instance that is in the row list
     * matches.
     */
    private int indexOf(ContactCardItem item) {
        if (null == item) {
            return -1;
        }

        for (int i = 0; i < contactItems.size(); i++) {
            if (item == contactItems.get(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Removes the item from its source list, chosen by cardType, then rebuilds the row list and
     * picks a notification. An item that is not in the current rows is ignored.
     */
    public void removeItem(ContactCardItem item) {
        final int i = indexOf(item);
        if (i < 0) {
            return;
        }
        final int count = contactItems.size();

        switch (item.cardType) {
            case 1:
            case 3:
            case 4: {
                contactItems.remove(item);
            } break;
            case 6: {
                if (2 == item.spanSize) {
                    requestItems.remove(item);
                } else {
                    friendItems.remove(item);
                }
            } break;
            case 2: {
                headerItems.remove(item);
            } break;
            case 5: {
                secondaryItems.remove(item);
            } break;
            default: {
                // Unknown card types throw only in debug builds. Otherwise the call returns and
                // nothing changes.
                if(DebugFlags.DEBUG) {
                    throw new IllegalArgumentException("Removed item illegal : " + item.cardType);
                }
                return;
            }
        }

        // Passing false skips the trailing call in rebuildItems, so only the notification below
        // follows the rebuild.
        rebuildItems(false);
        // If the rebuild shrank the list by exactly one row, the single removal at the old index
        // is animated. Anything else falls back to a full refresh. For example, removing one of
        // several friends takes 12 rows to 11. Removing the last request row also drops its title
        // row, so the count falls by two or more.
        if (contactItems.size() == count - 1) {
            notifyItemRemoved(i);
        } else {
            notifyDataSetChanged();
        }
    }

    private void refreshItems() {
        rebuildItems(true);
    }

    private void rebuildItems(boolean bg) {
        // Clears and refills contactItems and sectionChars together, so both must be changed only
        // on the UI thread.
        ThreadUtils.ensureUiThread();
        this.contactItems.clear();
        this.sectionChars.clear();
        boolean addRequest = false;
        boolean addMyFriends = false;
        boolean addRecommend = false;
        boolean onlySelf = false;
        // Every rebuild starts with a type 8 row that has a blank section.
        addItem(new ContactCardItem(8), ' ');
        // addRecommend is reused. Here it is true when header items exist; further down it is true
        // when friend rows exist.
        addRecommend = headerItems.size() > 0;
        if (addRecommend) {
            for (ContactCardItem header : headerItems) addItem(header, ' ');
        }
        if (addRecommend) {
            ContactCardItem space = new ContactCardItem(4);
            addItem(space, ' ');
        }
        // addRequest is true when secondaryItems is non-empty.
        addRequest = this.secondaryItems.size() > 0;
        if (addRequest) {
            for (ContactCardItem ad : secondaryItems) addItem(ad, ' ');
        }
        // addMyFriends is true when requestItems is non-empty. These rows come after a title row
        // with iconRes 2, and each one is keyed with a star character.
        addMyFriends = this.requestItems.size() > 0;
        if (addMyFriends) {
            ContactCardItem title = new ContactCardItem(3);
            title.iconRes = (2);
            addItem(title, ' ');
            for (ContactCardItem item : this.requestItems) {
                addItem(item, '\u2605');
            }
        }
        addRecommend = this.friendItems.size() > 0;
        if (addRecommend) {
            // A spacer goes between the request section and the friend section only when both are
            // present.
            if(addMyFriends) {
                ContactCardItem space = new ContactCardItem(4);
                addItem(space, '#');
            }
            ContactCardItem title = new ContactCardItem(3);
            title.iconRes = (1);
            addItem(title, '#');
            for(int i = 0; i < this.friendItems.size(); ++i) {
                addItem(this.friendItems.get(i), this.friendInitials.get(i));
            }
        }

        // onlySelf is set when the only friend row holds the user's own uid.
        if (addRecommend && 1 == friendItems.size()) {
            if (friendItems.get(0).subtitle.equals(AccountUtils.getSelfUid())) {
                onlySelf = true;
            }
        }
        // The header collapses only while firstLoadDone is still true and there are no secondary
        // rows, no request rows, and either no friends or only the user. Any other result expands
        // it and ends the first-load state.
        if (null != firstLoadDone && firstLoadDone && !addRequest && !addMyFriends && (!addRecommend || onlySelf)) {
            headerCollapsed = true;
        } else {
            headerCollapsed = false;
            if (firstLoadDone != null) {
                firstLoadDone = false;
            }
        }
        // removeItem passes false so it can send its own more specific notification.
        if (bg) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds to both lists in one step to keep their indexes aligned for getSectionTitle.
     */
    private void addItem(ContactCardItem item, Character key) {
        this.sectionChars.add(key);
        this.contactItems.add(item);
    }

    public int getFriendItemCount() {
        return this.friendItems.size();
    }

    /**
     * Ignores headers with an empty title. An existing header with the same title is dropped, and
     * the new one is added at the end of headerItems.
     */
    public void addHeaderItem(ContactCardItem header) {
        if (null == header || TextUtils.isEmpty(header.title)) {
            return;
        }
        for (ContactCardItem item : headerItems) {
            if (header.title.equals(item.title)) {
                headerItems.remove(item);
            }
        }
        headerItems.add(header);
    }

    /**
     * Returns the first header whose title matches, or null for an empty title or no match.
     */
    public ContactCardItem findHeaderItem(String title) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }

        for (ContactCardItem item : headerItems) {
            if (title.equals(item.title)) {
                return item;
            }
        }

        return null;
    }

    @Override
    public ContactListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ContactListViewHolder createHolder(ViewGroup parent, int viewType) {
        // Passes the contactManager field directly, so it is null if getContactManager has not yet
        // succeeded.
        return ContactListViewHolder.createHolder(activity, fragment, this, contactManager, contactStore, parent, viewType, this.inflater);
    }

    @Override
    public int getItemCount() {
        return this.contactItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The card type doubles as the view type, so createHolder chooses the row kind from it.
        return this.contactItems.get(position).cardType;
    }

    public void onBindViewHolder(ContactListViewHolder holder, int position) {
        final ContactCardItem item = contactItems.get(position);
        holder.item.bind(item, position);
        // Before recording the new binding, this drops the item's old entry. It also drops every
        // entry whose holder has been collected or is this same holder, which was recycled from
        // another item. After that, each live holder appears under at most one item.
        holderRefs.remove(item);
        final Iterator<WeakReference<BaseContactHolder>> it = holderRefs.values().iterator();
        while (it.hasNext()) {
            final BaseContactHolder bound = it.next().get();
            if (null == bound || bound == holder.item) {
                it.remove();
            }
        }
        holderRefs.put(item, new WeakReference<BaseContactHolder>(holder.item));
    }

    // section title provider
    @Override
    public String getSectionTitle(int scrollPos) {
        // Returns an empty string for out-of-range positions and for rows keyed with a blank, so
        // header and spacer rows show no scroller title.
        if (scrollPos < 0 || scrollPos >= sectionChars.size())
            return "";
        Character section = sectionChars.get(scrollPos);
        if (section == null || ' ' == section) {
            return "";
        }

        return String.valueOf(section);
    }

    /**
     * Unregistering happens on a background thread. The field is then set to null, so a later
     * getContactManager call looks the manager up again and registers again.
     */
    public void release() {
        taskRunner.shutdown();

        ThreadDispatcher.runInBackground(new Runnable(){
            @Override
            public void run() {
                ContactManager contactManager = ContactCardListAdapter.this.contactManager;
                if (contactManager == null) {
                    contactManager = UserDataManager.getContactManager();
                }
                if (contactManager != null) {
                    contactManager.removeListener(ContactCardListAdapter.this);
                }
                contactManager = (ContactCardListAdapter.this.contactManager = null);
            }});

        // With activity null, the guards in loadTask, postLoadTask, postRefresh and onResult all
        // return early, so work that is still queued does nothing.
        this.activity = (null);
    }

    // event 32 refreshes the first matching contact row, other events reload the lists
    @Override
    public void onResult(int eventId, int eventDetails, final String[] arg) {
        // Events with no arguments are ignored, because the arguments are the account names
        // matched against rows.
        if (this.activity == null
                || activity.isFinishing()
                || this.fragment == null
                || this.uiHandler == null
                || arg == null
                || arg.length == 0)  {
            return;
        }
        final List<String> nameList = Arrays.asList(arg);
        // The scan runs when the posted runnable runs, over the rows as they are then. Only the
        // first contact row whose subtitle is in the argument list is redrawn.
        if (eventId == 32) {
            this.uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    int idx = 0;
                    for (ContactCardItem item : contactItems) {
                        if (item.cardType == 6
                                && item.subtitle != null
                                && nameList.contains(item.subtitle)) {
                            notifyItemChanged(idx);
                            break;
                        }
                        ++idx;
                    }
                }});
        } else {
            this.postLoadTask();
        }
    }

    /**
     * Forwards the result to every holder in holderRefs that has not yet been collected.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (WeakReference<BaseContactHolder> holderRef : this.holderRefs.values()) {
            final BaseContactHolder holder = (null != holderRef ? holderRef.get() : null);
            if (null != holder) {
                holder.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void setPermissionListener(ContactCallHolder listener) {
        this.permissionListener = listener;
    }

    /**
     * Only the last listener passed to setPermissionListener receives the result.
     */
    public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        final ContactCallHolder listener = this.permissionListener;
        if (listener != null) {
            listener.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    /**
     * True when more than 5000 ms have passed since the last setLastUpdateTime call. Because
     * lastUpdateTime starts at 0, it is true until the first call.
     */
    public boolean isRefreshDue() {
        return System.currentTimeMillis() - lastUpdateTime > 5000L;
    }
}
