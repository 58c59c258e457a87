/*
 * Runs a verification-code step inside the wallet flow, either by SMS to the logged-in account's
 * phone or by email for two email flows chosen by the "extra.valid.type" argument. onCreateView
 * picks the flow and asks the wallet API (DonateConfig) to send a code. A 60-second countdown
 * controls when the resend button appears. Typed or SMS-captured codes auto-submit once six
 * characters are present, and the matching verify method runs on a background task. On success it
 * opens the next password or email fragment; on failure it clears the input. Background tasks and
 * UI posts share the fragment's fields and a one-element cancelled flag tied to the progress
 * dialog.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.AppBarLayout;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.account.VerifyCodeTextView;

public class PasswordVerifyCodeFragment extends BaseFragment
        implements TextWatcher, View.OnClickListener {

    /**
     * Defaults to 1 and is replaced in onCreate from "key.request.verify.code.mode". Mode 0 makes
     * a successful SMS check open the password page in "value.password.set" mode and turns on
     * reporting; any other value uses "value.password.reset".
     */
    private int verifyMode = 1;
    /**
     * Token returned by requestSmsCode's callback; verifyPhoneCode sends it back with the typed
     * code, so verification needs a send to have completed first.
     */
    private String lastVerifyToken = "";
    private TextView targetText;
    private VerifyCodeTextView codeInput;
    private Button resendButton;
    private TextView countdownText;
    private Button submitButton;
    private ImageView icon;
    private TextView hintText;
    private Dialog progressDialog;
    private TaskRunner taskExecutor;
    private ViewGroup rootView;
    private Bundle arguments;
    /**
     * Set to true only by fillVerifyCode; once set, each later sendSmsCode call increments
     * verifyCount instead of resetting it.
     */
    private boolean autoFilled;
    private LoginEntry loginEntry;
    private String validType;
    private String email;
    private String password;
    private String phoneNumber;
    /**
     * Fetched lazily from ServiceLocator inside sendSmsCode's background task.
     */
    private DonateConfig sendCodeApi;
    /**
     * Fetched lazily on background tasks by the email request and email verify paths;
     * verifyPhoneCode uses its own local instance instead.
     */
    private DonateConfig verifyApi;
    private TextView titleText;
    /**
     * Result of the bind or reset email request. When it is non-empty the countdown starts;
     * verifyEmailReset passes it back with the typed code.
     */
    private String resultToken;
    private long startTime;
    private CountDownTimer countDownTimer = null;
    /**
     * Drives both the countdown text and the timer length: 60 seconds gives a 60000 ms timer that
     * ticks every 1000 ms.
     */
    private final int resendIntervalSeconds = 60;
    private final int retryStep = 1;
    /**
     * Used both as the input box width and as the exact length that triggers auto-submit in
     * onTextChanged.
     */
    private final int codeLength = 6;
    /**
     * Queue of codes pulled from incoming SMS. New codes go in with addFirst and fillVerifyCode
     * takes index 0, so the most recent code is used first.
     */
    private CellAdapter<String> autoVerifyCodes = new CellAdapter<>();
    private LoginEntry accountLoginEntry;
    private View anchorView;
    /**
     * Copied from the input in submitVerifyCode so background verify tasks and the next fragment's
     * arguments see the value as it was at submit time.
     */
    private String inputCode = "";
    /**
     * Counts resends and sends after an auto-fill. sendSmsCode refuses to send at 10 or more, and
     * fillVerifyCode stops filling above 10.
     */
    private int verifyCount = 0;

    /**
     * Registered in onCreate for two actions: raw SMS delivery and the SMS Retriever API result.
     * Both paths extract a code, queue it and try to fill the input.
     */
    private Broadcasts.BroadcastListener smsReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            Logger.info("lvy::onIntentArrival");
            if (intent != null && "android.provider.Telephony.SMS_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                try {

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The "pdus" extra is an array of byte arrays, one per PDU. A multi-part
                        // message yields several SmsMessage objects, and each is checked
                        // separately.
                        Object[] pdus = (Object[]) extras.get("pdus");
                        if (pdus == null) {
                            return;
                        }

                        for (Object pdu : pdus) {
                            SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
                            if (msg != null) {
                                String body = msg.getDisplayMessageBody();
                                Logger.info("lvy:smsBody received");

                                // A body is used only if it contains one of three keyword strings,
                                // compared case-insensitively for the two Latin ones. Other
                                // messages are ignored.
                                if (!TextUtils.isEmpty(body)
                                        && (body.contains("一块") || body.toLowerCase().contains("evbenex") || body.toLowerCase().contains("g42 im"))) {
                                    // An empty result means no code was found in the body, and
                                    // nothing is queued.
                                    String veriCode = TimeFormatter.extractFirstMatch(body);
                                    Logger.info("lvy::veriCode found:" + !TextUtils.isEmpty(veriCode));

                                    if (!TextUtils.isEmpty(veriCode)) {
                                        autoVerifyCodes.addFirst(veriCode);
                                        fillVerifyCode();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("lvy: pase msg error:" + e.getMessage());
                }
            } else if (intent != null && SmsRetriever.SMS_RETRIEVED_ACTION.equalsIgnoreCase(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        Logger.info("[wq] the message sent by Google play services is received");

                        if (!TextUtils.isEmpty(message)) {
                            String veriCode = TimeFormatter.extractFirstMatch(message);
                            Logger.info("[wq] veriCode found: " + !TextUtils.isEmpty(veriCode));

                            if (!TextUtils.isEmpty(veriCode)) {
                                autoVerifyCodes.addFirst(veriCode);
                                fillVerifyCode();
                            }
                        }
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        Logger.info("[wq] waiting for SMS timed out (5 minutes)");
                        break;
                }
            }
        }
    };

    @Override
    protected void onInitTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar toolbar) {
        super.onInitTitleBar(activity, appBar, toolbar);
        applyBackgroundColor(R.color.f3);
        toolbar.setTitle(R.string.aik);
        toolbar.setNavigationIcon(R.drawable.ah1);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        goBack();
    }

    /**
     * Reports "not unlocked" to any pending wallet unlock callback and then clears it, so it
     * cannot fire twice. Then it hides the keyboard and navigates with present(1).
     */
    private void goBack() {
        TransactionUiHelper.WalletUnlockCallback walletCallback = TransactionUiHelper.getWalletCallback();
        if (walletCallback != null) {
            walletCallback.onUnlocked(false);
            TransactionUiHelper.clearWalletCallback();
        }

        KeyboardUtil.hideKeyboard(codeInput);
        present(1);
    }

    /**
     * Colours the bar area through setTitleBarColor and also sets the same colour on the titleBar
     * view itself.
     */
    private void applyBackgroundColor(int colorRes) {
        setTitleBarColor(colorRes);
        titleBar.setBackgroundColor(getColorValue(colorRes));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            verifyMode = args.getInt("key.request.verify.code.mode");
        }

        Broadcasts.register(smsReceiver, SmsRetriever.SMS_RETRIEVED_ACTION);
        Broadcasts.register(smsReceiver, "android.provider.Telephony.SMS_RECEIVED");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public String getPageName() {
        return "YCWalletPasswordVerifyCodeFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.kn, container, false);
        anchorView = rootView.findViewById(R.id.bb);
        targetText = (TextView) rootView.findViewById(R.id.awi);
        titleText = (TextView) rootView.findViewById(R.id.awk);
        icon = (ImageView) rootView.findViewById(R.id.a3t);
        hintText = (TextView) rootView.findViewById(R.id.aqf);
        codeInput = (VerifyCodeTextView) rootView.findViewById(R.id.awl);
        codeInput.setCodeLength(codeLength);
        codeInput.addTextChangedListener(this);
        codeInput.setLongClickable(false);
        codeInput.setTextIsSelectable(false);
        // The listener returns true, which consumes every touch so the view never handles it
        // itself; it only opens the keyboard. Together with the disabled long-click and selection,
        // the input cannot be selected or pasted into by touch.
        codeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtil.showKeyboard(codeInput);
                return true;
            }
        });

        submitButton = (Button) rootView.findViewById(R.id.awg);
        countdownText = (TextView) rootView.findViewById(R.id.awj);
        resendButton = (Button) rootView.findViewById(R.id.awn);

        // The string template receives the seconds left and is rendered as HTML. Before the timer
        // starts it shows the full 60.
        final String template = getString(R.string.r5);
        String countdownHtml = String.format(template, String.valueOf(resendIntervalSeconds));
        Spanned countdownSpanned = Html.fromHtml(countdownHtml);

        countdownText.setText(countdownSpanned);
        countDownTimer = new CountDownTimer(resendIntervalSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates the remaining milliseconds, so 59950 ms shows as 59.
                // Each tick also keeps the resend button hidden.
                Spanned text = Html.fromHtml(String.format(template, String.valueOf(millisUntilFinished / 1000)));
                countdownText.setText(text);
                countdownText.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                resendButton.setVisibility(View.VISIBLE);
                countdownText.setVisibility(View.GONE);
            }
        };

        submitButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        codeInput.clearFocus();
        taskExecutor = new TaskRunner(this);

        arguments = getArguments();
        if (arguments != null) {
            validType = arguments.getString("extra.valid.type");
        }

        startTime = System.currentTimeMillis();
        // The phone flow starts requestPhoneCode right away. Mode 0 also logs an analytics event
        // for entering the SMS step.
        if (!"valid.type.reset.pwd.by.email.code".equals(validType) && !"valid.type.bind.email.code".equals(validType)) {
            requestPhoneCode();

            if (verifyMode == 0) {
                WalletReporter.reportSimple("YeeWalletPWDInSMS", "YeeWalletPWDInSMS");
            }
        } else {
            // The email flow shows a progress dialog. The cancelled flag it returns is shared with
            // requestEmailCode so results that arrive after dismissal are ignored.
            titleText.setText(R.string.aq7);

            final boolean[] cancelled = showProgressDialog();

            icon.setImageResource(R.drawable.app);
            hintText.setVisibility(View.VISIBLE);

            taskExecutor.execute(new TaskCallback() {
                @Override
                public void onRun() {
                    // The API is resolved lazily; if it is still null the task ends quietly.
                    if (verifyApi == null) {
                        verifyApi = ServiceLocator.getWalletApi();
                    }

                    if (verifyApi == null) {
                        return;
                    }

                    // Cleared first, so the empty check below sees only the email picked for the
                    // current flow.
                    email = "";

                    // Binding needs both email and password from the arguments. With an empty
                    // password the page is closed through presentDefault on the UI thread, and no
                    // code is requested.
                    if ("valid.type.bind.email.code".equals(validType)) {
                        if (arguments != null) {
                            email = arguments.getString("extra.email", "");
                            password = arguments.getString("extra.password", "");
                        }

                        if (TextUtils.isEmpty(password)) {
                            taskExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return;
                                    }

                                    presentDefault();
                                }
                            });
                            return;
                        }
                    } else if ("valid.type.reset.pwd.by.email.code".equals(validType)) {
                        //重置支付密码
                        YeeWalletAuthEntry authEntry = verifyApi.getAuthEntry();
                        // Resetting uses the email stored in the wallet's auth entry. It stays
                        // empty if there is no entry.
                        if (authEntry != null) {
                            email = authEntry.email;
                        }
                    }

                    // Binding shows the email in full and resetting shows it masked. An empty
                    // email closes the page through presentDefault.
                    taskExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }

                            if (!TextUtils.isEmpty(email)) {
                                if ("valid.type.bind.email.code".equals(validType)) {
                                    targetText.setText(email);
                                } else if ("valid.type.reset.pwd.by.email.code".equals(validType)) {
                                    TransactionUiHelper.setMaskedText(targetText, email);
                                }
                            } else {
                                presentDefault();
                            }
                        }
                    });

                    // Runs on the same background task, after the UI update has been posted.
                    requestEmailCode(cancelled);
                }
            });
        }

        return rootView;
    }

    /**
     * The one-element array acts as a mutable flag the dialog's dismiss listener can set. The
     * dialog is also kept in the progressDialog field so requestEmailCode can dismiss it.
     */
    private boolean[] showProgressDialog() {
        final boolean[] cancelled = {false};
        progressDialog = createLoadingDialog(cancelled);
        progressDialog.show();
        return cancelled;
    }

    /**
     * Loads the login entry once, on a background thread. Only when the masked number is non-empty
     * does it start the countdown, show the number and send the first SMS. Passing resend=false
     * resets verifyCount to 0 unless a code was auto-filled earlier.
     */
    private void requestPhoneCode() {
        ThreadHelper.execute(new Runnable() {

            @Override
            public void run() {
                if (accountLoginEntry == null) {
                    AccountManager2 accountManager = ServiceLocator.getAccountManager();
                    accountLoginEntry = accountManager.getLoginEntry();
                }

                if (accountLoginEntry != null) {
                    phoneNumber = accountLoginEntry.phoneNumber;
                    final String maskedText = maskPhoneNumber(phoneNumber);
                    if (!TextUtils.isEmpty(maskedText)) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                focusCodeInput();
                                countDownTimer.start();
                                targetText.setText(maskedText);
                            }
                        });

                        sendSmsCode(false);
                    }
                }
            }
        });
    }

    /**
     * Asks the API for a bind or reset email code depending on validType and stores the token in
     * resultToken. It returns silently when the API or login entry is missing. If the dialog was
     * dismissed meanwhile, the UI update is skipped.
     */
    private void requestEmailCode(final boolean[] cancelled) {
        taskExecutor.execute(new TaskCallback() {
            @Override
            public void onRun() {
                if (verifyApi == null) {
                    verifyApi = ServiceLocator.getWalletApi();
                }

                if (verifyApi == null) {
                    return;
                }

                if (loginEntry == null) {
                    AccountManager2 accountManager = ServiceLocator.getAccountManager();
                    if (accountManager == null) {
                        return;
                    }

                    loginEntry = accountManager.getLoginEntry();
                    if (loginEntry == null) {
                        return;
                    }
                }

                if ("valid.type.bind.email.code".equals(validType)) {
                    //绑定邮箱验证
                    resultToken = verifyApi.requestBindEmailCode(loginEntry, activity, email, password);
                } else if ("valid.type.reset.pwd.by.email.code".equals(validType)) {
                    //邮箱重置验证
                    resultToken = verifyApi.requestResetEmailCode(loginEntry, activity, email);
                }

                if (cancelled[0]) {
                    return;
                }

                taskExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        dismissDialogSafely(activity, progressDialog);

                        // A non-empty token means the mail was sent: the countdown starts.
                        // Otherwise resend is offered at once.
                        if (!TextUtils.isEmpty(resultToken)) {
                            countdownText.setVisibility(View.VISIBLE);
                            countDownTimer.start();
                        } else {
                            countdownText.setVisibility(View.GONE);
                            resendButton.setVisibility(View.VISIBLE);
                        }

                        focusCodeInput();
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a phone number. The request itself runs on taskExecutor.
     */
    private void sendSmsCode(final boolean resend) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        taskExecutor.execute(new TaskCallback() {
            @Override
            public void onRun() {
                if (sendCodeApi == null) {
                    sendCodeApi = ServiceLocator.getWalletApi();
                }

                // Example: the first send sets the count to 0, and each tap on resend adds 1. The
                // tenth resend reaches 10 and only shows a snackbar, with no request.
                if (resend || autoFilled) {
                    verifyCount++;
                } else {
                    verifyCount = 0;
                }
                Logger.info("mVerifyCount:" + verifyCount);

                if (verifyCount>=10){
                    ToastUtil.showSnackbar(rootView, R.string.nb, 0);
                    return;
                }

                // Sends the installed Google Play services version name, or "0" when it is absent,
                // along with the number, mode and count. The token arrives by callback into
                // lastVerifyToken.
                final String googlePlayVersion = getAppVersionName(AppContext.get(), "com.google.android.gms");
                sendCodeApi.requestSmsCode(taskExecutor, activity, phoneNumber, googlePlayVersion, verifyMode, verifyCount, new DonateConfig.OnStringCallback() {
                    @Override
                    public void onResult(String token) {
                        lastVerifyToken = token;
                    }
                });
            }
        });
    }

    /**
     * Replaces the four characters that sit from eight to four places before the end. For
     * "12345678901" (length 11): startIndex is 3 and endIndex is 7, giving "123****8901". For
     * length 6, startIndex is 0 and endIndex is 2, giving "****" plus the last four characters.
     * Null or empty input is returned unchanged.
     */
    private String maskPhoneNumber(String phoneNumber) {
        String maskedText = phoneNumber;
        if (!TextUtils.isEmpty(phoneNumber)) {
            int length = phoneNumber.length();
            int endIndex = length > 4 ? length - 4 : 0;
            int startIndex = length > 8 ? length - 8 : 0;
            maskedText = phoneNumber.substring(0, startIndex)
                    + "****"
                    + phoneNumber.substring(endIndex);
        }

        return maskedText;
    }

    /**
     * The dialog can be cancelled with back but not by tapping outside. Any dismissal, including
     * the dismissDialogSafely call after a result, sets cancelled[0], which background tasks check
     * before touching the UI.
     */
    private Dialog createLoadingDialog(final boolean[] cancelled) {
        Dialog progressDialog = ProgressDialogs.createProgressDialog(activity,
                activity.getString(R.string.b8e));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelled[0] = true;
            }
        });

        return progressDialog;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(s) && s.length() == codeLength) {
            submitVerifyCode();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        int viewId = v != null ? v.getId() : -1;

        codeInput.clearFocus();
        KeyboardUtil.hideKeyboard(codeInput);

        // The submit and resend buttons are handled here; every click first drops focus and hides
        // the keyboard.
        if (viewId == R.id.awg) {
            submitVerifyCode();
        } else if (viewId == R.id.awn) {
            String message = "";

            // Resending needs a connection; when offline, only a snackbar is shown.
            if (!NetworkChecker.isConnected()) {
                message = activity.getString(R.string.a8e);
                ToastUtil.showSnackbarMessage(anchorView, message, -1);
                return;
            }

            // The email flows show a fresh dialog and repeat the email request. The phone flow
            // restarts the countdown first, then sends with resend=true so verifyCount grows.
            if ("valid.type.bind.email.code".equals(validType) || "valid.type.reset.pwd.by.email.code".equals(validType)) {
                boolean[] cancelled = showProgressDialog();
                requestEmailCode(cancelled);
            } else {
                countDownTimer.start();
                sendSmsCode(true);
            }
        }
    }

    /**
     * Fills accountLoginEntry lazily; it stays null when no account manager is available.
     */
    private void ensureLoginEntry() {
        if (accountLoginEntry == null) {
            AccountManager2 accountManager = ServiceLocator.getAccountManager();
            if (accountManager != null) {
                accountLoginEntry = accountManager.getLoginEntry();
            }
        }
    }

    /**
     * When offline, clears the input on the main thread and shows a snackbar. Otherwise it hides
     * the keyboard, captures inputCode and rejects an empty code. It then shows a local dialog,
     * not the field one, and dispatches by validType with the phone check as the default.
     */
    private void submitVerifyCode() {
        if (!NetworkChecker.isConnected()) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    codeInput.setText("");
                }
            });

            ToastUtil.showSnackbar(anchorView, R.string.a8e, -1);

            return;
        }

        codeInput.clearFocus();
        KeyboardUtil.hideKeyboard(codeInput);

        inputCode = codeInput.getText().toString();
        if (TextUtils.isEmpty(inputCode)) {
            ToastUtil.showSnackbar(anchorView, R.string.nd, 0);

            return;
        }


        boolean[] cancelled = new boolean[1];
        Dialog progressDialog = createLoadingDialog(cancelled);
        progressDialog.show();

        if ("valid.type.bind.email.code".equals(validType)) {
            //绑定邮箱验证
            verifyPasswordOrReset(progressDialog, cancelled);
        } else if ("valid.type.reset.pwd.by.email.code".equals(validType)) {
            //邮箱重置验证
            verifyEmailReset(progressDialog, cancelled);
        } else {
            //手机重置验证
            verifyPhoneCode(progressDialog, cancelled);
        }
    }

    /**
     * Checks the typed code against resultToken from the reset email request. On success it opens
     * WalletPasswordFragment in reset-by-mail mode with the code and closes this page. On failure
     * it clears the input and refocuses it.
     */
    private void verifyEmailReset(final Dialog progressDialog, final boolean[] cancelled) {
        taskExecutor.submit(new TaskCallback() {
            @Override
            public void onExecute() {
                if (verifyApi == null) {
                    verifyApi = ServiceLocator.getWalletApi();
                }

                if (verifyApi == null) {
                    return;
                }

                if (accountLoginEntry == null) {
                    AccountManager2 accountManager = ServiceLocator.getAccountManager();
                    if (accountManager != null) {
                        accountLoginEntry = accountManager.getLoginEntry();
                    }
                }

                // A dismissed dialog stops only the UI update; the verify call has already run.
                boolean success = verifyApi.verifyResetEmailCode(accountLoginEntry, activity, inputCode, resultToken);
                if (cancelled[0]) {
                    return;
                }

                taskExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        dismissDialogSafely(activity, progressDialog);

                        if (success) {
                            Bundle arguments = new Bundle();
                            arguments.putString("key.password.mode",
                                    "value.password.reset.by.mail");
                            arguments.putString("key.sms.code", inputCode);
                            DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletPasswordFragment.class, arguments, 1);

                            presentDefault();
                        } else {
                            codeInput.setText("");
                            focusCodeInput();
                        }
                    }
                });
            }
        });
    }

    /**
     * Verifies the bind email code. On success it writes the email and "EMAIL" verify type into
     * the stored auth entry and broadcasts "action.bind_email_success". This happens before the
     * cancelled check, so it runs even if the dialog was dismissed.
     */
    private void verifyPasswordOrReset(final Dialog progressDialog, final boolean[] cancelled) {
        taskExecutor.submit(new TaskCallback() {
            @Override
            public void onExecute() {
                if (verifyApi == null) {
                    verifyApi = ServiceLocator.getWalletApi();
                }

                if (verifyApi == null) {
                    return;
                }

                ensureLoginEntry();
                boolean success = verifyApi.verifyBindEmailCode(accountLoginEntry, activity, email, inputCode);
                if (success) {
                    YeeWalletAuthEntry authEntry = verifyApi.getAuthEntry();
                    if (authEntry != null) {
                        authEntry.email = email;
                        authEntry.verifyType = "EMAIL";
                        verifyApi.saveAuthEntry(authEntry);
                    }

                    Broadcasts.sendBroadcast("action.bind_email_success");
                }

                if (cancelled[0]) {
                    return;
                }

                taskExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        dismissDialogSafely(activity, progressDialog);

                        // Success opens WalletEmailSettingFragment with extra_action 1 and closes
                        // this page.
                        if (success) {
                            Bundle arguments = new Bundle();
                            arguments.putInt("extra_action", 1);
                            DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletEmailSettingFragment.class, arguments, 1);

                            presentDefault();
                        } else {
                            codeInput.setText("");
                            focusCodeInput();
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses a freshly fetched API rather than the verifyApi field; without one, only the dialog is
     * closed. Verification is asynchronous and is answered through OnResultListener with the token
     * from the last send.
     */
    private void verifyPhoneCode(final Dialog progressDialog, final boolean[] cancelled) {
        taskExecutor.execute(new TaskCallback() {
            @Override
            public void onRun() {
                DonateConfig verifyApi = ServiceLocator.getWalletApi();
                if (verifyApi == null) {
                    dismissDialogSafely(activity, progressDialog);
                    return;
                }

                verifyApi.verifySmsCode(taskExecutor, activity, phoneNumber, inputCode, lastVerifyToken, new DonateConfig.OnResultListener() {

                    @Override
                    public void onResult(final boolean success) {
                        if (cancelled[0]) {
                            return;
                        }

                        taskExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialogSafely(activity, progressDialog);
                                // Mode 0 opens the set-password page and any other mode the reset
                                // page, both given the phone and code. This page closes 500 ms
                                // later, after the next fragment has been presented.
                                if (success) {        //重置密码界面
                                    Bundle arguments = new Bundle();
                                    if (verifyMode == 0) {
                                        arguments.putString("key.password.mode", "value.password.set");
                                    } else {
                                        arguments.putString("key.password.mode", "value.password.reset");
                                    }

                                    arguments.putString("key.phone.number", phoneNumber);
                                    arguments.putString("key.sms.code", inputCode);
                                    DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletPasswordFragment.class, arguments, 1);

                                    ThreadHelper.postToMainDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            presentDefault();
                                        }
                                    }, 500);
                                } else {
                                    codeInput.setText("");
                                    focusCodeInput();
                                }
                            }
                        });

                        // Reported from the callback thread after the cancelled check, so a
                        // dismissed dialog also skips the event.
                        if (success && verifyMode == 0) {
                            WalletReporter.reportSimple("YeeWalletPWDSMSSuccess", "YeeWalletPWDSMSSuccess");
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the dismissal to the main thread, so background callers can use it. It is skipped when
     * the activity is null or finishing.
     */
    private void dismissDialogSafely(final Activity activity, final Dialog progressDialog) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    DialogUtil.dismissDialog(progressDialog);
                }
            }
        });
    }

    /**
     * Waits 200 ms and skips if the activity is gone. Any error while focusing or showing the
     * keyboard is swallowed.
     */
    private void focusCodeInput() {
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }

                try {
                    codeInput.requestFocus();
                    KeyboardUtil.showKeyboard(codeInput);
                } catch (Throwable t) {
                }
            }
        }, 200);
    }

    /**
     * Stops the task runner and the countdown so neither touches views after this point, and
     * unregisters the SMS receiver registered in onCreate.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (taskExecutor != null) {
            taskExecutor.destroy();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        Broadcasts.unregister(smsReceiver);
    }

    /**
     * Returns early when the queue is empty, verifying is true or verifyCount is above 10.
     * Otherwise, on the UI thread, it takes the newest code, marks autoFilled and puts the code in
     * the input. A six-character code then auto-submits through onTextChanged, and the cursor
     * moves to the end.
     */
    private void fillVerifyCode() {
        Logger.info("lvy::mAutoVerifyCodes.size:" + autoVerifyCodes.size());

        if (autoVerifyCodes.size() == 0 || verifying || verifyCount > 10) {
            return;
        }

        taskExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }

                CellAdapter<String> autoVerifyCode = autoVerifyCodes;
                // Checked again on the UI thread, because the queue or views may have changed
                // between posting and running.
                if (autoVerifyCode == null || autoVerifyCode.isEmpty() || codeInput == null) {
                    return;
                }

                if (!isActivityAlive()) {
                    return;
                }

                String veriCode = autoVerifyCode.removeAt(0);
                Logger.info("lvy::veriCode filled:" + !TextUtils.isEmpty(veriCode));

                autoFilled = true;
                codeInput.setText(veriCode);

                if (!TextUtils.isEmpty(veriCode)) {
                    codeInput.setSelection(veriCode.length());
                }
            }
        });
    }

    /**
     * Returns the version name of the given package, or "0" when the package is not installed.
     */
    private String getAppVersionName(Context context, String packageName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName,
                    8192).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("[wq] check the application version has occurred exception");
            e.printStackTrace();
            versionName = "0";
        }
        return versionName;
    }

    /**
     * While true, fillVerifyCode leaves queued SMS codes unused.
     */
    private boolean verifying = false;

}
