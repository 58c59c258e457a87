/*
 * A screen that moves the logged-in account to a new phone number. onCreate reads the current call
 * prefix and target password from the arguments, finishes if the prefix is missing, and starts
 * loading the login entry in the background. The user picks a country through
 * CountryPickerFragment (request 0) and types a number. Submitting validates and normalises the
 * number, may ask for confirmation, then calls PhoneNumberChanger on a PriorityThread and opens a
 * verify-code pager (request 1) with a reset id. When that pager returns RESULT_OK,
 * resetAccountAndRestart logs out, clears the stored account state and reopens
 * CommonPagerActivity. progressDialog2 is shared by these steps.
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
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.account.LoginEditView;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MigrateVerifyFragment extends LogoutFragment implements View.OnClickListener {
    private Button                 submitButton;
    /**
     * The migration and the reset both use this dialog; it is dismissed in their finally blocks
     * and again in onDestroy.
     */
    private Dialog                 progressDialog2;

    private LoginEditView          countryCodeEdit;
    private TextView               countryCodeText;
    private LoginEditView          phoneNumberEdit;
    private LoginEditView          pinEdit;
    /**
     * Cached login entry; it may be written from a dispatcher thread by loadLoginEntry.
     */
    private LoginEntry           loginEntry;

    /**
     * It is joined to the typed number and parsed with Long.valueOf, so submission only succeeds
     * while it holds digits alone.
     */
    private String                 callPrefix;
    private String phoneNumber;
    private String encodedPhoneId;
    /**
     * Taken from the arguments and passed unchanged to PhoneNumberChanger.changePhoneNumber.
     */
    private String targetAccountPassword;
    private KeyboardAdjuster keyboardHelper   = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argBundle = getArguments();
        callPrefix = argBundle == null ? null : argBundle
                .getString("extra_key_current_call_perfix");
        targetAccountPassword = argBundle == null ? null : argBundle
                .getString("extra_key_target_account_pwd");
        // finish is requested, but onCreate still goes on to loadLoginEntry.
        if(TextUtils.isEmpty(callPrefix)) {
            FileLogger.info("mTargetCallPerfix is empty!");
            finish();
        }

        loadLoginEntry(false);
    }

    /**
     * Returns at once if an entry is cached. Otherwise it fetches on ThreadDispatcher, and with
     * wait set it blocks the caller until the fetch ends. onCreate calls it without waiting;
     * migrateAccount calls it with wait from its worker thread.
     */
    private void loadLoginEntry(final boolean wait) {
        if (loginEntry != null) {
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserProfileManager accountManager = ServiceLocator.getAccountManager();
                if (accountManager != null) {
                    // Checked again because an earlier call may have filled the entry while this
                    // task was queued.
                    if (loginEntry == null) {
                        loginEntry = accountManager.getLoginEntry();
                    }
                }
                // Counted down even when the account manager is null, so a waiting caller is never
                // left blocked by a missing manager.
                latch.countDown();
            }
        });
        try {
            if (wait) {
                latch.await();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar titleBar) {
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(R.string.rw);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dh, container, false);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any tap that ends on the background hides the keyboard for both fields;
                // returning true consumes the touch.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                    KeyboardUtils.hideKeyboard(phoneNumberEdit.getEditTextView());
                    KeyboardUtils.hideKeyboard(pinEdit.getEditTextView());
                }
                return true;
            }
        });

        countryCodeEdit = (LoginEditView) rootView.findViewById(R.id.sr);
        countryCodeText = (TextView) rootView.findViewById(R.id.tr);

        phoneNumberEdit = (LoginEditView) rootView.findViewById(R.id.acw);
        pinEdit = (LoginEditView) rootView.findViewById(R.id.aek);
        countryCodeEdit.setOnClickListener(this);
        submitButton = (Button) rootView.findViewById(R.id.qu);
        submitButton.setOnClickListener(this);
        phoneNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Enter only hides the keyboard and consumes the event; it does not
                // submit.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    KeyboardUtils.hideKeyboard(submitButton);
                    return true;
                }
                return false;
            }
        });

        // the root view itself is the scroll container
        keyboardHelper = new KeyboardAdjuster(rootView, (ScrollView) rootView, submitButton);
        keyboardHelper.start();

        WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "reset_login_show");

        return rootView;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // With a known prefix, shows the country name it resolves to and "+prefix" as the number
        // field's title.
        if(!TextUtils.isEmpty(callPrefix)) {
            String selectedCountry = AlarmOptionTable.findTitleByCount(getActivity(),
                    callPrefix);
            countryCodeEdit.setEditText(selectedCountry);
            phoneNumberEdit.setTitleText("+" + callPrefix);
        }
    }

    @Override
    public void onClick(View v) {
        if (submitButton == v){
            WalletReporter.reportToChannel("account_setting", "reset_phone_number_click", "reset_login_validcode_click");
            submitPhoneNumber();
        } else if (countryCodeEdit == v){
            openCountrySelector();
        }
    }

    /**
     * Steps: build the full number, reject an empty one or one equal to the label text, resolve
     * the region, check the cutoff, normalise, check the network, then migrate, asking first if
     * the number looks implausible.
     */
    private void submitPhoneNumber() {
        this.phoneNumber = phoneNumberEdit.getEditText().toString();
        encodedPhoneId = null;
        String pid = "";
        if(!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(callPrefix)) {
            pid = callPrefix + phoneNumber;
        }
        // Empty when either the number or the prefix is empty, e.g. prefix 86 with no number.
        if(TextUtils.isEmpty(pid)){
            if(DebugFlags.logEnabled) {
                FileLogger.info("pid is empty:" + pid);
            }
            return;
        }

        String pidNew = "+" + pid;
        String pidOld = countryCodeText.getText().toString();
        // For prefix 86 and number 13800000000 this compares "+8613800000000" with the label text;
        // if they match, a snackbar is shown and nothing is sent.
        if(TextUtils.equals(pidOld, pidNew)){
            SnackbarUtils.showSnackbar(getActivity(), R.string.s3, -1);
            return;
        }

        try {
            // Long.valueOf rejects non-digits and values beyond long range, e.g. "86abc", and that
            // shows the mq snackbar.
            encodedPhoneId = PhoneNumberHelper.getRegionForPid(Long.valueOf(pid));
        } catch (NumberFormatException e) {
            SnackbarUtils.showSnackbar(getActivity(), R.string.mq, -1);
            return;
        }

        if( !checkNotBeforeCutoff() ) {
            return;
        }

        String parsedPhoneNumber = parseNumber(encodedPhoneId, phoneNumber);
        if(TextUtils.isEmpty(parsedPhoneNumber)){
            return;
        }

        // The normalised number replaces the typed one; migrateAccount later joins it with
        // callPrefix again.
        phoneNumber = parsedPhoneNumber;
        if(!checkNetworkConnected()) {
            return;
        }

        // A number not judged possible for the region gets a confirmation dialog; its positive
        // button migrates anyway and its negative button does nothing.
        if( !PhoneNumberHelper.isPossibleNumber2(phoneNumber, encodedPhoneId)) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    showDialogWithResIds(R.string.a5t, R.string.a5r, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            migrateAccount();
                        }
                    }, R.string.bb, null);
                }
            });
            return;
        }

        migrateAccount();
    }

    private void openCountrySelector(){
        Bundle argBundle = new Bundle();
        // The current prefix is sent to the picker, and its answer comes back under request code
        // 0.
        argBundle.putString("extra_int_country_code", callPrefix);
        DalvenoContainerActivity.presentFragmentFromFragment(this, CountryPickerFragment.class, argBundle, 0);
    }

    /**
     * Shows progress, then on a worker thread waits for the login entry. Without a logged-in entry
     * it dismisses progress and shows the n0 snackbar.
     */
    private void migrateAccount() {
        progressDialog2 = showProgressDialog(R.string.aq);
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                loadLoginEntry(true);
                if (loginEntry != null && loginEntry.isLoggedIn()) {
                    try {
                        // The same timestamp is sent to changePhoneNumber and to the verify pager
                        // as "action_get_rid".
                        long resetId = System.currentTimeMillis();
                        // A NumberFormatException here falls into the generic catch, which logs
                        // it and shows an error.
                        long newPhoneNumber= Long.valueOf(callPrefix + phoneNumber);
                        String version = getAppVersionName(AppContext.getContext(), "com.google.android.gms");
                        // The returned state is only logged; the verify pager opens whatever its
                        // value is.
                        int accountState = PhoneNumberChanger.changePhoneNumber(loginEntry, resetId, newPhoneNumber, targetAccountPassword, version);

                        FileLogger.info("accountState:"+accountState);

                        Intent intent = new Intent(containerActivity, CommonPagerActivity.class);
                        intent.putExtra("extra_str_main_pager", PhoneVerifyCodeFragment.getTipHeight());
                        Bundle bundle = new Bundle();
                        bundle.putLong("action_get_rid", resetId);
                        intent.putExtra("extra_arguments", bundle);
                        // Request code 1 leads to onActivityResult, which runs the account reset
                        // on RESULT_OK.
                        startActivityForResult(intent, 1);
                    } catch ( ApiException e) {
                        FileLogger.info("migrate account failed:"+e.getMessage());
                        ErrorToaster.showToast(getActivity(),e.statusNo);
                    } catch (Exception e) {
                        FileLogger.info("migrate account failed:"+e.getMessage());
                        SnackbarUtils.showSnackbar(getActivity(), R.string.mq, -1);
                    } finally {
                        DialogUtils.dismissDialog(progressDialog2);
                    }
                }else{
                    DialogUtils.dismissDialog(progressDialog2);
                    SnackbarUtils.showSnackbar(getActivity(), R.string.n0, -1);
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 comes from the country picker and request 1 from the verify-code pager; any
        // result other than RESULT_OK is ignored.
        switch(requestCode){
            case 0:{
                if(resultCode != Activity.RESULT_OK) return;
                String prefix = data.getStringExtra("extra_string_country_call_prefix");
                String countryCode = data.getStringExtra("extra_int_country_code");
                String countryName = data.getStringExtra("extra_string_country_name");
                // The prefix changes only when a country code came back and the number field
                // exists; the country name is applied on its own.
                if (!TextUtils.isEmpty(countryCode) && phoneNumberEdit != null) {
                    // Without a prefix from the picker, one is derived from the region code and
                    // stored as digits only.
                    if (TextUtils.isEmpty(prefix)) {
                        prefix = "" + PhoneNumberHelper.getCallingCodeForRegion(countryCode);
                    }
                    phoneNumberEdit.setTitleText(prefix);
                    callPrefix = prefix;
                }

                if (!TextUtils.isEmpty(countryName) && countryCodeEdit != null) {
                    countryCodeEdit.setEditText(countryName);
                }
                break;
            }
            case 1:{
                if(resultCode != Activity.RESULT_OK) return;
                resetAccountAndRestart();
                break;
            }
        }
    }


    @Override
    public void onDestroy() {
        // Uses phoneNumberEdit, pinEdit and keyboardHelper without null checks, so it expects
        // onCreateView to have run.
        super.onDestroy();

        DialogUtils.dismissDialog(progressDialog2);
        KeyboardUtils.hideKeyboard(phoneNumberEdit.getEditTextView());
        KeyboardUtils.hideKeyboard(pinEdit.getEditTextView());
        keyboardHelper.stop();
        keyboardHelper = null;
    }

    @Override
    public String getPageName() {
        return "migrateVerifyFragment";
    }

    //退出当前账号并重新启动
    private void resetAccountAndRestart() {
        // Replaces any migration progress dialog with the logout one.
        DialogUtils.dismissDialog(progressDialog2);
        progressDialog2 = showProgressDialog(R.string.o6);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When there is no login entry, server logout is skipped, but the local
                    // clean-up and restart below still run.
                    LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                    if (loginEntry != null) {
                        // bindTimes copies this count, so both the binder lookup and the online
                        // check get up to 3 attempts each.
                        int tryTimes = 3;
                        IBinder binder = null;
                        int bindTimes = tryTimes;
                        while (binder == null && bindTimes > 0) {
                            binder = BinderLookup.getBinder("dalveno.connection");
                            bindTimes--;
                        }
                        if (binder != null) {
                            DalvenoServiceConnection service = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(binder);
                            if (service != null) {
                                boolean isOnline = false;
                                while (!isOnline && tryTimes > 0) {
                                    try {
                                        // A RemoteException is printed and counts as a used
                                        // attempt.
                                        isOnline = service.isPeerOnline(loginEntry.rid);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    tryTimes--;
                                }

                                // Cached web cookie user, friend list refresh time and coin
                                // summary are cleared only if the peer is reported online.
                                if (isOnline) {
                                    AppSettings userSettings = ServiceLocator.getUserSettings();
                                    if (userSettings != null) {
                                        userSettings.setWebCookieUser("");
                                    }
                                    ServiceLocator.getUserSettings().setRefreshFriendListTime(-1L);
                                    YeeWalletManager walletManager = ServiceLocator.getWalletManager();
                                    if (walletManager != null) {
                                        walletManager.setCoinSummary(null);
                                    }
                                }
                            }
                        }

                        try {
                            boolean logoutSuccess = LoginApi.logout(loginEntry);
                            if (!logoutSuccess) {
                                // Returning here still runs the finally block that dismisses
                                // progress, but skips listener release, config clearing and the
                                // restart.
                                return;
                            }
                            // Read before the account manager logs out, then saved into the global
                            // config afterwards.
                            int friendsCount = ServiceLocator.getContactManager().getFriendsCount();
                            ServiceLocator.getAccountManager().logout();

                            PushDispatcher.stopAllHandlers();

                            CallManager callManager = ServiceLocator.getCallRuntimeManager();
                            if (callManager != null) {
                                callManager.clearClientBind();
                            }

                            ServiceLocator.getGlobalConfig().saveLastLoginEntry(loginEntry);

                            FileLogger.info("friendsCount:" + friendsCount);
                            ServiceLocator.getGlobalConfig().setFriendsCount(friendsCount);
                        } catch (ApiException e) {
                            // Only status -1 gets a snackbar; every ApiException stops the reset.
                            if (e.statusNo == -1) {
                                SnackbarUtils.showSnackbar(getActivity(), R.string.ft, -1);
                            }
                            e.printStackTrace();
                            return;
                        }
                    }

                    cancelNotifications();

                    ServiceLocator.reset();
                } finally {
                    DialogUtils.dismissDialog(progressDialog2);
                }

                releaseListeners();

                // After the services are reset, pending file transfers are cancelled and the
                // stored account id, login entry, state (-1) and session token are cleared.
                FileTransferManager.INSTANCE.taskQueue.cancelAll();

                ServiceLocator.getGlobalConfig().setAccountId((String) null);
                ServiceLocator.getGlobalConfig().setLoginEntry((LoginEntry) null);
                ServiceLocator.getGlobalConfig().setAccountState(-1);
                ServiceLocator.getGlobalConfig().setSessionToken((String) null);

                // 退出之后重新打开主页面
                final Context context = AppContext.getContext();
                Intent intent = new Intent(context, CommonPagerActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                finish();
            }
        });
    }

    private void cancelNotifications() {
        Context context = AppContext.getContext();
        DalvenoContainerActivity activity = containerActivity;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private void releaseListeners() {
        // Takes the list, clears the registry, then calls onCallHangup on each taken listener from
        // last to first.
        List<CallStateListener> listeners =
                WeakListManager.getInstance().getAllListeners();
        WeakListManager.getInstance().clearListeners();
        if (listeners != null && !listeners.isEmpty()) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onCallHangup();
            }
        }
    }

    /**
     * Returns "0" and logs when the package is not installed.
     */
    private String getAppVersionName(Context context, String packageName) {
        String versionName = "0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, 8192);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.error("[hb] check the application version has occurred exception");
            e.printStackTrace();
        }

        return versionName;
    }


}
