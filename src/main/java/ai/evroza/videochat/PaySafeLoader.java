/*
 * Drives the wallet password payment and its dialogs, reporting each outcome to a ResultListener
 * as an int code. handleMessage handles four message codes: a failure notice, a prompt that can
 * open the wallet and re-query the order, a wallet check that opens PIN entry or offers a deposit,
 * and success, which opens PayResultFragment. showPinInput checks the network, shows a waiting
 * dialog, arms a 30-second timeout and calls PayHelper.payWithPassword in the background. It then
 * turns the VerifyResult into success, retry info, an update prompt or an error dialog. setPayInfo
 * must run before any attempt, since both paths read payInfo.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.dalveno.ui.DalvenoContainerActivity;

public class PaySafeLoader extends TaskRunner {
    /**
     * The first four constants are msg.what values for handleMessage, and the rest are codes
     * passed to the listener. notifyResult also forwards raw server response codes from
     * verifyResult.extra, so a value such as 901 can arrive either as INFO_PAY_RESTORE or as a
     * response code.
     */
    private static final int INFO_PAY_FAIL = 0;
    private static final int INFO_BALANCELESS = 1;
    private static final int WALLET_OPEN = 2;
    private static final int INFO_PAY_SUCCESS = 3;
    private static final int INFO_PAY_OK = 200;
    private static final int INFO_PAY_RESTORE = 901;
    private static final int INFO_BALANCELESS_CANCEL = 999;
    private static final int INFO_PAY_SAVE_TIMEOUT = 1000;

    private Activity activity;
    private BaseContainerFragment fragment;
    private ResultListener listener;

    private PayInfoEntry payInfo;
    private Dialog waitingDialog;

    public PaySafeLoader(BaseContainerFragment fragment) {
        super(fragment);
        this.fragment = fragment;
        // The host activity is captured once at construction and reused for every dialog, string
        // lookup and fragment launch.
        this.activity = fragment.getHostActivity();
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message is logged before dispatch; what values outside the four cases are ignored.
        FileLogger.info("PaySafeLoader:" + msg.what + " " + msg.obj);
        switch (msg.what) {
            case INFO_PAY_FAIL:
                // msg.obj must hold a Boolean here, as it must for INFO_BALANCELESS and
                // WALLET_OPEN. The dialog appears only when it is false, and a button press and a
                // dismissal each report INFO_PAY_RESTORE.
                if(!(Boolean)msg.obj) {
                    DialogFactory.showOneButtonDialog(activity,
                            activity.getString(R.string.aio),
                            activity.getString(R.string.px),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyResult(INFO_PAY_RESTORE);
                                }
                            }, new ConfirmDialog.DismissCallback() {
                                @Override
                                public void onDismissed() {
                                    notifyResult(INFO_PAY_RESTORE);
                                }
                            }).show();
                }
                break;
            case INFO_PAY_SUCCESS:
                // Reads payInfo, so setPayInfo must have run first. The amount and title become
                // the "pay_amount" and "pay_symbol" arguments that PayResultFragment reads.
                Bundle payArgs = new Bundle();
                payArgs.putInt("present_flags", 2);
                payArgs.putString("pay_amount", payInfo.amount.toString());
                payArgs.putString("pay_symbol", payInfo.title);

                DalvenoContainerActivity.presentFragmentWithAnim(activity, PayResultFragment.class, payArgs, 1);
                // The result page is launched first, then the listener receives INFO_PAY_OK (200).
                notifyResult(INFO_PAY_OK);
                break;
            case INFO_BALANCELESS:
                if(!(Boolean)msg.obj) {
                    DialogFactory.showTwoButtonDialog(activity,
                            activity.getString(R.string.arr),
                            activity.getString(R.string.no),
                            activity.getString(R.string.ajy),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the wallet opens and the host is a
                                    // PaymentConfirmFragment, its loading state is shown and
                                    // queryOrder reruns in the background. If it opens under any
                                    // other fragment type, no result is reported.
                                    TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
                                        @Override
                                        public void onUnlocked(boolean walletOpened) {
                                            if (!walletOpened) {
                                                notifyResult(INFO_PAY_RESTORE);
                                            } else if (fragment instanceof PaymentConfirmFragment) {
                                                final PaymentConfirmFragment paymentFragment = (PaymentConfirmFragment)fragment;
                                                paymentFragment.showLoading();
                                                PaySafeLoader.this.runInBackground(new TaskCallback() {
                                                    @Override
                                                    public void doInBackground() {
                                                        paymentFragment.queryOrder();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyResult(INFO_PAY_RESTORE);
                                }
                            },
                            new ConfirmDialog.DismissCallback() {
                                @Override
                                public void onDismissed() {
                                    notifyResult(INFO_PAY_RESTORE);
                                }
                            }).show();
                }
                break;
            case WALLET_OPEN:
                // true goes straight to PIN entry. false offers a deposit, where declining or
                // dismissing reports INFO_BALANCELESS_CANCEL instead of INFO_PAY_RESTORE.
                if((boolean)msg.obj) {
                    showPinInput();
                } else {
                    DialogFactory.showTwoButtonDialog(activity,
                            activity.getString(R.string.apn),
                            activity.getString(R.string.ath),
                            activity.getString(R.string.b00),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WalletReporter.reportToChannel("payment_gateway", "btn_balanceless_recharge_click", "btn_balanceless_recharge_click");
                                    TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
                                        @Override
                                        public void onUnlocked(boolean walletOpened) {
                                            if(walletOpened) {
                                                // Opens WalletDepositFragment for a result with
                                                // request code 102; no result goes to the listener
                                                // on this path.
                                                DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, WalletDepositFragment.class, null, 102, 1);
                                            } else {
                                                notifyResult(INFO_PAY_RESTORE);
                                            }
                                        }
                                    });
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyResult(INFO_BALANCELESS_CANCEL);
                                    WalletReporter.reportToChannel("payment_gateway", "btn_balanceless_close_click", "btn_balanceless_close_click");
                                }
                            },
                            new ConfirmDialog.DismissCallback() {
                                @Override
                                public void onDismissed() {
                                    notifyResult(INFO_BALANCELESS_CANCEL);
                                    WalletReporter.reportToChannel("payment_gateway", "btn_balanceless_close_click", "btn_balanceless_close_click");
                                }
                            }).show();
                    // Reported after show(), so the event is logged each time the dialog is shown,
                    // whichever button is pressed later.
                    WalletReporter.reportToChannel("payment_gateway", "dialogue_balanceless_show", "dialogue_balanceless_show");
                }
                break;
            default:
                break;
        }
    }

    private void notifyResult(int resultCode) {
        // Without a listener, results are dropped silently.
        if(listener != null) {
            listener.onResult(resultCode);
        }
    }

    private void showPinInput() {
        final WalletPasswordDialog passwordDialog = new WalletPasswordDialog(activity);
        passwordDialog.setAuthHandler(this);
        passwordDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(final String text) {
                // When NetworkMonitor reports no connection, the input is cleared, a snackbar is
                // shown and INFO_PAY_SAVE_TIMEOUT is reported without contacting the server; the
                // password dialog stays open.
                if (!NetworkMonitor.isConnected()) {
                    passwordDialog.resetInput();
                    SnackbarUtils.showSnackbar(activity, activity.getString(R.string.aqz), -1);
                    notifyResult(INFO_PAY_SAVE_TIMEOUT);
                    return;
                }

                waitingDialog = getWaitingDialog();
                waitingDialog.show();
                // If payWithPassword has not returned within 30 s, timeoutTask reports
                // INFO_PAY_SAVE_TIMEOUT. It does not stop the call, whose outcome is still handled
                // below, so the listener can receive both.
                PaySafeLoader.this.postToUiDelayed(PaySafeLoader.this.timeoutTask, 30000L);
                PaySafeLoader.this.runInBackground(new TaskCallback() {
                    @Override
                    public void doInBackground() {
                        // Each attempt gets a new request id from PayHelper.newRequestId.
                        final VerifyResult verifyResult = PayHelper.payWithPassword(activity, text, payInfo, PayHelper.newRequestId());
                        // Removing the pending timeout as soon as the call returns keeps a late
                        // timeout from being reported after the outcome.
                        PaySafeLoader.this.removeUiCallback(timeoutTask);

                        DialogUtils.dismissDialog(waitingDialog);

                        // Four outcomes follow: success, the retry info cases 621 and 622, 710,
                        // and everything else.
                        if (verifyResult.enabled) {
                            DialogUtils.dismissDialog(passwordDialog);
                            Message message = Message.obtain();
                            message.what = INFO_PAY_SUCCESS;
                            message.obj = true;
                            // Sent through sendToUi, so handleMessage runs the INFO_PAY_SUCCESS
                            // case on the main thread with obj true.
                            PaySafeLoader.this.sendToUi(message);
                        } else if (verifyResult.extra == 621 || verifyResult.extra == 622) {
                            PaySafeLoader.this.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    // The password dialog stays open, shows the time and number
                                    // parsed from the error body, and clears the typed input.
                                    passwordDialog.setWalletInfo(VerifyResult.create(false, verifyResult.time, verifyResult.number));
                                    passwordDialog.resetInput();
                                }
                            });
                        } else if (verifyResult.extra == 710) {
                            PaySafeLoader.this.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity may be finishing by the time the background
                                    // call returns; in that case no dialog is shown and no result
                                    // is reported.
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }

                                    ConfirmDialog update = new ConfirmDialog(activity);
                                    update.setCanceledOnTouchOutside(false);
                                    update.setContentText(R.string.am2);
                                    // The positive button only opens the website and reports
                                    // nothing itself; the result comes from the dismiss listener
                                    // if the dialog is dismissed.
                                    update.setPositiveButton(R.string.ac, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PayHelper.openWebsite();
                                        }
                                    });
                                    update.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            notifyResult(verifyResult.extra);
                                        }
                                    });
                                    update.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            notifyResult(verifyResult.extra);
                                        }
                                    });
                                    update.show();
                                }
                            });
                        } else {
                            PaySafeLoader.this.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    // An unmapped code has an empty label, so the code itself is
                                    // shown; for example, response code 500 displays "500".
                                    String message = verifyResult.label;
                                    if (TextUtils.isEmpty(verifyResult.label)) {
                                        message = verifyResult.extra + "";
                                    }
                                    DialogFactory.showOneButtonDialog(activity,
                                            message,
                                            activity.getString(R.string.b00),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DialogUtils.dismissDialog(passwordDialog);
                                                    notifyResult(verifyResult.extra);
                                                }
                                            },
                                            new ConfirmDialog.DismissCallback() {
                                                @Override
                                                public void onDismissed() {
                                                    DialogUtils.dismissDialog(passwordDialog);
                                                    notifyResult(verifyResult.extra);
                                                }
                                            }).show();

                                    // The input is cleared at once, while the password dialog
                                    // closes only when the error dialog is answered or dismissed.
                                    passwordDialog.resetInput();
                                }
                            });
                        }
                    }
                });
            }
        });

        passwordDialog.show();
    }

    private Dialog getWaitingDialog() {
        // Created lazily and kept, so later attempts reuse the same dialog.
        if (waitingDialog == null) {
            waitingDialog = DialogHelper.createProgressDialog(activity, "Waiting");
        }
        return waitingDialog;
    }

    public void setPayInfo(PayInfoEntry payInfo) {
        this.payInfo = payInfo;
        FileLogger.info("PayInfoEntry:" + payInfo);
    }

    /**
     * Held in a field so removeUiCallback can cancel this exact instance once the payment call
     * returns.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            notifyResult(INFO_PAY_SAVE_TIMEOUT);
        }
    };

    public interface ResultListener {
        /**
         * Receives the codes from notifyResult: the constants 200, 901, 999 and 1000, or a server
         * response code taken from verifyResult.extra.
         */
        public void onResult(int resultCode);
    }

    /** Hands msg to handleMessage on the main thread, as a Handler would. */
    public boolean sendToUi(final Message msg) {
        // msg is captured as given, so what and obj must already be set when this is called.
        return post(new Runnable() {
            @Override
            public void run() {
                handleMessage(msg);
            }
        });
    }

    public boolean sendMessage(Message msg) {
        // Public entry point for posting any what code to handleMessage through sendToUi.
        return sendToUi(msg);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
}
