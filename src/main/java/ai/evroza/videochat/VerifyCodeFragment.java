/*
 * Runs the screen where the user types, or receives automatically, a six-character SMS code that
 * confirms deleting their account. A typed or auto-filled code goes through verifyCode, which
 * copies the field into verifyCode, validates it, then calls AccountApi on a PriorityThread and
 * posts the outcome back to the main thread. Success clears local conversations and shows an
 * AccountDeletionDialog; its confirmation closes the page with RESULT_OK. A 60-second
 * CountDownTimer hides the resend button until it runs out, and the resend menu asks the server
 * for a new code by SMS or, when remote config allows, by call. The lock-guarded verifying flag
 * lets only one verification run at a time.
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
import android.widget.Toast;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment page for entering the account-deletion code. It is the TextWatcher of the code field,
 * the click listener of the verify and resend buttons, and the delete listener of the dialog it
 * shows after a successful verification.
 */
public class VerifyCodeFragment extends AuthBaseFragment implements
        AccountDeletionDialog.DeleteListener,
        TextWatcher, View.OnClickListener {

    private static long sLastTime = -1;
    TextView titleText;
    TextView phoneNumberView;
    ListDialog resendMenu;
    String actionType;
    /**
     * Snapshot of the code field, taken by registerSmsRetriever just before validation. The worker
     * thread sends this value, so typing after the tap does not change the code in flight.
     */
    String verifyCode = null;
    TextView countdownText;
    Button resendButton;
    Button verifyButton;
    private CountDownTimer countDownTimer = null;
    /**
     * Raised after each non-auto verify attempt, and raised again before each resend request,
     * which sends the new value as its attempt number.
     */
    int manualResendCount = 0;
    /**
     * Counts verify attempts started from auto-received codes. onVeriCodeReceived stops feeding
     * codes once it exceeds 10.
     */
    int autoVerifyCount = 0;
    /**
     * Length of the resend countdown. 60 gives a 60000 ms timer that ticks every 1000 ms.
     */
    private final int timeoutSeconds = 60;
    private AppCompatEditText codeInput;
    /**
     * Set when a verify request starts and cleared after a failed one. While it is set,
     * onVeriCodeReceived ignores newly received codes.
     */
    private AtomicBoolean verifyInProgress = new AtomicBoolean();
    private View anchorView;
    private String phoneNumber;
    KeyboardAdjuster layoutHelper = null;
    /**
     * True only between the programmatic setText in onVeriCodeReceived and the next onTextChanged,
     * so that one change skips the six-character trim.
     */
    private boolean autoFilling = false;
    /**
     * Taken from the "action_get_rid" argument (0 when absent) and sent with every verify and
     * resend request.
     */
    private long requestId = 0;
    /**
     * Guards verifying, which is checked and set on the main thread and cleared on the worker
     * thread.
     */
    private final Object lock = new Object();
    private boolean verifying = false;
    /**
     * Whether the resend menu offers a call. It is true only when the remote "reg_can_call" value
     * is exactly 1.
     */
    private boolean voiceResendEnabled = false;

    @Override
    public String getPagerTitle() {
        return "regVerification";
    }

    @Override
    protected String getPagerTag() {
        // Uses the same key string as the error handlers, so the tag and the error context match.
        return getTipHeight();
    }

    @Override
    protected String getPageKey() {
        return "inputValidateCode";
    }

    @Override
    protected void onVeriCodeReceived() {
        FileLogger.info("mAutoVeriCodes.size:" + autoVeriCodes.size());
        // Skips the work while a request is running or after too many auto tries. With
        // autoVerifyCount at 10 one more attempt runs, then 11 stops further ones, so at most 11
        // auto attempts happen.
        if (autoVeriCodes.size() == 0 || verifyInProgress.get() || autoVerifyCount > 10) {
            return;
        }

        // The queue and the view are checked again on the main thread because the page may have
        // closed or the queue may have been drained in between.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                CircularDeque<String> autoCodes = autoVeriCodes;
                if (null == autoCodes || autoCodes.isEmpty() || codeInput == null || !isPagerActive()) {
                    return;
                }

                // Removes the head so each received code is tried once. A failed auto attempt
                // calls back here to try the next one.
                String veriCode = autoCodes.removeAt(0);
                FileLogger.info("veriCode received");
                // Must be set before setText, so that onTextChanged sees this change as
                // machine-filled and resets the flag instead of trimming.
                autoFilling = true;
                codeInput.setText(veriCode);
                if (!TextUtils.isEmpty(veriCode)) {
                    codeInput.setSelection(veriCode.length());
                }
                verifyCode(true);
                Analytics.logEvent(AppContext.get(), "sms_auto_fill_verCode");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens both for the Play services SMS retriever action and for the raw SMS received
        // broadcast with the same listener. onDestroy unregisters it.
        BroadcastHelper.register(getSmsListener(), "com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        BroadcastHelper.register(getSmsListener(), "android.provider.Telephony.SMS_RECEIVED");
        // Runs before the view exists so voiceResendEnabled has a value before the resend menu is
        // first built.
        initRemoteConfig();

        Bundle args = getArguments();
        if (null != args) {
            this.requestId = args.getLong("action_get_rid", 0L);
            this.phoneNumber = args.getString("extra_verify_phone_number");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jl, container, false);
        YCTitleBar titleBar = (YCTitleBar) view.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.r2);
        titleBar.setNavigationIcon(R.drawable.aka);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VerifyCodeFragment.this.finishPager();
            }
        });
        anchorView = view.findViewById(R.id.bb);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.a88);
        // A finger lift (masked action 1) anywhere on the scroll area hides the keyboard.
        // Returning true consumes every touch, so the scroll view does not handle the events
        // itself.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case 0:
                    default:
                        break;
                    case 1:
                        KeyboardUtils.hide(codeInput);
                }

                return true;
            }
        });
        titleText = (TextView) view.findViewById(R.id.awp);
        phoneNumberView = (TextView) view.findViewById(R.id.avz);
        codeInput = (AppCompatEditText) view.findViewById(R.id.aws);
        codeInput.addTextChangedListener(this);
        phoneNumberView.setText(this.phoneNumber);
        titleText.setText(R.string.qy);
        codeInput.setHint(R.string.r4);
        verifyButton = (Button) view.findViewById(R.id.awq);
        verifyButton.setText(R.string.fh);
        countdownText = (TextView) view.findViewById(R.id.awr);
        resendButton = (Button) view.findViewById(R.id.awt);
        // The format string receives the remaining seconds and is parsed as HTML. The first text
        // shows the full 60 before the timer starts.
        final String countDownText = getString(R.string.r5);
        String countdown = String.valueOf(this.timeoutSeconds);
        Spanned str = Html.fromHtml(String.format(countDownText, countdown));
        this.countdownText.setText(str);
        // Each tick shows the whole seconds left (for example 59999 ms shows 59) and keeps the
        // resend button hidden. On finish the button reappears unlocked and the countdown text is
        // hidden.
        this.countDownTimer = new CountDownTimer(this.timeoutSeconds * 1000, 1000L) {
            public void onTick(long millisUntilFinished) {
                String countdown = String.valueOf(millisUntilFinished / 1000L);
                Spanned s = Html.fromHtml(String.format(countDownText, countdown));
                VerifyCodeFragment.this.countdownText.setText(s);
                VerifyCodeFragment.this.countdownText.setVisibility(View.VISIBLE);
                VerifyCodeFragment.this.resendButton.setVisibility(View.GONE);
            }

            public void onFinish() {
                VerifyCodeFragment.this.resendButton.setVisibility(View.VISIBLE);
                VerifyCodeFragment.this.countdownText.setVisibility(View.GONE);
                VerifyCodeFragment.this.setViewLocked(VerifyCodeFragment.this.resendButton, false);
            }
        };
        this.verifyButton.setOnClickListener(this);
        this.resendButton.setOnClickListener(this);
        this.actionType = (String) this.getSerializable("action");
        // A missing or empty "action" argument falls back to "register".
        if (TextUtils.isEmpty(actionType)) {
            actionType = "register";
        }

        Analytics.logEventWithParam(AppContext.get(), "registerVerifyCode", "codeType", "normal");
        if (activity != null && activity.isFacebookLogin()) {
            Analytics.logEvent(AppContext.get(), "fb_showVerificationPage");
        }

        // Sets the verify button's look and listener for the current field length before any text
        // change has fired.
        updateNotificationSwitch();
        // Started here and stopped and released in onDestroyView, so each created view gets its
        // own adjuster.
        layoutHelper = new KeyboardAdjuster(view, scrollView, codeInput);
        layoutHelper.start();
        // Uses the laid-out height of R.id.y as the content's minimum height. If that view has not
        // been measured yet (height 0), it falls back to the content root height minus the title
        // bar height.
        int h = getActivity().findViewById(R.id.y).getHeight();
        if (h == 0) {
            final View contentView = getActivity().findViewById(android.R.id.content);
            if (null != contentView) {
                h = contentView.getHeight();
            }
            if (h > 0 && null != titleBar) {
                h -= titleBar.getHeight();
            }
        }

        LinearLayout container2 = (LinearLayout) view.findViewById(R.id.awo);
        container2.setMinimumHeight(h);
        // Focus and the keyboard are requested 200 ms later, once the view is in place. Any
        // failure there is swallowed so the page still opens.
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPagerInactive()) {
                    return;
                }

                try {
                    codeInput.requestFocus();
                    KeyboardUtils.show(codeInput);
                } catch (Throwable ignored) {

                }

            }
        }, 200);
        WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "reset_validcode_show");
        BroadcastHelper.unregister(connectivityListener);
        return view;
    }

    /**
     * Only copies the field text into verifyCode. verifyCode calls it before validateInput so that
     * the check and the request see the same value.
     */
    private void registerSmsRetriever() {
        verifyCode = codeInput.getText().toString();
    }

    /**
     * With six or more characters, the verify button gets the active background, color and click
     * listener. Otherwise it gets the inactive look and loses its listener, so taps do nothing.
     * onTextChanged calls this after every edit.
     */
    private void updateNotificationSwitch() {
        if (reportStayTime()) {
            verifyButton.setBackgroundResource(R.drawable.hz);
            verifyButton.setTextColor(AppContext.get().getResources().getColor(R.color.hs));
            verifyButton.setOnClickListener(this);
        } else {
            verifyButton.setBackgroundResource(R.drawable.gt);
            verifyButton.setTextColor(AppContext.get().getResources().getColor(R.color.h9));
            verifyButton.setOnClickListener(null);
        }

    }

    /**
     * Key string passed to handleServerError and showErrorByCode, and returned as the page tag.
     */
    public static String getTipHeight() {
        return "delete_account_verification";
    }

    /**
     * True when the field holds at least six characters. It is false before the view is created.
     */
    private boolean reportStayTime() {
        if (codeInput != null && codeInput.getText().length() >= 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks in this order. An empty code shows a dialog and logs "verifyCodeEmpty". Fewer than
     * six characters fails without a message. No network shows a dialog and logs "noNetwork". The
     * request may go out only when all three pass.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(verifyCode)) {
            this.showSimpleDialog(R.string.nc, R.string.kt);
            reportRegisterStep("verifyCodeEmpty");
            return false;
        } else if (!this.reportStayTime()) {
            return false;
        } else if (!NetworkMonitor.isConnected()) {
            this.showSimpleDialog(R.string.n1, R.string.kt);
            reportRegisterStep("noNetwork");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The "sms" path shows the code-sent snackbar and starts the first countdown as soon as
        // the view exists.
        this.bindFacebookToken("sms");
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the view goes away. The adjuster is nulled, and onCreateView
        // builds a fresh one if the view is created again.
        codeInput.clearFocus();
        KeyboardUtils.hide(codeInput);

        layoutHelper.stop();
        layoutHelper = null;

        super.onDestroyView();
    }

    /**
     * Runs after each code is sent. For "sms" it shows a snackbar naming the phone number from the
     * stored loginEntry, or a generic text when there is no entry. For any type it locks the
     * resend button and restarts the 60-second countdown.
     */
    private void bindFacebookToken(String action) {
        if ("sms".equals(action)) {
            LoginEntry entry = (LoginEntry) this.getSerializable("loginEntry");
            final String ret = null != entry ? getString(R.string.mt, entry.phoneNumber) : getString(R.string.mu);
            SnackbarUtils.showSnackbar(anchorView, ret, Toast.LENGTH_SHORT);
        }

        this.setViewLocked(this.resendButton, true);
        this.countDownTimer.start();
    }

    public void onClick(View v) {
        // A null view gets id -1 and falls through to the base class handler.
        int id = -1;
        if (null != v) {
            id = v.getId();
        }

        if (id == R.id.awq) {
            verifyCode(false);
        } else if (id == R.id.awt) {
            // Besides opening the menu, this logs which entry path led here together with the
            // network type.
            showResendMenu();

            String source = "directEnter";
            RegisterTracker tracker = getPagerTracker();
            // Source values 2 and 3 map to their named labels. Any other value keeps
            // "directEnter".
            if (tracker.source == 2) {
                source = "AKFLoginNSQR";
            } else if (tracker.source == 3) {
                source = "facebookLogin";
            }
            HashMap<String, String> params2 = new HashMap<String, String>(2);
            params2.put("clickResendVCode", source);
            params2.put("network", NetworkMonitor.getNetworkType());
            Analytics.logEventWithMap(AppContext.get(), "eventAbnormalKeys", params2);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Shared by manual taps (isAuto false) and auto-filled codes (isAuto true). The flag changes
     * only the counters and how a failure is shown.
     */
    protected void verifyCode(final boolean isAuto) {
        WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "input_validcode_valid_click");

        // Check and set happen under one lock, so a tap racing an auto-fill starts a single
        // request. The flag is cleared on a validation failure and in the worker's finally block.
        synchronized (lock) {
            if (verifying) {
                return;
            }
            verifying = true;
        }

        if (DebugFlags.DEBUG) {
            FileLogger.infoWithThrowable("do verify. isAuto : " + isAuto, new Throwable());
        }

        registerSmsRetriever();
        if (!validateInput()) {
            FileLogger.error("verify failed, abort");
            synchronized (lock) {
                verifying = false;
            }
            return;
        } else {
            // The verify button stays locked until the worker's cleanup unlocks it on the main
            // thread.
            setViewLocked(verifyButton, true);
        }

        final Dialog dialog = this.showProgressDialogById(R.string.m0);
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doVerify();
                } finally {
                    synchronized (lock) {
                        verifying = false;
                    }
                    DialogUtils.dismissDialog(dialog);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) {
                                return;
                            }

                            if (!isPagerActive()) {
                                return;
                            }
                            setViewLocked(verifyButton, false);
                        }
                    });
                }
            }

            public void doVerify() {
                verifyInProgress.set(true);
                // Stores the submitted code under "verifyCode" through putSerializable before the
                // network call.
                putSerializable("verifyCode", (Serializable) verifyCode);
                boolean ret = false;
                ApiException lastError = null;
                long startTime = SystemClock.elapsedRealtime();

                LoginEntry lastSucLoginInfo = UserDataManager.getAccountManager().getLoginEntry();
                // Without a stored login entry that has a non-empty hid, nothing is sent. Only the
                // finally cleanup runs.
                if (lastSucLoginInfo == null || TextUtils.isEmpty(lastSucLoginInfo.hid)) {
                    return;
                }
                try {
                    // A false return means the server rejected the code without an exception. An
                    // ApiException is kept as lastError. Both outcomes are timed and reported
                    // through trackRegConnection.
                    ret = AccountApi.verifySmsCodeFlag(lastSucLoginInfo, requestId, verifyCode);
                    AuthBaseFragment.trackRegConnection("verifyCodeVc", true, SystemClock.elapsedRealtime() - startTime, null);
                } catch (ApiException e) {
                    lastError = e;
                    AuthBaseFragment.trackRegConnection("verifyCodeVc", false, SystemClock.elapsedRealtime() - startTime, lastError);
                }

                if (isAuto) {
                    autoVerifyCount++;
                } else {
                    manualResendCount++;
                }
                // On success, local conversations are cleared on this worker thread before the
                // dialog is posted.
                if (ret) { //delete account suc
                    WalletReporter.reportToChannel("account_setting", "delete_account_number_click", "successfully_deleted ");
                    MessageStore chatManager = UserDataManager.getChatManager();
                    if (null != chatManager) {
                        chatManager.clearAllConversations();
                    }
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isPagerInactive()) {
                                return;
                            }
                            // The dialog cannot be dismissed by back or by an outside tap, so the
                            // page ends only through onDeleteConfirmed.
                            AccountDeletionDialog accountDeletionDialog = new AccountDeletionDialog(getActivity());
                            accountDeletionDialog.setDeleteListener(VerifyCodeFragment.this);
                            accountDeletionDialog.show();
                            if (accountDeletionDialog != null) {
                                accountDeletionDialog.setCancelable(false);
                                accountDeletionDialog.setCanceledOnTouchOutside(false);
                            }
                        }
                    });

                } else {
                    FileLogger.info("verify faild! " + (lastError != null ? lastError.getMessage() : "wrong code"));
                    final ApiException finalLastError = lastError;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) {
                                return;
                            }
                            if (!isPagerActive()) {
                                return;
                            }

                            if (codeInput == null) {
                                return;
                            }

                            // An auto attempt that failed with no error, or with any status other
                            // than -6, quietly moves to the next queued code after clearing the
                            // field. A manual attempt, or an auto one with status -6, takes the
                            // visible handling below.
                            if (isAuto && (finalLastError == null || finalLastError.statusNo != -6)) {
                                FileLogger.info("auto verify faild!");
                                if (autoVeriCodes != null && autoVeriCodes.size() > 0) {
                                    codeInput.setText("");
                                    onVeriCodeReceived();
                                }
                            } else {
                                // A plain rejection (no error) or status -8 shows a snackbar,
                                // clears the field and refocuses it after 200 ms. Any other error
                                // goes to handleServerError with this page's key.
                                if (finalLastError == null || -8 == finalLastError.statusNo) {
                                    SnackbarUtils.showSnackbar(anchorView, R.string.nd, Toast.LENGTH_SHORT);
                                    codeInput.setText("");
                                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isPagerInactive()) {
                                                return;
                                            }
                                            try {
                                                codeInput.requestFocus();
                                                KeyboardUtils.show(codeInput);
                                            } catch (Throwable ignored) {

                                            }

                                        }
                                    }, 200);
                                } else {
                                    handleServerError(getTipHeight(), finalLastError);
                                }
                            }
                        }
                    });
                    // Clearing the flag here lets onVeriCodeReceived accept codes again after a
                    // failure.
                    verifyInProgress.set(false);
                }
            }
        }).start();
    }

    /**
     * Builds the list dialog once and then reuses it. Position 0 resends by SMS. Position 1 exists
     * only if voiceResendEnabled was true when the menu was first built, so a later change of the
     * remote flag does not alter an existing menu.
     */
    private void showResendMenu() {
        if (!isPagerActive()) {
            return;
        }

        if (resendMenu == null) {
            resendMenu = new ListDialog(activity);
            String resend_by_msg = activity.getString(R.string.r0);
            String resend_by_call = activity.getString(R.string.qz);
            List<String> menus = new ArrayList<String>();
            menus.add(resend_by_msg);

            if (voiceResendEnabled) {
                menus.add(resend_by_call);
            }
            resendMenu.setItems(menus);
            resendMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //resend by msg
                    if (position == 0) {
                        DialogUtils.dismissDialog(resendMenu);
                        // The keyboard is dropped before the progress dialog of the resend
                        // appears.
                        codeInput.clearFocus();
                        KeyboardUtils.hide(codeInput);
                        resendCode("sms");
                        HashMap<String, String> params = new HashMap<String, String>(3);
                        params.put("clickResendVCodeMenu", "resendCodeBySMS");
                        params.put("network", NetworkMonitor.getNetworkType());
                        Analytics.logEventWithMap(AppContext.get(), "eventAbnormalKeys", params);
                    } else if (position == 1) {
                        DialogUtils.dismissDialog(resendMenu);
                        codeInput.clearFocus();
                        KeyboardUtils.hide(codeInput);
                        requestVoiceCode();

                        HashMap<String, String> params = new HashMap<String, String>(3);
                        params.put("clickResendVCodeMenu", "resendCodeByCall");
                        params.put("network", NetworkMonitor.getNetworkType());
                        Analytics.logEventWithMap(AppContext.get(), "eventAbnormalKeys", params);
                    }
                }
            });
        }

        resendMenu.setTitle(R.string.r6);
        resendMenu.show();
    }

    /**
     * Asks for confirmation with a two-button dialog that names the phone number from loginEntry.
     * Confirming resends by "call" and cancelling only dismisses. With no entry or no number, it
     * restarts login only when the page is not active.
     */
    private void requestVoiceCode() {
        LoginEntry entry = (LoginEntry) this.getSerializable("loginEntry");
        if (null != entry && !TextUtils.isEmpty(entry.phoneNumber)) {
            String call_ok = getString(R.string.kt);
            String cancel = getString(R.string.bb);
            this.showTwoButtonDialog(getString(R.string.qx, entry.phoneNumber), call_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    resendCode("call");
                }
            }, cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }

        if (!isPagerActive()) {
            activity.restartLogin();
        }
    }

    /**
     * Requests a new code of the given type on a worker thread behind a progress dialog. It then
     * updates the hint or title and restarts the countdown, or shows an error.
     */
    private void resendCode(final String type) {
        if (!isPagerActive()) {
            return;
        }

        final Dialog dialog = this.showProgressDialogById(R.string.ly);
        new PriorityThread(new Runnable() {
            public void run() {
                try {
                    doResend();
                } finally {
                    try {
                        // Dismissal is guarded and its exceptions ignored, since the window may
                        // already be gone when the worker ends.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            private void doResend() {
                int ret = 0;
                long startTime = SystemClock.elapsedRealtime();
                final LoginEntry lastSucLoginInfo = UserDataManager.getAccountManager().getLoginEntry();
                if (lastSucLoginInfo == null || TextUtils.isEmpty(lastSucLoginInfo.hid)) {
                    return;
                }
                LoginEntry newLoginInfo = null;
                try {
                    // The counter is raised before sending, so a count of 0 sends 1.
                    newLoginInfo = AccountApi.resendSmsCodeByTime(lastSucLoginInfo, "DeleteAccount", type, ++manualResendCount, requestId);
                    AuthBaseFragment.trackRegConnection("verifyCodeResendVc", true, SystemClock.elapsedRealtime() - startTime, null);

                    String reportType = null;
                    if (TextUtils.equals("sms", type)) {
                        reportType = "re_msg";
                    } else if (TextUtils.equals("call", type)) {
                        reportType = "re_voice";
                    }
                    // Only "sms" and "call" have a report type. Any other type returns from
                    // doResend here and skips the UI update below.
                    if (TextUtils.isEmpty(reportType)) {
                        return;
                    }
                    Analytics.logEventWithParam(AppContext.get(), "registerVerifyCode", "codeType", reportType);
                } catch (ApiException e) {
                    ret = e.statusNo;
                    AuthBaseFragment.trackRegConnection("verifyCodeResendVc", false, SystemClock.elapsedRealtime() - startTime, e);
                }

                // Success means a returned entry with a positive retryCount, which is stored in
                // the global config. A null entry, or a retryCount of 0, takes the error branch,
                // where ret stays 0 unless an ApiException set it.
                if (null != newLoginInfo && newLoginInfo.retryCount > 0) {
                    UserDataManager.getGlobalConfig().setRetryCount(newLoginInfo.retryCount);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) {
                                return;
                            }

                            if (!isPagerActive()) {
                                return;
                            }
                            if ("sms".equals(type)) {
                                final String smsReq = getString(R.string.r4);
                                codeInput.setHint(smsReq);
                                titleText.setText(R.string.qy);
                            } else if ("call".equals(type)) {
                                final String voiceReq = getString(R.string.r1, lastSucLoginInfo.phoneNumber);
                                titleText.setText(voiceReq);
                            }
                            // Cancels the running timer first, so bindFacebookToken restarts it
                            // from the full 60 seconds.
                            cancelCountdown();
                            bindFacebookToken(type);
                        }
                    });
                } else {
                    final int err = ret;
                    ThreadDispatcher.postToMain(new Runnable() {
                        public void run() {
                            // Runs on the main thread with the status code from the failed
                            // request, or 0 when the server returned no usable entry.
                            showErrorByCode(getTipHeight(), err);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void finishPager() {
        super.finishPager();
    }

    @Override
    public void onDestroy() {
        // Stops the timer and removes the SMS listener registered in onCreate.
        cancelCountdown();
        if (null != this.smsListener) {
            BroadcastHelper.unregister(this.smsListener);
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cancelling here also keeps onFinish from touching the buttons after the fragment leaves
        // its activity.
        cancelCountdown();
        super.onDetach();
    }

    /**
     * Stops the timer if one was made and unlocks the resend button. Button and countdown
     * visibility stay as the last tick or finish left them.
     */
    private void cancelCountdown() {
        if (null != this.countDownTimer) {
            this.countDownTimer.cancel();
        }

        this.setViewLocked(this.resendButton, false);
    }

    @Override
    public void onErrorHandled(int errorCode) {
        if (errorCode != -8) {
            if (errorCode == -6) {
                this.finishPager();
            }
        } else {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isPagerInactive()) {
                        return;
                    }
                    codeInput.clearFocus();
                    codeInput.requestFocus();
                    KeyboardUtils.show(codeInput);
                }
            });
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Manual input longer than six characters is cut to its first six: pasting "12345678" leaves
     * "123456". That setText re-enters this method with six characters, which needs no trim. An
     * auto-filled change only resets autoFilling, so the received code is kept whole.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (DebugFlags.DEBUG) {
            FileLogger.info("onTextChanged : " + s + " ,is auto fill : " + autoFilling);
        }
        if (autoFilling) { //界面自动填入,不做处理
            autoFilling = false;

        } else { //用户手动输入
            if (!TextUtils.isEmpty(s) && s.length() > 6) {
                String val = s.toString().substring(0, 6);
                if (codeInput != null) {
                    codeInput.setText(val);
                    codeInput.setSelection(val.length());
                }
            }
        }
        updateNotificationSwitch();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 1 with the first permission granted, pending auto codes are fetched. A
        // cancelled request has empty result arrays and does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    fetchAutoVeriCodes();

                }
            }
        }
    }

    /**
     * Sets a default of 0 for "reg_can_call", reads the current value at once, and starts a fetch
     * with a 30-second cache expiration. When the fetch completes, fetched data is activated on
     * success and the flag is read again.
     */
    private void initRemoteConfig() {
        FirebaseApp.initializeApp(AppContext.get());
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("reg_can_call", 0);
        remoteConfig.setDefaults(defaults);
        int cacheExpiration = 30;
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                boolean isSuc = false;
                if (task != null && task.isSuccessful()) {
                    // After config data is successfully fetched, it must be activated before newly
                    // fetched values are returned.
                    remoteConfig.activateFetched();
                    isSuc = true;
                }
                // The value is read even after a failed fetch, so the flag then reflects the
                // previously active value or the default of 0.
                voiceResendEnabled = remoteConfig.getLong("reg_can_call") == 1;
                if (DebugFlags.DEBUG) {
                    FileLogger.info("Fetch Remote config success : " + isSuc + " ,reg_can_call : " +
                            voiceResendEnabled);
                }
            }
        });
        // This immediate read gives the flag a value before the asynchronous fetch finishes.
        voiceResendEnabled = remoteConfig.getLong("reg_can_call") == 1;
        if (DebugFlags.DEBUG) {
            FileLogger.info("Register support voice resend verify code : " + voiceResendEnabled);
        }
    }

    /**
     * Logs the validation step result together with the current network type under
     * "registerStepKeys".
     */
    private void reportRegisterStep(String msg) {
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("finishVCToNextResult", msg);
        params.put("network", NetworkMonitor.getNetworkType());
        Analytics.logEventWithMap(AppContext.get(), "registerStepKeys", params);
    }

    @Override
    public void onDeleteConfirmed() {
        if (null != getActivity() && !getActivity().isFinishing()) {
            getActivity().setResult(Activity.RESULT_OK);
            finishPager();
        }
    }
}
