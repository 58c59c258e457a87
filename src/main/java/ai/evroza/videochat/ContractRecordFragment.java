/*
 * Lists wallet contract records in a RecyclerView with pull-to-refresh, an empty state and a retry
 * button, and hands loading and paging to WalletContractAdapter. onCreateView sets up the toolbar
 * and views, then loadAdapter fetches the wallet manager on a ThreadHelper worker and, back on the
 * main thread, builds the adapter and starts the first reload. The owedList flag from the
 * arguments is passed to the adapter and decides which show event is logged. The refresh spinner
 * is backed by a 30-second timeout message on handler, and a RESULT_OK answer to request code 1
 * updates one item in place.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ContractRecordFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private WalletContractAdapter adapter;
    /**
     * Created in onCreate, shared with the adapter, and cancelled in onDestroy.
     */
    public TaskRunner taskRunner;
    /**
     * Null until the worker in loadAdapter fetches it; loadAdapter treats a non-null value as a
     * sign that setup has already run.
     */
    private DonateConfig userAccount;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener = null;
    private LinearLayoutManager layoutManager = null;
    private ViewGroup rootView = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    private Button submitButton;
    private TextView emptyText;
    /**
     * Read from the pay.fee.list.key argument, false when absent.
     */
    public boolean owedList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskRunner = new TaskRunner(this);

        Bundle data = getArguments();
        if (null != data) {
            owedList = data.getBoolean("pay.fee.list.key", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // set status bar
        setStatusBarColor(R.color.a3);

        // toolbar comes from BaseFragment and is set up after super.onCreateView has run.
        toolbar.setTitle(getString(R.string.ym));
        toolbar.setTitleTextColor(getColor(R.color.gx));
        toolbar.setNavigationIcon(R.drawable.ao3);
        toolbar.setBackgroundColor(0xFFFFFFFF);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });

        rootView = (ViewGroup) inflater.inflate(R.layout.et, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.aff);
        emptyView = rootView.findViewById(R.id.aul);
        submitButton = (Button) rootView.findViewById(R.id.ay8);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.aks);

        // empty state text
        emptyText = (TextView) rootView.findViewById(R.id.b48);

        // Any Throwable thrown during child layout is caught and logged instead of crashing the
        // app; that layout pass just ends early.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable ioob) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", ioob);
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Starts with the list visible and the empty view hidden; later results switch between the
        // two.
        setEmptyState(false);
        setupRefreshLayout();
        setupScrollListener();
        // Called last because it touches recyclerView, and the reload it starts reaches
        // swipeRefreshLayout through showRefreshing.
        loadAdapter();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (owedList) {
            ContractTransferTracker.logEvent("pg_owe_list_show", "pg_owe_list_show");
        } else {
            ContractTransferTracker.logEvent("pg_list_show", "pg_list_show");
        }
    }

    public boolean isOwedList() {
        return owedList;
    }

    private void loadAdapter() {
        // When the account was already fetched, the existing adapter is attached again without
        // reloading. If the fetch returned null, userAccount stays null, so the next call fetches
        // again.
        if (userAccount != null) {
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                userAccount = ServiceLocator.getWalletManager();

                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {

                        // Skips adapter creation if the activity is no longer alive by the time
                        // the worker result arrives.
                        if (!isActivityAlive()) {
                            return;
                        }
                        adapter = new WalletContractAdapter(activity, ContractRecordFragment.this, userAccount, taskRunner, owedList);
                        recyclerView.setAdapter(adapter);
                        // The first data load happens here, with the refresh spinner shown.
                        reloadData();
                    }
                });

            }
        });
    }

    private void setupScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Scroll state changes go to the adapter, which decides whether to load more;
                // before loadAdapter finishes, the adapter is null and the changes are ignored.
                if (adapter != null) {
                    adapter.checkLoadMore(swipeRefreshLayout, layoutManager, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
    }

    private void setupRefreshLayout() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.jc, R.color.jc, R.color.jc, R.color.jc);
            swipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * Each call queues a timeout 30 s ahead. If hideRefreshing has not removed it by then, the
     * handler calls onRefreshTimeout: a refresh started at 0 s with no reply stops spinning at 30
     * s.
     */
    public void showRefreshing() {
        ThreadUtils.ensureUiThread();
        if (swipeRefreshLayout != null) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(MSG_TIMEOUT_STOP_FRESH, 30 * 1000);
            }
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }
    }

    /**
     * Removes every pending timeout message, not only the most recent one.
     */
    public void hideRefreshing() {
        ThreadUtils.ensureUiThread();
        if (swipeRefreshLayout != null) {
            if (handler != null) {
                handler.removeMessages(MSG_TIMEOUT_STOP_FRESH);
            }
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Views are swapped only on a real change of visibility, so the empty text and retry button
     * are chosen when the empty state first appears. Offline shows the retry button with
     * R.string.avi; online hides it and shows R.string.aor.
     */
    public void setEmptyState(boolean isEmpty) {
        if (emptyView != null) {
            if (isEmpty) {
                // A pending refresh timeout is dropped once the list is known to be empty.
                if (handler != null) {
                    handler.removeMessages(MSG_TIMEOUT_STOP_FRESH);
                }
                if (emptyView.getVisibility() != View.VISIBLE) {
                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.GONE);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                    if (!NetworkChecker.isConnected()) {
                        submitButton.setVisibility(View.VISIBLE);
                        // The retry button is wired here; onClick sends its taps to reloadData.
                        submitButton.setOnClickListener(this);
                        emptyText.setText(R.string.avi);
                    } else {
                        submitButton.setVisibility(View.GONE);
                        emptyText.setText(R.string.aor);
                    }
                }
            } else {
                if (View.GONE != emptyView.getVisibility()) {
                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    private static final int MSG_TIMEOUT_STOP_FRESH = 3;
    private static final int MSG_DEFER_SHOW_LAST_ITEMS = 4;
    /**
     * Runs on the main looper and ignores messages once the activity is null or finishing; only
     * the refresh timeout is acted on.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = ContractRecordFragment.this.activity;
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MSG_TIMEOUT_STOP_FRESH:
                    onRefreshTimeout();
                    break;


                default:
                    break;
            }
        }
    };

    public void onRefreshTimeout() {
        hideRefreshing();
    }

    @Override
    public void onRefresh() {
        reloadData();
    }

    /**
     * Without an adapter this does nothing. After a swipe gesture the layout is already
     * refreshing, so showRefreshing only queues the timeout.
     */
    private void reloadData() {
        if (adapter != null) {
            showRefreshing();
            adapter.refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }

        if (adapter != null) {
            adapter.release();
        }

        // Setting handler to null makes showRefreshing, hideRefreshing and setEmptyState skip
        // their timeout work from now on.
        if (handler != null) {
            handler.removeMessages(MSG_TIMEOUT_STOP_FRESH);
            handler.removeMessages(MSG_DEFER_SHOW_LAST_ITEMS);
            handler = null;
        }

        if (taskRunner != null) {
            taskRunner.cancelAll();
        }
    }

    @Override
    public String getPageName() {
        return "YCContractRecordFragment";
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v == submitButton) {
            if (adapter != null) {
                reloadData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 返回结果不是 ok，就返回
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // is RESULT_OK
        if (requestCode == 1) {
            if (data == null) {
                return;
            }

            // A result counts only if token and state are both non-empty; fstate is passed on even
            // when missing.
            String token = data.getStringExtra("token");
            String state = data.getStringExtra("state");
            String fstate = data.getStringExtra("fstate");

            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(state)) {
                return;
            }

            if (adapter != null) {
                adapter.updateItem(token, state, fstate);
            }
        }
    }
}
