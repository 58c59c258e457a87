/*
 * Lists one coin's transaction history with GasHistoryAdapter. onCreate takes the coin type, link
 * type, amounts, icon and money unit from the arguments, gets the wallet manager and registers for
 * transfer and withdraw success broadcasts, which onDestroy removes. attachPage styles the title
 * bar; initContent creates the adapter once, attaches it and loads the first page, fetching the
 * manager on a worker thread first when it is missing. Success broadcasts and the retry button
 * reload the list from the first page.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

/* *******************************************************************************************
交易记录
 */
public class TransactionStoreFragment extends RefreshableListFragment {
    private DonateConfig walletManager;
    private String coinType;
    private String transactionTotal;
    /**
     * Starts as a placeholder; when arguments exist it takes the argument value, which is null if
     * that key is absent.
     */
    private String totalAmount = "----";
    private String coinIcon;
    private String moneyUnit;

    /**
     * Posts to the main thread and checks the activity is still alive, since a broadcast can come
     * after the page closes.
     */
    private BroadcastHelper.IntentListener transferReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntent(Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            // Transfer and withdraw success are handled alike.
            if("ACTION_TRANSFER_SUCCESS".equals(action)||"action_withdraw_success".equals(action)) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(!isActivityAlive()) {
                            return;
                        }
                        // 数据刷新
                        refreshData();
                        SnackbarUtils.showSnackbar(activity, R.string.au3, Snackbar.LENGTH_SHORT);
                    }
                });
            }
        }
    };

    /**
     * Read with getInt, so a missing key gives 0.
     */
    private int linkType;
/* *******************************************************************************************
    初始化属性参数
*/
    @Override
    public String getPageName() {
        return "YCTransactionStoreFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result here sends initContent down its worker-thread path.
        if (walletManager == null) {
            walletManager = UserDataManager.getWalletManager();
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            coinType = bundle.getString("extra_coin_type");
            linkType = bundle.getInt("extra_link_type");
            totalAmount = bundle.getString("key.all.money.amount");
            moneyUnit = bundle.getString("key.money.unit");
            coinIcon = bundle.getString("key.coin.icon");
            transactionTotal = bundle.getString("key.all.money.amount.tansaction");
            // Needs titleBar in onCreate; attachPage later replaces this title with R.string.am_.
            titleBar.setTitle(moneyUnit+AppContext.get().getResources().getString(R.string.apq));
        }
        // One listener for both actions, removed in onDestroy.
        BroadcastHelper.register(transferReceiver, "ACTION_TRANSFER_SUCCESS");
        BroadcastHelper.register(transferReceiver, "action_withdraw_success");
    }

    @Override
    protected void attachPage(DalvenoContainerActivity containerActivity, AppBarLayout contentPane, YCTitleBar titleBar) {
        super.attachPage(containerActivity, contentPane, titleBar);
        // Money unit plus a resource string.
        titleBar.setTitle(moneyUnit+AppContext.get().getResources().getString(R.string.am_));
        titleBar.setTitleTextColor(getColorValue(R.color.a3));
        titleBar.setNavigationIcon(R.drawable.ah2);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                present(1);
            }
        });
        titleBar.setBackgroundColor(getColorValue(R.color.ep));
        setStatusBarColor(getColorValue(R.color.a3));
        // The single animator for the empty state set covers all states, so the app bar elevation
        // is always 0.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(contentPane, "elevation", 0));
            contentPane.setStateListAnimator(stateListAnimator);
        }
    }
/* *******************************************************************************************
   页面绑定 && 请点击
*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //绑定基础view
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Reports entering trade history with the money unit whenever the view is created.
        WalletReporter.reportSimple("EnterTradeHistory",moneyUnit);

        return view;
    }
    @Override
    protected void initContent() {
        // 绑定数据
        if (walletManager == null) {
            //数据加载
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    walletManager = UserDataManager.getWalletManager();
                    // Keeps an adapter that already exists, so a second initContent reuses it.
                    if(listPresenter == null) {
                        // moneyUnit is the adapter's cache key and coinType its currency for
                        // precision.
                        listPresenter = new GasHistoryAdapter(activity, TransactionStoreFragment.this, recyclerView, lifecycleHelper, walletManager, moneyUnit, coinType);
                    }
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setAdapter(listPresenter);
                            //recyclerView适配listPresenter·
                            refreshData();
                        }
                    });
                }
            });
        } else {
            if(listPresenter == null) {
                listPresenter = new GasHistoryAdapter(activity, TransactionStoreFragment.this, recyclerView, lifecycleHelper, walletManager, moneyUnit, coinType);
            }
            recyclerView.setAdapter(listPresenter);
            refreshData();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Retry reloads from cursor 0.
        if(v == retryButton) {
            refreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate.
        BroadcastHelper.unregister(transferReceiver);
    }
}
