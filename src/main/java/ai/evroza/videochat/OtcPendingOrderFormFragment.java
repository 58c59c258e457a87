/*
 * Provides the form for publishing an OTC buy (type 0) or sell (type 1) pending order, and for
 * editing an existing one. newInstance stores the type, onCreate reads it and loads wallet data in
 * the background, and onCreateView binds the views. The host then fills the form through
 * updateOrder, or through loadOrder for an existing order. The rate field holds a percentage that
 * is turned into orderEntry.premium and redrawn as a unit total; submitting runs
 * validateAndSubmit, then for sells a wallet unlock, a contract check and a password dialog, and
 * finally submitOrder, which posts through OtcApi and maps error codes to dialogs or snackbars.
 * Background steps run through taskRunner and post back with runOnUi, and each posted step checks
 * isActivityAlive before touching views.
 */
package ai.evroza.videochat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCPendingOrderEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTC买入、卖出挂单界面
 */
public class OtcPendingOrderFormFragment extends BaseLoadingFragment implements View.OnClickListener {

    /**
     * 类型：0买入 1卖出
     */
    private int orderType;

    private View rootView;
    private TextView headerView;
    private ImageView backIcon;
    /**
     * Shows the OTC currency name from getCurrencyPrefix followed by the unit price with premium
     * applied; it is redrawn by the rate watcher, updateOrder and bindOrderForm.
     */
    private TextView totalView;
    /**
     * 金额输入框
     */
    private EditText amountInput;
    /**
     * 买点输入框
     */
    private EditText rateInput;
    /**
     * 最低限额输入框
     */
    private EditText minLimitInput;
    /**
     * 最高限额输入框
     */
    private EditText maxLimitInput;
    private EditText remarkInput;
    private TextView amountLabel;
    /**
     * 币种汇率
     */
    private TextView rateView;
    /**
     * 币种类型
     */
    private TextView coinTypeView;
    private TextView coinSelectView;

    /**
     * 提交按钮
     */
    private TextView submitButton;
    /**
     * 属性：买入、卖出
     */
    private TextView sideView;
    /**
     * 币种类型2
     */
    private TextView currencyTagView;
    private TextView statusView;
    /**
     * 限额文案
     */
    private TextView limitView;

    private ImageView closeIcon;
    private View tipButton;
    private LinearLayout paymentLayout;

    private TextView titleView,currencyView,currencyLabelView;

    /**
     * Working copy of the order. The first entry passed to updateOrder or bindOrderForm is adopted
     * as this object, and later entries are merged into it field by field. The rate watcher writes
     * premium back into it, and validation and submission read price, balance and per-order limits
     * from it.
     */
    private OTCPendingOrderEntry orderEntry;
    /**
     * 币种数据
     */
    private DonateConfig walletData;
    /**
     * Lazily fetched in ensureLogin, and only when loginEntry is still null; ensureLogin then
     * reads the login entry from it.
     */
    private UserProfileManager walletService;

    /**
     * Kept from onCreate; only the order type is read from it.
     */
    private Bundle arguments;

    /**
     * Each of these dialogs is dismissed and set to null in onDestroy, so every dialog shown by
     * this form must be stored in one of these fields to be cleaned up there.
     */
    private ConfirmDialog rechargeDialog;
    private ConfirmDialog contractDialog;
    private ConfirmDialog errorDialog3;
    private ConfirmDialog tipDialog;
    private ConfirmDialog confirmDialog;
    private ConfirmDialog messageDialog;
    private ConfirmDialog helpDialog;
    private ConfirmDialog retryDialog;
    /**
     * Besides collecting the payment password, its visibility decides where showSnackbar puts
     * messages, and submitOrder resets its input after failures.
     */
    private WalletPasswordDialog passwordDialog;

    /**
     * Used only for sells: it shows the available balance at coin precision, or a warning text and
     * colour when the typed amount exceeds the balance.
     */
    private TextView priceHintView;

    /**
     * Created in onCreate and released in onDestroy. execute runs a TaskCallback off the UI thread
     * (ensureLogin and ensureWalletData assert this), and runOnUi posts results back.
     */
    private TaskRunner taskRunner;

    /**
     * Re-read from walletService on every ensureLogin call, so each background request uses the
     * current login state.
     */
    private LoginEntry loginEntry;

    /**
     * Set from the entry passed to updateOrder; used for labels, dialog texts and as the pair sent
     * by submitPayment.
     */
    private String coinType, currencyType;

    /**
     * Request id sent with postPublishOrder. It is created once, on the first buy submit or the
     * first password dialog, and never reset here, so later submits from this fragment reuse it.
     */
    private String requestId;

    /**
     * Last detail returned by loadOrder, handed to bindOrderForm on the UI thread.
     */
    private OTCPendingOrderEntry refreshedEntry;

    /**
     * Parent fragment: trackPostEvent reads its showProgressDialogNow state, and the payment
     * broadcast asks it to refresh orders.
     */
    private OtcPendingOrderFragment paymentListener;

    public void setPaymentListener(OtcPendingOrderFragment paymentListener) {
        this.paymentListener = paymentListener;
    }


