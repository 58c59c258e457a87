/*
 * Collects an email address, checks it, and on submit sends a verification request on a background
 * thread, then either opens the status pager or shows an error. Typing enables the submit button
 * only while the field has text. A click copies the field into email, runs the gates in
 * registerSmsRetriever, locks the button and shows a progress dialog, and then runs sendEmail on a
 * PriorityThread. Work that touches the UI is posted back to the main thread and skipped once the
 * fragment is detached or no longer the active pager. A static timestamp keeps accepted submits
 * more than 20 seconds apart.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalveno.library.entry.LoginEntry;

public class BindEmailEnterFragment extends AuthBaseFragment implements TextWatcher, View.OnClickListener {

    private EditText emailInput;
    private String email;
    private Button submitButton;
    private String fromPage;
    private Button backButton;
    /**
     * Incremented just before each send request and passed both to the API and to handleErrorCode,
     * so it counts the attempts made by this instance.
     */
    private int sendCount = 0;

    /**
     * Static, so the 20 s spacing holds across every instance of this fragment in the process; -1
     * means nothing has been sent yet.
     */
    private static long lastSendTime = -1L;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setStatusBarColorAndSave(getResources().getColor(R.color.fi));
        View view = inflater.inflate(R.layout.ja, null);
        // Kept so it can be stored again in the pager arguments after resetPager runs in
        // sendEmail.
        fromPage = (String) getSerializable("from");

        submitButton = (Button) view.findViewById(R.id.vo);
        submitButton.setOnClickListener(this);

        backButton = (Button) view.findViewById(R.id.cq);
        backButton.setOnClickListener(this);

        emailInput = (EditText) view.findViewById(R.id.w2);
        emailInput.addTextChangedListener(this);

        // Runs 300 ms after creation; clearing and then requesting focus puts focus back on the
        // field before the keyboard is shown, and the guard skips this if the page was left in the
        // meantime.
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isPagerActive()) {
                    return;
                }
                emailInput.clearFocus();
                emailInput.requestFocus();
                KeyboardUtils.showKeyboard(emailInput);
            }}, 300);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the view is torn down, so it does not stay open over whatever
        // comes next.
        emailInput.clearFocus();
        KeyboardUtils.hideKeyboard(emailInput);
        super.onDestroyView();
    }

    /**
     * Copies the field text into email; sendEmail reads this field from the worker thread rather
     * than touching the view.
     */
    private void onDeleteConfirmed() {
        email = emailInput.getText().toString();
    }

    /**
     * Runs the gates in order and returns false at the first failure: network, email format,
     * handleErrorCode with the current sendCount, then the throttle. lastSendTime is updated only
     * when all pass. For example, with a last send at elapsed 100000 ms, a click at 115000
     * (difference 15000) is rejected and one at 121000 is accepted and becomes the new mark.
     */
    private boolean registerSmsRetriever() {
        if (!checkNetwork()) {
            return false;
        }
        if (!checkEmailFormat(email)) {
            return false;
        }
        if (!handleErrorCode(getTipHeight(), sendCount)) {
            return false;
        }
        long curTime = SystemClock.elapsedRealtime();
        if (curTime - lastSendTime <= 20000) {
            return false;
        }
        lastSendTime = curTime;

        return true;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither button, so such a click only hides the
        // keyboard.
        int id = v != null ? v.getId() : -1;
        KeyboardUtils.hideKeyboard(emailInput);
        if (id == R.id.vo) {
            updateNotificationSwitch();
        } else if (id == R.id.cq) {
            finishPager();
        }
    }

    @Override
    public void finishPager() {
        // When the page was opened from the email detail page, going back reopens the status pager
        // instead of closing the activity.
        String fromPage = (String) getSerializable("from");
        if ("from_email_detail".equals(fromPage)) {
            startPager(BindEmailStatusFragment.getTipHeight(), getPagerTag(), 1);
        } else {
            super.finishPager();
            ActivityTransition.pageFinish(activity);
        }
    }

    private void updateNotificationSwitch() {
        onDeleteConfirmed();
        if (!registerSmsRetriever()) {
            return;
        }

        setViewLocked(submitButton, true);//防止准备过程中连续触发
        final Dialog dialog = showProgressDialogById(R.string.aq);
        (new PriorityThread(new Runnable() {
            public void run() {
                // The finally block posts the dialog dismissal and the button unlock to the main
                // thread, even if sendEmail throws.
                try {
                    sendEmail();
                } finally {
                    ThreadHelper.postToMain(new Runnable() {
                        public void run() {
                            try {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            setViewLocked(submitButton, false);
                        }
                    });
                }

            }

            // If the account's stored address equals the entered one, no request is sent and the
            // status pager opens directly. Otherwise the API call is timed with elapsedRealtime
            // and reported through trackRegConnection as success or failure. An ApiException
            // leaves result false and supplies the statusNo that is later passed to
            // showErrorByCode.
            private void sendEmail() {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                String oldEM = loginEntry.extraInfo;
                if (!TextUtils.isEmpty(oldEM) && oldEM.equals(email)) {
                    startPager("bind_email_email_status", getPagerTag(), 2);
                    return;
                }
                String pwd = (String) getSerializable("password");
                int statusNo = 0;
                boolean result = false;
                long ts = SystemClock.elapsedRealtime();
                try {
                    // The pre-increment means the first request sends 1.
                    result = AccountApi.sendEmailVerification(loginEntry, email, pwd, ++sendCount);
                    trackRegConnection("bindEmailVerifyEmail", true, SystemClock.elapsedRealtime() - ts, null);
                } catch (ApiException ex) {
                    statusNo = ex.statusNo;
                    trackRegConnection("bindEmailVerifyEmail", false, SystemClock.elapsedRealtime() - ts, ex);
                }
                FileLogger.infoWithThrowable("sent email: " + result + ", status no: " + statusNo, new Throwable());
                if (result) {
                    // On success the account gets status 1 for this address, and the pager
                    // arguments are reset and then refilled with the email and the origin page for
                    // the status pager to read.
                    UserDataManager.getAccountManager().setEmailStatus(email, 1);
                    resetPager();
                    putSerializable("email", email);
                    putSerializable("from", fromPage);
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached() || !isPagerActive()) {
                                return;
                            }
                            startPager(BindEmailStatusFragment.getTipHeight(), getPagerTag(), 2);
                        }
                    });
                } else {
                    final int finalStatusNo = statusNo;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached() || !isPagerActive()) {
                                return;
                            }
                            showErrorByCode(getTipHeight(), finalStatusNo);
                        }
                    });
                }
            }
        })).start();
    }

    @Override
    public void onErrorHandled(int statusNo) {
        // Status -8 puts focus back on the input and reopens the keyboard; other codes need no
        // extra action here.
        if (statusNo == -8) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || !isPagerActive()) {
                        return;
                    }
                    emailInput.clearFocus();
                    emailInput.requestFocus();
                    KeyboardUtils.showKeyboard(emailInput);
                }});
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
        // Only emptiness is checked here; the format check waits until submit.
        if (!TextUtils.isEmpty(emailInput.getText().toString())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Also the pager key for this page: getPagerTag returns it, and other pages use it to open
     * this one.
     */
    public static String getTipHeight() {
        return "bind_email_enter_email";
    }

    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    @Override
    public String getPagerTitle() {
        return "bindEmailEnterEM";
    }
}
