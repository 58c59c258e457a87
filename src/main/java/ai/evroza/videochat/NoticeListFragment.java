/*
 * Shows one group's notices in a pull-to-refresh list that loads more pages as the user scrolls.
 * The list starts from the cached store. A pull refresh fetches page 1 and overwrites the cache.
 * Scrolling to the end fetches page + 1 and appends it. A broadcast listener reloads from the
 * cache whenever this group's notices change, including after the edit screen saves. The refresh
 * task, the load-more task and the listener all take lock around page, the cache and the adapter's
 * list. Admins also get a button that opens the editor for a new notice.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.List;

public class NoticeListFragment extends BaseContainerFragment {
	
	/**
	 * Read from the arguments. It controls whether the add button is shown and is also passed to
	 * the adapter.
	 */
	boolean isAdmin = false;
	String groupId = "";
	private TaskRunner taskRunner;
	
	SwipeRefreshLayout refreshLayout;

	private GroupNoticeAdapter listAdapter;
	final Object lock = new Object();
	/**
	 * The last page already shown. Load-more asks for page + 1, and a refresh resets this to 1.
	 */
	int page = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		taskRunner = new TaskRunner(this);
		if (args != null) {
			isAdmin = args.getBoolean("extra_is_admin", false);
			groupId = args.getString("extra_group_id");
		}
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
        taskRunner.cancelAll();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lc, null);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.akr);
        refreshLayout.setColorSchemeResources(
            R.color.jc, R.color.jc, R.color.gp, R.color.gr);
        refreshLayout.setOnRefreshListener(refreshListener);

		RecyclerView listView = (RecyclerView) v.findViewById(R.id.afd);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (outRect != null) {
                    // Adds the same fixed bottom gap under every list item.
                    outRect.bottom = parent.getResources().getDimensionPixelOffset(R.dimen.i_);
                }
            }
        });

		List<GroupNoticeEntry> list =
                UserDataManager.getGroupNoticeManager().getNotices(groupId);
        listAdapter = new GroupNoticeAdapter(activity, taskRunner, groupId, isAdmin, list);
        // Estimates the loaded page count from the cache size using integer division. If pageSize
        // were 20, then 0 items give 0/21+1 = 1, and 40 items give 40/21+1 = 2.
        page = list.size() / (GroupNoticeManager.pageSize + 1) + 1;

		listAdapter.setNotices(list);
		listView.setAdapter(listAdapter);
        listView.addOnScrollListener(loadMoreListener);

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.xj);
        if (isAdmin) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing a null entry makes the edit screen treat this as a new notice.
                    NoticeEditFragment.open(
                        (Activity) activity,
                        groupId,
                        null);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        // Unregistered in onDestroyView.
        BroadcastHelper.registerListener(noticeChangeReceiver, "dalveno.actions.ACTION_GROUP_NOTICE_CHANGED");
		return v;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BroadcastHelper.unregisterListener(noticeChangeReceiver);
    }

    /**
     * Ignores null intents, other actions and other groups. Under lock it reads this group's list
     * from the cache, then updates the adapter on the main thread.
     */
    public final BroadcastHelper.IntentListener noticeChangeReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if ("dalveno.actions.ACTION_GROUP_NOTICE_CHANGED".equals(action)) {
                String gid = intent.getStringExtra("extra.group.id");
                if (!gid.equals(groupId)) {
                    return;
                }

                synchronized (lock) {
                    final List<GroupNoticeEntry> notices =
                        UserDataManager.getGroupNoticeManager().getNotices(groupId);
                    // The new list is assigned while the lock is held, so a load-more that runs
                    // afterwards appends to it instead of to the old list.
                    listAdapter.notices = notices;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // set list to adapter
                            listAdapter.notifyDataSetChanged();
                            listAdapter.setNotices(notices);
                        }
                    });
                }
            }
        }
    };

    @Override
    public String getPageName() {
        return "groupNoticeList";
    }

    @Override
	protected void setupTitleBar(DalvenoContainerActivity activity,
			AppBarLayout appBarLayout, YCTitleBar titleBar) {
		titleBar.setTitle(R.string.a4d);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	presentDefault();
            }
        });
	}

    /**
     * Fetches page 1 while holding lock. A non-null result resets page, replaces the cache and
     * broadcasts the change. A null result leaves the cache and page as they were. The finally
     * block always stops the spinner, posting to the main thread to do it.
     */
    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            taskRunner.submit(new TaskCallback() {
                @Override
                public void execute() {
                    synchronized (lock) {
                        LoginEntry myself = UserDataManager.getAccountManager().getLoginEntry();
                        try {
                            // get data from server
                            GroupNoticeStore store = UserDataManager.getGroupNoticeManager();
                            List<GroupNoticeEntry> data = GroupNoticeManager.getNoticeList(myself, groupId, 1);
                            if (data != null) {
                                page = 1;
                                store.saveNotices(groupId, data); // modify cache
                                // This broadcast also reaches this fragment's own listener, which
                                // reloads the list from the cache that was just saved.
                                GroupNoticeUtils.broadcastNoticeChanged(groupId);

                                // set list to adapter
                                listAdapter.setNotices(data);
                            }
                        } catch (ApiException e) {
                            FileLogger.info(FileLogger.stackTraceToString(e));
                            showError(e);
                        } finally {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                }
            });
        }
    };

    /**
     * Runs only while the adapter's footer state is 1. A non-empty page increments page and
     * extends the cache, then appends on the main thread. For example, 20 shown plus 5 new calls
     * notifyItemRangeInserted(20, 5).
     */
    final EndlessScrollListener loadMoreListener = new EndlessScrollListener() {

        @Override
        public void onLoadMore() {
            taskRunner.submit(new TaskCallback() {
                @Override
                public void execute() {
                    synchronized (lock) {
                        if (listAdapter.getFooterState() != 1) {
                            return;
                        }

                        LoginEntry myself = UserDataManager.getAccountManager().getLoginEntry();
                        try {
                            // get data from server
                            GroupNoticeStore store = UserDataManager.getGroupNoticeManager();
                            final List<GroupNoticeEntry> data = GroupNoticeManager.getNoticeList(myself, groupId, page + 1);
                            if (data != null && data.size() > 0) {
                                page++;
                                store.addNotices(groupId, data); // modify cache
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // set list to adapter
                                        int cur = listAdapter.notices.size();
                                        listAdapter.notices.addAll(data);
                                        int delta = data.size();
                                        listAdapter.notifyItemRangeInserted(cur, delta);
                                    }
                                });
                            }

                            // A missing or short page means there is nothing more to load. Footer
                            // state 3 makes every later onLoadMore return at the state check.
                            if (data == null || data.size() < GroupNoticeManager.pageSize) {
                                listAdapter.setFooterState(3);
                            }
                        } catch (ApiException e) {
                            FileLogger.info(FileLogger.stackTraceToString(e));
                            showError(e);
                        }
                    }
                }
            });
        }
    };

    /**
     * Runs on the main thread through ThreadDispatcher. It passes the admin flag and group id
     * under the keys that onCreate reads.
     */
    public static void open(final Activity activity,
                            final String groupId,
                            final boolean isAdmin) {

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putBoolean("extra_is_admin", isAdmin);
                args.putString("extra_group_id", groupId);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, NoticeListFragment.class, args, 1);
            }
        });
    }

    /**
     * Status -6 and status -1 each get their own message, and every other status gets a default
     * one. The message is shown against the activity, not a view inside this fragment.
     */
    public void showError(ApiException e) {
        int strResId;
        switch (e.statusNo) {
            case -6:
                strResId = R.string.n9;
                break;
            case -1:
                strResId = R.string.n1;
                break;
            default:
                strResId = R.string.n8;
                break;
        }

        SnackbarUtils.showSnackbar(activity, strResId, Snackbar.LENGTH_SHORT);
    }
}
