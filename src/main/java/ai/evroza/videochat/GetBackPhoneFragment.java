/*
 * Lets the user pick a country and enter a phone number, then starts a password reset that
 * continues on a verification page. The country code comes from getCountryCode and can be changed
 * through CountryPickerFragment; the picker result updates countryCode and the prefix shown on the
 * phone field. Submit copies the number and runs checks that also normalise it. If IdUtils judges
 * the number unlikely, the user is asked to confirm first. The request is then sent on a
 * PriorityThread. An entry with retries left is stored in the shared login state and the pager
 * before PhoneVerifyFragment opens; otherwise an error is shown by code.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.account.LoginEditView;

import java.io.Serializable;

public class GetBackPhoneFragment extends AuthBaseFragment implements View.OnClickListener {

    /**
     * Static, so the interval check covers every instance of this page: a newly created fragment
     * still sees the time of the last request made from an earlier one. -1 means no request yet.
     */
    private static long lastRequestTime = -1;
    /**
     * Per instance. It is counted after every attempt, successful or not, and passed to
     * handleErrorCode before the next submit.
     */
    private int requestCount = 0;

    private LoginEditView countryCodeView;
    private LoginEditView phoneView;

    private String inputPhone;
    private String countryCode;

    private KeyboardAdjuster keyboardAdjuster = null;

    public static String getTipHeight() {
        return "get_back_phone";
    }

    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    @Override
    public String getPagerTitle() {
        return "loginGetBByP";
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.je, null);

        YCTitleBar titleBar = (YCTitleBar) view.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.m9);
        titleBar.setNavigationIcon(R.drawable.aka);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPager();
            }
        });

        countryCodeView = (LoginEditView) view.findViewById(R.id.aw7);
        countryCodeView.setOnClickListener(this);

        phoneView = (LoginEditView) view.findViewById(R.id.aw9);
        phoneView.setTitleTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountryPicker();
            }
        });
        // Prefills from the same key that ResetPasswordFragment uses to store the phone number
        // after a successful reset. An empty or absent value leaves the field unchanged.
        String phoneNumber = (String) this.getSerializable("phoneNumber");
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneView.setEditText(phoneNumber);
        }

        View hintText = view.findViewById(R.id.aw8);
        hintText.setOnClickListener(this);

        // The country field is filled only when a code is found. The calling-code lookup below
        // runs even when the code is empty.
        countryCode = getCountryCode(null);
        if (!TextUtils.isEmpty(countryCode)) {
            String title = AlarmOptionTable.findTitleByCode(getActivity(), countryCode);
            countryCodeView.setEditText(title);
            countryCodeView.setEditTextColor(0xFF000000);
        }

        String callingPrefix = IdUtils.getCallingCodeForRegion(countryCode);
        // The title is "+" followed by the region's calling code, e.g. "+44" when the lookup
        // returns "44". onActivityResult builds the same form when the picker gives no prefix.
        phoneView.setTitleText("+" + callingPrefix);

        ScrollView scrollView = (ScrollView)view.findViewById(R.id.a89);
        // The aw8 view, which also triggers submit in onClick, is handed to the adjuster along
        // with the scroll view.
        keyboardAdjuster = new KeyboardAdjuster(view, scrollView, hintText);
        keyboardAdjuster.start();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before the adjuster is stopped. The adjuster is then nulled so
        // this view's instance is dropped.
        KeyboardUtil.hideKeyboard(phoneView.getEditTextView());
        keyboardAdjuster.stop();
        keyboardAdjuster = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1 and is ignored. aw7 opens the country picker and aw8 submits; the
        // phone field's title text also opens the picker, through its own listener.
        int id = (v == null) ? -1 : v.getId();
        if (id == R.id.aw7) {
            openCountryPicker();
        } else if (id == R.id.aw8) {
            updateNotificationSwitch();
        }
    }

    @Override
    public void finishPager() {
        // Same targets as the email page, plus tracker source 7, which returns to
        // ChangePhoneVerifyPasswordFragment.
        String pagerTipHeight = LoginPhoneFragment.getTipHeight();
        RegisterTracker tracker = getPagerTracker();
        if (tracker != null) {
            if (tracker.source == 4) {
                pagerTipHeight = BindEmailVerifyFragment.getTipHeight();
            } else if (tracker.source == 5) {
                pagerTipHeight = ChangePasswordFragment.getTipHeight();
            } else if (tracker.source == 7) {
                pagerTipHeight = ChangePhoneVerifyPasswordFragment.getTipHeight();
            }
        }
        startPager(pagerTipHeight, getPagerTag(), 1);
    }

    private void onDeleteConfirmed() {
        inputPhone = phoneView.getEditText().toString();
    }

    /**
     * Stops at the first failure, in this order: error-count gate, parsing, network, minimum
     * interval since lastRequestTime. An empty parse result aborts; otherwise inputPhone is
     * replaced by the parsed form, so the later checks and the request use it.
     */
    private boolean registerSmsRetriever() {

        // 检测应用的错误次数
        if (!handleErrorCode(getTipHeight(), requestCount)) {
            return false;
        }

        String validNumber = parsePhoneNumber(countryCode, inputPhone);
        if (TextUtils.isEmpty(validNumber)) {
            return false;
        } else {
            inputPhone = validNumber;
        }

        if (!checkNetwork()) {
            return false;
        }

        if (!checkClickInterval(lastRequestTime)) {
            Logger.info("request too many");
            return false;
        }
        return true;
    }

    private void updateNotificationSwitch() {
        onDeleteConfirmed();

        if (!registerSmsRetriever()) {
            return;
        }

        // A number that parses can still fail isPossibleNumber2. The two-button dialog then sends
        // the request only from its first button, because the second button has no listener.
        if (!IdUtils.isPossibleNumber2(inputPhone, countryCode)) {
            showTwoButtonDialog(R.string.a5t,
                    R.string.a5r,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reportStayTime();
                        }
                    }, R.string.bb, null);
            return;
        }

        reportStayTime();
    }

    /**
     * countryCode and inputPhone are copied into finals before the thread starts, so a picker
     * result or new input arriving mid-request does not change what is sent.
     */
    private void reportStayTime() {

        // Locks the phone field rather than a button; the finally block below unlocks it on the
        // main thread.
        setViewLocked(phoneView, true);
        final Dialog progressDialog = showProgressDialogById(R.string.mz);
        final String code = countryCode;
        final String phone = inputPhone;

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doInBackground();
                } finally {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setViewLocked(phoneView, false);
                        }
                    });
                }
            }

            private void doInBackground() {
                long startTime = SystemClock.elapsedRealtime();
                // Passes the version that getAppVersion reports for the com.google.android.gms
                // package as the third argument of startResetPassword.
                String registerVersion = getAppVersion(AppContext.getContext(), "com.google.android.gms");
                int errorState = 0;
                LoginEntry loginEntry = null;
                try {
                    loginEntry = AccountApi.startResetPassword(phone, code, registerVersion);
                    AuthBaseFragment.trackRegConnection("gBackByPhoneResetPw",
                            true, SystemClock.elapsedRealtime() - startTime, null);
                } catch (ApiException e) {
                    Logger.error("[wq] reset password and register failed !!!  errorCode: "
                            + e.responseCode + ",extraMsg: " + e.getDetailMessage());
                    errorState = e.statusNo;
                    AuthBaseFragment.trackRegConnection("gBackByPhoneResetPw",
                            false, SystemClock.elapsedRealtime() - startTime, e);
                }
                Logger.info("[wq] loginEntry: " + loginEntry);
                // Both counters are updated after every attempt, success or ApiException, so the
                // next submit's error-count and interval checks see it.
                requestCount++;
                lastRequestTime = SystemClock.elapsedRealtime();

                // Success needs a non-null entry with retryCount above 0. An entry with 0 retries
                // takes the error branch with errorState still 0.
                if (loginEntry != null && loginEntry.retryCount > 0) {

                    // The shared login state is written on the background thread before the hop to
                    // the main thread, so it is set even if the page is gone by then.
                    // ResetPasswordFragment clears these same four fields after a reset that
                    // finishes from sources 4 or 5.
                    ServiceLocator.getLoginState().setTargetPage(PhoneVerifyFragment.getTipHeight());
                    ServiceLocator.getLoginState().setLoginEntry(loginEntry);
                    ServiceLocator.getLoginState().setRetryCount(loginEntry.retryCount);
                    ServiceLocator.getLoginState().setAction("reset_password");

                    final LoginEntry resultEntry = loginEntry;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) {
                                return;
                            }
                            if (!isPagerActive()) {
                                return;
                            }
                            // ResetPasswordFragment later reads "loginEntry" through
                            // getSerializable under this same key.
                            putSerializable("loginEntry", resultEntry);
                            putSerializable("action",
                                    (Serializable) "reset_password");
                            startPager(PhoneVerifyFragment.getTipHeight(), getPagerTag(), 2);
                        }
                    });
                } else {
                    final int finalErrorState = errorState;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) {
                                return;
                            }
                            if (!isPagerActive()) {
                                return;
                            }
                            showErrorByCode(getTipHeight(), finalErrorState);
                        }
                    });
                }
            }
        }).start();
    }

    private void openCountryPicker() {
        Bundle args = new Bundle();
        String countryCode = this.countryCode;
        // The code is stored as a String, and onActivityResult reads it back under the same key
        // with getStringExtra.
        args.putString("extra_int_country_code", countryCode);
        args.putInt("evbenex.extra_form", 2);

        DalvenoContainerActivity.presentFragmentFromFragment(this,
                CountryPickerFragment.class,
                args, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code used by openCountryPicker; results for any other code are
        // passed to super.
        if (requestCode == 1001) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            Activity activity = getActivity();
            // The result is dropped if it was not OK, the activity is gone or finishing, or the
            // views are not bound.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (phoneView == null || countryCodeView == null) {
                return;
            }

            String countryCallPrefix = data.getStringExtra("extra_string_country_call_prefix");
            String countryCode = data.getStringExtra("extra_int_country_code");
            String countryName = data.getStringExtra("extra_string_country_name");

            // An empty code leaves the country, prefix and name unchanged. If the picker sends no
            // prefix, one is built as "+" plus the calling code.
            if (!TextUtils.isEmpty(countryCode)) {
                this.countryCode = countryCode;

                if (TextUtils.isEmpty(countryCallPrefix)) {
                    countryCallPrefix = "+" + IdUtils.getCallingCodeForRegion(countryCode);
                }
                phoneView.setTitleText(countryCallPrefix);
                countryCodeView.setEditText(countryName);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
