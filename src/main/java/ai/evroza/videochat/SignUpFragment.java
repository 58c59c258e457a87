/*
 * Shows a check-in screen. onCreateView inflates the layout, sets this fragment as click listener
 * on the interactive views and hides the content behind a loading view. It then starts three
 * independent background loads: present-button visibility, notification switch and check-in
 * status. Background work runs through the TaskRunner or ThreadDispatcher, and each result is
 * posted back to the main thread, where bindStatus maps the CheckInInfo held in status onto
 * buttons, labels and the step view. Check-in requests go through signUp, and failures from either
 * request are passed to handleError. A broadcast listener registered in onCreateView and
 * unregistered in onDestroy keeps the switch icon in step with changes made elsewhere.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.redpackage.signup.view.YCSignUpView;

import java.util.UUID;

public class SignUpFragment extends BaseContainerFragment implements View.OnClickListener, YCSignUpView.ClickItemListener {

    /* 该页面的状态 */
    public YeeWalletApi.CheckInInfo status = null;

    private ViewGroup rootView = null;
    private ImageView switchIcon;
    private RelativeLayout switchLayout;
    private TextView checkInButton;
    private TextView prepareButton;
    private YCSignUpView signUpView;
    /**
     * Random id created once per fragment instance in onCreate and passed to every checkIn call
     * this instance makes, so repeated check-ins from the same screen send the same id.
     */
    private UUID sessionId;

    private ImageView helpIcon;

    private TextView takenLabel;
    private TextView countText;
    private TextView presentButton;
    private TextView errorText;
    /**
     * Looked up lazily from UserDataManager on background threads and may stay null. In that case
     * loadStatus stops quietly and signUp reports an error dialog.
     */
    private YeeWalletManager signUpManager;
    private TextView refreshButton;

    /* 通知开关的状态 */
    private boolean notifyEnabled = false;

    /**
     * Created in onCreate and released in onDestroy. It runs doInBackground callbacks, and its
     * post method is used to get results back onto the main thread.
     */
    private TaskRunner taskRunner;
    private ViewGroup loadingLayout;
    private ViewGroup contentLayout;

    /* 消息提示 */
    private ConfirmDialog messageDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView, because onCreateView calls loadStatus, which uses the
        // runner. Android calls onCreate first, so this ordering holds.
        taskRunner = new TaskRunner(this);
        sessionId = UUID.randomUUID();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitleBarColor(R.color.a3);

        rootView = (ViewGroup) inflater.inflate(R.layout.qi, container, false);
        switchIcon = rootView.findViewById(R.id.aay);
        switchLayout = rootView.findViewById(R.id.agi);
        checkInButton = rootView.findViewById(R.id.og);
        prepareButton = rootView.findViewById(R.id.zt);

        signUpView = rootView.findViewById(R.id.aip);
        helpIcon = rootView.findViewById(R.id.cs);
        takenLabel = rootView.findViewById(R.id.afh);
        countText = rootView.findViewById(R.id.oj);
        presentButton = rootView.findViewById(R.id.wo);
        errorText = rootView.findViewById(R.id.b6);
        refreshButton = rootView.findViewById(R.id.b7);
        loadingLayout = rootView.findViewById(R.id.b5);
        contentLayout = rootView.findViewById(R.id.b_);

        signUpView.setClickItemListener(this);
        signUpView.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        presentButton.setOnClickListener(this);
        helpIcon.setOnClickListener(this);
        prepareButton.setOnClickListener(this);
        checkInButton.setOnClickListener(this);
        switchLayout.setOnClickListener(this);
        switchIcon.setOnClickListener(this);
        // The content stays hidden until loadStatus's posted runnable swaps these two
        // visibilities. The error paths do not change them, so on failure the loading layout
        // remains.
        contentLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // These three loads run independently and may finish in any order, since each one posts
        // its own result to the main thread.
        refreshPresentButton();
        loadNotifySwitch();
        loadStatus();

        // Paired with the unregister call in onDestroy.
        BroadcastHelper.register(switchReceiver, "yc_sign_up_norify_switch_changed");

        return rootView;
    }

    /*
     * 按需弹出介绍框，用户未认证时隐藏入口
     */
    private void refreshPresentButton() {
        // Reads authentication and a one-shot dialog flag off the main thread. The flag is cleared
        // as soon as it is seen, so the info dialog appears once until something sets it again.
        // This method only ever hides the present button; it never makes it visible.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (signUpManager == null) {
                    signUpManager = UserDataManager.getYeeWalletManager();
                }
                // A missing manager counts as not authenticated, which hides the present button.
                final boolean authenticated = signUpManager != null && signUpManager.isAuthenticated();
                final boolean showMessageDlg = SignUpDialogs.isSignUpEnabled();
                if (showMessageDlg) {
                    SignUpDialogs.setSignUpEnabled(false);
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (showMessageDlg) {
                            SignUpDialogs.showInfoDialog(activity);
                        }
                        if (!authenticated) {
                            presentButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    private void loadNotifySwitch() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Written on a background thread, then read on the main thread by updateSwitchIcon
                // through the posted runnable.
                notifyEnabled = SignUpNotifier.isNotifyEnabled();
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        updateSwitchIcon();
                    }
                });
            }
        });
    }

    private void updateSwitchIcon() {
        // Guard, because this method sets an image on a view.
        ThreadUtils.ensureUiThread();
        if (this.notifyEnabled) {
            this.switchIcon.setImageResource(R.drawable.ahh);
        } else {
            this.switchIcon.setImageResource(R.drawable.ahg);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == this.switchLayout) {
            SignUpDialogs.showWideInfoDialog(this.activity);
        } else if (v == this.helpIcon) {
            present(1);
        } else if (v == this.switchIcon) {
            // The flag and icon change immediately on the main thread. The new value is persisted
            // afterwards on a background thread.
            this.notifyEnabled = !this.notifyEnabled;
            updateSwitchIcon();
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    SignUpNotifier.setNotifyEnabled(notifyEnabled);
                }
            });
        } else if (v == this.checkInButton) {
            KeyboardUtils.hideSoftInput(v);
            signUp();
        } else if (v == this.prepareButton) {
            signIn();
        } else if (v == this.signUpView) {
            SignUpDialogs.showInfoDialog(this.activity);
        } else if (v == this.presentButton) {
            Bundle args = new Bundle();
            args.putInt("present_flags", 2);
            // Opens the detail fragment with an animation, passing null where an argument bundle
            // could go.
            DalvenoContainerActivity.presentFragmentWithAnim(this.activity, SignUpRedPackageDetailFragment.class, null, 1);
        } else if (v == this.refreshButton) {
            loadStatus();
        }
    }

    /**
     * 用户点击签到的时候进行 签到
     */
    public void signIn() {
        // Returns early with a report when there is no status or check-ins still remain. For
        // example, left = 2 returns here, and only left <= 0 reaches the state checks.
        if (this.status == null || this.status.left > 0) {
            DialogUtil.report("check in info is null");
            return;
        }

        // An empty state gives a snackbar, and "TAKEN" shows the taken label in place of the
        // prepare button. Any other state, such as "INIT" or "EXPIRED", opens the red-packet
        // dialog with this fragment and the current status.
        if (TextUtils.isEmpty(this.status.state)) {
            SnackbarUtils.showSnackbar(rootView, R.string.asl, -1);
        } else if ("TAKEN".equals(this.status.state)) {
            takenLabel.setVisibility(View.VISIBLE);
            prepareButton.setVisibility(View.GONE);
        } else {
            SignUpDialogs.showRedPacketDialog(this.activity, this, this.status);
        }
    }

    /**
     * The dialog can be cancelled with back but not by touching outside. The one-element array
     * lets the anonymous dismiss listener set a flag that the caller holds.
     */
    private Dialog createProgressDialog(final boolean[] dismissed) {
        Dialog dialog = DialogHelper.createProgressDialog(activity, this.activity.getString(R.string.b8e));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed[0] = true;
            }
        });
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Releases the task runner, closes the error dialog if it is showing, and removes the
        // broadcast listener added in onCreateView.
        super.onDestroy();
        if (this.taskRunner != null) {
            this.taskRunner.release();
        }
        if (this.messageDialog != null && this.messageDialog.isShowing()) {
            this.messageDialog.dismiss();
        }
        BroadcastHelper.unregister(this.switchReceiver);
    }

    /**
     * 数据绑定
     */
    public void bindStatus(YeeWalletApi.CheckInInfo status) {
        // Must run on the UI thread. A null status returns at once and leaves the previous UI as
        // it was.
        ThreadUtils.ensureUiThread();
        if (status == null) {
            return;
        }
        if (this.signUpView != null) {
            // The step view's completed flag is true only when left is 0 and state is "TAKEN". For
            // example, count = 7, left = 0, state "TAKEN" gives setStep(7, true).
            if (status.left == 0 && "TAKEN".equals(status.state)) {
                this.signUpView.setStep(status.count, true);
            } else {
                this.signUpView.setStep(status.count, false);
            }
        }
        // Once checked in, the check-in button is hidden and countText shows the remaining count
        // formatted from left.
        checkInButton.setEnabled(!status.checkedIn);
        checkInButton.setVisibility(status.checkedIn ? View.GONE : View.VISIBLE);
        countText.setVisibility(status.checkedIn ? View.VISIBLE : View.GONE);
        countText.setText(this.activity.getString(R.string.an2, status.left));
        // left == 1 only changes the button text. left == 0 hides both the button and the count
        // whatever checkedIn is, then lets state decide. Larger values keep the text already on
        // the button.
        if (status.left == 1) {
            checkInButton.setText(R.string.asi);
        } else if (status.left == 0) {//没有签到个数
            checkInButton.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(status.state)) {
                // "TAKEN" shows the taken label, while "INIT", "EXPIRED" and "ALLTAKEN" show the
                // prepare button. Any other non-empty state leaves both visibilities unchanged. An
                // empty state falls to the else branch and shows the prepare button.
                switch (status.state) {
                    case "TAKEN":
                        prepareButton.setVisibility(View.GONE);
                        takenLabel.setVisibility(View.VISIBLE);
                        break;
                    case "INIT":
                        prepareButton.setVisibility(View.VISIBLE);
                        takenLabel.setVisibility(View.GONE);
                        break;
                    case "EXPIRED":
                    case "ALLTAKEN":
                        prepareButton.setVisibility(View.VISIBLE);
                        takenLabel.setVisibility(View.GONE);
                        break;
                }
            } else {
                prepareButton.setVisibility(View.VISIBLE);
                takenLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 加载签到状态并显示
     */
    public void loadStatus() {
        // The progress dialog is shown on the calling thread; both callers, onCreateView and the
        // refresh click, are on the main thread.
        final boolean[] dismissed = new boolean[1];
        final Dialog dialog = createProgressDialog(dismissed);
        dialog.show();

        taskRunner.execute(new TaskCallback() {

            @Override
            public void doInBackground() {
                if (signUpManager == null) {
                    signUpManager = UserDataManager.getYeeWalletManager();
                }
                // With no manager the dialog is dismissed and nothing else changes, so the loading
                // layout stays visible.
                if (signUpManager == null) {
                    DialogUtils.dismissDialog(dialog);
                    return;
                }
                try {
                    YeeWalletApi.CheckInInfo status = signUpManager.fetchContactsInfo();
                    if (status == null) {
                        DialogUtils.dismissDialog(dialog);
                        return;
                    }
                    // A nonzero left clears the first-enter flag. At zero, the status goes through
                    // markTakenIfNeeded, and whatever that returns is used from here on.
                    if (status.left != 0) {
                        signUpManager.setSignUpFirstEnter(false);
                    } else {
                        status = SignUpDialogs.markTakenIfNeeded(signUpManager, status);
                    }
                    final YeeWalletApi.CheckInInfo finalStatus = status;
                    // The UI swap, field assignment and binding happen together on the main
                    // thread, so status and the views stay consistent.
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(dialog);
                            contentLayout.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            SignUpFragment.this.status = finalStatus;
                            bindStatus(finalStatus);
                        }
                    });
                    // The report stays on the background thread after the post and is labelled by
                    // whether a check-in button will be shown.
                    WalletReporter.reportToChannel("SignIn", "SignInEnterMain",
                            status.checkedIn ? "NO_SIGNIN_BUTTON" : "HAS_SIGNIN_BUTTON");
                } catch (final ApiException e) {
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            // Passing true sends messages to the inline error text instead of a
                            // dialog. This call is already on the main thread because it is
                            // posted.
                            handleError(e, dialog, true);
                        }
                    });
                }
            }

        });
    }

    /**
     * 用户点击签到按钮的方法
     */
    public void signUp() {
        // An already checked-in status gives a snackbar and sends no request. A null status still
        // goes on to the request.
        if (status != null && status.checkedIn) {
            SnackbarUtils.showSnackbar(activity, R.string.an3, -1);
            return;
        }
        final boolean[] dismissed = new boolean[1];
        final Dialog dialog = createProgressDialog(dismissed);
        dialog.show();

        taskRunner.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                if (signUpManager == null) {
                    signUpManager = UserDataManager.getYeeWalletManager();
                }
                if (signUpManager == null) {
                    // A missing manager is treated as a generic ApiException and shown as a
                    // dialog.
                    handleError(new ApiException(), dialog, false);
                    return;
                }
                // The device name is sent with the session id.
                String deviceInfo = Build.DEVICE;
                try {
                    final YeeWalletApi.CheckInInfo result = signUpManager.checkIn(sessionId, deviceInfo);
                    if (result == null) {
                        DialogUtils.dismissDialog(dialog);
                        handleError(new ApiException(), dialog, false);
                        return;
                    }
                    if (result.left != 0) {
                        signUpManager.setSignUpFirstEnter(false);
                    }
                    // Read on the background thread so the success dialog can be given the
                    // notification setting without touching the manager on the main thread.
                    final boolean enabled = signUpManager.isSignUpNotificationEnabled();
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(dialog);
                            status = result;
                            bindStatus(result);
                            // After a successful check-in the success dialog is shown. signIn is
                            // then called, and it only goes on to the state handling when left <=
                            // 0.
                            if (result.checkedIn) {
                                SignUpDialogs.showSignInSuccessDialog(activity, enabled, result);
                                signIn();
                            }
                        }
                    });

                } catch (ApiException e) {
                    handleError(e, dialog, false);
                }
            }
        });
    }

    /**
     * The progress dismissal is posted through the task runner, so this method can be called from
     * a background thread. statusNo == -1 is checked first, then responseCode in order, and
     * hasContents picks inline text or a dialog. For example, responseCode 721 with hasContents
     * false calls showErrorDialog(R.string.asn, null). The inline branches set errorText directly,
     * so callers passing true are on the main thread.
     */
    public void handleError(ApiException e, final Dialog dialog, final boolean hasContents) {
        if (dialog != null) {
            taskRunner.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.dismissDialog(dialog);
                }
            });
        }
        if (e.statusNo == -1) {
            if (hasContents) {
                errorText.setText(R.string.n1);
            } else {
                showErrorDialog(R.string.n1, null);
            }
        } else if (e.responseCode == 720) {
            if (hasContents) {
                errorText.setText(R.string.asm);
            } else {
                showErrorDialog(R.string.asm, null);
            }
        } else if (e.responseCode == 703) {
            if (hasContents) {
                errorText.setText(R.string.asl);
            } else {
                showErrorDialog(R.string.asl, null);
            }
        } else if (e.responseCode == 721) {
            if (hasContents) {
                errorText.setText(R.string.asn);
            } else {
                showErrorDialog(R.string.asn, null);
            }
        } else if (e.responseCode == 722) {
            if (hasContents) {
                errorText.setText(R.string.aso);
            } else {
                showErrorDialog(R.string.aso, null);
            }
        } else if (e.responseCode == 730) {
            if (hasContents) {
                errorText.setText(R.string.asp);
            } else {
                showErrorDialog(R.string.asp, null);
            }
        } else if (e.responseCode == 900
                || e.responseCode == 901) {
            // A label is shown only when the detail parses into a record with a non-empty label.
            // Otherwise only the progress dialog is dismissed.
            YeeWalletApi.PendingRecord pendingRecord = YeeWalletManager.parseErrorDetail(e.getDetailMessage());
            if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
                if (hasContents) {
                    errorText.setText(pendingRecord.label);
                } else {
                    showErrorDialog(0, pendingRecord.label);
                }
            }
        } else if (e.responseCode == 744) {
            // This code shows its dialog whether or not hasContents is set.
            DialogHelper.showDialogWithMessage(activity, R.string.arj);
        } else {
            // Fallback for any other code.
            if (hasContents) {
                errorText.setText(activity.getString(R.string.n8));
            } else {
                showErrorDialog(R.string.n8, activity.getString(R.string.n8));
            }
        }
    }

    /**
     * Posts to the main thread and reuses one ConfirmDialog across calls. A non-empty message
     * wins, and resId is only read when message is empty; the 900/901 branch passes 0 together
     * with a non-empty label. The positive button's listener has an empty body.
     */
    private void showErrorDialog(final int resId, final String message) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (messageDialog == null) {
                    messageDialog = new ConfirmDialog(activity);
                }
                messageDialog.setCanceledOnTouchOutside(false);
                if (TextUtils.isEmpty(message)) {
                    messageDialog.setMessage(activity.getString(resId));
                } else {
                    messageDialog.setMessage(message);
                }
                messageDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                messageDialog.show();
            }
        });
    }

    @Override
    public void onStepClick(int position, int res) {
        if (res < 7) {
            signUp();
        } else if (res == 7) {
            if (status != null) {
                if (status.left > 0) {
                    if (status.left == 1) {
                        signUp();
                    } else {
                        SignUpDialogs.showMessageDialog(activity,
                                activity.getString(R.string.an4, status.left));
                    }
                } else if (status.left == 0) {
                    if (TextUtils.isEmpty(status.state)) {
                        SnackbarUtils.showSnackbar(rootView, R.string.asl, -1);
                    } else if ("TAKEN".equals(status.state)) {
                        SignUpDialogs.showMessageDialog(activity,
									activity.getString(R.string.an7));
                    } else {
                        SignUpDialogs.showRedPacketDialog(this.activity, this, status);
                    }
                }
            }
        }
    }

    /* 接收通知开关状态改变的广播 */
    private BroadcastHelper.IntentListener switchReceiver = new BroadcastHelper.IntentListener() {
        // Only the switch-changed action reloads the stored switch state, so a toggle made
        // elsewhere updates this screen's icon.
        @Override
        public void onReceive(Intent intent) {
            if ("yc_sign_up_norify_switch_changed"
                    .equals(intent.getAction())) {
                loadNotifySwitch();
            }
        }
    };

    @Override
    public String getPageName() {
        // Fixed page name returned regardless of state.
        return "YCSignUpFragment";
    }
}