    /**
     * Stores the order type (0 buy, 1 sell) under "otc_key_type"; onCreate reads it back, and it
     * defaults to 0 when no arguments are present.
     */
    public static OtcPendingOrderFormFragment newInstance(final int orderType) {
        Bundle args = new Bundle();
        OtcPendingOrderFormFragment fragment = new OtcPendingOrderFormFragment();
        args.putInt("otc_key_type", orderType);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reads the order type before onCreateView needs it in setUpTitleBar, then starts loading
     * wallet data off the UI thread so coin precision and currency names are available for later
     * formatting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        if (arguments != null) {
            orderType = arguments.getInt("otc_key_type");
        }
        taskRunner = new TaskRunner(this);
        taskRunner.execute(new TaskCallback() {
            public void runTask() {
                ensureWalletData();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and listener; the layout and view ids are used as they stand.
        rootView = inflater.inflate(R.layout.en, container, false);
        headerView = (TextView)rootView.findViewById(R.id.arz);
        backIcon = (ImageView)rootView.findViewById(R.id.a3r);
        backIcon.setOnClickListener(this);
        totalView = (TextView)rootView.findViewById(R.id.ary);
        amountLabel = (TextView)rootView.findViewById(R.id.ar4);
        rateView = (TextView)rootView.findViewById(R.id.ar3);
        coinTypeView = (TextView)rootView.findViewById(R.id.ap8);
        coinSelectView = (TextView)rootView.findViewById(R.id.as3);
        closeIcon = (ImageView)rootView.findViewById(R.id.a46);
        closeIcon.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.arx);
        currencyView = (TextView) rootView.findViewById(R.id.ar8);
        currencyLabelView = (TextView) rootView.findViewById(R.id.ar5);
        sideView = (TextView)rootView.findViewById(R.id.aqm);
        currencyTagView = (TextView)rootView.findViewById(R.id.aql);
        statusView = (TextView)rootView.findViewById(R.id.asz);
        limitView = (TextView)rootView.findViewById(R.id.asx);
        submitButton = (TextView)rootView.findViewById(R.id.lh);
        amountInput = (EditText)rootView.findViewById(R.id.ws);
        tipButton = rootView.findViewById(R.id.a3p);
        tipButton.setOnClickListener(this);
        // Only sell orders re-check the balance on each keystroke. When the amount is valid just
        // the colour is restored, so the hint keeps whatever balance text updateOrder last wrote.
        amountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (orderType == 1) {
                    if (!isAmountValid(orderEntry)) {
                        priceHintView.setTextColor(getColorValue(R.color.lu));
                        priceHintView.setText(getString(R.string.apn));
                    } else {
                        priceHintView.setTextColor(getColorValue(R.color.kj));
                    }
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
        rateInput = (EditText)rootView.findViewById(R.id.wz);
        // Turns the typed percentage into a premium. "105" becomes 105/100 = 1.05, minus 1 gives
        // premium 0.05, and with price 7.00 the total shows 7.00 × 1.05 = 7.3500 formatted.
        rateInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                // Before the first updateOrder or bindOrderForm there is no entry to update; an
                // empty field leaves the previous premium in place.
                if (orderEntry == null) return;
                String rateStr = rateInput.getText().toString();
                if (TextUtils.isEmpty(rateStr)) return;
                BigDecimal hundred = new BigDecimal("100");
                BigDecimal rate;
                try {
                    // Keeps four decimals, rounding down: "99.999" becomes 0.9999, a premium of
                    // -0.0001. Text that is not a number leaves premium and total unchanged.
                    rate = new BigDecimal(rateStr).divide(hundred, 4, BigDecimal.ROUND_DOWN);
                } catch (NumberFormatException ignore) {
                    return;
                }
                BigDecimal temp = rate.subtract(BigDecimal.ONE);
                try {
                    orderEntry.premium = temp.doubleValue();
                } catch (Throwable ignore) {
                    orderEntry.premium = 1;
                }
                // Redraws the total with the new premium; with no price known formatTotal returns
                // "", so only the currency prefix is shown.
                String totalText = getCurrencyPrefix(orderEntry).concat(formatTotal(orderEntry));
                totalView.setText(totalText);
            }
        });
        minLimitInput = (EditText)rootView.findViewById(R.id.wy);
        maxLimitInput = (EditText)rootView.findViewById(R.id.ww);
        remarkInput = (EditText)rootView.findViewById(R.id.wv);
        priceHintView = (TextView)rootView.findViewById(R.id.apm);

        submitButton.setOnClickListener(this);
        paymentLayout = (LinearLayout)rootView.findViewById(R.id.a72);
        paymentLayout.setOnClickListener(this);
        rateInput.setOnClickListener(this);
        coinSelectView.setOnClickListener(this);
        setUpTitleBar();
        return rootView;
    }

    /**
     * Registers paymentReceiver here, which onDestroy unregisters, and sets texts that depend on
     * the order type. Buy orders hide the balance hint and the coin selector. coinType and
     * currencyType may still be null here if updateOrder has not run yet; updateOrder rewrites the
     * same labels.
     */
    private void setUpTitleBar(){
        BroadcastHelper.register(paymentReceiver, "action_update_payments");
        if (orderType == 0) {
            sideView.setText(this.getString(R.string.aez));
            remarkInput.setHint(this.getString(R.string.agq));
            priceHintView.setVisibility(View.GONE);
            coinSelectView.setVisibility(View.GONE);
        } else {
            sideView.setText(this.getString(R.string.af3));
            remarkInput.setHint(this.getString(R.string.agu));
            priceHintView.setVisibility(View.VISIBLE);
        }
        coinTypeView.setText(coinType);
        currencyView.setText(currencyType);
        currencyLabelView.setText(currencyType);
        currencyTagView.setText(currencyType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskRunner != null) {
            taskRunner.release();
            taskRunner = null;
        }
        if (paymentReceiver != null) {
            BroadcastHelper.unregister(paymentReceiver);
            paymentReceiver = null;
        }
        DialogUtils.dismissDialog(helpDialog);
        helpDialog = null;
        DialogUtils.dismissDialog(rechargeDialog);
        rechargeDialog = null;
        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = null;
        DialogUtils.dismissDialog(retryDialog);
        retryDialog = null;
        DialogUtils.dismissDialog(messageDialog);
        messageDialog = null;
        DialogUtils.dismissDialog(errorDialog3);
        errorDialog3 = null;
        DialogUtils.dismissDialog(tipDialog);
        tipDialog = null;
        DialogUtils.dismissDialog(passwordDialog);
        passwordDialog = null;
        DialogUtils.dismissDialog(contractDialog);
        contractDialog = null;
    }

    @Override
    public String getPageName() {
        if (orderType == 0) {
            return "page_otc_pending_order_buy_fragment";
        } else {
            return "page_otc_pending_order_sell_fragment";
        }
    }

