/*
 * Shows and edits a wallet's display settings: the selected legal currency, the coin unit,
 * password setup or change, email binding, and an optional payment-list entry. onCreate builds the
 * TaskRunner and registers a broadcast listener for two email actions, and onDestroy releases and
 * unregisters them. onCreateView wires every clickable item to this fragment's onClick, then reads
 * the wallet manager on a background task and posts the resulting texts back to the UI, checking
 * isUiAvailable first. Currency picks come back through onActivityResult under request code 100,
 * and presentDefault returns the final currency and coin unit to the caller with result code 200.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.webview.AppProcessWebViewActivity;

/**
 * A single onClick serves every item, choosing the action by comparing the clicked view against
 * the stored item fields.
 */
public class DigitalCurrencySettingsFragment extends BaseFragment implements
        View.OnClickListener
{
    private LinearLayout currencyItem;
    private LinearLayout   passwordChangeItem;
    private LinearLayout   unitItem;
    private TextView       currencyTitle;
    private TextView       currencyValue;
    private TextView       currencyCodeText;
    private TextView       coinCurrencyText;
    private LinearLayout   rootView;
    private TextView setPasswordTitle;
    private TextView setPasswordHint;
    private TextView emailTitle;
    private TextView emailStatus;
    private FrameLayout badgeLayout;

    /**
     * Both start null, are filled by the background load in onCreateView, can be replaced by
     * picker results, and are sent back in presentDefault.
     */
    private String  currency;
    private String  coinCurrency;
    /**
     * Set on the background task in onCreateView and loaded again lazily by the email click if it
     * is still null.
     */
    private YeeWalletManager walletAccount;
    /**
     * Kept apart from walletAccount and used only by the broadcast listener, which fills it on
     * first need.
     */
    private YeeWalletManager cachedWalletAccount;
    /**
     * Created in onCreate before onCreateView uses it, and released in onDestroy, so the listener
     * checks it for null before posting.
     */
    private TaskRunner                uiThreadRunner;

    private View                       setPasswordItem;
    private View                       emailItem;

    @Override
    protected void initTitleBar(DalvenoContainerActivity dalvenoContainerActivity, AppBarLayout appBarLayout, YCTitleBar ycTitleBar) {
        ycTitleBar.setNavigationIcon(R.drawable.ah2);
        // Toolbar back goes through presentDefault, so the chosen currencies are returned as a
        // result.
        ycTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        // Remove the app bar shadow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            // An empty state set matches every view state, so the bar's elevation is held at zero
            // whatever its state; the guard exists because StateListAnimator needs API 21.
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appBarLayout, "elevation", 0.0f));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitleBarColor(R.color.a3);

        int color=getResources().getColor(R.color.a3);

        titleBar.setTitleTextColor(color);
        titleBar.setBackgroundResource(R.color.ep);
        titleBar.setTitle(R.string.asa);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiThreadRunner = new TaskRunner(this);
        BroadcastHelper.register(broadcastListener, "action.bind_email_success");
        BroadcastHelper.register(broadcastListener, "action.switch.email_verify");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view for the framework to
        // attach.
        rootView = (LinearLayout) inflater.inflate(R.layout.g2, container, false);
        currencyItem = (LinearLayout) rootView.findViewById(R.id.a77);
        currencyItem.setOnClickListener(this);
        // Each item reuses the same child ids for its title and value, so the lookup is scoped to
        // the item rather than the root; the same holds for the password and email items.
        currencyTitle = (TextView) currencyItem.findViewById(R.id.b4s);
        currencyCodeText = (TextView) currencyItem.findViewById(R.id.b4r);

        passwordChangeItem = (LinearLayout)rootView.findViewById(R.id.a6i);
        unitItem = (LinearLayout) rootView.findViewById(R.id.a76);
        unitItem.setOnClickListener(this);
        coinCurrencyText = (TextView) rootView.findViewById(R.id.aps);
        currencyValue   = (TextView) rootView.findViewById(R.id.akc);
        setPasswordItem = rootView.findViewById(R.id.a79);
        setPasswordTitle = (TextView) setPasswordItem.findViewById(R.id.b4s);
        setPasswordHint = (TextView) setPasswordItem.findViewById(R.id.b4r);

        emailItem = rootView.findViewById(R.id.a6e);

        emailTitle = (TextView) emailItem.findViewById(R.id.b4s);
        emailStatus = (TextView) emailItem.findViewById(R.id.b4r);

        badgeLayout = (FrameLayout) rootView.findViewById(R.id.yr);
        badgeLayout.setOnClickListener(this);
        // Hidden until the background load finds an authenticated wallet that also matches the
        // sign-up rule.
        badgeLayout.setVisibility(View.GONE);

        currencyValue = (TextView) rootView.findViewById(R.id.akc);
        // Fills placeholder texts so the items read sensibly before the background load returns.
        initItemTexts();

        emailItem.setOnClickListener(this);
        passwordChangeItem.setOnClickListener(this);
        currencyValue.setOnClickListener(this);
        setPasswordItem.setOnClickListener(this);
        uiThreadRunner.runInBackground(new TaskCallback() {

            @Override
            public void execute() {
                walletAccount = UserDataManager.getWalletManager();
                // With no wallet manager, no UI update is posted and the views keep their
                // placeholders.
                if(walletAccount != null) {
                    currency = walletAccount.getSelectedCurrency();
                    coinCurrency = walletAccount.getSelectedCoinCurrency();

                    final YeeWalletAuthEntry auth = walletAccount.getAuthEntry();
                    AppSettings appSettings = UserDataManager.getAppSettings();
                    boolean isLogin = walletAccount.isAuthenticated();
                    // False whenever the wallet is not authenticated; only an authenticated wallet
                    // is checked against the "yc_otc" rule, so authenticated plus a matched rule
                    // gives true.
                    final boolean curOrder = isLogin ? SignUpDialogs.isSignUpRuleMatched(appSettings, "yc_otc") : isLogin;
                    uiThreadRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The post can arrive after the view is gone, so nothing is touched
                            // unless the UI is still available.
                            if(!isUiAvailable()) {
                                return;
                            }

                            coinCurrencyText.setText(coinCurrency);
                            // An empty or null selected currency falls back to showing "CNY".
                            if(TextUtils.isEmpty(currency)) {
                                currencyCodeText.setText("CNY");
                            }else {
                                currencyCodeText.setText(currency);
                            }

                            updateEmailStatus(auth);

                            // The badge is only ever switched on here; a false result leaves it
                            // hidden as set in onCreateView.
                            if (curOrder) {
                                badgeLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });

        Bundle bundle = getArguments();
        // A missing flag counts as already having a password, so the change-password and email
        // items are shown.
        hasPassword = bundle.getBoolean("extra_had_set_password", true);
        updatePasswordItems();
        return rootView;
    }

    private void initItemTexts() {

        currencyTitle.setText(R.string.as_);

        setPasswordTitle.setText(R.string.ars);
        setPasswordHint.setText(R.string.arm);
        setPasswordHint.setTextColor(getResources().getColor(R.color.gh));
        emailTitle.setText(R.string.aq5);
        emailStatus.setText(R.string.aq6);
        emailStatus.setTextColor(getResources().getColor(R.color.gh));


    }
    /**
     * Starts true, is replaced from the arguments in onCreateView, and is updated by the
     * set-password callback.
     */
    boolean hasPassword = true;

    // Shows either the change-password and email items or the set-password item
    private  void updatePasswordItems()
    {
        // With hasPassword false, only the set-password item shows; with true, it hides and the
        // other two appear.
        passwordChangeItem.setVisibility(hasPassword? View.VISIBLE:View.GONE);
        setPasswordItem.setVisibility(hasPassword?View.GONE:View.VISIBLE);
        emailItem.setVisibility(hasPassword?View.VISIBLE:View.GONE);
    }

    /**
     * A null auth leaves the status untouched; an empty email shows the unbound text, and a bound
     * email takes the other color with text chosen by verify type, while any type other than
     * "EMAIL" or "PHONE" keeps the previous text.
     */
    private void updateEmailStatus(YeeWalletAuthEntry auth) {
        if (auth != null) {
            if (TextUtils.isEmpty(auth.email)) {
                emailStatus.setText(R.string.aq_);
                emailStatus.setTextColor(getColorCompat(R.color.lu));
            } else {
                emailStatus.setTextColor(getColorCompat(R.color.lt));
                if ("EMAIL".equals(auth.verifyType)) {
                    emailStatus.setText(R.string.aq9);
                } else if ("PHONE".equals(auth.verifyType)) {
                    emailStatus.setText(R.string.aq6);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        // The currency and unit items open the same picker with request code 100 and differ only
        // in select style; onActivityResult reads both returned extras either way.
        if(v == currencyItem) {
            Bundle bundle = new Bundle();
            bundle.putString(WalletSelectCoinFragment.KEY_SELECT_STYLE, WalletSelectCoinFragment.KEY_LEGAL_STYLE);
            DalvenoContainerActivity.startForResult(hostActivity,WalletSelectCoinFragment.class, bundle, 100, 1);
        }else if(v == unitItem) {
            Bundle bundle = new Bundle();
            bundle.putString(WalletSelectCoinFragment.KEY_SELECT_STYLE, WalletSelectCoinFragment.KEY_ANCHOR_COIN_STYLE);
            // The currently shown coin unit is passed so the picker can mark it as selected.
            bundle.putString(WalletSelectCoinFragment.KEY_SELECTED_COIN, coinCurrencyText.getText().toString());
            DalvenoContainerActivity.startForResult(hostActivity,WalletSelectCoinFragment.class, bundle, 100, 1);
        }else if(v == passwordChangeItem) {
            Bundle bundle = new Bundle();
            bundle.putString("key.password.mode", "value.password.change");
            DalvenoContainerActivity.start(hostActivity, WalletPasswordFragment.class, bundle, 1);
        }else if (v == currencyValue) {
            String website = "https://portal.example/activity/intro/addico";
            Bundle webBundle = new Bundle();
            webBundle.putString("web_url", website);
            webBundle.putBoolean("web_enable_title", true);
            AppProcessWebViewActivity.launch(getActivity(), AppProcessWebViewActivity.class, CommonWebFragment.class,"", webBundle);
        } else if (v == emailItem) {
            // The auth entry is read off the main thread, and navigation is posted back only once
            // it is known whether an email is bound.
            uiThreadRunner.runInBackground(new TaskCallback() {
                @Override
                public void execute() {
                    if(walletAccount == null) {
                        walletAccount = UserDataManager.getWalletManager();
                    }
                    // No wallet manager or no auth entry means the click quietly does nothing.
                    if(walletAccount == null) {
                        return;
                    }
                    final YeeWalletAuthEntry auth = walletAccount.getAuthEntry();
                    if (auth == null) {
                        return;
                    }
                    final boolean bindEmail = !TextUtils.isEmpty(auth.email);
                    uiThreadRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isUiAvailable()) {
                                return;
                            }
                            // A bound email opens its settings page; otherwise the password page
                            // opens in a mode that validates the password before binding an email.
                            if (bindEmail) {
                                DalvenoContainerActivity.start(hostActivity, WalletEmailSettingFragment.class, null, 1);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("key.password.mode", "value.type.password.valid.to..bind.email");
                                DalvenoContainerActivity.start(hostActivity, WalletPasswordFragment.class, bundle, 1);
                            }
                        }
                    });
                }
            });
        } else if (v == setPasswordItem) {
            WalletReporter.reportSimple("SetPasswordClickAtSettings", "SetPasswordClickAtSettings");
            // The callback's created flag becomes the new password state, swapping the visible
            // items without reloading.
            TransactionUiHelper.openWalletWithType(getActivity(), new TransactionUiHelper.WalletUnlockCallback() {
                @Override
                public void onUnlocked(boolean created) {
                    hasPassword = created;
                    updatePasswordItems();
                }
            }, "type_set_password");
        } else if (v == badgeLayout) {
            Bundle bundle = new Bundle();
            // These ints are passed to the payment list as they stand and are read by that
            // fragment.
            bundle.putInt("present_flags", 2);
            bundle.putInt("key_page_type", 1);
            bundle.putInt("key_enter_position", 1);
            DalvenoContainerActivity.start(hostActivity, OtcPaymentListFragment.class, bundle, 1);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an intent is ignored, so a picker closed without returning data leaves
        // the current values as they are.
        if(data == null) {
            return;
        }
        if(requestCode == 100) {
            String text = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_NAME);
            // Empty extras keep the earlier values; if the picker returns only a coin name,
            // currency stays as it was and only the unit label changes.
            if(!TextUtils.isEmpty(text)) {
                currency = text;
            }
            String coin = data.getStringExtra(WalletSelectCoinFragment.BACK_COIN_COIN_NAME);
            if(!TextUtils.isEmpty(coin)) {
                coinCurrency = coin;
            }

            if(!TextUtils.isEmpty(currency)) {
                currencyCodeText.setText(currency);
            }
            // The unit change is reported only when a non-empty coin unit is present.
            if(!TextUtils.isEmpty(coinCurrency)) {
                WalletReporter.reportSimple("DigitalCurrencyUnit", coinCurrency);
                coinCurrencyText.setText(coinCurrency);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both checks allow onDestroy to run safely even if setup in onCreate did not finish.
        if (uiThreadRunner != null) {
            uiThreadRunner.release();
        }
        if (broadcastListener != null) {
            BroadcastHelper.unregister(broadcastListener);
        }
    }

    @Override
    public void presentDefault() {
        // The values can still be null if the background load found no wallet manager and nothing
        // was picked.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("extra_currency", currency);
        resultIntent.putExtra("extra_coin_currency", coinCurrency);
        setResultWithIntent(200, resultIntent);
        super.presentDefault();
    }
    @Override
    public String getPageName() {
        return "yc_tbh_result_pager";
    }

    /**
     * Created with the fragment, so it already exists when onCreate registers it for both actions.
     */
    private BroadcastHelper.IntentListener broadcastListener = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if (intent == null) {
                return;
            }

            if ("action.bind_email_success".equals(intent.getAction())) {
                if (uiThreadRunner == null) {
                    return;
                }
                uiThreadRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isUiAvailable()) {
                            return;
                        }
                        // A successful bind is shown directly as bound without reading the auth
                        // entry again.
                        emailStatus.setText(R.string.aq9);
                        emailStatus.setTextColor(getColorCompat(R.color.lt));
                    }
                });
            } else if ("action.switch.email_verify".equals(intent.getAction())) {
                if (uiThreadRunner == null) {
                    return;
                }
                // Fetched here inside the listener itself rather than through the background
                // runner used by onCreateView.
                if (cachedWalletAccount == null) {
                    cachedWalletAccount = UserDataManager.getWalletManager();
                }
                if (cachedWalletAccount == null) {
                    return;
                }
                // Read before posting; a null entry then leaves the status text unchanged in
                // updateEmailStatus.
                final YeeWalletAuthEntry auth = cachedWalletAccount.getAuthEntry();

                uiThreadRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isUiAvailable()) {
                            return;
                        }
                        updateEmailStatus(auth);
                    }
                });
            }
        }
    };
}
