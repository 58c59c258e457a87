/*
 * Runs a coin withdrawal form: the user picks a coin, enters, pastes or scans a destination
 * address, types an amount, picks one of three fee tiers and submits through a detail dialog and
 * then a password dialog. Background work goes to taskRunner as TaskCallback objects, and view
 * updates are posted back with taskRunner.post and dropped once isActivityAlive is false.
 * onViewCreated calls loadWalletInfo, which loads precision, link type and the cached balance,
 * then queries a balance entry. That entry feeds loadFeeLevels and updateBalanceView. The fee
 * tier, the fee currency and the balance entry are shared state that validateAmount,
 * updateSubmitButton and submitWithdraw read each time they run.
 */
package ai.evroza.videochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbenex.zxing.decode.CaptureActivity;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletBalanceEntry;
import com.dalveno.library.entry.WalletCoinEntry;
import com.dalveno.library.entry.WalletCoinsEntry;
import com.dalveno.library.entry.WalletFeeBalanceEntry;
import com.dalveno.library.entry.WalletWithdrawEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fragment that is also the click listener for every tappable view it wires up; onClick dispatches
 * on view id.
 */
public class WalletWithdrawFragment extends BaseContainerFragment implements View.OnClickListener {

    private LinearLayout rootView;
    private View pasteButton;
    /**
     * Starts as the "extra_link_type" argument and is replaced by
     * walletManager.getCoinLimit(coinType) in loadWalletInfo; it is compared with the three
     * per-chain values below to choose address rules.
     */
    private int linkType;
    private ImageView coinIcon;
    private TextView coinNameView;
    private LinearLayout coinSelector;
    private TextView submitButton;
    private DonateConfig walletManager;
    /**
     * Null until loadLinkTypes has run; while null, the matching address checks are skipped and
     * validateAddress accepts any text.
     */
    private Integer btcLinkType;
    private Integer bchLinkType;
    private Integer ethLinkType;
    /**
     * Precision of the selected coin; while null the amount filter lets every keystroke through
     * and getInputAmount returns null.
     */
    private Integer decimals;

    private EditText addressInput;
    private EditText amountInput;
    private TextView addressErrorView;
    private TextView amountErrorView;
    private TextView coinTypeView;
    private TextView balanceView;
    private TextView balanceTitleView;
    /**
     * Set to true just before resetForm runs, so a text change made during that call returns early
     * from afterTextChanged; resetForm then sets it back to false.
     */
    private boolean addressValidated;
    private String coinType;
    private UserProfileManager loginManager;
    private LoginEntry loginEntry;
    private View processingView;
    private View loadingView;
    private View warningView;
    private TextView warningText;
    private Button refreshButton;
    private LinearLayout hideKeyboardLayout;
    /**
     * Last non-null balance entry; it supplies the minimum and the once, day and month limits used
     * by validation and submission.
     */
    private WalletBalanceEntry balanceEntry;
    private LoadingDialog loadingDialog;
    private ConfirmDialog withdrawDialog;
    private WalletPasswordDialog verifyDialog;
    /**
     * Set when any fadeOut animation ends; after that highlightPasteButton never shows the paste
     * button again for this fragment instance.
     */
    private boolean bannerDismissed;
    private  ClipboardManager clipboardManager;
    private ConfirmDialog oweDialog;

    private View amountUnderline;

    /**
     * fee level
     */
    private View lowFeeContainer;
    private View mediumFeeContainer;
    private View highFeeContainer;
    private ImageView lowFeeIcon;
    private ImageView mediumFeeIcon;
    private ImageView highFeeIcon;
    private TextView lowFeeLabel;
    private TextView lowFeeAmount;
    private TextView mediumFeeLabel;
    private TextView mediumFeeAmount;
    private TextView highFeeLabel;
    private TextView highFeeAmount;
    /**
     * current fee tier: 3, 5 or 7
     */
    private int feeTier = 3;
    /**
     * Fee amounts for tiers 3, 5 and 7 in the fee currency's smallest units, together with the
     * balance and precision of that currency.
     */
    private WalletFeeBalanceEntry.LevelEntry feeLevelEntry;
    private BigInteger feeBalance;
    private Integer feeDecimals;
    private static int DEFAULT_FEE_TIER = 42;

