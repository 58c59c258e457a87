/*
 * Binds an arbitration record to a compact row: the token's last four characters, the creation
 * time, the scaled amount with its symbol, a state label and a label for the arbitration type.
 * Tapping the method view asks the adapter to delete the record by its token.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.entry.WalletArbitrateEntry;

public class ArbitrateItemHolder extends ArbitrateViewHolder
{
    private WalletArbitrateEntry item;
    private final TextView amount;
    private final TextView currency;
    private final TextView method;
    private final TextView price;
    private final TextView time;
    private final TextView status;

    public ArbitrateItemHolder(Activity activity, ArbitrateGrabListFragment callback, WalletArbitrateAdapter listener, ViewGroup parent, LayoutInflater inflater, DonateConfig imageCache, int layoutResId, final TaskRunner dispatcher, WorkerPool taskRunner)
    {
        super(activity, callback, listener, parent, inflater, imageCache, layoutResId, dispatcher, taskRunner);

        this.amount = (TextView) itemView.findViewById(R.id.aqd);
        this.currency = (TextView) itemView.findViewById(R.id.at3);
        this.method = (TextView) itemView.findViewById(R.id.l3);
        // The method view gets its own click listener; the base constructor already registered one
        // for the whole row.
        this.method.setOnClickListener(this);
        this.price = (TextView) itemView.findViewById(R.id.ap3);
        this.time = (TextView) itemView.findViewById(R.id.asm);
        this.status = (TextView) itemView.findViewById(R.id.api);
    }

    @Override
    public void bind(WalletArbitrateEntry item, int position) {
        if (item == null) return;

        this.item = item;

        String contractId = item.contractToken;
        String simpleId = contractId;
        // Tokens of four characters or fewer, including empty or null ones, are shown unchanged;
        // "abcdef" shows as "cdef".
        if (!TextUtils.isEmpty(contractId) && contractId.length()>4) {
            simpleId = contractId.substring(contractId.length() - 4, contractId.length());
        }

        this.currency.setText(simpleId);
        // The view held in amount receives the formatted creation time.
        this.amount.setText(FormatUtils.formatChatTime(AppContext.get(), item.ctime));

        if(imageCache != null)
        {
            Integer precision = imageCache.getCoinPrecision(this.item.symbol);
            String amount = DecimalUtils.scaleDown(this.item.amount, precision).toPlainString();
            // The text is the scaled amount, a space, then the symbol.
            this.price.setText(amount.concat(" ").concat(this.item.symbol));
        }

        this.time.setText(ArbitrationChecker.getStatusLabel(item.state, AppContext.get()));

        // Any other arbitrationType clears this view's text.
        if ("YEECONTRACT".equals(item.arbitrationType)) {
            this.status.setText(R.string.yz);
        } else if ("OTCCONTRACT".equals(item.arbitrationType)) {
            this.status.setText(R.string.add);
        } else {
            this.status.setText("");
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v == null) return;

        // Only taps on the method view act; taps elsewhere on the row do nothing here.
        if(v == method)
        {
            /** to check the fragment is alive **/
            if(!ActivityState.isFragmentAlive(callback)) return;

            /** to check the item is null **/
            if(item == null) return;

            // Removal is delegated to the adapter, keyed by the record token.
            listener.deleteById(item.token);
        }
    }
}
