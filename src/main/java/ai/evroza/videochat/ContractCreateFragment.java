/*
 * Creates a wallet contract from a chosen coin, an amount and a remark, showing the fee and total
 * and checking them against limits loaded from the server before asking for the wallet password.
 * The arguments give the peer id and starting coin. loadWalletData resolves the wallet manager and
 * current coin, and loadContractLimits fetches contract info with WalletApi.applyContract, which
 * updateContractInfo and updateFeeAmounts then render. A create tap goes through
 * validateAndCreate, then createContract (fee-owed check and detail dialog), then confirmTransfer
 * (password and sendContractMessage). currentCoinEntry, contractInfoEntry and walletManager are
 * written inside tasks run by uiHandler.execute and read by runnables sent with uiHandler.post.
 * Picking a coin returns through onActivityResult with request code 2, which reloads the info,
 * clears the inputs and sets skipResumeReload so the next onResume does not load again.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;
import com.dalveno.library.entry.WalletContractCoinInfoEntry;
import com.dalveno.library.entry.WalletContractInfosEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.webview.WebViewActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the wallet coin list through onCoinsLoaded when no coin is known at start, and receives
 * the clicks of the four views wired in bindInputListeners through onClick.
 */
public class ContractCreateFragment extends BaseContainerFragment implements YeeWalletManager.OnCoinListListener, View.OnClickListener {

    private EditText remarkInput;
    private TextView remarkCounter;
    private LinearLayout coinSelector;
    private ImageView coinIcon;
    private TextView createButton;
    private EditText amountInput;
    private TextView feeLabel;
    private View infoPanel;
    private TextView hintText;
    private TextView errorText;
    private TextView totalText;
    private View rootView;
    /**
     * Spinner shown by showLoadingDialog while openAgreement or createContract runs;
     * createContract sets it back to null after dismissing, so the next showLoadingDialog builds a
     * new one.
     */
    private LoadingDialog loadingDialog;
    /**
     * Dialog shown when requestIsForfeit does not return false; it offers the fee list page.
     */
    private ConfirmDialog oweDialog;
    private ConfirmDialog alertDialog;
    /**
     * Detail dialog built in createContract; its confirm button starts the password step.
     */
    private ConfirmDialog contractDialog;
    /**
     * Holds the dialog shown for response codes 807 and 701 from sendContractMessage, so onDestroy
     * can dismiss it.
     */
    private ConfirmDialog pendingDialog;
    /**
     * Shared by the 710 handling in confirmTransfer and in loadContractLimits; each new dialog
     * replaces the reference.
     */
    private ConfirmDialog retryDialog;
    /**
     * Recreated on every confirmTransfer call after the previous one is dismissed, so only one
     * password dialog is referenced at a time.
     */
    private WalletPasswordDialog passwordDialog;

    /**
     * Limit in characters of the trimmed remark; the input filter allows one more character so
     * that an overflow reaches the watcher and can be rolled back.
     */
    private int maxRemarkLength = 500;
    /**
     * Set by loadWalletData and loadUsdtContractInfo, and fetched on demand by confirmTransfer and
     * the icon task; it stays null when UserDataManager has no wallet manager.
     */
    private DonateConfig walletManager;
    /**
     * Cached coin list from the wallet manager; onActivityResult only accepts a picked symbol
     * found in this list, so while it is null every pick is ignored.
     */
    WalletCoinsEntry coinsEntry = null;
    /**
     * Runs TaskCallback work with execute and view work with post; created in onCreate before any
     * view code uses it and destroyed in onDestroy.
     */
    TaskRunner uiHandler = null;

    /**
     * Coin the contract is made in: the entry for initialCoinType, else the first cached coin,
     * else the first coin passed to onCoinsLoaded, and replaced when the user picks a coin. Its
     * symbol and decimal drive every request and amount conversion.
     */
    WalletCoinEntry currentCoinEntry = null;
    private TextView currentCoinName = null;
    private TextView feeDescHead = null;
    // 切换币种后已重新加载，跳过下一次 onResume 的刷新
    private boolean skipResumeReload;

    /**
     * Starts true so the first onResume, which comes right after onCreateView has started its own
     * load, does not fetch contract info a second time.
     */
    private boolean ignoreOnResume = true;

    /**
     * 合约信息实体对象
     */
    private WalletContractCoinInfoEntry contractInfoEntry;
    /**
     * Peer id from the extra.peer.id argument, sent with the contract and used to open a
     * conversation; stays empty when the argument is absent.
     */
    private String inviteUid = "";

    /**
     * <p>由携带的币种类别确定初始币种，进入发起合约界面和切换发起的币种用到</p>
     */
    private String initialCoinType;

    private TextView rateText = null;
    private TextView coinSymbolText = null;
    private TextView switchCoinButton = null;
    /**
     * Fee text (formatted fee, a space and the coin symbol) written by updateFeeAmounts and shown
     * again in the detail dialog.
     */
    private String amountText;

    /**
     * Cleared by resetInputState after a coin switch.
     */
    private boolean coinLoadFailed = false;

    /**
     * New random UUID for each confirmTransfer call; every password attempt made in that dialog
     * sends this same id to sendContractMessage.
     */
    private String requestId = null;

    /**
     * When true, a successful send also opens the conversation with inviteUid.
     */
    private boolean openChatAfter = false;

    /**
     * Last accepted remark text, put back into the input when a change pushes it past
     * maxRemarkLength.
     */
    private String lastRemark = "";
    /**
     * Time in milliseconds of the last click that isRapidClick accepted.
     */
    private long lastClickTime = 0;
    /**
     * FAQ address from the contract info response; while it is empty the help menu item falls back
     * to openAgreement.
     */
    private String helpUrl;

