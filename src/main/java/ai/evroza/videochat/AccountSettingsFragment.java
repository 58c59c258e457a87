/*
 * Builds the account settings screen with rows for email binding, password reset, phone change,
 * account deletion and logout, and runs the flows behind them. Clicks that need a server check run
 * on a worker thread, then post back to the main thread to open a pager page or show a dialog. API
 * failures go through handleLoginError. Five dialog fields are shared by these flows, and
 * showAlertDialog and showLoadingDialog each dismiss all of them before showing their own. Pages
 * started with request codes 1001 and 1002 report back through onActivityResult, which refreshes
 * the email row or resumes logout.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.util.List;

/**
 * Handles every row's click itself; onClick tells the rows apart by comparing the clicked view
 * with the stored row fields.
 */
public class AccountSettingsFragment extends BaseContainerFragment implements View.OnClickListener {

    /**
     * Shared progress dialog, created once by showLoadingDialog and reused until onDestroyView
     * sets it to null; worker threads dismiss it when their flow ends.
     */
    private LoadingDialog loadingDialog;
    private ConfirmDialog alertDialog;
    /**
     * Set on the main thread by handleLoginError for status codes -23 and -38.
     */
    private ConfirmDialog errorDialog;
    private ConfirmDialog logoutDialog;

    private View bindEmailItem;
    private TextView emailStatusText;
    private View resetPasswordItem;
    private View resetPhoneItem;
    private View deleteAccountItem;
    private View logoutItem;

    /**
     * Shown by showLogoutPasswordPrompt when the password check fails before logout.
     */
    private ConfirmDialog logoutPromptDialog;

