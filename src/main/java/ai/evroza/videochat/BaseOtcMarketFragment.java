/*
 * Shows an OTC market page with a horizontal token strip, a fiat picker, payment and sort filters
 * and a slide-down amount search. onCreate reads the launch arguments. onCreateView wires the
 * views and starts a background load of the stored fiat and the fiat-to-symbol map. Each filter
 * change updates a public field (selectedToken, selectedFiat, amount, paymentWay or sortOrder) and
 * then calls refreshData. The subclasses shown set orderType and attach the order list in their
 * own onCreateView after calling this one. Picker results come back through onActivityResult with
 * request code 1010 for fiat and 2020 for token.
 */
package ai.evroza.videochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.OTCAllCurrencyEntry;
import com.dalveno.library.entry.OTCPendingOrderEntry;
import com.dalveno.library.entry.OTCSupportCurrencyEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseOtcMarketFragment extends RefreshableListFragment
{
    /**
     * Committed search amount. It is copied from the input only when the search button is tapped,
     * and written back into the input when the panel reopens.
     */
    public String amount = "";
    /**
     * Chosen payment method as its raw value; empty means no payment filter.
     */
    public String paymentWay = "";
    /**
     * Sort key set from the order menu: cTimeDESC by default, or priceASC or priceDESC.
     */
    public String sortOrder = "cTimeDESC";
    private OTCAllCurrencyEntry allCurrencyEntry;
    /**
     * Symbol for selectedFiat taken from the all-currency map; it becomes null when the map has no
     * entry for that fiat.
     */
    public String currencySymbol = "";
    /**
     * Precision value for selectedToken read from dataStore; stays -1 until a token is chosen in
     * the strip.
     */
    public Integer tokenIndex = -1;

    /**
     * OTC_BUY or OTC_SELL in the subclasses shown. Analytics labels use the opposite word: buy for
     * OTC_SELL, sell otherwise.
     */
    protected String orderType;
    public String selectedToken;
    public String selectedFiat;
    /**
     * Loaded from UserDataManager by several background paths, each of which reloads it only while
     * it is still null.
     */
    protected DonateConfig dataStore;
    protected ContactManager accountInfo;
    protected TaskRunner asyncLoader;
    private InputMethodManager inputMethodManager;

    private ImageView backButton;
    protected TextView headerText;
    protected TextView fiatText;
    private ViewGroup fiatSelector;
    private ImageView moreTokenButton;
    private ViewGroup searchPanel;
    private View maskView;
    private EditText amountInput;
    private TextView searchButton;
    private ViewGroup paymentFilter;
    private ViewGroup orderFilter;
    private ViewGroup searchToggle;

    private TextView titleText;
    private TextView paymentText;
    private TextView orderText;

    private RecyclerView coinList;
    private CurrencyAdapter coinAdapter;

    /**
     * Launch arguments read in onCreate. They become null, not empty, when the arguments bundle
     * lacks the key.
     */
    public String initialOtcType = "";
    public String initialToken = "";
    public String initialSymbol = "";
    public String initialCurrency = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        asyncLoader = new TaskRunner(activity);
        // dataStore is still null on first creation, so the wallet and contact managers are loaded
        // in a background task. Later code rechecks dataStore for null before using it.
        if(dataStore == null) {
            asyncLoader.runInBackground(new TaskCallback()
            {
                @Override
                public void doInBackground()
                {
                    dataStore = UserDataManager.getWalletManager();
                    accountInfo = UserDataManager.getContactManager();
                }
            });
        }

        // Bundle.getString returns null for a missing key; later reads guard these fields with
        // TextUtils.isEmpty.
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            initialOtcType = bundle.getString("key_otc_type");
            initialToken = bundle.getString("key_token");
            initialSymbol = bundle.getString("key_symbol");
            initialCurrency = bundle.getString("key_currency");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Later callbacks test asyncLoader for null, so clearing it here stops new background work
        // from being queued after destroy.
        if(asyncLoader != null)
        {
            asyncLoader.destroy();
            asyncLoader = null;
        }
    }

    @Override
    protected void initContent() {}

    @Override
    public String getPageName()
    {
        return "YCOTCBaseMarketFragment";
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.pu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = rootView;

        backButton = (ImageView) view.findViewById(R.id.a3k);
        headerText = (TextView) view.findViewById(R.id.at0);
        fiatText = (TextView) view.findViewById(R.id.ar1);
        fiatSelector = (ViewGroup) view.findViewById(R.id.a6u);
        moreTokenButton = (ImageView) view.findViewById(R.id.a3v);
        searchPanel = (ViewGroup) view.findViewById(R.id.a2m);
        maskView = view.findViewById(R.id.a2n);
        amountInput = (EditText) searchPanel.findViewById(R.id.aqv);
        searchButton = (TextView) searchPanel.findViewById(R.id.aqx);
        ViewGroup filterPanel = (ViewGroup) view.findViewById(R.id.ac4);
        paymentFilter = (ViewGroup) filterPanel.findViewById(R.id.a71);
        orderFilter = (ViewGroup) filterPanel.findViewById(R.id.a7b);
        searchToggle = (ViewGroup) filterPanel.findViewById(R.id.a6a);
        titleText = (TextView) filterPanel.findViewById(R.id.ap7);
        paymentText = (TextView) filterPanel.findViewById(R.id.arn);
        orderText = (TextView) filterPanel.findViewById(R.id.asw);

        searchButton.setClickable(false);

        searchButton.setOnClickListener(this);
        maskView.setOnClickListener(this);
        paymentFilter.setOnClickListener(this);
        orderFilter.setOnClickListener(this);
        searchToggle.setOnClickListener(this);

        backButton.setOnClickListener(this);
        moreTokenButton.setOnClickListener(this);
        fiatSelector.setOnClickListener(this);

        // retryButton comes from the superclass; here it gets a new label and opens the
        // pending-order page (see onClick).
        retryButton.setOnClickListener(this);
        retryButton.setText(activity.getResources().getString(R.string.agv));
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        //support top coins
        coinList = (RecyclerView) view.findViewById(R.id.afg);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // horizontal orientation
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        coinList.setLayoutManager(layoutManager);
        coinAdapter = new CurrencyAdapter(activity, asyncLoader, dataStore, moreTokenButton, initialSymbol);
        coinAdapter.setOnItemClickListener(new CurrencyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String symbole, int index) {
                // Only a change of index redraws the strip; tapping the already selected coin does
                // nothing here.
                if (index != coinAdapter.selectedIndex) {
                    coinAdapter.selectedIndex = index;
                    coinAdapter.notifyDataSetChanged();
                }
            }
        });
        coinAdapter.setOnCurrencySelectListener(new CurrencyAdapter.OnCurrencySelectListener() {
            @Override
            public void onCurrencySelected(String currencyName) {
                // Ignores empty names and the current token (case-insensitive), so reselecting
                // does not reload. Otherwise the list refreshes at once and the token's precision
                // is read afterwards in a background task.
                if (!TextUtils.isEmpty(currencyName) && !currencyName.equalsIgnoreCase(selectedToken)) {
                    selectedToken = currencyName;
                    refreshData();
                    if(asyncLoader != null) {
                        asyncLoader.runInBackground(new TaskCallback()
                        {
                            @Override
                            public void doInBackground()
                            {
                                if(dataStore == null) {
                                    dataStore = UserDataManager.getWalletManager();
                                }
                                setupSwipeRefresh();
                            }
                        });
                    }
                }
            }
        });
        coinList.setAdapter(coinAdapter);
        // Shifts the laid-out children 8dp to the right.
        coinList.offsetChildrenHorizontal(ScreenUtils.dpToPx(8));
        coinList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                FileLogger.info("scroll horizontal coins");
                // The callback runs on every state change, but the swipe event is tracked only
                // when scrolling settles to idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if ("OTC_SELL".equalsIgnoreCase(orderType)) {
                        OtcAnalytics.trackEvent("btn_token_swipe", "buy");
                    } else {
                        OtcAnalytics.trackEvent("btn_token_swipe", "sell");
                    }
                }
            }
        });

        // Both steps run in one task and in this order, because setupScrollListener must set
        // selectedFiat before loadCurrencyEntry looks up its symbol.
        if(asyncLoader != null) {
            asyncLoader.runInBackground(new TaskCallback()
            {
                @Override
                public void doInBackground()
                {
                    if(dataStore == null) {
                        dataStore = UserDataManager.getWalletManager();
                    }
                    setupScrollListener();
                    loadCurrencyEntry();
                }
            });
        }
        return view;
    }

    /**
     * Picks the fiat: the launch currency if one was given, else the stored OTC currency, then
     * shows it on the UI thread. Example: a key_currency argument of USD makes selectedFiat USD
     * whatever the stored value is.
     */
    private void setupScrollListener()
    {
        ThreadUtils.ensureNonUiThread();
        if(TextUtils.isEmpty(initialCurrency))
            selectedFiat = dataStore.getOtcSelectedCurrency();
        else
            selectedFiat = initialCurrency;
        // Reads asyncLoader once into a local, so an onDestroy that nulls the field between the
        // check and the call cannot cause a null dereference.
        TaskRunner loader = asyncLoader;
        if (loader == null)
            return;
        loader.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fiatText.setText(selectedFiat);
            }
        });
    }

    /**
     * Loads the fiat-to-symbol map, preferring the cache; a null cache, or one with no marks,
     * triggers fetchOtcAllCurrency. If that throws ApiException, the error is logged and the
     * cached value, possibly null, is kept; currencySymbol then stays unchanged when no map is
     * available.
     */
    private void loadCurrencyEntry()
    {
        ThreadUtils.ensureNonUiThread();
        OTCAllCurrencyEntry newAllCurrencyEntry = dataStore.getCachedOtcAllCurrency();
        if(newAllCurrencyEntry == null || newAllCurrencyEntry.currencyMarks == null ||
                newAllCurrencyEntry.currencyMarks.size() == 0)
        {
            try
            {
                newAllCurrencyEntry = dataStore.fetchOtcAllCurrency();
            }
            catch (ApiException e)
            {
                FileLogger.info("yee_wallet load otc support all currency error = " + e.toString());
            }
        }
        allCurrencyEntry = newAllCurrencyEntry;

        if (allCurrencyEntry != null && allCurrencyEntry.currencyMarks != null)
        {
            // Example: if selectedFiat is EUR and the map has no EUR key, currencySymbol becomes
            // null.
            currencySymbol = allCurrencyEntry.currencyMarks.get(selectedFiat);
        }
    }

    /**
     * Called from the token-select callback inside a background task; stores the selected token's
     * precision in tokenIndex.
     */
    public void setupSwipeRefresh()
    {
        ThreadUtils.ensureNonUiThread();
        tokenIndex = dataStore.getCoinPrecision(selectedToken);
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        // The superclass has already handled the click at this point; a null view stops here.
        if (view == null)
            return;

        if (view == backButton) {
            present(1);
        } else if (view == fiatSelector) {
            // Opens the picker in fiat style with the current fiat preselected; the choice comes
            // back with request code 1010.
            Bundle bundle = new Bundle();
            bundle.putString(WalletSelectCoinFragment.KEY_SELECT_STYLE,
                    WalletSelectCoinFragment.KEY_OTC_LEGAL_STYLE);
            bundle.putString(WalletSelectCoinFragment.KEY_OTC_CURRENCY_NAME,
                    selectedFiat);
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity,
                    WalletSelectCoinFragment.class, bundle, 1010, 1);
            if("OTC_SELL".equalsIgnoreCase(orderType)) {
                OtcAnalytics.trackEvent("btn_fiat", "buy");
            } else {
                OtcAnalytics.trackEvent("btn_fiat", "sell");
            }
        } else if (view == moreTokenButton) {
            // Opens the picker in token style at the strip's current index; the choice comes back
            // with request code 2020.
            Bundle bundle = new Bundle();
            bundle.putString(WalletSelectCoinFragment.KEY_SELECT_STYLE,
                    WalletSelectCoinFragment.KEY_OTC_COIN_STYLE);
            bundle.putInt(WalletSelectCoinFragment.KEY_OTC_COIN_POSITION, coinAdapter.selectedIndex);
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity,
                    WalletSelectCoinFragment.class, bundle, 2020, 1);
            if("OTC_SELL".equalsIgnoreCase(orderType)) {
                OtcAnalytics.trackEvent("btn_more_token", "buy");
            } else {
                OtcAnalytics.trackEvent("btn_more_token", "sell");
            }
        } else if (view == paymentFilter) {
            showPaymentMenu(view);
        } else if (view == orderFilter) {
            showOrderMenu(view);
        } else if (view == searchToggle) {
            // Toggles the search panel. Reopening refills the input with the last committed
            // amount, so edits that were never submitted are discarded.
            if (searchPanel.getVisibility() == View.VISIBLE) {
                collapseSearchPanel(searchPanel);
                hideKeyboard(amountInput);
            } else {
                amountInput.setText(amount);
                expandSearchPanel(searchPanel);
            }
        } else if (view == maskView) {
            // A tap on the mask only closes an open panel; the typed amount is not committed.
            if (searchPanel.getVisibility() == View.VISIBLE) {
                if(!isActivityAlive()) {
                    return;
                }
                collapseSearchPanel(searchPanel);
                hideKeyboard(amountInput);
            }
        } else if (view == retryButton) {
            // Opens the pending-order page prefilled with the current token, the current fiat and
            // the opposite order type; for example, OTC_BUY becomes OTC_SELL.
            Bundle bundle = new Bundle();
            bundle.putInt("present_flags", 34);
            OTCPendingOrderEntry pendingDetail = new OTCPendingOrderEntry();
            pendingDetail.symbol = selectedToken;
            pendingDetail.currency = selectedFiat;
            pendingDetail.type = oppositeOtcType(orderType);
            bundle.putSerializable("key_detail_entry", pendingDetail);
            bundle.putInt("key_page_type", 1);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcPendingOrderFragment.class, bundle, 1);
            if("OTC_SELL".equalsIgnoreCase(orderType)) {
                OtcAnalytics.trackEvent("btn_null_pub_ads", "buy");
            } else {
                OtcAnalytics.trackEvent("btn_null_pub_ads", "sell");
            }
        } else if(view == searchButton) {
            if (searchPanel.getVisibility() == View.VISIBLE) {
                if(!isActivityAlive()) {
                    return;
                }
                collapseSearchPanel(searchPanel);
                hideKeyboard(amountInput);
            }
            // Reads the input whether or not the panel was open, so the value is whatever text was
            // last typed.
            amount = amountInput.getText().toString();
            refreshData();

            HashMap<String, String> paraMap = new HashMap<String, String>();
            if ("OTC_SELL".equalsIgnoreCase(orderType)) {
                paraMap.put("btn_screen", "buy");
            } else {
                paraMap.put("btn_screen", "sell");
            }
            paraMap.put("amount", amount);
            paraMap.put("fiat", selectedFiat);
            OtcAnalytics.trackEvent(paraMap);
        }
    }

    /**
     * Maps OTC_BUY to OTC_SELL and OTC_SELL to OTC_BUY, ignoring case. Any other value, null
     * included, gives an empty string.
     */
    private String oppositeOtcType(String type)
    {
        if ("OTC_BUY".equalsIgnoreCase(type))
        {
            return "OTC_SELL";
        }
        else if ("OTC_SELL".equalsIgnoreCase(type))
        {
            return "OTC_BUY";
        }
        return "";
    }

    void showKeyboard(EditText editText) {
        if (editText == null) return;
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Closes the keyboard through the input's window token; does nothing for a null input.
     */
    void hideKeyboard(EditText editText) {
        if(editText == null) return;
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),0);
    }

    /**
     * Builds three sort options in a fixed order; the chosen item's id is used as the index into
     * this list.
     */
    private void showOrderMenu(View v) {
        final List<String> options = new ArrayList<>();
        options.add(activity.getResources().getString(R.string.aes));
        options.add(activity.getResources().getString(R.string.aer));
        options.add(activity.getResources().getString(R.string.aeq));

        OtcOrderDialogs.showPaymentPopup(activity, v, options, "order", new OptionMenuAdapter.PopupMenuCallback() {
            @Override
            public boolean onMenuItemSelected(OptionMenuAdapter adapter, MenuItem item) {
                String btnOrder = (String) orderText.getText();
                String selectedOrder = options.get(item.getItemId());
                // Choosing the option already shown on the button does nothing and does not
                // refresh.
                if (!TextUtils.isEmpty(btnOrder)
                        && btnOrder.equalsIgnoreCase(selectedOrder)) {
                    return true;
                }
                orderText.setText(selectedOrder);
                String orderWay = "";
                // Maps the option to a sort key and an analytics word: the second option gives
                // priceASC/low, the third priceDESC/high and the first cTimeDESC/new. Example:
                // item id 1 selects the second string, so sortOrder becomes priceASC and orderWay
                // becomes low.
                if (selectedOrder.equalsIgnoreCase(activity.getResources().getString(R.string.aer))) {
                    sortOrder = "priceASC";
                    orderWay = "low";
                } else if (selectedOrder.equalsIgnoreCase(activity.getResources().getString(R.string.aeq))) {
                    sortOrder = "priceDESC";
                    orderWay = "high";
                } else if (selectedOrder.equalsIgnoreCase(activity.getResources().getString(R.string.aes))) {
                    sortOrder = "cTimeDESC";
                    orderWay = "new";
                }
                refreshData();

                HashMap<String, String> paraMap = new HashMap<String, String>();
                if ("OTC_SELL".equalsIgnoreCase(orderType)) {
                    paraMap.put("btn_order", "buy");
                } else {
                    paraMap.put("btn_order", "sell");
                }

                paraMap.put("order_way", orderWay);
                OtcAnalytics.trackEvent(paraMap);
                return true;
            }

            @Override
            public void onMenuModeChange(OptionMenuAdapter adapter) {

            }
        });
    }

    /**
     * Support data is loaded in a background task, and the popup is built on the UI thread.
     * Payment methods are looked up by the shown fiat, or by the stored OTC currency if none is
     * set yet. No popup appears when there is no
     * support data or the currency has no methods.
     */
    private void showPaymentMenu(final View v) {
        asyncLoader.runBackgroundTask(new TaskCallback() {
            @Override
            public void doWork() {
                OTCSupportCurrencyEntry supportEntry = loadSupportEntry();
                if (supportEntry != null && supportEntry.currencyPayments != null) {
                    // Falls back to the stored currency while selectedFiat is still unset, for
                    // instance before the first background load has run.
                    final String currency = TextUtils.isEmpty(selectedFiat) ? dataStore.getOtcSelectedCurrency() : selectedFiat;
                    List<String> paymentList = supportEntry.currencyPayments.get(currency);

                    asyncLoader.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first option is a fixed resource entry that clears the filter;
                            // the currency's methods follow in their stored order.
                            if (paymentList != null && paymentList.size() > 0) {
                                final List<String> options = new ArrayList<String>();
                                options.add(activity.getResources().getString(R.string.aem));
                                for (int i = 0; i < paymentList.size(); i++) {
                                    options.add(paymentList.get(i));
                                }
                                OtcOrderDialogs.showPaymentPopup(activity, v, options, "payment", new OptionMenuAdapter.PopupMenuCallback() {
                                    @Override
                                    public boolean onMenuItemSelected(OptionMenuAdapter adapter, MenuItem item) {
                                        String btnPayment = (String) paymentText.getText();
                                        String selectedPayment = options.get(item.getItemId());
                                        // Unlike the sort menu, choosing the current method again
                                        // still tracks the event and refreshes.
                                        if (!TextUtils.isEmpty(selectedPayment)) {
                                            // The clear entry empties paymentWay and shows a
                                            // separate resource label. Any other choice stores the
                                            // raw method and shows its display name.
                                            if (selectedPayment.equalsIgnoreCase(activity.getResources().getString(R.string.aem))) {
                                                paymentWay = "";
                                                paymentText.setText(activity.getResources().getString(R.string.aen));
                                            } else {
                                                paymentWay = selectedPayment;
                                                paymentText.setText(PaymentMethods.getInstance().
                                                        getDisplayName(selectedPayment));
                                            }

                                            // This local shadows the field. It is all when the
                                            // filter was cleared, else the chosen method; for
                                            // example, choosing the clear entry sends pay_way=all.
                                            String paymentWay = TextUtils.isEmpty(BaseOtcMarketFragment.this.paymentWay) ? "all" : selectedPayment;
                                            HashMap<String, String> paraMap = new HashMap<String, String>();
                                            if ("OTC_SELL".equalsIgnoreCase(orderType)) {
                                                paraMap.put("btn_pay", "buy");
                                            } else {
                                                paraMap.put("btn_pay", "sell");
                                            }
                                            paraMap.put("pay_way", paymentWay);
                                            paraMap.put("fiat", selectedFiat);
                                            OtcAnalytics.trackEvent(paraMap);

                                            refreshData();
                                        }
                                        return true;
                                    }

                                    @Override
                                    public void onMenuModeChange(OptionMenuAdapter adapter) {
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the support data from the cache, calling fetchOtcSupportCurrency when the cache is
     * null or has no symbols. On ApiException it logs the error and returns the cached value,
     * which may be null. It also loads dataStore first if that is still null.
     */
    private OTCSupportCurrencyEntry loadSupportEntry() {
        if (dataStore == null) {
            dataStore = UserDataManager.getWalletManager();
        }
        OTCSupportCurrencyEntry supportEntry = dataStore.getCachedOtcSupportCurrency();
        if(supportEntry == null || supportEntry.symbols == null
                || supportEntry.symbols.size() == 0) {
            try {
                supportEntry = dataStore.fetchOtcSupportCurrency();
            } catch (ApiException e) {
                FileLogger.info("yee_wallet load otc support error = " + e.toString());
            }
        }
        return supportEntry;
    }

    /**
     * Shows the panel and the mask and grows the panel from 0 to 80dp. It then focuses the amount
     * input, opens the keyboard and passes 8 to the parent's bottom bar.
     */
    private void expandSearchPanel(View v) {
        v.setVisibility(View.VISIBLE);
        maskView.setVisibility(View.VISIBLE);
        int height = ScreenUtils.dpToPx(80);
        ValueAnimator anim = animateHeight(v, 0, height);
        anim.start();
        amountInput.requestFocus();
        showKeyboard(amountInput);
        notifyParentPanel(8);
    }

    /**
     * Acts only when the parent fragment is an OtcMainFragment; otherwise nothing happens.
     */
    private void notifyParentPanel(int panelVisibility) {
        Fragment parentFrg = getParentFragment();
        if (parentFrg instanceof OtcMainFragment) {
            ((OtcMainFragment) parentFrg).setBottomBarVisibility(panelVisibility);
        }
    }

    /**
     * Shrinks the panel from its current height to 0. Visibility becomes GONE, the mask hides and
     * 0 goes to the parent only when the animation ends, so the panel still reports VISIBLE while
     * it shrinks.
     */
    private void collapseSearchPanel(final View v) {
        int height = v.getHeight();
        ValueAnimator anim = animateHeight(v, height, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyParentPanel(0);
                v.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    /**
     * Returns an unstarted animator that writes each interpolated value into the view's layout
     * height, so callers can add listeners before starting it. Example: going from 0 to 80dp steps
     * the height from 0 up to dpToPx(80) pixels.
     */
    private ValueAnimator animateHeight(final View v, int oldHeight, int newHeight) {
        ValueAnimator anim = ValueAnimator.ofInt(oldHeight, newHeight);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = val;
                v.setLayoutParams(layoutParams);
            }
        });
        return anim;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results are handled; a cancelled picker changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 1010) {
                String selectedSymbol = intent.
                        getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
                // An empty name is ignored. The label is updated even when the current fiat is
                // picked again, but state changes and a refresh happen only when the fiat differs
                // (case-insensitive).
                if (TextUtils.isEmpty(selectedSymbol)) {
                    return;
                }
                fiatText.setText(selectedSymbol);
                if(!TextUtils.isEmpty(selectedSymbol) && !selectedSymbol.equalsIgnoreCase(selectedFiat)) {
                    selectedFiat = selectedSymbol;
                    if(asyncLoader != null) {
                        // Reruns the symbol lookup for the new fiat in the background; refreshData
                        // below is called without waiting for this task.
                        asyncLoader.runInBackground(new TaskCallback()
                        {
                            @Override
                            public void doInBackground()
                            {
                                if(dataStore == null) {
                                    dataStore = UserDataManager.getWalletManager();
                                }
                                loadCurrencyEntry();
                            }
                        });
                    }
                    refreshData();
                }
            } else if(requestCode == 2020) {
                String selectedSymbol = intent.
                        getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
                if (TextUtils.isEmpty(selectedSymbol)) {
                    return;
                }
                // The adapter selects the matching coin; the strip scrolls to it only when the
                // resulting index is non-negative.
                coinAdapter.selectCurrency(selectedSymbol);
                if (coinAdapter.selectedIndex >= 0) {
                    coinList.smoothScrollToPosition(coinAdapter.selectedIndex);
                }
            }
        }
    }


}
