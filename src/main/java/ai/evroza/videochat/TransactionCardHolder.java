/*
 * Fills one row of transaction history: status or time, a signed and colored amount with a
 * direction icon, a detail line, and an icon loaded from a URL. bind ignores items that are not
 * GasHistoryItem. It then lets bindDetail set the detail text, and loadIcon replaces the direction
 * icon once the remote bitmap is available. A click on the row opens the detail screen, but only
 * for types that isTransactionType accepts.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

public class TransactionCardHolder extends BaseTransactionCardHolder {

    private TextView statusView, amountView, detailView;
    private ImageView iconView;

    private WorkerPool executor;
    private GasHistoryItem item;

    public TransactionCardHolder(Activity activity, TransactionStoreFragment host, GasHistoryAdapter data, ViewGroup parent, int index, DonateConfig imageCache, LayoutInflater inflater, int resId, WorkerPool executor) {
        super(activity, host, data, parent, index, inflater, imageCache, resId);

        this.executor = executor;

        statusView = (TextView) itemView.findViewById(R.id.amk);
        amountView = (TextView) itemView.findViewById(R.id.a_n);
        detailView = (TextView) itemView.findViewById(R.id.ank);
        iconView = (ImageView) itemView.findViewById(R.id.anj);
    }

    @Override
    public void bind(PositionHolder holder, int index) {
        if (holder == null || !(holder instanceof GasHistoryItem)) {
            return;
        }
        item = (GasHistoryItem) holder;

        // Temporary text; bindDetail below always overwrites it.
        detailView.setText(String.valueOf(item.direction));
        // The match is exact and case-sensitive: only "FAILED" shows the failure text, and every
        // other status shows the formatted time.
        if ("FAILED".equals(item.status)) {
            statusView.setText(activity.getString(R.string.at_));
        } else {
            statusView.setText(TimeFormatter.formatChatTime(activity, item.time));
        }
        // Stays "----" when scale is null or formatting throws; any such error is only logged, and
        // the placeholder is shown.
        String displayAmount = "----";
        try {
            if (item.scale != null) {
                displayAmount = DecimalUtils.formatDecimal(DecimalUtils.formatScaled(item.rawAmount, item.scale), 8);
            }
        } catch (Throwable err) {
            Logger.info("convert amount error = " + err.toString());
        }
        // Only IN and OUT set the amount, color and icon; for any other direction these views are
        // not set in this bind.
        if (GasHistoryItem.DIRECTION_IN.equals(item.direction)) {
            amountView.setText(formatAmount("+ ", displayAmount, R.string.aou, item.currency));
            amountView.setTextColor(activity.getResources().getColor(R.color.f3));
            iconView.setImageResource(R.drawable.ai7);
        } else if (GasHistoryItem.DIRECTION_OUT.equals(item.direction)) {
            amountView.setText(formatAmount("- ", displayAmount, R.string.aov, item.currency));
            amountView.setTextColor(activity.getResources().getColor(R.color.g2));
            iconView.setImageResource(R.drawable.ai9);
        }
        // The order matters: the direction icon set above is the fallback image, because loadIcon
        // sets no placeholder and replaces it only when a bitmap is found.
        bindDetail(item);
        loadIcon(item);
    }

    private String formatAmount(String sign, String amount, int id, String token) {
        // For example, sign "+ ", amount "1.5" and token "ABC" give "+ ", then the string resource
        // filled with "1.5", then " ABC".
        return sign + activity.getResources().getString(id, amount) + " " + token;
    }

    private void loadIcon(GasHistoryItem item) {
        final String iconUrl = item.iconUrl;
        if (iconUrl == null) {
            return;
        }
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }
        // The tag records which URL this row expects; the worker and the main-thread post both
        // compare against it, so a rebound row ignores a stale bitmap.
        iconView.setTag(R.id.a3m, iconUrl);
        Bitmap cachedBm = imageCache == null ? null : imageCache.getBitmapFromCache(iconUrl);
        if (cachedBm != null) {
            iconView.setImageBitmap(cachedBm);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // check the first time
                    String currTag = (String) iconView.getTag(R.id.a3m);
                    if (!TextUtils.equals(currTag, iconUrl)) {
                        return;
                    }
                    // Resolved lazily inside the task and stored in the inherited field, so later
                    // loads reuse it.
                    DonateConfig cache = (imageCache != null) ? imageCache : (imageCache = ServiceLocator.getWalletManager());
                    if (cache == null) {
                        return;
                    }
                    final Bitmap loaded = cache.getSignUpNotifyAlarmIdFor(iconUrl);
                    if (loaded != null) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // check the second time
                                String currTag = (String) iconView.getTag(R.id.a3m);
                                if (!TextUtils.equals(currTag, iconUrl)) {
                                    return;
                                }
                                iconView.setImageBitmap(loaded);
                            }
                        });
                    }
                }
            });
        }
    }



    private void bindDetail(GasHistoryItem item) {
        // A non-empty type description is rendered as HTML; otherwise the item's own description,
        // or failing that its direction, is shown as plain text.
        String typeDescription = TransactionUiHelper.buildTypeDescription(activity, imageCache,
                item.type, item.direction, item.counterparty, item.fee, item.currency);
        if (!TextUtils.isEmpty(typeDescription)) {
            detailView.setText(Html.fromHtml(typeDescription));
        } else {
            bindDescription(item);
        }
        // Progress is appended only for a GOING status (in any case) with a positive total; for
        // example, 3 of 12 confirmations appends three spaces and the resource text filled with
        // "3/12".
        if ("GOING".equalsIgnoreCase(item.status) && item.confirmTotal > 0) {
            int curr = item.confirmCurrent;
            int total = item.confirmTotal;
            String progress = activity.getString(R.string.aqi, curr + "/" + total);
            String old = detailView.getText() + "   ";
            old += progress;
            detailView.setText(old);
        }
    }

    private void bindDescription(GasHistoryItem item) {
        if (!TextUtils.isEmpty(item.description)) {
            detailView.setText(item.description);
        } else {
            detailView.setText(String.valueOf(item.direction));
        }
    }



    @Override
    public void onClick(View view) {
        // The base handler runs first; the detail page opens only for a click on the row view
        // itself, with a bound item whose type is accepted below.
        super.onClick(view);
        if (view != itemView) {
            return;
        }
        if (item == null) {
            return;
        }

        if (!isTransactionType(item.type)) {
            return;
        }

        // open the detail page
        Bundle extras = new Bundle();
        // The detail screen receives the clicked item's token, type and currency.
        extras.putString("extra_token", item.token);
        extras.putString("extra_type", item.type);
        extras.putString("extra_currency", item.currency);
        DalvenoContainerActivity.presentFragmentWithAnim(this.activity, WalletDetailFragment.class, extras, 1);
    }

    /**
     * Null or empty types are never accepted. Matching is exact and case-sensitive, so "transfer"
     * returns false while "TRANSFER" returns true.
     */
    public boolean isTransactionType(String type){
        if(TextUtils.isEmpty(type)){
            return false;
        }
        boolean result = false;
        // Every listed case falls through to result = true; any other string takes the default
        // branch and stays false.
        switch (type){
            case "TRANSFER":
            case "WITHDRAW":
            case "CHAINDEPOSIT" :
            case "CHAINWITHDRAW":
            case "GAS" :
            case "LOTTERY_FEE" :
            case "LOTTERY_PRIZE" :
            case "PAYMENT":
            case "REFUND":
            case "REDENVELOPE":
            case "REDENVELOPESLICE":
            case "REDENVELOPEREFUND":
            case "FORFEIT":
                // contract type
            case "CONTRACT":
            case "CONTRACTREFUND":
            case "CONTRACTDELIVERY":
            case "CONTRACT_FEE":
            case "CONTRACT_FEE_REFUND":
            case "REWARD"     :
            case                "GRATUITY"   : //赠送
            case                "GRATUITY_FEE"   : //赠送手续费
                // otc type
            case "OTC":
            case "OTC_REFUND":
                // otc contract type
            case "OTCCONTRACT":
            case "OTCCONTRACT_REFUND":
            case "OTCCONTRACT_DELIVERY":
            case "OTCCONTRACT_FEE":
            case "OTCCONTRACT_FEE_REFUND":
                result = true;
                break;
            default: break;
        }
        return result ;
    }
}
