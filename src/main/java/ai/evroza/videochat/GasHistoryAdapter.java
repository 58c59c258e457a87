/*
 * Shows one account's gas history as a paged list, fetching 20 entries per request through the
 * wallet manager and keeping a per-account cache of every page loaded so far. loadData asks for
 * cursor 0 and loadMoreData for lastCursor, always on a worker thread via loadPageAsync. Replies
 * arrive in onGasHistoryLoaded: appendHistory updates the cache, then showHistory turns the
 * entries into view-type-1 rows and posts the list change to the main thread. The inherited
 * loadingMore flag decides whether a reply is appended to the cache and the rows or replaces them.
 * If the list is empty, cached rows are shown before each request.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dalveno.library.entry.GasHistoryEntry;
import com.dalveno.library.entry.GasHistoryListEntry;

import java.util.ArrayList;
import java.util.List;

public class GasHistoryAdapter extends LoadMoreRecyclerAdapter<GasHistoryItem, RefreshableListFragment> implements YeeWalletManager.OnGasHistoryListener {
    private String accountKey;
    private String currency;

    /**
     * Holds the nextPointer of the last page shown; 0 means the first page, and loadMoreData
     * continues from here.
     */
    private long lastCursor = 0;

    private DonateConfig walletManager;

    GasHistoryAdapter(Activity activity, RefreshableListFragment fragment, RecyclerView recyclerView, TaskRunner lifecycleHelper, DonateConfig manager, String accountKey, String currency) {
        super(activity, fragment, recyclerView, lifecycleHelper);
        walletManager = manager;
        this.accountKey = accountKey;
        this.currency = currency;
    }

    /**
     * Empty or null replies leave the cache untouched, so a failed or empty page never wipes
     * stored history.
     */
    private void appendHistory(GasHistoryListEntry entry) {
        if(entry == null || entry.history == null || entry.history.size() == 0) {
            return;
        }
        // On refresh the reply replaces the cached entry; on load-more it is appended, so after
        // pages of 20 and 20 the cache holds 40 rows and the newest cursor.
        if(!loadingMore) {
            walletManager.saveGasHistory(entry, accountKey);
        }else {
            // Load-more relies on the first page already being cached under accountKey.
            GasHistoryListEntry originalEntry = walletManager.getGasHistoryListEntry(accountKey);
            originalEntry.history.addAll(entry.history);
            originalEntry.nextPointer = entry.nextPointer;
            walletManager.saveGasHistory(originalEntry, accountKey);
        }
    }

    /**
     * Turns a reply into rows on the calling worker thread, then applies them on the main thread;
     * a null entry or null list only ends the current load.
     */
    private void showHistory(final GasHistoryListEntry entry) {
        if(entry == null || entry.history == null) {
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
                        // Only a failed refresh shows the empty view; a failed load-more just
                        // stops the footer.
                        showEmptyView(R.string.aor, false);
                    }
                }
            });
            return;
        }
        // Set before posting, so the next loadMoreData continues after this page even if the UI
        // update is still pending.
        lastCursor = entry.nextPointer;
        final List<GasHistoryItem> gasItems = new ArrayList<GasHistoryItem>();
        GasHistoryItem item;
        for(GasHistoryEntry historyEntry :entry.history) {
            if(historyEntry == null) {
                continue;
            }
            // View type 1 is the only type GasHistoryViewHolder.create builds a holder for.
            item = new GasHistoryItem(1);
            item.direction = historyEntry.action;
            item.time = historyEntry.ctime;
            item.rawAmount = historyEntry.amount;
            item.currency = historyEntry.currency;
            item.type = historyEntry.type;
            item.iconUrl = historyEntry.icon;
            item.description = historyEntry.typeDesc;
            item.token = historyEntry.token;
            // Precision comes from the adapter's currency, not from the entry's own currency
            // field.
            item.scale = walletManager.getCoinPrecision(currency);
            item.status = historyEntry.status;
            item.toAddress = historyEntry.toAddress;
            item.confirmCurrent = historyEntry.ackCount;
            item.confirmTotal = historyEntry.needAckCount;
            item.feeSymbol = historyEntry.feeSymbol;
            item.counterparty = historyEntry.associatedType;
            item.fee = historyEntry.associatedAmount;
            item.orderId = historyEntry.orderId;
            item.associatedTime = historyEntry.associatedCtime;

            gasItems.add(item);
        }

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if(loadingMore) {
                    loadingMore = false;
                    cancelLoadMoreTimeout();
                    // items is guarded by lock because it is replaced or grown from a posted task
                    // while other code reads it.
                    synchronized (lock) {
                        items.addAll(gasItems);
                    }
                }else {
                    loading = false;
                    cancelRefreshTimeout();
                    fragment.hideRefreshing();
                    synchronized (lock) {
                        // A refresh that returns an empty list keeps the old rows: with 3 rows
                        // shown and 0 returned, 3 rows stay and no empty view appears.
                        if(gasItems.size() > 0) {
                            items = gasItems;
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Must run off the UI thread. When offline it ends the load through showHistory(null) and
     * shows a snackbar; otherwise the reply comes back through onGasHistoryLoaded.
     */
    private void requestPage(long cursor) {
        ThreadUtils.ensureNonUiThread();
        if(!NetworkMonitor.isConnected()){
            showHistory(null);
            SnackbarUtils.showSnackbar(activity, activity.getString(R.string.aqz), Snackbar.LENGTH_SHORT);
        }else {
            walletManager.setGasHistoryListener(this);
            walletManager.queryGasHistory(lifecycleHelper, null, activity, 20, cursor, accountKey);
        }
    }


    @Override
    public void onGasHistoryLoaded(GasHistoryListEntry entry) {
        // Caching runs first and synchronously, while loadingMore still holds the state of this
        // request; showHistory's posted task clears it later.
        appendHistory(entry);
        showHistory(entry);
    }

    /**
     * 列表为空时先显示缓存的记录
     */
    private void handleLoadMoreTimeout() {
        // Runs before every request, so an empty list shows cached pages at once; this goes
        // through showHistory in refresh mode, which also ends the refresh state and sets
        // lastCursor from the cache.
        if(items.size() == 0) {
            GasHistoryListEntry entry = walletManager.getGasHistoryListEntry(accountKey);
            if(entry != null && entry.history != null && entry.history.size() > 0) {
                showHistory(entry);
            }
        }
    }

    private void loadPageAsync(final long cursor) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Skips all work once the adapter is no longer valid.
                if(isInvalid()) {
                    return;
                }
                if(walletManager == null) {
                    walletManager = UserDataManager.getWalletManager();
                }
                handleLoadMoreTimeout();
                requestPage(cursor);
            }
        });
    }

    @Override
    public void release() {
        super.release();
        if(walletManager != null) {
            walletManager.clearCoinsListener();
        }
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
        // The hosting fragment must be a TransactionStoreFragment; any view type other than 1
        // yields a null holder.
        return GasHistoryViewHolder.create(activity, (TransactionStoreFragment) fragment, this, parent, viewType, walletManager, taskQueue, inflater);
    }

    @Override
    public void onBindItemViewHolder(ListItemViewHolder holder, int position) {
        // 类型去匹配数据
        GasHistoryItem item = items.get(position);
        holder.itemHolder.bind(item, position);
    }

    @Override
    public int getItemType(int position) {
        //获取该api 收发数据类型
        return items.get(position).viewType;
    }
}
