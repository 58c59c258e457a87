/*
 * Runs wallet and account test actions from a row of buttons. onClick routes each view id either
 * to a confirmation dialog whose click listener starts the action, or straight to a background
 * call, or to navigation into other screens. Background work goes either through the fragment's
 * TaskRunner (TaskCallback.runInBackground) or through ThreadDispatcher.execute. Results come back
 * as center toasts, snackbars anchored on rootView, or log lines. The TaskRunner is tied to the
 * content view: created in onCreateView, released when the view is recreated and again in
 * onDestroy.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * The layout below is inflated with a null parent, which is the case this lint suppression covers.
 */
@SuppressLint("InflateParams")
public class TestWalletFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * The runner behind unlockUid, unbindEmail, clearArrears and closeWallet. It is replaced on
     * every onCreateView.
     */
    private TaskRunner controller;
    /**
     * Background tasks look up the uid field and anchor snackbars on this view, so they always use
     * the most recently inflated layout.
     */
    private View rootView;

    @Override
    public String getFragmentName() {
        return "TestWalletFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One runner per content view. A previous one is released here, the last in onDestroy.
        if (controller != null) {
            controller.release();
        }
        controller = new TaskRunner(this);
        rootView = inflater.inflate(R.layout.fq, null);
        rootView.findViewById(R.id.id).setOnClickListener(this);
        rootView.findViewById(R.id.k_).setOnClickListener(this);
        rootView.findViewById(R.id.fd).setOnClickListener(this);
        rootView.findViewById(R.id.e7).setOnClickListener(this);
        rootView.findViewById(R.id.ed).setOnClickListener(this);
        rootView.findViewById(R.id.m0).setOnClickListener(this);
        rootView.findViewById(R.id.lz).setOnClickListener(this);
        rootView.findViewById(R.id.lw).setOnClickListener(this);
        rootView.findViewById(R.id.m3).setOnClickListener(this);
        rootView.findViewById(R.id.f7).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // A null view becomes -1 and matches no case.
        switch (v != null ? v.getId() : -1) {
            case R.id.id:
                // Init, unbind and clear-arrears start only from the dialog's click listener,
                // which runs the action and then dismisses the dialog.
                DialogFactory.showAlert(activity, "你确定要初始化钱包状态？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initWallet();
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.k_:
                DialogFactory.showAlert(activity, "你确定要解除邮箱绑定么？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unbindEmail();
                        dialog.dismiss();
                    }
                });

                break;
            case R.id.ed:
                DialogFactory.showAlert(activity, "你确定要清除欠费记录？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearArrears();
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.lz:
                initAlipayWallet();
                break;
            case R.id.m0:
                initFbWallet();
                break;
            case R.id.f7:
                // The parse result may be null, and dispatch happens only when it is not.
                DeepLinkRouter link = DeepLinkRouter
                        .parse("evbenex://ui/OTC");
                if (link != null) {
                    link.dispatch(activity);
                }
                break;
            case R.id.lw:
                closeWallet();
                break;
            case R.id.m3:
                unlockUid();
                break;
            case R.id.fd:
                Bundle bundle = new Bundle();
                bundle.putInt("extra_type", 0);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, ArbitrateGrabListFragment.class, bundle, 1);
                break;
            case R.id.e7:
                Bundle bundle2 = new Bundle();
                bundle2.putString("extra_appeal_token", "00000000-0000-0000-0000-000000000000");
                DalvenoContainerActivity.presentFragmentWithAnim(activity, ArbitrateDetailFragment.class, bundle2, 1);
                break;
        }
    }

    private void unlockUid() {
        // The uid field is read inside runInBackground when the task runs, not when the button is
        // tapped.
        controller.post(new TaskCallback() {
            @Override
            public void runInBackground() {
                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();
                EditText viewById = ((EditText) rootView.findViewById(R.id.x0));
                String string = viewById.getText().toString();
                // Empty input shows a toast and returns before any API call.
                if (TextUtils.isEmpty(string)) {
                    StyledToastUtils.showCenterToast("请输入uid", Toast.LENGTH_SHORT);
                    return;
                }
                try {
                    // A false result and an ApiException give the same failure toast. Only the
                    // exception path also logs statusNo and responseCode.
                    if (OtcContractApi.unfreezeUser(accountEntry, string)) {
                        StyledToastUtils.showCenterToast("解冻成功", Toast.LENGTH_SHORT);
                    } else {
                        StyledToastUtils.showCenterToast("解冻失败", Toast.LENGTH_SHORT);
                    }
                } catch (ApiException e) {
                    StyledToastUtils.showCenterToast("解冻失败", Toast.LENGTH_SHORT);
                    FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
                }
            }
        });
    }

    private void initFbWallet() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();
                try {
                    // initFbWallet and initAlipayWallet differ only in the type string and the
                    // snackbar text. A snackbar appears only on true; false and exceptions are
                    // only logged.
                    boolean result = YeeWalletApi.resetWalletAuth(accountEntry, "fb");
                    FileLogger.info("result " + result);
                    if (result) {
                        SnackbarUtils.showSnackbar(rootView, "成功初始化fb！！！", -1);
                    }
                } catch (ApiException e) {
                    FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
                }
            }
        });
    }

    private void initAlipayWallet() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();
                try {
                    boolean result = YeeWalletApi.resetWalletAuth(accountEntry, "alipay");
                    FileLogger.info("result " + result);
                    if (result) {
                        SnackbarUtils.showSnackbar(rootView, "成功初始化alipay！！！", -1);
                    }
                } catch (ApiException e) {
                    FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
                }
            }
        });
    }

    private void unbindEmail() {
        controller.post(new TaskCallback() {
            @Override
            public void runInBackground() {
                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();

                // Starting at false means an ApiException falls through to the failure snackbar.
                boolean result = false;
                try {
                    result = YeeWalletApi.removeMail(accountEntry);
                } catch (ApiException e) {
                    FileLogger.info("[YEE_WALLET]" + " responseCode:" + e.responseCode + " statusNo:"
                            + e.statusNo + " msg:" + e.getDetailMessage());
                }

                if(result) {
                    DonateConfig walletManager = UserDataManager.getWalletManager();
                    if(walletManager != null) {
                        // The cached auth entry's fields are changed on the object itself and then
                        // written back. setAuthEntry is called even when getAuthEntry returned
                        // null, storing null.
                        YeeWalletAuthEntry YeeWalletAuthEntry = walletManager.getAuthEntry();
                        if(YeeWalletAuthEntry != null) {
                            YeeWalletAuthEntry.verifyType = "PHONE";
                            YeeWalletAuthEntry.email = "";
                        }

                        walletManager.setAuthEntry(YeeWalletAuthEntry);
                    }

                    SnackbarUtils.showSnackbar(rootView, "成功解除钱包邮箱绑定！！！", -1);
                } else {
                    SnackbarUtils.showSnackbar(rootView, "额，你失败了", -1);
                }
            }
        });
    }

    private void clearArrears() {
        controller.post(new TaskCallback() {
            @Override
            public void runInBackground() {
                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();

                // Both the try and the catch assign this, so it is always set before the check
                // below.
                boolean cleanOwnFine;

                try {
                    cleanOwnFine = WalletApi.cleanOwnFine(accountEntry);
                } catch (ApiException e) {
                    cleanOwnFine = false;
                    FileLogger.info("[YEE_WALLET]" + " responseCode:" + e.responseCode + " statusNo:"
                            + e.statusNo + " msg:" + e.getDetailMessage());
                }
                // On success, the same local auth-entry update as in unbindEmail is applied,
                // moving verification to "PHONE" with an empty email.
                if (cleanOwnFine) {
                    DonateConfig walletManager = UserDataManager.getWalletManager();
                    if(walletManager != null) {
                        YeeWalletAuthEntry YeeWalletAuthEntry = walletManager.getAuthEntry();
                        if(YeeWalletAuthEntry != null) {
                            YeeWalletAuthEntry.verifyType = "PHONE";
                            YeeWalletAuthEntry.email = "";
                        }

                        walletManager.setAuthEntry(YeeWalletAuthEntry);
                    }
                    SnackbarUtils.showSnackbar(rootView, "成功清除欠费记录！！！", -1);
                } else {
                    SnackbarUtils.showSnackbar(rootView, "额，你失败了", -1);
                }
            }
        });
    }

    private void initWallet() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();


                try {
                    // The result is only logged, and no snackbar or toast is shown for this
                    // action.
                    boolean result = YeeWalletApi.restoreWallet(accountEntry);
                    FileLogger.info("result " + result);
                } catch (ApiException e) {
                    FileLogger.debug("error " + e.statusNo + ", response code " + e.responseCode);
                }


            }
        });
    }

    private void closeWallet() {
        controller.post(new TaskCallback() {
            @Override
            public void runInBackground() {

                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();

                boolean closeRet = false;
                try {
                    // openWallet is called with false and the account's hid. The cached auth entry
                    // is cleared only when this call does not throw, whatever value it returns.
                    closeRet = YeeWalletApi.openWallet(accountEntry, accountEntry.hid, false);
                    UserDataManager.getWalletManager().setAuthEntry(null);
                    FileLogger.info("closeWallet " + closeRet);
                } catch (ApiException e) {
                    FileLogger.debug("closeWallet error " + e.statusNo + ", response code " + e.responseCode);
                }

                // closeRet stays false after an exception, so that case shows the error snackbar.
                if (closeRet) {
                    SnackbarUtils.showSnackbar(rootView, "成功关闭钱包！！！", -1);
                } else {
                    SnackbarUtils.showSnackbar(rootView, "出错了", -1);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        // Releases the runner created by the last onCreateView, which none of the later calls
        // replace.
        super.onDestroy();
        if (controller != null) {
            controller.release();
        }
    }
}
