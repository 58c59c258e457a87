/*
 * A phone-number login page that collects a country, a number and, optionally, a password, then
 * signs the user in or starts registration. onCreate and onCreateView fill the fields from stored
 * arguments, the device number or the SIM country, and onActivityResult applies the country
 * picker's choice. Every edit re-runs onDeleteConfirmed, which enables the next button only when
 * the required fields are filled. A click on next goes through submitPhone, which validates input
 * and dispatches to login. Login waits on a background thread for the region update (updateIdc)
 * and then either registers by code or calls LoginApi.manualLogin, with results posted back to the
 * main thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.account.LoginEditView;
import com.dalveno.ui.pager.CommonPagerActivity;
import com.dalveno.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves as the click listener for the next button, privacy text, country field, mode
 * switch and forgot-password text; onClick tells them apart by identity and passes anything else
 * to the base class.
 */
public class LoginPhoneFragment extends AuthBaseFragment implements View.OnClickListener
{

    private TextView switchModeText;
    private TextView privacyText;
    private TextView forgotPasswordText;
    private LoginEditView phoneInputView;
    private LoginEditView phoneNumberView;
    private LoginEditView passwordView;
    private Button nextButton;
    /**
     * Built lazily on the first bindFacebookToken call and reused afterwards, so its two item
     * labels are the strings read at that first build.
     */
    private ListDialog forgotPasswordMenu;
    private LoadingDialog loadingDialog;
    /**
     * Progress dialog from updateIdcAndLogin. The previous one is dismissed before it is replaced,
     * and it is dismissed again in onDestroy.
     */
    private Dialog dialog = null;
    /**
     * Region code used for parsing and for the calling prefix. It is set in onCreateView and
     * onActivityResult, and read by the validation and login paths.
     */
    private String countryCode;
    /**
     * Created and started in onCreateView; stopped and cleared in onDestroyView.
     */
    private KeyboardAdjuster loginButtonHelper;

    /**
     * Passed to LoginApi.manualLogin on each password attempt. It is incremented only when that
     * call returns without throwing.
     */
    private int loginCount = 0;

    @Override
    protected String getPageKey()
    {
        return "inputPhone";
    }

    @Override
    public String getPagerTitle()
    {
        return "lrEnterPhone";
    }

    @Override
    protected String getPagerTag()
    {
        return getTipHeight();
    }

    @Override
    public void finishPager()
    {
        phoneInputView.getEditTextView().clearFocus();
        phoneNumberView.getEditTextView().clearFocus();
        KeyboardUtils.updateKeyboard(phoneInputView.getEditTextView());
        KeyboardUtils.updateKeyboard(phoneNumberView.getEditTextView());
        // Leaves this page for the pager named by LrStartFragment, reusing this page's tag. Focus
        // is cleared and the keyboard updated first so the soft keyboard does not stay attached to
        // a field that is going away.
        startPager(LrStartFragment.pagerName(), getPagerTag(), 1);
    }

    /**
     * Counts password failures reported with statusNo -8. This class never resets it. At three or
     * more, the support dialog replaces the usual error handling, and the value is also sent with
     * the inputPhoneNext analytics event.
     */
    private int passwordErrorCount = 0;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The step event is logged on every creation, including re-creation, before any argument
        // is read.
        trackRegisterStep("inputPhone", (HashMap<String, Object>) null);

        // Kept in a field so onViewCreated can tell whether arguments existed when it decides on
        // the auto click.
        arguments = getArguments();
        if (arguments != null) {
            autoClickButton = arguments.getBoolean("ACTION_AUTO_CLICK_BUTTON", false);
            String phoneNumber = arguments.getString("phoneNumber");
            String code = arguments.getString("countryCode");
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Copied into the serializable store so onCreateView and later pages read them
                // from one place.
                putSerializable("phoneNumber", phoneNumber);
            }

