/*
 * Shows the wallet's coin symbols with an on/off toggle for each, and supports text filtering. The
 * constructor queues a load of cached coin assets on dataLoader; the result becomes allSymbols,
 * and its item references are copied into shownSymbols, which is what the list displays. Because
 * both lists hold the same item objects, toggling or remarking a shown item also changes it in
 * allSymbols. refreshPrices later saves allSymbols together with the currency.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinsEntry;
import com.dalveno.ui.wallet.item.OptionalSymbolItem;
import com.dalveno.ui.wallet.item.OptionalSymbolList;

public class OptionalSymbolAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private BaseContainerFragment host;
    private TaskQueue dataLoader;
    private LayoutInflater inflater;
    /**
     * Defaults to "CNY" until setCurrency is called; filter does nothing while it is null, and it
     * is saved with the symbol list.
     */
    private String currency = "CNY";

    // active symbols for list holding
    private OptionalSymbolList shownSymbols;
    /**
     * Full set loaded from the wallet; filter, restoreAll and refreshPrices read it, and it stays
     * null until the load task has run.
     */
    private OptionalSymbolList allSymbols;
    private OptionalSymbolViewHolder.ItemClickListener itemListener = new OptionalSymbolViewHolder.ItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            // Ignores clicks whose position no longer fits the shown list, for example after a
            // filter shrank it.
            if (position < 0 || position >= getItemCount()) return;
            OptionalSymbolItem item = shownSymbols.items.get(position);
            // Flips the shared item, so allSymbols sees the change too, and redraws only that row.
            item.enabled = !item.enabled;
            notifyItemChanged(position);
        }
    };

    public OptionalSymbolAdapter(Activity activity, BaseContainerFragment host, TaskQueue dataLoader) {
        this.activity = activity;
        this.host = host;
        this.dataLoader = dataLoader;
        this.inflater = LayoutInflater.from(activity);
        initSymbols();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OptionalSymbolViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }


    /**
     * When no wallet manager exists, the task ends and the list stays empty.
     */
    private void initSymbols() {
        dataLoader.submit(new TaskCallback() {
            @Override
            public void doWork() {
                DonateConfig walletManager = UserDataManager.getWalletManager();
                if (walletManager == null) {
                    return;
                }
                WalletCoinsEntry entry = walletManager.getCachedCoinAssets();
                allSymbols = OptionalSymbolList.fromCoinsEntry(entry);
                replaceSymbols(allSymbols);
            }
        });
    }

    /**
     * Shows every loaded symbol again, for example after filter or clearSelection emptied the
     * shown list.
     */
    public void restoreAll() {
        if (isEmptyList(allSymbols)) return;
        replaceSymbols(allSymbols);
    }

    /**
     * Empties only the shown list; allSymbols keeps its items and their toggles.
     */
    public void clearSelection() {
        if (!isEmptyList(shownSymbols)) shownSymbols.items.clear();
        notifyDataSetChanged();
        if (host instanceof WalletSelectSymbolFragment) {
            ((WalletSelectSymbolFragment) host).setEmptyState(isEmptyList(shownSymbols));
        }
    }

    private void replaceSymbols(final OptionalSymbolList list) {
        // A null or empty source is ignored, so the shown list keeps its current rows.
        if (isEmptyList(list)) return;
        // The list update and adapter notification are handed to dataLoader.post instead of being
        // issued directly.
        dataLoader.post(new Runnable() {
            @Override
            public void run() {
                // Created lazily, so filter, which needs a non-null list, does nothing before the
                // first load is applied.
                if (shownSymbols == null) shownSymbols = OptionalSymbolList.newEmpty();
                shownSymbols.items.clear();
                shownSymbols.items.addAll(list.items);
                notifyDataSetChanged();
                if (host instanceof WalletSelectSymbolFragment) {
                    ((WalletSelectSymbolFragment) host).setEmptyState(false);
                }
            }
        });
    }

    public OptionalSymbolViewHolder createHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.rq, parent, false);
        return new OptionalSymbolViewHolder(root, itemListener);
    }

    public void bindHolder(OptionalSymbolViewHolder viewHolder, int position) {
        // Guard for binding while the shown list is empty.
        if (isEmptyList(shownSymbols)) return;
        viewHolder.bind(shownSymbols.items.get(position), position);
    }

    @Override
    public int getItemCount() {
        if (isEmptyList(shownSymbols)) return 0;
        return shownSymbols.items.size();
    }

    public void refreshPrices() {
        // The shown items are copied on the calling thread, so the worker iterates its own list
        // while filter or clearSelection change shownSymbols.
        final List<OptionalSymbolItem> shownItems = isEmptyList(shownSymbols)
                ? null : new ArrayList<OptionalSymbolItem>(shownSymbols.items);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (shownItems != null) {
                    for (OptionalSymbolItem item : shownItems) {
                        // applyToggle gets the current login entry for each shown item; afterwards
                        // allSymbols, not only the shown subset, is saved.
                        item.applyToggle(loginEntry);
                    }
                }

                DonateConfig walletManager = UserDataManager.getWalletManager();
                if (walletManager == null) {
                    return;
                }
                walletManager.saveOptionalSymbolList(allSymbols, currency);
            }
        });
    }

    private boolean isEmptyList(OptionalSymbolList list) {
        return list == null || list.items == null || list.items.size() == 0;
    }


    // Matching items carry the upper-cased query so the holder can highlight it.
    public void filter(String query) {
        // Needs a non-null shown list and a loaded allSymbols; otherwise the call is ignored.
        if (currency == null || shownSymbols == null || shownSymbols.items == null || isEmptyList(allSymbols)) {
            return;
        }

        shownSymbols.items.clear();
        // An empty query clears every remark and leaves the shown list empty; restoreAll brings
        // the rows back.
        if (TextUtils.isEmpty(query)) {
            for (OptionalSymbolItem item : allSymbols.items) {
                item.remark = "";
            }
        } else {
            for (OptionalSymbolItem item : allSymbols.items) {
                // Matching is a substring test against fullName with the query upper-cased: query
                // "bt" becomes "BT", which matches "BTC" and sets that item's remark to "BT".
                if (item.fullName.contains(query.toUpperCase())) {
                    item.remark = query.toUpperCase();
                    shownSymbols.items.add(item);
                } else {
                    item.remark = "";
                }
            }
        }
        notifyDataSetChanged();
        if (host instanceof WalletSelectSymbolFragment) {
            ((WalletSelectSymbolFragment) host).setEmptyState(shownSymbols.items.size() == 0);
        }
    }
}
