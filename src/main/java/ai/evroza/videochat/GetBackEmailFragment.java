/*
 * Collects an email address and asks AccountApi to start a password reset by email. A submit tap
 * copies the field text, runs local checks (format, error-count gate, network), then locks the
 * button, shows a progress dialog and makes the request on a PriorityThread. Results are posted
 * back to the main thread: success shows a confirm dialog that opens the phone login page, and
 * failure shows an error by its status code. createTime and requestCount go with each request, and
 * requestCount also feeds the error-count gate. Back navigation picks its target from the
 * tracker's source.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.account.LoginEditView;

public class GetBackEmailFragment extends AuthBaseFragment implements View.OnClickListener {

    /**
     * Set once when the fragment object is constructed, so every reset request from this instance
     * sends the same value.
     */
    private long createTime = System.currentTimeMillis();
    /**
     * Pre-incremented inside doInBackground, so the first request sends 1. handleErrorCode reads
     * the current value before each submit.
     */
    private int requestCount = 0;

    private String emailText;

    private LoginEditView emailView;
    private Button submitButton;

    private TextView hintView;
    private KeyboardAdjuster keyboardAdjuster = null;

    public static String getTipHeight() {
        return "get_back_email";
    }

    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    @Override
    public String getPagerTitle() {
        return "loginGetBByEm";
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jf, null);

        YCTitleBar titleBar = (YCTitleBar) view.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.mc);
        titleBar.setNavigationIcon(R.drawable.aka);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPager();
            }
        });
        // Stays -1 without arguments, and Bundle.getInt yields 0 for a missing key. Only an
        // explicit 1 switches the hint, button and field texts below.
        int previousPage = -1;
        Bundle bundle = getArguments();
        if (bundle != null) {
            previousPage = bundle.getInt("evbenex.previous_page");
        }

        ScrollView scrollView = (ScrollView)view.findViewById(R.id.a89);
        submitButton = (Button) view.findViewById(R.id.awa);
        submitButton.setOnClickListener(this);
        emailView = (LoginEditView) view.findViewById(R.id.awb);
        hintView = (TextView) view.findViewById(R.id.aw_);
        if (previousPage == 1) {
            hintView.setText(R.string.a6h);
            submitButton.setText(R.string.a6g);
            emailView.getEditTextView().setHint(R.string.an);
        }

        // Paired with stop() in onDestroyView, which also nulls the field, so each created view
        // gets its own adjuster.
        keyboardAdjuster = new KeyboardAdjuster(view, scrollView, submitButton);
        keyboardAdjuster.start();

        // Waits 200 ms after the view is built, then focuses the email field and opens the
        // keyboard. isPagerInactive skips this if the page was left during the delay, and any
        // throwable is only printed.
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPagerInactive()) {
                    return;
                }
                try {
                    emailView.getEditTextView().requestFocus();
                    KeyboardUtil.showKeyboard(emailView.getEditTextView());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 200);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Focuses the same edit text the keyboard was shown for before calling hideKeyboard.
        emailView.getEditTextView().requestFocus();
        KeyboardUtil.hideKeyboard(emailView.getEditTextView());
        keyboardAdjuster.stop();
        keyboardAdjuster = null;
        super.onDestroyView();
    }

    @Override
    public void finishPager() {
        // Defaults to the phone login page. Tracker source 4 goes to BindEmailVerifyFragment and
        // source 5 to ChangePasswordFragment; any other source, or no tracker, keeps the default.
        String pagerTipHeight = LoginPhoneFragment.getTipHeight();
        RegisterTracker tracker = getPagerTracker();
        if (tracker != null) {
            if (tracker.source == 4) {
                pagerTipHeight = BindEmailVerifyFragment.getTipHeight();
            } else if (tracker.source == 5) {
                pagerTipHeight = ChangePasswordFragment.getTipHeight();
            }
        }
        startPager(pagerTipHeight, getPagerTag(), 1);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no id, so the tap is ignored.
        int id = (v == null) ? -1 : v.getId();
        if (id == R.id.awa) {
            updateNotificationSwitch();
        }
    }

    /**
     * Snapshots the field text into emailText; the checks and the background request both read
     * that copy, not the live field.
     */
    private void onDeleteConfirmed() {
        emailText = emailView.getEditText().toString();
    }

    /**
     * Stops at the first failing check, in this order: email format, the error-count gate with the
     * current requestCount, then network. Nothing is sent unless all three pass.
     */
    private boolean registerSmsRetriever() {

        if (!checkEmailFormat(emailText)) {
            return false;
        }

        // 检测应用的错误次数
        if (!handleErrorCode(getTipHeight(), requestCount)) {
            return false;
        }

        if (!checkNetwork()) {
            return false;
        }

        return true;
    }

    private void updateNotificationSwitch() {
        onDeleteConfirmed();

        if (!registerSmsRetriever()) {
            return;
        }

        // The button is locked before the thread starts. The finally block below dismisses the
        // dialog and unlocks the button on the main thread, whether the call returns, fails with
        // ApiException or throws anything else.
        setViewLocked(submitButton, true);

        final Dialog progressDialog = showProgressDialogById(R.string.mf);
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
                            setViewLocked(submitButton, false);
                        }
                    });
                }
            }

            private void doInBackground() {
                // elapsedRealtime is monotonic, so the duration passed to trackRegConnection is
                // not skewed by wall-clock changes.
                long startTime = SystemClock.elapsedRealtime();
                // Stays 0 when the API returns false without throwing, so showErrorByCode then
                // receives 0.
                int errorCode = 0;
                boolean result = false;
                try {
                    result = AccountApi.resetPasswordByEmail(createTime, emailText, ++requestCount);
                    AuthBaseFragment.trackRegConnection("gBackByEmailReset",
                            true, SystemClock.elapsedRealtime() - startTime, null);
                } catch (ApiException e) {
                    errorCode = e.statusNo;
                    AuthBaseFragment.trackRegConnection("gBackByEmailReset",
                            false, SystemClock.elapsedRealtime() - startTime, e);
                }

                if (result) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread because the page may have been
                            // detached or left while the request was running.
                            if (isDetached() || !isPagerActive()) {
                                return;
                            }
                            showConfirmDialog(R.string.ma, R.string.kt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Uses 2 as the last startPager argument, where the back
                                    // navigation on this page uses 1.
                                    startPager(LoginPhoneFragment.getTipHeight(), getPagerTag(), 2);
                                }
                            });
                        }
                    });
                } else {
                    final int _errorCode = errorCode;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) {
                                return;
                            }

                            if (!isPagerActive()) {
                                return;
                            }
                            showErrorByCode(getTipHeight(), _errorCode);
                        }
                    });
                }
            }
        }).start();
    }
}
