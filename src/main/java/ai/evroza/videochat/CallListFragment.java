/*
 * Runs the call-list tab: a RecyclerView fed by a LastSeenFeed adapter, a search bar, a contacts
 * entry, a "more" popup menu and a text line showing the network state. Broadcasts for call-log,
 * time-zone and tips-bar changes ask the adapter to refresh. Connectivity broadcasts, view
 * creation and page resume each post message 1 to the TaskRunner, which reads the cached
 * connectivity and updates both the status text and the router's network tip. The adapter follows
 * the page lifecycle: it is created and started in createContentView, paused and resumed by the
 * page hooks, and destroyed in onDestroyView, where the contact listener and broadcast listener
 * are also removed. setTabNumber combines two counters into the "calls" tab badge.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.fts.ui.YCFtsActivity;
import com.dalveno.ui.DalvenoContainerActivity;

public class CallListFragment extends BaseTabFragment implements ResultCallback, View.OnClickListener {

    /**
     * Broadcast action that makes the list refresh; the same string is used to register the
     * listener in createContentView and to match it in the receiver.
     */
    public static String actionRefreshContactTimeZone = "ACTION_REFRESH_CONTACT_TIME_ZONE";

    private ViewGroup rootView;
    private RecyclerView recyclerView;
    /**
     * Set to null in onDestroyView, which is why every later use checks it for null first.
     */
    private LastSeenFeed adapter;

    private LinearLayout searchBar;
    private RelativeLayout contactsEntry;
    private FrameLayout moreButton;

    private View badgeView;
    private TextView badgeText;

    /**
     * 显示网络连接状态
     */
    private TextView statusText;

    public boolean active = true;


    /**
     * A null intent leaves the action as the empty string, which matches no branch. The three app
     * actions only schedule an adapter refresh. A connectivity change triggers two network-status
     * reads.
     */
    BroadcastHelper.IntentListener receiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = "";
            if (intent != null) {
                action = intent.getAction();
            }
            if ("action.dalveno_call_log_changed_action".equals(action) || actionRefreshContactTimeZone.equals(action)
                    || "action.dalveno_call_list_resident_notification_tips_bar".equals(action)) {
                if (adapter != null) {
                    adapter.scheduleRefresh();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                //网络发生变化时，更新UI
                handler.sendEmptyMessage(1);

                // The second read runs 1.5 s later, so a cached connection state that changes
                // shortly after the broadcast still reaches the UI.
                handler.sendEmptyMessageDelayed(1, 1500L);
            }
        }
    };

    /**
     * 声明在上面的广播接收，在资源释放的时候，需要一遍注销广播接收者
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is destroyed and released before the field is cleared, so later hooks and
        // permission or activity results find null and skip it.
        if (adapter != null) {
            adapter.destroy();
            adapter.release();
            adapter = null;
        }

        recyclerView = null;
        if (handler != null) {
            // Undoes the registerListener call that createContentView submitted, using the same
            // TaskRunner.
            handler.submit(new CleanupTask() {
                @Override
                public void execute() {
                    ContactManager contactManager = ServiceLocator.getContactManager();
                    if (contactManager != null) {
                        contactManager.unregisterListener(CallListFragment.this);
                    }
                }
            });
        }

        if (handler != null) {
            handler.cancel();
        }
        // Removes the one listener that createContentView registered for four actions; without
        // this the receiver would keep firing after the view is gone.
        BroadcastHelper.unregisterListener(receiver);
    }

    public CallListFragment() {
        // Page key passed to the base tab fragment.
        super("page_call_list");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view looked up here must exist in the inflated layout, because the click listeners
        // are set below with no null check and would throw on a missing id.
        rootView = (ViewGroup) inflater.inflate(R.layout.p3, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.az2);
        searchBar = (LinearLayout) rootView.findViewById(R.id.al4);
        contactsEntry = (RelativeLayout) rootView.findViewById(R.id.al7);
        moreButton = (FrameLayout) rootView.findViewById(R.id.al8);
        badgeView = rootView.findViewById(R.id.b3p);
        badgeText = (TextView) rootView.findViewById(R.id.b3r);
        statusText = (TextView) rootView.findViewById(R.id.b3n);

        searchBar.setOnClickListener(this);
        contactsEntry.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // The adapter shares this fragment's TaskRunner, so its work and the fragment's tasks are
        // cancelled together in onDestroyView.
        adapter = new LastSeenFeed(getHostActivity(), this, handler);
        recyclerView.setAdapter(adapter);

        // Vertical (1), not reversed. Any IndexOutOfBoundsException thrown from super.onLayoutChildren is logged
        // and dropped; other exceptions still propagate.
        LinearLayoutManager manager = new LinearLayoutManager(getHostActivity(), 1, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        recyclerView.setLayoutManager(manager);

        // These four actions must match the branches in the receiver; all of them go through the
        // single unregisterListener call in onDestroyView.
        BroadcastHelper.registerListener(receiver, "action.dalveno_call_log_changed_action");
        BroadcastHelper.registerListener(receiver, actionRefreshContactTimeZone);
        BroadcastHelper.registerListener(receiver, "action.dalveno_call_list_resident_notification_tips_bar");
        BroadcastHelper.registerListener(receiver, ConnectivityManager.CONNECTIVITY_ACTION);

        // Registers this fragment as a contact listener inside a TaskRunner task, passing 25 as
        // given; onDestroyView removes it the same way.
        final TaskRunner runner = handler;
        if (runner != null) {
            runner.submit(new TaskCallback() {
                @Override
                public void execute() {
                    ContactManager contactManager = ServiceLocator.getContactManager();
                    if (contactManager != null) {
                        contactManager.registerListener(CallListFragment.this, 25);
                    }
                }
            });
        }

        // The adapter starts inside a task, and the null check covers a view that was destroyed
        // before the task ran.
        handler.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (adapter != null) {
                    adapter.start();
                }
            }
        });

        // Stores the 24-hour setting as it is at creation time so onResume can tell when the user
        // has changed it.
        use24HourFormat = android.text.format.DateFormat.is24HourFormat(DalvenoApplication.getAppContext());
        //主动更新一次当前网络状态
        handler.sendEmptyMessage(1);
        // Together with the call above, reads the network status now and again 1.5 s later.
        handler.sendEmptyMessageDelayed(1, 1500L);


        return rootView;
    }

    /**
     * The first-load hook has no work here; data loading starts from createContentView.
     */
    @Override
    protected void onFirstLoad() {
    }

    @Override
    protected void onPagePauseHook() {
        // Passes the page pause on to the adapter; the matching resume is in onPageResumeHook.
        if (adapter != null) {
            adapter.pause();
        }
    }

    @Override
    protected void onPageResumeHook() {
        if (adapter != null) {
            adapter.resume();
        }

        // Clears unread-call marks while the tab is visible. With three unread calls it clears
        // them; with zero it writes nothing. It also does nothing if the activity is gone or the
        // chat manager is missing.
        handler.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (isActivityGone()) {
                    return;
                }
                MessageStore manager = ServiceLocator.getChatManager();
                if (manager == null) {
                    return;
                }
                if (manager.sumUnreadCalls() > 0) {
                    manager.clearAllCallUnread();
                }
            }
        });


        // Refreshes the network status on every page resume, with the same delayed second read.
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessageDelayed(1, 1500L);

    }

    private boolean use24HourFormat;

    @Override
    public void onResume() {
        super.onResume();

        // If the 24-hour setting has changed since the last check, every row is rebound so it can
        // redraw with the new setting.
        boolean use24 = android.text.format.DateFormat.is24HourFormat(DalvenoApplication.getAppContext());
        if ( use24 != use24HourFormat) {
            use24HourFormat = use24;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the activity result on to the adapter, which handles its own request codes.
        if (adapter != null) {
            adapter.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every permission result goes to the adapter first; the fragment then checks only its own
        // camera request.
        if (adapter != null) {
            adapter.dispatchPermissionResult(requestCode, permissions, grantResults);
        }

        // Request code 16 is the camera request made from the "more" menu. An empty grantResults
        // array fails the length check, so the scanner is not opened.
        if (16 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openQrScanner();
            }
        }
    }

    @Override
    public void onResult(int type, int ret, String[] args) {
        // Only result type 2 refreshes the list; all other types are ignored.
        if (2 == type) {
            if (adapter != null) {
                adapter.scheduleRefresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the three fields set in createContentView; clicks
        // on any other view do nothing.
        final FragmentActivity hostActivity = getHostActivity();
        if (v == searchBar) {
            Intent searchIntent = new Intent(hostActivity, YCFtsActivity.class);
            startActivityIntent(searchIntent);
            ActivityTransition.pageStart(hostActivity);
        } else if (v == contactsEntry) {
            DalvenoContainerActivity.presentFragmentWithAnim(getHostActivity(),
                    ContactListFragment.class, null, 1);
        } else if (v == moreButton) {
            showMoreMenu();
        }
    }

    private void showMoreMenu() {
        // The popup is anchored to the "more" button and aligned top and end.
        final PopupMenuHelper popupMenu =
                new PopupMenuHelper(getHostActivity(), moreButton, Gravity.TOP | Gravity.END, 0, R.style.o5);
        popupMenu.getMenuInflater().inflate(R.menu.i, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenuHelper.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null item leaves id at 0, which matches no branch, so the click is a no-op.
                int id = 0;
                if (item != null) {
                    id = item.getItemId();
                }

                // Opens the add-friend page, tagging where it was opened from, then clears the
                // recommendation and invite groups in the background.
                if (id == R.id.ads) {
                    Bundle bundle = new Bundle();
                    bundle.putString("evbenex_extra_from", "evbenex_extra_from-newconversation");

                    DalvenoContainerActivity.presentFragmentWithAnim(getHostActivity(),
                            AddFriendFragment.class, bundle, 1);

                    if (handler != null) {
                        handler.submit(new TaskCallback() {

                            @Override
                            public void execute() {
                                if (isActivityGone()) {
                                    return;
                                }

                                ContactManager manager = ServiceLocator.getContactManager();
                                if (manager != null) {
                                    manager.clearGroupMembers("contact.group.name.recommend_and_request");

                                    manager.clearGroupMembers("contact.group.name.recommend");

                                    manager.clearGroupMembers("contact.group.name.invite_contact");

                                    // The count is read after the three clears and sent out in a
                                    // broadcast posted through the TaskRunner, which first checks
                                    // that the activity is still alive.
                                    final int count = manager.countGroupMemberFlags("contact.group.name.recommend_and_request");
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isActivityGone()) {
                                                return;
                                            }

                                            Intent intent = new Intent("event.friends_request.number.action");
                                            intent.putExtra("event.friends.request.number", count);
                                            BroadcastHelper.sendBroadcast(intent);
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else if (id == R.id.adt) {
                    GroupSearchAdapter.openCreateGroup(getHostActivity());
                } else if (id == R.id.agr) {
                    // When this returns true, the scanner is not opened here;
                    // onRequestPermissionsResult opens it for request code 16 if the first result
                    // is granted. When it returns false, the scanner opens at once.
                    boolean cameraRet = PermissionHelper.requestCameraForActivity(getHostActivity(),
                            16);
                    if (cameraRet) {
                        return false;
                    }
                    openQrScanner();
                }

                // Every branch returns false to the popup listener.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Reached from the menu and from a granted camera request; it logs an analytics event each
     * time the scanner is launched.
     */
    private void openQrScanner() {
        QrScannerLauncher.launch(getHostActivity());
        Analytics.logAlternateEventWithParam(AppContext.get(), "QRcode", "scanQRcode", "Message");
    }

    /**
     * Last count stored for tab index 1 and tab index 2; their sum becomes the "calls" tab badge.
     */
    private int firstTabNumber = 0;
    private int secondTabNumber = 0;

    @Override
    public void setTabNumber(int index, int number) {
        FileLogger.info("[dn] setTabNumber tabIndex:" + index + ",number:" + number);

        // Must run on the UI thread, because the badge views are changed below.
        ThreadUtils.ensureUiThread();

        // Returns before the views exist, or for a negative index, without updating any counter or
        // the tab badge.
        if (badgeView == null || badgeText == null || index < 0) {
            return;
        }
        // Negative counts are clamped to 0, so a count of -3 hides the badge.
        if (number < 0) {
            number = 0;
        }
        switch (index) {
            case 1:
                firstTabNumber = number;
                break;
            case 2:
                secondTabNumber = number;
                break;
            default:
                break;
        }
        // Only index 2 drives the in-page badge. A count of 150 shows "99+", 7 shows "7", and 0
        // hides the view and clears its text.
        if (2 == index) {
            if (number > 0) {
                badgeView.setVisibility(View.VISIBLE);
                String text;
                if (number > 99) {
                    text = "99+";
                } else {
                    text = number + "";
                }
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) badgeText.getLayoutParams();
                if (params != null) {
                    // Text longer than one character gets 4 dp margins on both sides; a single
                    // digit gets none. For example, "12" and "99+" are padded but "7" is not.
                    if (text.length() > 1) {
                        params.leftMargin = ScreenUtils.dpToPx(4);
                        params.rightMargin = params.leftMargin;
                    } else {
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                    }

                    badgeText.setLayoutParams(params);
                }
                badgeText.setText(text);
            } else {
                badgeView.setVisibility(View.GONE);
                badgeText.setText("");
            }
        }
        // The tab gets the sum of both counts. For example, with index 1 at 3 and index 2 at 120,
        // the in-page badge shows "99+" and the tab shows 123.
        MainTabController tabController = getRouter();
        if (tabController != null) {
            tabController.setTabBadgeCount("calls", firstTabNumber + secondTabNumber);
        }
    }

    //刷新联网的UI
    private TaskRunner handler = new TaskRunner(this) {
        // Message 1 is the only message handled: it re-reads the network status. Any other what
        // value is ignored.
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                refreshCallStatus();
            }
        }
    };

    /**
     * 刷新网络连接状态
     */
    private void refreshCallStatus() {
        // Reads the cached connectivity inside a task, then applies it in a posted Runnable that
        // exits if the activity is gone. The tab tip and the status text both get the same value.
        handler.submit(new TaskCallback() {
            @Override
            public void execute() {

                final boolean connected = NetworkMonitor.isCachedConnected();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }

                        MainTabController tabController = getRouter();
                        if (tabController != null) {
                            tabController.refreshNetworkTip(connected, "calls");
                        }
                        if (statusText != null) {
                            if (connected) {
                                statusText.setText(R.string.anh);
                            } else {
                                statusText.setText(R.string.ank);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public String getPageName() {
        // Page name reported by this fragment, which is different from the "page_call_list" key
        // given to the constructor.
        return "mainCallList";
    }
}
