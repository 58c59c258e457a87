/*
 * A screen where the logged-in user types the current and a new password and submits a password
 * change. onCreateView wires the views and focuses the old-password field after a short delay. It
 * also reads the login entry on a background thread and stores the phone number, without its
 * calling code, and the region code as serializable values. The text watcher enables the confirm
 * button only while both fields hold text. A confirm click snapshots the fields, runs the checks
 * in registerSmsRetriever, then calls AccountApi on a PriorityThread and posts the result back to
 * the main thread.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for both password fields and for the confirm, cancel and
 * send-code views, so onClick and afterTextChanged see every event.
 */
public class ChangePasswordFragment extends AuthBaseFragment implements TextWatcher, View.OnClickListener{
    private Button              confirmButton;
    private Button              cancelButton;
    private KeyboardAdjuster        scrollHelper;
    private TextView sendCodeButton;
    private EditText oldPasswordEdit;
    private EditText       newPasswordEdit;

    /**
     * Snapshot of the field text taken on confirm; the worker thread in updateNotificationSwitch
     * reads these fields rather than the EditText views.
     */
    private String              oldPassword;
    private String              newPassword;
    /**
     * Created lazily on the first send-code click, reused after that, and dismissed and nulled in
     * onDestroy.
     */
    private ListDialog    menuDialog;
    /**
     * Handed to handleErrorCode as the last validation step; it starts at 0.
     */
    private int lastStatusNo          = 0;


    @Override
    public String getPagerTitle() {
        return "pwEnterPW";
    }

