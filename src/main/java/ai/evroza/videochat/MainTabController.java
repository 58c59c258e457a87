/*
 * Drives the main screen's tab bar. It sets the content view, reads the ordered tab keys on a
 * background task, and then on the posted runnable builds one fragment per known key, binds the
 * tab bar and tracks the current page. Host lifecycle calls (resume, pause, show, activity result)
 * are passed to the fragments, and only the current page is resumed while the host is resumed. It
 * also owns a floating wallet button, per-tab badges and dots, and an animated network tip for two
 * tabs. Broadcasts registered in the constructor drive entry removal, reloading after auth and
 * friend-request counts, so onDestroy must run to unregister them.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCCallTipBar;
import com.dalveno.cmp.YcViewPager;
import com.dalveno.library.entry.TreasureBoxEntranceEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as click and long-click listener for the floating button only; both handlers ignore every
 * other view.
 */
public class MainTabController implements View.OnClickListener, View.OnLongClickListener {

    private final DalvenoMainActivity activity;
    /**
     * Handles the three actions registered in the constructor. Any broadcast that arrives while
     * the activity is null or finishing is dropped. Unknown actions fall through without effect.
     */
    private final BroadcastHelper.IntentListener broadcastReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(final Intent data) {
            if (data == null) {
                return;
            }
            Activity activity = MainTabController.this.activity;
            if (activity != null && !activity.isFinishing()) {
                String action = data.getAction();
                if ("EVENT_TREASURE_BOX_REMOVE_ENTRANCE".equals(action)) {
                    boolean deleteRequest =
                            data.getBooleanExtra("EVENT_TREASURE_BOX_REMOVE_ENTRANCE_REMOVE_REQUEST", false);
                    deleteTreasureBox(deleteRequest);
                } else if ("EVENT_INIT_SUCCESSS_AUTH".equals(action)) {
                    onInitAuthSuccess();
                } else if ("event.friends_request.number.action".equals(action)) {
                    if (taskHost != null) {
                        taskHost.post(new Runnable() {
                            @Override
                            public void run() {
                                // A missing extra yields -1, which is passed unchanged to
                                // setTabNumber.
                                int i = data.getIntExtra("event.friends.request.number", -1);
                                FileLogger.info("[wq] unreadCount:"+ i);
                                // The "evbenex" and "calls" fragments both show this count at
                                // their own tab index 2. Either may be absent from the tab order,
                                // or not yet created, in which case getFragment returns null and
                                // that fragment is skipped.
                                BaseMainFragment f = getFragment("evbenex");
                                if (f != null && f instanceof MainConversationFragment) {
                                    ((MainConversationFragment) f).setTabNumber(2, i);
                                }
                                f = getFragment("calls");
                                if (f != null && f instanceof  CallListFragment) {
                                    ((CallListFragment) f).setTabNumber(2, i);
                                }
                            }
                        });

                    }
                }
            }
        }
    };

    /**
     * Runs background work through execute and hands results back through post. When null, tab
     * loading, treasure box loading, deletion and the friend-request update are all skipped.
     */
    private TaskRunner taskHost;
    /**
     * Mirrors the host's resumed state. updateFragmentVisibility resumes the current page only
     * while this is true.
     */
    private boolean resumed = false;


    private View floatView;
    private ViewStub floatStub;
    private ImageView floatButton;
    /**
     * Limits the pulse animation and its show report to once per onHostShow, which resets it to
     * false.
     */
    private boolean floatAnimShown = false;
    /**
     * Written on background tasks in loadTreasureBox and deleteTreasureBox, and read on the main
     * thread in refreshFloatButton and onClick; volatile makes the latest assignment visible
     * across those threads.
     */
    private volatile TreasureBoxEntranceEntry treasureBoxEntry;

    /**
     * Updated only by the page-change listener, so it stays 0 until the page changes.
     */
    private int selectedPosition = 0;

    /**
     * Starts empty and is replaced whole by loadTabs. Until then indexOfTab returns -1 for every
     * key, so badge, dot, fragment and selection calls do nothing.
     */
    private CircularDeque<String> tabKeys = new CircularDeque<>();

    private YcViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter adapter;

    /**
     * Lazily read pixel height of the network tip; 0 or less means it has not been read yet.
     */
    private int cachedTipHeight = 0;
    private View evbenexTipView;
    /**
     * Three states: null is unknown, so the first expand or collapse for this tab always runs;
     * true and false suppress a repeat of the same change.
     */
    private Boolean evbenexTipShown = null;
    private View callsTipView;
    private Boolean callsTipShown = null;

    private YCCallTipBar callTipBar;

    private ListDialog actionSheet;

    private boolean visible = false;

    /**
     * Registers the receiver before building views. onDestroy is the only place it is
     * unregistered, so every instance must get onDestroy.
     */
    private MainTabController(DalvenoMainActivity activity, TaskRunner host) {
        BroadcastHelper.register(broadcastReceiver, "EVENT_TREASURE_BOX_REMOVE_ENTRANCE");
        BroadcastHelper.register(broadcastReceiver, "EVENT_INIT_SUCCESSS_AUTH");
        BroadcastHelper.register(broadcastReceiver, "event.friends_request.number.action");
        this.activity = activity;
        this.taskHost = host;
        initViews();
    }

    /**
     * Only wraps the private constructor; the views are built and the asynchronous tab load starts
     * before this returns.
     */
    public static MainTabController create(DalvenoMainActivity activity, TaskRunner host) {
        MainTabController controller = new MainTabController(activity, host);
        return controller;
    }

    /**
     * Unchecked cast: the caller's declared type decides T, so a mismatched view type fails with
     * ClassCastException at the caller's assignment.
     */
    private <T extends View> T findView(int id) {
        return (T) activity.findViewById(id);
    }

    private void initViews() {
        // Where light status bar icons are supported, the window lays out under a status bar whose
        // colour is 0 (fully transparent), with dark icons.
        if (DeviceInfo.supportsLightStatusBar()) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setStatusBarColor(0);

                View rootView = window.getDecorView();
                if (rootView != null) {
                    final int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    rootView.setSystemUiVisibility(visibility);
                }
            }
        }
        // The layout must be set before any findView call below, or every lookup returns null.
        activity.setContentView(R.layout.o1);

        viewPager = findView(R.id.azf);
        tabLayout = findView(R.id.azb);
        // Gives the pager a back-reference to this controller.
        viewPager.setTrackHost(this);
        floatStub = findView(R.id.auw);
        // Tab loading is asynchronous, so adapter stays null until the posted runnable runs, and
        // every method that needs it returns early until then.
        loadTabs();
    }

    private void onInitAuthSuccess() {
        loadTreasureBox();
    }

    /**
     * Runs on the task host. It fetches the server entry, hides the float view when the tab order
     * is not eligible, and keeps a locally stored DISABLED state over the server's status. It then
     * stores the entry, publishes it to the volatile field and refreshes the button on the main
     * thread. A null wallet manager or entry only logs.
     */
    private void loadTreasureBox() {
        if (taskHost != null) {
            taskHost.execute(new TaskCallback() {
                @Override
                public void doInBackground() {
                    YeeWalletManager walletManager = UserDataManager.getWalletManager();
                    if (walletManager == null) {
                        FileLogger.info("yee wallet get wallet data is null");
                        return;
                    }
                    try {
                        TreasureBoxEntranceEntry entry = walletManager.getTreasureBoxEntrance();
                        if (entry == null) {
                            FileLogger.info("yee wallet get TreasureBoxEntranceEntry is null");
                            return;
                        }
                        CellAdapter<String> tabCells = new CellAdapter<>();
                        tabCells.swapWith(tabKeys.copy());
                        // Eligibility depends on the current tab keys and the entry id. When not
                        // eligible the float view is hidden through a posted runnable, and nothing
                        // is stored or published, so treasureBoxEntry keeps its previous value.
                        if (!FeatureSync.checkRewardEligible(tabCells, entry.id)) {
                            taskHost.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (floatView != null) {
                                        floatView.setVisibility(View.GONE);
                                    }
                                }
                            });
                            return;
                        }

                        TreasureBoxEntranceEntry storedEntry =
                                walletManager.getTreasureBoxEntry(entry.id);

                        // Example: the server returns id X as ACTIVE while the stored X is
                        // DISABLED because the user deleted it. The server delete is sent again,
                        // the entry stays DISABLED, and the button does not show. A stored entry
                        // with a different id does not suppress anything.
                        if (storedEntry != null &&
                                storedEntry.id.equals(entry.id) &&
                                storedEntry.status.equals("DISABLED")
                        ) {
                            if (entry.status.equals("ACTIVE")) {
                                try {
                                    walletManager.deleteTreasureBox(true, entry.id);
                                } catch (ApiException e) {
                                    FileLogger.info("deleteTreasureBox error = " + e.toString());
                                }
                            }
                            // Applied even when the delete call threw, so a local dismissal always
                            // wins over the server status.
                            entry.status = "DISABLED";
                        }

                        // This stored copy is what the next load compares against, and
                        // deleteTreasureBox overwrites it with DISABLED.
                        walletManager.setTreasureBoxEntry(entry.id, entry);
                        treasureBoxEntry = entry;
                        refreshFloatButton();
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Always hops to the main thread, because its callers run on background tasks. A null entry
     * leaves the button as it is.
     */
    private void refreshFloatButton() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (treasureBoxEntry != null) {
                    if (treasureBoxEntry.status.equals("ACTIVE")) {
                        // The stub is inflated the first time an ACTIVE entry arrives. A ViewStub
                        // inflates only once, so later refreshes reuse floatView and floatButton.
                        if (floatView == null && floatStub != null) {
                            floatView = floatStub.inflate();
                            floatButton = findView(R.id.a2a);

                            floatButton.setOnClickListener(MainTabController.this);
                            floatButton.setOnLongClickListener(MainTabController.this);
                        }
                        floatView.setVisibility(View.VISIBLE);
                        // This report fires on every ACTIVE refresh, while the pulse and the
                        // second report below fire once per onHostShow.
                        WalletReporter.reportToChannel("OTC_invite", "float_btn_show", "float_btn_show");
                        FeatureSync.setWalletImage(treasureBoxEntry.icon, floatButton);

                        if (!floatAnimShown) {
                            floatAnimShown = true;
                            ViewAnimations.pulseView(floatView, true, 4000);
                            WalletReporter.reportToChannel("MainFloatWindow", "MainFloatWindowShow", treasureBoxEntry.id);
                        }
                        // When shouldPopup is set, the treasure box is shown on every ACTIVE
                        // refresh, including the one after each onHostShow reload.
                        if (treasureBoxEntry.shouldPopup) {
                            FeatureSync.showTreasureBox(activity, treasureBoxEntry);
                        }
                    } else if (floatView != null) {
                        floatView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Also true when activity is null, so background tasks treat a missing activity like a
     * finishing one.
     */
    public final boolean isActivityFinished() {
        return activity == null || activity.isFinishing();
    }

    /**
     * Works in two phases: the order is read and saved on the task host, then the adapter, pager
     * and tab bar are built in a posted runnable. Both phases check isActivityFinished, because
     * the activity can finish between them.
     */
    private void loadTabs() {
        if (taskHost != null) {
            taskHost.execute(new TaskCallback() {
                @Override
                public void doInBackground() {
                    if (isActivityFinished()) {
                        return;
                    }
                    tabKeys = MainTabOrderHelper.getMainTabs();
                    MainTabOrderHelper.saveCurrentOrder(tabKeys);
                    taskHost.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityFinished()) {
                                return;
                            }
                            adapter = new TabPagerAdapter(activity.getSupportFragmentManager(), MainTabController.this, viewPager);
                            adapter.setTabs(tabKeys);
                            // A limit equal to the tab count keeps every page alive once it is
                            // created, so getFragmentAt keeps finding fragments for pages that are
                            // off screen.
                            viewPager.setOffscreenPageLimit(tabKeys.size());
                            viewPager.setAdapter(adapter);
                            // setupWithViewPager recreates the tabs from the adapter, so the
                            // custom tab views can only be bound after it, which setupTabViews
                            // does next.
                            tabLayout.setupWithViewPager(viewPager);
                            setupTabViews(tabLayout, tabKeys);
                            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(final int position) {
                                    if (DebugFlags.DEBUG) {
                                        FileLogger.info("onPageSelected : " + position);
                                    }
                                    // The position is recorded before recomputing visibility, so
                                    // the newly selected page resumes and the previous one pauses.
                                    selectedPosition = position;
                                    updateFragmentVisibility();
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                            // Initial pass, so that if the host is already resumed the first page
                            // resumes without waiting for a page change.
                            updateFragmentVisibility();
                        }
                    });
                }
            });
        }
    }

    /**
     * Binds the custom views by index, skipping any key past the current tab count. Only the
     * "evbenex" tab gets a double-tap handler, which scrolls its conversation list to the unread
     * items.
     */
    private void setupTabViews(TabLayout tabLayout, CircularDeque<String> tabKeys) {
        if (tabLayout == null || tabKeys == null) {
            return;
        }
        for (int i = 0; i < tabKeys.size(); i++) {
            if (tabLayout.getTabCount() > i) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    final String key = tabKeys.get(i);
                    int txtId = -1;
                    int imgId = -1;
                    boolean canDoubleClick = false;
                    switch (key) {
                        case "asset":
                            txtId = R.string.ang;
                            imgId = R.drawable.iz;
                            break;
                        case "calls":
                            txtId = R.string.anh;
                            imgId = R.drawable.j0;
                            break;
                        case "discover":
                            txtId = R.string.ani;
                            imgId = R.drawable.j1;
                            break;
                        case "me":
                            txtId = R.string.anj;
                            imgId = R.drawable.j2;
                            break;
                        case "evbenex":
                            txtId = R.string.anl;
                            imgId = R.drawable.j3;
                            canDoubleClick = true;
                            break;
                        default:
                            break;
                    }
                    // Every tab uses the same custom layout, with its title and icon filled from
                    // the ids chosen above.
                    tab.setCustomView(R.layout.nx);
                    View tab_view = tab.getCustomView();
                    TextView txtTitle = tab_view.findViewById(R.id.b3o);
                    txtTitle.setText(txtId);
                    ImageView imgView = tab_view.findViewById(R.id.b3l);
                    imgView.setImageResource(imgId);
                    if (canDoubleClick) {
                        // onTouch always returns false, so normal tab selection still happens on
                        // each tap. The double tap is detected alongside it within 500 ms.
                        tab_view.setOnTouchListener(new DoubleTapListener(new DoubleTapListener.DoubleTapCallback() {
                            @Override
                            public void onDoubleTap() {
                                BaseMainFragment fragment = getFragment(key);
                                if (fragment != null && fragment instanceof MainConversationFragment) {
                                    ((MainConversationFragment) fragment).scrollToUnreadVisible();
                                }
                            }
                        }, 500));
                    }
                }
            }
        }
    }

    /**
     * Resumes exactly the current item, and only while the host is resumed; every other page is
     * paused. Example: resumed and current item 2 of 5, so page 2 gets resumePage and pages 0, 1,
     * 3 and 4 get pausePage if they are running. A null pager gives curPos -1, so all pages pause.
     * The isPageResumed checks make repeated calls no-ops, and positions whose fragment has not
     * been created are skipped.
     */
    private void updateFragmentVisibility() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int curPos = viewPager == null ? -1 : viewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            if (resumed && i == curPos) {
                BaseMainFragment fragment = adapter.getFragmentAt(i);
                if (fragment != null && !fragment.isPageResumed()) {
                    fragment.resumePage();
                }
            } else {
                BaseMainFragment fragment = adapter.getFragmentAt(i);
                if (fragment != null && fragment.isPageResumed()) {
                    fragment.pausePage();
                }
            }
        }
    }

    /**
     * Linear search that returns -1 for an empty key, before tabs load, or for an unknown key.
     * With duplicate keys the first match wins.
     */
    private int indexOfTab(String key) {
        if (TextUtils.isEmpty(key) || tabKeys == null) {
            return -1;
        }
        for (int i = 0; i < tabKeys.size(); i++) {
            if (key.equals(tabKeys.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: 0 or a negative count gives "", which clears the badge; 7 gives "7"; 150 gives
     * "99+".
     */
    public void setTabBadgeCount(String tabKey, int badgeCount) {
        String str = "";
        if (badgeCount > 0) {
            if (badgeCount > 99) {
                str = "99+";
            } else {
                str += badgeCount;
            }
        }
        setTabBadge(tabKey, str);
    }

    // tab view tag flags: 2 = badge shown, 4 = dot shown
    public void setTabBadge(String tabKey, final String badgeText) {
        // Non-empty text shows the badge container and sets flag 2; empty text hides it and clears
        // flag 2. A key not in tabKeys, or a tab without a custom view, is ignored.
        int posIdx = indexOfTab(tabKey);
        if (posIdx < 0 || tabLayout == null || posIdx >= tabLayout.getTabCount()) {
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(posIdx);
        if (tab == null) {
            return;
        }
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }
        // The flag tag is stored on the tab's custom view, so it is kept per tab and starts unset
        // for a fresh view.
        Integer tabFlag = (Integer)customView.getTag(R.id.b3k);
        TextView txtBadge = customView.findViewById(R.id.b3r);
        if (txtBadge == null) {
            return;
        }

        if (!TextUtils.isEmpty(badgeText)) {
            tab.getCustomView().findViewById(R.id.b3p).setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams bdLayout = (ViewGroup.MarginLayoutParams)txtBadge.getLayoutParams();
            if (bdLayout != null) {
                // Text longer than one character, such as "12" or "99+", gets 4 dp side margins; a
                // single digit gets none.
                if (badgeText.length() > 1) {
                    bdLayout.leftMargin = ScreenUtils.dpToPx(4);
                    bdLayout.rightMargin = bdLayout.leftMargin;
                } else {
                    bdLayout.leftMargin = 0;
                    bdLayout.rightMargin = 0;
                }
                txtBadge.setLayoutParams(bdLayout);
            }
            txtBadge.setText(badgeText);
            customView.setTag(R.id.b3k, IntFlags.addFlag(tabFlag, 2));
        } else {
            txtBadge.setText("");
            customView.findViewById(R.id.b3p).setVisibility(View.GONE);
            customView.setTag(R.id.b3k, IntFlags.removeFlag(tabFlag, 2));
        }
        // Hiding the dot after every badge change means a dot is never left visible once the badge
        // state has been updated.
        setTabDot(tabKey, false);
    }

    public void setTabDot(String tabKey, final boolean show) {
        // Hiding is a no-op unless flag 4 is set. While flag 2 (badge) is set, a dot that is not
        // already flagged leaves dot null, so asking to show a dot over a badge does nothing.
        int posIdx = indexOfTab(tabKey);
        if (posIdx < 0 || tabLayout == null || posIdx >= tabLayout.getTabCount()) {
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(posIdx);
        if (tab == null) {
            return;
        }
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }
        Integer tabFlag = (Integer)customView.getTag(R.id.b3k);
        if (!show && !IntFlags.hasFlag(tabFlag, 4)) {
            return;
        }
        View dot = null;
        if (IntFlags.hasFlag(tabFlag, 2)) {
            if (IntFlags.hasFlag(tabFlag, 4)) {
                dot = customView.findViewById(R.id.b3m);
                dot.setVisibility(View.GONE);
                tabFlag = IntFlags.removeFlag(tabFlag, 4);
                customView.setTag(R.id.b3k, tabFlag);
            }
        } else {
            dot = customView.findViewById(R.id.b3m);
        }
        if (dot == null) {
            return;
        }
        if (show) {
            dot.setVisibility(View.VISIBLE);
            customView.setTag(R.id.b3k, IntFlags.addFlag(tabFlag, 4));
        } else {
            dot.setVisibility(View.GONE);
            customView.setTag(R.id.b3k, IntFlags.removeFlag(tabFlag, 4));
        }
    }

    /**
     * Maps the key to an index through tabKeys, then uses the adapter's per-position lookup.
     * Returns null before tabs load, for unknown keys, or before that page's fragment has been
     * instantiated.
     */
    public BaseMainFragment getFragment(String key) {
        int posIdx = indexOfTab(key);
        if (adapter == null || posIdx < 0 || posIdx >= adapter.getCount()) {
            return null;
        }
        return adapter.getFragmentAt(posIdx);
    }

    /**
     * The upper bound is the pager's attached child view count rather than the tab count, so a
     * page whose view is not yet attached cannot be selected.
     */
    public void selectTab(String key) {
        int idx = indexOfTab(key);
        if (idx < 0 || idx >= viewPager.getChildCount()) {
            return;
        }
        viewPager.setCurrentItem(idx, true);
    }

    /**
     * onPageSelected(arg) is called right after the animated switch starts, and it is skipped when
     * the fragment is not yet created.
     */
    public void selectTabWithArg(String key, int arg) {
        int idx = indexOfTab(key);
        if (idx < 0 || idx >= viewPager.getChildCount()) {
            return;
        }
        viewPager.setCurrentItem(idx, true);
        BaseMainFragment fragment = getFragment(key);
        if (fragment != null) {
            fragment.onPageSelected(arg);
        }
    }

    /**
     * Inflates the call tip lazily, once. Returns null when the stub is not found. An inflate
     * failure is swallowed in release builds and rethrown in debug builds.
     */
    public YCCallTipBar getCallTipBar() {
        if (callTipBar == null) {
            ViewStub callTipStub = findView(R.id.axr);
            if (callTipStub == null) {
                return callTipBar;
            }
            try {
                View callTipView = callTipStub.inflate();
                callTipBar = callTipView.findViewById(R.id.axq);
            } catch (Throwable e) {
                if (DebugFlags.DEBUG) {
                    throw new RuntimeException("inflate call tip bar error", e);
                }
            }
        }
        return callTipBar;
    }

    /**
     * Returns the fragment's own page tag, not its tab key, and "unknown" when the pager, adapter
     * or fragment is missing.
     */
    public String getCurrentTabName() {
        String tabKey = "unknown";
        if (viewPager != null) {
            int position = viewPager.getCurrentItem();
            if (adapter != null && position >= 0 && position < adapter.getCount()) {
                BaseMainFragment fragment = adapter.getFragmentAt(position);
                if (fragment != null) {
                    tabKey = fragment.getPageTag();
                }
            }
        }
        return tabKey;
    }

    /**
     * Resets the once-per-show pulse, reloads the wallet entry, and calls onMoveBackResume on
     * every created fragment. Does nothing once the activity is finishing.
     */
    public void onHostShow() {
        Activity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        floatAnimShown = false;
        loadTreasureBox();

        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                BaseMainFragment fragment = adapter.getFragmentAt(i);
                if (fragment != null) {
                    fragment.onMoveBackResume();
                }
            }
        }
    }

    /**
     * The flag is set before recomputing visibility so that the current page resumes.
     */
    public void onResume() {
        resumed = true;
        if (DebugFlags.DEBUG) {
            FileLogger.info("main tab onResume == ");
        }

        updateFragmentVisibility();
    }

    /**
     * Clearing the flag first makes updateFragmentVisibility pause every page, including the
     * current one.
     */
    public void onPause() {
        resumed = false;
        if (DebugFlags.DEBUG) {
            FileLogger.info("main tab onPause == ");
        }
        updateFragmentVisibility();
    }

    /**
     * Only unregisters the broadcast receiver. Fragments and views are left to the activity.
     */
    public void onDestroy() {
        if (DebugFlags.DEBUG) {
            FileLogger.info("main tab onDestroy == ");
        }
        BroadcastHelper.unregister(broadcastReceiver);
    }

    /**
     * Every created fragment receives every result, so each one must filter by requestCode itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                BaseMainFragment fragment = adapter.getFragmentAt(i);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Any error from the tip animation is logged and swallowed, so the caller is never
     * interrupted.
     */
    public void refreshNetworkTip(boolean connected, String tabKey) {
        try {
            if (connected) {
                collapseTipForTab(tabKey);
            } else {
                expandTipForTab(tabKey);
            }
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("main controller refresh network tip error", e);
        }
    }

    /**
     * A positive height is read once and then reused. A dimension of 0 would be read again on
     * every call.
     */
    private int getTipHeight() {
        if (cachedTipHeight <= 0) {
            cachedTipHeight = activity.getResources().getDimensionPixelSize(R.dimen.ke);
        }
        return cachedTipHeight;
    }

    /**
     * Must run on the UI thread. A null state means unknown, so the first call always animates.
     * Keys other than "evbenex" and "calls" are ignored.
     */
    private void collapseTipForTab(String tabKey) {
        ThreadUtils.ensureUiThread();
        if ("evbenex".equals(tabKey)) {
            if (evbenexTipShown != null && !evbenexTipShown) {
                return;
            }
            // The state is recorded only after the animation has started, so a second collapse is
            // skipped until an expand runs.
            collapseTipView(tabKey);
            evbenexTipShown = false;
        } else if ("calls".equals(tabKey)) {
            if (callsTipShown != null && !callsTipShown) {
                return;
            }
            collapseTipView(tabKey);
            callsTipShown = false;
        }
    }

    /**
     * Over 500 ms the alpha fades from 1 to 0.5 while the height shrinks from full to 0. Each
     * frame the height is (1 - t) * h; for example, with h = 120 px and t = 0.25 the height is 90
     * px. After the final frame the finished flag stops further layout changes, and the view is
     * then set to GONE through a posted runnable.
     */
    private void collapseTipView(final String tabKey) {
        if (TextUtils.isEmpty(tabKey)) {
            return;
        }
        AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F) {
            boolean finished = false;
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (!finished) {
                    // The tip is looked up on every frame rather than captured, so it follows
                    // whatever getTipView returns for this key.
                    final View tipView = getTipView(tabKey);
                    if (tipView != null) {
                        ViewGroup.LayoutParams layoutParams = tipView.getLayoutParams();
                        layoutParams.height = (int)((1F - interpolatedTime) * getTipHeight());
                        tipView.requestLayout();
                        if (interpolatedTime == 1F) {
                            tipView.post(new Runnable() {
                                @Override
                                public void run() {
                                    tipView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
                if (interpolatedTime == 1F) {
                    finished = true;
                }
            }
        };
        alpha.setDuration(500);
        View tipView = getTipView(tabKey);
        if (tipView != null) {
            tipView.clearAnimation();
            tipView.startAnimation(alpha);
        }
    }

    /**
     * Both keys inflate from the same stub id, and a ViewStub can be inflated only once: once it
     * is gone, a key shares the tip the other key inflated.
     */
    private View getTipView(final String tabKey) {
        if (DebugFlags.DEBUG) {
            ThreadUtils.ensureUiThread();
        }
        if ("evbenex".equals(tabKey)) {
            if (evbenexTipView == null) {
                ViewStub tipStub = findView(R.id.b0n);
                if (tipStub == null) {
                    return callsTipView;
                }
                evbenexTipView = tipStub.inflate();
                // A tap on the tip opens the network connection screen, passing "scenerio" = 1 in
                // its arguments. The "calls" tip below does the same.
                evbenexTipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putInt("scenerio", 1);
                        DalvenoContainerActivity.presentFragmentWithAnim(activity, NetworkConnFragment.class, args, 2);
                    }
                });
            }
            return evbenexTipView;
        } else if ("calls".equals(tabKey)) {
            if (callsTipView == null) {
                ViewStub tipStub = findView(R.id.b0n);
                if (tipStub == null) {
                    return evbenexTipView;
                }
                callsTipView = tipStub.inflate();
                callsTipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putInt("scenerio", 1);
                        DalvenoContainerActivity.presentFragmentWithAnim(activity, NetworkConnFragment.class, args, 2);
                    }
                });
            }
            return callsTipView;
        } else {
            return null;
        }
    }

    private void expandTipForTab(String tabKey) {
        ThreadUtils.ensureUiThread();
        if ("evbenex".equals(tabKey)) {
            if (evbenexTipShown != null && evbenexTipShown) {
                return;
            }
            // Mirrors collapseTipForTab: a repeat expand is skipped until a collapse runs, and
            // keys other than the two tabs are ignored.
            expandTipView(tabKey);
            evbenexTipShown = true;
        } else if ("calls".equals(tabKey)) {
            if (callsTipShown != null && callsTipShown) {
                return;
            }
            expandTipView(tabKey);
            callsTipShown = true;
        }
    }

    /**
     * Grows the tip from 1 px to full height over 500 ms while the alpha rises from 0.5 to 1. Each
     * frame the height is t * h; for example, with h = 120 px and t = 0.5 the height is 60 px. The
     * label and icon are reset and the view made visible before the animation starts.
     */
    private void expandTipView(final String tabKey) {
        if (TextUtils.isEmpty(tabKey)) {
            return;
        }
        AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F) {
            boolean finished = false;
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (!finished) {
                    final View tipView = getTipView(tabKey);
                    if (tipView != null) {
                        ViewGroup.LayoutParams layoutParams = tipView.getLayoutParams();
                        layoutParams.height = (int) (interpolatedTime * getTipHeight());
                        tipView.requestLayout();
                    }
                }
                if (interpolatedTime == 1F) {
                    finished = true;
                }
            }
        };
        View tipView = getTipView(tabKey);
        if (tipView != null) {
            alpha.setDuration(500);
            TextView tipLabel = tipView.findViewById(R.id.aze);
            tipLabel.setText(R.string.b6t);
            ImageView tipImg = tipView.findViewById(R.id.azc);
            tipImg.setImageResource(R.drawable.am7);
            tipView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = tipView.getLayoutParams();
            layoutParams.height = 1;
            tipView.setLayoutParams(layoutParams);

            tipView.clearAnimation();
            tipView.startAnimation(alpha);
        }
    }

    /**
     * Taps are briefly disabled to absorb rapid repeats. Only the float button with a non-empty
     * action reacts. For the id "NewUserBonusAct" the action is parsed as a UiAction and
     * dispatched; if parsing returns null, the action is opened as a web URL instead. Every other
     * id opens the treasure box dialog.
     */
    @Override
    public void onClick(View view) {
        ViewUtils.disableClickTemporarily(view);

        if (view != null && view == floatButton) {
            if (treasureBoxEntry != null && !TextUtils.isEmpty(treasureBoxEntry.action)) {
                if ("NewUserBonusAct".equals(treasureBoxEntry.id)) {
                    UiAction uiAction = UiAction.parse(treasureBoxEntry.action);
                    if (uiAction != null) {
                        uiAction.dispatch(activity);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("web_url", treasureBoxEntry.action);
                        args.putBoolean("web_enable_title", true);
                        args.putBoolean("web_enable_nav_bar", false);
                        WebViewActivity.startFragmentActivity(activity, WebViewActivity.class, CommonWebFragment.class, "",
                                args);
                    }
                    WalletReporter.reportToChannel("MainFloatWindow", "MainFloatWindowClick", treasureBoxEntry.id);
                } else {
                    FeatureSync.showTreasureBoxDialog(activity, treasureBoxEntry, true);
                    WalletReporter.reportToChannel("OTC_invite", "float_btn_click", "float_btn_click");
                }
            }
        }
    }

    /**
     * On the task host, marks the current entry DISABLED, stores it and refreshes the button, so
     * the button hides even if the server call later fails. The server delete runs only when
     * isDeleteRequest is true. The stored DISABLED entry is what loadTreasureBox later checks
     * against the server's status. With no current entry, nothing is changed or reported.
     */
    private void deleteTreasureBox(final boolean isDeleteRequest) {
        if (taskHost != null) {
            taskHost.execute(new TaskCallback() {
                @Override
                public void doInBackground() {
                    YeeWalletManager walletManager = UserDataManager.getWalletManager();
                    if (walletManager == null) {
                        FileLogger.info("yee wallet get wallet data is null");
                        return;
                    }

                    if (treasureBoxEntry != null) {
                        treasureBoxEntry.status = "DISABLED";

                        walletManager.setTreasureBoxEntry(treasureBoxEntry.id, treasureBoxEntry);

                        refreshFloatButton();

                        if (isDeleteRequest) {
                            try {
                                walletManager.deleteTreasureBox(true, treasureBoxEntry.id);
                            } catch (ApiException e) {
                                FileLogger.info("deleteTreasureBox error = " + e.toString());
                            }
                        }
                        WalletReporter.reportToChannel("MainFloatWindow", "MainFloatWindowDelete", treasureBoxEntry.id);
                    }
                }
            });
        }
    }

    /**
     * Shows a one-item action sheet, dismissing any previous one first so only one is open.
     * Tapping the item opens a confirmation, and only the positive button deletes, after checking
     * again that the tapped text is the delete item.
     */
    private void showDeleteMenu(final Context context) {
        DialogUtils.dismissDialog(actionSheet);
        actionSheet = null;
        actionSheet = new ListDialog(context);

        List<String> items = new ArrayList<>();
        final String delItemName = context.getString(R.string.jw);

        items.add(delItemName);
        actionSheet.setItems(items);
        actionSheet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Activity activity = MainTabController.this.activity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                ConfirmDialog txtConfirm = new ConfirmDialog(activity);
                txtConfirm.setMessage(activity.getString(R.string.ar9));
                txtConfirm.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String menuText = actionSheet.getItemText(position);
                        if (delItemName.equals(menuText)) {
                            deleteTreasureBox(true);
                            WalletReporter.reportSimple("MainFloatWindowDelete", treasureBoxEntry.id);
                        }
                    }
                });
                txtConfirm.setNegativeButton(R.string.bb, null);
                txtConfirm.show();
            }
        });
        actionSheet.show();
    }

    /**
     * Returning true consumes the long press, so the click handler does not also fire for it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v != null && v == floatButton) {
            showDeleteMenu(activity);
            return true;
        }
        return false;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Keeps an ordered list used by getItem and getCount, and a map keyed "tab" + position holding
     * the fragment actually attached at each position, which the controller reads through
     * getFragmentAt.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter{

        private ArrayList<BaseMainFragment> fragments = new ArrayList<>();
        final HashMap<String, BaseMainFragment> fragmentsByKey = new HashMap<>();
        final MainTabController host;

        final ViewPager pager;

        public TabPagerAdapter(FragmentManager fm, MainTabController host, ViewPager pager) {
            super(fm);
            this.pager = pager;
            this.host = host;
        }

        public BaseMainFragment getFragmentAt(int position) {
            return fragmentsByKey.get(tabKey(position));
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * The FragmentManager may return an existing fragment instead of the one from getItem.
         * When that fragment is a different instance of the same class, it takes the new one's
         * slot in the list. Example: list [A1, B1] and the manager returns A0 for position 0; add
         * gives [A0, A1, B1] and remove gives [A0, B1]. The map entry "tab0" becomes A0 either
         * way.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseMainFragment fragment =
                    (BaseMainFragment) super.instantiateItem(container, position);
            BaseMainFragment newFragment = null;
            if (position < fragments.size()) {
                newFragment = fragments.get(position);
            }
            if (DebugFlags.DEBUG) {
                FileLogger.info("fragment : " + fragment + " ,newFragment : " + newFragment + " ,curPos : " + pager.getCurrentItem()
                        + " ,position : " + position);
            }
            // an existing fragment of the same type replaces the newly created one
            if (fragment != null && fragment != newFragment && fragment.getClass().isInstance(newFragment) ) {
                if (position < fragments.size()) {
                    fragments.add(position, fragment);
                    fragments.remove(newFragment);
                }
            }
            fragmentsByKey.put(tabKey(position), fragment);
            // Only the current page triggers a visibility pass, so a freshly attached current page
            // can resume at once.
            if (fragment != null && pager.getCurrentItem() == position) {
                host.updateFragmentVisibility();
            }
            return fragment;
        }

        /**
         * Keys are built from the position alone, so the map maps page positions, not tab names.
         */
        private String tabKey(int position) {
            return "tab" + position;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Rebuilds the list in key order and overwrites the map entry for each new position. A
         * null deque is ignored, and unknown keys add no fragment.
         */
        void setTabs(CircularDeque<String> orderedKeys) {
            if (orderedKeys == null) {
                return;
            }
            fragments.clear();
            for (int i = 0; i < orderedKeys.size(); i++) {
                final String key = orderedKeys.get(i);
                BaseMainFragment fragment = null;
                switch (key) {
                    case "asset":
                        fragment = new AssetsFragment();
                        break;
                    case "calls":
                        fragment = new CallListFragment();
                        break;
                    case "discover":
                        fragment = new DiscoveryFragment();
                        break;
                    case "me":
                        fragment = new MeFragment();
                        break;
                    case "evbenex":
                        fragment = new MainConversationFragment();
                        break;
                    default:
                        break;
                }
                if (fragment != null) {
                    fragmentsByKey.put(tabKey(i), fragment);
                    fragments.add(fragment);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged treat every page as changed, so all pages are
         * re-instantiated after setTabs.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * Counts ACTION_DOWN events and fires when the second down comes within intervalMs of the
     * first, using the wall clock. Example with 500 ms: downs at 0 and 300 fire the callback and
     * reset the count. Downs at 0 and 700 do not fire; 700 becomes the new first down, so a
     * further down at 900 fires.
     */
    public static class DoubleTapListener implements View.OnTouchListener {

        private int clickCount = 0;
        private long firstClickTime = 0;
        private long secondClickTime = 0;
        /**
         * This default is always replaced by the constructor's value.
         */
        private int intervalMs = 500;

        private DoubleTapCallback callback;

        public interface DoubleTapCallback {
            void onDoubleTap();
        }

        public DoubleTapListener(DoubleTapCallback callback, int intervalMs) {
            this.callback = callback;
            this.intervalMs = intervalMs;
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                this.clickCount++;

                if (1 == this.clickCount) {
                    firstClickTime = System.currentTimeMillis();
                } else if (2 == this.clickCount) {
                    secondClickTime = System.currentTimeMillis();
                    // two times click less than interval means double click
                    if (secondClickTime - firstClickTime < this.intervalMs) {
                        if (callback != null) {
                            callback.onDoubleTap();
                        }
                        this.clickCount = 0;
                        this.firstClickTime = 0;
                    } else {
                        this.firstClickTime = this.secondClickTime;
                        this.clickCount = 1;
                    }

                    secondClickTime = 0;
                }

            }
            // Returning false leaves the view's own touch handling, including tab selection,
            // untouched.
            return false;
        }

    }
}
