/*
 * Hosts the topic home page. onCreateView shows a spinner and starts a topic fetch through
 * TbhManager on a worker thread; the list reloads on pull-to-refresh and loads more when a scroll
 * settles at the bottom. The retry button runs a fetch whose callback opens either an answer page
 * for the returned topic index or a result page when there are none. Work runs off the main thread
 * through ThreadDispatcher.execute, and UI changes come back through postToMain. The two dialogs
 * are created lazily, reused, and dismissed in onDestroy. onResume enables the title bar's
 * positive button and onPause disables it.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

public class TopicHomeFragment extends BaseContainerFragment implements View.OnClickListener {

    private FrameLayout loadingContainer;
    private CircularProgressView loadingView;
    private RecyclerView listView;
    private ViewGroup rootView;
    private SwipeRefreshLayout refreshLayout;

    private LoadingDialog loadingDialog;
    private Dialog confirmDialog;

    private LinearLayout contentLayout;
    private TextView emptyText;
    private Button retryButton;
    private View emptyRetryView;
    private View errorRetryView;
    private View shadowBar;
    private TopicListAdapter listAdapter;

    private TbhManager topicLoader;

    @Override
    protected void attachPage(final DalvenoContainerActivity theActivity, AppBarLayout appBarLayout, YCTitleBar theTitleBar) {
        theTitleBar.setNavigationIcon(R.drawable.ah1);
        theTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDefault();
            }
        });
        theTitleBar.setPositiveEnable(true);
        // Opens TbhSettingsFragment only while the host activity is alive; onPause and onResume
        // also toggle this button.
        theTitleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isActivityAlive()) {
                    return;
                }
                Bundle args = new Bundle();
                DalvenoContainerActivity.presentFragmentWithAnim(activity, TbhSettingsFragment.class, args, 1);
            }
        });
    }

    /**
     * Clears the current user's unread count on a worker thread and logs the page-entry event.
     * onStart clears the count again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateUserInfo();
        Analytics.logNetworkEventWithParam("tbh", "enter_main_view", "1");
    }

    /**
     * Title, button text and color are set here rather than in attachPage, using the titleBar
     * field from the base class.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleBar.setTitle(getString(R.string.anw));
        titleBar.setPositiveText(getString(R.string.oh));
        applyTheme(R.color.l6);
    }

    /**
     * The same color resource is given to the base setTitleBarColor call and used directly as the
     * title bar background.
     */
    private void applyTheme(int colorResId) {
        setTitleBarColor(colorResId);
        titleBar.setBackgroundColor(getColorValue(colorResId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.f7, container, false);
        loadingContainer = rootView.findViewById(R.id.aee);
        loadingView = rootView.findViewById(R.id.ae8);
        contentLayout = rootView.findViewById(R.id.a6p);
        emptyText = rootView.findViewById(R.id.lp);
        // The empty text, both retry views and the retry button all go to this class's onClick,
        // which tells them apart by identity.
        emptyText.setOnClickListener(this);
        
        refreshLayout = rootView.findViewById(R.id.afj);
        listView = rootView.findViewById(R.id.aff);
        retryButton = rootView.findViewById(R.id.le);
        emptyRetryView = rootView.findViewById(R.id.asb);
        emptyRetryView.setOnClickListener(this);
        errorRetryView = rootView.findViewById(R.id.a4b);
        errorRetryView.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        // View.setElevation exists only from API 21, so on older devices shadowBar is never looked
        // up and stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shadowBar = rootView.findViewById(R.id.a6f);
            shadowBar.setElevation(ScreenUtils.dpToPx(20));
        }

        listAdapter = new TopicListAdapter(getHostActivity(), this);
        listView.setAdapter(listAdapter);
        // Same guard as in the sticker store: an IndexOutOfBoundsException during a layout pass is
        // logged and swallowed.
        listView.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        });
        // Pull-to-refresh passes false to loadTopics, while the end-of-list scroll below passes
        // true. Both are ignored once the activity is gone or the adapter has been released.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isActivityAlive()) {
                    return;
                }
                if (listAdapter != null) {
                    listAdapter.loadTopics(false);
                }
            }
        });
        refreshLayout.setColorSchemeResources(R.color.l6);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Checked only when scrolling settles. Example: an extent of 800 plus an
                    // offset of 1200 gives 2000, which is at least a range of 2000, so more topics
                    // load. With an offset of 1100 the total is 1900 and nothing happens.
                    int totalHeight = recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset();
                    boolean loadMore = totalHeight >= recyclerView.computeVerticalScrollRange();

                    if (loadMore) {
                        if (!isActivityAlive()) {
                            return;
                        }
                        if (listAdapter != null) {
                            listAdapter.loadTopics(true);
                        }
                    }
                }
            }
        });

        // The spinner shows before the first fetch starts; hideLoading later removes it.
        showLoading();
        initTopicLoader();

        return rootView;
    }

    /**
     * Stores the loader in topicLoader on the worker thread. startTopicLoad and onResume reuse
     * that field later, also on worker threads. This fetch passes no callback, unlike
     * startTopicLoad.
     */
    private void initTopicLoader() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                topicLoader = UserDataManager.getTbhManager();
                if (topicLoader != null) {
                    topicLoader.fetchTopics(null, rootView);
                }
            }
        });
    }

    /**
     * Hides the spinner and swaps the list in place of the empty or error layout; showEmpty does
     * the reverse.
     */
    public void showContent() {
        hideLoading();
        contentLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    public void showEmpty() {
        hideLoading();
        contentLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    public void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * The retry button shows the progress dialog and runs a fetch with a callback. The empty text
     * and the retry views open the share dialog with finish false, which sets mode 2.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == retryButton) {
            showProgressDialog();
            startTopicLoad();
        } else if (v == emptyText || v == emptyRetryView || v == errorRetryView) {
            if (!isActivityAlive()) {
                return;
            }
            showJoinDialog(false);
        }
    }

    /**
     * If no loader is available, the progress dialog is dismissed and nothing is fetched.
     * Otherwise the callback opens a topic on onTopicIndex, opens the result page on onEmpty and
     * closes the dialog on onDone.
     */
    private void startTopicLoad() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (topicLoader == null) {
                    topicLoader = UserDataManager.getTbhManager();
                }
                if (topicLoader == null) {
                    DialogUtils.dismissDialog(loadingDialog);
                    return;
                }
                topicLoader.fetchTopics(new TbhManager.TopicFetchCallback() {
                    @Override
                    public void onTopicIndex(int topicIndex) {
                        openTopicDetail(topicIndex);
                    }

                    @Override
                    public void onEmpty() {
                        openResultPage();
                    }

                    @Override
                    public void onDone() {
                        DialogUtils.dismissDialog(loadingDialog);
                    }
                }, rootView);
            }
        });
    }

    /**
     * The alive check runs twice: once on the calling thread, and again inside the posted task,
     * because the activity can finish before the main thread runs it. Example arguments:
     * "tbh.result.status" 1 and "present_flags_input_mode" 2.
     */
    private void openResultPage() {
        if (!isActivityAlive()) {
            return;
        }
        DialogUtils.dismissDialog(loadingDialog);
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                Bundle args = new Bundle();
                args.putInt("tbh.result.status", 1);
                args.putInt("present_flags_input_mode", 2);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, TbhResultFragment.class,
                        args, 1);
            }
        });
    }

    /**
     * Passes the index from the fetch callback, for example 4, under "key.current.topic_index" to
     * TbhAnswerFragment. It uses the same double alive check as openResultPage.
     */
    private void openTopicDetail(final int topicIndex) {
        if (!isActivityAlive()) {
            return;
        }
        DialogUtils.dismissDialog(loadingDialog);
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                Bundle args = new Bundle();
                args.putInt("key.current.topic_index", topicIndex);
                args.putInt("present_flags_input_mode", 2);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, TbhAnswerFragment.class,
                        args, 1);
            }
        });
    }

    /**
     * After the first call loadingView is null, so later calls only hide the container. Any
     * throwable while stopping or removing the spinner is swallowed.
     */
    public void hideLoading() {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            try {
                loadingView.setVisibility(View.GONE);
                loadingView.stop();
                rootView.removeView(loadingView);
            } catch (Throwable t) {
            } finally {
                // Note: No matter the loading view is removed from rootView, always set it to null.
                loadingView = null;
            }
        }
    }

    /**
     * Makes the container and spinner visible and starts the spinner animation; any throwable
     * raised here is swallowed.
     */
    public void showLoading() {
        try {
            if (loadingContainer != null) {
                loadingContainer.setVisibility(View.VISIBLE);
            }
            loadingView.setVisibility(View.VISIBLE);
            if (loadingView != null) {
                loadingView.start();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The adapter and dialogs are released and their fields nulled. The later null checks in the
     * refresh, scroll and onResume paths then see the page as torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        hideLoading();
        if (listAdapter != null) {
            listAdapter.release();
            listAdapter = null;
        }
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;

        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = null;
    }

    public void startRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Creates the dialog once and reuses it afterwards. It is shown only if it is not already
     * showing, so repeated retry taps do not stack dialogs.
     */
    public void showProgressDialog() {
        Activity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.createProgressDialog(activity, getString(R.string.b6q));
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Reads the login entry on a worker thread and returns silently when there is no account
     * manager or login entry. finish true gives mode 3 and false gives mode 2. The dialog is built
     * once on the main thread, so later calls show it with the callback from the first build.
     */
    public void showJoinDialog(final boolean finish) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserProfileManager accountMgr = UserDataManager.getAccountManager();
                if (accountMgr == null) {
                    return;
                }
                final LoginEntry loginEntry = accountMgr.getLoginEntry();
                if (loginEntry == null) {
                    return;
                }
                final ShareCallback callback = new ShareCallback();
                callback.type = 0;
                callback.title = getString(R.string.aoi);
                callback.content = getString(R.string.aob);
                callback.hid = loginEntry.hid;
                if (finish) {
                    callback.mode = 3;
                } else {
                    callback.mode = 2;
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = TopicHomeFragment.this.activity;
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (confirmDialog == null) {
                            confirmDialog = DialogHelper.buildShareDialog(activity, rootView, callback);
                        }
                        if (!confirmDialog.isShowing()) {
                            confirmDialog.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * On a worker thread the list reloads only if the loader was already enabled, and then the
     * loader is enabled. Example: with getEnabled false the first resume only enables it, and the
     * next resume reloads through the posted loadTopics(false).
     */
    @Override
    public void onResume() {
        super.onResume();

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (topicLoader == null) {
                    topicLoader = UserDataManager.getTbhManager();
                }
                if (topicLoader == null) {
                    return;
                }
                if (topicLoader.getEnabled()) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (listAdapter != null) {
                                listAdapter.loadTopics(false);
                            }
                        }
                    });
                }
                topicLoader.setEnabled(true);
            }
        });
        if (titleBar != null) {
            titleBar.setPositiveEnable(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        updateUserInfo();
    }

    /**
     * Clears the unread count for the current user key on a worker thread; if there is no chat
     * manager it does nothing.
     */
    private void updateUserInfo() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                String hid = AccountUtils.getCurrentUserKey();
                MessageStore messageStore = UserDataManager.getChatManager();
                if (messageStore != null) {
                    messageStore.clearUnreadCount(hid);
                }
            }
        });
    }

    /**
     * The settings button stays disabled while the page is paused, until onResume enables it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (titleBar != null) {
            titleBar.setPositiveEnable(false);
        }
    }

    /**
     * Does nothing before onCreateView has set listView.
     */
    public void scrollToTop() {
        if (listView != null) {
            listView.scrollToPosition(0);
        }
    }

    @Override
    public String getPageName() {
        return "yc_tbh_main";
    }

}
