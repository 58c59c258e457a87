/*
 * Collects a numeric wallet password and, depending on showMode, hands it to the host, has it
 * typed twice and sends it to the wallet service, or checks it against the service first. Each
 * completed entry from WalletPasswordEditText arrives in onPasswordComplete, which either calls
 * InputListener directly, starts a timed check in submitWithTimeout, or goes through handleInput
 * for the double-entry step. handleInput then calls setPassword, modifyPassword, verifyPassword or
 * authorizePassword. Those calls run on the TaskRunner supplied through setSafeLoader, so it must
 * be set before any mode that contacts the service. Each call shows a cancellable loading dialog,
 * and outcomes reach SetFinishListener as integer result codes. firstInput, waitingConfirm and
 * firstPassword carry state between successive entries.
 */
package com.dalveno.ui.wallet.password.view;

import ai.evroza.videochat.BroadcastHelper;
import ai.evroza.videochat.ConfirmDialog;
import ai.evroza.videochat.CountTimeInfo;
import ai.evroza.videochat.DialogHelper;
import ai.evroza.videochat.DialogUtils;
import ai.evroza.videochat.FormatUtils;
import ai.evroza.videochat.NetworkMonitor;
import ai.evroza.videochat.R;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.TaskCallback;
import ai.evroza.videochat.TaskRunner;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.UserProfileManager;
import ai.evroza.videochat.DonateConfig;
import ai.evroza.videochat.YeeWalletManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;

public class WalletPasswordView extends LinearLayout implements View.OnClickListener, WalletPasswordEditText.PasswordListener{
    private Context context;
    public WalletPasswordEditText passwordEdit;
    public TextView title;
    public TextView forgetPassword;
    /**
     * Passed to the set and modify service calls; the host must assign it before modes 0 and 4
     * reach the service.
     */
    public String walletId;
    /**
     * Passed to the set, modify and authorize service calls together with the entered password.
     */
    public String walletKey;

    private SetFinishListener setFinishListener;
    private InputListener inputListener;
    private ForgetListener forgetListener;
    /**
     * With the default mode 3, each completed entry goes straight to InputListener with no service
     * call.
     */
    private int showMode = 3;
    /**
     * First of the two matching entries; an empty value means the next completed entry is treated
     * as the first one. It is reset to empty when the two entries differ.
     */
    private String firstInput = "";
    /**
     * Becomes true in mode 2 once the current password has been accepted by the service. After
     * that, completed entries go through handleInput instead of being checked again.
     */
    private boolean waitingConfirm = false;
    /**
     * Created lazily and shared by the retry and locked messages, so only one tip dialog exists
     * per view.
     */
    private ConfirmDialog tipDialog;
    /**
     * Anchor for snackbars in the mode 5 failure branches; while it is null, no snackbar is shown.
     */
    private View showSnapView = null;

    private TaskRunner safeLoader;
    /**
     * Timeout runnable of the latest submitWithTimeout call, kept so that a new submission can
     * remove the previous pending timeout.
     */
    private Runnable timeoutTask = null;
    /**
     * Current password accepted by checkPassword in mode 2; verifyPassword sends it together with
     * the newly confirmed password.
     */
    private String firstPassword;

    public WalletPasswordView(Context context) {
        this(context, null);
    }

