/*
 * Takes a new password and completes the reset with AccountApi.resetPasswordFinal, using the
 * "loginEntry" and "verifyCode" values stored in the pager. Submit copies the field and runs
 * network, error-count and input checks, then calls the API on a PriorityThread while the button
 * is locked. On success the phone number is stored for later prefill, and a confirm dialog leads
 * either to the phone login page or, for tracker sources 4 and 5, to a cleanup. The cleanup clears
 * the shared login state, cancels notifications and calls onCallHangup on registered listeners.
 * Back navigation depends on previousPage.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.account.LoginEditView;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.io.Serializable;
import java.util.List;

public class ResetPasswordFragment extends AuthBaseFragment implements View.OnClickListener {

    /**
     * Public and static. Set to true when the final request starts and set back to false on any
     * failure; a successful reset leaves it true.
     */
    public static boolean resetInProgress = false;
    private int requestCount = 0;
    /**
     * Stays -1 without arguments, and Bundle.getInt yields 0 for a missing key; both values take
     * the default branch of finishPager.
     */
    private int previousPage = -1;

    private RegisterTracker pageInfo;
    private LoginEditView passwordView;

    private Button submitButton;
    private String newPassword;
    private boolean isFromPhoneFlow;

    private AppDialog waitDialog;

    public static String getTipHeight() {
        return "reset_password";
    }

    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    @Override
    public String getPagerTitle() {
        return "loginResetPW";
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jg, null);

        YCTitleBar titleBar = (YCTitleBar) view.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.m6);
        titleBar.setNavigationIcon(R.drawable.aka);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPager();
            }
        });
        Bundle bundle = getArguments();
        if (bundle != null) {
            previousPage = bundle.getInt("evbenex.previous_page");
        }
        pageInfo = getPagerTracker();
        // True only when a tracker exists and its source is 4 or 5. It chooses both the dialog's
        // destination and the path taken after a successful reset.
        isFromPhoneFlow = (pageInfo != null) && (pageInfo.source == 4 || pageInfo
                .source == 5);
        passwordView = (LoginEditView) view.findViewById(R.id.awd);
        submitButton = (Button) view.findViewById(R.id.awc);
        submitButton.setOnClickListener(this);
        submitButton.setText(R.string.kt);
        submitButton.setHint(R.string.mg);
        return view;
    }

    private void onDeleteConfirmed() {
        newPassword = passwordView.getEditText().toString();
    }

    /**
     * Stops at the first failure, in this order: network, error-count gate with requestCount, then
     * checkInputState on the copied password.
     */
    private boolean registerSmsRetriever() {

        if (!checkNetwork()) {
            return false;
        }


        // 检测应用的错误次数
        if (!handleErrorCode(getTipHeight(), requestCount)) {
            return false;
        }

        if (!checkInputState(false, newPassword)) {
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        int id = (v == null) ? -1 : v.getId();
        if (id == R.id.awc) {
            reportStayTime();
        }
    }

    @Override
    public void finishPager() {
        // For example, 2 opens EmailCheckFragment with previous_page set to 1 in its arguments; 1
        // shows the dialog below; any other value returns to GetBackPhoneFragment.
        if (previousPage == 2) {
            Bundle bundle = new Bundle();
            bundle.putInt("evbenex.previous_page", 1);
            startPagerWithArgs(EmailCheckFragment.getTipHeight(), bundle, getPagerTag(), 1);
        } else if (previousPage == 1) {
            updateNotificationSwitch();
        } else {
            startPager(GetBackPhoneFragment.getTipHeight(), getPagerTag(), 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (waitDialog != null) {
            DialogUtil.dismissDialog(waitDialog);
            waitDialog = null;
        }
    }

    private void updateNotificationSwitch() {
            // Any earlier dialog is dismissed before a new one is created, so waitDialog holds at
            // most one. onDestroy dismisses it as well.
            if (waitDialog != null) {
                DialogUtil.dismissDialog(waitDialog);
                waitDialog = null;
            }
            waitDialog = new AppDialog(activity);
            waitDialog.setMessage(R.string.t4);
            // The negative button has no listener, so only the positive button navigates.
            waitDialog.setNegativeButton(R.string.t3, null);
            waitDialog.setButtonStyles(1, 3);
            waitDialog.setPositiveButton(R.string.t5, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pagerTipHeight;
                    if (isFromPhoneFlow) {
                        // isFromPhoneFlow already guarantees a tracker with source 4 or 5, so any
                        // source that is not 4 here is 5.
                        pagerTipHeight = pageInfo.source == 4 ? BindEmailVerifyFragment.getTipHeight() :
                                ChangePasswordFragment.getTipHeight();

                    } else {
                        pagerTipHeight = LoginPhoneFragment.getTipHeight();
                    }
                    startPager(pagerTipHeight, getPagerTag(), 1);
                }
            });
            waitDialog.show();
    }

    private void reportStayTime() {

        onDeleteConfirmed();

        if (!registerSmsRetriever()) {
            return;
        }

        setViewLocked(submitButton, true);

        final Dialog progressDialog = showProgressDialogById(R.string.mk);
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
                // Reads the values earlier pages stored. A null entry gives a null phoneNumber,
                // which skips the putSerializable below.
                LoginEntry loginEntry = (LoginEntry)ResetPasswordFragment.this.getSerializable("loginEntry");
                String verifyCode = (String)ResetPasswordFragment.this.getSerializable("verifyCode");
                String phoneNumber = loginEntry != null ? loginEntry.phoneNumber : null;
                ApiException exception = null;
                long startTime = SystemClock.elapsedRealtime();
                boolean result = false;
                try {
                    // Set just before the call. The catch resets it, and a plain false result also
                    // resets it in the else branch.
                    resetInProgress = true;
                    result = AccountApi.resetPasswordFinal(loginEntry, verifyCode, newPassword);
                    AuthBaseFragment.trackRegConnection("resetPw",
                            true, SystemClock.elapsedRealtime() - startTime, null);
                } catch (ApiException e) {
                    exception = e;
                    resetInProgress = false;
                    AuthBaseFragment.trackRegConnection("resetPw",
                            false, SystemClock.elapsedRealtime() - startTime, e);
                }

                if (result) {
                    // Runs on the background thread. GetBackPhoneFragment prefills its field from
                    // the same "phoneNumber" key.
                    resetPager();
                    if (phoneNumber != null) {
                        putSerializable("phoneNumber", (Serializable) phoneNumber);
                    }
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The page state is checked only when the dialog's button is pressed,
                            // not before the dialog is shown.
                            showConfirmDialog(R.string.mh, R.string.kt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isPagerActive()) {
                                        return;
                                    }
                                    if (isFromPhoneFlow) {
                                        onPasswordResetSucceeded();
                                    } else {
                                        startPager(LoginPhoneFragment.getTipHeight(), getPagerTag(), 2);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    resetInProgress = false;
                    final ApiException finalException = exception;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) return;

                            if (!isPagerActive()) {
                                return;
                            }
                            // finalException is null when the API returned false without throwing,
                            // so handleServerError then receives null.
                            handleServerError(getTipHeight(), finalException);
                        }
                    });
                }
            }
        }).start();
    }


    private void onPasswordResetSucceeded() {
        // Navigation waits 500 ms. The state reset runs on ThreadHelper.execute, while
        // notifications and listeners are handled right away on this thread.
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                // go to login
                startPager(LoginPhoneFragment.getTipHeight(), getPagerTag(), 2);
            }
        }, 500);

        // clear the stored reset state
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Clears the four login-state fields that GetBackPhoneFragment sets, with the
                // retry count reset to -1.
                ServiceLocator.getLoginState().setTargetPage((String) null);
                ServiceLocator.getLoginState().setLoginEntry((LoginEntry) null);
                ServiceLocator.getLoginState().setRetryCount(-1);
                ServiceLocator.getLoginState().setAction((String) null);

                UserPreferences contactStore = ServiceLocator.getUserSettings();
                if (contactStore != null) {
                    // Skipped when getUserSettings returns null.
                    contactStore.setRefreshFriendListTime(-1L);
                }

            }
        });

        cancelNotifications();

        clearPageStack();
    }

    private void clearPageStack() {

        List<CallStateListener> allListeners = WeakListManager.getInstance().getAllListeners();

        // The manager is cleared before any callback runs. The list is then walked from its end,
        // so for [A, a CommonPagerActivity, B] B is notified first, then A, and the pager activity
        // is skipped.
        WeakListManager.getInstance().clearListeners();

        // notify the listeners newest first, skipping pager activities
        if (allListeners != null && !allListeners.isEmpty()) {
            for (int i = allListeners.size() - 1; i >= 0; i--) {
                CallStateListener inStateListener = allListeners.get(i);
                if (inStateListener instanceof CommonPagerActivity) {
                    continue;
                }
                inStateListener.onCallHangup();
            }
        }
    }

    private void cancelNotifications() {
        Context context = AppContext.getContext();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager.cancelAll removes every notification this app has posted, not just
        // those from the reset flow.
        manager.cancelAll();
    }
}
