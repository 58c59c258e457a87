/*
 * Logs the user out. If a call session is active it stops early. Otherwise, on a worker thread, it
 * checks peer presence through the connection service, calls the logout API, and tears down
 * account, push and call state. It then clears stored session values, opens the pager activity,
 * tells call listeners to hang up and returns to the default page. A progress dialog in
 * progressDialog covers the whole sequence and is dismissed on each early return and at the end.
 * The class also provides helpers: a device clock check, parsing a phone number to its national
 * part, a network check, and one- and two-button dialogs.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.util.Calendar;
import java.util.List;

public class LogoutFragment extends BaseFragment {
    private Dialog progressDialog;
    private Calendar cutoffCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Resize mode lets the layout shrink above the soft keyboard, and the keyboard starts
        // hidden when the page opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    // rejects the action while the device clock is set before the cutoff date
    public boolean checkNotBeforeCutoff() {
        // The cutoff is built once and reused. Only year, month and day are set, so its time of
        // day comes from the moment it was first built.
        if (cutoffCalendar == null) {
            cutoffCalendar = Calendar.getInstance();
            cutoffCalendar.set(Calendar.YEAR, 2014);
            cutoffCalendar.set(Calendar.MONTH, Calendar.NOVEMBER);
            cutoffCalendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        if (System.currentTimeMillis() < cutoffCalendar.getTimeInMillis()) {
            // When the clock is too early, a snackbar is shown and false is returned; callers must
            // stop on false.
            ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), R.string.b8f, 0);
            return false;
        } else {
            return true;
        }
    }

    public String parseNumber(String countryCode, String rawNumber) {
        // Empty input and an unparsable number show different messages, but both return null, so
        // callers must check for null.
        if (TextUtils.isEmpty(rawNumber)) {
            showErrorDialog(R.string.mp, R.string.kt);
            return null;
        }

        PhoneNumberParser parser = IdUtils.getPhoneNumberParser();
        PhoneNumberData.PhoneNumber2 pn2 = null;
        // A parser exception is swallowed and leaves pn2 null, which leads to the same dialog as
        // an unparsable number.
        try {
            pn2 = parser.parse(rawNumber, countryCode);
        } catch (Exception e) {
        }

        if (pn2 != null) {
            // Returns only the national digits, for example "5551234567", without the country
            // code.
            return String.valueOf(pn2.getNationalNumber());
        } else {
            showErrorDialog(R.string.mq, R.string.kt);
            return null;
        }
    }


    @Override
    public String getPageName() {
        return "";
    }

    /**
     * Returns null when the activity is gone; otherwise the dialog's positive button just closes
     * it.
     */
    private AppDialog showErrorDialog(int title, int positive) {
        if (!isActivityAlive()) {
            return null;
        }

        return showDialog(getString(title), getString(positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Earlier dialogs are neither dismissed nor stored here, so several can be open at once.
     */
    public AppDialog showDialog(String title, String positive, DialogInterface.OnClickListener listener) {
        if (!isActivityAlive()) {
            return null;
        }
        AppDialog dialog = new AppDialog(getContext(), title);
        dialog.setPositiveButton(positive, listener);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    public AppDialog showDialogWithResIds(int title, int positive, DialogInterface.OnClickListener listener,
                                          int negative, DialogInterface.OnClickListener negButtonListener) {
        if (!isActivityAlive()) {
            return null;
        }
        // Resource ids are resolved to strings here, after the alive check, so getString is never
        // called on a detached fragment.
        return showTwoButtonDialog(getString(title), getString(positive), listener, getString(negative), negButtonListener);
    }

    public AppDialog showTwoButtonDialog(String title, String positive, DialogInterface.OnClickListener listener,
                                         String negative, DialogInterface.OnClickListener negButtonListener) {
        if (!isActivityAlive()) {
            return null;
        }
        AppDialog dialog = new AppDialog(getContext(), title);
        if(listener != null){
            dialog.setPositiveButton(positive, listener);
        } else {
            dialog.setPositiveButton(positive, null);
        }

        if (negButtonListener != null){
            dialog.setNegativeButton(negative, negButtonListener);
        } else {
            dialog.setNegativeButton(negative, null);
        }
        // If show throws, the exception is printed and the dialog is still returned.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    public boolean checkNetworkConnected() {
        // When this returns false, an error dialog has already been shown to the user.
        if (NetworkChecker.isCachedConnected()) {
            return true;
        } else {
            showErrorDialog(R.string.n1, R.string.kt);
            return false;
        }
    }

    public void logout(final LoginEntry loginEntry) {
        // Any earlier progress dialog is closed before the field is replaced. showProgressDialog
        // returns null when the activity is gone.
        DialogUtil.dismissDialog(progressDialog);
        progressDialog = showProgressDialog(R.string.o6);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {

                // abort while the remote service still holds a session
                try {
                    // A non-empty session id stops the logout. A RemoteException is only logged,
                    // and logout goes on.
                    VoipService remoteService = PushDispatcher.getRemoteService();
                    if (null != remoteService) {
                        if (!TextUtils.isEmpty(remoteService.getSessionId())) {
                            DialogUtil.dismissDialog(progressDialog);
                            ToastUtil.showSnackbar(contentView,
                                    R.string.b8i, -1);
                            return;
                        }
                    }
                } catch (RemoteException e) {
                    Logger.infoWithThrowable("try to get current sessionid fail!", e);
                }

                if (loginEntry != null) {
                    // The binder lookup is retried back to back, with no delay, at most three
                    // times.
                    int retryCount = 3;
                    IBinder iBinder = null;
                    // look up the connection service, up to three attempts
                    while (iBinder == null && retryCount > 0) {
                        iBinder = BinderLookup.getBinder("dalveno.connection");
                        --retryCount;
                    }

                    if (null != iBinder) {
                        DalvenoServiceConnection voipService =
                                DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(iBinder);

                        if (voipService != null) {
                            boolean online = false;
                            retryCount = 3;
                            // A RemoteException counts as a failed attempt. The loop ends on the
                            // first true result or after three attempts.
                            while (!online && retryCount > 0) {
                                try {
                                    online = voipService.isPeerOnline(loginEntry.rid);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                --retryCount;
                            }
                            if (online) {
                                // The login time is reset only when the peer was reported online.
                                UserSettings us = ServiceLocator.getUserSettings();
                                us.resetLoginTime(-1L);
                            }

                        }
                    }
                }

                if (loginEntry != null) {
                    try {
                        boolean ret = LoginApi.logout(loginEntry);
                        Logger.info("jdoe:logout result:" + ret);
                        // When the API returns false, local state is left untouched and the user
                        // stays signed in.
                        if(!ret){
                            DialogUtil.dismissDialog(progressDialog);
                            return;
                        } else {
                            int numContacts = ServiceLocator.getContactManager().getContactCount();
                            ServiceLocator.getAccountManager().logout();
                            // Push handlers are stopped and the call client binding is cleared
                            // only after the account manager has logged out.
                            PushDispatcher.stopAllHandlers();
                            CallManager callRuntimeManager = ServiceLocator.getCallRuntimeManager();
                            if (callRuntimeManager != null) {
                                callRuntimeManager.clearClientBind();
                            }
                            // The entry is kept as the last login; the contacts were counted
                            // while the account was still loaded.
                            ServiceLocator.getGlobalConfig().saveLoginEntry(loginEntry);
                            ServiceLocator.getGlobalConfig().setState(numContacts);
                        }


                    } catch (ApiException e) {
                        // Status -1 stops with a snackbar. Any other API error is printed and the
                        // local cleanup below still runs.
                        if (e.statusNo == -1) {
                            DialogUtil.dismissDialog(progressDialog);
                            ToastUtil.showSnackbar(getActivity(),
                                    R.string.ft, -1);
                            return;
                        }
                        int responseCode = e.responseCode;
                        e.printStackTrace();
                    }
                }

                // clear the local session state
                NotificationManager notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Every notification the app has posted is removed, not only those of this
                // account.
                notificationManager.cancelAll();
                ServiceLocator.unloadUserData();

                AppPreferences globalConfig = ServiceLocator.getGlobalConfig();
                // Session id, login entry and device id are cleared, and the network state is
                // reset to -1.
                globalConfig.setSessionId(null);
                globalConfig.setLoginEntry(null);
                globalConfig.setNetworkState(-1);
                globalConfig.setDeviceId(null);

                Intent intent = new Intent(AppContext.getContext(), CommonPagerActivity.class);
                // The activity is started from the application context, not an activity, so
                // Android requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);

                //notify to close current call
                List<CallStateListener> allListeners = WeakListManager.getInstance().getAllListeners();
                // The manager is cleared after the list is fetched. Each fetched listener then
                // hears onCallHangup, from the last one to the first.
                WeakListManager.getInstance().clearListeners();
                if(null != allListeners && !allListeners.isEmpty()){
                    for(int index = allListeners.size() - 1; index >= 0; --index){
                        CallStateListener listener = allListeners.get(index);
                        listener.onCallHangup();
                    }
                }
                DialogUtil.dismissDialog(progressDialog);

                // Returns to the default page only after the progress dialog has been dismissed.
                LogoutFragment.this.presentDefault();
            }
        });
    }


    /**
     * The progress dialog cannot be cancelled by the back key or an outside touch, so only
     * dismissDialog closes it.
     */
    public Dialog showProgressDialog(int message) {
        if (!isActivityAlive()) {
            return null;
        }
        View content = LayoutInflater.from(getContext()).inflate(R.layout.ku, null);
        TextView tv = (TextView) content.findViewById(R.id.a_v);
        tv.setText(message);
        AppDialog dialog = new AppDialog(getContext(), content);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // The field is cleared after dismissal, so later code cannot dismiss a dialog that
        // belonged to the destroyed view.
        if (progressDialog != null) {
            DialogUtil.dismissDialog(progressDialog);
            progressDialog = null;
        }
        super.onDestroyView();
    }
}
