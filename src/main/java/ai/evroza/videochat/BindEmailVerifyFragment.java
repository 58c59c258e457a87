/*
 * Verifies the user's current password as one step of an email-binding flow, then moves the flow
 * on. The confirm button is enabled only while the password field has text. On confirm, the text
 * is checked and sent to AccountApi.verifyPassword on a background PriorityThread. On success the
 * password is stored under "password" and the BindEmailEnterFragment pager opens; on failure the
 * status number goes to showErrorByCode. While the view is being built, a worker task stores the
 * login's region code and local phone number as serializable state. The help link opens a one-item
 * ListDialog that leads to GetBackPhoneFragment, and the skip button runs finishPager.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.List;

public class BindEmailVerifyFragment extends AuthBaseFragment implements TextWatcher,
        View.OnClickListener {

    private EditText passwordEdit;
    private Button confirmButton;
    private Button skipButton;
    private TextView helpLink;

    /**
     * Created lazily by bindFacebookToken on the first help-link tap and reused after that;
     * onDestroyView dismisses it and sets it to null, so the next view builds a new one.
     */
    private ListDialog optionsDialog;

    /**
     * Started in onCreateView and stopped and cleared in onDestroyView, so each created view has
     * its own running adjuster.
     */
    private KeyboardAdjuster layoutController;

    /**
     * Copy of the field text taken by onDeleteConfirmed just before validation; the background
     * verify thread reads this field, not the EditText.
     */
    private String password;

    @Override
    protected String getPagerTag() {
        // The pager tag is the same static string as getTipHeight, so startPager calls and
        // handleErrorCode share the key "bind_email_verify_password".
        return getTipHeight();
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity.setStatusBarColor(getResources().getColor(R.color.fi));

        View rootView = inflater.inflate(R.layout.j_, null);
        this.passwordEdit = (EditText) rootView.findViewById(R.id.w2);
        this.passwordEdit.addTextChangedListener(this);

        this.confirmButton = (Button) rootView.findViewById(R.id.vo);
        this.confirmButton.setOnClickListener(this);
        this.skipButton = (Button) rootView.findViewById(R.id.cq);
        this.skipButton.setOnClickListener(this);
        this.helpLink = (TextView) rootView.findViewById(R.id.z0);
        this.helpLink.setOnClickListener(this);

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.ah0);
        this.layoutController = new KeyboardAdjuster(rootView, scrollView, this.helpLink);
        this.layoutController.start();

        // Runs on the main thread 300 ms after onCreateView returns; the fragment may have been
        // detached in that time, hence the early return.
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached()) {
                    return;
                }

                // show IME if allowed
                if (BindEmailVerifyFragment.this.isPagerActive()) {
                    // Clearing focus before requesting it forces a new focus change even when the
                    // field already has focus, so the keyboard request applies to this field.
                    BindEmailVerifyFragment.this.passwordEdit.clearFocus();
                    BindEmailVerifyFragment.this.passwordEdit.requestFocus();
                    KeyboardUtil.showKeyboard(BindEmailVerifyFragment.this.passwordEdit);
                }
            }
        }, 300);

        this.getPagerTracker().source = 4;

        // Runs off the main thread. The stored number drops the calling code plus one leading
        // character: with calling code "44" and phoneNumber "+447700900123", substring(3) gives
        // "7700900123".
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
                if (login != null) {
                    String callingCode = PhoneNumberHelper.getCallingCodeForRegion(login.regionCode);
                    // If substring throws (a null or too-short number), the exception is only
                    // logged, and countryCode is not stored either because that put comes after
                    // the throw.
                    try {
                        if (!TextUtils.isEmpty(callingCode)) {
                            String number = login.phoneNumber.substring(callingCode.length() + 1);
                            putSerializable("phoneNumber", number);
                        }
                        putSerializable("countryCode", login.regionCode);
                    } catch (Throwable t) {
                        FileLogger.info("[MORGAN] " + t.getMessage());
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the EditText is still attached, before super tears the view
        // down.
        this.passwordEdit.clearFocus();
        KeyboardUtil.hideKeyboard(this.passwordEdit);

        DialogUtils.dismissDialog(this.optionsDialog);
        this.optionsDialog = null;

        if (this.layoutController != null) {
            this.layoutController.stop();
            this.layoutController = null;
        }

        super.onDestroyView();
    }

    /**
     * Must run before registerSmsRetriever, which validates this.password rather than the live
     * field text.
     */
    private void onDeleteConfirmed() {
        this.password = this.passwordEdit.getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only empty versus non-empty is checked here; any other rule on the password is applied
        // later by checkInputState.
        String input = this.passwordEdit.getText().toString();
        if (!TextUtils.isEmpty(input)) {
            this.confirmButton.setEnabled(true);
        } else {
            this.confirmButton.setEnabled(false);
        }
    }

    private int attemptCount = 0;

    /**
     * Runs three checks in order and stops at the first failure: network availability,
     * handleErrorCode with this page's tag and attemptCount, then checkInputState on the captured
     * password. Returns true only if all three pass.
     */
    private boolean registerSmsRetriever() {
        if (!checkNetwork()) {
            return false;
        }

        if (!handleErrorCode(getTipHeight(), this.attemptCount)) {
            return false;
        }

        if (!checkInputState(false, this.password)) {
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // A null view leaves id at -1, which matches no branch, but the keyboard is still hidden.
        int id = -1;
        if (view != null) {
            id = view.getId();
        }

        KeyboardUtil.hideKeyboard(this.passwordEdit);

        if (id == R.id.vo) {
            updateNotificationSwitch();

        } else if (id == R.id.cq) {
            finishPager();

        } else if (id == R.id.z0) {
            bindFacebookToken(AppContext.get().getString(R.string.a6e));
        }
    }

    @Override
    public void finishPager() {
        // When the page was opened with "from" set to "from_email_detail", finishing goes to the
        // BindEmailStatusFragment pager instead of the default finish.
        String source = (String) getSerializable("from");
        if ("from_email_detail".equals(source)) {
            this.startPager(BindEmailStatusFragment.getTipHeight(), getPagerTag(),
                    1);
            return;
        }

        super.finishPager();
    }

    /**
     * Confirm flow: capture the text, validate it, lock the button, show a progress dialog, and
     * verify on a PriorityThread.
     */
    private void updateNotificationSwitch() {
        onDeleteConfirmed();

        if (!registerSmsRetriever()) {
            return;
        }

        // The finally block below always posts the dialog dismissal and the unlock, even if
        // verifyPassword throws, so the button cannot stay locked.
        this.setViewLocked(this.confirmButton, true);

        final Dialog dialog = this.showProgressDialogById(R.string.al);
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    verifyPassword();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The dismissal is guarded and any exception is only printed, so
                                // the unlock on the next line still runs.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            setViewLocked(confirmButton, false);
                        }
                    });
                }
            }

            // Runs on the worker thread. The call is timed with elapsedRealtime and reported to
            // trackRegConnection under "bindEmailVerifyPw" on both success and ApiException. A
            // false result without an exception keeps status at 0, and that 0 is still passed to
            // showErrorByCode.
            private void verifyPassword() {
                LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
                long startTime = SystemClock.elapsedRealtime();

                boolean ret = false;
                int status = 0;
                try {
                    ret = AccountApi.verifyPassword(login, password);
                    trackRegConnection("bindEmailVerifyPw", true, SystemClock.elapsedRealtime() -
                            startTime, null);
                } catch (ApiException ae) {
                    status = ae.statusNo;
                    trackRegConnection("bindEmailVerifyPw", false, SystemClock.elapsedRealtime() -
                            startTime, ae);
                }

                FileLogger.info("status no " + status + ", success " + ret);

                if (ret) {
                    putSerializable("password", password);

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The network call may take long, so detachment and pager activity are
                            // checked again on the main thread before navigating.
                            if (isDetached()) {
                                return;
                            }

                            // check again if the activity is active
                            if (BindEmailVerifyFragment.this.isPagerActive()) {
                                startPager(BindEmailEnterFragment.getTipHeight(), getPagerTag(),
                                        2);
                            }
                        }
                    });

                } else {

                    // Copied into a final local so the anonymous Runnable can capture it.
                    final int statusNo = status;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) {
                                return;
                            }

                            // check again if the activity is active
                            if (isPagerActive()) {
                                showErrorByCode(BindEmailVerifyFragment.getTipHeight(), statusNo);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onErrorHandled(int status) {
        // Only status -8 reacts here, by putting focus back on the password field and showing the
        // keyboard; every other status is ignored.
        if (status == -8) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isDetached()) {
                        return;
                    }

                    // check again if the activity is active
                    if (isPagerActive()) {
                        passwordEdit.clearFocus();
                        passwordEdit.requestFocus();
                        KeyboardUtil.showKeyboard(passwordEdit);
                    }
                }
            });
        }
    }

    /**
     * Builds the dialog once and reuses it; only the title is reset on each call. The activity is
     * checked first because the dialog needs a live window.
     */
    private void bindFacebookToken(final String title) {
        Activity hostActivity = this.activity;
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }

        if (this.optionsDialog == null) {
            this.optionsDialog = new ListDialog(hostActivity);
            // Captured so the click handler can match the tapped item by its text instead of by
            // position.
            final String accountKit = hostActivity.getString(R.string.m6);

            List<String> items = new ArrayList();
            items.add(accountKit);
            this.optionsDialog.setItems(items);

            this.optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int it, long iq) {
                    Activity activity = BindEmailVerifyFragment.this.activity;
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // Taps that arrive after the dialog has closed are ignored.
                    if (!optionsDialog.isShowing()) {
                        return;
                    }

                    String item = optionsDialog.getItemText(it);
                    if (accountKit.equals(item)) {
                        DialogUtils.dismissDialog(optionsDialog);
                        startPager(GetBackPhoneFragment.getTipHeight(), getPagerTag(),
                                2);
                        return;
                    }
                }
            });
        }

        this.optionsDialog.setTitleText(title);
        this.optionsDialog.show();
    }

    @Override
    public String getPagerTitle() {
        // The page title differs from the tag returned by getPagerTag.
        return "bindEmailVeriPw";
    }

    public static String getTipHeight() {
        return "bind_email_verify_password";
    }
}
