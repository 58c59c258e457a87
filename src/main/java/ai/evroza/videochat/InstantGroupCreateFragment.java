/*
 * Lets the user type a numeric code to create or join an instant group, gets a fresh location, and
 * then enters the server-side waiting room. Each time the page is shown it arms a polling flag and
 * starts a location request, after asking for location permission if needed. When the code is
 * complete, a background task polls the coordinates written by the location callback until they
 * are fresh or 30 s pass. It then calls the group API, stores the room info in user settings and
 * opens the waiting fragment on the main thread. The `waiting` flag is shared across threads and
 * is cleared by presentDefault and onDestroy, which stops the poll without joining.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.tool.InstantGroupEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.call.map.LocationEntry;
import com.dalveno.ui.group.view.InstantGroupPasswordEditText;

/**
 * Serves as the back and password-complete listener for its own code field and receives the
 * location permission result.
 */
public class InstantGroupCreateFragment extends BaseContainerFragment implements PermissionHelper.PermissionCallback, InstantGroupPasswordEditText.BackListener, InstantGroupPasswordEditText.PasswordListener {

    private LinearLayout rootLayout;
    private TextView hintView;
    private CoordinatorLayout coordinatorLayout;
    private InstantGroupPasswordEditText passwordEdit;
    private String groupId;
    private YCTitleBar titleBar5;
    private boolean joinGroup;

    /**
     * 360 lies outside both the longitude and latitude ranges, so isLocationFresh fails until a
     * real fix has been stored.
     */
    private double latitude = 360;
    private double longitude = 360;
    /**
     * Re-armed in onShow; once false, the polling loop ends and returns without joining or showing
     * an error.
     */
    private boolean waiting = false;
    /**
     * Wall-clock milliseconds of the last non-null fix; a fix counts as fresh for 60000 ms after
     * this.
     */
    private long locationTime = 0;
    /**
     * Set when the code is complete; the polling loop gives up 30000 ms after this.
     */
    private long inputStartTime = 0;
    private boolean timedOut = false;
    /**
     * Stays -1 when arguments are missing; exitPage skips reopening group creation only when it
     * equals 256.
     */
    private int fromType = -1;

    private Activity activity2;
    private Dialog loadingDialog;
    private boolean userIdentity;
    /**
     * Runs the polling task off the main thread and is cancelled in onDestroy.
     */
    private TaskRunner locationWaiter;
    /**
     * isOwner is read by openWaitingRoom, while hasLimit and canJoin are reset before each join
     * and read by the 274 branch of showErrorToast.
     */
    private boolean isOwner = false;
    private boolean hasLimit = false;
    private boolean canJoin = true;
    private boolean groupDetailsJoinGroup;
    /**
     * Holds the last join response and is cleared on show and on exit.
     */
    public GroupApi.InstantRoomInfo joinResult;


