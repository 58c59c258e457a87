/*
 * Builds and shows the sign-in dialogs, and reads the server-configured rule that decides whether
 * sign-in applies to an entry. Each show method inflates a layout into a CustomDialog and sizes
 * its window as a fraction of the screen width. It then routes clicks through one listener that
 * switches on view id. The enable-flag and taken-state helpers go through the wallet manager from
 * UserDataManager and call ensureNonUiThread first. The red packet dialog runs the take request on
 * a worker thread and posts the result back to the main thread; on success it fades the dialog out
 * and opens the detail fragment. isSignUpRuleMatched and getSignUpConfig parse the same settings
 * rule string.
 */
package ai.evroza.videochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpDialogs {

    /**
     * Packs the currency symbol and amount into a Bundle under fixed string keys and presents
     * SignUpRedPackageDetailFragment with them; the trailing 4 is passed to
     * presentFragmentWithAnim as given.
     */
    public static void openRedPackageDetail(Activity act, String symbol, String amount) {
        Bundle args = new Bundle();
        args.putString("symbol.sign.up.redpackage.detail", symbol);
        args.putString("balance.number.sign.up.redpackage.detail", amount);

        DalvenoContainerActivity.presentFragmentWithAnim(act, SignUpRedPackageDetailFragment.class, args, 4);
    }

    /**
     * Must run off the UI thread. With no wallet manager available this returns true, so sign-in
     * counts as enabled by default.
     */
    public static boolean isSignUpEnabled() {
        ThreadUtils.ensureNonUiThread();

        YeeWalletManager walletManager = UserDataManager.getWalletManager();

        if (walletManager != null) {
            return walletManager.isSignUpEnabled();
        }
        else {
            return true;
        }
    }

    /**
     * Must run off the UI thread. With no wallet manager the call does nothing and the value is
     * not stored anywhere.
     */
    public static void setSignUpEnabled(boolean enable) {
        ThreadUtils.ensureNonUiThread();

        YeeWalletManager walletManager = UserDataManager.getWalletManager();

        if (walletManager != null) {
            walletManager.setSignUpEnabled(enable);
        }
    }

    /**
     * Shows a fixed informational layout whose only interactive view is the close image.
     */
    public static void showInfoDialog(Activity activity) {

        final CustomDialog dialog = new CustomDialog(activity);
        LinearLayout layout = (LinearLayout) activity.
                getLayoutInflater().inflate(R.layout.qh, null);

        int screenW = DisplayUtils.getScreenWidth();
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The drawable replaces the window's default background with an empty one, so the
            // inflated layout's own background is what shows.
            dialogWindow.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Width is four fifths of the screen; for a 1080 px screen, 1080 * 4 / 5.0 = 864.0,
            // cast to 864 px. Height is left as the window already had it.
            lp.width = (int) (screenW * 4 / 5.0);
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }

        ImageView closeImg = (ImageView) dialog.findViewById(R.id.ox);

        // One listener keyed on view id can serve several views; here only the close image is
        // registered, so every other id falls to the empty default.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    case R.id.ox:
                        DialogUtils.dismissDialog(dialog);
                        break;
                    default:
                        break;
                }
            }
        };

        closeImg.setOnClickListener(onClickListener);

        // Touching outside the window does not dismiss it; the close image is the on-screen way
        // out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Same setup as showInfoDialog, except that it shows the caller's message and fixes the height
     * to the screen width. On a 1080 px screen the window is 864 x 1080.
     */
    public static void showMessageDialog(Activity activity, final String message) {

        final CustomDialog dialog = new CustomDialog(activity);
        LinearLayout layout = (LinearLayout) activity.
                getLayoutInflater().inflate(R.layout.qg, null);

        int screenW = DisplayUtils.getScreenWidth();
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (screenW * 4 / 5.0);
            lp.height = screenW;
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }

        ImageView closeImg = (ImageView) dialog.findViewById(R.id.ox);
        TextView textTv = (TextView) dialog.findViewById(R.id.ui);
        textTv.setText(message);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    case R.id.ox:
                        DialogUtils.dismissDialog(dialog);
                        break;
                    default:
                        break;
                }
            }
        };

        closeImg.setOnClickListener(onClickListener);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows the success dialog only for check-in info that reports a completed check-in with a
     * positive count. isShowEverDaySignIn both hides the daily-reminder row and seeds the toggle
     * state. Tapping the toggle image flips that state, swaps its image and stores the new value
     * through SignUpNotifier.
     */
    public static void showSignInSuccessDialog(Activity activity, boolean isShowEverDaySignIn,
            YeeWalletApi.CheckInInfo checkInInfo) {

        // A null info, one not checked in, or a count of zero or less shows nothing and reports
        // nothing.
        if (checkInInfo == null || !checkInInfo.checkedIn || checkInInfo.count <= 0) return;

        // A one-element array lets the anonymous listener change a value captured from a final
        // local.
        final boolean[] isShowAlwaysSignIn = {isShowEverDaySignIn};
        final CustomDialog dialog = new CustomDialog(activity);
        LinearLayout layout = (LinearLayout) activity.
                getLayoutInflater().inflate(R.layout.ql, null);

        int screenW = DisplayUtils.getScreenWidth();
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Three quarters of the width: 1080 * 3.0 / 4 = 810 px wide, and 1080 px tall.
            lp.width = (int) (screenW * 3.0 / 4);
            lp.height = screenW;
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }

        final ImageView bgIv = dialog.findViewById(R.id.akd);
        ImageView closeView = dialog.findViewById(R.id.ox);
        final ViewGroup layout_every_day = dialog.findViewById(R.id.aaz);
        final ImageView img = dialog.findViewById(R.id.aay);

        TextView signUpSuccessTv = dialog.findViewById(R.id.aio);

        // The check-in count is turned into a string and filled into the resource's format
        // argument.
        String tx = activity.getString(R.string.asy,
                String.valueOf(checkInInfo.count));
        signUpSuccessTv.setText(tx);

        // A linear interpolator makes the background animation run at a constant rate.
        final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.a2);
        LinearInterpolator lin = new LinearInterpolator ( );
        animation.setInterpolator (lin);
        bgIv.startAnimation(animation);


        // When the flag is true the row is hidden, so the toggle cannot be tapped and the flag
        // stays true for this dialog.
        if (isShowEverDaySignIn) {
            layout_every_day.setVisibility(View.GONE);
        }else{
            layout_every_day.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.ahg);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    case R.id.ox:
                        DialogUtils.dismissDialog(dialog);
                        break;
                    case R.id.aay:

                        // The image is chosen from the old value, then the value is flipped.
                        // Starting from false, the first tap shows ahh and stores true; a second
                        // tap shows ahg and stores false.
                        if (!isShowAlwaysSignIn[0]) {
                            img.setImageResource(R.drawable.ahh);
                        } else {
                            img.setImageResource(R.drawable.ahg);
                        }
                        isShowAlwaysSignIn[0] = !isShowAlwaysSignIn[0];

                        // setNotifyEnabled calls ensureNonUiThread, and the click arrives on the
                        // UI thread, so the write is handed to ThreadHelper.
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                SignUpNotifier.setNotifyEnabled(isShowAlwaysSignIn[0]);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };

        closeView.setOnClickListener(onClickListener);
        img.setOnClickListener(onClickListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


        // 签到弹窗
        WalletReporter.reportToChannel("SignIn", "SignInSucceeded", "SignInSucceeded");
    }


    /**
     * Same as showInfoDialog but with the layout qk, sized to 3/4 of the screen width and as tall
     * as the screen is wide.
     */
    public static void showWideInfoDialog(Activity activity) {

        final CustomDialog dialog = new CustomDialog(activity);
        LinearLayout layout = (LinearLayout) activity.
                getLayoutInflater().inflate(R.layout.qk, null);

        int screenW = DisplayUtils.getScreenWidth();
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (screenW * 3.0 / 4);
            lp.height = screenW;
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }

        ImageView closeImg = (ImageView) dialog.findViewById(R.id.ox);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    case R.id.ox:
                        DialogUtils.dismissDialog(dialog);
                        break;
                    default:
                        break;
                }
            }
        };

        closeImg.setOnClickListener(onClickListener);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows the red packet dialog for the given check-in info, or nothing when it is null. The
     * state string decides whether the take button is shown. A tap on it calls takeRedPacket on a
     * PriorityThread while a spinner runs for at least one second, then restores the button.
     */
    public static void showRedPacketDialog(final Activity activity, final SignUpFragment
            signUpFragment, final YeeWalletApi.CheckInInfo checkInfo) {

        if (checkInfo == null) {
            return;
        }

        final CustomDialog dialog = new CustomDialog(activity);
        FrameLayout layout = (FrameLayout) activity.
                getLayoutInflater().inflate(R.layout.pt, null);

        int screenW = DisplayUtils.getScreenWidth();
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (screenW * 3.0 / 4);
            lp.height = screenW;
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }

        final ImageView packageIv = dialog.findViewById(R.id.xl);
        TextView titleTv = dialog.findViewById(R.id.aag);
        final TextView messageTv = dialog.findViewById(R.id.amr);
        final TextView actionTv = dialog.findViewById(R.id.l_);
        ImageView closeView = dialog.findViewById(R.id.ox);
        TextView moneyTv = dialog.findViewById(R.id.ug);
        final TextView askTv = dialog.findViewById(R.id.aum);
        final ImageView progressIv = dialog.findViewById(R.id.a7m);

        titleTv.setText(R.string.asw);
        packageIv.setImageResource(R.drawable.ahj);

        Context context = AppContext.getApplication();
        // The amount string is formatted through the application context rather than the activity.
        moneyTv.setText(context.getString(R.string.an8, checkInfo.amount));

        // Comparing with the constant first tolerates a null state. A null or unlisted state, such
        // as TAKEN, matches no branch, so the action view and message keep whatever the layout
        // defines.
        if ("EXPIRED".equals(checkInfo.state)) {
            actionTv.setVisibility(View.GONE);
            messageTv.setText(R.string.asl);
        } else if ("ALLTAKEN".equals(checkInfo.state)) {
            actionTv.setVisibility(View.GONE);
            messageTv.setText(R.string.asu);
        } else if ("INIT".equals(checkInfo.state)) {
            actionTv.setVisibility(View.VISIBLE);

        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    case R.id.ox:
                        DialogUtils.dismissDialog(dialog);
                        break;
                    case R.id.l_:
                        // Offline taps only show a snackbar, and no request is made.
                        if (!NetworkMonitor.isConnected()) {
                            SnackbarUtils.showSnackbar(packageIv, R.string.n1, -1);
                            return;
                        }

                        // The cast requires the animation resource to be a rotate animation;
                        // otherwise it throws ClassCastException. An infinite restart repeat keeps
                        // it spinning until the final main-thread post clears it.
                        final RotateAnimation animation = (RotateAnimation) AnimationUtils
                                .loadAnimation(AppContext.getApplication(), R.anim.a1);
                        animation.setFillAfter(true);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(Animation.RESTART);
                        LinearInterpolator lin = new LinearInterpolator();
                        animation.setInterpolator(lin);
                        progressIv.startAnimation(animation);

                        progressIv.setVisibility(View.VISIBLE);
                        // The button text is blanked while the spinner shows; the final post
                        // restores it.
                        actionTv.setText("");
                        Thread thread = new PriorityThread(new Runnable() {
                            @Override
                            public void run() {
                                // Start time is taken before the request so the elapsed time can
                                // be padded to one second below.
                                long startTime = System.currentTimeMillis();
                                try {
                                    YeeWalletManager walletManager = UserDataManager
                                            .getWalletManager();

                                    // With no wallet manager no request is made and no message is
                                    // shown, but the spinner is still reset after the one-second
                                    // wait.
                                    if (walletManager != null) {

                                    // The device name from Build.DEVICE is the only argument
                                    // passed to takeRedPacket.
                                    final YeeWalletApi.RedPacketRecord record = walletManager
                                            .takeRedPacket(Build.DEVICE);

                                    // A returned amount means the red packet was taken.
                                    if (record != null && !TextUtils.isEmpty(record.amount)) {
                                        // A non-empty amount counts as success: the state is
                                        // forced locally so the main-thread branch below takes the
                                        // success path, and the taken flag is saved. A record with
                                        // an empty amount keeps the state it came with.
                                        record.state = "TAKEN";
                                        walletManager.setRedPackageTaken(true);
                                    }
                                    // A null record leads to no dialog update beyond the spinner
                                    // reset.
                                    if (record != null) {
                                        ThreadHelper.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                //领取红包
                                                if ("TAKEN".equals(record.state)) {
                                                    // Fades the whole layout from alpha 1 to 0 over 300
                                                    // ms and dismisses the dialog when the fade ends.
                                                    // The detail page is opened at once, not after the
                                                    // fade.
                                                    ObjectAnimator animator =
                                                            ObjectAnimator.ofPropertyValuesHolder
                                                                    (layout,
                                                                            PropertyValuesHolder
                                                                                    .ofFloat
                                                                                            ("alpha", 1f, 0));
                                                    animator.setDuration(300);
                                                    animator.addListener(new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            DialogUtils.dismissDialog(dialog);
                                                        }
                                                    });
                                                    animator.start();
                                                    SignUpDialogs.openRedPackageDetail(activity,
                                                            record.currency, record.amount);

                                                    // The fragment's status is updated to TAKEN and
                                                    // rebound only when both the fragment and its status
                                                    // are non-null.
                                                    if (signUpFragment != null) {
                                                        if (signUpFragment.status != null) {
                                                            signUpFragment.status.state = "TAKEN";
                                                            signUpFragment.bindStatus(signUpFragment.status);

                                                        }
                                                    }
                                                } else {
                                                    // A record whose state is not TAKEN shows the akf
                                                    // message and hides both the action and ask views.
                                                    messageTv.setText(R.string.akf);
                                                    actionTv.setVisibility(View.GONE);
                                                    askTv.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                    }
                                } catch (ApiException e1) {
                                    YeeWalletApi.PendingRecord pendingRecord;
                                    // HTTP-style statusCode is checked before errorCode. An
                                    // exception with statusCode -1 gets the network message
                                    // whatever its errorCode. For 900/901, either code, the
                                    // server's detail text is shown only when it parses and is
                                    // non-empty; otherwise nothing is shown.
                                    if (e1.statusCode == 900 || e1.statusCode == 901) {
                                        pendingRecord = WalletManager.parseErrorDetail(e1.getResponseBody());
                                        if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.text)) {
                                            SnackbarUtils.showSnackbar(packageIv, pendingRecord
                                                    .text, -1);
                                        }

                                    } else if (e1.statusCode == -1) {
                                        SnackbarUtils.showSnackbar(packageIv, R.string.n1,
                                                -1);
                                    } else if (e1.errorCode == 720) {
                                        SnackbarUtils.showSnackbar(packageIv, R.string.asm,
                                                -1);
                                    } else if (e1.errorCode == 703) {
                                        SnackbarUtils.showSnackbar(packageIv, R.string.asl,
                                                -1);
                                    } else if (e1.errorCode == 721) {
                                        SnackbarUtils.showSnackbar(packageIv, R.string.asn,
                                                -1);
                                    } else if (e1.errorCode == 722) {
                                        SnackbarUtils.showSnackbar(packageIv, R.string.aso,
                                                -1);
                                    } else if (e1.errorCode == 730) {
                                        SnackbarUtils.showSnackbar(packageIv, R.string.asp,
                                                -1);
                                    } else if (e1.errorCode == 900 || e1.errorCode == 901) {
                                        pendingRecord = WalletManager.parseErrorDetail(e1.getResponseBody());
                                        if (pendingRecord != null && !TextUtils.isEmpty
                                                (pendingRecord.text)) {
                                            SnackbarUtils.showSnackbar(packageIv, pendingRecord
                                                    .text, -1);
                                        }
                                    } else {
                                        // Any other code falls back to the generic n8 message.
                                        SnackbarUtils.showSnackbar(packageIv, activity.getString(R
                                                .string.n8), -1);
                                    }
                                }

                                // A 300 ms request sleeps 700 ms more; a 1500 ms request does not
                                // sleep.
                                long endTime = System.currentTimeMillis();
                                long diff = endTime - startTime;
                                // keep the progress visible for at least one second
                                if (diff < 1000) {
                                    try {
                                        Thread.sleep(1000 - diff);
                                    } catch (InterruptedException e) {
                                        // nothing
                                    }
                                }


                                // Posted after both success and failure, so the spinner always
                                // stops and the button gets the ald text back.
                                ThreadHelper.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressIv.clearAnimation();
                                        animation.cancel();
                                        progressIv.setVisibility(View.GONE);
                                        actionTv.setText(R.string.ald);
                                    }
                                });
                            }
                        });
                        thread.start();

                        break;
                    default:
                        break;

                }
            }
        };


        // Clicks reach the listener only from the action and close views; packageIv is used only
        // as the snackbar anchor.
        actionTv.setOnClickListener(onClickListener);
        closeView.setOnClickListener(onClickListener);

        // For a finishing activity the dialog is built but never shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Unlike the other dialogs here, a touch outside cancels this one.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Must run off the UI thread. It returns null for null info; otherwise it returns the same
     * object. It falls back to UserDataManager's wallet manager when none is passed. state is set
     * to TAKEN only when a manager exists and reports the current packet taken; otherwise the
     * state is left unchanged.
     */
    public static YeeWalletApi.CheckInInfo markTakenIfNeeded(YeeWalletManager walletManager, YeeWalletApi.CheckInInfo info) {
        ThreadUtils.ensureNonUiThread();

        if(info == null)
            return null;

        if (walletManager == null) {
            walletManager = UserDataManager.getWalletManager();
        }

        if(walletManager != null && walletManager.hasTakenCurrentRedPackage()){
            info.state = "TAKEN";
        }

        return info;
    }

    /**
     * Returns false for null settings, an empty key, or a missing or "{}" rule. Otherwise it reads
     * the rule's "rules" field, which optString gives as "" when absent, and returns
     * RuleEvaluator's verdict on it. Malformed JSON prints a stack trace and yields false.
     */
    public static boolean isSignUpRuleMatched(AppSettings settings, String entryKey){
        if(settings == null)
            return false;

        if(TextUtils.isEmpty(entryKey))
            return false;

        String rule = settings.getServerConfigRule(entryKey);
        if(TextUtils.isEmpty(rule) || "{}".equals(rule))
            return false;

        try {
            JSONObject obj = new JSONObject(rule);
            String rules = obj.optString("rules");
            // Logs both the raw rule JSON and the extracted rules string.
            FileLogger.info("rules : " + rule + ", rules : " + rules);
            RuleEvaluator evaluator = new RuleEvaluator();

            return evaluator.evaluate(rules);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uses the same guards as isSignUpRuleMatched but returns null instead of false. Otherwise it
     * returns whatever EntranceConfig.parse builds from the whole rule object, or null when the
     * JSON does not parse.
     */
    public static EntranceConfig getSignUpConfig(AppSettings settings, String entryKey){
        if(settings == null)
            return null;

        if(TextUtils.isEmpty(entryKey))
            return null;

        String rule = settings.getServerConfigRule(entryKey);
        if(TextUtils.isEmpty(rule) || "{}".equals(rule))
            return null;

        EntranceConfig config = null;

        try {
            JSONObject obj = new JSONObject(rule);
            config = EntranceConfig.parse(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }
}
