/*
 * Hosts a three-page tab screen: a pager with a custom tab strip, a search button, an overflow
 * menu, and per-tab unread badges that are summed into the main tab controller. createContentView
 * inflates the layout and calls setupViews, which wires the pager adapter, tab views and
 * page-change listener, registers a connectivity listener and schedules online-state checks.
 * Message 1 on the TaskRunner drives refreshOnlineState, which reads the cached connection state
 * in a submitted task and posts the result back to the router. updateChildVisibility keeps only
 * the selected child page resumed while this fragment is resumed. onDestroy clears the static
 * instance, tears down the loading views, unregisters the listener and releases the handler.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveno.cmp.YcViewPager;
import com.dalveno.fts.ui.YCFtsActivity;
import com.dalveno.ui.DalvenoContainerActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class EvbeNexFragment extends BaseMainFragment implements View.OnClickListener{

    /**
     * Weak, so the static handle does not keep a destroyed fragment reachable; set in onCreate,
     * cleared in onDestroy and read through tryFirstLoad.
     */
    static WeakReference<EvbeNexFragment> instance;

    /**
     * Title resources indexed by tab position; setupViews reads one entry per tab, so the tab
     * count must not exceed the three entries here.
     */
    final int[] tabTitles = {R.string.avq, R.string.avp, R.string.avr};
    /**
     * Last badge count for each tab, kept so setTabBadge can report the sum of all three to the
     * main tab controller whenever a single tab changes.
     */
    private int count0 = 0;
    private int count1 = 0;
    private int count2 = 0;

    private TabPagerAdapter pagerAdapter;
    private ViewGroup rootView7 = null;
    private YcViewPager viewPager = null;
    private TabLayout tabLayout = null;
    private FrameLayout searchButton;
    private FrameLayout menuButton;
    private ImageView placeholderView;

    private boolean pendingRefresh = false;
    /**
     * Set once setupViews runs; refreshOnlineState returns early until then.
     */
    private boolean viewCreated = false;

    /**
     * Only message 1 is handled. Callers send it once immediately and once after 1500 ms, so the
     * network state is read twice, the second time 1500 ms later.
     */
    private TaskRunner handler = new TaskRunner(this) {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what){
                refreshOnlineState();
            }
        }
    };

    private BroadcastHelper.IntentListener connectivityReceiver = new BroadcastHelper.IntentListener(){
        @Override
        public void onIntent(Intent intent) {
            // A null intent maps to an empty action, which fails the equality check, so nothing is
            // sent.
            String action = intent == null ? "" : intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                handler.sendEmpty(1);
                handler.sendEmptyDelayed(1, 1500L);
            }
        }
    };

    private ViewGroup loadingContainer;
    private ProgressBar progressBar;

    public EvbeNexFragment() {
        super("page_evbenex");
    }

    /**
     * Returns the live instance, or null if none was created yet, if it was destroyed, or if the
     * weak reference has been cleared.
     */
    public static EvbeNexFragment tryFirstLoad(){
        return null == instance ? null : instance.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published here and cleared in onDestroy, so tryFirstLoad only returns a fragment that
        // lies between those two calls.
        instance = new WeakReference<>(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView7 = (ViewGroup) inflater.inflate(R.layout.qt, container, false);
        loadingContainer = (ViewGroup) rootView7.findViewById(R.id.b4w);
        progressBar = (ProgressBar) loadingContainer.findViewById(R.id.b25);
        // The loading spinner is shown from here until releaseViews hides and detaches it during
        // onDestroy.
        progressBar.setVisibility(View.VISIBLE);
        setupViews();
        return rootView7;
    }

    private void setupViews(){
        // Marked before the views are looked up, so the refreshes queued at the end of this method
        // are not skipped by refreshOnlineState.
        viewCreated = true;
        View tabView = rootView7.findViewById(R.id.b4x);
        viewPager = (YcViewPager) tabView.findViewById(R.id.al_);
        tabLayout = (TabLayout) tabView.findViewById(R.id.al9);
        searchButton = (FrameLayout) tabView.findViewById(R.id.al7);
        placeholderView = (ImageView) tabView.findViewById(R.id.al6);
        menuButton = (FrameLayout) tabView.findViewById(R.id.al8);
        viewPager.setTrackHost(this);
        searchButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        viewPager.setCanScrollHorizontally(false);
        pagerAdapter = new TabPagerAdapter(getChildManager(), this);
        // A limit of 3 covers all three pages, so no page is torn down when another is selected,
        // and getFragmentAt keeps returning each instantiated page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager made one tab per adapter page. Each tab gets the custom layout, whose
        // title is filled from tabTitles and whose badge views setTabBadge later updates.
        for(int i = 0; i < tabLayout.getTabCount(); i++){
            int tabTitleRes = tabTitles[i];
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.qy);
            TextView tabNameView = (TextView) tab.getCustomView().findViewById(R.id.b3q);
            tabNameView.setText(tabTitleRes);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (DebugFlags.debugOn){
                    FileLogger.info("TabEvbeNex : onPageSelected : " + position);
                }
                updateChildVisibility();
            }

        });
        // Run once now, because the listener above only fires on later page changes.
        updateChildVisibility();

        // The receiver is registered from a queued task and is skipped if the activity is already
        // gone when that task runs.
        handler.submit(new TaskCallback() {
            @Override
            public void run() {
                if (isActivityGone())
                    return;
                BroadcastHelper.register(connectivityReceiver, ConnectivityManager.CONNECTIVITY_ACTION);
            }
        });
        handler.sendEmpty(1);
        handler.sendEmptyDelayed(1, 1500L);
    }

    /**
     * Returns -1 before setupViews has assigned the pager.
     */
    public int getCurrentTabIndex(){
        return null == viewPager ? -1 : viewPager.getCurrentItem();
    }

    /**
     * Returns without doing anything for an out-of-range index, a missing tab or a tab without a
     * custom view. Negative counts are clamped to 0, and 0 hides the badge and clears its text.
     */
    public void setTabBadge(int tabIndex, int count){
        TabLayout tabs = tabLayout;
        if (tabIndex < 0 || null == tabs || tabIndex >= tabs.getTabCount())
            return;
        TabLayout.Tab tabObj = tabs.getTabAt(tabIndex);
        if (null == tabObj)
            return;
        View tabView = tabObj.getCustomView();
        if (null == tabView)
            return;
        TextView tabBadge = (TextView) tabView.findViewById(R.id.b3r);
        if (count < 0)
            count = 0;
        // Only indexes 0 to 2 are stored; with three tabs, the range check above keeps tabIndex
        // inside that set.
        switch (tabIndex){
            case 0:
                count0 = count;
                break;
            case 1:
                count1 = count;
                break;
            case 2:
                count2 = count;
                break;
        }
        // Counts above 99 display as "99+", and any text of two or more characters gets 4 dp side
        // margins. For example, 7 gets no margins, while 12 and 150 (shown as "99+") get 4 dp on
        // each side.
        if (count > 0){
            View badgeLayout = tabView.findViewById(R.id.b3p);
            badgeLayout.setVisibility(View.VISIBLE);
            String badgeString;
            if (count > 99){
                badgeString = "99+";
            }else {
                badgeString = "" + count;
            }
            ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams) tabBadge.getLayoutParams();
            if (null != layoutParam) {
                if (badgeString.length() > 1) {
                    layoutParam.leftMargin = ScreenUtils.dpToPx(4);
                    layoutParam.rightMargin = layoutParam.leftMargin;
                } else {
                    layoutParam.leftMargin = 0;
                    layoutParam.rightMargin = 0;
                }
                tabBadge.setLayoutParams(layoutParam);
            }
            tabBadge.setText(badgeString);
        }
        else {
            View badgeLayout = tabView.findViewById(R.id.b3p);
            badgeLayout.setVisibility(View.GONE);
            tabBadge.setText("");
        }
        // The router receives the raw sum, not the capped text; for example, 3 + 0 + 120 gives
        // 123.
        MainTabController mainTabController = getRouter();
        if (null != mainTabController) {
            mainTabController.setTabBadgeCount("evbenex", count0 + count1 + count2);
        }
    }

    /**
     * Works in two hops. The submitted task reads the cached connection flag, then the posted
     * runnable checks the activity is still alive before passing that flag to the router's
     * refreshNetworkTip.
     */
    private void refreshOnlineState() {
        if (!viewCreated) {
            return;
        }

        handler.submit(new TaskCallback() {
            @Override
            public void run() {
                final boolean connected = NetworkMonitor.isCachedConnected();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone())
                            return;
                        MainTabController tabController = getRouter();
                        if (null != tabController) {
                            tabController.refreshNetworkTip(connected, "evbenex");
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops and detaches the loading spinner. Any error during teardown is swallowed, and the
     * finally block nulls both references either way, so a second call does nothing.
     */
    private void releaseViews() {
        if (null != loadingContainer) {
            try {
                loadingContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                progressBar.setIndeterminateDrawable(null);
                progressBar.setAnimation(null);
                rootView7.removeView(loadingContainer);
            } catch (Throwable th) {

            } finally {
                loadingContainer = null;
                progressBar = null;
            }
        }
    }

    /**
     * Re-syncs child pages and re-reads the network state each time this page resumes, using the
     * same now-and-1500 ms pair as setup.
     */
    @Override
    protected void onPageResumeHook() {
        updateChildVisibility();
        handler.sendEmpty(1);
        handler.sendEmptyDelayed(1, 1500L);
    }

    /**
     * Forwards the move-back event to each instantiated child page, but only while the host
     * activity exists and is not finishing. Pages not yet instantiated are skipped because
     * getFragmentAt returns null for them.
     */
    @Override
    public void onMoveBackResume() {
        super.onMoveBackResume();
        Activity host = getHostActivity();
        if (null != host && !host.isFinishing()){
            if (null != pagerAdapter) {
                int count = pagerAdapter.getCount();
                for (int i = 0; i < count; i++){
                    BaseMainFragment fragment = pagerAdapter.getFragmentAt(i);
                    if (null != fragment){
                        fragment.onMoveBackResume();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first, so tryFirstLoad stops returning this fragment during teardown.
        instance = null;
        releaseViews();
        // Unregistered before the handler is released and nulled, because the receiver sends
        // messages through handler.
        BroadcastHelper.unregister(connectivityReceiver);
        if (null != handler){
            handler.release();
            handler = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before either button is handled.
        if (isRapidClick()){
            return;
        }
        if (v == searchButton){
            FragmentActivity hostActivity = getHostActivity();
            Intent intent = new Intent(hostActivity, YCFtsActivity.class);
            startActivity(intent);
            ActivityTransition.pageFinishSide(hostActivity);
        }else if (v == menuButton){
            showOverflowMenu();
        }
    }

    private void showOverflowMenu() {
        PopupMenuHelper popupMenuHelper = new PopupMenuHelper(
                getHostActivity(),
                menuButton, Gravity.TOP | Gravity.END, 0, R.style.o5);
        final android.view.Menu popupMenu = popupMenuHelper.getMenu();
        popupMenuHelper.getMenuInflater().inflate(R.menu.i, popupMenu);
        popupMenuHelper.setOnMenuItemClickListener(new PopupMenuHelper.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null item maps to id 0, which matches none of the menu ids checked below.
                int actionId = item == null ? 0 : item.getItemId();

                if (actionId == R.id.ads) {
                    Bundle args = new Bundle();
                    args.putString("evbenex_extra_from", "evbenex_extra_from-newconversation");
                    DalvenoContainerActivity.presentFragmentWithAnim(
                            getHostActivity(),
                            AddFriendFragment.class,
                            args,
                            1);

                }else if (actionId == R.id.adt) {
                    GroupSearchAdapter.openCreateGroup(getHostActivity());
                }else if (actionId == R.id.agr){
                    // scanning starts right away only when the camera permission is already granted
                    if (!PermissionHelper.requestCameraForActivity(getHostActivity(), 16)){
                        startQrScan();
                    }
                }
                return false;
            }
        });
        popupMenuHelper.show();
    }

    /**
     * While this fragment is not resumed, every resumed child is paused. Otherwise only the child
     * at the current index is resumed and the others are paused. For example, with current item 1
     * and this fragment resumed, page 1 resumes if paused, and pages 0 and 2 pause if resumed.
     * Each child's isResumed is checked first, so no page is paused or resumed twice.
     */
    private void updateChildVisibility(){
        if (null == pagerAdapter)
            return;
        int count = pagerAdapter.getCount();
        int currentIndex = viewPager == null ? -1 : viewPager.getCurrentItem();
        for (int i = 0; i < count; i++){
            BaseTabFragment childPage;
            if (!isResumed() || i != currentIndex){
                childPage = pagerAdapter.getFragmentAt(i);
                if (null != childPage && childPage.isResumed()){
                    childPage.pausePage();
                }
            }else {
                childPage = pagerAdapter.getFragmentAt(i);
                if (null != childPage && !childPage.isResumed()){
                    childPage.resumePage();
                }
            }
        }
    }

    /**
     * Supplies the pager's three pages and records each instantiated page under a position key, so
     * the outer fragment can reach pages by index.
     */
    static class TabPagerAdapter extends BaseTabPagerAdapter {

        final EvbeNexFragment owner;
        final int count = 3;
        final HashMap<String, BaseTabFragment> fragments = new HashMap<>();

        public TabPagerAdapter(FragmentManager fm, EvbeNexFragment owner) {
            super(fm);
            this.owner = owner;
        }

        public BaseTabFragment getFragmentAt(int pageIndex){
            // Null until the page at that index has been instantiated, and for any index outside 0
            // to 2.
            return fragments.get(tagForPosition(pageIndex));
        }

        @Override
        public Fragment getItem(int position) {
            BaseTabFragment fragment = null;
            switch (position){
                case 0:
                    fragment = new MainConversationFragment();
                    break;
                case 1:
                    fragment = new CallListFragment();
                    break;
                case 2:
                    break;
            }
            if (null != fragment){
                // The host tab is set again in instantiateItem on whatever object the base adapter
                // returns there.
                fragment.setHostTab(owner);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            BaseTabFragment btf = (BaseTabFragment) obj;
            btf.setHostTab(owner);
            fragments.put(tagForPosition(position), btf);
            // When the page being added is the current one, visibility is re-synced now that
            // getFragmentAt can find it, so that page can be resumed right away.
            if (position == owner.viewPager.getCurrentItem()){
                owner.updateChildVisibility();
            }
            return obj;
        }

        private String tagForPosition(int position) {
            return "tab" + position;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return count;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles scanner results for request code 110. The result string and the rect flag go to
        // handleScanResult. An analytics event is logged when no string came back and the rect
        // flag is unset, which includes a null data intent.
        if (requestCode == 110) {
            String param = null;
            boolean isRect = false;
            if (null != data){
                param = data.getStringExtra("result");
                isRect = data.getBooleanExtra("capture.activity.extra.rect.qrcode.back", false);
                QrScannerLauncher.handleScanResult(getHostActivity(), param, isRect);
            }
            if (param == null && !isRect) {
                Analytics.logAlternateEventWithParam(getHostActivity(), "QRcode", "scanQRcode", "NonQRcode:" + Build.MODEL);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 16 matches the camera request made from the overflow menu. Scanning starts only
        // when the first result is a grant, and an empty result array does nothing.
        if (requestCode == 16 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrScan();
            }
        }
    }

    private void startQrScan(){
        QrScannerLauncher.launchScanner(getHostActivity());
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "QRcode", "scanQRcode", "Message");
    }

    @Override
    public void onPageSelected(int index) {
        // Ignores negative indexes and any index not below the pager's current count of child
        // views.
        if (index >= 0 && null != viewPager) {
            if (index < viewPager.getChildCount()) {
                viewPager.setCurrentItem(index);
            }
        }
    }

    @Override
    public String getPageTag() {
        return "mainEvbeNex";
    }
}
