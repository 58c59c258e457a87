/*
 * Hosts the OTC trading screen as a ViewPager with four tabs keyed buy, sell, order and record,
 * each backed by its own child fragment. onCreate reads the starting tab and trade parameters from
 * the arguments. onCreateView inflates the layout, and bindViews starts setupTabs, which builds
 * the key list in a task and then, in a posted Runnable, creates the adapter, the tab fragments,
 * the custom tab views and the page listener before selecting the starting tab. The index in
 * tabKeys is the tab position that buildTabs, setupTabViews and selectTab all rely on. Page
 * changes report an analytics event and ask every tab fragment to refresh, and activity results
 * are forwarded to every page.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class OtcMainFragment extends BaseContainerFragment {

    private Bundle arguments;
    /**
     * Key of the tab to open first: buy, sell, order or record. Null or any other value leaves the
     * pager on position 0.
     */
    private String pageType;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View bottomBar;

    private TaskRunner taskRunner;
    private TabPagerAdapter pagerAdapter;
    /**
     * Tab pages in tabKeys order. buildTabs clears and refills this list, and the page listener
     * calls onRefresh on each entry.
     */
    private ArrayList<BaseContainerFragment> tabFragments = new ArrayList<>();
    /**
     * Tab keys whose index is the pager position. setupTabs replaces this list before the tabs are
     * built.
     */
    private CircularDeque<String> tabKeys = new CircularDeque<>();
    /**
     * Last selected pager position, used as the side being left in the tab-switch event. It starts
     * at 0, matching the pager's first page.
     */
    private int currentTab;

    /**
     * The OTC type, token, symbol and currency come from the arguments, and buildTabs passes them
     * on to each tab fragment.
     */
    private String otcType;
    private String token;
    private String symbol;
    private String currency;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupTabs needs the runner, so it is created here, before onCreateView runs.
        taskRunner = new TaskRunner(this);
        arguments = getArguments();
        if (arguments != null) {
            pageType = arguments.getString("key_page_type");
            otcType = arguments.getString("key_otc_type");
            token = arguments.getString("key_token");
            symbol = arguments.getString("key_symbol");
            currency = arguments.getString("key_currency");
            // A non-empty OTC type overrides key_page_type. "OTC_SELL" opens the buy tab, and any
            // other value, such as "OTC_BUY", opens the sell tab.
            if (!TextUtils.isEmpty(otcType)) {
                if (TextUtils.equals(otcType, "OTC_SELL")) {
                    pageType = "buy";
                } else {
                    pageType = "sell";
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.gd, container, false);
        setTitleBarColor(R.color.a3);
        bindViews(rootView);

        return rootView;
    }

    private void bindViews(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.b11);
        tabLayout = (TabLayout) v.findViewById(R.id.b12);
        bottomBar = v.findViewById(R.id.du);

        // The tabs are set up only after the pager, tab layout and bottom bar are found, since the
        // posted setup code uses them.
        setupTabs();
    }

    private void setupTabs() {
        if (taskRunner != null) {
            taskRunner.execute(new TaskCallback() {
                @Override
                public void doInBackground() {
                    // If the activity is already gone, setup is skipped entirely and the pager is
                    // left without an adapter.
                    if (isActivityGone()) {
                        return;
                    }
                    // The order of these adds fixes tab positions 0 to 3, which selectTab,
                    // getTabType and getTabTrackName hard-code.
                    tabKeys = new CircularDeque<>();
                    tabKeys.add("buy");
                    tabKeys.add("sell");
                    tabKeys.add("order");
                    tabKeys.add("record");
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view work runs in the posted Runnable and is dropped if the
                            // activity is no longer alive by then.
                            if (!isActivityAlive()) {
                                return;
                            }
                            // The adapter must exist before buildTabs runs, because buildTabs
                            // hands it the fragment list.
                            pagerAdapter = new TabPagerAdapter(OtcMainFragment.this, getChildFragmentManager());
                            buildTabs(tabKeys, pageType, token, otcType, symbol, currency);
                            // A limit equal to the tab count, which is 4, keeps every page alive
                            // while the user switches tabs.
                            viewPager.setOffscreenPageLimit(tabKeys.size());
                            viewPager.setAdapter(pagerAdapter);
                            // setupWithViewPager creates one tab per adapter page. setupTabViews
                            // then replaces each tab's view, so it has to come after this call.
                            tabLayout.setupWithViewPager(viewPager);
                            setupTabViews(tabLayout, tabKeys);
                            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    if (DebugFlags.enabled) {
                                        FileLogger.info("onPageSelected : " + position);
                                    }

                                    //current type
                                    String currentType = getTabType(currentTab);
                                    //next type
                                    String nextType = getTabTrackName(position);
                                    // For example, moving from tab 0 to tab 2 reports
                                    // trackEvent("btn_ads", "buy"). Leaving tab 3 reports nothing,
                                    // because getTabType returns an empty string for 3.
                                    if (!TextUtils.isEmpty(nextType) && !TextUtils.isEmpty(currentType)) {
                                        OtcAnalytics.trackEvent(nextType, currentType);
                                    }

                                    // currentTab is updated only after the event, so the event
                                    // still sees the previous tab.
                                    currentTab = position;

                                    if (tabFragments != null) {
                                        for (BaseContainerFragment fragment : tabFragments) {
                                            // Every tab fragment is refreshed on each page change,
                                            // not only the selected one.
                                            fragment.onRefresh();
                                        }
                                    }
                                }
                            });
                            // selectTab runs after the listener is registered, so a jump to a
                            // non-zero starting tab also passes through onPageSelected and is
                            // reported.
                            selectTab();
                        }
                    });
                }
            });
        }
    }

    /**
     * Creates one fragment per known key in tabKeys order and gives the list to pagerAdapter,
     * which must already exist. The buy key is served by OtcSellMarketFragment and the sell key by
     * OtcBuyMarketFragment. An unknown key adds no page, and arguments are attached only when the
     * token is non-empty. A null key list returns at once and leaves the adapter untouched.
     */
    public void buildTabs(CircularDeque<String> tabKeys, String pageType, String token, String type, String symbol, String currency) {
        if (tabKeys == null) {
            return;
        }
        // Clearing first means a repeat call replaces the pages instead of appending to them.
        tabFragments.clear();
        for (int i = 0; i < tabKeys.size(); i++) {
            String key = tabKeys.get(i);
            BaseContainerFragment fragment = null;
            switch (key) {
                case "buy":
                    fragment = new OtcSellMarketFragment();
                    break;
                case "sell":
                    fragment = new OtcBuyMarketFragment();
                    break;
                case "order":
                    fragment = OrdersFragment.setUpListeners();
                    break;
                case "record":
                    fragment = OrderListFragment.setUpListeners();
                    break;
                default:
                    break;
            }
            if (fragment != null) {
                if (!TextUtils.isEmpty(token)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("key_otc_type", type);
                    bundle.putString("key_token", token);
                    bundle.putString("key_symbol", symbol);
                    bundle.putString("key_currency", currency);
                    fragment.setArguments(bundle);
                }
                tabFragments.add(fragment);
            }
        }
        pagerAdapter.setFragments(tabFragments);
    }

    /**
     * Any other pageType, including null, leaves the pager where it is.
     */
    private void selectTab() {
        if ("buy".equals(pageType)) {
            viewPager.setCurrentItem(0);
        } else if ("sell".equals(pageType)) {
            viewPager.setCurrentItem(1);
        } else if ("order".equals(pageType)) {
            viewPager.setCurrentItem(2);
        } else if ("record".equals(pageType)) {
            viewPager.setCurrentItem(3);
        }
    }

    /**
     * Shows or hides the bottom bar and the tab strip together. Both views come from bindViews, so
     * onCreateView must have run first.
     */
    public void setBottomBarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
        tabLayout.setVisibility(visibility);
    }

    /**
     * Gives each tab a custom view holding the label and icon for its key. The tab-count check
     * skips keys beyond the tabs that exist, and null tabs are passed over.
     */
    private void setupTabViews(TabLayout tabLayout, CircularDeque<String> tabKeys) {
        if (tabLayout == null || tabKeys == null) {
            return;
        }

        for (int i = 0; i < tabKeys.size(); i++) {
            if (tabLayout.getTabCount() > i) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab == null) {
                    continue;
                }
                String key = tabKeys.get(i);
                int textRes = -1, iconRes = -1;
                switch (key) {
                    case "buy":
                        textRes = R.string.ahf;
                        iconRes = R.drawable.i7;
                        break;
                    case "sell":
                        textRes = R.string.ahj;
                        iconRes = R.drawable.i_;
                        break;
                    case "order":
                        textRes = R.string.ahh;
                        iconRes = R.drawable.i9;
                        break;
                    case "record":
                        textRes = R.string.ahi;
                        iconRes = R.drawable.i8;
                        break;
                    default:
                        break;
                }
                // Each tab inflates its own custom layout. The label text uses a color state list,
                // so its color can change with the view's state.
                tab.setCustomView(R.layout.nx);
                View tabView = tab.getCustomView();
                TextView textView = (TextView) tabView.findViewById(R.id.b3o);
                textView.setTextColor(getResources().getColorStateList(R.color.ko));
                textView.setText(textRes);
                ImageView imageView = (ImageView) tabView.findViewById(R.id.b3l);
                imageView.setImageResource(iconRes);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to every page the adapter returns, skipping any that are null.
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment item = pagerAdapter.getItem(i);
                if (item != null) {
                    item.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public String getPageName() {
        return "YCOtcMainFragment";
    }

    /**
     * Names the tab being left, for the tab-switch event: 0 is buy, 1 is sell and 2 is ads. Any
     * other position, including 3, gives an empty string, which suppresses the event.
     */
    public String getTabType(int position) {

        String type = "";
        switch (position) {
            case 0:
                type = "buy";
                break;
            case 1:
                type = "sell";
                break;
            case 2:
                type = "ads";
                break;
        }

        return type;
    }

    /**
     * Names the tab being entered: btn_buy, btn_sell, btn_ads or btn_records for positions 0 to 3,
     * and an empty string for any other position.
     */
    public String getTabTrackName(int position) {
        String tabName = "";
        switch (position) {
            case 0:
                tabName = "btn_buy";
                break;
            case 1:
                tabName = "btn_sell";
                break;
            case 2:
                tabName = "btn_ads";
                break;
            case 3:
                tabName = "btn_records";
                break;
        }
        return tabName;
    }
}
