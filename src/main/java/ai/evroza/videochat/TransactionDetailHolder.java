/*
 * Recharge history row. bind shows a RechargeItem's time, confirmation status text, status icon,
 * and a signed amount in its currency. A tap opens the wallet detail page for that recharge's
 * token and currency. Data of any other PositionHolder type is ignored.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

public class TransactionDetailHolder extends DetailBaseHolder {
    private RechargeItem detail;
    private WorkerPool executor;
    private TextView titleView;
    private TextView amountView;
    private TextView dateView;
    private ImageView iconView;

    public TransactionDetailHolder(Activity activity, RechargeStoreFragment store, RechargeHistoryAdapter callback,
                                   ViewGroup parent, int holderType, DonateConfig imageLoader, LayoutInflater inflater,
                                   int layoutId, WorkerPool executor) {
        super(activity, store, callback, parent, holderType, inflater, imageLoader, layoutId);
        this.executor = executor;
        this.titleView = (TextView) itemView.findViewById(R.id.amk);
        this.amountView = (TextView) itemView.findViewById(R.id.a_n);
        this.dateView = (TextView) itemView.findViewById(R.id.ank);
        this.iconView = (ImageView) itemView.findViewById(R.id.anj);
    }

    @Override
    public void bind(PositionHolder data, int position) {
        // Only RechargeItem data is bound. Anything else leaves the row showing its previous
        // content.
        if (data == null || !(data instanceof RechargeItem)) {
            return;
        }
        detail = (RechargeItem) data;
        titleView.setText(FormatUtils.formatChatTime(activity, detail.time));
        dateView.setText(TransactionUiHelper.getConfirmStatusText(activity, detail.status, detail.confirmations, detail.requiredConfirmations));
        iconView.setImageResource(TransactionUiHelper.getStatusIconRes(detail.status));
        // The placeholder is kept when decimals is null or the conversion throws. A throw is
        // logged with its message.
        String amount = "----";
        try {
            if (detail.decimals != null) {
                // The raw amount is scaled by the item's decimals, written out in plain notation,
                // then formatted with 8 fractional digits.
                amount = DecimalUtils.formatDecimal(DecimalUtils.scaleDown(detail.amount, detail.decimals).toPlainString(), 8);
            }
        } catch (Throwable e) {
            FileLogger.info("convert amount error = " + e.toString());
        }
        // Every recharge is shown as an incoming amount, with a "+ " prefix and a fixed text
        // color.
        amountView.setText(formatAmount("+ ",
                amount, R.string.aou, detail.currency));
        amountView.setTextColor(activity.getResources().getColor(R.color.f3));
    }


    /**
     * Joins the prefix, the resource text formatted with the amount, a space and the currency. For
     * example, amount "1.5" with currency "ETH" gives "+ ", then the R.string.aou text for 1.5,
     * then " ETH".
     */
    private String formatAmount(String prefix, String amount, int unitResId, String ccy) {
        return prefix + activity.getResources().getString(unitResId, amount) + " " + ccy;
    }

    @Override
    public void onClick(View v) {
        // Clicks on the view are disabled for a moment before the base handling runs.
        ViewUtils.disableClickTemporarily(v);
        super.onClick(v);
        // Only a tap on the row itself, after bind has set a detail, opens the page. The page-type
        // extra marks it as a recharge detail.
        if (v == itemView) {
            if (detail == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("extra_token", detail.token);
            args.putString("extra_currency", detail.currency);
            args.putString("type.detail.page", "type.detail.page.recharge");
            DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletDetailFragment.class, args, 1);
        }
    }
}
