/*
 * Builds and configures the app's dialogs: text input popups, alerts, report and share bottom
 * sheets, an invite menu that starts calls or chats, a group notice popup and a transaction detail
 * sheet. Most builders wrap a ConfirmDialog, or a plain Dialog with style mx, and style bottom
 * sheets the same way: background color hr, full width, wrapped height, bottom gravity and half
 * dimming. Slow lookups and network calls run through ThreadDispatcher.execute, and their results
 * return through postToMain, where each update first checks that the activity is still alive.
 * Contact listeners are registered while a dialog is in use and unregistered on its dismiss. Some
 * methods show the dialog themselves and others return it unshown, so each caller must know which
 * kind it has.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCMaxHeightScrollView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.Arrays;

/**
 * Every method is static and the class has no fields. Per-dialog state lives in the views and in
 * the final locals that the anonymous listeners capture, which is why so many parameters and
 * locals are declared final.
 */
public class DialogHelper
{

    /**
     * Returns the dialog unshown, so the caller must call show(). It uses the same layout oa and
     * field qp as buildHintInputDialog, but the field is prefilled with text, and after the
     * simulated tap the cursor moves to the end. The positive and negative listeners get only the
     * DialogInterface and button index; this method passes them no text.
     */
    public static ConfirmDialog buildEditTextDialog(Activity activity, String text, String hint, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.oa, null);
        final EditText content = (EditText) contentView.findViewById(R.id.qp);
        content.setText(text);
        content.setHint(hint);
        ConfirmDialog dialog = new ConfirmDialog(activity, contentView);
        dialog.setPositiveButton(R.string.fq, positiveListener);
        dialog.setNegativeButton(R.string.fm, negativeListener);
        // simulate a tap so the input field takes focus
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                // Action 0 is ACTION_DOWN and action 1 is ACTION_UP, both at the view's local
                // point (0,0) and stamped with the current uptime, so the pair reads as a tap at
                // the field's top-left corner.
                content.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 0, 0.0F, 0.0F, 0));
                content.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 1, 0.0F, 0.0F, 0));
                // The cursor moves only when there is text. For prefilled "abc" the selection goes
                // to index 3, after the last character, so typing appends instead of inserting at
                // the front.
                if (!TextUtils.isEmpty(content.getText())) {
                    content.setSelection(content.getText().length());
                }
            }
        }, 50);
        return dialog;
    }

    /**
     * Builds the same dialog as buildEditTextDialog, but the field starts empty with only the
     * hint, and the cursor is not moved. It is returned unshown, with both buttons bound to the
     * caller's listeners exactly as given, including null.
     */
    public static ConfirmDialog buildHintInputDialog(Activity activity, String hint, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.oa, null);
        final EditText content = (EditText) contentView.findViewById(R.id.qp);
        content.setHint(hint);
        ConfirmDialog dialog = new ConfirmDialog(activity, contentView);
        dialog.setPositiveButton(R.string.fq, positiveListener);
        dialog.setNegativeButton(R.string.fm, negativeListener);
        // simulate a tap so the input field takes focus
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                content.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 0, 0.0F, 0.0F, 0));
                content.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 1, 0.0F, 0.0F, 0));
            }
        }, 50);
        return dialog;
    }

    /**
     * Back press cannot close this dialog because it is not cancelable. It is returned unshown,
     * and the caller owns both show() and the dismissal.
     */
    public static ProgressDialog2 createProgressDialog(Context context, String message) {
        ProgressDialog2 dialog = new ProgressDialog2(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * A message dialog with a single neutral button bound to listener. The false third argument is
     * passed to ConfirmDialog.setNeutralButton unchanged. It is returned unshown.
     */
    public static ConfirmDialog createMessageDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(context, message);
        dialog.setNeutralButton(R.string.fn, listener, false);
        return dialog;
    }

    /**
     * Maps negative result codes to localized text. Codes -5, -1, -2 and -3 each have their own
     * string, and every other code, including 0 and all positive codes, falls to the default and
     * yields "". A null context returns "" before any lookup, so (null, -1) gives "" and (ctx, -4)
     * also gives "" through the default branch.
     */
    public static String getResultMessage(Context context, int code) {
        if (context == null) {
            return "";
        } else {
            String message = "";
            switch(code) {
                case -5:
                    message = context.getString(R.string.fw);
                    break;
                case -1:
                    message = context.getString(R.string.ft);
                    break;
                case -2:
                    message = context.getString(R.string.fv);
                    break;
                case -3:
                    message = context.getString(R.string.fu);
                    break;
                default:
                    break;
            }

            return message;
        }
    }

    /**
     * Only codes 4 and 5 have text, and any other code, such as 3, returns "". There is no null
     * check here, so context must be non-null when code is 4 or 5. For every other code, context
     * is never touched.
     */
    public static String getStatusMessage(Context context, int code) {
        String message = "";
        switch(code) {
            case 4:
                message = context.getString(R.string.fx);
                break;
            case 5:
                message = context.getString(R.string.fr);
                break;
            default:
                break;
        }

        return message;
    }

    /**
     * Delegates with a null listener, so pressing the button runs no caller code. The dialog is
     * already showing on return, because showHtmlAlertDialog shows it.
     */
    public static ConfirmDialog createAlertDialog(Context context, long time) {
        return createFormattedAlert(context, time, null);
    }

    /**
     * The same alert shape as createFormattedAlert, but with the fixed message ap_ and no
     * listener. It is shown immediately.
     */
    public static ConfirmDialog createDefaultAlert(Context context) {
        return showHtmlAlertDialog(context, context.getString(R.string.ap_), R.string.kt, null);
    }

    /**
     * The time is formatted by DateTimeUtils and substituted as the format argument of string ap9.
     * That string is read from the application context; the passed context is used only to build
     * the dialog. The result is then parsed as HTML, so markup in ap9 is rendered rather than
     * shown literally.
     */
    public static ConfirmDialog createFormattedAlert(Context context, long time, DialogInterface.OnClickListener listener) {
        String formattedTime = DateTimeUtils.formatDateTime(time);
        return showHtmlAlertDialog(context, AppContext.getContext().getString(R.string.ap9, formattedTime), R.string.kt, listener);
    }

    /**
     * Builds, configures and shows the dialog in one call. Neither back press nor an outside tap
     * dismisses it, so the positive button is the user's only way out.
     */
    public static ConfirmDialog showHtmlAlertDialog(Context context, String message, int buttonTextRes, DialogInterface.OnClickListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(context, Html.fromHtml(message));
        dialog.setTitle(R.string.a18);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(buttonTextRes, listener);

        // show() can throw when the context's window can no longer be attached. The exception is
        // printed and the dialog is still returned, so a non-null result does not mean the dialog
        // is on screen.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

    /**
     * A bottom sheet of five rows. The first four submit a report, each with its own reason
     * string, and the fifth, ng, only closes the sheet. Each row gets its own ReportClickListener
     * carrying entry, userId, source and the dialog, so that a finished submission can dismiss the
     * sheet. It is shown immediately.
     */
    public static void showReportDialog(Activity activity, LoginEntry entry, String userId, String source) {
        Dialog dialog = new Dialog(activity, R.style.mx);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
        // 0.5 dims the activity behind the sheet to half. The color hr drawable replaces the
        // window's default background.
        window.setDimAmount(0.5F);
        window.setWindowAnimations(R.style.o8);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.cf, null);
        bindReportItem(activity, entry, dialog, contentView.findViewById(R.id.adu), R.drawable.aod, R.string.alk, userId, source);
        bindReportItem(activity, entry, dialog, contentView.findViewById(R.id.av0), R.drawable.aod, R.string.aln, userId, source);
        bindReportItem(activity, entry, dialog, contentView.findViewById(R.id.u2), R.drawable.aod, R.string.alh, userId, source);
        bindReportItem(activity, entry, dialog, contentView.findViewById(R.id.a4o), R.drawable.aod, R.string.alj, userId, source);
        bindReportItem(activity, entry, dialog, contentView.findViewById(R.id.ng), R.drawable.aoc, R.string.bb, userId, source);
        dialog.setContentView(contentView);
        // Layout and gravity are applied after setContentView, so these are the final values: full
        // width, wrapped height, pinned to the bottom edge.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * Fills one row's icon and label, stores userId as the view tag and installs the click
     * handler. The tag matters: ReportClickListener acts only when the tag is a String. With a
     * null userId, no row does anything, the cancel row included.
     */
    public static void bindReportItem(Activity activity, LoginEntry entry, Dialog dialog, View itemView, int iconRes, int textRes, String userId, String source) {
        itemView.setTag(userId);
        ((ImageView) itemView.findViewById(R.id.a52)).setImageResource(iconRes);
        ((TextView) itemView.findViewById(R.id.amr)).setText(textRes);
        itemView.setOnClickListener(new DialogHelper.ReportClickListener(activity, entry, dialog, userId, source));
    }

    /**
     * Runs the report call off the main thread, then returns to the main thread to close the sheet
     * and show the outcome. The fixed string "3" goes to reportUser as the fourth argument and
     * source as the fifth.
     */
    private static void submitReport(final Activity activity, final LoginEntry entry, final Dialog dialog, final String userId, String tag, String extra, final String reason, final String source) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // reported starts true and only the catch sets it false, so when no Exception is
                // thrown, the value reportUser returns becomes the outcome.
                boolean reported = true;

                try {
                    reported = UserReporter.reportUser(entry, userId, reason, "3", source);
                } catch (Exception e) {
                    Logger.info("report illegal user occur error:" + e.getMessage());
                    reported = false;
                } finally {
                    // The finally block runs the main-thread follow-up on both the success path
                    // and the Exception path. The value is copied into a final local because the
                    // inner Runnable may capture only effectively final variables.
                    final boolean success = reported;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // If the activity is null or finishing by the time the call completes,
                            // nothing is dismissed and no snackbar appears. Otherwise alm is shown
                            // for success and all for failure.
                            if (activity != null && !activity.isFinishing()) {
                                DialogUtils.dismissDialog(dialog);
                                ToastUtil.showSnackbar(activity, success ? R.string.alm : R.string.all, -1);
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * The same five-row sheet pattern as showReportDialog, but with layout d1. Here the login
     * entry is looked up only when a report is submitted, and the report source comes from extras.
     * The row adf is removed from the inflated root before the last row is bound, so this sheet
     * never shows it. It is shown immediately.
     */
    public static void showInviteDialog(final Activity activity, final String userId, final Bundle extras) {
        // Declared final because the row handlers capture it, both to dismiss on cancel and to
        // dismiss after a submission.
        final Dialog dialog = new Dialog(activity, R.style.mx);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
        window.setDimAmount(0.5F);
        window.setWindowAnimations(R.style.o8);
        ViewGroup group = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.d1, null);
        bindReportUserItem(activity, dialog, group.findViewById(R.id.adu), R.drawable.aod, R.string.alk, userId, extras);
        bindReportUserItem(activity, dialog, group.findViewById(R.id.av0), R.drawable.aod, R.string.aln, userId, extras);
        bindReportUserItem(activity, dialog, group.findViewById(R.id.u2), R.drawable.aod, R.string.alh, userId, extras);
        bindReportUserItem(activity, dialog, group.findViewById(R.id.a4o), R.drawable.aod, R.string.alj, userId, extras);
        group.removeView(group.findViewById(R.id.adf));
        bindReportUserItem(activity, dialog, group.findViewById(R.id.ng), R.drawable.aoc, R.string.bb, userId, extras);
        dialog.setContentView(group);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * Unlike bindReportItem, the click handler here picks the reason by view id alone. The userId
     * tag is set but never read, so this path also works when userId is null. Ids outside the five
     * handled ones are ignored.
     */
    private static void bindReportUserItem(final Activity activity, final Dialog dialog, View itemView, int iconRes, int textRes, final String userId, final Bundle extras) {
        itemView.setTag(userId);
        ((ImageView) itemView.findViewById(R.id.a52)).setImageResource(iconRes);
        ((TextView) itemView.findViewById(R.id.amr)).setText(textRes);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.adu) {
                    // The reason string is read from resources at click time, through the clicked
                    // view's context.
                    submitReportUser(activity, dialog, userId, view.getContext().getResources().getString(R.string.and), extras);
                } else if (id == R.id.av0) {
                    submitReportUser(activity, dialog, userId, view.getContext().getResources().getString(R.string.ane), extras);
                } else if (id == R.id.u2) {
                    submitReportUser(activity, dialog, userId, view.getContext().getResources().getString(R.string.ana), extras);
                } else if (id == R.id.a4o) {
                    submitReportUser(activity, dialog, userId, view.getContext().getResources().getString(R.string.anb), extras);
                } else if (id == R.id.ng) {
                    DialogUtils.dismissDialog(dialog);
                }
            }
        });
    }

    /**
     * Looks up the login entry on the worker thread. When there is none, the method ends silently:
     * the sheet stays open and no snackbar appears. Otherwise it mirrors submitReport's handling
     * of success, Exception and a finishing activity.
     */
    private static void submitReportUser(final Activity activity, final Dialog dialog, final String userId, final String reason, final Bundle extras) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry entry = ServiceLocator.getAccountManager().getLoginEntry();
                if (entry != null) {
                    // With null extras, or extras that lack key_source, source is null.
                    String source = extras != null ? extras.getString("key_source") : null;

                    boolean reported = true;

                    try {
                        // Here source goes in the argument position where submitReport passes the
                        // fixed "3", and an empty string takes the last position, where
                        // submitReport passes its source.
                        reported = UserReporter.reportUser(entry, userId, reason, source, "");
                    } catch (Exception e) {
                        Logger.info("report illegal user occur error:" + e.getMessage());
                        reported = false;
                    } finally {
                        final boolean success = reported;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    DialogUtils.dismissDialog(dialog);
                                    ToastUtil.showSnackbar(activity, success ? R.string.alm : R.string.all, -1);
                                }
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Returns without showing. The dialog appears only once loadInviteInfo finds a display name
     * for hid, so when the contact manager is null or no name resolves, the dialog never shows.
     * The voice and video buttons log analytics first, then pass contact and permission gates
     * before any call work. A gate that returns leaves the menu open.
     */
    public static ConfirmDialog showInviteMenu(final Activity activity, final String hid, final DialogInterface.OnDismissListener listener) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContentView(R.layout.ce);
        final View closeView = dialog.findViewById(R.id.ou);
        final View voiceView = dialog.findViewById(R.id.av5);
        final View videoView = dialog.findViewById(R.id.aua);
        final View messageView = dialog.findViewById(R.id.a__);
        // Set right away, so the caller hears a dismissal even before the background task below
        // replaces this listener with a wrapper that calls it too.
        dialog.setOnDismissListener(listener);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == closeView) {
                    dialog.dismiss();
                } else if (view == voiceView) {
                    Analytics.logNetworkEventWithParam("User_invite", "GetInvite_behavior", "Voice");
                    // For a hid that matches either check, the voice button does nothing beyond
                    // the analytics event, and the menu stays open.
                    if (ContactKeys.isKeyContact(hid) || ContactKindCheckAlt.isKindCheck(hid)) {
                        return;
                    }
                    // When this returns true, the click stops here, before any call work, and the
                    // menu stays open. Request code 1 is the value the activity sees in its
                    // permission result.
                    if (PermissionChecker3.requestRecordAudioForActivity(activity, 1)) {
                        return;
                    }
                    // The readiness checks and the call start run off the main thread. The menu is
                    // dismissed right after the task is posted, without waiting for it, so a
                    // failed check still leaves the menu closed.
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Covers the activity finishing between the tap and this task
                                // running.
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                if (!ContactHelper.checkContactAllowed(activity.findViewById(android.R.id.content), hid)) {
                                    return;
                                }
                                if (!CallReadiness.checkCallReady(activity)) {
                                    return;
                                }
                                CallHelper.startCall(activity, hid);
                            } catch (Exception e) {
                                Logger.info("[ROBIN] " + e.getMessage());
                            }
                        }
                    });
                    dialog.dismiss();
                } else if (view == videoView) {
                    Analytics.logNetworkEventWithParam("User_invite", "GetInvite_behavior", "Video");
                    if (ContactKeys.isKeyContact(hid) || ContactKindCheckAlt.isKindCheck(hid)) {
                        return;
                    }
                    // Camera is requested first with code 16, then audio with code 2048. Either
                    // returning true stops the click, so both must return false before the task is
                    // posted.
                    if (PermissionChecker3.requestCameraForActivity(activity, 16)) {
                        return;
                    }
                    if (PermissionChecker3.requestRecordAudioActivityAlt(activity, 2048)) {
                        return;
                    }
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                if (!ContactHelper.checkContactAllowed(activity.findViewById(android.R.id.content), hid)) {
                                    return;
                                }
                                if (!CallReadiness.checkCallReady(activity)) {
                                    return;
                                }
                                CallHelper.startVoiceCallChecked(activity, hid, false);
                            } catch (Exception e) {
                                Logger.info("[ROBIN] " + e.getMessage());
                            }
                        }
                    });
                    dialog.dismiss();
                } else if (view == messageView) {
                    Analytics.logNetworkEventWithParam("User_invite", "GetInvite_behavior", "Message");
                    // The bundle carries extra_action_show_keyboard set to true to the
                    // conversation screen. This path has no contact or permission gate, and the
                    // conversation is opened before the menu is dismissed.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("extra_action_show_keyboard", true);
                    ConversationActivity.openConversationWithBundle(activity, hid, bundle);
                    dialog.dismiss();
                }
            }
        };
        // Each of the four views may be missing from layout ce, and a missing one just gets no
        // listener. The shared listener compares views by reference, so it cannot confuse them.
        if (closeView != null) {
            closeView.setOnClickListener(clickListener);
        }

        if (voiceView != null) {
            voiceView.setOnClickListener(clickListener);
        }

        if (videoView != null) {
            videoView.setOnClickListener(clickListener);
        }

        if (messageView != null) {
            messageView.setOnClickListener(clickListener);
        }

        // Looked up on the main thread before the background task starts, then captured. The
        // worker touches these views only through the main-thread posts in loadInviteInfo.
        final TextView titleView = (TextView) dialog.findViewById(R.id.apn);
        final RoundCornerView selfAvatarView = (RoundCornerView) dialog.findViewById(R.id.aew);
        final RoundCornerView contactAvatarView = (RoundCornerView) dialog.findViewById(R.id.aev);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // With no contact manager the task ends, and with it the only path that shows this
                // dialog.
                final ContactManager contactManager = ServiceLocator.getContactManager();
                if (contactManager == null) {
                    return;
                }
                // Fires on contact changes. A null or empty array is ignored. When the changed
                // hids include this menu's hid, the title and avatars are reloaded on a worker
                // thread, and that reload also calls show() on the dialog again.
                final ContactEventListener contactListener = new ContactEventListener() {
                    @Override
                    public void onResult(int type, int event, String[] hids) {
                        if (hids != null && hids.length != 0) {
                            // Arrays.asList wraps the array so contains can be used. contains
                            // compares with equals, so the changed hid must match hid exactly,
                            // format included.
                            if (Arrays.asList(hids).contains(hid)) {
                                ThreadDispatcher.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadInviteInfo(activity, dialog, contactManager, hid, titleView, selfAvatarView, contactAvatarView);
                                    }
                                });
                            }
                        }
                    }
                };
                // Registered with type 1 before the first load, so a change that arrives while the
                // load runs still triggers a reload.
                contactManager.registerListener(contactListener, 1);
                loadInviteInfo(activity, dialog, contactManager, hid, titleView, selfAvatarView, contactAvatarView);
                // Replaces the listener set earlier. It calls the caller's listener first, if any,
                // then unregisters the contact listener on a worker thread.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (listener != null) {
                            listener.onDismiss(dialogInterface);
                        }
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                contactManager.unregisterListener(contactListener);
                            }
                        });
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Runs on a worker thread. It does the blocking lookups and hands each UI update to the main
     * thread. The name is the masked contact name; if that is empty, the hid in international
     * number form is used, and if that is also empty the method returns before showing anything.
     * Each post re-checks the activity, because the worker may finish after the activity closes.
     */
    private static void loadInviteInfo(final Activity activity, final Dialog dialog, ContactManager contactManager, String hid, final TextView titleView, final RoundCornerView selfAvatarView, final RoundCornerView contactAvatarView) {
        if (contactManager != null) {
            ContactEntry entry = contactManager.getContactDirect(hid);
            // The entry from getContactDirect is preferred, and getContact is called only when
            // that entry is null.
            String name = ContactHelper.maskContactName(hid, entry == null ? contactManager.getContact(hid) : entry);
            if (TextUtils.isEmpty(name)) {
                name = IdUtils.hidToInternationalNumber(hid);
            }

            if (TextUtils.isEmpty(name)) {
                return;
            }

            final String displayName = name;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        if (titleView != null) {
                            titleView.setText(activity.getString(R.string.sf, displayName));
                        }

                        // show() comes after the title is set, so the menu never appears with an
                        // empty title. Every reload triggered by the contact listener calls show()
                        // again.
                        dialog.show();
                    }
                }
            });
            AccountManager2 accountManager = ServiceLocator.getAccountManager();
            if (accountManager != null) {
                // The cached self thumbnail is tried first, and getUserFaceThumb only when the
                // cache is empty. A null result skips the self avatar, but the contact avatar
                // below is still tried.
                Bitmap selfThumb = accountManager.getCachedFaceThumb();
                if (selfThumb == null) {
                    selfThumb = accountManager.getUserFaceThumb();
                }

                if (selfThumb != null) {
                    final Bitmap selfBitmap = selfThumb;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && !activity.isFinishing()) {
                                if (selfAvatarView != null) {
                                    selfAvatarView.setBitmap(selfBitmap);
                                }
                            }
                        }
                    });
                }
            }

            // The same cache-then-fetch order for the contact's thumbnail. If both return null,
            // the contact avatar view keeps whatever the layout gave it.
            Bitmap contactThumb = contactManager.getCachedRadiusThumb(hid);
            if (contactThumb == null) {
                contactThumb = contactManager.getRadiusThumb(hid);
            }

            if (contactThumb == null) {
                return;
            }

            final Bitmap contactBitmap = contactThumb;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        if (contactAvatarView != null) {
                            contactAvatarView.setBitmap(contactBitmap);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shown immediately. The negative button has a null listener. The neutral button opens the
     * system location source settings for a result, with request code 986, which the activity's
     * onActivityResult receives. If the activity is no longer alive when the button is pressed,
     * the button does nothing.
     */
    public static ConfirmDialog showLocationDialog(final Activity activity) {
        String message = AppContext.getContext().getString(R.string.a29);
        ConfirmDialog dialog = new ConfirmDialog(activity, message);
        dialog.setNegativeButton(R.string.bb, null);
        dialog.setNeutralButton(R.string.aba, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (!ActivityState.isActivityAlive(activity)) {
                    return;
                }

                // Throwable is caught, which covers a device with no activity for this settings
                // action. The failure is logged only when DebugFlags.enabled is true and is silent
                // otherwise.
                try {
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    activity.startActivityForResult(intent, 986);
                } catch (Throwable e) {
                    if (DebugFlags.enabled) {
                        Logger.info("[ROBIN] enter ACTION_LOCATION_SOURCE_SETTINGS failed");
                    }
                }

            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * The same shape as showLocationDialog, but with message a66 and the general settings screen.
     * It uses the same request code 986, so onActivityResult cannot tell the two apart by code.
     * Only Exception is caught here, and the failure is always logged.
     */
    public static ConfirmDialog showSettingsDialog(final Activity activity) {
        String message = AppContext.getContext().getString(R.string.a66);
        ConfirmDialog dialog = new ConfirmDialog(activity, message);
        dialog.setNegativeButton(R.string.bb, null);
        dialog.setNeutralButton(R.string.aba, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (!ActivityState.isActivityAlive(activity)) {
                    return;
                }

                Intent intent = new Intent("android.settings.SETTINGS");

                try {
                    activity.startActivityForResult(intent, 986);
                } catch (Exception e) {
                    Logger.info("[ROBIN] enter ACTION_SETTINGS failed");
                }

            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Returned unshown. Text is capped at 60 characters, the counter shows the raw length out of
     * 60, and the submit button is enabled only when the trimmed text is non-empty. Unsent text is
     * restored from TbhManager when the dialog is built and saved back on dismiss. Submit passes
     * the trimmed text to the callback but does not dismiss the dialog.
     */
    public static ConfirmDialog showInputDialog(final Activity activity, final DialogHelper.InputCallback callback) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.d2);
        final EditText input = (EditText) dialog.findViewById(R.id.w2);
        final Button submitButton = (Button) dialog.findViewById(R.id.lq);
        final TextView counterView = (TextView) dialog.findViewById(R.id.aq6);
        if (submitButton != null) {
            // The initial look is background gr. The enabled state itself changes only once the
            // text changes.
            submitButton.setBackgroundResource(R.drawable.gr);
        }

        if (counterView != null) {
            // Matches the empty field; the text watcher below keeps it up to date.
            counterView.setText("0/60");
        }

        // restore the last unsent text
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                TbhManager tbhManager = ServiceLocator.getTbhManager();
                if (tbhManager == null) {
                    return;
                }
                // Read on a worker thread and posted to the main thread only when non-empty.
                final String savedContent = tbhManager.getSubmitContent();
                if (!TextUtils.isEmpty(savedContent)) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Covers the activity closing while the worker read the saved text.
                            if (!ActivityState.isActivityAlive(activity)) {
                                return;
                            }
                            if (input != null) {
                                input.setText(savedContent);
                                // The cursor goes to the end of the restored text, for example
                                // index 5 for "hello". If the text watcher is already attached,
                                // setText also updates the counter and the button.
                                input.setSelection(savedContent.length());
                            }
                        }
                    });
                }
            }
        });
        if (input != null) {
            // LengthFilter(60) truncates typed, pasted and restored text to 60 characters, so the
            // counter never exceeds 60/60.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    if (submitButton == null) {
                        return;
                    }

                    // Enabling uses the trimmed text, while the counter below uses the untrimmed
                    // length. For "  hi " the counter shows 5/60 and the button is enabled; for "
                    // " it shows 3/60 and the button is disabled.
                    if (TextUtils.isEmpty(input.getText().toString().trim())) {
                        submitButton.setBackgroundResource(R.drawable.gr);
                        submitButton.setEnabled(false);
                    } else {
                        submitButton.setBackgroundResource(R.drawable.gw);
                        submitButton.setEnabled(true);
                    }

                    if (counterView != null) {
                        counterView.setText(input.getText().toString().length() + "/60");
                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }
            });
        }

        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Submit does nothing if the activity is no longer alive. Otherwise it hides
                    // the keyboard before passing the text on, and with a null callback it still
                    // hides the keyboard.
                    if (!ActivityState.isActivityAlive(activity)) {
                        return;
                    }
                    if (input != null) {
                        KeyboardUtil.hideSoftInput(input);
                        if (callback != null) {
                            callback.onResult(input.getText().toString().trim());
                        }
                    }
                }
            });
        }

        // keep the unsent text for the next time
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (input == null) {
                    return;
                }

                // Only text that is non-empty after trimming is saved. Blank input returns early,
                // so an older saved value stays in TbhManager and comes back the next time the
                // dialog is built.
                final String content = input.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    return;
                }

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        TbhManager tbhManager = ServiceLocator.getTbhManager();
                        if (tbhManager == null) {
                            return;
                        }
                        tbhManager.setSubmitContent(content);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Reuses layout d2 but hides the input field, its container and the counter, leaving the icon,
     * an optional hint and one button. When locked, the dialog is not cancelable, shows icon apf,
     * keeps the hint hidden and disables the button. When unlocked, it is cancelable, shows icon
     * ap5 and the hint, and relabels the button with aoh. It is returned unshown.
     */
    public static ConfirmDialog showStatusDialog(final Activity activity, boolean locked, final InputCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        if (locked) {
            dialog.setCancelable(false);
        } else {
            dialog.setCancelable(true);
        }

        dialog.setContentView(R.layout.d2);
        ImageView iconView = (ImageView) dialog.findViewById(R.id.a3t);
        TextView hintView = (TextView) dialog.findViewById(R.id.asn);
        EditText input = (EditText) dialog.findViewById(R.id.w2);
        View inputContainer = dialog.findViewById(R.id.yo);
        Button button = (Button) dialog.findViewById(R.id.lq);
        TextView counterView = (TextView) dialog.findViewById(R.id.aqe);
        if (button != null) {
            if (locked) {
                button.setBackgroundResource(R.drawable.gr);
            } else if (activity != null) {
                button.setText(activity.getString(R.string.aoh));
            }
        }

        if (iconView != null) {
            if (locked) {
                iconView.setImageResource(R.drawable.apf);
            } else {
                iconView.setImageResource(R.drawable.ap5);
            }

            iconView.setVisibility(View.VISIBLE);
        }

        if (hintView != null && !locked) {
            hintView.setVisibility(View.VISIBLE);
        }

        if (input != null) {
            input.setVisibility(View.GONE);
        }

        if (counterView != null) {
            counterView.setVisibility(View.GONE);
        }

        if (inputContainer != null) {
            inputContainer.setVisibility(View.GONE);
        }

        // In locked mode the button is disabled, so taps on it do not reach the listener below,
        // which is still installed. Whenever the listener does run, the callback receives the
        // empty string.
        if (button != null) {
            if (locked) {
                button.setEnabled(false);
                button.setClickable(false);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ActivityState.isActivityAlive(activity)) {
                        return;
                    }
                    if (callback != null) {
                        callback.onResult("");
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * A bottom sheet of four share targets, returned unshown. Each option calls
     * TbhShareHelper.shareResult with its own code: 1 for the first option, 0 for the second, 4
     * for the third and 3 for the fourth, plus the caller's shareView and callback. All four
     * options must exist in layout cx, since their listeners are set without null checks.
     */
    public static Dialog buildShareDialog(final Activity activity, final View shareView, final ShareCallback callback) {
        final Dialog dialog = new Dialog(activity, R.style.mx);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The setGravity(Gravity.BOTTOM) after setContentView
            // below replaces it, so the final gravity is plain BOTTOM.
            window.setGravity(Gravity.BOTTOM | Gravity.END);
            window.setDimAmount(0.5F);
            window.setWindowAnimations(R.style.o8);
        }

        View contentView = LayoutInflater.from(activity).inflate(R.layout.cx, null);
        final View firstOption = contentView.findViewById(R.id.a_f);
        final View secondOption = contentView.findViewById(R.id.xm);
        final View thirdOption = contentView.findViewById(R.id.avx);
        final View fourthOption = contentView.findViewById(R.id.ac5);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == firstOption) {
                    TbhShareHelper.shareResult(1, shareView, activity, callback);
                } else if (view == secondOption) {
                    TbhShareHelper.shareResult(0, shareView, activity, callback);
                } else if (view == fourthOption) {
                    TbhShareHelper.shareResult(3, shareView, activity, callback);
                } else if (view == thirdOption) {
                    TbhShareHelper.shareResult(4, shareView, activity, callback);
                }

                // Runs after shareResult returns, for every click. The sheet is dismissed only if
                // it is still showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        };
        firstOption.setOnClickListener(clickListener);
        secondOption.setOnClickListener(clickListener);
        fourthOption.setOnClickListener(clickListener);
        thirdOption.setOnClickListener(clickListener);
        dialog.setContentView(contentView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    /**
     * A popup for one group notice, returned unshown. A confirmed single tap on the body opens the
     * notice detail, and the more button opens the notice list; both first read canManageNotice on
     * a worker thread. The notice is recorded as the group's last popup when the dialog is built,
     * whether or not it is ever shown. A contact listener keeps the publisher's avatar and name
     * current while the dialog is visible.
     */
    public static Dialog buildGroupNoticeDialog(final ConversationActivity activity, final String groupId, final GroupNoticeEntry notice) {
        final Dialog dialog = new Dialog(activity, R.style.mx);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.d7);
        Window window = dialog.getWindow();
        if (window != null) {
            // Width is six sevenths of the screen in integer math, so 1080 * 6 / 7 gives 925. -2
            // is WRAP_CONTENT for the height.
            window.setLayout(ScreenUtils.getScreenWidth() * 6 / 7, -2);
        }

        final TextView closeView = (TextView) dialog.findViewById(R.id.abm);
        TextView titleView = (TextView) dialog.findViewById(R.id.amr);
        final TextView moreView = (TextView) dialog.findViewById(R.id.a_q);
        EmojiconTextView contentView = (EmojiconTextView) dialog.findViewById(R.id.rc);
        final TextView publisherNameView = (TextView) dialog.findViewById(R.id.aah);
        final ImageView publisherAvatarView = (ImageView) dialog.findViewById(R.id.a1z);
        YCMaxHeightScrollView scrollView = (YCMaxHeightScrollView) dialog.findViewById(R.id.nw);
        // titleView, contentView, scrollView, closeView and moreView are used without null checks,
        // so layout d7 must provide all of them.
        titleView.setMaxLines(2);
        contentView.setMaxAutoLinkMatchLength(5000);
        // Caps the scrollable body at 70% of the screen height minus two dimension offsets. With a
        // 2000 px screen and offsets of 100 and 60, the cap is 1400 - 160 = 1240 px. The int cast
        // truncates the float result.
        scrollView.setMaxHeight((int) (ScreenUtils.getScreenHeight() * 0.7F - activity.getResources().getDimensionPixelOffset(R.dimen.ib)
                - activity.getResources().getDimensionPixelOffset(R.dimen.ia)));
        // onSingleTapConfirmed fires only once the detector is sure no double tap follows, so a
        // double tap on the body does not open the detail.
        final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean canManage = GroupNoticeUtils.canManageNotice(groupId);
                        GroupNoticeDetailFragment.startGroupNoticeActivity(activity, groupId, canManage, notice);
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning the detector's result leaves every event it does not consume to the
                // text view's own touch handling.
                return detector.onTouchEvent(event);
            }
        });
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == closeView) {
                    dialog.dismiss();
                } else if (view == moreView) {
                    ViewUtils.disableClickTemporarily(view);
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean canManage = GroupNoticeUtils.canManageNotice(groupId);
                            NoticeListFragment.open(activity, groupId, canManage);
                            dialog.dismiss();
                        }
                    });
                }

            }
        };
        closeView.setOnClickListener(clickListener);
        moreView.setOnClickListener(clickListener);
        titleView.setText(notice.title);
        contentView.setText(notice.content);
        GroupNoticeUtils.loadNoticeHeader(activity, notice, groupId, publisherAvatarView, publisherNameView);
        ServiceLocator.getGroupNoticeManager().setLastPopupEntry(groupId, notice);
        // Reloads the header only when the changed hids include notice.publisherHid; null or empty
        // arrays are ignored.
        final ContactEventListener contactListener = new ContactEventListener() {
            @Override
            public void onResult(int type, int event, String[] hids) {
                if (hids != null && hids.length != 0) {
                    if (Arrays.asList(hids).contains(notice.publisherHid)) {
                        Logger.info("casey onContactChanged event" + event + " type" + type);
                        GroupNoticeUtils.loadNoticeHeader(activity, notice, groupId, publisherAvatarView, publisherNameView);
                    }
                }
            }
        };
        // Registration with type 33 waits until the dialog shows, and unregistration follows
        // dismiss, both on worker threads. A dialog that is built but never shown therefore never
        // registers.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContactManager contactManager = ServiceLocator.getContactManager();
                        if (contactManager == null) {
                            return;
                        }
                        contactManager.registerListener(contactListener, 33);
                    }
                });
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContactManager contactManager = ServiceLocator.getContactManager();
                        if (contactManager == null) {
                            return;
                        }
                        contactManager.unregisterListener(contactListener);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Returned unshown, and outside taps do not close it. Each optional section (address, detail,
     * extra, info, contact) is hidden along with its icon when its value is empty. The confirm
     * view forwards the click to confirmListener without dismissing, and the close view dismisses.
     */
    @Deprecated
    public static ConfirmDialog buildDetailDialog(Activity activity, String address, String amount, String amountSuffix, String detailText, String infoText, String extraText, int addressType, YeeWalletManager walletManager, String contactHid, String contactName, final View.OnClickListener confirmListener) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContentView(R.layout.d5);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null confirmListener, a click on l8 fails this test and then the close
                // test, so nothing happens.
                if (view.getId() == R.id.l8 && confirmListener != null) {
                    confirmListener.onClick(view);
                } else if (view.getId() == R.id.ou) {
                    dialog.dismiss();
                }

            }
        };
        View closeView = dialog.findViewById(R.id.ou);
        if (closeView != null) {
            closeView.setOnClickListener(clickListener);
        }

        TextView addressView = (TextView) dialog.findViewById(R.id.aow);
        if (TextUtils.isEmpty(address)) {
            View addressIcon = dialog.findViewById(R.id.a57);
            TextView addressLabel = (TextView) dialog.findViewById(R.id.aoz);
            if (addressIcon != null) {
                addressIcon.setVisibility(View.GONE);
            }

            if (addressLabel != null) {
                addressLabel.setVisibility(View.GONE);
            }

            if (addressView != null) {
                addressView.setVisibility(View.GONE);
            }
        } else if (addressView != null) {
            addressView.setText(address);
            // addressType is boxed to Integer for highlightAddress, which also receives the wallet
            // manager.
            TransactionUiHelper.highlightAddress(activity, addressView, Integer.valueOf(addressType), walletManager);
        }

        if (TextUtils.isEmpty(detailText)) {
            View detailIcon = dialog.findViewById(R.id.a5_);
            LinearLayout detailLayout = (LinearLayout) dialog.findViewById(R.id.a6r);
            if (detailIcon != null) {
                detailIcon.setVisibility(View.GONE);
            }

            if (detailLayout != null) {
                detailLayout.setVisibility(View.GONE);
            }
        } else {
            TextView detailView = (TextView) dialog.findViewById(R.id.aqo);
            if (detailView != null) {
                detailView.setText(detailText);
            }
        }

        if (TextUtils.isEmpty(extraText)) {
            View extraIcon = dialog.findViewById(R.id.a5e);
            View extraLayout = dialog.findViewById(R.id.a7e);
            if (extraIcon != null) {
                extraIcon.setVisibility(View.GONE);
            }

            if (extraLayout != null) {
                extraLayout.setVisibility(View.GONE);
            }
        }

        if (TextUtils.isEmpty(infoText)) {
            View infoIcon = dialog.findViewById(R.id.a5d);
            View infoLayout = dialog.findViewById(R.id.a7d);
            if (infoIcon != null) {
                infoIcon.setVisibility(View.GONE);
            }

            if (infoLayout != null) {
                infoLayout.setVisibility(View.GONE);
            }
        } else {
            TextView infoView = (TextView) dialog.findViewById(R.id.at6);
            if (infoView != null) {
                infoView.setText(infoText);
            }
        }

        if (TextUtils.isEmpty(contactHid)) {
            View contactIcon = dialog.findViewById(R.id.a5b);
            View contactLayout = dialog.findViewById(R.id.a74);
            if (contactIcon != null) {
                contactIcon.setVisibility(View.GONE);
            }

            if (contactLayout != null) {
                contactLayout.setVisibility(View.GONE);
            }
        }

        // A non-empty contactName is written straight into as4 without a null check and skips
        // loadContactAvatar, so no avatar is loaded in that case. Otherwise the name and avatar
        // come from the contact lookup, which does nothing when contactHid is empty.
        if (!TextUtils.isEmpty(contactName)) {
            ((TextView) dialog.findViewById(R.id.as4)).setText(contactName);
        } else {
            loadContactAvatar(activity, dialog, contactHid);
        }

        // When amount is empty, the amount view keeps its layout text. Otherwise setTextWithSuffix
        // fills it from amount and amountSuffix.
        if (!TextUtils.isEmpty(amount)) {
            TextView amountView = (TextView) dialog.findViewById(R.id.ap3);
            if (amountView != null) {
                TransactionUiHelper.setTextWithSuffix(amountView, amount, amountSuffix);
            }
        }

        TextView confirmView = (TextView) dialog.findViewById(R.id.l8);
        if (confirmView != null) {
            confirmView.setOnClickListener(clickListener);
        }

        // extraText is written even when empty; in that case its section was already hidden above.
        TextView extraView = (TextView) dialog.findViewById(R.id.at8);
        if (extraView != null) {
            extraView.setText(extraText);
        }

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The sheet sits at the bottom edge.
            window.setGravity(Gravity.BOTTOM | Gravity.END);
            window.setDimAmount(0.5F);
            window.setWindowAnimations(R.style.o8);
        }

        // Unlike the choice sheets, an outside tap does not close this one, so only the close view
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Fills the name and avatar from the contact record on a worker thread. Each UI post applies
     * only when the activity is alive and the dialog is already showing, so results that arrive
     * before show() are dropped. Callers should therefore show the dialog soon after building it.
     * A missing record ends the task without touching the views.
     */
    private static void loadContactAvatar(final Activity activity, final ConfirmDialog dialog, final String hid) {
        if (dialog != null && !TextUtils.isEmpty(hid)) {
            final TextView nameView = (TextView) dialog.findViewById(R.id.as4);
            final ImageView avatarView = (ImageView) dialog.findViewById(R.id.a49);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // The hid is normalised with formatHid, and that form is used for every lookup
                    // below.
                    String formattedHid = IdUtils.formatHid(hid);
                    ContactManager contactManager = ServiceLocator.getContactManager();
                    if (contactManager == null) {
                        return;
                    }
                    ContactEntry entry = contactManager.getContactDirect(formattedHid);
                    if (entry == null) {
                        entry = contactManager.getContact(formattedHid);
                    }

                    if (entry == null) {
                        return;
                    }

                    // The masked name is posted only when non-empty; the avatar lookup below runs
                    // either way.
                    final String name = ContactHelper.maskContactName(formattedHid, entry);
                    if (!TextUtils.isEmpty(name)) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // isShowing also filters out updates that arrive after the dialog
                                // was dismissed.
                                if (ActivityState.isActivityAlive(activity) && dialog.isShowing()) {
                                    if (nameView == null) {
                                        return;
                                    }
                                    nameView.setText(name);
                                }
                            }
                        });
                    }

                    Bitmap thumb = contactManager.getCachedRadiusThumb(formattedHid);
                    if (thumb == null) {
                        thumb = contactManager.getRadiusThumb(formattedHid);
                    }

                    if (thumb == null) {
                        return;
                    }

                    final Bitmap bitmap = thumb;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityState.isActivityAlive(activity) && dialog.isShowing()) {
                                if (avatarView == null) {
                                    return;
                                }
                                avatarView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A two-row bottom sheet from layout d4, returned unshown, or null when activity is null. Each
     * row runs its listener and then dismisses. A null listener leaves its row with no handler, so
     * tapping that row does nothing. An outside tap cancels the sheet.
     */
    public static ConfirmDialog buildTwoButtonDialog(Activity activity, final View.OnClickListener firstListener, final View.OnClickListener secondListener) {
        if (activity == null) {
            return null;
        } else {
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setContentView(R.layout.d4);
            LinearLayout firstLayout = (LinearLayout) dialog.findViewById(R.id.ac3);
            if (firstLayout != null && firstListener != null) {
                firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener runs before dismiss, so it still sees the dialog as
                        // showing.
                        firstListener.onClick(view);
                        dialog.dismiss();
                    }
                });
            }

            LinearLayout secondLayout = (LinearLayout) dialog.findViewById(R.id.ac1);
            if (secondLayout != null && secondListener != null) {
                secondLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        secondListener.onClick(view);
                        dialog.dismiss();
                    }
                });
            }

            // Sheet styling is applied only when a window exists.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
                window.setDimAmount(0.5F);
            }

            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }

    /**
     * Shown immediately, with one positive button that only dismisses. The trailing 2 is passed to
     * ConfirmDialog.setPositiveButton unchanged.
     */
    public static ConfirmDialog showWarningDialog(Activity activity) {
        String message = AppContext.getContext().getString(R.string.au4);
        ConfirmDialog dialog = new ConfirmDialog(activity, message);
        dialog.setPositiveButton(R.string.px, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        }, 2);
        dialog.show();
        return dialog;
    }

    /**
     * The same as showWarningDialog, with message zy.
     */
    public static ConfirmDialog showTipDialog(Activity activity) {
        String message = AppContext.getContext().getString(R.string.zy);
        ConfirmDialog dialog = new ConfirmDialog(activity, message);
        dialog.setPositiveButton(R.string.px, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        }, 2);
        dialog.show();
        return dialog;
    }

    /**
     * The same row-then-dismiss pattern as buildTwoButtonDialog, over layout cp; returns null for
     * a null activity.
     */
    public static ConfirmDialog createSendChoiceDialog(Activity activity, final View.OnClickListener firstListener, final View.OnClickListener secondListener) {
        if (activity == null) {
            return null;
        } else {
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setContentView(R.layout.cp);
            LinearLayout firstLayout = (LinearLayout) dialog.findViewById(R.id.ac3);
            if (firstLayout != null && firstListener != null) {
                firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firstListener.onClick(view);
                        dialog.dismiss();
                    }
                });
            }

            LinearLayout secondLayout = (LinearLayout) dialog.findViewById(R.id.ac1);
            if (secondLayout != null && secondListener != null) {
                secondLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        secondListener.onClick(view);
                        dialog.dismiss();
                    }
                });
            }

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
                window.setDimAmount(0.5F);
            }

            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }

    /**
     * Like createSendChoiceDialog, but with layout cg and an indicator view a40. hideIndicator
     * makes a40 INVISIBLE, which keeps its space, rather than GONE. a40 must exist, since it is
     * used without a null check.
     */
    public static ConfirmDialog buildOptionDialog(Activity activity, boolean hideIndicator, final View.OnClickListener firstListener, final View.OnClickListener secondListener) {
        if (activity == null) {
            return null;
        } else {
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setContentView(R.layout.cg);
            LinearLayout firstLayout = (LinearLayout) dialog.findViewById(R.id.ac3);
            if (firstLayout != null && firstListener != null) {
                firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firstListener.onClick(view);
                        dialog.dismiss();
                    }
                });
            }

            LinearLayout secondLayout = (LinearLayout) dialog.findViewById(R.id.ac1);
            if (secondLayout != null && secondListener != null) {
                secondLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        secondListener.onClick(view);
                        dialog.dismiss();
                    }
                });
            }

            View indicatorView = dialog.findViewById(R.id.a40);
            if (!hideIndicator) {
                indicatorView.setVisibility(View.VISIBLE);
            } else {
                indicatorView.setVisibility(View.INVISIBLE);
            }

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
                window.setDimAmount(0.5F);
            }

            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }

    /**
     * The hint input dialog of buildHintInputDialog, under the message dialog's name.
     */
    public static ConfirmDialog createMessageDialog(Activity activity, String hint, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return buildHintInputDialog(activity, hint, positiveListener, negativeListener);
    }

    /**
     * Shares its name with the int overload below, but this one returns an unshown, non-cancelable
     * progress dialog and shows nothing.
     */
    public static ProgressDialog2 showDialogWithMessage(Activity activity, String message) {
        return createProgressDialog(activity, message);
    }

    /**
     * The two-choice bottom sheet of createSendChoiceDialog.
     */
    public static ConfirmDialog buildBottomDialog(Activity activity, View.OnClickListener firstListener, View.OnClickListener secondListener) {
        return createSendChoiceDialog(activity, firstListener, secondListener);
    }

    /**
     * Both this method and dismissSafely delegate to DialogUtils.dismissDialog, so they behave the
     * same.
     */
    public static void dismissDialog(Dialog dialog) {
        DialogUtils.dismissDialog(dialog);
    }

    public static void dismissSafely(Dialog dialog) {
        DialogUtils.dismissDialog(dialog);
    }

    /**
     * Always shows on the main thread. Off the UI thread, the build and show are posted to the
     * main thread; on it, they run inline.
     */
    public static void showDialogWithMessage(final Activity activity, final int messageRes) {
        if (!ThreadUtils.isUiThread()) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.buildMessageDialog(activity, messageRes).show();
                }
            });
        } else {
            buildMessageDialog(activity, messageRes).show();
        }

    }

    /**
     * The message is resolved from the application context, then shown on activity in a dialog
     * whose positive button kt only dismisses. It is returned unshown.
     */
    private static ConfirmDialog buildMessageDialog(Activity activity, int messageRes) {
        String message = AppContext.getContext().getString(messageRes);
        ConfirmDialog dialog = new ConfirmDialog(activity, message);
        dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Returned unshown, or null for a null activity. The list view a8k is used without a null
     * check. A tap dismisses first, then reports the tapped position, which is the index into
     * items, so tapping the second row reports 1.
     */
    public static ConfirmDialog showListDialog(Activity activity, String[] items, final OtcDealOperateFragment.PaymentSelectedListener listener) {
        if (activity == null) {
            return null;
        } else {
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setContentView(R.layout.co);
            ListView listView = (ListView) dialog.findViewById(R.id.a8k);
            listView.setAdapter(new StringListAdapter(activity, items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onPaymentSelected(position);
                    }

                }
            });
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.hr)));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
                window.setDimAmount(0.5F);
            }

            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }

    /**
     * Returns null when activity is null or finishing. Otherwise it returns, unshown, a titled
     * dialog whose negative button only dismisses. The positive button gets an empty label and a
     * null listener.
     */
    public static ConfirmDialog showPromptDialog(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setTitle(R.string.q1);
            dialog.setMessage(R.string.py);
            dialog.setNegativeButton(R.string.pz, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            dialog.setPositiveButton("", null);
            return dialog;
        } else {
            return null;
        }
    }

    /**
     * Receives the trimmed text from showInputDialog's submit button, and always the empty string
     * from showStatusDialog's button.
     */
    public interface InputCallback {
        void onResult(String text);
    }

    /**
     * Holds everything submitReport needs for one row. userId is stored both as this field and as
     * the view tag set by bindReportItem, and onClick chooses the reason string by view id.
     */
    static class ReportClickListener implements View.OnClickListener {
        Activity activity;
        Dialog dialog;
        LoginEntry entry;
        String userId;
        String source;

        public ReportClickListener(Activity activity, LoginEntry entry, Dialog dialog, String userId, String source) {
            this.activity = activity;
            this.dialog = dialog;
            this.entry = entry;
            this.userId = userId;
            this.source = source;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            Object tag = view.getTag();
            // Clicks proceed only when the view carries a String tag; without one, even the cancel
            // row ng does nothing.
            if (tag != null && tag instanceof String) {
                String tagText = (String) tag;
                if (id == R.id.adu) {
                    // The reported user is the field userId. The tag text and null fill the tag
                    // and extra arguments.
                    DialogHelper.submitReport(activity, entry, dialog, userId, tagText, null, view.getContext().getResources().getString(R.string.and), source);
                } else if (id == R.id.av0) {
                    DialogHelper.submitReport(activity, entry, dialog, userId, tagText, null, view.getContext().getResources().getString(R.string.ane), source);
                } else if (id == R.id.u2) {
                    DialogHelper.submitReport(activity, entry, dialog, userId, tagText, null, view.getContext().getResources().getString(R.string.ana), source);
                } else if (id == R.id.a4o) {
                    DialogHelper.submitReport(activity, entry, dialog, userId, tagText, null, view.getContext().getResources().getString(R.string.anb), source);
                } else if (id == R.id.adf) {
                    DialogHelper.submitReport(activity, entry, dialog, userId, tagText, null, view.getContext().getResources().getString(R.string.anc), source);
                } else if (id == R.id.ng) {
                    DialogUtils.dismissDialog(dialog);
                }
            }
        }
    }
}
