/*
 * Binds one coin from a CoinListData list into a wallet asset row. The row shows the symbol, the
 * held amount, an icon and a balance note from the marks map. When a selected currency id is set,
 * it also shows an approximate value and a unit price in that currency. The icon comes from the
 * wallet manager's cache, or is loaded on the supplied executor and set on the main thread only if
 * the row still shows that URL. A tap opens the transaction fragment, but does nothing until
 * bindCoinList has set the coin symbol.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Represents a {@linkplain CoinListData} item.
 */

public class CoinListItemHolder extends AbstractAssetItemHolder {
    private final TextView nameView;
    private final ImageView iconView;
    private final TextView amountView;
    private final TextView valueView;
    private final TextView balanceView;
    private String coinType;
    private WalletCoinEntry coinEntry;
    /**
     * Marks keyed by coin symbol. refreshBalance looks up the current coin's text here.
     */
    private HashMap<String, CoinMark> coinInfoMap;
    private final WorkerPool executor;
    /**
     * The formatted amount is kept for a tap, which forwards it to the next screen.
     */
    private String totalAmount;
    private final TextView rateView;
    /**
     * The entry's chain id, forwarded on a tap as the link type.
     */
    private int linkType;

    public CoinListItemHolder(Activity activity, YcWalletAssetsFragment uo, CoinListAdapter ta,
                             ViewGroup parent, int holderType, DonateConfig imageLoader,
                             LayoutInflater inflater, int layoutId, WorkerPool executor) {
        super(activity, uo, ta, parent, holderType, inflater, imageLoader, layoutId);
        this.executor = executor;
        this.iconView = (ImageView) itemView.findViewById(R.id.a3m);
        this.nameView = (TextView) itemView.findViewById(R.id.p7);
        this.amountView = (TextView) itemView.findViewById(R.id.ap3);
        this.valueView = (TextView) itemView.findViewById(R.id.aqj);
        this.rateView = (TextView) itemView.findViewById(R.id.ary);
        this.balanceView = (TextView) itemView.findViewById(R.id.apt);
    }

    public void bindCoinList(CoinListData coinList, int position) {
        // Returns without changes when the list, its coins or the entry at position is missing,
        // leaving the row as it was last bound.
        if (coinList == null || coinList.coins == null || coinList.coins.get(position) == null) {
            return;
        }
        this.coinInfoMap = coinList.marks;
        coinEntry = coinList.coins.get(position);
        coinType = coinEntry.symbol;
        linkType = coinEntry.chainId;
        nameView.setText(coinEntry.symbol);
        totalAmount = DecimalUtils.formatScaledDecimal(coinEntry.amount, 8, coinEntry.decimal);
        // An empty formatted amount leaves whatever text the view already had.
        if (!TextUtils.isEmpty(totalAmount)) {
            amountView.setText(totalAmount);
        }
        loadIcon(coinEntry.icon);
        // Without a callback, the balance, value and price lines are not updated for this bind.
        if (callback == null) {
            return;
        }
        refreshBalance();
        // Both the value line and the price line end with this currency id.
        String selectedCoinId = callback.getSelectedCoinId();
        if (!TextUtils.isEmpty(selectedCoinId)) {
            try {
                String formatDecimal = DecimalUtils.formatDecimal(coinEntry.extraInfo, 2);
                if (!TextUtils.isEmpty(formatDecimal)) {
                    valueView.setText("≈".concat(formatDecimal).concat(" ").concat(selectedCoinId));
                }
                // The price shows 4 decimal places by default and 2 when it is above 1. For
                // example, 0.5 shows 4 places, 25 shows 2, and exactly 1 compares equal and still
                // shows 4.
                int deci = 4;
                if (BigDecimal.ONE.compareTo(coinEntry.price) < 0) {
                    deci = 2;
                }
                String price = DecimalUtils.formatDecimal(coinEntry.price.toPlainString(), deci);
                if (!TextUtils.isEmpty(price)) {
                    rateView.setText(price.concat(" ").concat(selectedCoinId));
                }
            } catch (Throwable e) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("[YEE_WALLET] " + e.getMessage());
                }
            }
        }
    }


    /**
     * Shows the mark text for the current symbol. The view is hidden when there is no map, no mark
     * for the symbol, or the mark's text is empty.
     */
    private void refreshBalance() {
        String balance = "";
        if (coinInfoMap != null) {
            CoinMark uiModelCoinListInfoBean = coinInfoMap.get(coinType);
            if (uiModelCoinListInfoBean != null && !TextUtils.isEmpty(uiModelCoinListInfoBean.text)) {
                balance = uiModelCoinListInfoBean.text;
            }
        }
        if (!TextUtils.isEmpty(balance)) {
            balanceView.setVisibility(View.VISIBLE);
            balanceView.setText(balance);
        } else {
            balanceView.setVisibility(View.GONE);
        }
    }

    /**
     * An empty URL clears the tag and shows the placeholder. Otherwise the tag is set to the URL
     * before any loading, so a later rebind can be detected.
     */
    private void loadIcon(final String iconUrl) {
        if (iconView == null) {
            return;
        }
        if (TextUtils.isEmpty(iconUrl)) {
            iconView.setTag(R.id.a3m, null);
            iconView.setImageResource(R.drawable.ais);
            return;
        }
        //重用，设置tag防止获取到的icon不属于本holder
        iconView.setTag(R.id.a3m, iconUrl);
        Bitmap bitmap = walletService == null ? null : walletService.getBitmapFromCache(iconUrl);
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else {
            iconView.setImageResource(R.drawable.ais);
            // The placeholder stays while the worker runs. The worker first skips the load if the
            // row was rebound. It then takes the manager from UserDataManager once, stores it in
            // walletService for later calls, fetches the bitmap and posts it to the main thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals((String) iconView.getTag(R.id.a3m), iconUrl))
                        return;
                    DonateConfig manager = walletService == null ? (walletService = UserDataManager.getWalletManager()) : walletService;
                    if (manager == null)
                        return;
                    final Bitmap bm = manager.getSignUpNotifyAlarmIdFor(iconUrl);
                    if (bm != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread, since the row may have been
                                // rebound while the bitmap was being fetched.
                                if (!TextUtils.equals((String) iconView.getTag(R.id.a3m), iconUrl))
                                    return;
                                iconView.setImageBitmap(bm);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only a tap on the whole row, with a bound symbol, opens the screen. The bundle carries
        // the symbol, chain id, formatted amount, icon, and the value text exactly as it is
        // currently displayed.
        if (v == itemView && !TextUtils.isEmpty(coinType)) {
            Bundle args = new Bundle();
            args.putString("extra_coin_type", coinType);
            args.putInt("extra_link_type", linkType);
            args.putString("key.all.money.amount", totalAmount);
            args.putString("key.money.unit", coinEntry.symbol);
            args.putString("key.coin.icon", coinEntry.icon);
            args.putString("key.all.money.amount.tansaction", valueView.getText().toString());
            DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletTransactionFragment.class, args, 1);
        }
    }
}
