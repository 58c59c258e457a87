/*
 * Lets the user pick an item from a list built by CoinPickerAdapter and returns the choice to the
 * caller as the activity result. loadCoins fetches the wallet manager on a background thread.
 * Then, on the main thread, it creates the adapter and reads a select style from the arguments
 * that sets the title, the extra state and what loadItems shows. onCoinPicked and onCoinConfirmed
 * record a selection and finish with different result extras. setContentVisible and
 * setLoadingVisible switch between the list, empty and loading views and must run on the UI
 * thread.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.RedPackageCoinEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * 选择币种
 *
 */
public class WalletSelectCoinFragment extends BaseFragment {
    /**
     * Keys for the argument bundle and the result intent. WalletDepositFragment passes the current
     * coin under KEY_SELECTED_COIN.
     */
    public static   String   KEY_SELECTED_COIN 		              = "key.selected.coin.coin.style";
    public static   String   KEY_SELECTED_ANCHOR_COIN 		      = "key.selected.anchor.coin.coin.style";
    public static   String   KEY_COIN_ENTRY = "key.coin.entry";
    public static   String   KEY_SELECT_STYLE = "key.select.coin.style";
    public static String KEY_APPEAL_REASON = "key.select.appeal.reason";
    public static String KEY_OTC_COIN_POSITION = "key.otc.showed.coin.coin.style.position";
    public static String KEY_OTC_CURRENCY_NAME = "key.otc.showed.currency.coin.style.name";
    public static String KEY_LEGAL_STYLE = "key.select.coin.style.legal";
    public static String KEY_COIN_STYLE = "key.select.coin.style.coin";
    public static String VALUE_APPEAL_REASON = "value.contract.appeal.reason";
    public static  String   KEY_OTC_LEGAL_STYLE = "key.otc.select.coin.style.legal";
    public static  String   KEY_OTC_COIN_STYLE = "key.otc.select.coin.style.coin";
    public static  String   KEY_ANCHOR_COIN_STYLE = "key.select.anchor.coin.style.coin";
    /**
     * WalletDepositFragment reads this result key in its onActivityResult.
     */
    public static  String   BACK_COIN_NAME                        = "back.coin.name";
    public static  String   BACK_COIN_COIN_NAME                        = "back.coin.coin.name";

    private String appealReason;
    private ViewGroup              rootView;
    private RecyclerView           coinList;
    private CircularProgressView   loadingView;
    private ViewGroup              emptyView;
    private CoinPickerAdapter       coinAdapter;

