/*
 * Shows one arbitration case, fetched by the appeal token passed in the arguments, and lets the
 * user act on it. onViewCreated starts loadContract, which fetches the case inside a TaskCallback
 * and hands it to bindEntry. bindEntry then fills the progress bar, countdown, both party cards,
 * detail rows and action buttons through a Runnable passed back to taskRunner. The cancel and
 * fulfill buttons confirm through a dialog and then call submitAction or withdrawAppeal; both copy
 * the server's timing and state fields into the shared arbitrateEntry before redrawing, while each
 * party card's action view calls sendRelease. When the countdown ends the case is reloaded without
 * the loading screen, and hideLoading returns the last known state and the history position to the
 * caller.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletArbitrateEntry;
import com.dalveno.library.entry.WalletArbitrateRoleEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.contract.widget.CollapsibleTextView;
import com.dalveno.ui.contract.widget.StateProgressBar;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * State is shared between the TaskCallback bodies and the Runnables they post: walletManager,
 * accountManager, loginEntry and arbitrateEntry are written inside callbacks and read later when
 * views are bound or buttons are clicked.
 */
public class ArbitrateDetailFragment
        extends BaseContainerFragment
        implements View.OnClickListener
{

    private View rootView;

    /**
     * Network work is done in TaskCallback.runInBackground bodies, and the view updates that
     * follow are handed back as Runnables, each of which first checks isActivityAlive so nothing
     * touches a dead activity.
     */
    private TaskRunner taskRunner;
    private Bundle arguments;
    private TextView statusText;

    /**
     * contentView6, loadingView and errorPanel are switched as a set by showContent, showLoading
     * and showError, so exactly one of the three is visible after any of those calls.
     */
    private View contentView6;
    private View loadingView;
    private TextView errorText;
    private View reloadButton;
    private View errorPanel;

    /**
     * Each of the three dialog fields is reassigned every time its dialog is shown; onDestroyView
     * dismisses whatever each one currently holds.
     */
    private LoadingDialog progressDialog;
    private ConfirmDialog confirmDialog;
    private ConfirmDialog releaseDialog;

    /**
     * buttonDivider is hidden by showFinishedState and is not shown again by this class.
     */
    private View buttonDivider;
    private TextView stateHintText;
    private StateProgressBar progressBar;

    private TextView amountText;
    private TextView orderIdText;
    /**
     * countdownText shows the remaining time and the last action while the timer runs, and is
     * hidden when there is nothing to count or the case has finished.
     */
    private TextView countdownText;

    private CollapsibleTextView reasonText;
    private TextView reasonLabel;
    private CollapsibleTextView remarkText;
    /**
     * bindDetails fills this view with the formatted creation time (entry.ctime). valueText
     * receives the fee with its symbol, and totalText receives the contract token.
     */
    private TextView feeText;
    private TextView valueText;
    private TextView totalText;

    /**
     * cancelButton always submits "CANCEL_CONTRACT". fulfillButton submits "FULFILL" until a last
     * action exists; after that, updateButtons relabels it and onClick routes it to
     * withdrawAppeal.
     */
    private TextView cancelButton;
    private TextView fulfillButton;
    /**
     * The two containers flank the buttons. resetButtonWeights sets their weight to 0 and
     * widenButtons sets it to 1.5, which squeezes the single remaining button toward the centre.
     */
    private View leftButtonContainer;
    private View rightButtonContainer;

    /**
     * The first card always shows the party whose role is "FROM" and the second card shows the
     * other party. Both cards use the same child ids, so every child lookup is scoped to its own
     * card.
     */
    private View firstRoleCard;
    private TextView firstRoleName;
    private TextView firstRoleAction;
    private ImageView firstRoleAvatar;
    private TextView firstRoleCredit;
    private TextView firstRoleBadge;
    private TextView firstRoleInfo1;
    private TextView firstRoleInfo2;

    private View secondRoleCard;
    private TextView secondRoleName;
    private TextView secondRoleAction;
    private ImageView secondRoleAvatar;
    private TextView secondRoleCredit;
    private TextView secondRoleBadge;
    private TextView secondRoleInfo1;
    private TextView secondRoleInfo2;

    /**
     * These managers are fetched lazily inside background callbacks and cached here. walletManager
     * supplies coin precision when amounts and fees are formatted.
     */
    private DonateConfig walletManager;
    private UserProfileManager accountManager;
    private ContactManager contactStore;

    /**
     * The appeal token identifies the case in every request: load, submit, withdraw. When it is
     * empty, loadContract leaves through presentDefault before any request is made.
     */
    private String appealToken;
    /**
     * Created once, on the first submitAction, and reused for every later submit from this
     * fragment instance, whichever action is sent.
     */
    private String appealRequestId;

    /**
     * Holds the last loaded case and stays null until the first load succeeds. Most click handlers
     * return early while it is null. submitAction and withdrawAppeal overwrite only mtime,
     * leftMilSec, lastAction and state.
     */
    private WalletArbitrateEntry arbitrateEntry;
    /**
     * loadContract, submitAction, withdrawAppeal and sendRelease re-read this before each request.
     * The contact loaders only fetch it when it is still null.
     */
    private LoginEntry loginEntry;
    /**
     * At most one timer runs at a time, because startCountdown cancels the previous one before
     * creating another and onDestroyView cancels it for good.
     */
    private CountDownTimer countDownTimer;

    /**
     * Defaults to -1 when the argument is absent. It is passed back unchanged in the result intent
     * built by hideLoading.
     */
    private int fromHistoryPosition;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        taskRunner = new TaskRunner(this);

        // Without arguments, appealToken stays null, and the first loadContract call exits through
        // presentDefault.
        arguments = getArguments();

        if (arguments != null) {
            appealToken = arguments.getString("extra_appeal_token");
            fromHistoryPosition = arguments.getInt("extra_from_history_position", -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // titleBar here is the field inherited from the base class; only its title colour and
        // overflow icon are set at this point.
        titleBar.setTitleTextColor(getResources().getColor(R.color.lt));
        titleBar.setOverflowIcon(getResources().getDrawable(R.drawable.aiw));
    }

    /**
     * Shows the last four characters of the public key in the title. For "ABCDEFGH" the suffix is
     * "EFGH". Keys of four characters or fewer leave the title untouched.
     */
    private void showTitleSuffix(String publicKey)
    {
        if (TextUtils.isEmpty(publicKey) || publicKey.length() <= 4) {
            return;
        }

        String titleSuffix = publicKey.substring(publicKey.length() - 4, publicKey.length());
        titleBar.setTitle(this.getString(R.string.w8, titleSuffix));
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appbarLayout, YCTitleBar titleBar)
    {
        // Tapping the navigation icon calls presentDefault, the same exit loadContract takes when
        // it has no token.
        titleBar.setNavigationIcon(R.drawable.ah2);

        titleBar.setNavigationOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {

                        presentDefault();
                    }
                }
        );

        // On API 21 and later, a StateListAnimator whose only entry matches every state (the empty
        // state array) keeps the app bar elevation pinned at 0 and so removes its shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[0], ObjectAnimator.ofFloat(appbarLayout, "elevation", 0));
            appbarLayout.setStateListAnimator(animator);
        }

        setTitleBarColor(R.color.a3);
        // This sets the background on the field titleBar, not on the titleBar parameter passed to
        // this method.
        this.titleBar.setBackgroundResource(R.color.ep);
        setupMenu(titleBar);
    }

    /**
     * Inflates the menu and retitles its first two items. The first item opens the case's FAQ page
     * through a UiAction URI, and the second opens the grab list screen.
     */
    private void setupMenu(YCTitleBar titleBar) {

        titleBar.inflateMenu(R.menu.q);

        Menu menu = titleBar.getMenu();
        if (menu != null && menu.size() > 0) {
            MenuItem faqMenuItem = menu.getItem(0);
            faqMenuItem.setTitle(R.string.u2);

            MenuItem grabMenuItem = menu.getItem(1);
            grabMenuItem.setTitle(R.string.u3);
        }

        titleBar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        if (item == null) {
                            return true;
                        }

                        switch (item.getItemId()) {
                            case R.id.al:
                                // The FAQ link comes from the loaded case, so this item does
                                // nothing until arbitrateEntry has been loaded.
                                if (arbitrateEntry == null) {
                                    return true;
                                }
                                String uriString = "evbenex://ui/web".concat("?url=").concat(arbitrateEntry.faq);
                                UiAction action = UiAction.parse(uriString);
                                if (action != null) {
                                    action.dispatch(activity);
                                }
                                break;
                            case R.id.am:
                                // The grab list is opened in arbitrator mode with type 1, and 1 is
                                // passed as the last argument of presentFragmentWithAnim.
                                Bundle grabListBundle = new Bundle();
                                grabListBundle.putInt("extra_type", 1);
                                grabListBundle.putBoolean("extra.is.role.arbitrate", true);
                                DalvenoContainerActivity.presentFragmentWithAnim(activity, ArbitrateGrabListFragment.class, grabListBundle, 1);
                                break;
                            default:
                                return false;
                        }

                        return true;
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without a parent view; this method returns it as the fragment's
        // root.
        rootView = inflater.inflate(R.layout.e0, null);

        contentView6 = rootView.findViewById(R.id.akk);
        loadingView = rootView.findViewById(R.id.yp);

        errorText = (TextView) rootView.findViewById(R.id.aqk);
        reloadButton = rootView.findViewById(R.id.lj);
        reloadButton.setOnClickListener(this);
        errorPanel = rootView.findViewById(R.id.a6q);

        stateHintText = (TextView) rootView.findViewById(R.id.asj);
        progressBar = (StateProgressBar) rootView.findViewById(R.id.ajr);

        amountText = (TextView) rootView.findViewById(R.id.and);
        orderIdText = (TextView) rootView.findViewById(R.id.ane);
        countdownText = (TextView) rootView.findViewById(R.id.aq7);

        reasonText = (CollapsibleTextView) rootView.findViewById(R.id.tp);
        remarkText = (CollapsibleTextView) rootView.findViewById(R.id.tq);
        reasonLabel = (TextView) rootView.findViewById(R.id.at8);
        feeText = (TextView) rootView.findViewById(R.id.aq8);
        valueText = (TextView) rootView.findViewById(R.id.aqo);
        totalText = (TextView) rootView.findViewById(R.id.aq0);

        cancelButton = (TextView) rootView.findViewById(R.id.arh);
        // The buttons start visible with their default labels. updateButtons later hides or
        // relabels them to match the loaded case.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this);
        fulfillButton = (TextView) rootView.findViewById(R.id.ari);
        buttonDivider = rootView.findViewById(R.id.a6f);
        fulfillButton.setOnClickListener(this);
        fulfillButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.ur);
        fulfillButton.setText(R.string.v0);

        // Badges start hidden on both cards, and no code in this class shows them again.
        firstRoleCard = rootView.findViewById(R.id.aci);
        firstRoleName = (TextView) firstRoleCard.findViewById(R.id.at0);
        firstRoleAction = (TextView) firstRoleCard.findViewById(R.id.as8);
        firstRoleAction.setOnClickListener(this);
        firstRoleAvatar = (ImageView)firstRoleCard.findViewById(R.id.a3j);
        firstRoleCredit = (TextView)firstRoleCard.findViewById(R.id.ar_);
        firstRoleBadge = (TextView) firstRoleCard.findViewById(R.id.apr);
        firstRoleBadge.setVisibility(View.GONE);
        firstRoleInfo1 = (TextView) firstRoleCard.findViewById(R.id.apj);
        firstRoleInfo2 = (TextView) firstRoleCard.findViewById(R.id.aqc);

        secondRoleCard = rootView.findViewById(R.id.acj);
        secondRoleName = (TextView) secondRoleCard.findViewById(R.id.at0);
        secondRoleAction = (TextView) secondRoleCard.findViewById(R.id.as8);
        secondRoleAction.setOnClickListener(this);
        secondRoleAvatar = (ImageView) secondRoleCard.findViewById(R.id.a3j);
        secondRoleCredit = (TextView) secondRoleCard.findViewById(R.id.ar_);
        secondRoleBadge = (TextView) secondRoleCard.findViewById(R.id.apr);
        secondRoleBadge.setVisibility(View.GONE);
        secondRoleInfo1 = (TextView) secondRoleCard.findViewById(R.id.apj);
        secondRoleInfo2 = (TextView) secondRoleCard.findViewById(R.id.aqc);

        leftButtonContainer = rootView.findViewById(R.id.auo);
        rightButtonContainer = rootView.findViewById(R.id.auu);
        statusText = (TextView) rootView.findViewById(R.id.aq4);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        // The first load shows the loading view; later calls from the countdown and the withdraw
        // flow pass false, so the current content stays on screen.
        loadContract(true);
    }

    /**
     * Fetches the case for appealToken and binds it through bindEntry. If the user is not logged
     * in, the callback returns without changing any view, so the loading view stays up when start
     * is true. A failed request ends in showError with a message chosen from the exception.
     */
    private void loadContract(final boolean start)
    {
        if (start) {
            showLoading();
        }

        if (TextUtils.isEmpty(appealToken)) {
            presentDefault();
            return;
        }

        taskRunner.execute(
                new TaskCallback()
                {
                    @Override
                    public void runInBackground()
                    {
                        // The managers and the login are re-read on every load, so a login that
                        // changed since the last load is picked up.
                        walletManager = UserDataManager.getWalletManager();
                        accountManager = UserDataManager.getAccountManager();

                        if (accountManager != null) {
                            loginEntry = accountManager.getLoginEntry();
                        }

                        if (loginEntry == null || !loginEntry.isLoggedIn()) {
                            return;
                        }

                        try {
                            // bindEntry is called from inside the callback; it stores the entry
                            // and posts the view binding as a Runnable of its own.
                            arbitrateEntry = WalletApi.requestArbitrationDetail(loginEntry, appealToken);
                            bindEntry(arbitrateEntry);
                        } catch (ApiException ex) {

                            String message = "";

                            // statusNo -1 selects one fixed string, and response codes 900 and 901
                            // use the label parsed from the exception detail. For 900 or 901 with
                            // no parsable label the message stays empty, and showError still runs
                            // with that empty text.
                            if (ex.statusNo == -1) {
                                message = getString(R.string.aqz);
                            } else if (ex.responseCode == 900 ||
                                    ex.responseCode == 901) {

                                YeeWalletApi.PendingRecord pr = YeeWalletManager.parseErrorDetail(ex.getDetailMessage());

                                if (pr != null && !TextUtils.isEmpty(pr.label)) {
                                    message = pr.label;
                                }
                            } else {
                                message = getString(R.string.as7);
                            }

                            final String errorMessage = message;

                            taskRunner.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            if (!isActivityAlive()) {
                                                return;
                                            }

                                            showError(errorMessage);
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    /**
     * Puts the message into errorText and shows only the error panel; the reload button on that
     * panel calls loadContract(true) again.
     */
    public void showError(String message)
    {
        errorText.setText(message);
        loadingView.setVisibility(View.GONE);
        contentView6.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
    }

    public void showContent()
    {
        loadingView.setVisibility(View.GONE);
        contentView6.setVisibility(View.VISIBLE);
        errorPanel.setVisibility(View.GONE);
    }

    public void showLoading()
    {
        loadingView.setVisibility(View.VISIBLE);
        contentView6.setVisibility(View.GONE);
        errorPanel.setVisibility(View.GONE);
    }

    private void showToast(final String message)
    {
        ToastUtil.showSnackbar(activity, message, Snackbar.LENGTH_SHORT);
    }

    /**
     * Stores the case and binds every section in one posted Runnable. The order matters:
     * startCountdown and showFinishedState read arbitrateEntry, which is already set by this
     * point. A null entry changes nothing.
     */
    private void bindEntry(final WalletArbitrateEntry entry)
    {
        if (entry == null) {
            return;
        }

        this.arbitrateEntry = entry;

        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                showContent();

                bindProgress(entry);

                // For "OTCCONTRACT" cases the amount is decimalAmount cut to three decimals with
                // ROUND_DOWN, so 1.23456 becomes "1.234", followed by auxiliaryType. Other cases
                // format amount with a scale of 8 and the coin precision of entry.symbol.
                if ("OTCCONTRACT".equals(entry.arbitrationType)) {
                    if (entry.decimalAmount != null) {
                        String amountString = entry.decimalAmount.setScale(3, BigDecimal.ROUND_DOWN).toString();
                        amountText.setText(amountString.concat(" ").concat(entry.auxiliaryType));
                    }
                } else if (!TextUtils.isEmpty(entry.symbol)) {
                    Integer precision = walletManager.getCoinPrecision(entry.symbol);
                    String amountString = DecimalUtils.formatScaledDecimal(entry.amount, 8, precision);

                    TransactionUiHelper.setTextWithSuffix(amountText, amountString, entry.symbol);
                }

                // The status label depends only on whether the case type is "OTCCONTRACT".
                if (TextUtils.equals(entry.arbitrationType, "OTCCONTRACT")) {
                    statusText.setText(R.string.adz);
                } else {
                    statusText.setText(R.string.atv);
                }

                startCountdown(entry);
                bindRoles(entry);
                bindDetails(entry);
                updateButtons(entry);
            }
        });
    }

    /**
     * Sets the four step labels and their completed labels, then advances the current step from
     * the timestamps. Each later timestamp that is set overrides the earlier result, and steps
     * with no timestamp get an empty time string.
     */
    private void bindProgress(WalletArbitrateEntry entry)
    {
        progressBar.setStates(new String[]{
                getString(R.string.vw),
                getString(R.string.vx),
                getString(R.string.vy),
                getString(R.string.vz),
        });

        progressBar.setStatesComplete(new String[]{
                getString(R.string.z5),
                getString(R.string.z1),
                getString(R.string.z3),
                getString(R.string.z0),
        });

        // The labels are set even for a null entry; only the times and the current step need the
        // case.
        if (entry == null) {
            return;
        }

        // Example: establishedTime > 0, fulfilledTime = 0 and acknowledgedTime > 0 give
        // currentState 4 and times {date, "", date, ""}. With no timestamps set, the bar stays on
        // step 1 with all times empty.
        int currentState = 1;
        String[] times = new String[4];

        if (entry.establishedTime > 0) {
            currentState = 2;
            times[0] = FileFormatter.formatDate(entry.establishedTime);
        } else {
            times[0] = "";
        }

        if (entry.fulfilledTime > 0) {
            currentState = 3;
            times[1] = FileFormatter.formatDate(entry.fulfilledTime);
        } else {
            times[1] = "";
        }

        if (entry.acknowledgedTime > 0) {
            currentState = 4;
            times[2] = FileFormatter.formatDate(entry.acknowledgedTime);
        } else {
            times[2] = "";
        }

        // The fourth step never receives a time.
        times[3] = "";

        progressBar.setTimes(times);
        progressBar.setCurState(currentState);

        // While the case is neither "AUTO_EXECUTED" nor "MANUAL_EXECUTED", the current step gets a
        // bracketed note, but only once a step beyond the first has been reached.
        if (currentState > 1 &&
                !"AUTO_EXECUTED".equals(entry.state) &&
                !"MANUAL_EXECUTED".equals(entry.state)) {

            String note = "(".concat(getString(R.string.uk)).concat(")");
            progressBar.setNote(currentState, note);
        }
    }

    /**
     * Starts the one-second countdown for the pending last action, or shows the finished state.
     * Submit and withdraw responses call it as well as the initial bind, so any running timer is
     * cancelled first.
     */
    private void startCountdown(final WalletArbitrateEntry entry)
    {
        if (entry == null) {
            return;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Executed cases never count down; they go straight to the finished hint.
        if ("AUTO_EXECUTED".equals(entry.state) ||
                "MANUAL_EXECUTED".equals(entry.state)) {

            showFinishedState();
            return;
        }

        // The countdown requires a login, a positive mtime and a last action. Without all three,
        // both the hint and the countdown are hidden.
        if (loginEntry == null || entry.mtime <= 0 || TextUtils.isEmpty(entry.lastAction)) {
            stateHintText.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            return;
        }

        // leftMilSec is the server's remaining time. Zero or less is treated like an executed
        // case, and no timer is started.
        long millisUntilFinished = entry.leftMilSec;

        if (millisUntilFinished <= 0) {
            showFinishedState();
            return;
        }

        countDownTimer = new CountDownTimer(millisUntilFinished, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (!isActivityAlive()) {
                    return;
                }

                // Example: 125,400 ms left gives remainsSeconds 125, which is then formatted by
                // formatSecondsDuration.
                long remainsSeconds = millisUntilFinished / 1000;
                String formattedTime = FormatUtils.formatSecondsDuration(remainsSeconds);

                String lastActionText = "";

                // Only the two known last actions produce text; any other value hides the
                // countdown for this tick.
                if ("CANCEL_CONTRACT".equals(entry.lastAction)) {
                    lastActionText = getString(R.string.ur);
                } else if ("FULFILL".equals(entry.lastAction)) {
                    lastActionText = getString(R.string.v0);
                }

                if (!TextUtils.isEmpty(lastActionText)) {

                    String countdownText = String.format(getString(R.string.w6), formattedTime, lastActionText);

                    SpannableString spannableString = new SpannableString(countdownText);
                    // The colour span covers the first formattedTime.length() characters of the
                    // message, so it marks the time only when the w6 format puts the time first.
                    int hourIndex = formattedTime.length();
                    if (hourIndex > 0) {
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ls)), 0, hourIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    ArbitrateDetailFragment.this.countdownText.setText(spannableString);
                    ArbitrateDetailFragment.this.countdownText.setVisibility(View.VISIBLE);
                } else {
                    ArbitrateDetailFragment.this.countdownText.setVisibility(View.GONE);
                }
            }

            // When the timer ends, the hint is shown immediately and the case is reloaded without
            // the loading screen, so the server decides the new state.
            @Override
            public void onFinish()
            {
                showFinishedState();
                loadContract(false);
            }
        };

        countDownTimer.start();
    }

    /**
     * Shows the closing hint chosen from state and lastAction, clears every step note and hides
     * the divider and countdown. It reads arbitrateEntry rather than an argument, which is why
     * callers update that field before calling startCountdown.
     */
    private void showFinishedState()
    {
        if (arbitrateEntry == null) {
            return;
        }

        String hintText = "";

        // Manual execution and every other state use separate pairs of hint strings. An unknown
        // lastAction leaves the hint visible but empty.
        if ("MANUAL_EXECUTED".equals(arbitrateEntry.state)) {

            if ("FULFILL".equals(arbitrateEntry.lastAction)) {
                hintText = getString(R.string.z3);
            } else if ("CANCEL_CONTRACT".equals(arbitrateEntry.lastAction)) {
                hintText = getString(R.string.wn);
            }
        } else {

            if ("FULFILL".equals(arbitrateEntry.lastAction)) {
                hintText = getString(R.string.v8);
            } else if ("CANCEL_CONTRACT".equals(arbitrateEntry.lastAction)) {
                hintText = getString(R.string.v6);
            }
        }

        stateHintText.setVisibility(View.VISIBLE);
        stateHintText.setText(hintText);

        progressBar.setNote(1, "");
        progressBar.setNote(2, "");
        progressBar.setNote(3, "");
        progressBar.setNote(4, "");

        buttonDivider.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
    }

    /**
     * Whichever party has role "FROM" goes on the first card with label vn, and the other goes on
     * the second card with label vo. The appellee is always bound with requestor = true. If
     * neither party has role "FROM", no card is bound.
     */
    private void bindRoles(WalletArbitrateEntry entry)
    {
        if (entry == null) {
            return;
        }

        WalletArbitrateRoleEntry target = entry.appelleeRole;
        WalletArbitrateRoleEntry source = entry.accuserRole;

        if (target != null && "FROM".equals(target.role)) {

            bindRole(
                    target,
                    true,
                    getString(R.string.vn),
                    firstRoleName,
                    firstRoleInfo1,
                    firstRoleInfo2,
                    firstRoleCredit,
                    firstRoleAvatar,
                    firstRoleAction
            );

            bindRole(
                    source,
                    false,
                    getString(R.string.vo),
                    secondRoleName,
                    secondRoleInfo1,
                    secondRoleInfo2,
                    secondRoleCredit,
                    secondRoleAvatar,
                    secondRoleAction
            );

            return;
        }

        if (source != null && "FROM".equals(source.role)) {

            bindRole(
                    source,
                    false,
                    getString(R.string.vn),
                    firstRoleName,
                    firstRoleInfo1,
                    firstRoleInfo2,
                    firstRoleCredit,
                    firstRoleAvatar,
                    firstRoleAction
            );

            bindRole(
                    target,
                    true,
                    getString(R.string.vo),
                    secondRoleName,
                    secondRoleInfo1,
                    secondRoleInfo2,
                    secondRoleCredit,
                    secondRoleAvatar,
                    secondRoleAction
            );
        }
    }

    /**
     * Fills one party card: label, deficit note, history counts and report action. A null role
     * entry leaves the card untouched.
     */
    private void bindRole(
            WalletArbitrateRoleEntry entry, boolean requestor, String role, TextView nameView,
            TextView statusView, TextView statsView, TextView scoreView, ImageView avatarView, TextView actionView)
    {
        if (entry == null) {
            return;
        }

        loadRoleContact(entry, scoreView, avatarView);

        final String resultFormat = this.getString(R.string.vm);

        // The appellee's label gets a bracketed suffix, for example "label(vl-text)"; the
        // accuser's label is used as it is.
        if (requestor && role != null) {
            role = role.concat("(").concat(getString(R.string.vl)).concat(")");
        }

        if (!TextUtils.isEmpty(role)) {
            nameView.setText(role);
        }

        String deficitText = "(".concat(getString(R.string.we)).concat(")");
        statusView.setText(deficitText);

        // The deficit text is always set, but it is shown only when the party is in deficit.
        if (entry.deficit) {
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }

        // The vm format takes two string arguments: the party's historical contract count, then
        // its historical arbitration count.
        String stats = String.format(resultFormat, String.valueOf(entry.historicalContracts), String.valueOf(entry.historicalArbitrations));
        statsView.setText(stats);

        // A party that already has a report gets a disabled, greyed action view, so sendRelease
        // cannot be started twice for it from this card.
        if (entry.hasReport) {

            actionView.setText(R.string.v9);
            actionView.setTextColor(getColorValue(R.color.lv));
            actionView.setEnabled(false);
        } else {

            actionView.setText(R.string.vt);
            actionView.setTextColor(getColorValue(R.color.ls));
            actionView.setEnabled(true);
        }
    }

    /**
     * Shows cached contact data first, then asks the server for fresh data: the cached contact or
     * the stored contact gives the masked name, the cached or generated round thumb gives the
     * avatar (with a default drawable when neither exists), and loadContactAvatar and
     * loadContactName may later overwrite both. Nothing happens for an empty hid.
     */
    private void loadRoleContact(final WalletArbitrateRoleEntry entry, final TextView nameView, final ImageView avatarView)
    {
        if (TextUtils.isEmpty(entry.hid)) {
            return;
        }

        taskRunner.execute(new TaskCallback()
        {
            @Override
            public void runInBackground()
            {
                // The contact manager is fetched once and cached in contactStore; if it is still
                // unavailable the whole lookup stops, and the server refresh at the end is skipped
                // too.
                if (contactStore == null) {
                    contactStore = UserDataManager.getContactManager();
                }

                if (contactStore == null) {
                    return;
                }

                // The direct lookup is tried first, and getContact only when it returns null.
                ContactEntry entry1 = contactStore.getContactDirect(entry.hid);
                if (entry1 == null) {
                    entry1 = contactStore.getContact(entry.hid);
                }

                // maskContactName also receives a null contact when neither lookup found one.
                final String displayName = ContactHelper.maskContactName(entry.hid, entry1);
                taskRunner.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                if (nameView == null) {
                                    return;
                                }
                                nameView.setText(displayName);
                            }
                        }
                );

                // The name has already been posted at this point; a null avatar view skips only
                // the picture and the server refresh.
                if (avatarView == null) {
                    return;
                }

                Bitmap faceBitmap = contactStore.getCachedRadiusThumb(entry.hid);
                if (faceBitmap == null) {
                    faceBitmap = contactStore.getRadiusThumb(entry.hid);
                }

                final Bitmap finalBitmap = faceBitmap;

                taskRunner.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                if (finalBitmap == null) {
                                    avatarView.setImageResource(R.drawable.av2);
                                } else {
                                    avatarView.setImageBitmap(finalBitmap);
                                }
                            }
                        }
                );

                // The server requests are started after the cached values have been posted, so
                // their results arrive later and replace the cached ones.
                loadContactAvatar(entry.hid, avatarView);
                loadContactName(entry.hid, nameView);
            }
        });
    }

    /**
     * Fills the title suffix, notes, terms, reason label, creation time, fee and contract token.
     * Unknown arbitration reasons leave the reason label empty.
     */
    private void bindDetails(WalletArbitrateEntry entry)
    {
        if (entry == null) {
            return;
        }

        showTitleSuffix(entry.contractToken);

        reasonText.setText(entry.notes);
        remarkText.setText(entry.terms);

        String reason = "";

        // yeeArbitrationType maps "NOCONTACT", "FRAUD" and "OTHER" to their own strings; any other
        // value produces an empty label.
        if ("NOCONTACT".equals(entry.yeeArbitrationType)) {
            reason = getString(R.string.u9);
        } else if ("FRAUD".equals(entry.yeeArbitrationType)) {
            reason = getString(R.string.u_);
        } else if ("OTHER".equals(entry.yeeArbitrationType)) {
            reason = getString(R.string.ua);
        }

        reasonLabel.setText(reason);
        feeText.setText(DateTimeUtils.formatDateTimeWithSeconds(entry.ctime));

        // The fee is formatted only when the wallet manager is present and the fee has a symbol;
        // otherwise "0" is shown. A known symbol with an empty formatted result also shows "0".
        if (walletManager != null && !TextUtils.isEmpty(entry.feeSymbol)) {
            Integer precision = walletManager.getCoinPrecision(entry.feeSymbol);
            // A null precision skips the update entirely, so valueText keeps whatever text it had
            // before.
            if (precision != null) {
                String amountString = DecimalUtils.formatScaled(entry.fee, precision);

                if (TextUtils.isEmpty(amountString)) {
                    valueText.setText("0");
                } else {
                    valueText.setText(amountString.concat(" ").concat(entry.feeSymbol));
                }
            }
        } else {
            valueText.setText("0");
        }

        totalText.setText(entry.contractToken);
    }

    /**
     * Fetches the profile for hid from the server, stores it in contactStore when that manager is
     * loaded, and posts the masked name. A DeprecatedChatException leaves the current name and is
     * logged only when DebugFlags.enabled is set.
     */
    private void loadContactName(final String hid, final TextView nameView)
    {
        if (TextUtils.isEmpty(hid) || nameView == null) {
            return;
        }

        taskRunner.execute(
                new TaskCallback() {
                    @Override
                    public void runInBackground() {

                        // The login is fetched only when it is missing; an existing loginEntry is
                        // used as it is.
                        if (loginEntry == null) {

                            if (accountManager == null) {
                                accountManager = UserDataManager.getAccountManager();
                            }

                            if (accountManager == null) {
                                return;
                            }

                            loginEntry = accountManager.getLoginEntry();
                            if (loginEntry == null) {
                                return;
                            }
                        }

                        try {
                            ContactEntry contactEntry = UserApi.getUserProfile(loginEntry, hid);
                            if (contactEntry != null) {

                                if (contactStore != null) {
                                    contactStore.saveContact(contactEntry);
                                }

                                final String displayName = ContactHelper.maskContactName(hid, contactEntry);

                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                nameView.setText(displayName);
                                            }
                                        }
                                );
                            }
                        } catch (DeprecatedChatException ex) {
                            if (DebugFlags.enabled) {
                                FileLogger.info("[YEE_WALLET] " + ex.getMessage());
                            }
                        }
                    }
                }
        );
    }

    /**
     * Downloads the portrait for hid, shows it as a circle 45 dp across and stores the raw,
     * uncropped bitmap through the contact manager. Empty bytes or a null circle leave the current
     * avatar in place.
     */
    private void loadContactAvatar(final String hid, final ImageView avatarView)
    {
        if (TextUtils.isEmpty(hid) || avatarView == null) {
            return;
        }

        taskRunner.execute(
                new TaskCallback() {
                    @Override
                    public void runInBackground() {

                        if (loginEntry == null) {

                            if (accountManager == null) {
                                accountManager = UserDataManager.getAccountManager();
                            }

                            if (accountManager == null) {
                                return;
                            }

                            loginEntry = accountManager.getLoginEntry();
                            if (loginEntry == null) {
                                return;
                            }
                        }

                        try {
                            byte[] portraitBytes = UserApi.getUserPortrait(loginEntry, hid);

                            if (portraitBytes != null && portraitBytes.length > 0) {

                                Bitmap rawBitmap = BitmapFactory.decodeByteArray(portraitBytes, 0, portraitBytes.length);

                                final Bitmap faceBitmap = ImageUtils.toCircle(rawBitmap, ScreenUtils.dpToPxFloat(45));

                                if (faceBitmap == null) {
                                    return;
                                }

                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }
                                                avatarView.setImageBitmap(faceBitmap);
                                            }
                                        }
                                );

                                // A fresh ContactManager is fetched here, so the bitmap is saved
                                // even when the contactStore field was never set.
                                ContactManager contactStore = UserDataManager.getContactManager();
                                if (contactStore != null) {
                                    contactStore.saveFaceBitmap(hid, rawBitmap);
                                }
                            }
                        } catch (DeprecatedChatException ex) {
                            // the avatar already shown stays in place
                        }
                    }
                }
        );
    }

    /**
     * Sets the buttons for the case state. Executed cases hide both. A missing last action, or any
     * last action other than the two known ones, shows cancel and fulfill side by side at weight
     * 4. "CANCEL_CONTRACT" or "FULFILL" hides cancel and turns the fulfill button into a centred
     * button with weight 5 and a new label.
     */
    private void updateButtons(WalletArbitrateEntry entry)
    {
        if (entry == null) {
            return;
        }

        if ("AUTO_EXECUTED".equals(entry.state) ||
                "MANUAL_EXECUTED".equals(entry.state)) {
            cancelButton.setVisibility(View.GONE);
            fulfillButton.setVisibility(View.GONE);
            return;
        }

        if (TextUtils.isEmpty(entry.lastAction)) {
            cancelButton.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams paramsCancel = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            paramsCancel.weight = 4;
            cancelButton.setLayoutParams(paramsCancel);
            cancelButton.setText(R.string.ur);
            LinearLayout.LayoutParams paramsAgree = (LinearLayout.LayoutParams) fulfillButton.getLayoutParams();
            paramsAgree.weight = 4;
            fulfillButton.setLayoutParams(paramsAgree);
            fulfillButton.setText(R.string.v0);

            // Container weights drop back to 0, so the two buttons take the whole row.
            resetButtonWeights();

            return;
        }

        if ("CANCEL_CONTRACT".equals(entry.lastAction) ||
                "FULFILL".equals(entry.lastAction)) {

            cancelButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams paramsAgree = (LinearLayout.LayoutParams) fulfillButton.getLayoutParams();
            paramsAgree.weight = 5;
            paramsAgree.gravity = Gravity.CENTER;
            fulfillButton.setLayoutParams(paramsAgree);
            fulfillButton.setText(getString(R.string.yk));

            // Each container gets weight 1.5, so with weight 5 for the button the single button
            // takes 5 of the 8 weight units in the row.
            widenButtons();
            return;
        }

        cancelButton.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams paramsCancel = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
        paramsCancel.weight = 4;
        cancelButton.setLayoutParams(paramsCancel);
        cancelButton.setText(R.string.ur);
        LinearLayout.LayoutParams paramsAgree = (LinearLayout.LayoutParams) fulfillButton.getLayoutParams();
        paramsAgree.weight = 4;
        fulfillButton.setLayoutParams(paramsAgree);
        fulfillButton.setText(R.string.v0);

        resetButtonWeights();
    }

    /**
     * Gives both side containers weight 1.5. This only has an effect when the parent is a
     * LinearLayout, because of the casts below.
     */
    private void widenButtons()
    {
        LinearLayout.LayoutParams paramsCancel = (LinearLayout.LayoutParams) leftButtonContainer.getLayoutParams();
        paramsCancel.weight = 1.5f;
        leftButtonContainer.setLayoutParams(paramsCancel);

        LinearLayout.LayoutParams paramsAgree = (LinearLayout.LayoutParams) rightButtonContainer.getLayoutParams();
        paramsAgree.weight = 1.5f;
        rightButtonContainer.setLayoutParams(paramsAgree);
    }

    /**
     * Returns both side containers to weight 0; every branch of updateButtons that shows two
     * buttons calls it.
     */
    private void resetButtonWeights()
    {
        LinearLayout.LayoutParams paramsCancel = (LinearLayout.LayoutParams) leftButtonContainer.getLayoutParams();
        paramsCancel.weight = 0;
        leftButtonContainer.setLayoutParams(paramsCancel);

        LinearLayout.LayoutParams paramsAgree = (LinearLayout.LayoutParams) rightButtonContainer.getLayoutParams();
        paramsAgree.weight = 0;
        rightButtonContainer.setLayoutParams(paramsAgree);
    }

    /**
     * The reload button repeats the full load. The two action views open the report dialog for the
     * first or second card. Cancel and fulfill open the confirm dialog with the matching action.
     */
    @Override
    public void onClick(View view)
    {
        if (view == reloadButton) {

            loadContract(true);
        } else if (view == firstRoleAction) {

            showReleaseDialog(true);
        } else if (view == secondRoleAction) {

            showReleaseDialog(false);
        } else if (view == cancelButton) {

            showConfirmDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitAction("CANCEL_CONTRACT");
                }
            });
        } else if (view == fulfillButton) {

            if (arbitrateEntry == null) {
                return;
            }

            // Once a last action exists, the fulfill button withdraws the appeal instead of
            // submitting "FULFILL", matching the label set by updateButtons.
            if ("CANCEL_CONTRACT".equals(arbitrateEntry.lastAction) ||
                    "FULFILL".equals(arbitrateEntry.lastAction)) {

                showConfirmDialog(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                withdrawAppeal();
                            }
                        });
            } else {

                showConfirmDialog(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitAction("FULFILL");
                            }
                        });
            }
        }
    }

    /**
     * Shows the confirm message, which includes the time left for execution. listener runs the
     * chosen action when the dialog is confirmed. Nothing is shown before the case is loaded.
     */
    private void showConfirmDialog(DialogInterface.OnClickListener listener)
    {
        if (arbitrateEntry == null) {
            return;
        }

        // By default the as5 string is formatted with 0. A positive executionExpireSeconds
        // replaces it with a formatted duration; for example, 3600 goes through
        // formatSecondsDuration.
        long restSeconds = 0;
        String restDateTimes = getString(R.string.as5, String.valueOf(restSeconds));

        if (arbitrateEntry.executionExpireSeconds > 0) {
            restDateTimes = FormatUtils.formatSecondsDuration(arbitrateEntry.executionExpireSeconds);
        }

        String message = getString(R.string.vr, restDateTimes);

        // showAlert returns the dialog, and show is called only when the dialog is not already
        // showing.
        confirmDialog = DialogFactory.showAlert(activity, message, listener);
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Finds the party that belongs to the clicked card using the same role rules as sendRelease:
     * "FROM" for the first card, "TO" for the second, checking the accuser before the appellee.
     * The dialog opens only when that party exists and has not been reported.
     */
    private void showReleaseDialog(final boolean isFirstRole)
    {
        if (arbitrateEntry == null) {
            return;
        }

        WalletArbitrateRoleEntry source = arbitrateEntry.accuserRole;
        WalletArbitrateRoleEntry target = arbitrateEntry.appelleeRole;

        boolean isReported = false;

        if (isFirstRole) {

            if (source != null && "FROM".equals(source.role)) {
                isReported = source.hasReport;
            } else if (target != null && "FROM".equals(target.role)) {
                isReported = target.hasReport;
            } else {
                return;
            }
        } else {

            if (source != null && "TO".equals(source.role)) {
                isReported = source.hasReport;
            } else if (target != null && "TO".equals(target.role)) {
                isReported = target.hasReport;
            } else {
                return;
            }
        }

        if (isReported) {
            return;
        }

        // Confirming the dialog calls sendRelease for the same card and then dismisses the dialog.
        releaseDialog = DialogFactory.showAlert(activity, getString(R.string.vu), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                sendRelease(isFirstRole);
                dialog.dismiss();
            }
        });

        if (!releaseDialog.isShowing()) {
            releaseDialog.show();
        }
    }

    /**
     * Sends action ("CANCEL_CONTRACT" or "FULFILL") with the reused request id and the appeal
     * token, then updates the countdown and buttons from the response. The progress dialog is
     * dismissed on every path: not logged in, success, null response and exception.
     */
    private void submitAction(final String action)
    {
        // Because the id is kept in a field, a retry after a failure sends the same request id as
        // the first attempt.
        if (appealRequestId == null) {
            appealRequestId = UUID.randomUUID().toString();
        }

        showProgress();

        taskRunner.execute(
                new TaskCallback() {
                    @Override
                    public void runInBackground() {

                        accountManager = UserDataManager.getAccountManager();

                        if (accountManager != null) {
                            loginEntry = accountManager.getLoginEntry();
                        }

                        if (loginEntry == null || !loginEntry.isLoggedIn()) {
                            DialogUtils.dismissDialog(progressDialog);
                            return;
                        }

                        try {
                            // A null response shows the vp toast and leaves the screen as it was.
                            final WalletArbitrateEntry entry = WalletApi.processArbitrate(
                                    loginEntry,
                                    appealRequestId,
                                    appealToken,
                                    action);

                            if (entry != null) {

                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                // These four fields are copied before startCountdown
                                                // and updateButtons run, because showFinishedState
                                                // reads them from arbitrateEntry rather than from
                                                // the response.
                                                arbitrateEntry.mtime = entry.mtime;
                                                arbitrateEntry.leftMilSec = entry.leftMilSec;
                                                arbitrateEntry.lastAction = entry.lastAction;
                                                arbitrateEntry.state = entry.state;

                                                startCountdown(entry);
                                                updateButtons(entry);
                                                showToast(getString(R.string.vq));
                                            }
                                        }
                                );
                            } else {
                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                showToast(getString(R.string.vp));
                                            }
                                        }
                                );
                            }

                            DialogUtils.dismissDialog(progressDialog);

                        } catch (final ApiException ex) {

                            String message = "";

                            // Error mapping: statusNo -1, codes 705 and 702 each have a fixed
                            // string, and 900 or 901 use the parsed label. Any other code gets the
                            // generic as7 string. A 900 or 901 with no label shows an empty toast.
                            if (ex.statusNo == -1) {
                                message = getString(R.string.aqz);
                            } else if (ex.responseCode == 705) {
                                message = getString(R.string.uy);
                            } else if (ex.responseCode == 702) {
                                message = getString(R.string.aus);
                            } else if (ex.responseCode == 900 ||
                                    ex.responseCode == 901) {
                                YeeWalletApi.PendingRecord pr = YeeWalletManager.parseErrorDetail(ex.getDetailMessage());

                                if (pr != null && !TextUtils.isEmpty(pr.label)) {
                                    message = pr.label;
                                }
                            } else {

                                message = getString(R.string.as7);
                            }

                            DialogUtils.dismissDialog(progressDialog);

                            final String finalMessage = message;

                            taskRunner.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isActivityAlive()) {
                                                return;
                                            }

                                            showToast(finalMessage);
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    /**
     * Withdraws the appeal through reapplyAppeal and then merges the response the same way
     * submitAction does. Response code 1103 gets its own handling instead of a toast.
     */
    private void withdrawAppeal()
    {
        showProgress();

        taskRunner.execute(
                new TaskCallback() {
                    @Override
                    public void runInBackground() {

                        accountManager = UserDataManager.getAccountManager();

                        if (accountManager != null) {
                            loginEntry = accountManager.getLoginEntry();
                        }

                        if (loginEntry == null || !loginEntry.isLoggedIn()) {
                            DialogUtils.dismissDialog(progressDialog);
                            return;
                        }

                        try {
                            final WalletArbitrateEntry entry = WalletApi.reapplyAppeal(loginEntry, appealToken);

                            if (entry != null) {

                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                // This copy runs before startCountdown, for the same
                                                // reason as in submitAction: the finished-state hint
                                                // reads arbitrateEntry.
                                                arbitrateEntry.mtime = entry.mtime;
                                                arbitrateEntry.leftMilSec = entry.leftMilSec;
                                                arbitrateEntry.lastAction = entry.lastAction;
                                                arbitrateEntry.state = entry.state;

                                                startCountdown(entry);
                                                updateButtons(entry);
                                                showToast(getString(R.string.vq));
                                            }
                                        }
                                );
                            } else {
                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                showToast(getString(R.string.vp));
                                            }
                                        }
                                );
                            }

                            DialogUtils.dismissDialog(progressDialog);

                        } catch (ApiException ex) {

                            String message = "";

                            if (ex.statusNo == -1) {
                                message = getString(R.string.aqz);
                            } else if (ex.responseCode == 705) {
                                message = getString(R.string.uy);
                            } else if (ex.responseCode == 702) {
                                message = getString(R.string.aus);
                            } else if (ex.responseCode == 900 ||
                                    ex.responseCode == 901) {

                                YeeWalletApi.PendingRecord pr = YeeWalletManager.parseErrorDetail(ex.getDetailMessage());

                                if (pr != null && !TextUtils.isEmpty(pr.label)) {
                                    message = pr.label;
                                }
                            } else if (ex.responseCode == 1103) {

                                // For code 1103, message stays empty, so no toast follows. Instead
                                // both action buttons are hidden, countdownText gets the v7 text
                                // when a last action is known (or as7 is toasted when none is),
                                // and the case is reloaded without the loading screen.
                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                if (arbitrateEntry == null ||
                                                        TextUtils.isEmpty(arbitrateEntry.lastAction)) {

                                                    showToast(getString(R.string.as7));
                                                } else if (arbitrateEntry != null &&
                                                        "FULFILL".equals(arbitrateEntry.lastAction)) {

                                                    countdownText.setText(getString(R.string.v7));
                                                } else if (arbitrateEntry != null &&
                                                        "CANCEL_CONTRACT".equals(arbitrateEntry.lastAction)) {

                                                    countdownText.setText(getString(R.string.v7));
                                                }

                                                cancelButton.setVisibility(View.GONE);
                                                fulfillButton.setVisibility(View.GONE);

                                                loadContract(false);
                                            }
                                        }
                                );
                            } else {

                                message = getString(R.string.as7);
                            }

                            DialogUtils.dismissDialog(progressDialog);

                            final String finalMessage = message;

                            // The empty-message check is what suppresses the toast for the 1103
                            // branch.
                            if (!TextUtils.isEmpty(finalMessage)) {
                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                showToast(finalMessage);
                                            }
                                        }
                                );
                            }
                        }
                    }
                }
        );
    }

    /**
     * Dismisses all dialogs and cancels the timer, so neither onTick nor onFinish can call
     * loadContract after the view is gone.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;

        DialogUtils.dismissDialog(releaseDialog);
        releaseDialog = null;

        DialogUtils.dismissDialog(confirmDialog);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Creates a new progress dialog on every call and overwrites the field; the request callbacks
     * dismiss whichever dialog the field holds when they finish.
     */
    private void showProgress()
    {
        progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.vs));
        progressDialog.show();
    }

    /**
     * Reports the party on the given card through reportArbitration with an empty third argument.
     * On a true result, that card's action view is greyed, relabelled and disabled, matching what
     * bindRole shows for a party that already has a report.
     */
    private void sendRelease(final boolean isFirstRole)
    {
        if (arbitrateEntry == null) {
            return;
        }

        showProgress();

        WalletArbitrateRoleEntry source = arbitrateEntry.accuserRole;
        WalletArbitrateRoleEntry target = arbitrateEntry.appelleeRole;

        String role = null;

        // The party lookup repeats showReleaseDialog's rule: the role "FROM" for the first card
        // and "TO" for the second, with the accuser checked before the appellee.
        if (isFirstRole) {

            if (source != null && "FROM".equals(source.role)) {
                role = source.hid;
            } else if (target != null && "FROM".equals(target.role)) {
                role = target.hid;
            } else {
                return;
            }
        } else {

            if (source != null && "TO".equals(source.role)) {
                role = source.hid;
            } else if (target != null && "TO".equals(target.role)) {
                role = target.hid;
            } else {
                return;
            }
        }

        final String targetHid = role;

        taskRunner.execute(
                new TaskCallback() {
                    @Override
                    public void runInBackground() {

                        accountManager = UserDataManager.getAccountManager();

                        if (accountManager != null) {
                            loginEntry = accountManager.getLoginEntry();
                        }

                        if (loginEntry == null || !loginEntry.isLoggedIn()) {
                            DialogUtils.dismissDialog(progressDialog);
                            return;
                        }

                        try {
                            Boolean result = WalletApi.reportArbitration(loginEntry, targetHid, "");

                            // A false or null result changes no view; the progress dialog is still
                            // dismissed below.
                            if (result != null && result.booleanValue()) {
                                taskRunner.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                ToastUtil.showSnackbar(activity, R.string.vv, android.support.design.widget.Snackbar.LENGTH_SHORT);

                                                if (isFirstRole) {
                                                    firstRoleAction.setTextColor(getColorValue(R.color.lv));
                                                    firstRoleAction.setText(R.string.v9);
                                                    firstRoleAction.setEnabled(false);
                                                } else {
                                                    secondRoleAction.setTextColor(getColorValue(R.color.lv));
                                                    secondRoleAction.setText(R.string.v9);
                                                    secondRoleAction.setEnabled(false);
                                                }
                                            }
                                        }
                                );
                            }

                            DialogUtils.dismissDialog(progressDialog);

                        } catch (final ApiException ex) {

                            // For 900 or 901 with a label, the label is written to errorText,
                            // which sits on the error panel, and is also toasted. Every other
                            // failure is only toasted, with the network string for statusNo -1 or
                            // as7 otherwise.
                            DialogUtils.dismissDialog(progressDialog);

                            String message = "";

                            if (ex.statusNo == -1) {
                                message = getString(R.string.aqz);
                            } else if (ex.responseCode == 900 ||
                                    ex.responseCode == 901) {

                                YeeWalletApi.PendingRecord pr = YeeWalletManager.parseErrorDetail(ex.getDetailMessage());

                                if (pr != null && !TextUtils.isEmpty(pr.label)) {
                                    message = pr.label;
                                    final String labelText = message;
                                    taskRunner.execute(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isActivityAlive()) {
                                                        return;
                                                    }

                                                    ArbitrateDetailFragment.this.errorText.setText(labelText);
                                                }
                                            }
                                    );
                                }
                            } else {

                                message = getString(R.string.as7);
                            }

                            final String finalMessage = message;

                            taskRunner.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isActivityAlive()) {
                                                return;
                                            }

                                            showToast(finalMessage);
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    /**
     * When a case has been loaded, the result intent carries its current state and the history
     * position from the arguments, so the caller can update that row. Without a loaded case, no
     * result is set.
     */
    @Override
    public void hideLoading()
    {
        if (arbitrateEntry != null) {
            Intent intent = new Intent();
            intent.putExtra("extra_result_arbitrate_state", arbitrateEntry.state);
            intent.putExtra("extra_from_history_position", fromHistoryPosition);
            setResultWithIntent(Activity.RESULT_OK, intent);
        }

        super.hideLoading();
    }

    /**
     * Returns a fixed name that does not match the class name; callers that use getFragmentName
     * receive that literal.
     */
    @Override
    public String getFragmentName()
    {
        return "YCContractArbitrateFragment";
    }
}
