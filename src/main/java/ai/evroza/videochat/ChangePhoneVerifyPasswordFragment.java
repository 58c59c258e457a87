/*
 * Asks for the account password, verifies it with the server, and on success opens
 * MigrateVerifyFragment with the password and the country code prefix. On creation it focuses the
 * field and starts a KeyboardAdjuster on the scroll view. It also reads the login entry on a
 * worker thread and stores the phone number, without its calling code, and the region code in the
 * pager arguments. Submit copies the field, checks the network and the input, locks the button and
 * runs verification on a PriorityThread, posting the results back to the main thread. The link
 * below the field opens a one-item ListDialog whose item leads to GetBackPhoneFragment.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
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
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class ChangePhoneVerifyPasswordFragment extends AuthBaseFragment implements View.OnClickListener, TextWatcher {

    private Button backButton;
    private Button submitButton;
    private EditText passwordInput;
    private TextView forgotPasswordLink;

    private String password;
    private int attemptCount = 0;

    /**
     * Built the first time the link is clicked and reused after that; it is dismissed and cleared
     * in onDestroyView.
     */
    private ListDialog optionsDialog;
    /**
     * Given the root view, the scroll view and the link; started here and stopped in
     * onDestroyView.
     */
    private KeyboardAdjuster scrollHelper;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setStatusBarColorAndSave(getResources().getColor(R.color.fi));
        View view = inflater.inflate(R.layout.jc, null);

        passwordInput = (EditText) view.findViewById(R.id.w2);
        passwordInput.addTextChangedListener(this);

        submitButton = (Button) view.findViewById(R.id.vo);
        submitButton.setOnClickListener(this);

        backButton = (Button) view.findViewById(R.id.cq);
        backButton.setOnClickListener(this);
        forgotPasswordLink = (TextView) view.findViewById(R.id.z0);
        forgotPasswordLink.setOnClickListener(this);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.ah0);
        scrollHelper = new KeyboardAdjuster(view, scrollView, forgotPasswordLink);
        scrollHelper.start();

        // Runs 300 ms after creation and is skipped if the page was left in the meantime.
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isPagerActive()) {
                    return;
                }
                passwordInput.clearFocus();
                passwordInput.requestFocus();
                KeyboardUtils.showKeyboard(passwordInput);
            }
        }, 300);
        getPagerTracker().source = 7;

        // Runs off the main thread. The calling code is stripped together with one extra leading
        // character: for example, code "44" and number "+441234567890" give substring(3), which is
        // "1234567890". If no calling code is found, only countryCode is stored. A null or
        // too-short number throws and is only logged, and then countryCode is not stored either.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (loginEntry != null) {
                    String callCodeStr = PhoneNumberHelper.getCallingCodeForRegion(loginEntry.regionCode);
                    try{
                        if(!TextUtils.isEmpty(callCodeStr)){
                            String phoneNumber = loginEntry.phoneNumber.substring(callCodeStr.length()+1);
                            putSerializable("phoneNumber", phoneNumber);
                        }
                        putSerializable("countryCode", loginEntry.regionCode);
                    }catch (Throwable e){
                        FileLogger.info("[DEV] " + e.getMessage());
                    }
                }
            }
        });

        WalletReporter.reportToChannel("account_setting", "reset_phone_number_click"
                , "nav_btn_click");
        return view;
    }

    @Override
    public void onDestroyView() {
        passwordInput.clearFocus();
        KeyboardUtils.hideKeyboard(passwordInput);
        // Dismisses the options dialog and drops the reference, so a later click builds a new one.
        DialogUtils.dismissDialog(optionsDialog);
        optionsDialog = null;

        // Stopped and cleared once, so a repeated call does not stop it twice.
        if(scrollHelper != null) {
            scrollHelper.stop();
            scrollHelper = null;
        }
        super.onDestroyView();
    }

    /**
     * Copies the field text into password, which the worker thread reads later.
     */
    private void onDeleteConfirmed() {
        password = passwordInput.getText().toString();
    }

    /**
     * Returns false when offline or when checkInputState rejects the password.
     */
    private boolean registerSmsRetriever() {
        if (!checkNetwork()) {
            return false;
        }

        if (!checkInputState(false, password)) {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v != null ? v.getId() : -1;

        // The keyboard is hidden on every click, before the click is dispatched.
        KeyboardUtils.hideKeyboard(passwordInput);
        if (id == R.id.vo) {
            updateNotificationSwitch();
        } else if (id == R.id.cq) {
            finishPager();
        }else if(id == R.id.z0){
            // The dialog title comes from the application context's string resources.
            String fbBtnTxt = AppContext.getInstance().getString(R.string.a6e);
            bindFacebookToken(fbBtnTxt);
        }
    }

    @Override
    public void finishPager() {
        super.finishPager();
    }

    /**
     * Reports the submit click first, then validates before any network work is done.
     */
    private void updateNotificationSwitch() {
        WalletReporter.reportToChannel("account_setting", "reset_phone_number_click"
                , "input_password_sure_click");

        onDeleteConfirmed();
        if (!registerSmsRetriever()) {
            return;
        }

        setViewLocked(submitButton, true);//防止准备过程中连续触发
        final Dialog dialog = showProgressDialogById(R.string.al);
        (new PriorityThread(new Runnable() {
            public void run() {
                try {
                    submitPassword();
                } finally {
                    // Posted from the finally block, so the dialog is dismissed and the button
                    // unlocked even if submitPassword throws.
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

            // Returns without a request when there is no login entry. The prefix is the country
            // code for the entry's hid, worked out up front for the next page. An ApiException
            // leaves result false and supplies the statusNo shown by showErrorByCode. On success
            // the password is stored in the pager arguments and MigrateVerifyFragment is opened.
            private void submitPassword() {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if(loginEntry == null)
                    return;
                final String prefix = String.valueOf(PhoneNumberHelper.getCountryCodeForHid(loginEntry.hid));
                boolean result = false;
                int statusNo = 0;
                try {
                    result = AccountApi.verifyPassword(loginEntry, password);
                } catch (ApiException ex) {
                    statusNo = ex.statusNo;
                }
                FileLogger.info("status no " + statusNo + ", success " + result);
                if (result) {
                    putSerializable("password", password);
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached() || !isPagerActive()) {
                                return;
                            }
                            // The bundle carries the prefix and the password under the keys that
                            // MigrateVerifyFragment is opened with.
                            Bundle args = new Bundle();
                                    args.putString("extra_key_current_call_perfix", prefix);
                            args.putString("extra_key_target_account_pwd", ChangePhoneVerifyPasswordFragment.this.password);
                            DalvenoContainerActivity.presentFragmentWithAnim(getActivity(),
                                    MigrateVerifyFragment.class, args, 1);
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
        // Status -8 puts focus back on the password field and reopens the keyboard.
        if (statusNo == -8) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || !isPagerActive()) {
                        return;
                    }
                    passwordInput.clearFocus();
                    passwordInput.requestFocus();
                    KeyboardUtils.showKeyboard(passwordInput);
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s){
        // The button is enabled only while the field has text; checkInputState checks the content
        // on submit.
        if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }

    }

    /**
     * Does nothing if the activity is missing or finishing.
     */
    private void bindFacebookToken(String fbBtnTxt){
        Activity activity = this.activity;
        if(activity == null || activity.isFinishing())
            return;
        if(optionsDialog == null){
            optionsDialog = new ListDialog(activity);
            final String itemText = activity.getString(R.string.m6);
            List<String> list = new ArrayList<String>();
            list.add(itemText);
            optionsDialog.setItems(list);
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click is ignored if the activity is gone or the dialog is no longer
                    // showing. Only a match on the single item's text closes the dialog and opens
                    // the GetBackPhoneFragment pager.
                    Activity activity = ChangePhoneVerifyPasswordFragment.this.activity;
                    if (activity == null || activity.isFinishing())
                        return;
                    if (!optionsDialog.isShowing()) {
                        return;
                    }
                    String content = optionsDialog.getItemText(position);
                    if (itemText.equals(content)) {
                        DialogUtils.dismissDialog(optionsDialog);
                        startPager(GetBackPhoneFragment.getTipHeight(), getPagerTag(), 2);
                    }
                }
            };
            optionsDialog.setOnItemClickListener(listener);
        }
        // The title is set on every call, so a reused dialog shows the text passed in this time.
        optionsDialog.setTitleText(fbBtnTxt);
        optionsDialog.show();
    }

    /**
     * Pager key for this page, also returned by getPagerTag and passed as the origin when other
     * pagers are opened from here.
     */
    public static String getTipHeight() {
        return "change_phonenumber_verify_password";
    }

    @Override
    protected String getPagerTag() {
        return getTipHeight();
    }

    @Override
    public String getPagerTitle() {
        return "";
    }

}
