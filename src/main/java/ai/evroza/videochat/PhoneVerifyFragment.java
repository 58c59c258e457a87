/*
 * Runs the SMS-code step of recovery, fed by hand entry or by codes that the registered SMS
 * receivers queue for onVeriCodeReceived. Six typed characters, the next button or a queued code
 * each reach verifyCode, which validates, locks the button and calls AccountApi.verifySmsCode on a
 * PriorityThread, then posts navigation or error handling to the main thread. The resend menu
 * calls requestResend; a positive retry count replaces the stored loginEntry and restarts the
 * 60-second countdown that hides the resend button. The smsAttempts and autoAttempts counters, the
 * verifying flag and canCall are read and written both on the main thread and on these background
 * threads.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
 * Password-recovery page for the six-digit code. The code is submitted either by hand or
 * automatically from a received SMS. The page also offers resend by SMS or voice call and routes
 * to the next page by the server's state.
 */
public class PhoneVerifyFragment extends AuthBaseFragment implements TextWatcher, View.OnClickListener
{
    
    /**
     * Static, so every instance of this page shares it; checkClickInterval receives it before each
     * verify request.
     */
    private static long lastRequestTime = -1;

    
    // ui
    private View rootLayout;
    ScrollView scrollView;
    TextView phoneText;
    EditText codeInput;
    Button nextButton;
    TextView countdownText;
    Button resendButton;
    private TextView hintText;
    /**
     * Built on the first resend tap and then reused, so whether the voice option appears is fixed
     * by canCall at that first tap.
     */
    ListDialog menuDialog;
    
    
    // data
    String veriCode = null;
    /**
     * Created in onCreateView, started by startResendCountdown and cancelled by stopCountdown;
     * onDestroy and onDetach both cancel it so ticks do not reach views after teardown.
     */
    private CountDownTimer resendTimer = null;
    /**
     * Incremented after every manual verification and before every resend request, so one count
     * covers both, and handleErrorCode checks it in reportStayTime.
     */
    int smsAttempts = 0;
    /**
     * Incremented after each verification of a queued SMS code; once it exceeds 10,
     * onVeriCodeReceived ignores further codes.
     */
    int autoAttempts = 0;
    /**
     * The timer runs 60 × 1000 = 60000 ms and ticks every 1000 ms.
     */
    final int countdownSeconds = 60; // 1 minute
    KeyboardAdjuster keyboardAdjuster = null;
    
    /**
     * Set true when a background verification starts and false after its result is posted, so
     * onVeriCodeReceived does not start a second verification meanwhile; the atomic type makes
     * writes from the worker thread visible to the main thread.
     */
    private AtomicBoolean verifying = new AtomicBoolean();
    /**
     * Written by initRemoteConfig at startup and again when the fetch completes; it only decides
     * whether the resend menu offers a voice call.
     */
    private boolean canCall = false;
    
    public PhoneVerifyFragment()
    {
        
    }
    
    @Override
    protected String getPagerTag()
    {
        return getTipHeight();
    }
    
