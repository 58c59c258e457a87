/*
 * Shows a wallet's coin list and passes its summary rates up to the owning fragment. The
 * constructor calls loadCoinData, which reads the cached coins and four summary values on a
 * background thread, formats them, and then posts to the main thread: that post hands the rates to
 * the fragment, stores the filtered coins and refreshes the rows. Afterwards
 * registerWalletListeners makes this adapter the wallet's coin-list and summary listener and opens
 * the wallet for selectedCoinId. Later onCoinsLoaded and updateBalances keep the rows and rates
 * current. coinData, selectedCoinId and walletAddress are written on worker threads and read on
 * the main thread; release stops the pool and detaches the listeners.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoinListAdapter extends RecyclerView.Adapter implements YeeWalletManager.OnCoinListListener,
        YeeWalletManager.OnSummaryListener {

    /**
     * Passed to every holder built by createHolder and shut down in release, so holders should not
     * queue work after release.
     */
    final WorkerPool executor = new WorkerPool(new CircularDeque<Runnable>(), 0, 4, 0, 1);
    private Activity activity;
    private YcWalletAssetsFragment listener;
    private LayoutInflater inflater;
    /**
     * May be null when the constructor runs; loadCoinData and onCoinsLoaded fall back to
     * UserDataManager.getWalletManager() and keep the result here.
     */
    private DonateConfig wallet;
    private String selectedCoinId;
    /**
     * Created lazily. getItemCount reads its coins list, so the list shows no rows until a
     * main-thread post stores coins.
     */
    private CoinListData coinData;
    private HashMap<String, CoinMark> coinMap;
    private String walletAddress;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CoinListViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CoinListAdapter(Activity activity, YcWalletAssetsFragment fragment, DonateConfig walletManager) {
        this.activity = activity;
        this.listener = fragment;
        this.inflater = LayoutInflater.from(activity);
        this.wallet = walletManager;
        // Loading starts here, so getItemCount returns 0 until the posted main-thread task in
        // loadCoinData fills coinData.coins.
        loadCoinData();
    }

    /**
     * Reads the wallet on a ThreadDispatcher worker and touches the UI only through main-thread
     * posts that check isAlive. If no wallet manager can be found, it stops without showing any
     * state and without registering listeners.
     */
    public void loadCoinData() {
        ThreadDispatcher.execute(new Runnable() {

            @Override
            public void run() {
                if(wallet == null) {
                    wallet = UserDataManager.getWalletManager();
                }

                if(wallet == null) {
                    return;
                }

                WalletCoinsEntry entry = wallet.getCachedCoinAssets();
                final String amount = wallet.getCoinAssetsSummary();
                final String btcRate = wallet.getEqBtcSummary();
                final String bchRate = wallet.getEqBchSummary();
                final String ethRate = wallet.getEqEthSummary();

                // round off
                final String formattedAmount = DecimalUtils.formatDecimal(amount, 2);
                final String formattedBtc = DecimalUtils.formatDecimal(btcRate, 8);
                final String formattedBch = DecimalUtils.formatDecimal(bchRate, 8);
                final String formattedEth = DecimalUtils.formatDecimal(ethRate, 8);

                // The amount shows "----" when formatting yields an empty string. The three rates
                // are passed on as formatted, even when empty.
                final String finalAmount = TextUtils.isEmpty(formattedAmount) ? "----" : formattedAmount;

                selectedCoinId = wallet.getLocalCurrency();
                walletAddress = wallet.getSelectedCoinCurrency();

                // AwardInfo carries the four values as follows: code holds the 2-place amount, and
                // unit, title and amount hold the BTC, BCH and ETH values. updateBalances uses the
                // same mapping.
                final AwardInfo info = new AwardInfo();
                info.code = finalAmount;
                info.unit = formattedBtc;
                info.title = formattedBch;
                info.amount = formattedEth;

                if(entry != null && entry.coins != null){
                    if(coinData == null){
                        coinData = new CoinListData();
                    }
                    // The marks are fetched on the worker thread so the main-thread post below
                    // only assigns lists.
                    coinMap = TransactionUiHelper.getCoinMarks();
                    coinData.marks = coinMap;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if(!isAlive()) {
                                return;
                            }
                            // loadRates runs before the listener null check further down, so this
                            // path expects the fragment to be set.
                            listener.loadRates(info, walletAddress);
                            // A new filtered list replaces coins here. onCoinsLoaded later clears
                            // and refills this same list instead of replacing it.
                            coinData.coins = filterCoins(entry.coins);

                            if(listener != null) {
                                // State codes used by this adapter: 0 means rows are shown, 2
                                // means the filter left nothing, and 1 means no cached coin data
                                // exists.
                                if(coinData.coins.size() == 0) {
                                    listener.showState(2);
                                } else {
                                    listener.showState(0);
                                }

                                notifyDataSetChanged();
                            }
                        }
                    });

                } else {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null && isAlive()) {
                                listener.showState(1);
                            }
                        }
                    });
                }
                // Runs in both branches, still on the worker thread, after the UI post has been
                // queued.
                registerWalletListeners();
            }
        });
    }

    /**
     * Listeners are attached before the wallet is opened, so coin-list callbacks for
     * selectedCoinId reach this adapter. The method is also reached from switchCoin on the main
     * thread. A false result hides the refreshing indicator. A true result leaves it showing, and
     * onCoinsLoaded later hides it when rows arrive.
     */
    public void registerWalletListeners(){
        if(wallet == null){
            return;
        }
        wallet.setCoinListListener(this);
        wallet.addSummaryListener(this);

        if(listener != null) {
            // registerWalletListeners runs on the loader's worker thread
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if(isAlive()) {
                        listener.showRefreshing();
                    }
                }
            });
        }
        wallet.openWalletWithPassword(new YeeWalletManager.OnResultListener() {
            @Override
            public void onResult(final boolean b) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(!b) {
                            if(isAlive()) {
                                listener.hideRefreshing();
                            }
                        }
                    }
                });
            }
        }, activity, selectedCoinId);
    }

    /**
     * Every main-thread post in this adapter checks this first, so no UI work runs once the
     * activity is finishing.
     */
    private boolean isAlive(){
        return activity != null  && !activity.isFinishing();
    }

    public CoinListViewHolder createHolder(ViewGroup parent, int viewType) {
        CoinListViewHolder viewHolder = CoinListViewHolder.createViewHolder(activity,
                listener, this, parent, viewType, wallet, inflater, executor);
        return viewHolder;
    }

    /**
     * The binder gets the whole coinData together with the position and picks its own row.
     */
    public void bindHolder(CoinListViewHolder holder, int position){
        holder.binder.bindCoinList(coinData, position);
    }

    @Override
    public int getItemCount() {
        // Returns 0 while coinData or its coins list is still null.
        return coinData != null && coinData.coins != null ? coinData.coins.size() : 0;
    }

    /**
     * Stops the holder pool, then clears the wallet's recharge listener and removes this adapter
     * as a summary listener.
     */
    public void release(){
        executor.shutdown();
        if(wallet != null){
            wallet.clearRechargeListener();
            wallet.removeSummaryListener(this);
        }
    }

    /**
     * A null list clears the rows and shows state 1. Otherwise rows are refiltered on the main
     * thread.
     */
    @Override
    public void onCoinsLoaded(final List<WalletCoinEntry> coins) {
        if(coinData == null){
            coinData = new CoinListData();
        }

        if(coins == null){
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if(!isAlive()) {
                        return;
                    }
                    if(listener != null) {
                        listener.hideRefreshing();
                    }

                    // Clears and notifies only when a list exists, so a load that never filled
                    // rows just shows state 1.
                    if(coinData.coins != null){
                        coinData.coins.clear();
                        notifyDataSetChanged();
                    }

                    if(listener != null) {
                        listener.showState(1);
                    }
                }
            });
            return;
        }

        if(wallet == null) {
            wallet = UserDataManager.getWalletManager();
        }

        if(wallet == null) {
            return;
        }
        // Read on the callback's thread, before the main-thread post.
        selectedCoinId = wallet.getSelectedCurrency();

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if(!isAlive()) {
                    return;
                }
                // New rows are merged only into an existing list. While coinData.coins is still
                // null, as before loadCoinData's post has run, the update is skipped and the
                // refreshing indicator stays. Example: 5 incoming coins, 2 of them with switcher
                // 0, give 3 rows and state 0.
                if(coinData.coins != null) {
                    coinData.coins.clear();
                    coinData.coins.addAll(filterCoins(coins));
                    notifyDataSetChanged();

                    if(listener != null) {
                        if(listener != null) {
                            if(coinData.coins.size() == 0) {
                                listener.showState(2);
                            } else {
                                listener.showState(0);
                            }
                        }

                        listener.hideRefreshing();
                    }
                }

            }
        });
    }

    /**
     * Runs on the main thread, because it calls showRefreshing directly. It stores the new coin
     * and address, then reopens the wallet for that coin through registerWalletListeners, which
     * also reattaches both listeners.
     */
    public void switchCoin(String coin, String address){
        listener.showRefreshing();
        selectedCoinId = coin;
        walletAddress = address;
        registerWalletListeners();
    }

    public String getSelectedCoinId(){
        return selectedCoinId;
    }

    @Override
    public void updateBalances(AwardInfo old, AwardInfo current) {
        if(TextUtils.isEmpty(current.code)) {
            return;
        }
        try{
            AwardInfo info = new AwardInfo();
            info.code = DecimalUtils.formatDecimal(current.code, 2);
            info.unit = DecimalUtils.formatDecimal(current.unit, 8);
            info.title = DecimalUtils.formatDecimal(current.title, 8);
            info.amount = DecimalUtils.formatDecimal(current.amount, 8);

            listener.loadRates(info, walletAddress);
        } catch (Throwable e) {
            listener.loadRates(current, walletAddress);
        }
    }

    /**
     * Keeps only entries whose switcher is -1 or 1, in their original order. For example,
     * switchers [1, 0, -1, 2] keep the first and third entries. The input must not be null.
     */
    private List<WalletCoinEntry> filterCoins(List<WalletCoinEntry> coins){
        List<WalletCoinEntry> list = new ArrayList<>();
        for (WalletCoinEntry entry : coins) {
            if (entry.switcher == -1 || entry.switcher == 1) {
                list.add(entry);
            }
        }

        return list;
    }
    @Override
    public int getItemViewType(int position) {
        // Always returns 1, the only view type that CoinListViewHolder.createViewHolder builds a
        // holder for.
        return 1;
    }
}
