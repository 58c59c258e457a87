/*
 * Screen for creating, editing or cancelling a reminder tied to a conversation thread. It is
 * driven by a thread id, an optional alarm uuid and a finish-animation type, all read from the
 * fragment arguments. When a uuid is given, the stored entry is fetched off the main thread and
 * fills the text, date, time and calendar checkbox, and it also enables the cancel control. The
 * date and time pickers write the chosen instant into alarmTime, and saving checks that value
 * against the current minute before doing any work. Saving sends reminder messages to the thread
 * and syncs the device calendar on a worker thread, possibly after calendar permission requests
 * whose results resume the save.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class AlarmEditFragment extends BaseContainerFragment implements View.OnClickListener {
    private EditText editText;
    private TextView emptyHint;

    private View headerView;
    private CheckBox calendarCheckBox;
    private View cancelView;

    private TextView timeText;
    private TextView dateText;

    /**
     * Stored entry being edited. It is null while creating a new reminder, or until the background
     * load delivers a result. Whether it is set decides the title and whether saving edits or
     * creates.
     */
    private AlarmEntry alarmEntry;
    /**
     * Chosen reminder instant in epoch milliseconds. 0 means nothing has been picked yet;
     * saveAlarm rejects that, and the pickers treat it as a cue to default to the current time.
     */
    private long alarmTime = 0;

    /**
     * Conversation thread that every reminder message produced here is sent to. It stays empty
     * when the arguments omit it.
     */
    private String threadId = "";
    /**
     * Id of the reminder to edit. An empty value puts the screen in create mode.
     */
    private String alarmUuid = "";

    /**
     * Returned from getPresentType. It is taken from the arguments, with 1 as the default.
     */
    private int finishAnim = 1;

    private View rootView;

    @Override
    public String getPageName() {
        return "msgAlarm";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.e5, container, false);
        rootView = view;

        editText = (EditText) view.findViewById(R.id.bs);
        emptyHint = (TextView) view.findViewById(R.id.bt);

        headerView = view.findViewById(R.id.bu);
        timeText = (TextView) view.findViewById(R.id.bw);
        dateText = (TextView) view.findViewById(R.id.bv);
        calendarCheckBox = (CheckBox) view.findViewById(R.id.bq);

        cancelView = view.findViewById(R.id.br);

        // Only the date and time texts are wired here. The cancel view gets its listener in
        // loadAlarm, and only once an existing entry has been found.
        timeText.setOnClickListener(this);
        dateText.setOnClickListener(this);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The hint resource is shown only while the body is empty and cleared as soon as
                // text is typed.
                if (TextUtils.isEmpty(editable)) {
                    emptyHint.setText(R.string.b17);
                } else {
                    emptyHint.setText("");
                }
            }
        });

        // Arguments are optional. Without them the fragment runs in create mode with an empty
        // thread id and finish type 1.
        Bundle arg = getArguments();
        if (arg != null) {
            threadId = arg.getString("dalveno.alarm_thread_id", "");
            alarmUuid = arg.getString("dalveno.alarm_uuid", "");
            finishAnim = arg.getInt("dalveno.alarm_finish_anim", 1);
        }
        // Runs after the arguments are read, so alarmUuid is already set.
        loadAlarm();
        return view;
    }

    /**
     * Looks up the entry for alarmUuid on a worker thread and applies it on the main thread. For
     * an empty uuid, or a uuid with no stored entry, the calendar box starts checked and the
     * screen stays in create mode.
     */
    private void loadAlarm() {
        final String uuid = alarmUuid;
        if (TextUtils.isEmpty(uuid)) {
            calendarCheckBox.setChecked(true);
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final AlarmEntry entry = CalendarAlarmManager.getInstance().getAlarm(uuid);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // A lookup that finishes after the activity has gone is dropped, so it
                        // never touches a closed screen.
                        if (!ActivityState.isActivityAlive(activity)) {
                            // activity is gone, do nothing
                            return;
                        }
                        // Setting the entry here switches persistAlarm into edit mode and makes
                        // cancelAlarm usable.
                        alarmEntry = entry;
                        if (alarmEntry != null) {
                            cancelView.setVisibility(View.VISIBLE);
                            cancelView.setOnClickListener(AlarmEditFragment.this);
                            // Relabels and recolours the cancel control, and hides its dot.
                            TextView textView = (TextView) cancelView.findViewById(R.id.amr);
                            textView.setText(R.string.b14);
                            textView.setTextColor(activity.getResources().getColor(R.color.gh));
                            //dot
                            View dot = cancelView.findViewById(R.id.a1z);
                            dot.setVisibility(View.GONE);
                            cancelView.setOnClickListener(AlarmEditFragment.this);

                            // Filling alarmTime and both texts lets the user save an edit without
                            // reopening the pickers.
                            alarmTime = entry.time;
                            String strTime = DateTimeUtils.formatTime(alarmTime);
                            timeText.setText(strTime);
                            String strDate = DateTimeUtils.formatDate(alarmTime);
                            dateText.setText(strDate);
                            editText.setText(entry.body);
                            // The box mirrors the entry's isValid state. persistAlarm later
                            // compares against this to detect a change to the calendar option
                            // alone.
                            calendarCheckBox.setChecked(entry.isValid());
                            // Covers the case where the page was attached before the entry
                            // arrived; attachPage itself also picks the title from alarmEntry.
                            if (titleBar != null)
                                titleBar.setTitle(R.string.b7e);
                        } else {
                            calendarCheckBox.setChecked(true);
                        }
                    }
                });
            }
        });

    }

    /**
     * The title is chosen by whether alarmEntry is loaded. The positive title-bar action is the
     * only way into saveAlarm.
     */
    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(alarmEntry == null ? R.string.b1i : R.string.b7e);
        titleBar.setNavigationIcon(R.drawable.apl);//back arrow
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmEditFragment.this.present(3);
            }
        });
        titleBar.setPositiveIcon(R.drawable.aid);
        titleBar.setPositiveText(R.string.fq);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAlarm();
            }
        });
    }

    /**
     * Validates in order: a non-empty body, a chosen date and time, then a time later than the
     * current minute. Each failure shows a message and stops. Only then does it persist, or defer
     * to the calendar permission flow.
     */
    private void saveAlarm() {
        final Editable text = editText.getText();
        if (TextUtils.isEmpty(text)) {
            SnackbarUtils.showSnackbar(editText, R.string.b16, -1);
            return;
        }
        String tv = dateText.getText().toString();
        String noDate = AppContext.getContext().getResources().getString(R.string.a84);
        String tvData = timeText.getText().toString();
        String noData = AppContext.getContext().getResources().getString(R.string.b1f);

        // The texts are compared with their placeholder strings. A date picked without a time
        // therefore still fails here, even though the date picker already made alarmTime non-zero.
        if (alarmTime == 0 || noDate.equals(tv) || noData.equals(tvData)) {
            SnackbarUtils.showSnackbar(editText, R.string.b1e, -1);
            return;
        }
        long createTime = System.currentTimeMillis();

        // Both instants are cut to minute precision by encodeTime, so an alarm in the current
        // minute counts as past. Example: with the clock at 10:30:50, an alarm at 10:30:59 on the
        // same day encodes to the same number, and the dialog is shown.
        long dest = encodeTime(createTime);
        long dest0 = encodeTime(alarmTime);
        if (dest >= dest0) {
            showPastTimeDialog();
            return;
        }

        // If the read-calendar check returns true, saving stops here and resumes in
        // onRequestPermissionsResult under request code 1.
        if (calendarCheckBox.isChecked()) {
            //check calendar permission
            if (PermissionChecker3.requestReadCalendarFragment(this, 1)) {
                return;
            }
        }
        persistAlarm(text);
    }

    /**
     * Has four outcomes. An unchanged edit just closes the screen. An edit where only the calendar
     * flag differs syncs the calendar only. Any other edit withdraws the old reminder and sends a
     * new one. With no loaded entry, a new reminder is created. Every path that does work starts
     * it on a worker thread and calls presentDefault at once, without waiting for it.
     */
    private void persistAlarm(final Editable text) {
        // edit: cancel the old alarm, then send the new one
        long tmp = alarmTime;
        if (alarmEntry != null) {
            // Unchanged means the same instant to the millisecond and an identical body string.
            if (alarmEntry.time == tmp && text.toString().equals(alarmEntry.body)) {//NOT CHANGED
                if (alarmEntry.isValid() == calendarCheckBox.isChecked()) {
                    presentDefault();
                    return;
                }
                //only the calendar option changed
                final boolean toAdd = calendarCheckBox.isChecked();
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        Context context = AppContext.getContext();
                        if (toAdd) {
                            // The returned entry replaces alarmEntry, and its isValid state
                            // selects the failure branch or the success message.
                            alarmEntry = CalendarHelper.addAlarmToCalendar(context, alarmEntry);
                            if (!alarmEntry.isValid()) {
                                // Posted to the main thread because this code runs on a worker. It
                                // is skipped if the activity is gone or finishing.
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity == null || activity.isFinishing()) {
                                            return;
                                        }
                                        calendarCheckBox.setChecked(false);
                                    }
                                });
                                showToast(R.string.b12);
                                Analytics.logEventWithParam(AppContext.getContext(), "yc_permission", "calendar", "calendar_per_error");
                            } else {
                                showToast(R.string.b13);
                            }
                        } else {
                            boolean res = CalendarHelper.removeAlarmFromCalendar(context, alarmEntry);
                            if (res) {
                                showToast(R.string.b19);
                            } else {
                                showToast(R.string.b1_);
                            }
                        }
                        // Stored in both branches so the manager holds the latest calendar state.
                        CalendarAlarmManager.getInstance().updateAlarm(alarmEntry);
                    }
                });
                presentDefault();
                return;
            }

            // Full edit: the old reminder is withdrawn with a REMINDER_DELETED message under its
            // old id. A new one then goes out under a fresh UUID, keeping the original creator
            // time zone and offset.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    //cancel old alarm
                    final AlarmEntry toCancel = new AlarmEntry();
                    toCancel.time = alarmTime;
                    toCancel.body = alarmEntry.body;
                    toCancel.state = "REMINDER_DELETED";
                    toCancel.id = alarmEntry.id;
                    toCancel.creatorTimeZone = alarmEntry.creatorTimeZone;
                    toCancel.timeZoneOffset = alarmEntry.timeZoneOffset;
                    BusinessMessages.sendAlarm(threadId, toCancel);

                    //remove alarm from calendar
                    Context context = AppContext.getContext();
                    // Only an entry whose isValid is true is removed from the calendar.
                    if (alarmEntry.isValid()) {
                        boolean res = CalendarHelper.removeAlarmFromCalendar(context, alarmEntry);
                        if (res) {
                            showToast(R.string.b19);
                        } else {
                            showToast(R.string.b1_);
                        }
                    }
                    //create new alarm
                    String toCreateUUID = UUID.randomUUID().toString();
                    final AlarmEntry newEntry = new AlarmEntry();
                    newEntry.time = alarmTime;
                    newEntry.body = text.toString();
                    newEntry.state = "REMINDER_CREATED";
                    newEntry.id = toCreateUUID;
                    newEntry.creatorTimeZone = alarmEntry.creatorTimeZone;
                    newEntry.timeZoneOffset = alarmEntry.timeZoneOffset;
                    BusinessMessages.sendAlarm(threadId, newEntry);

                    // Looks up the new entry by its fresh UUID right after sending it. If the
                    // manager has no record, calendar sync and the update are skipped.
                    AlarmEntry alarm = CalendarAlarmManager.getInstance().getAlarm(toCreateUUID);
                    if (alarm != null) {
                        if (calendarCheckBox.isChecked()) {
                            alarm = CalendarHelper.addAlarmToCalendar(context, alarm);
                            if (!alarm.isValid()) {
                                //can't add to calendar, may be permission denied
                                showToast(R.string.b12);
                                Analytics.logEventWithParam(AppContext.getContext(), "yc_permission", "calendar", "calendar_per_error");
                            } else {
                                showToast(R.string.b13);
                            }
                        } else {
                            boolean res = CalendarHelper.removeAlarmFromCalendar(context, alarm);
                            if (res) showToast(R.string.b19);
                            else showToast(R.string.b1_);
                        }
                        CalendarAlarmManager.getInstance().updateAlarm(alarm);
                    }
                }
            });
            presentDefault();
            return;
        }

        // New reminder: the box state is captured on the main thread before the worker starts.
        final boolean check = calendarCheckBox.isChecked();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                String uuid = UUID.randomUUID().toString();
                // Uses the device's default zone. getRawOffset excludes any daylight-saving shift.
                TimeZone tz = TimeZone.getDefault();
                final AlarmEntry entry = new AlarmEntry();
                entry.time = tmp;
                entry.body = text.toString();
                entry.state = "REMINDER_CREATED";
                entry.id = uuid;
                entry.creatorTimeZone = tz.getID();
                entry.timeZoneOffset = tz.getRawOffset();
                // send the alarm to the thread
                BusinessMessages.sendAlarm(threadId, entry);

                AlarmEntry alarm = CalendarAlarmManager.getInstance().getAlarm(uuid);

                //add to calendar if need
                if (alarm != null) {
                    Context context = AppContext.getContext();
                    if (check) {
                        alarm = CalendarHelper.addAlarmToCalendar(context, alarm);
                        if (!alarm.isValid()) {
                            //can't add to calendar, may be permission denied
                            showToast(R.string.b12);
                            Analytics.logEventWithParam(AppContext.getContext(), "yc_permission", "calendar", "calendar_per_error");
                        } else {
                            showToast(R.string.b13);
                        }
                    } else {
                        CalendarHelper.removeAlarmFromCalendar(context, alarm);
                    }

                    CalendarAlarmManager.getInstance().updateAlarm(alarm);

                    // In this class, only the create path reports the change to AlarmEventManager.
                    AlarmEventManager.handleReminderChange(alarm);
                }
                // Logged whether or not the manager returned the new entry.
                Analytics.logEventWithParam(AppContext.getContext(), "evbenexReminder", "completedReminder", "evbenex");
            }
        });
        presentDefault();
    }

    /**
     * Anchors the snackbar on the page ContextProvider reports as current, not on this fragment's
     * views, because worker paths call this after presentDefault has already been requested. A
     * ConversationActivity uses its root view as the anchor. Nothing is shown when no page is
     * current.
     */
    public void showToast(int apres) {
        BaseCallActivity cxt = ContextProvider.getCurrentPage();
        if (cxt != null) {
            if (cxt instanceof ConversationActivity) {
                ConversationActivity chatCxt = (ConversationActivity) cxt;
                SnackbarUtils.showSnackbar(chatCxt.getRootView(), apres, -1);
            } else {
                SnackbarUtils.showSnackbar(cxt, apres, -1);
            }
        }
    }


    @Override
    protected int getPresentType() {
        return finishAnim;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any exception while hiding the keyboard is swallowed so it cannot interrupt pausing.
        try {
            KeyboardUtils.hideKeyboard(editText);
        } catch (Exception e) {
        }
    }

    /**
     * The date text opens the date picker, which chains into the time picker. The time text opens
     * the time picker for alarmTime's date, or today's date when nothing is picked. The cancel
     * view withdraws the loaded entry.
     */
    @Override
    public void onClick(View view) {
        if (view == dateText) {
            showDatePicker();
            KeyboardUtils.hideKeyboard(editText);
        } else if (view == timeText) {
            Calendar calendar = Calendar.getInstance();
            if (alarmTime > 0) {
                calendar.setTimeInMillis(alarmTime);
            } else {
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
            calendar.setTimeInMillis(calendar.getTimeInMillis());

            // Hour and minute are passed as 0 when nothing is picked, and showTimePicker replaces
            // that with now plus five minutes.
            showTimePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    alarmTime > 0 ? calendar.get(Calendar.HOUR_OF_DAY) : 0, alarmTime > 0 ? calendar.get(Calendar.MINUTE) : 0);
            KeyboardUtils.hideKeyboard(editText);
        } else if (view == cancelView) {
            // The cancel view only has a listener after a successful load, so alarmEntry is set
            // when this runs.
            cancelAlarm();
            Analytics.logEventWithParam(AppContext.getContext(), "evbenexReminder", "cancelReminder", "evbenex");
        }
    }

    /**
     * Sends a REMINDER_DELETED message carrying the loaded entry's id. It then removes the entry
     * from the calendar whatever its isValid state, and finally shows a message and closes the
     * screen on the main thread.
     */
    private void cancelAlarm() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AlarmEntry oldEntry = new AlarmEntry();
                oldEntry.time = alarmTime;
                oldEntry.body = alarmEntry.body;
                oldEntry.state = "REMINDER_DELETED";
                oldEntry.id = alarmEntry.id;
                oldEntry.creatorTimeZone = alarmEntry.creatorTimeZone;
                oldEntry.timeZoneOffset = alarmEntry.timeZoneOffset;

                BusinessMessages.sendAlarm(threadId, oldEntry);

                CalendarHelper.removeAlarmFromCalendar(AppContext.getContext(), alarmEntry);

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        SnackbarUtils.showSnackbar(calendarCheckBox, R.string.b15, -1);
                        presentDefault();
                    }
                });
            }
        });
    }

    /**
     * The picker opens on alarmTime's date, or on the date five minutes from now when nothing is
     * picked. Example: opening it at 23:57 defaults to tomorrow.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        if (alarmTime > 0) {
            calendar.setTimeInMillis(alarmTime);
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis() + 300 * 1000);
        }

        // use current date as the default date in the picker
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        final int hour = alarmTime > 0 ? calendar.get(Calendar.HOUR_OF_DAY) : 0;
        final int minute = alarmTime > 0 ? calendar.get(Calendar.MINUTE) : 0;

        // date picker dialog
        final DatePickerDialog datePicker = new DatePickerDialog(activity, R.style.n3,
                null, year, month, day);

        datePicker.setTitle(R.string.b1a);

        datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bb), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel button clicked

            }
        });

        datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.kt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ok button clicked
                int y = datePicker.getDatePicker().getYear();
                int m = datePicker.getDatePicker().getMonth();
                int d = datePicker.getDatePicker().getDayOfMonth();

                // The calendar starts at the current time and only the date fields are replaced.
                // alarmTime therefore carries the current clock time until the time picker sets
                // it, and the time text keeps its placeholder.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, y);
                calendar.set(Calendar.MONTH, m);
                calendar.set(Calendar.DAY_OF_MONTH, d);

                alarmTime = calendar.getTimeInMillis();
                final String date = DateTimeUtils.formatDate(alarmTime);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText(date);
                        dateText.setTextColor(getResources().getColor(R.color.eu));
                    }
                });

                if (alarmTime > 0) {
                    calendar.setTimeInMillis(alarmTime);
                } else {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                }
                // alarmTime was just set, so the suggested time is the current clock time plus
                // five minutes. Example: at 14:20 the time picker opens at 14:25.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 300 * 1000);

                int yearPick = y;
                int monthPick = m;
                int dayOfMonthPick = d;

                int hourPick = alarmTime > 0 ? calendar.get(Calendar.HOUR_OF_DAY) : 0;
                int minutePick = alarmTime > 0 ? calendar.get(Calendar.MINUTE) : 0;

                //Ok click, dismiss, show time picker
                showTimePicker(yearPick, monthPick, dayOfMonthPick, hourPick, minutePick);
            }
        });
        datePicker.show();
    }

    /**
     * 显示时间窗口
     */
    private void showTimePicker(final int year, final int month, final int dayOfMonth, int hourFlay, int minuteFlay) {

        // A request for 00:00 is read as no time chosen and replaced by now plus five minutes. Any
        // other hour and minute is used as given, so an explicit midnight is replaced too.
        Calendar calendar = Calendar.getInstance();
        if (hourFlay != 0 || minuteFlay != 0) {
            //nothing to do
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis() + 300 * 1000);
            hourFlay = calendar.get(Calendar.HOUR_OF_DAY);
            minuteFlay = calendar.get(Calendar.MINUTE);
        }

        // The final true opens the picker in 24-hour mode.
        TimePickerDialog timeDialog = new TimePickerDialog(activity, R.style.n3,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, final int hourOfDay, final int minuteOfHour) {

                        // The chosen date and time are packed exactly as encodeTime packs them, so
                        // the two numbers compare consistently. A choice at or before the current
                        // minute shows the past-time dialog and leaves alarmTime unchanged.
                        long dest1 = encodeTime(System.currentTimeMillis());
                        long dest0 = Long.parseLong("" + year + (month > 9 ? month : ("0" + month))
                                + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)) + (hourOfDay > 9 ? hourOfDay : ("0" + hourOfDay)) + (minuteOfHour > 9 ? minuteOfHour : ("0" + minuteOfHour)));
                        if (dest1 >= dest0) {
                            showPastTimeDialog();
                            return;
                        }

                        // alarmTime is built on a worker thread, and the time text is updated back
                        // on the main thread only if the activity is still open. Milliseconds are
                        // cleared, but seconds come from the current clock.
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minuteOfHour);
                                calendar.set(Calendar.MILLISECOND, 0);

                                alarmTime = calendar.getTimeInMillis();
                                final String time = DateTimeUtils.formatTime(alarmTime);
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        Activity current = getActivity();
                                        if (current == null || current.isFinishing()) {
                                            return;
                                        }
                                        timeText.setText(time);
                                    }
                                });
                            }
                        });

                    }
                }, hourFlay, minuteFlay, true);
        timeDialog.setTitle(R.string.b1c);
        timeDialog.show();
    }

    /**
     * Reduces an instant to a number at minute precision in the default time zone. The year is
     * followed by the two-digit zero-based month, day, hour and minute. With a four-digit year,
     * padding every later field to two digits makes numeric order match time order. Example: month
     * index 0, day 5, 09:07 gives the year followed by 00050907.
     */
    private long encodeTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year;
        int month;
        int dayOfMonth;
        int hour;
        int min;
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        String key = ("" + year + (month > 9 ? month : ("0" + month)) + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)) + (hour > 9 ? hour : ("0" + hour)) + (min > 9 ? min : ("0" + min)));
        return Long.parseLong(key);
    }

    /**
     * Informational dialog with a single positive button that has no action.
     */
    private void showPastTimeDialog() {
        ConfirmDialog dialog = new ConfirmDialog(activity);

        dialog.setMessage(R.string.b1b);
        dialog.setPositiveButton(R.string.kt, null);
        dialog.show();
    }

    /**
     * Resumes a save deferred by saveAlarm. A code 1 grant asks for write permission; if that
     * request starts (returns true), persisting waits for code 2, and otherwise it persists right
     * away. A code 2 grant persists. A denial at either step, or an empty result, leaves the
     * screen open without saving.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // read permission granted, ask for write permission
                    if (PermissionChecker3.requestWriteCalendarFragment(this, 2)) {
                        return;
                    }
                    persistAlarm(editText.getText());
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    persistAlarm(editText.getText());
                }
                return;
            }
        }
    }
}
