/*
 * Runs one award payment, from the first checks through to the password-confirmed transfer, and
 * reports the outcome through AwardCallback. Each blocking step runs through
 * TaskRunner.runInBackground, and its result is handed back with runOnUi. showProgress and
 * hideProgress wrap each step under a shared 30-second timeout. The chain is start (owed and
 * authentication check, then wallet unlock), checkWallet (limits, balance and receiver check),
 * showAwardList (detail dialog) and confirmAndSubmit (password dialog and payGratuity). The login
 * entry and wallet manager are fetched lazily and kept in fields. One requestId is reused for
 * every submit, and eventParams collects the analytics value reported at each stage.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.webview.WebViewActivity;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class AwardFlow {

    /**
     * May be null; every result goes through notifyResult, or through an explicit null check in
     * isCommonAvailable.
     */
    private AwardCallback listener;

    private Activity activity;
    private TaskRunner taskRunner;
    /**
     * Created on the first showProgress call and reused for every later step.
     */
    private Dialog progressDialog;
    private AssetModel awardConfig;
    /**
     * Kept in a field so the negative button of the same dialog can dismiss it.
     */
    private ConfirmDialog owedDialog;
    /**
     * Filled lazily by checkOwed on the worker thread, then passed to verifyWithWallet, so
     * checkOwed must run before isCommonAvailable.
     */
    private DonateConfig walletManager;
    private LoginEntry loginEntry;
    /**
     * Generated once per instance in confirmAndSubmit, so retries after a wrong password send the
     * same id.
     */
    private String requestId;
    /**
     * Holds only the key "btn_awdamt_click", whose value is overwritten at each stage before it is
     * reported.
     */
    private HashMap<String, String> eventParams = new HashMap<>();

    public interface AwardCallback {
        void onResult(boolean success);
    }

    public AwardFlow(Activity activity, TaskRunner taskRunner, AssetModel awardConfig, AwardCallback listener) {
        this.activity = activity;
        this.awardConfig = awardConfig;
        this.taskRunner = taskRunner;
        this.listener = listener;

        // Award types other than 1, 5 and 10 seed an empty string here.
        this.eventParams.put("btn_awdamt_click", awardTypeKey(this.awardConfig.awardType));
    }

    /**
     * Runs checkOwed off the main thread, then hides progress and opens the wallet unlock only if
     * it returned true. Every false path in checkOwed has already reported a false result, so
     * nothing more is done here. The unlock outcome replaces the event value and is reported
     * before the flow branches.
     */
    public void start() {
        showProgress();
        taskRunner.runInBackground(new TaskCallback() {
            // Written in doInBackground and read by the runnable that doInBackground posts
            // afterwards.
            boolean proceed;
            @Override
            public void doInBackground() {
                proceed = checkOwed();
                taskRunner.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (proceed) {
                            TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
                                @Override
                                public void onUnlocked(boolean success) {
                                    eventParams.put("btn_awdamt_click", success ? "wallet_open_yes" : "wallet_open_no");
                                    WalletReporter.reportMapToChannel("btn_awdamt_click", eventParams, WalletReporter.CHANNEL_AWARD);
                                    if (success) {
                                        checkWallet();
                                    } else {
                                        notifyResultWithToast(false, activity.getString(R.string.aqs));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Same pattern as start: a background check, then the award list on the UI thread. On false it
     * does nothing further, leaving any message or callback to the failing check.
     */
    private void checkWallet() {
        showProgress();
        taskRunner.runInBackground(new TaskCallback() {
            boolean result;
            @Override
            public void doInBackground() {
                result = isCommonAvailable();
                taskRunner.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (result) {
                            showAwardList();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the checks in a fixed order, and the first failure ends the check: login entry,
     * gratuity config for "YEE", limits and amount format, balance, then the receiver check. An
     * ApiException from any step is routed to handleError.
     */
    private boolean isCommonAvailable() {
        ThreadUtils.assertWorkerThread();
        boolean available;
        try {
            if (loginEntry == null) {
                loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            }
            if (loginEntry == null) {
                notifyResult(false);
                return false;
            }
            // A null reply leaves the previously stored gratuityConf in place; a null config then
            // imposes no limit in buildAwardMessage.
            YeeWalletApi.CoinConfig conf = YeeWalletApi.getGratuityConf(loginEntry, "YEE");
            if (conf != null) {
                awardConfig.setGratuityConf(conf);
            }

            // A non-empty text means a limit or amount check failed; it is shown as a snackbar
            // with a false result.
            String tip = buildAwardMessage(awardConfig.gratuityConf);
            if (!TextUtils.isEmpty(tip)) {
                notifyResultWithToast(false, tip);
                return false;
            }

            // When the balance is short, hasEnoughBalance has already posted the top-up dialog;
            // only the callback is fired here.
            available = hasEnoughBalance();
            if (!available) {
                if (listener != null) {
                    listener.onResult(available);
                }
                return false;
            }

            // The receiver from awardConfig is passed as the dappId.
            available = verifyWithWallet(walletManager, loginEntry, awardConfig.receiver);
        } catch (ApiException e) {
            FileLogger.info("checkCommonAvailable:", e);
            handleError(e);
            return false;
        }
        return available;
    }

    /**
     * A null answer from checkUnlinkedInvite counts as failure, the same as false.
     */
    private boolean verifyWithWallet(DonateConfig walletManager, LoginEntry _loginEntry, String dappId) {
        Boolean result = walletManager.checkUnlinkedInvite(_loginEntry, activity, dappId);
        if (result != null && result)
            return true;
        notifyResultWithToast(false, activity.getString(R.string.a5d));
        return false;
    }


    /**
     * Maps the response code to a message: 404 and 700 get their own strings, and any other code
     * keeps the default. Codes 900 to 902 go to showServerDialog, and 710 posts the download
     * dialog. These two branches return without the snackbar and without calling the listener
     * here.
     */
    private void handleError(ApiException e) {
        String message = activity.getString(R.string.ap5);
        switch (e.responseCode) {
            case 404:
                message = activity.getString(R.string.aqz);
                break;
            case 700:
                message = activity.getString(R.string.aqn);
                break;
            case 900:
            case 901:
            case 902:
                showServerDialog(e);
                return;
            case 710:
                taskRunner.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        TransactionUiHelper.showDownloadDialog(activity);
                    }
                });
                return;
        }
        // Having no connection overrides any chosen message; for example, code 700 while offline
        // shows aqz instead of aqn.
        if (!NetworkMonitor.isConnected())
            message = activity.getString(R.string.aqz);
        notifyResultWithToast(false, message);
    }

    /**
     * Returns an empty string when the award can proceed. The daily limit is checked before the
     * monthly one. For example, with amount 500, leftAmountPerDay 300 and leftAmountPerMonth 400,
     * only the daily message is built, with 300 formatted using awardConfig.decimals.
     */
    private String buildAwardMessage(YeeWalletApi.CoinConfig config) {
        String awardMsg = "";
        if (config != null && awardConfig.amount != null && awardConfig.amount.compareTo(config.leftAmountPerDay) > 0) {
            String s = DecimalUtils.formatScaled(config.leftAmountPerDay, awardConfig.decimals);
            awardMsg = activity.getString(R.string.aqr, s, awardConfig.symbol);
        } else if (config != null && awardConfig.amount != null && awardConfig.amount.compareTo(config.leftAmountPerMonth) > 0) {
            String s = DecimalUtils.formatScaled(config.leftAmountPerMonth, awardConfig.decimals);
            awardMsg = activity.getString(R.string.aqq, s, awardConfig.symbol);
        }

        // Independently of the limits, an amount that formats to empty at 8 places replaces any
        // limit message with a15.
        if (TextUtils.isEmpty(DecimalUtils.formatScaledDecimal(awardConfig.amount, 8, awardConfig.decimals))) {
            awardMsg = activity.getString(R.string.a15);
        }
        return awardMsg;
    }

    /**
     * Called on the worker thread from start. Returns true only when the forfeit query answers
     * false and the wallet manager is authenticated. An unauthenticated wallet posts a message and
     * a false result, but the forfeit query still runs afterwards.
     */
    private boolean checkOwed() {
        boolean result = false;
        if (walletManager == null)
            walletManager = UserDataManager.getWalletManager();
        boolean authResult = walletManager != null && walletManager.isAuthenticated();
        if (!authResult) {
            notifyResultWithToast(result, activity.getString(R.string.aio));
        }
        if (loginEntry == null) {
            UserProfileManager accountManager = UserDataManager.getAccountManager();
            if (accountManager != null) {
                loginEntry = accountManager.getLoginEntry();
            }
        }
        try {
            Boolean isForfeit = WalletApi.requestIsForfeit(loginEntry);
            // A null answer is treated the same as an owed state and shows the payment prompt.
            if (isForfeit == null || isForfeit) {
                notifyResult(false);
                taskRunner.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable runs later on the UI thread, so the activity may already be
                        // finishing by then.
                        if (activity != null && !activity.isFinishing()) {
                            hideProgress();
                            ContractTransferTracker.logEvent("pg_owe_show", "red_packet");
                            owedDialog = DialogFactory.showConfirmDialog(activity,
                                    activity.getString(R.string.wc),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Bundle extras = new Bundle();
                                            // Opens ContractRecordFragment with this flag set to
                                            // true, for a result with request code -1.
                                            extras.putBoolean("pay.fee.list.key", true);
                                            DalvenoContainerActivity.presentFragmentWithAnim(activity, ContractRecordFragment.class, extras, -1);
                                            ContractTransferTracker.logEvent("btn_owe_pay", "red_packet");
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            DialogUtils.dismissDialog(owedDialog);
                                            ContractTransferTracker.logEvent("btn_owe_no", "red_packet");
                                        }
                                    });
                        }
                    }
                });
            } else {
                result = authResult;
            }
        } catch (ApiException e) {
            // The toast is chosen by statusNo, not by responseCode as in handleError.
            ErrorToaster.showToast(activity, e.statusNo);
            notifyResult(false);
        }

        return result;
    }

    /**
     * Shows the balance with 2 decimal places and the symbol. The positive button unlocks the
     * wallet and opens WalletDepositFragment for a result with request code 102. The negative
     * button and the dismiss callback do nothing, because hasEnoughBalance has already reported
     * false.
     */
    private void showTopUpDialog() {
        String bal = DecimalUtils.formatScaledDecimal(awardConfig.balance, 2, awardConfig.decimals);
        ConfirmDialog awardAmountTip = DialogFactory.showTwoButtonDialog(activity, activity.getString(R.string.aqu, bal + " " + awardConfig.symbol),
                activity.getString(R.string.ath),
                activity.getString(R.string.b00),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
                            @Override
                            public void onUnlocked(boolean success) {
                                if (success) {
                                    DalvenoContainerActivity.presentFragmentForResultWithAnim(activity,
                                            WalletDepositFragment.class, null, 102, Activity.RESULT_FIRST_USER);
                                } else {
                                    notifyResult(false);
                                }
                            }
                        });
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                new ConfirmDialog.DismissCallback() {
                    @Override
                    public void onDismissed() {

                    }
                });
        awardAmountTip.show();

    }

    /**
     * Must run on the main thread. Ends with false if the activity is finishing or awardConfig
     * yields no detail items; otherwise confirm leads to confirmAndSubmit, and cancel or dismiss
     * report false.
     */
    private void showAwardList() {
        ThreadUtils.assertMainThread();

        DonateConfig manager = UserDataManager.getWalletManager();
        if (activity == null || activity.isFinishing()) {
            notifyResult(false);
            return;
        }
        List<DetailItem> collection = AssetModel.buildDetailItems(activity, awardConfig);
        if (collection == null || collection.size() == 0) {
            notifyResult(false);
            return;
        }
        DetailDialog.Builder builder = new DetailDialog.Builder(activity, manager);
        builder.setItems(collection);
        builder.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletReporter.reportToChannel(WalletReporter.CHANNEL_AWARD, "btn_nexstep_click", "btn_nexstep_click");
                confirmAndSubmit();
            }
        });
        builder.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyResult(false);
            }
        });
        DetailDialog dialog = builder.build();
        dialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
            @Override
            public void onDismissed() {
                notifyResult(false);
            }
        });
        dialog.show();
    }

    private void confirmAndSubmit() {
        ThreadUtils.assertMainThread();
        // The fee must be non-null here, because BigInteger.add is called on it.
        final BigInteger amount = awardConfig.amount.add(awardConfig.fee);
        final String symbol = awardConfig.symbol;
        if (requestId == null || TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        final WalletPasswordDialog dialog = new WalletPasswordDialog(activity);
        dialog.setAuthHandler(taskRunner);
        dialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(final String text) {
                // Checked before any background work; the typed input is cleared so the user can
                // retry once connected.
                if (!NetworkMonitor.isConnected()) {
                    dialog.resetInput();
                    notifyResultWithToast(false, activity.getString(R.string.aqz));
                    return;
                }
                showProgress();
                taskRunner.runInBackground(new TaskCallback() {

                    public CountTimeInfo result;

                    @Override
                    public void doInBackground() {
                        result = sendDonation(text, amount, symbol);

                        taskRunner.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                // A null result comes either from a missing login entry or from
                                // codes 900 to 902, which showServerDialog has already handled.
                                if (result == null) {
                                    return;
                                }
                                // Success is enabled being true or extra equal to 200; every other
                                // case shows an error.
                                if (!result.enabled && result.extra != 200) {
                                    // For 621 and 622, the time and number parsed in buildResponse
                                    // are shown on the password dialog, which stays open for
                                    // another attempt.
                                    if (result.extra == 621 || result.extra == 622) {
                                        dialog.setWalletInfo(CountTimeInfo.create(false, result.time, result.number));
                                        dialog.resetInput();
                                    } else if (result.extra == 710) {
                                        if (activity == null || activity.isFinishing())
                                            return;
                                        TransactionUiHelper.showDownloadDialog(activity);
                                    } else {
                                        String msg = result.label;
                                        // When no label was mapped, the raw code is shown as text,
                                        // for example "500".
                                        if (TextUtils.isEmpty(result.label)) {
                                            msg = "" + result.extra;
                                        }
                                        ConfirmDialog confirmDialog = DialogFactory.showOneButtonDialog(activity, msg, activity.getString(R.string.b00),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        DialogUtils.dismissDialog(dialog);
                                                        notifyResult(false);
                                                    }
                                                },
                                                new ConfirmDialog.DismissCallback() {
                                                    @Override
                                                    public void onDismissed() {
                                                        DialogUtils.dismissDialog(dialog);
                                                        notifyResult(false);
                                                    }
                                                });
                                        confirmDialog.show();
                                        dialog.resetInput();
                                    }
                                } else {
                                    // Reports success with the aqv message, closes the password
                                    // dialog and logs the "pg_awdsus" event.
                                    notifyResultWithToast(true, activity.getString(R.string.aqv));
                                    DialogUtils.dismissDialog(dialog);

                                    WalletReporter.reportToChannel(WalletReporter.CHANNEL_AWARD,
                                            "pg_awdsus", "pg_awdsus");
                                }
                            }
                        });
                    }
                });
            }
        });
        // Closing the password dialog by dismiss or by the close button reports false.
        dialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
            @Override
            public void onDismissed() {
                notifyResult(false);
            }
        });
        dialog.setCloseListener(new WalletPasswordDialog.CloseListener() {
            @Override
            public void onClose(View closeView) {
                notifyResult(false);
            }
        });
        dialog.show();
    }

    /**
     * Must run on a worker thread. Looks the login entry up again, in a local that shadows the
     * field, and sends "PASSWORD" with the entered text, requestId, session, receiver and message
     * id. Only the exact reply "PAID" sets enabled; any other reply leaves it false.
     */
    private CountTimeInfo sendDonation(String guoZi, BigInteger amount, String symbol) {
        ThreadUtils.assertWorkerThread();
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        LoginEntry loginEntry = accountManager != null ? accountManager.getLoginEntry() : null;
        if (loginEntry == null) {
            return null;
        }
        CountTimeInfo toastResult = new CountTimeInfo();
        try {
            String gratuityResult = YeeWalletApi.payGratuity(loginEntry, awardConfig.symbol, awardConfig.amount.toString(),
                    "PASSWORD", guoZi, requestId, awardConfig.sessionId, awardConfig.receiver, awardConfig.messageId);
            FileLogger.info("doNate:" + gratuityResult);
            if ("PAID".equals(gratuityResult)) {
                toastResult.enabled = true;
            }
        } catch (ApiException e) {
            toastResult = buildResponse(activity, e);
        }
        return toastResult;
    }

    /**
     * Builds a failed result whose extra is the response code and whose label is the mapped
     * message string. Returns null for codes 900 to 902 after handing them to showServerDialog.
     * Codes 621 and 622 leave the label empty and carry time and number instead.
     */
    public CountTimeInfo buildResponse(Activity activity, ApiException apiException) {
        CountTimeInfo countTimeInfo = new CountTimeInfo();
        countTimeInfo.extra = apiException.responseCode;
        countTimeInfo.enabled = false;
        String toastStr = "";

        switch (apiException.responseCode) {
            case -1:
                toastStr = activity.getString(R.string.aqz);
                break;
            case 400:
                toastStr = activity.getString(R.string.a4h);
                break;
            case 404:
                toastStr = activity.getString(R.string.a4i);
                break;
            case 601:
            case 602:
                toastStr = activity.getString(R.string.a5d);
                break;
            case 621:
            case 622:
                // For example, the detail {"number":2,"time":30} sets number 2 and time 30.
                // Missing keys give 0 through optInt, and parse errors are ignored.
                String errorMsg = apiException.getDetailMessage();
                if (!TextUtils.isEmpty(errorMsg)) {
                    try {
                        JSONObject json = new JSONObject(errorMsg);
                        countTimeInfo.number = json.optInt("number");
                        countTimeInfo.time = json.optInt("time");
                    } catch (Throwable e) {
                    }
                }
                break;
            case 703:
                toastStr = activity.getString(R.string.aqo);
                break;
            case 801:
                toastStr = activity.getString(R.string.aum);
                break;
            case 803:
                toastStr = activity.getString(R.string.aun);
                break;
            case 804:
                toastStr = activity.getString(R.string.auo);
                break;
            case 805:
                toastStr = activity.getString(R.string.aup);
                break;
            case 806:
                toastStr = activity.getString(R.string.sg);
                break;
            case 807:
                toastStr = activity.getString(R.string.aur);
                break;
            case 810:
                toastStr = activity.getString(R.string.aus);
                break;
            case 811:
                toastStr = activity.getString(R.string.aut);
                break;
            case 812:
                toastStr = activity.getString(R.string.sj);
                break;
            case 813:
                toastStr = activity.getString(R.string.sh);
                break;
            case 814:
                toastStr = activity.getString(R.string.auw);
                break;
            case 820:
                toastStr = activity.getString(R.string.aot);
                break;
            case 821:
                toastStr = activity.getString(R.string.auy);
                break;
            case 900:
            case 901:
            case 902:
                showServerDialog(apiException);
                return null;
        }
        // Any code left without a message, with statusNo -1, falls back to aqz.
        if (TextUtils.isEmpty(toastStr) && apiException.statusNo == -1) {
            toastStr = activity.getString(R.string.aqz);
        }
        countTimeInfo.label = toastStr;

        return countTimeInfo;
    }

    /**
     * Each call cancels any pending timeout and starts a fresh 30000 ms one, so every step in the
     * chain gets its own full window.
     */
    private void showProgress() {
        if (progressDialog == null) {
            String loading = activity.getString(R.string.b8e);
            progressDialog = DialogHelper.createProgressDialog(activity, loading);
        }
        taskRunner.removeCallbacks(timeoutTask);
        if (progressDialog != null) {
            progressDialog.show();
        }
        taskRunner.postDelayed(timeoutTask, 30000L);
    }

    private void hideProgress() {
        // Cancelling the timer here stops timeoutTask from reporting a failure after the step has
        // finished.
        taskRunner.removeCallbacks(timeoutTask);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Fires only if hideProgress is not called within 30 seconds. It dismisses the progress dialog
     * and reports false with as7, but it does not stop the background task, which may still post
     * its result later.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            notifyResultWithToast(false, activity.getString(R.string.as7));
        }
    };

    /**
     * Requires balance >= amount + fee. For example, balance 100, amount 90 and fee 15 gives 105 >
     * 100, so it returns false, reports "bal_less" twice and posts the top-up dialog. A null
     * balance or amount returns false with no dialog and no report.
     */
    private boolean hasEnoughBalance() {
        if (awardConfig.balance == null || awardConfig.amount == null) {
            return false;
        }
        boolean max = awardConfig.balance.compareTo(awardConfig.amount.add(awardConfig.fee)) >= 0;
        if (!max) {
            WalletReporter.reportToChannel(WalletReporter.CHANNEL_AWARD, "btn_awdamt_click", "bal_less");
            eventParams.put("btn_awdamt_click", "bal_less");
            WalletReporter.reportMapToChannel("btn_awdamt_click", eventParams, WalletReporter.CHANNEL_AWARD);

            taskRunner.runOnUi(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showTopUpDialog();
                }
            });
        }
        return max;
    }

    private void notifyResult(boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * Only the snackbar is posted to the UI thread; the listener is called on the current thread,
     * which may be a worker thread.
     */
    private void notifyResultWithToast(final boolean result, final String message) {
        if (!TextUtils.isEmpty(message)) {
            taskRunner.runOnUi(new Runnable() {
                @Override
                public void run() {
                    SnackbarUtils.showSnackbar(activity, message, -1);
                }
            });
        }
        notifyResult(result);
    }

    /**
     * Does nothing, including no callback, when the error detail cannot be parsed into a record.
     * For 902 it reports false and then shows a dialog that touches outside cannot cancel. That
     * dialog gets a link button to record.url in a web view only when the url is non-empty. Codes
     * 900 and 901 show record.label as a snackbar.
     */
    private void showServerDialog(final ApiException e) {
        final YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
        if (record == null)
            return;

        taskRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                final Activity act = activity;
                if (act == null || act.isFinishing())
                    return;
                if (e.responseCode == 902) {
                    final ConfirmDialog dialog = new ConfirmDialog(act);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setMessage(record.label);
                    if (!TextUtils.isEmpty(record.url))
                        dialog.setPositiveButton(record.text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Bundle yiBundleParam = new Bundle();
                                yiBundleParam.putString("web_url", record.url);
                                yiBundleParam.putBoolean("web_enable_title", true);
                                WebViewActivity.launch(activity,
                                        WebViewActivity.class,
                                        CommonWebFragment.class,
                                        "",
                                        yiBundleParam);
                            }
                        });
                    if (!TextUtils.isEmpty(record.url))
                        dialog.setButtonStyle(1, 2);
                    dialog.setNegativeButton(R.string.kt,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialog.dismiss();
                                }
                            }, 3);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialog.dismiss();
                        }
                    });
                    notifyResult(false);
                    dialog.show();
                } else {
                    notifyResultWithToast(false, record.label);
                }
            }
        });
    }

    /**
     * Maps award types 1, 5 and 10 to their event keys; any other value gives "".
     */
    private String awardTypeKey(int awardType) {
        String key = "";
        switch (awardType) {
            case 1:
                key = "awd_1YEE";
                break;
            case 5:
                key = "awd_5YEE";
                break;
            case 10:
                key = "awd_10YEE";
                break;
        }

        return key;
    }
}
