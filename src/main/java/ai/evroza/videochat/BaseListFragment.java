/*
 * Abstract list screen that inflates a subclass layout with a title bar, swipe-refresh container
 * and a load-more recycler view, then switches between loading, error and content states. The
 * adapter is built on the task queue's background thread once a logged-in login entry and the
 * wallet manager are found, then attached on the UI thread. Pull-to-refresh, load-more, retry and
 * refresh() all go through the shared refreshing flag, so only one load runs at a time. Subclasses
 * start loads in loadData, onRefresh4 or onLoadMore and must end each with loadSucceeded,
 * onLoadFailed or showErrorWithRetry, which call finishLoading to clear the flag.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.otc.widget.YCRecyclerView;

public abstract class BaseListFragment<T extends BaseRecyclerAdapter> extends BaseContainerFragment implements View.OnClickListener {

    protected ViewGroup rootView;
    protected YCRecyclerView recyclerView;
    protected T adapter;
    protected TaskQueue uiHandler2;
    private LinearLayoutManager layoutManager;
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Loading, error and retry views are looked up lazily by initErrorViews and cleared in
     * onCreateView so a recreated view hierarchy is looked up again.
     */
    private FrameLayout loadingView;
    private LinearLayout errorView;
    private TextView errorText;
    private Button retryButton;

    /**
     * Stays true until the first loadSucceeded, and is set again by retry and error paths;
     * onLoadFailed uses it to choose between the full error screen and a snackbar.
     */
    protected boolean errorShown = true;

    /**
     * True while any load is running; set before loadData, onRefresh4 or onLoadMore is called and
     * cleared only by finishLoading.
     */
    private boolean refreshing;
    private YCTitleBar titleBar8;

    private AccountManager2 loginEntryProvider;
    protected LoginEntry loginEntry;
    protected Bundle args;

    private boolean loadMoreEnabled;
    private DonateConfig walletData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue is created here because onCreateView and initRecyclerView use it, and it is
        // destroyed in onDestroy.
        uiHandler2 = new TaskQueue(this);
        args = getArguments();
    }

    @Override
    public void onClick(View v) {
        if (v == retryButton) {
            // Retry shows the loading state and hides the list, so a failure of this load shows
            // the full error screen again.
            errorShown = true;
            showProgressDialogNow();
            refreshing = true;
            loadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            adapter.onAttached();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.onDetached();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.onLoadStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.onLoadFinish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.onEmptyStateChanged();
        }
        if (uiHandler2 != null) {
            uiHandler2.destroy();
            uiHandler2 = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        // Drops references that may belong to a previous view hierarchy; initErrorViews fills them
        // from the new rootView.
        loadingView = null;
        errorView = null;
        errorText = null;
        retryButton = null;
        titleBar8 = rootView.findViewById(R.id.an2);
        appBarLayout = rootView.findViewById(R.id.an3);
        setUpTitleBar();
        setUpAppBar(titleBar8, appBarLayout);
        refreshLayout = rootView.findViewById(R.id.aks);
        refreshLayout.setColorSchemeColors(getColorValue(R.color.jc));

        recyclerView = rootView.findViewById(R.id.aff);
        initViews();
        setUpListeners();
        initRecyclerView();
        // The first load starts with the list hidden behind the loading view, and the flag set so
        // swipe and load-more gestures are ignored until finishLoading.
        showProgressDialogNow();
        refreshing = true;
        loadData();
        return rootView;
    }

    private void setUpListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A swipe during another load is cancelled at once, so the spinner does not stay
                // visible with no refresh behind it.
                if(refreshing){
                    refreshLayout.setRefreshing(false);
                    return;
                }

                refreshing = true;
                onRefresh4();
            }
        });

        recyclerView.setOnLoadingMoreListener(new YCRecyclerView.OnLoadingMoreListener() {
            @Override
            public void onLoadingMore() {
                if(refreshing){
                    return;
                }
                // Load-more is ignored until the background task has created the adapter.
                if(adapter != null){
                    adapter.showFooter();
                    // Scrolls to the last data item so the new footer comes into view; with 20
                    // items this is position 19.
                    recyclerView.scrollToPosition(adapter.getDataSize() - 1);
                    refreshing = true;
                    onLoadMore();
                }
            }
        });
    }

    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Exceptions thrown during layout are logged and swallowed here instead of
                // crashing the fragment.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable e) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }

        // The queue is captured in a final local so the background task and its UI post use this
        // instance even if uiHandler2 is later cleared in onDestroy.
        final TaskQueue queue = uiHandler2;
        queue.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                walletData = ServiceLocator.getWalletManager();
                // Runs on the background thread because openWebsite requires a non-UI thread;
                // without a logged-in entry or wallet manager no adapter is created and the list
                // stays empty.
                if (!openWebsite()) {
                    if (DebugFlags.DEBUG) {
                        Logger.info("[YEE_WALLET] loginentry is null");
                    }
                    return;
                }
                if(walletData == null){
                    if (DebugFlags.DEBUG) {
                        Logger.info("[YEE_WALLET] DalvenoData.getYeeWalletData is null");
                    }
                    return;
                }
                adapter = createAdapter(walletData, loginEntry);
                queue.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is attached only if the activity is still alive when the
                        // post runs.
                        if (!isActivityAlive()) {
                            return;
                        }
                        if (adapter != null) {
                            recyclerView.setAdapter(adapter);
                        }
                    }
                });
            }
        });
    }

    /**
     * Override this method if you want to change the decoration below the titlebar
     */
    protected void setUpAppBar(YCTitleBar titleBar, AppBarLayout appBarLayout) {

    }

    private void setUpTitleBar() {
        titleBar8.setNavigationIcon(R.drawable.ah2);
        titleBar8.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        // A state animator with an empty state set keeps the app bar elevation at 0 in every
        // state, so no shadow appears under the title bar on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[]{}, ObjectAnimator.ofFloat(appBarLayout, "elevation", 0));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }
        setTitleBarColor(R.color.a3);
        titleBar8.setTitleTextColor(getResources().getColor(R.color.lt));
        titleBar8.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveClick(v);
            }
        });
        titleBar8.setBackgroundResource(R.color.ep);
    }

    /**
     * Called when you have clicked the positive button of the title bar.
     * By default, it do nothing, override it if needed.
     *
     * @param v The positive button
     */
    protected void onPositiveClick(View v) {

    }

    /**
     * try to get the login entry from {@link #loginEntryProvider}
     *
     * @return true if we can get a login entry which is non-null and valid
     */
    protected boolean openWebsite() {
        // The provider is looked up once and cached. loginEntry is read again on every call, so a
        // logout between calls returns false.
        ThreadUtils.ensureNonUiThread();
        if (loginEntry == null) {
            if (loginEntryProvider == null) {
                loginEntryProvider = ServiceLocator.getAccountManager();
            }
            if (loginEntryProvider == null) {
                return false;
            }
        }
        loginEntry = loginEntryProvider.getLoginEntry();
        return loginEntry != null && loginEntry.isLoggedIn();
    }

    public void setTitle(int resId) {
        if (titleBar8 != null) {
            titleBar8.setTitle(resId);
        }
    }

    public void setPositiveText(int resId) {
        if (titleBar8 != null) {
            titleBar8.setPositiveText(resId);
        }
    }

    public RecyclerView.ItemDecoration createItemDecoration() {
        return new SupportDividerItemDecoration(activity, SupportDividerItemDecoration.VERTICAL);
    }

    protected abstract void initViews();

    /**
     * Stores the flag so onLoadFailed can decide whether a failed load needs the full error
     * screen; the recycler view is updated only if it already exists.
     */
    protected void setLoadMoreEnabled(boolean enableLoadMore) {
        loadMoreEnabled = enableLoadMore;
        if (recyclerView != null) {
            recyclerView.setEnableLoadMore(enableLoadMore);
        }
    }

    protected abstract int getLayoutId();

    protected abstract T createAdapter(DonateConfig walletData, LoginEntry localUserContext);

    protected abstract void loadData();

    protected <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Replaces both the list and the loading view with the error message and a visible retry
     * button.
     */
    protected void showErrorMessage(String message) {
        errorShown = true;
        initErrorViews();
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    protected void showProgressDialogNow() {
        initErrorViews();
        errorText.setText("");
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    protected void showContent() {
        initErrorViews();
        errorText.setText("");
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void initErrorViews() {
        // Must run on the UI thread. Each view is looked up only while its field is null, so the
        // retry listener is attached once per view hierarchy.
        ThreadUtils.ensureUiThread();
        if (loadingView == null) {

            loadingView = rootView.findViewById(R.id.yp);
        }

        if (errorView == null) {
            errorView = rootView.findViewById(R.id.a6q);
        }
        if (errorText == null) {
            errorText = rootView.findViewById(R.id.aqk);
        }
        if (retryButton == null) {
            retryButton = rootView.findViewById(R.id.lj);
            retryButton.setOnClickListener(this);
        }
    }

    protected void refresh() {
        // Does nothing while a load runs; otherwise it shows the swipe spinner itself before
        // starting the refresh.
        if (refreshing) {
            return;
        }
        refreshLayout.setRefreshing(true);
        refreshing = true;
        onRefresh4();
    }

    protected void finishLoading() {
        // The flag is cleared at once on the calling thread. Hiding the footer, stopping the
        // spinner and resetting load-more state are posted to the UI thread.
        refreshing = false;
        uiHandler2.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                if (adapter != null && adapter.isFooterShown()) {
                    adapter.hideFooter();
                }
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                if (recyclerView != null) {
                    recyclerView.resetLoadingState();
                }
            }
        });
    }

    public void onRefresh4() {

    }

    public void onLoadMore() {

    }

    public void loadSucceeded() {
        errorShown = false;
        showContent();
        finishLoading();
    }

    /**
     * With errorShown false and load-more enabled, content is already visible, so a failed refresh
     * or page load only shows a snackbar and leaves the list in place.
     */
    public void onLoadFailed(String errorMessage) {
        if (errorShown || !loadMoreEnabled) {
            showErrorMessage(errorMessage);
        } else {
            showToast(errorMessage);
        }
        finishLoading();
    }

    /**
     * Needs the error views already looked up by an earlier state change;
     * setRetryVisibilityChecked looks them up first.
     */
    protected void setRetryVisibility(int visibility) {
        retryButton.setVisibility(visibility);
    }

    protected void showErrorWithRetry(String errorMessage, String retryText, View.OnClickListener retryClickListener) {
        errorShown = true;
        showErrorMessage(errorMessage);
        if (TextUtils.isEmpty(retryText)) {
            retryButton.setVisibility(View.GONE);
        } else {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setText(retryText);
            // This replaces the fragment's own retry listener. Because initErrorViews sets a
            // listener only while retryButton is null, the custom listener stays in place until
            // the view is recreated.
            retryButton.setOnClickListener(retryClickListener);
        }
        finishLoading();
    }

    protected void setRetryVisibilityChecked(int visibility) {
        initErrorViews();
        retryButton.setVisibility(visibility);
    }

    protected void showToast(String errorMessage) {
        ToastUtil.showSnackbar(activity, errorMessage, -1);
    }

    protected void showToast(int resId) {
        ToastUtil.showSnackbar(activity, resId, -1);
    }

    protected void showNotice(int resId) {
        showToast(resId);
    }

    protected void showProgress() {
        showProgressDialogNow();
    }

    protected void hideProgress() {
        showContent();
    }
}
