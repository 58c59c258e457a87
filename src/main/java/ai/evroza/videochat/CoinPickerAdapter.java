/*
 * Feeds a RecyclerView of selectable entries for a picker fragment. Depending on the style string
 * given to loadItems, it builds rows from red-package coins, wallet coin assets, local or legal
 * currencies, OTC currencies or symbols, or fixed appeal reasons. Most styles build their list on
 * a ThreadDispatcher worker and record the highlight index in host.selectedPosition before
 * showItems posts the list to the main thread. Each item's style number is its view type, which
 * SelectCoinViewHolder.create turns into a row holder. onCoinsLoaded is a second entry point that
 * rebuilds the coin list from a listener callback.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.data.entry.RedPackageCoinEntry;
import com.dalveno.data.entry.RedPackageCoinItemEntry;
import com.dalveno.library.entry.OTCSupportCurrencyEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists selectable entries for one of several selection styles. Each load builds a fresh list of
 * CoinPickerItem, sets host.selectedPosition to the entry to highlight, and hands the list to
 * showItems, which swaps it in on the main thread.
 */
public class CoinPickerAdapter extends RecyclerView.Adapter implements YeeWalletManager.OnCoinListListener {

    private Activity activity;
    private WalletSelectCoinFragment host;
    /**
     * Wallet data source, which may be null at construction; the background branches of loadItems
     * replace a null value with UserDataManager.getWalletManager() and keep it for later calls.
     */
    private DonateConfig walletManager;
    private LayoutInflater inflater;
    /**
     * Rows currently displayed; showItems replaces the whole list on the main thread and never
     * edits it in place.
     */
    private List<CoinPickerItem> items = new ArrayList<>();
    /**
     * Symbol to highlight in the coin lists; loadItems sets it for the coin and default styles,
     * and addWalletCoins and onCoinsLoaded read it.
     */
    private String selectedKey;
    /**
     * Executor handed to the row holders for types 1 and 4 through createHolder; release() shuts
     * it down.
     */
    final TaskExecutor taskQueue = new TaskExecutor(new CircularDeque<Runnable>(), 0, 4, 0, 1);
    /**
     * Entry last given for the coin style; its coins list is the source of that style's rows.
     */
    private RedPackageCoinEntry redPackageEntry = null;