    /**
     * Filled in only when the select style is one of the OTC styles.
     */
    public int otcPosition = 0;
    public String otcCurrencyName = "";
    /**
     * -1 means nothing is selected yet, so the first tap on any row passes the repeat-tap checks.
     */
    public int selectedPosition = -1;
    public CoinPickerItem selectedCoin = null;

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar titleBar) {
        super.setupTitleBar(activity, appBar, titleBar);

        this.titleBar.setBackgroundColor(getColorValue(R.color.ep));
        titleBar.setTitleTextColor(getColorValue(R.color.a3));
        setStatusBarColor(getColorValue(R.color.a3));
        titleBar.setNavigationIcon(R.drawable.ah2);
        titleBar.setTitle(R.string.amg);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[]{}, ObjectAnimator.ofFloat(appBar, "elevation", 0));
            appBar.setStateListAnimator(stateListAnimator);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.ro, container, false);

        coinList = (RecyclerView) rootView.findViewById(R.id.a5q);
        // Unlike the symbol list, this layout manager catches only IndexOutOfBoundsException; that
        // layout pass is logged and skipped.
        coinList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    // Following code will help rejecting unexpected IOOBE.
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException ex) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", ex);
                }
            }
        });

        loadingView = (CircularProgressView) rootView.findViewById(R.id.ae9);
        emptyView = (ViewGroup) rootView.findViewById(R.id.ayw);
        loadCoins();
        return rootView;
    }

    private void loadCoins() {
        // The wallet manager is fetched on a worker thread. The adapter and the views are then set
        // up in a task posted to the main thread.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final DonateConfig coinManager = UserDataManager.getWalletManager();
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        coinAdapter = new CoinPickerAdapter(activity, WalletSelectCoinFragment.this, coinManager);
                        coinList.setAdapter(coinAdapter);

                        Bundle extra = getArguments();
                        // Without arguments the adapter is attached, but loadItems is never
                        // called.
                        if (extra != null) {
                            String selectStyle = extra.getString(KEY_SELECT_STYLE);

                            String selectedCoin = extra.getString(KEY_SELECTED_COIN);
                            extra.getString(KEY_SELECTED_ANCHOR_COIN);

                            RedPackageCoinEntry coinEntry = null;
                            // The constants are on the left, so a null style falls through every
                            // branch and is still passed to loadItems. The OTC legal style is
                            // compared without regard to case.
                            if (KEY_COIN_STYLE.equals(selectStyle)) {
                                // A coin entry is read only for the coin style; every other style
                                // passes null to loadItems.
                                coinEntry = (RedPackageCoinEntry) extra.getSerializable(KEY_COIN_ENTRY);
                            } else if (VALUE_APPEAL_REASON.equals(selectStyle)){
                                // The appeal style changes the title and keeps the reason for
                                // getAppealReason.
                                titleBar.setTitle(R.string.uc);
                                appealReason = extra.getString(KEY_APPEAL_REASON);
                            } else if (KEY_OTC_COIN_STYLE.equals(selectStyle)) {
                                otcPosition = extra.getInt(KEY_OTC_COIN_POSITION);
                            } else if (KEY_OTC_LEGAL_STYLE.equalsIgnoreCase(selectStyle)) {
                                otcCurrencyName = extra.getString(KEY_OTC_CURRENCY_NAME);
                            }
                            coinAdapter.loadItems(selectStyle,selectedCoin, coinEntry);
                        }
                    }
                });
            }
        });
    }

    /**
     * 设置币种列表和空视图的显隐
     *
     * @param show true 显示空视图, false 显示币种列表
     */
    public void setContentVisible(boolean show) {
        // ensureUiThread is called before any view is touched.
        ThreadUtils.ensureUiThread();
        // true shows the empty view and hides the list; false does the reverse.
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        coinList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void setLoadingVisible(boolean show) {
        ThreadUtils.ensureUiThread();
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Records the chosen item and redraws every row so the adapter can mark the new selection.
     */
    private void selectCoin(CoinPickerItem item, int position) {
        if (item == null) {
            return;
        }
        // Tapping the position that is already selected changes nothing.
        if (selectedPosition == position) {
            return;
        }
        selectedPosition = position;
        selectedCoin = item;
        if (coinAdapter != null) {
            coinAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the title under BACK_COIN_NAME and the item code under back.reason.type. This is the
     * key WalletDepositFragment reads.
     */
    public void onCoinPicked(CoinPickerItem item, int position) {
        if (item == null) {
            return;
        }
        // A tap on the already selected position neither reselects nor closes the screen.
        if (selectedPosition == position) {
            return;
        }
        selectCoin(item, position);
        finishWithReason();
    }

    /**
     * Returns only the title, under BACK_COIN_COIN_NAME. Like onCoinPicked, it ignores null items
     * and repeat taps.
     */
    public void onCoinConfirmed(CoinPickerItem item, int position) {
        if (item == null) {
            return;
        }
        if (selectedPosition == position) {
            return;
        }
        selectCoin(item, position);
        finishWithCoin();
    }

    private void finishWithCoin() {
        // With no selection, the screen closes without setting a result here.
        if (selectedCoin != null) {
            Intent backData = new Intent();
            backData.putExtra(BACK_COIN_COIN_NAME, selectedCoin.title);
            activity.setResult(Activity.RESULT_OK, backData);
        }
        presentDefault();
    }

    private void finishWithReason() {
        if (selectedCoin != null) {
            Intent backData = new Intent();
            backData.putExtra(BACK_COIN_NAME, selectedCoin.title);
            backData.putExtra("back.reason.type", selectedCoin.code);
            activity.setResult(Activity.RESULT_OK, backData);
        }
        presentDefault();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (coinAdapter != null) {
            // The adapter is released with the fragment.
            coinAdapter.release();
        }
    }

    @Override
    public String getPageName() {
        return "YCWalletSelectCoinFragment";
    }

    /**
     * Returns null unless the screen was opened with the appeal style.
     */
    public String getAppealReason() {
        return appealReason;
    }
}