    @Override
    public String getPagerTag() {
        // Same string as the static getTipHeight, so the pager tag, the error-display tag and the
        // origin tag given to the recovery pager all match.
        return getTipHeight();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setStatusBarColorAndSave(getResources().getColor(R.color.fi));

        // Inflated with a null parent, which is what the InflateParams suppression covers; the
        // layout root's params are not resolved against a container.
        final View rootView = inflater.inflate(R.layout.jk, null);
        confirmButton = (Button) rootView.findViewById(R.id.vo);
        cancelButton = (Button) rootView.findViewById(R.id.cq);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        oldPasswordEdit = (EditText) rootView.findViewById(R.id.acp);
        newPasswordEdit = (EditText) rootView.findViewById(R.id.aco);
        // Both fields share one watcher, so a change in either one re-evaluates the confirm
        // button.
        oldPasswordEdit.addTextChangedListener(this);
        newPasswordEdit.addTextChangedListener(this);

        sendCodeButton = (TextView) rootView.findViewById(R.id.z0);
        sendCodeButton.setOnClickListener(this);

        ScrollView verifyScrollView = (ScrollView) rootView.findViewById(R.id.ah0);
        // Started here and stopped in onDestroy, which ties the helper's lifetime to the fragment.
        scrollHelper = new KeyboardAdjuster(rootView, verifyScrollView, sendCodeButton);
        scrollHelper.start();

        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                // The 300 ms delay means the fragment may be gone by now; the runnable returns
                // instead of touching a detached view.
                if( isDetached() || !isPagerActive()) {
                    return;
                }
                // Clearing focus first makes requestFocus take effect even if the field already
                // had focus.
                oldPasswordEdit.clearFocus();
                oldPasswordEdit.requestFocus();
                KeyboardUtils.showKeyboard(oldPasswordEdit);
            }
        }, 300);

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                if( loginEntry != null) {
                    String prefixCode = PhoneNumberHelper.getCallingCodeForRegion(loginEntry.regionCode);
                    try {
                        if (!TextUtils.isEmpty(prefixCode)) {
                            // Drops the calling code plus one more leading character, e.g. code 86
                            // and stored number +8613800000000 give 13800000000.
                            String parsedStr = loginEntry.phoneNumber.substring(prefixCode.length() + 1);
                            putSerializable("phoneNumber", (Serializable) parsedStr);
                        }
                        putSerializable("countryCode", (Serializable) loginEntry.regionCode);
                    } catch (Throwable e){
                        FileLogger.info("[KAI] " + e.getMessage());
                    }
                }
            }
        });

        activity.pagerFrom = 5;

        return rootView;
    }

    /**
     * Must run before registerSmsRetriever and before the worker thread starts, since both read
     * oldPassword and newPassword.
     */
    private void onDeleteConfirmed(){
        oldPassword = oldPasswordEdit.getText().toString();
        newPassword = newPasswordEdit.getText().toString();
    }

    /**
     * Checks run in order (network, old password, new password, handleErrorCode), and the first
     * failure returns false and stops the submission.
     */
    private boolean registerSmsRetriever(){
        if (!checkNetwork()) {
            return false;
        }

        if(!checkInputState(true, true, oldPassword)) {
            return false;
        }

        if(!checkInputState(false, newPassword)) {
            return false;
        }

        return handleErrorCode(getTipHeight(), lastStatusNo);
    }

    @Override
    public void onPause() {
        super.onPause();

        KeyboardUtils.hideKeyboard(oldPasswordEdit);
        KeyboardUtils.hideKeyboard(newPasswordEdit);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches none of the three ids, so nothing happens.
        int viewId = v != null ? v.getId() : -1;
        if (viewId == R.id.vo) {
            updateNotificationSwitch();
        } else if (viewId == R.id.cq) {
            finishPager();
        } else if(viewId == R.id.z0){
            bindFacebookToken(AppContext.getContext().getString(R.string.a6e));
        }
    }

    /**
     * Flow: snapshot the fields, validate, lock the confirm button, show progress, then run the
     * change off the main thread.
     */
    private void updateNotificationSwitch(){
        onDeleteConfirmed();

        if(!registerSmsRetriever()){
            return;
        }

        // Locked so a second tap cannot start a parallel request; the finally block posts the
        // unlock.
        setViewLocked(confirmButton, true);

        final Dialog progressDialog = showProgressDialogById(R.string.l6);
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    changePassword();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the UI work if the fragment left while the request ran.
                            if( isDetached() || !isPagerActive()) {
                                return;
                            }

                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            setViewLocked(confirmButton, false);
                        }
                    });
                }
            }

            // Runs on the worker thread. A false result without an ApiException leaves statusNo at
            // 0, and that 0 is then passed to showErrorByCode.
            private void changePassword() {
                LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                boolean md5Success = false;
                int statusNo = 0;
                try {
                    md5Success = AccountApi.changePassword(
                            loginEntry, oldPassword, newPassword);
                } catch (ApiException e) {
                    statusNo = e.statusNo;
                }

                if (md5Success) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // On success the pager closes when the confirmation dialog is
                            // dismissed; there is no detached check on this path.
                            Dialog dialog = showConfirmDialogAndExit(R.string.l4, R.string.kt);
                            if (dialog != null) {
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finishPager();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Copied to a final local so the anonymous Runnable can capture it.
                    final int finalStatusNo = statusNo;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if( isDetached() || !isPagerActive()) {
                                return;
                            }

                            showErrorByCode(getTipHeight(), finalStatusNo);
                        }
                    });
                }
            }

        }).start();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads both fields instead of s, because s holds only the field that changed.
        String oldPw = oldPasswordEdit.getText().toString();
        String newPw = newPasswordEdit.getText().toString();
        if (!TextUtils.isEmpty(oldPw) && !TextUtils.isEmpty(newPw)) {
            confirmButton.setTextColor(getResources().getColor(R.color.ew));
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setTextColor(getResources().getColor(R.color.fy));
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Shows a one-item list dialog with the given title; it returns early if the host activity is
     * null or finishing.
     */
    private void bindFacebookToken(String title){
        final Activity activity = this.activity;
        if(activity == null || activity.isFinishing()){
            return;
        }

        // Built only once; the click listener captures actionText for comparison with later
        // clicks.
        if(menuDialog == null) {
            menuDialog = new ListDialog(activity);
            final String actionText = activity.getString(R.string.m6);
            List<String> items = new ArrayList<>();
            items.add(actionText);
            menuDialog.setItems(items);

            menuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Activity activity = ChangePasswordFragment.this.activity;
                    // A click that arrives after the dialog closed or the activity began finishing
                    // is ignored.
                    if(activity == null || activity.isFinishing() || !menuDialog.isShowing()){
                        return;
                    }

                    final String itemText = menuDialog.getItemText(position);
                    if(actionText.equals(itemText)) {
                        DialogUtils.dismissDialog(menuDialog);
                        // Opens the GetBackPhoneFragment pager, passing this pager's tag as its
                        // origin.
                        startPager(GetBackPhoneFragment.getTipHeight(), getPagerTag(), 2);
                    }

                }
            });
        }

        menuDialog.setTitleText(title);
        menuDialog.show();
    }
    @Override
    public void onDestroy() {
        DialogUtils.dismissDialog(menuDialog);
        menuDialog = null;

        if(scrollHelper != null) {
            scrollHelper.stop();
            scrollHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void finishPager() {
        super.finishPager();
    }

    /**
     * Static so other pagers can address this one by tag without an instance.
     */
    public static String getTipHeight(){
        return "change_password";
    }

}
