/*
 * Shows a paged list of wallet arbitration entries in a RecyclerView wrapped in a pull-to-refresh
 * layout, switching among loading, list, and error-or-empty panels. onCreate reads the fragment
 * arguments into a mode and a role flag, then builds a TaskRunner from the fragment. onCreateView
 * wires the views and hands both the fragment and that runner to a WalletArbitrateAdapter. More
 * entries load when scrolling stops at the end of a list of at least 30 items, or when the user
 * pulls to refresh. A result for request 16 updates one entry's state in place.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Intent;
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
import com.dalveno.library.entry.WalletArbitrateEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.List;

public class ArbitrateGrabListFragment extends BaseContainerFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    // 0: opened from the square, 1: opened from the history
    private int type = 1;

    /**
     * Read from the "extra.is.role.arbitrate" argument and stays false when there are no
     * arguments; it is only exposed through isRoleArbitrate.
     */
    private boolean roleArbitrate;

    //views
    private ViewGroup rootView;

    private TextView hintView;

    private FrameLayout loadingLayout;

    private LinearLayout emptyLayout;

    private TextView errorText;

    private Button retryButton;

    //main contents related
    private SwipeRefreshLayout refreshLayout;

    //main contents related
    private RecyclerView recyclerView;

    /**
     * Built in onCreateView as a vertical, non-reversed manager whose onLayoutChildren logs any
     * Throwable instead of letting it escape the layout pass.
     */
    private LinearLayoutManager layoutManager = null;

    private RecyclerView.OnScrollListener scrollListener = null;

    /**
     * Refreshed on every scroll-state change and compared with the adapter's item count to detect
     * that the end of the list is visible.
     */
    private int lastVisiblePosition;

    private WalletArbitrateAdapter adapter;

    /**
     * Created in onCreate, before any view exists, so setupAdapter in onCreateView can pass it to
     * the adapter; released in onDestroy.
     */
    private TaskRunner presenter;

    private ProgressDialog2 progressDialog;

    private Bundle args;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        if (args != null) {
            // The fallback here is 0, not the field's initial 1. Arguments without "extra_type"
            // give mode 0, while no arguments at all keep mode 1.
            type = args.getInt("extra_type", 0);
            roleArbitrate = args.getBoolean("extra.is.role.arbitrate");
        }
        presenter = new TaskRunner(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false; the view is returned and the container attaches it.
        rootView = (ViewGroup) inflater.inflate(R.layout.di, container, false);
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.yp);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.a6q);
        errorText = (TextView) rootView.findViewById(R.id.aqk);
        retryButton = (Button) rootView.findViewById(R.id.lj);
        retryButton.setOnClickListener(this);
        hintView = (TextView) rootView.findViewById(R.id.l3);
        hintView.setOnClickListener(this);
        //main content
        recyclerView = (RecyclerView) rootView.findViewById(R.id.aff);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.aks);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    // Any failure inside the normal child layout is caught below, so a bad layout
                    // pass is logged rather than crashing the screen.
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable t) {
                    //meet a IOOBE in RecyclerView
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", t);
                }
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
                // With 30 items, a last visible index of 29 gives 29 + 1 == 30, so loadMore runs
                // once scrolling settles. A list of 29 or fewer items never pages through this
                // path.
                if (adapter != null && newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount() &&
                        adapter.getItemCount() >= 30) {
                    adapter.loadMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Mode 0 reserves 70 dp below the refresh area. The cast requires the parent to supply
        // margin layout params.
        if (type == 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
            layoutParams.bottomMargin = DisplayUtils.dpToPx(70);
            refreshLayout.setLayoutParams(layoutParams);
        }
        setupRefresh();
        setupAdapter();
        return rootView;
    }

    @Override
    protected void onSetupTitleBar(DalvenoContainerActivity yDalvenoContainerActivity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        super.onSetupTitleBar(yDalvenoContainerActivity, appBarLayout, titleBar);
        titleBar.setNavigationIcon(R.drawable.ah2);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        // The state animator is API 21+ only. Its single entry uses the empty state set, which
        // matches every state, so the app bar's elevation is held at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appBarLayout, "elevation", 0));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }
        setTitleBarColor(R.color.a3);
        this.titleBar.setBackgroundResource(R.color.ep);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleBar.setTitleTextColor(getResources().getColor(R.color.lt));
        // Only modes 0 and 1 get a title; any other value leaves the title bar's title as it was.
        if (type == 0) {
            titleBar.setTitle(getString(R.string.v_));
        } else if (type == 1) {
            titleBar.setTitle(getString(R.string.u4));
        }
    }

    /**
     * Each show method makes exactly one of the loading, list, or empty panels visible and hides
     * the rest.
     */
    public void showLoading() {
        hintView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void showList() {
        if (type == 0) {
            // The hint view appears only in mode 0; tapping it asks the adapter to delete its
            // first three entries.
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
        refreshLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    public void showError(String error) {
        hintView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        // The error and empty states share emptyLayout and differ only in the text placed in
        // errorText.
        emptyLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        errorText.setText(error);
    }

    public void showEmpty() {
        hintView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        errorText.setText(getString(R.string.v3));
    }

    public void showProgressDialog() {
        // The dialog is created once and reused. The isShowing check keeps repeated calls from
        // showing it again while it is already up.
        if (progressDialog == null) {
            String message = getString(R.string.vs);
            progressDialog = ProgressDialogs.createProgressDialog(activity, message);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        DialogUtil.dismissDialog(progressDialog);
    }

    private void setupAdapter() {
        adapter = new WalletArbitrateAdapter(activity, this, presenter);
        recyclerView.setAdapter(adapter);
    }

    private void setupRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(R.color.ln,
                    R.color.ln,
                    R.color.ln,
                    R.color.ln);
            refreshLayout.setOnRefreshListener(this);
        }
    }

    public void stopRefreshing() {
        // Touches the refresh layout, so it is guarded to run on the UI thread.
        ThreadUtils.ensureUiThread();
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public String getTrackName() {
        return "YCArbitrateGrabListFragment";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown releases the adapter and the runner, then dismisses the dialog and drops the
        // reference, so a later showProgressDialog would build a new one.
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }

        if (adapter != null) {
            adapter.release();
        }

        if (presenter != null) {
            presenter.release();
        }

        DialogUtil.dismissDialog(progressDialog);
        progressDialog = null;
    }

    @Override
    public void onClick(View v) {
        // Clicks arrive from the hint view and the retry button only; a null or unknown view does
        // nothing.
        if (v == null) {
            return;
        }
        if (v == hintView) {
            if (adapter != null) {
                adapter.deleteFirstThree();
            }
        } else if (v == retryButton) {
            if (adapter != null) {
                adapter.reload();
            }
        }
    }

    @Override
    public void onRefresh() {
        // If a load is already running, pulling only stops the spinner instead of starting a
        // second load; otherwise the pull triggers loadMore.
        if (adapter != null && !adapter.isLoading()) {
            adapter.loadMore();
        } else {
            stopRefreshing();
        }
    }

    public int getType() {
        return type;
    }

    public boolean isRoleArbitrate(){
        return roleArbitrate;
    }

    public void scrollToLast() {
        // Passes the item count, which is one past the last index; the RecyclerView scrolls as far
        // as the data allows.
        recyclerView.scrollToPosition(adapter.getItemCount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 16 with RESULT_OK, the returned position and state are applied only when
        // entries exist, the position is below their size and the state is non-empty. For example,
        // position 2 with five entries updates entry 2 and rebinds only that row.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                int position = data.getIntExtra("extra_from_history_position", -1);
                String latestState = data.getStringExtra("extra_result_arbitrate_state");
                List<WalletArbitrateEntry> entries = adapter.getEntries();
                if (entries != null && entries.size() > position && !TextUtils.isEmpty(latestState)) {
                    entries.get(position).state = latestState;
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }
}