    /**
     * Currency the fee is paid in; when it equals coinType the selected fee is taken out of the
     * spendable amount.
     */
    private String feeToken;
    /**
     * Created once on the first password prompt and reused on every later attempt, so retries send
     * the same id.
     */
    private String requestId;
    /**
     * Spendable amount from the last updateBalanceView; reset to null by loadWalletInfo, and while
     * null validateAmount does not bring balanceView back.
     */
    private BigInteger pendingAmount;
    private TaskRunner taskRunner;
    /**
     * Cached balance of coinType with any fractional part dropped; null when no cached asset
     * matches.
     */
    private BigInteger availableBalance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Both arguments are optional; a missing or empty coin type falls back to the default
            // below.
            coinType = bundle.getString("extra_coin_type");
            linkType = bundle.getInt("extra_link_type");
        }
        if (TextUtils.isEmpty(coinType)) {
            coinType = "YEE";
        }
        // The runner must exist before loadLinkTypes, which submits its work to it.
        taskRunner = new TaskRunner(this);
        loadLinkTypes();
    }

    private void loadLinkTypes() {
        taskRunner.submit(new TaskCallback() {
            @Override
            public void runInBackground() {
                // The manager is fetched lazily and shared with later tasks; if it stays null the
                // three link types stay null.
                if (walletManager == null) {
                    walletManager = UserDataManager.getWalletManager();
                }
                if (walletManager != null) {
                    ethLinkType = walletManager.getCoinLimit("ETH");
                    btcLinkType = walletManager.getCoinLimit("BTC");
                    bchLinkType = walletManager.getCoinLimit("BCH");
                }
            }
        });
    }

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar titleBar) {
        super.attachPage(activity, appBar, titleBar);
        titleBar.setNavigationIcon(R.drawable.ah2);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        // A StateListAnimator whose only state is the empty set matches every view state, so the
        // app bar elevation is held at 0 (no shadow); this API exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0],
                    ObjectAnimator.ofFloat(appBar, "elevation", 0f));
            appBar.setStateListAnimator(stateListAnimator);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleBarColor(R.color.a3);
        titleBar.setTitleTextColor(getResources().getColor(R.color.a3));
        titleBar.setBackgroundResource(R.color.ep);
        titleBar.setTitle(getString(R.string.att));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        rootView = (LinearLayout) inflater.inflate(R.layout.g_, parent, false);
        pasteButton = rootView.findViewById(R.id.ys);
        pasteButton.setOnClickListener(this);
        amountUnderline = rootView.findViewById(R.id.a59);

        // These three sections of the layout are hidden on this page.
        View view = rootView.findViewById(R.id.ar7);
        view.setVisibility(View.GONE);
        view = rootView.findViewById(R.id.wx);
        view.setVisibility(View.GONE);
        view = rootView.findViewById(R.id.a5a);
        view.setVisibility(View.GONE);

        coinIcon = (ImageView) rootView.findViewById(R.id.p3);
        coinNameView = (TextView) rootView.findViewById(R.id.p9);
        coinSelector = (LinearLayout) rootView.findViewById(R.id.p4);
        coinSelector.setOnClickListener(this);

        processingView = rootView.findViewById(R.id.a6g);
        loadingView = rootView.findViewById(R.id.yn);
        warningView = rootView.findViewById(R.id.a6h);
        warningText = (TextView) rootView.findViewById(R.id.b48);
        refreshButton = (Button) rootView.findViewById(R.id.ay8);
        refreshButton.setOnClickListener(this);
        hideKeyboardLayout = (LinearLayout) rootView.findViewById(R.id.rc);
        hideKeyboardLayout.setOnClickListener(this);

        lowFeeContainer = rootView.findViewById(R.id.ai0);
        lowFeeContainer.setOnClickListener(this);
        lowFeeIcon = (ImageView) lowFeeContainer.findViewById(R.id.a3t);
        lowFeeLabel = (TextView) lowFeeContainer.findViewById(R.id.asm);
        lowFeeAmount = (TextView) lowFeeContainer.findViewById(R.id.ap3);
        mediumFeeContainer = rootView.findViewById(R.id.ahz);
        mediumFeeContainer.setOnClickListener(this);
        mediumFeeIcon = (ImageView) mediumFeeContainer.findViewById(R.id.a3t);
        mediumFeeLabel = (TextView) mediumFeeContainer.findViewById(R.id.asm);
        mediumFeeAmount = (TextView) mediumFeeContainer.findViewById(R.id.ap3);
        highFeeContainer = rootView.findViewById(R.id.ahy);
        highFeeContainer.setOnClickListener(this);
        highFeeIcon = (ImageView) highFeeContainer.findViewById(R.id.a3t);
        highFeeLabel = (TextView) highFeeContainer.findViewById(R.id.asm);
        highFeeAmount = (TextView) highFeeContainer.findViewById(R.id.ap3);
        lowFeeLabel.setText(getString(R.string.av6));
        mediumFeeLabel.setText(getString(R.string.av2));
        highFeeLabel.setText(getString(R.string.auz));

        addressErrorView = (TextView) rootView.findViewById(R.id.aoy);
        amountErrorView = (TextView) rootView.findViewById(R.id.ap4);
        coinTypeView = (TextView) rootView.findViewById(R.id.apv);
        balanceView = (TextView) rootView.findViewById(R.id.ap5);
        balanceTitleView = (TextView) rootView.findViewById(R.id.ap9);
        submitButton = (TextView) rootView.findViewById(R.id.l8);
        submitButton.setOnClickListener(this);

        addressInput = (EditText) rootView.findViewById(R.id.wr);
        amountInput = (EditText) rootView.findViewById(R.id.ws);
        // Separate watchers tell afterTextChanged which field changed; both refresh the submit
        // button.
        addressInput.addTextChangedListener(new InputWatcher(InputWatcher.KIND_ADDRESS));
        amountInput.addTextChangedListener(new InputWatcher(InputWatcher.KIND_AMOUNT));
        // Rejects amount keystrokes or pastes that would give more fraction digits than the coin's
        // precision.
        InputFilter inputFilter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend)
            {
                try {
                    if (decimals != null) {
                        // With decimals 2 the pattern is ^[0-9]+(.[0-9]{0,2})?$, so "1.2" followed
                        // by "3" gives "1.23" and is kept, while "1.23" followed by "4" gives
                        // "1.234" and is dropped.
                        String pattern = "^[0-9]+(.[0-9]{0," + decimals + "})?$";
                        // source is the character which you have entered (in case of single character input) else
                        // source could contain a string of character in case of copy-paste. FYI, start=0,
                        // end=source.length(), dstart=destination.length(), dend=dstart(in case of single character input)
                        // dest is old text present in EditText ,dstart is current cursor position inside the EditText
                        Pattern statePattern = Pattern.compile(pattern);
                        // The candidate text is built by appending source to the end of the
                        // current text, whatever the cursor position dstart is.
                        Matcher matcher = statePattern.matcher(amountInput.getText().toString()
                                + source.toString());
                        if (!matcher.matches()) {
                            // Returning an empty string tells the framework to insert nothing in
                            // place of source.
                            return "";
                        }
                    }

                    // Any exception in matching lets the input through unchanged.
                    return source;
                } catch( Throwable t ) {
                }

                return source;
            }
        };
        amountInput.setFilters(new InputFilter[]{inputFilter});
        addressInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, the one InputWatcher
                // swaps depending on whether the address is empty.
                Drawable drawable = addressInput.getCompoundDrawables()[2];
                if (drawable == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // A touch counts as on the icon when its x lies in the rightmost strip: width
                // minus right padding minus drawable width. For example, width 600, padding 20 and
                // icon 48 means x above 532.
                if (event.getX() > addressInput.getWidth()
                        - addressInput.getPaddingRight()
                        - drawable.getIntrinsicWidth()) {
                    // When the camera helper returns true the scan is not started here;
                    // onRequestPermissionsResult opens the scanner for request code 16 once the
                    // permission is granted.
                    if (PermissionChecker3.requestCameraFragment(WalletWithdrawFragment.this, 16)) {
                        return false;
                    }

                    // The same icon starts a scan when the field is empty and clears the text
                    // otherwise.
                    if (TextUtils.isEmpty(addressInput.getText().toString())) {
                        openScanner();
                        hidePasteButton();
                    } else {
                        addressInput.setText("");
                    }
                }
                // Always returns false so the EditText still handles the touch itself, including
                // focus and the cursor.
                return false;
            }
        });
        addressInput.setMaxLines(2);
        addressInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePasteButton();
            }
        });
        addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the address error and submit button are recomputed, since
                // afterTextChanged does not update the error while addressValidated is set.
                if (!hasFocus) {
                    updateSubmitButton();
                    updateAddressError();
                }
            }
        });
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the amount is revalidated before the button, because
                // validateAmount also updates the error views.
                if (!hasFocus) {
                    validateAmount();
                    updateSubmitButton();
                }
            }
        });
        // Fee rows stay INVISIBLE, keeping their layout space, until setFeeLevel has amounts to
        // show.
        hideFeeOptions();

        WalletReporter.reportSimple("YeeWalletWithdraw","YeeWalletWithdraw");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here rather than in onCreate because loadWalletInfo writes into views
        // found in onCreateView.
        loadWalletInfo();
    }

    private void showNetworkWarning() {
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                // The warning text differs depending on whether the device currently has a network
                // connection.
                if (NetworkMonitor.isConnected()) {
                    warningText.setText(getString(R.string.auj));
                } else {
                    warningText.setText(getString(R.string.auk));
                }
                // Shown on the UI thread through post, because handleBalance calls this from the
                // background task.
                warningView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideWarning() {
        warningView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        warningView.setVisibility(View.GONE);
    }

    /**
     * Hides the loading indicator and shows processingView; handleBalance calls this first whether
     * or not a balance came back.
     */
    private void showErrorState() {
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                processingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateAddressError() {
        // An empty address never shows an error; a non-empty one shows it only when
        // validateAddress rejects it.
        if (TextUtils.isEmpty(addressInput.getText().toString())) {
            addressErrorView.setVisibility(View.GONE);
        } else {
            if (isAddressValid()) {
                addressErrorView.setVisibility(View.GONE);
            } else {
                addressErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hidePasteButton() {
        // Only animates when visible, because fadeOut has no visibility check of its own.
        if (pasteButton.getVisibility() == View.VISIBLE) {
            fadeOut(pasteButton, 500).start();
        }
    }

    private void openScanner() {
        try {
            Intent intent = new Intent(activity,CaptureActivity.class);
            intent.putExtra("capture.activity.extra.title", getString(R.string.am6));
            intent.putExtra("capture.activity.extra.rect.bottom.text", getString(R.string.akb));
            // Request code 110 is matched in onActivityResult to read the scanned text.
            startActivityForResult(intent, 110);
            ActivityTransition.pageStart(activity);
        } catch (Throwable t) {
            FileLogger.error("failed to present scan qr code activity");
        }
    }

    private void loadWalletInfo() {
        // Cleared so a coin switch does not reshow the previous coin's available amount before the
        // new one is computed.
        pendingAmount = null;
        balanceView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(coinType)) {
            coinTypeView.setText(coinType);
        }
        loadCoinIcon();
        showLoading();
        taskRunner.execute(new TaskCallback() {
            @Override
            public void runInBackground() {
                if (loginManager == null) {
                    loginManager = UserDataManager.getAccountManager();
                }
                if (loginManager != null) {
                    loginEntry = loginManager.getLoginEntry();
                }
                // Fetched again on every load, so a refresh after an error retries the lookup.
                walletManager = UserDataManager.getWalletManager();
                if (walletManager != null) {
                    // Precision and link type are both updated for the current coin before the
                    // clipboard check and the balance query use them.
                    decimals = walletManager.getCoinPrecision(coinType);
                    linkType = walletManager.getCoinLimit(coinType);
                    // The clipboard check needs the updated linkType and touches views, so it is
                    // posted after linkType is set.
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            checkClipboardAddress();
                        }
                    });
                    // Read before the balance query because handleBalance, through
                    // calcAvailableAmount, needs it to compute the spendable amount.
                    availableBalance = getCoinBalance(coinType);
                    WalletBalanceEntry balance = walletManager.queryWalletBalance(loginEntry, activity, coinType);
                    handleBalance(balance);
                } else {
                    showErrorState();
                }
            }
        });
    }

    /**
     * Searches the cached coin list for the first entry whose symbol equals coinType; an amount
     * such as "12.7" becomes 12 because toBigInteger drops the fraction. Any exception, including
     * a null coinType, gives null.
     */
    private BigInteger getCoinBalance(String coinType) {
        if (walletManager == null) {
            return null;
        }
        try {
             WalletCoinsEntry coinsEntry = walletManager.getCachedCoinAssets();
             if (coinsEntry != null && coinsEntry.coins != null) {
                 for (WalletCoinEntry entry : coinsEntry.coins) {
                     if (coinType.equals(entry.symbol)) {
                         return new BigDecimal(entry.amount).toBigInteger();
                     }
                 }
             }
        } catch (Throwable t) {
            return null;
        }

        return null;
    }

    /**
     * A null balance means the query failed, so the network warning is shown and fee levels and
     * limits keep their previous values.
     */
    private void handleBalance(final WalletBalanceEntry balance) {
        showErrorState();
        if (balance == null) {
            showNetworkWarning();
            return;
        }
        hideWarning();
        balanceEntry = balance;
        // Fee levels are loaded before the view update, but loadFeeLevels hands its work to
        // taskRunner, so updateBalanceView may first run without a fee and then again from
        // setFeeTier.
        loadFeeLevels(balance);
        updateBalanceView(balance);
    }

    private void updateBalanceView(final WalletBalanceEntry entry) {
        if (entry == null) {
            return;
        }
        // The spendable amount is computed on the calling thread and kept in pendingAmount; the
        // posted block only formats and shows it.
        final BigInteger available = calcAvailableAmount(entry);
        pendingAmount = available;
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                // The balance line is shown only when the entry carries a day limit.
                if (entry.dayLimit != null) {
                    String value = getString(R.string.aug, new Object[]{"0"})
                            .concat(" ")
                            .concat(coinType);
                    // Without precision, or when formatting returns empty, the line falls back to
                    // showing 0.
                    if (decimals != null) {
                        String result = DecimalUtils.formatScaled(available, decimals);
                        if (!TextUtils.isEmpty(result)) {
                            value = getString(R.string.aug, new Object[]{result})
                                    .concat(" ")
                                    .concat(coinType);
                        }
                    }
                    balanceView.setText(value);
                    balanceView.setVisibility(View.VISIBLE);
                    // Revalidating here updates the amount error against the new spendable amount
                    // and minimum.
                    validateAmount();
                }
            }
        });
    }

    /**
     * Spendable amount in smallest units; never null, and ZERO when there is no entry or no cached
     * balance.
     */
    private BigInteger calcAvailableAmount(final WalletBalanceEntry entry) {
        if (entry == null || availableBalance == null) {
            return BigInteger.ZERO;
        }
        BigInteger available = availableBalance;
        // For example, balance 1000 with fee token equal to the coin and a selected fee of 30
        // gives 970; a fee of 1200 gives a negative result that is clamped to 0. When the fee is
        // paid in another currency the full balance stays spendable.
        if (coinType.equals(feeToken)) {
            BigInteger feeAmount = getSelectedFeeAmount();
            if (feeAmount != null) {
                available = availableBalance.subtract(feeAmount);
                if (available.compareTo(BigInteger.ZERO) <= 0) {
                    available = BigInteger.ZERO;
                }
            }
        }
        return available;
    }

    /**
     * Minimum amount for one withdrawal, ZERO when no balance entry is loaded yet.
     */
    private BigInteger getMinAmount(WalletBalanceEntry entry) {
        if (entry == null) {
            return BigInteger.ZERO;
        }
        return entry.onceDownLimit;
    }

    private void hideFeeOptions() {
        lowFeeContainer.setVisibility(View.INVISIBLE);
        mediumFeeContainer.setVisibility(View.INVISIBLE);
        highFeeContainer.setVisibility(View.INVISIBLE);
    }

    private void showFeeOptions() {
        lowFeeContainer.setVisibility(View.VISIBLE);
        mediumFeeContainer.setVisibility(View.VISIBLE);
        highFeeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the fee currency and its tier amounts from the balance entry's speeds object, keyed
     * by currency.
     */
    private void loadFeeLevels(final WalletBalanceEntry balance) {
        if (balance == null || balance.feeBalance == null) {
            return;
        }
        taskRunner.execute(new TaskCallback() {
            @Override
            public void runInBackground() {
                if (walletManager == null) {
                    walletManager = UserDataManager.getWalletManager();
                }
                if (walletManager == null) {
                    return;
                }
                JSONObject speeds = balance.feeBalance.speeds;
                if (speeds == null) {
                    return;
                }
                // This local feeToken shadows the field; the field changes only inside
                // setFeeLevel.
                String feeToken = balance.feeBalance.speedCurrency;
                if(!TextUtils.isEmpty(feeToken)) {
                    JSONObject feeSpeed = speeds.optJSONObject(feeToken);
                    if(feeSpeed != null) {
                        WalletFeeBalanceEntry.LevelEntry entry = WalletFeeBalanceEntry.parseLevel(feeSpeed);
                        if(entry != null) {
                            BigInteger feeBalance = getCoinBalance(feeToken);
                            Integer feeDecimals = walletManager.getCoinPrecision(feeToken);
                            // The preferred currency's levels are always shown, and it stays
                            // selected when its balance covers the low tier; otherwise the other
                            // currencies are tried.
                            setFeeLevel(entry, feeBalance, feeToken, feeDecimals);
                            if(selectFeeLevelIfEnough(entry, feeBalance, feeToken, feeDecimals)) {
                                return;
                            }
                        }
                    }
                }
                // Takes the first remaining currency whose cached balance covers its low-tier fee;
                // if none does, the preferred currency set above stays.
                Iterator<String> chains = speeds.keys();
                while (chains.hasNext()) {
                    String feeCurrency = chains.next();
                    if(TextUtils.equals(feeCurrency, feeToken) || TextUtils.isEmpty(feeCurrency)) {
                        continue;
                    }
                    JSONObject feeSpeed = speeds.optJSONObject(feeCurrency);
                    WalletFeeBalanceEntry.LevelEntry entry = WalletFeeBalanceEntry.parseLevel(feeSpeed);
                    BigInteger feeBalance = getCoinBalance(feeCurrency);
                    Integer feeDecimals = walletManager.getCoinPrecision(feeCurrency);
                    if(selectFeeLevelIfEnough(entry, feeBalance, feeCurrency, feeDecimals)) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * True only when the balance is positive and at least level3. For example, a balance of 50
     * with level3 40 selects that currency, while a balance of 30 does not.
     */
    private boolean selectFeeLevelIfEnough(final WalletFeeBalanceEntry.LevelEntry entry, BigInteger feeBalance, String feeToken, Integer feeDecimals) {
        if(feeBalance == null || entry == null || feeDecimals == null || feeBalance.compareTo(BigInteger.ZERO) <= 0) {
            return false;
        }
        if(feeBalance.compareTo(entry.level3) >= 0) {
            setFeeLevel(entry, feeBalance, feeToken, feeDecimals);
            return true;
        }
        return false;
    }

    /**
     * Stores the currency, levels, balance and precision on the calling thread, then posts the
     * label and tier update. A null or zero precision leaves every field and view unchanged.
     */
    private void setFeeLevel(final WalletFeeBalanceEntry.LevelEntry entry, BigInteger feeBalance, final String feeToken, final Integer feeDecimals) {
        if(entry == null || feeDecimals == null || feeDecimals == 0) {
            return;
        }
        this.feeLevelEntry = entry;
        this.feeToken = feeToken;
        this.feeDecimals = feeDecimals;
        this.feeBalance = feeBalance;
        final String level3 = DecimalUtils.formatScaled(entry.level3, feeDecimals);
        final String level5 = DecimalUtils.formatScaled(entry.level5, feeDecimals);
        final String level7 = DecimalUtils.formatScaled(entry.level7, feeDecimals);
        // Tier 5 is preselected only when the balance is strictly above level5; with level5 20 and
        // a balance of exactly 20, tier 3 is chosen.
        final boolean overMedium = feeBalance != null && feeBalance.compareTo(entry.level5) > 0;
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                if(!TextUtils.isEmpty(level3)) {
                    lowFeeAmount.setText(level3.concat(" ").concat(feeToken));
                }
                if(!TextUtils.isEmpty(level5)) {
                    mediumFeeAmount.setText(level5.concat(" ").concat(feeToken));
                }
                if(!TextUtils.isEmpty(level7)) {
                    highFeeAmount.setText(level7.concat(" ").concat(feeToken));
                }
                if (overMedium) {
                    setFeeTier(5);
                } else {
                    setFeeTier(3);
                }
                showFeeOptions();
            }
        });
    }

    /**
     * Marks one of the three rows as selected. Values other than 3, 5 and 7 leave feeTier
     * unchanged but still refresh the views.
     */
    private void setFeeTier(final int tier) {
        if (tier == 3) {
            lowFeeIcon.setImageResource(R.drawable.aqx);
            mediumFeeIcon.setImageResource(R.drawable.aqy);
            highFeeIcon.setImageResource(R.drawable.aqy);
            this.feeTier = 3;
        } else if (tier == 5) {
            lowFeeIcon.setImageResource(R.drawable.aqy);
            mediumFeeIcon.setImageResource(R.drawable.aqx);
            highFeeIcon.setImageResource(R.drawable.aqy);
            this.feeTier = 5;
        } else if (tier == 7) {
            lowFeeIcon.setImageResource(R.drawable.aqy);
            mediumFeeIcon.setImageResource(R.drawable.aqy);
            highFeeIcon.setImageResource(R.drawable.aqx);
            this.feeTier = 7;
        }
        // The spendable amount depends on the fee when the fee and coin currencies match, so both
        // the balance line and the button are recomputed.
        updateBalanceView(balanceEntry);
        updateSubmitButton();
    }

    /**
     * Fee for the current tier in the fee currency's smallest units; null before any fee level is
     * set.
     */
    private BigInteger getSelectedFeeAmount() {
        if (feeLevelEntry == null) {
            return null;
        }

        if (3 == feeTier) {
            return feeLevelEntry.level3;
        } else if (5 == feeTier) {
            return feeLevelEntry.level5;
        } else if (7 == feeTier) {
            return feeLevelEntry.level7;
        }
        return null;
    }

    /**
     * Converts the typed text to smallest units using the coin's precision; null when the field is
     * empty or precision is unknown.
     */
    private BigInteger getInputAmount() {
        String amount = amountInput.getText().toString();
        if (!TextUtils.isEmpty(amount) && decimals != null) {
            return DecimalUtils.scaleToBigInteger(amount, decimals);
        }
        return null;
    }

    /**
     * Checks run in order: empty or unparsable text hides the error, zero has its own message,
     * then the minimum, then the spendable-amount bound through isAmountValid. The balance line is
     * hidden whenever an error is shown.
     */
    private void validateAmount() {
        String amount = amountInput.getText().toString();
        BigInteger value = DecimalUtils.scaleToBigInteger(amount, decimals);
        if (TextUtils.isEmpty(amount) || value == null) {
            amountErrorView.setVisibility(View.GONE);
            if (pendingAmount != null) {
                balanceView.setVisibility(View.VISIBLE);
            }
        } else {
            if (value.equals(BigInteger.ZERO)) {
                String error = getString(R.string.auh);
                amountErrorView.setText(error);
                amountErrorView.setVisibility(View.VISIBLE);
                balanceView.setVisibility(View.GONE);
            } else {
                final BigInteger minAmount = getMinAmount(balanceEntry);
                // Below the minimum the message shows the minimum formatted at the coin's
                // precision with the coin symbol appended, and the event is reported.
                if (value.compareTo(minAmount) < 0) {
                    String error = getString(R.string.aty, new Object[]{DecimalUtils.formatScaledTo(minAmount, decimals, decimals)
                            .concat(coinType)});
                    amountErrorView.setText(error);
                    amountErrorView.setVisibility(View.VISIBLE);
                    balanceView.setVisibility(View.GONE);
                    showAmountError();
                    WalletReporter.reportSimple("YeeWalletLimits","YeeWalletSliceUnderMin");
                } else {
                    if (isAmountValid()) {
                        amountErrorView.setVisibility(View.GONE);
                        if (pendingAmount != null) {
                            balanceView.setVisibility(View.VISIBLE);
                        }
                        clearAmountError();
                    } else {
                        String error = getString(R.string.apn);
                        amountErrorView.setText(error);
                        amountErrorView.setVisibility(View.VISIBLE);
                        balanceView.setVisibility(View.GONE);
                        showAmountError();
                    }
                }
            }
        }
    }

    private void showAmountError() {
        int errorColor = getResources().getColor(R.color.lu);
        amountInput.setTextColor(errorColor);
        amountUnderline.setBackgroundColor(errorColor);
    }

    private void clearAmountError() {
        int displayColor = getResources().getColor(R.color.lv);
        amountInput.setTextColor(displayColor);
        displayColor = getResources().getColor(R.color.g4);
        amountUnderline.setBackgroundColor(displayColor);
    }

    /**
     * Valid only when the amount parses and lies between the minimum and the spendable amount,
     * both inclusive.
     */
    private boolean isAmountValid() {
        final BigInteger input = getInputAmount();
        BigInteger allowedAmount = calcAvailableAmount(balanceEntry);
        BigInteger minAmount = getMinAmount(balanceEntry);
        if (input == null ||
                allowedAmount == null ||
                input.compareTo(BigInteger.ZERO) < 0 ||
                input.compareTo(minAmount) < 0 ||
                input.compareTo(allowedAmount) > 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when there is no primary clip; otherwise the text of its first item.
     */
    private CharSequence readClipboard() {
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (!clipboardManager.hasPrimaryClip()) {
            return "";
        }
        return clipboardManager.getPrimaryClip().getItemAt(0).getText();
    }

    /**
     * Replaces the clipboard with empty text so the pasted address is not offered again.
     */
    private void clearClipboard() {
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));
    }

    private void checkClipboardAddress() {
        CharSequence text = readClipboard();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // ETH compares linkType with the literal 1, while BTC and BCH compare with their loaded
        // values; those Integer comparisons unbox, so a null value is checked first.
        boolean matched = (1 == linkType
                && TransactionUiHelper.isEthAddress(text))
                || (btcLinkType != null && btcLinkType == linkType
                && TransactionUiHelper.isBitcoinAddress(text.toString()))
                || (bchLinkType != null && bchLinkType == linkType
                && TransactionUiHelper.isBitcoinCashAddress(text.toString()));
        // The paste button is highlighted only when the clipboard text matches the current chain's
        // address format.
        if (matched) {
            highlightPasteButton();
        }
    }

    private void highlightPasteButton() {
        if (bannerDismissed) {
            return;
        }
        fadeIn(pasteButton, 500).start();
    }

    private boolean isAddressValid() {
        String address = addressInput.getText().toString();
        return validateAddress(address);
    }

    /**
     * True for the ETH and BTC link types; afterTextChanged uses it to put the cursor at the end
     * after resetForm.
     */
    private boolean isAddressCoin() {
        return (ethLinkType != null && ethLinkType == linkType)
                || (btcLinkType != null && btcLinkType == linkType);
    }

    /**
     * ETH addresses must pass the ETH format check, BTC addresses only need non-blank text, and
     * every other link type is accepted as is.
     */
    private boolean validateAddress(CharSequence address) {
        if (ethLinkType != null && ethLinkType == linkType) {
            return TransactionUiHelper.isEthAddress(address);
        }
        if (btcLinkType != null && btcLinkType == linkType) {
            return TransactionUiHelper.hasText(address);
        }
        return true;
    }

    private void updateSubmitButton() {
        String address = addressInput.getText().toString();
        String amount = amountInput.getText().toString();
        // The button is disabled through both its background and setClickable(false), so taps on
        // it do not reach onClick.
        if (!isAddressValid()
                || !isAmountValid()
                || TextUtils.isEmpty(address)
                || TextUtils.isEmpty(amount)) {
            submitButton.setBackgroundResource(R.drawable.gt);
            submitButton.setClickable(false);
        } else {
            submitButton.setBackgroundResource(R.drawable.jl);
            submitButton.setClickable(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the clipboard each time the page returns, so an address copied in another app
        // can be offered.
        checkClipboardAddress();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.l8:
                submitWithdraw();
                break;
            // Paste: hide the button, copy the clipboard text into the field with the cursor at
            // the end, empty the clipboard, then reformat through resetForm.
            case R.id.ys:
                fadeOut(pasteButton, 500).start();
                CharSequence content = readClipboard();
                addressInput.setText(content);
                addressInput.setSelection(content.length());
                clearClipboard();
                resetForm();
                break;
            case R.id.ay8:
                // The refresh button reruns the whole load, including the balance query and fee
                // levels.
                loadWalletInfo();
                break;
            case R.id.rc:
                if (!isActivityAlive()) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                }
                break;
            // The three fee rows map to tiers 7, 5 and 3.
            case R.id.ahy:
                setFeeTier(7);
                break;
            case R.id.ahz:
                setFeeTier(5);
                break;
            case R.id.ai0:
                setFeeTier(3);
                break;
            case R.id.p4:
                Bundle args = new Bundle();
                args.putString(WalletSelectCoinFragment.KEY_SELECTED_COIN, coinType);
                // Request code 111 brings back the chosen coin through onActivityResult.
                DalvenoContainerActivity.presentFragmentForResultWithAnim(activity,
                        WalletSelectCoinFragment.class, args, 111, 1);
                break;
            default:
                break;
        }
    }

    /**
     * 提交提币申请
     */
    private void submitWithdraw() {
        // Gates run in order: empty fields, address, amount range, zero, then the once, day and
        // month limits, and finally the fee balance. Each failure shows feedback and stops.
        try {
            final String address = addressInput.getText().toString();
            final String sAmount = amountInput.getText().toString();
            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(sAmount)) {
                return;
            }
            if (!isAddressValid()) {
                addressErrorView.setVisibility(View.VISIBLE);
                return;
            }
            addressErrorView.setVisibility(View.GONE);
            if (!isAmountValid()) {
                amountErrorView.setVisibility(View.VISIBLE);
                return;
            }
            amountErrorView.setVisibility(View.GONE);
            final BigInteger amount = getInputAmount();
            if (BigInteger.ZERO.equals(amount)) {
                SnackbarUtils.showSnackbar(rootView, R.string.auh, Snackbar.LENGTH_SHORT);
                return;
            }
            // Each limit is compared with this single amount: with a day limit of 4 and an amount
            // of 5 the day message appears, even when the once limit allows 5.
            if (balanceEntry != null && amount != null && amount.compareTo(balanceEntry.onceLimit) > 0) {
                String scaleAmount = DecimalUtils.formatScaled(balanceEntry.onceLimit, decimals);
                String msg = getString(R.string.auw, new Object[]{scaleAmount, coinType});
                SnackbarUtils.showSnackbar(rootView, msg, Snackbar.LENGTH_SHORT);
                WalletReporter.reportSimple("YeeWalletLimits","YeeWalletSliceOverMax");
                return;
            }
            if (balanceEntry != null && amount != null && amount.compareTo(balanceEntry.dayLimit) > 0) {
                String scaleAmount = DecimalUtils.formatScaled(balanceEntry.dayLimit, decimals);
                String msg = getString(R.string.auv, new Object[]{scaleAmount, coinType});
                SnackbarUtils.showSnackbar(rootView, msg, Snackbar.LENGTH_SHORT);
                WalletReporter.reportSimple("YeeWalletLimits","YeeWalletDailyOverMax");
                return;
            }
            if (balanceEntry != null && amount != null && amount.compareTo(balanceEntry.monthLimit) > 0) {
                String scaleAmount = DecimalUtils.formatScaled(balanceEntry.monthLimit, decimals);
                String msg = getString(R.string.auu, new Object[]{scaleAmount, coinType});
                SnackbarUtils.showSnackbar(rootView, msg, Snackbar.LENGTH_SHORT);
                WalletReporter.reportSimple("YeeWalletLimits","YeeWalletMonthlyOverMax");
                return;
            }
            final String formattedAmount = DecimalUtils.formatScaledDecimal(amount, 8, decimals);
            if (TextUtils.isEmpty(formattedAmount)) {
                return;
            }
            final BigInteger fee = getSelectedFeeAmount();
            // The selected fee must exist and must not exceed the cached balance of the fee
            // currency.
            if (fee == null || feeBalance == null || fee.compareTo(feeBalance) > 0) {
                SnackbarUtils.showSnackbar(rootView, R.string.av0, Snackbar.LENGTH_SHORT);
                return;
            }
            final String formattedFee = DecimalUtils.formatScaledDecimal(fee, 8, feeDecimals);
            int typeTitle = TransactionUiHelper.getTypeTitleRes("CHAINWITHDRAW");
            final String feeTitle;
            if (typeTitle != -1) {
                feeTitle = getString(typeTitle);
            } else {
                feeTitle = "";
            }
            // The progress dialog stays up until one of the posted branches or the error handler
            // dismisses it.
            showProgressDialog();
            taskRunner.execute(new TaskCallback() {
                @Override
                public void runInBackground() {
                    UserProfileManager profileManager = UserDataManager.getAccountManager();
                    if (profileManager == null) {
                        return;
                    }
                    LoginEntry loginEntry = profileManager.getLoginEntry();
                    if (loginEntry == null || !loginEntry.isValid()) {
                        return;
                    }
                    try {
                        // an outstanding fee blocks the withdrawal
                        Boolean isDefer = WalletApi.requestIsForfeit(loginEntry);
                        // Only an explicit false goes on to the withdrawal detail dialog; true or
                        // null shows the dialog for settling the outstanding fee.
                        if(isDefer != null && !isDefer) {
                            taskRunner.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    DialogUtils.dismissDialog(loadingDialog);
                                    withdrawDialog = ProgressDialogs.buildDetailDialog(
                                            activity, address, formattedAmount, coinType,
                                            formattedFee + " " + feeToken, "", feeTitle,
                                            linkType, walletManager, "", "", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Confirming the details opens the password prompt
                                                    // with the already scaled amount.
                                                    showPasswordDialog(amount);
                                                    DialogUtils.dismissDialog(withdrawDialog);
                                                }
                                            });
                                    withdrawDialog.show();
                                    logFeeEvent();
                                }
                            });
                        } else {
                            taskRunner.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    DialogUtils.dismissDialog(loadingDialog);
                                    ContractTransferTracker.logEvent("pg_owe_show", "withdrawal");
                                    oweDialog = DialogFactory.showConfirmDialog(activity,
                                            getString(R.string.wc),
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Its positive button opens the fee record list with
                                            // "pay.fee.list.key" set.
                                            Bundle args = new Bundle();
                                            args.putBoolean("pay.fee.list.key", true);
                                            DalvenoContainerActivity.presentFragmentWithAnim(getActivity(),
                                                    ContractRecordFragment.class, args, -1);
                                            ContractTransferTracker.logEvent("btn_owe_pay", "withdrawal");
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogUtils.dismissDialog(oweDialog);
                                            ContractTransferTracker.logEvent("btn_owe_no", "withdrawal");
                                        }
                                    });
                                }
                            });
                        }
                    } catch (ApiException ex) {
                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(loadingDialog);
                            }
                        });
                        // A response code or status of -1 gets its own message; codes 900 and 901
                        // show the label parsed from the error detail, 606 a separate message, and
                        // anything else a generic one.
                        if (ex.responseCode == -1 || ex.statusNo == -1) {
                            SnackbarUtils.showSnackbar(activity, R.string.aqz, Snackbar.LENGTH_SHORT);
                        } else {
                            if (ex.responseCode == 900 || ex.responseCode == 901) {
                                YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(ex.getDetailMessage());
                                if (!TextUtils.isEmpty(pendingRecord.label)) {
                                    SnackbarUtils.showSnackbar(activity, pendingRecord.label, Snackbar.LENGTH_SHORT);
                                }
                            } else if (ex.responseCode == 606) {
                                SnackbarUtils.showSnackbar(activity, R.string.amn, Snackbar.LENGTH_SHORT);
                            } else {
                                SnackbarUtils.showSnackbar(activity, R.string.b9s, Snackbar.LENGTH_SHORT);
                            }
                        }
                    }
                }
            });
        } catch (Throwable t) {
            // Any other failure while building the request is only logged, and only when debug
            // logging is on.
            if (DebugFlags.enabled) {
                FileLogger.info("[YEE_WALLET] " + t.getMessage());
            }
        }
    }

    /**
     * Reports coinType under the fee token key together with a label for the selected tier.
     */
    private void logFeeEvent() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("YeeWalletFeeToken", coinType);
        if (feeTier == 3) {
            map.put("YeeWalletType", "YeeWalletFeeLow");
        } else if (feeTier == 5) {
            map.put("YeeWalletType", "YeeWalletFeeMedium");
        } else if (feeTier == 7) {
            map.put("YeeWalletType", "YeeWalletFeeHigh");
        }
        WalletReporter.reportMapDefault("YeeWalletFee", map);
    }

    /**
     * 密码认证弹窗
     */
    private void showPasswordDialog(final BigInteger amount) {
        // Kept across password retries and dialog reopenings, so repeated submissions reuse one
        // id.
        if (TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        // Any earlier prompt is dismissed first, so only one password dialog is open at a time.
        DialogUtils.dismissDialog(verifyDialog);
        verifyDialog = new WalletPasswordDialog(activity);
        verifyDialog.setAuthHandler(taskRunner);
        verifyDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(String password) {
                // When offline the typed password is cleared and a message is shown inside the
                // dialog, without calling the wallet.
                if (!NetworkMonitor.isConnected()) {
                    verifyDialog.resetInput();
                    SnackbarUtils.showSnackbar(verifyDialog.findViewById(R.id.ag9), getString(R.string.aqz), Snackbar.LENGTH_SHORT);
                    return;
                }
                submitTransaction(password, amount);
            }
        });
        verifyDialog.show();
    }

    /**
     * 调用链上服务
     */
    private void submitTransaction(final String password, final BigInteger amount) {
        // Withdraws with the given password, the amount in smallest units, the fee currency and
        // the tier value, then closes the page on success.
        showProgressDialog();
        taskRunner.execute(new TaskCallback() {
            @Override
            public void runInBackground() {
                if (walletManager == null) {
                    return;
                }
                // The login entry is loaded lazily when loadWalletInfo has not set it; without one
                // nothing is sent.
                if (loginEntry == null) {
                    UserProfileManager loginManager = UserDataManager.getAccountManager();
                    if (loginManager != null) {
                        loginEntry = loginManager.getLoginEntry();
                    }
                }
                if (loginEntry == null) {
                    return;
                }
                final String address = addressInput.getText().toString();

                View dialogView = verifyDialog.findViewById(R.id.ag9);
                //校验密码成功, 链上调用
                final WalletWithdrawEntry entry = walletManager.withdrawFromWallet(loginEntry,
                        WalletWithdrawFragment.this, dialogView, coinType, password,
                        amount.toString(), feeToken, address, String.valueOf(feeTier),
                        verifyDialog, balanceEntry, coinType, requestId);
                taskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }
                        DialogUtils.dismissDialog(loadingDialog);
                        // A null result keeps the password dialog open with its input cleared so
                        // the user can retry; a result broadcasts success, sets RESULT_OK and
                        // leaves the page.
                        if (entry == null) {
                            verifyDialog.resetInput();
                        } else {
                            BroadcastHelper.send("action_withdraw_success");
                            DialogUtils.dismissDialog(verifyDialog);
                            setResultCode(Activity.RESULT_OK);
                            presentDefault();
                        }
                    }
                });
            }
        });
    }

    /**
     * One progress dialog is created lazily and reused, and it is shown only when not already
     * visible.
     */
    private void showProgressDialog() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createProgressDialog(activity, "");
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Reformats the address field through the helper for the current link type and clears
     * addressValidated.
     */
    private void resetForm() {
        TransactionUiHelper.highlightAddress(activity, addressInput, linkType, walletManager);
        addressValidated = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed and taskRunner shut down, so later posted updates find no
        // dialogs or runner in use.
        DialogUtils.dismissDialog(withdrawDialog);
        withdrawDialog = null;
        DialogUtils.dismissDialog(verifyDialog);
        if(taskRunner != null) {
            taskRunner.shutdown();
        }
        DialogUtils.dismissDialog(oweDialog);
        oweDialog = null;
        DialogUtils.dismissDialog(loadingDialog);
    }

    /**
     * One watcher per field; the kind decides whether the address or the amount logic runs after a
     * change.
     */
    public class InputWatcher implements TextWatcher {

        static final int KIND_ADDRESS = 0;
        static final int KIND_AMOUNT = 1;

        private int inputKind;

        public InputWatcher(int inputKind) {
            this.inputKind = inputKind;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every change, in either field, swaps the address field's right-hand icon depending
            // on whether the address is empty; the touch listener reads that icon.
            String address = addressInput.getText().toString();
            if (TextUtils.isEmpty(address)) {
                addressInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.aq_, 0);
            } else {
                addressInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.aqw, 0);
            }
            updateSubmitButton();
            if (inputKind == KIND_ADDRESS) {
                // Typing in the address field dismisses the paste button, and fadeOut also sets
                // bannerDismissed.
                if (pasteButton.getVisibility() == View.VISIBLE) {
                    fadeOut(pasteButton, 500).start();
                }
                if (addressValidated) {
                    return;
                }
                if (TextUtils.isEmpty(address)) {
                    addressErrorView.setVisibility(View.GONE);
                } else {
                    // Once a typed address is valid, resetForm reformats it, with addressValidated
                    // set during the call to stop re-entry.
                    if (validateAddress(address)) {
                        addressValidated = true;
                        resetForm();
                        if (isAddressCoin()) {
                            addressInput.setSelection(address.length());
                        }
                    }
                }
            } else if (inputKind == KIND_AMOUNT){
                validateAmount();
            }
        }
    }

    /**
     * Sets alpha to 0 and makes the view visible before the animation, so it does not appear at
     * full opacity first; the caller must call start.
     */
    ObjectAnimator fadeIn(final View view, final long duration) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));
        animator.setDuration(duration);
        animator.setInterpolator(new OvershootInterpolator());
        return animator;
    }

    /**
     * When the animation ends the view is GONE and bannerDismissed becomes true, so later
     * clipboard matches no longer show the paste button.
     */
    ObjectAnimator fadeOut(final View view, final long duration) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f));
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
                bannerDismissed = true;
            }
        });
        animator.setInterpolator(new AnticipateOvershootInterpolator());
        return animator;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 110 carries the scanned text in the "result" extra; empty text shows the
        // invalid-scan message.
        if (requestCode == 110 && data != null) {
            String result = data.getStringExtra("result");
            if (TextUtils.isEmpty(result)) {
                SnackbarUtils.showSnackbar(rootView, getString(R.string.av5), Snackbar.LENGTH_SHORT);
                return;
            }
            try {
                if (ethLinkType != null && ethLinkType == linkType) {
                    QrResult qrResult = QrResult.parse(result);
                    if (qrResult == null){
                        SnackbarUtils.showSnackbar(rootView, getString(R.string.av5), Snackbar.LENGTH_SHORT);
                        return;
                    }
                    // The ETH path parses the QR text, lowercases it and fills the field only when
                    // it passes the ETH address check.
                    String address = qrResult.getText().toLowerCase();
                    if (TransactionUiHelper.isEthAddress(address)) {
                        addressInput.setText(address);
                    } else {
                        SnackbarUtils.showSnackbar(rootView, getString(R.string.av5), Snackbar.LENGTH_SHORT);
                    }
                } else if (btcLinkType != null && btcLinkType == linkType) {
                    // The BTC path removes every "bitcoin:" occurrence and keeps any non-blank
                    // remainder; other link types take the text unchanged.
                    String address = result.replaceAll("bitcoin:", "");
                    if (TransactionUiHelper.hasText(address)) {
                        addressInput.setText(address);
                    } else {
                        SnackbarUtils.showSnackbar(rootView, getString(R.string.av5), Snackbar.LENGTH_SHORT);
                    }
                } else {
                    addressInput.setText(result);
                }
            } catch (Throwable t) {
                if (DebugFlags.enabled) {
                    FileLogger.info("[YEE_WALLET] " + t.getMessage());
                }
            }
        } else if (requestCode == 111
                && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
            if (TextUtils.isEmpty(name)) {
                return;
            }
            coinType = name;
            loadWalletInfo();
        }
    }

    /**
     * Shows a placeholder icon and the coin name at once, then replaces the icon with a bitmap
     * from the wallet manager's cache or, failing that, from its second lookup.
     */
    private void loadCoinIcon() {
        if (TextUtils.isEmpty(coinType)) {
            return;
        }
        coinIcon.setImageResource(R.drawable.ais);
        coinNameView.setText(coinType);
        if (taskRunner == null) {
            return;
        }
        taskRunner.execute(new TaskCallback() {
            @Override
            public void runInBackground() {
                if (walletManager == null) {
                    walletManager = UserDataManager.getWalletManager();
                }
                if (walletManager == null) {
                    return;
                }
                WalletCoinEntry entry = walletManager.getCoinEntryByDisplay(coinType);
                if (entry != null && !TextUtils.isEmpty(entry.icon)) {
                    final Bitmap iconBitmap = walletManager.getBitmapFromCache(entry.icon);
                    Bitmap newBitmap = iconBitmap;
                    if (newBitmap == null) {
                        newBitmap = walletManager.getSignUpNotifyAlarmIdFor(entry.icon);
                    }
                    if (newBitmap != null) {
                        final Bitmap finalNewBitmap = newBitmap;
                        taskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                coinIcon.setImageBitmap(finalNewBitmap);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 16 is the camera request made by the address field's touch listener; granting it
        // opens the scanner that the tap could not start.
        if (16 == requestCode
                && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            openScanner();
        }
    }

    @Override
    public String getPageName() {
        return "YCWalletWithdrawFragment";
    }
}
