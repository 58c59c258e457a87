/*
 * Binds OTC order entries to list rows and opens an order detail screen when a row is tapped. For
 * each row, bindView works out the viewer's side by comparing myAccount with the formatted
 * fromHid, and picks the counterparty hid and the side label from that. Amounts are scaled by the
 * coin precision from priceFormatter and prefixed with the currency name. statusText turns the
 * server status and the viewer's side into the status text, and that text also decides the final
 * status color.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCOrderEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class OtcOrderAdapter extends BaseRecyclerAdapter<OTCOrderEntry> {
    /**
     * May be null; then the amount, price and total fields are never set by bindView.
     */
    private final DonateConfig priceFormatter;
    private final TaskQueue avatarLoader;

    /**
     * Stays null when no login entry is given. It is always compared with IdUtils.formatHid
     * output, so it only matches when it is already in that formatted form.
     */
    private String myAccount;
    private final LoginEntry loginEntry;

    public OtcOrderAdapter(Activity activity, DonateConfig priceFormatter, TaskQueue avatarLoader, LoginEntry entry) {
        super(activity);
        this.priceFormatter = priceFormatter;
        this.avatarLoader = avatarLoader;
        this.loginEntry = entry;
        if (loginEntry != null) {
            myAccount = loginEntry.hid;
        }
    }

    @Override
    public void bindView(BaseViewHolder holder, OTCOrderEntry e, int position) {
        if (e == null) {
            return;
        }
        String name;
        String hid;
        // When the viewer is the from side, the counterparty is toHid and the ah_ label is used;
        // in every other case, including a null myAccount, the counterparty is fromHid with the
        // abk label.
        if (TextUtils.equals(myAccount, IdUtils.formatHid(e.fromHid))) {
            hid = e.toHid;
            name = activity.getString(R.string.ah_);
        } else {
            hid = e.fromHid;
            name = activity.getString(R.string.abk);
        }
        holder
                .setText2(R.id.aov, name)
                .setText2(R.id.asp, e.symbol)
                .setText2(R.id.asv, TimeFormatter.formatChatTime(activity.getApplicationContext(), e.createTime));

        String currencyName = "";
        if (priceFormatter != null) {
            currencyName = priceFormatter.getOtcCurrencyName(e.currency);
        }

        if (priceFormatter != null) {
            // The symbol is appended with no separator, so if formatScaled returns "1.50" for
            // symbol X the field reads "1.50X".
            Integer precision = priceFormatter.getCoinPrecision(e.symbol);
            holder.setText2(R.id.ap3, DecimalUtils.formatScaled(e.amount, precision).concat(e.symbol));

            // The price field is only written for a non-null price, while the total field is
            // always written when a formatter exists.
            if (e.price != null) {
                holder.setText2(R.id.ary, currencyName + DecimalUtils.formatAmount(e.price));
            }

            holder.setText2(R.id.aqa, currencyName + DecimalUtils.formatAmount(e.currencyAmount));
        }

        // The contact view is bound only for a non-empty counterparty hid, using the order token
        // and the shared avatarLoader.
        if (!TextUtils.isEmpty(hid)) {
            holder.setContactName(R.id.ar_, IdUtils.formatHid(hid), e.token, avatarLoader);
        }
        // The color is set in two stages: a base color from the raw status, then an override to fl
        // when the status text equals the abp string. The override must come after the base so
        // that it wins.
        if ("INAPPEAL".equals(e.status)) {
            holder.setTextColor(R.id.asm, R.color.g2);
        } else {
            holder.setTextColor(R.id.asm, R.color.ha);
        }
        // fromHid is passed as the filer and toHid as the payer, so the role checks in statusText
        // use the same sides as the counterparty choice above.
        String statusStr = statusText(e.status, myAccount, e.fromHid, e.toHid, e.winnerHid);
        //Status
        if(TextUtils.equals(statusStr, getStringSafe(R.string.abp))){
            holder.setTextColor(R.id.asm, R.color.fl);
        }

        holder.setText2(R.id.asm, statusStr);
    }

    /**
     * Maps a status and the viewer's role to display text. status must be non-null, because
     * switching on a null String throws NullPointerException. Unknown statuses give "", and so do
     * the role-based statuses when myAccount matches neither side.
     */
    public String statusText(String status, String myAccount,
                             String filerHid, String payerHid, String winnerHid) {
        String statusString = "";
        switch (status) {
            case "INIT":
            case "OFFERED":
                statusString = getStringSafe(R.string.z6);
                break;
            case "ESTABLISHED": {
                if (TextUtils.equals(myAccount, IdUtils.formatHid(filerHid))) {
                    statusString = getStringSafe(R.string.abr);
                } else if (TextUtils.equals(myAccount, IdUtils.formatHid(payerHid))) {
                    statusString = getStringSafe(R.string.abt);
                }
                break;
            }
            case "DENIED_REFUNDED":
            case "DENIED": {
                statusString = getStringSafe(R.string.wx);
                break;
            }
            case "CANCELLED_REFUNDED":
            case "EXPIRED_REFUNDED":
            case "EXPIRED":
            case "CANCELLED": {
                statusString = getStringSafe(R.string.abp);
                break;
            }
            case "ACKEXPIRED":
            case "FULFILLED": {
                if (TextUtils.equals(myAccount, IdUtils.formatHid(filerHid))) {
                    statusString = getStringSafe(R.string.abu);
                } else if (TextUtils.equals(myAccount, IdUtils.formatHid(payerHid))) {
                    statusString = getStringSafe(R.string.abs);
                }
                break;
            }
            case "ACKNOWLEDGED_TRANSFERRED":
            case "ACKNOWLEDGED": {
                statusString = getStringSafe(R.string.abq);
                break;
            }
            case "INAPPEAL": {
                statusString = getStringSafe(R.string.uk);
                break;
            }
            // The result depends on whether the viewer is the winner and whether the viewer is the
            // filer. Winner and filer gives abp, winner but not filer gives abq, filer but not
            // winner gives abq, and neither gives abp.
            case "ARBITRATIONCOMPLETE": {
                if (TextUtils.equals(myAccount, IdUtils.formatHid(winnerHid))) {
                    if (TextUtils.equals(myAccount, IdUtils.formatHid(filerHid))) {
                        statusString = getStringSafe(R.string.abp);
                    } else {
                        statusString = getStringSafe(R.string.abq);
                    }
                } else {
                    if (TextUtils.equals(myAccount, IdUtils.formatHid(filerHid))) {
                        statusString = getStringSafe(R.string.abq);
                    } else {
                        statusString = getStringSafe(R.string.abp);
                    }
                }
                break;
            }

        }
        return statusString;
    }

    @Override
    public int getLayoutRes(int viewType) {
        // Every row uses the same layout, whatever the view type.
        return R.layout.px;
    }

    @Override
    public void onItemClicked(int groupPosition, int childPosition, OTCOrderEntry e) {
        openOrderDetail(groupPosition, childPosition, e);
    }


    /**
     * Does nothing once the activity is gone or finishing. The detail screen receives only the
     * order token under "extra_token".
     */
    public void openOrderDetail(int groupPosition, int childPosition, OTCOrderEntry e) {
        Logger.info("[YEE_WALLET] onItemClick:[position]:" + groupPosition);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Bundle detailInfo = new Bundle();
        detailInfo.putInt("present_flags", 34);
        detailInfo.putString("extra_token", e.token);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcDealOperateFragment.class, detailInfo, 1);
    }
}
