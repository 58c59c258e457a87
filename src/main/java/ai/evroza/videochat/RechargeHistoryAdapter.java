/*
 * Shows one account's recharge records as a paged list, fetching 20 records per request through
 * the wallet manager and caching every page loaded so far per account. loadData starts at cursor 0
 * and loadMoreData at lastCursor, both on a worker thread through loadPageAsync.
 * onRechargeListLoaded first updates the cache in appendHistory, then showHistory maps records to
 * view-type-1 rows and posts the change to the main thread. The inherited loadingMore flag picks
 * between appending and replacing in both the cache and the rows. Cached rows are shown first
 * whenever the list is empty.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dalveno.library.entry.RechargeHistoryEntry;
import com.dalveno.library.entry.RechargeListEntry;

import java.util.ArrayList;
import java.util.List;

public class RechargeHistoryAdapter extends LoadMoreRecyclerAdapter<RechargeItem, RefreshableListFragment> implements YeeWalletManager.OnRechargeListListener {
    private String accountKey;
    private String currency;

    /**
     * nextCursor of the last page shown; 0 means start from the first page.
     */
    private long lastCursor = 0;

    private DonateConfig walletManager;

    public RechargeHistoryAdapter(Activity activity, RefreshableListFragment fragment, RecyclerView recyclerView, TaskRunner lifecycleHelper, DonateConfig manager, String accountKey, String currency) {
        super(activity, fragment, recyclerView, lifecycleHelper);
        walletManager = manager;
        this.accountKey = accountKey;
        this.currency = currency;
    }

    /**
     * A null or empty reply changes nothing in the cache.
     */
    private void appendHistory(RechargeListEntry entry) {
        if(entry == null || entry.records == null || entry.records.size() == 0) {
            return;
        }
        // Refresh replaces the cache; load-more appends and moves the cursor, so two pages of 20
        // leave 40 cached records.
        if(!loadingMore) {
            walletManager.saveRechargeHistory(entry, accountKey);
        }else {
            // Load-more depends on a cached entry already existing for accountKey.
            RechargeListEntry originalEntry = walletManager.getRechargeHistoryListEntry(accountKey);
            originalEntry.records.addAll(entry.records);
            originalEntry.nextCursor = entry.nextCursor;
            walletManager.saveRechargeHistory(originalEntry, accountKey);
        }
    }

    private void showHistory(final RechargeListEntry entry) {
        // A null reply only ends the load; the empty view appears just when a refresh fails.
        if(entry == null || entry.records == null) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if(loadingMore) {
                        loadingMore = false;
                        cancelLoadMoreTimeout();
                        notifyDataSetChanged();
                    }else {
                        loading = false;
                        cancelRefreshTimeout();
                        fragment.hideRefreshing();
                        showEmptyView(R.string.akc, false);
                    }
                }
            });
            return;
        }
        // Updated before the UI task runs, so an immediate load-more already uses the new cursor.
        lastCursor = entry.nextCursor;
        final List<RechargeItem> rechargeItems = new ArrayList<RechargeItem>();
        RechargeItem item;
        for(RechargeHistoryEntry historyEntry : entry.records) {
            if(historyEntry == null) {
                continue;
            }
            // View type 1 matches the only case RechargeViewHolder.create handles.
            item = new RechargeItem(1);
            item.currency = historyEntry.symbol;
            item.token = historyEntry.token;
            item.amount = historyEntry.amount;
            item.fee = historyEntry.fee;
            item.status = historyEntry.status;
            item.time = historyEntry.createTime;
            item.modifyTime = historyEntry.modifyTime;
            item.confirmations = historyEntry.ackCount;
            item.requiredConfirmations = historyEntry.needAckCount;
            // Decimals follow the adapter's currency for every record.
            item.decimals = walletManager.getCoinPrecision(currency);
            rechargeItems.add(item);
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if(loadingMore) {
                    loadingMore = false;
                    cancelLoadMoreTimeout();
                    // lock guards items, which posted tasks replace or extend.
                    synchronized (lock) {
                        items.addAll(rechargeItems);
                    }
                }else {
                    loading = false;
                    cancelRefreshTimeout();
                    fragment.hideRefreshing();
                    synchronized (lock) {
                        // An empty refresh keeps whatever rows were already shown instead of
                        // clearing them.
                        if(rechargeItems.size() > 0) {
                            items = rechargeItems;
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRechargeListLoaded(RechargeListEntry entry) {
        // Cache update must happen before showHistory, whose posted task resets loadingMore.
        appendHistory(entry);
        showHistory(entry);
    }

    private void requestPage(long cursor) {
        // Callers must be off the UI thread; when offline the load ends through showHistory(null)
        // and a snackbar is shown, without a request.
        ThreadUtils.ensureNonUiThread();
        if(!NetworkMonitor.isConnected()){
            showHistory(null);
            SnackbarUtils.showSnackbar(activity, activity.getString(R.string.aqz), Snackbar.LENGTH_SHORT);
            return;
        }
        walletManager.setRechargeListener(this);
        // Results return through onRechargeListLoaded, registered just above.
        walletManager.queryRechargeHistory(lifecycleHelper, null, activity, 20, cursor,accountKey);
    }

    private void loadPageAsync(final long cursor) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Stops if the adapter has become invalid before the worker runs.
                if(isInvalid()) {
                    return;
                }
                if(walletManager == null) {
                    walletManager = UserDataManager.getWalletManager();
                }
                // Shows cached records first when nothing is listed yet.
                handleLoadMoreTimeout();
                requestPage(cursor);
            }
        });
    }

    @Override
    public void release() {
        super.release();
        if(walletManager != null) {
            walletManager.clearDetailListener();
        }
    }

    @Override
    public int getItemType(int position) {
        //获取该api 收发数据类型
        return items.get(position).viewType;
    }

    @Override
    public void loadMoreData() {
        // 加载更多
        loadPageAsync(lastCursor);
    }

    @Override
    public void loadData() {
        // 加载数据 || 刷新当前内容
        loadPageAsync(0);
    }

    @Override
    public LoadMoreItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Requires a RechargeStoreFragment host; view types other than 1 give null.
        return RechargeViewHolder.create(activity, (RechargeStoreFragment) fragment, this, parent, viewType, walletManager, taskQueue, inflater);
    }

    @Override
    public void onBindItemViewHolder(ListItemViewHolder holder, int position) {
        // 类型去匹配数据
        RechargeItem item = items.get(position);
        holder.itemHolder.bind(item, position);
    }

    /**
     * 列表为空时先显示缓存的记录
     */
    private void handleLoadMoreTimeout() {
        // Showing the cache this way also ends the refresh state and takes lastCursor from the
        // cached entry.
        if(items.size() == 0) {
            RechargeListEntry entry = walletManager.getRechargeHistoryListEntry(accountKey);
            if(entry != null && entry.records != null && entry.records.size() > 0) {
                showHistory(entry);
            }
        }
    }
}
