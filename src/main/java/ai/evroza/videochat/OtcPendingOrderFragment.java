/*
 * Lets the user set up OTC pending orders through two form pages, buy at index 0 and sell at index
 * 1, alongside a horizontal coin list and a title-bar button that shows the selected fiat
 * currency. onCreateView builds the title bar, pager and list. loadData then reads the wallet
 * defaults, applies any incoming order entry and calls refreshOrders. refreshOrders shows the
 * current pair on both forms, fetches the publish-order config for the logged-in user and pushes
 * it into both forms and the coin list. selectedToken (the coin) and selectedSymbol (the fiat
 * currency) form the shared selection; list clicks and picker results change it and trigger
 * another refresh.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.cmp.YcViewPager;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCPendingOrderEntry;
import com.dalveno.library.entry.OTCSupportCurrencyEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class OtcPendingOrderFragment extends BaseLoadingFragment implements View.OnClickListener {

    private LinearLayout rootView;
    private Bundle arguments;
    /**
     * Order entry passed in by the caller. When it is set, loadData selects its coin, currency and
     * form, and may load its offer.
     */
    private OTCPendingOrderEntry detailEntry;
    /**
     * Read with Bundle.getInt, so it is 0 when absent. Values 1 and 2 pick the analytics action in
     * trackAdsPage.
     */
    private int pageType;

    private YCTitleBar titleBar7;
    private TabLayout tabLayout;
    private YcViewPager viewPager;
    private RecyclerView currencyList;
    private ImageView filterButton;
    /**
     * The adapter's instantiateItem rebinds these two fields to the instances actually attached to
     * the pager.
     */
    private OtcPendingOrderFormFragment buyFragment;
    private OtcPendingOrderFormFragment sellFragment;

    private DonateConfig account;
    /**
     * Fiat currency, shown as the title bar's positive text.
     */
    private String selectedSymbol;
    /**
     * Coin selected in the horizontal list. It defaults to "BTC" when a wallet account exists.
     */
    private String selectedToken;
    /**
     * Last config returned by OtcApi.getPublishOrderConfig. It is written in the submitted task
     * and read in the Runnable posted after it.
     */
    private OTCPendingOrderEntry latestOrder;
    private OTCSupportCurrencyEntry supportCurrency;
    private CurrencyAdapter currencyAdapter;

    private AccountManager2 loginSession;
    private LoginEntry loginEntry;
    private TaskRunner taskRunner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskRunner = new TaskRunner(this);
        arguments = getArguments();
        if (arguments != null) {
            detailEntry = (OTCPendingOrderEntry) arguments.getSerializable("key_detail_entry");
            pageType = arguments.getInt("key_page_type");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.eq, container, false);
        // appBarLayout must be assigned before openWebsite runs, because openWebsite sets its
        // state list animator.
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.an3);

        titleBar7 = (YCTitleBar) rootView.findViewById(R.id.an2);
        openWebsite();

        tabLayout = (TabLayout) rootView.findViewById(R.id.akz);
        viewPager = (YcViewPager) rootView.findViewById(R.id.aut);
        filterButton = (ImageView) rootView.findViewById(R.id.a3v);
        filterButton.setOnClickListener(this);

        viewPager.setTrackHost(this);
        // getFragmentManager is used, so the form pages are added to the same manager as this
        // fragment rather than to a child manager.
        PendingOrderPagerAdapter pagerAdapter = new PendingOrderPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        currencyList = (RecyclerView) rootView.findViewById(R.id.afg);

        // loadData runs after the pager adapter exists, because its posted code uses buyFragment
        // and sellFragment.
        loadData();

        trackAdsPage();

        return rootView;
    }

    private void trackAdsPage() {
        // Page type 1 reports "init" and page type 2 reports "suspend". Any other value reports
        // nothing.
        if (pageType == 1) {
            OtcAnalytics.trackEvent("pg_ads", "init");
        } else if (pageType == 2) {
            OtcAnalytics.trackEvent("pg_ads", "suspend");
        }
    }

    private void loadData() {
        taskRunner.execute(new TaskCallback() {
            @Override
            public void doInBackground() {

                account = UserDataManager.getWalletManager();
                // Without a wallet account, both selections stay null and are passed on as null.
                if (account != null) {
                    selectedSymbol = account.getOtcSelectedCurrency();
                    selectedToken = "BTC";
                }

                taskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        // The title first shows the wallet default and is overwritten below if an
                        // entry was passed in.
                        titleBar7.setPositiveText(selectedSymbol);
                        // The currency adapter must exist before the entry branch calls
                        // selectCurrencyIndex on it.
                        setupCurrencyList();

                        //fill data from income
                        if (detailEntry != null) {

                            // Values from the incoming entry replace the wallet defaults set
                            // above.
                            // The entry's symbol is the coin and its currency the fiat; its
                            // token names an offer to load.
                            selectedToken = detailEntry.symbol;
                            selectedSymbol = detailEntry.currency;
                            titleBar7.setPositiveText(selectedSymbol);

                            // A result of -1 means the entry's coin is not in the list, so no
                            // scroll happens.
                            int position = currencyAdapter.selectCurrencyIndex(detailEntry.symbol);
                            if (position != -1) {
                                currencyList.scrollToPosition(position);
                            }

                            //detail data
                            boolean isHasDeal = !TextUtils.isEmpty(detailEntry.token);
                            //buy sell
                            if ("OTC_BUY".equals(detailEntry.type)) {
                                // For example, an OTC_BUY entry with a non-empty token moves to
                                // page 0 and passes that token to buyFragment.loadOrder. An empty
                                // token only switches the page, and a type other than OTC_BUY or
                                // OTC_SELL switches nothing.
                                viewPager.setCurrentItem(0);
                                if (isHasDeal) {
                                    buyFragment.loadOrder(detailEntry.token);
                                }
                            } else if ("OTC_SELL".equals(detailEntry.type)) {
                                viewPager.setCurrentItem(1);
                                if (isHasDeal) {
                                    sellFragment.loadOrder(detailEntry.token);
                                }
                            }
                        }

                        // This runs whether or not an entry was given, using the selection as it
                        // stands after any overrides.
                        refreshOrders(selectedToken, selectedSymbol);
                    }
                });
            }
        });
    }

    private void setupCurrencyList() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        currencyList.setLayoutManager(linearLayoutManager);

        // The adapter's currency list is replaced later by setCurrencies, once refreshOrders has
        // fetched the config.
        currencyAdapter = new CurrencyAdapter(activity, taskRunner, account, filterButton, "");
        currencyAdapter.setOnItemClickListener(new CurrencyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, String item, int position) {
                // Tapping the coin that is already selected does nothing. Any other position
                // becomes selected, the list redraws and the orders reload for the new coin.
                if (position != currencyAdapter.selectedIndex) {
                    currencyAdapter.selectedIndex = position;
                    currencyAdapter.notifyDataSetChanged();
                    selectedToken = item;
                    refreshOrders(selectedToken, selectedSymbol);
                }
            }
        });
        currencyList.setAdapter(currencyAdapter);
        // ScreenUtils converts 8 dp to pixels for the horizontal offset.
        currencyList.offsetChildrenHorizontal(ScreenUtils.dpToPx(8));
    }

    /**
     * Configures the title bar: back navigation, a flat app bar, colors and title. Its positive
     * button opens WalletSelectCoinFragment in KEY_OTC_LEGAL_STYLE under request code 16, and that
     * result sets selectedSymbol.
     */
    protected void openWebsite() {
        titleBar7.setNavigationIcon(R.drawable.ah2);
        titleBar7.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        // StateListAnimator exists from API 21 on. A single entry with an empty state set matches
        // every state, which pins the app bar elevation at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[]{}, ObjectAnimator.ofFloat(appBarLayout, "elevation", 0));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }
        setTitleBarColor(R.color.a3);
        titleBar7.setTitleTextColor(getResources().getColor(R.color.lt));
        titleBar7.setTitle(getString(R.string.agv));

        titleBar7.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(WalletSelectCoinFragment.KEY_SELECT_STYLE, WalletSelectCoinFragment.KEY_OTC_LEGAL_STYLE);
                DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, WalletSelectCoinFragment.class, bundle, 16,
                        1);
            }
        });
        titleBar7.setBackgroundResource(R.color.ep);
    }

    /**
     * Fixed two-page adapter whose titles and fragments share indexes: 0 is the buy form and 1 is
     * the sell form.
     */
    class PendingOrderPagerAdapter extends FragmentPagerAdapter {

        String[] titles = new String[]{
                getString(R.string.abk),
                getString(R.string.ah_)
        };
        List<Fragment> fragments = new ArrayList<>();

        /**
         * Creates both forms, sets this fragment as their payment listener, and stores them in
         * buyFragment and sellFragment.
         */
        PendingOrderPagerAdapter(FragmentManager fm) {
            super(fm);
            buyFragment = OtcPendingOrderFormFragment.newInstance(0);
            buyFragment.setPaymentListener(OtcPendingOrderFragment.this);
            sellFragment = OtcPendingOrderFormFragment.newInstance(1);
            sellFragment.setPaymentListener(OtcPendingOrderFragment.this);
            fragments.add(buyFragment);
            fragments.add(sellFragment);
        }

        /**
         * FragmentPagerAdapter.instantiateItem can return a fragment the fragment manager already
         * holds instead of the one from getItem, for example after recreation. So the returned
         * page gets the listener again and replaces the matching field, and later calls reach the
         * form actually shown. Any position other than 0 is treated as the sell form.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            OtcPendingOrderFormFragment page = (OtcPendingOrderFormFragment) fragment;
            page.setPaymentListener(OtcPendingOrderFragment.this);
            if (position == 0) {
                buyFragment = page;
            } else {
                sellFragment = page;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only positions 0 and 1 are valid, matching the two fragments.
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * Returns pageType as read from the arguments.
     */
    public int showProgressDialogNow() {
        return pageType;
    }

    @Override
    public void onClick(View v) {
        if (v == filterButton) {
            Bundle bundle = new Bundle();
            bundle.putString(WalletSelectCoinFragment.KEY_SELECT_STYLE, WalletSelectCoinFragment.KEY_OTC_COIN_STYLE);
            // Passes the current list index to the picker, and the result comes back under request
            // code 17.
            bundle.putInt(WalletSelectCoinFragment.KEY_OTC_COIN_POSITION, currencyAdapter.selectedIndex);
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, WalletSelectCoinFragment.class, bundle, 17,
                    1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled. Code 16 sets the fiat currency, 17 sets the coin,
        // and 19 refreshes with the current selection. For 16 and 17, a missing intent or an empty
        // name returns without any change or refresh.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 16) {
                if (data == null) {
                    return;
                }
                String name = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                selectedSymbol = name;
                titleBar7.setPositiveText(name);
                refreshOrders(selectedToken, selectedSymbol);
            } else if (requestCode == 17) {
                if (data == null) {
                    return;
                }
                String name = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                selectedToken = name;
                // The adapter's selectedIndex is read after selectCurrency. When it is negative,
                // the scroll is skipped.
                currencyAdapter.selectCurrency(name);
                if (currencyAdapter.selectedIndex >= 0) {
                    currencyList.smoothScrollToPosition(currencyAdapter.selectedIndex);
                }
                refreshOrders(selectedToken, selectedSymbol);
            } else if (requestCode == 19) {
                refreshOrders(selectedToken, selectedSymbol);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check makes a repeated call harmless after the runner has been dropped.
        if (taskRunner != null) {
            taskRunner.cancelAll();
            taskRunner = null;
        }
    }

    /**
     * Reloads the pending-order config for a coin and a fiat currency. The first posted Runnable
     * shows a progress dialog and the requested pair on both forms right away. The submitted task
     * then checks the login, calls the API and posts the outcome back, and each outcome dismisses
     * the dialog. Every posted step returns early if the activity is no longer alive.
     */
    public void refreshOrders(final String token, final String symbol) {
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                showProgressDialog();
                if (buyFragment != null) {
                    buyFragment.showOrderSummary(token, symbol);
                }
                if (sellFragment != null) {
                    sellFragment.showOrderSummary(token, symbol);
                }
            }
        });

        taskRunner.submit(new SafeTask() {

            @Override
            public void doInBackground() {

                // When the user is not logged in, only the dialog is dismissed: no message is
                // shown and no request is made.
                if (!ensureLoggedIn()) {
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            dismissProgressDialog();
                        }
                    });
                    return;
                }
                // Fills account if it is still null. The return value is not used here.
                ensureAccount();

                try {
                    latestOrder = OtcApi.getPublishOrderConfig(loginEntry, token, symbol);
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {

                            if (!isActivityAlive()) {
                                return;
                            }

                            // A null config shows the as7 message and leaves the forms and the
                            // list unchanged.
                            if (latestOrder == null) {
                                showToast(R.string.as7);
                            } else {
                                if (buyFragment != null) {
                                    buyFragment.updateOrder(latestOrder);
                                }
                                if (sellFragment != null) {
                                    sellFragment.updateOrder(latestOrder);
                                }

                                if (latestOrder.supportCurrency != null) {
                                    if (latestOrder.supportCurrency.symbols != null) {
                                        // The stored currency and the list are updated only when
                                        // the config carries a symbols list.
                                        supportCurrency = latestOrder.supportCurrency;
                                        // The index is looked up in the list the adapter holds
                                        // after setCurrencies replaces it.
                                        currencyAdapter.setCurrencies(latestOrder.supportCurrency.symbols);
                                        // Re-finds the selected coin in the new list. A result of
                                        // -1 means it is missing, so no scroll happens.
                                        int position = currencyAdapter.selectCurrencyIndex(selectedToken);
                                        if (position != -1) {
                                            currencyList.scrollToPosition(position);
                                        }
                                    }
                                }
                            }
                            // This is reached for both a null and a non-null config.
                            dismissProgressDialog();
                        }
                    });
                } catch (ApiException e) {
                    // The message is chosen in the task and declared final so the posted Runnable
                    // can capture it.
                    final String message;
                    // A statusNo of -1 gets the aqz message. Response codes 900 and 901 use the
                    // label parsed from the error detail, or an empty string when none is found.
                    // Anything else gets the as7 message.
                    if (e.statusNo == -1) {
                        message = activity.getString(R.string.aqz);
                    } else if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                        if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                            message = pendingRecord.label;
                        } else {
                            message = "";
                        }
                    } else {
                        message = activity.getString(R.string.as7);
                    }
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {

                            if (!isActivityAlive()) {
                                return;
                            }

                            dismissProgressDialog();
                            showToast(message);
                        }
                    });
                }
            }
        });


    }

    /**
     * Must run off the UI thread. Once loginEntry is cached, the session lookup is skipped; this
     * holds because loginEntry is only ever set from loginSession. The entry is still re-read from
     * the session on every call. Returns true only for a non-null entry that reports isLoggedIn,
     * and false when no account manager is available.
     */
    private boolean ensureLoggedIn() {
        ThreadUtils.ensureNonUiThread();

        boolean logIn = false;
        if (loginEntry == null) {
            if (loginSession == null) {
                loginSession = UserDataManager.getAccountManager();
            }
            if (loginSession == null) {
                return false;
            }
        }
        loginEntry = loginSession.getLoginEntry();
        if (loginEntry != null && loginEntry.isLoggedIn()) {
            logIn = true;
        }
        return logIn;
    }

    /**
     * Must run off the UI thread. Fetches the wallet account once if it is missing and returns
     * whether one is now held.
     */
    private boolean ensureAccount() {
        ThreadUtils.ensureNonUiThread();
        if (account == null) {
            account = UserDataManager.getWalletManager();
        }
        if (account != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both overloads show a snackbar on the host activity, one from a string and one from a string
     * resource.
     */
    protected void showToast(String text) {
        SnackbarUtils.showSnackbar(activity, text, -1);
    }

    protected void showToast(int resId) {
        SnackbarUtils.showSnackbar(activity, resId, -1);
    }

    @Override
    public String getPageName() {
        return "page_otc_pending_order_main_fragment";
    }
}
