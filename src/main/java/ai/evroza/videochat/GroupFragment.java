/*
 * Shows a searchable list of groups with a fast scroller, an empty hint, a blank no-results state
 * and a header entry that opens group creation. onCreateView sets up the toolbar search and the
 * views, builds the GroupSearchAdapter on a background thread, and installs it on the main thread
 * together with an observer. That observer switches which views are visible based on the item
 * count and search mode. The search listener, the quit-group broadcast, onEnter and
 * onActivityResult all act on the same adapter through search or refresh. onDestroyView cancels
 * pending adapter work, unregisters the observer and the broadcast listener, and nulls the list;
 * the pending install step checks this to detect a destroyed view.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCFastScroller;

public class GroupFragment extends BaseContainerFragment implements View.OnClickListener {
    private View rootView = null;
    private View blankView;
    private View emptyHintView;
    private Button actionButton;
    private RecyclerView groupList;
    private YCFastScroller fastScroller;
    private GroupSearchAdapter groupAdapter;
    /**
     * At most one observer per adapter; createDataObserver returns this one if it is already set.
     */
    private RecyclerView.AdapterDataObserver dataObserver = null;
    private EditText searchInput;
    /**
     * Header row that opens group creation; it is hidden in search mode and when the list is
     * empty.
     */
    private View headerView;

    public GroupFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onEnter() {
        if (groupAdapter != null) {
            groupAdapter.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar();

        rootView = inflater.inflate(R.layout.ll, container, false);
        blankView = rootView.findViewById(R.id.ahc);
        emptyHintView = rootView.findViewById(R.id.we);
        // Touching the empty hint hides the soft keyboard through the shared touch listener.
        emptyHintView.setOnTouchListener(touchListener);

        actionButton = (Button)rootView.findViewById(R.id.t8);
        actionButton.setOnClickListener(this);

        fastScroller = (YCFastScroller)rootView.findViewById(R.id.ayn);
        headerView = rootView.findViewById(R.id.tb);
        // The header's inner view gets 8dp top and bottom margins.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)headerView.findViewById(R.id.tc).getLayoutParams();
        marginLayoutParams.topMargin = ScreenUtils.dpToPx(8);
        marginLayoutParams.bottomMargin = ScreenUtils.dpToPx(8);
        headerView.setOnClickListener(this);
        final RoundCornerView headerIcon = (RoundCornerView)headerView.findViewById(R.id.cn);
        TextView headerLabel = (TextView)headerView.findViewById(R.id.amr);
        final Drawable iconDrawable = attachedActivity.getResources().getDrawable(R.drawable.alv);
        // Only a BitmapDrawable can supply the bitmap for setBitmap; any other drawable type
        // leaves the icon unset.
        if (iconDrawable != null && iconDrawable instanceof BitmapDrawable) {
            headerIcon.setBitmap(((BitmapDrawable)iconDrawable).getBitmap());
        }
        headerLabel.setText(R.string.contacts_create_group);

        groupList = (RecyclerView)rootView.findViewById(R.id.b4z);

        groupList.setOnTouchListener(touchListener);
        fastScroller.setRecyclerView(groupList);
        // Same guard as elsewhere: an IndexOutOfBoundsException during layout is logged instead of
        // crashing.
        LinearLayoutManager rlm = new LinearLayoutManager(attachedActivity) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        groupList.setLayoutManager(rlm);
        // Snapshot of the current list; the main-thread step compares groupList with it to see if
        // this view was destroyed or replaced.
        final RecyclerView list = groupList;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final Activity activity = attachedActivity;
                if (activity == null || activity.isFinishing()) {
                    // the host activity is gone!
                    return;
                }
                // The adapter is built on the background thread; only installing it happens on the
                // main thread.
                final GroupSearchAdapter adapter = new GroupSearchAdapter(UserDataManager.getContactManager(), activity);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the fragment can be detached,
                        // or this view destroyed, while the adapter is being built.
                        if ((getActivity() == null) || getActivity().isFinishing() || isDetached()
                                || groupList != list) {
                            // the host activity or this view is gone!
                            adapter.cancelPending();
                            return;
                        }
                        groupAdapter = adapter;
                        if (groupAdapter != null) {
                            dataObserver = createDataObserver();
                            // RecyclerView throws if the same observer is registered twice; that
                            // case is logged and the install continues.
                            try {
                                groupAdapter.registerAdapterDataObserver(dataObserver);
                            } catch (Exception e) {
                                FileLogger.info(" Observer is already registered.");
                            }
                            groupAdapter.showEmptyView((ViewGroup) groupList);
                        }
                        groupList.setAdapter(groupAdapter);
                    }
                });
            }
        });

        // refresh the list when a group is quit
        BroadcastHelper.registerListener(quitReceiver, "dalveno.actions.ACTION_QUIT_GROUP");

        return rootView;
    }

    /**
     * Runs only when the activity is alive and a titleBar exists; otherwise searchInput stays null
     * and keyboard-hiding calls skip it or fail quietly.
     */
    private void setupToolbar() {
        if (attachedActivity != null && !attachedActivity.isFinishing() && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.ah1);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presentDefault();
                }
            });

            titleBar.setTitle(R.string.b73);
            Menu searchMenu = titleBar.getMenu();
            // Clears old items before inflating, so a recreated view does not add a second copy of
            // the search menu.
            if (searchMenu != null && searchMenu.size() > 0) {
                searchMenu.clear();
            }
            titleBar.inflateMenu(R.menu.r);
            SearchView searchView  = (SearchView) MenuUtil.getActionView(titleBar.getMenu().findItem(R.id.ah7));

            // set up UI for searchView
            searchView.setQueryHint(getString(R.string.b66));
            searchView.setOnQueryTextListener(queryListener);
            searchInput = (EditText)searchView.findViewById(R.id.search_src_text);
        }
    }

    /**
     * onChanged picks one of three states. Search mode with 0 items shows only the blank view.
     * Normal mode with 0 items shows the empty hint. Any other case shows the list, with the
     * header only outside search mode.
     */
    private RecyclerView.AdapterDataObserver createDataObserver() {
        if (dataObserver != null) {
            return dataObserver;
        }
        return new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                final Activity activity = getActivity();
                if (isDetached() || activity == null || activity.isFinishing()) {
                    return;
                }
                if (groupAdapter != null) {
                    int count = groupAdapter.visibleCount();
                    boolean searchMode = groupAdapter.isSearchMode();
                    if (searchMode && count == 0) {
                        blankView.setVisibility(View.VISIBLE);
                        emptyHintView.setVisibility(View.GONE);
                        groupList.setVisibility(View.GONE);
                        headerView.setVisibility(View.GONE);
                    } else {
                        blankView.setVisibility(View.GONE);
                        if (!searchMode && count <= 0) {
                            groupList.setVisibility(View.GONE);
                            emptyHintView.setVisibility(View.VISIBLE);
                            headerView.setVisibility(View.GONE);
                        } else { // search mode, or a non-empty list
                            groupList.setVisibility(View.VISIBLE);
                            // The list's empty text is formatted from the current count, for
                            // example "3" when three items are visible.
                            String emptyText = AppContext.getContext().getResources().getString(R.string.a2r, String.valueOf(count));
                            groupAdapter.setEmptyText(emptyText);
                            emptyHintView.setVisibility(View.GONE);
                            headerView.setVisibility(searchMode ? View.GONE : View.VISIBLE);
                        }
                    }

                    // The fast scroller appears only above 15 items: 16 shows it, 15 hides it;
                    // visibility is set only when it changes.
                    if (count > 15) {
                        if (fastScroller.getVisibility() != View.VISIBLE) {
                            fastScroller.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (fastScroller.getVisibility() != View.GONE) {
                            fastScroller.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };
    }

    /**
     * A null intent maps to an empty action, so only a real quit-group action triggers a refresh.
     */
    public final BroadcastHelper.IntentListener quitReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = intent != null ? intent.getAction() : "";
            if ("dalveno.actions.ACTION_QUIT_GROUP".equals(action)) {
                if (groupAdapter != null) {
                    groupAdapter.refresh();
                }
            }
        }
    };

    /**
     * Both submit and each text change run a search, with null turned into an empty query;
     * returning false leaves the SearchView's default handling in place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Called when the submit button is pressed
            if (groupAdapter != null) {
                groupAdapter.search(query == null? "" : query.toString());
            }
            return false;
        }
        @Override
        public boolean onQueryTextChange(String newText) {
            if (groupAdapter != null) {
                groupAdapter.search(newText == null? "" : newText.toString());
            }
            return false;
        }
    };

    /**
     * On ACTION_DOWN it hides the soft keyboard for the search field; other actions only set
     * moved. Returning false leaves the event unconsumed, so scrolling and clicks still reach the
     * view.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private boolean moved = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                moved = false;

                if (!moved) {
                    if (searchInput != null) {
                        try {
                            KeyboardUtils.hideSoftInput(searchInput);
                        } catch (Exception e) {
                            FileLogger.info("hide input method failed:" + e);
                        }
                    }
                }
            } else {
                moved = true;
            }
            return false;
        }
    };

    @Override
    public void onDestroyView() {
        if (groupAdapter != null) {
            try {
                // Pending work is cancelled before the observer is removed; any exception from
                // either step is logged and teardown continues.
                groupAdapter.cancelPending();
                if (dataObserver != null) {
                    groupAdapter.unregisterAdapterDataObserver(dataObserver);
                }
            } catch (Exception e) {
                FileLogger.errorWithThrowable("Unregister data set observer error.", e);
            }
        }
        groupList.setAdapter(null);
        // Nulling the list makes a still-pending install step see groupList != list, cancel its
        // adapter and return.
        groupList = null;
        groupAdapter = null;
        dataObserver = null;

        // unregister broadcast listener
        BroadcastHelper.unregisterListener(quitReceiver);

        // super runs last, after this fragment's adapter and listeners are released.
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The empty-state button and the header row both open group creation.
        if (view == actionButton) {
            GroupSearchAdapter.openCreateGroup(getActivity());
        } else if (view == headerView) {
            GroupSearchAdapter.openCreateGroup(getActivity());
        }
    }

    @Override
    public String getPageName() {
        return "group";
    }

    @Override
    public void presentDefault() {
        super.presentDefault();

        try {
            KeyboardUtils.hideSoftInput(searchInput);
        } catch (Exception e) {
            // ignore
        }
        FragmentActivity ha = getActivity();
        if (ha != null) {
            PageAnimation.pageFinish(ha);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request/result pair 256 and 257 triggers a refresh, and only once an adapter
        // has been installed.
        if ( requestCode == 256 && resultCode == 257 && groupAdapter != null) {
            groupAdapter.refresh();
        }
    }
}
