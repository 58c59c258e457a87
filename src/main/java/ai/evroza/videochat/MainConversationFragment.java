/*
 * Drives the main conversation tab: it builds the conversation list with its search, contacts and
 * more-menu entries, then keeps the adapter's client-bind header and the network status line
 * current. Three inputs feed that state: broadcasts registered in createContentView, the
 * SideClientBind push handler registered in onCreate, and the ACTION_REFREH_NETWORK_TIP message.
 * That message is sent once at once and again 1500 ms later whenever the view is created, the page
 * resumes or connectivity changes. State is read in tasks submitted to uiHandler, and view changes
 * are posted back through it behind an isActivityGone check. setTabNumber keeps the unread badges
 * and reports their sum to the tab controller.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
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
import com.dalveno.data.entry.ClientBindEntry;
import com.dalveno.fts.ui.YCFtsActivity;
import com.dalveno.ui.DalvenoContainerActivity;

public class MainConversationFragment extends BaseTabFragment implements
        View.OnClickListener {
    private ViewGroup rootView4;
    private ConversationListAdapter conversationAdapter;
    private RecyclerView recyclerView;
    private LinearLayout searchEntry;
    private RelativeLayout contactsEntry;
    private FrameLayout moreButton;

    private View badgeView;
    private TextView badgeText;
    /**
     * Last non-negative counts reported through setTabNumber for indexes 0 and 2. Their sum is the
     * badge count sent to the tab controller.
     */
    private int tab0Count = 0;
    private int tab2Count = 0;

    /**
     * Set to R.string.anl while the cached connectivity check says connected, and to R.string.ank
     * otherwise.
     */
    private TextView evbeNexStatusText;
    /**
     * Message code sent twice per trigger, once at once and once after 1500 ms, so the status is
     * read again after the connection has had time to settle.
     */
    private static final int ACTION_REFREH_NETWORK_TIP = 1;
    /**
     * Every other message code is ignored by this queue's handler.
     */
    private TaskQueue uiHandler = new TaskQueue(this) {
        @Override
        public void handleMessage(Message msg) {
            if (ACTION_REFREH_NETWORK_TIP == msg.what) {
                refreshEvbeNexStatus();
            }
        }
    };

    /**
     * Reads the cached connectivity flag in a submitted task, then posts a runnable that passes it
     * to the tab controller's network tip and to the status text. The posted part returns early if
     * the activity is gone.
     */
    private void refreshEvbeNexStatus() {
        uiHandler.submit(new TaskCallback() {
            @Override
            public void run() {
                final boolean hasNetwork = NetworkChecker.isCachedConnected();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        MainTabController mTabController = getMainTabController();
                        if (mTabController != null) {
                            mTabController.refreshNetworkTip(hasNetwork, "evbenex");
                        }
                        if (evbeNexStatusText != null) {
                            if (hasNetwork) {
                                evbeNexStatusText.setText(R.string.anl);
                            } else {
                                evbeNexStatusText.setText(R.string.ank);
                            }
                        }
                    }
                });
            }
        });
    }

    private AppBarLayout appBarLayout;
    private boolean is24HourFormat;

    public MainConversationFragment() {
        // Passes the page name "page_calllog" up to BaseTabFragment.
        super("page_calllog");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered only if the activity is still there when the task runs. onDestroy removes it
        // with the same type and the same 10.
        uiHandler.submit(new TaskCallback() {
            @Override
            public void run() {
                if (!isActivityGone()) {
                    PushDispatcher.addPacketHandler("SideClientBind", 10, clientBindListener);
                }
            }
        });
        // The notification check starts as soon as the page is created, before any view exists;
        // any prompt is posted back through uiHandler.
        checkNotificationSwitch(getContext());
        // Stored so onResume can tell whether the user switched the 12/24-hour setting while the
        // page was away.
        is24HourFormat = DateFormat.is24HourFormat(DalvenoApplication.getAppContext());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        // All three entry views route their clicks to this fragment's onClick, which tells them
        // apart by identity.
        rootView4 = (ViewGroup) inflater.inflate(R.layout.nv, container, false);
        recyclerView = (RecyclerView) rootView4.findViewById(R.id.b0m);
        searchEntry = (LinearLayout) rootView4.findViewById(R.id.al4);
        contactsEntry = (RelativeLayout) rootView4.findViewById(R.id.al7);
        moreButton = (FrameLayout) rootView4.findViewById(R.id.al8);
        badgeView = rootView4.findViewById(R.id.b3p);
        badgeText = (TextView) rootView4.findViewById(R.id.b3r);
        evbeNexStatusText = (TextView) rootView4.findViewById(R.id.b3n);
        appBarLayout = (AppBarLayout) rootView4.findViewById(R.id.b0l);

        searchEntry.setOnClickListener(this);
        contactsEntry.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // Only an IndexOutOfBoundsException from super.onLayoutChildren is logged and swallowed. Any other
        // exception still propagates.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        // The adapter shares this fragment's queue and layout manager, so its posted work goes
        // through the same uiHandler.
        conversationAdapter = new ConversationListAdapter(getActivity(), this, uiHandler, layoutManager);
        recyclerView.setAdapter(conversationAdapter);

        // One receiver is registered for five actions. onDestroy removes all of them with a single
        // unregister call.
        uiHandler.submit(new TaskCallback() {
            @Override
            public void run() {
                Broadcasts.register(broadcastReceiver, "action.dalveno_draft_changed_action");
                Broadcasts.register(broadcastReceiver, "Offline");
                Broadcasts.register(broadcastReceiver, "ation_dalveno_conversation_scroll_to_unread_visible");
                Broadcasts.register(broadcastReceiver, "Online");
                Broadcasts.register(broadcastReceiver, ConnectivityManager.CONNECTIVITY_ACTION);
            }
        });

        uiHandler.submit(new TaskCallback() {
            @Override
            public void run() {
                if (conversationAdapter != null) {
                    conversationAdapter.start();
                }
            }
        });
        // Sets the header from the connection state at once, then starts the two-step network tip
        // refresh.
        updateClientBindState(NetworkChecker.isConnected());
        uiHandler.sendMessage(ACTION_REFREH_NETWORK_TIP);
        uiHandler.sendMessageDelayed(ACTION_REFREH_NETWORK_TIP, 1500);
        return rootView4;
    }

    /**
     * The header is shown only when the device is connected, the call runtime manager exists and
     * its bind entry is non-null and passes ClientBindEntry.isSuccess; its flag is then set to
     * entry.stateType. Example: offline, so entry stays null, fvalid is false and the header is
     * hidden.
     */
    private void updateClientBindState(final boolean isConnected) {
        if (uiHandler != null) {
            uiHandler.submit(new TaskCallback() {
                @Override
                public void run() {
                    final CallStatsReporter callStats = ServiceLocator.getCallRuntimeManager();
                    boolean valid = false;
                    final ClientBindEntry entry;
                    if (null != callStats && isConnected) {
                        entry = callStats.getClientBindEntry();
                        valid = null != entry && ClientBindEntry.isSuccess(entry);
                    } else {
                        entry = null;
                    }
                    final boolean fvalid = valid;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }
                            ConversationListAdapter adapter = conversationAdapter;
                            if (null != adapter) {
                                // fvalid is true only when entry is non-null, so reading
                                // stateType here cannot hit a null entry.
                                if (fvalid) {
                                    adapter.setHeaderFlag(entry.stateType);
                                    adapter.setHeaderShown(true);
                                } else {
                                    adapter.setHeaderShown(false);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onFirstLoad() {
        // the page may have resumed before its view (and adapter) was made
        if (conversationAdapter != null) {
            conversationAdapter.onResume();
        }
    }

    @Override
    protected void onPageResumeHook() {
        if (conversationAdapter != null) {
            conversationAdapter.onResume();
        }
        scheduleBannerReport();
        updateClientBindState(NetworkChecker.isConnected());
        uiHandler.sendMessage(ACTION_REFREH_NETWORK_TIP);
        uiHandler.sendMessageDelayed(ACTION_REFREH_NETWORK_TIP, 1500);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean format24Hour = DateFormat.is24HourFormat(DalvenoApplication.getAppContext());
        // The adapter is refreshed only when the 12/24-hour setting differs from the last value
        // seen, not on every resume.
        if (format24Hour != this.is24HourFormat) {
            this.is24HourFormat = format24Hour;
            if (conversationAdapter != null) {
                conversationAdapter.refresh();
            }
        }
    }

    @Override
    protected void onPagePauseHook() {
        if (conversationAdapter != null) {
            conversationAdapter.onPause();
        }
    }

    @Override
    public void onMoveBackResume() {
        super.onMoveBackResume();
        if (conversationAdapter != null) {
            conversationAdapter.loadRecommendState();
        }
    }

    /**
     * Logs one banner impression 80 ms later, with the banner read in a submitted task. An empty
     * banner key is logged as "evbenex". Nothing is logged when there is no banner or no banner
     * entry.
     */
    private void scheduleBannerReport() {
        // Copied into finals so that the delayed task uses the adapter and queue that exist now,
        // even if the fields change later.
        final ConversationListAdapter adapter = conversationAdapter;
        final TaskQueue queue = uiHandler;
        if (adapter != null && queue != null) {
            queue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queue.submit(new TaskCallback() {
                        @Override
                        public void run() {
                            MainBannerItem bannerItem = adapter.getBannerItem();
                            if (bannerItem != null && bannerItem.bannerEntry != null) {
                                String key = TextUtils.isEmpty(bannerItem.bannerEntry.id) ? "evbenex" : bannerItem.bannerEntry.id;
                                Analytics.logEventWithParam(AppContext.get(), "bannersEvbeNexTab",
                                        "bannerShow", key);
                            }
                        }
                    });
                }
            }, 80);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (conversationAdapter != null) {
            conversationAdapter.onStop();
            final ConversationListAdapter fadapter = conversationAdapter;
            uiHandler.submit(new CleanupTask() {
                @Override
                public void run() {
                    if (fadapter != null) {
                        fadapter.release();
                    }
                }
            });
        }
        if (uiHandler != null) {
            uiHandler.cancelAll();
        }
        recyclerView = null;
        Broadcasts.unregister(broadcastReceiver);
        PushDispatcher.removePacketHandler("SideClientBind", 10, clientBindListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != conversationAdapter) {
            conversationAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (null != conversationAdapter) {
            conversationAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Code 16 is the one passed to requestCameraFragment from the more menu. The scanner opens
        // only if the first result is a grant; an empty result array skips it.
        if (16 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openQrScanner();
        }
    }

    /**
     * Dispatches on the intent action. Header and scroll changes are posted to uiHandler; a draft
     * change reloads the adapter directly inside the receiver.
     */
    BroadcastListener broadcastReceiver = new BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("Offline".equals(action)) {
                final TaskQueue queue = uiHandler;
                if (queue != null) {
                    queue.post(new Runnable() {
                        @Override
                        public void run() {
                            if (conversationAdapter != null) {
                                conversationAdapter.setHeaderShown(false);
                            }
                        }
                    });
                }
            } else if ("action.dalveno_draft_changed_action".equals(action)) {
                if (conversationAdapter != null) {
                    conversationAdapter.reload(true);
                }
            } else if ("ation_dalveno_conversation_scroll_to_unread_visible".equals(action)) {
                final TaskQueue queue = uiHandler;
                if (queue == null) {
                    return;
                }
                queue.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null && appBarLayout != null) {
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            if (layoutManager instanceof LinearLayoutManager) {
                                LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                                if (conversationAdapter != null) {
                                    // Example: first visible 0, last visible 9 and 10 items give 9
                                    // >= 9, so it returns. With 30 items it goes on to look for an
                                    // unread item.
                                    if ((llm.findLastVisibleItemPosition() - llm.findFirstVisibleItemPosition()) >= conversationAdapter.getItemCount() - 1) {
                                        return;
                                    }
                                    int pos = conversationAdapter.findNextUnreadIndex();
                                    // Any position of 0 or below counts as no unread item.
                                    if (pos <= 0) {
                                        // no unread item to jump to: expand the app bar and go back to the top
                                        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                                        CoordinatorLayout.Behavior behavior = lp.getBehavior();
                                        if (behavior != null && behavior instanceof AppBarLayout.Behavior) {
                                            AppBarLayout.Behavior appBarBehavior = (AppBarLayout.Behavior) behavior;

                                            // An offset of 0 means the app bar is fully expanded.
                                            // It is set only when it differs.
                                            if (appBarBehavior.getTopAndBottomOffset() != 0) {
                                                appBarBehavior.setTopAndBottomOffset(0);
                                            }

                                            // Smooth-scrolls to the top only when item 0 is not
                                            // already fully visible.
                                            if (llm.findFirstCompletelyVisibleItemPosition() > 0) {
                                                recyclerView.smoothScrollToPosition(0);
                                            }
                                        }
                                    } else {
                                        // Puts the unread item at the top edge of the list, with
                                        // no animation.
                                        llm.scrollToPositionWithOffset(pos, 0);
                                        llm.setSmoothScrollbarEnabled(true);
                                    }
                                }
                            }
                        } else {
                            return;
                        }
                    }
                });
            } else if ("Online".equals(action)) {
                // Reconnecting re-evaluates the bind entry and may show the header again.
                updateClientBindState(NetworkChecker.isConnected());
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                uiHandler.sendMessage(ACTION_REFREH_NETWORK_TIP);
                uiHandler.sendMessageDelayed(ACTION_REFREH_NETWORK_TIP, 1500);
            }
        }
    };

    private PushDispatcher.PacketHandler clientBindListener = new PushDispatcher.PacketHandler() {
        // Packets of any other type get -1. Every SideClientBind packet gets 1, even one whose act
        // is neither StateChange nor AutoRebind.
        @Override
        public int handlePacket(final PushPacket packet, final byte[] serialized) {
            if (!"SideClientBind".equals(packet.type)) {
                return -1;
            }
            final PayloadSideClientBind payload = (PayloadSideClientBind) packet;
            if ("StateChange".equals(payload.act)) {
                final TaskQueue queue = uiHandler;
                if (queue != null) {
                    queue.post(new Runnable() {
                        @Override
                        public void run() {
                            // Offline and UnBinded hide the header, Online shows it, and any other
                            // bind state leaves it as it is.
                            if ("Offline".equals(payload.bindState) || "UnBinded".equals(payload.bindState)) {
                                if (conversationAdapter != null) {
                                    conversationAdapter.setHeaderShown(false);
                                }
                            } else if ("Online".equals(payload.bindState)) {
                                if (conversationAdapter != null) {
                                    conversationAdapter.setHeaderShown(true);
                                }
                            }
                        }
                    });
                }
            } else if ("AutoRebind".equals(payload.act)) {
                // On AutoRebind, the header is shown only if the stored bind entry's nonce equals
                // the packet's nonce. The stored entry is loaded here in the handler, not in a
                // submitted task.
                final CallStatsReporter callStats = ServiceLocator.getCallRuntimeManager();
                final boolean nonceValid;
                if (null != callStats) {
                    ClientBindEntry entry = callStats.loadClientBind();
                    nonceValid = null != entry && entry.nonce.equals(payload.nonce);
                } else {
                    nonceValid = false;
                }
                if (nonceValid) {
                    TaskQueue queue = uiHandler;
                    if (queue != null) {
                        queue.post(new Runnable() {
                            @Override
                            public void run() {
                                if (conversationAdapter != null) {
                                    conversationAdapter.setHeaderShown(true);
                                }
                            }
                        });
                    }
                }
            }
            return 1;
        }
    };

    /**
     * Shows a prompt leading to the app settings when system notifications are off
     * and the prompt has not been shown before.
     */
    private void checkNotificationSwitch(final Context context) {
        // The prompt needs both the system switch to be off and the stored flag to be false. The
        // flag is set to true before the dialog is posted, so the prompt is offered at most once,
        // even if the dialog never appears.
        uiHandler.submit(new TaskCallback() {
            @Override
            public void run() {
                boolean switchOn = NotificationChecker.from(context).isEnabled();
                AccountListener chatManager = ServiceLocator.getChatManager();
                if (chatManager != null) {
                    final boolean hasTips = chatManager.isNotificationEnabled();
                    if (DebugFlags.enabled) {
                        Logger.info("[wq] current system notification switch state is : " + switchOn +
                                ",hasTips: " + hasTips);
                    }
                    if (!switchOn && !hasTips) {
                        chatManager.setNotificationEnabled(true);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final ConfirmDialog confirmDialog = ProgressDialogs.showPromptDialog(getActivity());

                                if (confirmDialog != null) {
                                    // Opening the settings also dismisses the dialog if it is
                                    // still showing.
                                    confirmDialog.setPositiveButton(R.string.q0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                             int which) {
                                            openAppSettings(context);
                                            if (confirmDialog != null
                                                    && confirmDialog.isShowing()) {
                                                confirmDialog.dismiss();
                                            }
                                        }
                                    });
                                    confirmDialog.show();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 此方法用于跳转到所属app信息页面
     */
    private void openAppSettings(final Context context) {
        boolean switchOn = NotificationChecker.from(context).isEnabled();

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // GINGERBREAD and newer get the standard application-details settings action with a
        // package URI. FROYO and older address the settings component by class name.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.setting.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName",
                    context.getPackageName());
        }
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == searchEntry) {
            FragmentActivity activity = getActivity();
            startActivity(new Intent(activity, YCFtsActivity.class));
            ActivityTransition.pageStart(activity);
        } else if (v == contactsEntry) {
            DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), ContactListFragment.class, null, 1);
        } else if (v == moreButton) {
            showMoreMenu();
        }
    }

    private void showMoreMenu() {
        // Anchored to the more button at its top end.
        PopupMenuHelper popupMenu = new PopupMenuHelper(getActivity(), moreButton,
                Gravity.TOP | Gravity.END, 0, R.style.o5);
        popupMenu.getMenuInflater().inflate(R.menu.i, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenuHelper.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null item is handled as id 0, which matches none of the menu branches below.
                int id = 0;
                if (null == item) {
                    id = 0;
                } else {
                    id = item.getItemId();
                }
                // Opens the add-friend page, then clears three contact groups in a task. After
                // that it broadcasts the remaining flag count of the recommend-and-request group,
                // as long as the activity is still there.
                if (id == R.id.ads) {
                    Bundle args = new Bundle();
                    args.putString("evbenex_extra_from", "evbenex_extra_from-newconversation");
                    DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), AddFriendFragment.class, args, 1);
                    if (uiHandler != null) {
                        uiHandler.submit(new TaskCallback() {
                            @Override
                            public void run() {
                                if (isActivityGone()) {
                                    return;
                                }
                                final ContactStore contactStore = ServiceLocator.getContactManager();
                                if (contactStore != null) {
                                    contactStore.clearGroupMembers("contact.group.name.recommend_and_request");
                                    contactStore.clearGroupMembers("contact.group.name.recommend");
                                    contactStore.clearGroupMembers("contact.group.name.invite_contact");
                                    final int count = contactStore.countGroupMemberFlags("contact.group.name.recommend_and_request");
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isActivityGone()) {
                                                return;
                                            }
                                            Intent intent = new Intent("event.friends_request.number.action");
                                            intent.putExtra("event.friends.request.number", count);
                                            Broadcasts.send(intent);
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else if (id == R.id.adt) {
                    GroupSearchAdapter.openCreateGroup(getActivity());
                } else if (id == R.id.agr) {
                    // When requestCameraFragment returns true, the scanner is not opened here. It
                    // opens in onRequestPermissionsResult once request 16 is granted.
                    if (PermissionHelper.requestCameraFragment(MainConversationFragment.this, 16)) {
                        return false;
                    }
                    openQrScanner();
                }
                // Every branch returns false.
                return false;
            }
        });

        popupMenu.show();
    }

    private void openQrScanner() {
        // Each scan launch also logs a QRcode analytics event with the source "Message".
        QrScannerLauncher.launch(MainConversationFragment.this.getActivity());
        Analytics.logAlternateEventWithParam(AppContext.get(), "QRcode",
                "scanQRcode", "Message");
    }

    @Override
    public String getPageTag() {
        return "mainConversation";
    }

    @Override
    public void setTabNumber(int index, int number) {
        Logger.info("[wq] setTabNumber tabIndex:" + index + ",number:" + number);
        ThreadUtils.ensureUiThread();
        if (badgeView == null || badgeText == null || index < 0) {
            return;
        }
        number = number >= 0 ? number : 0;
        if (0 == index) {
            tab0Count = number;
        } else if (2 == index) {
            tab2Count = number;
        }
        // Only index 2 drives the badge view. Example: 150 becomes "99+", three characters, so the
        // text gets 4 dp side margins; 7 becomes "7", with zero margins.
        if (2 == index) {
            if (number > 0) {
                badgeView.setVisibility(View.VISIBLE);
                String numberStr = number > 99 ? "99+" : number + "";
                // adjust text margins
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) badgeText.getLayoutParams();
                if (lp != null) {
                    if (numberStr.length() > 1) {
                        lp.leftMargin = DisplayUtils.dpToPx(4);
                        lp.rightMargin = lp.leftMargin;
                    } else {
                        lp.leftMargin = 0;
                        lp.rightMargin = 0;
                    }
                    badgeText.setLayoutParams(lp);
                }
                badgeText.setText(numberStr);
            } else {
                badgeView.setVisibility(View.GONE);
                badgeText.setText("");
            }
        }
        // Sent for every index that passes the checks, including indexes other than 0 and 2, which
        // still resend the unchanged sum. Example: tab0Count 3 and tab2Count 5 send 8.
        MainTabController tabController = getMainTabController();
        if (tabController != null) {
            tabController.setTabBadgeCount("evbenex",
                    tab0Count + tab2Count);
        }
    }

    /**
     * Asks the conversation list to scroll to the next unread conversation.
     */
    public void scrollToUnreadVisible() {
        Broadcasts.send("ation_dalveno_conversation_scroll_to_unread_visible");
    }

    /**
     * The tab's sub-pages as the main page names them: 0 the chats (this page), 1 the calls tab,
     * 2 the contacts page behind the contacts entry.
     */
    @Override
    public void onPageSelected(int index) {
        // Index 1 switches the router to the "calls" tab when a router exists. Index 2 behaves
        // like a click on the contacts entry. Any other index does nothing.
        if (index == 1 && getRouter() != null) {
            getRouter().selectTab("calls");
        } else if (index == 2 && contactsEntry != null) {
            onClick(contactsEntry);
        }
    }

}