    public CoinPickerAdapter(Activity activity, WalletSelectCoinFragment host, DonateConfig walletManager) {
        this.activity = activity;
        this.host = host;
        this.walletManager = walletManager;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SelectCoinViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Style picks the data source, key is the symbol to highlight for the coin and default styles,
     * and param is used only by the coin style. The loading indicator is switched on first, and
     * showItems switches it off once a list is posted.
     */
    public void loadItems(String Style, String key, RedPackageCoinEntry param) {
        host.setLoadingVisible(true);

        if (WalletSelectCoinFragment.KEY_COIN_STYLE.equals(Style)) {
            this.selectedKey = key;
            this.redPackageEntry = param;

            List<CoinPickerItem> items = new ArrayList<>();
            // With a null param no list is posted, so the previous rows stay.
            if (redPackageEntry != null) {
                int selectedIndex = -1 ;
                for (int i = 0; i < redPackageEntry.coins.size(); i++) {
                    RedPackageCoinItemEntry entry = redPackageEntry.coins.get(i);
                    // selectedIndex is a position in coins, which equals the position in items
                    // because each coin adds one item while walletManager is set; with a null
                    // walletManager no items are added and the index is not applied.
                    if (entry.symbol.equals(selectedKey)) {
                        selectedIndex = i;
                    }
                    CoinPickerItem item = new CoinPickerItem(1);
                    item.title = entry.symbol;
                    item.iconUrl = entry.icon;
                    if (walletManager != null) {
                        // Balance text is set only when a precision is known and formatting yields
                        // a non-empty string; otherwise the row keeps its default amount.
                        Integer precision = walletManager.getCoinPrecision(entry.symbol);
                        if (precision != null) {
                            String balance = DecimalUtils.formatScaledDecimal(entry.amount, 8, precision);
                            if (!TextUtils.isEmpty(balance)) {
                                item.amount = balance;
                            }
                        }

                        items.add(item);
                    }
                }

                // This branch runs on the calling thread, unlike most other styles; with no
                // matching symbol, selectedPosition becomes -1.
                if (items.size() > 0) {
                    host.selectedPosition = selectedIndex;
                }
                showItems(items);
            }

        } else if (WalletSelectCoinFragment.KEY_ANCHOR_COIN_STYLE.equals(Style)) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    List<CoinPickerItem> items = new ArrayList<>();
                    int selectedIndex = -1;
                    if (walletManager == null) {
                        walletManager = UserDataManager.getWalletManager();
                    }
                    String selectCurrency = walletManager.getSelectedCoinCurrency();

                    // Row order follows the iteration order of the map's values collection.
                    Collection<String> values = walletManager.getLocalCurrencyMap().values();
                    for (String value :values) {
                        // The counter is incremented before the comparison, so the first value
                        // gets index 0; for values A, B, C with B selected, selectedPosition
                        // becomes 1. If nothing matches, selectedPosition keeps its previous
                        // value.
                        selectedIndex ++;
                        CoinPickerItem item = new CoinPickerItem(4);
                        item.title = value;
                        WalletCoinEntry entry = walletManager.getCoinEntry(value);
                        if (entry != null ) {
                            item.iconUrl = entry.icon;
                        }
                        items.add(item);
                        if (value.equals(selectCurrency)) {
                            host.selectedPosition = selectedIndex;
                        }
                    }

                    showItems(items);
                }
            });

        } else if (WalletSelectCoinFragment.KEY_LEGAL_STYLE.equals(Style)) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    List<CoinPickerItem> items = new ArrayList<>();
                    int selectedIndex = -1;
                    if (walletManager == null) {
                        walletManager = UserDataManager.getWalletManager();
                    }
                    String selectCurrency = walletManager.getSelectedCurrency();
                    // Legal currencies come from the cached support entry and use the same index
                    // counting as the anchor style.
                    List<String> currencyList = walletManager.getCachedWalletSupportCurrency().currencies;
                    for (String currency : currencyList) {
                        selectedIndex ++;
                        CoinPickerItem item = new CoinPickerItem(2);
                        item.title = currency;
                        items.add(item);
                        if (currency.equals(selectCurrency)) {
                            host.selectedPosition = selectedIndex;
                        }
                    }
                    showItems(items);
                }
            });
        } else if (WalletSelectCoinFragment.KEY_OTC_LEGAL_STYLE.equals(Style)
                || WalletSelectCoinFragment.KEY_OTC_COIN_STYLE.equals(Style)) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final List<CoinPickerItem> items = new ArrayList<>();
                    if (walletManager == null) {
                        walletManager = UserDataManager.getWalletManager();
                    }

                    // The cached OTC entry is tried first, then a fetch; an ApiException is logged
                    // and treated as no data.
                    OTCSupportCurrencyEntry params = walletManager.getCachedOtcSupportCurrency();
                    if(params == null){
                        try {
                            params = walletManager.fetchOtcSupportCurrency();
                        } catch (ApiException eng) {
                            FileLogger.info("yee_wallet load otc support error = " + eng.toString());
                        }
                    }
                    // Without data the worker returns before showItems, so no list is posted and
                    // the loading indicator is not cleared by this load.
                    if (params == null) {
                        return;
                    }

                    if (WalletSelectCoinFragment.KEY_OTC_LEGAL_STYLE.equals(Style)) {
                        int selectedIndex = -1;

                        // A currency name set on the host takes precedence; the wallet's stored
                        // OTC currency is used when it is empty.
                        String name = host.otcCurrencyName;
                        if (TextUtils.isEmpty(name)) {
                            name = walletManager.getOtcSelectedCurrency();
                        }

                        List<String> currencyList = params.currencyKeys;
                        for (int i = 0; i < currencyList.size(); i++) {
                            String currency = currencyList.get(i);
                            selectedIndex++;
                            CoinPickerItem item = new CoinPickerItem(5);
                            item.title = currency;
                            items.add(item);
                            if (currency.equals(name)) {
                                host.selectedPosition = selectedIndex;
                            }
                        }
                    } else if (WalletSelectCoinFragment.KEY_OTC_COIN_STYLE.equals(Style)) {
                        List<String> coinList = params.symbols;
                        // Coin rows take their highlight from host.otcPosition instead of from a
                        // name match.
                        host.selectedPosition = host.otcPosition;
                        for (String coin : coinList) {
                            CoinPickerItem item = new CoinPickerItem(6);
                            item.title = coin;
                            items.add(item);
                        }
                    }

                    showItems(items);
                }
            });
        } else if (WalletSelectCoinFragment.VALUE_APPEAL_REASON.equals(Style)) {
            // Runs synchronously and needs a live fragment because titles are resolved through
            // activity.getString.
            if (!ActivityState.isFragmentAlive(host)) return;
            final int[] reasonNames = {R.string.u9, R.string.u_, R.string.ua};
            // Parallel to reasonNames: each title is paired with the code at the same index,
            // stored as item.code.
            final String[] reasonKeys = {"NOCONTACT", "FRAUD", "OTHER"};

            List<CoinPickerItem> items = new ArrayList<>();
            int selectedIndex = -1 ;
            for (int i = 0; i < reasonNames.length; i++) {
                selectedIndex++;
                CoinPickerItem item = new CoinPickerItem(3);
                item.title = activity.getString(reasonNames[i]);
                item.code  = reasonKeys[i];
                items.add(item);
                // The match is made on the displayed title text, not on the code.
                if (item.title.equals(host.getAppealReason())) {
                    host.selectedPosition = selectedIndex;
                }
            }
            showItems(items);
        } else {
            // Default style: wallet coin assets, with key as the symbol to highlight.
            host.setLoadingVisible(true);
            selectedKey = key;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    List<CoinPickerItem> items = new ArrayList<>();

                    // When no manager was given, one is fetched for later calls, but this load
                    // posts an empty list.
                    if (walletManager == null) {
                        walletManager = UserDataManager.getWalletManager();
                        showItems(items);
                    } else {
                        WalletCoinsEntry entry = walletManager.getCachedCoinAssets();
                        if (entry == null) {
                            // With no cached assets, openWallet is called; its callback either
                            // builds rows from the refreshed cache or posts the empty list.
                            walletManager.openWallet(new YeeWalletManager.OnResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        WalletCoinsEntry entry = walletManager.getCachedCoinAssets();
                                        addWalletCoins(items, entry);
                                    } else {
                                        showItems(items);
                                    }
                                }
                            }, activity);
                        } else {
                            addWalletCoins(items, entry);
                        }
                    }
                }
            });
        }
    }

    /**
     * Appends one row per coin in entry, sets selectedPosition to the index of the coin whose
     * symbol equals selectedKey, and posts the list; a null entry or list is posted as is.
     */
    private void addWalletCoins(final List<CoinPickerItem> items, WalletCoinsEntry entry) {
        if (entry == null || items == null) {
            showItems(items);
            return;
        }

        int index = -1;
        List<WalletCoinEntry> coins = entry.coins;
        for (WalletCoinEntry coin : coins) {
            // index counts coins in order, starting at 0 for the first.
            index++;
            CoinPickerItem item = new CoinPickerItem(1);
            item.title = coin.symbol;
            item.iconUrl = coin.icon;
            if (walletManager != null) {
                Integer precision = walletManager.getCoinPrecision(coin.symbol);
                if (precision != null) {
                    String balance = DecimalUtils.formatScaledDecimal(coin.amount, 8, precision);
                    if (!TextUtils.isEmpty(balance)) {
                        item.amount = balance;
                    }
                }
                items.add(item);
            }
            if (item.title.equals(selectedKey)) {
                host.selectedPosition = index;
            }
        }

        showItems(items);

    }

    /**
     * Adapter data and notifications are changed on the main thread; the post does nothing if the
     * activity is gone or finishing.
     */
    private void showItems(final List<CoinPickerItem> items) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                host.setLoadingVisible(false);

                // items is replaced even by an empty list; an empty list only makes the host show
                // its content area and raises no data-set notification.
                CoinPickerAdapter.this.items = items;
                if (CoinPickerAdapter.this.items != null && CoinPickerAdapter.this.items.size() > 0) {
                    CoinPickerAdapter.this.notifyDataSetChanged();
                } else if (host != null) {
                    host.setContentVisible(true);
                }
            }
        });
    }

    public SelectCoinViewHolder createHolder(ViewGroup parent, int viewType) {
        // The view type is passed through so the holder type matches the item style.
        return SelectCoinViewHolder.create(activity, host, this, parent, viewType, inflater, walletManager, taskQueue);
    }

    public void bindHolder(SelectCoinViewHolder viewHolder, int position) {
        // position must be within items; the delegate chosen for this view type does the binding.
        CoinPickerItem item = items.get(position);
        viewHolder.delegate.bind(item, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item style. It must be one of the values 1 to 6 handled by
        // SelectCoinViewHolder.create.
        return items.get(position).style;
    }

    /**
     * Builds coin rows the same way as the coin style and highlights the entry whose symbol equals
     * selectedKey, setting -1 when none matches and the list is non-empty.
     */
    @Override
    public void onCoinsLoaded(List<WalletCoinEntry> entries) {
        int selectedIndex = -1 ;
        List<CoinPickerItem> items = new ArrayList<>();
        for (int i = 0; i < entries.size(); i ++) {
            WalletCoinEntry entry = entries.get(i);
            if (entry.symbol.equals(selectedKey)) {
                selectedIndex = i;
            }
            CoinPickerItem item = new CoinPickerItem(1);
            item.title = entry.symbol;
            item.iconUrl = entry.icon;
            if (walletManager != null) {
                Integer precision = walletManager.getCoinPrecision(entry.symbol);
                String balance = DecimalUtils.formatScaledDecimal(entry.amount, 8, precision);
                if (!TextUtils.isEmpty(balance)) {
                    item.amount = balance;
                }

                items.add(item);
            }
        }

        if (items.size() > 0) {
            host.selectedPosition = selectedIndex;
        }
        showItems(items);
    }

    /**
     * Shuts down the executor shared with the row holders.
     */
    public void release() {
        if (taskQueue != null) {
            taskQueue.shutdown();
        }
    }
}
