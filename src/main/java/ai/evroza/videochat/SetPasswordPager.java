/*
 * Screen where the logged-in user enters a new password. The submit button stays locked until the
 * input is non-empty. Pressing it checks network and input, shows a progress dialog and calls
 * AccountApi.setPassword on a background thread. Results are posted back to the main thread, where
 * each posted callback first checks that the pager is still attached and active. On success the
 * flow either goes on to phone migration, when opened with from set to from_change_phone, or shows
 * a confirmation that closes the pager with RESULT_OK; back closes it with RESULT_CANCELED.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class SetPasswordPager extends AuthBaseFragment implements
        TextWatcher, View.OnClickListener {
    private EditText passwordInput;
    private String password;
    private Button submitButton;
    private Button backButton;
    private Dialog loadingDialog;
    private String fromSource;

    @Override
    public String getPagerTitle() {
        return "setPasswordPager";
    }

    @Override
    protected String getPagerTag() {
        return getTagName();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity.setStatusBarColorAndSave(getResources().getColor(R.color.fi));
        View view = inflater.inflate(R.layout.jn, null);

        // The caller's "from" argument picks the success path later in verifyAccount.
        fromSource = (String)getSerializable("from");

        passwordInput = (EditText) view.findViewById(R.id.w2);
        passwordInput.addTextChangedListener(this);
        submitButton = (Button) view.findViewById(R.id.vo);
        submitButton.setText(getString(R.string.b3g));
        submitButton.setOnClickListener(this);
        // Stays locked until afterTextChanged sees non-empty input.
        setViewLocked(submitButton, true);
        backButton = (Button) view.findViewById(R.id.cq);
        backButton.setOnClickListener(this);

        // Delayed by 300 ms and guarded, since the view may be gone or the pager inactive when it
        // fires; clearFocus followed by requestFocus re-triggers focus before the keyboard is
        // shown.
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isPagerActive()) {
                    return;
                }
                passwordInput.clearFocus();
                passwordInput.requestFocus();
                KeyboardUtils.showKeyboard(passwordInput);
            }
        }, 300);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the input still exists, before the parent tears down the view.
        passwordInput.clearFocus();
        KeyboardUtils.hideKeyboard(passwordInput);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Runs for either button, before acting on it.
        KeyboardUtils.hideKeyboard(passwordInput);

        if (v == submitButton) {
            submitPassword();
            return;
        }
        if (v == backButton) {
            this.activity.setResult(Activity.RESULT_CANCELED);
            // Calls the parent's finishPager directly, because this class's override would
            // overwrite the result with RESULT_OK.
            super.finishPager();
            PageAnimation.pageFinish(activity);
            return;
        }
    }

    /**
     * Stores the text in password for the background thread. The network is checked first, and the
     * input check runs only when that passes.
     */
    private boolean checkInput() {
        this.password = passwordInput.getText().toString();
        boolean result = checkNetwork();
        if (result) {
            result = checkInputState(false ,password);
        }
        return result;
    }

    private void submitPassword() {
        if (!checkInput()) {
            return;
        }
        // Locks the button again so a second tap cannot start another request while this one runs.
        setViewLocked(submitButton, true);
        loadingDialog = showProgressDialogById(R.string.al);

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                verifyAccount();
                // Unlocks the button once verifyAccount returns, whatever the outcome.
                setViewLocked(submitButton, false);
            }

            private void verifyAccount() {
                boolean success = false;
                final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                // Stays 0 when setPassword returns false without throwing, so showErrorByCode
                // then receives 0.
                int statusNo = 0;
                try {
                    success = AccountApi.setPassword(loginEntry, password);
                } catch (ApiException e) {
                    statusNo = e.statusNo;
                }

                FileLogger.info("ROBIN status no " + statusNo + ", issuccess " + success);

                if (!success) {
                    final int errorCode = statusNo;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached() || !isPagerActive()) {
                                return;
                            }
                            DialogUtils.dismissDialog(loadingDialog);
                            // -8 is handled by re-running checkInputState on the entered password
                            // instead of the generic error display; other codes, including 0, go
                            // to showErrorByCode.
                            if (errorCode == -8) {
                                checkInputState(false, password);
                            } else {
                                showErrorByCode(getTagName(), errorCode);
                            }
                        }
                    });
                } else {
                    // from_change_phone continues into MigrateVerifyFragment with the account's
                    // country calling code and the new password, using request code 1. Any other
                    // source just confirms and closes.
                    if (fromSource.equals("from_change_phone")) {
                        WalletReporter.reportToChannel("account_setting",
                                "reset_phone_number_click",
                                "set_password_sure_click");
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isDetached() || !isPagerActive()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(loadingDialog);

                                String countryPerfix = String.valueOf(
                                        PhoneNumberHelper.getCountryCodeForHid(loginEntry.hid));
                                Bundle args = new Bundle();
                                args.putString("extra_key_current_call_perfix",
                                        countryPerfix);
                                args.putString("extra_key_target_account_pwd",
                                        password);
                                DalvenoContainerActivity.presentFragmentWithAnim(
                                        getActivity(), MigrateVerifyFragment.class, args,
                                        1);
                            }
                        });

                    } else {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isDetached() || !isPagerActive()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(loadingDialog);
                                // Confirming closes the pager through the override, so the
                                // activity gets RESULT_OK.
                                showConfirmDialog(R.string.np,
                                        R.string.kt,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0,
                                                                int arg1) {
                                                if (isPagerActive()) {
                                                    finishPager();
                                                }
                                            }
                                        });

                            }
                        });
                    }
                }
            }
        }).start();
    }
    @Override
    public void onErrorHandled(int eventType) {
        super.onErrorHandled(eventType);
        // Pairs with the -8 case in verifyAccount: after the error is handled, focus and the
        // keyboard return to the password field.
        if (eventType == -8) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || !isPagerActive()) {
                        return;
                    }
                    passwordInput.clearFocus();
                    passwordInput.requestFocus();
                    KeyboardUtils.showKeyboard(passwordInput);
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enables submit only while the field holds at least one character; clearing the field
        // locks submit again.
        String curInput = passwordInput.getText().toString();
        if (!TextUtils.isEmpty(curInput)) {
            setViewLocked(submitButton, false);
        } else {
            setViewLocked(submitButton, true);
        }
    }
    /**
     * Sets RESULT_OK before closing. The success dialog uses this path, while back bypasses it.
     */
    @Override
    public void finishPager() {
        this.activity.setResult(Activity.RESULT_OK);
        super.finishPager();
        PageAnimation.pageFinish(activity);
    }

    /**
     * Tag used both by getPagerTag and by showErrorByCode.
     */
    public static String getTagName() {
        return "set_password";
    }
}