    /**
     * Merges market data for the current pair into orderEntry and refreshes the labels. A null
     * entry is ignored. When price is null the previous price and rate label stay. For sells, the
     * balance text (formatted only once walletData has loaded) is overwritten with the warning
     * when the typed amount exceeds the balance.
     */
    public void updateOrder(final OTCPendingOrderEntry entry) {
        if (entry == null) return;
        if (orderEntry == null) {
            orderEntry = entry;
        }
        coinType = entry.symbol;
        currencyType = entry.currency;
        orderEntry.symbol = entry.symbol;
        orderEntry.currency = entry.currency;
        orderEntry.hasSetPaymentMethod = entry.hasSetPaymentMethod;
        coinType = entry.symbol;
        currencyType = entry.currency;
        if (entry.price != null) {
            orderEntry.price = entry.price;
            String price = DecimalUtils.formatAmount(entry.price);
            // Builds the rate label as price, currency, "/", symbol, e.g. "7.00" with currency X
            // and symbol Y gives "7.00X/Y".
            String priceText = price.concat(entry.currency).concat("/").concat(entry.symbol);
            rateView.setText(priceText);
        }
        String totalText = getCurrencyPrefix(orderEntry).concat(formatTotal(orderEntry));
        totalView.setText(totalText);
        orderEntry.balance = entry.balance;
        if (orderType == 1) {
            if(walletData != null){
                Integer scale = walletData.getCoinPrecision(entry.symbol);
                String priceStr = DecimalUtils.formatScaled(entry.balance, scale);
                if (!TextUtils.isEmpty(priceStr)) {
                    priceHintView.setText(priceStr.concat(" ").concat(entry.symbol));
                }
            }
            if (!isAmountValid(entry)) {
                priceHintView.setTextColor(getColorValue(R.color.lu));
                priceHintView.setText(getString(R.string.apn));
            } else {
                priceHintView.setTextColor(getColorValue(R.color.kj));
            }
        }
        // The limit text comes from the tip for this order type: buyTip for 0, sellTip for 1.
        if (orderType == 0) {
            limitView.setText(entry.buyTip);
        } else if (orderType == 1) {
            limitView.setText(entry.sellTip);
        }
        coinTypeView.setText(coinType);
        currencyView.setText(currencyType);
        currencyLabelView.setText(currencyType);
        currencyTagView.setText(currencyType);
    }

    /**
     * Resets the form for a newly chosen pair: labels are set from the given texts, the rate label
     * becomes "currency/coin", and all inputs and computed texts are cleared. orderEntry is not
     * touched here.
     */
    public void showOrderSummary(String coinTypeText,String currencyText){
        totalView.setText("");
        priceHintView.setText("");
        rateView.setText(currencyText + "/" + coinTypeText);
        limitView.setText("");
        coinTypeView.setText(coinTypeText);
        currencyView.setText(currencyText);
        currencyLabelView.setText(currencyText);
        currencyTagView.setText(currencyText);
        remarkInput.setText("");
        rateInput.setText("");
        minLimitInput.setText("");
        maxLimitInput.setText("");
        amountInput.setText("");
    }
    /**
     * 订单信息绑定到界面上
     */
    private void bindOrderForm(OTCPendingOrderEntry entry) {
        // Fills the form from an existing order for editing; a null entry, e.g. a failed detail
        // load, leaves the form as it is.
        if (entry == null) return;
        if (orderEntry == null) {
            orderEntry = entry;
        }
        String totalText = getCurrencyPrefix(entry).concat(formatTotal(entry));
        totalView.setText(totalText);
        orderEntry.amount = entry.amount;
        if (entry.amount != null) {
            if(walletData != null){
                Integer scale = walletData.getCoinPrecision(entry.symbol);
                if (scale != null) {
                    String amount = DecimalUtils.formatScaled(entry.amount, scale);
                    // The amount is only shown when wallet data and the coin precision are known.
                    // Setting it fires the amount watcher, which re-checks the balance for sells.
                    amountInput.setText(amount);
                }
            }
        }
        orderEntry.premium = entry.premium;
        // String.valueOf keeps the double's short decimal form, so premium 0.05 becomes (0.05 + 1)
        // × 100 = 105.00 instead of a long binary expansion. Setting the rate text fires the rate
        // watcher, which recomputes premium from this text and redraws the total.
        BigDecimal pd = new BigDecimal(String.valueOf(entry.premium));
        BigDecimal pv = pd.add(BigDecimal.ONE);
        BigDecimal v = new BigDecimal("100");
        BigDecimal pv2 = pv.multiply(v);
        rateInput.setText(pv2.toString());

        if (entry.minCurrencyAmount != null) {
            orderEntry.minCurrencyAmount = entry.minCurrencyAmount;
            String minLimitStr = DecimalUtils.formatAmount(entry.minCurrencyAmount);
            minLimitInput.setText(minLimitStr);
        }
        if (entry.maxCurrencyAmount != null) {
            orderEntry.maxCurrencyAmount = entry.maxCurrencyAmount;
            String maxLimitStr = DecimalUtils.formatAmount(entry.maxCurrencyAmount);
            maxLimitInput.setText(maxLimitStr);
        }
        // The side label follows the stored order type string, not this fragment's orderType;
        // unknown or empty types leave the label unchanged.
        if (!TextUtils.isEmpty(entry.type)) {
            orderEntry.type = entry.type;
            if ("OTC_BUY".equals(entry.type)) {
                sideView.setText(this.getString(R.string.aez));
            } else if ("OTC_SELL".equals(entry.type)) {
                sideView.setText(this.getString(R.string.af3));
            }
        }
        if (entry.tip != null) {
            orderEntry.tip = entry.tip;
            String remark = entry.tip;
            remarkInput.setText(remark);
        }
        // Runs last so the form is filled before any dropped-order alert appears.
        checkDroppedOrder(entry);
    }

    /**
     * 根据单价与溢价比例计算价格
     */
    private BigDecimal calcTotal(OTCPendingOrderEntry entry) {
        // Unit total = price × (1 + premium); e.g. 7.00 × 1.05 = 7.3500. Returns null when the
        // entry or its price is missing, and callers treat that as "no total".
        if (entry == null || entry.price == null) return null;
        BigDecimal pd = new BigDecimal(String.valueOf(entry.premium));
        BigDecimal pv = pd.add(BigDecimal.ONE);
        BigDecimal total = entry.price.multiply(pv);
        return total;
    }

    private String formatTotal(OTCPendingOrderEntry entry) {
        // Returns "" when no total can be computed, so callers can always concatenate the result.
        BigDecimal total = calcTotal(entry);
        if (total != null) {
            return DecimalUtils.formatAmount(total);
        }
        return "";
    }

