/*
 * Shows one coin's balance and its transaction list. onCreateView reads the coin type, link type,
 * amounts, unit and icon URL from the arguments. It then builds the views, shows the balance,
 * loads the icon, attaches a WalletSymbolAdapter, and checks on the loader whether the wallet
 * supports transfers. Transfer and withdraw broadcasts, the retry button and the adapter setup all
 * go through refreshList. onResume refreshes wallet info once per resume, guarded by the
 * refreshing flag. The buttons open a transfer-or-withdraw dialog, the deposit screen, or the
 * wallet unlock. onDestroyView releases the adapter, cancels loader tasks and unregisters the
 * receiver; onDestroy stops the icon pool.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

public class WalletTransactionFragment extends BaseContainerFragment implements View.OnClickListener {
    private RecyclerView recyclerView;

    private View emptyView;

    private Button retryButton;

    private TextView emptyText;

    /**
     * Replaced by the argument value, which can be null. setBalance shows "----" in that case.
     */
    private String allMoneyAmount = "----";

    private ViewGroup rootView;

    /**
     * When this is empty, openWalletDetail, openCoinInfo, withdraw and deposit do nothing.
     */
    private String coinType;

    private TextView balanceText, subText;

    private String moneyUnit;
    private LinearLayoutManager layoutManager = null;
    private RecyclerView.OnScrollListener scrollListener = null;
    private WalletSymbolAdapter transactionAdapter;
    /**
     * Created in onCreateView before anything uses it. It runs the auth check and the wallet-info
     * refresh and is cancelled in onDestroyView.
     */
    public TaskRunner loader;
    private TextView transferButton;
    /**
     * Stays false until initAuthIfNeeded or a wallet unlock reports success. While false, the
     * transfer button opens the unlock flow instead of the dialog.
     */
    private boolean walletSupported = false;
    /**
     * Starts null. The setupAdapter worker or the icon loader fills it from UserDataManager.
     */
    private DonateConfig wallet;
    /**
     * Pool used only for coin icon loading. It is shut down in onDestroy.
     */
    public final WorkerPool executor = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    private ConfirmDialog transferDialog;
    private String coinIconUrl;
    private ImageView coinIcon;

    private int linkType;

    private String totalTransactionAmount;
    private TextView exchangeButton;
    /**
     * Set by onResume and refreshList and cleared only in onPause. While true, onResume skips its
     * refresh, so a load started in this resumed period is not repeated.
     */
    private boolean refreshing = false;

    /**
     * Handles only the transfer-success and withdraw-success actions. The refresh and the snackbar
     * run on the main thread and are dropped once the activity is no longer alive.
     */
    private BroadcastHelper.IntentListener transferReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent){
            if(null == intent){
                return;
            }

            String action = intent.getAction();
            if("ACTION_TRANSFER_SUCCESS".equals(action)
                    || "action_withdraw_success".equals(action)){
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(!isActivityAlive()){
                            return;
                        }
                        refreshList();
                        SnackbarUtils.showSnackbar(activity, R.string.au3, Snackbar.LENGTH_SHORT);
                    }
                });
            }
        }
    };

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        super.setupTitleBar(activity, appBarLayout, titleBar);

        titleBar.setTitle(moneyUnit + AppContext.get().getResources().getString(R.string.apq));
        titleBar.setTitleTextColor(getColorValue(R.color.a3));
        // setup back
        titleBar.setNavigationIcon(R.drawable.ah2);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                present(1);
            }
        });

        titleBar.setBackgroundColor(getColorValue(R.color.ep));
        setStatusBarColor(getColorValue(R.color.a3));

        // On Lollipop and later, one animator keyed by an empty state set matches every state and
        // keeps the app bar's elevation at 0, which removes its shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0],
                    ObjectAnimator.ofFloat(appBarLayout, "elevation", 0));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }
    }

    /**
     * Passes every argument this fragment received, under the same keys, to
     * TransactionStoreFragment. The amounts and icon are forwarded as received, not recomputed.
     */
    public void openWalletDetail(){
        if(!TextUtils.isEmpty(coinType)){
            Bundle bundle = new Bundle();
            bundle.putString("extra_coin_type", coinType);
            bundle.putInt("extra_link_type", linkType);
            bundle.putString("key.all.money.amount", allMoneyAmount);
            bundle.putString("key.money.unit", moneyUnit);
            bundle.putString("key.coin.icon", coinIconUrl);
            bundle.putString("key.all.money.amount.tansaction", totalTransactionAmount);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, TransactionStoreFragment.class,
                    bundle, 1);
        }

    }

    /**
     * Forwards only the coin type and unit to RechargeStoreFragment.
     */
    public void openCoinInfo(){
        if(!TextUtils.isEmpty(coinType)){
            Bundle bundle = new Bundle();
            bundle.putString("extra_coin_type", coinType);
            bundle.putString("key.money.unit", moneyUnit);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, RechargeStoreFragment.class,
                    bundle, 1);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Skips the refresh if one already ran or started since the last onPause.
        if(refreshing){
            return;
        }
        refreshing = true;
        // Refreshes only when the adapter exists and has rows. The first load comes from
        // setupAdapter's refreshList instead.
        if(transactionAdapter != null && transactionAdapter.getItemCount() > 0){
            loader.execute(new TaskCallback() {
                @Override
                public void run() {
                    transactionAdapter.refreshWalletInfo();
                }

            });
        }
    }

    @Override
    public void onPause(){
        // Clearing the flag lets the next onResume refresh again.
        refreshing = false;
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The loader must exist before setupAdapter and the auth task below, because both use it.
        loader = new TaskRunner(this);
        Bundle bundle = getArguments();
        // Without arguments, coinType and moneyUnit stay null and allMoneyAmount keeps "----".
        if (bundle != null) {
            coinType = bundle.getString("extra_coin_type");
            linkType = bundle.getInt("extra_link_type");
            allMoneyAmount = bundle.getString("key.all.money.amount");
            moneyUnit = bundle.getString("key.money.unit");
            coinIconUrl = bundle.getString("key.coin.icon");
            totalTransactionAmount = bundle.getString("key.all.money.amount.tansaction");
        }

        titleBar.setTitle(moneyUnit + AppContext.get().getResources().getString(R.string.apq));

        rootView = (ViewGroup) inflater.inflate(R.layout.rv, container, false);
        coinIcon = rootView.findViewById(R.id.a29);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.aff);
        emptyView = rootView.findViewById(R.id.aul);

        retryButton = (Button)rootView.findViewById(R.id.ay8);
        retryButton.setOnClickListener(this);

        balanceText = (rootView.findViewById(R.id.p5));
        subText = (rootView.findViewById(R.id.a_n));
        emptyText = (rootView.findViewById(R.id.b48));
        transferButton = rootView.findViewById(R.id.m5);
        transferButton.setOnClickListener(this);

        exchangeButton = rootView.findViewById(R.id.af0);
        exchangeButton.setOnClickListener(this);

        // Any throwable from onLayoutChildren is logged and swallowed, so a failed layout pass
        // leaves the list as it was instead of ending the app.
        layoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        initScrollListener();
        setupAdapter();
        // Shows the amounts passed in the arguments right away, before the adapter has loaded
        // anything.
        setBalance(allMoneyAmount, moneyUnit, totalTransactionAmount);
        loadCoinIcon();

        // The wallet manager is looked up on the loader. If it is missing, walletSupported stays
        // false, so the transfer button opens the unlock flow.
        loader.execute(new TaskCallback() {
            @Override
            public void run() {
                DonateConfig walletManager = UserDataManager.getWalletManager();
                if (walletManager == null) {
                    return;
                }
                walletManager.initAuthIfNeeded(new YeeWalletManager.OnResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        setWalletSupported(success);
                    }
                });
            }
        });

        // One receiver handles both actions, and the single unregister in onDestroyView removes
        // it.
        BroadcastHelper.register(transferReceiver, "ACTION_TRANSFER_SUCCESS");
        BroadcastHelper.register(transferReceiver, "action_withdraw_success");
        WalletReporter.reportSimple("YeeWalletTransaction", "YeeWalletTransaction");
        return rootView;
    }

    /**
     * The listener only calls through to its superclass. It is kept in a field so onDestroyView
     * can remove that same instance.
     */
    private void initScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * unit must not be null, because its length positions the spans. Example: count "12.5" and
     * unit "BTC" give "12.5 BTC" (length 8), and the spans cover indices 5 to 8, drawing "BTC" at
     * 13dp in normal style. exchangeCount goes to subText unchanged.
     */
    public void setBalance(String count, String unit, String exchangeCount){
        if(count == null){
            count = "----";
        }

        SpannableString msp = new SpannableString(count + " " + unit);
        msp.setSpan(new AbsoluteSizeSpan(13, true), msp.length() - unit.length(),msp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new StyleSpan(Typeface.NORMAL), msp.length() - unit.length(),
                msp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        balanceText.setText(msp);
        subText.setText(exchangeCount);
    }

    /**
     * Tags the icon view with the URL, then uses a cached bitmap when the wallet is already known.
     * Otherwise it fetches the bitmap through getSignUpNotifyAlarmIdFor on the icon pool. The tag
     * is checked before the fetch and again on the main thread, so a view whose URL has changed is
     * not overwritten. A null bitmap leaves the icon unchanged.
     */
    private void loadCoinIcon() {
        if (TextUtils.isEmpty(coinIconUrl)) {
            return;
        }

        coinIcon.setTag(R.id.a3m, coinIconUrl);
        final Bitmap bitmap = wallet == null ? null
                : wallet.getBitmapFromCache(coinIconUrl);
        if (bitmap != null) {
            coinIcon.setImageBitmap(bitmap);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals((String) coinIcon.getTag(R.id.a3m), coinIconUrl)) {
                        return;
                    }

                    DonateConfig manager = (wallet != null ? wallet : UserDataManager.getWalletManager());
                    // Stores the found manager for later getBitmapFromCache and adapter use.
                    wallet = manager;
                    if (manager == null) {
                        return;
                    }


                    final Bitmap icon = manager.getSignUpNotifyAlarmIdFor(coinIconUrl);
                    if (icon != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.equals((String) coinIcon.getTag(R.id.a3m), coinIconUrl)) {
                                    return;
                                }
                                coinIcon.setImageBitmap(icon);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * When the wallet is unknown, the manager is fetched and the adapter is built on a worker
     * thread, then attached on the main thread. If the fragment's view is already gone by then,
     * the adapter is released instead of attached. With a known wallet, everything happens
     * synchronously.
     */
    private void setupAdapter(){
        if(wallet == null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    wallet = UserDataManager.getWalletManager();
                    transactionAdapter = new WalletSymbolAdapter(activity, WalletTransactionFragment.this, wallet, moneyUnit, loader);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                transactionAdapter.release();
                                return;
                            }
                            recyclerView.setAdapter(transactionAdapter);
                            refreshList();
                        }
                    });

                }
            });

        } else {
            transactionAdapter = new WalletSymbolAdapter(activity, WalletTransactionFragment.this, wallet, moneyUnit, loader);
            recyclerView.setAdapter(transactionAdapter);
            refreshList();
        }
    }

    /**
     * Does nothing before the adapter exists. Otherwise it sets refreshing, so onResume skips its
     * own refresh until the next pause, hides the empty view and asks the adapter to reload.
     */
    private void refreshList() {
        if (transactionAdapter != null) {
            refreshing = true;
            showEmptyState(false, false);
            transactionAdapter.reload();
        }
    }

    /**
     * Changes views only when emptyView's visibility actually switches, so repeated calls do
     * nothing. The message is chosen only when the empty view appears: offline or retry shows the
     * retry button with avi, and otherwise the button is hidden and aor is shown.
     */
    public void showEmptyState(boolean showEmpty, boolean isRetry) {
        if(null != emptyView) {
            if (showEmpty) {
                if (View.VISIBLE != emptyView.getVisibility()) {
                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.GONE);
                    }
                    emptyView.setVisibility(View.VISIBLE);

                    if(!NetworkMonitor.isConnected() || isRetry) {
                        retryButton.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.avi);
                    } else {
                        retryButton.setVisibility(View.GONE);
                        emptyText.setText(R.string.aor);
                    }
                }
            } else {
                if (View.GONE != emptyView.getVisibility()) {
                    if (null != recyclerView) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Detaches the scroll listener, releases the adapter, cancels loader tasks,
     * dismisses the transfer dialog and unregisters the transfer listener.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();

        if(null != recyclerView){
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }

        if(null != transactionAdapter){
            transactionAdapter.release();
        }

        // Cancels pending loader tasks, such as the wallet-info refresh, so they do not run
        // against a destroyed view.
        if(loader != null ){
            loader.cancelAll();
        }

        // Dismisses the dialog and drops the reference, so a later transfer tap builds a fresh
        // one.
        DialogUtils.dismissDialog(transferDialog);
        transferDialog = null;
        BroadcastHelper.unregister(transferReceiver);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            if(v == retryButton) {
                refreshList();
            } else if(v == transferButton) {
                // The unlock result only updates walletSupported, so the user has to tap again to
                // get the dialog.
                if(!walletSupported) {
                    openUserWallet();
                    return;
                }

                //popup transfer | withdraw
                transferDialog = DialogHelper.buildTwoButtonDialog(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the contact picker for a transfer, always asking it to check
                        // wallet support. coinType is sent even if it is null.
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_action", "action.enter.transfer");
                        bundle.putBoolean("extra_need_check_support_wallet", true);
                        bundle.putString("extra_coin_type", coinType);
                        DalvenoContainerActivity.presentFragmentWithAnim(activity, RedPacketPickContactFragment.class,
                                bundle, 1);

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Needs a coin type. It opens the withdraw screen for a result with
                        // request code 34, passing the flag values 34 and 32 as given.
                        if(!TextUtils.isEmpty(coinType)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_coin_type", coinType);
                            bundle.putInt("extra_link_type", linkType);
                            bundle.putInt("present_flags_input_mode", 34);
                            bundle.putInt("present_flags", 32);
                            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity,
                                    WalletWithdrawFragment.class, bundle,
                                    34, 1);
                        }
                    }
                });

                // A new dialog is built on each allowed tap and replaces the field. It is shown
                // only if it is not already showing.
                if(transferDialog != null && !transferDialog.isShowing()){
                    transferDialog.show();
                }
            } else if(v == exchangeButton) {
                // Opens the deposit screen for a result with request code 100, only when a coin
                // type is set.
                if(!TextUtils.isEmpty(coinType)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_coin_type", coinType);
                    DalvenoContainerActivity.presentFragmentForResultWithAnim(activity,
                            WalletDepositFragment.class, bundle,
                            100,
                            1);
                }
            }
        }
    }

    /**
     * Opens the wallet unlock for the given type. Its result sets walletSupported in the same way
     * as the startup auth check.
     */
    private void openPasswordDialog(final String type) {
        TransactionUiHelper.openWalletWithType(getActivity(), new TransactionUiHelper.WalletUnlockCallback() {
            @Override
            public void onUnlocked(boolean success) {
                setWalletSupported(success);
            }
        }, type);
    }

    private void openUserWallet() {
        openPasswordDialog("type_user_wallet");
    }

    /**
     * The only place walletSupported is written, used by both the startup auth check and the
     * unlock callback.
     */
    private void setWalletSupported(boolean success) {
        walletSupported = success;
    }

    @Override
    public String getPageName() {
        return "YCWalletTransactionFragment";
    }

    @Override
    protected int getPresentType() {
        return 1;
    }

}
