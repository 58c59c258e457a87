/*
 * Abstract base for the phone login and registration screens. It shows and tracks dialogs, maps
 * server status numbers to messages, checks user input (password, email, phone number, click
 * spacing), and animates a no-network banner in response to connectivity broadcasts. It also
 * collects verification codes from incoming SMS and drives the register, verify-register and
 * login-success flows. Those flows block on a worker thread and post UI work to the main thread.
 * State is shared in three places: the dialogs list, which onDestroy dismisses; the values stored
 * with putSerializable for the next pager; and the pending fields in the global config, which the
 * register paths set and onLoginSuccess clears. The lifecycle methods pair up: onCreate registers
 * the SMS observer, the retriever and the connectivity listener, onViewCreated finds the banner,
 * and onDestroy releases them.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.api.Status;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class AuthBaseFragment extends BaseCommonFragment implements View.OnClickListener {

    /**
     * Every dialog shown by the one- and two-button builders, the progress helper and the error
     * handlers is appended here. Entries are only removed when onDestroy clears the list, so a
     * dialog the user already dismissed stays listed until then.
     */
    private List<Dialog> dialogs = new ArrayList<Dialog>();
    /**
     * Assigned in onAttach from the activity's content frame, before this fragment's own view
     * exists.
     */
    protected View rootView;
    /**
     * Built lazily on the first isSystemTimeValid call and reused on every later call.
     */
    private Calendar minDate = null;
    /**
     * Kept from onCreate so that onDestroy unregisters the observer only when a registration was
     * attempted.
     */
    private ContentResolver contentResolver;
    /**
     * Looked up in onViewCreated. It stays null when the layout has no banner, and then both
     * showNoNetTip and hideNoNetTip return without doing anything.
     */
    private View noNetTipView = null;
    /**
     * True while the banner is expanded or expanding. Show and hide each return early when the
     * banner is already in the requested state, so repeated connectivity broadcasts do not restart
     * the animation.
     */
    protected boolean noNetTipShown = false;
    private TextView noNetTipLink;
    /**
     * Registered on the SMS content tree in onCreate and unregistered in onDestroy. Because it is
     * built with a null handler, its callback is not posted to any particular Looper.
     */
    protected ContentObserver smsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null) {
                String uriStr = uri.toString();
                if (uriStr.equals("content://sms/raw")) {
                    return;
                }
            }
        }
    };

    /**
     * Full banner height in pixels, read from a dimension resource on every call. Both animations
     * scale their frame heights against this value.
     */
    private int getTipHeight() {
        return AppContext.get().getResources().getDimensionPixelSize(R.dimen.ke);
    }

    /**
     * Expands the banner from 1 px to getTipHeight() over 500 ms and must be called on the UI
     * thread. Example: with a 120 px tip height, the frame at interpolatedTime 0.25 sets the
     * height to 30 px.
     */
    protected void showNoNetTip() {
        ThreadUtils.ensureUiThread();

        if (noNetTipShown) {
            return;
        }

        final View view = noNetTipView;
        Logger.info("noNetTipLayout:" + view);
        if (view == null) {
            return;
        }

        // The alpha animation serves as a timer. Each applyTransformation call uses
        // interpolatedTime to set the layout height, in addition to fading alpha from 0.5 to 1.
        AlphaAnimation animation = new AlphaAnimation(0.5f, 1) {
            // Latches after the frame where interpolatedTime reaches 1, so any later
            // transformation pass leaves the final height untouched.
            boolean finished = false;

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation transformation) {
                super.applyTransformation(interpolatedTime, transformation);

                if (!finished) {
                    // The int cast truncates toward zero. At interpolatedTime 1 the height equals
                    // getTipHeight() exactly.
                    view.getLayoutParams().height = (int) (interpolatedTime * getTipHeight());
                    view.requestLayout();
                }

                if (interpolatedTime == 1f) {
                    finished = true;
                }
            }
        };

        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) {
                    // Clearing the finished animation detaches it from the view, while the height
                    // set in the last frame remains in the layout params.
                    view.clearAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The banner is made visible at height 1 before the animation starts, so the first frame
        // grows from an almost collapsed state rather than from its laid-out height.
        view.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = 1;

        view.setLayoutParams(layoutParams);
        // Any show or hide animation still running is cleared first, so two animations never drive
        // the height at once.
        view.clearAnimation();
        view.startAnimation(animation);
        // Set as soon as the animation starts, not when it ends, so a hideNoNetTip call during the
        // expansion still goes ahead.
        noNetTipShown = true;
    }

    /**
     * Collapses the banner from getTipHeight() to 0 over 500 ms while alpha goes from 1 to 0.5,
     * then hides it. Example: with 120 px, the frame at interpolatedTime 0.75 sets the height to
     * 30 px.
     */
    protected void hideNoNetTip() {
        ThreadUtils.ensureUiThread();
        Logger.info("mTipShowed:" + noNetTipShown);
        if (!noNetTipShown) {
            return;
        }

        final View view = noNetTipView;
        if (view == null) {
            return;
        }

        AlphaAnimation animation = new AlphaAnimation(1, 0.5f) {
            boolean finished = false;

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation transformation) {
                super.applyTransformation(interpolatedTime, transformation);

                if (!finished) {
                    view.getLayoutParams().height = (int) ((1 - interpolatedTime) * getTipHeight());
                    view.requestLayout();
                    if (interpolatedTime == 1f) {
                        // The GONE change is posted instead of applied inside applyTransformation,
                        // so it lands after the current drawing pass rather than in the middle of
                        // it.
                        view.post(new Runnable() {

                            @Override
                            public void run() {
                                view.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                if (interpolatedTime == 1f) {
                    finished = true;

                }
            }
        };

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) {
                    view.clearAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(500);
        view.clearAnimation();
        view.startAnimation(animation);
        // Cleared when the collapse starts, so a showNoNetTip call during the collapse begins a
        // new expansion.
        noNetTipShown = false;
    }

    /**
     * Resolves the message resource and delegates. It returns null under the same conditions as
     * showProgressDialog.
     */
    public Dialog showProgressDialogById(int messageId) {
        return showProgressDialog(getString(messageId));
    }

    /**
     * Returns null without showing anything when there is no activity or the activity is
     * finishing. The dialog cannot be cancelled, so it stays up until the caller dismisses it or
     * onDestroy does. If show() throws, the error is only printed, and the dialog is still tracked
     * and returned.
     */
    public Dialog showProgressDialog(String notice) {
        CommonPagerActivity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        ProgressDialog dialog = new LoadingDialog(activity);
        dialog.setMessage(notice);
        dialog.setCancelable(false);
        try {
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        dialogs.add(dialog);
        return dialog;
    }

    /**
     * The positive button dismisses the dialog and then passes code to onErrorHandled, so
     * subclasses can react, for example by retrying. The result is null when this method's
     * activity check fails, or when the delegate's detached or inactive-pager check fails.
     */
    public AppDialog showRetryDialog(int contentId, int btnStrId, final int code) {
        CommonPagerActivity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return showConfirmDialog(getString(contentId), getString(btnStrId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onErrorHandled(code);
            }
        });
    }

    /**
     * A one-button dialog whose button only dismisses it. It returns null when the fragment is
     * detached or the pager is not active.
     */
    public AppDialog showSimpleDialog(int contentId, int btnStrId) {
        if (isDetached() || !isPagerActive()) {
            return null;
        }
        return showConfirmDialog(getString(contentId), getString(btnStrId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Resolves both resource ids and defers to the string overload. The detached and inactive
     * checks run before getString, so no resources are read for a dead page.
     */
    public AppDialog showConfirmDialog(int contentId, int btnStrId,
            DialogInterface.OnClickListener clickListener) {
        CommonPagerActivity activity = this.activity;
        if (isDetached() || !isPagerActive()) {
            return null;
        }
        return showConfirmDialog(getString(contentId), getString(btnStrId), clickListener);
    }

    /**
     * Every one-button helper ends here, so each such dialog is added to dialogs. A failure in
     * show() is only printed, and the dialog is still returned.
     */
    public AppDialog showConfirmDialog(String contentString, String btnStr,
            DialogInterface.OnClickListener clickListener) {
        CommonPagerActivity activity = this.activity;
        if (isDetached() || !isPagerActive()) {
            return null;
        }
        AppDialog dialog = new AppDialog(activity, contentString);
        dialog.setPositiveButton(btnStr, clickListener);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogs.add(dialog);
        return dialog;
    }

    /**
     * Resolves the message and both button labels from resources, then builds through the string
     * overload. The same detached and inactive guards apply.
     */
    public AppDialog showTwoButtonDialog(int contentId, int btnStrId,
            DialogInterface.OnClickListener clickListener, int leftBtnStrId,
            DialogInterface.OnClickListener leftClickListener) {
        CommonPagerActivity activity = this.activity;
        if (isDetached() || !isPagerActive()) {
            return null;
        }
        return showTwoButtonDialog(getString(contentId), getString(btnStrId), clickListener, getString(leftBtnStrId),
                leftClickListener);
    }

    /**
     * The positive button uses btnStr and clickListener. The negative button uses leftStr and
     * leftClickListener. Either listener may be null. The dialog is tracked like every other
     * helper's.
     */
    public AppDialog showTwoButtonDialog(String contentString, String btnStr,
            DialogInterface.OnClickListener clickListener, String leftStr,
            DialogInterface.OnClickListener leftClickListener) {
        CommonPagerActivity activity = this.activity;
        if (isDetached() || !isPagerActive()) {
            return null;
        }
        AppDialog dialog = new AppDialog(activity, contentString);
        if (clickListener != null) {
            dialog.setPositiveButton(btnStr, clickListener);
        } else {
            dialog.setPositiveButton(btnStr, null);
        }
        if (leftClickListener != null) {
            dialog.setNegativeButton(leftStr, leftClickListener);
        } else {
            dialog.setNegativeButton(leftStr, null);
        }
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogs.add(dialog);
        return dialog;
    }

    /**
     * When clicked, the button dismisses the dialog, finishes the host and runs the page-finish
     * transition. getActivity() is read again at click time, because the dialog can outlive the
     * fragment's attachment.
     */
    public AppDialog showConfirmDialogAndExit(int contentId, int btnStrId) {
        CommonPagerActivity activity = this.activity;
        if (isDetached() || !isPagerActive()) {
            return null;
        }
        return showConfirmDialog(getString(contentId), getString(btnStrId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                    ActivityTransition.pageFinish(getActivity());
                }
            }
        });
    }

    /**
     * Handle response error.
     *
     * @param pageStatistic  The current page which response is request described.
     * @param ex The exception object from server response.
     */
    public void handleServerError(String pageStatistic, ApiException ex) {
        // Nothing is shown for a null exception or an inactive pager. Status -38 creates a default
        // alert and tracks it. Status -23 parses the detail message and shows a dialog only when
        // the parsed until value is above -1: until 0 shows, and -1 shows nothing. Every other
        // status goes to showErrorByCode.
        if (ex == null || !isPagerActive()) {
            return;
        }
        int statusNo = ex.statusNo;
        Logger.info("status no " + statusNo);
        if (statusNo == -38) {
            AppDialog deleteNotifyDialog = DialogHelper.createDefaultAlert(activity);
            dialogs.add(deleteNotifyDialog);
        } else if (statusNo == -23) {
            String msg = ex.getDetailMessage();
            if (!TextUtils.isEmpty(msg)) {
                ServerResponse response = ServerResponse.parse(msg);
                if (response != null && response.until > -1) {
                    AppDialog appDialog = DialogHelper.createAlertDialog(activity, response.until);
                    dialogs.add(appDialog);
                }
            }
        } else {
            showErrorByCode(pageStatistic, statusNo);
        }
    }

    /**
     * Picks a message from the status number and, for some codes, the page key. Most codes open a
     * retry dialog that hands the same code back to onErrorHandled; -10 and -5 open a plain dialog
     * instead. Example: -8 on "change_password" shows n5 and reports -8. An unlisted code such as
     * -4 falls to the default, which shows b9s and reports -4.
     */
    public void showErrorByCode(final String pageStatistic, final int statusNo) {
        Logger.info("status no " + statusNo);
        switch (statusNo) {
            case -10:
                showSimpleDialog(R.string.mq, R.string.kt);
                break;
            case -9:
                // For -9, "email_check" and "get_back_email" each select their own message, and
                // every other page uses n2.
                int resId = R.string.ne;
                if ("email_check".equals(pageStatistic)) {
                    resId = R.string.ne;
                } else if ("get_back_email".equals(pageStatistic)) {
                    resId = R.string.mx;
                } else {
                    resId = R.string.n2;
                }
                showRetryDialog(resId, R.string.kt, -9);
                break;
            case -8:
                // The resId declared in the -9 case is still in scope here, because all case
                // labels of a Java switch share one block. That is why the later cases assign to
                // it without redeclaring it.
                resId = R.string.ne;
                if ("register_verification".equals(pageStatistic)) {
                    resId = R.string.nd;
                } else if ("bind_email_enter_email".equals(pageStatistic)) {
                    resId = R.string.am;
                } else if ("get_back_phone".equals(pageStatistic)) {
                    resId = R.string.my;
                } else if ("change_password".equals(pageStatistic)) {
                    resId = R.string.n5;
                } else if ("get_back_phone_verification".equals(pageStatistic)) {
                    resId = R.string.nd;
                } else if ("email_check".equals(pageStatistic)) {
                    resId = R.string.ne;
                } else {
                    resId = R.string.n3;
                }
                showRetryDialog(resId, R.string.kt, -8);
                break;
            case -7:
                showRetryDialog(R.string.n9, R.string.kt, -7);
                break;
            case -6:
                resId = R.string.nb;
                // Only the "email_check" page replaces the default -6 message.
                if ("email_check".equals(pageStatistic)) {
                    resId = R.string.nf;
                }
                showRetryDialog(resId, R.string.kt, -6);
                break;
            case -5:
                resId = R.string.b9s;
                showSimpleDialog(resId, R.string.kt);
                break;
            case -3:
                showRetryDialog(R.string.n0, R.string.kt, -3);
                break;
            case -2:
                showRetryDialog(R.string.n8, R.string.kt, -2);
                break;
            case -1:
                showRetryDialog(R.string.n1, R.string.kt, -1);
                break;
            case -22:
                showRetryDialog(R.string.mw, R.string.kt, -22);
                break;
            case -36:
                // The upgrade dialog is posted to the main thread so this method can be called
                // from a worker thread. The detached and inactive checks run again when the post
                // executes, because the page can close in between. Whatever showUpgradeDialog
                // returns, including null, is added to dialogs.
                ThreadDispatcher.postToMain(new Runnable() {

                    @Override
                    public void run() {
                        if (isDetached() || isPagerInactive()) {
                            return;
                        }
                        dialogs.add(showUpgradeDialog(activity));
                    }
                });
                break;
            case -37:
                resId = R.string.n_;
                showRetryDialog(resId, R.string.kt, -37);
                break;
            default:
                resId = R.string.b9s;
                showRetryDialog(resId, R.string.kt, statusNo);
                break;
        }
    }

    /**
     * Static, so it uses no fragment state and any Activity can host it. The positive button opens
     * the store page on an IO thread and logs "upgrade". The negative button logs "ignore". The
     * "show" event is logged even when show() throws, since that failure is caught first.
     */
    public static AppDialog showUpgradeDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AppDialog appDialog = new AppDialog(activity);
        appDialog.setMessage(R.string.sb);
        appDialog.setPositiveButtonRes(R.string.ac, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ThreadDispatcher.executeIo(new Runnable() {

                    @Override
                    public void run() {
                        onDeleteConfirmed();
                    }
                });
                Analytics.logCountEventWithParam(AppContext.get(),
                        "eventAbnormalKeys", "NeedUpgrade ", "upgrade");
            }
        });
        appDialog.setNegativeButtonRes(R.string.ae, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.logCountEventWithParam(AppContext.get(),
                        "eventAbnormalKeys", "NeedUpgrade ", "ignore");
            }
        });

        try {
            appDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Analytics.logCountEventWithParam(AppContext.get(),
                "eventAbnormalKeys", "NeedUpgrade ", "show");
        return appDialog;
    }

    /**
     * Starts a VIEW intent from the application context, so FLAG_ACTIVITY_NEW_TASK is needed
     * because no activity is starting it. The install channel selects the branch. Failures to
     * start, such as no app handling the link, are swallowed, and the IO task ends quietly.
     */
    private static void onDeleteConfirmed() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean installedByGooglePlay = TextUtils.equals("google",
                DeviceId.getChannel());
        Context context = AppContext.get();
        if (installedByGooglePlay) {
            try {
                intent.setData(Uri.parse("https://videochat.example"));
                context.startActivity(intent);
            } catch (Throwable e) {
                try {
                    intent.setData(Uri.parse("https://videochat.example"));
                    context.startActivity(intent);
                } catch (Throwable e2) {
                }
            }
        } else {
            try {
                intent.setData(Uri.parse("https://videochat.example"));
                context.startActivity(intent);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Maps the result of validatePassword to a dialog and returns false whenever a dialog is
     * shown. A -4 result only fails when enterPassword is false. Every dialog reports -8 to
     * onErrorHandled. Example: a -2 result with enterPassword true shows mg. Any other value,
     * including 0, returns true.
     */
    public boolean checkInputState(boolean enterPassword, boolean changePassword, String password) {
        int vaildState = AccountApi.PasswordUtil.validatePassword(password);
        int resId = R.string.n7;
        switch (vaildState) {
            case -4:
                if (!enterPassword) {
                    showRetryDialog(R.string.n7, R.string.kt, -8);
                    return false;
                }
                break;
            case -3:
                if (changePassword) {
                    showRetryDialog(R.string.n5, R.string.kt, -8);
                } else {
                    showRetryDialog(R.string.n6, R.string.kt, -8);
                }
                return false;
            case -1:
                showRetryDialog(R.string.n4, R.string.kt, -8);
                return false;
            case -2:
                resId = R.string.n7;
                if (enterPassword) {
                    resId = R.string.mg;
                }
                showRetryDialog(resId, R.string.kt, -8);
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Convenience overload that passes enterPassword as false, so a -4 validation result is
     * rejected.
     */
    public boolean checkInputState(boolean changePassword, String password) {
        return checkInputState(false, changePassword, password);
    }

    /**
     * Both times come from elapsedRealtime, so the caller must record lastClickTime on that clock
     * and update it itself. Example: lastClickTime 10000 and now 11500 gives 1500, which is below
     * 2000, so a dialog is shown and false is returned.
     */
    public boolean checkClickInterval(long lastClickTime) {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime < 2000) {
            showSimpleDialog(R.string.nb, R.string.kt);
            return false;
        }
        return true;
    }

    /**
     * Returns the parsed national number as a string. An empty input shows mp and returns null. A
     * parse exception is swallowed and handled like an unparsable number, which shows mq and
     * returns null.
     */
    protected String parsePhoneNumber(String countryCode, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            showSimpleDialog(R.string.mp, R.string.kt);
            return null;
        }
        PhoneNumberParser parser = PhoneNumberHelper.getPhoneNumberUtil();
        PhoneNumberData.PhoneNumber2 parseResult = null;
        try {
            parseResult = parser.parse(phoneNumber, countryCode);
        } catch (Exception e) {
        }
        if (parseResult == null) {
            showSimpleDialog(R.string.mq, R.string.kt);
            return null;
        } else {
            return String.valueOf(parseResult.getNationalNumber());
        }
    }

    /**
     * Returns true when connected. Otherwise it shows n1 and returns false, so a caller can stop
     * before making a request.
     */
    public boolean checkNetwork() {
        if (NetworkMonitor.isConnected()) {
            return true;
        }
        showSimpleDialog(R.string.n1, R.string.kt);
        return false;
    }

    public boolean checkEmailFormat(String email) {
        if (TextUtils.isEmpty(email)) {
            showSimpleDialog(R.string.mv, R.string.kt);
            return false;
        }

        boolean isMatch = false;
        try {
            // Pattern.matches compiles the expression again on every call. An error while matching
            // is printed and leaves isMatch false.
            isMatch = Pattern
                    .matches(
                            "^([a-zA-Z0-9_\\-\\.+]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$",
                            email);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (!isMatch) {
            showRetryDialog(R.string.mw, R.string.kt, -8);
        }
        return isMatch;
    }

    /**
     * Any error of 10 or more counts as a failure: a dialog chosen by the page is shown and false
     * is returned. Values below 10 return true. Example: 12 on "register_verification" shows nb
     * and reports -6 to onErrorHandled.
     */
    public boolean handleErrorCode(String pageStatistic, int error) {
        if (error >= 10) {
            if ("email_check".equals(pageStatistic)) {
                showSimpleDialog(R.string.nf, R.string.kt);
            } else if (LoginPhoneFragment.getTipHeight().equals(pageStatistic)) {
                showSupportDialog(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPager(AccountRecoverFragment.getTipHeight(), getPagerTag(), 2);
                    }
                });

            } else if ("register_verification".equals(pageStatistic)) {
                showRetryDialog(R.string.nb, R.string.kt, -6);
            } else {
                showSimpleDialog(R.string.nb, R.string.kt);
            }

            return false;
        }
        return true;
    }

    /**
     * The positive button, labelled mr, forwards to listener only when it is non-null. The
     * negative button, labelled ms, gets no listener. Nothing is shown for a detached fragment or
     * an inactive pager.
     */
    public void showSupportDialog(final DialogInterface.OnClickListener listener) {
        if (isDetached() || !isPagerActive()) {
            return;
        }
        String message = getString(R.string.na);
        String left = getString(R.string.mr);
        String right = getString(R.string.ms);
        showTwoButtonDialog(message, left, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        }, right, null);

    }

    protected boolean isPageReady() {
        CommonPagerActivity activity = this.activity;
        if (activity == null) {
            FragmentActivity hostActivity = getActivity();
            if (hostActivity != null && hostActivity instanceof CommonPagerActivity) {
                activity = (CommonPagerActivity) hostActivity;
            }
        }
        // Returns true when no usable activity is found or it is finishing. Otherwise the result
        // is the activity's ignoreAk. getActivity() is used only if it is a CommonPagerActivity.
        return ((activity == null || activity.isFinishing()) ? true : activity.ignoreAk);
    }

    /**
     * Posted to the main thread, so it can be called from any thread. It changes the enabled state
     * only when it differs from locked. Errors are logged only in debug builds.
     */
    public void setViewLocked(final View view, final boolean locked) {
        if (view == null) {
            return;
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isEnabled = view.isEnabled();
                    if (isEnabled && locked) {
                        view.setEnabled(false);
                    } else if (!isEnabled && !locked) {
                        view.setEnabled(true);
                    }
                } catch (Throwable e) {
                    if (DebugFlags.enabled) {
                        Logger.errorWithThrowable("LockUI error", e);
                    }
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        // The Activity overload runs before the fragment's view is created, so rootView points at
        // the host's content frame rather than at this fragment's layout.
        super.onAttach(activity);
        rootView = activity.findViewById(android.R.id.content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the inherited activity field being set by the time onCreate runs.
        contentResolver = activity.getContentResolver();
        try {
            // With notifyForDescendants set to true, changes to any URI under the SMS root reach
            // the observer. Any Throwable from registering is ignored. contentResolver is still
            // set, so onDestroy attempts the unregister inside its own try block.
            contentResolver.registerContentObserver(Uri.parse("content://sms/"), true,
                    smsObserver);
        } catch (Throwable ignored) {
        }

        // The retriever is started on every onCreate. The connectivity listener registered here is
        // removed in onDestroy, so a destroyed fragment no longer receives broadcasts.
        registerSmsRetriever();
        BroadcastHelper.register(connectivityListener, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Starts the Play services SMS retriever and only logs whether the start succeeded or failed.
     * A matching message later arrives as an SMS_RETRIEVED broadcast, which getSmsListener parses.
     */
    private void registerSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(AppContext.get()).startSmsRetriever();
        task.addOnSuccessListener(new OnSmsSuccessListener<java.lang.Void>() {
            @Override
            public void a(Void aVoid) {
                Logger.info("\u3010rk\u3011start SMS retriever success.");
            }
        });

        task.addOnFailureListener(new FailureListener() {
            @Override
            public void a(Exception e) {
                Logger.info("[rk] start SMS retriever failed."+e);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The banner may be absent. When it exists, it gets this fragment as its click listener,
        // and onClick opens the settings app.
        noNetTipView = view.findViewById(R.id.aar);
        if (noNetTipView != null) {
            noNetTipView.setOnClickListener(this);
        }

        noNetTipLink = view.findViewById(R.id.kt);
        if (noNetTipLink != null) {
            // Underlines the link text and smooths its edges through the view's Paint.
            noNetTipLink.getPaint().setUnderlineText(true);
            noNetTipLink.getPaint().setAntiAlias(true);
        }
        // When connected, only the flag is reset and the banner keeps its laid-out state. When
        // offline, the banner is animated in right away.
        if (NetworkMonitor.isConnected()) {
            noNetTipShown = false;
        } else {
            showNoNetTip();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recorded on the elapsedRealtime clock. reportStayTime measures from this value at the
        // next pause.
        resumeTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause reports the time since the most recent resume.
        reportStayTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the listener registered in onCreate, dismisses every tracked dialog, and
        // removes the SMS observer if it was registered.
        BroadcastHelper.unregister(connectivityListener);
        // Each tracked dialog is dismissed through DialogUtils, and the list is then cleared, so a
        // later pass over it finds nothing to dismiss again.
        if (dialogs != null && dialogs.size() > 0) {
            for (Dialog dialog : dialogs) {
                DialogUtils.dismissDialog(dialog);
            }
            dialogs.clear();
        }
        try {
            if (contentResolver != null) {
                contentResolver.unregisterContentObserver(smsObserver);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows a snackbar and returns false when the wall clock is before a fixed minimum date.
     * Calendar.getInstance() starts from the current moment and only year, month and day are
     * overwritten, so the limit is that day at the time of day of the first call. getActivity()
     * must be non-null when the check fails.
     */
    protected boolean isSystemTimeValid() {
        if (minDate == null) {
            minDate = Calendar.getInstance();
            minDate.set(Calendar.YEAR, 2014);
            minDate.set(Calendar.MONTH, 10);
            minDate.set(Calendar.DAY_OF_MONTH, 1);
        }
        if (System.currentTimeMillis() < minDate.getTimeInMillis()) {
            SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), R.string.b8f, 0);
            return false;
        }
        return true;
    }

    /**
     * Null until getSmsListener first builds it, and then the same instance is returned every
     * time.
     */
    protected BroadcastHelper.IntentListener smsListener = null;
    /**
     * On each connectivity broadcast, waits 2000 ms on the main thread before reading the cached
     * connection state, which gives the new state time to settle. Several broadcasts within that
     * window each schedule their own check. The noNetTipShown flag turns the repeated show or hide
     * calls into no-ops.
     */
    BroadcastHelper.IntentListener connectivityListener = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntentArrival(Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ThreadDispatcher.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isPagerActive()) {
                            return;
                        }
                        boolean hasNet = NetworkMonitor.isCachedConnected();
                        Logger.info("hasNet:" + hasNet);
                        if (!hasNet) {
                            showNoNetTip();
                        } else {
                            hideNoNetTip();
                        }
                    }
                }, 2000);
            }
        }
    };

    /**
     * Codes from broadcasts are pushed to the front with addFirst, so the newest comes first.
     * Codes from fetchAutoVeriCodes are appended in the order they are read.
     */
    protected CircularDeque<String> autoVeriCodes = new CircularDeque<>();
    /**
     * Builds one listener lazily that handles the system SMS broadcast and the Play services
     * retriever broadcast. Every non-empty code it extracts is pushed to the front of
     * autoVeriCodes, followed by a call to onVeriCodeReceived.
     */
    protected BroadcastHelper.IntentListener getSmsListener() {
        if (smsListener == null) {
            smsListener = new BroadcastHelper.IntentListener() {
                @Override
                public void onIntentArrival(Intent intent) {
                    Logger.info("[rk] onIntentArrival action: "+intent.getAction());
                    // Read the message from the system SMS broadcast.
                    if (intent != null && "android.provider.Telephony.SMS_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                        try {
                            // get the bundle which include all massage received
                            Bundle bundle = intent.getExtras();
                            if (bundle != null) {
                                // Each element of "pdus" is one raw message part, and each part's
                                // body is checked on its own. Any exception while parsing, such as
                                // a missing pdus array, is caught below and only logged.
                                Object[] pdus = (Object[]) bundle.get("pdus");
                                for (int i = 0; i < pdus.length; i++) {
                                    // each SmsMessage object is a broadcast msg.
                                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                    if (smsMessage != null) {
                                        String smsBody = smsMessage.getDisplayMessageBody();
                                        Logger.info("tma:smsBody received:" + !TextUtils.isEmpty(smsBody));
                                        if (!TextUtils.isEmpty(smsBody)) {
                                            // Only bodies containing one of three marker strings
                                            // are searched for a code. The lowercase comparisons
                                            // use the default locale.
                                            if (smsBody.contains("一块") || smsBody.toLowerCase().contains("evbenex")
                                                    || smsBody.toLowerCase().contains("g42 im")) {
                                                // extract veri code from sms content.
                                                String veriCode = TimeFormatter.extractFirstMatch(smsBody);
                                                Logger.info("tma::veriCode found:" + !TextUtils.isEmpty(veriCode));
                                                if (!TextUtils.isEmpty(veriCode)) {
                                                    autoVeriCodes.addFirst(veriCode);
                                                    onVeriCodeReceived();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            Logger.error("tma: pase msg error:" + exception.getMessage());
                        }
                    } else if (intent != null && "com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equalsIgnoreCase(intent.getAction())){
                        // Message delivered by the Google Play services SMS retriever.
                        Bundle extras = intent.getExtras();
                        // Only status codes 0 and 15 are handled. Any other value falls through
                        // the switch without action.
                        Status smsRetrieverStatus = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

                        switch (smsRetrieverStatus.e()) {
                            case 0:
                                // Get SMS message contents
                                String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                                Logger.info("[rk] the message sent by Google play services is : message received: "+!TextUtils.isEmpty(message));
                                // Extract the one-time code from the message.
                                if (!TextUtils.isEmpty(message)) {
                                    // Uses the same extraction as the SMS_RECEIVED branch, so both
                                    // sources produce codes in the same format.
                                    String veriCode = TimeFormatter.extractFirstMatch(message);
                                    Logger.info("[rk] veriCode found: "+!TextUtils.isEmpty(veriCode));
                                    if (!TextUtils.isEmpty(veriCode)) {
                                        autoVeriCodes.addFirst(veriCode);
                                        onVeriCodeReceived();
                                    }
                                }
                                break;
                            case 15:
                                // Waiting for SMS timed out (5 minutes)
                                Logger.info("[rk] waiting for SMS timed out (5 minutes)");
                                break;
                        }
                    }
                }
            };
        }
        return smsListener;
    }

    /**
     * Fallback order: a country code saved under "countryCode" wins over the parameter, then the
     * SIM country, the default locale, the configuration's first locale, and finally the US
     * country code. The result is uppercased. Example: no saved value and defaultCountryCode "in"
     * gives "IN".
     */
    protected String getCountryCode(String defaultCountryCode) {
        String countryCode = defaultCountryCode;
        Context context = AppContext.get();
        String dataString = (String) getSerializable("countryCode");
        if (!TextUtils.isEmpty(dataString)) {
            countryCode = dataString;
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = DeviceInfo.getSimCountry();
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(countryCode)) {
            Resources resources = context.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    // Configuration.getLocales() exists from API 24. Older releases read the
                    // single locale field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        countryCode = configuration.getLocales().get(0).getCountry();
                    } else {
                        countryCode = configuration.locale.getCountry();
                    }
                }
            }
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.US.getCountry();
        }
        if (!TextUtils.isEmpty(countryCode)) {
            // Locale.US is used for uppercasing so the result does not depend on the device
            // locale, where some languages map "i" to a different capital letter.
            String validCountryCode = countryCode.toUpperCase(Locale.US);
            if (DebugFlags.enabled) {
                Logger.info(
                        "LREnterPhone, override default country code by sim card: old="
                                + countryCode + ", new=" + validCountryCode);
            }

            countryCode = validCountryCode;
        }

        return countryCode;
    }

    /**
     * Must run off the UI thread. It returns true only when a probe was sent and the service
     * accepted it, which tells the caller to wait for the callback. Example: ccStr "44" with the
     * current config at 44 returns false. With the current config at 1 it probes. "abc" parses to
     * -1 and returns false.
     */
    public static boolean updateIdc(int relativeCode, String ccStr,
            ServiceProbeCallback probeCb) {
        ThreadUtils.ensureNonUiThread();

        int cc = -1;
        Logger.info("update idc configuration: " + ccStr);
        if (!TextUtils.isEmpty(ccStr)) {
            try {
                cc = Integer.parseInt(ccStr);
            } catch (NumberFormatException e) {
                Logger.info("failed to parse: " + ccStr);
            }
        }
        IdcConfig idcCfg = IdcConfig.getInstance();
        if (idcCfg != null) {
            // With an existing config, a matching positive code or a missing code means no probe
            // is sent. Without a config, a positive code always leads to a probe.
            if (idcCfg.cc == cc && cc > 0) {
                Logger.info("no need to update idc. current idc matches: " + idcCfg);
                return false;
            } else if (cc <= 0) {
                Logger.info("no need to update idc. current idc exist: " + idcCfg + ", cc: "
                        + cc);
                return false;
            }
        }

        Logger.info("need to update idc. current idc: " + idcCfg);
        if (cc > 0) {
            DalvenoServiceConnection connService = DalvenoServiceConnection.DalvenoServiceConnectionStub
                    .asInterface(ServiceInteractor.getBinder("dalveno.connection"));
            if (probeCb == null) {
                // A no-op callback replaces a null one, so the service always receives a callback
                // object.
                probeCb = new ServiceProbeCallback.Stub() {
                    @Override
                    public void reportProbeResult(long ts, int lxx, int retCode, int idc,
                            String ip) {

                    }
                };
            }

            if (connService != null) {
                try {
                    Logger.info("probe for idc now, existing: " + IdcConfig.getInstance());
                    // The result of sendMessage becomes this method's result. An exception from
                    // the binder call is logged and treated as false.
                    return connService.sendMessage(System.currentTimeMillis(), relativeCode,
                            probeCb, cc, "");
                } catch (Throwable e) {
                    Logger.infoWithThrowable("failed to probe idc", e);
                    return false;
                }
            }
        } else {
            Logger.info("bad country code str: " + ccStr);
        }
        return false;
    }

    /**
     * Hook for subclasses. It runs after each code from a broadcast is added, and after
     * fetchAutoVeriCodes finishes even when that found nothing.
     */
    protected void onVeriCodeReceived() {
    }

    /**
     * Hook for subclasses that receives the code passed to showRetryDialog when its button is
     * pressed.
     */
    public void onErrorHandled(int code) {
    }

    /**
     * Returns the "from_key" argument. If it is missing, debug builds throw so the calling page
     * shows up at once, and release builds return null.
     */
    protected String getFromKey() {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("from_key")) {
            String fromKey = bundle.getString("from_key");
            Logger.info("From key : " + fromKey);
            return fromKey;
        } else if (DebugFlags.enabled) {
            throw new RuntimeException("Miss from key : " + getPagerTag());
        } else {
            return null;
        }
    }

    /**
     * Blocks and must run off the UI thread, because updateIdc enforces that. It marks tracker
     * step 2 and waits for the data center probe. A SUCCESS state with ready data logs the user in
     * or sends a new user to the success pager. SMSSENT with retries opens the code page. Any
     * other outcome falls back to plain registration. Statuses -36 and -10 end the flow with a
     * dialog.
     */
    protected void verifyRegister(final String countryCode, final String phone, final boolean showNext,
            final Dialog dialog) {
        getPagerTracker().step = 2;

        // Only a probe callback with retCode 7 releases the latch. Other codes are ignored, and
        // the wait then runs to its two-minute timeout, after which the flow continues anyway.
        final CountDownLatch latch = new CountDownLatch(1);
        ServiceProbeCallback.Stub idcProbeCb = new ServiceProbeCallback.Stub() {
            @Override
            public void reportProbeResult(long ts, int lastXX, int retCode, int idc, String ip) {
                if (retCode == 7) {
                    latch.countDown();
                }
            }
        };

        // first update idc based on input cc.
        String ccStr = PhoneNumberHelper.getCallingCodeForRegion(countryCode);
        boolean waitForResult = AuthBaseFragment.updateIdc(1, ccStr, idcProbeCb);
        if (waitForResult) {
            try {
                latch.await(2, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Logger.info("wait update idc interrupted");
            }
        }

        Context context = AppContext.get();
        long startApiTimeRes = SystemClock.elapsedRealtime();
        // The installed version of the Play services package goes to the server. getAppVersion
        // returns "0" when the package is not found.
        String version = getAppVersion(context, "com.google.android.gms");
        LoginEntry regData = null;
        VerifyResult apiResult = null;
        try {
            Logger.info("Start verify register : " + phone);
            apiResult = AccountApi.verifyRegistration(phone, countryCode, version);
            trackRegConnection("verifyRegister", true,
                    SystemClock.elapsedRealtime() - startApiTimeRes, null);
        } catch (ApiException ex) {
            trackRegConnection("verifyRegister", false,
                    SystemClock.elapsedRealtime() - startApiTimeRes, ex);
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("Verify register failed.", ex);
            }
            int errorCode = ex.statusNo;
            // Statuses -2, -1 and any other unlisted value fall through with apiResult still null,
            // which leads to the final else branch and on to handleRegister.
            switch (errorCode) {
                case -36:
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(dialog);
                            if (isPagerInactive()) {
                                return;
                            }
                            AuthBaseFragment.showUpgradeDialog(activity);
                        }
                    });
                    return;
                case -10:
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(dialog);
                            if (isPagerInactive()) {
                                return;
                            }
                            showSimpleDialog(R.string.mp, R.string.kt);
                        }
                    });
                    return;
                case -2:
                case -1:
                default:
                    break;
            }
        }

        // Stays "false" unless the success branch runs. The returns for -36 and -10 skip the
        // closing analytics event altogether.
        String result = "false";
        if (apiResult != null && apiResult.data instanceof LoginEntry) {
            regData = (LoginEntry) apiResult.data;
        } else {
            regData = null;
        }

        if (DebugFlags.enabled) {
            if (regData == null) {
                Logger.error("Verify register failed. Reg data is null");
            } else {
                Logger.info("Register successful : " + regData.isReady() + " ,Verify seq : "
                        + regData.retryCount);
            }
        }
        if (apiResult != null && "SUCCESS".equals(apiResult.state)
                && regData != null && regData.isReady()) {
            // The entry is saved before branching so the next page can read it under "loginEntry".
            putSerializable("loginEntry", regData);
            // A new user goes to the success pager through a main-thread post. An existing user
            // goes through onLoginSuccess on this worker thread, which matches its non-UI-thread
            // requirement.
            if (apiResult.newUser) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isPagerInactive()) {
                            return;
                        }
                        startPager(LoginPageKey.getSuccessKey(), getPagerTag(), 2);
                        trackRegisterSuccess(getPagerTracker(), "registerSuccess");
                        Analytics.logAlternateEventWithParam(
                                context, "user_source", "user_source", "google_play");
                        FirebaseAnalyticsTracker.getInstance().setUserProperty("user_source",
                                "user_source", "google_play");
                    }
                });
            } else {
                trackLoginSuccess(getPagerTracker(), "loginSuccess", false);
                // Handle login.
                onLoginSuccess(regData, true, null);
            }

            result = "true";
            DialogUtils.dismissDialog(dialog);
        } else if (apiResult != null && "SMSSENT".equals(apiResult.state)
                && regData != null && regData.retryCount > 0) {
            // The pending pager, entry, retry count and action are recorded in the global config.
            // onLoginSuccess later resets them to null, null, -1 and null.
            DialogUtils.dismissDialog(dialog);
            putSerializable("loginEntry", regData);
            ServiceLocator.getGlobalConfig().setPendingPager(RegisterVerifyCodeFragment.getTipHeight());
            ServiceLocator.getGlobalConfig().setPendingLoginEntry(regData);
            ServiceLocator.getGlobalConfig().setPendingVerifySeq(regData.retryCount);
            ServiceLocator.getGlobalConfig().setPendingAction("register");
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isPagerInactive()) {
                        return;
                    }

                    // The arguments for the code page are stored only if the pager is still active
                    // when the post runs. The time uses elapsedRealtime, and the password is an
                    // empty string.
                    putSerializable("time", SystemClock.elapsedRealtime());
                    putSerializable("countryCode", countryCode);
                    putSerializable("phoneNumber", phone);
                    putSerializable("password", "");
                    putSerializable("action", "register");
                    Bundle arg = null;
                    // showNext adds action_next = 1 to the arguments of the next page.
                    if (showNext) {
                        arg = new Bundle();
                        arg.putInt("action_next", 1);
                    }
                    startPagerWithArgs(RegisterVerifyCodeFragment.getTipHeight(), arg,
                            getPagerTag(), 2);
                }
            });

        } else {
            // Passing verify as false makes handleRegister go straight to startRegister, so this
            // fallback never loops back into verifyRegister.
            handleRegister(countryCode, phone, false, showNext, dialog);
        }

        Analytics.logNetworkEventWithParam("registerStepKeys", "QuickEnter",
                result);
    }

    /**
     * Uses the quick verify path only when verify is true and RegisterVerifier supports the
     * number. Otherwise it marks tracker step 1 and does a plain registration. login is passed on
     * as showNext or archive. Either path blocks, so callers must be on a worker thread.
     */
    protected void handleRegister(String countryCode, String phone, boolean verify, boolean login,
            Dialog dialog) {
        boolean isSupportVerifyRegister = RegisterVerifier.verifyRegistration(countryCode, phone);
        Logger.info("[KEN] Handler register. verify : " + verify + " ,login : " + login
                + " ,isSupportVerifyRegister : " + isSupportVerifyRegister);
        if (verify && isSupportVerifyRegister) {
            verifyRegister(countryCode, phone, login, dialog);
        } else {
            getPagerTracker().step = 1;
            // Register
            startRegister(countryCode, phone, login, dialog);
        }
        // The quick-register step is tracked only when verification was requested, with a label
        // that records whether it was supported.
        if (verify) {
            trackRegisterStep(isSupportVerifyRegister ? "quickRegisterSupport"
                    : "quickRegisterDeny", null);
        }
    }

    protected void startRegister(final String countryCode, final String phone,
            final boolean archive, final Dialog dialog) {
        // Uses the same data center wait as verifyRegister, but logs whether the latch was
        // released or timed out.
        final CountDownLatch latch = new CountDownLatch(1);
        ServiceProbeCallback.Stub idcProbeCb = new ServiceProbeCallback.Stub() {
            @Override
            public void reportProbeResult(long ts, int lastXX, int retCode, int idc, String ip) {
                if (retCode == 7) {
                    latch.countDown();
                }
            }
        };
        // first update idc based on input cc.
        String ccStr = PhoneNumberHelper.getCallingCodeForRegion(countryCode);
        boolean waitForResult = AuthBaseFragment.updateIdc(1, ccStr, idcProbeCb);
        if (waitForResult) {
            boolean resultRes = false;
            try {
                resultRes = latch.await(2, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Logger.info("wait update idc interrupted");
            }
            Logger.info("wait for idc result: " + resultRes + ", " + IdcConfig.getInstance());
        }
        String version = getAppVersion(AppContext.get(), "com.google.android.gms");
        LoginEntry regData = null;
        long startApiTimeCost = SystemClock.elapsedRealtime();
        // Stays 0 when register returns normally, and takes the exception's statusNo when it
        // throws.
        int errorCode = 0;
        ApiException e;
        try {
            regData = AccountApi.register(phone, countryCode, version);
            trackRegConnection("startRegister", true,
                    SystemClock.elapsedRealtime() - startApiTimeCost, null);
        } catch (ApiException ex) {
            Logger.info("[rk] register failed !!!, errorCode: "+ex.responseCode+",errorMsg: "+ex.getDetailMessage());
            e = ex;
            
            errorCode = e.statusNo;
            trackRegConnection("startRegister", false,
                    SystemClock.elapsedRealtime() - startApiTimeCost, e);
        }
        // The progress dialog is dismissed after the call whatever the result, before either
        // branch posts its UI work.
        DialogUtils.dismissDialog(dialog);
        Logger.info("[rk] the loginEntry obtained by registeration is: regData: "+regData);
        // A positive retry count means a code was sent. The pending state is recorded as in
        // verifyRegister, and the verify-code page opens with the same arguments.
        if (regData != null && regData.retryCount > 0) {
            ServiceLocator.getGlobalConfig().setPendingPager(RegisterVerifyCodeFragment.getTipHeight());
            ServiceLocator.getGlobalConfig().setPendingLoginEntry(regData);
            ServiceLocator.getGlobalConfig().setPendingVerifySeq(regData.retryCount);
            ServiceLocator.getGlobalConfig().setPendingAction("register");
            final LoginEntry entry = regData;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isPagerInactive()) {
                        return;
                    }
                    putSerializable("time", SystemClock.elapsedRealtime());
                    putSerializable("loginEntry", entry);
                    putSerializable("countryCode", countryCode);
                    putSerializable("phoneNumber", phone);
                    putSerializable("password", "");
                    putSerializable("action", "register");
                    Bundle arg = null;
                    if (archive) {
                        arg = new Bundle();
                        arg.putInt("action_next", 1);
                    }
                    startPagerWithArgs(RegisterVerifyCodeFragment.getTipHeight(), arg,
                            getPagerTag(), 2);
                }
            });
        } else {
            // Any other outcome maps errorCode to a dialog. Example: code 0, meaning no exception
            // but no usable entry, reaches the last branch and shows n1, reporting -1.
            final int code = errorCode;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isPagerInactive()) {
                        return;
                    }
                    if (code == -6) {
                        showSimpleDialog(R.string.nb, R.string.kt);
                    } else if (code == -10) {
                        showSimpleDialog(R.string.mp, R.string.kt);
                    } else if (code == -2) {
                        showSimpleDialog(R.string.n8, R.string.kt);
                    } else if (code == -7) {
                        showSimpleDialog(R.string.n9, R.string.kt);
                    } else if (code == -36) {
                        AuthBaseFragment.showUpgradeDialog(activity);
                    } else {
                        showRetryDialog(R.string.n1, R.string.kt, -1);
                    }
                }
            });
        }
    }

    /**
     * Must run off the UI thread. With clearRegData, the current account is logged out, the new
     * entry installed and a login attempted. If login succeeds but the profile has no name, the
     * user goes to the success pager and the method returns early, so the main-activity launch and
     * the reset of the pending fields are skipped on that path.
     */
    protected void onLoginSuccess(final LoginEntry data, boolean clearRegData,
            final Bundle extras) {
        ThreadUtils.ensureNonUiThread();
        if (clearRegData) {
            ServiceLocator.getAccountManager().logout();
            ServiceLocator.getAccountManager().setLoginEntry(data);
            data.clearLoginInfo();
            boolean ret = LoginManager.peekInstance().login(false);

            if (DebugFlags.enabled) {
                Logger.infoWithThrowable("handle login success : " + ret,new Throwable());
            }

            // Without a nickname, continue to the profile page.
            if (ret) {
                ServiceLocator.getAccountManager().setLoginPending(false);
                // the account's own profile as the server holds it: this phone may hold none of it
                ServiceLocator.getAccountManager().fetchProfileFromServer(false);
                ContactEntry self = ServiceLocator.getAccountManager().getSelfContact();
                if (DebugFlags.enabled) {
                    Logger.info("login success.nickName = "
                            + (self == null ? "null" : self.name));
                }
                if (self == null || TextUtils.isEmpty(self.name)) {
                    putSerializable("loginEntry",data);
                    startPager(LoginPageKey.getSuccessKey(), getPagerTag(), 2);
                    return;
                } else {
                    // When the profile already has a name, the stored entry is handed to
                    // postLoginUpdate.
                    LoginEntry entry = ServiceLocator.getAccountManager()
                            .getLoginEntry();
                    LoginManager.peekInstance().postLoginUpdate(entry);
                }
            }
        }
        ServiceLocator.getGlobalConfig().setLoggedIn(true);
        ServiceLocator.getStickerManager().setAfterLoginSync(true);
        UserPreferences contactStore = ServiceLocator.getUserSettings();
        // The recommend-page flags are set only when their marker flag is not yet set. Later
        // logins leave them as they are.
        if (contactStore != null && !contactStore.isNeedShowRecommendPageForLoginUserFlag()) {
            contactStore.setNeedShowRecommendPageForLoginUserFlag(true);
            contactStore.setNeedShowRecommendPageForLoginUser(true);
        }
        // A fresh Bundle stands in for null extras, so the post below can always add keys.
        final Bundle a = extras == null ? new Bundle() : extras;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                String facebookToken = "";
                // Looks for a live host in this order: this fragment's activity, then getActivity(), then
                // the current pager activity. Call-tip extras and the token are gathered only when
                // one is found.
                CommonPagerActivity pagerActivity = activity;
                if (pagerActivity == null || pagerActivity.isFinishing()) {
                    pagerActivity = (CommonPagerActivity) getActivity();
                }

                if (pagerActivity == null || pagerActivity.isFinishing()) {
                    pagerActivity = CommonPagerActivity.getActiveInstance();
                }
                if (pagerActivity != null && !pagerActivity.isFinishing()) {
                    if (pagerActivity.initCallTip()) {
                        a.putString("from", "splash");
                        a.putSerializable("dalveno.extra.data.invite.info",
                                pagerActivity.createTipClickListener());
                    }
                    if (pagerActivity.scheduleRequestCheck()) {
                        facebookToken = pagerActivity.updateCallTip();
                    }
                }

                Context context = AppContext.get();
                Intent intent = new Intent(context, DalvenoMainActivity.class);
                // NEW_TASK is required when starting from the application context. CLEAR_TASK
                // together with CLEAR_TOP makes the main activity the only one in its task.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (a != null && a.size() > 0) {
                    intent.putExtras(a);
                }
                context.startActivity(intent);
                if (pagerActivity != null && !pagerActivity.isFinishing()) {
                    // The pager is finished after the main activity is started, so a live screen
                    // remains the whole time.
                    pagerActivity.finish();
                }
                // The bind work runs on its own thread and gets the token collected above, or an
                // empty string when none was found.
                bindFacebookToken(facebookToken);
            }
        });
        // These calls run on the calling worker thread and can complete before the posted launch
        // runs.
        updateNotificationSwitch();
        ServiceLocator.getGlobalConfig().setPendingPager((String) null);
        ServiceLocator.getGlobalConfig().setPendingLoginEntry((LoginEntry) null);
        ServiceLocator.getGlobalConfig().setPendingVerifySeq(-1);
        ServiceLocator.getGlobalConfig().setPendingAction((String) null);
    }

    /**
     * Reads the push preference and sends it to the notification service through its binder. A
     * missing service is skipped, and any failure is only logged.
     */
    private void updateNotificationSwitch() {
        try {
            boolean pushNotification = ServiceLocator.getUserSettings().isPushNotificationEnabled();
            NotificationService service = NotificationService.Stub.asInterface(
                    ServiceInteractor.getBinder("dalveno.notification"));
            if (service != null) {
                service.setPushEnabled(pushNotification);
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable(e.getMessage(), e);
        }
    }

    private void bindFacebookToken(final String facebookToken) {
        Logger.info("Login success. facebookToken present : " + !TextUtils.isEmpty(facebookToken));
        // On a new thread, a silent login and a one-time data center refresh run first when there
        // is no logged-in entry. After that, a non-empty token is bound and the result and check
        // time are saved. An empty token only updates the login state.
        new PriorityThread(new Runnable() {

            @Override
            public void run() {
                LoginEntry lastLoginEntry = ServiceLocator.getAccountManager() == null ? null
                        : ServiceLocator.getAccountManager().getLoginEntry();
                if (lastLoginEntry == null || !lastLoginEntry.isLoggedIn()) {
                    LoginManager.peekInstance().loginSilently();
                    LoginManager.peekInstance().refreshIdcConfigOnce();
                }
                LoginEntry loginEntry = ServiceLocator.getAccountManager() == null ? null
                        : ServiceLocator.getAccountManager().getLoginEntry();
                if (!TextUtils.isEmpty(facebookToken)) {
                    long startApiTimeCost = SystemClock.elapsedRealtime();
                    try {
                        boolean bindResult = FacebookLogin.bindFacebook(loginEntry,
                                facebookToken, false);
                        UserPreferences contactStore = ServiceLocator.getUserSettings();
                        if (contactStore != null) {
                            contactStore.setBindedFacebook(bindResult);
                            contactStore.setLastCheckFacebookBindTime(System.currentTimeMillis());
                        }
                        trackRegConnection("loginBindFb", true,
                                SystemClock.elapsedRealtime() - startApiTimeCost, null);
                    } catch (ApiException ex) {
                        trackRegConnection("loginBindFb", false,
                                SystemClock.elapsedRealtime() - startApiTimeCost, ex);
                    }

                } else {
                    FacebookHelper.updateLoginState(loginEntry, false);
                }
            }
        }).start();
    }

    /**
     * -1 means the fragment has not resumed yet, and reportStayTime skips any value of 0 or less.
     */
    private long resumeTime = -1;

    /**
     * Subclasses opt in by overriding getPageKey. Example: a resume at 5000 and a pause at 12500
     * log 7500 under the page key, together with the network type.
     */
    private void reportStayTime() {
        final String pageKey = getPageKey();
        if (TextUtils.isEmpty(pageKey) || resumeTime <= 0) {
            return;
        }
        final long timeCost = SystemClock.elapsedRealtime() - resumeTime;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = new HashMap<>(2);
                map.put(pageKey, timeCost);
                map.put("network", NetworkMonitor.getNetworkType());
                Analytics.logEventWithMap(AppContext.get(), "stayTimeKeys", map);
            }
        });
    }

    /**
     * Writes key and "network" into the map the caller passed, so the caller's map is changed. A
     * null map is replaced with a new one.
     */
    protected void trackEvent(String eventId, String key, String value,
            HashMap<String, Object> map) {
        Context context = AppContext.get();
        if (map == null) {
            map = new HashMap<>(2);
        }
        map.put(key, value);
        map.put("network", NetworkMonitor.getNetworkType());
        Analytics.logEventWithMap(context, eventId, map);
    }

    /**
     * Maps from_key to a label and passes unknown keys through unchanged. In debug builds
     * getFromKey throws when the key is missing.
     */
    protected void trackRegisterStep(String key, HashMap<String, Object> map) {
        String keyValue = getFromKey();
        if (LrStartFragment.pagerName().equals(keyValue)) {
            trackEvent("registerStepKeys", key, "directEnter", map);
        } else if ("lr_fb_login".equals(keyValue)) {
            trackEvent("registerStepKeys", key, "facebookLogin",
                    map);
        } else if ("lr_ak_help".equals(keyValue)) {
            trackEvent("registerStepKeys", key, "akHelp", map);
        } else if ("lr_ak_failed".equals(keyValue)) {
            trackEvent("registerStepKeys", key, "accountKitFailed",
                    map);
        } else {
            trackEvent("registerStepKeys", key, keyValue, map);
        }
    }

    /**
     * Sets account state 3 on another thread, then logs the source and an action key built from
     * source, flow and step. Example: source 1, flow 2, step 2 gives "directEnterSQR". A null
     * tracker gives "trackNPE". Source 6 leaves the key empty, so nothing is logged for it.
     */
    public static void trackRegisterSuccess(RegisterTracker tracker, String registerStatKey) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getGlobalConfig().setAccountState(3);
            }
        });

        Context context = AppContext.get();
        String registerSource = "illegalOriginal";
        if (tracker != null) {
            if (tracker.source == 2) {
                registerSource = "AccountKit";
            } else if (tracker.source == 1) {
                registerSource = "Normal";
            }
        }
        HashMap<String, Object> map = new HashMap<>(3);
        map.put("regSource", registerSource);
        map.put("network", NetworkMonitor.getNetworkType());
        Analytics.logEventWithMap(context, "registerSuccessKeys", map);
        // Step 2, as set by verifyRegister, also logs the quick-enter source.
        if (tracker != null && tracker.step == 2) {
            Analytics.logNetworkEventWithParam("registerSuccessKeys", "regSource",
                    "QuickEnter");
        }
        String registerActionKey = "";
        if (tracker != null) {
            if (tracker.source == 2) {
                if (tracker.flow == 2) {
                    if (tracker.step == 1) {
                        registerActionKey = "AKFLoginNSQR";
                    } else if (tracker.step == 2) {
                        registerActionKey = "AKFLoginSQR";
                    } else if (tracker.step == 3) {
                        registerActionKey = "AKReg";
                    } else {
                        registerActionKey = "akRegOther";
                    }
                } else {
                    registerActionKey = "akNotInRegFlow";
                }
            } else if (tracker.source == 3) {
                if (tracker.flow == 2) {
                    if (tracker.step == 1) {
                        registerActionKey = "FBLoginNSQR";
                    } else if (tracker.step == 2) {
                        registerActionKey = "FBLoginSQR";
                    } else {
                        registerActionKey = "fbRegOther";
                    }
                } else {
                    registerActionKey = "fbNotInRegFlow";
                }
            } else if (tracker.source == 1) {
                if (tracker.flow == 2) {
                    if (tracker.step == 1) {
                        registerActionKey = "directEnterNSQR";
                    } else if (tracker.step == 2) {
                        registerActionKey = "directEnterSQR";
                    } else {
                        registerActionKey = "regOther";
                    }
                } else {
                    registerActionKey = "notInRegFlow";
                }
            } else if (tracker.source != 6) {
                registerActionKey = "illegalOriginal";
            }
        } else {
            registerActionKey = "trackNPE";
        }
        if (!TextUtils.isEmpty(registerActionKey)) {
            Analytics.logEventWithParam(context, "registerStepKeys",
                    registerStatKey, registerActionKey);
        }
    }

    /**
     * Same pattern as trackRegisterSuccess. For source 1, the login source depends on
     * loginPassword. Example: source 3 with flow 1 gives "fbLoginOther". Every path sets a
     * non-empty action key, so the step event is always logged.
     */
    public static void trackLoginSuccess(RegisterTracker tracker, String successKey,
            boolean loginPassword) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getGlobalConfig().setAccountState(3);
            }
        });

        Context context = AppContext.get();
        String loginSource = "illegalOriginal";
        if (tracker != null) {
            if (tracker.source == 2) {
                loginSource = "AccountKit";
            } else if (tracker.source == 3) {
                loginSource = "FaceBook";
            } else if (tracker.source == 1) {
                loginSource = loginPassword ? "NormalPW" : "NormalVC";
            }
        }
        HashMap<String, Object> map = new HashMap<>(3);
        map.put("loginSource", loginSource);
        map.put("network", NetworkMonitor.getNetworkType());
        Analytics.logEventWithMap(context, "loginSuccessKeys", map);
        if (tracker != null && tracker.step == 2) {
            Analytics.logNetworkEventWithParam("loginSuccessKeys", "loginSource",
                    "QuickEnter");
        }
        String loginActionKey;
        if (tracker != null) {
            if (tracker.source == 2) {
                if (tracker.flow == 1) {
                    loginActionKey = "akLoginOther";
                } else {
                    loginActionKey = "akNotInLoginFlow";
                }
            } else if (tracker.source == 3) {
                if (tracker.flow == 1) {
                    loginActionKey = "fbLoginOther";
                } else {
                    loginActionKey = "fbNotInLoginFlow";
                }
            } else if (tracker.source == 1) {
                if (tracker.flow == 1) {
                    loginActionKey = "loginOther";
                } else {
                    loginActionKey = "notInLoginFlow";
                }
            } else {
                loginActionKey = "illegalOriginal";
            }
        } else {
            loginActionKey = "trackNPE";
        }
        if (!TextUtils.isEmpty(loginActionKey)) {
            Analytics.logEventWithParam(context, "registerStepKeys", successKey,
                    loginActionKey);
        }
    }

    /**
     * Reads the tracker under "pagerTracker" or creates a new one, and always writes it back, so a
     * freshly created tracker is stored for later calls.
     */
    protected RegisterTracker getPagerTracker() {
        RegisterTracker tracker = (RegisterTracker) getSerializable("pagerTracker");
        if (tracker == null) {
            tracker = new RegisterTracker();
        }
        putSerializable("pagerTracker", tracker);
        return tracker;
    }

    /**
     * After removal, the next getPagerTracker call creates and stores a new tracker with all
     * fields at -1.
     */
    protected void clearPagerTracker() {
        removeArg("pagerTracker");
    }

    /**
     * Hook for subclasses. The null default turns off stay-time reporting.
     */
    protected String getPageKey() {
        return null;
    }

    /**
     * Logs one event per account API call with its duration and outcome. The error code is added
     * only when an exception is passed.
     */
    public static void trackRegConnection(String api, boolean success, long duration,
            ApiException error) {
        HashMap<String, Object> trackerMap = new HashMap<>(5);
        trackerMap.put("api", api);
        trackerMap.put("network", NetworkMonitor.getNetworkType());
        trackerMap.put("duration", duration);
        trackerMap.put("status", (success ? "success" : "failed"));
        if (error != null) {
            trackerMap.put("errorCode", getErrorTag(error));
        }
        Analytics.logCountEventWithMap(AppContext.get(), "loginRegConn", trackerMap);
    }

    /**
     * The first positive field wins: errorCode, then responseCode, then statusNo. Example:
     * errorCode 0 and responseCode 503 give "e503". A negative statusNo such as -8 alone gives
     * "unknown".
     */
    public static String getErrorTag(ApiException exception) {
        String errorTag = "unknown";
        if (exception != null) {
            if (exception.errorCode > 0) {
                errorTag = "ye" + exception.errorCode;
            } else if (exception.responseCode > 0) {
                errorTag = "e" + exception.responseCode;
            } else if (exception.statusNo > 0) {
                errorTag = "yStateNO" + exception.statusNo;
            }
        }
        return errorTag;
    }

    /**
     * Every field starts at -1, meaning unset. It is Serializable so it can be stored through
     * putSerializable between pages.
     */
    public static class RegisterTracker implements Serializable {
        public int source = -1;
        public int flow = -1;
        public int extra = -1;
        public int step = -1;
    }

    /**
     * Returns the version name of the package, or "0" when it is not installed.
     */
    protected String getAppVersion(Context context, String packageName) {
        String api_Version ;
        try {
            PackageInfo info =
                    context.getPackageManager().getPackageInfo(packageName, 8192);
            api_Version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("[rk] check the application version has occurred exception");
            e.printStackTrace();
            api_Version = "0";
        }

        return api_Version;
    }

    @Override
    public void onClick(View v) {
        // Only a click on the banner is handled, and it opens the system settings app.
        if (v == noNetTipView) {
            openSystemSettings();
        }
    }

    /**
     * Starts the settings app through its launch intent, using NEW_TASK because it starts from the
     * application context. When no launch intent exists, the failure is only logged.
     */
    protected void openSystemSettings() {
        Context context = AppContext.get();
        Intent systemSettings = context.getPackageManager()
                .getLaunchIntentForPackage("com.android.settings");
        if (systemSettings != null) {
            systemSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(systemSettings);
        } else {
            Logger.error("failed to find system settings");
        }
    }

    /**
     * On a worker thread, reads verification codes from SMS after the timestamp stored under the
     * enter-verify key, or after the current time when none is stored. The codes are then appended
     * on the main thread, and onVeriCodeReceived runs even when nothing was found.
     */
    protected void fetchAutoVeriCodes() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                Object value = getSerializable("key.enter_register_verify_pager_timestamp");
                long timestamp = value instanceof Long ? ((Long) value).longValue() : System.currentTimeMillis();
                final List<String> verifyCodes =
                        PermissionHelper.readVerifyCodeSms(getActivity(), timestamp);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (verifyCodes != null && verifyCodes.size() > 0) {
                            for (int i = 0; i < verifyCodes.size(); i++) {
                                autoVeriCodes.add(verifyCodes.get(i));
                            }
                        }
                        Logger.info("tma::mAutoVeriCodes.size:" +autoVeriCodes.size());
                        onVeriCodeReceived();
                    }
                });
            }
        });
    }
}