    @Override
    protected void onVeriCodeReceived()
    {
        FileLogger.info("lvy::mAutoVeriCodes.size:" + autoVeriCodes.size());
        // Nothing happens when the queue is empty, a verification is in flight, or autoAttempts is
        // already 11 or more.
        if (autoVeriCodes.size() == 0 || verifying.get() || autoAttempts > 10)
            return;
        ThreadDispatcher.postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                // The queue is checked again after the post, on the main thread, along with the
                // input view and the pager's active state.
                CircularDeque<String> autoVeriCodesTemp = autoVeriCodes;
                if (autoVeriCodesTemp != null && !autoVeriCodesTemp.isEmpty() && codeInput != null && isPagerActive())
                {
                    // Consumes one queued code per call; a failed automatic attempt calls this
                    // method again to try the next one.
                    final String veriCode = autoVeriCodesTemp.removeAt(0);
                    FileLogger.info("lvy::veriCode received");
                    // The text watcher is removed while the text is set so onTextChanged does not
                    // start a manual verifyCode(false) for the same six characters;
                    // verifyCode(true) below verifies it once as automatic.
                    codeInput.removeTextChangedListener(PhoneVerifyFragment.this);
                    codeInput.setText(veriCode);
                    codeInput.addTextChangedListener(PhoneVerifyFragment.this);
                    // Refreshes the next button's enabled look for the code just inserted.
                    registerSmsRetriever();
                    if (!TextUtils.isEmpty(veriCode))
                        codeInput.setSelection(veriCode.length());
                    verifyCode(true);
                }
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same listener is registered for both the Play services SMS-retrieved action and the
        // platform SMS-received action, so codes from either source reach this page.
        BroadcastHelper.registerReceiver(getSmsListener(),
                "com.google.android.gms.auth" + ".api.phone.SMS_RETRIEVED");
        BroadcastHelper.registerReceiver(getSmsListener(), "android.provider.Telephony.SMS_RECEIVED");
        // Called from onCreate, so canCall is set before the user can open the resend menu.
        initRemoteConfig();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with the container for layout parameters, without attaching, as
        // Fragment.onCreateView requires.
        View view = inflater.inflate(R.layout.ji, container, false);
        
        // header
        YCTitleBar titleBar = (YCTitleBar) view.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.r2);
        titleBar.setNavigationIcon(R.drawable.aka);
        titleBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishPager();
            }
        });
        rootLayout = view.findViewById(R.id.bb);
        scrollView = (ScrollView) view.findViewById(R.id.a89);
        
        // fetch login credential
        final LoginEntry entry = (LoginEntry) getSerializable("loginEntry");
        
        
        // verify code title
        phoneText = (TextView) view.findViewById(R.id.awi);
        hintText = (TextView) view.findViewById(R.id.awk);
        
        // verify code input bar
        codeInput = (EditText) view.findViewById(R.id.awm);
        codeInput.addTextChangedListener(this);
        if (entry != null)
        {
            phoneText.setText(entry.phoneNumber);
            String tip = getString(R.string.r4);
            codeInput.setHint(tip);
        }
        
        nextButton = (Button) view.findViewById(R.id.awg);
        countdownText = (TextView) view.findViewById(R.id.awj);
        resendButton = (Button) view.findViewById(R.id.awn);
        
        final String countdownFormat = getString(R.string.r5);
        // The format string holds HTML and one placeholder; at creation it is filled with 60.
        final Spanned countdownString = Html.fromHtml(String.format(
                countdownFormat, String.valueOf(countdownSeconds)));
        countdownText.setText(countdownString);
        // Ticks show whole remaining seconds by integer division: 59400 ms shows 59. While it
        // runs, the countdown text is visible and the resend button is hidden.
        resendTimer = new CountDownTimer(countdownSeconds * 1000, 1 * 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                final Spanned countdownString = Html.fromHtml(String.format(
                        countdownFormat, String.valueOf(millisUntilFinished / 1000)));
                countdownText.setText(countdownString);
                countdownText.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
            }
    
            @Override
            public void onFinish()
            {
                // On finish the countdown text is swapped for the resend button and the button is
                // unlocked again.
                resendButton.setVisibility(View.VISIBLE);
                countdownText.setVisibility(View.GONE);
                setViewLocked(resendButton, false);
            }
        };
    
        nextButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        
        // clear focus
        codeInput.clearFocus();
        
        // update next button state
        registerSmsRetriever();
        
        // Takes the root, the scroll view and the next button; it is stopped and cleared in
        // onDestroy.
        keyboardAdjuster = new KeyboardAdjuster(view, scrollView, nextButton);
        keyboardAdjuster.start();
        // A view that has not been laid out reports height 0, so when the header gives 0 the
        // content root height minus the title bar height is used instead; the result becomes the
        // main layout's minimum height.
        int minHeight = 0;
        Activity activity = getActivity();
        if (activity != null)
        {
            View headerView = activity.findViewById(R.id.y);
            minHeight = headerView.getHeight();
        }
        if (minHeight == 0 && activity != null)
        {
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView != null)
                minHeight = rootView.getHeight();
            if (minHeight > 0 && titleBar != null)
                minHeight -= titleBar.getHeight();
        }
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.awh);
        mainLayout.setMinimumHeight(minHeight);
        // Focus and keyboard are requested after a 200 ms delay.
        focusCodeInput();
        return view;
    }
    
    /**
     * Copies the input into veriCode; verifyCode calls this before validating, so checks and the
     * request see the same string.
     */
    private void onDeleteConfirmed()
    {
        veriCode = codeInput.getText().toString();
    }
    
    /**
     * With six or more characters the button gets the active style and this click listener;
     * otherwise it is greyed and its listener removed, so taps do nothing.
     */
    private void registerSmsRetriever()
    {
        if (updateNotificationSwitch())
        {
            nextButton.setBackgroundResource(R.drawable.hz);
            nextButton.setTextColor(AppContext.get().getResources().getColor(R.color.hs));
            nextButton.setOnClickListener(this);
        }
        else
        {
            nextButton.setBackgroundResource(R.drawable.gt);
            nextButton.setTextColor(AppContext.get().getResources().getColor(R.color.h9));
            nextButton.setOnClickListener(null);
        }
    }
    
    private boolean updateNotificationSwitch()
    {
        boolean result = false;
        if (codeInput != null)
        {
            // Counts characters of any kind; onTextChanged cuts longer input back to six.
            result = codeInput.getText().length() >= 6; // Must be six digits
        }
        return result;
    }
    
    /**
     * Checks run in order (empty code with a dialog, length, attempt count, connectivity with a
     * dialog, click interval), and the first failure returns false.
     */
    private boolean reportStayTime()
    {
        // check verify code
        if (TextUtils.isEmpty(veriCode))
        {
            showSimpleDialog(R.string.nc, R.string.kt);
            return false;
        }
        if (!updateNotificationSwitch())
            return false;
        if (!handleErrorCode(getTipHeight(), smsAttempts))
            return false;
        // check network status
        if (!NetworkMonitor.isConnected())
        {
            showSimpleDialog(R.string.n1, R.string.kt);
            return false;
        }
    
        if (!checkClickInterval(lastRequestTime))
        {
            return false;
        }
        return true;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The countdown and the SMS-sent banner start as soon as the view exists, since a code was
        // just requested on the previous page.
        startResendCountdown("sms");
    }
    
    @Override
    public void onPause()
    {
        // Focus is cleared and the keyboard hidden before pausing, so it does not stay open over
        // the next screen.
        codeInput.clearFocus();
        KeyboardUtils.hideKeyboard(codeInput);
        super.onPause();
    }
    
    /**
     * Only the "sms" type shows the banner, with the entry's phone number when an entry is stored;
     * both types lock the resend button and start the timer.
     */
    private void startResendCountdown(String type)
    {
        // display tip banner
        if ("sms".equals(type))
        {
            LoginEntry entry = (LoginEntry) getSerializable("loginEntry");
            String message = entry != null ? getString(
                    R.string.mt, new Object[]{entry.phoneNumber})
                    : getString(R.string.mu);
            SnackbarUtils.showSnackbar(rootLayout, message, 0);
        }
        // start re-sending countdown
        setViewLocked(resendButton, true);
        resendTimer.start();
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v != null ? v.getId() : -1;
        codeInput.clearFocus();
        KeyboardUtils.hideKeyboard(codeInput);
        // The next button verifies by hand; the resend button opens the SMS or voice menu.
        if (id == R.id.awg)
            verifyCode(false);
        else if (id == R.id.awn)
            showResendMenu();
    }
    
    /**
     * fromAuto picks which counter is incremented and whether a failure moves on to the next
     * queued code.
     */
    protected void verifyCode(final boolean fromAuto)
    {
        codeInput.clearFocus();
        KeyboardUtils.hideKeyboard(codeInput);
        onDeleteConfirmed();
        
        if (!reportStayTime())
        {
            FileLogger.error("verify failed, abort");
            return;
        }
        
        // Locked before the entry check, so the early return below must unlock it again.
        setViewLocked(nextButton, true);
        
        final LoginEntry entry = (LoginEntry) getSerializable("loginEntry");
        if (entry == null)
        {
            FileLogger.error("unable to find login credential, abort");
            setViewLocked(nextButton, false);
            return;
        }
        // The code travels to the server on the entry's reserved1 field.
        entry.reserved1 = veriCode;
        final Dialog dialog = showProgressDialogById(R.string.m0);
        new PriorityThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    verifyInBackground();
                }
                finally
                {
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Once the page is gone the dialog and button are left alone.
                            if (isDetached() || !isPagerActive())
                                return;
                            try
                            {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                            }
                            catch (Exception e)
                            {
                            }
                            setViewLocked(nextButton, false);
                        }
                    });
                }
            }
            
            public void verifyInBackground()
            {
                verifying.set(true);
                // The code is stored as a serializable before the request, whatever the result.
                putSerializable("verifyCode", (Serializable) veriCode);
                ApiException verifyError = null;
                long st = SystemClock.elapsedRealtime();
                VerifyResult info = null;
                try
                {
                    info = AccountApi.verifySmsCode(entry, veriCode);
                    trackRegConnection("gBackByPhoneVerifyC", true, SystemClock.elapsedRealtime()
                            - st, null);
                }
                catch (ApiException e)
                {
                    verifyError = e;
                    trackRegConnection("gBackByPhoneVerifyC", false,
                            SystemClock.elapsedRealtime() - st, e);
                }
                // Counted after the call returns or fails, so the count covers unsuccessful
                // attempts as well.
                if (fromAuto)
                    autoAttempts++;
                else
                    smsAttempts++;

                // Any non-empty state counts as success. The stored recovery state is cleared
                // before navigating.
                if (info != null && !TextUtils.isEmpty(info.state))
                {
                    UserDataManager.getGlobalConfig().setAccount((String) null);
                    UserDataManager.getGlobalConfig().setLoginEntry((LoginEntry) null);
                    UserDataManager.getGlobalConfig().setRetryCount(-1);
                    UserDataManager.getGlobalConfig().setExtra((String) null);
                    final VerifyResult endCopy = info;
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isDetached() || !isPagerActive())
                                return;
                            // Cancels the resend timer before leaving so its ticks do not touch
                            // this page's views.
                            stopCountdown();

                            // Both known states open the next page with previous-page 1, which
                            // lets EmailCheckFragment route back here; any other non-empty state
                            // only stops the countdown and removes the timestamp argument.
                            if ("RESETPASS".equals(endCopy.state))
                            {
                                // jump to input password page
                                Bundle args = new Bundle();
                                args.putInt("evbenex.previous_page", 1);
                                startPagerWithArgs(ResetPasswordFragment.getTipHeight(), args,
                                        getPagerTag(), 2);
                            }
                            else if ("EMAILADDRCHECK".equals(endCopy.state))
                            {
                                // jump to email check page
                                Bundle args = new Bundle();
                                args.putInt("evbenex.previous_page", 1);
                                startPagerWithArgs(EmailCheckFragment.getTipHeight(), args,
                                        getPagerTag(), 2);
                            }
                            removeArg("key.enter_get_back_verify_pager_timestamp");
                        }
                    });
                    // Reset on the worker thread after posting, so it can turn false before the
                    // posted navigation runs.
                    verifying.set(false);
                }
                else
                {
                    final ApiException error = verifyError;
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isDetached() || !isPagerActive())
                                return;
                            // An automatic attempt that fails with any status other than -6, or
                            // with no exception, clears the field and tries the next queued code.
                            // An automatic -6 falls through to the branches below like a manual
                            // failure.
                            if (fromAuto && (error == null || error.statusNo != -6))
                            {
                                FileLogger.info("lvy::auto verify faild!");
                                if (autoVeriCodes != null && autoVeriCodes.size() > 0)
                                {
                                    // Clearing the field fires onTextChanged with empty text,
                                    // which only greys out the next button.
                                    codeInput.setText("");
                                    onVeriCodeReceived();
                                }
                            }
                            else if (error != null && (-8 == error.statusNo))
                            {
                                SnackbarUtils.showSnackbar(rootLayout, R.string.nd, 0);
                                codeInput.setText("");
                                focusCodeInput();
                            }
                            else
                                handleServerError(getTipHeight(), error);
                        }
                    });
                    verifying.set(false);
                }
            }
        }).start();
    }
    
    private void showResendMenu()
    {
        // Uses the activity field, and does nothing when it is missing or finishing.
        if (activity == null || activity.isFinishing())
            return;
        if (menuDialog == null)
        {
            menuDialog = new ListDialog(activity);
        
            final String sendSms = activity.getString(R.string.r0);
            final String sendVoice = activity.getString(R.string.qz);
            List<String> menuList = new ArrayList<>();
            menuList.add(sendSms);
            if (canCall)
                menuList.add(sendVoice);
            menuDialog.setItems(menuList);
            menuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Position 0 is always SMS; position 1 exists only when the voice entry was
                    // added.
                    if (position == 0)
                    {
                        DialogUtils.dismissDialog(menuDialog);
                        codeInput.clearFocus();
                        KeyboardUtils.hideKeyboard(codeInput);
                        requestResend("sms");
                        // Both menu choices log the same event key with the chosen channel and the
                        // current network type.
                        HashMap<String, String> params = new HashMap<>(3);
                        params.put("clickResendVCodeMenu", "resendCodeBySMS");
                        params.put("network", NetworkMonitor.getNetworkType());
                        Analytics.logEventWithMap(AppContext.get(), "eventAbnormalKeys", params);
                    }
                    else if (position == 1)
                    {
                        DialogUtils.dismissDialog(menuDialog);
                        codeInput.clearFocus();
                        KeyboardUtils.hideKeyboard(codeInput);
                        showCallConfirmDialog();
                        HashMap<String, String> params = new HashMap<>(3);
                        params.put("clickResendVCodeMenu", "resendCodeByCall");
                        params.put("network", NetworkMonitor.getNetworkType());
                        Analytics.logEventWithMap(AppContext.get(), "eventAbnormalKeys", params);
                    }
                }
            });
        }
        menuDialog.setTitle(R.string.r6);
        menuDialog.show();
    }
    
    private void showCallConfirmDialog()
    {
        LoginEntry entry = (LoginEntry) getSerializable("loginEntry");
    
        final String positionButton = getString(R.string.kt);
        String negativeButton = getString(R.string.bb);
        // The confirmation text is built from the stored entry's phone number.
        String phoneNumber = getString(R.string.qx, new Object[]{entry.phoneNumber});
    
        showTwoButtonDialog(phoneNumber, positionButton,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestResend("call");
                    }
                }, negativeButton, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
    }
    
    private void requestResend(final String type)
    {
        final LoginEntry entry = (LoginEntry) getSerializable("loginEntry");
        
        // Unlike verifyCode, the dialog here is dismissed from the worker thread's finally block,
        // with any exception ignored.
        final Dialog dialog = showProgressDialogById(R.string.mn);
        new PriorityThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    requestResendInBackground();
                }
                finally
                {
                    try
                    {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            
            private void requestResendInBackground()
            {
                int status = 0;
                LoginEntry resultEntry = null;
                long st = SystemClock.elapsedRealtime();
                try
                {
                    // Passes the app version of com.google.android.gms to the resend call along
                    // with the entry.
                    String tokenData = getAppVersion(AppContext.get(), "com.google.android.gms");
                    // Shares smsAttempts with manual verification, so resends count toward the
                    // same limit that handleErrorCode checks.
                    resultEntry = AccountApi.resendSmsCode(entry, "ResetPassword", type, ++smsAttempts,
                            tokenData);
                    trackRegConnection("gBackByPhoneResendVC", true,
                            SystemClock.elapsedRealtime() - st, null);
                }
                catch (ApiException e)
                {
                    status = e.statusNo;
                    trackRegConnection("gBackByPhoneResendVC", false,
                            SystemClock.elapsedRealtime() - st, e);
                }
    
                // Only a returned entry with a retry count above 0 counts as success; an entry
                // with 0 is handled as an error with status 0.
                if (resultEntry != null && resultEntry.retryCount > 0)
                {
                    UserDataManager.getGlobalConfig().setRetryCount(resultEntry.retryCount);
                    final LoginEntry resultCopy = resultEntry;
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final Activity activity = PhoneVerifyFragment.this.activity;
                            if (activity == null || activity.isFinishing())
                                return;
                            // update loginEntry
                            putSerializable("loginEntry", resultCopy);
                            // The hint for "call" still uses the phone number from the entry held
                            // before the resend.
                            if ("sms".equals(type))
                            {
                                final String tip = getString(R.string.r4);
                                codeInput.setHint(tip);
                                hintText.setText(R.string.qy);
                            }
                            else if ("call".equals(type))
                            {
                                final String callHint = getString(R.string.r1,
                                        new Object[]{entry.phoneNumber});
                                hintText.setText(callHint);
                            }
                            // Cancelling first lets the timer restart from 60 seconds and shows
                            // the banner again for SMS.
                            stopCountdown();
                            startResendCountdown(type);
                        }
                    });
                }
                else
                {
                    // Holds 0 when the call returned but the retry count was not positive.
                    final int errorStatus = status;
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isDetached() || !isPagerActive())
                                return;
                            showErrorByCode(getTipHeight(), errorStatus);
                        }
                    });
                }
            }
        }).start();
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
        
    }
    
    /**
     * Sets a default of 0 for reg_can_call, so canCall stays false until a fetched value of 1 is
     * activated.
     */
    private void initRemoteConfig()
    {
        FirebaseApp.initializeApp(AppContext.get());
        final RemoteConfig remoteConfig = RemoteConfig.getInstance();
        remoteConfig.setSettings(new RemoteConfigSettings.Builder().setDeveloperMode(false).build());
        HashMap<String, Object> defaultConfig = new HashMap<>();
        defaultConfig.put("reg_can_call", 0);
        remoteConfig.setDefaults(defaultConfig);
        remoteConfig.fetch(30).addListener(new CompletionListener<Void>()
        {
            @Override
            public void onComplete(SmsTask<Void> task)
            {
                boolean mSuccess = false;
                // The value is re-read after the fetch completes even when it fails, so canCall
                // then reflects the default or earlier activated values.
                if (null != task && task.isSuccessful())
                {
                    remoteConfig.activate();
                    mSuccess = true;
                }
                // reg_can_call == 1: true, otherwise false
                canCall = remoteConfig.getLong("reg_can_call") == 1;
                if (DebugFlags.DEBUG)
                    FileLogger.info("Fetch Remote config success : "+ mSuccess +" ,reg_can_call : " + canCall);
            }
        });
        // Reads immediately, before the fetch completes, using whatever values are already active.
        canCall = remoteConfig.getLong("reg_can_call") == 1;
        if (DebugFlags.DEBUG)
            FileLogger.info("Register support voice resend verify code : "+ canCall);
    }
    
    @Override
    public void finishPager()
    {
        // Clearing runs on a background executor while navigation starts at once, so the clearing
        // may finish after GetBackPhoneFragment opens.
        ThreadDispatcher.execute(new Runnable()
        {
            @Override
            public void run()
            {
                UserDataManager.getGlobalConfig().setAccount((String) null);
                UserDataManager.getGlobalConfig().setLoginEntry((LoginEntry) null);
                UserDataManager.getGlobalConfig().setRetryCount(-1);
                UserDataManager.getGlobalConfig().setExtra((String) null);
            }
        });
        startPager(GetBackPhoneFragment.getTipHeight(), getPagerTag(), 1);
    }
    
    @Override
    public void onDestroy()
    {
        stopCountdown();
        keyboardAdjuster.stop();
        keyboardAdjuster = null;
        // Unregisters the stored listener registered in onCreate.
        if (smsListener != null)
            BroadcastHelper.unregisterReceiver(smsListener);
        super.onDestroy();
    }
    
    @Override
    public void onDetach()
    {
        stopCountdown();
        super.onDetach();
    }
    
    /**
     * Cancelling prevents onFinish, and the resend button is unlocked here without a change to its
     * visibility.
     */
    private void stopCountdown()
    {
        if (resendTimer != null)
            resendTimer.cancel();
        setViewLocked(resendButton, false);
    }
    
    @Override
    public void onErrorHandled(int status)
    {
        // For status -8 focus is cleared before requesting it again, and the keyboard is shown;
        // status -6 leaves this page through finishPager.
        if (-8 == status)
        {
            ThreadDispatcher.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isDetached() || !isPagerActive())
                        return;
                    codeInput.clearFocus();
                    codeInput.requestFocus();
                    KeyboardUtils.showKeyboard(codeInput);
                }
            });
        }
        else if (status == -6)
        {
            finishPager();
        }
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // auto verify
        if (!TextUtils.isEmpty(s) && s.length() == 6)
            verifyCode(false);
        else if (!TextUtils.isEmpty(s) && s.length() > 6)
        {
            String code = s.toString().substring(0, 6);
            if (codeInput != null)
            {
                codeInput.setText(code);
                codeInput.setSelection(code.length());
            }
        }
        // Runs for every change, including the nested one from trimming, so the button matches the
        // final length.
        registerSmsRetriever();
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 with a first permission granted fetches codes; denial or empty
        // results do nothing.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            fetchAutoVeriCodes();
        }
    }
    
    private void focusCodeInput()
    {
        ThreadDispatcher.postToMainDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The delayed task is skipped if the page is no longer active, and focus errors
                // are swallowed.
                if (isPagerInactive())
                    return;
                try
                {
                    codeInput.requestFocus();
                    KeyboardUtils.showKeyboard(codeInput);
                }
                catch (Throwable e)
                {
                }
            }
        }, 200);
    }
    
    public static String getTipHeight()
    {
        // Serves as the pager tag and as the key given to handleErrorCode, showErrorByCode and
        // handleServerError.
        return "get_back_phone_verification";
    }
    
    @Override
    public String getPagerTitle()
    {
        return "loginGetBBYPVeri";
    }
    
}
