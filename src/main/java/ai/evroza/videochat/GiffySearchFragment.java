/*
 * Shows the GIF picker page. A hot-word grid and horizontal history and trending strips sit in a
 * scroll view, and a staggered results grid replaces them in search mode. onCreate starts a worker
 * HandlerThread whose handler is passed to the adapters and runs their first loads from
 * onCreateView; onDestroy quits it. search shows a blocking dialog and fetches the first page in
 * the background. On the main thread it then fills the search adapter or shows the no-result text.
 * currentQuery and searchCancelled let late replies be dropped. A broadcast reloads the history
 * strip when a GIF message changes.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.giffy.api.GifInfo;

import java.util.ArrayList;
import java.util.List;

public class GiffySearchFragment extends BaseContainerFragment implements HotwordListener {

    /**
     * Static. Set to 56dp in pixels in onCreate, and subtracted from the height difference in
     * isKeyboardVisible.
     */
    private static int toolbarHeight = -1;
    String peerAccount;

    private ProgressDialog progressDialog;
    ScrollView scrollView;
    HandlerThread workerThread;
    Handler workerHandler;
    SearchView searchView;
    EditText searchEditText;
    TextView statusText;

    LinearLayout rootView = null;
    FrameLayout topContainer = null;
    LinearLayout bottomContainer = null;
    RecyclerView gifRecycler = null;
    RecyclerView historyRecycler = null;
    RecyclerView trendingRecycler = null;
    View divider = null;
    RecyclerView searchRecycler = null;
    TextView tagText = null;
    FrameLayout resultContainer = null;
    ImageView logoImage = null;
    TextView noResultText = null;
    private View keyboardSpacer = null;

    /**
     * True while the search text is non-empty or results are shown. It decides whether the
     * navigation press leaves search or closes the page.
     */
    boolean searchMode = false;
    /**
     * Set by cancelSearch, so a reply that arrives after cancelling is ignored.
     */
    boolean searchCancelled = false;

    GridLayoutManager gifLayoutManager = null;
    HotwordsAdapter gifAdapter = null;

    LinearLayoutManager historyLayoutManager = null;
    GiffyAdapter historyAdapter = null;

    LinearLayoutManager trendingLayoutManager = null;
    GiffyAdapter trendingAdapter = null;

    StaggeredGridLayoutManager staggeredLayoutManager = null;
    GiffySearchAdapter searchAdapter = null;
    /**
     * The query in flight or on screen, or empty for none. Comparing against it ignores repeated
     * submits and filters out stale replies.
     */
    String currentQuery = "";

    /**
     * The edit text's real input type, saved before it is set to TYPE_NULL and restored on the
     * first touch.
     */
    private int originalInputType = InputType.TYPE_TEXT_VARIATION_NORMAL;

    /**
     * Comes from the "key.from" argument and stays -1 when absent. Values 1 and 2 change the GIF
     * settings in onCreate, and 3 changes the present type.
     */
    private int fromSource = -1;

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout barLayout, YCTitleBar toolbar) {

        titleBar = toolbar;
        titleBar.setNavigationIcon(R.drawable.ah1);
        // The navigation button goes through hideLoading, which first leaves search mode and
        // closes the page only on a later press.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });

        // Clears any items already in the menu, so inflating does not stack a second set.
        Menu menu = toolbar.getMenu();
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }
        toolbar.inflateMenu(R.menu.c);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.ah7);
        searchView = (SearchView)MenuUtil.getActionView(searchItem);
        // The search view is expanded at once, then its focus is cleared below so the keyboard
        // does not pop up on open.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing only sets the flag, and results appear only after a successful submit.
                // Clearing the text leaves search mode without clearing focus.
                if (newText != null && newText.length() > 0) {
                    searchMode = true;
                } else {
                    searchMode = false;
                    updateSearchViews(false, false);
                }

                return true;
            }
        });
        clearSearchFocus();

        titleBar.getMenu().findItem(R.id.b0u).getActionView().setVisibility(View.INVISIBLE);

        searchEditText = (EditText)searchView.findViewById(R.id.search_src_text);

        originalInputType = searchEditText.getInputType();
        // With TYPE_NULL the field opens no keyboard until touched. The touch listener restores
        // the saved type, removes itself so this runs once, focuses the field and puts the caret
        // at the start.
        searchEditText.setInputType(InputType.TYPE_NULL);
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (searchEditText.getInputType() == InputType.TYPE_NULL) {
                    searchEditText.setInputType(originalInputType);
                    searchEditText.setOnTouchListener(null);
                    if (TextUtils.isEmpty(searchEditText.getText())) {
                        searchEditText.setText("");
                    }

                    searchEditText.requestFocus();
                    searchEditText.setSelection(0);
                }

                // Passes the touch on to the edit text's own handling and returns its result.
                return searchEditText.onTouchEvent(event);
            }
        });
    }

    private void clearSearchFocus() {

        if (searchView != null) {
            try {
                // Any exception from hiding the keyboard is swallowed, so focus is still cleared
                // below.
                KeyboardUtils.hideKeyboard(searchView.findFocus());
            } catch (Exception e) {

            }
            searchView.setFocusable(false);
            searchView.clearFocus();
        }
    }

    @Override
    protected int getPresentType() {

        // Present type 3 is used only when the page was opened with source 3; otherwise it is 1.
        return (fromSource == 3 ? 3 : 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The worker thread must exist before onCreateView, because every setup method there posts
        // to workerHandler.
        workerThread = new HandlerThread("giffy");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        final Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("key.giffy.peer_account")) {
            peerAccount = bundle.getString("key.giffy.peer_account");
        }
        if (bundle != null && bundle.containsKey("key.from")) {
            fromSource = bundle.getInt("key.from");
        }

        toolbarHeight = ScreenUtils.dpToPx(56);

        // Registered here and unregistered in onDestroy, so it lives as long as the fragment.
        BroadcastHelper.register(messageChangedReceiver, "action.send_giffy_message_changed");
        super.onCreate(savedInstanceState);

        // The settings writes run off the main thread. Source 1 turns GIFs on only if they are off
        // and marks the conversation flag; source 2 always turns them on and clears that flag.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                if (fromSource == 1) {
                    if (!UserDataManager.getUserSettings().isGiffyEnabled()) {
                        UserDataManager.getUserSettings().setGiffyEnabled(true);
                        UserDataManager.getUserSettings().setGiffyFromConversation(true);
                    }
                } else if (fromSource == 2) {
                    UserDataManager.getUserSettings().setGiffyEnabled(true);
                    UserDataManager.getUserSettings().setGiffyFromConversation(false);
                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapters' dialogs and the progress dialog are dismissed together with the views they
        // belong to.
        if (historyAdapter != null) {
            historyAdapter.dismissDialogs();
        }
        if (trendingAdapter != null) {
            trendingAdapter.dismissDialogs();
        }
        if (searchAdapter != null) {
            searchAdapter.dismissDialogs();
        }

        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastHelper.unregister(messageChangedReceiver);
        // Quitting the looper ends the worker thread. The handler is cleared with it.
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
            workerHandler = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = container.getContext();

        rootView = (LinearLayout)inflater.inflate(R.layout.ea, container, false);
        topContainer = (FrameLayout)rootView.findViewById(R.id.zw);
        bottomContainer = (LinearLayout)rootView.findViewById(R.id.a01);
        gifRecycler = (RecyclerView)rootView.findViewById(R.id.zy);
        historyRecycler = (RecyclerView)rootView.findViewById(R.id.a03);
        trendingRecycler = (RecyclerView)rootView.findViewById(R.id.zz);
        divider = rootView.findViewById(R.id.a06);
        searchRecycler = (RecyclerView)rootView.findViewById(R.id.a07);
        scrollView = (ScrollView)rootView.findViewById(R.id.a05);
        resultContainer = (FrameLayout)rootView.findViewById(R.id.ahh);
        noResultText = (TextView)rootView.findViewById(R.id.ahc);
        keyboardSpacer = rootView.findViewById(R.id.a00);
        statusText = (TextView)rootView.findViewById(R.id.a02);
        // When the history strip stops scrolling, focus moves to the scroll view and off the
        // search field.
        historyRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollView.requestFocus();
                    searchEditText.clearFocus();
                }

            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
            }
        });

        trendingRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
            }
        });

        tagText = (TextView)rootView.findViewById(R.id.a04);
        logoImage = (ImageView)rootView.findViewById(R.id.zx);
        // Each setup method attaches a layout manager and adapter, then posts that adapter's first
        // load to the worker handler.
        setupGifGrid(context);
        setupHistoryList(context);
        setupTrendingList(context);
        setupSearchList(context);

        // Re-checked on every layout pass, so the spacer follows the keyboard as it opens and
        // closes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isKeyboardVisible()) {
                    keyboardSpacer.setVisibility(View.VISIBLE);
                } else {
                    keyboardSpacer.setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void hideLoading() {
        // In search mode, leaving search replaces closing the page.
        if (searchMode) {
            searchMode = false;
            setSearchMode(false);
        } else {
            super.hideLoading();
        }
    }

    private void setSearchMode(boolean searchMode) {

        updateSearchViews(searchMode, true);
    }

    /**
     * Swaps the scroll view and logo against the results container. Leaving search also empties
     * currentQuery and resets the adapter, so the same query can be searched again.
     */
    private void updateSearchViews(boolean searchMode, boolean clearFocus) {

        scrollView.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        resultContainer.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        logoImage.setVisibility(searchMode ? View.GONE : View.VISIBLE);

        if (searchMode) {
            this.searchMode = true;
        } else {
            currentQuery = "";
            if (searchAdapter != null) {
                searchAdapter.reset();
            }
        }

        if (clearFocus) {
            searchEditText.clearFocus();
            searchView.clearFocus();
        }
    }

    private void setupGifGrid(Context context) {
        // A three-column grid that catches and logs IndexOutOfBoundsException thrown while laying
        // out children. The other three layout managers below do the same.
        gifLayoutManager = new GridLayoutManager(context, 3) {
            @Override
            public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        gifRecycler.setLayoutManager(gifLayoutManager);
        gifAdapter = new HotwordsAdapter(activity, this);
        gifRecycler.setAdapter(gifAdapter);

        // Hot words load on the worker looper, and the null check covers a cleared adapter.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gifAdapter != null) {
                    gifAdapter.loadHotwords();
                }
            }
        });
    }

    private void setupHistoryList(Context context) {
        historyLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        historyRecycler.setLayoutManager(historyLayoutManager);
        // The history strip uses the collect adapter, which is also given the tag label.
        historyAdapter = new GiffyCollectAdapter(getActivity(), workerHandler, this, historyRecycler, tagText);

        GiffyDividerDecoration itemDecoration = new GiffyDividerDecoration(context, ScreenUtils.dpToPx(1),
                context.getResources().getDrawable(R.drawable.ed));
        historyRecycler.addItemDecoration(itemDecoration);

        historyRecycler.setAdapter(historyAdapter);

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (historyAdapter != null) {
                    historyAdapter.loadData();
                }
            }
        });
    }

    private void setupTrendingList(Context context) {
        trendingLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        trendingRecycler.setLayoutManager(trendingLayoutManager);
        trendingAdapter = new GiffyRecentAdapter(getActivity(), workerHandler, this, trendingRecycler);

        GiffyDividerDecoration itemDecoration = new GiffyDividerDecoration(context, ScreenUtils.dpToPx(1),
                context.getResources().getDrawable(R.drawable.ed));
        trendingRecycler.addItemDecoration(itemDecoration);

        trendingRecycler.setAdapter(trendingAdapter);

        // GiffyRecentAdapter.loadData refuses the UI thread, so it is posted to the worker looper.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (trendingAdapter != null) {
                    trendingAdapter.loadData();
                }
            }
        });
    }

    private void setupSearchList(Context context) {
        staggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        // Lets items move between the two columns to fill gaps left by uneven cell heights.
        staggeredLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        searchRecycler.setLayoutManager(staggeredLayoutManager);
        searchAdapter = new GiffySearchAdapter(getActivity(), workerHandler, this, searchRecycler);

        // Paging runs from here: each scroll-state change is passed to loadMoreIfIdle, which
        // fetches only when idle.
        searchRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (searchAdapter != null) {
                    searchAdapter.loadMoreIfIdle(rv, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (searchAdapter != null) {
                    searchAdapter.onScrolled(rv, dx, dy);
                }
            }
        });
        searchRecycler.setAdapter(searchAdapter);

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (searchAdapter != null) {
                    searchAdapter.loadData();
                }
            }
        });
    }

    @Override
    public void search(final String query) {
        // Must run on the UI thread. When offline it shows a snackbar. An empty query, a repeat of
        // currentQuery, or a finishing activity ends the call silently.
        ThreadUtils.ensureUiThread();
        if (!NetworkMonitor.isConnected()) {
            ToastUtil.showSnackbar(rootView, R.string.b6t, -1);
            return;
        }

        if (TextUtils.isEmpty(query)) {
            return;
        }

        if (query.equals(currentQuery)) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
           return ;
        }

        KeyboardUtils.hideKeyboard(searchView);

        // State is set before the async work starts, so replies can be matched against this query.
        searchCancelled = false;
        currentQuery = query;
        searchView.setQuery(query, false);
        searchAdapter.setQuery(query);

        // The dialog is built once and reused. It cannot be cancelled by touch, but the back key
        // cancels the search through cancelSearch.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.b6l));
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, android.view.KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancelSearch();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    cancelSearch();
                }
            });
        }

        progressDialog.show();

        // Fetches the first page of 30 from offset 0 on a background executor.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                GiphyInfo info;
                try {
                    info = GiphyApi.search(query, 30, 0);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to search gif", e);
                    // On failure, the dialog is dismissed only if this query is still current.
                    // currentQuery is then cleared so the same text can be resubmitted.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (query.equals(currentQuery)) {
                                DialogUtils.dismissDialog(progressDialog);
                                currentQuery = "";
                            }
                        }
                    });
                    return ;
                }

                if (info != null && info.gifs != null && info.gifs.size() != 0) {

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {

                            // The dialog is dismissed before the activity check, so it never stays
                            // open.
                            DialogUtils.dismissDialog(progressDialog);

                            Activity activity = getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            // Results apply only if not cancelled and still current. For example,
                            // submitting "cat" and then "dog" makes the late "cat" reply see
                            // currentQuery "dog" and be dropped.
                            if (!searchCancelled && query.equals(currentQuery)) {
                                setSearchMode(true);
                                searchAdapter.setQuery(query);
                                List<GifInfo> gifInfoList = new ArrayList<>();
                                gifInfoList.addAll(info.gifs);
                                if (searchAdapter != null) {
                                    searchAdapter.showResults(gifInfoList);
                                    if (gifInfoList.size() > 0) {
                                        noResultText.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Set from the background thread, before the main-thread post below runs.
                    if (searchAdapter != null) {
                        searchAdapter.setEndReached(true);
                    }

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(progressDialog);

                            if (searchCancelled || !query.equals(currentQuery)) {
                                return;
                            }

                            setSearchMode(true);
                            // reset empties the list and clears the adapter's query, which is why
                            // the query is set again right after.
                            searchAdapter.reset();
                            searchAdapter.setQuery(query);
                            noResultText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks the search cancelled and clears currentQuery, so the same text can be resubmitted. The
     * background request keeps running, and the checks above drop its reply.
     */
    void cancelSearch() {
        ThreadUtils.ensureUiThread();
        searchCancelled = true;
        currentQuery = "";
        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    public void presentDefault() {
        super.presentDefault();

    }

    public boolean isKeyboardVisible() {
        ThreadUtils.isUiThread();
        if (rootView == null) {
            return false;
        }

        final View rootView = this.rootView;
        // Estimates the keyboard from the height difference. For example, a 1920px root, a 168px
        // toolbar (56dp at density 3) and a 900px layout give 852px, about 284dp. That is over
        // 100dp, so the keyboard counts as visible.
        int heightDiff = rootView.getRootView().getHeight() - toolbarHeight - rootView.getHeight();

        int contentViewTop = ScreenUtils.pxToDp(heightDiff);
        boolean visible = contentViewTop > 100;

        return visible;
    }

    /**
     * Registered in onCreate. On the matching action it reloads the history strip on a background
     * executor.
     */
    BroadcastHelper.IntentListener messageChangedReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("action.send_giffy_message_changed".equals(action)) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (historyAdapter != null) {
                            historyAdapter.loadData();
                        }
                    }
                });
            }
        }
    };

    @Override
    public String getPageName() {
        return "giffySearch";
    }
}
