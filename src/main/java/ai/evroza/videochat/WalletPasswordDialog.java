/*
 * Bottom-anchored password dialog whose custom digit keyboard feeds characters into a
 * WalletPasswordView. onDigit and onBackspace edit the input, and each input event from the view
 * goes to the TextListener. The close button dismisses the dialog and then calls the
 * CloseListener. The forget-password link notifies confirmListener when present, then, if an auth
 * handler is set, reads the wallet's auth entry on that handler and opens
 * PasswordVerifyCodeFragment. setWalletInfo shows verification errors in the password view, and
 * resetInput clears it on the UI thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.wallet.password.view.WalletPasswordView;
import com.dalveno.ui.wallet.password.view.WalletXNumberKeyboardView;

public class WalletPasswordDialog extends ConfirmDialog implements View.OnClickListener, WalletPasswordView.InputListener, WalletXNumberKeyboardView.KeyInputListener {
    private Activity activity;
    private WalletPasswordView passwordView;
    private WalletXNumberKeyboardView keyboardView;
    private ImageView closeButton;
    private TextListener textListener;
    private ConfirmListener confirmListener;
    private TaskRunner authHandler;

    private DonateConfig walletManager;
    private CloseListener closeListenerHolder;

    public WalletPasswordDialog(Activity activity) {
        // Uses R.style.mx as the default theme.
        this(activity, R.style.mx);
    }

    public WalletPasswordDialog(Activity context, int theme) {
        super(context, theme);
        activity = context;
        // Views are built in the constructor, so they exist before any setter is called.
        initView();
    }



    /**
     * 去除dialog系统背景色及
     */
    private void initView() {
        Window window = getWindow();
        // A transparent window lets the layout's own background show, and a 0.5 dim shades what
        // lies behind.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(.5f);
        window.setWindowAnimations(R.style.o8);
        setContentView(R.layout.rj);
        closeButton = findViewById(R.id.oy);

        closeButton.setOnClickListener(this);
        passwordView = findViewById(R.id.u);
        //显示及适配输入框

        passwordView.setForgetPWordVisible(true);
        passwordView.setTitleVisible(false);
        // Routing the forget link to this class lets onClick tell it apart from the close button.
        passwordView.forgetPassword.setOnClickListener(this);
        passwordView.setPasswordInputListener(this);

        // 设置键盘
        keyboardView = findViewById(R.id.aun);
        keyboardView.setIOnKeyboardListener(this);
        // Called once, when the dialog is built, so the key layout stays fixed while it is open.
        keyboardView.shuffleDigits();

        //设置宽度
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // Touches outside the dialog do not cancel it.
        setCanceledOnTouchOutside(false);
        passwordView.setShowSnapView(keyboardView);
    }


    /**
     * Null results are ignored; others are shown as an error in the password view.
     */
    public void setWalletInfo(VerifyResult result) {
        if(result == null) {
            return;
        }
        if(passwordView != null) {
            passwordView.showResultError(result);
        }
    }

    public void setWalletInfo(CountTimeInfo info) {
        if (info == null) {
            return;
        }
        // Time is narrowed to int when building the result; label and extra are copied over
        // afterwards.
        VerifyResult result = VerifyResult.create(info.enabled, (int) info.time, info.number);
        result.label = info.label;
        result.extra = info.extra;
        setWalletInfo(result);
    }

    public void setAuthHandler(TaskRunner handler) {
        authHandler = handler;
        // A non-null handler is also given to the password view; a null one only clears the field.
        if(passwordView != null && authHandler != null) {
            passwordView.setSafeLoader(authHandler);
        }
    }

    @Override
    public void onDigit(String digitStr) {
        if(passwordView != null) {
            passwordView.appendText(digitStr);
        }
    }

    @Override
    public void onBackspace() {
        passwordView.deleteLast();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == closeButton) {
            // The dialog is dismissed before the listener runs.
            dismiss();
            if(closeListenerHolder != null) {
                closeListenerHolder.onClose(v);
            }
        } else if (v == passwordView.forgetPassword) {
            if(confirmListener != null) {
                confirmListener.onConfirm(v);
            }
            // Without an auth handler, only the confirm listener is notified.
            if(authHandler == null) {
                return;
            }
            authHandler.execute(new TaskCallback() {
                @Override
                public void onReady() {
                    // The manager is looked up lazily inside the handler task and the flow stops
                    // if it is still null.
                    if(walletManager == null) {
                        walletManager = UserDataManager.getWalletManager();
                    }
                    if(walletManager == null) {
                        return;
                    }
                    YeeWalletAuthEntry authEntry = walletManager.getAuthEntry();
                    if(authEntry != null) {
                        final Bundle bundle = new Bundle();
                        // Only an EMAIL verify type adds the reset-by-email extra; every case
                        // passes request mode 1.
                        if ("EMAIL".equals(authEntry.verifyType)) {
                            bundle.putString("extra.valid.type", "valid.type.reset.pwd.by.email.code");
                        }
                        bundle.putInt("key.request.verify.code.mode", 1);
                        // Launching goes through the handler again and checks that the activity is
                        // still alive before presenting.
                        authHandler.execute(new Runnable() {
                            @Override
                            public void run() {
                                if(!ActivityState.isActivityAlive(activity)) {
                                    return;
                                }
                                DalvenoContainerActivity.presentFragmentWithAnim(activity, PasswordVerifyCodeFragment.class, bundle, 1);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onInput(String text) {
        if(textListener != null) {
            textListener.onText(text);
        }
    }

    /** The password input, for anchoring messages about the entered password. */
    public View getInputView() {
        return passwordView;
    }

    public void resetInput() {
        // Must run on the UI thread, as it changes the password view.
        ThreadUtils.ensureUiThread();
        if(passwordView != null) {
            passwordView.clearInput();
        }
    }

    public View getKeyboardView() {
        return  keyboardView;
    }

    /**
     * Receives every text event the password view reports through onInput.
     */
    public void setTextListener(TextListener listener) {
        textListener = listener;
    }

    public static interface TextListener {
        public void onText(String text);
    }

    public static interface ConfirmListener {
        public void onConfirm(View view);
    }

    public static interface CloseListener {
        public void onClose(View view);
    }

    /**
     * Called after the close button has dismissed the dialog.
     */
    public void setCloseListener(CloseListener listener) {
        closeListenerHolder = listener;
    }
}