    /**
     * Progress dialog shown while sendContractMessage runs; dismissed after an ApiException or on
     * success.
     */
    private LoadingDialog transferProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onCreateView runs, because loadWalletData and the input listeners depend
        // on it.
        uiHandler = new TaskRunner(this);
        // Both extras are optional: without extra.peer.id inviteUid stays empty, and a missing
        // coin type is passed as null to getCoinEntry, after which loadWalletData falls back to
        // the first cached coin if that gives no entry.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("extra.peer.id")) {
                inviteUid = arguments.getString("extra.peer.id");
            }
            initialCoinType = arguments.getString("extra_coin_type");
        }


    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        rootView = layoutInflater.inflate(R.layout.e1, null);

        setTitleBarColor(R.color.a3);

        YCTitleBar yctitle = rootView.findViewById(R.id.a8h);
        yctitle.setTitle(getString(R.string.z9));
        yctitle.setPositiveIcon(R.drawable.aiw);
        yctitle.setNavigationIcon(R.drawable.ao3);
        yctitle.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });
        // Installs the overflow menu with the help and records items.
        setupToolbarMenu(yctitle);

        // bindViews must run before bindInputListeners, because the listeners are attached to the
        // fields it fills and refreshCoinIcon writes to them.
        bindViews(rootView);
        bindInputListeners();
        // Starts the coin and contract info load; the views it updates already exist at this
        // point.
        loadWalletData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows creation, where loadWalletData already loads, so it is only
        // used to clear the flag.
        if (ignoreOnResume) {
            ignoreOnResume = false;
            return;
        }
        // Later resumes, such as returning from the deposit or records page, fetch contract info
        // again so balance and limits are current, unless onActivityResult has just loaded it.
        if (currentCoinEntry != null) {
            if (!skipResumeReload) {
                loadUsdtContractInfo(currentCoinEntry.symbol);
            }
        }
        // Reset on every later resume, so one coin switch skips only one reload.
        skipResumeReload = false;
    }

    /**
     * <p>获取钱包管理类实例和钱包币种列表</p>
     */
    private void loadWalletData() {

        // Logs the page view, then resolves the wallet manager and starting coin inside a task.
        ContractTransferTracker.logEvent("pg_cont_show", "pg_cont_show");
        // get wallet data
        uiHandler.execute(new TaskCallback() {
            @Override
            public void runTask() {
                DonateConfig temp = UserDataManager.getWalletManager();
                // Without a wallet manager the task ends and loadContractLimits is never posted,
                // so the screen shows no contract info.
                if (temp == null) {
                    return;
                }
                walletManager = temp;
                // Coin choice order: the entry for initialCoinType, else the first coin of the
                // cached assets.
                currentCoinEntry = temp.getCoinEntry(initialCoinType);
                WalletCoinsEntry coins = temp.getCachedCoinAssets();
                coinsEntry = coins;
                if (currentCoinEntry == null) {
                    if (coins != null && coins.coins.size() > 0) {
                        currentCoinEntry = coins.coins.get(0);
                    }
                }

                // Only when there is neither a coin nor a cached list does it register for
                // onCoinsLoaded and open the wallet; onCoinsLoaded then sets the first coin and
                // calls loadContractLimits. A cached list with zero coins registers nothing and
                // leaves the coin null.
                if (currentCoinEntry == null && coins == null) {
                    walletManager.setCoinListListener(ContractCreateFragment.this);
                    walletManager.openWallet(null, ContractCreateFragment.this.getActivity());
                }
                // Posted even while the coin is still unknown; in that case loadContractLimits
                // refreshes nothing and its task logs and returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadContractLimits();
                    }
                });
            }
        });
    }

    /**
     * <p>添加留言和输入金额的监听</p>
     */
    private void bindInputListeners() {
        // Keeps the remark within maxRemarkLength. With the limit at 500, typing a 501st character
        // keeps the first 500, stores them in lastRemark and puts them back with setText; this
        // fires the watcher again, and the else branch then shows 500 of 500.
        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length check uses trimmed text, so spaces at either end do not count, while
                // the else branch stores the raw text in lastRemark.
                String text = s.toString().trim();
                int len = text.length();
                if (len > maxRemarkLength) {
                    // not allow inputing anymore
                    if (lastRemark.length() < maxRemarkLength) {
                        String sub = text.substring(0, maxRemarkLength);
                        lastRemark = sub;
                    }
                    remarkInput.setText(lastRemark);
                    StyledToastUtils.showCenterToast(getString(R.string.y0), 0);
                } else {
                    lastRemark = s.toString();
                    int current = text.length();
                    remarkCounter.setText(getString(R.string.wq, new Object[]{current, maxRemarkLength}));
                }
            }
        });

        // Allows one character past the limit so afterTextChanged sees the overflow and can show
        // the toast; a filter at exactly the limit would block the character without any message.
        remarkInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxRemarkLength + 1)});

        // Turns a leading decimal point into a number and recomputes fee and total on each change.
        // Typing ".5" inserts 0 into the Editable to give "0.5", setText fires this watcher again
        // with text that no longer starts with ".", and the cursor moves to the end.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.startsWith(".")) {
                    amountInput.setText(s.insert(0, "0"));
                    amountInput.setSelection(amountInput.length());
                }
                updateFeeAmounts();
            }
        });

        // Second remark watcher: remark edits also recompute fee and total.
        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFeeAmounts();
            }
        });


        // All four views share onClick, which tells them apart by view id.
        coinSelector.setOnClickListener(this);
        switchCoinButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        feeLabel.setOnClickListener(this);
    }

    private void bindViews(View parent) {
        remarkInput = parent.findViewById(R.id.wt);
        remarkCounter = parent.findViewById(R.id.apz);
        // Shows 0 of the limit before any text is typed; the remark watcher keeps it current
        // afterwards.
        remarkCounter.setText(getString(R.string.wq, new Object[]{0, maxRemarkLength}));
        coinSelector = parent.findViewById(R.id.p4);
        coinIcon = parent.findViewById(R.id.p3);
        currentCoinName = parent.findViewById(R.id.p9);
        feeDescHead = parent.findViewById(R.id.ane);
        rateText = parent.findViewById(R.id.cu);
        coinSymbolText = parent.findViewById(R.id.a_p);
        switchCoinButton = parent.findViewById(R.id.af1);

        createButton = parent.findViewById(R.id.ai4);
        createButton.setBackgroundResource(R.drawable.jl);
        amountInput = parent.findViewById(R.id.a_n);

        totalText = parent.findViewById(R.id.and);

        feeLabel = parent.findViewById(R.id.anf);

        infoPanel = parent.findViewById(R.id.cy);
        hintText = parent.findViewById(R.id.d0);
        errorText = parent.findViewById(R.id.cw);
    }

    @Override
    public void onClick(View v) {
        // Each branch first calls isRapidClick, so a tap less than 500 ms after the last accepted
        // one is ignored.
        int id = v.getId();
        switch (id) {
            case R.id.ai4:
                if (isRapidClick()) {
                    return;
                }
                validateAndCreate();
                break;
            case R.id.p4:
                if (isRapidClick()) {
                    return;
                }
                Bundle selectBundle = new Bundle();
                // The picker receives the current symbol to mark, or initialCoinType while no coin
                // is resolved; request code 2 is the code onActivityResult checks for.
                selectBundle.putString(WalletSelectCoinFragment.KEY_SELECTED_COIN, currentCoinEntry != null ? currentCoinEntry.symbol : initialCoinType);
                DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, WalletSelectCoinFragment.class, selectBundle, 2, 1);
                break;
            case R.id.af1:
                if (isRapidClick()) {
                    return;
                }
                // This button opens the deposit page for the current coin through
                // openCoinSelector.
                openCoinSelector();
                break;
            case R.id.anf:
                if (isRapidClick()) {
                    return;
                }
                // The fee label opens the contract description link only after contract info has
                // loaded.
                if (contractInfoEntry != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_url", contractInfoEntry.descLink);
                    bundle.putBoolean("web_enable_title", true);
                    WebViewActivity.start(activity, WebViewActivity.class,
                            CommonWebFragment.class, "", bundle);
                }
                break;
            default:
        }
    }

    /**
     * Fetches the agreement URL in the background and opens it through the in-app web route. The
     * finally block closes the loading dialog after the early returns, success and ApiException.
     */
    private void openAgreement() {
        showLoadingDialog();
        this.uiHandler.execute(new TaskCallback() {
            @Override
            public void runTask() {
                try {
                    AccountManager2 accountManager = UserDataManager.getAccountManager();
                    // A missing account manager or an invalid login ends the task early; the
                    // finally block still dismisses the spinner.
                    if (accountManager == null) {
                        return;
                    }
                    LoginEntry le = accountManager.getLoginEntry();

                    if (le == null || !le.isValid()) {
                        FileLogger.info("le:" + le + " not valid, return");
                        return;
                    }
                    // The click is logged only when requestUserAgreement returns without an
                    // exception.
                    String url = WalletApi.requestUserAgreement(le);
                    ContractTransferTracker.logEvent("pg_agreement_click", "pg_agreement_click");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fetched URL is wrapped in the in-app web route, which is
                            // dispatched only if UiAction can parse it.
                            String uri = "evbenex://ui/web".concat("?url=").concat(url);
                            UiAction action = UiAction.parse(uri);
                            if (action != null) {
                                action.dispatch(activity);
                            }
                        }
                    });
                } catch (ApiException e) {
                    // Codes 900 and 901 carry a detail message that is parsed into a record whose
                    // label is shown; any other ApiException code only closes the spinner.
                    if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
                        Activity activity = ContractCreateFragment.this.getActivity();
                        if (record != null
                                && !TextUtils.isEmpty(record.label)
                                && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                                    record.label, -1);
                        }
                    }
                } finally {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(loadingDialog);
                        }
                    });
                }
            }
        });
    }

    /**
     * <p>创建合约检查，警告弹窗</p>
     */
    private void validateAndCreate() {
        // An amount that scaleToBigInteger cannot convert at the coin's decimal ends validation
        // silently, before any message.
        String amountStr = amountInput.getText().toString();
        if (!TextUtils.isEmpty(amountStr)) {
            BigInteger amountLong = DecimalUtils.scaleToBigInteger(amountStr, currentCoinEntry.decimal);
            if (amountLong == null) {
                return;
            }
        }

        // Passed to createContract as the remark for the detail dialog: the raw amount, a space
        // and the symbol, so "12.5" with symbol X gives "12.5 X".
        final String remarkText = amountStr + " " + currentCoinEntry.symbol;

        // Checks run in a fixed order, and the first failure shows its message and returns: empty
        // amount, empty remark, no contract slots left, no cancel count left, then balance,
        // remaining daily amount, zero, minimum, maximum and daily maximum.
        try {

            if (TextUtils.isEmpty(amountInput.getText())) {
                StyledToastUtils.showCenterToast(R.string.ws, 0);
                return;
            }
            if (TextUtils.isEmpty(remarkInput.getText().toString().trim())) {
                StyledToastUtils.showCenterToast(R.string.wt, 0);
                return;
            }
            // availableContract at zero or below stops creation; the message quotes maxPending.
            if (contractInfoEntry.availableContract <= 0) {
                String msg = getString(R.string.xa, new Object[]{"" + contractInfoEntry.maxPending});

                alertDialog = new ConfirmDialog(activity);
                alertDialog.setMessage(msg);
                alertDialog.setPositiveButton(R.string.kt, null);
                alertDialog.show();
                return;
            }
            if (contractInfoEntry.availableCancelCnt <= 0) {
                String message = getString(R.string.x8);
                alertDialog = new ConfirmDialog(activity);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(R.string.kt, null);
                alertDialog.show();
                return;
            }

            if (!TextUtils.isEmpty(amountStr)) {
                String rateString = contractInfoEntry.rate;
                // Without a rate the fee cannot be computed, so validation stops with no message.
                if (TextUtils.isEmpty(rateString)) {
                    return;
                }
                CharSequence amount = null;
                if (TextUtils.isEmpty(amountInput.getText())) {
                    amount = "0";
                } else {
                    amount = amountInput.getText();
                }
                BigDecimal amountBig = new BigDecimal(amount.toString());
                BigDecimal rate = new BigDecimal(rateString);
                // The fee is amount times rate, and the total of amount plus fee is the value
                // compared below, converted to an integer at the coin's decimal. An amount of 10
                // at rate 0.01 gives a fee of 0.1 and a total of 10.1 before conversion.
                BigDecimal fee = amountBig.multiply(rate);
                BigInteger zeroInt = new BigInteger("0");
                BigDecimal amountAndFee = amountBig.add(fee);
                BigInteger inputInt = DecimalUtils.scaleToBigInteger(amountAndFee.toString(), currentCoinEntry.decimal);
                // The balance is the integer part of its decimal string, the same string
                // formatScaled shows below with the coin's decimal.
                BigDecimal balance = new BigDecimal(contractInfoEntry.balance);
                BigInteger balanceInt = balance.toBigInteger();
                final BigInteger maxInt = inputInt.max(balanceInt);
                // The max equals the input but not the balance only when the input is strictly
                // greater. Input 150 with balance 100 gives max 150, so the deposit dialog
                // appears; input 100 with balance 100 passes.
                if (maxInt.equals(inputInt) && !maxInt.equals(balanceInt)) {
                    final ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setTitle(R.string.akl);
                    String balanceText = DecimalUtils.formatScaled(contractInfoEntry.balance, currentCoinEntry.decimal) + " " + contractInfoEntry.symbol;
                    dialog.setMessage(activity.getString(R.string.akj, balanceText));
                    dialog.setNegativeButton(R.string.bb, null);

                    // The positive button opens the deposit page for the current coin; the
                    // negative button only closes the dialog.
                    dialog.setPositiveButton(R.string.al5, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentCoinEntry != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("extra_coin_type", currentCoinEntry.symbol);
                                DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletDepositFragment.class, bundle, 1);
                            }
                        }
                    });
                    dialog.show();
                    return;
                }
                // Remaining daily amount check; any exception here, for example from a
                // leftAmountPerDay that BigDecimal cannot parse, skips this check instead of
                // ending validation.
                try {
                    String limitText = DecimalUtils.formatScaled(contractInfoEntry.leftAmountPerDay, currentCoinEntry.decimal);
                    BigDecimal limitDecimal = new BigDecimal(contractInfoEntry.leftAmountPerDay);
                    BigInteger limitBigInt = limitDecimal.toBigInteger();
                    final BigInteger maxL = inputInt.max(limitBigInt);
                    if (maxL.equals(inputInt) && !maxL.equals(limitBigInt)) {
                        String leftStr = getString(R.string.wg, new Object[]{limitText + " " + currentCoinEntry.symbol});
                        alertDialog = new ConfirmDialog(activity);
                        alertDialog.setMessage(leftStr);
                        alertDialog.setPositiveButton(R.string.kt, null);
                        alertDialog.show();
                        return;
                    }
                } catch (Exception e) {
                    // do nothing
                }

                // Text such as "0.000" parses to 0 and counts as zero, as does any amount whose
                // converted total is 0; both show the minimum message with 0 as the amount.
                boolean isZero = false;
                try {
                    isZero = Double.parseDouble(amountStr) == 0 ? true : false;
                } catch (Exception e) {
                    // do nothing
                }
                if (inputInt.equals(zeroInt) || isZero) {
                    String minStr = getString(R.string.wi, new Object[]{0 + " " + currentCoinEntry.symbol});
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setMessage(minStr);
                    dialog.setPositiveButton(R.string.kt, null);
                    dialog.show();
                    return;
                }
                String minText = DecimalUtils.formatScaled(contractInfoEntry.minAmountPerContract, currentCoinEntry.decimal);
                BigDecimal minDecimal = new BigDecimal(contractInfoEntry.minAmountPerContract);
                BigInteger minBigInt = minDecimal.toBigInteger();
                // The min equals the input but not the minimum only when the input is strictly
                // below minAmountPerContract, and equal values pass. With a minimum of 100, an
                // input of 99 gives min 99 and is rejected.
                final BigInteger maxMinInt = inputInt.min(minBigInt);
                if (maxMinInt.equals(inputInt) && !maxMinInt.equals(minBigInt)) {
                    String minStr = getString(R.string.wi, new Object[]{minText + " " + currentCoinEntry.symbol});
                    alertDialog = new ConfirmDialog(activity);
                    alertDialog.setMessage(minStr);
                    alertDialog.setPositiveButton(R.string.kt, null);
                    alertDialog.show();
                    return;
                }
                String maxText = DecimalUtils.formatScaled(contractInfoEntry.maxAmountPerContract, currentCoinEntry.decimal);
                BigDecimal maxDecimal = new BigDecimal(contractInfoEntry.maxAmountPerContract);
                BigInteger maxBigInt = maxDecimal.toBigInteger();
                // Same strict greater-than test against maxAmountPerContract.
                final BigInteger maxMaxInt = inputInt.max(maxBigInt);
                if (maxMaxInt.equals(inputInt) && !maxMaxInt.equals(maxBigInt)) {
                    String maxStr = getString(R.string.wh, new Object[]{maxText + " " + currentCoinEntry.symbol});
                    alertDialog = new ConfirmDialog(activity);
                    alertDialog.setMessage(maxStr);
                    alertDialog.setPositiveButton(R.string.kt, null);
                    alertDialog.show();
                    return;
                }
                // This local totalText hides the TextView field of the same name, but only inside
                // this block.
                String totalText = DecimalUtils.formatScaled(contractInfoEntry.maxAmountPerDay, currentCoinEntry.decimal);
                BigDecimal totalDecimal = new BigDecimal(contractInfoEntry.maxAmountPerDay);
                BigInteger totalBigInt = totalDecimal.toBigInteger();
                // Rejects a total above maxAmountPerDay; this check has no catch of its own, so a
                // parse failure goes to the outer handler.
                final BigInteger maxTotalInt = inputInt.max(totalBigInt);
                if (maxTotalInt.equals(inputInt) && !maxTotalInt.equals(totalBigInt)) {
                    String totalStr = getString(R.string.wf, new Object[]{totalText + " " + currentCoinEntry.symbol});
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setMessage(totalStr);
                    dialog.setPositiveButton(R.string.kt, null);
                    dialog.show();
                    return;
                }
            }
            // All checks passed, so the text built above goes to createContract.
            createContract(remarkText);
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                FileLogger.info("[YCContractCreateFragment] " + e.getMessage());
            }

            if (rootView != null) {
                SnackbarUtils.showSnackbar(rootView, R.string.as7, -1);
            }
        }
    }


    /**
     * Asks the server whether an owed fee blocks new contracts, then shows either the detail
     * dialog or the owed-fee dialog. The spinner is shown first and dismissed in the posted
     * runnable of each outcome.
     */
    private void createContract(final String remark) {
        showLoadingDialog();
        this.uiHandler.execute(new TaskCallback() {
            @Override
            public void runTask() {
                AccountManager2 accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }
                LoginEntry le = accountManager.getLoginEntry();
                if (le == null) {
                    return;
                }
                if (!le.isValid()) {
                    return;
                }
                try {
                    // Only an explicit false goes on to the detail dialog; true and null both lead
                    // to the owed-fee dialog.
                    Boolean isFeeForfeit = WalletApi.requestIsForfeit(le);
                    if (isFeeForfeit != null && !isFeeForfeit) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each posted runnable checks isActivityAlive first, so no dialog
                                // is built for a screen that is going away.
                                if (!isActivityAlive()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(loadingDialog);
                                loadingDialog = null;
                                // The total comes from the totalText view and the fee from
                                // amountText, both written by updateFeeAmounts, so the dialog
                                // matches what the screen shows.
                                contractDialog = DialogHelper.buildDetailDialog(
                                        activity, "", totalText.getText().toString(), currentCoinEntry.symbol,
                                        amountText,
                                        remark, ContractCreateFragment.this.getString(TransactionUiHelper.getTypeTitleRes(
                                                "CONTRACT")),
                                        currentCoinEntry.chainId, walletManager, inviteUid,
                                        "", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // confirmTransfer runs before the dismiss; it
                                                // creates the request id and shows the password
                                                // dialog.
                                                confirmTransfer();
                                                DialogUtils.dismissDialog(contractDialog);
                                            }
                                        });
                                contractDialog.show();
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(loadingDialog);
                                loadingDialog = null;
                                ContractTransferTracker.logEvent("pg_owe_show", "create_contract");
                                // The positive button opens the records page with pay.fee.list.key
                                // set, the negative button only dismisses, and both clicks are
                                // logged.
                                oweDialog = DialogFactory.showConfirmDialog(activity,
                                        ContractCreateFragment.this.getString(R.string.wc),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Bundle options = new Bundle();
                                                options.putBoolean("pay.fee.list.key", true);
                                                DalvenoContainerActivity.presentFragmentWithAnim(ContractCreateFragment.this.getActivity(),
                                                        ContractRecordFragment.class, options, -1);
                                                ContractTransferTracker.logEvent("btn_owe_pay", "create_contract");
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DialogUtils.dismissDialog(oweDialog);
                                                ContractTransferTracker.logEvent("btn_owe_no", "create_contract");
                                            }
                                        });
                            }
                        });

                    }
                } catch (ApiException e) {
                    // The spinner is dismissed through a post, while the snackbar below is shown
                    // straight from the task.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            DialogUtils.dismissDialog(loadingDialog);
                            loadingDialog = null;
                        }
                    });

                    // -1 in either responseCode or statusNo gives the network message; 900 and 901
                    // show the server label when there is one; 606 and all other codes each get
                    // their own string.
                    if (e.responseCode == -1
                            || e.statusNo == -1) {
                        SnackbarUtils.showSnackbar(rootView, R.string.aqz,
                                -1);
                    } else if (e.responseCode == 900
                            || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord record = YeeWalletManager
                                .parseErrorDetail(e.getDetailMessage());

                        if (record != null && !TextUtils.isEmpty(record.label)) {
                            SnackbarUtils.showSnackbar(rootView,
                                    record.label, -1);
                        }

                    } else if (e.responseCode == 606) {
                        SnackbarUtils.showSnackbar(rootView,
                                R.string.amn, -1);
                    } else {
                        SnackbarUtils.showSnackbar(rootView, R.string.b9s,
                                -1);
                    }
                }
            }
        });
    }

    /**
     * Sets up the password step: a new request id, a new password dialog and a listener that sends
     * the contract when a password is entered. The dialog is shown last, after the listener is in
     * place.
     */
    private void confirmTransfer() {
        requestId = UUID.randomUUID().toString();
        DialogUtils.dismissDialog(passwordDialog);
        passwordDialog = new WalletPasswordDialog(activity);
        passwordDialog.setAuthHandler(uiHandler);
        passwordDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(final String password) {
                // When offline the input is cleared and the message is shown inside the dialog; no
                // request is made.
                if (!NetworkMonitor.isConnected()) {
                    passwordDialog.resetInput();
                    SnackbarUtils.showSnackbar(passwordDialog.findViewById(R.id.ag9),
                            ContractCreateFragment.this.getString(R.string.aqz),
                            -1);

                    return;
                }

                // Outside touches do not close it, so it stays up until the send finishes.
                transferProgressDialog = DialogHelper.createProgressDialog(ContractCreateFragment.this.getActivity(),
                        AppContext.get().getString(R.string.b8e));
                transferProgressDialog.setCanceledOnTouchOutside(false);
                transferProgressDialog.show();
                uiHandler.execute(new TaskCallback() {
                    @Override
                    @SuppressLint("StringFormatInvalid")
                    public void runTask() {
                        // walletManager may still be null if loading never finished, so it is
                        // fetched here.
                        if (walletManager == null) {
                            walletManager = UserDataManager.getWalletManager();
                        }
                        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                        // The amount is converted with the precision from getCoinPrecision rather
                        // than currentCoinEntry.decimal.
                        int currentCoinPrecision = walletManager.getCoinPrecision(currentCoinEntry.symbol);
                        BigInteger amountLong = DecimalUtils
                                .scaleToBigInteger(amountInput.getText().toString(),
                                        currentCoinPrecision);
                        if (amountLong == null) {
                            return;
                        }
                        // The rate is converted only to confirm that it converts; its value is not
                        // sent.
                        int currentTokenPrecision = walletManager.getCoinPrecision(contractInfoEntry.symbol);
                        String rateString = contractInfoEntry.rate;
                        BigInteger rateLong = DecimalUtils.scaleToBigInteger(rateString,
                                currentTokenPrecision);
                        if (rateLong == null) {
                            return;
                        }
                        // The raw remark from the input is sent, not the amount-and-symbol text
                        // shown in the detail dialog.
                        String remark = remarkInput.getText().toString();
                        try {
                            walletManager.sendContractMessage(le, currentCoinEntry.symbol,
                                    amountLong.toString(), remark, password, inviteUid, requestId);
                            ContractTransferTracker.logEvent("btn_create_click",
                                    "btn_create_click");
                        } catch (ApiException e) {

                            // Codes 621, 622 and 602 go to the else branch, which reads a
                            // CountTimeInfo from the detail JSON into the password dialog; every
                            // other code maps to a message or a dialog.
                            if (e.responseCode != 621
                                    && e.responseCode != 622
                                    && e.responseCode != 602) {
                                if (e.responseCode == -1
                                        || e.statusNo == -1) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            R.string.aqz, -1);
                                } else if (e.responseCode == 900
                                        || e.responseCode == 901) {
                                    YeeWalletApi.PendingRecord record = YeeWalletManager
                                            .parseErrorDetail(e.getDetailMessage());

                                    if (record != null && !TextUtils.isEmpty(record.label)) {
                                        SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                                record.label, -1);
                                    }
                                } else if (e.responseCode == 606) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            R.string.amn, -1);
                                } else if (e.responseCode == 807) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isActivityAlive()) {
                                                return;
                                            }
                                            ConfirmDialog dialog = new ConfirmDialog(ContractCreateFragment.this.getActivity());
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.setMessageRes(R.string.aur);
                                            dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    presentDefault();
                                                }
                                            });
                                            pendingDialog = dialog;
                                            dialog.show();
                                        }
                                    });
                                } else if (e.responseCode == 801) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            R.string.apn, -1);
                                } else if (e.responseCode == 700) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            R.string.xc, -1);
                                } else if (e.responseCode == 701) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isActivityAlive()) {
                                                return;
                                            }
                                            ConfirmDialog dialog = new ConfirmDialog(ContractCreateFragment.this.getActivity());
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.setMessageRes(R.string.aur);
                                            dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    presentDefault();
                                                }
                                            });
                                            pendingDialog = dialog;
                                            dialog.show();
                                        }
                                    });
                                } else if (e.responseCode == 702) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            R.string.xd, -1);
                                } else if (e.responseCode == 704) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            R.string.xb, -1);
                                } else if (e.responseCode == 708) {
                                    // 708 puts the detail message into the xa text.
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            ContractCreateFragment.this.getString(R.string.xa, new Object[]{e.getDetailMessage()}),
                                            -1);
                                } else if (e.responseCode == 709) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            R.string.x_, -1);
                                } else if (e.responseCode == 710) {
                                    // 710 offers openWebsite or presentDefault, and any dismissal
                                    // also calls presentDefault.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isActivityAlive()) {
                                                return;
                                            }
                                            retryDialog = new ConfirmDialog(ContractCreateFragment.this.getActivity());
                                            retryDialog.setCanceledOnTouchOutside(false);
                                            retryDialog.setMessageRes(R.string.am2);
                                            retryDialog.setPositiveButton(R.string.ac, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    openWebsite();
                                                }
                                            });
                                            retryDialog.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    presentDefault();
                                                }
                                            });
                                            retryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    presentDefault();
                                                }
                                            });
                                            retryDialog.show();
                                        }
                                    });
                                } else {
                                    SnackbarUtils.showSnackbar(passwordDialog.getInputView(),
                                            R.string.b9s, -1);
                                }
                            } else {
                                try {
                                    // The detail message must be JSON; a parse error leaves the
                                    // dialog as it is.
                                    JSONObject json =
                                            new JSONObject(e.getDetailMessage());
                                    if (json != null) {
                                        final CountTimeInfo info = CountTimeInfo.fromJson(json, false);
                                        if (info != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isActivityAlive()) {
                                                        return;
                                                    }
                                                    passwordDialog.setWalletInfo(info);
                                                }
                                            });
                                        }
                                    }

                                } catch (JSONException ex) {
                                    // do nothing
                                }
                            }

                            // Whatever the code, the password input is cleared and the progress
                            // dialog closed, and the task returns before the success path.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    passwordDialog.resetInput();
                                    DialogUtils.dismissDialog(transferProgressDialog);
                                }
                            });
                            return;
                        }

                        // On success: close the progress dialog, broadcast
                        // ACTION_TRANSFER_SUCCESS, close the password dialog and call
                        // presentDefault; the conversation opens only when openChatAfter is true.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(transferProgressDialog);
                                if (true) {
                                    BroadcastHelper.send("ACTION_TRANSFER_SUCCESS");
                                    DialogUtils.dismissDialog(passwordDialog);
                                    presentDefault();
                                    if (openChatAfter) {
                                        ConversationActivity.start(ContractCreateFragment.this.getActivity(), inviteUid);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });

        // Shown only if it is not already visible.
        if (!passwordDialog.isShowing()) {
            passwordDialog.show();
        }
    }

    /**
     * <p>打开充值页面</p>
     */
    private void openCoinSelector() {
        // While no coin is resolved, nothing opens.
        if (currentCoinEntry != null) {
            Bundle bundle = new Bundle();
            bundle.putString("extra_coin_type", currentCoinEntry.symbol);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletDepositFragment.class, bundle, 1);
        }
    }

    /**
     * Shows the coin symbol and icon. The icon key is stored as the view's tag first, and the
     * background load compares that tag with currentCoinEntry.icon before and after fetching, so
     * after a switch a bitmap for the earlier coin is not applied.
     */
    private void refreshCoinIcon() {
        if (currentCoinEntry != null) {
            if (coinIcon != null) {
                coinIcon.setTag(R.id.a3m, currentCoinEntry.icon);
            }
            // The view work is posted because tasks also call this method, and it returns early
            // when the activity is gone or finishing.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Activity parent = getActivity();
                    if (parent == null || parent.isFinishing()) {
                        return;
                    }

                    if (currentCoinEntry != null) {
                        currentCoinName.setText(currentCoinEntry.symbol);
                        Bitmap icon = null;
                        if (walletManager == null) {
                            icon = null;
                        } else {
                            // Uses the cached bitmap when there is one; otherwise it shows a
                            // placeholder and fetches the icon in a task.
                            icon = walletManager.getBitmapFromCache(currentCoinEntry.icon);
                        }
                        if (icon != null) {
                            coinIcon.setImageBitmap(icon);
                        } else {
                            coinIcon.setImageResource(R.drawable.ais);
                            uiHandler.execute(new TaskCallback() {
                                @Override
                                public void runTask() {
                                    if (!TextUtils.equals((String) coinIcon.getTag(R.id.a3m),
                                            currentCoinEntry.icon)) {
                                        return;
                                    }
                                    // Fetches walletManager on demand and stores it for later
                                    // callers.
                                    DonateConfig manager = walletManager;

                                    if (manager == null) {
                                        manager = UserDataManager.getWalletManager();
                                        walletManager = manager;
                                    }

                                    if (manager == null) {
                                        return;
                                    }
                                    final Bitmap newIcon = manager
                                            .getSignUpNotifyAlarmIdFor(currentCoinEntry.icon);
                                    if (newIcon != null) {
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!TextUtils.equals((String) coinIcon.getTag(R.id.a3m),
                                                        currentCoinEntry.icon)) {
                                                    return;
                                                }
                                                coinIcon.setImageBitmap(newIcon);
                                            }
                                        });

                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * <p>更新币种和余额信息</p>
     */
    private void updateContractInfo() {
        // Both the coin and the contract info must be present; otherwise the labels keep their
        // earlier values.
        if (currentCoinEntry == null) {
            return;
        }
        if (contractInfoEntry == null) {
            return;
        }

        // The balance is formatted with the coin's decimal before the post.
        final String balanceText = DecimalUtils.formatScaled(contractInfoEntry.balance, currentCoinEntry.decimal);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                feeDescHead.setText(currentCoinEntry.symbol);
                coinSymbolText.setText(currentCoinEntry.symbol);
                rateText.setText(AppContext.get().getString(R.string.akk) + " " + balanceText + " " + currentCoinEntry.symbol);
                switchCoinButton.setVisibility(View.VISIBLE);
                // Fee and total are recomputed after the labels, so they use the newly loaded
                // rate.
                updateFeeAmounts();

            }
        });
    }

    /**
     * <p>根据输入金额更新手续费和合计金额</p>
     */
    private void updateFeeAmounts() {
        // Needs contract info, a coin and a rate; otherwise fee and total stay as they are.
        if (contractInfoEntry == null || currentCoinEntry == null) {
            return;
        }
        String rateString = contractInfoEntry.rate;
        if (TextUtils.isEmpty(rateString)) {
            return;
        }
        try {
            CharSequence amount = null;
            // Empty input counts as 0, so fee and total show zero values instead of staying blank.
            if (TextUtils.isEmpty(amountInput.getText())) {
                amount = "0";
            } else {
                amount = amountInput.getText();
            }
            BigDecimal amountObj = DecimalUtils.scaleUp(amount.toString(), currentCoinEntry.decimal);
            BigDecimal rate = new BigDecimal(rateString);
            BigDecimal zero = new BigDecimal("0");
            // The fee is the scaled amount times the rate, and the total is the scaled amount plus
            // the fee; both are cut to integers before formatting, so any fraction of the scaled
            // value is dropped.
            BigDecimal feeObj = amountObj.multiply(rate);
            // withdrawalFree is true when the rate, scaled by the coin's decimal, has an integer
            // part of zero; the fee label then carries the al7 note.
            boolean withdrawalFree = DecimalUtils
                    .scaleUp(rateString, currentCoinEntry.decimal)
                    .toBigInteger()
                    .equals(zero.toBigInteger());
            // 手续费
            amountText = DecimalUtils.formatScaled(feeObj.toBigInteger(), currentCoinEntry.decimal)
                    + " " + currentCoinEntry.symbol;
            if (withdrawalFree) {
                feeLabel.setText(AppContext.get().getString(R.string.al6,
                        amountText + " (" + AppContext.get().getString(R.string.al7) + ")"));
            } else {
                feeLabel.setText(AppContext.get().getString(R.string.al6, amountText));
            }
            BigDecimal totalObj = amountObj.add(feeObj);
            String newTotalText = DecimalUtils.formatScaled(totalObj.toBigInteger(),
                    currentCoinEntry.decimal);
            totalText.setText(newTotalText);

        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * <p>打开官网</p>
     */
    private void openWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String channel = HttpPolicy.getChannel();
        // The channel chooses the branch, and in the google branch a failed start is tried once
        // more. Errors are swallowed, so nothing is shown when no app can open the link.
        boolean hasTryMe = TextUtils.equals("google", channel) ? true : false;
        Context context = AppContext.get();
        if (hasTryMe) {
            try {
                intent.setData(Uri.parse("https://messenger.example"));
                context.startActivity(intent);
            } catch (Throwable t) {
                try {
                    intent.setData(Uri.parse("https://messenger.example"));
                    context.startActivity(intent);
                } catch (Throwable tt) {
                }
            }
        } else {
            try {
                intent.setData(Uri.parse("https://messenger.example"));
                context.startActivity(intent);
            } catch (Throwable tt) {
            }
        }
    }

    /**
     * <p>加载币种的合约信息</p>
     */
    private void loadUsdtContractInfo(final String coinName) {
        // Fetches contract info for the current coin after a resume or a coin switch; the request
        // uses currentCoinEntry.symbol. Unlike loadContractLimits it does not update helpUrl and
        // handles only codes 900 and 901.
        uiHandler.execute(new TaskCallback() {
            @Override
            public void runTask() {
                LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                if (le == null || !le.isValid()) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }
                DonateConfig wallet = UserDataManager.getWalletManager();
                if (wallet == null) {
                    FileLogger.info("walletData:" + wallet + " not valid, return");
                    return;
                }
                walletManager = wallet;
                if (currentCoinEntry == null) {
                    FileLogger.info("currentCoinEntry:" + currentCoinEntry + " not valid, return");
                    return;
                }

                try {
                    WalletContractInfosEntry entry = WalletApi.applyContract(le, currentCoinEntry.symbol);
                    // A null response keeps the earlier contract info, and the views are refreshed
                    // either way.
                    if (entry != null) {
                        contractInfoEntry = entry.contractInfo;
                    }
                    updateContractInfo();
                    refreshCoinIcon();
                } catch (ApiException ae) {
                    if (ae.responseCode == 900
                            || ae.responseCode == 901) {
                        YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(ae.getDetailMessage());
                        Activity activity = ContractCreateFragment.this.getActivity();
                        if (record != null
                                && !TextUtils.isEmpty(record.label)
                                && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                                    record.label, -1);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2, from the coin picker, with RESULT_OK is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String newCurrent = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
            FileLogger.info("current:" + newCurrent);

            if (coinsEntry == null) {
                return;
            }
            if (TextUtils.isEmpty(newCurrent)) {
                return;
            }
            if (coinsEntry == null) {
                return;
            }
            if (coinsEntry.coins.size() <= 0) {
                return;
            }
            int coinCount = coinsEntry.coins.size();
            boolean valid = false;
            // The picked symbol must match a coin in coinsEntry; otherwise the current coin stays.
            for (int i = 0; i < coinCount; ++i) {
                WalletCoinEntry entry = coinsEntry.coins.get(i);
                if (newCurrent.equals(entry.symbol)) {
                    currentCoinEntry = entry;
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                return;
            }
            // Icon, then contract info, then skipResumeReload, so the onResume that follows the
            // return from the picker does not load a second time.
            refreshCoinIcon();
            // update contract info
            loadUsdtContractInfo(newCurrent);
            skipResumeReload = true;
            if (uiHandler != null) {
                // The inputs are cleared on the UI queue; clearing fires the watchers, which reset
                // the fee display.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        amountInput.setText("");
                        remarkInput.setText("");
                        resetInputState();
                    }
                });
            }
        }
    }

    private void resetInputState() {
        // Restores the normal look of the amount area.
        infoPanel.setBackgroundResource(R.color.g4);
        amountInput.setTextColor(getColorValue(R.color.a3));
        hintText.setTextColor(getColorValue(R.color.gg));
        rateText.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        if (coinLoadFailed) {
            coinLoadFailed = false;
        }
    }

    @Override
    public void onCoinsLoaded(List<WalletCoinEntry> coinEntryList) {
        // Runs when loadWalletData registered for the list because nothing was cached; a null or
        // empty list changes nothing.
        if (coinEntryList != null && coinEntryList.size() > 0) {
            currentCoinEntry = coinEntryList.get(0);
            loadContractLimits();
        }
    }

    /**
     * <p>合约界面加载逻辑，获取币种信息、合约信息</p>
     */
    private void loadContractLimits() {
        // Main load, called from loadWalletData and onCoinsLoaded: refreshes the icon, then in a
        // task requests contract info for the current coin and stores helpUrl and
        // contractInfoEntry.
        refreshCoinIcon();
        uiHandler.execute(new TaskCallback() {
            @Override
            public void runTask() {

                LoginEntry le = UserDataManager.getAccountManager()
                        .getLoginEntry();
                if (le == null || !le.isValid()) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }
                if (currentCoinEntry == null) {
                    FileLogger.info("currentCoinEntry:" + currentCoinEntry + " not valid, return");
                    return;
                }

                FileLogger.info("try load red package limit info");
                try {
                    WalletContractInfosEntry entry = WalletApi.applyContract(le, currentCoinEntry.symbol);
                    if (entry != null) {
                        helpUrl = entry.faq;
                        contractInfoEntry = entry.contractInfo;
                    }
                    updateContractInfo();
                    refreshCoinIcon();
                } catch (ApiException ea) {
                    if (ea.responseCode == 900
                            || ea.responseCode == 901) {
                        YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(ea.getDetailMessage());
                        Activity activity = ContractCreateFragment.this.getActivity();
                        if (record != null
                                && !TextUtils.isEmpty(record.label)
                                && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                                    record.label, -1);
                        }
                    } else if (ea.responseCode == 700) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog dialog = new ConfirmDialog(ContractCreateFragment.this.getActivity());
                                dialog.setMessageRes(R.string.am3);
                                dialog.setSingleButton(R.string.px, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        presentDefault();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    } else if (ea.responseCode == 710) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                retryDialog = new ConfirmDialog(ContractCreateFragment.this.getActivity());
                                retryDialog.setCanceledOnTouchOutside(false);
                                retryDialog.setMessageRes(R.string.am2);
                                retryDialog.setPositiveButton(R.string.ac, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openWebsite();
                                    }
                                });
                                retryDialog.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        presentDefault();
                                    }
                                });
                                retryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        presentDefault();
                                    }
                                });
                                retryDialog.show();
                            }
                        });
                    } else if (ea.responseCode == 902) {
                        // 902 shows the record label, with a second button that opens record.url
                        // only when the URL is not empty; confirming or dismissing calls
                        // presentDefault.
                        final YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(ea.getDetailMessage());
                        if (record != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = ContractCreateFragment.this.getActivity();
                                    if (activity == null
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    ConfirmDialog dialog = new ConfirmDialog(ContractCreateFragment.this.getActivity());
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setMessage(record.label);
                                    if (!TextUtils.isEmpty(record.url)) {
                                        dialog.setNegativeButton(record.text, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("web_url", record.url);
                                                bundle.putBoolean("web_enable_title", true);
                                                WebViewActivity.start(ContractCreateFragment.this.activity, WebViewActivity.class,
                                                        CommonWebFragment.class, "", bundle);
                                            }
                                        });
                                        dialog.setButtonColors(1, 2);
                                    }
                                    dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            presentDefault();
                                        }
                                    }, 3);
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            presentDefault();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }
                    } else if (ea.responseCode == 706) {
                        // 706, 702 and 705 get their own snackbar texts, and any other code the
                        // generic one.
                        SnackbarUtils.showSnackbar(rootView, (ContractCreateFragment.this.getString(R.string.xe)), -1);
                    } else if (ea.responseCode == 702) {
                        SnackbarUtils.showSnackbar(rootView, (ContractCreateFragment.this.getString(R.string.xd)), -1);
                    } else if (ea.responseCode == 705) {
                        SnackbarUtils.showSnackbar(rootView, (ContractCreateFragment.this.getString(R.string.x6)), -1);
                    } else {
                        SnackbarUtils.showSnackbar(rootView,
                                R.string.b9s, -1);
                    }
                }
            }
        });
    }

    /**
     * <p>初始化标题栏菜单</p>
     *
     * @param yctitle 标题栏
     */
    private void setupToolbarMenu(YCTitleBar yctitle) {
        // Existing items are cleared before inflating, so a second call does not duplicate the
        // menu.
        Menu menu = yctitle.getMenu();
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }
        yctitle.inflateMenu(R.menu.q);
        yctitle.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Logged for every menu click, before the item id is checked.
                ContractTransferTracker.logEvent("btn_more_click",
                        "btn_more_click");
                if (item != null) {
                    int id = item.getItemId();
                    switch (id) {
                        case R.id.al:
                            if (isRapidClick()) {
                                return true;
                            }
                            // Help uses the FAQ address once contract info has loaded it, and
                            // otherwise fetches the agreement URL.
                            if (TextUtils.isEmpty(helpUrl)) {
                                openAgreement();
                            } else {
                                String uri = "evbenex://ui/web".concat("?url=").concat(helpUrl);
                                UiAction action = UiAction.parse(uri);
                                if (action != null) {
                                    action.dispatch(activity);
                                }
                            }
                            return true;
                        case R.id.am:
                            if (isRapidClick()) {
                                return true;
                            }
                            Bundle bundle = new Bundle();
                            DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), ContractRecordFragment.class, bundle, -1);
                            return true;
                        default:
                            // Unknown ids return false so the click goes to other handlers; a null
                            // item returns true.
                            return false;
                    }
                }
                return true;
            }
        });
    }

    private void showLoadingDialog() {
        // Posted to the main thread because createContract and openAgreement call this method;
        // skipped when the fragment is no longer alive. The dialog is reused until a caller sets
        // it to null.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isFragmentAlive(ContractCreateFragment.this)) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = DialogHelper.createProgressDialog(getActivity(), "");
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    protected boolean isRapidClick() {
        // With the last accepted click at 1000 ms, a click at 1300 is 300 apart and is ignored
        // without updating lastClickTime, so a click at 1600 is 600 apart and is accepted.
        // Math.abs makes a clock that moved backwards also need a 500 ms gap.
        long now = System.currentTimeMillis();
        if (Math.abs(now - lastClickTime) < 500) {
            return true;
        } else {
            lastClickTime = now;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the task runner with destroy, clears the wallet listener, then dismisses the
        // dialogs it holds and drops their references.
        if (uiHandler != null) {
            uiHandler.destroy();
        }
        if (walletManager != null) {
            walletManager.clearRechargeListener();
        }
        if (loadingDialog != null) {
            DialogUtils.dismissDialog(loadingDialog);
            loadingDialog = null;
        }
        if (pendingDialog != null) {
            DialogUtils.dismissDialog(pendingDialog);
            pendingDialog = null;
        }
        DialogUtils.dismissDialog(alertDialog);
        DialogUtils.dismissDialog(oweDialog);
        oweDialog = null;
        alertDialog = null;
        DialogUtils.dismissDialog(retryDialog);
        retryDialog = null;
    }

    @Override
    public String getPageName() {
        // Fixed name used as the page identifier.
        return "YCContractCreateFragment";
    }
}
