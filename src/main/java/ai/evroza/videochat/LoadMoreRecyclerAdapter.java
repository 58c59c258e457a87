/*
 * Base adapter that drives pull-to-refresh and scroll-triggered paging for a
 * RefreshableListFragment. refresh and loadMore only post messages to a main-looper Handler;
 * handling a message sets the loading or loadingMore flag, updates the fragment and calls the
 * subclass's loadData or loadMoreData. A delayed timeout message fires 30 seconds later unless
 * cancelled, abandoning the load if its flag is still set. While loadingMore is true, getItemCount
 * adds one footer row of FOOTER_ITEM_TYPE after the items. The flags are cleared here only by the
 * timeouts and release, so a subclass must clear them and cancel the timeouts itself when a load
 * ends.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadMoreRecyclerAdapter<T, F extends RefreshableListFragment> extends RecyclerView.Adapter {

    /**
     * Background pool shut down in release.
     */
    public final WorkerPool taskQueue = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    public final Object lock = new Object();
    public Activity activity;
    /**
     * Backing rows; the footer row, when shown, sits at index items.size().
     */
    public List<T> items = new ArrayList<>();
    public F fragment;
    public RecyclerView recyclerView;
    public LayoutInflater inflater;
    protected final TaskRunner lifecycleHelper;
    /**
     * 判断是否正在进行数据加载，用来保证不会重复加载
     */
    protected boolean loading = false;
    /**
     * Set when a WHAT_LOAD_MORE message is handled; while true, one extra footer row is counted
     * and typed.
     */
    protected boolean loadingMore = false;
    public boolean dirty = false;

    public LoadMoreRecyclerAdapter(Activity activity, F fragment, RecyclerView recyclerView, TaskRunner lifecycleHelper) {
        this.activity = activity;
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.lifecycleHelper = lifecycleHelper;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Every entry point checks this, so nothing touches the UI once the activity is finishing or
     * gone, or the fragment is missing or fragment.isDetached() is true.
     */
    public boolean isInvalid() {
        return activity == null || fragment == null || activity.isFinishing() || fragment.isDetached();
    }

    public void refresh() {
        if (isInvalid()) {
            return;
        }
        // Offline: stop any spinner a swipe has already started and show the empty view without a
        // retry button, which appears only if the list has no items.
        if (!NetworkMonitor.isConnected()) {
            fragment.hideRefreshing();
            SnackbarUtils.showSnackbar(activity, R.string.n1, -1);
            showEmptyView(R.string.avi, false);
            return;
        }

        // Any pending refresh timeout is removed before a new one may be queued, so at most one
        // stays pending.
        cancelRefreshTimeout();
        // While a refresh is already running, nothing new is queued.
        if (handler != null && !loading) {
            // The timeout is queued before the refresh message; both are handled on the main
            // thread.
            handler.sendEmptyMessageDelayed(WHAT_REFRESH_TIMEOUT, MESSAGE_TIMEOUT);
            handler.sendEmptyMessage(WHAT_REFRESH);
        }

    }

    protected void onRefreshFailed() {

    }

    protected void onLoadMoreFailed() {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder from createItemHolder is a ListItemViewHolder, FooterViewHolder included,
        // so the cast holds.
        ListItemViewHolder holder1 = (ListItemViewHolder) holder;
        bindViewHolder(holder1, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void loadMore() {
        if (isInvalid()) {
            return;
        }
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(activity, R.string.n1, -1);
            showEmptyView(R.string.avi, false);
            return;
        }

        cancelLoadMoreTimeout();
        if (handler != null && !loadingMore) {
            handler.sendEmptyMessageDelayed(WHAT_LOAD_MORE_TIMEOUT, MESSAGE_TIMEOUT);
            handler.sendEmptyMessage(WHAT_LOAD_MORE);
        }
    }

    /**
     * Main-looper handler, so the loading flags are read and changed here on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages still queued once the activity finishes or the fragment detaches are
            // dropped.
            if(isInvalid()){
                return;
            }
            switch (msg.what) {
                case WHAT_REFRESH:
                    // Rechecked here because two refresh messages can be queued before the first
                    // is handled.
                    if (loading) {
                        return;
                    }
                    loading = true;
                    fragment.showRefreshing();
                    hideEmptyView();
                    loadData();
                    break;

                case WHAT_LOAD_MORE:
                    if (loadingMore) {
                        return;
                    }
                    loadingMore = true;
                    // With loadingMore now true, getItemCount has grown by one, so getItemCount()
                    // - 1 is the new footer index; for 10 items the footer is inserted at 10.
                    notifyItemInserted(getItemCount() - 1);
                    loadMoreData();
                    break;

                case WHAT_REFRESH_TIMEOUT:
                    handleRefreshTimeout();
                    break;

                case WHAT_LOAD_MORE_TIMEOUT:
                    handleLoadMoreTimeout();
                    break;

            }
        }
    };

    /**
     * 调用refresh方法之前，调用这个方法来取消之前的超时处理
     */
    protected void cancelRefreshTimeout() {
        if (handler != null) {
            handler.removeMessages(WHAT_REFRESH_TIMEOUT);
        }
    }

    /**
     * 调用loadMore方法之前，调用这个方法来取消之前的超时处理
     */
    protected void cancelLoadMoreTimeout() {
        if (handler != null) {
            handler.removeMessages(WHAT_LOAD_MORE_TIMEOUT);
        }
    }

    /**
     * Handles the load-more timeout 30 s after loadMore unless it was cancelled; a load still
     * marked running is abandoned, subclasses hear of it through onLoadMoreFailed, and a snackbar
     * appears.
     */
    private void handleLoadMoreTimeout() {
        if (!loadingMore) {
            return;
        }
        loadingMore = false;
        cancelLoadMoreTimeout();
        // A full refresh is used because the footer row vanished from the count when loadingMore
        // became false.
        notifyDataSetChanged();
        onLoadMoreFailed();
        SnackbarUtils.showSnackbar(recyclerView.getRootView(), AppContext.getContext().getString(R.string.n9), -1);
        // With items present this does nothing; only an empty list shows the retry button.
        showEmptyView(R.string.avi, true);
    }

    private void handleRefreshTimeout() {
        // A refresh already finished, with loading cleared, leaves the spinner and views
        // untouched.
        if (!loading) {
            return;
        }
        loading = false;
        fragment.hideRefreshing();
        cancelRefreshTimeout();
        onRefreshFailed();
        SnackbarUtils.showSnackbar(recyclerView.getRootView(), AppContext.getContext().getString(R.string.n9), -1);
        showEmptyView(R.string.avi, true);
    }

    private void hideEmptyView() {
        // The message is ignored when hiding, so the default text is passed.
        fragment.setEmptyVisible(false, fragment.emptyMessage, false);
    }

    public void showEmptyView(int resId, boolean showRetry) {
        // Only a null or empty list shows the empty view; otherwise the existing rows stay
        // visible.
        if (items == null || items.size() == 0) {
            fragment.setEmptyVisible(true, activity.getResources().getString(resId), showRetry);
        }
    }

    /**
     * 加载刷新数据
     */
    public abstract void loadData();

    /**
     * 加载更多数据
     */
    public abstract void loadMoreData();

    /**
     * Called from the fragment's onDestroy: stops the worker pool, clears a running refresh's
     * spinner and removes both pending timeouts.
     */
    public void release() {
        if (taskQueue != null) {
            taskQueue.shutdown();
        }
        if (loading) {
            loading = false;
            fragment.hideRefreshing();
        }
        if (handler != null) {
            cancelRefreshTimeout();
            cancelLoadMoreTimeout();
        }
    }

    public void checkLoadMore(SwipeRefreshLayout swipeRefresh,
            LinearLayoutManager layoutManager, int newState) {
        if (isInvalid()) {
            return;
        }
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            int visibleItemPosition = layoutManager.findLastVisibleItemPosition();
            int totalCount = layoutManager.getItemCount();
            // Loads more once the last visible row is within one of the end; with 20 rows and last
            // visible index 18, 20 - 1 - 18 = 1 triggers it. Skipped during a load-more or a swipe
            // refresh.
            if ((totalCount - 1 - visibleItemPosition) <= 1 && !loadingMore && !swipeRefresh.isRefreshing()) {
                loadMore();
            }
        }
    }

    public ListItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        ListItemViewHolder holder = null;
        // The footer type is built here; every other type goes to the subclass.
        if (viewType == FooterViewHolder.FOOTER_ITEM_TYPE) {
            holder = FooterViewHolder.create(parent, viewType, inflater);
        } else {
            holder = onCreateItemViewHolder(parent, viewType);
        }
        return holder;
    }

    public abstract ListItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract int getItemType(int position);

    public void bindViewHolder(ListItemViewHolder holder, int position) {
        // The footer row has no subclass binding, so it is skipped.
        if (getItemViewType(position) != FooterViewHolder.FOOTER_ITEM_TYPE) {
            onBindItemViewHolder(holder, position);
        }
    }

    public abstract void onBindItemViewHolder(ListItemViewHolder holder, int position);

    @Override
    public int getItemCount() {
        // A null list counts as empty; for 10 items the count is 11 while loadingMore is true,
        // else 10.
        return items == null ? 0
                : loadingMore ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer takes the extra index items.size(); every other position goes to getItemType,
        // whose types must differ from 2000.
        if (loadingMore && position == items.size()) {
            return FooterViewHolder.FOOTER_ITEM_TYPE;
        }
        return getItemType(position);
    }

    /**
     * 30 000 ms before an unfinished refresh or load-more is abandoned.
     */
    private static final int MESSAGE_TIMEOUT = 30 * 1000;

    private static final int WHAT_REFRESH = 1;
    private static final int WHAT_LOAD_MORE = 2;
    private static final int WHAT_REFRESH_TIMEOUT = 3;
    private static final int WHAT_LOAD_MORE_TIMEOUT = 4;
}
