/*
 * Drives the SMS verification-code step of registration, password reset or phone binding: the user
 * types or receives a six-digit code, which is checked against the account API on a background
 * thread, and on success the stored registration state is cleared and the next page is opened.
 * Typing flows through onTextChanged, which toggles the submit button and calls verifyCode once
 * exactly six characters are present, while codes captured from SMS broadcasts arrive through
 * onVeriCodeReceived and are filled in and verified with isAuto set. verifyCode blocks re-entry
 * with verifyLock and the verifying flag, validates in reportStayTime, then posts every UI change
 * back to the main thread. A 60-second CountDownTimer, restarted after each code is sent, hides
 * the resend button until it finishes, and resending offers SMS plus a voice call when remote
 * config enables it.
 */
package ai.evroza.videochat;

import android.support.v4.view.MotionEventCompat;
import android.app.Dialog;
import android.content.Context;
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

import com.google.firebase.FirebaseApp;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RegisterVerifyCodeFragment extends AuthBaseFragment implements TextWatcher, View.OnClickListener {

    TextView titleText;
    TextView phoneText;
    /**
     * Source of the code being verified; its text is copied into verifyCode at the start of every
     * verification attempt.
     */
    private AppCompatEditText codeInput;
    Button submitButton;
    TextView countdownText;
    Button resendButton;
    private View rootView3;

    /**
     * Built lazily on the first resend tap and then reused, so its item list reflects
     * voiceResendEnabled as it was at that first build.
     */
    ListDialog actionSheet;

    /**
     * Snapshot of the input taken by onDeleteConfirmed; the background verify thread reads this
     * field, not the EditText.
     */
    String verifyCode = null;
    private CountDownTimer countDownTimer = null;

    /**
     * Incremented after each manual verify request and pre-incremented on each resend;
     * handleErrorCode compares it against its limit before a manual verify is allowed.
     */
    int manualRetryCount = 0;  //手动重试次数统计
    /**
     * Incremented after each automatic verify request; once it exceeds 10, onVeriCodeReceived
     * stops filling in captured codes.
     */
    int autoRetryCount = 0;   //自动重试次数

    /**
     * Only used for the countdown text shown before the timer's first tick; the timer itself is
     * built with a literal 60 * 1000 ms.
     */
    private final int resendIntervalSeconds = 60;
    /**
     * Static, so the value passed to checkClickInterval is shared by every instance of this
     * fragment.
     */
    private static long lastRequestTime = -1;

    /**
     * True while runRequest is talking to the server; onVeriCodeReceived does nothing while it is
     * set, so captured codes wait in the queue.
     */
    private AtomicBoolean verifyInProgress = new AtomicBoolean();

    /**
     * Chooses the flow name sent on resend and the page opened after a successful verify; defaults
     * to "register" when the argument is missing or empty.
     */
    String actionType;

    KeyboardAdjuster layoutAdjuster = null;

    /**
     * Set just before a captured code is written into codeInput so the resulting onTextChanged
     * call consumes the flag instead of starting a second, manual verify.
     */
    private boolean codeAutoFilled = false;
    /**
     * Guards the verifying flag, which lets only one verification run at a time across the main
     * thread and the worker thread.
     */
    private final Object verifyLock = new Object();
    private boolean verifying = false;

    /**
     * Whether the resend menu offers a voice call; true only when the remote value "reg_can_call"
     * equals 1.
     */
    private boolean voiceResendEnabled = false;

    public RegisterVerifyCodeFragment() {
    }

    @Override
    public String getPagerTitle() {
        return "regVerification";
    }

    @Override
    protected String getPagerTag() {
        // Returns the same static key as getTipHeight, which is also the tag passed to the
        // error-handling helpers.
        return getTipHeight();
    }

    @Override
    protected String getPageKey() {
        return "inputValidateCode";
    }

    @Override
    protected void onVeriCodeReceived() {
        Logger.info("ndr::mAutoVeriCodes.size:" + autoVeriCodes.size());
        // Proceeds only when at least one captured code is queued and no request is in flight;
        // with autoRetryCount at 11 or more it returns without touching the input.
        if (autoVeriCodes.size() != 0 && !verifyInProgress.get()) {
            if (autoRetryCount > 10) {  //自动重试次数过多后不再自动校验
                return;
            }
            // The queue and view are re-checked on the main thread because the queue can be
            // drained or the page left between the post and its execution.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    CircularDeque<String> veriCodes = autoVeriCodes;
                    if (veriCodes != null && !veriCodes.isEmpty()) {
                        AppCompatEditText editText = codeInput;
                        if (editText != null && isPagerActive()) {
                            //自动抓取到的校验码
                            String veriCode = veriCodes.removeAt(0);
                            Logger.info("ndr::veriCode:" + veriCode);
                            // Must be set before setText, otherwise a six-character code would
                            // trigger verifyCode(false) from onTextChanged in addition to the
                            // explicit verifyCode(true) below.
                            codeAutoFilled = true;
                            editText.setText(veriCode);
                            if (!TextUtils.isEmpty(veriCode)) {
                                editText.setSelection(veriCode.length());
                            }
                            verifyCode(true);
                            Analytics.logEvent(AppContext.getContext(), "sms_auto_fill_verCode");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the SMS Retriever broadcast and the raw SMS broadcast are routed to the same
        // listener, which is unregistered in onDestroy.
        Broadcasts.register(getSmsListener(), "com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        Broadcasts.register(getSmsListener(), "android.provider.Telephony.SMS_RECEIVED");

        // Reads the voice-resend switch immediately and again when the remote fetch completes.
        initRemoteConfig();
        reportStep("showedVCView");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.jl, container, false);

        YCTitleBar titleBar = (YCTitleBar) rootView.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.r2);
        titleBar.setNavigationIcon(R.drawable.aka);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPager();
            }
        });

        rootView3 = rootView.findViewById(R.id.bb);

        ScrollView scrollContent = (ScrollView) rootView.findViewById(R.id.a88);
        // On finger lift the keyboard is hidden; returning false leaves the event to the
        // ScrollView so scrolling keeps working.
        scrollContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_UP:
                        KeyboardUtil.hideKeyboard(codeInput);
                        break;
                }
                return false;
            }
        });

        final LoginEntry loginInfo = (LoginEntry) getSerializable("loginEntry");
        titleText = (TextView) rootView.findViewById(R.id.awp);
        phoneText = (TextView) rootView.findViewById(R.id.avz);
        codeInput = (AppCompatEditText) rootView.findViewById(R.id.aws);

        codeInput.addTextChangedListener(this);

        if (loginInfo != null) {
            phoneText.setText(loginInfo.phoneNumber);
        }

        titleText.setText(R.string.qy);
        codeInput.setHint(R.string.r4);

        submitButton = (Button) rootView.findViewById(R.id.awq);
        countdownText = (TextView) rootView.findViewById(R.id.awr);
        resendButton = (Button) rootView.findViewById(R.id.awt);
        // Format string with one placeholder for seconds, parsed as HTML so the markup in the
        // resource is rendered.
        final String countdownFormat = getString(R.string.r5);
        // Shows the full 60 seconds before the timer has ticked once.
        final Spanned remainTime = Html.fromHtml(String.format(countdownFormat, String.valueOf(resendIntervalSeconds)));
        countdownText.setText(remainTime);
        // Counts 60 s in 1 s ticks but is not started here; bindFacebookToken starts it. Each tick
        // shows whole seconds remaining, e.g. 42 900 ms left shows 42, and keeps the resend button
        // hidden.
        countDownTimer = new CountDownTimer(60 * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                final Spanned remainTime = Html.fromHtml(String.format(countdownFormat, String.valueOf(millisUntilFinished / 1000)));
                countdownText.setText(remainTime);

                resendButton.setVisibility(View.GONE);
                countdownText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                resendButton.setVisibility(View.VISIBLE);
                countdownText.setVisibility(View.GONE);
                setViewLocked(resendButton, false);
            }
        };

        submitButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);

        actionType = (String) getSerializable("action");
        if (TextUtils.isEmpty(actionType)) {
            actionType = "register";
        }

        Analytics.logEventWithParam(AppContext.getContext(), "registerVerifyCode", "codeType", "normal");
        if (activity != null && activity.isFacebookLogin()) {
            Analytics.logEvent(AppContext.getContext(), "fb_showVerificationPage");
        }

        // Run once now so the submit button starts in its disabled look with no click listener
        // while the input is empty.
        registerSmsRetriever();

        // Stopped and released in onDestroyView; the adjuster works on the root view, the scroll
        // view and the input.
        layoutAdjuster = new KeyboardAdjuster(rootView, scrollContent, codeInput);
        layoutAdjuster.start();

        // Uses the activity container height; if layout has not happened yet (height 0) it falls
        // back to the content view height minus the title bar, and if both are 0 the minimum
        // height stays 0.
        int h = getActivity().findViewById(R.id.y).getHeight();
        View contentView;
        if (h == 0) {
            contentView = getActivity().findViewById(android.R.id.content);
            if (contentView != null) {
                h = contentView.getHeight();
            }
            if (h > 0) {
                if (titleBar != null) {
                    h -= titleBar.getHeight();
                }
            }
        }

        LinearLayout container2 = (LinearLayout) rootView.findViewById(R.id.awo);
        // The minimum height lets the form fill the visible area below the title bar.
        container2.setMinimumHeight(h);

        // Focus and keyboard are requested 200 ms later so the view is attached first; the page
        // check and the empty catch keep a page that was left meanwhile from failing.
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPagerInactive()) {
                    return;
                }
                try {
                    codeInput.requestFocus();
                    KeyboardUtil.showKeyboard(codeInput);
                } catch (Throwable th) {

                }
            }
        }, 200);

        return rootView;
    }

    /**
     * Copies the input text into verifyCode; verifyCode calls this before validation so the checks
     * and the request use the same value.
     */
    private void onDeleteConfirmed() {
        Editable editable = codeInput.getText();
        verifyCode = editable.toString();
    }

    /**
     * Enables the submit button only when at least six characters are present; in the disabled
     * state the click listener is removed so taps do nothing.
     */
    private void registerSmsRetriever() {
        if (updateNotificationSwitch()) {
            submitButton.setBackgroundResource(R.drawable.hz);
            submitButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.hs));
            submitButton.setOnClickListener(this);
        } else {
            submitButton.setBackgroundResource(R.drawable.gt);
            submitButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.h9));
            submitButton.setOnClickListener(null);
        }
    }

    private boolean updateNotificationSwitch() {
        // Returns false when the input view is not created yet; a length of 6 or more counts as
        // complete.
        return codeInput != null && codeInput.getText().length() >= 6;
    }

    /**
     * Checks preconditions for a verify request in a fixed order and stops at the first failure,
     * reporting a distinct result for each, e.g. an empty code shows a dialog and reports
     * "verifyCodeEmpty".
     */
    private boolean reportStayTime() {

        if (TextUtils.isEmpty(verifyCode)) {
            showSimpleDialog(R.string.nc, R.string.kt);
            reportFinishResult("verifyCodeEmpty");
            return false;
        }

        // A code shorter than six characters fails here without any dialog or report.
        if (!updateNotificationSwitch()) {
            return false;
        }

        // Uses manualRetryCount even for automatic attempts, so too many manual attempts also
        // block auto-verification.
        if (!handleErrorCode(getTipHeight(), manualRetryCount)) {
            reportFinishResult("retryTooMuch");
            return false;
        }

        if (NetworkChecker.isConnected() == false) {
            showSimpleDialog(R.string.n1, R.string.kt);
            reportFinishResult("noNetwork");
            return false;
        }

        // Rejects taps that come too soon after lastRequestTime, as judged by checkClickInterval.
        if (!checkClickInterval(lastRequestTime)) {
            reportFinishResult("retryTooFast");
            return false;
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String loginPlatform = "sms";
        // Passing "sms" makes the first display show the phone-number snackbar and start the
        // resend countdown.
        bindFacebookToken(loginPlatform);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the view goes away, then stops the layout adjuster that was
        // started in onCreateView.
        codeInput.clearFocus();
        KeyboardUtil.hideKeyboard(codeInput);

        layoutAdjuster.stop();
        layoutAdjuster = null;

        super.onDestroyView();
    }

    /**
     * Shows the "code sent" snackbar only for the "sms" type, but for every type locks the resend
     * button and starts the 60-second countdown.
     */
    private void bindFacebookToken(String loginPlatform) {

        if ("sms".equals(loginPlatform)) {
            LoginEntry loginInfo = (LoginEntry) getSerializable("loginEntry");
            String tip = null;
            if (loginInfo != null) {
                // Falls back to a generic message when no login entry was passed in the arguments.
                tip = getString(R.string.mt, loginInfo.phoneNumber);
            } else {
                tip = getString(R.string.mu);
            }
            ToastUtil.showSnackbar(rootView3, tip, 0);
        }

        setViewLocked(resendButton, true);
        countDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        // A null view maps to id -1 and so falls through to the parent's click handling.
        int id = v != null ? v.getId() : -1;

        if (id == R.id.awq) {
            verifyCode(false);

        } else if (id == R.id.awt) {

            // The menu is shown first; the analytics value then reflects the entry source: 2 gives
            // "AKFLoginNSQR", 3 gives "facebookLogin", anything else "directEnter".
            showResendMenu();

            String actionValue = "directEnter";
            RegisterTracker tracker = getPagerTracker();
            if (tracker.source == 2) {
                actionValue = "AKFLoginNSQR";
            } else if (tracker.source == 3) {
                actionValue = "facebookLogin";
            }

            final String LABEL_ReSendCode = "clickResendVCode";

            HashMap map = new HashMap(2);
            map.put(LABEL_ReSendCode, actionValue);
            String networkType = NetworkChecker.getNetworkType();
            map.put("network", networkType);

            Analytics.logEventWithMap(AppContext.getContext(), "eventAbnormalKeys", map);

        } else {
            super.onClick(v);
        }
    }

    /**
     * Validates the code, then calls the verification API on a PriorityThread and routes the
     * outcome back to the main thread; isAuto marks a code that came from a captured SMS rather
     * than from the user.
     */
    protected void verifyCode(final boolean isAuto) {

        // Reported before the re-entry check, so a call rejected because another verify is running
        // still logs a start.
        reportFinishResult("start");

        // A second call while one is running returns here; the flag is cleared on each early
        // return below and in the worker's finally block.
        synchronized (verifyLock) {
            if (verifying) {
                return;
            } else {
                verifying = true;
            }
        }

        if (DebugFlags.enabled) {
            Logger.infoWithThrowable("do verify. isAuto : " + isAuto, new Throwable());
        }
        reportStep("finishVCToNext");

        onDeleteConfirmed();

        if (reportStayTime() == false) {
            Logger.error("ndr:verify failed, abort");
            synchronized (verifyLock) {
                verifying = false;
            }
            return;
        }
        // Locks the submit button for the duration of the request; it is unlocked on the main
        // thread when the worker finishes, or directly if the login entry is missing.
        setViewLocked(submitButton, true);

        final LoginEntry loginEntry = (LoginEntry) getSerializable("loginEntry");
        if (loginEntry == null) {
            Logger.error("ndr:unable to find login credential, abort");
            synchronized (verifyLock) {
                verifying = false;
            }
            setViewLocked(submitButton, false);
            reportFinishResult("loginDataMiss");
            return;
        }

        // The code is stored on the login entry object before it is sent, so later users of that
        // entry see it.
        loginEntry.reserved1 = verifyCode;
        final Dialog progressDialog = showProgressDialogById(R.string.m0);

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // The finally block clears the flag and the progress dialog even if runRequest
                // throws something other than ApiException.
                try {
                    runRequest();
                } finally {
                    synchronized (verifyLock) {
                        verifying = false;
                    }
                    DialogUtil.dismissDialog(progressDialog);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The button is only unlocked while the fragment is still attached and
                            // its page is active.
                            if (isDetached() || !isPagerActive()) {
                                return;
                            }
                            setViewLocked(submitButton, false);
                        }
                    });
                }
            }

            public void runRequest() {
                verifyInProgress.set(true);
                // Saves the code into the fragment's serializable arguments so later steps can
                // read it.
                putSerializable("verifyCode", verifyCode);

                // elapsedRealtime is used so the timing sent to trackRegConnection is unaffected
                // by wall-clock changes.
                long startConnection = SystemClock.elapsedRealtime();
                VerifyResult verifyResult = null;
                ApiException connException = null;
                try {
                    // Only ApiException is caught here; any other exception skips the counters and
                    // result handling and goes straight to the finally block.
                    verifyResult = AccountApi.verifySmsCode(loginEntry, verifyCode);//验证接口，注册或者重置密码
                    trackRegConnection("verifyCodeVc", true, SystemClock.elapsedRealtime() - startConnection, null);

                } catch (ApiException ae) {
                    connException = ae;
                    trackRegConnection("verifyCodeVc", false, SystemClock.elapsedRealtime() - startConnection, ae);
                    reportFinishResult(getErrorTag(ae));
                }

                // Counters grow whatever the outcome, so failed and successful attempts both count
                // toward the limits.
                if (isAuto) {
                    autoRetryCount++;
                } else {
                    manualRetryCount++;
                }

                // Success means a result with a non-empty state; a null result, even without an
                // exception, takes the failure path.
                if (verifyResult != null && !TextUtils.isEmpty(verifyResult.state)) {

                    //清除账号持久化信息
                    ServiceLocator.getGlobalConfig().setRegisterPager(null);
                    // Clears the persisted registration page, login entry, sequence (set to -1)
                    // and action, the same reset finishPager performs.
                    ServiceLocator.getGlobalConfig().setRegisterLoginEntry(null);
                    ServiceLocator.getGlobalConfig().setRegisterVerfSeq(-1);
                    ServiceLocator.getGlobalConfig().setRegisterLoginAction(null);

                    Bundle bundle = getArguments();
                    // With action_next equal to 1 the page logs the user in directly: the keyboard
                    // is hidden on the main thread while onLoginSuccess is called from this worker
                    // thread.
                    if (bundle != null && bundle.getInt("action_next", 0) == 1) {
                        trackLoginSuccess(getPagerTracker(), "loginSuccess", false);

                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isDetached() || !isPagerActive()) return;

                                codeInput.clearFocus();
                                KeyboardUtil.hideKeyboard(codeInput);

                            }
                        });
                        onLoginSuccess(loginEntry, true, null);
                    } else {
                        // Copied into a final local so the posted runnable can read the state
                        // after this method returns.
                        final VerifyResult successResult = verifyResult;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isDetached() || !isPagerActive()) {
                                    return;
                                }
                                cancelCountdown();
                                // For "register" the success page is opened; for "reset_password"
                                // the server state picks the page, "RESETPASS" or
                                // "EMAILADDRCHECK", and any other state or action opens nothing.
                                if ("register".equals(actionType)) {
                                    startPager(LoginPageKey.getSuccessKey(), getPagerTag(), 2);
                                    trackRegisterSuccess(getPagerTracker(), "registerSuccess");
                                    Analytics.logAlternateEventWithParam(AppContext.getContext(), "user_source", "user_source", "google_play");
                                    ActionTracker.getInstance().setUserProperty("user_source", "user_source", "google_play");
                                } else if ("reset_password".equals(actionType)) {
                                    if ("RESETPASS".equals(successResult.state)) {
                                        //跳转到重置密码页面
                                        startPager(ResetPasswordFragment.getTipHeight(), getPagerTag(), 2);
                                    } else if ("EMAILADDRCHECK".equals(successResult.state)) {
                                        startPager(EmailCheckFragment.getTipHeight(), getPagerTag(), 2);
                                    }
                                }
                                // Runs for every action once the page is still active, removing
                                // the entry timestamp from the arguments.
                                removeArg("key.enter_register_verify_pager_timestamp");
                            }
                        });
                    }

                    // 已成功验证,设置为false
                    verifyInProgress.set(false);
                    if (isAuto) {
                        Analytics.logEvent(AppContext.getContext(), "sms_auto_fill_verSuccess");
                    }
                } else {
                    // 出现验证错误，但还是设置为false
                    Logger.info("ndr::verify faild! veriCode:" + verifyCode + ", " + (connException != null ? connException.getMessage() : null));
                    // Final copy so the main-thread runnable can inspect the status number.
                    final ApiException finalException = connException;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached() || !isPagerActive() || codeInput == null) {
                                return;
                            }
                            // A failed automatic attempt moves on to the next captured code unless
                            // the server status was -6; with an empty queue nothing more happens.
                            if (isAuto && (finalException == null || finalException.statusNo != -6)) {

                                Logger.info("ndr::auto verify faild! veriCode:" + verifyCode);
                                //自动抓取到的验证码不正确，重新再自动获取一次
                                if (autoVeriCodes != null && autoVeriCodes.size() > 0) {
                                    // Clearing the text runs onTextChanged with an empty string,
                                    // which only disables the submit button, before the next code
                                    // is filled in.
                                    codeInput.setText("");

                                    onVeriCodeReceived();
                                }
                            } else if (finalException != null && -8 == finalException.statusNo) {
                                ToastUtil.showSnackbar(rootView3, R.string.nd, 0);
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
                                        } catch (Throwable th) {

                                        }
                                    }
                                }, 200);
                            } else {
                                handleServerError(getTipHeight(), finalException);
                            }
                        }
                    });
                    // Also cleared on failure so later captured codes or taps are not blocked.
                    verifyInProgress.set(false);
                }
            }
        }).start();
    }

    /**
     * Shows an action sheet whose item 0 resends by SMS and whose item 1, present only when voice
     * resend was enabled when the sheet was built, asks to confirm a call; each choice is logged
     * with the network type.
     */
    private void showResendMenu() {
        if (!isPagerActive()) {
            return;
        }
        if (actionSheet == null) {
            actionSheet = new ListDialog(activity);

            String sms = activity.getString(R.string.r0);
            String call = activity.getString(R.string.qz);

            List<String> list = new ArrayList<String>();
            list.add(sms);

            if (voiceResendEnabled) {
                list.add(call);
            }

            actionSheet.setItems(list);

            actionSheet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    String label = null;
                    // Both branches dismiss the sheet and hide the keyboard before starting their
                    // action so the progress or confirm dialog is not covered.
                    if (i == 0) {
                        DialogUtil.dismissDialog(actionSheet);
                        codeInput.clearFocus();
                        KeyboardUtil.hideKeyboard(codeInput);
                        resendVerifyCode("sms");

                        label = "resendCodeBySMS";
                        final String LABEL_ReSendCodeMenu = "clickResendVCodeMenu";
                        HashMap map = new HashMap(3);
                        map.put(LABEL_ReSendCodeMenu, label);

                        String networkType = NetworkChecker.getNetworkType();
                        map.put("network", networkType);

                        Analytics.logEventWithMap(AppContext.getContext(), "eventAbnormalKeys", map);

                    } else if (i == 1) {
                        DialogUtil.dismissDialog(actionSheet);
                        codeInput.clearFocus();
                        KeyboardUtil.hideKeyboard(codeInput);
                        showCallConfirmDialog();

                        label = "resendCodeByCall";
                        final String LABEL_ReSendCodeMenu = "clickResendVCodeMenu";
                        HashMap map = new HashMap(3);
                        map.put(LABEL_ReSendCodeMenu, label);

                        String networkType = NetworkChecker.getNetworkType();
                        map.put("network", networkType);

                        Analytics.logEventWithMap(AppContext.getContext(), "eventAbnormalKeys", map);
                    }
                }
            });
        }

        // Title is set and the sheet shown on every tap, including when the cached sheet is
        // reused.
        actionSheet.setTitle(R.string.r6);
        actionSheet.show();
    }

    /**
     * Asks for confirmation before a voice call; the message includes the phone number from the
     * stored login entry, and the first button's listener starts the call resend while the second
     * only dismisses.
     */
    private void showCallConfirmDialog() {

        LoginEntry entry = (LoginEntry) getSerializable("loginEntry");
        if (entry != null && !TextUtils.isEmpty(entry.phoneNumber)) {

            String cancelTxt = getString(R.string.kt);
            String callTxt = getString(R.string.bb);

            String message = getString(R.string.qx, entry.phoneNumber);

            showTwoButtonDialog(message, cancelTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resendVerifyCode("call");
                }
            }, callTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            // With no usable phone number no dialog is shown.
            if (!isPagerActive()) {
                activity.finish();
            }
        }
    }

    /**
     * Requests a new code by type ("sms" or "call") on a background thread, then on success stores
     * the returned login entry, updates the title and restarts the countdown.
     */
    private void resendVerifyCode(final String type) {

        if (!isPagerActive()) {
            return;
        }

        final LoginEntry loginEntry = (LoginEntry) getSerializable("loginEntry");
        final Dialog progressDialog = showProgressDialogById(R.string.ly);

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    resendRequest();

                } finally {
                    // Dismissing may fail if the window is already gone; that exception is
                    // swallowed so the worker ends quietly.
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            private void resendRequest() {
                int errorCode = 0;
                long startRequest = SystemClock.elapsedRealtime();
                LoginEntry entry = null;
                try {

                    // The flow name sent to the server follows actionType: "reset_password" gives
                    // "ResetPassword", "binding_phone" gives "BindingPhone", anything else
                    // "Register".
                    String flow = "Register";
                    if ("reset_password".equals(actionType)) {
                        flow = "ResetPassword";
                    } else if ("binding_phone".equals(actionType)) {
                        flow = "BindingPhone";
                    }

                    // The installed version of the Google Play services package is sent along with
                    // the request.
                    String appVersion = getAppVersion(AppContext.getContext(), "com.google.android.gms");

                    // manualRetryCount is incremented before the call, so after one manual verify
                    // (count 1) the first resend sends 2.
                    entry = AccountApi.resendSmsCode(loginEntry, flow, type, ++manualRetryCount, appVersion);
                    trackRegConnection("verifyCodeResendVc", true, SystemClock.elapsedRealtime() - startRequest, null);

                    // Only the registration flow logs which kind of resend was requested.
                    if (TextUtils.equals("Register", flow)) {
                        String codeType = "";
                        if (TextUtils.equals("sms", type)) {
                            codeType = "re_msg";
                        } else if (TextUtils.equals("call", type)) {
                            codeType = "re_voice";
                        }

                        if (TextUtils.isEmpty(codeType)) {
                            return;
                        }

                        Analytics.logEventWithParam(AppContext.getContext(), "registerVerifyCode", "codeType", codeType);
                    }

                } catch (ApiException ae) {
                    Logger.error("[tb] resend verification code failed !!!" +
                            "  errorCode: " + ae.responseCode + ",extraMsg: " + ae.getDetailMessage());

                    // errorCode stays 0 when the request did not throw, and that 0 is what
                    // showErrorByCode receives for an empty or exhausted result.
                    errorCode = ae.statusNo;
                    trackRegConnection("verifyCodeResendVc", false, SystemClock.elapsedRealtime() - startRequest, ae);
                }

                // The resend counts as failed when no entry came back or its retryCount is zero or
                // less.
                if (entry == null || entry.retryCount <= 0) {
                    final int finalError = errorCode;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showErrorByCode(getTipHeight(), finalError);
                        }
                    });
                } else {
                    // The returned retryCount is persisted as the registration sequence.
                    ServiceLocator.getGlobalConfig().setRegisterVerfSeq(entry.retryCount);
                    final LoginEntry finalEntry = entry;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached() || !isPagerActive()) {
                                return;
                            }
                            // Replaces the stored login entry so the next verify request uses the
                            // entry the server just returned.
                            putSerializable("loginEntry", finalEntry);

                            // An SMS resend restores the default hint and title; a call resend
                            // puts the phone number from the original entry in the title.
                            if (TextUtils.equals("sms", type)) {
                                String hint = getString(R.string.r4);
                                codeInput.setHint(hint);
                                titleText.setText(R.string.qy);
                            } else if (TextUtils.equals("call", type)) {
                                String title = getString(R.string.r1, loginEntry.phoneNumber);
                                titleText.setText(title);
                            }

                            // Cancels the running timer first, then bindFacebookToken starts a
                            // fresh 60-second countdown.
                            cancelCountdown();
                            bindFacebookToken(type);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void finishPager() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppPreferences config = ServiceLocator.getGlobalConfig();
                if (config != null) {
                    config.setRegisterPager(null);
                    config.setRegisterLoginEntry(null);
                    config.setRegisterVerfSeq(-1);
                    config.setRegisterLoginAction(null);
                }
            }
        });
        startPager(LoginPhoneFragment.getTipHeight(), getPagerTag(), 1);
    }

    @Override
    public void onDestroy() {
        // Stops the countdown and unregisters the SMS listener registered in onCreate.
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
     * Cancels the timer if one exists and always unlocks the resend button.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        setViewLocked(resendButton, false);
    }

    @Override
    public void onErrorHandled(int errorCode) {
        switch (errorCode) {
            case -8:
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isPagerInactive()) {
                            return;
                        }
                        codeInput.clearFocus();
                        // Clearing focus before requesting it again makes the input regain focus
                        // even if it already had it.
                        codeInput.requestFocus();
                        KeyboardUtil.showKeyboard(codeInput);
                    }
                });
                break;
            case -6:
                finishPager();
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (DebugFlags.enabled) {
            Logger.info("onTextChanged : " + s + " ,is auto fill : " + codeAutoFilled);
        }
        // A programmatic fill consumes the flag and skips verification, because onVeriCodeReceived
        // verifies explicitly.
        if (codeAutoFilled) {
            codeAutoFilled = false;
        } else if (!TextUtils.isEmpty(s) && s.length() == 6) {
            verifyCode(false);
        } else if (!TextUtils.isEmpty(s) && s.length() > 6) {
            // Longer text is cut to its first six characters; setText calls this method again with
            // six characters, so pasting "1234567" leaves "123456" and verifies it.
            String text = s.toString().substring(0, 6);
            if (codeInput != null) {
                codeInput.setText(text);
                codeInput.setSelection(text.length());
            }
        }
        // The submit button state is refreshed after every change, including the nested call made
        // by the truncation above.
        registerSmsRetriever();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Captured codes are fetched only for request code 1 when the first requested permission
        // was granted.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchAutoVeriCodes();
            }
        }
    }

    private void initRemoteConfig() {
        FirebaseApp.initializeApp(AppContext.getContext());
        final RemoteConfig remoteConfig = RemoteConfig.getInstance();
        RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);

        HashMap<String, Object> defaultMap = new HashMap<>();
        // Defaults "reg_can_call" to 0 so voice resend stays off until a fetched value of 1 is
        // activated.
        defaultMap.put("reg_can_call", 0);
        remoteConfig.setDefaults(defaultMap);

        // Fetched values are activated only on success; the switch is re-read either way, keeping
        // the default or previously active value after a failed fetch.
        remoteConfig.fetch(30).addOnCompleteListener(new CompletionListener<Void>() {
            @Override
            public void onComplete(SmsTask<Void> task) {
                boolean isFetchSuccess = (task != null && task.isSuccessful());
                if (isFetchSuccess) {
                    remoteConfig.activateFetched();
                }
                voiceResendEnabled = remoteConfig.getLong("reg_can_call") == 1 ? true : false;
                if (DebugFlags.enabled) {
                    Logger.info("Fetch Remote config success : " + isFetchSuccess + " ,reg_can_call : " + voiceResendEnabled);
                }
            }
        });

        // Read Remote Config Now
        voiceResendEnabled = remoteConfig.getLong("reg_can_call") == 1 ? true : false;
        if (DebugFlags.enabled) {
            Logger.info("Register support voice resend verify code : " + voiceResendEnabled);
        }
    }

    /**
     * Maps the tracker's source, flow and step to one analytics label, e.g. source 3, flow 2, step
     * 2 gives "FBLoginSQR"; an unlisted flow under a known source stays "other", and an unknown
     * source gives "illegalOriginal".
     */
    private void reportStep(String label) {
        RegisterTracker pt = getPagerTracker();

        String valueType = "other";
        Context context = AppContext.getContext();
        if (pt.source == 2) {
            if (pt.flow == 2) {
                if (pt.step == 1) {
                    valueType = "AKFLoginNSQR";
                } else if (pt.step == 2) {
                    valueType = "AKFLoginSQR";
                } else {
                    valueType = "regOther";
                }
            } else if (pt.flow == 1) {
                valueType = "loginOther";
            }
        } else if (pt.source == 3) {
            if (pt.flow == 2) {
                if (pt.step == 1) {
                    valueType = "FBLoginNSQR";
                } else if (pt.step == 2) {
                    valueType = "FBLoginSQR";
                } else {
                    valueType = "regOther";
                }
            } else if (pt.flow == 1) {
                valueType = "loginOther";
            }
        } else if (pt.source == 1) {
            if (pt.flow == 2) {
                if (pt.step == 1) {
                    valueType = "directEnterNSQR";
                } else if (pt.step == 2) {
                    valueType = "directEnterSQR";
                } else {
                    valueType = "regOther";
                }
            } else if (pt.flow == 1) {
                valueType = "loginOther";
            }
        } else {
            valueType = "illegalOriginal";
        }

        // valueType is never empty at this point, so the event is logged on every call.
        if (!TextUtils.isEmpty(valueType)) {
            Analytics.logEventWithParam(context, "registerStepKeys", label, valueType);
        }
    }

    /**
     * Logs one outcome of a verification attempt, such as "start" or "noNetwork", together with
     * the current network type.
     */
    private void reportFinishResult(String value) {
        final HashMap map = new HashMap(2);
        map.put("finishVCToNextResult", value);

        String networkType = NetworkChecker.getNetworkType();
        map.put("network", networkType);

        Analytics.logEventWithMap(AppContext.getContext(), "registerStepKeys", map);
    }

    /**
     * Static key for this page, also returned by getPagerTag and passed to the error helpers.
     */
    public static String getTipHeight() {
        return "register_verification";
    }
}
