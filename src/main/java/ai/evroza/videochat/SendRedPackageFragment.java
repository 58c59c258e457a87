/*
 * Drives a screen for composing and sending a red packet to one peer or a group. The user picks a
 * coin, enters an amount, for groups a packet count, and an optional message. On creation,
 * background tasks pick the coin last used for red packets from cached wallet assets and fetch
 * per-coin limits and balance through applyRedPacket; both feed mSelectedCoin and
 * mSelectCoinLimitInfo, which every check and total reads. Each edit runs validateInput,
 * updateSendButton and updateTotal in that order, so the send button follows the mCheckPassed
 * flag. Sending runs a forfeit check, a detail confirmation, a password dialog and finally
 * sendRedPackage on an IO thread.
 */
package ai.evroza.videochat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.RedPackageCoinEntry;
import com.dalveno.data.entry.RedPackageCoinItemEntry;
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
 * Serves as click listener for the send button, the coin row, the rule link, the deposit button
 * and the root view; onClick tells them apart by identity.
 */
public class SendRedPackageFragment extends BaseContainerFragment implements View.OnClickListener {

    /**
     * Set from the extra.back-to-conversation argument; when true, a successful send opens the
     * conversation with mPeerId.
     */
    private boolean mBackToConversation = false;
    /**
     * Presentation type returned by getPresentType; it stays -1 when there are no arguments, and
     * onCreate uses 3 when the extra.finish-anim key is absent.
     */
    private int mFinishAnim = -1;
    private String mPeerId = null;
    private boolean mIsGroup;
    /**
     * Packet type from the arguments. SPLIT multiplies the entered amount by the count for
     * balance, totals and sending; RANDOM divides the total by the count for the per-envelope
     * check; any other value uses the amount as entered.
     */
    private String mPackageType = null;
    private YCTitleBar mTitleBarView = null;
    private EditText mAmountInput = null;
    private EditText mCountInput = null;
    private TextView mCountLabel = null;
    private View mCountDivider = null;
    private EditText mMsgInput = null;
    private Button mSendBtn = null;

    private TextView mCoinName = null;

    /**
     * notice
     */
    private ViewStub mNoticeStub = null;
    private View mNoticeView = null;
    private TextView mNoticeTxtView = null;

    /**
     * select coin
     */
    private ImageView mCoverIV = null;
    private View mSelectCoinLayout = null;
    private TextView mSelectCoinTxtView = null;

    // balance info
    private TextView mBalance = null;
    private TextView mChangeCoinBtn = null;

    // rules
    private TextView mRuleLink = null;

    /**
     * Wallet manager, filled by the startup tasks and fetched again wherever it is still null
     * before use.
     */
    private DonateConfig mWalletManager;

    // total red package info
    private TextView mTotalAmountView = null;
    private TextView mTotalCoinName = null;

    /**
     * Used with runTask for the network and cache work and with postUi for view changes; onDestroy
     * cancels it.
     */
    TaskRunner mUiHandler = null;

    /**
     * Three states: null before the notice was ever shown or hidden, so the first showNotice or
     * hideNotice call goes ahead. After that, each call is skipped when the notice is already in
     * the requested state.
     */
    private Boolean mIsNoticeShown = null;
    /**
     * Pixel height of the notice, read from resources on first use by getNoticeViewHeight.
     */
    private int mNoticeViewHeight = -1;
    /**
     * Limit list returned by applyRedPacket; it also supplies the FAQ link for notices and the
     * entries offered by the coin picker.
     */
    YeeWalletApi.CurrencyList mRedPackageListInfo = null;
    /**
     * Limits and balance of the chosen coin, matched against wallet symbols by its name field. It
     * is null until a limit request succeeds, and validateInput and updateTotal do nothing while
     * it is null.
     */
    YeeWalletApi.CoinInfo mSelectCoinLimitInfo = null;
    /**
     * Cached wallet assets; onActivityResult looks up the picked symbol here.
     */
    WalletCoinsEntry mWalletCoinsEntry = null;
    /**
     * Chosen wallet coin; its decimal count scales the typed amounts and its symbol is sent to the
     * server.
     */
    WalletCoinEntry mSelectedCoin = null;

    private View mAmountContainer = null;
    private TextView mHint = null;
    private TextView mAmountTitle = null;

