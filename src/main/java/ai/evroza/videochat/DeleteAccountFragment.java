/*
 * Runs the account deletion screen: the user must retype the national part of the signed-in phone
 * number before a server deletion request is made. A confirmation step then runs in
 * CommonPagerActivity and reports back through onActivityResult. On RESULT_OK the fragment logs
 * out on the server, tears down local user data and restarts into CommonPagerActivity. The cached
 * loginEntry is filled lazily on worker threads and read on the main thread. Every path waits for
 * it to be filled before acting.
 */
package ai.evroza.videochat;

import android.support.v4.view.MotionEventCompat;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.account.LoginEditView;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DeleteAccountFragment extends LogoutFragment implements View.OnClickListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadLoginEntry(false) only starts the background fetch, so onCreate never blocks; later
        // steps fetch again if the entry is still null.
        setStatusBarColor(getResources().getColor(R.color.fi));
        loadLoginEntry(false);
        registerSmsRetriever();
    }

    /**
     * Starts the Play Services SMS Retriever so a later code message can be received; success and
     * failure are only logged and change no state.
     */
    private void registerSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(AppContext.getContext()).startSmsRetriever();
        task.addOnSuccessListener(new OnSmsSuccessListener<Void>() {
            @Override
            public void a(Void aVoid) {
                FileLogger.info("【kt】start SMS retriever success.");
            }
        });
        task.addOnFailureListener(new FailureListener() {
            @Override
            public void a(Exception e) {
                FileLogger.info("[kt] start SMS retriever failed." + e);
            }
        });
    }

    /**
     * With doSync true the caller waits on the latch until the worker has run fetchLoginEntry. Any
     * Throwable from the wait, including interruption, is printed and the method returns anyway.
     * With doSync false it returns at once, and an existing entry skips the fetch entirely.
     */
    private void loadLoginEntry(boolean doSync) {
        if (loginEntry == null){
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    fetchLoginEntry();
                    latch.countDown();
                }
            });
            if (doSync){
                try {
                    latch.await();
                }catch (Throwable throwable){
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Only fills loginEntry while it is null, so the first non-null entry is kept for the
     * fragment's life; a null account manager leaves it null for the next caller to retry.
     */
    private void fetchLoginEntry() {
        if (loginEntry == null){
            UserProfileManager profileManager = UserDataManager.getAccountManager();
            if (profileManager != null){
                loginEntry = profileManager.getLoginEntry();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.de, container, false);
        WalletReporter.reportToChannel("account_setting", "delete_account_number_click", "delete_account_show");
        // Returning true makes the root view consume touches its children leave unhandled. The
        // keyboard is hidden once per gesture, on ACTION_UP.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP){
                    KeyboardUtils.hideKeyboard(phoneEditView.getEditTextView());
                }
                return true;
            }
        });
        formattedPhoneView = (LoginEditView) view.findViewById(R.id.ss);
        phoneEditView = (LoginEditView) view.findViewById(R.id.acw);
        nextButton = (Button) view.findViewById(R.id.vo);
        // Next is enabled only while the field holds text; an empty field disables it and greys
        // its label again.
        phoneEditView.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(s)) {
                    nextButton.setClickable(false);
                    nextButton.setTextColor(getResources().getColor(R.color.nd));
                } else {
                    nextButton.setClickable(true);
                    nextButton.setTextColor(getResources().getColor(R.color.f9));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        backButton = (Button) view.findViewById(R.id.cq);
        nextButton.setText(R.string.a7);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The watcher fires only on changes, so the initial empty state is set by hand here.
        nextButton.setTextColor(getResources().getColor(R.color.nd));
        nextButton.setClickable(false);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.ah0);
        View dialpad = view.findViewById(R.id.a1r);
        // Started here and stopped in onDestroyView, which also drops the reference.
        layoutAdjuster = new KeyboardAdjuster(view, scrollView, dialpad);
        layoutAdjuster.start();
        phoneEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int aid, KeyEvent keyEvent) {
                // Reacts to the IME done action (id 6) or the Enter key. For a key event only
                // ACTION_DOWN triggers the check, so one Enter press does not verify twice. The
                // event is consumed either way.
                if (aid == 6 || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        KeyboardUtils.hideKeyboard(nextButton);
                        checkInputAndVerify();
                    }
                    return true;
                }
                return false;
            }
        });
        // The confirmation dialog is shown on every view creation, before the phone number is
        // filled in.
        showConfirmDialog();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // If the entry is already cached the fields fill at once; otherwise it is fetched off the
        // main thread and the fill is posted back only while the activity is alive.
        if (loginEntry != null){
            fillPhoneInfo();
        } else {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    fetchLoginEntry();
                    if (loginEntry != null){
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityAlive()){
                                    fillPhoneInfo();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void fillPhoneInfo() {
        // nationalNumber skips countryCode.length() + 1 leading characters, one more than the
        // code's digits. For example, code "44" on "+447700" gives "7700".
        fullPhoneNumber = PhoneNumberHelper.hidToInternationalNumber(loginEntry.hid);
        countryCode = String.valueOf(PhoneNumberHelper.getCountryCodeForHid(loginEntry.hid));
        if (!TextUtils.isEmpty(countryCode) ){
            formattedPhoneView.setEditText(AlarmOptionTable.findTitleByCount(getHostActivity(), countryCode));
            phoneEditView.setTitleText("+" + countryCode);
        }
        nationalNumber = fullPhoneNumber.substring(countryCode.length() + 1);
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            getHostActivity().finish();
        } else if (nextButton == v) {
            checkInputAndVerify();
        }
    }

    /**
     * The input is read on the main thread before the worker runs. The worker only refreshes
     * loginEntry, and the comparison runs back on the main thread. If nationalNumber is still
     * unset, every input fails and shows the snackbar.
     */
    private void checkInputAndVerify() {
        final CharSequence inputText = phoneEditView.getEditText();
        if (!TextUtils.isEmpty(inputText)) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    fetchLoginEntry();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityAlive()) {
                                // Plain text equality, so spaces or a typed country prefix make
                                // the match fail.
                                if (!TextUtils.isEmpty(nationalNumber) && TextUtils.equals(nationalNumber, inputText)) {
                                    deleteAccount();
                                } else {
                                    SnackbarUtils.showSnackbar(getHostActivity(), R.string.rq, -1);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The request runs on its own thread, and only a cached loginEntry starts it; with none,
     * nothing happens and no dialog appears. The progress dialog is replaced on the main thread
     * and stays up for at least three seconds. The result then opens the confirmation page or
     * offers a retry.
     */
    private void deleteAccount(){
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                fetchLoginEntry();
                final long startTime = System.currentTimeMillis();
                if (loginEntry != null) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityAlive()) {
                                DialogUtils.dismissDialog(loadingDialog);
                                loadingDialog = showProgressDialog(R.string.mu);
                            }
                        }
                    });
                    final long requestTime = System.currentTimeMillis();
                    // The Play Services version name goes with the request, or "0" when that
                    // package is not found.
                    String v = getAppVersionName(AppContext.getContext(), "com.google.android.gms");
                    boolean canShowErrorTipDialog = true;
                    // b ends true when the call returns without throwing. It is also true when
                    // verifyCode ends above 99999; a thrown exception with a lower code leaves it
                    // false and leads to the retry dialog.
                    int verifyCode = -1;
                    try {
                        verifyCode = AccountApi.deleteAccount(loginEntry, requestTime, v);
                        FileLogger.info("devuser, verifyCode = " +verifyCode);
                    } catch (Exception e) {
                        canShowErrorTipDialog = false;
                        FileLogger.info("get verifyCode failed:" + e.getMessage());
                    } finally {
                        if (verifyCode > 99999) {
                            canShowErrorTipDialog = true;
                        }
                        final boolean b = canShowErrorTipDialog;
                        // keep the progress dialog visible for at least 3 seconds
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                long now = System.currentTimeMillis();
                                // For example, if 1200 ms have passed since startTime, goToNext is
                                // delayed by 1800 ms; at 3000 ms or more it runs at once.
                                long gap = now - startTime;
                                if (gap < 3000) {
                                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            goToNext(requestTime);
                                        }
                                    }, (int) (3000 - gap));
                                } else {
                                    goToNext(requestTime);
                                }
                            }

                            private void goToNext(long requestTime) {
                                // The dialog is dismissed even if the activity is gone, so it does
                                // not outlive the screen.
                                DialogUtils.dismissDialog(loadingDialog);
                                if (isActivityAlive()) {
                                    if (b) {
                                        Intent intent = new Intent(activity, CommonPagerActivity.class);
                                        intent.putExtra("extra_str_main_pager",
                                                VerifyCodeFragment.getTipHeight());
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("action_get_rid", requestTime);
                                        bundle.putString("extra_verify_phone_number", loginEntry.phoneNumber);
                                        intent.putExtra("extra_arguments", bundle);
                                        // Request code 1 is the only one onActivityResult acts on,
                                        // and requestTime travels as "action_get_rid".
                                        startActivityForResult(intent, 1);
                                    } else {
                                        loadingDialog = showDialogWithResIds(R.string.aic, R.string.rj,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Retrying reruns the whole request, including the
                                                        // new progress dialog and the three-second minimum.
                                                        deleteAccount();
                                                    }
                                                }, R.string.bb, null);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; a result other than RESULT_OK leaves the account
        // untouched.
        if (requestCode != 1) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    performDeletion();
                }
            });
        }
    }

    private void performDeletion() {
        loadingDialog = showProgressDialog(R.string.o6);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh entry is read here instead of the cached field. A null entry skips every
                // server step but still clears local data and restarts.
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (loginEntry != null) {
                    // step 1: check is online
                    IBinder binder = null;
                    // Up to three lookups with no pause between them; a null binder skips the
                    // online check but still goes on to logout.
                    int triedCnt = 3;
                    while (binder == null && triedCnt > 0) {
                        binder = ServiceInteractor.getBinder("dalveno.connection");
                        --triedCnt;
                    }
                    if (binder != null) {
                        DalvenoServiceConnection connection = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(binder);
                        boolean online = false;
                        if (connection != null) {
                            int count = 3;
                            // Up to three isPeerOnline calls; a RemoteException counts as one
                            // failed try.
                            while (!online && count > 0) {
                                try {
                                    online = connection.isPeerOnline(loginEntry.rid);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                --count;
                            }
                            // Only an online peer has its web cookie user cleared, its friend-list
                            // refresh time reset to -1 and its coin summary dropped.
                            if (online) {
                                AppSettings appSettings = UserDataManager.getUserSettings();
                                if(appSettings != null) {
                                    appSettings.setWebCookieUser("");
                                    appSettings.setRefreshFriendListTime(-1L);
                                }
                                YeeWalletManager ywm = UserDataManager.getWalletManager();
                                if (ywm!=null) {
                                    ywm.setCoinSummary(null);
                                }
                            }
                        }
                    }
                    try {
                        // A false result dismisses the progress dialog and stops, so no local data
                        // is cleared and the page stays open.
                        boolean ok = LoginApi.logout(loginEntry);
                        if (!ok) {
                            dismissLoadingDialog();
                            return;
                        }
                        // The friend count is read before the account manager logs out, then
                        // stored in the global config along with the last login entry.
                        int frinedCount = UserDataManager.getContactManager().getFriendsCount();
                        UserDataManager.getAccountManager().logout();
                        PushDispatcher.stopAllHandlers();
                        CallManager c = UserDataManager.getCallRuntimeManager();
                        if(c != null) {
                            c.clearClientBind();
                        }

                        UserDataManager.getGlobalConfig().saveLastLoginEntry(loginEntry);

                        FileLogger.info("friendsCount:" + frinedCount);
                        UserDataManager.getGlobalConfig().setFriendsCount(frinedCount);
                    } catch (ApiException e) {
                        // Only status -1 shows a message. Every ApiException dismisses the dialog
                        // and aborts before local cleanup.
                        if (e.statusNo == -1) {
                            SnackbarUtils.showSnackbar(contentView, R.string.ft, -1);
                        }
                        e.printStackTrace();
                        dismissLoadingDialog();
                        return;
                    }
                }
                // Local teardown runs in order: notifications, user data, call listeners, file
                // transfers, then the stored account id, entry, status (-1) and token.
                dismissNotifications();
                UserDataManager.unloadUserData();
                clearLocalData();
                FileTransferManager.INSTANCE.taskQueue.cancelAll();
                FileTransferManager.INSTANCE.progressTracker.reset();
                UserDataManager.getGlobalConfig().setAccountId((String) null);
                UserDataManager.getGlobalConfig().setLoginEntry((LoginEntry) null);
                UserDataManager.getGlobalConfig().setLoginStatus(-1);
                UserDataManager.getGlobalConfig().setLoginToken((String) null);
                Context context = AppContext.getContext();
                Intent intent = new Intent(context, CommonPagerActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                finishPage();
            }
        });
    }

    /**
     * Posted to the main thread because performDeletion calls this from a worker.
     */
    private void dismissLoadingDialog() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * Cancels every notification this app has posted, through the application context.
     */
    private void dismissNotifications() {
        Context context = AppContext.getContext();
        Activity activity = getHostActivity();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    private void clearLocalData() {
        // Listeners are copied and the list cleared before any callback runs. Callbacks therefore
        // cannot add to or alter the list being walked.
        List<CallStateListener> callStateListeners = WeakListManager.getInstance().getAllListeners();
        WeakListManager.getInstance().clearListeners();

        if (callStateListeners == null || callStateListeners.isEmpty()) {
            return;
        }
        // notify from the last listener to the first
        for (int i = callStateListeners.size() - 1; i >= 0; --i) {
            callStateListeners.get(i).onCallHangup();
        }
    }

    @Override
    public void onDestroyView() {
        // Both dialogs are dismissed and nulled so none outlives the view. The keyboard adjuster
        // is stopped before the superclass tears the view down.
        DialogUtils.dismissDialog(loadingDialog);
        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = null;
        loadingDialog = null;

        KeyboardUtils.hideKeyboard(phoneEditView.getEditTextView());
        layoutAdjuster.stop();
        layoutAdjuster = null;
        super.onDestroyView();
    }

    private void showConfirmDialog() {
        String title = AppContext.getContext().getString(R.string.a0v);
        String msg = AppContext.getContext().getString(R.string.a0u);
        String positive = AppContext.getContext().getString(R.string.bb);
        confirmDialog = showTwoButtonDialog(title, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes loginEntry as it is when the button is pressed, which may still be null
                // if the fetch has not finished.
                logout(loginEntry);
            }
        }, positive, null);
        confirmDialog.setButtonStyle(2,3);
    }

    /**
     * Reads versionName for any package, including uninstalled ones kept on the device. A missing
     * package is logged and reported as "0", so the result is never the initial empty string.
     */
    private String getAppVersionName(Context context, String packagerName) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packagerName, PackageManager.GET_UNINSTALLED_PACKAGES);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.error("[kt] check the application version has occurred exception");
            e.printStackTrace();
            versionName = "0";
        }
        return versionName;
    }

    @Override
    public String getPageName() {
        return "delAccountFragment";
    }

    /**
     * Written from worker threads by fetchLoginEntry and read on the main thread; it never returns
     * to null once set.
     */
    private LoginEntry loginEntry;
    private KeyboardAdjuster layoutAdjuster = null;

    private LoginEditView formattedPhoneView;
    private LoginEditView phoneEditView;
    private Button nextButton, backButton;
    private Dialog loadingDialog;
    private AppDialog confirmDialog;
    /**
     * Set only by fillPhoneInfo; until then the number check in checkInputAndVerify cannot pass.
     */
    private String fullPhoneNumber;
    private String countryCode;
    private String nationalNumber;
}
