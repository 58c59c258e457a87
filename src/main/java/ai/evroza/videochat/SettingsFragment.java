/*
 * Presents account settings rows: three on/off switches plus links to the blocked list and to
 * notification settings. Each switch's starting state is read from AppSettings on a worker thread
 * and posted to the main thread. A row click asks for the opposite of the switch's current state
 * and shows a modal LoadingDialog. The change is then sent to the server and stored in AppSettings
 * off the main thread. Back on the main thread, the dialog is dismissed and either the switch
 * moves or an error snackbar appears. The switches ignore touches, so they change only after a
 * confirmed update.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import org.json.JSONObject;

public class SettingsFragment extends BaseContainerFragment implements View.OnClickListener {

    private View addBySwitchRow;
    private SwitchCompat addBySwitch;

    private View blockedListRow;

    private View lastStartRow;
    private SwitchCompat lastStartSwitch;

    private View tzRow;
    private SwitchCompat tzSwitch;
    private View notificationRow;

    /**
     * Single dialog shared by all three toggles; showProgress replaces it, and each result
     * callback dismisses whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.ot, container, false);
        initViews(contentView);
        return contentView;
    }

    private void initViews(View contentView) {

        lastStartRow = contentView.findViewById(R.id.b34);
        TextView titleText = (TextView) lastStartRow.findViewById(R.id.amr);
        titleText.setText(R.string.amw);
        TextView subtitleText = (TextView) lastStartRow.findViewById(R.id.ak_);
        subtitleText.setText(R.string.amv);
        subtitleText.setMaxLines(2);
        lastStartSwitch = (SwitchCompat) lastStartRow.findViewById(R.id.aku);
        // A non-clickable switch sends taps to the row's listener, so the switch moves only after
        // the server confirms the change.
        lastStartSwitch.setClickable(false);
        lastStartSwitch.setFocusable(false);
        lastStartRow.setOnClickListener(this);

        tzRow = contentView.findViewById(R.id.b3d);
        TextView tzTitle = (TextView) tzRow.findViewById(R.id.amr);
        tzTitle.setText(R.string.amz);
        TextView tzSubTitle = (TextView) tzRow.findViewById(R.id.ak_);
        tzSubTitle.setText(R.string.amy);
        tzSubTitle.setMaxLines(2);
        tzSwitch = (SwitchCompat) tzRow.findViewById(R.id.aku);
        tzSwitch.setClickable(false);
        tzSwitch.setFocusable(false);
        tzRow.setOnClickListener(this);

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final AppSettings appSettings = UserDataManager.getUserSettings();
                // Missing settings are shown as off instead of failing.
                final boolean startLastEnable = appSettings == null ? false : appSettings.isLastStartEnable();
                final boolean timeZoneSwitchEnable = appSettings == null ? false : appSettings.isTimezoneEnable();
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The read may finish after the screen is gone, and then the views are not
                        // touched.
                        if (isActivityGone()) {
                            return;
                        }
                        lastStartSwitch.setChecked(startLastEnable);
                        tzSwitch.setChecked(timeZoneSwitchEnable);
                    }
                });
            }
        });

        notificationRow = contentView.findViewById(R.id.b2y);
        ((TextView) notificationRow.findViewById(R.id.amr)).setText(R.string.ajs);
        notificationRow.findViewById(R.id.a1z).setVisibility(View.GONE);
        notificationRow.setOnClickListener(this);

        addBySwitchRow = contentView.findViewById(R.id.axp);
        // Reuses the titleText variable for the group row, which gets no subtitle here.
        titleText = (TextView) addBySwitchRow.findViewById(R.id.amr);
        titleText.setText(R.string.rd);
        addBySwitch = (SwitchCompat) addBySwitchRow.findViewById(R.id.aku);
        addBySwitch.setClickable(false);
        addBySwitch.setFocusable(false);

        blockedListRow = contentView.findViewById(R.id.b1a);
        ((TextView) blockedListRow.findViewById(R.id.amr)).setText(R.string.ajn);
        blockedListRow.setOnClickListener(this);

        addBySwitchRow.setOnClickListener(this);

        // A second background read, independent of the first, so the two groups of switches may
        // update in either order.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final AppSettings appSettings = UserDataManager.getUserSettings();
                final boolean switchOn = appSettings == null ? false : appSettings.isBlockAddMeFriendInGroup();
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        addBySwitch.setChecked(switchOn);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == addBySwitchRow) {
            // The wanted state is the inverse of what the switch shows now; the switch itself
            // stays unchanged until the toggle succeeds.
            final boolean on = !addBySwitch.isChecked();
            toggleAddBySwitch(on);
        } else if (v == blockedListRow) {
            Bundle args = new Bundle();
            args.putBoolean("extra.editmode", false);
            args.putBoolean("extra.can_del", true);
            // Opens BlockedListFragment with edit mode off and deletion allowed, then logs the
            // click.
            DalvenoContainerActivity.presentFragmentWithAnim(activity, BlockedListFragment.class, args, 1);
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "personal_block", "blocked_list", "click");
        } else if (v == lastStartRow) {
            final boolean enable = !lastStartSwitch.isChecked();
            toggleLastStart(enable);
        } else if (v == tzRow) {
            final boolean enable = !tzSwitch.isChecked();
            toggleTzSwitch(enable);
        } else if (v == notificationRow) {
            DalvenoContainerActivity.presentFragmentWithAnim(activity, AttentionFragment.class, null, 1);
            Analytics.logEventWithParam(AppContext.getContext(), "ycNotification", "ycNotifyPullActive", "npcClickAttentionSetting");

        }
    }

    private Dialog showProgress(String msg) {

        // Any dialog still open from an earlier toggle is dismissed before the field is
        // overwritten, so none is left behind.
        DialogUtils.dismissDialog(progressDialog);

        progressDialog = new LoadingDialog(activity);

        // The user cannot back out while the request runs; only the result callback or
        // onDestroyView closes the dialog.
        progressDialog.setCancelable(false);

        // An empty message makes LoadingDialog hide its text line, leaving only the progress view.
        progressDialog.setMessage(msg);

        progressDialog.show();

        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a dialog still showing when the view goes away, and drops the reference so a
        // later result callback finds no dialog.
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
    }

    @Override
    public String getPageName() {
        return "settings";
    }

    /**
     * Back navigation in the title bar leaves the screen through presentDefault.
     */
    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.ajr);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    private void toggleAddBySwitch(final boolean on) {

        showProgress("");

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                final UserProfileManager userProfileManager = UserDataManager.getAccountManager();
                final LoginEntry loginEntry = userProfileManager == null ? null : userProfileManager.getLoginEntry();
                // The one-element array lets the worker code set the result and the posted
                // main-thread runnable read it, since captured locals must be effectively final.
                final boolean[] success = {false};
                try {
                    JSONObject settings = new JSONObject();
                    // Sends 1 when turning the option on and 0 when turning it off.
                    settings.put("addBySwitchGroup", on ? 1 : 0);
                    success[0] = UserApi.checkUserForRegistration(loginEntry, settings);
                    if (success[0]) {
                        final AppSettings appSettings = UserDataManager.getUserSettings();
                        // Success needs both a true server reply and local settings to store it
                        // in; when settings are missing, the switch is not moved.
                        success[0] = appSettings == null ? false : true;
                        if (appSettings != null) {
                            appSettings.setBlockAddMeFriendInGroup(on);
                        }
                    }
                } catch (Throwable e) {
                    // Any exception, from building the JSON or from the request, leaves success
                    // false and is only printed.
                    e.printStackTrace();
                } finally {
                    // Posting from finally means the dialog is dismissed and feedback is given
                    // whether the request succeeded, failed or threw.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {

                            // Dismissal comes before the activity check, so the dialog is closed
                            // even when the screen is going away.
                            DialogUtils.dismissDialog(progressDialog);

                            if (isActivityGone()) {
                                return;
                            }

                            if (success[0]) {
                                addBySwitch.setChecked(on);
                            } else {
                                // On failure the switch keeps its old state and an error snackbar
                                // is shown.
                                SnackbarUtils.showSnackbar(activity, R.string.k4, 0);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as toggleAddBySwitch, for the last-start setting stored through
     * setLastStartEnable.
     */
    private void toggleLastStart(final boolean on) {

        showProgress("");

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                final UserProfileManager userProfileManager = UserDataManager.getAccountManager();
                final LoginEntry loginEntry = userProfileManager == null ? null : userProfileManager.getLoginEntry();
                final boolean[] success = {false};
                try {
                    JSONObject settings = new JSONObject();
                    // Unlike the group setting, this value is inverted: enabling sends 0 and
                    // disabling sends 1. For example, a switch showing off gives on=true and
                    // "lastStartSwitch":0.
                    settings.put("lastStartSwitch", on ? 0 : 1);
                    success[0] = UserApi.checkUserForRegistration(loginEntry, settings);
                    if (success[0]) {
                        final AppSettings appSettings = UserDataManager.getUserSettings();
                        success[0] = appSettings == null ? false : true;
                        if (appSettings != null) {
                            appSettings.setLastStartEnable(on);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {

                            DialogUtils.dismissDialog(progressDialog);

                            if (isActivityGone()) {
                                return;
                            }

                            // Local settings were already updated on the worker thread; this only
                            // brings the switch into line.
                            if (success[0]) {
                                lastStartSwitch.setChecked(on);
                            } else {
                                SnackbarUtils.showSnackbar(activity, R.string.k4, 0);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow again, for the timezone setting stored through setTimezoneEnable.
     */
    private void toggleTzSwitch(final boolean on) {

        showProgress("");

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                final UserProfileManager userProfileManager = UserDataManager.getAccountManager();
                final LoginEntry loginEntry = userProfileManager == null ? null : userProfileManager.getLoginEntry();
                final boolean[] success = {false};
                try {
                    JSONObject settings = new JSONObject();
                    // Also inverted: on sends 0 and off sends 1.
                    settings.put("tzSwitch", on ? 0 : 1);
                    success[0] = UserApi.checkUserForRegistration(loginEntry, settings);
                    if (success[0]) {
                        final AppSettings appSettings = UserDataManager.getUserSettings();
                        success[0] = appSettings == null ? false : true;
                        if (appSettings != null) {
                            appSettings.setTimezoneEnable(on);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {

                            DialogUtils.dismissDialog(progressDialog);

                            // If the screen is gone by now, the stored setting is kept but no view
                            // is touched.
                            if (isActivityGone()) {
                                return;
                            }

                            if (success[0]) {
                                tzSwitch.setChecked(on);
                            } else {
                                SnackbarUtils.showSnackbar(activity, R.string.k4, 0);
                            }
                        }
                    });
                }
            }
        });
    }
}
