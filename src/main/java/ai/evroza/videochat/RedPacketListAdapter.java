/*
 * Feeds a RecyclerView of red-packet rows in one of two modes: mode 0 lists packet history and
 * mode 1 lists per-coin summaries. Each load is submitted to the TaskRunner as a two-step job.
 * First, execute builds a list of RedPacketItem rows, either from the rows DonateConfig has stored
 * (reload) or from YeeWalletApi (loadPage). Then a nested Runnable merges that list into the
 * shared items field, updates the host fragment's loading and empty views, and notifies the
 * adapter. The list starts with a view type 0 header, followed by type 1 history rows or type 2
 * coin rows, and a type 3 footer is appended while a further page is requested. Network results
 * are saved back per walletKey so a later reload can show them, and release stops both task
 * runners.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.RedPackageCoinSummaryEntry;
import com.dalveno.library.entry.RedPackageCoinSummaryListEntry;
import com.dalveno.library.entry.RedpackageHistoryEntry;
import com.dalveno.library.entry.RedpackageListEntry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RedPacketListAdapter extends RecyclerView.Adapter {
    /**
     * Holds the history totalCount from the latest history load, or "0" when a first page came
     * back with no response. The coin-summary mode reuses it as its header message and stored
     * title.
     */
    private String lastId;
    /**
     * Becomes true once any load delivers a non-null list and is never reset here; after that, a
     * failed load no longer brings up the empty view.
     */
    private boolean hasLoaded;
    /**
     * Rows in display order; item count and view types are read straight from it, so each change
     * here is followed by notifyDataSetChanged.
     */
    private List<RedPacketItem> items = new ArrayList();
    /**
     * Set by requestMore and cleared, together with removing the footer, when the next load result
     * is applied; while it is true, loadMoreIfNeeded requests nothing more.
     */
    private boolean loadingMore = false;
    private Activity activity;
    private RedPacketListFragment host;
    private final String walletKey;
    private LayoutInflater inflater;
    private DonateConfig mWalletManager;
    /**
     * 0 selects packet history and 1 the per-coin summary; with any other value, reload and
     * loadPage tasks return without producing rows.
     */
    private int mode = 0;
    private final TaskRunner mTaskRunner;
    /**
     * Handed through createHolder to view-type 2 holders and shut down in release.
     */
    final WorkerPool executor;

    public RedPacketListAdapter(Activity activity, String walletKey, RedPacketListFragment host, DonateConfig walletManager, TaskRunner taskRunner) {
        this.executor = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
        this.activity = activity;
        this.host = host;
        this.walletKey = walletKey;
        this.inflater = LayoutInflater.from(activity);
        this.mWalletManager = walletManager;
        this.mTaskRunner = taskRunner;
        // Starts with the rows stored by earlier loads, so the list can fill before any API call;
        // reload shows the host's loading indicator first.
        this.reload();
    }

    /**
     * Rebuilds the whole list from what DonateConfig has stored for walletKey, and replaces items
     * only when a stored entry exists. With no TaskRunner, or no DonateConfig even after the
     * fallback lookup, it returns right after showing the loading indicator.
     */
    private void reload() {
        if (this.host != null) {
            this.host.showLoading();
        }

        if (this.mTaskRunner == null) {
            return;
        }

        // Falls back to the shared wallet manager from UserDataManager when none was passed in,
        // and keeps it for later calls.
        if (this.mWalletManager == null) {
            this.mWalletManager = UserDataManager.getWalletManager();
        }

        if (this.mWalletManager == null) {
            return;
        }

        this.mTaskRunner.submit(new TaskCallback() {
            @Override
            public void execute() {
                final List<RedPacketItem> items;
                // The mode is read when the task runs, not when it was submitted, so a setMode in
                // between decides which list gets built.
                if (RedPacketListAdapter.this.mode == 0) {
                    items = RedPacketListAdapter.this.buildHistoryFromCache(RedPacketListAdapter.this.mWalletManager);
                } else {
                    if (RedPacketListAdapter.this.mode != 1) {
                        return;
                    }

                    items = RedPacketListAdapter.this.buildCoinSummaryFromCache(RedPacketListAdapter.this.mWalletManager);
                }

                // The built list is applied in a second submitted Runnable; that step is the only
                // place this load touches items, hasLoaded and the adapter notification.
                RedPacketListAdapter.this.mTaskRunner.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (!RedPacketListAdapter.this.isActivityAlive()) {
                            return;
                        }

                        // A null list means no stored entry: the current rows are kept, and the
                        // empty view appears only if nothing has ever loaded.
                        if (items != null) {
                            RedPacketListAdapter.this.items.clear();
                        }

                        if (items != null) {
                            RedPacketListAdapter.this.items.addAll(items);
                            RedPacketListAdapter.this.hasLoaded = true;
                            if (RedPacketListAdapter.this.host != null) {
                                RedPacketListAdapter.this.host.setEmptyVisible(false);
                            }
                        } else if (RedPacketListAdapter.this.host != null && !RedPacketListAdapter.this.hasLoaded) {
                            RedPacketListAdapter.this.host.setEmptyVisible(true);
                        }

                        // Any applied result ends a pending load-more: the flag drops and the type
                        // 3 footer is removed before the final notify.
                        if (RedPacketListAdapter.this.loadingMore) {
                            RedPacketListAdapter.this.loadingMore = false;
                            RedPacketListAdapter.this.removeLoadingFooter();
                        }

                        RedPacketListAdapter.this.host.hideLoading();
                        RedPacketListAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Fetches one page from YeeWalletApi for the current mode. Cursor 0 means the first page; any
     * other value is the time of the last real row. Nothing is submitted without both a TaskRunner
     * and a wallet manager, and without an account manager or LoginEntry the task ends with no
     * rows applied. Fetch failures come back as null and leave the current rows in place.
     */
    public void loadPage(final long cursor) {
        if (this.mTaskRunner != null && this.mWalletManager != null) {
            this.mTaskRunner.submit(new TaskCallback() {
                @Override
                public void execute() {
                    AccountManager2 accountManager = UserDataManager.getAccountManager();
                    if (accountManager == null) {
                        return;
                    }

                    LoginEntry loginEntry = accountManager.getLoginEntry();
                    if (loginEntry == null) {
                        return;
                    }

                    final List<RedPacketItem> items;
                    if (RedPacketListAdapter.this.mode == 0) {
                        // History pages request 30 entries; the coin-summary request takes no page
                        // size.
                        items = RedPacketListAdapter.this.fetchRedPacketHistory(loginEntry, RedPacketListAdapter.this.activity, RedPacketListAdapter.this.walletKey, cursor, 30, "");
                    } else {
                        if (RedPacketListAdapter.this.mode != 1) {
                            return;
                        }
                        items = RedPacketListAdapter.this.fetchCoinSummary(loginEntry, RedPacketListAdapter.this.activity, RedPacketListAdapter.this.walletKey, cursor, "");
                    }

                    RedPacketListAdapter.this.mTaskRunner.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (!RedPacketListAdapter.this.isActivityAlive()) {
                                return;
                            }

                            // Only a successful first page replaces the list; later pages are
                            // appended. For example, a header, 30 rows and the footer (32 entries)
                            // plus a page of 30 gives 62, then 61 once the footer is removed.
                            if (cursor == 0L && items != null) {
                                RedPacketListAdapter.this.items.clear();
                            }

                            if (items != null) {
                                RedPacketListAdapter.this.items.addAll(items);
                                RedPacketListAdapter.this.hasLoaded = true;
                                if (RedPacketListAdapter.this.host != null) {
                                    RedPacketListAdapter.this.host.setEmptyVisible(false);
                                }
                            } else if (RedPacketListAdapter.this.host != null && !RedPacketListAdapter.this.hasLoaded && cursor == 0L) {
                                RedPacketListAdapter.this.host.setEmptyVisible(true);
                            }

                            if (RedPacketListAdapter.this.loadingMore) {
                                RedPacketListAdapter.this.loadingMore = false;
                                RedPacketListAdapter.this.removeLoadingFooter();
                            }

                            RedPacketListAdapter.this.host.hideLoading();
                            RedPacketListAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Requests the first page; on success the list is cleared and rebuilt from the response.
     */
    public void refresh() {
        this.loadPage(0L);
    }

    /**
     * Acts only when scrolling is SCROLL_STATE_IDLE, the list is non-empty, no load-more is
     * pending and the last row is visible. For example, 12 rows with last visible position 11
     * gives 12 - 1 - 11 = 0, so a page is requested; position 9 gives 2 and nothing happens.
     */
    public void loadMoreIfNeeded(SwipeRefreshLayout layout, LinearLayoutManager layoutManager, int scrollState) {
        if (!this.isActivityAlive()) {
            return;
        } else {
            if (this.items != null && this.items.size() > 0) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    if (this.items.size() - 1 - lastPosition <= 0 && !this.loadingMore) {
                        // While the SwipeRefreshLayout is refreshing, no further page is requested
                        // and a leftover footer is removed instead.
                        if (layout.isRefreshing()) {
                            this.removeLoadingFooter();
                        } else {
                            this.addLoadingFooter();
                            this.requestMore();
                        }
                    }
                }

            }
        }
    }

    /**
     * Uses the time of the last real row as the cursor, so rows [header, t=500, t=420, footer]
     * give cursor 420. With two or fewer entries the cursor stays 0. A negative time is clamped to
     * 0 as well, and loadPage treats 0 as a first page that clears and rebuilds the list.
     */
    private void requestMore() {
        this.loadingMore = true;
        long cursor = 0L;
        // the last entry is the loading footer, so the cursor comes from the one before it
        if (this.items != null && this.items.size() > 2) {
            cursor = this.items.get(this.items.size() - 2).time;
        }

        if (cursor < 0L) {
            cursor = 0L;
        }

        this.loadPage(cursor);
    }

    /**
     * Removes only the first type 3 row it meets, skipping null entries, and notifies only when
     * one was found.
     */
    private void removeLoadingFooter() {
        if (this.items != null) {
            Iterator iterator = this.items.iterator();

            RedPacketItem item;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                item = (RedPacketItem) iterator.next();
            }
            while (item == null || item.viewType != 3);

            iterator.remove();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Appends one type 3 row at the end; requestMore relies on it being last when picking the
     * cursor.
     */
    public void addLoadingFooter() {
        RedPacketItem footer = new RedPacketItem(3);
        if (this.items != null) {
            List<RedPacketItem> list = this.items;
            list.add(footer);
            this.items = list;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Results that arrive when the activity is null or finishing are dropped without touching the
     * list.
     */
    private boolean isActivityAlive() {
        return this.activity != null && !this.activity.isFinishing();
    }

    /**
     * Turns the stored history into a header carrying totalCount plus one type 1 row per stored
     * item, and records totalCount in lastId. Returns null when there is no wallet manager or
     * stored entry, which callers treat as nothing to show; an entry with no items yields just the
     * header.
     */
    private List<RedPacketItem> buildHistoryFromCache(DonateConfig walletManager) {
        if (walletManager == null) {
            return null;
        }

        RedpackageListEntry entry = walletManager.getRedpackageHistory(this.walletKey);
        List<RedPacketItem> itemList = null;
        if (entry != null) {
            RedPacketItem hItem = new RedPacketItem(0);
            this.lastId = entry.totalCount;
            hItem.message = entry.totalCount;
            itemList = new ArrayList();
            itemList.add(hItem);
            if (entry.items != null) {
                Iterator<RedpackageHistoryEntry> listIt = entry.items.iterator();

                while (listIt.hasNext()) {
                    RedpackageHistoryEntry entryItem = listIt.next();
                    RedPacketItem item = new RedPacketItem(1);
                    item.coin = entryItem.currency;

                    try {
                        if (!TextUtils.isEmpty(entryItem.amount)) {
                            // The amount is parsed as a decimal and truncated, so "12.75" becomes
                            // 12. An empty or unparsable string leaves amount unset on the row.
                            item.amount = new BigDecimal(entryItem.amount).toBigInteger();
                        }
                    } catch (Throwable ignored) {
                    }

                    item.packageId = entryItem.token;
                    item.sender = entryItem.fromHid;
                    item.status = entryItem.takenCount;
                    item.time = entryItem.time;
                    item.packageType = entryItem.type;
                    item.count = entryItem.sliceCount;
                    itemList.add(item);
                }
            }
        }

        return itemList;
    }

    /**
     * Same shape for the coin summary: a header holding the stored title, then one type 2 row per
     * summary with currency, amount, count and icon copied unchanged. Unlike the history builder,
     * it leaves lastId untouched.
     */
    private List<RedPacketItem> buildCoinSummaryFromCache(DonateConfig walletManager) {
        if (walletManager == null) {
            return null;
        }

        RedPackageCoinSummaryListEntry entry = walletManager.getRedPackageCoinHistory(this.walletKey);
        List<RedPacketItem> itemList = null;
        if (entry != null) {
            RedPacketItem header = new RedPacketItem(0);
            header.message = entry.title;
            itemList = new ArrayList();
            itemList.add(header);
            if (entry.summaries != null) {
                Iterator<RedPackageCoinSummaryEntry> iterator = entry.summaries.iterator();

                while (iterator.hasNext()) {
                    RedPackageCoinSummaryEntry summaryEntry = iterator.next();
                    RedPacketItem item = new RedPacketItem(2);
                    item.coin = summaryEntry.currency;
                    item.amount = summaryEntry.amount;
                    item.count = summaryEntry.count;
                    item.iconUrl = summaryEntry.icon;
                    itemList.add(item);
                }
            }
        }

        return itemList;
    }

    /**
     * Calls the history API and converts the response into rows, adding the header only when
     * cursor is 0. Returns null when the login is missing or invalid, or after showing a snackbar
     * for an ApiException. Otherwise it returns a list, which is empty for a later page with no
     * response.
     */
    private List<RedPacketItem> fetchRedPacketHistory(LoginEntry loginEntry, Activity activity, String walletKey, long cursor, int pageSize, String extra) {
        if (loginEntry != null && loginEntry.isValid()) {
            try {
                RedpackageListEntry response = YeeWalletApi.getRedPacketHistory(loginEntry, walletKey, cursor, pageSize, extra);
                List<RedPacketItem> itemList = new ArrayList();
                if (response != null) {
                    if (cursor == 0L) {
                        RedPacketItem header = new RedPacketItem(0);
                        this.lastId = response.totalCount;
                        header.message = response.totalCount;
                        itemList.add(header);
                    }

                    if (response.items != null) {
                        Iterator iterator = response.items.iterator();

                        while (iterator.hasNext()) {
                            RedpackageHistoryEntry historyEntry = (RedpackageHistoryEntry) iterator.next();
                            RedPacketItem item = new RedPacketItem(1);
                            item.coin = historyEntry.currency;

                            try {
                                if (!TextUtils.isEmpty(historyEntry.amount)) {
                                    item.amount = new BigDecimal(historyEntry.amount).toBigInteger();
                                }
                            } catch (Throwable ignored) {
                            }

                            item.packageId = historyEntry.token;
                            item.sender = historyEntry.fromHid;
                            item.status = historyEntry.takenCount;
                            item.time = historyEntry.time;
                            item.packageType = historyEntry.type;
                            item.count = historyEntry.sliceCount;
                            itemList.add(item);
                        }
                    }
                } else if (cursor == 0L) {
                    // A first page with no response still gets a header, with "0" as its total,
                    // and lastId is set to match.
                    RedPacketItem header = new RedPacketItem(0);
                    header.message = "0";
                    this.lastId = "0";
                    itemList.add(header);
                }

                // Without a wallet manager or a response, the rows are returned without writing to
                // the stored history.
                if (this.mWalletManager == null) {
                    this.mWalletManager = UserDataManager.getWalletManager();
                }

                if (this.mWalletManager == null) {
                    return itemList;
                }

                if (response == null) {
                    return itemList;
                }

                // the first page replaces the cache, later pages are appended to it
                RedpackageListEntry cached;
                if (cursor == 0L) {
                    cached = new RedpackageListEntry();
                    cached.totalCount = this.lastId;
                    cached.items = response.items;
                } else {
                    cached = this.mWalletManager.getRedpackageHistory(this.walletKey);
                    if (cached == null) {
                        cached = new RedpackageListEntry();
                    }

                    if (cached.items == null) {
                        cached.items = new ArrayList();
                    }

                    if (response.items != null) {
                        cached.items.addAll(response.items);
                    }
                }

                // Storing under walletKey is what lets a later reload show these rows without
                // calling the API.
                this.mWalletManager.saveRedpackageHistory(cached, this.walletKey);
                return itemList;
            } catch (ApiException e) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode + " statusNo:" + e.statusNo);
                }

                // A statusNo of -1 shows one message and any other status another; the method then
                // returns null.
                if (e.statusNo == -1) {
                    SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                } else {
                    SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                }
            }
        }

        return null;
    }

    /**
     * Mirrors fetchRedPacketHistory for per-coin summaries, but its header text is lastId, so it
     * shows whatever total the last history load recorded. Like the history path, it returns null
     * for a missing or invalid login or after an ApiException snackbar.
     */
    private List<RedPacketItem> fetchCoinSummary(LoginEntry loginEntry, Activity activity, String walletKey, long cursor, String extra) {
        if (loginEntry != null && loginEntry.isValid()) {
            try {
                RedPackageCoinSummaryListEntry response = YeeWalletApi.getRedPacketCoinSummary(loginEntry, walletKey, cursor, extra);
                List<RedPacketItem> itemList = new ArrayList();
                if (response != null) {
                    if (cursor == 0L) {
                        RedPacketItem header = new RedPacketItem(0);
                        header.message = this.lastId;
                        itemList.add(header);
                    }

                    if (response.summaries != null) {
                        Iterator iterator = response.summaries.iterator();

                        while (iterator.hasNext()) {
                            RedPackageCoinSummaryEntry summaryEntry = (RedPackageCoinSummaryEntry) iterator.next();
                            RedPacketItem item = new RedPacketItem(2);
                            item.coin = summaryEntry.currency;
                            item.amount = summaryEntry.amount;
                            item.count = summaryEntry.count;
                            item.iconUrl = summaryEntry.icon;
                            itemList.add(item);
                        }
                    }
                } else if (cursor == 0L) {
                    RedPacketItem header = new RedPacketItem(0);
                    header.message = "0";
                    itemList.add(header);
                }

                if (response == null) {
                    return itemList;
                }

                // the first page replaces the cache, later pages are appended to it
                RedPackageCoinSummaryListEntry cached;
                if (cursor == 0L) {
                    cached = new RedPackageCoinSummaryListEntry();
                    // The stored title is lastId, not a value from the response.
                    cached.title = this.lastId;
                    cached.summaries = response.summaries;
                } else {
                    cached = this.mWalletManager.getRedPackageCoinHistory(this.walletKey);
                    if (cached == null) {
                        cached = new RedPackageCoinSummaryListEntry();
                    }

                    if (cached.summaries == null) {
                        cached.summaries = new ArrayList();
                    }

                    if (response.summaries != null) {
                        cached.summaries.addAll(response.summaries);
                    }
                }

                this.mWalletManager.saveRedPackageCoinHistory(cached, this.walletKey);
                return itemList;
            } catch (ApiException e) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("[YEE_WALLET] responseCode:" + e.responseCode + " statusNo:" + e.statusNo);
                }

                if (e.statusNo == -1) {
                    SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                } else {
                    SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                }
            }
        }

        return null;
    }

    /**
     * Changing the mode submits both a rebuild from stored rows and a request for a fresh first
     * page; setting the current mode again does nothing.
     */
    public void setMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
            this.reload();
            this.refresh();
        }
    }

    /**
     * Each holder gets the shared inflater, wallet manager, TaskRunner and worker pool;
     * RedPacketViewHolder.create picks the concrete holder from viewType.
     */
    public RedPacketViewHolder createHolder(ViewGroup parent, int viewType) {
        return RedPacketViewHolder.create(this.activity, this.host, this, parent, viewType, this.mWalletManager, this.inflater, this.mTaskRunner, this.executor);
    }

    /**
     * Binding is delegated to the wrapped holder, with the row at that position.
     */
    public void bindHolder(RedPacketViewHolder holder, int position) {
        holder.delegate.bind(this.items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is stored on each row: 0 header, 1 history row, 2 coin-summary row, 3
        // loading footer.
        return this.items.get(position).viewType;
    }

    /**
     * Shuts down both the TaskRunner passed in at construction and the pool this adapter created.
     */
    public void release() {
        if (this.mTaskRunner != null) {
            this.mTaskRunner.shutdown();
        }

        if (this.executor != null) {
            this.executor.shutdown();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((RedPacketViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }
}
