/*
 * Lets the user choose how long to ban a member (the "extra.hid" argument) of a group (the
 * "extra.groupid" argument) and then submits that ban. Five rows act as a hand-managed radio
 * group. selectedIndex records the checked row, each click checks the new row's button and
 * uncheckOption clears the old one, and banDuration holds the matching length in milliseconds. The
 * custom row opens BanDurationFragment, whose day/hour/minute result comes back through
 * onActivityResult, updates banDuration and fills that row's label. The confirm button runs two
 * chained TaskRunner tasks: the first gathers the login and group contact, and the second calls
 * GroupApi.banMember, reports the outcome as a result and then calls presentDefault.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class BannedTimeFragment extends BaseContainerFragment implements View.OnClickListener {

    private Button confirmButton;
    private RelativeLayout tenMinuteRow, hourRow, halfDayRow, dayRow, customRow;
    /**
     * Index of the checked row, in the order tenMinuteRow, hourRow, halfDayRow, dayRow, customRow,
     * the same order durationForOption uses. It starts at 0 because initViews checks the
     * ten-minute row.
     */
    private int selectedIndex = 0;
    /**
     * Chosen length in milliseconds. The default of 600,000 matches the ten-minute row checked at
     * start, and the value is sent to the server divided by 1000, in whole seconds.
     */
    private long banDuration = 10 * 60 * 1000;
    private BanDurationFragment timePickerDialog;
    private TaskRunner taskRunner;
    /**
     * Read from the fragment arguments in onCreate; both stay null when no arguments are given.
     */
    private String targetHid = null, groupId = null;

    @Override
    protected void onSetupTitleBar(DalvenoContainerActivity activity, AppBarLayout titleBarContainer, YCTitleBar titleBar) {
        super.onSetupTitleBar(activity, titleBarContainer, titleBar);
        titleBar.setTitle(R.string.a_4);



        titleBar.setNavigationIcon(R.drawable.ah1);
        // Back navigation calls presentDefault without submitting anything.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDefault();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskRunner = new TaskRunner(this);

        Bundle bundle = getArguments();
        if(bundle != null) {
            targetHid = bundle.getString("extra.hid", null);
            groupId = bundle.getString("extra.groupid", null);
        }

        // With no member id there is nothing to ban, so presentDefault is called at once; a
        // missing groupId is not checked here.
        if(TextUtils.isEmpty(targetHid) ) {
            presentDefault();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(taskRunner != null)
            taskRunner.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.dl, container,false);
        initViews(view);

        return view;
    }

    public void initViews(View view) {
        // All five rows share the same child ids, aer for the radio button and y8 for the option
        // label; only the custom row's uc label is used, to show the picked duration.
        tenMinuteRow = view.findViewById(R.id.a_k);
        hourRow = view.findViewById(R.id.a1w);
        halfDayRow = view.findViewById(R.id.a1x);
        dayRow = view.findViewById(R.id.u4);
        customRow = view.findViewById(R.id.amm);
        confirmButton = view.findViewById(R.id.qt);

        // The ten-minute row starts checked to agree with the initial selectedIndex of 0 and the
        // initial banDuration.
        final AppCompatRadioButton dateRadioButton = tenMinuteRow.findViewById(R.id.aer);
        dateRadioButton.setChecked(true);

        final TextView timeTextOption = tenMinuteRow.findViewById(R.id.y8);
        timeTextOption.setText(getString(R.string.a9s));

        final TextView hourOption = hourRow.findViewById(R.id.y8);
        hourOption.setText(getString(R.string.a9v));

        final TextView halfDayOption = halfDayRow.findViewById(R.id.y8);
        halfDayOption.setText(getString(R.string.a9t));

        final TextView dayOption = dayRow.findViewById(R.id.y8);
        dayOption.setText(getString(R.string.a9u));

        final TextView customOption = customRow.findViewById(R.id.y8);
        customOption.setText(getString(R.string.a_3));

        // All six clicks go to onClick, which tells them apart by view id.
        tenMinuteRow.setOnClickListener(this);
        hourRow.setOnClickListener(this);
        halfDayRow.setOnClickListener(this);
        dayRow.setOnClickListener(this);
        customRow.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Clears the previously checked row after onClick has already checked the new one. The
     * equal-index return keeps a re-clicked row checked, since otherwise it would uncheck the
     * button just set. Leaving the custom row also empties and hides its duration label.
     */
    public void uncheckOption(int oldIndex, int  newIndex) {
        if(oldIndex == newIndex) {
            return;
        }

        switch (oldIndex) {
            case 0:
                AppCompatRadioButton dateRadioButton = tenMinuteRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(false);
                break;
            case 1:
                dateRadioButton = hourRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(false);
                break;
            case 2:
                dateRadioButton = halfDayRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(false);
                break;
            case 3:
                dateRadioButton = dayRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(false);
                break;
            case 4:
                dateRadioButton = customRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(false);
                TextView customTimeOption = customRow.findViewById(R.id.uc);
                customTimeOption.setText(null);
                customTimeOption.setVisibility(View.GONE);
                break;
        }
    }

    private void showTimePickerDialog() {
        timePickerDialog = new BanDurationFragment();
        // onActivityResult matches request code 10000 to read the picker's day/hour/minute extras.
        timePickerDialog.setTargetFragment(this, 10000);
        timePickerDialog.show(getActivity().getSupportFragmentManager(), "GroupBannedTimeOptionalDialog");
    }

    public void showBannedDuration(final int days, final int hours, final int minutes) {
        // A result with no positive part shows nothing and leaves the custom label unchanged.
        if(days <= 0 && hours <= 0 && minutes <= 0) {
            return;
        }

        taskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView customTimeOption = customRow.findViewById(R.id.uc);
                customTimeOption.setVisibility(View.VISIBLE);
                // Builds the label from the positive parts only, each followed by its unit string.
                // For example, 1 day, 0 hours and 30 minutes gives "1" plus the day unit, then
                // "30" plus the minute unit.
                StringBuilder sb = new StringBuilder();
                if(days > 0) {
                    sb.append(days);
                    sb.append(getString(R.string.a9w));
                }

                if(hours > 0) {
                    sb.append(hours);
                    sb.append(getString(R.string.a9z));
                }

                if(minutes > 0) {
                    sb.append(minutes);
                    sb.append(getString(R.string.a_1));
                }
                customTimeOption.setText(sb.toString());
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each preset case checks its own button, sets banDuration, unchecks the old row and
            // only then records the new index, because selectedIndex must still hold the old index
            // when uncheckOption runs.
            case R.id.a_k:
                AppCompatRadioButton dateRadioButton = tenMinuteRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(true);
                banDuration = durationForOption(0);
                uncheckOption(selectedIndex, 0);
                selectedIndex = 0;
                break;
            case R.id.a1w:
                 dateRadioButton = hourRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(true);
                banDuration = durationForOption(1);
                uncheckOption(selectedIndex, 1);
                selectedIndex = 1;

                break;
            case R.id.a1x:
                dateRadioButton = halfDayRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(true);
                banDuration = durationForOption(2);
                uncheckOption(selectedIndex, 2);
                selectedIndex = 2;
                break;
            case R.id.u4:
                dateRadioButton = dayRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(true);
                banDuration = durationForOption(3);
                uncheckOption(selectedIndex, 3);
                selectedIndex = 3;
                break;
            case R.id.amm:
                dateRadioButton = customRow.findViewById(R.id.aer);
                dateRadioButton.setChecked(true);
                // a preset duration is dropped here; the picked duration is set once the picker
                // returns a result
                if (selectedIndex != 4) {
                    // durationForOption(4) falls through to the ten-minute default, and that value
                    // stays in place if the picker does not return an OK result.
                    banDuration = durationForOption(4);
                }
                uncheckOption(selectedIndex, 4);
                // Re-clicking an already selected custom row keeps the earlier picked duration and
                // its label, since uncheckOption(4, 4) returns early, and opens the picker again.
                showTimePickerDialog();
                selectedIndex = 4;
                break;
            case R.id.qt:
                // The first task only gathers state. It returns with no result set and no
                // presentDefault call if there is no profile manager, no logged-in entry, no
                // contact manager or no contact for groupId.
                taskRunner.submit(new TaskCallback() {

                    @Override
                    public void execute() {
                        final UserProfileManager manager = UserDataManager.getUserProfileManager();
                        if(manager == null) {
                            return;
                        }

                        final LoginEntry loginEntry = manager.getLoginEntry();

                        if(loginEntry == null || !loginEntry.isLoggedIn()) {
                            return;
                        }


                        final ContactManager contactManager = UserDataManager.getContactManager();



                        if(contactManager == null) {
                            return;
                        }

                        final ContactEntry contactEntry = contactManager.getContact(groupId);

                        if(contactEntry == null) {
                            return;
                        }

                        // The ban call runs in a second task once the login and contact are known,
                        // and banDuration is read at that point. For example, the hour row's
                        // 3,600,000 ms is sent as 3600.
                        taskRunner.submit(new TaskCallback() {
                            @Override
                            public void execute() {
                                try {
                                     // When banMember returns false no result is set, but the
                                     // finally block still calls presentDefault.
                                     if (GroupApi.banMember(loginEntry, contactEntry, targetHid, banDuration/1000)) {
                                         Intent result = new Intent();
                                         // The returned time is the member's ban time from the
                                         // contact if it holds one, otherwise
                                         // loginEntry.getServerTime().
                                         if(contactEntry.timestamps != null && contactEntry.timestamps.containsKey(targetHid)) {
                                             result.putExtra("extra.time", contactEntry.timestamps.get(targetHid));
                                         } else {
                                             result.putExtra("extra.time", loginEntry.getServerTime());
                                         }
                                         setResultWithIntent(Activity.RESULT_OK, result);
                                     }


                                } catch (ApiException error) {

                                    // A failed call still reports RESULT_OK; the caller tells it
                                    // apart by an extra.time of -1 and the extra.errorcode value.
                                    Intent result = new Intent();
                                    result.putExtra("extra.time", -1L);
                                    result.putExtra("extra.errorcode", error.errorCode);
                                    setResultWithIntent(Activity.RESULT_OK, result);
                                } finally {
                                    // Runs on every outcome of the call: success, a false return
                                    // or any exception.
                                    presentDefault();
                                }

                            }
                        });
                    }
                 });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picker results are ignored, so banDuration keeps the value set when the custom
        // row was clicked.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (data == null)
            return;

        if (requestCode == 10000) {
            // Missing extras count as 0.
            final int day = data.getIntExtra("banned_day", 0);
            final int hour = data.getIntExtra("banned_hour", 0);
            final int minute = data.getIntExtra("banned_minute", 0);
            // banDuration is set before showBannedDuration runs; that method may skip the label,
            // but it does not undo this value.
            banDuration = toMillis(day, hour ,minute);
            showBannedDuration(day, hour, minute);
        }
    }

    @Override
    public String getPageName() {
        return "test";
    }

    /**
     * Maps a row index to milliseconds: 1 gives 3,600,000, 2 gives 43,200,000 and 3 gives
     * 86,400,000. Index 0, index 4 (custom) and any other value return the ten-minute default of
     * 600,000.
     */
    public long durationForOption(int index) {
        long duration = 10 * 60 *1000;
        switch (index) {
            case 0:
                return duration;
            case 1:
                duration = 60 * 60 * 1000;
                break;
            case 2:
                duration = 12 * 60 * 60 * 1000;
                break;
            case 3:
                duration = 24 * 60 * 60 * 1000;;
                break;
        }
        return duration;
    }

    /**
     * Sums only the positive parts, so negative parts count as zero and all zeros give 0. For
     * example, 1 day, 2 hours and 30 minutes gives 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000
     * ms.
     */
    public long toMillis(int day, int hour, int minute) {
        long duration = 0L;

        if(day > 0) {
            duration += day * 24 * 60* 60 * 1000L;
        }

        if(hour > 0) {
            duration += hour * 60* 60 * 1000L;
        }

        if(minute > 0) {
            duration += minute * 60 * 1000L;
        }

        return duration;
    }


}