            if (!TextUtils.isEmpty(code)) {
                putSerializable("countryCode", code);
            }
        }

    }

    private boolean autoClickButton;

    private Bundle arguments;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // nextButton is assigned in onCreateView, which runs first, so this check normally sees
        // it. If onDeleteConfirmed has cleared the button's listener because the fields are empty,
        // performClick has no listener to call and the auto click does nothing.
        if (arguments != null && nextButton != null && autoClickButton) {
            nextButton.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.nf, container, false);

        YCTitleBar titleBar = (YCTitleBar)contentView.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.a6c);
        titleBar.setNavigationIcon(R.drawable.aka);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finishPager();
            }
        });

        final ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.a85);

        phoneInputView = (LoginEditView)contentView.findViewById(R.id.a82);
        phoneNumberView = (LoginEditView)contentView.findViewById(R.id.a83);

        passwordView = (LoginEditView)contentView.findViewById(R.id.a87);

        nextButton = (Button)contentView.findViewById(R.id.a86);
        switchModeText = (TextView)contentView.findViewById(R.id.a7y);
        forgotPasswordText = (TextView)contentView.findViewById(R.id.a7z);

        final View anchorView = contentView.findViewById(R.id.a80);

        // privacy
        privacyText = (TextView)contentView.findViewById(R.id.a84);
        // The privacy text has two lines: a formatted sentence, then a second string wrapped in an
        // underlined, coloured span built through Html.fromHtml. The whole TextView is clickable
        // and opens the web page in onClick.
        String text1 = getString(R.string.a6b, getString(R.string.m_));
        Spanned text2 = Html.fromHtml("<u><font color='#1CC964'>" + getString(R.string.qw) + "</font></u>");
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(text1).append("\n").append(text2);
        privacyText.setText(sb);

        setTextView(switchModeText, getString(R.string.ai6));
        setTextView(forgotPasswordText, getString(R.string.a6e));

        Context availableContext = AppContext.getContext();
        // get password & info cached?
        Long preTime = (Long)getSerializable("time");
        // 10 * 60 * 1000 is 600000 ms (ten minutes) on the elapsedRealtime clock. With no stored
        // time, or with a stored time less than ten minutes old, the cached loginEntry and
        // password arguments are removed. Otherwise the pager tracker is cleared.
        if (preTime == null || preTime + 10 * 60 * 1000 > SystemClock.elapsedRealtime()) {
            removeArg("loginEntry");
            removeArg("password");
        } else {
            clearPagerTracker();
        }

        // Order of preference for the number: the stored value (from arguments or an earlier
        // submit), then the device's own number. If both are empty, the phone-state permission is
        // requested, and onRequestPermissionsResult fills the field once it is granted.
        String phoneNumberInput = (String)getSerializable("phoneNumber");
        if (TextUtils.isEmpty(phoneNumberInput)) {
            phoneNumberInput = DeviceInfo.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumberInput)) {
                Analytics.logEvent(AppContext.getContext(), "registerObtainDeviceNumber");
            } else {
                PermissionHelper.requestReadPhoneState(this, 32768);
            }
        }

        String countryCode = this.countryCode;
        // getCountryCode may replace the current code; its result is upper-cased with Locale.US so
        // the case mapping does not depend on the device locale. The number is normalised for that
        // region only when a code exists. With an empty code, the number stays as read and the
        // country name becomes "".
        countryCode = getCountryCode(countryCode);
        if (!TextUtils.isEmpty(countryCode)) {
            String countryCode2 = countryCode.toUpperCase(Locale.US);
            if (DebugFlags.DEBUG) {
                FileLogger.info("LREnterPhone, override default country code by sim card: old=" + countryCode
                        + ", new=" + countryCode2);
            }
            countryCode = countryCode2;
            phoneNumberInput = RegisterVerifier.parsePhoneNumber(phoneNumberInput, countryCode);
        }
        final String countryCallPrefix = IdUtils.getCallingCodeForRegion(countryCode);
        final String countryName = TextUtils.isEmpty(countryCode) ? "" :
                AlarmOptionTable.findTitleByCode(availableContext, countryCode);

        // Stored only after normalisation so validation and login parse with the same upper-cased
        // code that the UI shows.
        this.countryCode = countryCode;

        phoneInputView.setEditText(countryName);
        phoneInputView.setEditTextColor(0xff000000);
        phoneNumberView.setEditText(phoneNumberInput);

        if (!TextUtils.isEmpty(phoneNumberInput)) {
            phoneNumberView.getEditTextView().requestFocus(View.FOCUS_RIGHT);
        }

        // The number field's title shows the calling prefix with a leading plus. Tapping that
        // title opens the same country picker as the country field.
        phoneNumberView.setTitleText("+" + countryCallPrefix);

        phoneNumberView.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit re-evaluates whether the next button is active.
                onDeleteConfirmed();
            }
        });

        passwordView.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                onDeleteConfirmed();
            }
        });

        passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) {
                    // Delayed by 80 ms, presumably so layout can settle after focus, then scrolls
                    // so the next button comes into view. The scroll target is nextButton bottom
                    // minus anchorView top, clamped to zero. For example, bottom 900 and anchor
                    // top 600 scroll to 300, while bottom 500 and anchor top 600 give -100, which
                    // is clamped to 0.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            int scrollDeltaY = nextButton.getBottom() - anchorView.getTop();
                            if (scrollDeltaY < 0) {
                                scrollDeltaY = 0;
                            }
                            scrollView.smoothScrollTo(0, scrollDeltaY);
                        }
                    }, 80L);
                }
            }
        });

        final String callingCode = countryCallPrefix;
        // A background region update for the initial prefix. It passes no callback and nothing
        // waits for it; the login paths run their own update and wait before calling the server.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run()
            {
                // update idc information by calling code
                AuthBaseFragment.updateIdc(1, callingCode, null);
            }
        });

        phoneNumberView.setTitleTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                updateNotificationSwitch();
            }
        });

        nextButton.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        phoneInputView.setOnClickListener(this);
        switchModeText.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);

        // Sets the initial button state from whatever the fields were filled with above.
        onDeleteConfirmed();

        // When keepAliveFlag survives on the activity from an earlier showPasswordField, the
        // rebuilt page reopens in password mode at full height without animating.
        CommonPagerActivity tempActivity = (CommonPagerActivity)getActivity();
        if (tempActivity != null && tempActivity.keepAliveFlag)
            showPasswordField(false);

        loginButtonHelper = new KeyboardAdjuster(contentView, scrollView, nextButton);
        loginButtonHelper.start();

        contentView.findViewById(R.id.a81).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The 200 ms delay gives the view time to be ready before focus and the keyboard
                // are requested. isPagerInactive drops the request if the page is no longer shown,
                // and any exception from focusing is swallowed.
                ThreadDispatcher.postToMainDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (isPagerInactive()) {
                            return;
                        }
                        try {
                            phoneNumberView.getEditTextView().requestFocus();
                            KeyboardUtils.updateKeyboard(phoneNumberView.getEditTextView());
                        } catch (Throwable ignored) {
                        }
                    }
                }, 200);
            }
        });

        // Runs the same delayed focus once at creation, so the number field receives focus and the
        // keyboard without a tap.
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (isPagerInactive()) {
                    return;
                }
                try {
                    phoneNumberView.getEditTextView().requestFocus();
                    KeyboardUtils.updateKeyboard(phoneNumberView.getEditTextView());
                } catch (Throwable ignored) {
                }
            }
        }, 200);
        return contentView;
    }

    /**
     * Time of the last accepted click, for the 400 ms debounce in onClick.
     */
    long lastClickTime = 0;

    private void onDeleteConfirmed()
    {
        // In code-login mode (password field GONE), only a non-empty number is needed. In password
        // mode, both fields must be non-empty. Null views count as inactive.
        boolean isActive =
                (passwordView != null && passwordView.getVisibility() == View.GONE) ?
                        (phoneNumberView != null
                                && !TextUtils.isEmpty(phoneNumberView.getEditText())) :
                        (phoneNumberView != null && passwordView != null
                                && !TextUtils.isEmpty(phoneNumberView.getEditText())
                                && !TextUtils.isEmpty(passwordView.getEditText()));
        if (isActive) {
            nextButton.setBackgroundResource(R.drawable.hz);
            nextButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.hs));
            // The listener is attached or detached along with the style, so an inactive button
            // ignores clicks rather than just looking disabled.
            nextButton.setOnClickListener(this);
        } else {
            nextButton.setBackgroundResource(R.drawable.gt);
            nextButton.setTextColor(AppContext.getContext().getResources().getColor(R.color.h9));
            nextButton.setOnClickListener(null);
        }
    }

    private void setTextView(TextView view, String text)
    {
        if (view != null) {
            if (TextUtils.isEmpty(text)) {
                view.setText(text);
            } else {
                view.setText(text);
            }
        }
    }

    /**
     * isClicked chooses between an animated expansion (user tapped the mode switch) and setting
     * the height directly (restored state). Either way the field becomes VISIBLE first, so
     * onDeleteConfirmed below evaluates password mode.
     */
    private void showPasswordField(boolean isClicked)
    {
        passwordView.clearAnimation();
        passwordView.setVisibility(View.VISIBLE);
        if (isClicked) {
            Animation outerAlpha = createHeightAnimation(passwordView, 0,
                    getResources().getDimensionPixelOffset(R.dimen.jk));
            passwordView.startAnimation(outerAlpha);
        } else
        // auto show mini layout and no animation
        {
            passwordView.getLayoutParams().height =
                    getResources().getDimensionPixelOffset(R.dimen.jk);
            passwordView.requestLayout();
        }

        setTextView(switchModeText, getString(R.string.apa));
        forgotPasswordText.setVisibility(View.VISIBLE);

        // Re-evaluated because password mode also requires a password, which may still be empty.
        onDeleteConfirmed();

        // keepAliveFlag lets a rebuilt page restore password mode without animation (see
        // onCreateView).
        if (activity != null)
            this.activity.keepAliveFlag = true;
    }

    /**
     * Switches back to code login by animating the password field's height down to zero.
     * Visibility becomes GONE, and the button state is re-evaluated, only when that animation
     * finishes inside createHeightAnimation.
     */
    private void registerSmsRetriever()
    {
        passwordView.clearAnimation();
        Animation outerAlpha = createHeightAnimation(passwordView,
                getResources().getDimensionPixelOffset(R.dimen.jk), 0);
        passwordView.startAnimation(outerAlpha);

        setTextView(switchModeText, getString(R.string.ai6));
        forgotPasswordText.setVisibility(View.GONE);

        if (activity != null)
            this.activity.keepAliveFlag = false;
    }

    /**
     * Builds a 200 ms decelerating animation of v's layout height. When collapsing (start greater
     * than end), the height is start * (1 - t); for example, start 120 at t 0.5 gives 60. When
     * expanding, it is end * t, which ignores start; callers pass 0 there.
     */
    private Animation createHeightAnimation(final View v, final int start, final int end)
    {
        Animation a = new Animation() {

            boolean firstCall = true;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if (start > end) {
                    v.getLayoutParams().height = (int)(start * (1.f - interpolatedTime));
                    // firstCall keeps the GONE switch and the button update to one run, even if
                    // the final frame is applied more than once.
                    if (interpolatedTime >= 1.f && firstCall) {
                        firstCall = false;
                        v.setVisibility(View.GONE);
                        onDeleteConfirmed();
                    }
                } else {
                    v.getLayoutParams().height = (int)(end * interpolatedTime);
                }
                v.requestLayout();
            }

            // Returning true tells the framework this animation changes the view's bounds.
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        a.setDuration(200L);
        Interpolator interpolator = new DecelerateInterpolator();
        a.setInterpolator(interpolator);
        return a;
    }

    /**
     * Opens the country picker with the current code preselected. Its result comes back through
     * onActivityResult under request code 10001.
     */
    private void updateNotificationSwitch()
    {
        Bundle args = new Bundle();
        args.putString("extra_int_country_code", countryCode);
        // 10001 is the request code checked in onActivityResult.
        DalvenoContainerActivity.presentFragmentFromFragment(this, CountryPickerFragment.class, args, 10001);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        DialogUtils.dismissDialog(dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results and results without data are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 10001) {
                String phoneCallingCode = data.getStringExtra("extra_string_country_call_prefix");
                String countryId = data.getStringExtra("extra_int_country_code");
                String countryName = data.getStringExtra("extra_string_country_name");
                if (!TextUtils.isEmpty(countryId)) {
                    // A picked code replaces the current one even if no prefix came back. In that
                    // case the prefix is derived from the code and given a plus sign, since the
                    // title text shows it with one. The region update then runs off the main
                    // thread, as it does in onCreateView.
                    this.countryCode = countryId;
                    if (phoneNumberView != null) {
                        if (TextUtils.isEmpty(phoneCallingCode)) {
                            phoneCallingCode = "+" + IdUtils.getCallingCodeForRegion(countryId);
                        }
                        phoneNumberView.setTitleText(phoneCallingCode);
                        final String finalPhoneCallingCode = phoneCallingCode;
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run()
                            {
                                AuthBaseFragment.updateIdc(1, finalPhoneCallingCode, null);
                            }
                        });
                    }
                }
                // The country name is applied on its own, so a result can update the name even
                // when no code was returned.
                if (!TextUtils.isEmpty(countryName) && phoneInputView != null) {
                    phoneInputView.setEditText(countryName);
                }
            } else if (requestCode == 99) {
                // Request code 99 is forwarded to PhoneAccountKitManager.
                PhoneAccountKitManager.getInstance().onActivityResult(getActivity(), requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // Focus is cleared before the view goes away so the keyboard is released. The adjuster is
        // stopped before super.onDestroyView.
        phoneNumberView.getEditTextView().clearFocus();
        KeyboardUtils.updateKeyboard(phoneNumberView.getEditTextView());
        // The helper is rebuilt in onCreateView, so it is dropped here after detaching.
        loginButtonHelper.stop();
        loginButtonHelper = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {
        long curr = SystemClock.elapsedRealtime();
        // Clicks within 400 ms of the last accepted one are dropped, and only accepted clicks move
        // lastClickTime. For example, clicks at 1000 and 1300 ms keep only the first; a third at
        // 1450 is 450 ms after 1000 and passes.
        if (curr - lastClickTime < 400L) {
            return;
        }

        lastClickTime = curr;

        if (v == privacyText) {
            String title = getActivity().getString(R.string.qt);
            Bundle bundle = new Bundle();
            bundle.putString("web_url", "https://messenger.example/#privary");

            WebViewActivity.start(getActivity(), WebViewActivity.class, AboutWebFragment.class, title, bundle);
        } else if (v == phoneInputView) {
            updateNotificationSwitch();
        } else if (v == nextButton) {
            // Focus is cleared before submitPhone so the keyboard is hidden before any dialog or
            // progress view appears.
            resetInputFocus();
            submitPhone();

            Analytics.EventParams eventParams = Analytics.EventParams.create();
            eventParams.put("inputPhoneNextWithPwd", String.valueOf(passwordErrorCount));
            trackRegisterStep("inputPhoneNext", eventParams.getParams());

        } else if (v == switchModeText) {
            // The password field's visibility is the mode flag: GONE means code login, anything
            // else means password login.
            if (passwordView.getVisibility() == View.GONE) {
                showPasswordField(true);

                trackRegisterStep("inputPhonePwdLogin", (HashMap<String, Object>) null);
            } else {
                registerSmsRetriever();

                trackRegisterStep("inputPhoneVcodeLogin", (HashMap<String, Object>) null);
            }
        } else if (v == forgotPasswordText) {
            // Opens the forgot-password menu, titled with the forgot-password text.
            bindFacebookToken(AppContext.getContext().getString(R.string.a6e));

            trackRegisterStep("inputPhoneForgetPwd", (HashMap<String, Object>) null);
        } else {
            super.onClick(v);
        }
    }

    private void resetInputFocus()
    {
        phoneInputView.getEditTextView().clearFocus();
        phoneNumberView.getEditTextView().clearFocus();
        passwordView.getEditTextView().clearFocus();

        KeyboardUtils.updateKeyboard(phoneInputView.getEditTextView());
        KeyboardUtils.updateKeyboard(phoneNumberView.getEditTextView());
        KeyboardUtils.updateKeyboard(passwordView.getEditTextView());
    }

    /**
     * Checks run in this order: system time, input validation (number and, in password mode,
     * password), number parsing, network. Each failure reports its own result key and stops. Only
     * after all pass are the code and number stored for later pages and login started.
     */
    private void submitPhone()
    {
        reportStepResult("start");
        if (!isSystemTimeValid()) {
            reportStepResult("invalidSysTime");
            return;
        }

        if (!validatePassword()) {
            return;
        }

        String phoneInput = phoneNumberView.getEditText().toString();
        PhoneNumberParser parser = IdUtils.getPhoneNumberUtil();
        PhoneNumberData.PhoneNumber2 phoneNumber2 = null;
        try {
            phoneNumber2 = parser.parse(phoneInput, countryCode);
        } catch (Exception ignored) {
        }

        String nationalNumber = null;
        if (phoneNumber2 != null) {
            nationalNumber = String.valueOf(phoneNumber2.getNationalNumber());
        } else {
            reportStepResult("parseNumberFailed");
            showSimpleDialog(R.string.mq, R.string.kt);
            shakeEditView(phoneNumberView);
        }
        // Reached with an empty national number only when parsing failed, and the dialog and shake
        // above have already been shown.
        if (TextUtils.isEmpty(nationalNumber)) {
            reportStepResult("nationalNumberFailed");
            return;
        }

        if (!checkNetwork()) {
            reportStepResult("noNetwork");
            return;
        }

        String password = "";
        // The password is sent only while its field is not GONE. During the collapse animation it
        // is still VISIBLE, so a click then would still send the typed password.
        if (passwordView != null && passwordView.getVisibility() != View.GONE) {
            password = passwordView.getEditText().toString();
        }

        putSerializable("countryCode", countryCode);
        putSerializable("phoneNumber", phoneInput);

        final String finalPhoneInput = phoneInput;
        final String finalPassword = password;
        // A number that fails isPossibleNumber2 is not rejected. The user is asked to confirm,
        // login proceeds on the positive button, and the cancel button only logs.
        if (IdUtils.isPossibleNumber2(phoneInput, countryCode)) {
            login(finalPhoneInput, finalPassword);
        } else {
            showTwoButtonDialog(R.string.a5t, R.string.a5r
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            login(finalPhoneInput, finalPassword);
                            reportStepResult("possibleNumberOK");
                        }
                    }, R.string.bb, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            reportStepResult("possibleNumberCancel");
                        }
                    });
            reportStepResult("possibleNumber");
        }
    }

    /**
     * An empty password selects the code-based flow (updateIdcAndLogin); otherwise the password
     * flow runs. Both use the stored countryCode, not a value passed in.
     */
    private void login(final String phone, final String pass)
    {
        if (TextUtils.isEmpty(pass)) {
            updateIdcAndLogin(countryCode, phone);
        } else {
            loginWithPassword(countryCode, phone, pass);
        }
    }

    private void updateIdcAndLogin(final String newCountryCode, final String phone)
    {
        // Only one progress dialog is kept. The old one is dismissed before the new one is stored
        // in the dialog field, which is later handed to handleRegister.
        DialogUtils.dismissDialog(dialog);
        dialog = showProgressDialog("");

        new PriorityThread(new Runnable() {
            @Override
            public void run()
            {
                checkAndRegister();
            }

            void checkAndRegister()
            {
                String callPrefix = IdUtils.getCallingCodeForRegion(newCountryCode);
                // The latch is released when the probe callback reports serviceCode 7. The thread
                // waits only if updateIdc returned true, and at most two minutes. On a timeout or
                // an interrupt, it logs and continues with registration anyway.
                CountDownLatch mWaitIpcUpdate = new CountDownLatch(1);
                ServiceProbeCallback.Stub callback = new ServiceProbeCallback.Stub() {
                    @Override
                    public void reportProbeResult(long code, int type, int serviceCode, int index,
                                                  String backupIdc)
                    {
                        // Call Prefix updating finished.
                        if (serviceCode == 7) {
                            mWaitIpcUpdate.countDown();
                        }
                    }
                };

                boolean idcUpdated = AuthBaseFragment.updateIdc(1, callPrefix, callback);
                if (idcUpdated) {
                    boolean notTimeout = false;
                    try {
                        notTimeout = mWaitIpcUpdate.await(2L, TimeUnit.MINUTES);
                    } catch (InterruptedException e) {
                        FileLogger.info("wait update idc interrupted");
                    }
                    FileLogger.info("wait for idc result: " + notTimeout + ", " + IdcConfig.getInstance());
                }

                // Marks the tracker flow as 2 before handleRegister runs with the progress dialog.
                // The userUnknown check result is reported after handleRegister returns.
                getPagerTracker().flow = 2;
                handleRegister(newCountryCode, phone, false, true, dialog);

                reportIdcCheckResult("userUnknown");
            }
        }).start();
    }

    private void loginWithPassword(final String newCountryCode, final String phone, final String password)
    {
        // after ten wrong passwords the page offers the account recovery instead of another try
        if (!handleErrorCode(getTipHeight(), passwordErrorCount)) {
            return;
        }
        // The finally block around checkAndLogin dismisses this progress dialog on every exit
        // path, including the early return after bindFacebook.
        final Dialog progress = showProgressDialogById(R.string.ng);
        new PriorityThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    checkAndLogin();
                } finally {
                    DialogUtils.dismissDialog(progress);
                }
            }

            private void checkAndLogin()
            {
                String callPrefix = IdUtils.getCallingCodeForRegion(newCountryCode);
                CountDownLatch mWaitIpcUpdate = new CountDownLatch(1);
                ServiceProbeCallback.Stub callback = new ServiceProbeCallback.Stub() {
                    @Override
                    public void reportProbeResult(long code, int type, int serviceCode, int index,
                                                  String backupIdc)
                    {
                        // Call Prefix updating finished.
                        if (serviceCode == 7) {
                            mWaitIpcUpdate.countDown();
                        }
                    }
                };

                // Same bounded wait for the region update as in updateIdcAndLogin, so the login
                // request goes to the region matching the chosen country.
                boolean idcUpdated = AuthBaseFragment.updateIdc(1, callPrefix, callback);
                if (idcUpdated) {
                    boolean notTimeout = false;
                    try {
                        notTimeout = mWaitIpcUpdate.await(2L, TimeUnit.MINUTES);
                    } catch (InterruptedException e) {
                        FileLogger.info("wait update idc interrupted");
                    }
                    FileLogger.info("wait for idc result: " + notTimeout + ", " + IdcConfig.getInstance());
                }

                LoginEntry entry = null;
                ApiException err = null;
                long startTime = SystemClock.elapsedRealtime();
                try {
                    // Elapsed time is measured around the call and reported for both success and
                    // ApiException. Any other exception is not caught here and ends the thread,
                    // but the finally block above still dismisses the progress dialog.
                    entry = LoginApi.manualLogin(phone, newCountryCode, password, loginCount);
                    AuthBaseFragment.trackRegConnection("enterPwManualLogin", true
                            , SystemClock.elapsedRealtime() - startTime, null);
                    loginCount++;
                } catch (ApiException e) {
                    err = e;
                    AuthBaseFragment.trackRegConnection("enterPwManualLogin", false
                            , SystemClock.elapsedRealtime() - startTime, e);
                }

                // A null entry or one that fails isValid counts as failure. Only statusNo -8
                // raises passwordErrorCount; for example, the third -8 failure makes it 3, and the
                // support dialog replaces the error display from then on.
                if (entry == null || !entry.isValid()) {
                    if (err != null && err.statusNo == -8) {
                        passwordErrorCount++;
                    }
                    putSerializable("phoneNumber", phone);
                    if (passwordErrorCount >= 3) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (isPagerInactive()) {
                                    return;
                                }
                                showSupportDialog(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Context availableContext = AppContext.getContext();
                                        bindFacebookToken(
                                                availableContext.getString(R.string.a6e));
                                    }
                                });
                                Analytics.logEventWithParam(AppContext.getContext(),
                                        "eventAbnormalKeys", "clickForgotPW",
                                        "moreTimesError");
                            }
                        });
                    } else {
                        final CommonPagerActivity fragmentActivity = activity;
                        // The error is shown unless it is statusNo -9 and the activity is alive,
                        // scheduleRequestCheck returns true and updateCallTip is non-empty; in
                        // that case nothing is shown. An invalid entry without an exception shows
                        // nothing either.
                        if (err != null && (err.statusNo != -9
                                || fragmentActivity == null || fragmentActivity.isFinishing()
                                || !fragmentActivity.scheduleRequestCheck()
                                || TextUtils.isEmpty(fragmentActivity.updateCallTip()))) {
                            final ApiException finalEx = err;
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Runs on the main thread later, so the page may have been
                                    // detached or left by then.
                                    if (isDetached() || !isPagerActive()) {
                                        return;
                                    }
                                    handleServerError(getTipHeight(), finalEx);
                                }
                            });
                        }
                    }
                } else {
                    final CommonPagerActivity fragmentActivity = activity;
                    // After a valid login, a live activity with a pending request check and a
                    // non-empty tip routes through bindFacebook, which finishes the login itself.
                    // Otherwise success is tracked and onLoginSuccess runs here, still on the
                    // worker thread.
                    if (fragmentActivity != null && !fragmentActivity.isFinishing()
                        && fragmentActivity.scheduleRequestCheck()) {
                        String tip = fragmentActivity.updateCallTip();
                        if (!TextUtils.isEmpty(tip)) {
                            bindFacebook(entry, tip, false);
                            return;
                        }
                    }
                    AuthBaseFragment.trackLoginSuccess(getPagerTracker(), "loginSuccess", true);
                    onLoginSuccess(entry, true, null);
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's worker thread. Success, and any failure other than statusNo -20, fall
     * through to onLoginSuccess. On -20 the method returns early, and login completes only through
     * the dialog buttons; if the exception's detail message is empty, no dialog is shown and
     * nothing further happens.
     */
    private void bindFacebook(final LoginEntry entry, String token, boolean reset)
    {
        long startTime = SystemClock.elapsedRealtime();
        try {
            FacebookLogin.bindFacebook(entry, token, reset);
            AuthBaseFragment.trackRegConnection("enterPwBindFb", true
                    , SystemClock.elapsedRealtime() - startTime, null);
        } catch (final ApiException e) {
            AuthBaseFragment.trackRegConnection("enterPwBindFb", false
                    , SystemClock.elapsedRealtime() - startTime, e);
            if (DebugFlags.DEBUG) {
                FileLogger.info("Bind facebook fail : " + e);
            }
            if (e.statusNo == -20) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run()
                    {
                        final CommonPagerActivity fragmentActivity = activity;
                        if (fragmentActivity == null || fragmentActivity.isFinishing() || isDetached()) {
                            return;
                        }
                        if (!TextUtils.isEmpty(e.getDetailMessage())) {
                            ConfirmDialog dialog = new ConfirmDialog(fragmentActivity);
                            // The exception's detail message is formatted with formatHid and
                            // hidToInternationalNumber and inserted into the confirmation text.
                            dialog.setMessage(fragmentActivity.getString(R.string.ip,
                                    String.valueOf(IdUtils.hidToInternationalNumber(
                                            IdUtils.formatHid(e.getDetailMessage())))));
                            dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    final Dialog dlg = showProgressDialogById(R.string.iq);
                                    // The retry passes reset true and runs on a new worker thread,
                                    // because bindFacebook blocks. The progress dialog is
                                    // dismissed in finally whatever the outcome.
                                    new PriorityThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            try {
                                                bindFacebook(entry, token, true);
                                            } finally {
                                                DialogUtils.dismissDialog(dlg);
                                            }
                                        }
                                    }).start();
                                }
                            });
                            dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Declining the retry still completes the login with the entry
                                    // already obtained, on a worker thread as on the other success
                                    // paths.
                                    new PriorityThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            AuthBaseFragment.trackLoginSuccess(getPagerTracker(), "loginSuccess", true);
                                            onLoginSuccess(entry, true, null);
                                        }
                                    }).start();
                                }
                            });
                            dialog.show();
                        }
                    }
                });
                return;
            }
        }
        AuthBaseFragment.trackLoginSuccess(getPagerTracker(), "loginSuccess", true);
        onLoginSuccess(entry, true, null);
    }

    /**
     * Shows the forgot-password menu only for a live activity and a number that validates, and
     * stores the code and number first. The SMS item reads them back from the serializable store.
     */
    private void bindFacebookToken(final String fromTitle)
    {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!validatePhoneNumber()) {
            return;
        }

        putSerializable("countryCode", countryCode);
        putSerializable("phoneNumber", phoneNumberView.getEditText().toString());
        if (forgotPasswordMenu == null) {
            forgotPasswordMenu = new ListDialog(activity);
            final String resetLabel = activity.getString(R.string.m6);
            final String smsLabel = activity.getString(R.string.a6d);
            List<String> items = new ArrayList<String>();
            items.add(resetLabel);
            items.add(smsLabel);
            forgotPasswordMenu.setItems(items);
            forgotPasswordMenu
                    .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id)
                        {
                            final CommonPagerActivity fragmentActivity = activity;
                            // Guards against item clicks that arrive after the activity is
                            // finishing or the menu is already closed.
                            if (fragmentActivity == null || fragmentActivity.isFinishing()
                                    || !forgotPasswordMenu.isShowing()) {
                                return;
                            }
                            Context availableContext = AppContext.getContext();
                            String text = forgotPasswordMenu.getItemText(position);
                            // Items are identified by comparing their text with the labels
                            // captured when the menu was built, not by position.
                            if (resetLabel.equals(text)) {
                                DialogUtils.dismissDialog(forgotPasswordMenu);

                                startPager(GetBackPhoneFragment.getTipHeight(), getPagerTag(), 2);
                                Analytics.logEventWithParam(availableContext,
                                        "registerStepKeys", "forgotPWMenuClick", "findPasswordSMS");

                                HashMap track = new HashMap<>(3);
                                track.put("clickForgotPWMenu", "findPasswordSMS");
                                track.put("network", NetworkMonitor.getNetworkType());
                                Analytics.logEventWithMap(AppContext.getContext(), "eventAbnormalKeys", track);
                            } else if (smsLabel.equals(text)) {
                                DialogUtils.dismissDialog(forgotPasswordMenu);
                                // Any earlier loading dialog is dismissed before a new one
                                // replaces it. The dialog is then passed to startRegister, which
                                // runs on a worker thread with the stored code and number.
                                DialogUtils.dismissDialog(loadingDialog);
                                loadingDialog = DialogHelper
                                        .createProgressDialog(fragmentActivity, "");
                                loadingDialog.show();
                                final String countryCodeTag = (String)getSerializable("countryCode");
                                final String phoneNumberTag = (String)getSerializable("phoneNumber");
                                new PriorityThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        startRegister(countryCodeTag, phoneNumberTag, true, loadingDialog);
                                    }
                                }).start();

                                Analytics.logEventWithParam(availableContext,
                                        "registerStepKeys", "forgotPWMenuClick", "loginWithSMS");

                                HashMap track = new HashMap<>(3);
                                track.put("clickForgotPWMenu", "loginWithSMS");
                                track.put("network", NetworkMonitor.getNetworkType());
                                Analytics.logEventWithMap(AppContext.getContext(), "eventAbnormalKeys", track);
                            }
                        }
                    });
        }
        // The title is set on every call, so reusing the menu still shows the current caller's
        // title.
        forgotPasswordMenu.setTitleText(fromTitle);
        forgotPasswordMenu.show();
    }

    private void shakeEditView(final LoginEditView view)
    {
        Animation shake = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.a0);
        shake.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Clears the finished shake so the field is left without an attached animation.
                view.getEditTextView().clearAnimation();
            }
        });
        view.getEditTextView().startAnimation(shake);
    }

    /**
     * Number validation runs first and shows its own dialogs. The password check applies only when
     * the field is VISIBLE. A non-empty password that checkInputState rejects fails without a
     * shake.
     */
    private boolean validatePassword()
    {
        if (!validatePhoneNumber()) {
            return false;
        }

        if (passwordView != null && passwordView.getVisibility() == View.VISIBLE) {
            String password = passwordView.getEditText().toString();
            if (!checkInputState(true, false, password)) {
                if (TextUtils.isEmpty(password)) {
                    shakeEditView(passwordView);
                }
                return false;
            }
        }

        return true;
    }

    private boolean validatePhoneNumber()
    {
        // An empty number shows a dialog, reports emptyNumber and shakes the field. Any exception
        // from parse is swallowed and handled like a null result.
        CharSequence phoneInput = phoneNumberView.getEditText();
        if (TextUtils.isEmpty(phoneInput)) {
            showSimpleDialog(R.string.mp, R.string.kt);
            reportStepResult("emptyNumber");
            shakeEditView(phoneNumberView);
            return false;
        }

        PhoneNumberParser parser = IdUtils.getPhoneNumberUtil();

        PhoneNumberData.PhoneNumber2 phoneNumber2 = null;
        try {
            phoneNumber2 = parser.parse(phoneInput.toString(), countryCode);
        } catch (Exception ignored) {
        }
        String nationalNumber = null;
        if (phoneNumber2 != null) {
            nationalNumber = String.valueOf(phoneNumber2.getNationalNumber());
        } else {
            reportStepResult("parseNumberFailed");
            showSimpleDialog(R.string.mq, R.string.kt);
            shakeEditView(phoneNumberView);
        }
        if (TextUtils.isEmpty(nationalNumber)) {
            reportStepResult("nationalNumberFailed");
            return false;
        }
        return true;
    }

    private void reportStepResult(String result)
    {
        // Each step result is sent as one registerStepKeys event with the result and the current
        // network type.
        HashMap track = new HashMap<>(2);
        track.put("inputPhoneNextResult", result);
        track.put("network", NetworkMonitor.getNetworkType());
        Analytics.logEventWithMap(AppContext.getContext(), "registerStepKeys", track);
    }

    private void reportIdcCheckResult(String result)
    {
        HashMap track = new HashMap<>(2);
        track.put("inputPhoneNextResultCheck", result);
        track.put("network", NetworkMonitor.getNetworkType());
        Analytics.logEventWithMap(AppContext.getContext(), "registerStepKeys", track);
    }

    /**
     * Static key for this page. It serves as the pager tag and is passed to handleErrorCode and
     * handleServerError.
     */
    public static String getTipHeight()
    {
        return "lr_enter_phone";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 32768 matches the request made in onCreateView. grantResults can be empty when the
        // request is cancelled, hence the length check.
        if (requestCode == 32768) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String phoneNumberInput = DeviceInfo.getPhoneNumber();
                // Once permission is granted, the device number is normalised like onCreateView's
                // and written to the field with the cursor placed at its end. An empty result
                // leaves the field as it was.
                phoneNumberInput = fillPhoneFromSim(phoneNumberInput);
                if (!TextUtils.isEmpty(phoneNumberInput)) {
                    phoneNumberView.setEditText(phoneNumberInput);
                    ((EditText)phoneNumberView.getEditTextView())
                            .setSelection(phoneNumberInput.length());
                }
            }
        }
    }

    /**
     * Same normalisation as in onCreateView, but this.countryCode is not updated here.
     */
    private String fillPhoneFromSim(String phoneNumberInput)
    {
        String countryCode = this.countryCode;
        // Applies the same getCountryCode, upper-casing and parsePhoneNumber steps as
        // onCreateView, using a local copy of the code. An empty code returns the number
        // unchanged.
        countryCode = getCountryCode(countryCode);
        if (!TextUtils.isEmpty(countryCode)) {
            String countryCode2 = countryCode.toUpperCase(Locale.US);
            if (DebugFlags.DEBUG) {
                FileLogger.info("LREnterPhone, override default country code by sim card: old=" + countryCode
                        + ", new=" + countryCode2);
            }
            countryCode = countryCode2;
            phoneNumberInput = RegisterVerifier.parsePhoneNumber(phoneNumberInput, countryCode);
        }
        return phoneNumberInput;
    }
}