    /**
     * True while the notice is expanded for a validation or daily-limit message; showNormalState
     * collapses it only when this is set.
     */
    private boolean mIsHintShowed = false;
    /**
     * Set by refreshLimits when no packets are left for today; validateInput then fails at once,
     * whatever the inputs.
     */
    private boolean mIsDayLimited = false;
    /**
     * Lets onResume skip the first resume, because onCreateView already starts loading.
     */
    private boolean mFirstResume = true;
    /**
     * Result of the last validateInput run; updateSendButton enables sending only when it is true.
     */
    private boolean mCheckPassed = false;
    /**
     * Set by validateInput when the count exceeds maxSliceCount; the count watcher then rejects
     * longer input.
     */
    private boolean mOverMax = false;
    /**
     * Count text that exceeded the maximum; the count watcher restores it when the user types a
     * longer value.
     */
    private String mLastCountStr = null;
    /**
     * Formatted fee with the coin name, written by updateTotal and shown again in the confirmation
     * dialog.
     */
    private String mFeeText;
    /**
     * Set when a coin was picked in onActivityResult so the next onResume skips its own limit
     * reload, because loadCoinLimits has already run.
     */
    private boolean coinChanged;
    private Dialog mSendingDialog = null;
    /**
     * Request id created on the first submitPayment call and passed with every later
     * sendRedPackage attempt from this fragment.
     */
    private String mRequestId = null;
    /**
     * Dialog for error 807, kept in a field so onDestroy can dismiss it.
     */
    private ConfirmDialog mPendingDialog = null;
    private WalletPasswordDialog mPaymentDialog;
    private ConfirmDialog mConfirmDialog;
    private LoadingDialog mLoadingDialog;
    private ConfirmDialog mOweDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mPeerId = args.getString("extra.peer.id");
            mBackToConversation = args.getBoolean("extra.back-to-conversation", false);
            mIsGroup = PhoneNumberHelper.isNumber802Or803(mPeerId);
            mFinishAnim = args.getInt("extra.finish-anim", 3);
            mPackageType = args.getString("extra.package.type");
        }
        // Created here, before onCreateView, because the view setup queues tasks on it right away.
        mUiHandler = new TaskRunner(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ev, null);
        setTitleBarColor(R.color.a3);

        mAmountInput = (EditText) view.findViewById(R.id.a_n);
        mCountInput = (EditText) view.findViewById(R.id.ac7);
        mCountLabel = (TextView) view.findViewById(R.id.ac9);
        mCountDivider = view.findViewById(R.id.ac8);
        mSendBtn = (Button) view.findViewById(R.id.ai4);
        mMsgInput = (EditText) view.findViewById(R.id.amr);
        mNoticeStub = (ViewStub) view.findViewById(R.id.b2i);
        // The stub is inflated at once so the notice view exists for the height animation; it
        // starts hidden and only showNotice expands it.
        mNoticeView = mNoticeStub.inflate();
        mNoticeTxtView = (TextView) mNoticeView.findViewById(R.id.aze);
        // Link movement lets the FAQ link appended by buildStyledText be tapped.
        mNoticeTxtView.setMovementMethod(LinkMovementMethod.getInstance());

        mNoticeTxtView.setText(R.string.b6t);

        mNoticeView.setVisibility(View.GONE);
        mHint = (TextView) view.findViewById(R.id.cw);
        mAmountContainer = view.findViewById(R.id.cy);
        mAmountTitle = (TextView) view.findViewById(R.id.d0);

        mCoverIV = (ImageView) view.findViewById(R.id.p3);
        mSelectCoinLayout = view.findViewById(R.id.p4);
        mSelectCoinLayout.setOnClickListener(this);
        mSelectCoinTxtView = (TextView) view.findViewById(R.id.p9);
        mBalance = (TextView) view.findViewById(R.id.cu);
        mCoinName = (TextView) view.findViewById(R.id.a_p);
        mChangeCoinBtn = (TextView) view.findViewById(R.id.af1);
        mChangeCoinBtn.setOnClickListener(this);
        // Split packets get their own amount title, since totals elsewhere treat the entered
        // amount as the value per packet.
        if ("SPLIT".equals(mPackageType)) {
            mAmountTitle.setText(R.string.amp);
        }

        // red package info
        mTotalCoinName = (TextView) view.findViewById(R.id.ane);
        mTotalAmountView = (TextView) view.findViewById(R.id.and);
        mRuleLink = (TextView) view.findViewById(R.id.anf);
        mRuleLink.setOnClickListener(this);

        // A tap on the root reaches the last branch of onClick, which hides the keyboard.
        view.setOnClickListener(this);

        YCTitleBar titleBar = (YCTitleBar) view.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.amo);
        titleBar.setNavigationIcon(R.drawable.ao3);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });

        // The three calls keep this order: validateInput sets mCheckPassed, updateSendButton reads
        // it, and updateTotal then redraws the fee and total.
        mAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateInput();
                updateSendButton();
                updateTotal();
            }
        });

        // Only groups get a count watcher. For a single peer the count row is hidden and
        // validateInput treats the count as 1.
        if (mIsGroup) {
            mCountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Once validateInput has flagged the count as over maxSliceCount, a longer new
                    // value is reverted to the recorded text, so more digits cannot be added;
                    // deleting digits is allowed and revalidated. Example: with a maximum of 100,
                    // entering 101 records 101, and typing another digit to get 1012 restores 101.
                    // The restore re-enters this watcher with the recorded text, which fails this
                    // test and is validated normally.
                    if (mOverMax && !TextUtils.isEmpty(mLastCountStr)
                            && !editable.toString().equals(mLastCountStr)
                            && editable.length() > mLastCountStr.length()) {
                        mCountInput.setText(mLastCountStr);
                        mCountInput.setSelection(mLastCountStr.length());
                        return;
                    }
                    validateInput();
                    updateSendButton();
                    updateTotal();
                }
            });
        } else {
            mCountInput.setVisibility(View.GONE);
            mCountLabel.setVisibility(View.GONE);
            mCountDivider.setVisibility(View.GONE);
        }

        mMsgInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // limit the message to 50 characters
                if (s.length() > 50) {
                    CharSequence cs = s.subSequence(0, 50);
                    mMsgInput.setText(cs);
                    mMsgInput.setSelection(cs.length());
                }
            }
        });
        mSendBtn.setOnClickListener(this);
        // Sending stays off until a validateInput run passes.
        mSendBtn.setEnabled(false);

        // Fast path from cached wallet assets: prefer the coin last used for red packets, matched
        // by symbol, and fall back to the first coin when there is no record or no match. An empty
        // coin list leaves mSelectedCoin null.
        mUiHandler.runTask(new TaskCallback() {
            @Override
            public void run() {
                DonateConfig walletData = UserDataManager.getWalletManager();
                mWalletManager = walletData;
                WalletCoinsEntry localEntry = walletData.getCachedCoinAssets();
                if (localEntry != null) {
                    mWalletCoinsEntry = localEntry;
                    if (localEntry.coins.size() > 0) {
                        // current currency
                        String coinType = mWalletManager.getLastCurrencyViaRedPacket();
                        FileLogger.info("currency:" + coinType);
                        if (!TextUtils.isEmpty(coinType)) {
                            // noFound turns true on a match; the first coin is picked only when it
                            // stays false.
                            boolean noFound = false;
                            for (WalletCoinEntry entryItem : localEntry.coins) {
                                if (entryItem == null) {
                                    continue;
                                }
                                if (coinType.equals(entryItem.symbol)) {
                                    mSelectedCoin = entryItem;
                                    noFound = true;
                                    break;
                                }
                            }
                            if (!noFound) {
                                mSelectedCoin = localEntry.coins.get(0);
                            }
                        } else {
                            mSelectedCoin = localEntry.coins.get(0);
                        }
                        // mSelectCoinLimitInfo may still be null here, and then nothing is drawn
                        // until the limit task calls this again.
                        refreshCoinInfo();
                    }
                }

            }

        });

        // Limit task: it needs a valid login and a wallet manager, then asks applyRedPacket for
        // per-coin limits and balances of the wallet's selected currency.
        mUiHandler.runTask(new TaskCallback() {

            @Override
            public void run() {
                AccountManager2 accountManager = UserDataManager.getAccountManager();
                LoginEntry le = accountManager.getLoginEntry();
                // Without a valid login no limits are fetched, so validateInput never passes and
                // the send button stays off.
                if (!(le != null && le.isValid())) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }

                final DonateConfig walletData = UserDataManager.getWalletManager();
                if (walletData == null) {
                    FileLogger.info("walletData:" + walletData + " not valid, return");
                    return;
                }
                mWalletManager = walletData;

                FileLogger.info("try load red package limit info");
                try {
                    // The response replaces mRedPackageListInfo, which the coin picker and the FAQ
                    // link read.
                    YeeWalletApi.CurrencyList listInfo = YeeWalletApi.applyRedPacket(le, walletData.getSelectedCurrency());
                    mRedPackageListInfo = listInfo;
                    // The limit entry is chosen the same way as the wallet coin but matched on
                    // name; an empty list leaves mSelectCoinLimitInfo unchanged.
                    if (listInfo.currencies.size() > 0) {
                        // current currency
                        String coinType = mWalletManager.getLastCurrencyViaRedPacket();
                        if (!TextUtils.isEmpty(coinType)) {
                            boolean noFound = false;
                            for (YeeWalletApi.CoinInfo coinEntry : listInfo.currencies) {
                                if (coinEntry == null) {
                                    continue;
                                }
                                if (coinType.equals(coinEntry.name)) {
                                    mSelectCoinLimitInfo = coinEntry;
                                    noFound = true;
                                    break;
                                }
                            }
                            if (!noFound) {
                                mSelectCoinLimitInfo = listInfo.currencies.get(0);
                            }
                        } else {
                            mSelectCoinLimitInfo = listInfo.currencies.get(0);
                        }
                    }
                    // refreshLimits redraws the balance and daily quota and revalidates;
                    // refreshCoinInfo draws the coin name and icon.
                    refreshLimits();
                    refreshCoinInfo();
                } catch (ApiException e) {
                    // For 900 and 901 the error detail is parsed into a pending record, and its
                    // label is shown as a snackbar on the activity's content view.
                    if (e.code == 900 || e.code == 901) {
                        YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetail());
                        Activity activity = getActivity();
                        if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label) && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pendingRecord.label, -1);
                        }
                    } else if (e.code == 700) {
                        // For 700 the message dialog has a single button, which calls
                        // presentDefault.
                        mUiHandler.postUi(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                dialog.setMessage(R.string.am3);
                                dialog.setNeutralButton(R.string.px, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        presentDefault();
                                    }
                                });
                                dialog.show();
                            }
                        });

                    } else if (e.code == 710) {
                        // For 710 the dialog cannot be closed by an outside tap; its buttons call
                        // openHomePage or presentDefault, and any dismissal also calls
                        // presentDefault.
                        mUiHandler.postUi(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setMessage(R.string.am2);
                                dialog.setNegativeButton(R.string.ac, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        openHomePage();
                                    }
                                });
                                dialog.setPositiveButton(R.string.ae, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        presentDefault();
                                    }
                                });

                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        presentDefault();
                                    }
                                });
                                dialog.show();
                            }
                        });

                    } else if (e.code == 902) {
                        // For 902 a parsed pending record is needed. Its label becomes the message
                        // and, when it carries a url, a button labelled with its text opens that
                        // url in a web page. Closing or dismissing calls presentDefault, and the
                        // event is reported once the dialog is shown.
                        final YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetail());
                        if (pendingRecord != null) {
                            mUiHandler.postUi(new Runnable() {
                                @Override
                                public void run() {
                                    Activity current = getActivity();
                                    // The dialog is built after the request has returned, when the
                                    // activity may already be finishing, so that case is checked
                                    // first.
                                    if (current == null || current.isFinishing()) {
                                        return;
                                    }

                                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setMessageText(pendingRecord.label);

                                    if (!TextUtils.isEmpty(pendingRecord.url)) {
                                        dialog.setNeutralButton(pendingRecord.text, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Bundle args = new Bundle();
                                                args.putString("web_url", pendingRecord.url);
                                                args.putBoolean("web_enable_title", true);
                                                WebViewActivity.launch(activity, WebViewActivity.class, CommonWebFragment.class, "", args);
                                            }
                                        });
                                        dialog.setButtonStyle(1, 2);
                                    }
                                    dialog.setNegativeButton(R.string.kt, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            presentDefault();
                                        }
                                    }, 3);

                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            presentDefault();
                                        }
                                    });
                                    dialog.show();
                                    WalletReporter.reportSimple("YeeWalletInternalTransferEntryClickError902", "YeeWalletInternalTransferEntryClickError902");
                                }
                            });
                        }
                    }
                }

                // When no wallet assets were cached, openWallet loads them and the coin is chosen
                // as in the first task. Limits are then redrawn, because refreshLimits returns
                // early while mSelectedCoin is null.
                if (walletData.getCachedCoinAssets() == null) {
                    walletData.openWallet(new YeeWalletManager.OnResultListener() {

                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                // The assets are read back from the cache that openWallet filled.
                                mWalletCoinsEntry = walletData.getCachedCoinAssets();
                                if (mWalletCoinsEntry != null && mWalletCoinsEntry.coins.size() > 0) {
                                    // current currency
                                    String coinType = mWalletManager.getLastCurrencyViaRedPacket();
                                    if (!TextUtils.isEmpty(coinType)) {
                                        boolean noFound = false;
                                        for (WalletCoinEntry entryItem : mWalletCoinsEntry.coins) {
                                            if (entryItem == null) {
                                                continue;
                                            }
                                            if (coinType.equals(entryItem.symbol)) {
                                                mSelectedCoin = entryItem;
                                                noFound = true;
                                                break;
                                            }
                                        }
                                        if (!noFound) {
                                            mSelectedCoin = mWalletCoinsEntry.coins.get(0);
                                        }
                                    } else {
                                        mSelectedCoin = mWalletCoinsEntry.coins.get(0);
                                    }
                                    refreshLimits();
                                    refreshCoinInfo();
                                }
                            }
                        }
                    }, getActivity());
                }
            }
        });

        WalletReporter.reportSimple("RPSendScreen", "RPSendScreen");
        return view;
    }

    /**
     * Opens a fixed web address through the application context, which is why
     * FLAG_ACTIVITY_NEW_TASK is set. On the google channel a failed start is tried once more.
     * Every failure is swallowed, so nothing happens when no activity can handle the intent.
     */
    private void openHomePage() {
        Intent marketIntent = new Intent("android.intent.action.VIEW");
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final boolean isGooglePlayChannel = TextUtils.equals("google", HttpPolicy.getChannel());
        Context context = AppContext.getContext();
        if (isGooglePlayChannel) {
            try {
                marketIntent.setData(Uri.parse("https://messenger.example"));
                context.startActivity(marketIntent);
            } catch (Throwable e) {
                try {
                    marketIntent.setData(Uri.parse("https://messenger.example"));
                    context.startActivity(marketIntent);
                } catch (Throwable e2) {
                }
            }
        } else {
            try {
                marketIntent.setData(Uri.parse("https://messenger.example"));
                context.startActivity(marketIntent);
            } catch (Throwable e) {
            }
        }

    }


    /**
     * Enables sending only when an amount is present, a count is present for groups, and the last
     * validateInput passed. Example: a valid amount with an empty group count keeps the button
     * off.
     */
    private void updateSendButton() {
        if (TextUtils.isEmpty(mAmountInput.getText()) ||
                (mIsGroup && TextUtils.isEmpty(mCountInput.getText())) || !mCheckPassed) {
            mSendBtn.setEnabled(false);
        } else {
            mSendBtn.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mSendBtn) {
            // The amount text is read again here; empty text does nothing.
            final String amount = mAmountInput.getText().toString();
            if (TextUtils.isEmpty(amount)) {
                return;
            }

            // calculate fee
            String fee = mSelectCoinLimitInfo.feeRate;
            if (TextUtils.isEmpty(fee)) {
                return;
            }
            BigDecimal feeDecimal = new BigDecimal(fee);

            // A one-element array lets the confirmation runnable below replace the amount while
            // the local stays final.
            final BigDecimal amountDecimal[] = new BigDecimal[1];
            // Scales the typed amount with the coin's decimals into the same units as balance,
            // which elsewhere is displayed through formatScaled with the same decimals.
            amountDecimal[0] = DecimalUtils.scaleUp(amount, mSelectedCoin.decimal);

            // The charge is computed on the scaled amount, and the sum is truncated to an integer.
            // Example: a scaled amount of 150 with a fee rate of 0.01 gives 1.5, and 151.5
            // truncates to 151.
            BigDecimal feeCharge = amountDecimal[0].multiply(feeDecimal);
            BigInteger number = amountDecimal[0].add(feeCharge).toBigInteger();

            // An empty count, as for single peers whose count row is hidden, counts as one packet.
            String countStr = mCountInput.getText().toString();
            if (TextUtils.isEmpty(countStr)) {
                countStr = "1";
            }

            // Example: a per-packet need of 151 with 3 packets requires 453.
            if ("SPLIT".equals(mPackageType)) {
                // 总金额乘以发包个数
                number = number.multiply(new BigInteger(countStr));
            }

            if (number == null) {
                return;
            }

            // A max equal to the need but not to the balance means the need exceeds the balance.
            // For example, 453 against 400 opens the insufficient-funds dialog, while 400 against
            // 400 passes. The dialog offers a deposit page for the selected coin.
            BigInteger balance = new BigDecimal(mSelectCoinLimitInfo.balance).toBigInteger();
            BigInteger max = number.max(balance);
            if (max.equals(number) && !max.equals(balance)) {
                ConfirmDialog errorDialog = new ConfirmDialog(activity);
                errorDialog.setTitle(R.string.akl);
                // The message shows the balance formatted with the coin's decimals, followed by
                // its name.
                String balanceStr = DecimalUtils.formatScaled(mSelectCoinLimitInfo.balance, mSelectedCoin.decimal) + mSelectCoinLimitInfo.name;
                errorDialog.setMessageText(activity.getString(R.string.akj, balanceStr));
                errorDialog.setPositiveButton(R.string.bb, null);
                errorDialog.setNegativeButton(R.string.al5, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mSelectedCoin != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_coin_type", mSelectedCoin.symbol);
                            DalvenoContainerActivity.startFragment(activity, WalletDepositFragment.class, bundle, 1);
                        }
                    }
                });
                errorDialog.show();

                return;
            }

            // The loading dialog stays up while the forfeit check runs.
            showLoading();

            // Final copy of the count for the task below.
            final String packageCount = countStr;

            mUiHandler.runTask(new TaskCallback() {

                @Override
                public void run() {
                    AccountManager2 accountManager = UserDataManager.getAccountManager();
                    if (accountManager == null) {
                        return;
                    }

                    LoginEntry le = accountManager.getLoginEntry();
                    if (!(le != null && le.isValid())) {
                        return;
                    }
                    try {
                        // A null or true forfeit answer blocks sending and shows an owe dialog,
                        // whose first button opens ContractRecordFragment with the fee list flag.
                        // Only an explicit false continues.
                        Boolean isForfeit = WalletApi.requestIsForfeit(le);
                        if (isForfeit == null || isForfeit) {
                            mUiHandler.postUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    // The loading dialog is closed before either dialog replaces
                                    // it.
                                    DialogUtils.dismissDialog(mLoadingDialog);

                                    ContractTransferTracker.logEvent("pg_owe_show", "red_packet");

                                    mOweDialog = DialogFactory.showConfirmDialog(activity,
                                            getString(R.string.wc),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Bundle args = new Bundle();
                                                    args.putBoolean("pay.fee.list.key", true);
                                                    DalvenoContainerActivity.startFragment(getActivity(),
                                                            ContractRecordFragment.class, args, -1);

                                                    ContractTransferTracker.logEvent("btn_owe_pay", "red_packet");
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    DialogUtils.dismissDialog(mOweDialog);
                                                    ContractTransferTracker.logEvent("btn_owe_no", "red_packet");
                                                }
                                            });
                                }
                            });
                            return;
                        }

                        // When the check passes, the detail dialog is shown; confirming it calls
                        // submitPayment, which opens the password dialog.
                        mUiHandler.postUi(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }

                                DialogUtils.dismissDialog(mLoadingDialog);

                                // The amount shown here has no fee added. For split packets the
                                // scaled amount is multiplied by the count in place, so 150 with 3
                                // packets shows 450.
                                if ("SPLIT".equals(mPackageType)) {
                                    amountDecimal[0] = amountDecimal[0].multiply(new BigDecimal(packageCount));
                                }
                                String totalCount = DecimalUtils.formatScaled(amountDecimal[0].toBigInteger(), mSelectedCoin.decimal) + mSelectCoinLimitInfo.name;

                                // The dialog gets the on-screen total and coin, the fee text from
                                // updateTotal, the amount without fee, and the coin's chain id.
                                mConfirmDialog = DialogHelper.buildDetailDialog(activity, "", mTotalAmountView.getText().toString(),
                                        mTotalCoinName.getText().toString(), mFeeText, totalCount,
                                        AppContext.getContext().getString(R.string.atp), mSelectedCoin.chainId,
                                        mWalletManager, "", "", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                SendRedPackageFragment.this.submitPayment();
                                                DialogUtils.dismissDialog(mConfirmDialog);
                                            }
                                        });
                                mConfirmDialog.show();
                            }
                        });
                    } catch (ApiException e) {

                        // Any failure of the forfeit request closes the loading dialog before the
                        // message is chosen.
                        mUiHandler.postUi(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityAlive()) {
                                    DialogUtils.dismissDialog(mLoadingDialog);
                                }
                            }
                        });
                        // A code or subCode of -1 gets the same message shown when no network is
                        // connected. Otherwise, 900 and 901 show the pending record label, 606 has
                        // its own message, and other codes get a generic one.
                        if ((e.code != -1 && e.subCode != -1)) {
                            if (e.code == 900 || e.code == 901) {
                                YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetail());
                                if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                                    SnackbarUtils.showSnackbar(activity, pendingRecord.label, -1);
                                }
                            } else if (e.code == 606) {
                                SnackbarUtils.showSnackbar(activity, R.string.amn, -1);
                            } else {
                                SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);
                            }
                        } else {
                            SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
                        }
                    }
                }
            });


        } else if (view == mSelectCoinLayout) {
            // The picker arguments mark the current coin. The list is built from the limit entries
            // (balance, icon, symbol), so the picker does not open before a limit request has
            // succeeded or when it returned no coins.
            Bundle args = new Bundle();
            args.putString(WalletSelectCoinFragment.KEY_SELECT_STYLE, WalletSelectCoinFragment.KEY_COIN_STYLE);
            args.putString(WalletSelectCoinFragment.KEY_SELECTED_COIN, mSelectedCoin != null ? mSelectedCoin.symbol : "");

            RedPackageCoinEntry pkgEn = new RedPackageCoinEntry();
            if (mRedPackageListInfo == null) {
                return;
            }
            List<YeeWalletApi.CoinInfo> coinList = mRedPackageListInfo.currencies;
            if (coinList == null || coinList.size() <= 0) {
                return;
            }
            for (YeeWalletApi.CoinInfo coin : coinList) {
                if (coin == null) {
                    continue;
                }
                RedPackageCoinItemEntry tmpCoinInfo = new RedPackageCoinItemEntry();
                tmpCoinInfo.amount = coin.balance;
                tmpCoinInfo.icon = coin.icon;
                tmpCoinInfo.symbol = coin.symbol;
                pkgEn.coins.add(tmpCoinInfo);
            }

            args.putSerializable(WalletSelectCoinFragment.KEY_COIN_ENTRY, pkgEn);
            // Request code 2 is the one onActivityResult waits for.
            DalvenoContainerActivity.startFragmentForResult(activity, WalletSelectCoinFragment.class, args, 2, 1);
        } else if (view == mRuleLink) {
            // Opens the selected coin's fee description link in a web page; nothing happens before
            // limits are loaded.
            if (mSelectCoinLimitInfo != null) {
                Bundle args = new Bundle();
                args.putString("web_url", mSelectCoinLimitInfo.feeDescLink);
                args.putBoolean("web_enable_title", true);
                WebViewActivity.launch(activity, WebViewActivity.class, CommonWebFragment.class, "", args);
            }
        } else if (view == mChangeCoinBtn) {
            // Same target as the insufficient-funds dialog: the deposit page for the selected
            // coin.
            if (mSelectedCoin != null) {
                Bundle bundle = new Bundle();
                bundle.putString("extra_coin_type", mSelectedCoin.symbol);
                DalvenoContainerActivity.startFragment(activity, WalletDepositFragment.class, bundle, 1);
            }
        } else {
            // A tap anywhere else hides the keyboard for both inputs.
            KeyboardUtils.hideKeyboard(mAmountInput);
            KeyboardUtils.hideKeyboard(mCountInput);
        }
    }

    /**
     * Posts to the main thread, so it may be called from any thread. One progress dialog is
     * created lazily and reused, and it is not shown twice.
     */
    private void showLoading() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                // Skipped when the fragment is no longer alive, since the post may run after
                // destruction.
                if (!ActivityState.isFragmentAlive(SendRedPackageFragment.this)) {
                    return;
                }
                if (mLoadingDialog == null) {
                    mLoadingDialog = DialogHelper.createProgressDialog(getActivity(), "");
                }
                if (!mLoadingDialog.isShowing()) {
                    mLoadingDialog.show();
                }
            }
        });
    }

    /**
     * Shows a new password dialog and dismisses any earlier one. Each entered password is checked
     * for connectivity and then sent with the packet on an IO thread. The request id is created
     * once and kept, so repeated attempts from this screen carry the same id.
     */
    private void submitPayment() {
        if (TextUtils.isEmpty(mRequestId)) {
            mRequestId = UUID.randomUUID().toString();
        }
        DialogUtils.dismissDialog(mPaymentDialog);
        mPaymentDialog = new WalletPasswordDialog(activity);
        mPaymentDialog.setAuthHandler(mUiHandler);
        mPaymentDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(final String text) {

                // Offline input is cleared and the no-network message appears inside the dialog,
                // without any request.
                if (!NetworkMonitor.isConnected()) {
                    mPaymentDialog.resetInput();
                    SnackbarUtils.showSnackbar(mPaymentDialog.findViewById(R.id.ag9), getString(R.string.aqz), -1);
                    return;
                }
                // The progress dialog ignores outside taps until the request ends.
                mSendingDialog = DialogHelper.createProgressDialog(getActivity(), AppContext.getContext().getString(R.string.b8e));
                mSendingDialog.setCanceledOnTouchOutside(false);
                mSendingDialog.show();

                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        // simple checks
                        if (mIsGroup && TextUtils.isEmpty(mCountInput.getText())) {
                            return;
                        }
                        // The wallet manager may still be null when the startup tasks have not set
                        // it.
                        if (mWalletManager == null) {
                            mWalletManager = UserDataManager.getWalletManager();
                        }
                        AccountManager2 accountManager = UserDataManager.getAccountManager();
                        LoginEntry le = accountManager.getLoginEntry();
                        // The amount sent is scaled with the precision the wallet manager reports
                        // for the symbol, and it carries no fee.
                        int coinPrecision = mWalletManager.getCoinPrecision(mSelectedCoin.symbol);
                        // single amount
                        BigInteger amount = DecimalUtils.scaleUp(mAmountInput.getText().toString(), coinPrecision).toBigInteger();

                        // if it is split pkg, to get the total amount
                        if ("SPLIT".equals(mPackageType)) {
                            String countStr = mCountInput.getText().toString();
                            if (TextUtils.isEmpty(countStr)) {
                                countStr = "1";
                            }
                            // Example: 150 scaled units with a count of 3 sends 450.
                            amount = amount.multiply(new BigInteger(countStr));
                        }
                        FileLogger.info("amount:" + amount + ", mPackageType:" + mPackageType);
                        if (amount == null) {
                            return;
                        }
                        String comment = mMsgInput.getText().toString();
                        // A blank or whitespace-only message is replaced by a default text;
                        // otherwise the text is sent as typed.
                        if (TextUtils.isEmpty(comment.trim())) {
                            comment = AppContext.getContext().getString(R.string.ama);
                        }
                        try {
                            // The count is parsed from the input for groups and is 1 otherwise;
                            // the password text and request id go with the call.
                            mWalletManager.sendRedPackage(le, mPackageType, mSelectedCoin.symbol, amount.toString(),
                                    mIsGroup ? Integer.parseInt(mCountInput.getText().toString()) : 1,
                                    comment, text, mPeerId, mRequestId);
                        } catch (ApiException e) {
                            // the error detail carries info for the password dialog
                            if (e.code == 621 || e.code == 622 || e.code == 602) {
                                // The detail is parsed as JSON, and the CountTimeInfo built from
                                // it is handed to the password dialog; a detail that is not JSON
                                // is ignored.
                                JSONObject errJson = null;
                                try {
                                    errJson = new JSONObject(e.getDetail());
                                    if (errJson != null) {
                                        final CountTimeInfo cti = CountTimeInfo.fromJson(errJson, false);
                                        if (cti != null) {
                                            mUiHandler.postUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isActivityAlive()) {
                                                        return;
                                                    }
                                                    // Posted to the UI thread because the request runs
                                                    // on an IO thread.
                                                    mPaymentDialog.setWalletInfo(cti);
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException ex) {
                                }
                            } else {
                                // Uses the same code mapping as the forfeit failure, but snackbars
                                // are shown on the dialog's keyboard view. For 807, a dialog is
                                // opened whose button calls presentDefault.
                                if ((e.code != -1 && e.subCode != -1)) {
                                    if (e.code == 900 || e.code == 901) {
                                        YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetail());
                                        if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                                            SnackbarUtils.showSnackbar(mPaymentDialog.getKeyboardView(), pendingRecord.label, -1);
                                        }
                                    } else if (e.code == 606) {
                                        SnackbarUtils.showSnackbar(mPaymentDialog.getKeyboardView(), R.string.amn, -1);
                                    } else if (e.code == 807) {
                                        mUiHandler.postUi(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isActivityAlive()) {
                                                            return;
                                                        }
                                                        ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                                        dialog.setCanceledOnTouchOutside(false);
                                                        dialog.setMessage(R.string.aur);
                                                        dialog.setNegativeButton(R.string.kt, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                presentDefault();
                                                            }
                                                        });
                                                        mPendingDialog = dialog;
                                                        dialog.show();
                                                    }
                                        });
                                    } else {
                                        SnackbarUtils.showSnackbar(mPaymentDialog.getKeyboardView(), R.string.b9s, -1);
                                    }
                                } else {
                                    SnackbarUtils.showSnackbar(mPaymentDialog.getKeyboardView(), R.string.aqz, -1);
                                }
                            }

                            // After any error the entered password is cleared for another try and
                            // the sending dialog closed, while the password dialog stays open.
                            mUiHandler.postUi(new Runnable() {
                                @Override
                                public void run() {
                                    mPaymentDialog.resetInput();
                                    DialogUtils.dismissDialog(mSendingDialog);
                                }
                            });
                            return;
                        }
                        // On success both dialogs close, presentDefault runs and, when the
                        // arguments asked for it, the conversation with the peer opens.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(mSendingDialog);
                                if (true) {
                                    DialogUtils.dismissDialog(mPaymentDialog);
                                    presentDefault();
                                    if (mBackToConversation) {
                                        ConversationActivity.openConversation(getActivity(), mPeerId);
                                    }
                                }
                            }
                        });

                    }
                });

            }
        });
        // The dialog is shown last, after its listener is in place.
        if (!mPaymentDialog.isShowing()) {
            mPaymentDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String cointype = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_COIN_NAME);
            FileLogger.info("current:" + cointype);
            if (mWalletCoinsEntry != null && !TextUtils.isEmpty(cointype)
                    && mWalletCoinsEntry != null && mWalletCoinsEntry.coins.size() > 0) {
                int coinSize = mWalletCoinsEntry.coins.size();
                for (int index = 0; index < coinSize; index++) {
                    WalletCoinEntry entry = mWalletCoinsEntry.coins.get(index);
                    if (cointype.equals(entry.symbol)) {
                        mSelectedCoin = entry;
                        refreshCoinInfo();
                        loadCoinLimits(cointype);
                        coinChanged = true;
                        if (mUiHandler != null) {
                            mUiHandler.postUi(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing the inputs fires the watchers, so the form is
                                    // revalidated for the new coin.
                                    mAmountInput.setText("");
                                    mCountInput.setText("");
                                    showNormalState();
                                }
                            });
                        }
                        return;
                    }
                }
            }
        }
    }


    /**
     * Fetches the limit list again and picks the entry whose name equals the given symbol; with no
     * match mSelectCoinLimitInfo keeps its previous value. Only 900 and 901 errors are reported.
     */
    private void loadCoinLimits(final String cointype) {

        mUiHandler.runTask(new TaskCallback() {

            @Override
            public void run() {
                AccountManager2 accountManager = UserDataManager.getAccountManager();
                LoginEntry le = accountManager.getLoginEntry();
                if (!(le != null && le.isValid())) {
                    FileLogger.info("le:" + le + " not valid, return");
                    return;
                }

                final DonateConfig walletData = UserDataManager.getWalletManager();
                if (walletData == null) {
                    FileLogger.info("walletData:" + walletData + " not valid, return");
                    return;
                }
                mWalletManager = walletData;

                try {
                    YeeWalletApi.CurrencyList listInfo = YeeWalletApi.applyRedPacket(le, walletData.getSelectedCurrency());
                    mRedPackageListInfo = listInfo;
                    // Unlike the startup task, there is no fallback to the first entry.
                    if (listInfo.currencies != null && listInfo.currencies.size() > 0) {
                        for (int index = 0; index < listInfo.currencies.size(); index++) {
                            YeeWalletApi.CoinInfo entry = listInfo.currencies.get(index);
                            if (cointype.equals(entry.name)) {
                                mSelectCoinLimitInfo = entry;
                                break;
                            }
                        }
                    }
                    refreshLimits();
                    refreshCoinInfo();
                } catch (ApiException e) {
                    if (e.code == 900 || e.code == 901) {
                        YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetail());
                        Activity activity = getActivity();
                        if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label) && activity != null) {
                            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), pendingRecord.label, -1);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUiHandler != null) {
            mUiHandler.cancel();
        }
        DialogUtils.dismissDialog(mPendingDialog);
        mPendingDialog = null;
        DialogUtils.dismissDialog(mLoadingDialog);
        mLoadingDialog = null;
        DialogUtils.dismissDialog(mOweDialog);
        mOweDialog = null;
        DialogUtils.dismissDialog(mPaymentDialog);
        DialogUtils.dismissDialog(mSendingDialog);
        DialogUtils.dismissDialog(mConfirmDialog);
    }

    @Override
    protected int getPresentType() {
        return mFinishAnim;
    }

    @Override
    public String getPageName() {
        return "sendRedPackage";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirstResume) {
            mFirstResume = false;
        } else {
            if (mSelectedCoin != null && !coinChanged) {
                loadCoinLimits(mSelectedCoin.symbol);
            }
            coinChanged = false;
        }
    }

    /**
     * Checks in order: daily limit, total against balance, packet count range, zero amount, then
     * the per-envelope minimum and maximum. Each failure shows its notice and returns with
     * mCheckPassed false. mCheckPassed becomes true only at the end, after showNormalState, which
     * itself clears the flag. Without limit info or a coin it returns without touching the flag.
     */
    private void validateInput() {
        if (mSelectCoinLimitInfo == null) {
            return;
        }
        if (mSelectedCoin == null) {
            return;
        }
        if (mIsDayLimited) {
            // the daily limit has been reached
            mCheckPassed = false;
            return;
        }
        // Both flags are cleared first, so a count that was over the maximum stops blocking count
        // edits once fixed.
        mCheckPassed = false;
        mOverMax = false;
        String totalStr = mAmountInput.getText().toString();
        String sliceAmount = mCountInput.getText().toString();
        if (!TextUtils.isEmpty(totalStr)) {
            // The amount in scaled coin units; no fee is added for this check.
            BigInteger number = DecimalUtils.scaleUp(totalStr, mSelectedCoin.decimal).toBigInteger();
            if (number == null) {
                // if the number cannot be parsed, there is no need to continue
                showNormalState();
                return;
            }
            // if it is split pkg, to get the total amount
            if ("SPLIT".equals(mPackageType)) {
                // An empty count is taken as 1 here, so a split amount is checked alone against
                // the balance until a count is entered.
                String countStr = TextUtils.isEmpty(sliceAmount) ? "1" : sliceAmount;
                number = number.multiply(new BigInteger(countStr));
            }
            // against the balance
            BigInteger balance = new BigDecimal(mSelectCoinLimitInfo.balance).toBigInteger();
            BigInteger max = number.max(balance);
            // Over the balance: the hint and deposit button replace the balance line. Example: 500
            // needed against 400 fails, 400 against 400 passes.
            if (max.equals(number) && !max.equals(balance)) {
                mHint.setVisibility(View.VISIBLE);
                mBalance.setVisibility(View.GONE);
                mChangeCoinBtn.setVisibility(View.VISIBLE);
                mSendBtn.setEnabled(false);
                mCheckPassed = false;
                return;
            }
        }

        BigInteger count;
        BigInteger smin;
        // A group with no count stops here in the normal state, so the flag stays false; a single
        // peer counts as one packet.
        if (mIsGroup) {
            if (TextUtils.isEmpty(sliceAmount)) {
                showNormalState();
                return;
            }
            count = new BigInteger(sliceAmount);
        } else {
            sliceAmount = "1";
            count = new BigInteger(sliceAmount);
        }

        if (TextUtils.isEmpty(sliceAmount)) {
            showNormalState();
        } else {
            // min count
            smin = new BigInteger("0");
            // count.min(0) equals count when the count is zero or negative, so a count of 0 fails
            // the minimum.
            BigInteger max = count.min(smin);
            if (count.equals(max)) {
                SpannableString hint = buildStyledText(getString(R.string.akm));
                mNoticeTxtView.setText(hint);
                showCountError();
                return;
            }
            // max count
            smin = new BigInteger(String.valueOf(mSelectCoinLimitInfo.maxSliceCount));
            // Fails when the count is greater than maxSliceCount: with a maximum of 100, 101 fails
            // and 100 passes. The text is recorded for the count watcher. The amount area keeps
            // its normal colours, because only the count is marked.
            max = count.max(smin);
            if (count.equals(max) && !max.equals(smin)) {
                mOverMax = true;
                mLastCountStr = sliceAmount;
                SpannableString hint = buildStyledText(getString(R.string.akn, String.valueOf(mSelectCoinLimitInfo.maxSliceCount)));
                mNoticeTxtView.setText(hint);

                mAmountContainer.setBackgroundResource(R.color.g4);
                mAmountInput.setTextColor(getColorValue(R.color.a3));
                mAmountTitle.setTextColor(getColorValue(R.color.gg));
                mBalance.setVisibility(View.VISIBLE);
                showCountError();
                WalletReporter.reportSimple("RPSendLimits", "RPCountOverMax");
                return;
            }
        }

        // An empty amount leaves the form in the normal state without passing.
        if (TextUtils.isEmpty(totalStr)) {
            showNormalState();
            return;
        }

        if (mIsGroup && TextUtils.isEmpty(sliceAmount)) {
            showNormalState();
            return;
        }

        if (TextUtils.isEmpty(totalStr)) {
            showNormalState();
        } else {
            // The amount is parsed again without the count, so split packets are checked per
            // envelope.
            BigInteger number = DecimalUtils.scaleUp(totalStr, mSelectedCoin.decimal).toBigInteger();
            if (number == null) {
                // if the number cannot be parsed, there is no need to continue
                showNormalState();
                return;
            }
            smin = new BigInteger("0");

            FileLogger.info("number.equals=" + number.equals(smin) + ", s.length:" + totalStr.length());
            // A zero amount of one character, such as 0, shows the under-minimum hint with that
            // text. A longer zero such as 0.0 returns in the normal state without passing.
            if (number.equals(smin)) {
                if (totalStr.length() == 1) {
                    String cointype = totalStr + " " + mSelectCoinLimitInfo.name;
                    SpannableString hint = buildStyledText(getString(R.string.aki, cointype));
                    mNoticeTxtView.setText(hint);
                    showUnderMinHint();
                    WalletReporter.reportSimple("RPSendLimits", "RPSliceUnderMin");
                    return;
                } else if (totalStr.length() > 1) {
                    showNormalState();
                    return;
                }
            }
            // Random packets check the total divided by the count, using integer division: 1000
            // scaled units over 3 packets gives 333.
            if ("RANDOM".equals(mPackageType)) {
                number = number.divide(new BigInteger(sliceAmount));
            }


            // Bounds are formatted with the coin's decimals for the message and compared in scaled
            // units.
            String minTxt = DecimalUtils.formatScaled(mSelectCoinLimitInfo.minAmountPerEnvelope, mSelectedCoin.decimal);

            smin = new BigDecimal(mSelectCoinLimitInfo.minAmountPerEnvelope).toBigInteger();
            // Below minAmountPerEnvelope fails and equal passes. Example: a minimum of 100 rejects
            // 99 and accepts 100.
            if (number.min(smin).equals(number) && !number.equals(smin)) {
                String cointype = minTxt + " " + mSelectCoinLimitInfo.name;
                SpannableString hint = buildStyledText(getString(R.string.aki, cointype));
                mNoticeTxtView.setText(hint);
                showUnderMinHint();
                WalletReporter.reportSimple("RPSendLimits", "RPSliceUnderMin");
                return;
            }
            String maxTxt = DecimalUtils.formatScaled(mSelectCoinLimitInfo.maxAmountPerEnvelope, mSelectedCoin.decimal);
            smin = new BigDecimal(mSelectCoinLimitInfo.maxAmountPerEnvelope).toBigInteger();
            BigInteger max = number.max(smin);
            // Above maxAmountPerEnvelope fails; it reuses the under-minimum styling with the
            // over-maximum message.
            if (max.equals(number) && !max.equals(smin)) {
                String cointype = maxTxt + " " + mSelectCoinLimitInfo.name;
                SpannableString hint = buildStyledText(getString(R.string.akh, cointype));
                mNoticeTxtView.setText(hint);
                showUnderMinHint();
                WalletReporter.reportSimple("RPSendLimits", "RPSliceOverMax");
                return;
            }
            showNormalState();
        }
        mCheckPassed = true; // now we know all params are ok
        return;
    }

    /**
     * Appends a link to the FAQ address from the limit list. Its callers run only after
     * mSelectCoinLimitInfo is set, which happens after mRedPackageListInfo has been filled.
     */
    private SpannableString buildStyledText(String str) {
        return TransactionUiHelper.buildLinkText(str,
                getString(R.string.amc),
                mRedPackageListInfo.faq);
    }

    /**
     * Marks the amount area in the error colour, expands the notice unless it is already up, and
     * disables sending.
     */
    private void showUnderMinHint() {
        mAmountContainer.setBackgroundResource(R.color.hk);
        mAmountInput.setTextColor(getColorValue(R.color.hk));
        mAmountTitle.setTextColor(getColorValue(R.color.hk));
        // The notice expands once per error; showNormalState resets the flag.
        if (!mIsHintShowed) {
            showNotice();
            mIsHintShowed = true;
        }
        mCheckPassed = false;
        if (mIsHintShowed) {
            mSendBtn.setEnabled(false);
        }
    }

    /**
     * Restores the amount and count colours, shows the balance line, hides the over-balance hint
     * and clears mCheckPassed. A caller that passes sets the flag after this call.
     */
    private void showNormalState() {
        // hide the hint
        mAmountContainer.setBackgroundResource(R.color.g4);
        mAmountInput.setTextColor(getColorValue(R.color.a3));
        mAmountTitle.setTextColor(getColorValue(R.color.gg));
        mBalance.setVisibility(View.VISIBLE);
        mHint.setVisibility(View.GONE);
        // change back the count
        mCountDivider.setBackgroundResource(R.color.g4);
        mCountInput.setTextColor(getColorValue(R.color.a3));
        mCheckPassed = false;
        if (mIsHintShowed) {
            // only when the hint was shown, the hint needs to be changed
            mIsHintShowed = false;
            hideNotice();
        }
    }

    /**
     * Marks only the count row in the error colour and expands the notice; mCheckPassed stays as
     * validateInput cleared it.
     */
    private void showCountError() {
        mCountDivider.setBackgroundResource(R.color.hk);
        mCountInput.setTextColor(getColorValue(R.color.hk));
        if (!mIsHintShowed) {
            showNotice();
            mIsHintShowed = true;
        }
        if (mIsHintShowed) {
            mSendBtn.setEnabled(false);
        }
    }

    /**
     * Draws the selected coin's name and icon. The icon address is stored as a tag on the image
     * before anything is posted. Both the background load and its result check the tag again, so a
     * bitmap that arrives for an earlier coin is dropped.
     */
    private void refreshCoinInfo() {
        if (mSelectCoinLimitInfo != null) {
            if (mCoverIV != null) {
                mCoverIV.setTag(R.id.a3m, mSelectCoinLimitInfo.icon);
            }
            mUiHandler.postUi(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    // The posted runnable may run after the activity has started finishing.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    if (mSelectCoinLimitInfo != null) {
                        mSelectCoinTxtView.setText(mSelectCoinLimitInfo.name);
                        // A cached bitmap is used at once; otherwise a placeholder is shown while
                        // the bitmap is fetched through getSignUpNotifyAlarmIdFor.
                        Bitmap logo = (mWalletManager == null) ? null : mWalletManager.getBitmapFromCache(mSelectCoinLimitInfo.icon);
                        if (logo != null) {
                            mCoverIV.setImageBitmap(logo);
                        } else {
                            mCoverIV.setImageResource(R.drawable.ais);
                            mUiHandler.runTask(new TaskCallback() {
                                @Override
                                public void run() {
                                    if (!TextUtils.equals((String) mCoverIV.getTag(R.id.a3m),
                                            mSelectCoinLimitInfo.icon)) {
                                        return;
                                    }
                                    DonateConfig walletmanager = mWalletManager;
                                    if (walletmanager == null) {
                                        // The manager is fetched and kept if still null, as the
                                        // startup tasks may not have set it.
                                        walletmanager = UserDataManager.getWalletManager();
                                        mWalletManager = walletmanager;
                                    }
                                    if (walletmanager == null) {
                                        return;
                                    }
                                    final Bitmap bm = walletmanager.getSignUpNotifyAlarmIdFor(mSelectCoinLimitInfo.icon);
                                    if (bm != null) {
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!TextUtils.equals((String) mCoverIV.getTag(R.id.a3m),
                                                        mSelectCoinLimitInfo.icon)) {
                                                    return;
                                                }
                                                mCoverIV.setImageBitmap(bm);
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
     * Needs both the limit info and the wallet coin. The balance is formatted with the coin's
     * decimals before posting. On the UI thread it redraws the coin labels and total, then either
     * blocks sending when no packets are left today or clears the day limit and revalidates.
     */
    private void refreshLimits() {
        if (mSelectCoinLimitInfo == null || mSelectedCoin == null) {
            return;
        }

        if (mWalletManager == null) {
            mWalletManager = UserDataManager.getWalletManager();
        }

        final String balance = DecimalUtils.formatScaled(mSelectCoinLimitInfo.balance, mSelectedCoin.decimal);
        final int leftCount = mSelectCoinLimitInfo.leftRedEnvelopePerDay;
        final int leftSum = mSelectCoinLimitInfo.maxRedEnvelopePerDay;
        mUiHandler.postUi(new Runnable() {
            @Override
            public void run() {
                mCoinName.setText(mSelectCoinLimitInfo.name);
                mBalance.setText(AppContext.getContext().getString(R.string.akk) + " " + balance + " "
                        + mSelectCoinLimitInfo.name);
                mChangeCoinBtn.setVisibility(View.VISIBLE);
                mTotalCoinName.setText(mSelectCoinLimitInfo.name);
                updateTotal();
                // A leftRedEnvelopePerDay of 0 or less sets mIsDayLimited, so every later
                // validateInput fails until a refresh shows packets left again.
                if (leftCount <= 0) {
                    String limitTxt = getString(R.string.akz, leftSum, leftCount);
                    SpannableString hint = buildStyledText(limitTxt);
                    mNoticeTxtView.setText(hint);
                    showNotice();
                    mIsHintShowed = true;
                    mIsDayLimited = true;
                    mSendBtn.setEnabled(false);
                    WalletReporter.reportSimple("RPSendLimits", "RPDailyOverMax");
                } else {
                    mIsDayLimited = false;
                    validateInput();
                }
            }
        });
    }

    /**
     * Recomputes fee and total from the current inputs, with an empty amount taken as 0 and an
     * empty count as 1. Unlike the send check, split amounts are multiplied by the count before
     * the fee. Example: 200 scaled units, a count of 3 and a rate of 0.005 give 600, a fee of 3
     * and a total of 603.
     */
    private void updateTotal() {
        if (mSelectCoinLimitInfo == null || mSelectedCoin == null) {
            return;
        }
        boolean isSplit = "SPLIT".equals(mPackageType);
        String fee = mSelectCoinLimitInfo.feeRate;
        if (TextUtils.isEmpty(fee)) {
            return;
        }
        BigDecimal amount = DecimalUtils.scaleUp(
                (!TextUtils.isEmpty(mAmountInput.getText()) ? mAmountInput.getText() : "0").toString(),
                mSelectedCoin.decimal);
        if (amount == null) {
            return;
        }
        if (isSplit) {
            String countStr = mCountInput.getText().toString();
            String count = TextUtils.isEmpty(countStr) ? "1" : countStr;
            amount = amount.multiply(new BigDecimal(count));
        }
        BigDecimal feeRate = new BigDecimal(fee);
        BigDecimal zero = new BigDecimal("0");
        // The fee is the rate times the multiplied amount, kept as a decimal until formatting
        // truncates it.
        BigDecimal feeCharge = amount.multiply(feeRate);
        BigDecimal feeDecimal = DecimalUtils.scaleUp(fee, mSelectedCoin.decimal);
        if (feeDecimal != null) {
            // The free label is added when the rate, scaled by the coin's decimals, truncates to
            // zero.
            boolean isFree = feeDecimal.toBigInteger().equals(zero.toBigInteger());
            // mFeeText is kept for the confirmation dialog.
            mFeeText = DecimalUtils.formatScaled(feeCharge.toBigInteger(), mSelectedCoin.decimal) + " " + mSelectCoinLimitInfo.name;
            if (isFree) {
                mRuleLink.setText(AppContext.getContext().getString(R.string.al6,
                        mFeeText + " (" + AppContext.getContext().getString(R.string.al7) + ")"));
            } else {
                mRuleLink.setText(AppContext.getContext().getString(R.string.al6, mFeeText));
            }
        } else {
            mRuleLink.setText("");
        }
        // The total adds the fee and is truncated once, after the sum.
        String total = DecimalUtils.formatScaled(amount.add(feeCharge).toBigInteger(), mSelectedCoin.decimal);
        mTotalAmountView.setText(total);
    }

    /**
     * Must run on the UI thread. Expands the notice from 1 pixel to the cached height over 500 ms
     * by setting its layout height on each frame; the done flag stops resizing once the fraction
     * reaches 1.
     */
    private void showNotice() {
        ThreadUtils.ensureUiThread();
        // A notice that is already expanded is left as it is.
        if (mIsNoticeShown != null && mIsNoticeShown) {
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(0.5F, 1.0F) {
            boolean done = false;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (!done) {
                    View noticeView = mNoticeView;
                    noticeView.getLayoutParams().height = (int) (getNoticeViewHeight() * interpolatedTime);
                    noticeView.requestLayout();
                }
                if (interpolatedTime == 1.0F) {
                    done = true;
                }
            }
        };
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            boolean done = false;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedFraction = valueAnimator.getAnimatedFraction();
                if (!done) {
                    View noticeView = mNoticeView;
                    // The height follows the animated fraction: halfway through, a 120-pixel
                    // notice is 60 pixels tall.
                    noticeView.getLayoutParams().height = (int) (getNoticeViewHeight() * animatedFraction);
                    noticeView.requestLayout();
                }
                if (animatedFraction == 1.0F) {
                    done = true;
                }
            }
        });
        animator.setDuration(500L);
        View noticeView = mNoticeView;
        if (noticeView != null) {
            animation.setDuration(500L);
            noticeView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = noticeView.getLayoutParams();
            layoutParams.height = 1;
            noticeView.setLayoutParams(layoutParams);
            animator.setTarget(noticeView);
            animator.start();
        }
        mIsNoticeShown = true;
    }

    /**
     * Reverse of showNotice: shrinks the height from the cached value to 0 over 500 ms, then sets
     * the view GONE through a post after the last frame. The state flag is set at once, before the
     * animation ends.
     */
    private void hideNotice() {
        ThreadUtils.ensureUiThread();
        if (mIsNoticeShown != null && !mIsNoticeShown) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            boolean done = false;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedFraction = valueAnimator.getAnimatedFraction();
                if (!this.done) {
                    final View noticeView = mNoticeView;
                    // The height shrinks with 1 minus the fraction and reaches 0 on the last
                    // frame.
                    noticeView.getLayoutParams().height = (int) (getNoticeViewHeight() * (1.0F - animatedFraction));
                    noticeView.requestLayout();
                    if (animatedFraction == 1.0F) {
                        noticeView.post(new Runnable() {
                            @Override
                            public void run() {
                                noticeView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                if (animatedFraction == 1.0F) {
                    this.done = true;
                }
            }
        });
        animator.setDuration(500L);
        View noticeView = mNoticeView;
        if (noticeView != null) {
            animator.setTarget(noticeView);
            animator.start();
        }
        mIsNoticeShown = false;
    }

    /**
     * Reads the height dimension once and caches it; a value of 0 or less is read again on the
     * next call.
     */
    private int getNoticeViewHeight() {
        if (mNoticeViewHeight <= 0) {
            mNoticeViewHeight = activity.getResources().getDimensionPixelSize(R.dimen.ke);
        }
        return mNoticeViewHeight;
    }
}
