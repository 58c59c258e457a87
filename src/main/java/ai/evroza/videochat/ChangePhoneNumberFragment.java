/*
 * Shows the signed-in account's phone number and, when the reset button is pressed, decides on a
 * worker thread which pager screen to open next: password verification or setting a password.
 * onResume looks up the login entry off the main thread and caches it in a field. showPhoneNumber
 * fills phoneNumber and countryCode, and onClick does nothing until both are set. The loading,
 * confirm and error dialogs live in fields so that onDestroyView can dismiss all of them together.
 * handleError maps API failures to a dialog that is shown on the main thread.
 */
package ai.evroza.videochat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.pager.CommonPagerActivity;

public class ChangePhoneNumberFragment extends BaseFragment implements View.OnClickListener {

    private Button     resetButton;
    private TextView   phoneNumberText;

    /**
     * Holds the number without its country code; this and countryCode stay null until
     * showPhoneNumber runs.
     */
    private String     phoneNumber;
    private String     countryCode;

    private AppDialog           confirmDialog;
    private ProgressDialog2     loadingDialog;
    private AppDialog           errorDialog;

    private String targetPassword;

    /**
     * Cached by the main-thread callback in onResume, so a later resume with a ready entry skips
     * the background lookup.
     */
    private LoginEntry loginEntry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A fragment created without an arguments bundle leaves targetPassword null instead of
        // failing.
        targetPassword = arguments == null ? null : arguments.getString("extra_key_target_account_pwd");
    }

    /**
     * Returns null while the service locator has no account manager, and callers treat that the
     * same as an entry that is not ready.
     */
    private LoginEntry getCurrentLoginEntry() {
        AccountManager2 accountManager = ServiceLocator.getAccountManager();
        if (accountManager != null) {
            return accountManager.getLoginEntry();
        }
        return null;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves through presentDefault instead of finishing the activity.
                ChangePhoneNumberFragment.this.presentDefault();
            }
        });
        titleBar.setTitle(R.string.rw);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dg, container, false);
        phoneNumberText = (TextView) view.findViewById(R.id.tr);
        resetButton = (Button) view.findViewById(R.id.a8);
        resetButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reported each time the view is created, so recreating the view reports the event again.
        WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "nav_show");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cached ready entry is shown at once; otherwise the lookup runs on a worker thread and
        // the result is posted to the main thread, because Android views may only be touched
        // there.
        if (loginEntry != null && loginEntry.isReady()) {
            showPhoneNumber(loginEntry);
        } else {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    if (isActivityAlive()) {
                        final LoginEntry loginEntry = getCurrentLoginEntry();
                        if (loginEntry != null && loginEntry.isReady()) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // The field is only assigned when the entry was ready.
                                    // isActivityAlive is checked again because the fragment may be
                                    // gone by the time the posted runnable runs.
                                    ChangePhoneNumberFragment.this.loginEntry = loginEntry;
                                    if (isActivityAlive() && loginEntry != null && loginEntry.isReady()) {
                                        showPhoneNumber(loginEntry);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Dialogs are dismissed before their fields are cleared, so a later showLoading builds a
        // new dialog instead of reusing one bound to the old view.
        dismissDialogs();
        loadingDialog = null;
        confirmDialog = null;
        errorDialog = null;

        super.onDestroyView();
    }

    private void showPhoneNumber(LoginEntry loginEntry) {
        String hid = loginEntry.hid;
        String phoneNumber = IdUtils.hidToInternationalNumber(hid);
        // The numeric country code becomes its decimal string, for example 1 becomes "1", and its
        // length drives the substring below.
        this.countryCode = String.valueOf(IdUtils.getCountryCodeForHid(loginEntry.hid));

        // Skips countryCode.length()+1 leading characters, so an international form "+15551234567"
        // with code "1" gives "5551234567".
        this.phoneNumber = phoneNumber.substring(this.countryCode.length()+1);

        // The label shows the full international number, not the trimmed national part kept in the
        // field.
        String message = AppContext.getContext().getString(R.string.re, phoneNumber);
        phoneNumberText.setText(message);
    }

    @Override
    public void onClick(View v) {
        if (resetButton == v) {
            WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "nav_btn_click");
            // Until onResume has shown the number, the click is only logged and ignored.
            if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(countryCode)) {
                Logger.info("CurPhoneNum/CurCountryCode is empty!");
                return;
            }

            // The loading dialog is shown on the main thread before the worker starts. The finally
            // block dismisses it on every outcome, including when there is no login entry.
            showLoading(R.string.b8e);
            PriorityThread backgroundTask = new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startChangePhone();
                    } catch (ApiException e) {
                        handleError(e);
                    } finally {
                        DialogUtil.dismissDialog(loadingDialog);
                    }
                }

                private void startChangePhone() throws ApiException {
                    AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
                    LoginEntry loginEntry = accountManager2.getLoginEntry();
                    if (loginEntry == null) {
                        return;
                    }

                    // True routes to the password verification pager. False routes to the
                    // set-password pager, tagged as coming from the phone change.
                    boolean needPasswdCheck = AccountApi.checkPassPassed(loginEntry);

                    final Intent intent = new Intent(activity, CommonPagerActivity.class);
                    if (needPasswdCheck) {
                        intent.putExtra("extra_str_main_pager", "change_phonenumber_verify_password");
                    } else {
                        intent.putExtra("extra_str_main_pager", SetPasswordPager.getTagName());
                        intent.putExtra("extra_str_from", "from_change_phone");
                    }
                    // The activity must be started on the main thread and only while the activity
                    // is still alive.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive())
                                return;
                            startActivityForResult(intent, -1);
                        }
                    });
                }
            });
            backgroundTask.start();
        }
    }

    protected void showLoading(int resId) {
        // Must be called on the UI thread; ensureUiThread enforces this.
        ThreadUtils.ensureUiThread();

        if (!isActivityAlive()) return;

        // The dialog is created once and reused, so the resId of later calls is ignored while the
        // field is set.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createProgressDialog(activity, getString(resId));
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void handleError(ApiException e) {
        if (e == null) return;

        // The value -1 marks statuses that build a dedicated dialog, which skips the generic
        // message dialog at the end.
        int errorMessage;
        switch (e.statusNo) {
            case -23: {
                errorMessage = -1;

                String detailMsg = e.getDetailMessage();
                if (!TextUtils.isEmpty(detailMsg)) {
                    final ServerResponse response = ServerResponse.parse(detailMsg);
                    // An alert is only built when the parsed response carries an until value of
                    // zero or more; otherwise nothing is shown for this status.
                    if (response != null && response.until > -1) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                errorDialog = ProgressDialogs.createAlertDialog(activity, response.until);
                            }
                        });
                    }
                }
                break;
            }
            case -38: {
                errorMessage = -1;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        errorDialog = ProgressDialogs.createDefaultAlert(activity);
                    }
                });
                break;
            }
            // Only statuses -7 and -1 get their own message; every other status falls to the
            // default string.
            case -7: {
                errorMessage = R.string.n9;
                break;
            }
            case -1: {
                errorMessage = R.string.n1;
                break;
            }
            default: {
                errorMessage = R.string.b9s;
            }
        }


        final int msgRes = errorMessage;
        if (msgRes == -1) return;
        // handleError runs on the worker thread, so the dialog is posted to the main thread.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive())
                    return;
                showDialog(getString(msgRes), getString(R.string.kt),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    public AppDialog showDialog(String title, String positive, DialogInterface.OnClickListener listener) {
        if (!isActivityAlive()) {
            return null;
        }

        // Any open loading, confirm or error dialog is closed before confirmDialog is replaced.
        dismissDialogs();
        confirmDialog = new AppDialog(getActivity(), title);
        confirmDialog.setPositiveButton(positive, listener);
        // If show throws, the exception is printed and the dialog is still returned to the caller.
        try {
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return confirmDialog;
    }

    private void dismissDialogs() {
        DialogUtil.dismissDialog(loadingDialog);
        DialogUtil.dismissDialog(confirmDialog);
        DialogUtil.dismissDialog(errorDialog);
    }

    @Override
    public String getPageName() {
        return "migrateGuideFragment";
    }
}
