/*
 * Builds the OTC order dialogs: a bottom form where the user enters an order either as a fiat
 * total or as a token amount, and a popup list of payment or order choices anchored to a view.
 * showOrderForm keeps its state in one-element arrays shared by its listeners. The text watcher
 * turns each input into total and amount strings, the Max button preloads exact values, and the
 * submit button checks them against the config limits before calling submitOrder. submitOrder
 * sends the order on the TaskRunner background thread, then opens the deal screen or maps each API
 * error code to a message, dialog or screen.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCOrderMakeConfigEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OtcOrderDialogs {

    /**
     * True only for "OTC_SELL", ignoring case; any other value, null included, takes the non-sell
     * branch everywhere below.
     */
    private static boolean isSellOrder(String orderType) {
        if ("OTC_SELL".equalsIgnoreCase(orderType)) {
            return true;
        }
        return false;
    }

    /**
     * Can be closed with the back key but not by touching outside, so a stray tap does not hide it
     * while a request runs.
     */
    public static Dialog createProgressDialog(Activity activity) {
        Dialog dialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.b8e));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Shows the order form for config and returns at once. It does nothing when activity is null
     * or finishing, config is null or symbol is empty. symbolPrefix is put before every displayed
     * fiat figure. symbolScale is the decimal count that token amounts are cut to, and it must not
     * be null, since it is unboxed in the divide calls.
     */
    public static void showOrderForm(final Activity activity, final OTCOrderMakeConfigEntry config, final TaskRunner taskRunner, final String symbol, final String orderType,
                                     final String symbolPrefix, final Integer symbolScale) {
        if (activity == null || activity.isFinishing() || config == null || TextUtils.isEmpty(symbol)) {
            return;
        }

        // One-element arrays let the anonymous listeners below share and change these values.
        // maxClicked marks that the next text change comes from the Max button, whose exact total
        // and amount wait in clickedTotal and clickedAmount.
        final boolean[] maxClicked = {false};
        final BigDecimal[] clickedTotal = {null};
        final BigDecimal[] clickedAmount = {null};

        final ConfirmDialog dialog = new ConfirmDialog(activity);
        // total (fiat) and amount (token) hold the strings that submit sends. Only the text
        // watcher and the Max path write them, so they stay null until the first non-empty input.
        // Clearing the field leaves the last values in place, which is why submit checks the field
        // text first.
        final String[] total = new String[1];
        final String[] amount = new String[1];
        dialog.setContentView(R.layout.cl);
        // true while the field takes a fiat total, false while it takes a token amount; the two
        // tab texts below flip it.
        final boolean[] payByFiat = {true};
        final View contentView = dialog.findViewById(R.id.ag9);
        final View trumpetLayout = dialog.findViewById(R.id.a2h);
        final View trumpetLayout1 = dialog.findViewById(R.id.a2g);
        final TextView trumpetText = (TextView) dialog.findViewById(R.id.ar0);
        final TextView trumpetText1 = (TextView) dialog.findViewById(R.id.app);
        final TextView orderPrice = (TextView) dialog.findViewById(R.id.at0);
        final TextView limit = (TextView) dialog.findViewById(R.id.at_);
        final TextView unit = (TextView) dialog.findViewById(R.id.aqy);
        final TextView limitRange = (TextView) dialog.findViewById(R.id.aqw);
        final TextView countdown = (TextView) dialog.findViewById(R.id.kr);
        final TextView symbolMax = (TextView) dialog.findViewById(R.id.aqu);
        final EditText orderAmount = (EditText) dialog.findViewById(R.id.aqv);
        final TextView warning = (TextView) dialog.findViewById(R.id.aru);
        final TextView palAmount = (TextView) dialog.findViewById(R.id.as4);
        final TextView progressbar = (TextView) dialog.findViewById(R.id.l8);

        orderAmount.setFilters(new InputFilter[]{new AmountInputFilter()});

        palAmount.setText(symbolPrefix + "0");
        // The unit price uses formatAmount, except for VND, which is grouped with zero decimals.
        String currencyStr = DecimalUtils.formatAmount(config.price);
        if (config.currency.equalsIgnoreCase("VND")) {
            currencyStr = DecimalUtils.formatGrouped(config.price, 0);
        }
        limit.setText(activity.getResources().getString(R.string.aei, currencyStr));
        // The unit label starts in fiat mode, matching payByFiat's initial true.
        unit.setText(config.currency + " |");
        // VND is shown without decimals, other currencies with two
        limitRange.setText(activity.getResources().getString(R.string.ael, symbolPrefix + DecimalUtils.formatGrouped(config.minCurrencyAmount, config.currency.equalsIgnoreCase("VND") ? 0 : 2) + " -" + symbolPrefix + DecimalUtils.formatGrouped(config.maxCurrencyAmount, config.currency.equalsIgnoreCase("VND") ? 0 : 2)));
        // Sell and other orders differ here only in labels and hints. Both start the warning at "0
        // <symbol>", so the form reads zero before any input.
        if (isSellOrder(orderType)) {
            orderPrice.setText(activity.getResources().getString(R.string.aeh, config.symbol));
            orderAmount.setHint(R.string.ae8);
            warning.setText(activity.getResources().getString(R.string.aec, 0 + " " + config.symbol));
            symbolMax.setText(activity.getResources().getString(R.string.ae3));
        } else {
            orderPrice.setText(activity.getResources().getString(R.string.aef, config.symbol));
            orderAmount.setHint(R.string.ae_);
            trumpetText1.setText(activity.getResources().getString(R.string.aee));
            warning.setText(activity.getResources().getString(R.string.aed, 0 + " " + config.symbol));
            symbolMax.setText(activity.getResources().getString(R.string.ae4));
        }
        // The Max button offers all of maxSellOutAmount, cut to symbolScale decimals.
        final BigDecimal max = DecimalUtils.scaleDown(config.maxSellOutAmount, symbolScale);
        max.multiply(config.price);

        // timerFormat holds HTML, so each label update goes through Html.fromHtml. The first label
        // is set before the timer starts, so the full duration shows at once.
        final String timerFormat = activity.getResources().getString(R.string.ae6);
        countdown.setText(Html.fromHtml(String.format(timerFormat, TimeFormatter.formatSecondsDuration(config.applyExpireSeconds))));
        // Ticks once a second for applyExpireSeconds seconds, multiplied as a long so large values
        // do not overflow int. When it runs out, the form closes by itself.
        final CountDownTimer countDownTimer = new CountDownTimer(config.applyExpireSeconds * 1000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                Spanned timeStr = Html.fromHtml(String.format(timerFormat, TimeFormatter.formatSecondsDuration(millisUntilFinished / 1000L)));
                countdown.setText(timeStr);
            }

            @Override
            public void onFinish() {
                DialogUtils.dismissDialog(dialog);
            }
        };

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // s is the text before the edit. When it was empty, the warning and pay line are
                // reset to zero before onTextChanged fills in new values.
                if (TextUtils.isEmpty(s)) {
                    if (isSellOrder(orderType)) {
                        warning.setText(activity.getResources().getString(R.string.aec, 0 + " " + config.symbol));
                    } else {
                        warning.setText(activity.getResources().getString(R.string.aed, 0 + " " + config.symbol));
                    }
                    palAmount.setText(symbolPrefix + "0");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // res picks the sell or the non-sell warning template, which is then filled with
                // the token amount and symbol.
                int res = R.string.aec;
                if (!isSellOrder(orderType)) {
                    res = R.string.aed;
                }

                // Emptied field: drop any pending Max values and show zero, without touching total
                // and amount.
                if (TextUtils.isEmpty(s)) {
                    maxClicked[0] = false;
                    palAmount.setText(symbolPrefix + "0");
                    warning.setText(activity.getResources().getString(res, 0 + " " + config.symbol));
                } else if (maxClicked[0]) {
                    maxClicked[0] = false;
                    total[0] = clickedTotal[0].toString();
                    amount[0] = clickedAmount[0].toString();
                    // The token amount in the warning is formatted to 8 decimals, whatever
                    // symbolScale is.
                    warning.setText(activity.getResources().getString(res, DecimalUtils.formatDecimal(amount[0], 8) + " " + config.symbol));
                    int scale = 2;
                    if (config.currency.equalsIgnoreCase("VND")) {
                        scale = 0;
                    }
                    palAmount.setText(symbolPrefix + DecimalUtils.toScaledString(clickedTotal[0], scale));
                } else {
                    // Typed input. In fiat mode, total is the typed text and amount is total /
                    // price rounded down to symbolScale decimals. In token mode, amount is the
                    // typed text and total is amount × price. Example with price 6.5 and
                    // symbolScale 4: typing 100 in fiat mode gives amount 15.3846 (from
                    // 15.384615…); typing 2 in token mode gives a total equal to 13.
                    BigDecimal input = new BigDecimal(s.toString());
                    if (payByFiat[0]) {
                        total[0] = input.toString();
                        amount[0] = input.divide(config.price, symbolScale, BigDecimal.ROUND_DOWN).toString();
                        // The warning does its own division at 18 decimals and passes it to
                        // formatGrouped with 8. It can therefore show more digits than amount,
                        // which is cut to symbolScale.
                        warning.setText(activity.getResources().getString(res, DecimalUtils.formatGrouped(input.divide(config.price, 18, BigDecimal.ROUND_DOWN), 8) + " " + config.symbol));
                        palAmount.setText(symbolPrefix + DecimalUtils.formatAmount(input));
                    } else {
                        BigDecimal temp = input.multiply(config.price);
                        total[0] = temp.toString();
                        amount[0] = s.toString();
                        warning.setText(activity.getResources().getString(res, DecimalUtils.formatGrouped(input, 8) + " " + config.symbol));
                        palAmount.setText(symbolPrefix + DecimalUtils.formatAmount(temp));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // finalAmount is the same array as clickedAmount, so what the Max button writes through it
        // is what the watcher later reads as clickedAmount[0].
        final BigDecimal[] finalAmount = clickedAmount;
        orderAmount.addTextChangedListener(textWatcher);
        // Fills the field with the maximum. maxClicked and the exact values are set before
        // setText, because setText calls the watcher synchronously and the watcher must find them.
        // Example: max 1.23456789 at price 6.5 gives 8.024691285. Fiat mode shows it at scale 2,
        // while total still receives the full 8.024691285.
        symbolMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int scale = 2;
                if (config.currency.equalsIgnoreCase("VND")) {
                    scale = 0;
                }
                if (max == null) {
                    return;
                }
                BigDecimal str = max.multiply(config.price);
                String m = DecimalUtils.toScaledString(str, scale);
                maxClicked[0] = true;
                clickedTotal[0] = str;
                finalAmount[0] = max;
                if (payByFiat[0]) {
                    orderAmount.setText(m);
                } else {
                    // Token mode shows the maximum with up to 8 decimals and no grouping. Grouping
                    // separators would also not fit the amount input.
                    String mAmount = DecimalUtils.formatNoGrouping(max, 8);
                    orderAmount.setText(mAmount);
                }

            }
        });

        // Checks the form before sending. A failure against minCurrencyAmount or maxCurrencyAmount
        // is only recorded in b. The daily-left and availableCnt checks still run and can show
        // their own message and return. Only after them does a range failure stop the submit.
        progressbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows its own hint as the message, which tells the user what to
                // type.
                if (TextUtils.isEmpty(orderAmount.getText().toString())) {
                    SnackbarUtils.showSnackbar(contentView, orderAmount.getHint().toString(), 0);
                    return;
                }
                // A non-empty field means the watcher or the Max path has already set total[0] for
                // it.
                BigDecimal totalString = new BigDecimal(total[0]);
                boolean b = true;
                if (totalString.compareTo(config.minCurrencyAmount) < 0) {
                    b = false;
                    SnackbarUtils.showSnackbar(contentView, activity.getResources().getString(R.string.afb), 0);
                } else if (totalString.compareTo(config.maxCurrencyAmount) > 0) {
                    b = false;
                    SnackbarUtils.showSnackbar(contentView, activity.getResources().getString(R.string.afa), 0);
                }
                totalString = new BigDecimal(total[0]);
                // A null leftCurrencyAmountPerDay skips the daily cap; otherwise a total above the
                // remaining daily amount is refused, and the message shows that amount with the
                // currency.
                if (config.leftCurrencyAmountPerDay != null && config.leftCurrencyAmountPerDay.compareTo(totalString) < 0) {
                    SnackbarUtils.showSnackbar(contentView, activity.getResources().getString(R.string.af_, config.leftCurrencyAmountPerDay + config.currency), 0);
                    return;
                }

                // No orders left: the message shows maxCancelCntForTaker and the remaining freeze
                // time, the same text submitOrder uses for code 726.
                if (config.availableCnt <= 0) {
                    String str = activity.getResources().getString(R.string.af9, config.maxCancelCntForTaker, TimeFormatter.formatDurationChinese(config.leftUnFrozenTime));
                    SnackbarUtils.showSnackbar(contentView, str, 0);
                    return;
                }

                if (!b) {
                    return;
                }
                // The timer is stopped and the form closed before the request starts; the dismiss
                // listener cancels the timer once more.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    DialogUtils.dismissDialog(dialog);
                }

                // One request id per submit click. The password listener captures it, so every
                // password attempt in that dialog sends the same id.
                final String requestId = UUID.randomUUID().toString();
                // OTC_SELL orders are sent at once with an empty password and no password dialog.
                // Other types ask for the wallet password and submit with the text the dialog
                // reports. The logged event is btn_buy_form for OTC_SELL and btn_sell_form
                // otherwise, tagged fiat or token by the current mode.
                if (isSellOrder(orderType)) {
                    submitOrder(activity, contentView, taskRunner, amount[0], symbolScale, symbol, total[0], "", requestId, null, orderType, config);
                    OtcAnalytics.trackEvent("btn_buy_form", payByFiat[0] ? "fiat" : "token");
                } else {
                    final WalletPasswordDialog passwordDialog = new WalletPasswordDialog(activity);
                    passwordDialog.setAuthHandler(taskRunner);
                    passwordDialog.setTextListener(new WalletPasswordDialog.TextListener() {
                        @Override
                        public void onText(String text) {
                            submitOrder(activity, contentView, taskRunner, amount[0], symbolScale, symbol, total[0], text, requestId, passwordDialog, orderType, config);
                        }
                    });
                    passwordDialog.show();

                    OtcAnalytics.trackEvent("btn_sell_form", payByFiat[0] ? "fiat" : "token");
                }
            }
        });

        // Switches to fiat entry; a click on the already active tab does nothing. Clearing the
        // field runs the watcher's empty branch, which resets maxClicked and the pay line, so no
        // value in the other unit survives the switch.
        trumpetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payByFiat[0]) {
                    return;
                }
                payByFiat[0] = true;
                orderAmount.setText("");
                if (isSellOrder(orderType)) {
                    orderAmount.setHint(R.string.ae8);
                } else {
                    orderAmount.setHint(R.string.ae_);
                }
                unit.setText(config.currency + " |");
                trumpetLayout.setVisibility(View.VISIBLE);
                trumpetLayout1.setVisibility(View.INVISIBLE);

                trumpetText.setTextColor(activity.getResources().getColor(R.color.eu));
                trumpetText1.setTextColor(activity.getResources().getColor(R.color.mr));
            }
        });
        // Mirror of the fiat tab: switches to token entry, with hints and the unit label changed
        // to the token symbol.
        trumpetText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!payByFiat[0]) {
                    return;
                }
                payByFiat[0] = false;
                orderAmount.setText("");
                if (isSellOrder(orderType)) {
                    orderAmount.setHint(R.string.ae7);
                } else {
                    orderAmount.setHint(R.string.ae9);
                }
                unit.setText(config.symbol + " |");
                trumpetLayout1.setVisibility(View.VISIBLE);
                trumpetLayout.setVisibility(View.INVISIBLE);

                trumpetText1.setTextColor(activity.getResources().getColor(R.color.eu));
                trumpetText.setTextColor(activity.getResources().getColor(R.color.mr));
            }
        });

        // Tapping the countdown closes the form early, the same way expiry does.
        countdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    DialogUtils.dismissDialog(dialog);
                }
            }
        });

        // Full-width window anchored to the bottom, with the content behind it dimmed by half.
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.END | Gravity.BOTTOM);
            window.setDimAmount(0.5f);
            window.setWindowAnimations(R.style.o8);
        }
        // Cancels the timer however the dialog closes, including the back key and expiry.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                countDownTimer.cancel();
            }
        });
        dialog.show();
        countDownTimer.start();

        // Page-view event, chosen by order type in the same way as the button events above.
        if (isSellOrder(orderType)) {
            OtcAnalytics.trackEvent("pg_buy_form", "pg_buy_form");
        } else {
            OtcAnalytics.trackEvent("pg_sell_form", "pg_sell_form");
        }
    }

    /**
     * Shows list as a popup menu anchored to inView and reports picks through callback. Nothing
     * happens if context, callback or inView is null, or if list is null or empty. Each item's id
     * is its list index, so the callback can look the choice up in list.
     */
    public static void showPaymentPopup(final Context context, final View inView, List<String> list, String method, OptionMenuAdapter.PopupMenuCallback callback) {
        if (context == null || callback == null || inView == null || list == null || list.size() == 0) {
            return;
        }

        OptionMenuAdapter popupMenu = new OptionMenuAdapter(context);
        popupMenu.setCallback(callback);
        for (int i = 0; i < list.size(); i++) {
            String name = "";
            // For "payment", an entry equal (ignoring case) to the aem string is shown as that
            // string, and others by their PaymentMethods name, which is empty for unknown types.
            // For "order", entries are shown as they are. Any other method leaves every label
            // empty.
            if ("payment".equalsIgnoreCase(method)) {
                if (context.getResources().getString(R.string.aem).equalsIgnoreCase(list.get(i))) {
                    name = context.getResources().getString(R.string.aem);
                } else {
                    name = PaymentMethods.getInstance().getDisplayName(list.get(i));
                }
            } else if ("order".equalsIgnoreCase(method)) {
                name = list.get(i);
            }
            popupMenu.add(0, i, 0, name);
        }
        AnchoredPopup anchoredPopup = new AnchoredPopup(context, inView);
        anchoredPopup.setAdapter(popupMenu);
        anchoredPopup.setAnimationStyle(0);
        anchoredPopup.setDismissOnOutside(true);
        // Places the popup 8dp left of the view's right edge, and half the view's height above its
        // top plus 3dp. For a view at (100, 500) on screen, 200 wide and 40 high, x is 300 − 8dp
        // and y is 480 + 3dp.
        int[] location = new int[2];
        inView.getLocationOnScreen(location);
        anchoredPopup.showAt(location[0] + inView.getWidth() - ScreenUtils.dpToPx(8), location[1] - inView.getHeight() / 2 + ScreenUtils.dpToPx(3));
    }

    /**
     * Sends the order and handles the outcome. passwordDialog is null for OTC_SELL orders. When
     * present, it stays open on codes 621, 622 and 602, and is dismissed on success or on any
     * other ApiException. amount and total are the strings built by the form.
     */
    private static void submitOrder(final Activity activity, final View view, final TaskRunner taskRunner, final String amount, final Integer symbolScale,
                                    final String symbol, final String total, final String password, final String requestId, final WalletPasswordDialog passwordDialog, final String orderType,
                                    final OTCOrderMakeConfigEntry config) {

        // Offline: clear the password input so the user can try again, and stop before any
        // progress dialog or request.
        if (!NetworkMonitor.isConnected()) {
            if (passwordDialog != null) {
                passwordDialog.resetInput();
            }
            SnackbarUtils.showSnackbar(view, activity.getResources().getString(R.string.aqz), -1);
            return;
        }

        // Dismissed when the login check fails, when the request returns, or when it throws
        // ApiException.
        final Dialog progressDialog = OtcOrderDialogs.createProgressDialog(activity);
        progressDialog.show();
        taskRunner.executeInBackground(new TaskCallback() {
            @Override
            public void execute() {
                // Runs on the TaskRunner background thread; without a logged-in account it stops
                // with no message.
                LoginEntry data = UserDataManager.getAccountManager().getLoginEntry();
                if (data == null || !data.isLoggedIn()) {
                    DialogUtils.dismissDialog(progressDialog);
                    return;
                }

                try {
                    // amount goes through DecimalUtils.scaleToBigInteger with symbolScale before
                    // sending; total and the password go as given.
                    final OtcApi.OtcContract contract = OtcApi.postOtcOrderCreate(data, symbol, DecimalUtils.scaleToBigInteger(amount, symbolScale).toString(), total, password, requestId, orderType);
                    DialogUtils.dismissDialog(progressDialog);
                    // On success the deal screen opens on the UI thread with the contract token,
                    // and then the password dialog is closed. A null contract only closes the
                    // progress dialog.
                    if (contract != null) {
                        taskRunner.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                bundle.putInt("present_flags", 34);
                                bundle.putString("extra_token", contract.token);
                                DalvenoContainerActivity.startFragment(activity, OtcDealOperateFragment.class, bundle, 1);
                                if (passwordDialog != null) {
                                    DialogUtils.dismissDialog(passwordDialog);
                                }
                            }
                        });
                    }
                } catch (ApiException e) {
                    FileLogger.info("error create order for otc = " + e.toString());
                    DialogUtils.dismissDialog(progressDialog);
                    // Codes 621, 622 and 602 keep the password dialog open. The response body is
                    // read into a CountTimeInfo and handed to it on the UI thread. A body that is
                    // not JSON is ignored, and these codes return before any other handling.
                    if (e.code == 621 || e.code == 622 || e.code == 602) {
                        try {
                            JSONObject responseData = new JSONObject(e.getResponse());
                            if (responseData != null) {
                                final CountTimeInfo countTimeInfo = CountTimeInfo.fromJson(responseData, false);
                                if (countTimeInfo != null) {
                                    taskRunner.postToUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skipped if the activity is finishing by the time the
                                            // runnable runs.
                                            if (activity == null || activity.isFinishing()) {
                                                return;
                                            }

                                            if (passwordDialog != null) {
                                                passwordDialog.setWalletInfo(countTimeInfo);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e1) {

                        }
                        return;
                    }

                    // All other errors close the password dialog before the message is chosen.
                    if (passwordDialog != null) {
                        DialogUtils.dismissDialog(passwordDialog);
                    }

                    // 900 and 901 show the label parsed from the detail message, only when it is
                    // non-empty.
                    if (e.code == 900 || e.code == 901) {
                        YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                        if (!TextUtils.isEmpty(pendingRecord.label)) {
                            SnackbarUtils.showSnackbar(activity, pendingRecord.label, 0);
                        }

                    } else {
                        // A status of -1 is checked before any code, so it takes precedence over
                        // every code below.
                        if (e.status == -1) {
                            SnackbarUtils.showSnackbar(activity, R.string.n1, -1);
                        } else if (e.code == 705) {
                            SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                        } else if (e.code == 706) {
                            SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                        } else if (e.code == 710) {
                            // 710 asks the user to confirm. The positive button calls
                            // PayHelper.openWebsite and the negative one closes the dialog; the
                            // dialog is built and shown only if the activity is still running.
                            final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                            taskRunner.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }

                                    confirmDialog.setCanceledOnTouchOutside(false);
                                    confirmDialog.setMessage(R.string.am2);
                                    confirmDialog.setPositiveButton(R.string.ac, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PayHelper.openWebsite();
                                        }
                                    });
                                    confirmDialog.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogUtils.dismissDialog(confirmDialog);
                                        }
                                    });
                                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            DialogUtils.dismissDialog(confirmDialog);
                                        }
                                    });
                                    confirmDialog.show();
                                }
                            });
                        } else if (e.code == 704) {
                            SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                        } else if (e.code == 721) {
                            SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                        } else if (e.code == 722) {
                            SnackbarUtils.showSnackbar(activity, R.string.afc, -1);
                        } else if (e.code == 723) {
                            SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                        } else if (e.code == 724) {
                            SnackbarUtils.showSnackbar(activity, R.string.afc, -1);
                        } else if (e.code == 725) {
                            // 725 shows the msg field of the response's responseHeader object in a
                            // message dialog. A body that fails to parse as JSON shows b9s
                            // instead, and a null body shows nothing.
                            String error = e.getResponse();
                            if (error != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(error);
                                    final String msg = jsonObject.optJSONObject("responseHeader").optString("msg");

                                    taskRunner.postToUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogFactory.showMessageDialog(activity, activity.getResources().getString(R.string.adr, msg), activity.getResources().getString(R.string.wz), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    });

                                } catch (JSONException e1) {
                                    SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);
                                }
                            }
                        } else if (e.code == 726) {
                            // 726 repeats the freeze message that the form shows when availableCnt
                            // is zero or less.
                            String str = activity.getResources().getString(R.string.af9, String.valueOf(config.maxCancelCntForTaker), TimeFormatter.formatDurationChinese(config.leftUnFrozenTime));
                            SnackbarUtils.showSnackbar(activity, str, 0);
                        } else if (e.code == 727) {
                            SnackbarUtils.showSnackbar(activity, R.string.adx, -1);
                        } else if (e.code == 729) {
                            // 729 offers to open OtcPaymentListFragment for config.currency, with
                            // the page flags set here.
                            taskRunner.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    DialogFactory.showAlertWithResources(activity, activity.getResources().getString(R.string.adj, config.currency), R.string.bb, R.string.oh, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("present_flags", 2);
                                            bundle.putInt("key_page_type", 1);
                                            bundle.putInt("key_enter_position", 2);
                                            bundle.putString("key_page_currency", config.currency);
                                            DalvenoContainerActivity.startFragment(activity, OtcPaymentListFragment.class, bundle, -1);
                                        }
                                    });
                                }
                            });
                        } else if (e.code == 730) {
                            SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                        } else if (e.code == 1102) {
                            SnackbarUtils.showSnackbar(activity, R.string.ux, -1);
                        } else if (e.code == 711) {
                            // 711 asks for confirmation, then opens ContractRecordFragment with
                            // pay.fee.list.key set to true.
                            taskRunner.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    DialogFactory.showConfirmDialog(activity, activity.getResources().getString(R.string.wc), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("pay.fee.list.key", true);
                                            DalvenoContainerActivity.startFragment(activity, ContractRecordFragment.class, bundle, -1);

                                        }
                                    }, null);
                                }
                            });
                        } else {
                            // Any unmatched code falls back to the generic as7 message, which
                            // several codes above also use.
                            SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                        }
                    }
                }
            }
        });
    }
}
