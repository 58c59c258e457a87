/*
 * Lets the user send a chosen wallet coin to one contact: it shows the peer's masked name and
 * avatar, a coin picker, amount and memo fields, the balance and a rate-based preview, and runs
 * the transfer after a password prompt. Background work goes through taskRunner and results are
 * posted back to the UI thread, with selectedCoin, limitEntry and walletData shared between those
 * tasks and the views. Loading is a chain: a coin is chosen (from the argument, the first cached
 * coin, or onCoinsLoaded), then loadLimitInfo or refreshWalletForCoin fetches rate, balance and
 * limits into limitEntry. validateAmount, updateAmountPreview and the send checks in onClick all
 * read limitEntry. Tapping send checks the balance and limit rules locally, asks the server
 * whether an outstanding fee blocks transfers, and shows a detail dialog whose button is the only
 * route to submitTransfer.
 */
package ai.evroza.videochat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;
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
 * Registers as the wallet manager's coin-list listener and as the click listener for most tappable
 * views, so onClick dispatches by comparing the clicked view with the stored references.
 */
public class TransferViaContactFragment extends BaseContainerFragment implements YeeWalletManager.OnCoinListListener,
        View.OnClickListener{

    private static final String EXTRA_PEER_ID = "extra.peer.id";
    private static final String EXTRA_BACK_TO_CONV = "extra.back-to-conversation";

    /**
     * EXTRA_COIN_TYPE is read from the arguments here and is also put into the bundles passed to
     * the deposit screen.
     */
    public static final String EXTRA_CHANGE_USER_MODE = "key_extra_change_user";
    public static final String EXTRA_COIN_TYPE = "extra_coin_type";

    /**
     * When true, a successful transfer also opens the conversation with peerId after this page is
     * left.
     */
    private boolean backToConversation = false;

    /**
     * Returned from getPresentType; stays -1 when no arguments are given, and becomes 3 when
     * arguments exist but lack the animation key.
     */
    private int finishAnimation = -1;

    private String peerId;
    private boolean peerIsNumber;
    /**
     * Wallet manager fetched from UserDataManager on worker threads; tasks that find it null fetch
     * it again and store it here.
     */
    private DonateConfig walletData;
    private String defaultCoinType;
    private ContactManager contactManager;

    private YCTitleBar titleBar = null;
    private EditText amountInput = null;
    private EditText memoInput = null;

    private TextView sendButton = null;

    private TextView coinNameHeader = null;

    private ViewStub bannerStub = null;
    private View bannerView = null;
    private TextView bannerText = null;

    private ImageView coinIcon = null;
    private View coinSelector = null;
    private TextView coinDisplayName = null;

    private TextView balanceText = null;
    private TextView limitLinkView = null;
    private TextView rateText = null;
    private TextView feeText = null;

    private TextView coinNameLabel = null;

    /**
     * Created in onCreate and used at once by onCreateView, so onCreate must run first;
     * loadContact and onActivityResult check it for null.
     */
    TaskRunner taskRunner = null;

    /**
     * Three states: null means unknown, false means already hidden; hideLimitBanner returns early
     * only for false.
     */
    private Boolean bannerVisible = null;
    /**
     * Cached pixel height of the banner, -1 until getBannerHeight first reads the dimension.
     */
    private int bannerHeight = -1;
    /**
     * Rate, balance and limit figures for selectedCoin; null until the first rate request
     * succeeds, and while null validateAmount and the previews return without changes.
     */
    YeeWalletApi.RateInfo limitEntry = null;

    WalletCoinsEntry coinsEntry = null;
    /**
     * Coin used for every amount conversion; set from the argument, the first cached coin, the
     * coin-list callback, or the picker result.
     */
    WalletCoinEntry selectedCoin = null;

    private View amountBox = null;
    private TextView amountErrorText = null;
    private TextView amountUnitText = null;

    private ImageView avatarView;
    private TextView nameView;
    private ImageView switchUserButton;

    private boolean pendingHideBanner = false;

    /**
     * When true, validateAmount returns before touching amountValid or the error views.
     */
    private boolean suppressValidation = false;

    /**
     * Lets onResume skip its refresh the first time, since onCreateView already starts loading the
     * limit info.
     */
    private boolean firstResume = true;

    private boolean changeUserMode;
    /**
     * Written by validateAmount and cleared by resetAmountHint; updateSendButton needs it true
     * together with non-empty text.
     */
    private boolean amountValid = false;
    private boolean limitChecked = false;
    private String pendingValue = null;

    private Dialog progressDialog = null;
    private LoadingDialog loadingDialog;
    private ConfirmDialog owePaymentDialog;

    /**
     * Generated on the first submit and never reassigned afterwards, so every later submission
     * from this fragment instance sends the same id.
     */
    private String transferRequestId = null;

    private WalletPasswordDialog passwordDialog = null;
    private ConfirmDialog confirmDialog;

    /**
     * Held so onDestroy can dismiss the dialog shown for response code 807.
     */
    private ConfirmDialog pendingErrorDialog = null;

    /**
     * Rate portion formatted with the currency, written by updateAmountPreview and passed into the
     * transfer detail dialog.
     */
    private String amountText;

    /**
     * Set after a coin is picked so the next onResume does not refresh the same coin again;
     * onResume clears it.
     */
    private boolean coinSelectedFromResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them peerId stays null, the coin type is null and
        // finishAnimation keeps -1.
        Bundle bundle = getArguments();
        if (bundle != null) {
            peerId = bundle.getString(EXTRA_PEER_ID);
            backToConversation = bundle.getBoolean(EXTRA_BACK_TO_CONV, false);
            peerIsNumber = PhoneNumberHelper.isNumber802Or803(peerId);
            finishAnimation = bundle.getInt("extra.finish-anim", 3);

            changeUserMode = bundle.getBoolean(EXTRA_CHANGE_USER_MODE, false);

            defaultCoinType = bundle.getString(EXTRA_COIN_TYPE);
        }

        // Must exist before onCreateView, which submits several tasks immediately.
        taskRunner = new TaskRunner(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ew, null);

        setTitleBarColor(R.color.a3);

        amountInput = (EditText) root.findViewById(R.id.a_n);
        sendButton = (TextView) root.findViewById(R.id.ai4);

        memoInput = (EditText) root.findViewById(R.id.amr);

        // The stub is inflated right away, so bannerView is never null afterwards; it stays GONE
        // until shown.
        bannerStub = (ViewStub) root.findViewById(R.id.b2i);
        bannerView = bannerStub.inflate();
        bannerText = (TextView) bannerView.findViewById(R.id.aze);
        // LinkMovementMethod makes links inside the banner text respond to taps.
        bannerText.setMovementMethod(LinkMovementMethod.getInstance());
        bannerText.setText(R.string.b6t);
        bannerView.setVisibility(View.GONE);

        amountErrorText = (TextView) root.findViewById(R.id.cw);
        amountBox = root.findViewById(R.id.cy);
        amountUnitText = (TextView) root.findViewById(R.id.d0);

        coinIcon = (ImageView) root.findViewById(R.id.p3);
        coinSelector = root.findViewById(R.id.p4);
        coinSelector.setOnClickListener(this);
        coinDisplayName = (TextView) root.findViewById(R.id.p9);

        balanceText = (TextView) root.findViewById(R.id.cu);
        coinNameHeader = (TextView) root.findViewById(R.id.a_p);

        limitLinkView = (TextView) root.findViewById(R.id.af1);
        limitLinkView.setOnClickListener(this);

        avatarView = (ImageView) root.findViewById(R.id.xl);
        nameView = (TextView) root.findViewById(R.id.aag);

        limitLinkView = (TextView) root.findViewById(R.id.af1);
        limitLinkView.setOnClickListener(this);

        coinNameLabel = (TextView) root.findViewById(R.id.ane);
        feeText = (TextView) root.findViewById(R.id.and);
        rateText = (TextView) root.findViewById(R.id.anf);
        rateText.setOnClickListener(this);

        switchUserButton = root.findViewById(R.id.a3l);
        // The switch-user button is hidden outside change-user mode, and onClick also checks
        // changeUserMode before opening the contact picker.
        if (!changeUserMode) {
            switchUserButton.setVisibility(View.GONE);
        }
        switchUserButton.setOnClickListener(this);

        // A tap on the background falls through to onClick's last branch, which hides the
        // keyboard.
        root.setOnClickListener(this);

        titleBar = root.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.att);
        titleBar.setNavigationIcon(R.drawable.ao3);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation drops any loading state and leaves the page.
                hideLoading();
                presentDefault();
            }
        });
        // Name and avatar load in the background; the views show a placeholder until then.
        loadContact(peerId);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Validation runs first because updateSendButton reads the amountValid flag it
                // sets; the preview then recomputes rate and total for the new text.
                validateAmount();

                updateSendButton();

                updateAmountPreview();

            }

        });
        memoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Setting the shortened text fires this watcher again, but the new length is
                // exactly 50, so it stops after one extra pass.
                if (s.length() > 50) {// 最多输入50个字符
                    CharSequence sequence = s.subSequence(0, 50);
                    memoInput.setText(sequence);
                    memoInput.setSelection(sequence.length());
                }
            }

        });

        sendButton.setOnClickListener(this);
        // Send starts disabled; updateSendButton enables it only once an amount has passed
        // validation.
        setSendEnabled(false);

        // Chooses the initial coin on a worker thread: the coin named by the argument first,
        // otherwise the first entry of the cached asset list.
        taskRunner.submit(new TaskCallback() {
            @Override
            public void execute() {
                DonateConfig walletManager = UserDataManager.getWalletManager();
                if (walletManager == null) {
                    return;
                }

                walletData = walletManager;

                selectedCoin = walletData.getCoinEntry(defaultCoinType);
                WalletCoinsEntry coinsEntry = walletManager.getCachedCoinAssets();
                TransferViaContactFragment.this.coinsEntry = coinsEntry;
                if (selectedCoin == null && coinsEntry != null && coinsEntry.coins.size() > 0) {
                    selectedCoin = coinsEntry.coins.get(0);
                }
                if (selectedCoin == null && coinsEntry == null) {
                    //如果都没获取到，重新请求一下，会有一个通知回来的
                    walletData.setCoinListListener(TransferViaContactFragment.this);
                    // The registered listener is this fragment, so the list arrives in
                    // onCoinsLoaded, which picks the first coin and calls loadLimitInfo.
                    walletData.openWallet(null, getActivity());
                }
            }
        });
        // Submitted right after the coin task; if selectedCoin is still null when it runs it
        // returns, and limits wait for onCoinsLoaded or a later refresh.
        loadLimitInfo();

        WalletReporter.reportSimple("YeeWalletInternalTransferSendScreen", "YeeWalletInternalTransferSendScreen");
        return root;
    }

    /**
     * Fetches rate, balance and limits for selectedCoin into limitEntry, then refreshes the labels
     * and the icon; on an API error the response code decides between a snackbar, a dialog or
     * leaving the page.
     */
    private void loadLimitInfo() {
        // Called before the network request so the coin name and icon reflect the current coin
        // right away.
        updateCoinIcon();
        taskRunner.submit(new TaskCallback() {
            @Override
            public void execute() {
                final LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                // No request is made without a logged-in account.
                if (le == null || !le.isLoggedIn()) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }

                DonateConfig walletManager = UserDataManager.getWalletManager();
                if (walletManager == null) {
                    FileLogger.info("walletData:" + walletManager + " not valid, return");
                    return;
                }

                TransferViaContactFragment.this.walletData = walletManager;

                FileLogger.info("try load red package limit info");
                // No coin chosen yet; onCoinsLoaded calls this method again once one is.
                if (selectedCoin == null) {
                    return;
                }
                try {
                    String coinSymbol = selectedCoin.symbol;
                    YeeWalletApi.RateInfo rateInfo = YeeWalletApi.getRateBalance(le, coinSymbol);
                    TransferViaContactFragment.this.limitEntry = rateInfo;
                    // Both helpers post their text and image changes to the UI thread through
                    // taskRunner, so they can be called from this worker.
                    updateRateText();

                    //更新币种信息
                    updateCoinIcon();
                } catch (ApiException apiError) {

                    // Codes 900 and 901 carry a detail message parsed into a pending record; only
                    // a non-empty label is shown, as a snackbar on the activity's content view.
                    if (apiError.responseCode == 900 || apiError.responseCode == 901) {
                        final YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager
                                .parseErrorDetail(apiError.getDetailMessage());
                        final Activity activity = getActivity();
                        if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                            if (activity != null) {
                                SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pendingRecord.label, -1);
                            }
                        }
                    } else if (apiError.responseCode == 700) {
                        // For 700 a single-button dialog leaves the page when pressed.
                        taskRunner.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                confirmDialog.setMessageRes(R.string.am3);
                                confirmDialog.setNeutralButton(R.string.px, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        presentDefault();
                                    }
                                });
                                confirmDialog.show();
                            }
                        });
                    } else if (apiError.responseCode == 710) {
                        // For 710 the positive button opens the external site and the negative one
                        // leaves the page.
                        taskRunner.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                confirmDialog.setMessageRes(R.string.am2);
                                confirmDialog.setPositiveButton(R.string.ac,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                openOfficialSite();
                                            }
                                        });
                                confirmDialog.setNegativeButton(R.string.ae,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                presentDefault();
                                            }
                                        });
                                confirmDialog.show();
                            }
                        });
                    } else if (apiError.responseCode == 902) {
                        // For 902 the dialog text and optional link come from the parsed pending
                        // record; if parsing yields null, nothing is shown.
                        final YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager
                                .parseErrorDetail(apiError.getDetailMessage());
                        if (pendingRecord != null) {
                            taskRunner.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    final Activity activity = getActivity();
                                    // Skips the dialog when the activity is gone or finishing,
                                    // since there is no window to show it in.
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                    confirmDialog.setCanceledOnTouchOutside(false);
                                    confirmDialog.setMessageText(pendingRecord.label);
                                    // The neutral button that opens the record's URL in a web
                                    // view, and the button styles, are added only when the record
                                    // has a URL.
                                    if (!TextUtils.isEmpty(pendingRecord.url)) {
                                        confirmDialog.setNeutralButton(pendingRecord.text, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("web_url", pendingRecord.url);
                                                bundle.putBoolean("web_enable_title", true);
                                                WebViewActivity.launch(TransferViaContactFragment.this.activity,
                                                        WebViewActivity.class, CommonWebFragment.class, "", bundle);
                                            }
                                        });
                                        confirmDialog.setButtonStyles(1, 2);
                                    }
                                    confirmDialog.setPositiveButtonWithStyle(R.string.kt,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    presentDefault();
                                                }
                                            }, 3);
                                    // Dismissal also calls presentDefault, so closing this dialog
                                    // by any route that dismisses it leaves the page.
                                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            presentDefault();
                                        }
                                    });
                                    confirmDialog.show();
                                    WalletReporter.reportSimple("YeeWalletInternalTransferEntryClickError902",
                                            "YeeWalletInternalTransferEntryClickError902");
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets the avatar to a placeholder and blanks the name, then looks up the contact for peerId
     * in the background and posts the masked name and rounded avatar when found; the reset keeps a
     * previous peer's details from showing after a switch.
     */
    private void loadContact(final String peerId) {
        if (taskRunner == null) {
            return;
        }
        avatarView.setImageResource(R.drawable.av2);
        nameView.setText("");
        taskRunner.submit(new TaskCallback() {
            @Override
            public void execute() {
                // The contact manager is stored in the field after the first successful lookup.
                if (contactManager == null) {
                    contactManager = UserDataManager.getContactManager();
                }
                if (contactManager == null) {
                    return;
                }

                // A direct lookup is tried first, with getContact as the fallback; no entry means
                // the placeholders stay.
                ContactEntry contactEntry = contactManager.getContactDirect(peerId);
                if (contactEntry == null) {
                    contactEntry = contactManager.getContact(peerId);
                }

                if (contactEntry == null) {
                    return;
                }

                // The displayed name is derived from peerId and the entry; an empty result leaves
                // the name blank.
                final String maskName = ContactHelper.maskContactName(peerId, contactEntry);

                if (!TextUtils.isEmpty(maskName)) {
                    taskRunner.runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            // The page may have closed while the lookup ran, so views are touched
                            // only if it is still alive.
                            if (!isActivityAlive()) {
                                return;
                            }

                            nameView.setText(maskName);
                        }
                    });
                }

                // The cached rounded thumbnail or the full face only decides whether an image
                // exists; the view always receives the result of getRadiusThumb.
                Bitmap bitmap = contactManager.getCachedRadiusThumb(peerId);
                if (bitmap == null) {
                    bitmap = contactManager.getFace(peerId);
                }

                if (bitmap == null) {
                    return;
                }

                final Bitmap radBitmap = contactManager.getRadiusThumb(peerId);

                if (radBitmap == null) {
                    return;
                }

                taskRunner.runOnUi(new Runnable() {
                    @Override
                    public void run() {

                        if (!isActivityAlive()) {
                            return;
                        }

                        avatarView.setImageBitmap(radBitmap);
                    }
                });
            }
        });
    }

    /**
     * Opens a fixed web address in an external viewer through a VIEW intent started from the
     * application context, which is why FLAG_ACTIVITY_NEW_TASK is set. The branch depends on the
     * install channel from DeviceId; start failures are caught and ignored, and the first branch
     * tries once more.
     */
    private void openOfficialSite() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (TextUtils.equals("google", DeviceId.getChannel())) {
            Context context = AppContext.getContext();
            try {
                Uri content_url = Uri.parse("https://www.app.example");
                intent.setData(content_url);
                context.startActivity(intent);
            } catch (Throwable e) {
                try {
                    Uri content_url = Uri.parse("https://www.app.example");
                    intent.setData(content_url);
                    context.startActivity(intent);
                } catch (Throwable workAround) {

                }
            }
        } else {
            Context context = AppContext.getContext();
            try {
                Uri content_url = Uri.parse("https://www.app.example");
                intent.setData(content_url);
                context.startActivity(intent);
            } catch (Throwable throwable) {

            }
        }
    }

    /**
     * Send is enabled only when the amount text is non-empty and validateAmount last marked it
     * valid.
     */
    private void updateSendButton() {
        boolean valid = false;

        if (TextUtils.isEmpty(amountInput.getText()) || !amountValid) {
            valid = false;
        } else {
            valid = true;
        }

        if (valid) {
            setSendEnabled(true);
        } else {
            setSendEnabled(false);
        }
    }

    /**
     * Background and clickability change together, so a disabled button ignores taps rather than
     * only looking disabled.
     */
    private void setSendEnabled(boolean enable) {
        if (enable) {
            sendButton.setBackgroundResource(R.drawable.jl);
        } else {
            sendButton.setBackgroundResource(R.drawable.gt);
        }
        sendButton.setClickable(enable);
    }

    /**
     * Matches v against the stored view references; any view not matched, such as the root layout,
     * just hides the keyboard.
     */
    @Override
    public void onClick(View v) {
        FileLogger.info("v:" + v);
        if (v == sendButton) {
            String amount = amountInput.getText().toString();

            if (!TextUtils.isEmpty(amount)) {
                // An amount that cannot be scaled to the coin's decimals ends the tap with no
                // dialog.
                BigInteger unSignAmount = DecimalUtils.scaleToBigInteger(amount, selectedCoin.decimal);
                if (unSignAmount == null) {
                    return;
                }
            }

            // Label of the entered text followed by the symbol, e.g. "1.5" with symbol X gives
            // "1.5 X", shown in the detail dialog.
            final String coinname = amount + " " + selectedCoin.symbol;

            try {
                // With an empty amount every local check is skipped and the flow goes straight to
                // the server check; an exception while parsing here lands in the outer catch and
                // ends the tap.
                if (!TextUtils.isEmpty(amount)) {
                    String rateStr = limitEntry.rate;
                    // Without a rate string from limitEntry the tap is dropped.
                    if (TextUtils.isEmpty(rateStr)) {
                        return;
                    }

                    CharSequence value = amountInput.getText();
                    if (TextUtils.isEmpty(amountInput.getText())) {
                        value = "0";
                    }
                    final BigDecimal originNumber = new BigDecimal(value.toString());
                    BigDecimal rateDecimal = new BigDecimal(rateStr);
                    BigDecimal calNumber = originNumber.multiply(rateDecimal);
                    BigInteger maxUSTD = new BigInteger("0");

                    // arrive is the amount plus its rate portion, scaled to the coin's decimals;
                    // every check below compares this total, not the raw amount.
                    BigInteger arrive = DecimalUtils.scaleToBigInteger(originNumber.add(calNumber).toString(),
                            selectedCoin.decimal);
                    // The balance and limit strings are parsed as already-scaled integers;
                    // toBigInteger drops any fraction.
                    BigInteger bigBalance = new BigDecimal(limitEntry.balance).toBigInteger();
                    BigInteger maxValue = arrive.max(bigBalance);
                    // The max equals arrive but not the balance only when arrive is strictly
                    // greater: arrive 1515 against balance 1000 shows the dialog, both at 1000 do
                    // not.
                    if (maxValue.equals(arrive) && !maxValue.equals(bigBalance)) {
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setTitle(R.string.akl);
                        String balanceString = DecimalUtils.formatScaled(limitEntry.balance, selectedCoin.decimal) + " " + limitEntry.currency;
                        dialog.setMessageText(activity.getString(R.string.akj, balanceString));
                        dialog.setNegativeButton(R.string.bb, null);
                        // The positive button opens the deposit screen for the current coin.
                        dialog.setPositiveButton(R.string.al5, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (selectedCoin != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(EXTRA_COIN_TYPE,
                                            selectedCoin.symbol);
                                    DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletDepositFragment.class,
                                            bundle, 1);
                                }
                            }
                        });
                        dialog.show();
                        return;
                    }

                    FileLogger.info("number=" + arrive + ", s.length:" + amount.length());
                    // A total of zero from a one-character entry such as "0" is reported as below
                    // the minimum, with 0 shown as that minimum.
                    if (arrive.equals(maxUSTD) && amount.length() == 1) {
                        //换算后金额为零，提示低于最小转账额
                        String value1 = "0 " + selectedCoin.symbol;
                        String msg = getString(R.string.aoy, value1);
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessageText(msg);
                        dialog.setPositiveButton(R.string.kt, null);
                        dialog.show();
                        WalletReporter.reportSimple("YeeWalletInternalTransferLimits", "YeeWalletInternalTransferSliceUnderMin");
                        return;
                    }

                    // Checks run in this order, per-transfer minimum, per-transfer maximum, daily,
                    // monthly, and the first failing one shows its message, reports it and ends
                    // the tap.
                    String volValue = DecimalUtils.formatScaled(limitEntry.onceDown, selectedCoin.decimal);
                    BigInteger volMin = new BigDecimal(limitEntry.onceDown).toBigInteger();
                    // min equals arrive but not volMin only when arrive is strictly below the
                    // minimum: arrive 50 under onceDown 100 is rejected, 100 passes.
                    BigInteger min = volMin.min(arrive);
                    if (min.equals(arrive) && !arrive.equals(volMin)) {
                        String value1 = volValue + " " + selectedCoin.symbol;
                        String msg = getString(R.string.aoy, value1);
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessageText(msg);
                        dialog.setPositiveButton(R.string.kt, null);
                        dialog.show();
                        WalletReporter.reportSimple("YeeWalletInternalTransferLimits", "YeeWalletInternalTransferSliceUnderMin");
                        return;
                    }

                    String volumeValueString = DecimalUtils.formatScaled(limitEntry.once, selectedCoin.decimal);
                    BigInteger volumeBingInteger = new BigDecimal(limitEntry.once).toBigInteger();
                    BigInteger unsignNum = volumeBingInteger.max(arrive);
                    // Same strict test against the per-transfer maximum: arrive 101 over once 100
                    // is rejected, exactly 100 is allowed.
                    if (unsignNum.equals(arrive) && !arrive.equals(volumeBingInteger)) {
                        String value1 = volumeValueString + " " + selectedCoin.symbol;
                        String msg = getString(R.string.aox, value1);
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessageText(msg);
                        dialog.setPositiveButton(R.string.kt, null);
                        dialog.show();
                        WalletReporter.reportSimple("YeeWalletInternalTransferLimits", "YeeWalletInternalTransferSliceOverMax");
                        return;
                    }

                    String dayValueString = DecimalUtils.formatScaled(limitEntry.day, selectedCoin.decimal);
                    BigInteger dayBingInteger = new BigDecimal(limitEntry.day).toBigInteger();
                    unsignNum = dayBingInteger.max(arrive);
                    // The daily cap uses the same strictly-greater test.
                    if (unsignNum.equals(arrive) && !arrive.equals(dayBingInteger)) {
                        String value1 = dayValueString + " " + selectedCoin.symbol;
                        String msg = getString(R.string.aow, value1);
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessageText(msg);
                        dialog.setPositiveButton(R.string.kt, null);
                        dialog.show();
                        WalletReporter.reportSimple("YeeWalletInternalTransferLimits", "YeeWalletInternalTransferDailyOverMax");
                        return;
                    }

                    String monthValueString = DecimalUtils.formatScaled(limitEntry.month, selectedCoin.decimal);
                    BigInteger monthBingInteger = new BigDecimal(limitEntry.month).toBigInteger();
                    unsignNum = monthBingInteger.max(arrive);
                    // The monthly cap is the last local check; passing it moves on to the server
                    // check.
                    if (unsignNum.equals(arrive) && !arrive.equals(monthBingInteger)) {
                        String value1 = monthValueString + " " + selectedCoin.symbol;
                        String msg = getString(R.string.aoz, value1);
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessageText(msg);
                        dialog.setPositiveButton(R.string.kt, null);
                        dialog.show();
                        WalletReporter.reportSimple("YeeWalletInternalTransferLimits", "YeeWalletInternalTransferMonthlyOverMax");
                        return;
                    }
                }

                // The loading dialog covers the server check; each branch below dismisses it on
                // the UI thread.
                showLoadingDialog();
                taskRunner.submit(new TaskCallback() {
                    @Override
                    public void execute() {
                        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
                        if (userProfileManager == null) {
                            return;
                        }

                        final LoginEntry le = userProfileManager.getLoginEntry();
                        if (le == null || !le.isLoggedIn()) {
                            return;
                        }

                        try {
                            // A null answer is treated like true, so an unknown state also shows
                            // the outstanding-fee dialog instead of the transfer details.
                            Boolean isForfeit = WalletApi.requestIsForfeit(le);
                            if (isForfeit == null || isForfeit) {
                                taskRunner.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isActivityAlive()) {
                                            return;
                                        }
                                        DialogUtil.dismissDialog(loadingDialog);

                                        ContractTransferTracker.logEvent("pg_owe_show", "transfer");
                                        // Its confirm button opens the fee record list with a flag
                                        // in the bundle; the other button only closes the dialog.
                                        owePaymentDialog = DialogFactory.showConfirmDialog(activity, getString(R.string.wc),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putBoolean("pay.fee.list.key", true);
                                                        DalvenoContainerActivity.presentFragmentWithAnim(getActivity(),
                                                                ContractRecordFragment.class, bundle, -1);
                                                        ContractTransferTracker.logEvent("btn_owe_pay", "transfer");
                                                    }
                                                }, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        DialogUtil.dismissDialog(owePaymentDialog);
                                                        ContractTransferTracker.logEvent("btn_owe_no", "transfer");
                                                    }
                                                });
                                    }
                                });
                            } else {
                                taskRunner.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isActivityAlive()) {
                                            return;
                                        }
                                        DialogUtil.dismissDialog(loadingDialog);

                                        // The detail dialog shows the fee text, amountText and the
                                        // coin label, and its button is the only path to
                                        // submitTransfer.
                                        confirmDialog = ProgressDialogs.buildDetailDialog(activity, "", feeText.getText().toString(),
                                                selectedCoin.symbol, amountText, coinname, getString(TransactionUiHelper.getTypeTitleRes("TRANSFER")), selectedCoin.chainId,
                                                walletData, peerId, "", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        submitTransfer();
                                                        DialogUtil.dismissDialog(confirmDialog);
                                                    }
                                                });
                                        confirmDialog.show();
                                    }
                                });
                            }
                        } catch (final ApiException apiError) {
                            // The loading dialog is dismissed on the UI thread before the error
                            // message is chosen.
                            taskRunner.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    DialogUtil.dismissDialog(loadingDialog);
                                }
                            });
                            // A -1 response code or status number gets one message, 900 and 901
                            // show the parsed record's label if any, and 606 and every other code
                            // get their own fixed messages.
                            if (apiError.responseCode == -1
                                    || apiError.statusNo == -1) {
                                SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                            } else if (apiError.responseCode == 900 || apiError.responseCode == 901) {

                                final YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager
                                        .parseErrorDetail(apiError.getDetailMessage());
                                if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                                    SnackbarUtils.showSnackbar(activity, pendingRecord.label, -1);
                                }
                            } else if (apiError.responseCode == 606) {
                                SnackbarUtils.showSnackbar(activity, R.string.amn, -1);
                            } else {
                                 SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);
                            }
                        }
                    }
                });
            } catch (Exception e) {
            }

        } else if (v == coinSelector) {
            // The picker receives the current symbol, or the argument's coin type when no coin is
            // selected yet; its result returns with request code 2.
            Bundle data = new Bundle();
            data.putString(WalletSelectCoinFragment.KEY_SELECTED_COIN, selectedCoin != null ? selectedCoin.symbol : defaultCoinType);
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity,
                    WalletSelectCoinFragment.class, data, 2, 1);
        } else if (v == switchUserButton && changeUserMode) {
            // Request code 16 matches the branch in onActivityResult that replaces peerId.
            Bundle data = new Bundle();
            data.putString("extra_action", "action.select.user");
            data.putBoolean("extra_need_check_support_wallet", true);
            DalvenoContainerActivity.presentFragmentForResultWithAnim(
                    activity, RedPacketPickContactFragment.class, data, 16, 1);
        } else if (v == rateText) {
            // Nothing to open until limit info has loaded.
            if (limitEntry == null) return;
            Bundle bundle = new Bundle();
            bundle.putString("web_url", limitEntry.rateDescLink);
            bundle.putBoolean("web_enable_title", true);
            WebViewActivity.launch(activity, WebViewActivity.class, CommonWebFragment.class, "", bundle);
        } else if (v == limitLinkView) {
            if (selectedCoin == null) return;
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_COIN_TYPE,
                    selectedCoin.symbol);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletDepositFragment.class,
                    bundle, 1);
        } else {
            KeyboardUtils.hideKeyboard(amountInput);
        }
    }

    /**
     * Posts to the main thread so it can be called from any thread; one dialog instance is created
     * lazily, reused, and not shown twice.
     */
    private void showLoadingDialog() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isFragmentAlive(TransferViaContactFragment.this)) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = ProgressDialogs.createProgressDialog(getActivity(), "");
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }


    /**
     * Replaces any earlier password dialog with a new one; entering the password starts the
     * transfer on an IO thread with the current amount, memo, peerId and request id.
     */
    private void submitTransfer() {
        if (TextUtils.isEmpty(transferRequestId)) {
            transferRequestId = UUID.randomUUID().toString();
        }
        DialogUtil.dismissDialog(passwordDialog);
        passwordDialog = new WalletPasswordDialog(activity);
        passwordDialog.setAuthHandler(taskRunner);
        passwordDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(final String authPassword) {
                // Without a network connection the entry is cleared and a message shown inside the
                // dialog, and no request is made.
                if (!NetworkMonitor.isConnected()) {
                    passwordDialog.resetInput();
                    SnackbarUtils.showSnackbar(passwordDialog.findViewById(R.id.ag9), getString(R.string.aqz), -1);
                    return;
                }

                // The progress dialog cannot be closed by an outside touch while the transfer
                // runs.
                progressDialog = ProgressDialogs.createProgressDialog(getActivity(), AppContext.getContext().getString(R.string.b8e));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        if (walletData == null) {
                            walletData = UserDataManager.getWalletManager();
                        }

                        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();

                        // The decimal count for scaling is read from the wallet manager for the
                        // selected symbol.
                        int coinDecimal = walletData.getCoinPrecision(selectedCoin.symbol);
                        String v = amountInput.getText().toString();
                        BigInteger scaleRed = DecimalUtils.scaleToBigInteger(v, coinDecimal);
                        // An amount that does not scale leaves the password dialog open with
                        // cleared input.
                        if (scaleRed == null) {
                            taskRunner.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    passwordDialog.resetInput();
                                    DialogUtil.dismissDialog(progressDialog);
                                }
                            });
                            return;
                        }
                        String message = memoInput.getText().toString();

                        try {
                            // The amount is sent as the scaled integer string, along with memo,
                            // password, peer and request id.
                            walletData.transfer(le,
                                    selectedCoin.symbol, scaleRed.toString(),
                                    message, authPassword, peerId, transferRequestId);
                        } catch (ApiException apiError) {
                            // For 621, 622 and 602 the detail is JSON parsed into a CountTimeInfo
                            // and handed to the password dialog; JSON errors are ignored.
                            if (apiError.responseCode == 621 ||
                                    apiError.responseCode == 622 ||
                                    apiError.responseCode == 602) {
                                try {
                                    JSONObject details = new JSONObject(apiError.getDetailMessage());
                                    if (details != null) {
                                        final CountTimeInfo timeInfo = CountTimeInfo.fromJson(details, false);
                                        if (timeInfo != null) {
                                            taskRunner.runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isActivityAlive()) {
                                                        return;
                                                    }
                                                    passwordDialog.setWalletInfo(timeInfo);
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                            } else if (apiError.responseCode == -1
                                    || apiError.statusNo == -1) {
                                SnackbarUtils.showSnackbar(passwordDialog.getKeyboardView(), R.string.aqz, -1);
                            } else if (apiError.responseCode == 900 || apiError.responseCode == 901) {

                                final YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager
                                        .parseErrorDetail(apiError.getDetailMessage());
                                if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                                    SnackbarUtils.showSnackbar(passwordDialog.getKeyboardView(), pendingRecord.label, -1);
                                }
                            } else if (apiError.responseCode == 606) {
                                SnackbarUtils.showSnackbar(passwordDialog.getKeyboardView(), R.string.amn, -1);
                            } else if (apiError.responseCode == 801) {
                                SnackbarUtils.showSnackbar(passwordDialog.getKeyboardView(), R.string.apn, -1);
                            } else if (apiError.responseCode == 807) {
                                // For 807 a dialog that an outside touch cannot close leaves the
                                // page from its button; it is kept in pendingErrorDialog for
                                // onDestroy.
                                taskRunner.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isActivityAlive()) {
                                            return;
                                        }
                                        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                        confirmDialog.setCanceledOnTouchOutside(false);
                                        confirmDialog.setMessageRes(R.string.aur);
                                        confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                presentDefault();
                                            }
                                        });
                                        pendingErrorDialog = confirmDialog;
                                        confirmDialog.show();
                                    }
                                });
                            } else {
                                 SnackbarUtils.showSnackbar(passwordDialog.getKeyboardView(), R.string.b9s, -1);
                            }

                            // After any API error the password entry is cleared and the progress
                            // dialog closed, so the user can retry, reusing the same request id.
                            taskRunner.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    passwordDialog.resetInput();
                                    DialogUtil.dismissDialog(progressDialog);
                                }
                            });
                            return;
                        }

                        final boolean transferRed_Success = true;

                        // On success the ACTION_TRANSFER_SUCCESS broadcast is sent, the dialogs
                        // close, the page is left and, if requested, the conversation with the
                        // peer opens.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtil.dismissDialog(progressDialog);

                                if (transferRed_Success) {
                                    BroadcastHelper.send("ACTION_TRANSFER_SUCCESS");
                                    DialogUtil.dismissDialog(passwordDialog);
                                    presentDefault();
                                    if (backToConversation) {
                                        ConversationActivity
                                                .openConversation(getActivity(), peerId);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });

        if (!passwordDialog.isShowing()) {
            passwordDialog.show();
        }
    }

    /**
     * Handles the two pickers started in onClick: code 2 returns a coin symbol, code 16 returns a
     * new peer id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                String current = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
                FileLogger.info("current:" + current);
                // The symbol is matched against coinsEntry, so a result arriving before the cached
                // list exists is ignored.
                if (coinsEntry == null || TextUtils.isEmpty(current)) {
                    return;
                }

                if (coinsEntry == null || coinsEntry.coins.size() <= 0) {
                    return;
                }
                int size = coinsEntry.coins.size();
                for (int i = 0; i < size; i++) {
                    WalletCoinEntry coinEntry = coinsEntry.coins.get(i);
                    // On a match the coin becomes selected, its icon and limits refresh, and the
                    // amount field is cleared so validation and preview restart for the new coin.
                    if (current.equals(coinEntry.symbol)) {
                        selectedCoin = coinEntry;
                        updateCoinIcon();

                        refreshWalletForCoin(current);
                        coinSelectedFromResult = true;

                        if (taskRunner != null) {
                            taskRunner.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    amountInput.setText("");
                                    resetAmountHint();
                                }
                            });
                        }

                        break;
                    }
                }
            }
        } else if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                String hidArray = data.getStringExtra("extra_select_hid");
                if (TextUtils.isEmpty(hidArray)) {
                    return;
                }

                // The new peer receives the next transfer, and its contact details are reloaded.
                peerId = hidArray;
                loadContact(peerId);
            }
        }
    }

    /**
     * Requests rate, balance and limits for selectedCoin into limitEntry, like loadLimitInfo, but
     * only codes 900 and 901 produce a message.
     */
    private void refreshWalletForCoin(final String coinName) {
        taskRunner.submit(new TaskCallback() {
            @Override
            public void execute() {
                final LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                if (le == null || !le.isLoggedIn()) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }

                DonateConfig walletManager = UserDataManager.getWalletManager();
                if (walletManager == null) {
                    FileLogger.info("walletData:" + walletManager + " not valid, return");
                    return;
                }

                TransferViaContactFragment.this.walletData = walletManager;

                try {
                    String coinSymbol = selectedCoin.symbol;
                    YeeWalletApi.RateInfo rateInfo = YeeWalletApi.getRateBalance(le, coinSymbol);
                    TransferViaContactFragment.this.limitEntry = rateInfo;
                    updateRateText();

                    //更新币种信息
                    updateCoinIcon();
                } catch (ApiException apiError) {
                    if (apiError.responseCode == 900 || apiError.responseCode == 901) {
                        final YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager
                                .parseErrorDetail(apiError.getDetailMessage());
                        final Activity activity = getActivity();
                        if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                            if (activity != null) {
                                SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pendingRecord.label, -1);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancels queued tasks, detaches the wallet manager's recharge listener and dismisses the
     * dialogs held in fields.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (taskRunner != null) {
            taskRunner.cancelAll();
        }

        if (walletData != null) {
            walletData.clearRechargeListener();
        }

        DialogUtil.dismissDialog(pendingErrorDialog);
        pendingErrorDialog = null;

        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = null;

        DialogUtil.dismissDialog(owePaymentDialog);
        owePaymentDialog = null;

        DialogUtil.dismissDialog(passwordDialog);

        DialogUtil.dismissDialog(progressDialog);
        progressDialog = null;

        DialogUtil.dismissDialog(confirmDialog);
        confirmDialog = null;
    }

    /**
     * On later resumes, such as returning from the deposit screen, the balance and limits are
     * refreshed unless a coin was just picked, because onActivityResult already started that
     * refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        } else {
            if (selectedCoin != null && !coinSelectedFromResult) {
                refreshWalletForCoin(selectedCoin.symbol);
            }
            coinSelectedFromResult = false;
        }
    }

    /**
     * Compares the entered amount with the balance only; per-transfer and periodic limits are
     * checked in onClick.
     */
    private void validateAmount() {
        // Until limits and a coin are known the flags keep their old values, so send stays
        // disabled at start.
        if (limitEntry == null) {
            return;
        }

        if (selectedCoin == null) {
            return;
        }

        if (this.suppressValidation) {
            return;
        }

        limitChecked = false;
        amountValid = false;

        boolean error = false;
        String value = amountInput.getText().toString();
        if (!TextUtils.isEmpty(value)) {
            try {
                // A value that cannot be scaled resets the hint and returns with amountValid
                // false.
                BigInteger curUnsignInt = DecimalUtils.scaleToBigInteger(value, selectedCoin.decimal);
                if (curUnsignInt == null) {
                    resetAmountHint();
                    return;
                }

                BigInteger bigBalance = new BigDecimal(limitEntry.balance).toBigInteger();
                BigInteger maxValue = curUnsignInt.max(bigBalance);
                // Only an amount strictly above the balance is flagged, e.g. scaled 1500 against
                // 1000; an equal amount is accepted. Unlike onClick, the rate portion is not added
                // here.
                if (maxValue.equals(curUnsignInt) && !maxValue.equals(bigBalance)) {
                    amountErrorText.setVisibility(View.VISIBLE);
                    balanceText.setVisibility(View.GONE);
                    limitLinkView.setVisibility(View.VISIBLE);

                    error = true;
                }
            } catch (Exception e) {
            }
        }

        // resetAmountHint clears amountValid, so the flag is set to true only after that call.
        if (error) {
            setSendEnabled(false);
            amountValid = false;
        } else {
            resetAmountHint();
            amountValid = true;
        }
    }

    /**
     * Restores the normal amount colours and balance line and hides the error text; it also clears
     * amountValid, so callers meaning valid must set it afterwards.
     */
    private void resetAmountHint() {
        amountBox.setBackgroundResource(R.color.g4);
        amountInput.setTextColor(getColorValue(R.color.a3));
        amountUnitText.setTextColor(getColorValue(R.color.gg));

        balanceText.setVisibility(View.VISIBLE);
        amountErrorText.setVisibility(View.GONE);

        amountValid = false;

        if (pendingHideBanner) {
            pendingHideBanner = false;
            hideLimitBanner();
        }
    }

    /**
     * Shows the selected coin's symbol and icon; the icon key is stored as a view tag so a late
     * background load for an earlier coin is discarded.
     */
    private void updateCoinIcon() {
        if (selectedCoin != null) {
            if (coinIcon != null) {
                // The tag is set on the calling thread before the UI update, so later checks
                // compare against the newest selection.
                coinIcon.setTag(R.id.a3m, selectedCoin.icon);
            }
            taskRunner.runOnUi(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    if (selectedCoin != null) {
                        coinDisplayName.setText(selectedCoin.symbol);

                        // A cached bitmap is used when present; otherwise a placeholder shows
                        // while the bitmap is fetched in the background.
                        Bitmap coinIconBmp = walletData == null ? null :
                                walletData.getBitmapFromCache(selectedCoin.icon);
                        if (coinIconBmp != null) {
                            coinIcon.setImageBitmap(coinIconBmp);
                        } else {
                            coinIcon.setImageResource(R.drawable.ais);

                            taskRunner.submit(new TaskCallback() {
                                @Override
                                public void execute() {
                                    // The tag is checked before fetching and again before
                                    // applying, because the selection may change in between.
                                    if (!TextUtils.equals((String) coinIcon.getTag(R.id.a3m),
                                            selectedCoin.icon)) {
                                        return;
                                    }
                                    DonateConfig walletManager = walletData;
                                    if (walletManager == null) {
                                        walletManager = UserDataManager.getWalletManager();
                                        walletData = walletManager;
                                    }
                                    if (walletManager == null) {
                                        return;
                                    }

                                    final Bitmap bitmap = walletManager.getSignUpNotifyAlarmIdFor(selectedCoin.icon);
                                    if (bitmap != null) {
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!TextUtils.equals((String) coinIcon.getTag(R.id.a3m),
                                                        selectedCoin.icon)) {
                                                    return;
                                                }
                                                coinIcon.setImageBitmap(bitmap);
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
     * Formats the balance with the coin's decimals on the calling thread, then on the UI thread
     * updates the coin labels, the preview and the balance line and shows the limit link.
     */
    private void updateRateText() {

        if (limitEntry == null || selectedCoin == null) {
            return;
        }

        final String balance = DecimalUtils.formatScaled(limitEntry.balance, selectedCoin.decimal);

        taskRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                if(selectedCoin != null){
                    coinNameLabel.setText(selectedCoin.symbol);
                }
                updateAmountPreview();

                coinNameHeader.setText(selectedCoin.symbol);

                balanceText.setText(AppContext.getContext().getString(R.string.akk) + " " + balance + " " + selectedCoin.symbol);

                limitLinkView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Recomputes the rate portion and the total from the current amount, treating an empty field
     * as 0, and writes amountText, rateText and feeText; a parse error leaves the previous text.
     */
    private void updateAmountPreview() {
        if (limitEntry == null || selectedCoin == null) return;
        String rateStr = limitEntry.rate;
        if (TextUtils.isEmpty(rateStr)) return;

        try {
            CharSequence value = TextUtils.isEmpty(amountInput.getText()) ? "0" : amountInput.getText();
            BigDecimal item = DecimalUtils.scaleUp(value.toString(), selectedCoin.decimal);
            BigDecimal rateDecimal = new BigDecimal(rateStr);
            BigDecimal imsMax = new BigDecimal("0");
            BigDecimal calNumber = item.multiply(rateDecimal);
            BigDecimal bigDecimalMin = DecimalUtils.scaleUp(rateStr, selectedCoin.decimal);
            // equals is true when the rate scaled to the coin's decimals has a zero integer part,
            // e.g. a rate of "0"; then an extra label is appended to the rate line.
            boolean equals = bigDecimalMin.toBigInteger().equals(imsMax.toBigInteger());
            amountText = DecimalUtils.formatScaled(calNumber.toBigInteger(), selectedCoin.decimal) + " " + limitEntry.currency;

            if (equals) {
                rateText.setText(AppContext.getContext().getString(R.string.al6, amountText + " (" + AppContext.getContext().getString(R.string.al7) + ")"));
            } else {
                rateText.setText(AppContext.getContext().getString(R.string.al6, amountText));
            }

            // feeText shows the scaled amount plus the rate portion, the same total that onClick
            // checks against the limits.
            BigDecimal feeBigDecimal = item.add(calNumber);
            String feeNumber = DecimalUtils.formatScaled(feeBigDecimal.toBigInteger(), selectedCoin.decimal);
            feeText.setText(feeNumber);
        } catch (Exception e) {
        }
    }

    /**
     * Shrinks the banner's height to zero over 500 ms and then sets it GONE; must run on the UI
     * thread.
     */
    private void hideLimitBanner() {
        ThreadUtils.ensureUiThread();

        // Only an explicit false skips; the initial null still runs the animation.
        if (bannerVisible != null && !bannerVisible) {
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            boolean done = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = animation.getAnimatedFraction();

                // done stops height changes once the fraction reaches 1, so the GONE step is
                // posted only once.
                if (!done) {
                    final View view = bannerView;
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    int bannerHeight = getBannerHeight();
                    params.height = (int) (bannerHeight * (1 - value));
                    view.requestLayout();

                    if (value == 1) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                if (value == 1) {
                    done = true;
                }
            }

        });
        animator.setDuration(500);
        View view = bannerView;
        if (view != null) {
            animator.setTarget(view);
            animator.start();
        }
        // Marked hidden immediately, before the animation ends, so a second call returns early.
        bannerVisible = false;
    }

    /**
     * Reads the dimension once and caches it; zero or less means not loaded yet.
     */
    private int getBannerHeight() {
        if (bannerHeight <= 0) {
            Resources res = activity.getResources();
            bannerHeight = res.getDimensionPixelSize(R.dimen.ke);
        }
        return bannerHeight;
    }

    @Override
    protected int getPresentType() {
        return finishAnimation;
    }

    /**
     * Called back after openWallet; takes the first coin of the list and loads its limits, while a
     * null or empty list leaves selectedCoin unset.
     */
    @Override
    public void onCoinsLoaded(List<WalletCoinEntry> coinList) {
        if (coinList != null && coinList.size() > 0) {
            WalletCoinEntry c = coinList.get(0);
            selectedCoin = c;
            loadLimitInfo();
        }
    }

    @Override
    public String getPageName() {
        return "transferViaContact";
    }
}
