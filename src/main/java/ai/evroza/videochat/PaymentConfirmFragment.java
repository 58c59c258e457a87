/*
 * Shows a payment confirmation page for an order whose id comes from the fragment arguments under
 * "pay_order_id". Loading runs through the PaySafeLoader in a fixed order: the wallet manager must
 * be authenticated, its auth is then initialized, the order is fetched and checked, and the page
 * is filled in on the UI thread. A 30-second timeout guards the loading dialog while this runs.
 * resultListener reports outcomes: it turns any code other than 200 into 999, passes it to
 * notifyResult and then closes the page with presentDefault.
 */
package ai.evroza.videochat;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigInteger;

public class PaymentConfirmFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * Read from the arguments in onCreateView. When it is null or empty, loadOrder shows the
     * not-found dialog and starts no background work.
     */
    private String orderId;

    private View rootView;
    private View payInfoView;
    private View confirmButton;
    private ImageView logoView;
    private TextView titleView;
    private TextView cancelButton;
    private TextView amountView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView labelView;
    private TextView descView;
    /**
     * Created in onCreate, which runs before onCreateView calls loadOrder, so it exists when
     * loading begins. It switches work between threads, takes the messages and schedules the
     * timeout.
     */
    private PaySafeLoader confirmTask;
    private ConfirmDialog loadingDialog;
    /**
     * Resolved lazily in checkWalletLogin and possibly still null afterwards. refreshUI skips the
     * amount text in that case.
     */
    private DonateConfig walletManager;
    /**
     * Written by queryOrder. Read later by refreshUI, loadRecipientIcon and isBalanceEnough, so
     * each of them depends on a completed query.
     */
    private PayInfoEntry orderInfo;

    /**
     * Balance for the coin named by orderInfo.title. queryOrder replaces a null lookup with zero,
     * so after a successful load the comparison in isBalanceEnough has a real value to use.
     */
    private BigInteger balance;

    /**
     * Only 200 passes through unchanged. For example, the timeout passes 1000, which is not 200,
     * so notifyResult(999) runs. In every case presentDefault then closes the page and cancels the
     * loader.
     */
    PaySafeLoader.ResultListener resultListener = new PaySafeLoader.ResultListener() {
        @Override
        public void onResult(int res) {
            if (res == 200) {
                notifyResult(200);
            } else {
                notifyResult(999);
            }
            presentDefault();
        }
    };

    /**
     * Fires only if dismissLoading has not removed it within 30 seconds of showLoading. It
     * dismisses a visible loading dialog, reports 1000 (which becomes 999) and shows the aqz
     * snackbar.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            resultListener.onResult(1000);
            SnackbarUtils.showSnackbar(activity, activity.getString(R.string.aqz), -1);
        }
    };

    /**
     * Any base-class call to hideLoading ends this page as a failure: it reports 999 through
     * resultListener, which also closes the page.
     */
    @Override
    public void hideLoading() {
        super.hideLoading();
        resultListener.onResult(999);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        confirmTask = new PaySafeLoader(this);
        confirmTask.setListener(resultListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fz, null);
        payInfoView = rootView.findViewById(R.id.b4e);
        confirmButton = rootView.findViewById(R.id.l8);
        logoView = (ImageView) rootView.findViewById(R.id.a1z);
        titleView = (TextView) rootView.findViewById(R.id.at0);
        cancelButton = (TextView) rootView.findViewById(R.id.ou);
        amountView = (TextView) rootView.findViewById(R.id.ap3);
        avatarView = (ImageView) rootView.findViewById(R.id.a49);
        nameView = (TextView) rootView.findViewById(R.id.as4);
        labelView = (TextView) rootView.findViewById(R.id.b16);
        descView = (TextView) rootView.findViewById(R.id.b14);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Arguments are optional. Without them orderId stays null and loadOrder takes its
        // not-found branch.
        Bundle arguments = getArguments();
        if (arguments != null) {
            orderId = arguments.getString("pay_order_id");
        }
        // Runs on every onCreateView, so recreating the view fetches the order again.
        loadOrder();
        return rootView;
    }

    private void loadOrder() {
        // Missing id: the aos error dialog is shown on the UI thread. dismissLoading here only
        // clears a timeout, because showLoading has not run on this path.
        if (TextUtils.isEmpty(orderId)) {
            final String notFoundText = activity.getString(R.string.aos);
            confirmTask.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    showErrorDialog(notFoundText);
                }
            });
            return;
        }
        showLoading();
        confirmTask.runInBackground(new TaskCallback() {
            @Override
            public void run() {
                // checkWalletLogin has already sent message what=0. This branch only clears the
                // loading state.
                if (!checkWalletLogin()) {
                    dismissLoading();
                    return;
                }
                // On failure, message what=1 with obj false goes to the loader and loading is
                // cleared. On success, the flow continues with queryOrder.
                walletManager.initAuth(new YeeWalletManager.OnResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (!success) {
                            Message authFailMsg = Message.obtain();
                            authFailMsg.what = 1;
                            authFailMsg.obj = success;
                            confirmTask.sendMessage(authFailMsg);
                            dismissLoading();
                            return;
                        }
                        queryOrder();
                    }
                });
            }
        });
    }

    /**
     * The single b00 button reports 999 through resultListener, so closing any error dialog ends
     * the page as a failure.
     */
    private void showErrorDialog(String errorString) {
        DialogFactory.showOneButtonDialog(getActivity(), errorString, activity.getString(R.string.b00), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultListener.onResult(999);
            }
        }, null).show();
    }

    /**
     * One loading dialog is reused. The old timeout is removed before the new one is posted, so
     * repeated calls restart the 30000 ms window instead of stacking several timeouts.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.showLayoutDialog(activity);
        }
        if (!loadingDialog.isShowing())
            loadingDialog.show();
        confirmTask.removeCallbacks(timeoutTask);
        confirmTask.postDelayed(timeoutTask, 30 * 1000L);
    }

    /**
     * A null wallet manager counts as not authenticated. On failure, message what=0 with obj false
     * is sent to the loader, and the return value decides whether loadOrder goes on.
     */
    private boolean checkWalletLogin() {
        if (walletManager == null) {
            walletManager = UserDataManager.getWalletManager();
        }
        final boolean authed = walletManager != null && walletManager.isAuthenticated();
        if (!authed) {
            Message authFailMsg = Message.obtain();
            authFailMsg.what = 0;
            authFailMsg.obj = authed;
            confirmTask.sendMessage(authFailMsg);
        }
        return authed;
    }

    /**
     * Runs on the loading path after auth succeeds. Status 200 with id "CREATED" fills the page,
     * status 200 with another id shows a status message, other statuses pick a message by code,
     * and a null result reports 1000.
     */
    public void queryOrder() {
        final LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
        orderInfo = PayHelper.loadOrderInfo(orderId);
        if (orderInfo != null && orderInfo.status == 200) {
            // Only an order whose id field equals "CREATED" can go on. Any other value is turned
            // into a string resource by PayHelper.getStatusStringRes and shown in the error
            // dialog.
            if (!"CREATED".equals(orderInfo.id)) {
                confirmTask.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int res = PayHelper.getStatusStringRes(activity, orderInfo.id);
                        dismissLoading();
                        showErrorDialog(activity.getString(res));
                    }
                });
                return;
            }
            confirmTask.setPayInfo(orderInfo);
            // The balance is looked up in the login entry by the coin named in orderInfo.title.
            balance = PayHelper.findCoinBalance(le, orderInfo.title);
            if (balance == null) {
                balance = BigInteger.ZERO;
            }
            confirmTask.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    refreshUI();
                }
            });
        } else {
            if (orderInfo != null) {
                // ap5 is the fallback text, used for example for status 403. Status 820 uses aot,
                // and 404 uses aos, the same text as a missing id.
                String tmpOrder = getString(R.string.ap5);
                if (orderInfo.status == 820) {
                    tmpOrder = activity.getString(R.string.aot);
                } else if (orderInfo.status == 404) {
                    tmpOrder = activity.getString(R.string.aos);
                } else if (orderInfo.status >= 500) {
                    tmpOrder = activity.getString(R.string.fv);
                    resultListener.onResult(999);
                    return;
                }
                final String text = tmpOrder;
                confirmTask.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        showErrorDialog(text);
                    }
                });
            } else {
                // No order info at all: loading is cleared and 1000 is reported, which
                // resultListener turns into 999.
                dismissLoading();
                resultListener.onResult(1000);
            }
        }
    }

    private void dismissLoading() {
        // The timeout is removed first so timeoutTask cannot report a failure after loading has
        // already ended.
        confirmTask.removeCallbacks(timeoutTask);
        DialogUtils.dismissDialog(loadingDialog);
    }

    /**
     * 加载订单成功
     */
    private void refreshUI() {
        if (orderInfo != null) {
            FileLogger.info("refreshUI:");
            rootView.setBackgroundColor(getColorValue(R.color.ep));
            payInfoView.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            if (walletManager != null) {
                // The amount is formatted with the coin precision from the wallet manager and 2 as
                // the second argument. The coin name in orderInfo.title is appended directly, with
                // no space.
                int scale = walletManager.getCoinPrecision(orderInfo.title);
                String amount = DecimalUtils.formatScaledDecimal(orderInfo.amount, 2, scale);
                amountView.setText(amount + orderInfo.title);
            }
            // The order image or the av2 placeholder is shown at first. loadRecipientIcon may
            // replace it later.
            if (orderInfo.image != null) {
                avatarView.setImageBitmap(orderInfo.image);
            } else {
                avatarView.setImageResource(R.drawable.av2);
            }
            labelView.setText(R.string.zc);
            descView.setText(orderInfo.remark);
            // nameView starts with orderInfo.type. loadRecipientIcon looks up a contact name only
            // when type is empty, so a non-empty type is never overwritten.
            nameView.setText(orderInfo.type);
            loadRecipientIcon();
            WalletReporter.reportToChannel("payment_gateway", "pg_confirmtrans_show", "pg_confirmtrans_show");
        } else {
            resultListener.onResult(1000);
        }
    }

    private void loadRecipientIcon() {
        confirmTask.runInBackground(new TaskCallback() {
            @Override
            public void run() {
                // The recipient id used for every lookup below comes from orderInfo.description.
                String recipient = orderInfo.description;
                ContactManager cs = UserDataManager.getContactManager();
                LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                String hid = recipient;
                FileLogger.info("setRecipientIcon --> hid:" + hid);
                String name = "";
                // Name lookup order: the contact display name, then the stored contact entry, then
                // a remote fetch. A DeprecatedChatException leaves the name empty.
                if (TextUtils.isEmpty(orderInfo.type)) {
                    name = cs.getDisplayName(hid);
                    if (TextUtils.isEmpty(name)) {
                        ContactEntry entry = cs.getContact(hid);
                        if (entry != null) {
                            name = entry.getName();
                        } else {
                            name = "";
                            try {
                                name = UserProfileApi.fetchContact(le, hid).getName();
                            } catch (DeprecatedChatException e) {
                                // ignore
                            }
                        }
                    }
                }
                // Avatar lookup order: full avatar, then thumbnail, then remote bytes decoded with
                // BitmapFactory. An exception leaves the bitmap null.
                Bitmap b = cs.getAvatar(hid);
                if (b == null) {
                    b = cs.getAvatarThumbnail(hid);

                }
                if (b == null) {
                    b = null;
                    try {
                        byte[] bytes = UserProfileApi.fetchAvatar(le, hid);
                        b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (DeprecatedChatException e) {
                    }
                }
                final Bitmap finalBitmap = b;
                final String finalName = name;
                confirmTask.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a found bitmap or a non-empty name replaces what refreshUI already
                        // set.
                        if (finalBitmap != null) {
                            avatarView.setImageBitmap(finalBitmap);
                        }
                        if (!TextUtils.isEmpty(finalName)) {
                            nameView.setText(finalName);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (confirmTask != null) {
            confirmTask.destroy();
        }
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        if (confirmTask != null) {
            confirmTask.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // The confirm button starts no payment itself. It sends the balance check to the loader as
        // message what=2 with a Boolean obj, then logs the click.
        if (v == confirmButton) {
            final boolean isEnough = isBalanceEnough();
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = isEnough;
            confirmTask.sendMessage(msg);
            WalletReporter.reportToChannel("payment_gateway", "btn_confirmtrans_next_click", "btn_confirmtrans_next_click");
        } else if (v == cancelButton) {
            // Cancel ends the page as a failure with 999.
            resultListener.onResult(999);
        }
    }

    /**
     * Greater or equal: a balance exactly equal to the amount returns true; a null amount
     * returns false.
     */
    private boolean isBalanceEnough() {
        if (balance == null || orderInfo.amount == null) {
            return false;
        }
        return balance.compareTo(orderInfo.amount) >= 0;
    }

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout layout, YCTitleBar bar) {
        super.attachPage(activity, layout, bar);
        setTitleBarColor(R.color.ln);
    }

    @Override
    public String getCallbackName() {
        return "generalWalletPay";
    }

    /**
     * A code of -1 is dropped. Otherwise the code is stored with putResId; if an amount callback
     * is registered, it receives the code and clearWalletCallback is then called.
     */
    private void notifyResult(int responseCode) {
        if (DebugFlags.enabled) {
            FileLogger.info("webCallBack [" + responseCode + "]");
        }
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
}
