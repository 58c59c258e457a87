/*
 * Lists one coin's recharge records with RechargeHistoryAdapter. onCreate reads the coin type and
 * money unit from the arguments, gets the wallet manager and registers for transfer and withdraw
 * success broadcasts, which onDestroy removes. attachPage styles the title bar, and initContent
 * builds the adapter once, attaches it and loads the first page. When the wallet manager is
 * missing, initContent fetches it on a worker thread and finishes on the main thread. A success
 * broadcast or the retry button reloads the list from the first page.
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
充币记录
 */
public class RechargeStoreFragment extends RefreshableListFragment {
    private DonateConfig walletManager;
    private String coinType;
    private String moneyUnit;

    /**
     * Broadcasts may arrive after the page is gone, so the refresh is posted to the main thread
     * and skipped if the activity is no longer alive.
     */
    private BroadcastHelper.IntentListener transferReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntent(Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            // Both success actions refresh the list and show the same snackbar.
            if("ACTION_TRANSFER_SUCCESS".equals(action) || "action_withdraw_success".equals(action)) {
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

/* *******************************************************************************************
    初始化属性参数
*/
    @Override
    public String getPageName() {
        return "YCRechargeStoreFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the manager is still null here, initContent fetches it again on a worker thread.
        if (walletManager == null) {
            walletManager = UserDataManager.getWalletManager();
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            coinType = bundle.getString("extra_coin_type");
            moneyUnit = bundle.getString("key.money.unit");
            // Needs titleBar to exist by onCreate; attachPage later replaces this title with
            // R.string.aqd.
            titleBar.setTitle(moneyUnit+AppContext.get().getResources().getString(R.string.apq));
        }
        // The same listener serves both actions; onDestroy unregisters it.
        BroadcastHelper.register(transferReceiver, "ACTION_TRANSFER_SUCCESS");
        BroadcastHelper.register(transferReceiver, "action_withdraw_success");
    }

    @Override
    protected void attachPage(DalvenoContainerActivity containerActivity, AppBarLayout contentPane, YCTitleBar titleBar) {
        super.attachPage(containerActivity, contentPane, titleBar);
        // Title is the money unit followed by a resource string.
        titleBar.setTitle(moneyUnit+AppContext.get().getResources().getString(R.string.aqd));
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
        // A StateListAnimator whose only state is the empty set matches every state, so the app
        // bar's elevation stays 0 and it casts no shadow.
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

        // Reports entering the deposit history with the money unit each time the view is created.
        WalletReporter.reportSimple("EnterDepositHistory",moneyUnit);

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
                    // An existing adapter is kept, so running initContent again reuses its rows.
                    if(listPresenter == null) {
                        // moneyUnit becomes the adapter's cache key and coinType its currency for
                        // precision lookups.
                        listPresenter = new RechargeHistoryAdapter(activity, RechargeStoreFragment.this, recyclerView, lifecycleHelper, walletManager, moneyUnit, coinType);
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
                listPresenter = new RechargeHistoryAdapter(activity, RechargeStoreFragment.this, recyclerView, lifecycleHelper, walletManager, moneyUnit, coinType);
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
        // Retry reloads from the first page.
        if(v == retryButton) {
            refreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the two registrations in onCreate.
        BroadcastHelper.unregister(transferReceiver);
    }
}
