/*
 * Shows the bound email and its verification state, and lets the user resend the verification mail
 * or go back to enter a different address. On creation the login entry is read on a worker thread
 * and applied to the views on the main thread by updateStatus. Resend runs on a PriorityThread. It
 * calls the resend API, and for status 613 it fetches the email status again, accepting it only if
 * the account entry has not changed. The outcome is shown on the main thread, either as a dialog
 * or by refreshing the status views, and closing the page sets RESULT_OK on the activity.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;

public class BindEmailStatusFragment extends AuthBaseFragment implements View.OnClickListener {
    private Button changeEmailButton;
    private TextView statusText;
    private TextView emailText;
    private Button resendButton;
    private ImageView statusIcon;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setStatusBarColorAndSave(getResources().getColor(R.color.fi));
        View view = inflater.inflate(R.layout.jb, null);

        resendButton = (Button) view.findViewById(R.id.dg);
        resendButton.setText(R.string.av);
        resendButton.setOnClickListener(this);
        changeEmailButton = (Button) view.findViewById(R.id.df);
        changeEmailButton.setText(R.string.au);
        changeEmailButton.setEnabled(true);
        changeEmailButton.setOnClickListener(this);
        statusText = (TextView) view.findViewById(R.id.di);
        emailText = (TextView) view.findViewById(R.id.de);
        statusIcon = (ImageView) view.findViewById(R.id.dh);

        // getLoginEntry runs off the main thread, and any Throwable from updateStatus is swallowed
        // so a bad entry cannot crash the page.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateStatus(loginEntry);
                        } catch (Throwable ex) {
                            // ignore
                        }
                    }
                });
            }
        });
        String fromPage = (String) getSerializable("from");
        resetPager();
        if (TextUtils.isEmpty(fromPage)) {
            putSerializable("from", fromPage);
        }
        return view;
    }

    /**
     * A null entry counts as no email and leaves the views as inflated. When there is an address,
     * status 2 sets one text and icon pair and hides the resend button, status 1 sets another
     * pair, and any other value only shows the address.
     */
    private void updateStatus(LoginEntry loginEntry) {
        String email = loginEntry != null ? loginEntry.extraInfo : "";
        int extraStatusCode = loginEntry != null ? loginEntry.extraStatus : 0;
        if (!TextUtils.isEmpty(email)) {
            emailText.setText(email);
            if (extraStatusCode == 2) {
                statusText.setText(R.string.aw);
                statusIcon.setImageResource(R.drawable.ab2);
                resendButton.setVisibility(View.GONE);
            } else if (extraStatusCode == 1) {
                statusText.setText(R.string.ax);
                statusIcon.setImageResource(R.drawable.ab4);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1 and is ignored.
        int id = v != null ? v.getId() : -1;
        if (id == R.id.dg) {
            registerSmsRetriever();
        } else if (id == R.id.df) {
            onDeleteConfirmed();
        }
    }

    /**
     * Opens the email entry pager with this page as the origin.
     */
    private void onDeleteConfirmed() {
        startPager(BindEmailEnterFragment.getTipHeight(), getPagerTag(), 2);
    }

    /**
     * Locks the resend button and shows a progress dialog; the finally block always posts the
     * dismissal, so it runs even if the work throws. A null login entry skips the request, and the
     * result is reported as a failure.
     */
    private void registerSmsRetriever() {
        setViewLocked(resendButton, true);
        final Dialog dialog = showProgressDialogById(R.string.at);
        (new PriorityThread(new Runnable() {
            public void run() {
                boolean result = false;
                int statusNo = 0;
                try {
                    final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                    if (loginEntry != null) {
                        String email = loginEntry.extraInfo;
                        long ts = SystemClock.elapsedRealtime();
                        try {
                            result = AccountApi.resendEmailVerification(loginEntry);
                            trackRegConnection("bindEmailResendEmail", true, SystemClock.elapsedRealtime() - ts, null);
                        } catch (ApiException ex) {
                            statusNo = ex.statusNo;
                            trackRegConnection("bindEmailResendEmail", false, SystemClock.elapsedRealtime() - ts, ex);
                        }
                        FileLogger.infoWithThrowable("resend email: " + email + ", status no: " + statusNo, new Throwable());
                        if (result) {
                            UserDataManager.getAccountManager().setEmailStatus(email, 1);
                        } else {
                            FileLogger.info("error resend email:" + email + ", status no: " + statusNo);
                            // For status 613 the status is fetched again. It is accepted, and
                            // result is set to true, only when the new entry's authTs and rid
                            // match the entry read before the call.
                            if (statusNo == 613) {
                                try {
                                    AccountApi.getEmailStatus(loginEntry);
                                     LoginEntry newLoginEntry = UserDataManager.getAccountManager().getLoginEntry();
                                    //保护数据不错乱，再check一下newLoginEntry
                                    if (newLoginEntry != null && newLoginEntry.authTs == loginEntry.authTs
                                            && newLoginEntry.rid == loginEntry.rid) {
                                        // The address and status passed here are taken from
                                        // loginEntry, the same object that was given to
                                        // getEmailStatus.
                                        UserDataManager.getAccountManager().setEmailStatus(loginEntry.extraInfo, loginEntry
                                                .extraStatus);
                                        result = true;
                                    }
                                } catch (ApiException ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                        }
                    }
                } finally {
                    // Values are copied into finals for the main-thread runnable, and the login
                    // entry is read again so the UI sees the state after any refetch.
                    final int code = statusNo;
                    final boolean success = result;
                    final LoginEntry latest = UserDataManager.getAccountManager().getLoginEntry();
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed before the liveness check, so it is closed
                            // even when the fragment is no longer alive; the button unlock is
                            // skipped in that case.
                            DialogUtils.dismissDialog(dialog);
                            if (!ActivityState.isFragmentAlive(BindEmailStatusFragment.this)) {
                                return;
                            }
                            if (success) {
                                // A 613 success whose latest status is 2 refreshes the views in
                                // place; any other success shows one dialog and a failure shows
                                // another.
                                if (code == 613 && latest.extraStatus == 2) {
                                    updateStatus(latest);
                                } else {
                                    showSimpleDialog(R.string.ar, R.string.kt);
                                }
                            } else {
                                showSimpleDialog(R.string.as, R.string.kt);
                            }
                            setViewLocked(resendButton, false);
                        }});
                }
            }
        })).start();
    }

    @Override
    public void finishPager() {
        // RESULT_OK is set before finishing, so the activity's caller receives it.
        activity.setResult(Activity.RESULT_OK);
        super.finishPager();
        ActivityTransition.pageFinish(activity);
    }

    /**
     * Pager key for this page; BindEmailEnterFragment opens this page with the same string literal
     * when the address has not changed.
     */
    public static String getTipHeight() {
        return "bind_email_email_status";
    }

    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    @Override
    public String getPagerTitle() {
        return "bindEmailStatus";
    }
}
