/*
 * Feeds a RecyclerView from one flat list, rows, that mixes String section headers, MainBannerItem
 * chat room rows and ContactEntry rows; the runtime class of each row picks its view type.
 * reloadData does the loading off the main thread: it makes sure the four sources are resolved,
 * reads the chat room entries, and splits them into room ids and rule-matched contacts under the
 * adapter's lock. It then posts copies to the main thread, which rebuilds rows and calls
 * notifyDataSetChanged. Incoming messages and the "add_chat_room_success_action" broadcast both go
 * through scheduleRefresh, which debounces into refreshTask. Bound banner holders are tracked
 * weakly so lifecycle calls can be forwarded to them, and destroy removes the receipt listener and
 * the broadcast receiver.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MessageCallback {

    /**
     * In this class the pool is only shut down, in destroy.
     */
    final WorkerPool throttler =
            new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);

    /**
     * View type ids returned by getItemViewType: 8 for ContactEntry rows and 9 for String headers.
     * Banner rows return 3, which matches neither, so onCreateViewHolder passes it on to
     * BannerViewHolder.createHolder.
     */
    private final int viewTypeContact = 8;
    private final int viewTypeLabel = 9;

    /**
     * Set on the background thread in reloadData and passed to every contact row's bind.
     * collectFriends calls isRuleMatched on it for each entry whose updated flag is false. When
     * the manager is null, reloadData uses an empty entry array, so that call is never reached.
     */
    ChatRoomManager contactEntryHolder = null;
    private LayoutInflater inflater;
    /**
     * Starts as an empty array, not null, so collectFriends can loop over it before the first
     * load. It is replaced as a whole inside the synchronized block of reloadData.
     */
    ContactEntry[] contacts = new ContactEntry[0];
    private ChatRoomListFragment2 listener;
    private LoginEntry loginEntry;
    private MessageStore contactSource;
    private ContactManager chatSource;
    private Activity activity;
    private AppSettings groupSource;
    /**
     * Filled by collectFriends on the background thread. The main thread then resets it from a
     * snapshot copy, so it matches the rows it is about to build.
     */
    private List<ContactEntry> friendEntries = new ArrayList();
    /**
     * Accounts of the entries flagged updated, without duplicates. buildPendingItems uses it to
     * decide which banner rows survive.
     */
    private List<String> pendingIds = new ArrayList();
    private String friendsTitle;
    private String groupTitle;
    ContactManager friendsLabel;
    /**
     * Order after each reload: friends header (only when pendingIds is non-empty), banner items,
     * group header (only when friendEntries is non-empty), contact entries. It is changed only
     * inside the main-thread post of reloadData.
     */
    private List rows = new ArrayList();
    private List<MainBannerItem> visibleRows = new ArrayList();
    private List<MainBannerItem> sourceRows = new ArrayList();
    /**
     * Keeps one MainBannerItem per conversation id across reloads, so the same item object, and
     * therefore the same key in holders, comes back each time. Items made for pending ids that are
     * not among the conversation ids are not cached.
     */
    private final HashMap<String, MainBannerItem> roomCache = new HashMap();
    /**
     * Weak references let recycled holders be garbage collected. Entries whose reference has been
     * cleared stay in the map, and the lifecycle loops skip them.
     */
    private final HashMap<MainBannerItem, WeakReference<AbstractItemHolder>> holders = new HashMap();
    private BroadcastHelper.IntentListener profileReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            // A null intent becomes the empty string, so the equals check fails instead of
            // throwing.
            String action = intent == null ? "" : intent.getAction();
            if (("add_chat_room_success_action".equals(action))) {
                ChatListAdapter.this.scheduleRefresh();
            }
        }
    };
    /**
     * Posted by scheduleRefresh. It does nothing once the activity is gone or finishing, so no
     * reload starts for a closing screen.
     */
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Activity activity = ChatListAdapter.this.activity;
            if (activity == null || activity.isFinishing()) {
                return;
            }
            ChatListAdapter.this.reloadData();
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below depend on the same class checks as getItemViewType: String goes to
        // TextViewHolder, MainBannerItem to BannerViewHolder, and anything else is treated as a
        // ContactEntry with a HeaderViewHolder.
        if (this.rows.get(position) instanceof String) {
            ((TextViewHolder) holder).textView.setText((String) this.rows.get(position));
        } else if (this.rows.get(position) instanceof MainBannerItem) {
            MainBannerItem item = (MainBannerItem) this.rows.get(position);
            BannerViewHolder bannerHolder = (BannerViewHolder) holder;
            bannerHolder.item.bind(item, position);
            // Records the holder now showing this item, replacing any earlier holder stored for
            // the same item.
            this.holders.remove(item);
            this.holders.put(item, new WeakReference(bannerHolder.item));
        } else {
            ContactEntry contact = (ContactEntry) this.rows.get(position);
            // A null contact row leaves the holder as it was.
            if (contact == null) {
                return;
            }
            ((HeaderViewHolder) holder).item.bind(this, position, this.contactEntryHolder, this.friendsLabel, contact);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeContact) {
            return HeaderViewHolder.createHolder(activity, inflater, parent);
        }
        if (viewType == viewTypeLabel) {
            return new TextViewHolder(this.inflater.inflate(R.layout.p2, parent, false));
        }

        // Receives the four sources from the load methods; each one stays null if UserDataManager
        // returned null for it.
        RecyclerView.ViewHolder holder = BannerViewHolder.createHolder(this.activity, this, this.loginEntry, this.contactSource, chatSource, this.groupSource, parent, viewType, this.inflater);
        return holder;
    }

    @Override
    public int getItemCount() {
        return this.rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (this.rows.get(position) instanceof String) {
            return this.viewTypeLabel;
        } else if (this.rows.get(position) instanceof MainBannerItem) {
            return 3;
        } else {
            return this.viewTypeContact;
        }
    }

    @Override
    public void onMessage(int param, int param2, String sessionId, MessageEntry entry) {
        // Sessions for which IdUtils.isNumber803 is false are ignored. Every other message only
        // schedules a debounced reload.
        if (!IdUtils.isNumber803(sessionId)) {
            return;
        }
        scheduleRefresh();
    }

    public ChatListAdapter(Activity activity,
                            ChatRoomListFragment2 listener, Bundle bundle) {
        super();

        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;

        // These calls pass false, so they start the lookups without waiting. reloadData's
        // background task later calls them again with true and blocks until each field is
        // resolved.
        this.loadLoginEntry(false);
        this.loadChatSource(false);
        this.loadGroupSource(false);
        this.loadContactSource(false);

        this.reloadData();

        // Registered last, after the first load has been queued. destroy unregisters it.
        BroadcastHelper.register(profileReceiver, "add_chat_room_success_action");
    }

    /**
     * The same pattern is used by all four loaders. If the field is already set, nothing happens.
     * Otherwise the lookup runs on ThreadDispatcher, and with sync the caller blocks on the latch
     * until it finishes. The inner null check makes the first value that is found win when two
     * calls overlap. An interrupted wait is printed and the caller goes on, possibly with the
     * field still null.
     */
    private void loadLoginEntry(boolean sync) {
        if (this.loginEntry == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserProfileManager defaultAcc = UserDataManager.getAccountManager();
                    if (defaultAcc != null && loginEntry == null) {
                        loginEntry = defaultAcc.getLoginEntry();
                    }
                    latch.countDown();
                }
            });

            if (sync) {
                try {
                    latch.await();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Besides storing the chat manager, this registers the adapter via addReceiptFlag only while
     * the activity is alive; that registration is what lets onMessage be called. destroy undoes it
     * with removeReceiptListener.
     */
    private void loadContactSource(boolean sync) {
        if (this.contactSource == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    MessageStore msgManager = UserDataManager.getChatManager();
                    if (msgManager != null && contactSource == null) {
                        contactSource = msgManager;
                        if (activity != null && !activity.isFinishing()) {
                            contactSource.addReceiptFlag(ChatListAdapter.this, 7);
                        }
                    }
                    latch.countDown();
                }
            });

            if (sync) {
                try {
                    latch.await();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadChatSource(boolean sync) {
        if (this.chatSource == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ContactManager cm = UserDataManager.getContactManager();
                    if (cm != null && chatSource == null) {
                        chatSource = cm;
                    }
                    latch.countDown();
                }
            });

            if (sync) {
                try {
                    latch.await();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadGroupSource(boolean sync) {
        if (this.groupSource == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    AppSettings as = UserDataManager.getUserSettings();
                    if (as != null && groupSource == null) {
                        groupSource = as;
                    }
                    latch.countDown();
                }
            });

            if (sync) {
                try {
                    latch.await();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public ChatRoomListFragment2 getListener() {
        return this.listener;
    }

    /**
     * Debounce: removing the pending task before posting means a burst of calls produces a single
     * reload, 200 ms after the last call. For example, calls at 0, 50 and 120 ms lead to one run
     * at about 320 ms.
     */
    public void scheduleRefresh() {
        ThreadDispatcher.getInternalHandler().removeCallbacks(this.refreshTask);
        ThreadDispatcher.getInternalHandler().postDelayed(this.refreshTask, 200L);
    }


    private void reloadData() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // These calls block so the sources are set before use; buildPendingItems calls
                // contactSource directly.
                loadGroupSource(true);
                loadLoginEntry(true);
                loadChatSource(true);
                loadContactSource(true);
                // Held in a one-element array so the main-thread runnable below can read it. It is
                // set only when the loading view is actually shown.
                long[] startSec = new long[]{-1};
                if (groupSource != null) {
                    startSec[0] = System.currentTimeMillis();
                    ThreadDispatcher.postToMain(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.showLoadingView();
                            }
                        }
                    });
                }
                ContactEntry[] profile = null;
                // Any exception from the chat room manager is logged, and the load continues as if
                // there were no entries.
                try {
                    contactEntryHolder = UserDataManager.getChattingRoomManager();
                    if (contactEntryHolder != null) {
                        profile = contactEntryHolder.getChatRoomEntries();
                    }
                } catch (Exception e) {
                    FileLogger.info("failed to load profile info");
                }
                if (profile == null) {
                    profile = new ContactEntry[0];
                }
                if (profile != null) {
                    if (listener == null) {
                        return;
                    }

                    final List<MainBannerItem> pendings;
                    final List<ContactEntry> friends;
                    final List<String> pendingSnapshot;
                    // contacts, friendEntries and pendingIds are changed under the adapter lock.
                    // buildPendingItems must run after collectFriends because it filters by
                    // pendingIds. The copies give the main thread stable lists even if another
                    // reload starts meanwhile.
                    synchronized (ChatListAdapter.this) {
                        contacts = profile;
                        friendEntries.clear();
                        pendingIds.clear();
                        // split the loaded entries into chat room ids and matched contacts
                        collectFriends();
                        pendings = buildPendingItems();
                        friends = new ArrayList<>(friendEntries);
                        pendingSnapshot = new ArrayList<>(pendingIds);
                    }
                    ThreadDispatcher.postToMain(new Runnable() {
                        public void run() {

                            // Restores the snapshot taken on the background thread before
                            // rebuilding rows, so the headers and counts describe exactly the
                            // lists being shown.
                            synchronized (ChatListAdapter.this) {
                                friendEntries.clear();
                                friendEntries.addAll(friends);
                                pendingIds.clear();
                                pendingIds.addAll(pendingSnapshot);
                                rows.clear();
                                addFriendsHeader();
                                rows.addAll(pendings);
                                addGroupHeader();
                                rows.addAll(friendEntries);
                            }

                            sourceRows.clear();
                            sourceRows.addAll(pendings);

                            refreshRows();

                            // Keeps the loading view visible for at least 300 ms after
                            // showLoadingView. A load that took 120 ms hides it 180 ms later; one
                            // that took 450 ms hides it at once.
                            int waitTime = (int) (System.currentTimeMillis() - startSec[0]);
                            if (waitTime <= 300) {
                                waitTime = 300 - waitTime;
                            } else {
                                waitTime = 0;
                            }
                            ThreadDispatcher.postToMainDelayed(new Runnable() {
                                public void run() {
                                    if (listener == null) {
                                        return;
                                    }
                                    listener.hideLoadingView();
                                }
                            }, waitTime);
                        }
                    });
                }
            }
        });
    }


    /**
     * The caller clears both lists first and holds the adapter lock. Entries flagged updated add
     * their account to pendingIds; any other entry goes to friendEntries if its account passes
     * isRuleMatched. For example, A(updated), A(updated), B(not updated, matched) and C(not
     * updated, unmatched) give pendingIds [A] and friendEntries [B].
     */
    public void collectFriends() {
        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i].updated) {
                if (!pendingIds.contains(contacts[i].account)) {
                    pendingIds.add(contacts[i].account);
                }
            } else {
                if (contactEntryHolder.isRuleMatched(contacts[i].account)) {
                    if (!friendEntries.contains(contacts[i])) {
                        friendEntries.add(contacts[i]);
                    }
                }
            }
        }
    }

    private void addFriendsHeader() {
        // The title always carries the count in parentheses, for example "(2)" for two ids, but
        // the header row is added only when the count is non-zero.
        friendsTitle = this.activity.getResources().getString(R.string.awu) + "(" + pendingIds.size() + ")";
        if (pendingIds.size() != 0) {
            rows.add(friendsTitle);
        }
    }

    /**
     * Runs off the UI thread, which ThreadUtils enforces. It takes one cached item per
     * conversation id and adds fresh items for pending ids that have no conversation. It then
     * drops every item whose title is not a pending id, and for each dropped id it leaves the chat
     * room in the background. For example, conversations [r1, r2] and pending [r1, r3, r4] give
     * [r1, r3, r4], and r2 is left.
     */
    private List<MainBannerItem> buildPendingItems() {
        ThreadUtils.ensureNonUiThread();
        LoginEntry defaultAcc = loginEntry;
        String[] convIds = contactSource.listContactConversations();
        if (convIds == null) { convIds = new String[0]; }
        List<MainBannerItem> buffer = new ArrayList<>();
        // Without a login entry no cached items are added; only the pending-id items from the next
        // block can appear.
        if (defaultAcc != null && convIds != null
                && convIds.length > 0) {
            for (int i = 0; i < convIds.length; i++) {
                synchronized (roomCache) {
                    String convId = convIds[i];
                    MainBannerItem item = roomCache.get(convId);
                    if (item == null) {
                        item = new MainBannerItem(3);
                        item.title = convId;
                        roomCache.put(convId, item);
                    }

                    buffer.add(item);
                }
            }
        }
        //more chatRoom item.
        if (pendingIds.size() != convIds.length) {
            for (int i = 0; i < pendingIds.size(); i++) {
                if (!Arrays.asList(convIds).contains(pendingIds.get(i))) {
                    MainBannerItem item = new MainBannerItem(3);
                    item.title = pendingIds.get(i);
                    buffer.add(item);
                }
            }
        }
        List<MainBannerItem> diff = new ArrayList<>();
        for (MainBannerItem item : buffer) {
            if (!pendingIds.contains(item.title)) {
                diff.add(item);
            }
        }
        if (diff.size() > 0) {
            buffer.removeAll(diff);
        }

        if(diff.size() > 0){
            for (MainBannerItem diffItem : diff){
                String rId = diffItem.title;
                // The contact is looked up on the calling thread. Its account names the
                // conversation that is deleted, and only if leaveChatRoom returned true.
                final ContactEntry friendEntry = UserDataManager.getContactManager().getContact(rId);
                ThreadDispatcher.execute(new Runnable() {
                    public void run() {
                        if (UserDataManager.getChattingRoomManager().leaveChatRoom(rId)){
                            UserDataManager.getChatManager().deleteConversation(friendEntry.account);
                        }
                    }
                });
            }
        }
        return buffer;
    }

    private void addGroupHeader() {
        // Same rule as addFriendsHeader, but counting friendEntries. It runs after the banner
        // items are added, so this header sits between the banners and the contacts.
        groupTitle = this.activity.getResources().getString(R.string.ax_) + "(" + friendEntries.size() + ")";
        if (friendEntries.size() != 0) {
            rows.add(groupTitle);
        }
    }

    private void refreshRows() {
        updateRows(true);
    }

    /**
     * Must run on the UI thread, which ThreadUtils enforces. It copies sourceRows into visibleRows
     * and calls notifyDataSetChanged only when updateUI is true; refreshRows always passes true.
     */
    private void updateRows(boolean updateUI) {
        ThreadUtils.ensureUiThread();

        visibleRows.clear();
        boolean hasFilter = sourceRows.size() > 0;
        if (hasFilter) {
            for (MainBannerItem item : sourceRows) {
                visibleRows.add(item);
            }
        }

        if (updateUI) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Forwards onStart to each holder that is still reachable. Cleared references are skipped but
     * stay in the map.
     */
    public void startHolders() {
        Iterator<WeakReference<AbstractItemHolder>> iterator = holders.values().iterator();
        while (iterator.hasNext()) {
            WeakReference<AbstractItemHolder> holderRef = iterator.next();
            AbstractItemHolder holder = holderRef != null ? holderRef.get() : null;
            if (holder != null) {
                holder.onStart();
            }
        }
    }

    /**
     * Calls onStart on each holder that is still reachable (a holder has no onResume; onStart shows the row again).
     */
    public void resumeHolders() {
        Iterator<WeakReference<AbstractItemHolder>> iterator = holders.values().iterator();
        while (iterator.hasNext()) {
            WeakReference<AbstractItemHolder> holderRef = iterator.next();
            AbstractItemHolder holder = holderRef != null ? holderRef.get() : null;
            if (holder != null) {
                holder.onStart();
            }
        }
    }

    /**
     * Same walk as startHolders, but forwarding onPause.
     */
    public void pauseHolders() {
        Iterator<WeakReference<AbstractItemHolder>> iterator = holders.values().iterator();
        while (iterator.hasNext()) {
            WeakReference<AbstractItemHolder> holderRef = iterator.next();
            AbstractItemHolder holder = holderRef != null ? holderRef.get() : null;
            if (holder != null) {
                holder.onPause();
            }
        }
    }

    /**
     * After this, broadcasts and message receipts no longer reach the adapter. The contact source
     * is touched only if its async load has already set it.
     */
    public void destroy() {
        this.throttler.shutdown();
        if (this.contactSource != null) {
            this.contactSource.removeReceiptListener(this);
        }
        BroadcastHelper.unregister(profileReceiver);
    }
}
