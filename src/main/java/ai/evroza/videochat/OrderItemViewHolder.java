/*
 * Binds one order row in a list. It fills price, limit range, amount, trade stats and
 * payment-method icons from an OtcOrderItem, then fills the maker's name and avatar from a contact
 * cache or from a background lookup. bind stores the item in orderItem and sets the maker id as
 * the tag on nameView. Background callbacks compare against that tag or that item before writing,
 * so a recycled row does not show data for a maker it no longer holds. A tap on the action button
 * leads to placeOrder, which fetches an order-make config off the UI thread and, from it, picks a
 * snackbar, a dialog or the order form. host.tokenIndex is shared by all rows: whichever
 * refreshAmount first finds it at -1 computes it in the background and stores it there.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OTCOrderMakeConfigEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;
import java.util.List;

public class OrderItemViewHolder extends ListContext {

    private ImageView avatarView;
    private TextView nameView;
    private TextView rateView;
    private TextView amountView;
    private TextView rangeView;
    private TextView totalView;
    private TextView paymentView;
    private TextView actionButton;
    /**
     * Item most recently bound to this holder; async callbacks compare against it to drop results
     * meant for an item the row no longer shows.
     */
    private OtcOrderItem orderItem;
    /**
     * Kept in a field so the deficit dialog's negative button can dismiss the dialog that
     * showConfirmDialog returned.
     */
    private ConfirmDialog confirmDialog;

    /**
     * Looks up the child views once per holder and routes action-button clicks to this holder's
     * onClick; the wallet manager is passed to the base class cast to DonateConfig.
     */
    public OrderItemViewHolder(Activity mActivity, BaseOtcMarketFragment otcFragment, OtcOrderListPresenter otcOrderListPresenter, ViewGroup parent, int itemType, YeeWalletManager walletManager, ContactStore contactStore, LayoutInflater inflater, int paddingPx, WorkerPool asyncExecutor) {
        super(mActivity, otcFragment, (DonateConfig) walletManager, contactStore, parent, itemType, inflater, paddingPx);
        avatarView = itemView.findViewById(R.id.a3q);
        nameView = itemView.findViewById(R.id.ar_);
        rateView = itemView.findViewById(R.id.aqt);
        amountView = itemView.findViewById(R.id.arj);
        rangeView = itemView.findViewById(R.id.ark);
        totalView = itemView.findViewById(R.id.arl);
        paymentView = itemView.findViewById(R.id.a3u);
        actionButton = itemView.findViewById(R.id.ara);
        actionButton.setOnClickListener(this);
    }

    /**
     * Fills every text field synchronously, then starts the async name/avatar load and the amount
     * reformat; a null item returns early and leaves whatever the row showed before.
     */
    @Override
    public void bind(PositionHolder item, int position) {
        if (item == null) {
            return;
        }
        this.orderItem = (OtcOrderItem) item;
        // VND prices are formatted with 0 decimals and other currencies with 4; a null price shows
        // only the currency symbol. Example: a USD price of 1234.5 is passed to formatGrouped with
        // scale 4, a VND price with scale 0.
        totalView.setText(orderItem.price == null ? host.currencySymbol : host.currencySymbol + DecimalUtils.formatGrouped(orderItem.price, orderItem.currency.equalsIgnoreCase("VND") ? 0 : 4));
        // Both limits use 0 decimals for VND and 2 otherwise; the second ternary is negated and
        // its branches swapped, so it makes the same choice as the first.
        rangeView.setText(host.currencySymbol + DecimalUtils.formatGrouped(orderItem.minLimit, orderItem.currency.equalsIgnoreCase("VND") ? 0 : 2) + "-" + host.currencySymbol + DecimalUtils.formatGrouped(orderItem.maxLimit, !orderItem.currency.equalsIgnoreCase("VND") ? 2 : 0));
        // Raw amount shown at first; refreshAmount replaces it with the value scaled to the
        // token's precision.
        amountView.setText(orderItem.amount + orderItem.tokenSymbol);
        rateView.setText(orderItem.tradeCount + " | " + orderItem.completionRate + "%");
        showPaymentMethods(orderItem.paymentMethods);
        // Writes the formatted id back into the item, so the tag, the contact lookup and the
        // self-order check in placeOrder all use the same form.
        orderItem.makerHid = IdUtils.formatHid(orderItem.makerHid);
        // Only OTC_SELL gets the abk label; every other order type, including OTC_BUY, gets ah_.
        if ("OTC_SELL".equalsIgnoreCase(orderItem.orderType)) {
            actionButton.setText(activity.getResources().getString(R.string.abk));
        } else {
            actionButton.setText(activity.getResources().getString(R.string.ah_));
        }
        // The tag records which maker this row now shows; loadContact, applyContact and their UI
        // runnables check it before writing a name or avatar.
        nameView.setTag(orderItem.makerHid);
        loadContact(orderItem.makerHid);
        refreshAmount();
    }

    /**
     * Builds text from up to five method names, each followed by two spaces, and appends "..."
     * when more exist. It then lays each name's logo over that name's characters. Example: [A, B]
     * gives "A  B  ". Six entries give the first five names followed by "...". Empty names are
     * skipped. If the text ends up empty, only the empty text is set and no spans are built.
     */
    private void showPaymentMethods(List<String> paymentMethods) {
        int length = paymentMethods.size();
        String displayText = "";
        for (int i = 0; i < length; i++) {
            // Breaks at index 5, so at most five names are shown.
            if (i >= 5) {
                displayText = displayText.concat("...");
                break;
            }
            String method = paymentMethods.get(i);
            if (!TextUtils.isEmpty(method)) {
                displayText = displayText.concat(method).concat("  ");
            }
        }
        paymentView.setText(displayText);
        if (TextUtils.isEmpty(displayText)) {
            return;
        }
        // Any exception while building the spans leaves the plain text set above in place.
        try {
            SpannableString spannableString = new SpannableString(displayText);
            // offset grows only by the name lengths, not by the two separator spaces, so it stays
            // at or before the next name's real position and indexOf scans forward from there.
            int offset = 0;
            for (int i = 0; i < length; i++) {
                String method = paymentMethods.get(i);
                int start = displayText.indexOf(method, offset);
                int end = start + method.length();
                offset += method.length();
                int resourceId = PaymentMethods.getInstance().getLogoResId(method);
                // Getting -1 from getLogoResId means the method has no logo; a start of -1 means
                // the name was not found in the text, as happens for names cut off after the
                // fifth.
                if (resourceId != -1 && start != -1) {
                    VerticalImageSpan imageSpan = new VerticalImageSpan(activity, resourceId);
                    // The span covers exactly the characters of the method name found above.
                    spannableString.setSpan(imageSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            // The view is made visible only when the spanned text is set; the early return for
            // empty text does not change visibility.
            paymentView.setVisibility(View.VISIBLE);
            paymentView.setText(spannableString);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reformats the amount with the token's decimal precision, with 8 as the other argument to
     * formatScaledTo. When host.tokenIndex is -1, the precision is fetched off the UI thread and
     * cached on host, so later binds take the synchronous branch.
     */
    private void refreshAmount() {
        // Captures the item being bound so the UI callback can tell whether the row was rebound
        // while the precision was loading.
        final OtcOrderItem item = orderItem;
        if (host.tokenIndex == -1) {
            host.asyncLoader.runInBackground(new TaskCallback() {
                @Override
                public void execute() {
                    // The wallet manager is fetched lazily and kept in walletData, where
                    // placeOrder also reads it.
                    if (walletData == null) {
                        walletData = UserDataManager.getWalletManager();
                    }
                    host.tokenIndex = walletData.getCoinPrecision(host.selectedToken);
                    final String amount = DecimalUtils.formatScaledTo(item.amount, host.tokenIndex, 8);
                    host.asyncLoader.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the result if bind has since given this holder a different
                            // item; the cached precision stays on host either way.
                            if (orderItem != item) {
                                return;
                            }
                            amountView.setText(amount + item.tokenSymbol);
                        }
                    });
                }
            });
        } else {
            final String tmpAmount = DecimalUtils.formatScaledTo(orderItem.amount, host.tokenIndex, 8);
            amountView.setText(tmpAmount + orderItem.tokenSymbol);
        }
    }

    /**
     * Loads the maker's name and avatar in two stages: cached values from walletModel first, then
     * applyContact in the background for whichever part is still missing. When walletModel is
     * null, fetching the contact manager and reading its cache also move to a background thread.
     * An empty hid leaves the current name and avatar unchanged.
     */
    private void loadContact(final String hid) {
        if (TextUtils.isEmpty(hid)) {
            return;
        }
        // Single-element arrays let the loaded flags be read from the anonymous inner classes
        // below.
        final boolean[] nameLoaded = {false};
        final boolean[] avatarLoaded = {false};
        if (walletModel != null) {
            final ContactEntry entry = walletModel.getContactDirect(hid);
            final Bitmap thumbnail = walletModel.getCachedRadiusThumb(hid);
            // Blank name and default avatar first, so a recycled row never shows the previous
            // maker while this one loads.
            nameView.setText("");
            avatarView.setImageResource(R.drawable.av2);
            // Cached name and avatar replace these defaults when at least one is available.
            if (entry != null || thumbnail != null) {
                if (entry != null) {
                    nameView.setText(entry.getMaskedDisplayName());
                    nameLoaded[0] = true;
                } else {
                    nameView.setText("");
                }
                if (thumbnail != null) {
                    avatarView.setImageBitmap(thumbnail);
                    avatarLoaded[0] = true;
                } else {
                    avatarView.setImageResource(R.drawable.av2);
                }
            }
            // Both parts were cached, so nothing is fetched.
            if (entry != null && thumbnail != null) {
                return;
            }
            if (!nameLoaded[0] || !avatarLoaded[0]) {
                // Only the missing parts are requested. Example: a cached name without a thumbnail
                // gives loadName false and loadAvatar true.
                final boolean loadName = !nameLoaded[0];
                final boolean loadAvatar = !avatarLoaded[0];
                host.asyncLoader.runInBackground(new TaskCallback() {
                    @Override
                    public void execute() {
                        // the view may have been rebound to another maker meanwhile
                        String tag = (String) nameView.getTag();
                        // A null tag does not block the load; only a tag for a different maker
                        // does.
                        if (tag != null && !tag.equals(hid)) {
                            return;
                        }
                        applyContact(loadName, loadAvatar, hid);
                    }
                });
                return;
            }
            return;
        }
        // With no contact manager yet, defaults are shown at once and the cache lookup itself runs
        // on the worker.
        nameView.setText("");
        avatarView.setImageResource(R.drawable.av2);
        final String userId = hid;
        host.asyncLoader.runInBackground(new TaskCallback() {
            @Override
            public void execute() {
                boolean[] nameLoaded = {false};
                boolean[] avatarLoaded = {false};
                // Assigns the shared walletModel field from the worker thread, so later binds of
                // this holder take the cached branch above.
                walletModel = UserDataManager.getContactManager();
                if (walletModel != null) {
                    final ContactEntry entry = walletModel.getContactDirect(userId);
                    final Bitmap thumbnail = walletModel.getCachedRadiusThumb(userId);
                    if (entry != null || thumbnail != null) {
                        host.asyncLoader.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the UI thread because the row may be rebound between
                                // the post and the run.
                                String tag = (String) nameView.getTag();
                                if (tag != null && !tag.equals(hid)) {
                                    return;
                                }
                                if (entry != null) {
                                    nameView.setText(entry.getMaskedDisplayName());
                                    nameLoaded[0] = true;
                                }
                                if (thumbnail != null) {
                                    avatarView.setImageBitmap(thumbnail);
                                    avatarLoaded[0] = true;
                                }
                            }
                        });
                    }
                    // Both cached values were posted above, so no further lookup is needed.
                    if (entry != null && thumbnail != null) {
                        return;
                    }
                }
                if (!nameLoaded[0] || !avatarLoaded[0]) {
                    applyContact(!nameLoaded[0], !avatarLoaded[0], hid);
                }
            }
        });
    }

    /**
     * Runs on a background thread. It refreshes the contact profile, reads the name from
     * walletModel and falls back to UserProfileApi, reads the rounded avatar, and posts to the
     * main thread only the parts that were requested and found. It returns early if the activity
     * is gone or finishing, or if the row now shows another maker.
     */
    private void applyContact(final boolean loadName, final boolean loadAvatar, final String userId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String tag = (String) nameView.getTag();
        if (tag != null && !tag.equals(userId)) {
            return;
        }
        if (walletModel != null) {
            // Refresh is requested before either read, whichever parts were asked for.
            walletModel.refreshContactProfile(userId);
        }
        ContactEntry contact = null;
        Bitmap avatar = null;
        if (loadName) {
            if (walletModel != null) {
                contact = walletModel.getContact(userId);
            }
            // The name falls back to a remote profile lookup with the current login; a
            // DeprecatedChatException leaves contact null, and then no name is posted.
            if (contact == null) {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                try {
                    contact = UserProfileApi.getUserProfile(loginEntry, userId);
                } catch (DeprecatedChatException ignored) {
                }
            }
        }
        if (loadAvatar && walletModel != null) {
            avatar = walletModel.getRadiusThumb(userId);
        }
        // Nothing is posted when no requested part was found, so the defaults set in loadContact
        // stay.
        if ((loadName && contact != null) || (loadAvatar && avatar != null)) {
            final ContactEntry finalContact = contact;
            final boolean showName = loadName && contact != null;
            final boolean showAvatar = loadAvatar && avatar != null;
            final Bitmap finalAvatar = avatar;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    // Tag is checked again on the main thread because the row may have been
                    // rebound while the lookup ran.
                    String tag = (String) nameView.getTag();
                    if (tag != null && !tag.equals(userId)) {
                        return;
                    }
                    if (showName) {
                        nameView.setText(finalContact.getMaskedDisplayName());
                    }
                    if (showAvatar) {
                        avatarView.setImageBitmap(finalAvatar);
                    }
                }
            });
        }
    }

    /**
     * OTC_BUY orders need the wallet unlocked before placeOrder runs; all other types go straight
     * to placeOrder and are tracked as a btn_item_buy event. The clicked view is briefly disabled
     * first, to absorb repeated taps.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        ViewUtils.disableClickTemporarily(view);
        if (view == actionButton) {
            if ("OTC_BUY".equalsIgnoreCase(orderItem.orderType)) {
                TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
                    @Override
                    public void onUnlocked(boolean success) {
                        // The unlock callback may arrive after the screen has closed, so the
                        // activity is checked again before placing the order.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (success) {
                            placeOrder();
                        }
                    }
                });
            } else {
                placeOrder();
                OtcAnalytics.trackEvent("btn_item_buy", "btn_item_buy");
            }
        }
    }

    /**
     * Checks the item and its expiry on the UI thread, shows a progress dialog, then fetches the
     * order-make config on a background worker. The UI thread then chooses, in order, between the
     * unfillable message, the dropped message, a frozen-account dialog, a pending-limit message, a
     * payment-method prompt, a deficit dialog, balance checks and finally the order form. It
     * returns silently when the item, its orderId, host or activity is missing, or when the
     * activity is finishing.
     */
    private void placeOrder() {
        if (orderItem == null || TextUtils.isEmpty(orderItem.orderId) || host == null || activity == null || activity.isFinishing()) {
            return;
        }
        // expireTime is compared with the current epoch milliseconds; an expired order shows afc
        // and reloads the list without contacting the server.
        if (System.currentTimeMillis() > orderItem.expireTime) {
            SnackbarUtils.showSnackbar(activity, R.string.afc, 0);
            host.refreshData();
            return;
        }
        final Dialog progressDialog = OtcOrderDialogs.createProgressDialog(activity);
        progressDialog.show();
        host.asyncLoader.runInBackground(new TaskCallback() {
            @Override
            public void execute() {
                if (walletData == null) {
                    walletData = UserDataManager.getWalletManager();
                }
                // The self-order check runs only when both the maker id and the login entry are
                // present.
                if (!TextUtils.isEmpty(orderItem.makerHid)) {
                    LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                    if (loginEntry != null) {
                        FileLogger.info("login hid = " + loginEntry.hid + "marker hid = " + orderItem.makerHid);
                        // users cannot take their own orders
                        if (orderItem.makerHid.equalsIgnoreCase(loginEntry.hid)) {
                            DialogUtils.dismissDialog(progressDialog);
                            SnackbarUtils.showSnackbar(activity, R.string.adw, 0);
                            return;
                        }
                    }
                }
                try {
                    // The config call may throw ApiException, handled below; walletData was set
                    // just above if it was still null.
                    final OTCOrderMakeConfigEntry makeConfig = walletData.getOrderMakeConfig(orderItem.orderId);
                    // Progress dialog is dismissed as soon as the call returns; a null config then
                    // shows nothing further.
                    DialogUtils.dismissDialog(progressDialog);
                    if (makeConfig != null) {
                        host.asyncLoader.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                // First rule: an amountRemain string that parses to less than
                                // minCurrencyAmount blocks the order with afc. Example: "50"
                                // against 100 gives compareTo -1. Either field being null skips
                                // this check.
                                if (makeConfig.amountRemain != null && makeConfig.minCurrencyAmount != null && new java.math.BigDecimal(makeConfig.amountRemain).compareTo(makeConfig.minCurrencyAmount) < 0) {
                                    SnackbarUtils.showSnackbar(activity, R.string.afc, 0);
                                } else if (TextUtils.isEmpty(makeConfig.status) || !"DROPED".equalsIgnoreCase(makeConfig.status)) {
                                    String message = "";
                                    // An accountStatus other than NORMAL, MANUAL_FROZEN or
                                    // NOT_FROZEN blocks the order with a single-button dialog. The
                                    // message stays empty when frozenType is neither CANCEL_ORDER
                                    // nor ARBITRATE.
                                    if (!"NORMAL".equalsIgnoreCase(makeConfig.accountStatus) && !"MANUAL_FROZEN".equalsIgnoreCase(makeConfig.accountStatus) && !"NOT_FROZEN".equalsIgnoreCase(makeConfig.accountStatus)) {
                                        String duration = TimeFormatter.formatDurationChinese(makeConfig.leftUnFrozenTime);
                                        if ("CANCEL_ORDER".equalsIgnoreCase(makeConfig.frozenType)) {
                                            // The message combines the maximum cancel count for a
                                            // taker with the time left until unfreezing.
                                            message = activity.getResources().getString(R.string.af9, Integer.valueOf(makeConfig.maxCancelCntForTaker), TimeFormatter.formatDurationChinese(makeConfig.leftUnFrozenTime));
                                        } else if ("ARBITRATE".equalsIgnoreCase(makeConfig.frozenType)) {
                                            message = activity.getResources().getString(R.string.adh, duration);
                                        }
                                        DialogFactory.showSingleButtonDialog(activity, message, null);
                                    } else if (makeConfig.availableCnt <= 0) {
                                        SnackbarUtils.showSnackbar(activity, activity.getResources().getString(R.string.adr, String.valueOf(makeConfig.maxPendingCntForTaker)), 0);
                                    } else {
                                        // An OTC_BUY order needs a payment method set. The event
                                        // records yes or no, and without a method a dialog offers
                                        // to open the payment list for the order's currency
                                        // instead of continuing.
                                        if ("OTC_BUY".equalsIgnoreCase(orderItem.orderType)) {
                                            OtcAnalytics.trackEvent("btn_item_sell", makeConfig.hasSetPaymentMethod ? "yes" : "no");
                                            if (!makeConfig.hasSetPaymentMethod) {
                                                DialogFactory.showAlertWithResources(activity, activity.getResources().getString(R.string.adj, orderItem.currency), R.string.bb, R.string.oh, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // These extras are handed to OtcPaymentListFragment
                                                        // through the container activity, with the order's
                                                        // currency so the list opens for it.
                                                        Bundle bundle = new Bundle();
                                                        bundle.putInt("present_flags", 2);
                                                        bundle.putInt("key_page_type", 0);
                                                        bundle.putInt("key_enter_position", 2);
                                                        bundle.putString("key_page_currency", orderItem.currency);
                                                        DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcPaymentListFragment.class, bundle, -1);
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                        if ("OTC_BUY".equalsIgnoreCase(orderItem.orderType)) {
                                            // A deficit blocks OTC_BUY orders. The positive button
                                            // opens ContractRecordFragment with pay.fee.list.key
                                            // set, and the negative button dismisses the dialog
                                            // stored in confirmDialog.
                                            if (makeConfig.isDeficit) {
                                                confirmDialog = DialogFactory.showConfirmDialog(activity, activity.getResources().getString(R.string.wc), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putBoolean("pay.fee.list.key", true);
                                                        DalvenoContainerActivity.presentFragmentWithAnim(activity, ContractRecordFragment.class, bundle, -1);
                                                    }
                                                }, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        DialogUtils.dismissDialog(confirmDialog);
                                                    }
                                                });
                                                return;
                                            }
                                            if (makeConfig.maxSellOutAmount != null && makeConfig.price != null && makeConfig.minCurrencyAmount != null) {
                                                // maxSellOutAmount is used as an unscaled integer
                                                // with host.tokenIndex decimal places, then
                                                // multiplied by price. Example: 2500000 with
                                                // tokenIndex 6 is 2.5; at price 7 that is 17.5,
                                                // which is below a minimum of 20, so aha is shown.
                                                BigDecimal exchangeAmount = new BigDecimal(makeConfig.maxSellOutAmount, host.tokenIndex).multiply(makeConfig.price);
                                                // compareTo returning -1 means strictly below the
                                                // minimum; an equal amount passes.
                                                if (exchangeAmount != null && exchangeAmount.compareTo(makeConfig.minCurrencyAmount) == -1) {
                                                    SnackbarUtils.showSnackbar(activity, R.string.aha, 0);
                                                    return;
                                                }
                                            }
                                        }
                                        // The same conversion is applied to balance for every
                                        // order type that reaches here, and a shortfall shows afd
                                        // instead.
                                        if (makeConfig.balance != null && makeConfig.price != null && makeConfig.minCurrencyAmount != null) {
                                            BigDecimal exchangeAmount = new BigDecimal(makeConfig.balance, host.tokenIndex).multiply(makeConfig.price);
                                            if (exchangeAmount != null && exchangeAmount.compareTo(makeConfig.minCurrencyAmount) == -1) {
                                                SnackbarUtils.showSnackbar(activity, R.string.afd, 0);
                                                return;
                                            }
                                        }
                                        // All checks passed: the order form gets the config, the
                                        // order id and type, and the currency symbol and precision
                                        // used for display.
                                        OtcOrderDialogs.showOrderForm(activity, makeConfig, host.asyncLoader, orderItem.orderId, orderItem.orderType, host.currencySymbol, host.tokenIndex);
                                    }
                                } else {
                                    SnackbarUtils.showSnackbar(activity, R.string.afc, 0);
                                }
                            }
                        });
                    }
                } catch (ApiException e) {
                    // The progress dialog is dismissed first, then the error fields select the
                    // message.
                    DialogUtils.dismissDialog(progressDialog);
                    // Codes 900 and 901 carry a detail message parsed into a record; its label is
                    // shown when non-empty, and otherwise nothing is shown.
                    if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                        if (!TextUtils.isEmpty(record.label)) {
                            SnackbarUtils.showSnackbar(activity, record.label, 0);
                            return;
                        }
                        return;
                    }
                    // statusNo -1 is checked before response codes. After it, 705, 706 and every
                    // other code except 710 show as7, while 710 opens a dialog whose positive
                    // button calls PayHelper.openWebsite.
                    if (e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.n1, -1);
                    } else if (e.responseCode == 705) {
                        SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                    } else if (e.responseCode != 706) {
                        if (e.responseCode == 710) {
                            final ConfirmDialog dialog = new ConfirmDialog(activity);
                            // Dialog setup and show run on the UI thread and are skipped if the
                            // activity has closed meanwhile.
                            host.asyncLoader.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity != null && !activity.isFinishing()) {
                                        // Touches outside the dialog do not close it, so one of
                                        // its two buttons must be pressed.
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.setMessage(R.string.am2);
                                        dialog.setPositiveButton(R.string.ac, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                PayHelper.openWebsite();
                                            }
                                        });
                                        dialog.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                DialogUtils.dismissDialog(dialog);
                                            }
                                        });
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                DialogUtils.dismissDialog(dialog);
                                            }
                                        });
                                        dialog.show();
                                    }
                                }
                            });
                        } else {
                            SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                        }
                    } else {
                        SnackbarUtils.showSnackbar(activity, R.string.as7, -1);
                    }
                }
            }
        });
    }
}
