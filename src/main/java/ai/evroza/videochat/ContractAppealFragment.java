/*
 * Runs the appeal screen for a contract, from loading the appeal terms to sending the appeal.
 * onResume starts a background call to WalletApi.applyAppeal and switches between the loading,
 * content and error panels as it returns. The user picks a reason on a container page (request
 * code 16) and types a description of up to 500 characters. Submitting goes through checkOwedFee
 * and a balance check, then either calls submitAppeal directly (appealType 1) or goes through a
 * pay dialog and a password dialog first. Background work runs on uiExecutor, and every posted UI
 * runnable first checks isFragmentAlive, because the fragment may be gone by the time a call
 * returns.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletArbitrateEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigInteger;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick routes taps from the submit, retry, help and reason views by comparing view
 * identity, and the TextWatcher methods keep the character counter in step with descriptionInput.
 */
public class ContractAppealFragment extends BaseFragment implements TextWatcher, View.OnClickListener {
    private static final String TAG = "YCContractAppealFragment";
    /**
     * This is the limit the counter in afterTextChanged displays; the LengthFilter in onCreateView
     * uses the literal 500, so the two numbers must be changed together.
     */
    private static final int REASON_MAX_LENGTH = 500;
    private Bundle arguments;
    private android.view.View rootView;
    private android.view.View errorView;
    private android.view.View contentView;
    private android.widget.FrameLayout loadingView;
    private android.widget.TextView retryButton;
    private android.widget.TextView statusText;
    private android.widget.TextView reasonText;
    private android.widget.EditText descriptionInput;
    private android.widget.TextView countText;
    private android.widget.TextView submitButton;
    private android.widget.LinearLayout reasonContainer;
    private android.widget.TextView reasonLink;
    private android.widget.TextView hintText;
    private ImageView helpIcon;
    /**
     * Set only together with appealReason, from the reason picker's result; submitAppeal silently
     * stops, after closing the loading dialog, when this is empty.
     */
    private String backReasonType;
    /**
     * checkOwedFee refuses to submit while this is empty and shows a snackbar instead.
     */
    private String appealReason;
    /**
     * Created lazily as a random UUID and then kept, so every later submit attempt from this
     * fragment instance sends the same token.
     */
    private String appealToken;
    /**
     * Read from the arguments and sent to applyAppeal; the submit path sends
     * arbitrateEntry.contractToken instead of this value.
     */
    private String contractToken;
    /**
     * Defaults to -1 when the argument is missing; the value 1 hides the fee views and skips both
     * the pay dialog and the password dialog.
     */
    private int appealType;
    private DonateConfig walletService;
    private LoginEntry loginEntry;
    /**
     * Result of applyAppeal; the menu, the help icon and the whole submit path read it, and most
     * of them do nothing while it is null.
     */
    private WalletArbitrateEntry arbitrateEntry;
    private DetailDialog payDialog;
    private WalletPasswordDialog appealDialog;
    private ProgressDialog2 loadingDialog;
    private AppDialog oweDialog;
    private AppDialog retryDialog;
    private AppDialog confirmDialog;
    private AppDialog errorDialog;
    private AccountManager2 accountManager;
    /**
     * Bound to this fragment; background calls go through runInBackground and their results come
     * back through runOnUi.
     */
    private TaskRunner uiExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else so that loadAppealInfo in onResume always has a runner to
        // post to.
        this.uiExecutor = new TaskRunner(this);
        this.arguments = getArguments();
        if (this.arguments != null) {
            this.contractToken = this.arguments.getString("EXTRA_CONTRACT_TOKEN");
            // With no arguments both fields keep their defaults: contractToken stays null and
            // appealType stays 0 rather than -1.
            this.appealType = this.arguments.getInt("key_appeal_type", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        this.rootView = inflater.inflate(R.layout.dz, null);
        this.contentView = this.rootView.findViewById(R.id.akk);
        this.loadingView = (FrameLayout) rootView.findViewById(R.id.yp);
        this.statusText = (TextView) this.rootView.findViewById(R.id.aqk);
        this.retryButton = (TextView) this.rootView.findViewById(R.id.lj);
        // The retry button calls loadAppealInfo again through onClick.
        this.retryButton.setOnClickListener(this);
        this.errorView = this.rootView.findViewById(R.id.a6q);
        this.reasonContainer = (LinearLayout) rootView.findViewById(R.id.a78);
        this.reasonLink = (TextView) rootView.findViewById(R.id.as2);
        this.helpIcon = (ImageView) rootView.findViewById(R.id.a3r);
        this.helpIcon.setOnClickListener(this);
        this.reasonContainer.setOnClickListener(this);
        this.reasonLink.setOnClickListener(this);
        this.reasonText = (TextView) this.rootView.findViewById(R.id.as1);
        this.descriptionInput = (EditText) this.rootView.findViewById(R.id.wx);
        this.countText = (TextView) this.rootView.findViewById(R.id.ar6);
        this.hintText = (TextView) this.rootView.findViewById(R.id.ap3);
        this.submitButton = (TextView) this.rootView.findViewById(R.id.lq);
        this.submitButton.setOnClickListener(this);
        this.descriptionInput.addTextChangedListener(this);
        // Hard-caps the description at 500 characters, so the counter can never show more than
        // 500/500.
        this.descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        // Appeal type 1 submits with no payment, so the amount row and hintText, which
        // showArbitrateInfo fills with the amount and symbol, are hidden.
        if (this.appealType == 1) {
            this.rootView.findViewById(R.id.a6r).setVisibility(View.GONE);
            this.hintText.setVisibility(View.GONE);
        }
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.titleBar.setTitleTextColor(getResources().getColor(R.color.lt));
        this.titleBar.setTitle(R.string.un);
        this.titleBar.setOverflowIcon(getResources().getDrawable(R.drawable.aiw));
        // Logged each time the view is created, so recreating the view after a configuration
        // change logs the event again.
        ContractTransferTracker.logEvent("pg_appeal_show", "pg_appeal_show");
    }

    @Override
    protected void setupTitleBar(final DalvenoContainerActivity activity, AppBarLayout appbar, YCTitleBar titleBar) {
        titleBar.setNavigationIcon(R.drawable.ah2);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation leaves the page through presentDefault without setting a result
                // code.
                ContractAppealFragment.this.presentDefault();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            // An empty state set matches every view state, so the app bar's elevation is held at 0
            // no matter what state it is in.
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appbar, "elevation", new float[]{0.0f}));
            appbar.setStateListAnimator(stateListAnimator);
        }
        setStatusBarColor(R.color.a3);
        this.titleBar.setBackgroundResource(R.color.ep);
        // The menu is built here, in the title bar callback, so its click handling depends on this
        // method being called.
        setupMenu(titleBar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including a return from the reason picker or the fee page, so
        // the loading panel briefly replaces the form each time.
        loadAppealInfo();
    }

    /**
     * Fetches the appeal terms off the UI thread and hands them to showArbitrateInfo, or maps the
     * failure to a message on the error panel. When there is no valid login nothing is posted
     * back, so the loading panel stays up.
     */
    private void loadAppealInfo() {
        // Shown before the background work starts, so the content and error panels stay hidden
        // until a result or an error arrives.
        showLoadingState();
        this.uiExecutor.runInBackground(new TaskCallback() {
            @Override
            public void execute() {
                // The wallet service and account manager are looked up again on every load;
                // submitAppeal reuses accountManager when it is not null.
                ContractAppealFragment.this.walletService = ServiceLocator.getWalletService();
                ContractAppealFragment.this.accountManager = ServiceLocator.getAccountManager();
                if (ContractAppealFragment.this.accountManager != null) {
                    ContractAppealFragment.this.loginEntry = ContractAppealFragment.this.accountManager.getLoginEntry();
                }
                // Both a non-null entry and isValid() are required before the network call is
                // made.
                if (ContractAppealFragment.this.loginEntry != null && ContractAppealFragment.this.loginEntry.isValid()) {
                    try {
                        // arbitrateEntry is assigned before it is shown, so the menu, help and
                        // submit handlers can read it even if showArbitrateInfo posts nothing.
                        ContractAppealFragment.this.arbitrateEntry = WalletApi.applyAppeal(ContractAppealFragment.this.loginEntry, ContractAppealFragment.this.contractToken);
                        ContractAppealFragment.this.showArbitrateInfo(ContractAppealFragment.this.arbitrateEntry);
                    } catch (ApiException e) {
                        String error = "";
                        // A statusNo of -1 gets the same message the password dialog shows when
                        // NetworkChecker reports no connection.
                        if (e.statusNo == -1) {
                            error = ContractAppealFragment.this.getString(R.string.aqz);
                        } else if (e.responseCode == 900 || e.responseCode == 901) {
                            YeeWalletApi.PendingRecord errorInfo = DonateConfig.parseErrorDetail(e.getDetailMessage());
                            if (!(errorInfo == null || TextUtils.isEmpty(errorInfo.label))) {
                                error = errorInfo.label;
                                final String label = error;
                                ContractAppealFragment.this.uiExecutor.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ContractAppealFragment.this.isFragmentAlive()) {
                                            ContractAppealFragment.this.statusText.setText(label);
                                        }
                                    }
                                });
                            }
                        } else if (e.responseCode == 710) {
                            // Code 710 opens a blocking dialog whose dismiss listener leaves the
                            // page; error stays empty, so the common handler below also shows the
                            // error panel with blank text.
                            ContractAppealFragment.this.uiExecutor.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (ContractAppealFragment.this.isFragmentAlive()) {
                                        ContractAppealFragment.this.errorDialog = new AppDialog(ContractAppealFragment.this.getActivity());
                                        ContractAppealFragment.this.errorDialog.setCanceledOnTouchOutside(false);
                                        ContractAppealFragment.this.errorDialog.setMessage(R.string.am2);
                                        ContractAppealFragment.this.errorDialog.setPositiveButton(R.string.ac, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ContractAppealFragment.this.openSupportSite();
                                            }
                                        });
                                        ContractAppealFragment.this.errorDialog.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ContractAppealFragment.this.presentDefault();
                                            }
                                        });
                                        ContractAppealFragment.this.errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                ContractAppealFragment.this.presentDefault();
                                            }
                                        });
                                        ContractAppealFragment.this.errorDialog.show();
                                    }
                                }
                            });
                        } else {
                            error = ContractAppealFragment.this.getString(R.string.as7);
                        }
                        // Each caught exception reaches this post, whichever branch ran, so the
                        // error panel always appears; for 900 and 901 the status text ends up set
                        // twice to the same label.
                        final String finalError = error;
                        ContractAppealFragment.this.uiExecutor.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (ContractAppealFragment.this.isFragmentAlive()) {
                                    ContractAppealFragment.this.statusText.setText(finalError);
                                    // showErrorState also reveals the retry button, which runs
                                    // loadAppealInfo again.
                                    ContractAppealFragment.this.showErrorState();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The launch uses the application context, so FLAG_ACTIVITY_NEW_TASK is required.
     * A failure to start, for example with no app for the link, is swallowed.
     */
    private void openSupportSite() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri ytLink = Uri.parse("https://app.example");
        boolean isGooglePlay = TextUtils.equals("google", DeviceId.getChannel());
        Context context = AppContext.get();
        if (isGooglePlay) {
            // The "google" channel tries the launch a second time if the first attempt fails.
            try {
                intent.setData(ytLink);
                context.startActivity(intent);
            } catch (Throwable th) {
                try {
                    intent.setData(ytLink);
                    context.startActivity(intent);
                } catch (Throwable th1) {
                }
            }
            return;
        }
        try {
            intent.setData(ytLink);
            context.startActivity(intent);
        } catch (Throwable th2) {
        }
    }

    /**
     * Called from the background thread, so it posts to the UI; a null entry posts nothing and
     * leaves the loading panel showing.
     */
    private void showArbitrateInfo(final WalletArbitrateEntry entry) {
        if (entry != null) {
            this.uiExecutor.runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (ContractAppealFragment.this.isFragmentAlive()) {
                        ContractAppealFragment.this.showContentState();
                        // The amount is formatted with the decimal count walletService reports for
                        // entry.symbol, and it is written only when the service and the symbol are
                        // both present.
                        if (ContractAppealFragment.this.walletService != null && !TextUtils.isEmpty(entry.symbol)) {
                            TransactionUiHelper.setTextWithSuffix(ContractAppealFragment.this.hintText, DecimalUtils.formatScaled(entry.amount, ContractAppealFragment.this.walletService.getDecimals(entry.symbol)), entry.symbol);
                        }
                    }
                }
            });
        }
    }

    /**
     * Exactly one of the three panels is visible at a time; this state also shows the status text
     * and the retry button.
     */
    public void showErrorState() {
        this.loadingView.setVisibility(View.GONE);
        this.contentView.setVisibility(View.GONE);
        this.errorView.setVisibility(View.VISIBLE);
        this.statusText.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves statusText and retryButton as they were, since they are inside or beside the hidden
     * error panel.
     */
    public void showContentState() {
        this.loadingView.setVisibility(View.GONE);
        this.contentView.setVisibility(View.VISIBLE);
        this.errorView.setVisibility(View.GONE);
    }

    /**
     * Used at the start of every load, including retries.
     */
    public void showLoadingState() {
        this.loadingView.setVisibility(View.VISIBLE);
        this.contentView.setVisibility(View.GONE);
        this.errorView.setVisibility(View.GONE);
    }

    /**
     * The dialog is created once and then reused, and the isShowing check keeps repeated calls
     * from showing it twice.
     */
    public void showLoadingDialog() {
        if (this.loadingDialog == null) {
            this.loadingDialog = ProgressDialogs.createProgressDialog(this.activity, getString(R.string.vs));
        }
        if (!this.loadingDialog.isShowing()) {
            this.loadingDialog.show();
        }
    }

    /**
     * The first inflated item is retitled and then removed, so only the item at index 1 stays in
     * the menu, with the title set here.
     */
    private void setupMenu(YCTitleBar titleBar) {
        titleBar.inflateMenu(R.menu.q);
        Menu menu = titleBar.getMenu();
        if (menu != null && menu.size() > 0) {
            MenuItem gotoDetail = menu.getItem(0);
            gotoDetail.setTitle(R.string.u2);
            menu.getItem(1).setTitle(R.string.u3);
            menu.removeItem(gotoDetail.getItemId());
        }
        titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item != null) {
                    int id = item.getItemId();
                    switch (id) {
                        // Opens arbitrateEntry.descLink in the in-app web page through a deep
                        // link; it does nothing until the appeal terms have loaded.
                        case R.id.al:
                            if (ContractAppealFragment.this.arbitrateEntry == null) {
                                return true;
                            }
                            // The link is added to the query unencoded; DeepLinkRouter.parse may
                            // return null, and in that case nothing opens.
                            DeepLinkRouter router = DeepLinkRouter.parse("evbenex://ui/web".concat("?url=").concat(ContractAppealFragment.this.arbitrateEntry.descLink));
                            if (router != null) {
                                router.open(ContractAppealFragment.this.activity);
                            }
                            return true;
                        case R.id.am:
                            Bundle args = new Bundle();
                            args.putInt("extra_type", 1);
                            args.putBoolean("extra.is.role.arbitrate", false);
                            // Opens the arbitration list with extra_type 1, and the role-arbitrate
                            // flag off.
                            DalvenoContainerActivity.launch(ContractAppealFragment.this.activity, ArbitrateGrabListFragment.class, args, 1);
                            return true;
                        default:
                            return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // The click event is logged whether or not onSubmitClick actually submits.
            if (v == this.submitButton) {
                onSubmitClick();
                ContractTransferTracker.logEvent("btn_submit_click", "btn_submit_click");
            } else if (v == this.reasonContainer || v == this.reasonLink) {
                // The reason currently displayed is passed along as the preselected choice; the
                // picker's answer comes back in onActivityResult with request code 16.
                String reason = this.reasonText.getText().toString();
                Bundle args = new Bundle();
                args.putString(ContainerPages.KEY_TYPE, ContainerPages.TYPE_APPEAL_REASON);
                args.putString(ContainerPages.KEY_SELECTED_REASON, reason);
                DalvenoContainerActivity.launchForResult(this.activity, ContainerPages.class, args, 16, 1);
            } else if (v == this.retryButton) {
                loadAppealInfo();
            } else if (v == this.helpIcon && this.arbitrateEntry != null && !TextUtils.isEmpty(this.arbitrateEntry.faq)) {
                DeepLinkRouter router = DeepLinkRouter.parse("evbenex://ui/web?url=" + this.arbitrateEntry.faq);
                if (router != null) {
                    router.open(this.activity);
                }
            }
        }
    }

    /**
     * checkOwedFee runs first and may show its own snackbar or owed-fee dialog; the balance check
     * then decides whether the user must confirm first.
     */
    private void onSubmitClick() {
        if (checkOwedFee()) {
            final WalletArbitrateEntry arbitrateEntry = this.arbitrateEntry;
            if (arbitrateEntry != null) {
                // compareTo below zero means the balance is short: a balance of 5 against an
                // amount of 10 shows the confirm dialog, while 10 against 10 gives 0 and submits
                // directly. Confirming still goes on to submitArbitrate.
                if (arbitrateEntry.balance.compareTo(arbitrateEntry.amount) < 0) {
                    this.confirmDialog = DialogFactory.showTextAlert(this.activity, getString(R.string.tx), getString(R.string.bb), getString(R.string.tw), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContractAppealFragment.this.confirmDialog.dismiss();
                            ContractAppealFragment.this.submitArbitrate(arbitrateEntry);
                        }
                    });
                } else {
                    submitArbitrate(arbitrateEntry);
                }
            }
        }
    }

    /**
     * Chooses between a direct submission, which sends an empty password, and the paid flow that
     * goes through showPayDialog.
     */
    private void submitArbitrate(WalletArbitrateEntry arbitrateEntry) {
        if (this.appealType == 1) {
            if (TextUtils.isEmpty(this.appealToken)) {
                this.appealToken = UUID.randomUUID().toString();
            }
            if (arbitrateEntry != null) {
                // The type 1 path sends an empty password and never creates appealDialog, so
                // showSubmitError anchors its snackbar to rootView on this path.
                submitAppeal(this.appealToken, "", arbitrateEntry.contractToken);
            }
        } else {
            showPayDialog(arbitrateEntry);
        }
    }

    /**
     * Shows the price and the accuser fee, each with its own symbol; confirming closes this dialog
     * and opens the password dialog through confirmAppeal.
     */
    private void showPayDialog(final WalletArbitrateEntry entry) {
        DetailDialog.Builder builder = new DetailDialog.Builder(this.activity, this.walletService);
        builder.setPrice(entry.amount, entry.symbol);
        builder.setFee(entry.accuserFee, entry.accuserFeeSymbol);
        builder.setFooter(getString(R.string.atu));
        builder.setCaption(getString(R.string.ud), R.drawable.aif);
        builder.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dismissDialog(ContractAppealFragment.this.payDialog);
                // The entry is captured when the dialog is built, so the amount confirmed is the
                // one that was shown, even if arbitrateEntry is reloaded meanwhile.
                ContractAppealFragment.this.confirmAppeal(entry.amount, entry.symbol);
            }
        });
        this.payDialog = builder.build();
        this.payDialog.show();
    }

    /**
     * Opens the password dialog and ties each entered password to one submitAppeal call; it stops
     * with only a debug log if the loaded entry has no contract token.
     */
    private void confirmAppeal(BigInteger fee, String currency) {
        // The token is created before the contract check, so it exists even when this call returns
        // early.
        if (TextUtils.isEmpty(this.appealToken)) {
            this.appealToken = UUID.randomUUID().toString();
        }
        if (this.arbitrateEntry == null || TextUtils.isEmpty(this.arbitrateEntry.contractToken)) {
            if (DebugFlags.DEBUG) {
                Logger.info("[YEE_WALLET]  need apply contractToken");
            }
            return;
        }
        final String contractToken = this.arbitrateEntry.contractToken;
        // Any earlier password dialog is dismissed before a new one replaces the field, so only
        // one is ever tracked.
        DialogUtil.dismissDialog(this.appealDialog);
        this.appealDialog = new WalletPasswordDialog(this.activity);
        this.appealDialog.setAuthHandler(this.uiExecutor);
        this.appealDialog.setTextListener(new WalletPasswordDialog.TextListener() {
            @Override
            public void onText(String text) {
                // Offline, the input is cleared and a snackbar appears inside the dialog, so the
                // user can try again without reopening it.
                if (NetworkChecker.isConnected()) {
                    ContractAppealFragment.this.submitAppeal(ContractAppealFragment.this.appealToken, text, contractToken);
                    DialogUtil.dismissDialog(ContractAppealFragment.this.payDialog);
                    return;
                }
                ContractAppealFragment.this.appealDialog.resetInput();
                ToastUtil.showSnackbar(ContractAppealFragment.this.appealDialog.findViewById(R.id.ag9), ContractAppealFragment.this.getString(R.string.aqz), -1);
            }
        });
        this.appealDialog.show();
    }

    /**
     * Sends the appeal in the background and turns the outcome into UI feedback: success closes
     * the page with result -1, verification codes feed the password dialog, and the other codes
     * become snackbars or a dialog. Each path that ends here, early returns included, dismisses
     * the loading dialog.
     */
    private void submitAppeal(final String appealToken, final String password, final String contractToken) {
        showLoadingDialog();
        this.uiExecutor.runInBackground(new TaskCallback() {
            @Override
            public void execute() {
                // The account manager is looked up here only when loadAppealInfo has not already
                // set it.
                if (ContractAppealFragment.this.accountManager == null) {
                    ContractAppealFragment.this.accountManager = ServiceLocator.getAccountManager();
                }
                if (ContractAppealFragment.this.accountManager != null) {
                    ContractAppealFragment.this.loginEntry = ContractAppealFragment.this.accountManager.getLoginEntry();
                }
                if (ContractAppealFragment.this.loginEntry != null && ContractAppealFragment.this.loginEntry.isValid()) {
                    String backReason = ContractAppealFragment.this.backReasonType;
                    // Without a reason type from the picker, nothing is sent and no message is
                    // shown; only the loading dialog is closed.
                    if (TextUtils.isEmpty(backReason)) {
                        DialogUtil.dismissDialog(ContractAppealFragment.this.loadingDialog);
                        return;
                    }
                    // The description is read when the background task runs, not when the button
                    // was tapped.
                    String reason = ContractAppealFragment.this.descriptionInput.getText().toString();
                    // A one-element array, so the posted runnable can write to it; the value
                    // logged at the end is the one set just below, since that runnable may not
                    // have run yet.
                    final boolean[] success = new boolean[]{false};
                    try {
                        final WalletArbitrateEntry arbitrateEntry = WalletApi.createAppeal(ContractAppealFragment.this.loginEntry, appealToken, reason, password, backReason, contractToken);
                        // Success means a non-null result with a non-empty token; any other result
                        // counts as a failure in the log.
                        success[0] = arbitrateEntry != null && !TextUtils.isEmpty(arbitrateEntry.token);
                        DialogUtil.dismissDialog(ContractAppealFragment.this.loadingDialog);
                        ContractAppealFragment.this.uiExecutor.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (!ContractAppealFragment.this.isFragmentAlive()) {
                                    return;
                                }
                                // On success the password dialog is closed and onAppealSuccess
                                // finishes the page; otherwise only the password input is cleared
                                // so it can be typed again.
                                if (arbitrateEntry != null && !TextUtils.isEmpty(arbitrateEntry.token)) {
                                    DialogUtil.dismissDialog(ContractAppealFragment.this.appealDialog);
                                    ContractAppealFragment.this.onAppealSuccess(arbitrateEntry.token);
                                    success[0] = true;
                                } else if (ContractAppealFragment.this.appealDialog != null) {
                                    ContractAppealFragment.this.appealDialog.resetInput();
                                }
                            }
                        });
                    } catch (ApiException e) {
                        // 602, 621 and 622 carry verification details for the password dialog
                        if (e.responseCode == 621 || e.responseCode == 622 || e.responseCode == 602) {
                            try {
                                // The error detail is parsed as JSON, and any parse failure is
                                // ignored, which leaves the password dialog unchanged.
                                final VerifyResult verifyResult = VerifyResult.fromJson(new JSONObject(e.getDetailMessage()), false);
                                if (verifyResult != null) {
                                    ContractAppealFragment.this.uiExecutor.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ContractAppealFragment.this.isFragmentAlive()) {
                                                if (ContractAppealFragment.this.appealDialog != null) {
                                                    ContractAppealFragment.this.appealDialog.setWalletInfo(verifyResult);
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e2) {
                            }
                        } else if (e.responseCode == -1 || e.statusNo == -1) {
                            // A responseCode or statusNo of -1 gets the same message used when the
                            // device is offline.
                            ContractAppealFragment.this.showSubmitError(R.string.aqz, null);
                        } else if (e.responseCode == 900 || e.responseCode == 901) {
                            // As in loadAppealInfo, codes 900 and 901 show the server's label, and
                            // nothing is shown when that label is missing.
                            YeeWalletApi.PendingRecord errorInfo = DonateConfig.parseErrorDetail(e.getDetailMessage());
                            if (!(errorInfo == null || TextUtils.isEmpty(errorInfo.label))) {
                                ContractAppealFragment.this.showSubmitError(0, errorInfo.label);
                            }
                        } else if (e.responseCode == 807) {
                            // Code 807 shows a single-button dialog whose button leaves the page.
                            ContractAppealFragment.this.uiExecutor.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (ContractAppealFragment.this.isFragmentAlive()) {
                                        ContractAppealFragment.this.retryDialog = DialogFactory.showSingleButtonDialog(ContractAppealFragment.this.activity, ContractAppealFragment.this.getString(R.string.aur), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ContractAppealFragment.this.presentDefault();
                                            }
                                        });
                                        ContractAppealFragment.this.retryDialog.show();
                                    }
                                }
                            });
                        } else if (e.responseCode == 801) {
                            // Code 801 and any code not handled above each map to a fixed message.
                            ContractAppealFragment.this.showSubmitError(R.string.apn, null);
                        } else {
                            ContractAppealFragment.this.showSubmitError(R.string.b9s, null);
                        }
                        // Dismissed after every caught exception, so the spinner never outlives a
                        // failed call.
                        DialogUtil.dismissDialog(ContractAppealFragment.this.loadingDialog);
                    }
                    // Posted after both success and failure, so the password field ends up cleared
                    // in every outcome that reaches this point.
                    ContractAppealFragment.this.uiExecutor.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (ContractAppealFragment.this.isFragmentAlive()) {
                                if (ContractAppealFragment.this.appealDialog != null) {
                                    ContractAppealFragment.this.appealDialog.resetInput();
                                }
                            }
                        }
                    });
                    // Success and failure are logged under the same event name and differ only in
                    // the value.
                    if (success[0]) {
                        ContractTransferTracker.logEvent("pg_appeal_submit_success", "success");
                    } else {
                        ContractTransferTracker.logEvent("pg_appeal_submit_success", "fail");
                    }
                } else {
                    // With no valid login, the spinner is closed and nothing else happens.
                    DialogUtil.dismissDialog(ContractAppealFragment.this.loadingDialog);
                }
            }
        });
    }

    /**
     * Posts to the UI even though its caller is already on the UI thread, which delays the close
     * until the current runnable has finished; the argument is not read.
     */
    private void onAppealSuccess(String status) {
        this.uiExecutor.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (ContractAppealFragment.this.isFragmentAlive()) {
                    // -1 equals Activity.RESULT_OK, so the page that launched this one can tell
                    // the appeal succeeded.
                    ContractAppealFragment.this.setResultCode(-1);
                    ContractAppealFragment.this.presentDefault();
                }
            }
        });
    }

    /**
     * Returns true only when an entry is loaded, a reason has been picked and the entry has no
     * deficit. With a deficit it shows the owed-fee dialog and returns false, so the user has to
     * tap submit again after paying.
     */
    private boolean checkOwedFee() {
        if (this.arbitrateEntry == null) {
            if (DebugFlags.DEBUG) {
                Logger.info("[YEE_WALLET] apply appeal failed, do not pay");
            }
            return false;
        } else if (TextUtils.isEmpty(this.appealReason)) {
            // The checks run in order: a missing entry fails silently, a missing reason fails with
            // a snackbar, and only then is the deficit flag checked.
            showToast(R.string.u0);
            return false;
        } else if (this.arbitrateEntry == null || !this.arbitrateEntry.deficit) {
            return true;
        } else {
            // The positive button opens the fee record list with its pay flag set; the negative
            // button only closes the dialog. Both log which choice was made.
            this.oweDialog = DialogFactory.showConfirmDialog(this.activity, getString(R.string.wc), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle args = new Bundle();
                    args.putBoolean("pay.fee.list.key", true);
                    DalvenoContainerActivity.launch(ContractAppealFragment.this.getActivity(), ContractRecordFragment.class, args, -1);
                    ContractTransferTracker.logEvent("btn_owe_pay", "appeal");
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogUtil.dismissDialog(ContractAppealFragment.this.oweDialog);
                    ContractTransferTracker.logEvent("btn_owe_no", "appeal");
                }
            });
            ContractTransferTracker.logEvent("pg_owe_show", "appeal");
            return false;
        }
    }

    /**
     * label takes priority over resId, so callers pass 0 as resId only together with a non-null
     * label.
     */
    private void showSubmitError(final int resId, final String label) {
        this.uiExecutor.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (ContractAppealFragment.this.isFragmentAlive()) {
                    String message = label != null ? label : ContractAppealFragment.this.getString(resId);
                    // The snackbar is anchored to the password dialog's keyboard view when that
                    // dialog exists, so it shows above the dialog; otherwise it uses the page
                    // root.
                    View anchor = ContractAppealFragment.this.appealDialog != null ? ContractAppealFragment.this.appealDialog.getKeyboardView() : ContractAppealFragment.this.rootView;
                    ToastUtil.showSnackbar(anchor, message, -1);
                }
            }
        });
    }

    /**
     * Used for the missing-reason message that checkOwedFee shows.
     */
    private void showToast(int resId) {
        ToastUtil.showSnackbar(this.activity, resId, -1);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The counter shows the length after each edit, for example 37 characters give "37/500".
        int count = this.descriptionInput.getText().length();
        this.countText.setText(String.valueOf(count).concat("/").concat(String.valueOf(REASON_MAX_LENGTH)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 equals Activity.RESULT_OK; only answers to the reason picker's request code 16 that
        // carry data are handled.
        if (requestCode == 16 && resultCode == -1 && data != null) {
            String reason = data.getStringExtra(ContainerPages.KEY_RESULT_REASON);
            String backType = data.getStringExtra("back.reason.type");
            // An empty reason leaves both fields unchanged, but a missing back type is still
            // stored as null, and submitAppeal then stops.
            if (!TextUtils.isEmpty(reason)) {
                this.appealReason = reason;
                this.backReasonType = backType;
                this.reasonText.setText(reason);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The runner is stopped before the dialogs are closed.
        if (this.uiExecutor != null) {
            this.uiExecutor.quit();
        }
        // Each of the seven dialog fields is dismissed and then set to null, so none is left open
        // or held once the fragment is destroyed.
        DialogUtil.dismissDialog(this.payDialog);
        this.payDialog = null;
        DialogUtil.dismissDialog(this.appealDialog);
        this.appealDialog = null;
        DialogUtil.dismissDialog(this.retryDialog);
        this.retryDialog = null;
        DialogUtil.dismissDialog(this.confirmDialog);
        this.confirmDialog = null;
        DialogUtil.dismissDialog(this.loadingDialog);
        this.loadingDialog = null;
        DialogUtil.dismissDialog(this.oweDialog);
        this.oweDialog = null;
        DialogUtil.dismissDialog(this.errorDialog);
        this.errorDialog = null;
    }

    @Override
    public String getPageName() {
        // The page name is the TAG constant.
        return TAG;
    }
}
