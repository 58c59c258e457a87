/*
 * Shows a discovery card with the wallet balance in fiat and in the selected coin, an eye toggle
 * that masks both amounts, and a two-column grid of entrances. The wallet manager is looked up on
 * worker threads, and the holder registers itself as its summary listener. Each view change is
 * posted to the main thread behind an activity-alive check. The fields account, coinSymbol,
 * fiatSymbol, refreshing and balanceRevealed are written on worker threads and read on the main
 * thread. Whether amounts are shown is persisted through account.setCoinAssetsDisplayed. onRefresh
 * detaches the listeners, and onAttached reattaches them and reopens the wallet if it is not
 * ready.
 */
package ai.evroza.videochat;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.WalletCoinsEntry;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class WalletCardHolder extends DiscoveryItemView implements YeeWalletManager.OnSummaryListener, View.OnClickListener
{

    private final ImageView badgeView;
    private final CardView cardView;
    private final TextView primaryAmountView;
    private final TextView coinAmountView;
    private final ImageView visibilityToggle;
    private final LinearLayout walletRow;
    /**
     * Selected coin code, for example BTC, BCH or ETH. It is reread from the account before coin
     * amounts are shown and is used as the coin amount suffix.
     */
    private String coinSymbol;
    private String fiatSymbol;
    /**
     * Wallet manager, fetched lazily on worker threads; it stays null while UserDataManager has
     * none.
     */
    private DonateConfig account;
    private TextView coinNameView;
    private RecyclerView entranceList;
    private GridAdapter entranceAdapter;
    /**
     * Last item given to bindData. Its action opens on wallet clicks, and its badge state is
     * rechecked afterwards.
     */
    private DiscoveryItem boundItem;
    private View emptyView;
    /**
     * Makes eye-toggle taps do nothing while a toggle is being applied. It is set on the worker
     * thread and cleared by the last main-thread update of that toggle.
     */
    private boolean refreshing;
    /**
     * While false, running amount animations stop writing text, so the "****" mask is not
     * overwritten.
     */
    private boolean balanceRevealed = true;

    public WalletCardHolder(Activity activity, BaseCardAdapter adapter, WorkerPool workerPool,
        LayoutInflater inflater)
    {
        super(activity, adapter, workerPool, inflater, R.layout.nu);

        // Initialize card view with click listener
        cardView = (CardView) root.findViewById(R.id.avc);
        cardView.setOnClickListener(this);

        // Initialize wallet balance display views
        primaryAmountView = (TextView) cardView
            .findViewById(R.id.aso);
        visibilityToggle = (ImageView) root.findViewById(R.id.a3s);
        visibilityToggle.setOnClickListener(this);
        walletRow = (LinearLayout) findViewById(R.id.a7h);
        walletRow.setOnClickListener(this);
        coinNameView = (TextView) root.findViewById(R.id.axf);
        coinAmountView = (TextView) root.findViewById(R.id.aqi);
        badgeView = (ImageView) cardView.findViewById(R.id.a3z);

        // Initialize wallet account manager
        ThreadDispatcher.execute(new Runnable()
        {
            public void run()
            {
                if (account == null)
                {
                    account = UserDataManager.getWalletManager();
                }
                if (account == null)
                {
                    return;
                }

                account.addSummaryListener(WalletCardHolder.this);

                // Set up currency symbols
                fiatSymbol = account.getLocalCurrency();
                coinSymbol = account.getSelectedCoinCurrency();

                // Load and display balance
                refreshBalance();

                // Sync wallet state if in selection mode
                if (container != null && container.isSelectionMode())
                {
                    syncAccount();
                }
            }
        });

        // Initialize entrances grid
        entranceList = (RecyclerView) root.findViewById(R.id.afe);
        // Entrances are laid out in two columns, and the adapter gets this holder as its second
        // argument.
        entranceList.setLayoutManager(new GridLayoutManager(this.activity.getApplicationContext(), 2));
        entranceAdapter = new GridAdapter(activity, this);
        entranceList.setAdapter(entranceAdapter);

        // Initialize the view whose visibility follows the container mode
        emptyView = root.findViewById(R.id.b4c);
    }

    @Override
    public void bindData(DiscoveryItem item, int pos)
    {
        // Kept for onWalletClicked and refreshBadgeState.
        boundItem = item;

        // Hide or show the view based on the container mode
        if (emptyView != null)
        {
            // Selection mode hides this view; otherwise it is shown.
            if (container.isSelectionMode())
            {
                emptyView.setVisibility(View.GONE);
            }
            else
            {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // Set entrance data to grid adapter
        entranceAdapter.setData(boundItem);

        // Update card icon visibility
        bindIcon(item, badgeView);
    }

    /**
     * Refresh wallet balance display (fiat and crypto)
     */
    private void refreshBalance()
    {
        ThreadUtils.ensureNonUiThread();

        if (!account.isCoinAssetsDisplayed())
        {
            ThreadDispatcher.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!ActivityState.isActivityAlive(activity))
                    {
                        return;
                    }

                    showHiddenBalance();
                    balanceRevealed = false;
                }
            });
        }
        else
        {
            ThreadDispatcher.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!ActivityState.isActivityAlive(activity))
                    {
                        return;
                    }
                    visibilityToggle.setImageResource(R.drawable.aqj);
                }
            });

            final String primaryBalance = account.getCoinAssetsSummary();
            fiatSymbol = account.getLocalCurrency();

            final String eqSummary = account.getEqBtcSummary();

            WalletCoinsEntry coins = account.getCachedCoinAssets();
            account.notifyCoinAssetsSummary(coins, false);

            // Nothing is posted when both summaries are empty, so the text fields keep whatever
            // they showed.
            if ((!TextUtils.isEmpty(primaryBalance)) || (!TextUtils.isEmpty(eqSummary)))
            {
                ThreadDispatcher.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                         if (!ActivityState.isActivityAlive(activity))
                        {
                            return;
                        }

                        coinNameView.setText(activity.getString(R.string.apo, coinSymbol));
                        if (!TextUtils.isEmpty(primaryBalance))
                        {
                            // The fiat amount is animated with 2 decimals and shown as plain "≈"
                            // text. The coin amount uses 8 decimals with the symbol as a sized
                            // suffix.
                            animateAmount(primaryAmountView, "0.00", primaryBalance, fiatSymbol, 14.0F, false);
                        }
                        if (!TextUtils.isEmpty(eqSummary))
                        {
                            // The coin amount comes from getCoinAssetsEqCoinSummary, which rereads
                            // the selected coin. eqSummary only decides whether the coin view is
                            // updated.
                            animateAmount(coinAmountView, "0.00", getCoinAssetsEqCoinSummary(), coinSymbol, 30.0F, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Rereads coinSymbol from the account and returns the equivalent summary for BTC, BCH or ETH.
     * Any other code falls back to the BTC summary read first.
     */
    private String getCoinAssetsEqCoinSummary()
    {
        // Get the equivalent balance for the currently selected cryptocurrency
        coinSymbol = account.getSelectedCoinCurrency();
        String coinBalance = account.getEqBtcSummary();
        switch (coinSymbol)
        {
            case "BTC":
                coinBalance = account.getEqBtcSummary();
                break;
            case "BCH":
                coinBalance = account.getEqBchSummary();
                break;
            case "ETH":
                coinBalance = account.getEqEthSummary();
                break;
        }
        return coinBalance;
    }

    @Override
    public void bindIcon(DiscoveryItem item, ImageView iv)
    {
        // A badgeState of 1 shows the badge drawable, and any other value clears and hides it. The
        // host is refreshed whenever item and view are both non-null.
        if ((item != null) && (iv != null))
        {
            if (item.badgeState != 1)
            {
                iv.setImageResource(0);
                setVisibleIfChanged(iv, View.GONE);
            }
            else
            {
                // Show the badge icon
                iv.setImageResource(R.drawable.apc);
                setVisibleIfChanged(iv, View.VISIBLE);
            }
            refreshHost();
        }
    }

    @Override
    public void onClick(View v)
    {
        // The card and the wallet row both open the wallet; the eye icon only toggles masking.
        if ((v == cardView) || (v == walletRow))
        {
            // Handle wallet card or row click
            onWalletClicked();
        }
        else if (v == visibilityToggle)
        {
            // Toggle balance visibility
            toggleBalanceVisibility();
        }
    }

    /**
     * Handle wallet click - run the item's action and update badge state
     */
    public void onWalletClicked() {
        // Rapid repeat clicks are dropped. Without a bound item or an action, a click does
        // nothing: no report and no badge check.
        if (this.isRapidClick()) {
            return;
        } else if (this.boundItem != null && this.boundItem.action != null) {
            this.boundItem.action.open(this.activity, null);
            WalletReporter.reportSimple("YeeWalletClicked", "YeeWalletClicked");
            this.refreshBadgeState(this.boundItem);
        }
    }

    /**
     * Toggle balance visibility (show/hide eye icon)
     */
    private void toggleBalanceVisibility()
    {
        // Taps arriving while an earlier toggle is still being applied are ignored.
        if (refreshing)
        {
            return;
        }
        ThreadDispatcher.execute(new Runnable()
        {
            public void run()
            {
                refreshing = true;
                if (account == null)
                {
                    account = UserDataManager.getWalletManager();
                }
                if (account == null)
                {
                    refreshing = false;
                    return;
                }

                // Toggle visibility state
                final boolean displayed = account.isCoinAssetsDisplayed();
                // The amounts are currently hidden, so this branch reveals them. Each amount
                // starts out marked as failed until it is formatted and posted.
                if (!displayed)
                {
                    // Show balance - fetch and display amounts
                    boolean coinFailed = true;
                    boolean fiatFailed = true;
                    final String coin = getCoinAssetsEqCoinSummary();
                    try
                    {
                        if (!TextUtils.isEmpty(coin))
                        {
                            // A non-numeric summary makes new BigDecimal throw, and the catch
                            // leaves coinFailed true. The coin value is grouped to 8 decimals.
                            final String eqCoin = DecimalUtils.formatGrouped(new BigDecimal(coin),
                                8);
                            ThreadDispatcher.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!ActivityState.isActivityAlive(activity))
                                    {
                                        return;
                                    }
                                    
                                    coinNameView.setText(activity.getString(R.string.apo, coinSymbol));
                                    setAmountText(coinAmountView, coinSymbol, 30.0F, true,
                                        eqCoin, "");
                                }
                            });
                            coinFailed = false;
                        }
                    }
                    catch (Throwable e)
                    {
                        coinFailed = true;
                    }
                    final String eq = account.getCoinAssetsSummary();
                    try
                    {
                        if (!TextUtils.isEmpty(eq))
                        {
                            // Truncates to two places rather than rounding: "12.349" gives
                            // "12.34", shown as "≈12.34 " followed by the fiat symbol.
                            final String eqFiat = new BigDecimal(eq).setScale(2, RoundingMode.DOWN)
                                .toString();
                            ThreadDispatcher.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                     if (!ActivityState.isActivityAlive(activity))
                                    {
                                        return;
                                    }
                                    
                                    // For fiat, setAmountText ignores the empty amount argument
                                    // and shows the prebuilt "≈" text.
                                    setAmountText(primaryAmountView, fiatSymbol, 14.0F, false, "",
                                        "≈".concat(eqFiat).concat(" ").concat(fiatSymbol));
                                    // On fiat success the guard is cleared here; otherwise the
                                    // failure post below clears it.
                                    refreshing = false;
                                }
                            });
                            fiatFailed = false;
                        }
                    }
                    catch (Throwable e)
                    {
                        fiatFailed = true;
                    }
                    // Empty summaries count as failures too, because both flags start true and are
                    // only cleared after a post. Failed fields show "----".
                    if ((coinFailed) || (fiatFailed))
                    {
                        final boolean btc2 = coinFailed;
                        final boolean fiat2 = fiatFailed;
                        ThreadDispatcher.postToMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!ActivityState.isActivityAlive(activity))
                                {
                                   return;
                                }
                                
                                if (btc2)
                                {
                                    coinAmountView.setText("----");
                                }
                                if (fiat2)
                                {
                                    primaryAmountView.setText("----");
                                }
                                refreshing = false;
                            }
                        });
                    }
                    // The revealed eye icon is set even when an amount failed.
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!ActivityState.isActivityAlive(activity))
                            {
                                return;
                            }
                            
                            visibilityToggle.setImageResource(R.drawable.aqj);
                        }
                    });
                }
                else
                {
                    // Hide balance - show asterisks
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!ActivityState.isActivityAlive(activity))
                            {
                                return;
                            }
                            
                            visibilityToggle.setImageResource(R.drawable.aqk);
                            showHiddenBalance();
                            refreshing = false;
                        }
                    });
                }
                // The flag and the persisted display state flip right away on the worker thread,
                // before the posted view updates run.
                balanceRevealed = !displayed;
                account.setCoinAssetsDisplayed(!displayed);
            }
        });
    }

    /**
     * Show hidden balance (asterisks)
     */
    private void showHiddenBalance()
    {
        // Only masks the text; callers set balanceRevealed themselves.
        visibilityToggle.setImageResource(R.drawable.aqk);
        primaryAmountView.setText("****");
        coinAmountView.setText("****");
    }

    private void refreshBadgeState(final DiscoveryItem localData)
    {
        // Does nothing unless the badge is currently shown (state 1).
        if (localData.badgeState == 1)
        {
            ThreadDispatcher.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (account == null)
                    {
                       account = UserDataManager.getWalletManager(); 
                    }
                    
                    // Check the wallet flag
                    boolean showBadge = false;
                    if (account != null)
                    {
                        // The entered-wallet flag is read before hasEnteredWallet is called. The
                        // badge stays only when that flag is true and the profile's changePhone is
                        // not 1.
                        showBadge = account.hasEnteredWalletFlag();
                        account.hasEnteredWallet();
                    }
                    
                    // Check the profile's change-phone flag
                    UserProfileManager accountManager = UserDataManager.getAccountManager();
                    if (accountManager != null)
                    {
                        ContactEntry profile = accountManager.getProfile();
                        if ((profile != null) && (profile.changePhone == 1))
                        {
                            // User changed phone number, hide badge
                            showBadge = false;
                        }
                    }
                    
                    if (!showBadge)
                    {
                       // The item is set to state 0 so that bindIcon hides the badge and later
                       // binds keep it hidden.
                       localData.badgeState = 0;
                           
                       ThreadDispatcher.postToMain(new Runnable()
                       {
                           @Override
                           public void run()
                           {
                               if (!ActivityState.isActivityAlive(activity))
                               {
                                   return;
                               }
                               
                               bindIcon(localData, badgeView);
                           }
                       });
                    }
                }
            });
        }
    }

    @Override
    public void updateBalances(final AwardInfo oldInfo, final AwardInfo newInfo)
    {
        // Check if wallet coin asset is displayed, if not, just return
        if ((account != null) && (!account.isCoinAssetsDisplayed()))
        {
            return;
        }

        ThreadDispatcher.execute(new Runnable()
        {
            public void run()
            {
                if (!ActivityState.isActivityAlive(activity))
                {
                    return;
                }
                
                // Nothing happens when newInfo is null or has an empty code.
                if ((primaryAmountView == null) || (newInfo == null)
                    || (TextUtils.isEmpty(newInfo.code)))
                {
                    return;
                }

                if (account != null)
                {
                   // The fiat symbol is taken from getSelectedCurrency here, while the constructor
                   // and refreshBalance use getLocalCurrency.
                   fiatSymbol = account.getSelectedCurrency();
                   coinSymbol = account.getSelectedCoinCurrency(); 
                }

                ThreadDispatcher.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A "----" code puts the placeholder in the fiat view only and leaves the
                        // coin view unchanged.
                        if ("----".equals(newInfo.code))
                        {
                            primaryAmountView.setText("----");
                            return;
                        }

                        // Calculate fiat balance
                        animateAmount(primaryAmountView, oldInfo.code, newInfo.code, fiatSymbol, 14.0F,
                            false);

                        coinNameView.setText(activity.getString(R.string.apo, coinSymbol));
                        // Calculate equivalent crypto balance based on selected currency
                        switch ((coinSymbol))
                        {
                            case "BTC":
                                animateAmount(coinAmountView, oldInfo.unit, newInfo.unit, coinSymbol,
                                    30.0F, true);
                                break;
                            case "BCH":
                                animateAmount(coinAmountView, oldInfo.title, newInfo.title, coinSymbol,
                                    30.0F, true);
                                break;
                            case "ETH":
                                animateAmount(coinAmountView, oldInfo.amount, newInfo.amount, coinSymbol,
                                    30.0F, true);
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Empty inputs become "0.00". Equal values are written directly; different values are animated
     * over 1500 ms. A value that cannot be parsed puts "----" in the view through the outer catch.
     */
    private void animateAmount(final TextView view, String oldAmount, String newAmount,
        final String symbol, final float sizeDp, final boolean isCoin)
    {
        if (TextUtils.isEmpty(oldAmount))
        {
            oldAmount = "0.00";
        }
        if (TextUtils.isEmpty(newAmount))
        {
            newAmount = "0.00";
        }
        try
        {
            // Set decimal places based on whether it's coin or fiat
            int decimalNum = isCoin ? 8 : 2;

            final BigDecimal oldBalance = new BigDecimal(oldAmount);
            BigDecimal newBalance = new BigDecimal(newAmount);

            // Skip animation if both values are equal
            if (oldBalance.subtract(newBalance).doubleValue() == 0.0d)
            {
                if (oldBalance.doubleValue() == 0.0d)
                {
                    // A zero shows "0.00". For coin views this goes through the suffix path, and
                    // for fiat views the "≈0.00" text is used.
                    setAmountText(view, symbol, sizeDp, isCoin, "0.00",
                        "≈".concat("0.00").concat(" ").concat(symbol));
                }
                else
                {
                    setAmountText(view, symbol, sizeDp, isCoin,
                        DecimalUtils.formatGrouped(oldBalance, 8),
                        "≈".concat(DecimalUtils.formatGrouped(oldBalance, 2)).concat(" ").concat(symbol));
                }
                return;
            }

            ValueAnimator anim = ValueAnimator.ofObject(new TypeEvaluator()
            {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue)
                {
                    return interpolate(fraction, (BigDecimal) startValue, (BigDecimal) endValue);
                }

                // Interpolate between start and end values
                public BigDecimal interpolate(float fraction, BigDecimal startValue,
                    BigDecimal endValue)
                {
                    // Linear interpolation in BigDecimal: start + fraction × (end − start). For
                    // example, 10 to 20 at fraction 0.25 gives 12.5.
                    BigDecimal difference = endValue.subtract(startValue);
                    BigDecimal fractionToAdd = BigDecimal.valueOf((double) fraction)
                        .multiply(difference);
                    return startValue.add(fractionToAdd);
                }
            }, oldBalance, newBalance);

            final int finalDecimalNum = decimalNum;
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator arg0)
                {
                    // Skip update if balance is hidden
                    if (!balanceRevealed)
                    {
                        return;
                    }

                    try
                    {
                        BigDecimal decimal = (BigDecimal) arg0.getAnimatedValue();
                        String content = "----";
                        if (null != decimal)
                        {
                            // Each frame is grouped to 8 decimals for coin views and 2 for fiat
                            // views.
                            content = DecimalUtils.formatGrouped(decimal, finalDecimalNum);
                        }
                        setAmountText(view, symbol, sizeDp, isCoin, content,
                            "≈".concat(content).concat(" ").concat(symbol));
                    }
                    catch (Throwable e)
                    {
                        view.setText("----");
                        if (DebugFlags.enabled)
                        {
                            FileLogger.info("[YEE_WALLET] onAnimationUpdate:" + e.getMessage());
                        }
                    }
                }
            });
            anim.setDuration(1500);
            anim.start();
        }
        catch (Throwable e)
        {
            TransactionUiHelper.autoSizeText(view, "----", sizeDp);
            view.setText("----");
        }
    }

    /**
     * Coin views show amount with the symbol as a suffix sized to sizeDp. Fiat views show
     * balanceText as-is, and amount and sizeDp are unused.
     */
    private void setAmountText(TextView view, String symbol, float sizeDp, boolean isCoin,
        String amount, String balanceText)
    {
        // If it's coin balance, add currency symbol suffix
        if (isCoin)
        {
            TransactionUiHelper.setTextWithSuffixSize(view, amount, symbol, sizeDp);
        }
        else
        {
            view.setText(balanceText);
        }
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();
        // Detaches from the wallet manager. onAttached adds the summary listener back, but not the
        // coin assets listener.
        if (account != null)
        {
            account.removeSummaryListener(this);
            account.clearCoinAssetsListener();
        }
    }

    @Override
    public void onAttached()
    {
        // With no account yet, nothing is registered here; the constructor's worker thread
        // registers once the account is found.
        if (account != null)
        {
            account.addSummaryListener(this);
            syncAccount();
        }
    }

    private void syncAccount()
    {
        // Wallet not ready, init it
        if ((account != null) && (!account.isWalletReady()))
        {
            account.openWallet(null, activity);
            return;
        }
        ThreadDispatcher.execute(new Runnable()
        {
            public void run()
            {
                if (account == null)
                {
                    account = UserDataManager.getWalletManager();
                }
                if ((account != null) && (!account.isWalletReady()))
                {
                    account.openWallet(null, activity);
                }
            }
        });
    }

}
