/*
 * Builds four floating alarm dialogs. Each one is inflated from a layout, filled from an
 * AlarmEntry and an optional ContactEntry, and added straight to the activity's WindowManager as a
 * full-screen dimmed window. Every method follows the same order: inflate, set texts, wire one
 * shared click listener plus a back-key listener, then call addView last. Every closing path calls
 * FloatWindowHelper.removeFloatView with the same window manager and root layout, so the view that
 * was added is the one removed. Work done off the UI thread, such as sending an alarm or writing
 * to the calendar, runs through ThreadHelper.execute, and the dialog closes without waiting for
 * it.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalveno.cmp.ResponseBackKeyFrameLayout;
import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoDialogHandlerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

/**
 * Helper to show float alarm dialog(s)
 */
public class AlarmDialogs {
    /**
     * show alarm reminder
     */
    public static void showAlarmReminder(final Activity activity, final AlarmEntry alarm, ContactEntry contact) {
        // Kept final so the click and back-key listeners can later remove the view from this same
        // window manager.
        final WindowManager windowManager = activity.getWindowManager();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, so the root's own layout attributes are not applied; the window
        // params built at the end decide its size and placement instead.
        final ResponseBackKeyFrameLayout layout = (ResponseBackKeyFrameLayout)inflater.inflate(R.layout.ci, null);

        // alarm reminder title
        TextView alarmReminderTitleText = (TextView)layout.findViewById(R.id.amr);
        alarmReminderTitleText.setText(R.string.b7c);

        // alarm content
        TextView contentText = (TextView)layout.findViewById(R.id.rc);
        contentText.setText(alarm.body);
        // Lets a long alarm body scroll inside the text view instead of being cut off.
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // alarm date & time
        TextView dateAndTimeText = (TextView)layout.findViewById(R.id.amk);
        dateAndTimeText.setText(FileFormatter.formatDateTime(alarm.time));

        // contact name
        TextView contactNameText = (TextView)layout.findViewById(R.id.tl);
        // A missing contact gives an empty name rather than null text; the text view and the alarm
        // are then handed to appendContactName.
        contactNameText.setText(contact == null ? "" : contact.getMaskedDisplayName());
        DalvenoDialogHandlerActivity.appendContactName(contactNameText, alarm);

        // show the disclosure text
        TextView disclosureButton = (TextView)layout.findViewById(R.id.qq);
        disclosureButton.setVisibility(View.VISIBLE);
        disclosureButton.setText(R.string.b7b);

        // scroll content part of the layout
        final View contentView = layout.findViewById(R.id.ra);

        // close
        final ImageButton closeImgBtn = (ImageButton)layout.findViewById(R.id.ou);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("click event v:" + v);
                // The content area has its own listener, so a tap on it is consumed here and does
                // not fall through to the root layout, whose listener would close the reminder.
                if (v == contentView) {
                    return;
                } else if (v == layout) {
                    // A tap on the dimmed area around the content reaches the root layout and
                    // closes the reminder.
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                } else if (v == closeImgBtn) {
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                }
            }
        };

        closeImgBtn.setOnClickListener(clickListener);
        layout.setOnClickListener(clickListener);
        // Registering the content view is what keeps taps inside the card from closing the dialog;
        // without it, those taps would pass up to the root layout.
        contentView.setOnClickListener(clickListener);

        // Returning true consumes the back key after closing, so it does not also reach the
        // activity underneath.
        layout.setOnBackKeyListener(new ResponseBackKeyFrameLayout.BackKeyListener() {

            @Override
            public boolean onBackKey() {
                FloatWindowHelper.removeFloatView(windowManager, layout);
                return true;
            }
        });

        // All four dialogs use these same window settings: full width and height, the area behind
        // dimmed at half strength, outside touches watched, and the o8 animation style.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.format = PixelFormat.RGBA_8888;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        params.windowAnimations = R.style.o8;
        // addView comes last, so the texts and listeners are all in place before the window
        // appears.
        windowManager.addView(layout, params);
    }

    /**
     * show alarm notice
     */
    public static void showAlarmNotice(final Activity activity, final AlarmEntry alarm, ContactEntry contact) {
        final WindowManager windowManager = activity.getWindowManager();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Uses layout cj, which holds the two action buttons a51 and ag2 that are looked up below.
        final ResponseBackKeyFrameLayout layout = (ResponseBackKeyFrameLayout)inflater.inflate(R.layout.cj, null);

        // alarm reminder title
        TextView alarmReminderTitleText = (TextView)layout.findViewById(R.id.amr);
        alarmReminderTitleText.setText(R.string.b7d);

        // alarm content
        TextView contentText = (TextView)layout.findViewById(R.id.rc);
        contentText.setText(alarm.body);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // alarm date & time
        TextView dateAndTimeText = (TextView)layout.findViewById(R.id.amk);
        dateAndTimeText.setText(FileFormatter.formatDateTime(alarm.time));

        // contact name
        TextView contactNameText = (TextView)layout.findViewById(R.id.tl);
        contactNameText.setText(contact == null ? "" : contact.getMaskedDisplayName());
        DalvenoDialogHandlerActivity.appendContactName(contactNameText, alarm);

        final TextView openAlarmButton = (TextView)layout.findViewById(R.id.a51);
        openAlarmButton.setText(R.string.b7e);

        final TextView sendAlarmButton = (TextView)layout.findViewById(R.id.ag2);
        sendAlarmButton.setText(R.string.b7f);

        // This dialog sets no listener on the root layout, so tapping the dimmed area does not
        // close it; only the buttons, the close icon and back do.
        View dismissButton = layout.findViewById(R.id.ag9);

        // scroll content part of the layout
        final View contentView = layout.findViewById(R.id.ra);

        // close
        final ImageButton closeImgBtn = (ImageButton)layout.findViewById(R.id.ou);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openAlarmButton == v) {
                    Bundle args = new Bundle();
                    // The alarm's remark goes under the thread id key and its id under the uuid
                    // key for the edit fragment.
                    args.putString("dalveno.alarm_thread_id", alarm.remark);
                    args.putString("dalveno.alarm_uuid", alarm.id);
                    // Presents the edit fragment over the given activity, passing 1 as the last
                    // argument; the floating dialog is then removed so it does not stay over the
                    // new screen.
                    DalvenoContainerActivity.presentFragmentWithAnim(activity, AlarmEditFragment.class, args, 1);

                    // remove alarm dialog
                    FloatWindowHelper.removeFloatView(windowManager, layout);

                } else if (sendAlarmButton == v) {
                    // The send runs off the UI thread, and the dialog is removed right after it is
                    // scheduled, so the dialog closes before the send finishes and shows no
                    // result.
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            // copy the alarm into a new entry and send it
                            AlarmEntry newReminder = new AlarmEntry();
                            newReminder.time = alarm.time;
                            newReminder.body = alarm.body;
                            newReminder.state = alarm.state;
                            // The copy keeps the original id, so it carries the same identity as
                            // the source alarm. The conversation (remark) is not copied into the
                            // entry; it is passed to sendAlarm separately.
                            newReminder.id = alarm.id;
                            newReminder.creatorTimeZone = alarm.creatorTimeZone;
                            newReminder.timeZoneOffset = alarm.timeZoneOffset;
                            BusinessMessages.sendAlarm(alarm.remark, newReminder);
                        }
                    });

                    // remove alarm dialog
                    FloatWindowHelper.removeFloatView(windowManager, layout);

                } else if (v == contentView) {
                    return;
                } else if (v == dismissButton) {
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                } else if (v == closeImgBtn) {
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                }
            }
        };
        openAlarmButton.setOnClickListener(clickListener);
        sendAlarmButton.setOnClickListener(clickListener);
        dismissButton.setOnClickListener(clickListener);
        contentView.setOnClickListener(clickListener);
        closeImgBtn.setOnClickListener(clickListener);

        layout.setOnBackKeyListener(new ResponseBackKeyFrameLayout.BackKeyListener() {

            @Override
            public boolean onBackKey() {
                FloatWindowHelper.removeFloatView(windowManager, layout);
                return true;
            }
        });

        // Same window setup as the reminder dialog.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.format = PixelFormat.RGBA_8888;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        params.windowAnimations = R.style.o8;
        windowManager.addView(layout, params);
    }

    /**
     * show dialog for calendar permission
     */
    public static void showCalendarPermissionDialog(final Activity activity, final AlarmEntry alarm, ContactEntry contact) {
        final WindowManager windowManager = activity.getWindowManager();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Reuses the reminder layout ci, but recolors its top view, adds icons to the date and
        // contact lines, and shows the add button.
        final ResponseBackKeyFrameLayout layout = (ResponseBackKeyFrameLayout)inflater.inflate(R.layout.ci, null);

        // Change background color
        View topView = layout.findViewById(R.id.agc);
        topView.setBackgroundColor(activity.getResources().getColor(R.color.m6));

        // alarm reminder title
        TextView alarmReminderTitleText = (TextView)layout.findViewById(R.id.amr);
        alarmReminderTitleText.setText(R.string.b7d);

        // alarm content
        TextView contentText = (TextView)layout.findViewById(R.id.rc);
        contentText.setText(alarm.body);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // alarm date & time
        TextView dateAndTimeText = (TextView)layout.findViewById(R.id.amk);
        dateAndTimeText.setText(FileFormatter.formatDateTime(alarm.time));
        dateAndTimeText.setTextColor(layout.getResources().getColorStateList(R.color.b6));
        dateAndTimeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw9, 0, 0, 0);

        // contact name
        TextView contactNameText = (TextView)layout.findViewById(R.id.tl);
        contactNameText.setText(contact == null ? "" : contact.getMaskedDisplayName());
        DalvenoDialogHandlerActivity.appendContactName(contactNameText, alarm);
        contactNameText.setTextColor(layout.getResources().getColorStateList(R.color.b6));
        contactNameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aw7, 0, 0, 0);
        // add button, disabled when the alarm is already valid
        final Button addButton = (Button)layout.findViewById(R.id.bh);
        addButton.setVisibility(View.VISIBLE);
        // An alarm that is already valid is shown as added and cannot be added again; otherwise
        // the button starts enabled, with its drawables cleared.
        if (alarm.isValid()) {
            addButton.setText(R.string.b76);
            addButton.setTextColor(activity.getResources().getColor(R.color.fy));
            addButton.setEnabled(false);
        } else {
            addButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            addButton.setText(R.string.b78);
            addButton.setEnabled(true);
        }

        View dismissButton = layout.findViewById(R.id.ag9);

        // close
        final ImageButton closeImgBtn = (ImageButton)layout.findViewById(R.id.ou);

        // scroll content part of the layout
        final View contentView = layout.findViewById(R.id.ra);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addButton == v) {
                    // Save event to calendar
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            final Context context = AppContext.getAppContext();
                            final AlarmEntry entry = CalendarHelper.addAlarmToCalendar(context, alarm);
                            // The entry is saved before its validity is checked; the check happens
                            // only in the main-thread step.
                            ServiceLocator.getCalendarAlarmManager().save(entry);
                            // Views may only be touched on the main thread, so the button update
                            // or the error snackbar is posted back there.
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (entry != null && entry.isValid()) {
                                        addButton.setText(R.string.b76);
                                        addButton.setEnabled(false);
                                        addButton.setTextColor(context.getResources().getColor(R.color.fy));
                                    } else {
                                        // The posted runnable can only run after this click
                                        // handler has already removed the dialog, so the snackbar
                                        // goes to the current page, and an analytics event records
                                        // the calendar permission error.
                                        ToastUtil.showSnackbar(ContextProvider.getCurrentPage(), R.string.b12, -1);
                                        Analytics.logEventWithParam(AppContext.getAppContext(), "yc_permission", "calendar", "calendar_per_error");
                                    }
                                }
                            });
                        }
                    });

                    // remove alarm dialog
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                } else if (v == contentView) {
                    return;
                } else if (v == dismissButton) {
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                } else if (v == closeImgBtn) {
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                }
            }
        };
        addButton.setOnClickListener(clickListener);
        dismissButton.setOnClickListener(clickListener);
        contentView.setOnClickListener(clickListener);
        closeImgBtn.setOnClickListener(clickListener);

        layout.setOnBackKeyListener(new ResponseBackKeyFrameLayout.BackKeyListener() {

            @Override
            public boolean onBackKey() {
                FloatWindowHelper.removeFloatView(windowManager, layout);
                return true;
            }
        });

        // Same window setup as the reminder dialog.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.format = PixelFormat.RGBA_8888;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        params.windowAnimations = R.style.o8;
        windowManager.addView(layout, params);
    }

    /**
     * Lets the caller of showAlarmConversationDialog learn when that dialog has been closed, by
     * any path.
     */
    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * show alarm conversation dialog
     */
    public static void showAlarmConversationDialog(final Activity activity, final AlarmEntry alarm, ContactEntry contact, final DismissCallback callback) {
        final WindowManager windowManager = activity.getWindowManager();
        LayoutInflater inflater = activity.getLayoutInflater();
        final ResponseBackKeyFrameLayout layout = (ResponseBackKeyFrameLayout)inflater.inflate(R.layout.cj, null);

        // alarm reminder title
        TextView alarmReminderTitleText = (TextView)layout.findViewById(R.id.amr);
        alarmReminderTitleText.setText(R.string.b7a);

        // alarm content
        TextView contentText = (TextView)layout.findViewById(R.id.rc);
        contentText.setText(alarm.body);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // alarm date & time
        TextView dateAndTimeText = (TextView)layout.findViewById(R.id.amk);
        dateAndTimeText.setText(FileFormatter.formatDateTime(alarm.time));

        // contact name
        TextView contactNameText = (TextView)layout.findViewById(R.id.tl);
        contactNameText.setText(contact == null ? "" : contact.getMaskedDisplayName());
        DalvenoDialogHandlerActivity.appendContactName(contactNameText, alarm);

        final TextView openAlarmButton = (TextView)layout.findViewById(R.id.a51);
        openAlarmButton.setText(R.string.b79);

        final TextView showAlarmButton = (TextView)layout.findViewById(R.id.ag2);
        showAlarmButton.setText(R.string.b7_);

        View dismissButton = layout.findViewById(R.id.ag9);

        // scroll content part of the layout
        final View contentView = layout.findViewById(R.id.ra);

        // close
        final ImageButton closeImgBtn = (ImageButton)layout.findViewById(R.id.ou);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the show button opens the conversation named by the alarm's remark. Every
                // other registered view except the content area, including the open button and the
                // dismiss button, reaches the final else and only closes the dialog.
                if (showAlarmButton == v) {
                    ConversationActivity.openConversation(activity, alarm.remark);
                    // remove alarm dialog
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                    // callback may be null; when one is given, it runs after the view is removed,
                    // on every closing path including back.
                    if (callback != null) {
                        callback.onDismiss();
                    }
                } else if (v == contentView) {
                    return;
                } else if (v == closeImgBtn) {
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                    if (callback != null) {
                        callback.onDismiss();
                    }
                } else {
                    FloatWindowHelper.removeFloatView(windowManager, layout);
                    if (callback != null) {
                        callback.onDismiss();
                    }
                }
            }
        };
        openAlarmButton.setOnClickListener(clickListener);
        showAlarmButton.setOnClickListener(clickListener);
        dismissButton.setOnClickListener(clickListener);
        contentView.setOnClickListener(clickListener);
        closeImgBtn.setOnClickListener(clickListener);

        // The back key also runs the callback, so callers are told about every way the dialog can
        // close.
        layout.setOnBackKeyListener(new ResponseBackKeyFrameLayout.BackKeyListener() {

            @Override
            public boolean onBackKey() {
                FloatWindowHelper.removeFloatView(windowManager, layout);
                if (callback != null) {
                    callback.onDismiss();
                }
                return true;
            }
        });

        // Same window setup as the reminder dialog.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.format = PixelFormat.RGBA_8888;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        params.windowAnimations = R.style.o8;
        windowManager.addView(layout, params);
    }
}
