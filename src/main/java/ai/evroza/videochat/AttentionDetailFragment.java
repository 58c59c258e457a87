/*
 * Shows and edits the per-contact attention setting for the account id passed as "extra.hid". On
 * create, a worker thread loads the contact's name, face thumbnail and stored AttentionEntry, then
 * posts back to the main thread to fill the views. Row clicks change the in-memory entry, redraw
 * it through bindEntry and hand a snapshot to saveEntry, which saves or removes it on a worker
 * thread. Picking a schedule is two dialogs in a row, a weekday list and then a time picker, which
 * report back through TimeCallback. On leaving, the page returns RESULT_OK with the hid if any
 * save was attempted.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.AttentionEntry;
import com.dalveno.data.entry.TimeEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.Calendar;

/**
 * The feature counts as off when entry is null or its enabled flag is false, and all view state
 * follows from entry through bindEntry.
 */
public class AttentionDetailFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * Account id from "extra.hid"; if it is empty, onCreate leaves the page at once.
     */
    private String hid = null;
    /**
     * Working copy edited by click handlers and dialog callbacks on the main thread; saveEntry
     * snapshots it before handing it to the worker thread.
     */
    private AttentionEntry entry = null;
    // launch source read from "extra.from"; -1 when absent
    private int source = -1;


    private RoundCornerView avatarView;
    private TextView nameText;
    private View attentionRow;
    private SwitchCompat attentionSwitch;
    private View dividerTop;
    private View alertRow;
    private SwitchCompat alertSwitch;
    private View dividerBottom;
    private View timeRow;
    private TextView timeText;
    private SwitchCompat repeatSwitch;
    private View rootView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without arguments hid stays null, so the empty check below closes the page.
        Bundle bundle = getArguments();
        if (bundle != null) {
            hid = bundle.getString("extra.hid", null);
            source =bundle.getInt("extra.from",-1);
        }
        // Closes before any view exists; resultChanged is still false here, so no result is set.
        if (TextUtils.isEmpty(hid))
            presentDefault();
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.ajs);
        titleBar.setNavigationIcon(R.drawable.ah1);
        // Back navigation goes through presentDefault so that a changed result is reported.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_, container, false);
        View header = rootView.findViewById(R.id.cg);
        avatarView = (RoundCornerView) header.findViewById(R.id.cn);
        avatarView.setImageResource(R.drawable.av2);
        nameText = (TextView) header.findViewById(R.id.amr);

        attentionRow = rootView.findViewById(R.id.cf);
        ((TextView) attentionRow.findViewById(R.id.amr)).setText(R.string.ajs);
        TextView txtDesc = (TextView) attentionRow.findViewById(R.id.ak_);
        txtDesc.setText(R.string.ajx);
        txtDesc.setMaxLines(2);
        // The switch is not clickable, so taps fall through to the row's listener; its checked
        // state is only set by bindEntry.
        attentionSwitch = (SwitchCompat) attentionRow.findViewById(R.id.aku);
        attentionSwitch.setClickable(false);

        dividerTop = rootView.findViewById(R.id.ce);

        alertRow = rootView.findViewById(R.id.cd);
        ((TextView) alertRow.findViewById(R.id.amr)).setText(R.string.ajt);
        txtDesc = (TextView) alertRow.findViewById(R.id.ak_);
        txtDesc.setText(R.string.aju);
        txtDesc.setMaxLines(2);
        alertSwitch = (SwitchCompat) alertRow.findViewById(R.id.aku);
        alertSwitch.setClickable(false);

        dividerBottom = rootView.findViewById(R.id.ci);

        timeRow = rootView.findViewById(R.id.ch);
        ((TextView) timeRow.findViewById(R.id.amr)).setText(R.string.ajv);
        timeText = (TextView) timeRow.findViewById(R.id.ak_);
        timeText.setText(R.string.ajw);
        timeText.setMaxLines(2);
        // Unlike the other two switches, this one stays clickable and has its own branch in
        // onClick, separate from the row tap.
        repeatSwitch = (SwitchCompat) timeRow.findViewById(R.id.aku);

        attentionRow.setOnClickListener(this);
        alertRow.setOnClickListener(this);
        timeRow.setOnClickListener(this);
        repeatSwitch.setOnClickListener(this);

        // Starts in the off state with the dependent rows hidden until the stored entry arrives.
        bindEntry(null);
        loadContactInfo();
        return rootView;
    }

    private void loadContactInfo() {
        // Each lookup yields null when its store or manager is unavailable, and the UI then keeps
        // its defaults.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactStore store = ServiceLocator.getContactStore();
                final ContactEntry contact = store == null? null
                        : store.getContact(hid);
                final Bitmap bitmap = store == null? null : store.getFaceThumb(hid);
                AttentionManager am = ServiceLocator.getAttentionManager();
                final AttentionEntry at = am == null? null
                            : AttentionEntry.copy(am.load(hid));
                
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have lost its activity while loading; then no view is
                        // touched.
                        if (isActivityGone())
                            return;
                        nameText.setText(ContactHelper.maskContactName(hid, contact));
                        if (bitmap != null)
                            avatarView.setBitmap(bitmap);
                        // Replaces whatever entry is current at this moment, including one made by
                        // taps before loading finished.
                        bindEntry(at);

                    }
                });
            }
        });
    }

    /**
     * Stores the given entry and syncs the switches, the time label and the visibility of the
     * alert and time rows plus their dividers.
     */
    private void bindEntry(AttentionEntry e) {
        entry = e;
        if (entry != null && entry.enabled) {
            attentionSwitch.setChecked(true);
            setVisibilityIfChanged(alertRow, View.VISIBLE);
            setVisibilityIfChanged(dividerTop, View.VISIBLE);
            setVisibilityIfChanged(timeRow, View.VISIBLE);
            setVisibilityIfChanged(dividerBottom, View.VISIBLE);

            alertSwitch.setChecked(entry.notify);
            repeatSwitch.setChecked(entry.scheduleEnabled);
            // No time yet: the placeholder label is shown even when scheduling is on.
            if (entry.time == null)
                timeText.setText(R.string.ajw);
            else {
                // Weekday must be 1 to 7, as the picker and Calendar.DAY_OF_WEEK give, and it maps
                // to array index weekday minus 1; for example weekday 2, hour 9, minute 5 shows
                // list[1] followed by " 09:05".
                String[] list = AppContext.get().getResources().getStringArray(R.array.j);
                timeText.setText(String.format("%s %02d:%02d",
                        list[entry.time.weekday-1],
                        entry.time.hour,
                        entry.time.minute));
            }
        } else {
            attentionSwitch.setChecked(false);
            setVisibilityIfChanged(alertRow, View.GONE);
            setVisibilityIfChanged(dividerTop, View.GONE);
            setVisibilityIfChanged(timeRow, View.GONE);
            setVisibilityIfChanged(dividerBottom, View.GONE);
        }
    }

    private void setVisibilityIfChanged(View v, int visibility) {
        // Null-safe, and skips setVisibility when nothing would change.
        if (v != null && v.getVisibility() != visibility)
            v.setVisibility(visibility);
    }

    /**
     * Set by saveEntry and read only in presentDefault.
     */
    private boolean resultChanged = false;
    @Override
    public void presentDefault() {
        if (resultChanged) {
            Intent intent = new Intent();
            intent.putExtra("extra.hid", hid);
            // The caller gets back the hid whose setting may have changed.
            setResultWithIntent(Activity.RESULT_OK, intent);
        }
        super.presentDefault();
    }

    @Override
    public void onClick(View v) {
        if (v == attentionRow) {
            // An enabled entry is dropped, which saveEntry turns into a removal; otherwise a fresh
            // enabled entry with notify on and no time replaces it.
            if (entry != null && (entry.enabled)) {
                entry = null;
            } else {
                entry = new AttentionEntry();
                entry.account = hid;
                entry.enabled = true;
                entry.notify = true;
            }
            bindEntry(entry);
            // Logged only when turning on, for sources 1 and 2 alike, with the same event in both
            // cases.
            if(entry !=null && entry.enabled){
                if(source == 1){
                    Analytics.logEventWithParam(AppContext.get(), "ycNotification","ycNotifyPullActive","npcEnableAttentionSetting");
                }else if(source == 2){
                    Analytics.logEventWithParam(AppContext.get(), "ycNotification","ycNotifyPullActive","npcEnableAttentionSetting");
                }
            }
            saveEntry();
        } else if (v == alertRow) {
            // The alert row is only visible while enabled, but a null entry is still guarded; then
            // only a rebind and a save (removal) happen.
            if(entry != null) {
                entry.notify = !entry.notify;
            }
            bindEntry(entry);
            saveEntry();

        } else if (v == timeRow) {


            // With no entry the time row does nothing but rebind and save, which removes any
            // stored record.
            if (entry == null) {
                bindEntry(null);
                saveEntry();
                return ;
            }

            int weekday,hour,minute;
            // With no stored time, the pickers start at the current weekday, hour and minute.
            if (entry.time == null) {
                Calendar cal = Calendar.getInstance();
                weekday = cal.get(Calendar.DAY_OF_WEEK);
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
            } else {
                weekday = entry.time.weekday;
                hour = entry.time.hour;
                minute = entry.time.minute;
            }
            // The callbacks read the entry field when they run, not when the dialog opens.
            pickDayAndTime(weekday, hour, minute,
                    new TimeCallback() {
                        @Override
                        public void onTimeSet2(int weekday, int hour, int minute) {
                            if (entry.time == null)
                                entry.time = new TimeEntry();
                            entry.time.weekday = weekday;
                            entry.time.hour = hour;
                            entry.time.minute = minute;
                            // Choosing a time also turns the repeat switch on.
                            entry.scheduleEnabled = true;

                            bindEntry(entry);
                            saveEntry();
                        }
                        @Override
                        public void onCancel2() {
                            // Cancelling saves nothing and only redraws the current state.
                            bindEntry(entry);
                        }
                    });

        } else if (v == repeatSwitch) {

            // The click has already flipped the switch on screen; a time must be picked first, and
            // if the pick is cancelled, onCancel2 rebinds to restore the switch.
            if (entry != null && entry.time == null) {
                Calendar cal = Calendar.getInstance();
                pickDayAndTime(cal.get(Calendar.DAY_OF_WEEK),
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        new TimeCallback() {
                            @Override
                            public void onTimeSet2(int weekday, int hour, int minute) {
                                if (entry.time == null)
                                    entry.time = new TimeEntry();
                                entry.time.weekday = weekday;
                                entry.time.hour = hour;
                                entry.time.minute = minute;
                                entry.scheduleEnabled = true;

                                bindEntry(entry);
                                saveEntry();
                            }
                            @Override
                            public void onCancel2() {
                                bindEntry(entry);
                            }
                        });
            } else {
                if(entry != null) {
                    // With no entry, the rebind below resets the switch to off.
                    entry.scheduleEnabled = !entry.scheduleEnabled;
                }
                bindEntry(entry);
                saveEntry();
            }
        }
    }

    private void saveEntry() {
        // Set for any save attempt, even when no AttentionManager is available.
        // presentDefault then reports RESULT_OK with the hid.
        resultChanged = true;
        // Later taps change entry, but the worker thread only sees this snapshot.
        final AttentionEntry res = entry == null ? null : AttentionEntry.copy(entry);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                AttentionManager am = ServiceLocator.getAttentionManager();
                if (am != null) {
                    // This runs on a worker thread with a copy of the entry taken when the save was
                    // requested. A null entry means the feature is off, so the stored record for
                    // hid is deleted instead of saved.
                    if (res == null)
                        am.remove(hid);
                    else {
                        if (res.scheduleEnabled && res.time != null) {
                            // Only a schedule for today's weekday is checked; for example, a
                            // Tuesday 08:00 entry saved on Tuesday at 10:00 gets lastTriggerTime
                            // set to now, while one saved at 07:00 does not.
                            int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                            if (res.time.weekday == weekday) {
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.HOUR_OF_DAY, res.time.hour);
                                cal.set(Calendar.MINUTE, res.time.minute);
                                // Seconds come from the stored time; the picker callbacks only
                                // ever set weekday, hour and minute.
                                cal.set(Calendar.SECOND, res.time.second);
                                cal.set(Calendar.MILLISECOND, 0);

                                // today's scheduled time has already passed
                                if (System.currentTimeMillis() >= cal.getTimeInMillis())
                                    res.lastTriggerTime = System.currentTimeMillis();
                            }
                        }
                        am.save(res);
                        // Flushed right after each save; the remove branch does not flush.
                        am.flush();
                    }
                }
            }
        });
    }

    /**
     * Weekday dialog confirm leads to the time picker, whose confirm calls onTimeSet2; cancelling
     * either dialog calls onCancel2.
     */
    interface TimeCallback {
        public void onTimeSet2(int weekday, int hour, int minute);
        public void onCancel2();
    }
    private void pickDayAndTime(final int weekday, final int hour, final int minute, final TimeCallback callback) {
        Activity f = getActivity();
        // With no live activity no dialog opens and the callback is never called.
        if (f == null || f.isFinishing())
            return ;

        String[] list = f.getResources().getStringArray(R.array.j);
        // Weekday values 1 to 7 pair with the label array by position.
        final int[] values = new int[]{1, 2, 3, 4, 5, 6, 7};
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setListMode(1);
        builder.setTitle(R.string.a1g);
        final RadioIntAdapter adapter = new RadioIntAdapter(getContext(), values, list);
        // Preselects the starting weekday, so confirming without a tap keeps it.
        adapter.setSelectedValue(weekday);
        builder.setAdapter(adapter);
        // keeps the adapter's selection in sync with the tapped item
        builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedValue(values[position]);
            }
        });
        builder.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The hour and minute given to the time picker are the starting values, not a
                // chosen time.
                int wd = adapter.getSelectedValue();

                showTimePicker(wd, hour, minute, callback);
            }
        });
        builder.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null)
                    callback.onCancel2();
            }
        });
        builder.show();
    }

    private void showTimePicker(final int weekday, final int hour, final int minute, final TimeCallback callback) {
        Activity f = getActivity();
        if (f == null || f.isFinishing())
            return ;

        // The final true opens the picker in 24-hour mode.
        TimePickerDialog dialog = new TimePickerDialog(context,
                R.style.n3,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hrs, int min) {
                        // Joins the weekday chosen in the first dialog with the chosen hour and
                        // minute.
                        if (callback != null)
                            callback.onTimeSet2(weekday, hrs, min);
                    }
                }, hour, minute, true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (callback != null)
                    callback.onCancel2();
            }
        });
        dialog.setTitle(R.string.b1c);
        dialog.show();
    }

    @Override
    public String getPageName() {
        // Fixed name identifying this page.
        return "friendAttention";
    }
}
