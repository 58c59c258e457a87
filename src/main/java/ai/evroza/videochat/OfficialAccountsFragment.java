/*
 * Shows the entries of an OfficialAccountsAdapter in a list with a count header, a fast scroller
 * for longer lists, and separate loading and empty views. onCreateView inflates the layout, binds
 * the views, creates the adapter and registers a broadcast listener whose subscription-change
 * action makes the adapter reload. Every adapter change or invalidation posts a refresh to the
 * main thread, which sets the scroller, list, empty and loading views from the adapter's count and
 * search mode. onDestroyView undoes this in reverse: it drops the broadcast listener, unregisters
 * the observer, cancels the adapter's tasks and clears the view and adapter references that posted
 * work checks.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalveno.cmp.YCFastScroller;
import com.dalveno.cmp.YCListView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * Shows OfficialAccountsAdapter entries with a count header and a fast scroller. A loading view or an
 * empty view replaces the list as the state requires.
 */
public class OfficialAccountsFragment extends BaseContainerFragment{
    private View listContainer;
    private YCListView listView;
    private TextView countText;
    private YCFastScroller fastScroller;
    private OfficialAccountsAdapter adapter = null;
    private DataSetObserver dataObserver;
    private View emptyView;
    private View loadingView;

    /**
     * Reacts only to the subscription-change action; it asks the adapter to reload, and the new
     * data reaches the screen through dataObserver rather than here.
     */
    private BroadcastHelper.IntentListener subscriptionReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(final Intent data) {
            if (data == null)
                return;
            String action = data.getAction();
            if ("dalveno.subscription_data_changed".equals(action)) {
                // The adapter is cleared in onDestroyView, so a broadcast delivered after teardown
                // does nothing.
                if (adapter != null) {
                    adapter.loadData();
                }
            }
        }
    };

    @Override
    protected int getPresentType() {
        return 1;
    }

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appbarWrap, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.kp);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation leaves through presentDefault, which also plays the page-finish
                // animation.
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lm, container, false);
        bindViews(root, inflater);
        // Registered here and unregistered in onDestroyView, so the listener lives exactly as long
        // as the view.
        BroadcastHelper.register(subscriptionReceiver, "dalveno.subscription_data_changed");
        return root;
    }

    private void bindViews(View root, LayoutInflater inflater) {
        listContainer = root.findViewById(R.id.rj);
        listView = (YCListView) root.findViewById(R.id.r9);

        // The header is inflated with listView only for layout parameters, not attached, then
        // added as a list header so it scrolls with the rows; this happens before setupList
        // attaches the adapter.
        View headerView = inflater.inflate(R.layout.qm, listView, false);
        countText = (TextView) headerView.findViewById(R.id.ak8);
        listView.addHeaderView(headerView);

        fastScroller = (YCFastScroller) root.findViewById(R.id.ayb);
        emptyView = root.findViewById(R.id.wi);
        loadingView = root.findViewById(R.id.ahc);

        // Must be created before setupList, which returns early when the adapter is null.
        adapter = new OfficialAccountsAdapter(activity);
        setupList();

        // Both notifications run the same refresh, which posts to the main thread so the views are
        // touched there whichever thread notified the adapter.
        dataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void onInvalidated() {
                refresh();
            }

            private void refresh() {
                ThreadDispatcher.postToMain(new Runnable() {
                    public void run() {
                        // The posted work can run after onDestroyView or after the activity starts
                        // finishing, so it stops when the host is going or the adapter has been
                        // cleared.
                        if (isHostFinishing() || adapter == null) {
                            return;
                        }
                        // More than 15 entries shows the scroller: 16 entries makes it visible, 15
                        // hides it; visibility is read first so it is only set when it actually
                        // changes.
                        if (adapter.getCount() > 15) {
                            if (fastScroller.getVisibility() != View.VISIBLE)
                                fastScroller.setVisibility(View.VISIBLE);
                        } else if (fastScroller.getVisibility() != View.GONE) {
                            fastScroller.setVisibility(View.GONE);
                        }
                        // This sets emptyView and listContainer from the count alone; the branches
                        // below then decide the final state of the loading, empty and list views.
                        updateVisibility();
                        if (null != adapter) {
                            int count = adapter.getCount();
                            // Search mode with no results counts as still loading: true with 0
                            // shows only loadingView; false with 0 hides the list and shows
                            // emptyView; any count above 0, say 3, shows the list and puts 3 into
                            // the header text.
                            boolean loadData = adapter.isSearchMode();
                            if (loadData && count == 0) {
                                loadingView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                            } else {
                                loadingView.setVisibility(View.GONE);
                                if (!loadData && count <= 0) {
                                    listView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    listView.setVisibility(View.VISIBLE);
                                    // The count comes from the adapter, so the header row added to
                                    // the list is not included.
                                    String countTextTip = AppContext.getContext().getResources().getString(R.string.t8, count);
                                    countText.setText(countTextTip);
                                    emptyView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
        };
        adapter.registerDataSetObserver(dataObserver);
    }

    /**
     * Shows the whole list container when the adapter has entries and the empty view otherwise;
     * once onDestroyView has cleared emptyView or the adapter it does nothing.
     */
    private void updateVisibility() {
        if (null != emptyView && null != adapter) {
            if (adapter.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
            }
        } else {
            return;
        }
    }

    /**
     * Attaches the adapter and uses it as the item-click and scroll listener only when it
     * implements those interfaces; skipped if the host is finishing or no adapter exists.
     */
    private void setupList() {
        if (isHostFinishing()) {
            return;
        }
        if (null == adapter) {
            return;
        }
        listView.setAdapter(adapter);
        if (adapter instanceof AdapterView.OnItemClickListener) {
            listView.setOnItemClickListener(adapter);
        }
        if (adapter instanceof AbsListView.OnScrollListener) {
            listView.setOnScrollListener(adapter);
        }

        fastScroller.setListView(listView);
        // Turns off the drawing cache the list keeps while scrolling.
        listView.setScrollingCacheEnabled(false);
    }

    @Override
    public void onDestroyView() {
        // The broadcast listener goes first so no reload starts during teardown; the observer is
        // removed and adapter tasks cancelled before the references are cleared, so any refresh
        // already posted finds a null adapter and returns.
        BroadcastHelper.unregister(subscriptionReceiver);
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
            adapter.cancelTasks();
        }
        listView.setAdapter(null);
        listView = null;
        adapter = null;
        dataObserver = null;
        listContainer = null;
        emptyView = null;
        super.onDestroyView();
    }

    private boolean isHostFinishing() {
        // A null activity counts as finishing, so callers need no separate null check.
        return activity == null || activity.isFinishing();
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // The host activity can be null once the fragment is detached, so the finish animation
        // runs only when one exists.
        FragmentActivity h = getHostActivity();
        if (h != null) {
            PageAnimation.pageFinish(h);
        }
    }

    @Override
    public String getPageName() {
        return "officialAccounts";
    }
}
