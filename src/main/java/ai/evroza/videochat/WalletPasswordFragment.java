/*
 * Runs a wallet password entry screen whose behavior depends on the "key.password.mode" argument.
 * onCreateView gives WalletPasswordView a title, a show mode number and either the received phone
 * number and code or an input listener, and this fragment then receives the view's callbacks.
 * Digits come from a custom keypad in a bottom dialog, and its key events are forwarded into the
 * view through onDigit and onBackspace. Results arrive in onResult, which shows feedback per code
 * and, on success, updates the cached auth entry and leaves after a one-second delay. The unlock
 * callback held by TransactionUiHelper is told false when the user backs out and true after a
 * successful set in "value.password.set" mode.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.wallet.password.view.WalletPasswordView;
import com.dalveno.ui.wallet.password.view.WalletXNumberKeyboardView;

public class WalletPasswordFragment extends BaseContainerFragment implements
        View.OnFocusChangeListener,  WalletPasswordView.ForgetListener,
        WalletPasswordView.SetFinishListener, WalletXNumberKeyboardView.KeyInputListener {
    private WalletPasswordView passwordView;
    /**
     * Holds the mode string from the arguments; it stays null when there are no arguments, and
     * then none of the mode branches in onCreateView runs.
     */
    private String passwordMode;
    private TextView messageView;
    /**
     * Created on the first showKeyboardDialog call and reused after that; onResult shows a
     * snackbar only once this dialog exists, because the snackbar is anchored on the keypad view.
     */
    private Dialog keyboardDialog;
    private WalletXNumberKeyboardView keyboardView;
    /**
     * Both this field and loginEntry are looked up from ServiceLocator on a worker thread the
     * first time they are needed, then kept for later calls.
     */
    private DonateConfig walletAuthManager;
    private LoginEntry loginEntry;
    private TaskRunner taskScheduler;

    @Override
    protected void onInitTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        super.onInitTitleBar(activity, appBarLayout, titleBar);
        setTitleBarColor2(R.color.ln);

        titleBar.setTitle(R.string.ain);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToPrevious();
            }
        });
    }

    /**
     * Leaves without finishing. It dismisses the keypad, tells any waiting caller the unlock
     * failed and clears that callback so it is told only once, then calls present(1). Both the
     * navigation icon and the keypad dialog's back key lead here.
     */
    private void exitToPrevious() {
        if (keyboardDialog != null) {
            DialogUtils.dismissDialog(keyboardDialog);
        }

        TransactionUiHelper.WalletUnlockCallback callback = TransactionUiHelper.getWalletCallback();
        if (callback != null) {
            callback.onUnlocked(false);
            TransactionUiHelper.clearWalletCallback();
        }

        present(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the Play services SMS Retriever before the view exists; success and failure are
        // only logged, so the screen works either way.
        startSmsRetriever();
    }

    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(AppContext.getContext()).startSmsRetriever();
        task.addOnSuccessListener(new OnSmsSuccessListener<Void>() {
            @Override
            public void a(Void aVoid) {
                FileLogger.info("【kp】start SMS retriever success.");
            }
        });
        task.addOnFailureListener(new FailureListener() {
            @Override
            public void a(Exception e) {
                FileLogger.info("[kp] start SMS retriever failed." + e);
            }
        });
    }

    /**
     * Applies the color through the base setTitleBarColor and also paints titleBar's background
     * with the resolved color value.
     */
    private void setTitleBarColor2(int color) {
        setTitleBarColor(color);
        titleBar.setBackgroundColor(getColorValue(color));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.rg, container, false);

        // The keypad dialog is FLAG_NOT_TOUCH_MODAL, so taps outside it fall through to this root
        // view.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                // 点击空白退出键盘
                if (keyboardDialog != null) {
                    DialogUtils.dismissDialog(keyboardDialog);
                }
            }
        });

        passwordView = (WalletPasswordView) rootView
                .findViewById(R.id.u);
        messageView = (TextView) rootView.findViewById(R.id.aqe);

        passwordView.setPasswordSetFinishListener(this);
        passwordView.setPasswordForgetListener(this);
        // The focus listener covers the first touch into the field. The click listener covers
        // later taps while the field already has focus, and it shows the keypad only if the dialog
        // is missing or hidden.
        passwordView.passwordEdit.setOnFocusChangeListener(this);
        passwordView.passwordEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                if (keyboardDialog == null || !keyboardDialog.isShowing()) {
                    showKeyboardDialog();
                }
            }
        });

        // These stay empty when there are no arguments; when the bundle lacks a key, getString
        // returns null instead.
        String walletId = "";
        String walletKey = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            passwordMode = bundle.getString("key.password.mode");
            walletId = bundle.getString("key.phone.number");
            walletKey = bundle.getString("key.sms.code");
        }

        // Each mode sets a title, a show mode number for WalletPasswordView and the visibility of
        // the forget link. Reset and set also hand the phone number and code to the view, while
        // reset-by-mail hands only the code. The two validation modes instead install an input
        // listener, so the entered password comes back to this fragment.
        if ("value.password.reset".equals(passwordMode)) {
            if (titleBar != null) {
                titleBar.setTitle(R.string.mj);
                passwordView.setTitle(R.string.ai9);
                passwordView.setForgetPWordVisible(false);
                // value.password.reset
                passwordView.setShowMode(4);
                passwordView.walletId = walletId;
                passwordView.walletKey = walletKey;
            }

        } else if ("value.password.change".equals(passwordMode)) {
            if (titleBar != null) {
                titleBar.setTitle(R.string.ai2);
            }
            passwordView.setTitle(R.string.aia);
            passwordView.setForgetPWordVisible(true);
            // value.password.change
            passwordView.setShowMode(2);

        } else if ("value.password.set".equals(passwordMode)) {
            if (titleBar != null) {
                // 钱包密码设置
                titleBar.setTitle(R.string.ain);
                passwordView.setTitle(R.string.aib);
                passwordView.setForgetPWordVisible(false);
                // value.password.set
                passwordView.setShowMode(0);
                passwordView.walletId = walletId;
                passwordView.walletKey = walletKey;
            }
        } else if ("value.password.reset.by.mail".equals(passwordMode)) {
            if (titleBar != null) {
                titleBar.setTitle(R.string.mj);
                passwordView.setTitle(R.string.ai9);
                passwordView.setForgetPWordVisible(false);
                // value.password.reset.by.mail
                passwordView.setShowMode(6);
                passwordView.walletKey = walletKey;
            }
        } else if ("value.type.password.valid.to..bind.email".equals(passwordMode)) {
            if (titleBar != null) {
                titleBar.setTitle(R.string.arx);
            }
            messageView.setText(R.string.arw);
            messageView.setVisibility(View.VISIBLE);

            passwordView.setTitle(R.string.arv);
            passwordView.setShowMode(5);
            passwordView.setForgetPWordVisible(true);
            // Passes the entered password to the bind-email screen under "extra.password", then
            // closes this screen with presentWithAnim(5).
            passwordView.setPasswordInputListener(new WalletPasswordView.InputListener() {
                @Override
                public void onInput(String input) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra.password", input);
                    DalvenoContainerActivity.presentFragmentWithAnim(hostActivity,
                            WalletBindEmailFragment.class, bundle, 1);
                    presentWithAnim(5);
                }
            });

        } else if ("value.type.password.valid.email.switch".equals(passwordMode)) {
            // 有效验证方式切换
            if (titleBar != null) {
                titleBar.setTitle(R.string.arx);
            }
            passwordView.setTitle(R.string.arv);
            passwordView.setShowMode(5);
            passwordView.setForgetPWordVisible(true);
            // The entered password is used as the proof for the verification-type switch.
            passwordView.setPasswordInputListener(new WalletPasswordView.InputListener() {
                @Override
                public void onInput(String input) {
                    switchVerifyType(input);
                }
            });
        }

        // The password view and this fragment's background tasks share this runner; onDestroyView
        // destroys it.
        taskScheduler = new TaskRunner(this);
        passwordView.setSafeLoader(taskScheduler);

        return rootView;
    }

    // 切换验证方式
    private void switchVerifyType(final String pwd) {
        taskScheduler.runInBackground(new TaskCallback() {
            @Override
            public void doInBackground() {
                if (walletAuthManager == null) {
                    walletAuthManager = ServiceLocator.getDonateConfig();
                }
                if (walletAuthManager == null) {
                    return;
                }
                if (loginEntry == null) {
                    UserProfileManager accountManager = ServiceLocator.getUserProfileManager();
                    if (accountManager == null) {
                        return;
                    }

                    loginEntry = accountManager.getLoginEntry();
                }

                // 获取钱包授权信息
                final YeeWalletAuthEntry authEntry = walletAuthManager.getAuthEntry();
                // Without a verifyType the direction of the switch is unknown, so nothing is sent.
                if (authEntry == null || TextUtils.isEmpty(authEntry.verifyType)) {
                    return;
                }

                final boolean switched = walletAuthManager.setEmailVerifySwitch(loginEntry, hostActivity,
                        !"EMAIL".equals(authEntry.verifyType), pwd);
                if (switched) {
                    if ("EMAIL".equals(authEntry.verifyType)) {
                        authEntry.verifyType = "PHONE";
                    } else {
                        authEntry.verifyType = "EMAIL";
                    }

                    // update cache
                    walletAuthManager.setAuthEntry(authEntry);
                    BroadcastHelper.sendBroadcast("action.switch.email_verify");
                }
                taskScheduler.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may already be gone by the time the call returns.
                        if (! isActivityAlive()) {
                            return;
                        }

                        if (switched) {
                            setResultCode(Activity.RESULT_OK);
                            presentDefault();
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onDigit(String s) {
        if (passwordView != null) {
            // Keypad digits arrive as strings and are appended one at a time to the password view.
            passwordView.appendText((CharSequence) s);
        }
    }

    @Override
    public void onBackspace() {
        if (passwordView != null) {
            passwordView.deleteLast();
        }
    }

    /**
     * Builds the dialog only once: transparent, undimmed, full width and pinned to the bottom.
     * FLAG_NOT_TOUCH_MODAL lets touches outside it reach the screen underneath. The digits are
     * shuffled only at creation, so the same layout is kept for every later show of the dialog.
     * Each call rebinds the password view to the keypad view before showing it.
     */
    private void showKeyboardDialog() {
        if (keyboardDialog == null) {
            keyboardDialog = new Dialog(hostActivity, R.style.mx);
            Window window = keyboardDialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setBackgroundDrawable(new ColorDrawable(0x0));
            window.setDimAmount(0f);
            window.setWindowAnimations(R.style.o8);

            View rootView = LayoutInflater.from(hostActivity)
                    .inflate(R.layout.ri, null);
            keyboardView = (WalletXNumberKeyboardView) rootView
                    .findViewById(R.id.aun);
            keyboardView.setIOnKeyboardListener(this);
            keyboardView.shuffleDigits();
            keyboardDialog.setContentView(rootView);

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            // Back while the keypad is visible leaves the whole screen, not just the keypad.
            keyboardDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        exitToPrevious();
                        return true;
                    }
                    return false;
                }
            });
        }
        passwordView.setShowSnapView(keyboardView);
        keyboardDialog.show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showKeyboardDialog();
        }
    }

    /**
     * Maps WalletPasswordView result codes to feedback; every snackbar is anchored on the keypad
     * view. Code 0 is success. Code 1 shows the given message, or a fallback string when the
     * message is empty, and code 4 shows the message as is. Codes 2, 3, 5 and 6 show fixed
     * strings, and 5 and 6 use the same text as the fallback for 1. Any other code does nothing.
     */
    @Override
    public void onResult(int result, String message) {
        switch (result) {
            case 0:
                // set wallet password success.
                if (keyboardDialog != null) {
                    SnackbarUtils.showSnackbar(keyboardView, hostActivity.getString(R.string.aim), Snackbar.LENGTH_SHORT);
                }

                // On success the cached auth entry is switched on a worker thread, and in reset
                // mode the profile's changePhone flag is cleared as well.
                resetAuthType();

                if ("value.password.reset".equals(passwordMode)) {
                    clearLoginGuideFlag();
                }

                // Leaving waits 1000 ms, so the success snackbar stays visible for that time; only
                // "value.password.set" mode reports a successful unlock to the waiting caller.
                ThreadDispatcher.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ("value.password.set".equals(passwordMode)) {
                            TransactionUiHelper.WalletUnlockCallback callback = TransactionUiHelper.getWalletCallback();
                            if (callback != null) {
                                callback.onUnlocked(true);
                                TransactionUiHelper.clearWalletCallback();
                            }
                        }
                        presentDefault();
                    }
                }, 1000);
                WalletReporter.reportSimple("YeeWalletPWDSetSuccess", "YeeWalletPWDSetSuccess");
                break;
            case 1:
                if (keyboardDialog != null) {
                    SnackbarUtils.showSnackbar(keyboardView, (!TextUtils.isEmpty(message))
                                    ? message : hostActivity.getString(R.string.aii),
                            Snackbar.LENGTH_SHORT);
                }
                break;
            case 2:
                if (keyboardDialog != null) {
                    SnackbarUtils.showSnackbar(keyboardView, hostActivity.getString(R.string.ai8),
                            Snackbar.LENGTH_SHORT);
                }
                break;
            case 3:
                if (keyboardDialog != null) {
                    SnackbarUtils.showSnackbar(keyboardView, hostActivity.getString(R.string.a8e), Snackbar.LENGTH_SHORT);
                }
                break;
            case 4:
                if (keyboardDialog != null) {
                    SnackbarUtils.showSnackbar(keyboardView, message, Snackbar.LENGTH_SHORT);
                }
                break;
            case 5:
                if (keyboardDialog != null) {
                    SnackbarUtils.showSnackbar(keyboardView, hostActivity.getString(R.string.aii), Snackbar.LENGTH_SHORT);
                }
                break;

            case 6:
                if (keyboardDialog != null) {
                    SnackbarUtils.showSnackbar(keyboardView, hostActivity.getString(R.string.aii), Snackbar.LENGTH_SHORT);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onForgetClicked(View v) {
        // Reads the cached auth entry on a worker thread to choose the code-verification route. An
        // EMAIL type adds "extra.valid.type" for the email reset flow, and any other type adds
        // nothing, so the default route is used. Mode 1 is set in every case. Afterwards this
        // screen closes, except in the email-switch mode, where it stays open underneath.
        taskScheduler.runInBackground(new TaskCallback() {
            @Override
            public void doInBackground() {
                if (walletAuthManager == null) {
                    walletAuthManager = ServiceLocator.getDonateConfig();
                }
                if (walletAuthManager == null) {
                    return;
                }

                final YeeWalletAuthEntry authEntry = walletAuthManager.getAuthEntry();
                if (authEntry == null) {
                    return;
                }

                final Bundle bundle = new Bundle();
                if ("EMAIL".equals(authEntry.verifyType)) {
                    bundle.putString("extra.valid.type",
                            "valid.type.reset.pwd.by.email.code");
                }
                bundle.putInt("key.request.verify.code.mode", 1);

                taskScheduler.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (! isActivityAlive()) {
                            return;
                        }

                        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity,
                                PasswordVerifyCodeFragment.class, bundle, 1);

                        if (! "value.type.password.valid.email.switch".equals(passwordMode)) {
                            presentDefault();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops background work and detaches the view's listeners, so results that arrive after
        // teardown do not reach this fragment.
        if (taskScheduler != null) {
            taskScheduler.destroy();
        }
        if (passwordView != null) {
            passwordView.setPasswordForgetListener(null);
            passwordView.setPasswordSetFinishListener(null);
            passwordView.dismissTipDialog();
        }
        if (keyboardDialog != null) {
            DialogUtils.dismissDialog(keyboardDialog);
        }
    }

    /**
     * Runs on a worker thread. authType becomes "PASSWORD" whenever an auth entry exists.
     */
    private void resetAuthType() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // The manager is looked up inside the task, independent of the walletAuthManager
                // field.
                DonateConfig authManager = ServiceLocator.getDonateConfig();
                if (authManager != null) {
                    YeeWalletAuthEntry authEntry = authManager.getAuthEntry();
                    if (authEntry != null) {
                        authEntry.authType = "PASSWORD";
                        authManager.setAuthEntry(authEntry);
                        // and fetched again: the wallet now exists with its PIN
                        authManager.initAuth(null);
                    }
                }
            }
        });
    }

    /**
     * The profile read and update run on the caller's thread. Only when changePhone is 1 does it
     * reset the flag to 0, save the profile and call signWalletPass on a worker thread; an
     * ApiException is only printed. Once the flag is 0, later calls do nothing.
     */
    private void clearLoginGuideFlag() {
        final UserProfileManager accountManager = ServiceLocator.getUserProfileManager();
        if (accountManager != null) {
            ContactEntry userEntry = accountManager.getProfile();
            if (userEntry != null && userEntry.changePhone == 1) {
                userEntry.changePhone = 0;
                accountManager.updateProfile(userEntry);

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        LoginEntry loginEntry = accountManager.getLoginEntry();
                        if (loginEntry != null) {
                            try {
                                UserApi.signWalletPass(loginEntry);
                            } catch (ApiException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public String getFragmentName() {
        return "YCWalletPasswordFragment";
    }
}
