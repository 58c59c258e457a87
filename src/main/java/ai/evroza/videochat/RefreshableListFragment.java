/*
 * Base fragment for a swipe-to-refresh list backed by a LoadMoreRecyclerAdapter held in
 * listPresenter. onCreateView inflates the layout, finds the list, swipe layout and empty-state
 * views, installs a vertical layout manager and the swipe and scroll listeners, then hands over to
 * the subclass's initContent. Swipe gestures, refreshData and retryLoad call
 * listPresenter.refresh, scroll-state changes call its checkLoadMore, and the adapter calls back
 * into showRefreshing, hideRefreshing and setEmptyVisible. onDestroy removes the scroll listener
 * and releases the TaskRunner and the adapter.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public abstract class RefreshableListFragment<T extends LoadMoreRecyclerAdapter> extends BaseContainerFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public T listPresenter;
    protected View emptyView;
    protected Button retryButton;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;
    protected LinearLayoutManager layoutManager = null;
    private RecyclerView.OnScrollListener scrollListener = null;
    protected boolean resumed;
    protected boolean visibleToUser;
    /**
     * Starts at -1, so the first showRefreshing with a swipe layout brings it to 0.
     */
    protected int refreshCount = -1;
    protected ViewGroup rootView;

    protected TextView emptyMessageView;
    public TaskRunner lifecycleHelper = new TaskRunner(this);
    protected String emptyMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(getLayoutResId(), container, false);
        // The list, swipe layout and empty-state views are looked up inside the R.id.d9 container,
        // not directly in the root.
        View content = rootView.findViewById(R.id.d9);
        recyclerView = (RecyclerView) content.findViewById(R.id.axm);
        swipeRefresh = (SwipeRefreshLayout) content.findViewById(R.id.aks);

        emptyView = content.findViewById(R.id.axn);
        retryButton = (Button) content.findViewById(R.id.axl);
        retryButton.setOnClickListener(this);
        emptyMessageView = (TextView) content.findViewById(R.id.axo);

        // Any Throwable from child layout is logged instead of propagated, so a failing layout
        // pass does not crash the app.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        // Default empty-state text, passed back by the adapter when it hides the empty view.
        emptyMessage = getResources().getString(R.string.avi);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that item changes do not change the list's own size.
        recyclerView.setHasFixedSize(true);

        setupSwipeRefresh();
        setupScrollListener();
        // initContent runs last, once every view and listener exists.
        initContent();

        return rootView;
    }

    public int getLayoutResId() {
        return R.layout.qc;
    }

    /**
     * 初始化
     */
    protected abstract void initContent();

    private void setupSwipeRefresh() {
        if (swipeRefresh != null) {
            // The same color four times gives a single-color spinner.
            swipeRefresh.setColorSchemeResources(R.color.jc, R.color.jc,
                    R.color.jc, R.color.jc);
            swipeRefresh.setOnRefreshListener(this);
        }
    }

    private void setupScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RefreshableListFragment.this.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RefreshableListFragment.this.onScrolled(recyclerView, dx, dy);
            }

        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Visibility is taken from getUserVisibleHint, not from the visible argument.
        if (getUserVisibleHint()) {
            visibleToUser = true;
            onVisible();
        } else {
            visibleToUser = false;
            onHidden();
        }
    }

    protected void onVisible() {
    }

    /**
     * Hiding dismisses any snackbar through showNetworkError.
     */
    protected void onHidden() {
        showNetworkError();
    }

    public void setEmptyVisible(boolean visible, String message,
            boolean showRefreshButton) {
        if (emptyView != null) {
            if (visible) {
                // Only a change from not visible shows the empty view, so a call while it already
                // shows keeps the old message and retry button state.
                if (emptyView.getVisibility() != View.VISIBLE) {
                    if (null != recyclerView) {
                        recyclerView.setVisibility(View.GONE);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                    // The retry button shows only when asked for, e.g. after a timeout.
                    retryButton
                            .setVisibility(showRefreshButton ? View.VISIBLE : View.GONE);
                    emptyMessageView.setText(message);
                }
            } else {
                // Hiding restores the list only if the empty view was not already gone.
                if (View.GONE != emptyView.getVisibility()) {
                    if (null != recyclerView) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void showRefreshing() {
        ThreadUtils.ensureUiThread();
        if (swipeRefresh != null) {
            // Counted even when the spinner was already showing.
            refreshCount++;
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
        }
    }

    public void hideRefreshing() {
        ThreadUtils.ensureUiThread();
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    protected void showNetworkError() {
        SnackbarUtils.dismissSnackbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops scroll callbacks into a destroyed fragment.
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }
        if (lifecycleHelper != null) {
            lifecycleHelper.release();
        }
        if (listPresenter != null) {
            // Shuts down the adapter's pool and removes its pending timeouts.
            listPresenter.release();
        }
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onClick(View v) {
    }

    public void retryLoad() {
        if (listPresenter != null) {
            listPresenter.refresh();
        }
    }

    public void refreshData() {
        if (listPresenter != null) {
            listPresenter.refresh();
        }
    }

    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (listPresenter != null) {
            // Only scroll-state changes drive paging; onScrolled does nothing here.
            listPresenter.checkLoadMore(swipeRefresh, layoutManager, newState);
        }

    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

}
