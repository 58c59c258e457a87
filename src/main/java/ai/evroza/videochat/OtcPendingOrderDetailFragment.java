/*
 * Shows one pending OTC order, chosen by the token in the fragment arguments, and lets the user
 * change its premium, amount limits and expected price, suspend it, or share it to a conversation.
 * Creating the view starts two background loads through the TaskRunner. The order goes into
 * currentOrder, and bindOrder then pushes it into the views; the publishing config for the symbol
 * and currency goes into orderDetail, which supplies the limits checked before saving. Every
 * network call runs on the worker through handler.execute, returns early when ensureLogin fails,
 * and posts its UI work back through handler.post, guarded by isActivityAlive. Text edits switch
 * the submit button from share to save through hasChanges, and a successful update or cancel sends
 * an "event_update_pending_order" broadcast.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCAllCurrencyEntry;
import com.dalveno.library.entry.OTCPendingOrderEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.otc.widget.OTCEditText;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import org.json.JSONObject;

public class OtcPendingOrderDetailFragment extends BaseLoadingFragment implements View.OnClickListener, OTCEditText.OnTextChangedListener {
    /**
     * Order fetched by token in loadOrder. It is assigned on the worker thread and read on the UI
     * thread, and its premium field is overwritten while the user types in the premium input.
     */
    private OTCPendingOrderEntry currentOrder;
    /**
     * True once the user edits any field after the order is bound. It decides whether a tap on the
     * submit button saves (submitPremium) or shares (shareOrder), and a successful update clears
     * it.
     */
    private boolean hasChanges;
    /**
     * Set at the end of bindOrder, so field changes made before the order is displayed do not mark
     * the form as changed.
     */
    private boolean dataLoaded;
    /**
     * Counts down the order's remaining lifetime; onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Dialog references are kept so that onDestroy can dismiss whichever ones are still showing.
     */
    private AppDialog suspendDialog;
    private AppDialog amountDialog;
    private AppDialog releaseDialog;
    private AppDialog premiumDialog;
    /**
     * Publishing config for this symbol and currency from getPublishOrderConfig. checkLimits reads
     * its minimum and maximum currency amounts.
     */
    private OTCPendingOrderEntry orderDetail;
    private String currency;
    private String symbol;
    private AppDialog errorDialog4;
    private AppDialog confirmDialog;
    private TextView statusText;
    private ImageView infoIcon;
    private TextView totalText;
    private TextView fiatLabel;
    private TextView priceText;
    private TextView amountHint;
    private TextView quantityText;
    private TextView paymentText;
    private OTCEditText premiumInput;
    private OTCEditText minimumInput;
    private OTCEditText maximumInput;
    private OTCEditText priceInput;
    private TextView limitText;
    private TextView remarkText;
    private TextView submitButton;
    /**
     * Looked up once by ensureLogin; the login entry itself is read again on every ensureLogin
     * call.
     */
    private AccountManager2 loginManager;
    private LoginEntry loginEntry;
    /**
     * Fetched lazily by ensureOtcManager on the worker thread. While it is null, the display
     * helpers return empty text or skip the steps that need coin precision or currency names.
     */
    private DonateConfig otcManager;
    private LinearLayout rootView;
    private YCTitleBar titleBar10;
    /**
     * Runs the background tasks and posts results to the UI thread; onDestroy destroys it and sets
     * it to null.
     */
    private TaskRunner handler;
    private Bundle arguments;
    /**
     * Token of the order shown. An empty token makes onCreate leave the page.
     */
    private String token;
    private TextView countdownText;
    private TextView typeText;
    private TextView symbolText;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logs an analytics event each time the view is created.
        OtcAnalytics.trackEvent("pg_ads", "posted");
    }

    @Override
    public String getPageName() {
        return "page_otc_pending_order_detail_fragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the token, currency and symbol with "" defaults. A missing argument bundle leaves
        // the token null, which the check below also treats as empty.
        super.onCreate(savedInstanceState);
        this.handler = new TaskRunner(this);
        this.arguments = getArguments();
        if (this.arguments != null) {
            this.token = this.arguments.getString("otc_key_token", "");
            this.currency = this.arguments.getString("otc_key_currency", "");
            this.symbol = this.arguments.getString("otc_key_symbol", "");
        }
        // Without a token there is no order to load, so the page exits through presentDefault, the
        // same call the title bar's back arrow makes.
        if (TextUtils.isEmpty(this.token)) {
            presentDefault();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the task runner first, then stops the countdown and dismisses each dialog,
        // clearing each reference after it is dismissed.
        if (this.handler != null) {
            this.handler.destroy();
            this.handler = null;
        }
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        DialogUtils.dismissDialog(this.suspendDialog);
        this.suspendDialog = null;
        DialogUtils.dismissDialog(this.amountDialog);
        this.amountDialog = null;
        DialogUtils.dismissDialog(this.releaseDialog);
        this.releaseDialog = null;
        DialogUtils.dismissDialog(this.premiumDialog);
        this.premiumDialog = null;
        DialogUtils.dismissDialog(this.errorDialog4);
        this.errorDialog4 = null;
        DialogUtils.dismissDialog(this.confirmDialog);
        this.confirmDialog = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (LinearLayout) inflater.inflate(R.layout.eo, container, false);
        this.titleBar10 = (YCTitleBar) this.rootView.findViewById(R.id.an2);
        // The app bar must be found before initTitleBar runs, because initTitleBar attaches its
        // elevation animator to it.
        this.appBarLayout = (AppBarLayout) this.rootView.findViewById(R.id.an3);
        initTitleBar();
        this.countdownText = (TextView) this.rootView.findViewById(R.id.at4);
        this.typeText = (TextView) this.rootView.findViewById(R.id.aov);
        this.symbolText = (TextView) this.rootView.findViewById(R.id.asp);
        this.statusText = (TextView) this.rootView.findViewById(R.id.arz);
        this.infoIcon = (ImageView) this.rootView.findViewById(R.id.a3r);
        this.infoIcon.setOnClickListener(this);
        this.totalText = (TextView) this.rootView.findViewById(R.id.ary);
        this.fiatLabel = (TextView) this.rootView.findViewById(R.id.ar4);
        this.priceText = (TextView) this.rootView.findViewById(R.id.ar3);
        this.amountHint = (TextView) this.rootView.findViewById(R.id.ap6);
        // A tap on the amount hint and a tap on the quantity text both open the same amount
        // explanation through onClick.
        this.amountHint.setOnClickListener(this);
        this.quantityText = (TextView) this.rootView.findViewById(R.id.ap3);
        this.quantityText.setOnClickListener(this);
        this.paymentText = (TextView) this.rootView.findViewById(R.id.ap_);
        this.premiumInput = (OTCEditText) this.rootView.findViewById(R.id.abi);
        // Parses the premium text unchanged into currentOrder.premium, or stores 1.0 when parsing
        // fails, and then refreshes the total. Empty text, or no loaded order, leaves everything
        // unchanged.
        this.premiumInput.setOnTextChangedListener(new OTCEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged2(OTCEditText editTextSpan, String afterText) {
                if (!TextUtils.isEmpty(afterText) && OtcPendingOrderDetailFragment.this.currentOrder != null) {
                    try {
                        OtcPendingOrderDetailFragment.this.currentOrder.premium = Double.parseDouble(afterText);
                    } catch (Throwable th) {
                        OtcPendingOrderDetailFragment.this.currentOrder.premium = 1.0d;
                    }
                    OtcPendingOrderDetailFragment.this.totalText.setText(OtcPendingOrderDetailFragment.this.getCurrencySymbol(OtcPendingOrderDetailFragment.this.currentOrder).concat(OtcPendingOrderDetailFragment.this.formatTotal(OtcPendingOrderDetailFragment.this.currentOrder)));
                }
            }
        });
        // The fragment itself is also registered as a text listener here and on the three other
        // inputs; onTextChanged2 handles all of them.
        this.premiumInput.setOnTextChangedListener(this);
        this.minimumInput = (OTCEditText) this.rootView.findViewById(R.id.abg);
        this.minimumInput.setOnTextChangedListener(this);
        this.maximumInput = (OTCEditText) this.rootView.findViewById(R.id.abf);
        this.maximumInput.setOnTextChangedListener(this);
        this.priceInput = (OTCEditText) this.rootView.findViewById(R.id.abe);
        this.priceInput.setOnTextChangedListener(this);
        this.limitText = (TextView) this.rootView.findViewById(R.id.asz);
        this.remarkText = (TextView) this.rootView.findViewById(R.id.asx);
        this.submitButton = (TextView) this.rootView.findViewById(R.id.e0);
        this.submitButton.setOnClickListener(this);
        this.quantityText.setOnClickListener(this);
        // The premium field shows an icon on its right, and a click on the field opens the premium
        // explanation dialog.
        this.premiumInput.setTitleRifgtIcon(R.drawable.jo);
        this.premiumInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtcPendingOrderDetailFragment.this.showPremiumInfo();
            }
        });
        // Both loads start at once and neither waits for the other, so orderDetail can arrive
        // before or after currentOrder.
        loadOrder();
        loadOrderDetail(this.symbol, this.currency);
        return this.rootView;
    }

    /**
     * Returns the currency display name from the wallet manager, or "" when there is no order or
     * ensureOtcManager has not yet found a manager.
     */
    private String getCurrencySymbol(OTCPendingOrderEntry entry) {
        if (entry == null || this.otcManager == null) {
            return "";
        }
        return this.otcManager.getOtcCurrencyName(entry.currency);
    }

    protected void initTitleBar() {
        this.titleBar10.setNavigationIcon(R.drawable.ah2);
        this.titleBar10.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtcPendingOrderDetailFragment.this.presentDefault();
            }
        });
        // An empty state set matches every state, so this animator keeps the app bar's elevation
        // at 0 in all states and removes its shadow. StateListAnimator exists only from Lollipop
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(this.appBarLayout, "elevation", new float[]{0.0f}));
            this.appBarLayout.setStateListAnimator(stateListAnimator);
        }
        setTitleBarColor(R.color.a3);
        this.titleBar10.setTitleTextColor(getResources().getColor(R.color.lt));
        this.titleBar10.setPositiveText(R.string.ah6);
        // The positive button in the title bar asks the user to suspend the order and logs the
        // tap.
        this.titleBar10.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtcPendingOrderDetailFragment.this.showSuspendDialog();
                OtcAnalytics.trackEvent("btn_ads_suspend", "btn_ads_suspend");
            }
        });
        this.titleBar10.setBackgroundResource(R.color.ep);
    }

    private void showSuspendDialog() {
        // Confirming the dialog starts cancelOrder with an empty reason and then dismisses the
        // dialog; the progress dialog and the result come from cancelOrder.
        this.suspendDialog = DialogFactory.showAlert(this.activity, getString(R.string.adg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OtcPendingOrderDetailFragment.this.cancelOrder("");
                DialogUtils.dismissDialog(OtcPendingOrderDetailFragment.this.suspendDialog);
            }
        });
    }

    /**
     * Returns the price multiplied by the premium value as it is stored on the entry, for example
     * 7.00 × 1.05 = 7.35. Returns null when the entry or its price is missing.
     */
    private BigDecimal calculateTotal(OTCPendingOrderEntry entry) {
        if (entry == null || entry.price == null) {
            return null;
        }
        return entry.price.multiply(new BigDecimal(entry.premium));
    }

    /**
     * Returns "" instead of null when there is no total, so that callers can concatenate the
     * result directly after the currency symbol.
     */
    private String formatTotal(OTCPendingOrderEntry entry) {
        BigDecimal result = calculateTotal(entry);
        return result != null ? DecimalUtils.formatAmount(result) : "";
    }

    private void showPremiumInfo() {
        this.premiumDialog = DialogFactory.showSingleButtonDialog(this.activity, getString(R.string.adi), null);
    }

    @Override
    public void onClick(View v) {
        // The submit button has two roles: it saves after the user has made edits, and otherwise
        // it shares the order.
        if (v == this.submitButton) {
            if (this.hasChanges) {
                submitPremium();
            } else {
                shareOrder();
            }
        } else if (v == this.quantityText || v == this.amountHint) {
            showAmountInfo();
            OtcAnalytics.trackEvent("btn_ads_detail", "amount");
        } else if (v == this.infoIcon) {
            showPremiumInfo();
        }
    }

    private void showAmountInfo() {
        this.amountDialog = DialogFactory.showSingleButtonDialog(this.activity, getString(R.string.abd), null);
    }

    private void shareOrder() {
        // Does nothing unless the activity is alive and both the order and the wallet manager are
        // loaded.
        if (isActivityAlive() && this.currentOrder != null && this.otcManager != null) {
            String title;
            String amount;
            String minAmount;
            String maxAmount;
            String symbol;
            String type = "";
            if ("OTC_BUY".equals(this.currentOrder.type)) {
                type = this.activity.getString(R.string.abk);
            } else if ("OTC_SELL".equals(this.currentOrder.type)) {
                type = this.activity.getString(R.string.ah_);
            }
            // The title is the currency, the localized buy or sell word and the coin symbol run
            // together. A type other than OTC_BUY or OTC_SELL leaves the word out.
            title = (this.currentOrder.currency + type) + this.currentOrder.symbol;
            amount = this.activity.getString(R.string.ahc);
            minAmount = DecimalUtils.formatAmount(this.currentOrder.minCurrencyAmount);
            maxAmount = DecimalUtils.formatAmount(this.currentOrder.maxCurrencyAmount);
            symbol = getOtcCurrencySymbolOf();
            // Fills three placeholders: the fiat range with the currency mark before each bound
            // (mark "$", minimum 100 and maximum 500 give "$100 -$500"), the count of completed
            // trades, and the completion percentage followed by "%".
            amount = String.format(amount, new Object[]{symbol.concat(minAmount).concat(" -").concat(symbol).concat(maxAmount), String.valueOf(this.currentOrder.totalSealedCnt), this.currentOrder.completionPercentage.concat("%")});
            RichUrlEntry richUrlEntry = new RichUrlEntry();
            richUrlEntry.text = title;
            richUrlEntry.desc = amount;
            richUrlEntry.img = "evbenex_local://yc_otc_share_icon";
            // The link carries the order's type, token, symbol and currency as query parameters,
            // so the receiver can open this order's page again.
            richUrlEntry.url = "evbenex://ui/OTC".concat("?type=").concat(this.currentOrder.type).concat("&token=").concat(this.currentOrder.token)
                    .concat("&symbol=").concat(this.currentOrder.symbol).concat("&currency=").concat(this.currentOrder.currency);
            // These keys tell ConversationShareFragment to create a message whose rich-url payload
            // is the entry serialized as a JSON array.
            Bundle arguments = new Bundle();
            arguments.putString("share-target-mime-type", "text/richurl-x");
            arguments.putBoolean("share-create_msg", true);
            arguments.putString("share-target-entry-date", RichUrlEntry.toJsonArray(richUrlEntry).toString());
            DalvenoContainerActivity.presentFragmentWithAnim(this.activity, ConversationShareFragment.class, arguments, 1);
            // The analytics event records the shared order's symbol and fiat currency.
            HashMap<String, String> map = new HashMap<>();
            map.put("btn_ads_promote", this.currentOrder.symbol);
            map.put("btn_fiat", this.currentOrder.currency);
            OtcAnalytics.trackEvent(map);
        }
    }

    /**
     * Unlike getCurrencySymbol, this reads the cached currency mark table. It returns "" when the
     * cache, its mark map or the entry for the order's currency is missing.
     */
    private String getOtcCurrencySymbolOf() {
        if (this.otcManager == null || this.currentOrder == null) {
            return "";
        }
        String str = "";
        OTCAllCurrencyEntry ce = this.otcManager.getCachedOtcAllCurrency();
        if (!(ce == null || ce.currencyMarks == null)) {
            str = ce.currencyMarks.get(this.currentOrder.currency);
            if (str == null) {
                str = "";
            }
        }
        return str;
    }

    private void submitPremium() {
        String premiumStr = "";
        // This default of 100 is what a failed parse leaves behind. Text that is non-empty but
        // cannot be parsed is therefore sent as an offset of 0.0, while empty text sends "".
        double premium = 100.0d;
        try {
            premiumStr = this.premiumInput.getEditTextStr();
            premium = Double.parseDouble(premiumStr);
            // The accepted range is 70 to 130 inclusive. A value outside it shows a snackbar and
            // sends nothing.
            if (premium < 70.0d || premium > 130.0d) {
                showToast(getString(R.string.agc));
                return;
            }
        } catch (Throwable th) {
            if (DebugFlags.DEBUG) {
                Logger.info("[YEE_WALLET] " + th.getMessage());
            }
        }
        if (checkLimits(this.currentOrder, this.orderDetail)) {
            String price = this.priceInput.getEditTextStr();
            // premium is entered as a percentage of the market price; the server expects the offset from 1
            double premiumOffset = new BigDecimal(String.valueOf(premium)).divide(new BigDecimal("100"), 20, 1).subtract(BigDecimal.ONE).setScale(4, 1).doubleValue();
            // The limits and the expected price are sent as the raw text of their fields, and the
            // remark is always empty.
            updateOrder(TextUtils.isEmpty(premiumStr) ? "" : String.valueOf(premiumOffset), this.minimumInput.getEditTextStr(), this.maximumInput.getEditTextStr(), price, "");
        }
    }

    /**
     * Returns true when the entered limits fit; otherwise it shows a snackbar at the first
     * violation and returns false. The bounds are read from the orderDetail field that
     * loadOrderDetail fills.
     */
    private boolean checkLimits(OTCPendingOrderEntry entry, OTCPendingOrderEntry detail) {
        if (entry == null) {
            return false;
        }
        // The cap is the unit total multiplied by the order amount, after DecimalUtils.scaleDown
        // with the coin's precision. For example, a total of 7.35 and 2 coins give 14.70.
        BigDecimal total = calculateTotal(entry);
        BigDecimal maxByBalance = null;
        if (!(total == null || this.otcManager == null)) {
            maxByBalance = total.multiply(DecimalUtils.scaleDown(entry.amount, this.otcManager.getCoinPrecision(entry.symbol)));
        }
        BigDecimal userMin = parseInput(this.minimumInput);
        // A minimum fails when it is above that cap or below the config minimum, and any null
        // operand skips this check. The message shows both bounds truncated to four decimals.
        if (!(userMin == null || maxByBalance == null || this.orderDetail.minCurrencyAmount == null || (userMin.compareTo(maxByBalance) <= 0 && userMin.compareTo(this.orderDetail.minCurrencyAmount) >= 0))) {
            showToast(getString(R.string.agl, new Object[]{this.orderDetail.minCurrencyAmount.setScale(4, 1).toString().concat(" ").concat(this.orderDetail.currency), maxByBalance.setScale(4, 1).toString(), this.orderDetail.currency}));
            return false;
        } else if (!(userMin == null || this.orderDetail.maxCurrencyAmount == null || userMin.compareTo(this.orderDetail.maxCurrencyAmount) <= 0)) {
            showToast(getString(R.string.ags, new Object[]{this.orderDetail.maxCurrencyAmount.setScale(4, 1).toString().concat(" ").concat(this.orderDetail.currency)}));
            return false;
        } else {
            BigDecimal userMax = parseInput(this.maximumInput);
            // The entered maximum has the same ceiling as the minimum.
            if (!(userMax == null || this.orderDetail.maxCurrencyAmount == null || userMax.compareTo(this.orderDetail.maxCurrencyAmount) <= 0)) {
                showToast(getString(R.string.agp, new Object[]{this.orderDetail.maxCurrencyAmount.setScale(4, 1).toString()}));
                return false;
            } else if (userMax == null || userMin == null || userMax.compareTo(userMin) >= 0) {
                return true;
            } else {
                showToast(R.string.agr);
                return false;
            }
        }
    }

    /**
     * Returns null for a missing view or for text that BigDecimal rejects, such as an empty
     * string. checkLimits treats null as no limit entered.
     */
    private BigDecimal parseInput(OTCEditText input) {
        if (input == null) {
            return null;
        }
        String amountStr = input.getEditTextStr();
        try {
            return new BigDecimal(amountStr);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Both overloads show a snackbar with a duration argument of 0 instead of a toast.
     */
    protected void showToast(String str) {
        SnackbarUtils.showSnackbar(this.activity, str, 0);
    }

    protected void showToast(int resId) {
        SnackbarUtils.showSnackbar(this.activity, resId, 0);
    }

    private void loadOrder() {
        this.handler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                // ensureOtcManager runs before the fetch so that bindOrder has the coin precision
                // and currency names when it formats the order.
                if (OtcPendingOrderDetailFragment.this.ensureLogin()) {
                    OtcPendingOrderDetailFragment.this.ensureOtcManager();
                    try {
                        // The field is assigned on the worker before the post, so the posted
                        // runnable binds the order that was just fetched.
                        OtcPendingOrderDetailFragment.this.currentOrder = OtcApi.getPendingOrderDetail(OtcPendingOrderDetailFragment.this.loginEntry, OtcPendingOrderDetailFragment.this.token);
                        OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                    OtcPendingOrderDetailFragment.this.bindOrder(OtcPendingOrderDetailFragment.this.currentOrder);
                                }
                            }
                        });
                    } catch (ApiException ae) {
                        // This error mapping is used by all four request methods: statusNo −1
                        // gives the aqz message, codes 900 and 901 give the label parsed from the
                        // error detail (or "" if it has none), and any other code gives as7.
                        String toastText = "";
                        if (ae.statusNo == -1) {
                            toastText = OtcPendingOrderDetailFragment.this.activity.getString(R.string.aqz);
                        } else if (ae.responseCode == 900 || ae.responseCode == 901) {
                            YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(ae.getDetailMessage());
                            if (!(record == null || TextUtils.isEmpty(record.label))) {
                                toastText = record.label;
                            }
                        } else {
                            toastText = OtcPendingOrderDetailFragment.this.activity.getString(R.string.as7);
                        }
                        final String message = toastText;
                        OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                    OtcPendingOrderDetailFragment.this.showToast(message);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Formats the given text into the adh template inside a single-button dialog; updateOrder uses
     * it for response code 716.
     */
    private void showError(String errorTip) {
        this.errorDialog4 = DialogFactory.showSingleButtonDialog(this.activity, getString(R.string.adh, new Object[]{errorTip}), null);
    }

    private void cancelOrder(final String reason) {
        // The progress dialog shows before the task is queued, and the finally block dismisses it
        // after both success and error once login has passed.
        showProgressDialog();
        this.handler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                if (OtcPendingOrderDetailFragment.this.ensureLogin()) {
                    try {
                        // A non-null entry means the drop succeeded; a null entry shows the adl
                        // message instead.
                        final OTCPendingOrderEntry entry = OtcApi.postDropOrder(OtcPendingOrderDetailFragment.this.loginEntry, OtcPendingOrderDetailFragment.this.token, reason);
                        OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                    if (entry != null) {
                                        Intent intent = new Intent();
                                        intent.setAction("event_update_pending_order");
                                        // Code 2 is sent after a drop and code 1 after an update,
                                        // so listeners of this action can tell them apart.
                                        intent.putExtra("key_action_penfing_order", 2);
                                        BroadcastHelper.send(intent);
                                        // After a successful drop the page closes, because the
                                        // order is no longer editable.
                                        OtcPendingOrderDetailFragment.this.presentDefault();
                                    } else {
                                        OtcPendingOrderDetailFragment.this.showToast(OtcPendingOrderDetailFragment.this.getString(R.string.adl));
                                    }
                                }
                            }
                        });
                    } catch (ApiException ae) {
                        String toastText = "";
                        if (ae.statusNo == -1) {
                            toastText = OtcPendingOrderDetailFragment.this.activity.getString(R.string.aqz);
                        } else if (ae.responseCode == 900 || ae.responseCode == 901) {
                            YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(ae.getDetailMessage());
                            if (!(record == null || TextUtils.isEmpty(record.label))) {
                                toastText = record.label;
                            }
                        } else {
                            toastText = OtcPendingOrderDetailFragment.this.activity.getString(R.string.as7);
                        }
                        final String message = toastText;
                        OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                    OtcPendingOrderDetailFragment.this.showToast(message);
                                }
                            }
                        });
                    } finally {
                        OtcPendingOrderDetailFragment.this.dismissProgressDialog();
                    }
                }
            }
        });
    }

    private void updateOrder(final String premium, final String minAmount, final String maxAmount, final String limitPrice, final String remark) {
        showProgressDialog();
        this.handler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                if (OtcPendingOrderDetailFragment.this.ensureLogin()) {
                    try {
                        final OTCPendingOrderEntry config = OtcApi.postUpdateOrder(OtcPendingOrderDetailFragment.this.loginEntry, OtcPendingOrderDetailFragment.this.token, premium, minAmount, maxAmount, limitPrice, remark);
                        // The progress dialog is dismissed right after the call returns, on both
                        // the success path and the error path, before anything is posted.
                        OtcPendingOrderDetailFragment.this.dismissProgressDialog();
                        OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                    if (config != null) {
                                        OtcPendingOrderDetailFragment.this.showToast(OtcPendingOrderDetailFragment.this.getString(R.string.agx));
                                        // Clearing hasChanges and resetting the button text makes
                                        // the next tap share the order again instead of saving.
                                        OtcPendingOrderDetailFragment.this.hasChanges = false;
                                        OtcPendingOrderDetailFragment.this.submitButton.setText(OtcPendingOrderDetailFragment.this.getString(R.string.ahb));
                                        Intent intent = new Intent();
                                        intent.setAction("event_update_pending_order");
                                        intent.putExtra("key_action_penfing_order", 1);
                                        BroadcastHelper.send(intent);
                                        return;
                                    }
                                    OtcPendingOrderDetailFragment.this.showToast(OtcPendingOrderDetailFragment.this.getString(R.string.ag6));
                                }
                            }
                        });
                    } catch (final ApiException ae) {
                        OtcPendingOrderDetailFragment.this.dismissProgressDialog();
                        String toastText = "";
                        if (ae.statusNo == -1) {
                            toastText = OtcPendingOrderDetailFragment.this.activity.getString(R.string.aqz);
                        } else if (ae.responseCode == 900 || ae.responseCode == 901) {
                            YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(ae.getDetailMessage());
                            if (!(record == null || TextUtils.isEmpty(record.label))) {
                                toastText = record.label;
                            }
                        } else if (ae.responseCode == 714) {
                            // Code 714 reuses the out-of-range premium message that submitPremium
                            // shows locally.
                            toastText = OtcPendingOrderDetailFragment.this.getString(R.string.agc);
                        } else if (ae.responseCode == 715) {
                            try {
                                // Code 715 takes the "msg" field of the error detail, formats it
                                // to the coin's precision and adds the symbol. If any step fails
                                // or the precision is missing, toastText stays "" and an empty
                                // snackbar is posted.
                                String maxOnline = new JSONObject(ae.getDetailMessage()).optString("msg");
                                if (!(OtcPendingOrderDetailFragment.this.otcManager == null || OtcPendingOrderDetailFragment.this.currentOrder == null)) {
                                    Integer precision = OtcPendingOrderDetailFragment.this.otcManager.getCoinPrecision(OtcPendingOrderDetailFragment.this.currentOrder.symbol);
                                    if (precision != null) {
                                        maxOnline = DecimalUtils.formatScaled(maxOnline, precision);
                                        toastText = OtcPendingOrderDetailFragment.this.getString(R.string.agk, new Object[]{maxOnline + OtcPendingOrderDetailFragment.this.currentOrder.symbol});
                                    }
                                }
                            } catch (Throwable th) {
                                if (DebugFlags.DEBUG) {
                                    Logger.info("[YEE_WALLET] " + th.getMessage());
                                }
                            }
                        } else if (ae.responseCode == 702) {
                            toastText = OtcPendingOrderDetailFragment.this.getString(R.string.nb);
                        } else if (ae.responseCode == 716) {
                            // Code 716 shows a dialog instead of a snackbar. leftUnFrozenTime is
                            // in milliseconds and is divided by 1000, so 7200000 becomes 7200
                            // seconds for TimeFormatter. The early return skips the snackbar
                            // below.
                            OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                        try {
                                            OtcPendingOrderDetailFragment.this.showError(TimeFormatter.formatSecondsDuration(new JSONObject(ae.getDetailMessage()).optLong("leftUnFrozenTime") / 1000));
                                        } catch (Throwable th) {
                                            if (DebugFlags.DEBUG) {
                                                Logger.info("[YEE_WALLET] " + th.getMessage());
                                            }
                                        }
                                    }
                                }
                            });
                            return;
                        } else if (ae.responseCode == 720) {
                            try {
                                // Code 720 uses the same remaining-time duration, but shows it
                                // inside the ahe snackbar text.
                                toastText = OtcPendingOrderDetailFragment.this.getString(R.string.ahe, new Object[]{TimeFormatter.formatSecondsDuration(new JSONObject(ae.getDetailMessage()).optLong("leftUnFrozenTime") / 1000)});
                            } catch (Throwable th) {
                                if (DebugFlags.DEBUG) {
                                    Logger.info("[YEE_WALLET] " + th.getMessage());
                                }
                            }
                        } else {
                            toastText = OtcPendingOrderDetailFragment.this.activity.getString(R.string.as7);
                        }
                        final String str = toastText;
                        OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                    OtcPendingOrderDetailFragment.this.showToast(str);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads the publishing config that checkLimits needs. A null result still dismisses the
     * progress dialog, after showing the generic as7 message.
     */
    public void loadOrderDetail(final String symbol, final String currency) {
        this.handler.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                if (OtcPendingOrderDetailFragment.this.ensureLogin()) {
                    OtcPendingOrderDetailFragment.this.ensureOtcManager();
                    try {
                        OtcPendingOrderDetailFragment.this.orderDetail = OtcApi.getPublishOrderConfig(OtcPendingOrderDetailFragment.this.loginEntry, symbol, currency);
                        OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                    if (OtcPendingOrderDetailFragment.this.orderDetail == null) {
                                        OtcPendingOrderDetailFragment.this.showToast(R.string.as7);
                                    }
                                    OtcPendingOrderDetailFragment.this.dismissProgressDialog();
                                }
                            }
                        });
                    } catch (ApiException ae) {
                        String toastText = "";
                        if (ae.statusNo == -1) {
                            toastText = OtcPendingOrderDetailFragment.this.activity.getString(R.string.aqz);
                        } else if (ae.responseCode == 900 || ae.responseCode == 901) {
                            YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(ae.getDetailMessage());
                            if (!(record == null || TextUtils.isEmpty(record.label))) {
                                toastText = record.label;
                            }
                        } else {
                            toastText = OtcPendingOrderDetailFragment.this.activity.getString(R.string.as7);
                        }
                        final String message = toastText;
                        OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                    OtcPendingOrderDetailFragment.this.dismissProgressDialog();
                                    OtcPendingOrderDetailFragment.this.showToast(message);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private boolean ensureLogin() {
        // Must run off the UI thread. loginEntry is only ever set from loginManager, so whenever
        // it is non-null the manager is already present.
        ThreadUtils.ensureNonUiThread();
        if (this.loginEntry == null) {
            if (this.loginManager == null) {
                this.loginManager = UserDataManager.getAccountManager();
            }
            if (this.loginManager == null) {
                return false;
            }
        }
        // The entry is read again on every call, so a logout is noticed. The method returns false
        // when there is no manager or the user is not logged in, and callers then skip their
        // request silently.
        this.loginEntry = this.loginManager.getLoginEntry();
        if (this.loginEntry == null || !this.loginEntry.isLoggedIn()) {
            return false;
        }
        return true;
    }

    private boolean ensureOtcManager() {
        // Runs on the worker thread. It keeps the first manager found and returns whether one
        // exists; the callers here ignore that result.
        ThreadUtils.ensureNonUiThread();
        if (this.otcManager == null) {
            this.otcManager = UserDataManager.getWalletManager();
        }
        return this.otcManager != null;
    }

    /**
     * Copies a loaded order into every view, then starts the countdown and the dropped-order
     * check. A null order changes nothing.
     */
    private void bindOrder(OTCPendingOrderEntry order) {
        if (order != null) {
            // The order type sets the title, the type label and the price field's title (aez for
            // buy, af3 for sell). Any other type leaves these three untouched.
            if ("OTC_BUY".equals(order.type)) {
                String buy = getString(R.string.abk);
                this.titleBar10.setTitle(buy);
                this.typeText.setText(buy);
                this.priceInput.setTitleStr(getString(R.string.aez));
            } else if ("OTC_SELL".equals(order.type)) {
                String buy = getString(R.string.ah_);
                this.titleBar10.setTitle(buy);
                this.typeText.setText(buy);
                this.priceInput.setTitleStr(getString(R.string.af3));
            }
            this.symbolText.setText(order.symbol);
            if (order.price != null) {
                String price = DecimalUtils.formatAmount(order.price);
                this.priceText.setText(price.concat(order.currency).concat("/").concat(order.symbol));
                // Here the stored premium is treated as an offset from 1. For example, a price of
                // 7.00 with a premium of 0.05 gives a multiplier of 1.05 and a total of 7.35.
                BigDecimal premiumMaultiply = getPremiumMultiplier(order);
                price = DecimalUtils.formatAmount(order.price.multiply(premiumMaultiply));
                this.totalText.setText(getCurrencySymbol(order).concat(price));
            }
            // The quantity and remaining amount need the coin precision, so both are skipped while
            // the wallet manager is missing.
            if (this.otcManager != null) {
                Integer precision = this.otcManager.getCoinPrecision(order.symbol);
                String quantity = DecimalUtils.formatScaled(order.amount, precision);
                this.quantityText.setText(quantity.concat(" ").concat(order.symbol));
                String amount = DecimalUtils.formatScaled(order.amountRemain, precision);
                String payText = "";
                if (TextUtils.equals(order.type, "OTC_BUY")) {
                    payText = getString(R.string.abk);
                } else if (TextUtils.equals(order.type, "OTC_SELL")) {
                    payText = getString(R.string.ah_);
                }
                payText = getString(R.string.aht, new Object[]{payText}).concat(" ").concat(amount).concat(" ").concat(order.symbol);
                this.paymentText.setText(payText);
            }
            try {
                // Converts the offset back to the percentage the user edits, rounding down to two
                // decimals. For example, 0.05 becomes 105.00 and −0.025 becomes 97.50.
                this.premiumInput.setEditTextStr(new BigDecimal(String.valueOf(order.premium)).add(BigDecimal.ONE).multiply(new BigDecimal("100")).setScale(2, 1).toString());
            } catch (Throwable th) {
                if (DebugFlags.DEBUG) {
                    Logger.info("[YEE_WALLET] " + th.getMessage());
                }
            }
            if (order.minCurrencyAmount != null) {
                this.minimumInput.setEditTextStr(DecimalUtils.formatAmount(order.minCurrencyAmount));
                if (this.otcManager != null) {
                    this.minimumInput.setFrontSymbol(this.otcManager.getOtcCurrencyName(order.currency));
                }
            }
            if (order.maxCurrencyAmount != null) {
                this.maximumInput.setEditTextStr(DecimalUtils.formatAmount(order.maxCurrencyAmount));
                if (this.otcManager != null) {
                    this.maximumInput.setFrontSymbol(this.otcManager.getOtcCurrencyName(order.currency));
                }
            }
            if (order.expectPrice != null) {
                this.priceInput.setEditTextStr(DecimalUtils.formatAmount(order.expectPrice));
                if (this.otcManager != null) {
                    this.priceInput.setFrontSymbol(this.otcManager.getOtcCurrencyName(order.currency));
                }
            }
            this.remarkText.setText(order.tip);
            // Set only after the fields above are filled, so any text-change callbacks fired while
            // filling them leave hasChanges false.
            this.dataLoaded = true;
            startCountdown(order);
            releaseDroppedOrder(order);
        }
    }

    private void releaseDroppedOrder(final OTCPendingOrderEntry order) {
        if (order != null) {
            // Only dropped orders, refunded or not, whose dropReason is 2 get the notice.
            if ((TextUtils.equals(order.status, "DROPPED") || TextUtils.equals(order.status, "DROPPED_REFUNDED")) && order.dropReason == 2) {
                this.handler.execute(new TaskCallback() {
                    @Override
                    public void doInBackground() {
                        // The shown-flag is checked on the worker thread, and the token is marked
                        // right after the dialog is posted, so the notice appears once per token.
                        // The mark happens even if the activity is gone by the time the post runs.
                        if (OtcPendingOrderDetailFragment.this.otcManager != null && !OtcPendingOrderDetailFragment.this.otcManager.hasShownRemovedDialog(order.token)) {
                            OtcPendingOrderDetailFragment.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                                        OtcPendingOrderDetailFragment.this.showReleaseDialog();
                                    }
                                }
                            });
                            OtcPendingOrderDetailFragment.this.otcManager.markRemovedDialogShown(order.token);
                        }
                    }
                });
            }
        }
    }

    private void showReleaseDialog() {
        this.releaseDialog = DialogFactory.showSingleButtonDialog(this.activity, getString(R.string.adf), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(OtcPendingOrderDetailFragment.this.releaseDialog);
            }
        });
    }

    /**
     * Returns the offset plus one, for example 0.05 gives 1.05. It returns ONE for a null order,
     * or for a premium such as NaN whose string form BigDecimal rejects.
     */
    private BigDecimal getPremiumMultiplier(OTCPendingOrderEntry order) {
        if (order == null) {
            return BigDecimal.ONE;
        }
        try {
            return new BigDecimal(String.valueOf(order.premium)).add(BigDecimal.ONE);
        } catch (Throwable th) {
            return BigDecimal.ONE;
        }
    }

    private void startCountdown(final OTCPendingOrderEntry order) {
        if (order != null) {
            // The text is set immediately, then a timer runs for leftExpireTime milliseconds with
            // a one-second interval; when it finishes the text switches to ahl.
            this.countdownText.setText(formatCountdown(order.leftExpireTime, order.amountRemain, order.type));
            this.countDownTimer = new CountDownTimer(order.leftExpireTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks that arrive after the activity is gone skip the update.
                    if (OtcPendingOrderDetailFragment.this.isActivityAlive()) {
                        OtcPendingOrderDetailFragment.this.countdownText.setText(OtcPendingOrderDetailFragment.this.formatCountdown(millisUntilFinished, order.amountRemain, order.type));
                    }
                }

                @Override
                public void onFinish() {
                    OtcPendingOrderDetailFragment.this.countdownText.setText(OtcPendingOrderDetailFragment.this.getString(R.string.ahl));
                }
            };
            this.countDownTimer.start();
        }
    }

    private String formatCountdown(long millisUntilFinished, BigInteger remaining, String orderType) {
        // While some amount remains, or the remaining amount is unknown (null), the text shows the
        // time left; once it is zero or negative, the text names the order type instead.
        if (remaining == null || BigInteger.ZERO.compareTo(remaining) < 0) {
            long totalSeconds = millisUntilFinished / 1000;
            // Only the largest non-zero unit is shown. For example, 90061000 ms is 90061 s, which
            // gives days = 1 and uses the days text; 5400 s shows only the hours, 1.
            long days = totalSeconds / 86400;
            long hours = totalSeconds / 3600;
            long mins = (totalSeconds % 3600) / 60;
            long sec = (totalSeconds % 3600) % 60;
            String s;
            String leavingText;
            if (days > 0) {
                s = String.format(getString(R.string.t9), new Object[]{String.valueOf(days)}) + " ";
                leavingText = String.format(getString(R.string.adu), new Object[]{s});
            } else if (hours > 0) {
                s = String.format(getString(R.string.aqx), new Object[]{String.valueOf(hours)}) + " ";
                leavingText = String.format(getString(R.string.adu), new Object[]{s});
            } else if (mins > 0) {
                s = String.format(getString(R.string.aqy), new Object[]{String.valueOf(mins)}) + " ";
                leavingText = String.format(getString(R.string.adu), new Object[]{s});
            } else if (sec > 0) {
                leavingText = getString(R.string.ahm);
            } else {
                leavingText = getString(R.string.ahl);
            }
            return leavingText;
        } else if ("OTC_BUY".equals(orderType)) {
            return getString(R.string.abl);
        } else {
            if ("OTC_SELL".equals(orderType)) {
                return getString(R.string.aha);
            }
            return "";
        }
    }

    @Override
    public void onTextChanged2(OTCEditText view, String text) {
        // The premium text is read as a percentage, so "105" stores 1.05. Text that fails to
        // parse, including empty text, stores 1.0, and the total is refreshed in either case.
        if (view == this.premiumInput && this.currentOrder != null) {
            try {
                this.currentOrder.premium = Double.parseDouble(text) / 100.0d;
            } catch (Throwable th) {
                this.currentOrder.premium = 1.0d;
            }
            this.totalText.setText(getCurrencySymbol(this.currentOrder).concat(formatTotal(this.currentOrder)));
        }
        // Before the order is bound, edits do not count; after that, the first change switches the
        // button to the save text.
        if (this.dataLoaded) {
            this.hasChanges = true;
            this.submitButton.setText(getString(R.string.nh));
        }
        trackInputEvent(view);
    }

    /**
     * Sends one analytics event for each change, named by the field. The price field is logged as
     * "highest" for buy orders and "lowest" for sell orders, and as "" when the order type is
     * unknown.
     */
    private void trackInputEvent(OTCEditText etmt) {
        if (etmt != null) {
            String input = "";
            if (etmt == this.premiumInput) {
                input = "premium";
            } else if (etmt == this.minimumInput) {
                input = "minimum";
            } else if (etmt == this.maximumInput) {
                input = "maximum";
            } else if (etmt == this.priceInput) {
                if (this.currentOrder != null && "OTC_BUY".equals(this.currentOrder.type)) {
                    input = "highest";
                } else if (this.currentOrder != null && "OTC_SELL".equals(this.currentOrder.type)) {
                    input = "lowest";
                }
            }
            OtcAnalytics.trackEvent("btn_ads_detail", input);
        }
    }
}
