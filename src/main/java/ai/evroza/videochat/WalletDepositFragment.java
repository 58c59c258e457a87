/*
 * Shows a deposit screen for one coin, whose code comes from the arguments and defaults to "YEE".
 * A background task loads the user's deposit address and limits, then the UI thread renders the
 * address text, a QR code and a description with a clickable link. loadWalletData drives each
 * load, showAddress renders either the content or the empty state, and each UI update posted from
 * a task first checks isActivityAlive. For BCH, a toggle switches between the address and
 * cashAddress fields of the cached entry without loading again. Tapping the coin row opens
 * WalletSelectCoinFragment with request code 16, and onActivityResult reloads the screen for the
 * coin that comes back.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletCoinAddressEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * 钱包 - 充值
 */
public class WalletDepositFragment extends BaseFragment implements View.OnClickListener {
    private TaskRunner            taskRunner;
    private FrameLayout           rootView;
    private FrameLayout           loadingContainer;
    private View                  errorView;
    private Button                actionButton;
    private TextView              addressText;
    private FrameLayout           addressContainer;
    private ImageView             qrImage;
    private TextView              copyText;
    private LinearLayout          anchorRow;
    private View                  contentView11;
    private TextView              addressValue;
    private TextView              descriptionText;
    private TextView              toggleView;
    /**
     * The last entry loaded for coinType. The BCH toggle re-renders from it, and showAddress
     * rewrites its desc in place.
     */
    private WalletCoinAddressEntry addressEntry;
    private TextView              hintText;
    private EditText              amountInput;
    private TextView              emptyText;
    /**
     * When true, the screen shows the entry's address field; when false, its cashAddress field. It
     * is reset to true whenever a new coin is chosen.
     */
    private boolean               useFirstAddress = true;
    /**
     * The coin code that is shown and queried. onCreate never leaves it empty, and
     * onActivityResult ignores empty results, so it stays non-null for toLowerCase.
     */
    private String                coinType;
    private ImageView             coinIcon;
    private TextView              coinNameText;
    private View                  coinSelectRow;
    private DonateConfig      coinManager;
    /**
     * Set from getCoinPrecision. showAddress scales both minLimit and fee by this value.
     */
    private Integer               minLimitPrecision;
    /**
     * Set from getCoinLimit and passed only to highlightAddress.
     */
    private Integer               feePrecision;
    private UserProfileManager    accountSession;
    private LoginEntry 	 		  loginEntry;           //  登录信息

    private ClipboardManager clipboardManager;