    /**
     * The title depends on joinGroup, which onCreateView reads from the arguments, so onCreateView
     * sets the join title again once the arguments are read.
     */
    @Override
    protected void setupTitleBar(DalvenoContainerActivity containerActivity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        this.titleBar5 = titleBar;
        if (joinGroup) {
            titleBar.setTitle(ai.evroza.videochat.R.string.a5h);
        } else {
            titleBar.setTitle(ai.evroza.videochat.R.string.a5e);
        }
        titleBar.setNavigationIcon(ai.evroza.videochat.R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitPage();
            }
        });
    }

    @Override
    public void hideLoading() {
        exitPage();
    }

    /**
     * In join mode, returns to ContactSelectFragment for a result with request code 1004 and
     * forwards the mode flags. The group id is left out when the flow started from group details.
     * In create mode, reopens group creation. Both paths end in presentDefault, which also stops
     * any polling.
     */
    private void exitPage() {
        if (joinGroup) {
            Bundle bundle = new Bundle();
            if (!groupDetailsJoinGroup) {
                bundle.putString("evbenex.extra_groupid", groupId);
            }
            bundle.putBoolean("evbenex.extra_join_group", joinGroup);
            bundle.putBoolean("evbenex.extra_user_identity", userIdentity);
            bundle.putBoolean("evbenex.extra_group_details_page_join_group", groupDetailsJoinGroup);
            bundle.putInt("evbenex.extra_from", 257);
            bundle.putBoolean("evbenex.extra_aim_create_group", true);
            bundle.putInt("present_flags", 2);
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity2, ContactSelectFragment.class, bundle,
                    1004, 1);
        } else {
            if (fromType != 256) {
                GroupSearchAdapter.openCreateGroup(activity2);
            }
        }
        joinResult = null;
        presentDefault();
    }

    /**
     * Missing arguments leave every field at its default, which means create mode with no group
     * id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            fromType = args.getInt("evbenex.extra_from", -1);
            groupId = args.getString("evbenex.extra_groupid");
            joinGroup = args.getBoolean("evbenex.extra_join_group");
            userIdentity = args.getBoolean("evbenex.extra_user_identity");
            groupDetailsJoinGroup = args.getBoolean("evbenex.extra_group_details_page_join_group");
        }
        if (joinGroup) {
            if (titleBar5 != null)
                titleBar5.setTitle(ai.evroza.videochat.R.string.a5h);
        }
        View view = inflater.inflate(ai.evroza.videochat.R.layout.m2, container, false);
        activity2 = getActivity();
        // Resizes the layout when the soft keyboard is shown, so the code field stays visible.
        activity2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        locationWaiter = new TaskRunner(this);
        bindViews(view);
        // Stops any running location updates; onShow and the polling loop issue their own
        // requests.
        LocationHelper.stopLocationUpdates();
        return view;
    }

    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ag9);
        hintView = (TextView) view.findViewById(ai.evroza.videochat.R.id.a2r);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(ai.evroza.videochat.R.id.aiz);
        passwordEdit = (InstantGroupPasswordEditText) view.findViewById(ai.evroza.videochat.R.id.a2q);
        passwordEdit.setPasswordListener(this);
        passwordEdit.setBackListener(this);
        // Restricts the code field to the numeric keyboard.
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (joinGroup) {
            hintView.setText(ai.evroza.videochat.R.string.a5j);
        }
        //auto show input method panel
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity2.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);

        // The analytics event is logged only in create mode.
        if (!joinGroup) {
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "Group", "InstantGroup", "InputNumbers");
        }
    }

    /**
     * Resets the per-visit state so a new polling loop can run, then either asks for permission or
     * starts a location request directly.
     */
    @Override
    public void onShow() {
        super.onShow();
        joinResult = null;
        waiting = true;
        isOwner = false;
        requestLocationPermission();
    }

    /**
     * The request is issued from a worker thread. A null result is ignored, so the old coordinates
     * and timestamp stay in place and the polling loop simply keeps asking.
     */
    private void requestLocation() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LocationHelper.requestLocation(new LocationHelper.LocationCallback() {
                    @Override
                    public void onLocation(LocationEntry result) {
                        if (result == null) {
                            return;
                        }

                        longitude = result.longitude;
                        latitude = result.latitude;
                        locationTime = System.currentTimeMillis();
                        if (DebugFlags.enabled) {
                            FileLogger.info("Oskar onResult in Longitude:" + longitude + ", Latitude:" + latitude);
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onBack() {
        exitPage();
    }

    /**
     * Checks the network first and then permission, where either fine or coarse location is
     * enough. Each failure clears the field through showErrorToast and stops. The loading dialog
     * is created once and reused. Its key listener returns true for every key, so only Back on
     * key-down has an effect, and that dismisses the dialog and leaves the page.
     */
    @Override
    public void onPasswordComplete(String password) {
        if (!NetworkMonitor.isConnected()) {
            showErrorToast(1);
            return;
        }
        if (PermissionHelper.checkSelfPermission(activity2, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionHelper.checkSelfPermission(activity2, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showErrorToast(16);
            return;
        }
        // The 30 s location timeout counts from here.
        inputStartTime = System.currentTimeMillis();
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createProgressDialog(activity2, getString(ai.evroza.videochat.R.string.ap8));
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        DialogUtils.dismissDialog(loadingDialog);
                        hideLoading();
                    }
                    return true;
                }
            });
        }
        loadingDialog.show();
        waitForLocation(password);
    }

    /**
     * Both coordinates must be in range and the fix under 60 s old. For example, longitude 116.4,
     * latitude 39.9 and a 10 s old fix gives true, while the 360 defaults or a 61 s old fix give
     * false. Math.abs makes a clock that moves backwards count as elapsed time as well.
     */
    private boolean isLocationFresh() {
        return ((longitude >= -180) && (longitude <= 180) && (latitude >= -90)
                && (latitude <= 90) && (Math.abs(System.currentTimeMillis() - locationTime) < 60000L));
    }

    /**
     * Each pass checks the timeout before freshness, then requests a new location and sleeps 2 s.
     * With no fix at all, that is roughly 15 requests before the 30 s limit ends the loop. The
     * join runs on this same background thread.
     */
    private void waitForLocation(final String password) {
        locationWaiter.submit(new BackgroundTask() {
            @Override
            public void run() {
                while (waiting) {
                    if (Math.abs(System.currentTimeMillis() - inputStartTime) >= 30000L) {
                        timedOut = true;
                        break;
                    }

                    if (isLocationFresh()) {
                        FileLogger.info("Oskar onFullInput Longitude:" + longitude + ", Latitude:" + latitude);
                        break;
                    } else {
                        FileLogger.info("Oskar onFullInput error Longitude:" + longitude + ", Latitude:" + latitude);
                    }

                    requestLocation();
                    SystemClock.sleep(2000);
                }
                // Reached when the page was left or destroyed during the wait; nothing is shown.
                if (!waiting) {
                    return;
                }
                // The flag is reset before the error is shown, so the next attempt starts clean.
                if (timedOut) {
                    timedOut = false;
                    showErrorToast(273);
                    return;
                }
                joinWaitingRoom(password);
            }
        });
    }

    /**
     * Called on the background thread. Without a login, it only dismisses the dialog and shows a
     * message on the main thread.
     */
    private void joinWaitingRoom(final String password) {
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        final LoginEntry loginEntry = accountManager != null ? accountManager.getLoginEntry() : null;
        if (loginEntry == null) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (!ActivityState.isActivityAlive(activity2)) {
                        return;
                    }
                    DialogUtils.dismissDialog(loadingDialog);
                    SnackbarUtils.showSnackbar(coordinatorLayout, ai.evroza.videochat.R.string.b6d, 0);
                }
            });
            return;
        }
        // These are reset before each call, so the 274 message only reflects flags that
        // showJoinError set for this attempt.
        canJoin = true;
        hasLimit = false;
        try {
            // Without a group id, the plain waiting room is joined; with one, the group-specific
            // variant is joined. The coordinates are sent as decimal strings.
            if (groupId == null) {
                joinResult = GroupApi.joinWaitingRoom(loginEntry, password, String.valueOf(latitude), String.valueOf(longitude));
            } else {
                joinResult = GroupApi.joinInstantGroupWaitingRoom(loginEntry, password, String.valueOf(latitude), String.valueOf(longitude), groupId);
            }
        } catch (ApiException e) {
            if (DebugFlags.enabled) {
                FileLogger.error("Oskar joinInstantGroupWaitingRoom failed, errorCode:" + e.statusNo + ", errorMsg:" + e.getDetailMessage());
            }
            if (e != null) {
                // Sets the flags that decide whether showErrorToast(274) adds a second message
                // after this one.
                showJoinError(e.statusNo);
            }
        }
        if (joinResult != null) {
            InstantGroupEntry instantGroupEntry = new InstantGroupEntry();
            instantGroupEntry.roomId = joinResult.roomId;
            instantGroupEntry.groupId = joinResult.gid;
            instantGroupEntry.ownerId = joinResult.ownerHid;
            instantGroupEntry.countryCode = joinResult.countryCode;
            if (loginEntry.hid != null) {
                String ownerId = IdUtils.formatHid(joinResult.ownerHid);
                FileLogger.info("Oskar joinInstantGroupWaitingRoom hid:" + loginEntry.hid + ", ownerId:" + ownerId);
                // Ownership is only granted when creating, that is with no group id, and when the
                // login hid matches the formatted owner hid.
                if (groupId == null && loginEntry.hid.equals(ownerId)) {
                    isOwner = true;
                }
            }
            final InstantGroupEntry mWaitingRoomInfo = instantGroupEntry;
            FileLogger.info("Oskar joinInstantGroupWaitingRoom mWaitingRoomInfo:" + mWaitingRoomInfo);
            AppSettings appSettings = UserDataManager.getUserSettings();
            if (appSettings != null) {
                appSettings.setInstantGroupWaitingRoomInfo(mWaitingRoomInfo);
            }

            if (joinGroup) {
                Analytics.logAlternateEventWithParam(AppContext.getContext(), "f2finviteintogrp_mng", "page_waittingroom_enter", "page_waittingroom_enter");
            }
            // Opening the next fragment touches views, so it is posted to the main thread.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    openWaitingRoom(password);
                }
            });
        } else {
            FileLogger.info("Oskar joinInstantGroupWaitingRoom mWaitingRoomInfo == null");
            // A failed call, including one that threw, ends here with the generic failure path.
            showErrorToast(274);
        }
    }

    /**
     * Maps server status codes to flags and an immediate snackbar. -13 and 801 clear userIdentity,
     * 834 clears canJoin and 833 sets hasLimit. Any other code changes nothing, which leaves the
     * message to showErrorToast. For example, with a group id and status 834, canJoin is false, so
     * the later 274 branch only clears the field and the a5i snackbar is the sole message.
     */
    private void showJoinError(int errorCode) {
        switch (errorCode) {
            case -13:
            case 801:
                userIdentity = false;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        SnackbarUtils.showSnackbar(coordinatorLayout, R.string.a3x, 0);
                    }
                });
                break;

            case 834:
                canJoin = false;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        SnackbarUtils.showSnackbar(coordinatorLayout, R.string.a5i, 0);
                    }
                });
                break;
            case 833:
                hasLimit = true;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        SnackbarUtils.showSnackbar(coordinatorLayout, R.string.a5q, 0);
                    }
                });
                break;
        }
    }

    // errorCode: 1 = no network, 16 = no location permission, 273 = location timed out, 274 = joining the waiting room failed
    private void showErrorToast(final int errorCode) {
        // The contact is looked up on the calling thread before the post. The posted block does
        // nothing once the activity is gone. Otherwise it always clears the field and dismisses
        // the dialog before choosing a message.
        final ContactEntry contactEntry;
        ContactManager contactManager = UserDataManager.getContactManager();
        if (groupId == null || contactManager == null) {
            contactEntry = null;
        } else {
            contactEntry = contactManager.getContact(groupId);
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isActivityAlive(activity2)) {
                    return;
                }
                Editable editable = passwordEdit.getText();
                if (editable != null) {
                    editable.clear();
                }
                DialogUtils.dismissDialog(loadingDialog);
                if (errorCode == 16) {
                    SnackbarUtils.showSnackbar(coordinatorLayout, ai.evroza.videochat.R.string.a66, 0);
                } else if (errorCode == 1) {
                    SnackbarUtils.showSnackbar(coordinatorLayout, ai.evroza.videochat.R.string.k4, 0);
                } else if (errorCode == 273) {
                    SnackbarUtils.showSnackbar(coordinatorLayout, ai.evroza.videochat.R.string.ap5, 0);
                } else if (errorCode == 274) {
                    // With a group id, the generic message is suppressed when the contact is
                    // unknown or showJoinError has already reported the failure.
                    if (groupId != null) {
                        if (contactEntry == null) {
                            return;
                        }
                        if (!userIdentity) {
                            return;
                        }
                        if (!canJoin) {
                            return;
                        }
                        if (!hasLimit) {
                            // For example, memberCount 50 with memberLimit 50 shows the b3h text
                            // formatted with "50", while a memberCount of 49 shows the generic b55
                            // text.
                            if (GroupDetailFragment.memberCount < contactEntry.memberLimit) {
                                SnackbarUtils.showSnackbar(coordinatorLayout, ai.evroza.videochat.R.string.b55, 0);
                            } else {
                                String message = getString(ai.evroza.videochat.R.string.b3h, String.valueOf(contactEntry.memberLimit));
                                SnackbarUtils.showSnackbar(coordinatorLayout, message, 0);
                            }
                        }
                    } else {
                        SnackbarUtils.showSnackbar(coordinatorLayout, ai.evroza.videochat.R.string.b55, 0);
                    }

                }
            }
        });
    }

    /**
     * Forwards the code, the owner flag and the same mode extras to the waiting fragment. The
     * dialog is dismissed before the new fragment is presented, and this page then leaves through
     * presentDefault.
     */
    private void openWaitingRoom(String password) {
        Bundle extras = new Bundle();
        extras.putString("InstantGroupPassword", password);
        extras.putBoolean("AmIOwner", isOwner);
        extras.putString("evbenex.extra_groupid", groupId);
        extras.putBoolean("evbenex.extra_join_group", joinGroup);
        extras.putBoolean("evbenex.extra_user_identity", userIdentity);
        extras.putBoolean("evbenex.extra_group_details_page_join_group", groupDetailsJoinGroup);
        DialogUtils.dismissDialog(loadingDialog);
        DalvenoContainerActivity.presentFragmentWithAnim(activity2, InstantGroupWaitingFragment.class, extras,
                1);
        presentDefault();
    }

    /**
     * Clears the flag before leaving, so a loop still sleeping exits at its next check without
     * joining.
     */
    @Override
    public void presentDefault() {
        waiting = false;
        super.presentDefault();
    }

    /**
     * Clears the flag and cancels the runner, so no join starts after destruction.
     */
    @Override
    public void onDestroy() {
        waiting = false;
        if (locationWaiter != null) {
            locationWaiter.cancel();
        }
        super.onDestroy();
    }

    /**
     * Request code 32769 must match the check in onRequestPermissionsResult. If either permission
     * is already held, the location request starts at once.
     */
    private void requestLocationPermission() {
        if (PermissionHelper.checkSelfPermission(activity2, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionHelper.checkSelfPermission(activity2, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionChecker3.requestFineLocationFragment(this, 32769);
        } else {
            requestLocation();
        }
    }

    /**
     * An empty permissions array is ignored. If the activity has gone, the page leaves. Only the
     * first grant result is checked, and a denial does nothing here because onPasswordComplete
     * later reports error 16.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == 32769) {
            if (!isActivityAlive()) {
                presentDefault();
                return;
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
        }
    }

    @Override
    public String getPageName() {
        return "instantGroupCreate";
    }
}
