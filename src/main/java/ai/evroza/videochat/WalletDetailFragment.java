/*
 * Shows one wallet record, either a recharge or a transaction, as a list of labelled rows.
 * Arguments read in onCreate pick the record and the page kind, and onViewCreated starts
 * loadDetail. loadDetail shows a spinner, then on a background task queries the wallet service and
 * turns the returned entry into DetailItem rows in the shared items list. It then switches to the
 * UI thread to hand the rows to the adapter or to show an empty state. The retry button runs
 * loadDetail again. Closing the page releases the task runner, and pausing pauses it.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletRechargeDetailEntry;
import com.dalveno.library.entry.WalletTransactionDetailEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class WalletDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared row list. The show*Detail methods clear and refill it on the worker thread, and the
     * UI-thread callback in loadDetail then passes it to the adapter.
     */
    private List<DetailItem> items = new ArrayList<DetailItem>();

    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private CircularProgressView progressView;
    private Button retryButton;
    private TextView emptyText;

    /**
     * Created in onCreate and shared with the adapter. It is released in presentDefault and paused
     * in onPause, so any call that uses it must come after onCreate.
     */
    private TaskRunner loader;

    private Bundle arguments;
    private String token;
    private String type;
    private String currency;
    private String detailPage;
    /**
     * True only when the "extra_from" argument equals "notification", ignoring case.
     */
    private boolean fromNotification;

    private AccountManager2 session;
    private LoginEntry loginEntry;
    private DonateConfig walletService;
    private TransactionAdapter adapter;

    /**
     * Filled by the background query in loadDetail. A non-null recharge entry wins over this one.
     * When both are null, the empty state is shown.
     */
    private WalletTransactionDetailEntry transactionEntry;
    private WalletRechargeDetailEntry rechargeEntry;

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout abl, YCTitleBar titleBar) {
        super.attachPage(activity, abl, titleBar);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        // StateListAnimator exists only from API 21. A single state with an empty spec matches
        // every view state, so the app bar elevation is held at 0 at all times.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator appBarElevation = new StateListAnimator();
            appBarElevation.addState(new int[]{}, ObjectAnimator.ofFloat(abl, "elevation", 0));
            abl.setStateListAnimator(appBarElevation);
        }
    }

    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        // title bar
        titleBar.setTitle(getString(R.string.atd));
        styleBar(R.color.ln);
    }

    /**
     * Applies the same color id both through setTitleBarColor and directly as the title bar
     * background.
     */
    private void styleBar(int colorId) {
        setTitleBarColor(colorId);
        titleBar.setBackgroundColor(getColorValue(colorId));
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        arguments = getArguments();
        if (arguments != null) {
            currency = arguments.getString("extra_currency");
            token = arguments.getString("extra_token");
            type = arguments.getString("extra_type");
            detailPage = arguments.getString("type.detail.page");
            // The "" default keeps the comparison from seeing a missing extra as null.
            fromNotification = "notification".equalsIgnoreCase(arguments.getString("extra_from", ""));
        }

        // Without a currency or token there is nothing to query, so the page is closed. loader is
        // still null here, so the release step in presentDefault is skipped, and onCreate goes on
        // to create it.
        if (TextUtils.isEmpty(currency) || TextUtils.isEmpty(token)) {
            presentDefault();
        }

        // A notification click is reported once, when the fragment is created.
        if (fromNotification) {
            WalletReporter.reportToChannel("InternalNotification", "InternalNotificationClick", "DetectDeposit");
        }

        loader = new TaskRunner(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.ga, container, false);
        emptyLayout = (LinearLayout) view.findViewById(R.id.aul);
        recyclerView = (RecyclerView) view.findViewById(R.id.b3w);
        progressView = (CircularProgressView) view.findViewById(R.id.aee);
        retryButton = (Button) view.findViewById(R.id.ay8);
        emptyText = (TextView) view.findViewById(R.id.b48);
        retryButton.setOnClickListener(this);

        // The list and the empty layout both start hidden. loadDetail decides which one becomes
        // visible.
        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the same task runner the fragment uses.
        adapter = new TransactionAdapter(getActivity(), loader);
        recyclerView.setAdapter(adapter);
        WalletReporter.reportSimple("YeeWalletPWDInTrans", "YeeWalletPWDInTrans");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadDetail();
    }

    /**
     * Must run on the UI thread because it changes view visibility. It clears the adapter so a
     * retry does not show rows from the previous load while the new query runs.
     */
    private void loadDetail() {
        ThreadUtils.ensureUiThread();
        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        adapter.clearItems();
        loader.runInBackground(new SafeTask() {
            @Override
            public void execute() {
                // Runs on the background thread. The account and wallet services are fetched again
                // on each load, and loginEntry is later used to tell the user's own hid from the
                // counterparty.
                session = ServiceLocator.getAccountManager();
                loginEntry = session.getLoginEntry();
                walletService = ServiceLocator.getWalletManager();
                // With no wallet service, both entries are cleared so the UI callback shows the
                // empty state.
                if (walletService == null) {
                    rechargeEntry = null;
                    transactionEntry = null;
                } else if (isRechargePage()) {
                    rechargeEntry = walletService.queryRechargeDetail(loginEntry, activity, currency, token);
                } else {
                    transactionEntry = walletService.queryTransactionDetail(loginEntry, activity, currency, token, type);
                }

                // The recharge entry takes precedence. showTransactionDetail returns at once when
                // its entry is null, so items is rebuilt only when an entry exists.
                if (rechargeEntry != null) {
                    showRechargeDetail(rechargeEntry);
                } else {
                    showTransactionDetail(transactionEntry);
                }

                //回到UI线程处理
                loader.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have gone while the query ran; the views are left
                        // untouched then.
                        if (!isActivityAlive()) {
                            return;
                        }

                        if (rechargeEntry == null && transactionEntry == null) {
                            progressView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            // The empty message depends on connectivity, so an offline failure
                            // gets a different text than a failure while connected.
                            if (!NetworkChecker.isConnected()) {
                                emptyText.setText(R.string.aqz);
                            } else {
                                emptyText.setText(R.string.as7);
                            }
                        } else if (items.size() > 0) {
                            adapter.setItems(items);
                            progressView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Must run off the UI thread. Types in the case list get a payment header followed by
     * helper-built detail rows. Any other type gets an amount header, a from-address row, a
     * counterparty row and a to-address row, and the counterparty result is passed on to
     * addAmountRow. Common rows follow in a fixed order: info, fee, time, note and memo. The list
     * ends with refund links for REFUND and REDENVELOPEREFUND, or with the transaction link for
     * every other type. For example, "REFUND" gives header, detail rows, info, fee, time, note,
     * memo, refund link.
     */
    private void showTransactionDetail(WalletTransactionDetailEntry transactionEntry) {
        ThreadUtils.ensureNonUiThread();
        if (transactionEntry == null) {
            return;
        }

        boolean needAddCounterPartyForTransaction = false;
        items.clear();
        switch (transactionEntry.type) {
            case "PAYMENT":
            case "REFUND":
            case "REWARD":
            case "CHAINDEPOSIT":
            case "CHAINWITHDRAW":
            case "TRANSFER":
            case "REDENVELOPE":
            case "REDENVELOPEREFUND":
            case "WITHDRAW":
            case "REDENVELOPESLICE":
            case "CONTRACT":
            case "CONTRACTREFUND":
            case "CONTRACT_FEE":
            case "CONTRACTDELIVERY":
            case "CONTRACT_FEE_REFUND":
            case "GRATUITY":
            case "GRATUITY_FEE":
                addPaymentItems(transactionEntry);
                addDetailItems(transactionEntry);
                break;
            default: {
                addAmountDetailRow(transactionEntry.symbol, transactionEntry.status, transactionEntry.amount, transactionEntry.action, transactionEntry.ackCount, transactionEntry.needAckCount, 8, transactionEntry.token);
                addAddressRow(transactionEntry.symbol, getString(R.string.at7), transactionEntry.fromAddress, transactionEntry.cashAddress);
                needAddCounterPartyForTransaction = addCounterpartyItem(transactionEntry);
                addAddressRow(transactionEntry.symbol, getString(R.string.atz), transactionEntry.toAddress, transactionEntry.cashAddress);
                break;
            }
        }

        // Only red-envelope refunds get this extra fixed-text row, placed before the common rows.
        if ("REDENVELOPEREFUND".equalsIgnoreCase(transactionEntry.type)) {
            addRedEnvelopeItem(transactionEntry);
        }

        addInfoRow(transactionEntry.status, transactionEntry.type, transactionEntry.typeDesc);
        addAmountRow(transactionEntry.type, transactionEntry.fee, transactionEntry.feeSymbol, 8, needAddCounterPartyForTransaction);
        addTimeRow(transactionEntry.time);
        addNoteRow(transactionEntry.remarks);
        // The memo comes from the payment detail body, and a missing payment detail gives no memo
        // row.
        addMemoRow(transactionEntry.paymentDetail == null ? null : transactionEntry.paymentDetail.body);
        if ("REFUND".equalsIgnoreCase(transactionEntry.type)
                || "REDENVELOPEREFUND".equalsIgnoreCase(transactionEntry.type)) {
            addRefundItems(transactionEntry);
        } else {
            addLinkRow(transactionEntry.transLink, getString(R.string.atf));
        }
    }

    /**
     * Recharge rows use an empty direction, so the amount has no sign. The fee is shown in the
     * entry's own symbol, and the note row shows the type description.
     */
    private void showRechargeDetail(WalletRechargeDetailEntry entry) {
        if (entry == null) {
            return;
        }

        items.clear();
        addAmountDetailRow(entry.symbol, entry.status, entry.amount, "", entry.ackCount, entry.needAckCount, 8, null);
        addAddressRow(entry.symbol, getString(R.string.atz), entry.fromAddress, entry.cashAddress);
        addInfoRow(entry.status, entry.type, entry.typeDesc);
        addAmountRow(entry.type, entry.fee, entry.symbol, 8, true);
        addTimeRow(entry.ctime);
        addNoteRow(entry.typeDesc);
    }

    /**
     * Called only for REFUND and REDENVELOPEREFUND, so the first branch is reached here only by
     * REFUND. Both branches build a link row to the referenced token, and only the first also
     * carries the currency. addItem drops the row when refToken is empty.
     */
    private void addRefundItems(WalletTransactionDetailEntry transactionEntry) {
        if (transactionEntry == null) {
            return;
        }

        if ("PAYMENT".equalsIgnoreCase(transactionEntry.type)
                || "REFUND".equalsIgnoreCase(transactionEntry.type)
                || "REWARD".equalsIgnoreCase(transactionEntry.type)) {
            DetailItem item = new DetailItem(5);
            item.title = getString(R.string.aop);
            item.value = transactionEntry.refToken;
            item.linkType = transactionEntry.type;
            item.linkCurrency = transactionEntry.symbol;
            addItem(item);
        } else if ("REDENVELOPEREFUND".equalsIgnoreCase(transactionEntry.type)) {
            DetailItem item = new DetailItem(5);
            item.title = getString(R.string.aoq);
            item.value = transactionEntry.refToken;
            item.linkType = transactionEntry.type;
            addItem(item);
        }
    }

    /**
     * No header is added when the amount or symbol is missing or the amount fails to format. The
     * amount is formatted with style 8 and the coin precision from the wallet service.
     */
    private void addPaymentItems(WalletTransactionDetailEntry transactionEntry) {
        if (transactionEntry == null || transactionEntry.amount == null || TextUtils.isEmpty(transactionEntry.symbol)) {
            return;
        }
        String amount = DecimalUtils.formatScaledDecimal(transactionEntry.amount, 8, walletService.getCoinPrecision(transactionEntry.symbol));
        if (TextUtils.isEmpty(amount)) {
            return;
        }
        DetailItem item = new DetailItem(1);
        // An action of "sent" gives a minus sign and anything else a plus. For example, formatted
        // "1.5", symbol "BTC" and action "sent" give " - 1.5 BTC".
        item.amountText = ("sent".equals(transactionEntry.action) ? " -" : " +") + " " + amount.concat(" ").concat(transactionEntry.symbol);
        // The default icon and status text are set first, so fillRowIcon only replaces them when
        // it finds a mapping.
        item.icon = BitmapFactory.decodeResource(getResources(), R.drawable.aqq);
        item.statusText = getString(R.string.atb);
        item.txId = transactionEntry.token;
        fillRowIcon(transactionEntry, item);
        addItem(item);
    }

    /**
     * Adds a fixed title and value pair from string resources, whatever the entry holds.
     */
    private void addRedEnvelopeItem(WalletTransactionDetailEntry transactionEntry) {
        DetailItem item = new DetailItem(3);
        item.title = getString(R.string.ze);
        item.value = getString(R.string.zd);
        addItem(item);
    }

    /**
     * Rows from the helper still pass through addItem, so rows without a value or user id are
     * dropped.
     */
    private void addDetailItems(WalletTransactionDetailEntry transactionEntry) {
        List<DetailItem> detailItems = TransactionUiHelper.buildDetailItems(activity, DetailItemBuilder.from(transactionEntry), walletService);
        for (int i = 0; i < detailItems.size(); i++) {
            addItem(detailItems.get(i));
        }
    }

    /**
     * A null or zero amount adds no row. When the precision lookup returns null, showAmount stays
     * "" and value stays unset, so addItem drops the row. For example, a fee of 0 or an unknown
     * currency gives no fee row.
     */
    private void addAmountRow(String type, BigInteger amount, String currency, int style, boolean isHide) {
        if (amount == null || amount.compareTo(BigInteger.ZERO) == 0) {
            return;
        }
        DetailItem item = new DetailItem(3);
        item.title = getString(R.string.av1);
        String showAmount = "";

        // These three types skip the non-empty currency check that the other branch makes.
        // Formatting is otherwise the same.
        if ("CHAINDEPOSIT".equals(type) || "REDENVELOPE".equals(type) || "CONTRACT".equals(type)) {
            Integer coinPrecision = walletService.getCoinPrecision(currency);
            if (coinPrecision != null ) {
                showAmount = DecimalUtils.formatScaledDecimal(amount, style, coinPrecision);
            }
            if (!TextUtils.isEmpty(showAmount)) {
                item.value = showAmount.concat(" ").concat(currency);
            }
        } else {
            Integer coinPrecision = walletService.getCoinPrecision(currency);
            if (coinPrecision != null) {
                showAmount = DecimalUtils.formatScaledDecimal(amount, style, coinPrecision);
            }
            if (!TextUtils.isEmpty(currency) && !TextUtils.isEmpty(showAmount)) {
                item.value = showAmount.concat(" ").concat(currency);
            }
        }
        addItem(item);
    }

    /**
     * The arguments are passed by position. The entry status, entry type and type description
     * reach fillRowLabel as its first, second and third parameters, so the entry type is what
     * selects the label.
     */
    private void addInfoRow(String currency, String type, String status) {
        DetailItem item = new DetailItem(3);
        item.title = getString(R.string.ate);
        fillRowLabel(currency, type, status, item);
        addItem(item);
    }

    /**
     * A link row has no value set and would fail the addItem filter, so it is added to items
     * directly. The link is wrapped in an in-app web route.
     */
    private void addLinkRow(String link, String title) {
        if (!TextUtils.isEmpty(link)) {
            DetailItem item = new DetailItem(5);
            item.title = title;
            item.link = "evbenex://ui/web?url=" + link;
            items.add(item);
        }
    }

    /**
     * Picks a counterparty whose formatted hid differs from the logged-in user's. The sender is
     * checked first, then the recipient. A different recipient sets the flag only when the type is
     * not TRANSFER. With no login, or with both hids empty or equal to the user's own, the row has
     * no user id and addItem drops it, but the flag is still set. REDENVELOPESLICE clears the flag
     * in every case.
     */
    private boolean addCounterpartyItem(WalletTransactionDetailEntry transactionEntry) {
        boolean needAddCounterParty = false;
        DetailItem item = new DetailItem(2);
        if (loginEntry != null && !TextUtils.isEmpty(transactionEntry.fromHid) && !IdUtils.formatHid(transactionEntry.fromHid).equals(loginEntry.hid)) {
            item.title = getString(R.string.at8);
            item.userId = IdUtils.formatHid(transactionEntry.fromHid);
            needAddCounterParty = true;
        } else if (loginEntry != null && !TextUtils.isEmpty(transactionEntry.toHid) && !IdUtils.formatHid(transactionEntry.toHid).equals(loginEntry.hid)) {
            item.title = getString(R.string.atz);
            item.userId = IdUtils.formatHid(transactionEntry.toHid);
            if (!"TRANSFER".equals(transactionEntry.type)) {
                needAddCounterParty = true;
            }
        } else {
            needAddCounterParty = true;
        }

        addItem(item);
        if ("REDENVELOPESLICE".equals(transactionEntry.type)) {
            needAddCounterParty = false;
        }
        return needAddCounterParty;
    }

    /**
     * The coin limit is looked up before the empty check. An empty first address adds no row. When
     * a second address exists, the row also gets two labelled lines, one for each address.
     */
    private void addAddressRow(String currency, String title, String address1, String address2) {
        Integer coinLimit = walletService.getCoinLimit(currency);
        if (TextUtils.isEmpty(address1)) {
            return;
        }

        DetailLinkRow row = new DetailLinkRow(4);
        row.coinType = currency;
        row.title = title;
        row.value = address1;
        row.coinLimit = coinLimit;
        if (!TextUtils.isEmpty(address2)) {
            row.lines.add(new DetailLinkRow.DetailLine(address1, getString(R.string.as2)));
            row.lines.add(new DetailLinkRow.DetailLine(address2, getString(R.string.as3)));
        }
        addItem(row);
    }

    private void addMemoRow(String memo) {
        if (TextUtils.isEmpty(memo)) {
            return;
        }
        DetailItem item = new DetailItem(4);
        item.title = getString(R.string.amb);
        item.value = memo;
        addItem(item);
    }

    /**
     * Callers pass the acknowledgement count and the required count as top and color, and these
     * reach addIfNeeded. An empty direction drops the sign. For example, a recharge of formatted
     * "2" in ETH shows " 2 ETH".
     */
    private void addAmountDetailRow(String currency, String status, BigInteger amount, String direction,
                                    int top, int color, int style, String txId) {
        if (amount == null || TextUtils.isEmpty(currency)) {
            return;
        }

        String showAmount = DecimalUtils.formatScaledDecimal(amount, style, walletService.getCoinPrecision(currency));
        if (TextUtils.isEmpty(showAmount)) {
            return;
        }

        DetailItem item = new DetailItem(1);
        item.amountText = (
                        TextUtils.isEmpty(direction) ? "" :
                                ("sent".equals(direction) ? " -" : " +")
                ) + " " + showAmount.concat(" ").concat(currency);
        item.icon = BitmapFactory.decodeResource(getResources(), R.drawable.aqq);
        item.statusText = getString(R.string.atb);
        item.txId = txId;
        addIfNeeded(status, top, color, item);
        addItem(item);
    }

    /**
     * The time is in seconds, and zero or negative values add no row.
     */
    private void addTimeRow(long timeInSeconds) {
        if (timeInSeconds > 0) {
            DetailItem item = new DetailItem(3);
            item.title = getString(R.string.atc);
            item.value = FileFormatter.formatDateTimeWithSeconds(timeInSeconds);
            addItem(item);
        }
    }

    /**
     * The note row is copyable. An empty note gives no value, so addItem drops the row.
     */
    private void addNoteRow(String notes) {
        DetailItem item = new DetailItem(3);
        item.title = getString(R.string.at6);
        item.value = notes;
        item.copyable = true;
        addItem(item);
    }

    // Only top items are kept without a value or user id
    private void addItem(DetailItem item) {
        // viewType 1 is the amount header built by addPaymentItems and addAmountDetailRow. Every
        // other type needs a value or a user id to be kept.
        if (item.viewType == 1 || !TextUtils.isEmpty(item.value) || !TextUtils.isEmpty(item.userId)) {
            items.add(item);
        }
    }

    /**
     * Must run off the UI thread. Here status holds the entry type because of the argument order
     * in addInfoRow. For GAS, LOTTERY_FEE and LOTTERY_PRIZE, a non-blank type label is prefixed
     * with a dash. For example, label "X" with GAS gives "X-" plus the mapped title. A result of
     * -1 means no mapping, which leaves value unset so the row is dropped.
     */
    private void fillRowLabel(String type, String status, String typeLabel, DetailItem item) {
        ThreadUtils.ensureNonUiThread();

        if (TextUtils.isEmpty(type) && TextUtils.isEmpty(status)) {
            return;
        }

        if ("GAS".equals(status) || "LOTTERY_FEE".equals(status)
                || "LOTTERY_PRIZE".equals(status)) {
            String prefix = "";

            if (typeLabel != null && !TextUtils.isEmpty(typeLabel.trim())) {
                prefix = typeLabel.concat("-");
            }
            int infoTextId = TransactionUiHelper.getTypeTitleRes(status);
            if (infoTextId != -1) {
                item.value = prefix.concat(getString(infoTextId));
            }
        } else {
            int textId = TransactionUiHelper.getTypeTitleRes(status);
            if (textId != -1) {
                item.value = getString(textId);
            }
        }
    }

    /**
     * Replaces the header icon and text using the entry status. A PAYMENT whose payment detail
     * type is REFUND gets red status text, and only when detail text was found.
     */
    private void fillRowIcon(WalletTransactionDetailEntry transactionEntry, DetailItem item) {
        String type = transactionEntry.status;
        if (TextUtils.isEmpty(type)) {
            return;
        }

        int statusIconId = TransactionUiHelper.getStatusIconRes(type);
        if (statusIconId != -1) {
            item.icon = BitmapFactory.decodeResource(getResources(), statusIconId);
        }

        String detailInfoText = TransactionUiHelper.getDetailTypeText(activity, transactionEntry);
        if (!TextUtils.isEmpty(detailInfoText)) {
            item.statusText = detailInfoText;
            if ("PAYMENT".equalsIgnoreCase(transactionEntry.type) && "REFUND".equalsIgnoreCase(transactionEntry.paymentDetail == null ? null : transactionEntry.paymentDetail.type)) {
                item.statusColor = Color.RED;
            }
        }
    }

    /**
     * Recharge pages use the confirmation text and other pages the in-progress text. Both receive
     * the acknowledgement counts.
     */
    private void addIfNeeded(String type, int top, int color, DetailItem item) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        int statusIconId = TransactionUiHelper.getStatusIconRes(type);
        if (statusIconId != -1) {
            item.icon = BitmapFactory.decodeResource(getResources(), statusIconId);
        }

        String statusInfoText = "";
        if (isRechargePage()) {
            statusInfoText = TransactionUiHelper.getConfirmStatusText(activity, type, top, color);
        } else {
            statusInfoText = TransactionUiHelper.getGoingStatusText(activity, type, top, color);
        }
        if (!TextUtils.isEmpty(statusInfoText)) {
            item.statusText = statusInfoText;
        }
    }

    /**
     * start never sets "type.detail.page", so pages opened through start are treated as
     * transaction pages.
     */
    private boolean isRechargePage() {
        return "type.detail.page.recharge".equals(detailPage);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Only the retry button is handled, and it reruns the full load.
        if (v == retryButton) {
            loadDetail();
        }
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // Releasing the runner when the page closes stops its pending background work from
        // reaching this fragment.
        if (loader != null) {
            loader.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loader != null) {
            loader.pause();
        }
    }

    @Override
    public String getPageName() {
        return "YCWalletTransactionDetailFragment";
    }

    /**
     * Puts only token, type and currency, so the page opens without a detail-page kind or a
     * notification origin.
     */
    public static void start(Activity activity, String token, String type, String currency) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_token", token);
        bundle.putString("extra_type", type);
        bundle.putString("extra_currency", currency);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletDetailFragment.class, bundle, 1);
    }
}
