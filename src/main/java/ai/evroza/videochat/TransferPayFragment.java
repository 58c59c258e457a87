/*
 * Runs a wallet transfer whose payee, amount, symbol and display name come from the fragment
 * arguments. A background task checks the login, resolves the coin and fetches its fee rate, then
 * computes the fee and total and shows a confirm dialog. Confirming checks an owed-fee flag
 * through WalletApi. A false flag opens the PIN dialog; any other answer opens the owe dialog.
 * Entering a PIN sends the transfer on an IO thread with this fragment's requestId. Success
 * reports 200 and closes the page; most failures keep the PIN dialog open for another try, while
 * cancel, back and fatal errors report a code through notifyResult and close the page.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferPayFragment extends BaseContainerFragment {
    /**
     * Payment parameters read once from the arguments. amount is decimal text that is scaled by
     * the coin's decimals later on.
     */
    private String payTo;
    private String amount;
    private String symbol;
    private String payType;
    private String payUuid;

    private Dialog loadingDialog = null;

    /**
     * Created in onCreate, before onCreateView starts loadPaymentInfo, and destroyed in onDestroy.
     * Background work, UI posts and the PIN dialog's auth handler all use it.
     */
    TaskRunner uiHandler = null;
    /**
     * Resolved once from the display symbol and then cached. The PIN transfer later reads its
     * symbol to get the precision.
     */
    WalletCoinEntry coinEntry = null;
    WalletCoinsEntry coinsEntry = null;
    /**
     * Fee rate info from getRateBalance. Its rate string is multiplied against the scaled amount.
     */
    YeeWalletApi.RateInfo feeInfo = null;

    private DonateConfig walletManager;
    private ConfirmDialog confirmDialog;
    private WalletPasswordDialog passwordDialog;
    /**
     * Written on the IO thread and read in the main-thread post that follows the transfer call.
     */
    private boolean transferSucceeded = false;

    /**
     * One random id per fragment instance. Every PIN attempt on this page sends the same id to the
     * transfer call.
     */
    private String requestId = UUID.randomUUID().toString();

    private ConfirmDialog errorDialog = null;
    private String displayName;
    /**
     * Time of the last click that was let through, used by isRapidClick.
     */
    private long lastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new TaskRunner(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is returned as the page. The payment details themselves appear in the
        // dialogs built by loadPaymentInfo.
        View contentView = inflater.inflate(R.layout.fz, null);
        Bundle extras = getArguments();
        if (extras != null) {
            payTo = extras.getString("pay_key_to");
            amount = extras.getString("pay_key_amount");
            symbol = extras.getString("pay_key_symbol");
            payType = extras.getString("pay_key_type");
            payUuid = extras.getString("pay_key_uuid");
            displayName = extras.getString("pay_key_display_name");
        }
        loadPaymentInfo();
        return contentView;
    }

    private void loadPaymentInfo() {
        uiHandler.runInBackground(new TaskCallback() {
            @Override
            public void run() {
                LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                // A missing or invalid login reports 999 and closes the page before any network
                // call.
                if (le == null || !le.isValid()) {
                    FileLogger.info("le:" + le + " not valid, return");
                    notifyResult(999);
                    presentDefault();
                    return;
                }

                if (walletManager == null) {
                    walletManager = UserDataManager.getWalletManager();
                }
                if (coinEntry == null) {
                    // The coin is matched by its display symbol. An unknown symbol reports 999 and
                    // closes the page.
                    coinEntry = walletManager.getCoinEntryByDisplay(symbol);
                }
                if (coinEntry == null) {
                    notifyResult(999);
                    presentDefault();
                    return;
                }

                try {
                    feeInfo = YeeWalletApi.getRateBalance(le, coinEntry.symbol);
                    // With an empty amount no dialog is built and no result is reported.
                    if (!TextUtils.isEmpty(amount)) {
                        // The scaled value is only checked for null here. An amount that cannot be
                        // scaled reports 999 and closes the page.
                        BigInteger bigIntAmount = DecimalUtils.scaleToBigInteger(amount, coinEntry.decimal);
                        if (bigIntAmount == null) {
                            notifyResult(999);
                            presentDefault();
                            return;
                        }
                        // Raw amount text, a space and the coin symbol, for example "1.5" and "X"
                        // give "1.5 X".
                        final String amountText = amount.concat(" ") + coinEntry.symbol;
                        final String rateStr = feeInfo.rate;
                        if (TextUtils.isEmpty(rateStr)) {
                            notifyResult(999);
                            presentDefault();
                            return;
                        }
                        BigDecimal originDecimal = DecimalUtils.scaleUp(amount, coinEntry.decimal);
                        // Fee is the scaled amount times the rate, and the total is the amount
                        // plus the fee. For example, an origin of 1500000 with rate "0.01" gives a
                        // fee of 15000.00 and a total of 1515000.00.
                        final BigDecimal rateFeeDecimal = originDecimal.multiply(new BigDecimal(rateStr));
                        BigDecimal amountDecimal = originDecimal.add(rateFeeDecimal);

                        // toBigInteger drops any fraction of the fee and the total before they are
                        // formatted with the coin's decimals.
                        final String rateFeeDisplay = DecimalUtils.formatScaled(rateFeeDecimal.toBigInteger(), coinEntry.decimal);
                        final String amountDisplay = DecimalUtils.formatScaled(amountDecimal.toBigInteger(), coinEntry.decimal);

                        uiHandler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                confirmDialog = DialogHelper.buildDetailDialog(activity, "", amountDisplay, symbol, rateFeeDisplay, amountText, getString(TransactionUiHelper.getTypeTitleRes("TRANSFER")), coinEntry.chainId, walletManager, payTo, displayName,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Taps within 500 ms of the last accepted tap are
                                                // ignored, so only one forfeit check starts.
                                                if (isRapidClick()) {
                                                    return;
                                                }
                                                showProgress();
                                                uiHandler.runInBackground(new TaskCallback() {
                                                    @Override
                                                    public void run() {
                                                        // The login is read again at tap time. A missing
                                                        // manager or invalid login only hides the progress
                                                        // dialog, and the confirm dialog stays open.
                                                        UserProfileManager uam = UserDataManager.getAccountManager();
                                                        if (uam == null) {
                                                            dismissProgressOnUi();
                                                            return;
                                                        }
                                                        LoginEntry le = uam.getLoginEntry();
                                                        if (le == null || !le.isValid()) {
                                                            dismissProgressOnUi();
                                                            return;
                                                        }
                                                        try {
                                                            // Only an explicit false leads to the PIN dialog.
                                                            // Both true and null fall into the owe dialog
                                                            // branch.
                                                            Boolean isForfeit = WalletApi.requestIsForfeit(le);
                                                            if (isForfeit != null && !isForfeit) {
                                                                uiHandler.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (!isActivityAlive()) {
                                                                            return;
                                                                        }
                                                                        // Progress is hidden first, then the PIN dialog is
                                                                        // shown, then the confirm dialog is dismissed, so
                                                                        // some dialog stays visible throughout.
                                                                        DialogUtils.dismissDialog(progressDialog);
                                                                        showPinDialog();
                                                                        DialogUtils.dismissDialog(confirmDialog);
                                                                    }
                                                                });
                                                            } else {
                                                                uiHandler.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (!isActivityAlive()) {
                                                                            return;
                                                                        }
                                                                        DialogUtils.dismissDialog(progressDialog);
                                                                        ContractTransferTracker.logEvent("pg_owe_show", "h5_transfer");
                                                                        // The positive button opens ContractRecordFragment
                                                                        // with "pay.fee.list.key" set to true. The negative
                                                                        // button only dismisses this dialog. Both leave the
                                                                        // confirm dialog open and report nothing.
                                                                        oweDialog = DialogFactory.showConfirmDialog(activity
                                                                                , getString(R.string.wc)
                                                                                , new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        Bundle bd = new Bundle();
                                                                                        bd.putBoolean("pay.fee.list.key", true);
                                                                                        DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), ContractRecordFragment.class, bd, -1);
                                                                                        ContractTransferTracker.logEvent("btn_owe_pay", "h5_transfer");
                                                                                    }
                                                                                }
                                                                                , new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        DialogUtils.dismissDialog(oweDialog);
                                                                                        ContractTransferTracker.logEvent("btn_owe_no", "h5_transfer");
                                                                                    }
                                                                                });
                                                                    }
                                                                });
                                                            }
                                                        } catch (ApiException e) {
                                                            uiHandler.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (isActivityAlive()) {
                                                                        DialogUtils.dismissDialog(progressDialog);
                                                                    }
                                                                }
                                                            });
                                                            // Error mapping: -1 codes show aqz; 900 or 901 show
                                                            // the label parsed from the detail, if it is
                                                            // non-empty; 606 shows amn; anything else shows b9s.
                                                            // The page stays open.
                                                            if (e.responseCode == -1 || e.httpStatus == -1) {
                                                                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                                                            } else {
                                                                if (e.responseCode == 900 || e.responseCode == 901) {
                                                                    YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                                                                    if (!TextUtils.isEmpty(record.label)) {
                                                                        SnackbarUtils.showSnackbar(activity, record.label, -1);
                                                                    }
                                                                } else if (e.responseCode == 606) {
                                                                    SnackbarUtils.showSnackbar(activity, R.string.amn, -1);
                                                                } else {
                                                                    SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                // Back on the confirm dialog ends the page with 999. Returning
                                // true consumes the key so the dialog does not handle it too.
                                confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            notifyResult(999);
                                            presentDefault();
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                // The ou view in the confirm dialog acts as cancel and ends the
                                // page with 999.
                                confirmDialog.findViewById(R.id.ou).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        notifyResult(999);
                                        presentDefault();
                                    }
                                });
                                confirmDialog.show();
                            }
                        });
                    }
                } catch (ApiException e) {
                    // Codes 900, 901 and 902 are passed on unchanged, -1 codes become 1000, and
                    // all others become 999. In each case the page is then closed on the UI
                    // thread.
                    if (e.responseCode == 900 || e.responseCode == 901 || e.responseCode == 902) {
                        notifyResult(e.responseCode);
                    } else if (e.responseCode == -1 || e.httpStatus == -1) {
                        notifyResult(1000);
                    } else {
                        notifyResult(999);
                    }
                    uiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            presentDefault();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posted to the main thread and skipped if the fragment is gone. One progress dialog is reused
     * and shown only if it is hidden.
     */
    private void showProgress() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isFragmentAlive(TransferPayFragment.this)) {
                    return;
                }
                if (progressDialog == null) {
                    progressDialog = DialogHelper.createProgressDialog(getActivity(), "");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Kept in a field so the owe dialog's negative button and onDestroy can dismiss it.
     */
    private ConfirmDialog oweDialog;
    private LoadingDialog progressDialog;

    /**
     * Background paths call this to hide progress on the UI thread, and only while the activity is
     * alive.
     */
    private void dismissProgressOnUi() {
        uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityAlive()) {
                    DialogUtils.dismissDialog(progressDialog);
                }
            }
        });
    }

    /**
     * Same contract as in the other fragment: -1 is dropped, the code is stored, and a registered
     * amount callback receives it before clearWalletCallback runs.
     */
    private void notifyResult(int responseCode) {
        if (responseCode == -1) {
            return;
        }
        TransactionUiHelper.putResId(responseCode);
        TransactionUiHelper.AmountChangeCallback callback = TransactionUiHelper.getAmountCallback();
        if (callback != null) {
            callback.onAmountChanged(responseCode);
            TransactionUiHelper.clearWalletCallback();
        }
    }

    private void showPinDialog() {
        // Any earlier PIN dialog is dismissed before a new one is built, so only one is ever
        // shown.
        DialogUtils.dismissDialog(passwordDialog);
        passwordDialog = new WalletPasswordDialog(activity);
        passwordDialog.setAuthHandler(uiHandler);
        passwordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    notifyResult(999);
                    presentDefault();
                    return true;
                }
                return false;
            }
        });
        passwordDialog.setCloseListener(new WalletPasswordDialog.CloseListener() {
            @Override
            public void onClose(View v) {
                notifyResult(999);
                presentDefault();
            }
        });
        passwordDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(final String pin) {
                // When offline, the input is reset, aqz is shown and the page ends with 999 at
                // once, with no retry.
                if (!NetworkMonitor.isConnected()) {
                    passwordDialog.resetInput();
                    SnackbarUtils.showSnackbar(passwordDialog.findViewById(R.id.ag9), getString(R.string.aqz), -1);
                    notifyResult(999);
                    presentDefault();
                    return;
                }
                // The loading dialog cannot be dismissed by touching outside it while the transfer
                // call runs.
                loadingDialog = DialogHelper.createProgressDialog(getActivity(), AppContext.get().getString(R.string.b8e));
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        if (walletManager == null) {
                            walletManager = UserDataManager.getWalletManager();
                        }
                        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                        // The amount is scaled again with the wallet manager's precision for
                        // coinEntry.symbol and sent as an integer string. The symbol passed to
                        // transfer is the raw argument value, not coinEntry.symbol.
                        final int precision = walletManager.getCoinPrecision(coinEntry.symbol);
                        BigInteger amountBig = DecimalUtils.scaleToBigInteger(amount, precision);
                        String toAddress = payTo;
                        String finalSymbol = symbol;
                        try {
                            walletManager.transfer(le, finalSymbol, amountBig.toString(), "", pin,
                                    toAddress, requestId);
                            transferSucceeded = true;
                        } catch (ApiException e) {
                            transferSucceeded = false;
                            // Codes 621, 622 and 602 parse the error detail as JSON into a
                            // CountTimeInfo and give it to the PIN dialog. A JSON error is
                            // ignored. If the activity is gone, 999 is reported instead.
                            if (e.responseCode == 621 || e.responseCode == 622 || e.responseCode == 602) {
                                try {
                                    final JSONObject detail = new JSONObject(e.getDetailMessage());
                                    if (detail != null) {
                                        final CountTimeInfo info = CountTimeInfo.fromJson(detail, false);
                                        if (info != null) {
                                            uiHandler.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isActivityAlive()) {
                                                        notifyResult(999);
                                                        return;
                                                    }
                                                    passwordDialog.setWalletInfo(info);
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException e1) {
                                }
                            } else if (e.responseCode == -1 || e.httpStatus == -1) {
                                // Codes -1 show aqz, 900 or 901 show a non-empty parsed label, 606
                                // shows amn, 801 shows apn, and any other code shows b9s, all
                                // anchored to the PIN input.
                                SnackbarUtils.showSnackbar(passwordDialog.getInputView(), R.string.aqz, -1);
                            } else {
                                if (e.responseCode == 900 || e.responseCode == 901) {
                                    YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                                    if (!TextUtils.isEmpty(record.label)) {
                                        SnackbarUtils.showSnackbar(passwordDialog.getInputView(), record.label, -1);
                                    }
                                } else if (e.responseCode == 606) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(), R.string.amn, -1);
                                } else if (e.responseCode == 807) {
                                    // 807 shows a dialog whose only button reports 999 and closes
                                    // the page.
                                    uiHandler.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isActivityAlive()) {
                                                return;
                                            }
                                            errorDialog = new ConfirmDialog(getActivity());
                                            errorDialog.setCanceledOnTouchOutside(false);
                                            errorDialog.setMessage(R.string.aur);
                                            errorDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    notifyResult(999);
                                                    presentDefault();
                                                }
                                            });
                                            errorDialog.show();
                                        }
                                    });
                                } else if (e.responseCode == 801) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(), R.string.apn, -1);
                                } else {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(), R.string.b9s, -1);
                                }
                            }
                            // Every failed attempt ends here: the input is reset, the loading
                            // dialog is dropped and the method returns. The PIN dialog stays open
                            // for another try with the same requestId.
                            uiHandler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    passwordDialog.resetInput();
                                    DialogUtils.dismissDialog(loadingDialog);
                                }
                            });
                            return;
                        }
                        // Only reached after transfer returns without an exception. The main
                        // thread drops loading, reports the result and closes the page.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(loadingDialog);
                                if (transferSucceeded) {
                                    notifyResult(200);
                                } else {
                                    notifyResult(999);
                                }
                                presentDefault();
                            }
                        });
                    }
                });
            }
        });
        // The PIN dialog is shown only when it is not already visible.
        if (!passwordDialog.isShowing())
            passwordDialog.show();
    }

    /**
     * Releases uiHandler, dismisses the error, progress, owe, confirm, PIN and loading dialogs, and
     * drops the registered wallet callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.destroy();
        }
        DialogUtils.dismissDialog(errorDialog);
        errorDialog = null;
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
        DialogUtils.dismissDialog(oweDialog);
        oweDialog = null;
        DialogUtils.dismissDialog(confirmDialog);
        DialogUtils.dismissDialog(passwordDialog);
        DialogUtils.dismissDialog(loadingDialog);
        TransactionUiHelper.clearWalletCallback();
    }

    @Override
    public String getCallbackName() {
        return null;
    }

    /**
     * The absolute difference also covers a clock that moved backwards. For example, an accepted
     * click at 1000 ms followed by one at 1300 ms gives 300, which is under 500, so it is rejected
     * and lastClickTime stays 1000. A click at 1600 ms then gives 600 and is accepted.
     */
    protected boolean isRapidClick() {
        long current = System.currentTimeMillis();
        if (Math.abs(current - lastClickTime) < 500L) {
            return true;
        }
        lastClickTime = current;
        return false;
    }
}