    /**
     * The reasonLink of the most recently rendered entry. Both the inline link span and the
     * address container click read it.
     */
    private String pendingUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            coinType = args.getString("extra_coin_type");
        }

        // A missing or empty argument falls back to YEE, so updateBchToggle and the title
        // formatting always get a value.
        if (TextUtils.isEmpty(coinType)) {
            coinType = "YEE";
        }

        taskRunner = new TaskRunner(this);
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar titleBar) {
        titleBar.setNavigationIcon(R.drawable.ah2);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        // The animator has a single state that matches every state set and pins the app bar
        // elevation to 0, which removes its shadow. StateListAnimator exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[]{}, ObjectAnimator.ofFloat(appBar, "elevation", 0));
            appBar.setStateListAnimator(stateListAnimator);
        }
    }

    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        setTitleBarColor(R.color.a3);
        titleBar.setTitleTextColor(getResources().getColor(R.color.a3));
        titleBar.setBackgroundResource(R.color.ep);
        // The title formats coinType into a string resource; refreshTitles repeats this after each
        // coin change.
        titleBar.setTitle(getString(R.string.as1,coinType));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(R.layout.g1, container, false);
        anchorRow = (LinearLayout) rootView.findViewById(R.id.rc);
        descriptionText = (TextView) rootView.findViewById(R.id.asy);
        contentView11 = rootView.findViewById(R.id.ym);
        addressContainer = (FrameLayout) rootView.findViewById(R.id.ys);
        addressText = (TextView) rootView.findViewById(R.id.asx);
        emptyText = (TextView) rootView.findViewById(R.id.b48);

        anchorRow.setOnClickListener(this);

        addressContainer.setOnClickListener(WalletDepositFragment.this);
        addressText.setOnClickListener(WalletDepositFragment.this);

        addressContainer.setVisibility(View.GONE);

        hintText = (TextView) rootView.findViewById(R.id.ap9);

        amountInput = (EditText) rootView.findViewById(R.id.ws);
        addressValue = (TextView) rootView.findViewById(R.id.aow);
        qrImage = (ImageView) rootView.findViewById(R.id.a47);
        copyText = (TextView) rootView.findViewById(R.id.ku);
        copyText.setOnClickListener(this);

        loadingContainer = (FrameLayout) rootView.findViewById(R.id.yp);
        errorView = rootView.findViewById(R.id.a6o);
        actionButton = (Button) rootView.findViewById(R.id.ay8);
        actionButton.setOnClickListener(this);
        // loadWalletData, called below, hides this container again. It reappears only when
        // showAddress renders a non-empty desc.
        addressContainer.setVisibility(View.VISIBLE);

        toggleView = (TextView) rootView.findViewById(R.id.aox);
        toggleView.setOnClickListener(this);

        coinIcon = (ImageView) rootView.findViewById(R.id.p3);
        coinNameText = (TextView) rootView.findViewById(R.id.p9);

        descriptionText.setMovementMethod(new ScrollingMovementMethod());

        coinSelectRow = rootView.findViewById(R.id.anb);
        coinSelectRow.setOnClickListener(this);

        // Both the coin row and the content card get a 3dp shadow; setElevation needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            coinSelectRow.setElevation(ScreenUtils.dpToPx(3));
            contentView11.setElevation(ScreenUtils.dpToPx(3));
        }

        // The label is set before loading so it matches useFirstAddress. The load may still hide
        // the toggle when the entry has no cashAddress.
        updateBchToggle();
        loadWalletData();
        WalletReporter.reportSimple("YeeWalletDeposit", "YeeWalletDeposit");

        return rootView;
    }

    /**
     * 如果当前币种是 BCH 显示切换按钮
     */
    private void updateBchToggle() {
        // The comparison ignores case, so BCH and bch both show the toggle. Its label shows which
        // of the two addresses is currently displayed.
        if (coinType.toLowerCase().equals("bch")) {
            toggleView.setVisibility(View.VISIBLE);
            if (useFirstAddress) {
                toggleView.setText(getString(R.string.as2));
            } else {
                toggleView.setText(getString(R.string.as3));
            }
        } else {
            toggleView.setVisibility(View.GONE);
        }
    }

    private void refreshTitles() {
        descriptionText.setText(getString(R.string.ary, coinType));
        titleBar.setTitle(getString(R.string.as1,coinType));
    }
    
    /**
     * 加载币种地址数据
     */
    private void loadWalletData() {
        // Content and the description link are hidden first, so the previous coin's data does not
        // stay visible while the new one loads.
        showLoading();
        addressContainer.setVisibility(View.GONE);
        refreshTitles();
        loadCoinIcon();
        // Account, wallet and address lookups run off the UI thread. Every view change is posted
        // back through runOnUiThread.
        taskRunner.runBackgroundTask(new TaskCallback() {
            @Override
            public void execute() {
                // The account session is fetched once and kept. loginEntry is re-read on each
                // load, stays null without a session, and is passed to queryWalletAddress either
                // way.
                if(accountSession == null) {
                    accountSession = UserDataManager.getAccountManager();
                }
                if(accountSession != null) {
                    loginEntry = accountSession.getLoginEntry();
                }
                coinManager = UserDataManager.getWalletManager();
                if(coinManager != null) {
                    // Both limits are read before the address query, so they are set by the time
                    // showAddress formats amounts.
                    minLimitPrecision = coinManager.getCoinPrecision(coinType);
                    feePrecision = coinManager.getCoinLimit(coinType);
                    addressEntry = coinManager.queryWalletAddress(loginEntry, activity, coinType);
                    // An entry without a cashAddress hides the BCH toggle, because there is
                    // nothing to switch to.
                    if(addressEntry != null && TextUtils.isEmpty(addressEntry.cashAddress))
                    {
                        taskRunner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!WalletDepositFragment.this.isActivityAlive()) {
                                    return;
                                }
                                toggleView.setVisibility(View.GONE);
                            }
                        });
                    }
                    showAddress(addressEntry);
                } else {
                    // A missing wallet manager is handled like a missing address and ends in the
                    // empty state.
                    showAddress(null);
                }
            }
        });
    }

    private void showAddress(final WalletCoinAddressEntry addressEntry) {
        // A null entry or an empty address field shows the empty state, even when cashAddress has
        // a value.
        if (addressEntry == null || TextUtils.isEmpty(addressEntry.address)) {
            taskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!WalletDepositFragment.this.isActivityAlive()) {
                        return;
                    }
                    hideLoadingView();
                    showEmptyState();
                }
            });
        } else {
            // QR encoding runs on the calling thread. That is the loader's background thread, or
            // the UI thread when the toggle calls showAddress.
            final String real = useFirstAddress ? addressEntry.address : addressEntry.cashAddress;
            loadQrCode(real);

            taskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!WalletDepositFragment.this.isActivityAlive()) {
                        return;
                    }
                    hideLoadingView();
                    hideErrorState();
                    contentView11.setVisibility(View.VISIBLE);

                    addressValue.setText(useFirstAddress ? addressEntry.address : addressEntry.cashAddress);
                    TransactionUiHelper.highlightAddress(activity, addressValue, feePrecision, coinManager);

                    // The description and its link appear only for a non-empty desc; otherwise the
                    // container keeps its current visibility.
                    if (!TextUtils.isEmpty(addressEntry.desc)) {
                        // Both amounts are scaled by minLimitPrecision and printed as plain
                        // decimals, for example without exponent notation.
                        String min = DecimalUtils.scaleDown(addressEntry.minLimit, minLimitPrecision).toPlainString();
                        String fee = DecimalUtils.scaleDown(addressEntry.fee, minLimitPrecision).toPlainString();
                        if (min == null) {
                            min = "";
                        }
                        if (fee == null) {
                            fee = "";
                        }
                        // Because desc is overwritten in place, a later re-render from the toggle
                        // finds no placeholders left and keeps the already filled text.
                        addressEntry.desc = addressEntry.desc.replaceAll("%minLimit", min);
                        addressEntry.desc = addressEntry.desc.replaceAll("%fee", fee);

                        // Worked example: a 7-character desc and a 4-character reasonDesc make an
                        // 12-character text, so the link span below covers 8..12. A null
                        // reasonDesc appends nothing after the space and gives a zero-length span
                        // at the end.
                        String originalText = addressEntry.desc + " " + (addressEntry.reasonDesc != null ? addressEntry.reasonDesc : "");
                        int linkTextLength = addressEntry.reasonDesc != null ? addressEntry.reasonDesc.length() : 0;
                        SpannableString spannableString = new SpannableString(originalText);

                        // Kept in a field so that both the span's listener and the container click
                        // open the latest link.
                        pendingUrl = addressEntry.reasonLink;

                        ColoredClickableSpan span = new ColoredClickableSpan(R.color.mr, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openUrl(pendingUrl);
                            }
                        });

                        // The span covers only the trailing reasonDesc, measured back from the end
                        // of the text.
                        spannableString.setSpan(span, originalText.length() - linkTextLength, originalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        addressText.setText(spannableString);
                        // LinkMovementMethod is what delivers taps on the text to the clickable
                        // span.
                        addressText.setMovementMethod(LinkMovementMethod.getInstance());
                        addressContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 打开 Url
     *
     * @param pendingUrl 地址
     */
    private void openUrl(String pendingUrl) {
        // A null or empty link does nothing, so an entry without reasonLink leaves the link inert.
        if (TextUtils.isEmpty(pendingUrl)) {
            return;
        }

        // The URL is encoded and appended to the in-app web route. An unparsable action is ignored.
        UiAction action = UiAction.parse("evbenex://ui/web?url=" + Uri.encode(pendingUrl));
        if (action == null) {
            return;
        }
        action.dispatch(activity);
    }

    private void showEmptyState() {
        // The empty message depends on connectivity: one text when connected, another when
        // offline.
        if (NetworkMonitor.isConnected()) {
            emptyText.setText(getString(R.string.as0));
        } else {
            emptyText.setText(getString(R.string.aqz));
        }
        errorView.setVisibility(View.VISIBLE);
        contentView11.setVisibility(View.GONE);
    }

    private void hideErrorState() {
        errorView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
        contentView11.setVisibility(View.GONE);
    }

    private void hideLoadingView() {
        loadingContainer.setVisibility(View.GONE);
    }

    private void loadQrCode(String content) {
        // The QR code is a 216dp square, and the last argument passes 30dp. The bitmap is built on
        // the caller's thread and set on the UI thread.
        int QR_CODE_WIDTH = ScreenUtils.dpToPx(216);
        int QR_CODE_HEIGHT = QR_CODE_WIDTH;
        final Bitmap qrBitmap = QrCodeEncoder.createQrBitmap(content, QR_CODE_WIDTH, QR_CODE_HEIGHT, null, 0, ScreenUtils.dpToPx(30));

        taskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!WalletDepositFragment.this.isActivityAlive()) {
                    return;
                }
                qrImage.setImageBitmap(qrBitmap);
            }
        });
    }

    /**
     * Taps are dispatched by comparing the clicked view against the stored view fields.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == copyText || v == contentView11) {
            // This copies the text currently displayed, so after the BCH toggle it copies the
            // cashAddress.
            copyToClipboard(addressValue.getText().toString());
            SnackbarUtils.showSnackbar(activity, R.string.aqe, Snackbar.LENGTH_SHORT);
        } else if (v == addressContainer || v == addressText) {
            openUrl(pendingUrl);
        } else if (v == actionButton) {
           loadWalletData();
        } else if (v == coinSelectRow) {
            Bundle bundle = new Bundle();
            bundle.putString(WalletSelectCoinFragment.KEY_SELECTED_COIN, coinType);
            // Request code 16 is the one onActivityResult checks for.
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, WalletSelectCoinFragment.class, bundle, 16, 1);
        } else if (v == toggleView) {
            // The toggle flips the flag, relabels itself and re-renders from the cached entry
            // without querying again.
            useFirstAddress = !useFirstAddress;
            updateBchToggle();
            showAddress(addressEntry);
        }
    }

    private void copyToClipboard(String s) {
        // The clipboard service is looked up on first use and reused afterwards.
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, s));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskRunner != null) {
            taskRunner.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the coin picker's OK result is handled. The coin name is read from BACK_COIN_NAME,
        // which WalletSelectCoinFragment puts in finishWithReason.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            String backCoin = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
            if (TextUtils.isEmpty(backCoin)) {
                return;
            }
            // A new coin always starts on its first address. The load starts before the toggle is
            // relabeled, and the load's background result may still hide the toggle.
            useFirstAddress = true;
            coinType = backCoin;
            loadWalletData();
            updateBchToggle();
        }
    }

    /**
     * 读取界面的币种图标和币种名称
     */
    private void loadCoinIcon() {
        // A placeholder icon and the coin code are shown at once; the real icon is loaded in the
        // background.
        if (TextUtils.isEmpty(coinType)) {
            return;
        }
        coinIcon.setImageResource(R.drawable.ais);
        coinNameText.setText(coinType);
        if (taskRunner == null) {
            return;
        }
        taskRunner.runInBackground(new TaskCallback() {
            @Override
            public void doInBackground() {
                if(coinManager == null) {
                    coinManager = UserDataManager.getWalletManager();
                }
                if(coinManager == null) {
                    return;
                }
                WalletCoinEntry coinEntry = coinManager.getCoinEntryByDisplay(coinType);
                if (coinEntry == null || TextUtils.isEmpty(coinEntry.icon)) {
                    return;
                }
                // The icon is looked up in the cache first, then through
                // getSignUpNotifyAlarmIdFor. If both return null, the placeholder stays.
                Bitmap bitmap = coinManager.getBitmapFromCache(coinEntry.icon);

                if (bitmap==null){
                    bitmap = coinManager.getSignUpNotifyAlarmIdFor(coinEntry.icon);
                }

                if (bitmap != null) {
                    final Bitmap iconBitmap = bitmap;
                    taskRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            coinIcon.setImageBitmap(iconBitmap);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void presentDefault() {
        // RESULT_OK is set before closing, so the caller always receives an OK result from this
        // screen.
        setResultCode(Activity.RESULT_OK);
        super.presentDefault();
    }

    @Override
    public String getPageName() {
        return "yc_tbh_result_pager";
    }
}