    public AccountSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.oe, container, false);
        bindViews(parent);
        return parent;
    }


    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar inner) {
        inner.setTitle(R.string.s4);
        inner.setNavigationIcon(R.drawable.ah1);
        // The navigation button leaves the page through presentDefault, the same exit
        // performLogout uses.
        inner.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    /**
     * Every row layout reuses the child id R.id.amr for its title, so each row is looked up first
     * and its title is found inside it; some rows hide one of their child views by id. The email
     * status text must be bound before refreshEmailStatus runs, because the posted update writes
     * into it.
     */
    private void bindViews(View contentView) {
        bindEmailItem = contentView.findViewById(R.id.b31);
        TextView title = (TextView) bindEmailItem.findViewById(R.id.amr);
        title.setText(R.string.nr);
        emailStatusText = (TextView) bindEmailItem.findViewById(R.id.ak_);
        bindEmailItem.findViewById(R.id.aku).setVisibility(View.GONE);
        // Started here so the status loads as soon as the view exists; it runs again when the bind
        // page returns with request code 1001.
        refreshEmailStatus();
        bindEmailItem.setOnClickListener(this);

        resetPasswordItem = contentView.findViewById(R.id.b33);
        TextView title2 = (TextView) resetPasswordItem.findViewById(R.id.amr);
        title2.setText(R.string.nu);
        resetPasswordItem.findViewById(R.id.a1z).setVisibility(View.GONE);
        resetPasswordItem.setOnClickListener(this);

        resetPhoneItem = contentView.findViewById(R.id.axt);
        TextView title3 = (TextView) resetPhoneItem.findViewById(R.id.amr);
        title3.setText(R.string.rw);
        resetPhoneItem.setOnClickListener(this);

        deleteAccountItem = contentView.findViewById(R.id.ay2);
        TextView title4 = (TextView) deleteAccountItem.findViewById(R.id.amr);
        title4.setText(R.string.ro);
        deleteAccountItem.findViewById(R.id.a1z).setVisibility(View.GONE);
        deleteAccountItem.setOnClickListener(this);

        logoutItem = contentView.findViewById(R.id.b2k);
        TextView title5 = (TextView) logoutItem.findViewById(R.id.amr);
        title5.setText(R.string.o7);
        // Only the logout title uses color R.color.gh, the same color refreshEmailStatus gives an
        // unbound email.
        title5.setTextColor(activity.getResources().getColor(R.color.gh));
        logoutItem.findViewById(R.id.a1z).setVisibility(View.GONE);
        logoutItem.setOnClickListener(this);
    }

    /**
     * Stores the flag in the host activity's private preferences (mode 0) under the key
     * setting_change_phone_prompt3; commit writes synchronously. The only call, from the phone row
     * click, passes false.
     */
    private void setPhonePromptShown(boolean hide) {
        SharedPreferences prefs = getHostActivity().getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("setting_change_phone_prompt3", hide);
            editor.commit();
        }
    }

    /**
     * Runs on a background executor. Unless the entry already has extraStatus 2, it asks
     * AccountApi for the email status and writes the entry's extraInfo and extraStatus back to the
     * account manager. That write and the UI update are both skipped if the stored entry changed
     * meanwhile, judged by authTs and rid, so a result for an older login never lands. A failed
     * API call is only printed, and the UI still updates from the entry as it stands.
     */
    private void refreshEmailStatus() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
                if (entry == null) {
                    return;
                }
                if (entry.extraStatus != 2) {
                    try {
                        AccountApi.getEmailStatus(entry);
                        final LoginEntry newEntry = UserDataManager.getAccountManager().getLoginEntry();
                        if (newEntry == null || newEntry.authTs != entry.authTs || newEntry.rid != entry.rid) {
                            return;
                        }
                        UserDataManager.getAccountManager().updateExtraInfo(entry.extraInfo, entry.extraStatus);
                    } catch (ApiException e2) {
                        e2.printStackTrace();
                    }
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        // Status 2 counts as bound: the text shows the email from extraInfo, or
                        // the generic R.string.nt label when extraInfo is empty.
                        final boolean isBound = entry.extraStatus == 2;
                        if (isBound) {
                            emailStatusText.setTextColor(getRes().getColor(R.color.fg));
                            emailStatusText.setText(R.string.nt);
                            if (!TextUtils.isEmpty(entry.extraInfo)) {
                                emailStatusText.setText(entry.extraInfo);
                            }
                        } else {
                            emailStatusText.setTextColor(getRes().getColor(R.color.gh));
                            emailStatusText.setText(R.string.ns);
                        }
                    }
                });

            }
        });
    }


    @Override
    public void onClick(View v) {
        // The loading dialog is shown on the main thread before the worker starts. The worker's
        // finally dismisses it whether the page opens, the entry is missing or the API fails.
        if (v == bindEmailItem) {
            WalletReporter.reportToChannel("account_setting", "bind_email_click", "");
            showLoadingDialog(R.string.b8e);
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        openBindEmailPage();
                    } catch (ApiException e2) {
                        handleLoginError(e2);
                    } finally {
                        DialogUtils.dismissDialog(loadingDialog);
                    }
                }

                // Picks the pager and origin tag from two facts: whether checkPassPassed succeeds
                // and whether an email is on file. If the check passed, no email leads to password
                // verification for binding and an existing email leads to the status page. If it
                // did not pass, the set-password pager opens first, tagged with the same bind or
                // detail origin. For example, passed with no email on file gives
                // bind_email_verify_password and from_email_bind.
                private void openBindEmailPage() throws ApiException {
                    final LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
                    if (entry == null) {
                        return;
                    }
                    boolean hasPassed = AccountApi.checkPassPassed(entry);
                    final Intent intent = new Intent(activity, CommonPagerActivity.class);
                    if (hasPassed) {
                        if (TextUtils.isEmpty(entry.extraInfo)) {
                            intent.putExtra("extra_str_main_pager", "bind_email_verify_password");
                            intent.putExtra("extra_str_from", "from_email_bind");
                        } else {
                            intent.putExtra("extra_str_main_pager", "bind_email_email_status");
                            intent.putExtra("extra_str_from", "from_email_detail");
                        }
                    } else {
                        intent.putExtra("extra_str_main_pager", SetPasswordPager.getTagName());
                        if (TextUtils.isEmpty(entry.extraInfo)) {
                            intent.putExtra("extra_str_from", "from_email_bind");
                        } else {
                            intent.putExtra("extra_str_from", "from_email_detail");
                        }
                    }

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            // Request code 1001 makes onActivityResult refresh the email row when
                            // this page returns.
                            AccountSettingsFragment.this.startActivityForResult(intent, 1001);
                        }
                    });
                }
            }).start();
        } else if (v == resetPasswordItem) {
            WalletReporter.reportToChannel("account_setting", "reset_password_click", "");
            showLoadingDialog(R.string.b8e);
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        openResetPasswordPage();
                    } catch (ApiException e2) {
                        handleLoginError(e2);
                    } finally {
                        DialogUtils.dismissDialog(loadingDialog);
                    }
                }

                // The password check runs on the worker. The page is built on the main thread only
                // if the activity still exists and is not finishing.
                private void openResetPasswordPage() throws ApiException {
                    final LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
                    if (entry == null) {
                        return;
                    }
                    final boolean hasPassed = AccountApi.checkPassPassed(entry);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = AccountSettingsFragment.this.activity;
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            Intent intent = new Intent(activity, CommonPagerActivity.class);
                            if (hasPassed) {
                                intent.putExtra("extra_str_main_pager", ChangePasswordFragment.getTipHeight());
                            } else {
                                intent.putExtra("extra_str_main_pager", SetPasswordPager.getTagName());
                                intent.putExtra("extra_str_from", "from_set_pwd");
                            }
                            // Android delivers no result for a negative request code, so
                            // onActivityResult never sees this page.
                            AccountSettingsFragment.this.startActivityForResult(intent, -1);
                        }
                    });
                }
            }).start();
        } else if (v == resetPhoneItem) {
            WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "reset_phone_number_click");
            // Writes false to the phone prompt flag before opening the change-number page.
            setPhonePromptShown(false);
            DalvenoContainerActivity.presentFragment(activity, ChangePhoneNumberFragment.class, null, 1);
        } else if (v == deleteAccountItem) {
            WalletReporter.reportToChannel("account_setting", "delete_account_number_click", "");
            Bundle bundle = new Bundle();
            bundle.putInt("present_flags", 10);
            DalvenoContainerActivity.presentFragment(activity, DeleteAccountFragment.class, bundle, 1);
        } else if (v == logoutItem) {
            // Logout starts on a worker thread because startLogoutFlow queries the remote service
            // and calls AccountApi directly, then posts its UI work to the main thread.
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    startLogoutFlow();
                }
            }).start();
        }
    }

    /**
     * Called from worker threads, so all UI work is posted to the main thread. Codes -23 and -38
     * may open their own error dialog and set errMsg to -1, which tells the final post to show
     * nothing else; -23 opens a dialog only when its detail message parses to a response with
     * until above -1. Codes -1 and -7 map to their own strings, and any other code maps to
     * R.string.b9s, shown in an alert with one dismissing button.
     */
    private void handleLoginError(ApiException e) {
        if (e == null) {
            return;
        }
        final int errMsg;
        switch (e.statusNo) {
            case -23:
                String msg = e.getDetailMessage();
                if (!TextUtils.isEmpty(msg)) {
                    final ServerResponse response = ServerResponse.parse(msg);
                    if (response != null && response.until > -1L) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                errorDialog = DialogHelper.createAlertDialog(activity, response.until);
                            }
                        });
                    }
                    errMsg = -1;
                    break;
                }
                errMsg = -1;
                break;
            case -38:
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        errorDialog = DialogHelper.createDefaultAlert(activity);
                    }
                });
                errMsg = -1;
                break;
            case -1:
                errMsg = R.string.n1;
                break;
            case -7:
                errMsg = R.string.n9;
                break;
            default:
                errMsg = R.string.b9s;
                break;
        }

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive() || errMsg == -1) {
                    return;
                }
                showAlertDialog(getStr(errMsg),
                        getStr(R.string.kt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Returns null without showing anything when the activity is gone; otherwise it replaces every
     * open dialog with this one. If show throws, the exception is caught and printed, and the
     * dialog is still returned.
     */
    public ConfirmDialog showAlertDialog(String msg, String nevBtn, DialogInterface.OnClickListener listener) {
        if (!isActivityAlive()) {
            return null;
        }
        dismissDialogs();
        alertDialog = new ConfirmDialog(getHostActivity(), msg);
        alertDialog.setPositiveButton(nevBtn, listener);
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertDialog;
    }

    private void dismissDialogs() {
        DialogUtils.dismissDialog(loadingDialog);
        DialogUtils.dismissDialog(alertDialog);
        DialogUtils.dismissDialog(errorDialog);
        DialogUtils.dismissDialog(logoutDialog);
        DialogUtils.dismissDialog(logoutPromptDialog);
    }

    /**
     * Must be called on the UI thread. It dismisses all five dialogs, including the loading one,
     * then shows the loading dialog again. The message is fixed when that dialog is first created,
     * so later calls with another string id reuse the existing dialog as it is.
     */
    protected void showLoadingDialog(int progressStrId) {
        ThreadUtils.ensureUiThread();
        if (!isActivityAlive()) {
            return;
        }
        dismissDialogs();
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.createProgressDialog(activity, getStr(progressStrId));
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Dismisses and drops every dialog so none outlives the view, and so showLoadingDialog builds
     * a new loading dialog next time.
     */
    @Override
    public void onDestroyView() {
        dismissDialogs();
        loadingDialog = null;
        alertDialog = null;
        errorDialog = null;
        logoutDialog = null;
        logoutPromptDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 comes from the email bind page. 1002 comes from the set-password page opened by the
        // logout prompt, after which the logout confirmation is shown again whatever the result.
        if (requestCode == 1001) {
            refreshEmailStatus();
        } else if (requestCode == 1002) {
            showLogoutConfirm();
        }
    }

    /**
     * Runs on a worker thread. An active call session, seen as a non-empty session id from the
     * remote service, blocks logout with a snackbar; if the service query fails, the failure is
     * only logged and logout goes on. The password check then decides between the set-password
     * prompt and the plain confirmation.
     */
    private void startLogoutFlow() {
        try {
            VoipService service = PushDispatcher.getRemoteService();
            if (service != null && !TextUtils.isEmpty(service.getSessionId())) {
                ToastUtil.showSnackbar(contentView, R.string.b8i, Snackbar.LENGTH_SHORT);
                return;
            }
        } catch (RemoteException e) {
            FileLogger.infoWithThrowable("try to get current sessionid fail!", e);
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog(R.string.b8e);
            }
        });
        boolean passed;
        try {
            final LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
            passed = AccountApi.checkPassPassed(entry);
        } catch (ApiException e) {
            FileLogger.info("[JING] check pwd failed. statusNo:" + e.statusNo);
            // A failed check counts as passed, so an API error leads to the plain logout
            // confirmation rather than the set-password prompt.
            passed = true;
        }
        final boolean passedCheck = passed;

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                // Exits without touching any dialog if the activity went away during the check.
                if (isActivityGone()) {
                    return;
                }
                DialogUtils.dismissDialog(loadingDialog);
                if (!passedCheck) {
                    showLogoutPasswordPrompt();
                    return;
                }
                showLogoutConfirm();
            }
        });
    }

    /**
     * The negative button skips setting a password and goes to the logout confirmation. The
     * positive one opens the set-password pager with origin from_log_out and request code 1002,
     * which brings the confirmation back through onActivityResult.
     */
    private void showLogoutPasswordPrompt() {
        DialogUtils.dismissDialog(logoutDialog);
        String msg = getRes().getString(R.string.nn);
        logoutPromptDialog = new ConfirmDialog(activity, msg);
        logoutPromptDialog.setNegativeButton(R.string.nm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLogoutConfirm();
            }
        });
        logoutPromptDialog.setStyledPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, CommonPagerActivity.class);
                intent.putExtra("extra_str_main_pager", SetPasswordPager.getTagName());
                intent.putExtra("extra_str_from", "from_log_out");
                startActivityForResult(intent, 1002);
            }
        }, 3);
        logoutPromptDialog.show();
    }

    /**
     * Cancel has a null listener; only the warning button starts performLogout.
     */
    public void showLogoutConfirm() {
        DialogUtils.dismissDialog(logoutDialog);
        String msg = getRes().getString(R.string.o5);
        logoutDialog = new ConfirmDialog(activity, msg);
        logoutDialog.setNegativeButton(R.string.bb, null);
        logoutDialog.setWarningButton(R.string.o7, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performLogout();
            }
        });
        logoutDialog.show();
    }

    /**
     * Shows progress on the main thread, then does the work on a background executor. With a login
     * entry, it first tries to reach the connection service binder and asks whether the entry's
     * rid is online, then calls the logout API. A false result or an ApiException returns early,
     * after the finally dismisses the loading dialog, and no state is cleared. After a successful
     * logout, and also when there is no entry, it clears notifications, user data, call listeners,
     * queued transfers and the stored login fields, then opens CommonPagerActivity and calls
     * presentDefault.
     */
    private void performLogout() {
        showLoadingDialog(R.string.o6);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
                    if (entry != null) {
                        IBinder binder = null;
                        // Up to three tries with no delay between them. If all fail, binder stays
                        // null and the online check is skipped.
                        int troy = 3;
                        while (binder == null && troy > 0) {
                            binder = ServiceInteractor.getBinder("dalveno.connection");
                            troy--;
                        }

                        if (binder != null) {
                            DalvenoServiceConnection conn = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(binder);
                            if (conn != null) {
                                troy = 3;
                                boolean isOnline = false;
                                // Up to three calls to isPeerOnline. A RemoteException counts as a
                                // failed try, and the loop stops at the first true.
                                while (!isOnline && troy > 0) {
                                    try {
                                        isOnline = conn.isPeerOnline(entry.rid);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    troy--;
                                }
                                // The login time is reset only when isPeerOnline returned true
                                // for this rid.
                                if (isOnline) {
                                    UserSettings userSettings = UserDataManager.getUserSettings();
                                    if (userSettings != null) {
                                        userSettings.resetLoginTime(-1L);
                                    }
                                }

                            }
                        }

                        try {
                            if (!LoginApi.logout(entry)) {
                                return;
                            }


                            // The friends count is read before the login entry is cleared, then
                            // kept in the global config along with the last login entry.
                            int friendsCount = UserDataManager.getContactManager().getFriendsCount();
                            UserDataManager.getAccountManager().clearLoginEntry();
                            PushDispatcher.stopAllHandlers();
                            CallManager cm = UserDataManager.getCallRuntimeManager();
                            if (cm != null) {
                                cm.clearClientBind();
                            }
                            UserDataManager.getGlobalConfig().saveLastLoginEntry(entry);

                            FileLogger.info("friendsCount:" + friendsCount);
                            UserDataManager.getGlobalConfig().setFriendsCount(friendsCount);

                        } catch (final ApiException e) {
                            // Status -1 gets a snackbar; any other failure is only printed. Either
                            // way, the return skips all the clearing below.
                            if (e.statusNo == -1) {
                                ToastUtil.showSnackbar(contentView, R.string.ft, Snackbar.LENGTH_SHORT);
                            }
                            e.printStackTrace();
                            return;
                        }
                    }

                    cancelNotifications();
                    UserDataManager.unloadUserData();
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
                // Reached only when the try block finished without an early return.
                clearPendingTasks();

                final FileTransferManager transferManager = FileTransferManager.INSTANCE;
                transferManager.taskQueue.cancelAll();
                UserDataManager.getGlobalConfig().setLoginToken((String) null);
                UserDataManager.getGlobalConfig().setLoginEntry((LoginEntry) null);
                UserDataManager.getGlobalConfig().setLoginStatus(-1);
                UserDataManager.getGlobalConfig().setLoginAccount((String) null);

                Context appContext = AppContext.get();
                Intent intent = new Intent(appContext, CommonPagerActivity.class);
                // The activity is started from the application context, which has no task of its
                // own, so Android requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                presentDefault();
            }
        });
    }

    /**
     * Cancels every notification this app has posted, through the application context.
     */
    private void cancelNotifications() {
        Context context = AppContext.get();
        DalvenoContainerActivity activity = this.activity;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Takes the listener list before clearing the manager, then calls onCallHangup on each
     * listener from last to first. A null or empty list ends the method.
     */
    private void clearPendingTasks() {
        List<CallStateListener> listeners = WeakListManager.getInstance().getAllListeners();
        WeakListManager.getInstance().clearListeners();
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onCallHangup();
        }
    }


    @Override
    public String getPageName() {
        return "settings";
    }
}
