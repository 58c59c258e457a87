/*
 * Binds OTC pending orders to rows and opens a screen that depends on the order's status when a
 * row is tapped. Each row shows a side label, a premium percentage, a price with its currency
 * name, the remaining amount, up to five payment logos, a countdown and a status. Currency names
 * come from the map installed by setCurrencies, and priceFormatter supplies coin precision. The
 * countdown reports only the largest non-zero time unit, or a fixed text once the amount is used
 * up.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dalveno.library.entry.OTCAllCurrencyEntry;
import com.dalveno.library.entry.OTCPendingOrderEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;

public class PendingOrderAdapter extends BaseRecyclerAdapter<OTCPendingOrderEntry> {

    private DonateConfig priceFormatter;
    /**
     * Maps a currency label to its display name. It stays null until setCurrencies receives a
     * non-null entry.
     */
    private LinkedHashMap<String, String> currencyNames;

    public PendingOrderAdapter(Activity activity, DonateConfig priceFormatter) {
        super(activity);
        this.priceFormatter = priceFormatter;
    }

    @Override
    public int getLayoutRes(int viewType) {
        return R.layout.q0;
    }

    @Override
    public void bindView(BaseViewHolder holder, OTCPendingOrderEntry e, int position) {
        if (e == null) {
            return;
        }
        String name = "";
        // Only OTC_BUY and OTC_SELL get a label; other types show an empty name.
        if ("OTC_BUY".equals(e.type)) {
            name = activity.getString(R.string.abk);
        } else if ("OTC_SELL".equals(e.type)) {
            name = activity.getString(R.string.ah_);
        }

        //Premium
        BigDecimal premiumNumber = new BigDecimal(String.valueOf(e.premium)).add(BigDecimal.ONE).multiply(new BigDecimal("100"));
        // The premium is shown as (premium + 1) × 100, truncated to two decimals. For example,
        // 0.05 gives "105.00%", -0.023 gives "97.70%", and 0.123456 gives "112.34%".
        String premium = activity.getString(R.string.age).concat(premiumNumber.setScale(2, BigDecimal.ROUND_DOWN).toString()).concat("%");

        // Before setCurrencies, getCurrencyName returns "", so the price shows without a prefix.
        // Afterwards, a label missing from the map returns null, which leaves balance empty.
        String balance = "";
        if (e.price != null) {
            String currencyName = getCurrencyName(e.currency);
            if (currencyName != null) {
                balance = currencyName + DecimalUtils.formatAmount(e.price);
            }
        }

        // The currency is shown after a slash, e.g. "/" followed by the currency code.
        holder
                .setText2(R.id.aov, name)
                .setText2(R.id.asp, e.symbol)
                .setText2(R.id.aq_, "/".concat(e.currency))
                .setText2(R.id.aqz, formatCountdown(e.leftExpireTime, e.amount, e.type))
                .setText2(R.id.arv, premium)
                .setText2(R.id.ary, balance);

        // The remaining amount is set only when a formatter exists, and a space separates it from
        // the symbol.
        if (priceFormatter != null) {
            Integer precision = priceFormatter.getCoinPrecision(e.symbol);
            String remainStr = DecimalUtils.formatScaled(e.amountRemain, precision);
            holder.setText2(R.id.ap3, activity.getString(R.string.abf)
                    .concat(remainStr).concat(" ").concat(e.symbol));
        }

        // -1 marks an empty slot. Only the first five payments get logos, and every slot still at
        // -1 is made INVISIBLE, so it keeps its space in the layout.
        int[] resid = {-1, -1, -1, -1, -1};
        if (e.payments != null && e.payments.length > 0) {
            for (int index = 0; index < Math.min(5, e.payments.length); index++) {
                resid[index] = PaymentMethods.getInstance().getLogoResId(e.payments[index]);
            }
            if (resid[0] != -1) {
                holder.setImageResource2(R.id.a41, resid[0]);
                holder.setVisibility2(R.id.a41, View.VISIBLE);
            } else {
                holder.setVisibility2(R.id.a41, View.INVISIBLE);
            }
            if (resid[1] != -1) {
                holder.setImageResource2(R.id.a42, resid[1]);
                holder.setVisibility2(R.id.a42, View.VISIBLE);
            } else {
                holder.setVisibility2(R.id.a42, View.INVISIBLE);
            }
            if (resid[2] != -1) {
                holder.setImageResource2(R.id.a43, resid[2]);
                holder.setVisibility2(R.id.a43, View.VISIBLE);
            } else {
                holder.setVisibility2(R.id.a43, View.INVISIBLE);
            }

            if (resid[3] != -1) {
                holder.setImageResource2(R.id.a44, resid[3]);
                holder.setVisibility2(R.id.a44, View.VISIBLE);
            } else {
                holder.setVisibility2(R.id.a44, View.INVISIBLE);
            }

            if (resid[4] != -1) {
                holder.setImageResource2(R.id.a45, resid[4]);
                holder.setVisibility2(R.id.a45, View.VISIBLE);
            } else {
                holder.setVisibility2(R.id.a45, View.INVISIBLE);
            }

            // The overflow marker ar9 shows only when there are more than five payments; otherwise
            // it is GONE.
            if (e.payments.length > 5){
                holder.setVisibility2(R.id.ar9, View.VISIBLE);
            } else {
                holder.setVisibility2(R.id.ar9, View.GONE);
            }
        } else {
            // With no payments, all five logo slots are hidden and the overflow marker is removed.
            holder.setVisibility2(R.id.a41, View.INVISIBLE);
            holder.setVisibility2(R.id.a42, View.INVISIBLE);
            holder.setVisibility2(R.id.a43, View.INVISIBLE);
            holder.setVisibility2(R.id.a44, View.INVISIBLE);
            holder.setVisibility2(R.id.a45, View.INVISIBLE);
            holder.setVisibility2(R.id.ar9, View.GONE);
        }

        // Only OFFERED and the two DROPPED statuses set the status text and color; any other
        // status leaves that view as it was.
        if ("OFFERED".equals(e.status)) {
            holder.setText2(R.id.asm, activity.getString(R.string.agy));
            holder.setTextColor(R.id.asm, R.color.ha);
        } else if ("DROPPED".equals(e.status) || "DROPPED_REFUNDED".equals(e.status)) {
            holder.setText2(R.id.asm, activity.getString(R.string.adv));
            holder.setTextColor(R.id.asm, R.color.fl);
        }
    }

    /**
     * leftExpireTime is in milliseconds. A non-null amount of zero or less returns a type-based
     * text before any time check. Otherwise only the largest non-zero unit is used: 90,061,000 ms
     * is 1 day, 5,400,000 ms is 1 hour, and 45,000 ms gives ahm. hours counts total hours, but it
     * is only reached when days is 0.
     */
    private String formatCountdown(long leftExpireTime, BigInteger amount, String type) {
        String holdDays;
        String holdHours;
        String holdMinutes;
        long seconds = leftExpireTime / 1000;

        long days = seconds / 3600 / 24;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (amount != null && BigInteger.ZERO.compareTo(amount) >= 0) {
            if ("OTC_BUY".equals(type)) {
                return getStringSafe(R.string.abl);
            } else if ("OTC_SELL".equals(type)) {
                return getStringSafe(R.string.aha);
            } else {
                return "";
            }
        }

        if (days > 0) {
            holdDays = String.format(getStringSafe(R.string.t9), String.valueOf(days)) + " ";
            return String.format(getStringSafe(R.string.adu), holdDays);
        }
        if (hours > 0) {
            holdHours = String.format(getStringSafe(R.string.aqx), String.valueOf(hours)) + " ";
            return String.format(getStringSafe(R.string.adu), holdHours);
        }
        if (minutes > 0) {
            holdMinutes = String.format(getStringSafe(R.string.aqy), String.valueOf(minutes)) + " ";
            return String.format(getStringSafe(R.string.adu), holdMinutes);
        }
        if (seconds > 0) {
            return getStringSafe(R.string.ahm);
        }

        // Reached when no time is left, including when leftExpireTime is negative.
        return getStringSafe(R.string.ahl);
    }


    @Override
    public void onItemClicked(int groupPosition, int childPosition, OTCPendingOrderEntry e) {
        openOrderDetail(groupPosition, childPosition, e);
    }

    /**
     * OFFERED opens the detail screen with the token, symbol and currency. Both DROPPED statuses
     * open the pending-order screen with the serialized entry and page type 2. Any other status
     * does nothing.
     */
    public void openOrderDetail(int groupPosition, int childPosition, OTCPendingOrderEntry e) {
        if (e == null) {
            return;
        }

        if ("OFFERED".equals(e.status)) {
            Bundle detailInfo = new Bundle();
            detailInfo.putInt("present_flags", 34);
            detailInfo.putString("otc_key_token", e.token);
            detailInfo.putString("otc_key_symbol", e.symbol);
            detailInfo.putString("otc_key_currency", e.currency);

            DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcPendingOrderDetailFragment.class, detailInfo, 1);
        } else if ("DROPPED".equals(e.status) || "DROPPED_REFUNDED".equals(e.status)) {
            Bundle detailInfo = new Bundle();
            detailInfo.putInt("present_flags", 34);
            detailInfo.putSerializable("key_detail_entry", e);
            detailInfo.putInt("key_page_type", 2);

            DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcPendingOrderFragment.class, detailInfo, 1);
        }
    }

    /**
     * Returns "" when no map is set, and null for a label that is missing from the map.
     */
    public String getCurrencyName(String label) {
        return currencyNames != null ? currencyNames.get(label) : "";
    }

    /**
     * A null entry is ignored, so the map set earlier stays in place.
     */
    public void setCurrencies(OTCAllCurrencyEntry allCurrencyEntry) {
        if (allCurrencyEntry != null) {
            this.currencyNames = allCurrencyEntry.currencyMarks;
        }
    }
}