    /**
     * 检测已下架的订单
     */
    private void checkDroppedOrder(final OTCPendingOrderEntry entry) {
        // Only entries whose status is DROPPED or DROPPED_REFUNDED with dropReason 2 qualify. The
        // check runs in the background because walletData records, per order token, whether the
        // alert was already shown; the token is marked right after the dialog is posted, so one
        // token leads to at most one alert while walletData keeps that record.
        if (entry == null) return;
        if ((TextUtils.equals(entry.status, "DROPPED") || TextUtils.equals(entry.status, "DROPPED_REFUNDED"))
                && entry.dropReason == 2) {
            taskRunner.execute(new TaskCallback() {
                public void runTask() {
                    if (walletData != null
                            && !walletData.hasShownRemovedDialog(entry.token)) {
                        taskRunner.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) return;
                                showRetryDialog();
                            }
                        });
                        walletData.markRemovedDialogShown(entry.token);
                    }
                }
            });
        }
    }

    /**
     * Single-button alert whose button only dismisses it; stored so onDestroy can also dismiss it.
     */
    private void showRetryDialog() {
        String message = getString(R.string.adf);
        retryDialog = DialogFactory.showAlert(activity, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(retryDialog);
            }
        });
    }

    /**
     * 检测输入数量是否不超过可用余额
     *
     * @param entry
     * @return true: 可以，false：不满足条件
     */
    private boolean isAmountValid(OTCPendingOrderEntry entry) {
        // A null entry passes and a missing balance fails. If the amount does not parse, or wallet
        // data or the coin precision is missing, the check is skipped and the amount passes.
        // Otherwise the amount is scaled to the coin precision as an integer and must not exceed
        // balance.
        if (entry == null) return true;
        if (entry.balance == null) return false;
        BigDecimal amount = parseDecimal(amountInput);
        if (amount != null && walletData != null) {
            Integer precision = walletData.getCoinPrecision(entry.symbol);
            if (precision != null) {
                BigInteger amountVal = DecimalUtils.scaleUp(amount.toPlainString(), precision).toBigInteger();
                if (amountVal != null) {
                    if (entry.balance.compareTo(amountVal) < 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 密码框显示时提示在密码框内，否则提示在页面上
     */
    protected void showSnackbar(String info){
        // Shows the message inside the password dialog while it is visible, so it is not hidden
        // behind the dialog; otherwise on the activity.
        if ((passwordDialog != null) && passwordDialog.isShowing()) {
            final View rootView = passwordDialog.findViewById(R.id.ag9);
            SnackbarUtils.showSnackbar(rootView, info, -1);
        } else {
            SnackbarUtils.showSnackbar(activity, info, -1);
        }
    }
    /**
     * Same placement rule as the string version, for a string resource.
     */
    protected void showSnackbar(int resId){
        if ((passwordDialog != null) && passwordDialog.isShowing()) {
            final View rootView = passwordDialog.findViewById(R.id.ag9);
            SnackbarUtils.showSnackbar(rootView, resId, -1);
        } else {
            SnackbarUtils.showSnackbar(activity, resId, -1);
        }

    }

    private boolean ensureLogin() {
        // Must run off the UI thread. Returns false when no profile manager is available or the
        // login entry is missing or invalid, and callers then only dismiss the loading dialog.
        ThreadUtils.ensureNonUiThread();
        if (loginEntry == null) {
            if (walletService == null) {
                walletService = UserDataManager.getProfileManager();
            }
            if (walletService == null) {
                return false;
            }
        }
        loginEntry = walletService.getLoginEntry();
        if (loginEntry == null || !loginEntry.isValid()) {
            return false;
        }
        return true;
    }

    private void dismissLoadingOnUi() {
        // Lets background failures close the loading dialog on the UI thread, skipped when the
        // activity is gone.
        taskRunner.runOnUi(new Runnable() {
            public void run() {
                if (!isActivityAlive()) return;
                DialogUtils.dismissDialog(progressDialog);
            }
        });
    }

    private boolean ensureWalletData() {
        // Must run off the UI thread. Fetches wallet data once and keeps it; until it succeeds,
        // precision-dependent formatting and submitPayment are skipped.
        ThreadUtils.ensureNonUiThread();
        if (walletData == null) {
            walletData = UserDataManager.getYeeWalletManager();
        }
        if (walletData == null) {
            return false;
        }
        return true;
    }

    /**
     * 提交下单
     */
    private void submitOrder(final String coinType, final String currencyType,
                             final String rate, final String total,
                             final String minLimit, final String maxLimit, final String remark, final String psw) {
        // Posts the order in the background. The type string comes from orderType, and requestId
        // is sent with it. On success a broadcast tells listeners to update pending orders and the
        // page closes; on a null result or an error the button text is restored and a message is
        // shown.
        showLoading();
        taskRunner.execute(new TaskCallback() {
            public void runTask() {
                if (!ensureLogin()) {
                    dismissLoadingOnUi();
                    return;
                }

                String type = "";
                if (orderType == 0) {
                    type = "OTC_BUY";
                } else if (orderType == 1) {
                    type = "OTC_SELL";
                }
                try {
                    final OTCPendingOrderEntry entry =
                            OtcApi.postPublishOrder(loginEntry, type, coinType, currencyType,
                                    rate, total, minLimit, maxLimit, remark, psw, requestId);
                    taskRunner.runOnUi(new Runnable() {
                        public void run() {
                            if (!isActivityAlive()) return;
                            DialogUtils.dismissDialog(progressDialog);
                            DialogUtils.dismissDialog(passwordDialog);
                            // The broadcast carries action 0 under "key_action_penfing_order"; the
                            // key is spelled as receivers expect it.
                            if (entry != null) {
                                Intent intent = new Intent();
                                intent.setAction("event_update_pending_order");
                                intent.putExtra("key_action_penfing_order", 0);
                                BroadcastHelper.send(intent);
                                closePage();
                            } else {
                                submitButton.setText(getString(R.string.agi));
                                String tips = getString(R.string.agm);
                                showSnackbar(tips);
                            }
                        }
                    });
                } catch (final ApiException ex) {
                    DialogUtils.dismissDialog(progressDialog);
                    taskRunner.runOnUi(new Runnable() {
                        public void run() {
                            if (!isActivityAlive()) return;
                            submitButton.setText(getString(R.string.agi));
                        }
                    });
                    String detailText = "";
                    // statusNo -1 maps to the same message the password dialog shows when
                    // NetworkMonitor reports no connection.
                    if (ex.statusNo == -1) {
                        detailText = activity.getString(R.string.aqz);
                    } else if (ex.responseCode == 621
                            || ex.responseCode == 622
                            || ex.responseCode == 602) {
                        // Codes 621, 622 and 602 carry JSON details that CountTimeInfo parses and
                        // the password dialog displays. The early return skips the shared tail, so
                        // the password input is not reset and no snackbar appears.
                        try {
                            JSONObject dataObj = new JSONObject(ex.getDetailMessage());
                            if (dataObj != null) {
                                final CountTimeInfo countTimeInfo = CountTimeInfo.fromJson(dataObj,false);
                                if (countTimeInfo != null) {
                                    taskRunner.runOnUi(new Runnable() {
                                        public void run() {
                                            if (!isActivityAlive()) return;
                                            if (passwordDialog != null) {
                                                passwordDialog.setWalletInfo(countTimeInfo);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (JSONException ignore) {

                        }
                        return;
                    } else if (ex.responseCode == 900
                            || ex.responseCode == 901) {
                        // Codes 900 and 901 show the label parsed from the detail, or no message
                        // when there is none.
                        YeeWalletApi.PendingRecord errorInfo = YeeWalletManager.parseErrorDetail(ex.getDetailMessage());
                        if (errorInfo != null && !TextUtils.isEmpty(errorInfo.label)) {
                            detailText = errorInfo.label;
                        }
                    } else if (ex.responseCode == 701) {
                        // Code 701 shows the currency-pair alert instead of a snackbar.
                        taskRunner.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) return;
                                showConfirmTotal();
                            }
                        });
                        return;
                    } else if (ex.responseCode == 702) {
                        detailText = getString(R.string.nb);
                    } else if (ex.responseCode == 704) {
                        detailText = getString(R.string.ago);
                    } else if (ex.responseCode == 708) {
                        detailText = getString(R.string.adn);
                    } else if (ex.responseCode == 709) {
                        detailText = getString(R.string.ado);
                    } else if (ex.responseCode == 710) {
                        // Code 710 is handled by handleRestrictedError and skips the shared tail.
                        handleRestrictedError();
                        return;
                    } else if (ex.responseCode == 711) {
                        // Code 711 shows the same contract prompt as checkContractAndSubmit;
                        // confirming opens ContractRecordFragment with "pay.fee.list.key" set.
                        taskRunner.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) return;
                                DialogUtils.dismissDialog(progressDialog);
                                progressDialog = null;
                                ContractTransferTracker.logEvent("pg_owe_show", "create_contract");
                                String message = getString(R.string.wc);
                                contractDialog = DialogFactory.showConfirm(activity, message, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("pay.fee.list.key", true);
                                        DalvenoContainerActivity.presentFragmentWithAnim(getActivity(),
                                                ContractRecordFragment.class, bundle, -1);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogUtils.dismissDialog(contractDialog);
                                    }
                                });
                            }
                        });
                        return;
                    } else if (ex.responseCode == 713) {
                        // Code 713 closes the password dialog and shows the payment-method prompt
                        // also used by validateAndSubmit.
                        taskRunner.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) return;
                                DialogUtils.dismissDialog(passwordDialog);
                                showRechargeDialog(OtcPendingOrderFormFragment.this.currencyType);
                            }
                        });
                        return;
                    } else if (ex.responseCode == 714) {
                        detailText = getString(R.string.agc);
                    } else if (ex.responseCode == 715) {
                        // Code 715 formats the "msg" amount at the coin precision and appends the
                        // symbol. On a parse failure or missing precision detailText stays empty,
                        // so only the password input is reset.
                        try {
                            JSONObject dataObj = new JSONObject(ex.getDetailMessage());
                            String value = dataObj.optString("msg");
                            if (walletData != null) {
                                Integer scale = walletData.getCoinPrecision(OtcPendingOrderFormFragment.this.coinType);
                                if (scale != null) {
                                    String balance = DecimalUtils.formatScaled(value, scale);
                                    detailText = getString(R.string.agk, balance+orderEntry.symbol);
                                }
                            }
                        } catch (Throwable ignore) {
                            if (DebugFlags.enabled) {
                                FileLogger.log("[YEE_WALLET] " + ignore.getMessage());
                            }
                        }
                    } else if (ex.responseCode == 716) {
                        // Code 716 treats "msg" as milliseconds: "90000" becomes 90 seconds, which
                        // is formatted and shown in a dialog after the password dialog closes.
                        taskRunner.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) return;
                                try {
                                    JSONObject dataObj = new JSONObject(ex.getDetailMessage());
                                    String value = dataObj.optString("msg");
                                    DialogUtils.dismissDialog(passwordDialog);
                                    String duration = FormatUtils.formatSecondsDuration(Long.parseLong(value) / 1000);
                                    showMessageDialog(duration);
                                } catch (Throwable ignore) {
                                    if (DebugFlags.enabled) {
                                        FileLogger.log("[YEE_WALLET] " + ignore.getMessage());
                                    }
                                }
                            }
                        });
                        return;
                    } else if (ex.responseCode == 720) {
                        // Code 720 uses the same millisecond conversion but shows the duration in
                        // the snackbar text.
                        try {
                            JSONObject dataObj = new JSONObject(ex.getDetailMessage());
                            String value = dataObj.optString("msg");
                            String duration = FormatUtils.formatSecondsDuration(Long.parseLong(value) / 1000);
                            detailText = getString(R.string.ahe, duration);
                        } catch (Throwable ignore) {
                            if (DebugFlags.enabled) {
                                FileLogger.log("[YEE_WALLET] " + ignore.getMessage());
                            }
                        }
                    } else if (ex.responseCode == 718) {
                        // Code 718 closes the password dialog and shows the currency-pair alert.
                        taskRunner.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) return;
                                DialogUtils.dismissDialog(passwordDialog);
                                showCurrencyPairTips();
                            }
                        });
                        return;
                    } else {
                        detailText = activity.getString(R.string.as7);
                    }
                    // Shared tail for codes that only need a message: clears the password input
                    // for a new attempt and shows a non-empty message.
                    final String showMsg = detailText;
                    taskRunner.runOnUi(new Runnable() {
                        public void run() {
                            if (!isActivityAlive()) return;
                            if (passwordDialog != null) {
                                passwordDialog.resetInput();
                            }
                            if (!TextUtils.isEmpty(showMsg)) {
                                showSnackbar(showMsg);
                            }
                        }
                    });
                }
            }
        });
    }

    private void showMessageDialog(String currencyTxt) {
        // Alert with the formatted waiting time filled into its text; stored so onDestroy can
        // dismiss it.
        String message = getString(R.string.adh, currencyTxt);
        messageDialog = DialogFactory.showAlert(activity, message, null);
    }

    private void showCurrencyPairTips() {
        // Builds "currency side-word coin" with single spaces, where the side word depends on the
        // order type, and fills it into the pair alert. Nothing is shown before orderEntry exists.
        if (orderEntry == null) return;
        String currencyRateText = "";
        currencyRateText = currencyType + " ";
        if(orderType == 1){
            currencyRateText += getString(R.string.ah_);
        }else if(orderType == 0){
            currencyRateText += getString(R.string.abk);
        }
        currencyRateText = currencyRateText +" ";
        currencyRateText = currencyRateText + coinType;
        String tips = getString(R.string.agn,currencyRateText);
        DialogFactory.showAlert(activity, tips, null);
    }

    /**
     * 查询挂单详情
     *
     * @param orderId
     */
    public void loadOrder(final String orderId) {
        // Loads an existing order's detail in the background and binds it on the UI thread. Errors
        // use a shorter mapping than submitOrder: offline, the 900/901 label, or a generic
        // message.
        showLoading();
        taskRunner.execute(new TaskCallback() {
            @Override
            public void runTask() {
                if (!ensureLogin()) {
                    dismissLoadingOnUi();
                    return;
                }

                // Makes sure wallet data is present so bindOrderForm can format the amount at coin
                // precision.
                ensureWalletData();
                try {
                    refreshedEntry = OtcApi.getPendingOrderDetail(loginEntry, orderId);
                    taskRunner.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) return;
                            DialogUtils.dismissDialog(progressDialog);
                            bindOrderForm(refreshedEntry);
                        }
                    });
                }catch (ApiException e) {
                    String detailText = "";
                    if (e.statusNo == -1) {
                        detailText = activity.getString(R.string.aqz);
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord errorInfo = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                        if (errorInfo != null && !TextUtils.isEmpty(errorInfo.label)) {
                            detailText = errorInfo.label;
                        }
                    } else {
                        detailText = activity.getString(R.string.as7);
                    }

                    final String showMsg = detailText;
                    taskRunner.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) return;
                            DialogUtils.dismissDialog(progressDialog);
                            showSnackbar(showMsg);
                        }
                    });
                }
            }
        });
    }

    /**
     * 上报挂单埋点
     */
    public void trackPostEvent() {
        // Reports the post button state and payment-method state. btn_ads_post is "init" or
        // "suspend" when the parent reports 1 or 2. pg_pay_way is "success" once a payment
        // broadcast arrived, otherwise "yes" or "no" from the entry. The map is sent even when
        // empty.
        HashMap<String, String> map = new HashMap<String, String>();
        if(paymentListener !=null && paymentListener.showProgressDialogNow() ==  1){
            map.put("btn_ads_post", "init");
        }else if(paymentListener !=null && paymentListener.showProgressDialogNow() ==  2){
            map.put("btn_ads_post", "suspend");
        }
        if (paymentSucceeded){
            map.put("pg_pay_way", "success");
        }
        else if (orderEntry != null && orderEntry.hasSetPaymentMethod) {
            map.put("pg_pay_way", "yes");
        } else if (orderEntry != null && !orderEntry.hasSetPaymentMethod){
            map.put("pg_pay_way", "no");
        }
        OtcAnalytics.trackEvent(map);
    }

    /**
     * Submit first reports the tracking event. Sells then need a wallet unlock before validation,
     * while buys validate directly. Back and close both show the help alert, and the coin selector
     * opens WalletDepositFragment for a result with the current symbol.
     */
    public void onClick(View v) {
        if (v == this.submitButton) {
            trackPostEvent();
            if (orderType == 1) {
                TransactionUiHelper.openWallet(activity,new TransactionUiHelper.WalletUnlockCallback() {
                    public void onUnlocked(final boolean opened) {
                        if (opened) {
                            validateAndSubmit();
                        }
                    }
                });
            } else if (orderType == 0) {
                validateAndSubmit();
            }
        } else if (v == backIcon) {
            showHelpDialog();
        } else if (v == closeIcon) {
            showHelpDialog();
        } else if (v == coinSelectView) {
            Bundle bundle = new Bundle();
            if (orderEntry != null) {
                bundle.putString("extra_coin_type", orderEntry.symbol);
            }
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, WalletDepositFragment.class,
                    bundle, 19, 1);
        } else if (v == tipButton) {
            showTipDialog();
        }
    }
    /**
     * 提示
     */
    private void showTipDialog() {
        // Shows the type-specific tip; any other type gives an empty text and no dialog.
        String tips = "";
        if (orderType == 1) {
            tips = getString(R.string.adt);
        } else if(orderType == 0){
            tips = getString(R.string.ads);
        }
        if (TextUtils.isEmpty(tips)) return;
        tipDialog = DialogFactory.showAlert(activity, tips, null);
    }

    private void showConfirmTotal() {
        // Shows the same currency-pair alert as showCurrencyPairTips but joins currency, side word
        // and coin without spaces, and keeps it in confirmDialog so onDestroy can dismiss it.
        if (orderEntry == null) return;
        String currencyRateText = this.currencyType;
        if(orderType == 0){
            currencyRateText = currencyRateText.concat(getString(R.string.abk));
        }else if(1 == orderType){
            currencyRateText = currencyRateText.concat(getString(R.string.ah_));
        }
        currencyRateText = currencyRateText.concat(coinType);
        String tips = getString(R.string.agn,currencyRateText);
        confirmDialog = DialogFactory.showAlert(activity, tips, null);
    }

    private BigDecimal parseDecimal(EditText editText) {
        // Commas are removed first, so "1,234.5" becomes 1234.5; empty or non-numeric text returns
        // null.
        if (editText == null) return null;
        String valueStr = editText.getText().toString();
       try {
            BigDecimal amount = new BigDecimal(valueStr.replaceAll(",", ""));
            return amount;
        } catch (Throwable ignore) {
        }
        return null;
    }

    private void showRechargeDialog(final String currencyType) {
        // Confirming opens OtcPaymentListFragment for the given currency with the listed page
        // flags, then dismisses this prompt.
        String message = getString(R.string.adj, currencyType);
        rechargeDialog = DialogFactory.showConfirmWithButtons(activity, message, R.string.bb, R.string.oh, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putInt("present_flags", 2);
                bundle.putInt("key_page_type", 0);
                bundle.putInt("key_enter_position", 0);
                bundle.putString("key_page_currency", currencyType);
                DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), OtcPaymentListFragment.class, bundle, -1);
                DialogUtils.dismissDialog(rechargeDialog);
            }
        });
    }
    /**
     * 检查是否欠费，未欠费时弹出支付密码框，否则提示欠费
     */
    private void checkContractAndSubmit() {
        // For sells, asks the server whether the account owes fees. Only an explicit false opens
        // the password dialog; true or null closes the loading dialog and shows the contract
        // prompt. Errors go to the password dialog's input view when it exists, otherwise through
        // showSnackbar.
        showLoading();
        taskRunner.execute(new TaskCallback() {
            public void runTask() {
                if (!ensureLogin()) {
                    dismissLoadingOnUi();
                    return;
                }
                try {
                    Boolean forfeit = WalletApi.requestIsForfeit(loginEntry);
                    if (forfeit != null && !forfeit) {
                        taskRunner.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) return;
                                showPasswordDialog();
                            }
                        });
                    } else {
                        taskRunner.runOnUi(new Runnable() {
                            public void run() {
                                if (!isActivityAlive()) return;
                                DialogUtils.dismissDialog(progressDialog);
                                progressDialog = null;
                                ContractTransferTracker.logEvent("pg_owe_show", "create_contract");
                                String message = getString(R.string.wc);
                                contractDialog = DialogFactory.showConfirm(activity, message, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("pay.fee.list.key", true);
                                        DalvenoContainerActivity.presentFragmentWithAnim(getActivity(),
                                                ContractRecordFragment.class, bundle, -1);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogUtils.dismissDialog(contractDialog);
                                    }
                                });
                            }
                        });
                    }
                } catch (final ApiException ex) {
                    taskRunner.runOnUi(new Runnable() {
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            DialogUtils.dismissDialog(progressDialog);
                        }
                    });

                    // A response code or status of -1 shows the offline message; 606 and all other
                    // codes have their own fixed messages.
                    if (ex.responseCode == -1 || ex.statusNo == -1) {
                        if (passwordDialog != null) {
                            SnackbarUtils.showSnackbar(passwordDialog.getInputView(), R.string.aqz, -1);
                        } else {
                            showSnackbar(R.string.aqz);
                        }
                    }
                    else if (ex.responseCode == 900 || ex.responseCode == 901) {
                        final YeeWalletApi.PendingRecord errorInfo =
                                YeeWalletManager.parseErrorDetail(ex.getDetailMessage());
                        if (errorInfo != null && !TextUtils.isEmpty(errorInfo.label)) {
                            if (passwordDialog != null) {
                                SnackbarUtils.showSnackbar(passwordDialog.getInputView(), errorInfo.label, -1);
                            } else {
                                showSnackbar(errorInfo.label);
                            }
                        }
                    }
                    else if (ex.responseCode == 606) {
                        showSnackbar(R.string.amn);
                    }
                    else {
                        showSnackbar(R.string.b9s);
                    }
                }
            }
        });
    }
    /**
     * 帮助信息提示
     */
    private void showHelpDialog() {
        // Alert used by both the back and close icons; stored so onDestroy can dismiss it.
        String tips = getString(R.string.adi);
        helpDialog = DialogFactory.showAlert(activity, tips, null);
    }
    /**
     * 支付密码弹窗
     */
    private void showPasswordDialog() {
        // Creates the request id if needed, replaces any earlier password dialog, and closes the
        // loading dialog. Each entered password is submitted only while NetworkMonitor reports a
        // connection; otherwise the input is cleared and the offline message shown inside the
        // dialog.
        if (TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        DialogUtils.dismissDialog(passwordDialog);
        DialogUtils.dismissDialog(progressDialog);
        passwordDialog = new WalletPasswordDialog(activity);
        passwordDialog.setAuthHandler(taskRunner);
        passwordDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            public void onText(String content) {
                if (!NetworkMonitor.isConnected()) {
                    passwordDialog.resetInput();
                    final View rootView = passwordDialog.findViewById(R.id.ag9);
                    SnackbarUtils.showSnackbar(rootView, getString(R.string.aqz), -1);
                } else {
                    submitPayment(content);
                }
            }
        });
        passwordDialog.show();
    }

    /**
     * 校验输入并提交
     */
    private void validateAndSubmit() {
        // Checks run in a fixed order and stop at the first failure: payment method set, balance
        // (sells only), amount present, rate range, per-order minimum, minimum limit, maximum
        // limit, and limits order. orderEntry must exist, which needs updateOrder or bindOrderForm
        // first.
        if (orderEntry == null) return;
        DialogUtils.dismissDialog(progressDialog);
        if (!orderEntry.hasSetPaymentMethod) {
            showRechargeDialog(currencyType);
            return;
        }
        if (1 == orderType) {
            if (!isAmountValid(orderEntry)) {
                String tips = getString(R.string.ago);
                showSnackbar(tips);
                return;
            }
        }

        BigDecimal amount = parseDecimal(amountInput);
        // The unit total is computed before the amount check but only used once the amount is
        // known.
        BigDecimal total = calcTotal(orderEntry);
        if (amount == null) {
            showSnackbar(getString(R.string.abe));
            return;
        }

        try {
            Double rate = Double.parseDouble(rateInput.getText().toString());
            // The rate is a percentage, so 70 to 130 allows premiums from -0.30 to +0.30. Parse
            // failures are only logged when DebugFlags is on, and checking continues.
            if (rate < 70.0 || rate > 130.0) {
                showSnackbar(getString(R.string.agc));
                return;
            }
        } catch (Throwable ignore) {
            if (DebugFlags.enabled) {
                FileLogger.log("[YEE_WALLET] " + ignore.getMessage());
            }
        }

        BigDecimal pTotal = null;
        if (total != null) {
            pTotal = total.multiply(amount);
            // Order value = unit total × amount. With minimum 100 and unit total 7.35 the hint
            // asks for at least 100 / 7.35 = 13.60544218 coins, rounded up at eight decimals so
            // that amount meets the minimum.
            if (pTotal != null && orderEntry.minCurrencyAmountPerOTCOrder != null && pTotal.compareTo(orderEntry.minCurrencyAmountPerOTCOrder) < 0) {
                BigDecimal minAmount = orderEntry.minCurrencyAmountPerOTCOrder.divide(total, 8,BigDecimal.ROUND_UP);
                String tips = getString(R.string.agk, minAmount);
                showSnackbar(tips.concat(orderEntry.symbol));
                return;
            }
        }
        BigDecimal minLimit = parseDecimal(minLimitInput);
        // The minimum limit must lie between the per-order minimum and the order value; the
        // message shows both bounds cut to four decimals.
        if (minLimit != null && pTotal != null && orderEntry.minCurrencyAmountPerOTCOrder != null
                && (minLimit.compareTo(pTotal) > 0 || minLimit.compareTo(orderEntry.minCurrencyAmountPerOTCOrder) < 0)) {
            String minLimitV = orderEntry.minCurrencyAmountPerOTCOrder.setScale(4, BigDecimal.ROUND_DOWN).toString();
            String pTotalV = pTotal.setScale(4, BigDecimal.ROUND_DOWN).toString();
            String tips = getString(R.string.agl,
                    minLimitV.concat(" ").concat(orderEntry.currency), pTotalV, orderEntry.currency);
            showSnackbar(tips);
            return;
        }

        // The minimum limit may not exceed the per-order maximum.
        if (minLimit != null && orderEntry.maxCurrencyAmountPerOTCOrder != null && minLimit.compareTo(orderEntry.maxCurrencyAmountPerOTCOrder) > 0) {
            String maxLimitV = orderEntry.maxCurrencyAmountPerOTCOrder.setScale(4, BigDecimal.ROUND_DOWN).toString();
            String tips = getString(R.string.ags,
                    maxLimitV.concat(" ").concat(orderEntry.currency));
            showSnackbar(tips);
            return;
        }

        BigDecimal maxLimitValue = parseDecimal(maxLimitInput);
        // The maximum limit may not exceed the per-order maximum.
        if (maxLimitValue != null && orderEntry.maxCurrencyAmountPerOTCOrder != null && maxLimitValue.compareTo(orderEntry.maxCurrencyAmountPerOTCOrder) > 0) {
            String maxValue = orderEntry.maxCurrencyAmountPerOTCOrder.setScale(4, BigDecimal.ROUND_DOWN).toString();
            String tips = getString(R.string.agp, maxValue);
            showSnackbar(tips);
            return;
        }

        // Empty limit fields parse to null and skip these comparisons.
        if (maxLimitValue != null && minLimit != null && maxLimitValue.compareTo(minLimit) < 0) {
            showSnackbar(R.string.agr);
            return;
        }
        // Buys skip the wallet unlock, contract check and password and submit with an empty
        // password; sells continue through checkContractAndSubmit.
        if (orderType == 0) {
            if (requestId == null) {
                requestId = UUID.randomUUID().toString();
            }
            submitPayment("");
        } else if(1 == orderType){
            checkContractAndSubmit();
        }

    }

    /**
     * 组装参数并提交挂单
     */
    private void submitPayment(String password) {
        // Switches the button to its submitting text; submitOrder restores it after a null result
        // or an error.
        submitButton.setText(getString(R.string.agz));
        String rateValue = rateInput.getText().toString();
        double rate;
        try {
            // "105" becomes 1.05 here and 0.05 as tradePrice below, the same premium the rate
            // watcher derives.
            double DValue = Double.parseDouble(rateValue);
            rate = DValue / 100;
        } catch (Throwable ignore) {
            if (DebugFlags.enabled) {
                FileLogger.log("[YEE_WALLET] " + ignore.getMessage());
            }
            rate= 0;
        }
        String minLimit = minLimitInput.getText().toString();
        String  maxLimit = maxLimitInput.getText().toString();

        String remark = remarkInput.getText().toString();
        String tradeCount = "";
        if(walletData != null){
            Integer curScale = walletData.getCoinPrecision(coinType);
            // The amount is sent as an integer scaled to the coin precision, with commas removed
            // first.
            String count = amountInput.getText().toString().replaceAll(",", "");
            BigInteger tradeValue = DecimalUtils.scaleToBigInteger(count, curScale);
            if(tradeValue != null){
                tradeCount = tradeValue.toString();
            }
            String tradePrice = new BigDecimal(String.valueOf(rate)).subtract(BigDecimal.ONE).toString();
            // An empty rate field sends an empty price rather than a computed one.
            if(TextUtils.isEmpty(rateValue)){
                tradePrice = "";
            }
            // The order is only submitted once wallet data has loaded.
            submitOrder(coinType, currencyType, tradePrice, tradeCount, minLimit, maxLimit, remark, password);
        }else{
            if (DebugFlags.enabled) {
                FileLogger.log("[YEE_WALLET]  yeeWalletData is null");
            }
        }
    }

    private String getCurrencyPrefix(OTCPendingOrderEntry orderEntry) {
        // Returns walletData's display name for the entry's currency, or "" before wallet data or
        // an entry exists.
        if (orderEntry != null && walletData != null) {
            String Scale = walletData.getOtcCurrencyName(orderEntry.currency);
            return Scale;
        }
        return "";
    }

    /**
     * Set by paymentReceiver and read by trackPostEvent to report "success".
     */
    private boolean paymentSucceeded;
    /**
     * Registered in setUpTitleBar and unregistered in onDestroy. A payment update with value 0
     * makes the parent refresh orders for the current pair and sets paymentSucceeded; without a
     * parent nothing changes.
     */
    public BroadcastHelper.IntentListener paymentReceiver = new BroadcastHelper.IntentListener() {
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("action_update_payments".equals(action)) {
                final int payment = intent.getIntExtra("key_action_payment", -1);
                taskRunner.runOnUi(new Runnable() {
                    public void run() {
                        if (!isActivityAlive()) return;
                        if (payment == 0) {
                            if(paymentListener !=null){
                                paymentListener.refreshOrders(coinType, currencyType);
                                paymentSucceeded = true;
                            }
                        }
                    }
                });
            }
        }
    };
}
