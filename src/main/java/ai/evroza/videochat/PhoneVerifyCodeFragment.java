/*
 * Runs a screen where the user confirms a phone number change by entering a six-digit code, either
 * typed or filled in from the inherited queue of received codes. It also offers to resend the code
 * by SMS or, when remote config allows, by voice call. Typed text goes through the text watcher,
 * which trims long input, submits at exactly six characters and restyles the verify button; queued
 * codes are written into the input and submitted as automatic attempts. Each submission is checked
 * under a lock-guarded flag, runs the server call on a worker thread, and posts its outcome back
 * to the main thread. A sixty-second countdown keeps the resend button hidden; it starts in
 * onViewCreated, restarts after each successful resend, and is cancelled in onDestroy and
 * onDetach.
 */
package ai.evroza.videochat;

import android.support.v4.view.MotionEventCompat;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.FirebaseApp;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhoneVerifyCodeFragment extends AuthBaseFragment implements TextWatcher, View.OnClickListener {
    private static long lastAutoFillTime = -1;

    TextView messageView;
    TextView phoneView;
    private AppCompatEditText codeInput;
    Button verifyButton;
    TextView countdownView;
    Button resendButton;
    /**
     * Built on the first resend click and reused after that, so whether the voice item appears
     * depends on voiceResendEnabled at that first build only.
     */
    ListDialog resendMenu;

    /**
     * Anchor view for every snackbar on this page; set in onCreateView, so it is null before the
     * view exists.
     */
    private View snackbarAnchor;

    ///////////////////////////////////////////////////////////////////////////
    // fragment members
    ///////////////////////////////////////////////////////////////////////////

    String verifyCode = null;
    /**
     * Created in onCreateView and null until then, which is why cancelCountdown checks it before
     * cancelling.
     */
    private CountDownTimer resendTimer = null;

    /**
     * Shared by both paths: incremented after each manual verification call, and pre-incremented
     * to give the attempt number sent with each resend request.
     */
    int resendCount = 0;

    // only count auto verify 
    int autoVerifyCount = 0;

    /**
     * Length of the resend countdown; also used to fill the countdown text before the first tick.
     */
    private final int countdownSeconds = 60;

    /**
     * Set when a worker verification starts and cleared at the end of the failure branch; while it
     * is set, onVeriCodeReceived ignores incoming codes.
     */
    private AtomicBoolean verifyInProgress = new AtomicBoolean();

    /**
     * Created and started with the view; stopped and set to null in onDestroyView.
     */
    KeyboardAdjuster layoutAdjuster = null;
    /**
     * Set just before a received code is written into the input, so onTextChanged skips its own
     * submit for that change; the auto-fill path calls submitCode(true) itself.
     */
    private boolean autoFilled = false;
    String actionType;
    /**
     * Read from the arguments with a default of 0, and sent with both the verify and the resend
     * requests.
     */
    private long actionRid = 0;

    @Override
    public String getPagerTitle() {
        return "regVerification";
    }

    @Override
    protected String getPageKey() {
        return "inputValidateCode";
    }

    /**
     * Returns the same constant as getTipHeight, which is also the key passed to the error
     * handlers.
     */
    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    /**
     * Returns early when nothing is queued, when a verification is marked in progress, or when
     * autoVerifyCount is above ten. The gate passes while the count is 10 or less. Otherwise it
     * posts to the main thread, which fills in the first queued code and submits it as an
     * automatic attempt.
     */
    @Override
    protected void onVeriCodeReceived() {
        Logger.info("mAutoVeriCodes.size:" + autoVeriCodes.size());
        if (autoVeriCodes.size() == 0) {
            return;
        }
        if(verifyInProgress.get()) {
            return;
        }
        if(autoVerifyCount >10) {
            return;
        }

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {

                CircularDeque<String> codes = autoVeriCodes;
                // Checked again inside the post because it runs later on the main thread; the
                // queue or the view may have changed by then.
                if (codes != null && !codes.isEmpty() && codeInput != null) {
                    if (isPagerActive()) {
                        String s = codes.get(0);
                        Logger.info("veriCode received");
                        // Must be set before setText, because TextView.setText notifies text
                        // watchers synchronously and onTextChanged reads this flag to skip a
                        // second, manual submit.
                        autoFilled = true;
                        codeInput.setText(s);
                        if (!TextUtils.isEmpty(s)) {
                            codeInput.setSelection(s.length());
                        }
                        // An automatic attempt counts toward autoVerifyCount. If it fails with any
                        // status other than -6, it retries through this method.
                        submitCode(true);

                        Analytics.logEvent(AppContext.getContext(), "sms_auto_fill_verCode");
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens for both the retriever broadcast and the raw SMS broadcast; onDestroy
        // unregisters smsListener when it is non-null.
        Broadcasts.register(getSmsListener(), "com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        Broadcasts.register(getSmsListener(), "android.provider.Telephony.SMS_RECEIVED");

        // Sets voiceResendEnabled right away from the default or cached value, and again when the
        // remote fetch completes.
        initRemoteConfig();

        Bundle data = getArguments();
        if (data != null) {
            actionRid = data.getLong("action_get_rid", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jl, container, false);

        YCTitleBar topBar = (YCTitleBar) view.findViewById(R.id.a8h);
        topBar.setTitle(R.string.r2);
        topBar.setNavigationIcon(R.drawable.aka);
        topBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPager();
            }
        });

        snackbarAnchor = view.findViewById(R.id.bb);

        ScrollView contentView = (ScrollView) view.findViewById(R.id.a88);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // use up event of this view
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                    KeyboardUtil.hideKeyboard(codeInput);
                }
                // Hides the keyboard when the finger lifts; the touch is left to the scroll view.
                return false;
            }
        });

        // This entry is only used to display the phone number; the verify and resend requests use
        // the account manager's entry instead.
        LoginEntry loginEntry = (LoginEntry) getSerializable("loginEntry");

        messageView = (TextView) view.findViewById(R.id.awp);
        phoneView = (TextView) view.findViewById(R.id.avz);

        codeInput = (AppCompatEditText) view.findViewById(R.id.aws);
        codeInput.addTextChangedListener(this);

        if (loginEntry != null) {
            phoneView.setText(loginEntry.phoneNumber);
        }

        messageView.setText(R.string.qy);
        codeInput.setHint(R.string.r4);

        verifyButton = (Button) view.findViewById(R.id.awq);
        countdownView = (TextView) view.findViewById(R.id.awr);
        resendButton = (Button) view.findViewById(R.id.awt);
        // The format receives the remaining seconds as a string, and the result is parsed as HTML,
        // so the resource may carry markup.
        final String countdownFormat = getString(R.string.r5);
        Spanned countdownHtml = Html.fromHtml(String.format(countdownFormat, String.valueOf(countdownSeconds)));
        countdownView.setText(countdownHtml);

        // Ticks once a second for 60 seconds. Each tick shows millisUntilFinished / 1000, which
        // truncates, so 59,400 ms left shows 59. Every tick also keeps the resend button hidden.
        resendTimer = new CountDownTimer(countdownSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Spanned html = Html.fromHtml(String.format(countdownFormat, String.valueOf(millisUntilFinished / 1000)));
                countdownView.setText(html);
                countdownView.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                // show resend button when countdown ticker finished.
                resendButton.setVisibility(View.VISIBLE);
                countdownView.setVisibility(View.GONE);
                // Unlocks the resend button, undoing the lock that bindFacebookToken set when it
                // started the countdown.
                setViewLocked(resendButton, false);
            }
        };

        verifyButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);

        // Falls back to "register" when the stored value is missing or empty.
        actionType = (String) getSerializable("action");
        if (TextUtils.isEmpty(actionType)) {
            actionType = "register";
        }
        Analytics.logEventWithParam(AppContext.getContext(), "registerVerifyCode", "codeType", "normal");
        if (activity != null && activity.isFacebookLogin()) {
            Analytics.logEvent(AppContext.getContext(), "fb_showVerificationPage");
        }

        // Here this only sets the verify button's starting style: the input is empty, so the
        // button gets the inactive look and loses the click listener set just above.
        registerSmsRetriever();

        layoutAdjuster = new KeyboardAdjuster(view, contentView, codeInput);
        layoutAdjuster.start();

        // Prefers the height of the activity view with id y. If that view is not laid out yet, its
        // height reads 0, and the code falls back to the content root's height minus the title
        // bar. For example, a 1920 root with a 168 bar gives 1752; if the root also reads 0, the
        // minimum height stays 0.
        int minHeight = getActivity().findViewById(R.id.y).getHeight();
        if (minHeight == 0) {
            View viewGroup = getActivity().findViewById(android.R.id.content);
            minHeight = null != viewGroup ? viewGroup.getHeight() : 0;
            if (minHeight > 0 && null != topBar) {
                minHeight -= topBar.getHeight();
            }
        }
        LinearLayout phoneVerifyTip = (LinearLayout) view.findViewById(R.id.awo);
        phoneVerifyTip.setMinimumHeight(minHeight);

        // Waits 200 ms before focusing the input and opening the keyboard. It skips this if the
        // page is inactive by then, and swallows any exception from the keyboard call.
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPagerInactive()) {
                    return;
                }

                try {
                    codeInput.requestFocus();
                    KeyboardUtil.showKeyboard(codeInput);
                } catch (Throwable e) {
                    // Ignore
                }
            }
        }, 200);

        // account alter funnel
        WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "reset_validcode_show");
        return view;
    }

    /**
     * Copies the current input text into verifyCode. submitCode calls this first, so both
     * validation and the request use the latest text.
     */
    private void onDeleteConfirmed() {
        verifyCode = codeInput.getText().toString();
    }

    /**
     * Switches the verify button between two states based on whether the input holds at least six
     * characters. In the active state it gets its style and click listener; in the inactive state
     * it gets the other style and no listener. Called when the view is created and after every
     * text change.
     */
    private void registerSmsRetriever() {
        if (updateNotificationSwitch()) {
            verifyButton.setBackgroundResource(R.drawable.hz);
            verifyButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.hs));
            verifyButton.setOnClickListener(this);
        } else {
            verifyButton.setBackgroundResource(R.drawable.gt);
            verifyButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.h9));
            verifyButton.setOnClickListener(null);
        }

    }

    /**
     * True only when the input exists and holds six or more characters; five characters give
     * false.
     */
    private boolean updateNotificationSwitch() {
        if (codeInput != null && codeInput.getText().length() >= 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks before submitting, in this order. An empty code shows a dialog and reports
     * "verifyCodeEmpty". Fewer than six characters returns false with no message. No network shows
     * a dialog and reports "noNetwork". Otherwise it returns true. The caller clears the verifying
     * flag whenever this returns false.
     */
    private boolean reportStayTime() {
        if (TextUtils.isEmpty(verifyCode)) {
            showSimpleDialog(R.string.nc, R.string.kt);
            reportVerifyResult("verifyCodeEmpty");
            return false;
        }
        if (!updateNotificationSwitch()) {
            return false;
        }
        if (!NetworkChecker.isConnected()) {
            showSimpleDialog(R.string.n1, R.string.kt);
            reportVerifyResult("noNetwork");
            return false;
        }

        return true;
    }

    /**
     * Shows the code-sent snackbar and starts the first countdown. This relies on onCreateView
     * having already set resendTimer and snackbarAnchor.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindFacebookToken("sms");
    }

    /**
     * layoutAdjuster is stopped and set to null here; a new one is only made by the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        codeInput.clearFocus();
        KeyboardUtil.hideKeyboard(codeInput);
        layoutAdjuster.stop();
        layoutAdjuster = null;
        super.onDestroyView();
    }

    /**
     * For "sms" it shows a snackbar with the phone number, or a generic text when there is no
     * entry; "call" shows nothing. For every type it locks the resend button and starts the
     * countdown, whose onFinish unlocks the button again.
     */
    private void bindFacebookToken(String verifyType) {
        if ("sms".equals(verifyType)) {
            LoginEntry loginEntry = (LoginEntry) getSerializable("loginEntry");
            String tip;
            if (loginEntry != null) {
                tip = getString(R.string.mt, loginEntry.phoneNumber);
            } else {
                tip = getString(R.string.mu);
            }
            ToastUtil.showSnackbar(snackbarAnchor, tip, 0);
        }
        setViewLocked(resendButton, true);
        resendTimer.start();
    }

    /**
     * Dispatches by view id, and a null view maps to -1 and falls through to super. A resend click
     * opens the menu and logs where the user came from: tracker source 2 and 3 have their own
     * labels, and any other value logs "directEnter".
     */
    @Override
    public void onClick(View view) {
        int id = null != view ? view.getId() : -1;
        if (id == R.id.awq) {
            submitCode(false);
        } else if (id == R.id.awt) {
            showResendMenu();
            String source = "directEnter";
            RegisterTracker tracker = getPagerTracker();
            if (tracker.source == 2) {
                source = "AKFLoginNSQR";
            } else if (tracker.source == 3) {
                source = "facebookLogin";
            }

            HashMap<String, String> account = new HashMap<>(2);
            account.put("clickResendVCode", source);
            account.put("network", NetworkChecker.getNetworkType());
            Analytics.logEventWithMap(AppContext.getContext(), "eventAbnormalKeys", account);
        } else {
            super.onClick(view);
        }
    }

    /**
     * Guards the verifying flag, which submitCode sets and which is cleared either on a failed
     * validation or in the worker's finally block.
     */
    private final Object lock = new Object();
    private boolean verifying = false;

    /**
     * @param isAuto 点击验证按钮时，该值为false;自动验证时，该值为true
     */
    protected void submitCode(final boolean isAuto) {
        // account alter funnel
        WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "input_validcode_valid_click");
        // Checks and sets the flag under the lock, so two triggers at once cannot both start a
        // verification; the second one simply returns. The triggers are the button, the text
        // watcher and auto-fill.
        synchronized (lock) {
            if (verifying) {
                return;
            }
            verifying = true;
        }

        if (DebugFlags.enabled) {
            Logger.infoWithThrowable("do verify. isAuto : " + isAuto, new Throwable());
        }
        // Must run before validation, which reads verifyCode.
        onDeleteConfirmed();
        if (!reportStayTime()) {
            Logger.error("verify failed, abort");
            synchronized (lock) {
                verifying = false;
            }
            return;
        }

        // Locked while the request runs. After the worker finishes, it is unlocked on the main
        // thread only if the page is still attached and active.
        setViewLocked(verifyButton, true);

        // Dismissed in the worker's finally block, so it closes whatever the outcome, including
        // the early return when there is no account entry.
        final Dialog progressDialog = showProgressDialogById(R.string.m0);
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doVerify();
                } finally {
                    synchronized (lock) {
                        verifying = false;
                    }

                    DialogUtil.dismissDialog(progressDialog);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDetached() && isPagerActive()) {
                                setViewLocked(verifyButton, false);
                            }
                        }
                    });
                }
            }

            // Runs on the worker thread. It needs an account entry with a non-empty hid; without
            // one it returns before counting the attempt or posting any result, and the finally
            // block still clears the flag and dialog. A false result with no exception goes to the
            // failure branch with exc null, which is treated as a wrong code.
            public void doVerify() {
                verifyInProgress.set(true);

                putSerializable("verifyCode", (Serializable) verifyCode);

                // elapsedRealtime is monotonic, so the time reported to trackRegConnection is not
                // affected by wall-clock changes.
                long start = SystemClock.elapsedRealtime();

                boolean success = false;
                ApiException exc = null;
                LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                if (loginEntry != null && !TextUtils.isEmpty(loginEntry.hid)) {
                    try {
                        success = AccountApi.verifySmsCodeFlag(loginEntry, actionRid, verifyCode);
                        trackRegConnection("verifyCodeVc", true, SystemClock.elapsedRealtime() - start, null);
                    } catch (ApiException e) {
                        exc = e;
                        trackRegConnection("verifyCodeVc", false, SystemClock.elapsedRealtime() - start, exc);
                    }
                } else {
                    return;
                }

                // Only attempts that reached the server are counted; automatic ones feed the limit
                // in onVeriCodeReceived.
                if (isAuto) {
                    autoVerifyCount++;
                } else {
                    resendCount++;
                }

                if (success) {
                    // account alter funnel
                    WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "reset_phone_number_success");
                    // On success, all local conversations are cleared before the confirmation
                    // dialog is shown.
                    ChatManager chatManager = ServiceLocator.getChatManager();
                    if (null != chatManager) {
                        chatManager.clearAllConversations();
                    }
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog cannot be cancelled by back or an outside touch, so only
                            // its button closes it. The button sets RESULT_OK on the activity and
                            // closes the page, but only if the page is still active and the
                            // activity is not finishing.
                            Dialog dialog = showConfirmDialog(R.string.bf, R.string.kt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isPagerActive()) {
                                        return;
                                    }
                                    if (getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }
                                    getActivity().setResult(Activity.RESULT_OK);
                                    finishPager();
                                }
                            });

                            if (dialog != null) {
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                            }
                        }
                    });
                } else {
                    Logger.info("verify faild! " + (exc != null ? exc.getMessage() : "wrong code"));
                    final ApiException eng = exc;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached() || !isPagerActive() || codeInput == null) {
                                return;
                            }
                            // A failed automatic attempt whose status is not -6 retries quietly:
                            // the input is cleared and onVeriCodeReceived runs its checks again.
                            // Manual failures, and automatic ones with status -6, take the else
                            // branch.
                            if (isAuto && (eng == null || eng.statusNo != -6)) {
                                Logger.info("auto verify faild!");
                                if (autoVeriCodes != null && autoVeriCodes.size() > 0) {
                                    codeInput.setText("");
                                    onVeriCodeReceived();
                                }
                            } else {
                                // clear the input and ask for the code again
                                if (eng == null || -8 == eng.statusNo) {
                                    ToastUtil.showSnackbar(snackbarAnchor, R.string.nd, 0);
                                    codeInput.setText("");
                                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isPagerInactive()) {
                                                return;
                                            }
                                            try {
                                                codeInput.requestFocus();
                                                KeyboardUtil.showKeyboard(codeInput);
                                            } catch (Throwable e) {
                                                // Ignore
                                            }
                                        }
                                    }, 200);
                                } else {
                                    handleServerError(getTipHeight(), eng);
                                }
                            }
                        }
                    });
                    // Cleared only on this failure path, so later received codes are accepted
                    // again.
                    verifyInProgress.set(false);
                }
            }
        }).start();
    }

    ///////////////////////////////////////////////////////////////////////////
    // resend logic
    ///////////////////////////////////////////////////////////////////////////

    private void showResendMenu() {
        if (!isPagerActive()) {
            return;
        }

        // Item 0 resends by SMS right away; item 1 exists only when voice resend was enabled at
        // build time, and opens a confirmation before calling. Both items close the menu and hide
        // the keyboard first.
        if (resendMenu == null) {
            resendMenu = new ListDialog(activity);
            final String resendSmsString = activity.getString(R.string.r0);
            final String resendCallString = activity.getString(R.string.qz);
            List<String> items = new ArrayList<>();
            items.add(resendSmsString);
            if (voiceResendEnabled) {
                items.add(resendCallString);
            }
            resendMenu.setItems(items);

            resendMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        DialogUtil.dismissDialog(resendMenu);
                        codeInput.clearFocus();
                        KeyboardUtil.hideKeyboard(codeInput);
                        resendCode("sms");
                        HashMap<String, String> account = new HashMap<>(3);
                        account.put("clickResendVCodeMenu", "resendCodeBySMS");
                        account.put("network", NetworkChecker.getNetworkType());
                        Analytics.logEventWithMap(AppContext.getContext(), "eventAbnormalKeys", account);
                    } else if (position == 1) {
                        DialogUtil.dismissDialog(resendMenu);
                        codeInput.clearFocus();
                        KeyboardUtil.hideKeyboard(codeInput);
                        showVoiceResendDialog();

                        HashMap<String, String> account = new HashMap<>(3);
                        account.put("clickResendVCodeMenu", "resendCodeByCall");
                        account.put("network", NetworkChecker.getNetworkType());
                        Analytics.logEventWithMap(AppContext.getContext(), "eventAbnormalKeys", account);
                    }
                }
            });
        }

        // The title is set on every show, not only when the menu is first built.
        resendMenu.setTitle(R.string.r6);
        resendMenu.show();
    }

    /**
     * Written by initRemoteConfig, both right away and in the fetch callback; true only when the
     * remote value reg_can_call equals 1.
     */
    private boolean voiceResendEnabled = false;

    /**
     * The prompt names the phone number and needs the entry to have one; one of its buttons
     * requests the resend by call, and the other only dismisses.
     */
    private void showVoiceResendDialog() {
        LoginEntry loginEntry = (LoginEntry) getSerializable("loginEntry");
        if (loginEntry != null && !TextUtils.isEmpty(loginEntry.phoneNumber)) {
            String cancel = getString(R.string.kt);
            String confirm = getString(R.string.bb);
            showTwoButtonDialog(getString(R.string.qx, loginEntry.phoneNumber), cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resendCode("call");
                }
            }, confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            if (!isPagerActive()) {
                activity.finish();
            }
        }
    }

    /**
     * Returns without doing anything if the page is inactive. Otherwise it shows a progress dialog
     * and runs the request on a worker thread; any exception from dismissing the dialog in the
     * finally block is swallowed.
     */
    private void resendCode(final String verifyType) {
        if (!isPagerActive()) {
            return;
        }

        final Dialog progressDialog = showProgressDialogById(R.string.ly);

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestResend();
                } finally {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            // Needs an account entry with a hid, or returns quietly. resendCount is
            // pre-incremented, so with no earlier attempts the first resend sends 1. An API
            // exception leaves the result null and keeps its status; a normal reply keeps status
            // 0.
            private void requestResend() {
                long start = SystemClock.elapsedRealtime();
                int statusCode = 0;
                LoginEntry loginEntry = null;
                LoginEntry loginEntry1 = null;
                LoginEntry accountManager = ServiceLocator.getAccountManager().getLoginEntry();
                if (accountManager != null && !TextUtils.isEmpty(accountManager.hid)) {
                    loginEntry = accountManager;
                } else {
                    return;
                }
                try {
                    loginEntry1 = AccountApi.resendSmsCodeByTime(loginEntry, "ChangePhone", verifyType, ++resendCount, actionRid);
                    trackRegConnection("verifyCodeResendVc", true, SystemClock.elapsedRealtime() - start, null);

                    String vcodeType = null;
                    if (TextUtils.equals("sms", verifyType)) {
                        vcodeType = "re_msg";
                    } else if (TextUtils.equals("call", verifyType)) {
                        vcodeType = "re_voice";
                    }

                    if (TextUtils.isEmpty(vcodeType)) {
                        return;
                    }
                    Analytics.logEventWithParam(AppContext.getContext(), "registerVerifyCode", "codeType", vcodeType);
                } catch (ApiException e) {
                    statusCode = e.statusNo;
                    trackRegConnection("verifyCodeResendVc", false, SystemClock.elapsedRealtime() - start, e);
                }

                // With no result, or a result whose retryCount is 0 or less, the error path runs.
                // For example, an exception with status -8 passes -8 to handleErrorCode, while a
                // reply with retryCount 0 passes 0.
                if (loginEntry1 == null || loginEntry1.retryCount <= 0) {
                    final int fstatusCode = statusCode;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            handleErrorCode(getTipHeight(), fstatusCode);
                        }
                    });
                    return;
                }

                // The server's remaining retry count is stored globally before the UI is updated.
                ServiceLocator.getGlobalConfig().setRetryCount(loginEntry1.retryCount);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isDetached() || !isPagerActive()) {
                            return;
                        }

                        if ("sms".equals(verifyType)) {
                            String smsHint = getString(R.string.r4);
                            codeInput.setHint(smsHint);
                            messageView.setText(R.string.qy);
                        } else if ("call".equals(verifyType)) {
                            String callHint = getString(R.string.r1, accountManager.phoneNumber);
                            messageView.setText(callHint);
                        }

                        // Cancelling first stops the old countdown and unlocks the button;
                        // bindFacebookToken then locks it again and starts a fresh 60 seconds.
                        cancelCountdown();
                        bindFacebookToken(verifyType);
                    }
                });

            }
        }).start();
    }

    ///////////////////////////////////////////////////////////////////////////
    // page life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void finishPager() {
        super.finishPager();
    }

    /**
     * Stops the countdown so it cannot tick into views that are going away, then removes the SMS
     * listener if one was set.
     */
    @Override
    public void onDestroy() {
        cancelCountdown();

        if (smsListener != null) {
            Broadcasts.unregister(smsListener);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        cancelCountdown();
        super.onDetach();
    }

    /**
     * Only stops the ticking and unlocks the resend button; the countdown text and resend button
     * keep the visibility the last tick gave them.
     */
    private void cancelCountdown() {
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        setViewLocked(resendButton, false);
    }

    /**
     * Status -6 closes the page. Status -8 clears the input's focus and requests it again on the
     * main thread, so the keyboard reopens. Any other code is ignored.
     */
    @Override
    public void onErrorHandled(int errorCode) {
        switch (errorCode) {
            case -6:
                finishPager();
                break;
            case -8:
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isPagerInactive()) {
                            return;
                        }
                        codeInput.clearFocus();
                        codeInput.requestFocus();
                        KeyboardUtil.showKeyboard(codeInput);
                    }
                });
                break;
            default:
                // NOTE: DO NOTHING
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Handles three cases. A change from auto-fill is skipped once and the flag is reset. Exactly
     * six characters submit manually. More than six are cut to the first six and written back;
     * that write re-enters this method with six characters and submits, so pasting "12345678"
     * becomes "123456" and is sent. Every case ends by restyling the verify button.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (DebugFlags.enabled) {
            Logger.info("onTextChanged : " + s + " ,is auto fill : " + autoFilled);
        }
        if (autoFilled) {
            autoFilled = false;
        } else if (!TextUtils.isEmpty(s) && s.length() == 6) {
            submitCode(false);
        } else if (!TextUtils.isEmpty(s) && s.length() > 6) {
            String code = s.toString().substring(0, 6);
            if (codeInput != null) {
                codeInput.setText(code);
                codeInput.setSelection(code.length());
            }
        }
        registerSmsRetriever();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Only request code 1 with its first permission granted fetches the queued codes; any other
     * result does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            fetchAutoVeriCodes();
        }
    }

    /**
     * Initializes Firebase, sets reg_can_call to default to 0, and fetches with a 30-second cache
     * expiration.
     */
    private void initRemoteConfig() {
        FirebaseApp.initializeApp(AppContext.getContext());
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(configSettings);

        // voice resend stays disabled unless the remote value enables it
        HashMap<String, Object> defaultValue = new HashMap<>();
        defaultValue.put("reg_can_call", 0);
        remoteConfig.setDefaults(defaultValue);

        remoteConfig
                .fetch(30)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean success = false;
                        if (null != task && task.isSuccessful()) {
                            // activate the fetched values before reading them
                            remoteConfig.activateFetched();
                            success = true;
                        }
                        voiceResendEnabled = remoteConfig.getLong("reg_can_call") == 1 ? true : false;
                        if (DebugFlags.enabled) {
                            Logger.info("Fetch Remote config success : " + success + " ,reg_can_call : " + voiceResendEnabled);
                        }
                    }
                });
        // This first read happens before the fetch finishes, so it sees the default or earlier
        // activated value; the callback above later overwrites it.
        voiceResendEnabled = remoteConfig.getLong("reg_can_call") == 1 ? true : false;
        if (DebugFlags.enabled) {
            Logger.info("Register support voice resend verify code : " + voiceResendEnabled);
        }
    }

    /**
     * Logs the outcome together with the current network type under the "registerStepKeys" event.
     */
    private void reportVerifyResult(String result) {
        HashMap<String, String> data = new HashMap<>(2);
        data.put("finishVCToNextResult", result);
        data.put("network", NetworkChecker.getNetworkType());
        Analytics.logEventWithMap(AppContext.getContext(), "registerStepKeys", data);
    }

    /**
     * Constant tag for this page, returned by getPagerTag and passed to handleServerError and
     * handleErrorCode.
     */
    public static String getTipHeight() {
        return "change_phonenumber_verification";
    }
}