    public WalletPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Children are inflated into this layout, but title, passwordEdit and forgetPassword stay
        // null until onFinishInflate looks them up.
        inflater.inflate(R.layout.ko, this);
    }

    /**
     * Must be called before any mode that contacts the service, otherwise checkSafeLoader throws.
     */
    public void setSafeLoader(TaskRunner runner){
        safeLoader = runner;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(LinearLayout.VERTICAL);

        title = (TextView) findViewById(R.id.amr);
        passwordEdit = (WalletPasswordEditText) findViewById(R.id.acl);
        forgetPassword = (TextView) findViewById(R.id.yz);

        // Registering this view routes every full-length entry to onPasswordComplete.
        passwordEdit.setPasswordListener(this);
        forgetPassword.setOnClickListener(this);
    }

    public void setDescribe(String describe){
        title.setText(describe);
    }

    public void setTitle(int res){
        title.setText(res);
    }

    public void setForgetPWordVisible(boolean visible){
        if(visible)
            forgetPassword.setVisibility(View.VISIBLE);
        else
            forgetPassword.setVisibility(View.GONE);

    }

    public void setTitleVisible(boolean visible){
        if(visible)
            title.setVisibility(View.VISIBLE);
        else
            title.setVisibility(View.GONE);

    }

    public void setShowSnapView(View view){
        // A null argument is ignored, so an earlier anchor stays in place.
        if(view != null)
            showSnapView = view;
    }

    /**
     * Typing beyond a complete entry is dropped, so extra key presses cannot lengthen the
     * password.
     */
    public void appendText(CharSequence text) {
        if (!passwordEdit.isComplete()) {
            passwordEdit.append(text);
        }
    }

    public void deleteLast() {
        // On an empty field pos is -1 and nothing is deleted.
        int length = passwordEdit.length();
        int pos = length - 1;
        if (pos >= 0) {
            passwordEdit.getText().delete(pos, pos + 1);
        }
    }


    /**
     * Deletes the range 0 to length; for example, 6 typed digits give delete(0, 6). An empty field
     * is left alone.
     */
    public void clearInput(){
        int length = passwordEdit.length();
        int pos = length -1;
        if(pos>=0)
            passwordEdit.getText().delete(0,pos+1);
    }

    /**
     * Only the mode changes here; firstInput, waitingConfirm and firstPassword keep their values
     * from earlier entries.
     */
    public void setShowMode(final int showMode) {

        if(this.showMode != showMode){
            this.showMode = showMode;
        }
    }

    @Override
    public void onPasswordComplete(final String input) {
        // Modes outside 0 to 6 that are not listed are ignored. In mode 2, the first entry is
        // checked against the service, and handleInput takes over only after waitingConfirm is
        // set.
        switch (showMode){
            case 0:
            case 4:
            case 6:
                handleInput(input);
                break;
            case 2:
                if(!waitingConfirm){
                    submitWithTimeout(input, 2);
                }else {
                    handleInput(input);
                }
                break;

            case 3:
                if(inputListener != null)
                    inputListener.onInput(input);
                break;

            case 5:
                // Mode 5 checks every entry with the service and, on success, hands the password
                // to InputListener.
                submitWithTimeout(input, 5);
                break;
        }
    }

    // mode 0: set, 4: modify, 2: verify, 6: authorize once both inputs match
    private void handleInput(String input){
        // First entry: it is stored and the field cleared for retyping. Modes 2, 4 and 6 show a
        // different prompt from mode 0.
        if(TextUtils.isEmpty(firstInput)){
            if(showMode == 2 || showMode == 4 || showMode == 6)
                title.setText(R.string.ai_);
            else
                title.setText(R.string.ai7);

            firstInput = input;
            clearInput();

        }else{
            if(firstInput.equals(input)){
                if(showMode == 0) {
                    // When offline, mode 0 reports code 3 and keeps firstInput, so the next entry
                    // is still compared with the first one.
                    if(!NetworkMonitor.isConnected()){
                        clearInput();
                        if(setFinishListener != null)
                            setFinishListener.onResult(3,"");
                    }
                    else
                        setPassword(input);

                }else if(showMode == 4){
                    modifyPassword(input);
                }
                else if(showMode == 2)
                    verifyPassword(input);
                else if(showMode == 6){
                    authorizePassword(input);
                }
            }
            else{
                // On a mismatch, both entries are discarded and the listener gets code 2. Mode 2
                // shows its own prompt string here.
                if(showMode == 2)
                    title.setText(R.string.ai9);
                else{
                    title.setText(R.string.aib);
                  }

                firstInput = "";
                clearInput();

                if(setFinishListener != null)
                    setFinishListener.onResult(2, "");
            }
        }
    }


    //验证
    private void verifyPassword(final String password){
        // The method creates and shows a dialog, which Android requires to happen on the UI
        // thread.
        ThreadUtils.ensureUiThread();
        if (TextUtils.isEmpty(password)) {
            return;
        }
        checkSafeLoader();
        // A one-element array lets the anonymous callbacks read the flag that the dialog's dismiss
        // listener sets.
        final boolean[] cancelled = new boolean[1];
        final Dialog dialog = createLoadingDialog(cancelled);
        dialog.show();

        safeLoader.runTask(new TaskCallback() {

            @Override
            public void execute() {
                DonateConfig yeeWalletManager = UserDataManager.getYeeWalletManager();
                // Without a wallet manager, the dialog is closed and no result code is reported.
                if(yeeWalletManager == null){
                    dismissDialogDelayed(context, dialog);
                    return;
                }
                // Sends the accepted current password and the confirmed new one. The context is
                // cast to Activity, so this view must be hosted by an Activity.
                yeeWalletManager.verifyPassword(safeLoader, (Activity) context, firstPassword, password, new YeeWalletManager.VerifyCallback() {
                    @Override
                    public void onVerified(final CountTimeInfo info) {
                        // A dismissed dialog marks the request as abandoned, so its late result is
                        // dropped.
                        if(cancelled[0])
                            return;
                        safeLoader.post(new Runnable() {
                            @Override
                            public void run() {
                                // Views and dialogs are not touched once the Activity is
                                // finishing.
                                if (context instanceof Activity) {
                                    if (((Activity) context).isFinishing()) {
                                        return;
                                    }
                                }
                                DialogUtils.dismissDialog(dialog);

                                if (info == null) {
                                    return;
                                }
                                // The result is mapped to listener codes: enabled gives 0, extra
                                // 900 or 901 gives 4 with the service label, extra -1 gives 3, and
                                // anything else shows the retry or locked dialog and gives 1.
                                if (info.enabled) {
                                    clearInput();
                                    dismissDialogDelayed(context, dialog);
                                    if(setFinishListener != null)
                                        setFinishListener.onResult(0,"");

                                } else if (info.extra == 900 || info.extra == 901) {
                                    clearInput();
                                    if(setFinishListener != null)
                                        setFinishListener.onResult(4, info.label);
                                } else if (info.extra == -1) {
                                    clearInput();
                                    if(setFinishListener != null)
                                        setFinishListener.onResult(3,"");

                                } else {
                                    showResultError(info);
                                    if(setFinishListener != null)
                                        setFinishListener.onResult(1,"");
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    //设置
    private void setPassword(final String password) {
        ThreadUtils.ensureUiThread();
        checkSafeLoader();
        final boolean[] cancelled = new boolean[1];
        final Dialog dialog = createLoadingDialog(cancelled);
        dialog.show();

        safeLoader.runTask(new TaskCallback() {
            @Override
            public void execute() {
                DonateConfig yeeWalletManager = UserDataManager.getYeeWalletManager();
                if(yeeWalletManager == null) {
                    dismissDialogDelayed(context, dialog);
                    return;
                }
                // Sends the confirmed password along with walletId, walletKey and the fixed
                // "PASSWORD" argument. The service code passes through notifyResult.
                yeeWalletManager.setPassword(safeLoader, (Activity)context, walletId, walletKey, "PASSWORD", password, new YeeWalletManager.ResultCallback() {

                    @Override
                    public void onResult(final int code, final String describe) {
                        if(cancelled[0])
                            return;

                        // Dismissal is posted to the main thread through dismissDialogDelayed.
                        dismissDialogDelayed(context, dialog);

                        notifyResult(code, describe);

                        // Service code 1 is also broadcast as the password-set success event,
                        // after the listener has been told.
                        if(code == 1){
                            BroadcastHelper.sendEvent("event.source.key.set.password.success");
                        }
                    }
                });
            }
        });
    }

    // maps service result codes to listener result codes
    private void notifyResult(int code, String describe){
        // Translates service codes to listener codes: 1 to 0, 2 to 1, 3 to 4, 4 to 6 and 5 to 5.
        // For example, service code 4 reaches the listener as 6. Any other code reports nothing.
        switch (code){
            case 1:
                if (setFinishListener != null)
                    setFinishListener.onResult(0, describe);
                break;

            case 2:
                if(setFinishListener != null)
                    setFinishListener.onResult(1, describe);
                break;

            case 3:
                if(setFinishListener != null)
                    setFinishListener.onResult(4, describe);
                break;

            case 4:
                if(setFinishListener != null)
                    setFinishListener.onResult(6, describe);
                break;

            case 5:
                if(setFinishListener != null)
                    setFinishListener.onResult(5, describe);
                break;
        }
    }

    //修改
    private void modifyPassword(final String password) {
        ThreadUtils.ensureUiThread();
        checkSafeLoader();
        final boolean[] cancelled = new boolean[1];
        final Dialog dialog = createLoadingDialog(cancelled);

        dialog.show();
        safeLoader.runTask(new TaskCallback() {
            @Override
            public void execute() {
                DonateConfig yeeWalletManager = UserDataManager.getYeeWalletManager();
                if(yeeWalletManager == null) {
                    dismissDialogDelayed(context, dialog);
                    return;
                }
                // Same flow as setPassword without the "PASSWORD" argument and without the success
                // broadcast.
                yeeWalletManager.modifyPassword(safeLoader,(Activity)context, walletId, walletKey, password, new YeeWalletManager.ResultCallback() {

                    @Override
                    public void onResult(final int code, final String describe) {
                        if (cancelled[0])
                            return;

                        dismissDialogDelayed(context, dialog);
                        notifyResult(code, describe);
                    }
                });
            }
        });
    }

    //授权
    private void authorizePassword(final String password){
        ThreadUtils.ensureUiThread();
        checkSafeLoader();
        final boolean[] cancelled = new boolean[1];
        final Dialog dialog = createLoadingDialog(cancelled);
        dialog.show();
        safeLoader.runTask(new TaskCallback() {
            @Override
            public void execute() {
                DonateConfig yeeWalletManager = UserDataManager.getYeeWalletManager();
                if(yeeWalletManager == null){
                    dismissDialogDelayed(context, dialog);
                    return;
                }
                UserProfileManager profileManager = UserDataManager.getUserProfileManager();
                if(profileManager == null) {
                    dismissDialogDelayed(context, dialog);
                    return;
                }
                // Both the login entry and the wallet auth entry are needed. If either manager is
                // missing, the dialog is closed and nothing is reported.
                LoginEntry loginEntry = profileManager.getLoginEntry();
                YeeWalletAuthEntry debitCardAuthEntry = yeeWalletManager.getAuthEntry();
                if(debitCardAuthEntry != null) {
                    String tid = debitCardAuthEntry.email;
                    // authorize returns its boolean directly on the task, so the cancel check
                    // follows the call. The auth entry's email field is passed as the second
                    // identifier.
                    final boolean flag = yeeWalletManager.authorize(loginEntry, (Activity) context, tid, walletKey, password);
                    if (cancelled[0])
                        return;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Success is sent as service code 1, which becomes listener code 0;
                            // failure is sent as 2, which becomes 1.
                            notifyResult(flag ? 1 : 2, "");
                        }
                    });
                }
                // Runs whether or not an auth entry existed; without one, the dialog closes and no
                // code is reported.
                dismissDialogDelayed(context,dialog);
            }
        });
    }

    /**
     * Fails fast so that a missing TaskRunner shows up as an exception rather than a dialog that
     * never closes.
     */
    private void checkSafeLoader() {
        if(safeLoader == null) {
            throw new RuntimeException("please init safeLoader for walletPasswordView @{initSafeLoader(SafeLoader safeloader)}");
        }
    }

    /**
     * "Delayed" here means posted to the main thread, not timed. The dismissal is skipped if the
     * Activity is finishing.
     */
    private void dismissDialogDelayed(final Context activityContext, final Dialog dialog) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activityContext instanceof Activity) {
                    if (((Activity) activityContext).isFinishing()) {
                        return;
                    }
                }
                DialogUtils.dismissDialog(dialog);
            }
        });
    }

    /**
     * Back can cancel the dialog but an outside touch cannot. Any dismissal, including one made by
     * this class, sets cancelled, so callbacks for that request are ignored afterwards.
     */
    private Dialog createLoadingDialog(final boolean[] cancelled) {
        final Dialog dialog = DialogHelper.createProgressDialog(context, context.getString(R.string.b8e));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelled[0] = true;
            }
        });
        return dialog;
    }

    // checks the password with a 30 second timeout
    private void submitWithTimeout(final String password, final int mode){
        ThreadUtils.ensureUiThread();
        if (TextUtils.isEmpty(password)) {
            return;
        }
        checkSafeLoader();
        final boolean[] cancelled = new boolean[1];
        final Dialog dialog = createLoadingDialog(cancelled);
        dialog.show();

        // Removing the earlier timeout ensures that only the latest submission can time out.
        if (timeoutTask != null)
            safeLoader.removeCallbacks(timeoutTask);
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // On timeout, the dialog is closed, the field cleared and code 3 reported. Because
                // the dismiss listener sets cancelled, a service result arriving after this point
                // is dropped.
                if (context instanceof Activity) {
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                }
                DialogUtils.dismissDialog(dialog);
                clearInput();

                if (setFinishListener != null) {
                    setFinishListener.onResult(3, "");
                }
            }
        };
        timeoutTask = timeout;
        // 30000 ms equals the 30 seconds described above.
        safeLoader.postDelayed(timeoutTask, 30000l);

        safeLoader.runTask(new TaskCallback() {
            @Override
            public void execute() {
                DonateConfig yeeWalletManager = UserDataManager.getYeeWalletManager();
                if(yeeWalletManager == null) {
                    dismissDialogDelayed(context, dialog);
                    return;
                }
                yeeWalletManager.checkPassword(safeLoader, password, new YeeWalletManager.VerifyCallback() {
                    @Override
                    public void onVerified(final CountTimeInfo info) {
                        // The timeout is removed before the cancel check, so a cancelled request
                        // also cannot fire it later.
                        safeLoader.removeCallbacks(timeout);
                        if(cancelled[0])
                            return;

                        safeLoader.post(new Runnable() {
                            @Override
                            public void run() {
                                if (context instanceof Activity) {
                                    if (((Activity) context).isFinishing()) {
                                        return;
                                    }
                                }
                                DialogUtils.dismissDialog(dialog);

                                if (info == null) {
                                    return;
                                }

                                switch (mode) {
                                    case 2:
                                        // The current password is accepted: it is remembered as
                                        // firstPassword, the confirm phase starts and the forget
                                        // link is hidden. The next two entries then go through
                                        // handleInput and verifyPassword.
                                        if (info.enabled) {
                                            clearInput();
                                            waitingConfirm = true;
                                            firstPassword = password;
                                            title.setText(R.string.ai9);
                                            forgetPassword.setVisibility(View.GONE);

                                        } else if (info.extra == 900 || info.extra == 901) {
                                            clearInput();
                                            if (setFinishListener != null)
                                                setFinishListener.onResult(4, info.label);

                                        } else if (info.extra == -1) {
                                            clearInput();
                                            if (setFinishListener != null)
                                                setFinishListener.onResult(3, "");
                                        } else {
                                            // Unlike verifyPassword, a wrong current password here
                                            // only shows the retry or locked dialog and reports no
                                            // code.
                                            showResultError(info);
                                        }

                                        break;

                                    case 5:
                                    case 3:
                                        // On success the field is not cleared and no result code
                                        // is sent; the host receives the checked password instead.
                                        if (info.enabled) {
                                            if (inputListener != null) {
                                                inputListener.onInput(password);
                                            }

                                        } else if (info.extra == 900 || info.extra == 901) {
                                            clearInput();
                                            if (showSnapView != null)
                                                SnackbarUtils.showSnackbar(showSnapView, info.label, -1);
                                            if (setFinishListener != null)
                                                setFinishListener.onResult(4, info.label);

                                        } else if (info.extra == -1) {
                                            // For extra -1 this mode shows only the snackbar and
                                            // sends no result code.
                                            clearInput();
                                            if (showSnapView != null)
                                                SnackbarUtils.showSnackbar(showSnapView, info.label, -1);

                                        } else {
                                            showResultError(info);
                                        }
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A positive number shows the remaining-attempts dialog, for example with 2 attempts left.
     * Otherwise, time is formatted as a duration of seconds for the locked message.
     */
    public void showResultError(CountTimeInfo info){
        clearInput();
        if(info.number > 0)
            showRetryDialog(info.number);
        else
            showLockedDialog(info.time);
    }

    /**
     * The positive button has no action of its own; the shared tipDialog is reused with a new
     * message each time.
     */
    private void showRetryDialog(int num){
        if(tipDialog == null)
            tipDialog = new ConfirmDialog(context);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.setMessage(context.getString(R.string.ai5,num));
        tipDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        tipDialog.show();
    }

    private void showLockedDialog(long count){
        if(tipDialog == null)
            tipDialog = new ConfirmDialog(context);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.setMessage(context.getString(R.string.ai4, FormatUtils.formatSecondsDuration(count)));
        tipDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        tipDialog.show();
    }

    /**
     * Only the forget link is handled; clicks on other views are ignored.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            if (v == forgetPassword) {
                if (forgetListener != null) {
                    forgetListener.onForgetClicked(v);
                }
            }
        }
    }

    /**
     * Lets the host close a visible retry or locked dialog, for example when leaving the screen.
     */
    public void dismissTipDialog(){
        if(tipDialog != null && tipDialog.isShowing())
            tipDialog.dismiss();
    }

    /**
     * Codes used here are 0 for success, 1 for a wrong password, 2 for a mismatch between entries,
     * 3 for offline, timeout or extra -1, and 4 with the service label, plus 5 and 6 passed
     * through from the service.
     */
    public interface SetFinishListener{
        void onResult(int resultCode, String describe);
    }

    public interface InputListener{
        void onInput(String input);
    }

    public interface ForgetListener{
        void onForgetClicked(View v);
    }

    public void setPasswordSetFinishListener(SetFinishListener listener){
        setFinishListener = listener;
    }

    public void setPasswordInputListener(InputListener listener){
        inputListener = listener;
    }

    public void setPasswordForgetListener(ForgetListener listener){
        forgetListener = listener;
    }

}
