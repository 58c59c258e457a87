/*
 * Adapter for a list of currency symbols with one highlighted selection. The constructor loads the
 * symbols on the TaskRunner, using the wallet manager's cache and fetching from the network when
 * the cache is empty. On the UI thread it then stores them, shows the scroll hint for more than
 * four symbols and picks the index matching selectedName. The selection is tracked both by name
 * and by index, and binding the selected row styles it and fires both listeners.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.OTCSupportCurrencyEntry;

import java.util.List;

public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.CurrencyViewHolder> {
    /**
     * Index of the highlighted row; it becomes -1 when selectCurrency finds no match, which leaves
     * no row highlighted.
     */
    public int selectedIndex = 0;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private List<String> currencies;
    private OnCurrencySelectListener selectListener;
    private TaskRunner taskRunner;
    private YeeWalletManager walletService;
    private Activity activity;
    private String selectedName;

    public CurrencyAdapter(final Activity activity , TaskRunner taskRunner, YeeWalletManager walletManager, final ImageView scrollHint,String currency) {
        // A null or empty currency falls back to BTC as the name to select once the list arrives.
        selectedName = TextUtils.isEmpty(currency)?"BTC":currency;
        inflater = LayoutInflater.from(activity);
        this.taskRunner = taskRunner;
        walletService = walletManager;
        this.activity = activity;

        if(this.taskRunner != null)
        {
            this.taskRunner.execute(new TaskCallback() {
                @Override
                public void doInBackground() {
                    if(walletService == null) walletService = UserDataManager.getWalletManager();

                    // A null entry, null symbols or an empty list all count as a cache miss; a
                    // failed fetch is only logged and leaves the entry as it was.
                    OTCSupportCurrencyEntry currencyEntry = walletService.getCachedOtcSupportCurrency();
                    if(currencyEntry == null || currencyEntry.symbols == null || currencyEntry.symbols.size() == 0) {
                        try {
                            currencyEntry = walletService.fetchOtcSupportCurrency();
                        } catch (ApiException e) {
                            FileLogger.info("yee_wallet load otc support error = " + e.toString());
                        }
                    }

                    if(currencyEntry!= null)
                    {
                        final OTCSupportCurrencyEntry entry = currencyEntry;
                        CurrencyAdapter.this.taskRunner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currencies = entry.symbols;

                                if (currencies != null && currencies.size() > 0) {
                                    boolean showArrow = (currencies.size() > 4);
                                    if (showArrow && scrollHint != null) {
                                        scrollHint.setVisibility(View.VISIBLE);
                                    }
                                    // There is no break, so if a symbol appears twice the last
                                    // match wins.
                                    for (int i = 0; i < currencies.size(); i++) {
                                        if (currencies.get(i).equals(selectedName))
                                            selectedIndex = i;
                                    }
                                    CurrencyAdapter.this.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Notifies, then applies selectedName to the new list, which notifies again when the name is
     * found.
     */
    public void setCurrencies(List<String> currencies) {
        this.currencies = currencies;
        notifyDataSetChanged();

        selectCurrencyIndex(selectedName);
    }

    /**
     * Unlike selectCurrencyIndex, a name missing from the list sets selectedIndex to -1; an
     * unchanged index skips the redraw.
     */
    public void selectCurrency(String currency){
        if(TextUtils.isEmpty(currency)) return;
        selectedName = currency;
        int index = -1;
        for(int i = 0 ;i<currencies.size();i++){
            if(currency.equals( currencies.get(i))) { index = i; break; }
        }
        if(selectedIndex == index) return;
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public CurrencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root layout's own layout params are not applied.
        final View view = inflater.inflate(R.layout.q1, null);
        final CurrencyViewHolder holder = new CurrencyViewHolder(view);
        holder.currencyText = (TextView) view.findViewById(R.id.apu);
        return holder;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnCurrencySelectListener(OnCurrencySelectListener listener) {
        selectListener = listener;
    }

    @Override
    public void onBindViewHolder(final CurrencyViewHolder holder, int position) {
        if (holder.currencyText == null || currencies == null) return;

        final int pos = position;
        final String currency = currencies.get(pos);
        holder.currencyText.setText(currency);
        holder.currencyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.currencyText, currency, pos);
                }
            }
        });

        // Every bind of the selected row, including rebinds after notifyDataSetChanged or on
        // scrolling back, calls both listeners again as if the row had been clicked.
        if (pos == selectedIndex) {
            holder.currencyText.setBackgroundResource(R.drawable.jl);
            holder.currencyText.setTextColor(activity.getResources().getColor(R.color.hs));
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder.currencyText, currency, pos);
            }
            if (selectListener != null) {
                selectListener.onCurrencySelected(currency);
            }
        } else {
            holder.currencyText.setBackgroundResource(R.drawable.ji);
            holder.currencyText.setTextColor(activity.getResources().getColor(R.color.eu));
        }
    }

    @Override
    public int getItemCount() {
        return (currencies == null) ? 0 : currencies.size();
    }


    /**
     * Stores the name even before the list is loaded, so the constructor's later load selects it;
     * on a miss the previous selectedIndex is kept and -1 is returned.
     */
    public int selectCurrencyIndex(String currency) {

        selectedName = currency;

        if (currencies == null) return -1;

        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).equals(currency)) {
                selectedIndex = i;
                notifyDataSetChanged();
                return i;
            }
        }
        return -1;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, String content, int position);
    }

    public interface OnCurrencySelectListener {
        public void onCurrencySelected(String content);
    }

    class CurrencyViewHolder extends RecyclerView.ViewHolder {
        TextView currencyText;
        View rootView;

        public CurrencyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }
    }
}
