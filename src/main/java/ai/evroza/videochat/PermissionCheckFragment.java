/*
 * Builds a diagnostic page of five titled rows, of which only the call and contacts rows respond
 * to taps. A tap first asks PermissionChecker3 to request the matching permission; when the
 * request is sent, the check waits for onRequestPermissionsResult with code 1 or 2, otherwise it
 * runs at once. Each check shows a progress dialog, does its work on a ThreadDispatcher background
 * thread and posts the outcome back to the main thread, where the progress dialog is replaced by a
 * ConfirmDialog or a snackbar. The three dialog fields are shared between these posted tasks, and
 * onDestroyView dismisses them and clears activity, which every posted task checks before touching
 * the UI.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PermissionCheckFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * Shown while a check runs; whichever posted task ends the check dismisses it and sets it to
     * null.
     */
    private Dialog progressDialog;
    /**
     * Holds the result dialog of the call check; permissionDialog holds the result of the contacts
     * check.
     */
    private ConfirmDialog settingsDialog;
    private ConfirmDialog permissionDialog;


    @Override
    public String getPageName() {
        return "permissionCheck";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Page setup from the base class runs before titleBar is configured.
        super.setupPage(savedInstanceState);
        titleBar.setTitle(R.string.b84);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon here calls hideLoading rather than presentDefault.
                hideLoading();
            }
        });
        View diagnosisView = inflater.inflate(R.layout.ab, container, false);
        // All rows share the same inner ids for title and action text, so each lookup is made
        // inside its own row view, not the root.
        View callLayout = diagnosisView.findViewById(R.id.cj);
        TextView callTitle = (TextView) callLayout.findViewById(R.id.amr);
        callTitle.setText(R.string.b7z);
        TextView callAction = (TextView) callLayout.findViewById(R.id.ak_);
        callAction.setText(R.string.b7y);
        // Only this row and the contacts row get a click listener; the battery, wall and network
        // rows below are display only.
        callLayout.setOnClickListener(this);
        callAction.setVisibility(View.VISIBLE);

        View contactLayout = diagnosisView.findViewById(R.id.r_);
        TextView contactTitle = (TextView) contactLayout.findViewById(R.id.amr);
        contactTitle.setText(R.string.b82);
        TextView contactAction = (TextView) contactLayout.findViewById(R.id.ak_);
        contactAction.setText(R.string.b81);
        contactLayout.setOnClickListener(this);
        contactAction.setVisibility(View.VISIBLE);

        View batteryLayout = diagnosisView.findViewById(R.id.awz);
        TextView batteryTitle = (TextView) batteryLayout.findViewById(R.id.amr);
        batteryTitle.setText(R.string.a9k);
        TextView batterAction = (TextView) batteryLayout.findViewById(R.id.ak_);
        batterAction.setText(R.string.a9g);
        batterAction.setVisibility(View.VISIBLE);

        View wallLayout = diagnosisView.findViewById(R.id.aex);
        TextView wallTitle = (TextView) wallLayout.findViewById(R.id.amr);
        wallTitle.setText(R.string.a9f);
        TextView wallAction = (TextView) wallLayout.findViewById(R.id.ak_);
        wallAction.setText(R.string.a9b);
        wallAction.setVisibility(View.VISIBLE);

        View netLayout = diagnosisView.findViewById(R.id.me);
        TextView netTitle = (TextView) netLayout.findViewById(R.id.amr);
        netTitle.setText(R.string.a94);
        TextView netAction = (TextView) netLayout.findViewById(R.id.ak_);
        netAction.setText(R.string.a90);
        netAction.setVisibility(View.VISIBLE);
        return diagnosisView;
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // Plays the page-finish animation on the activity field without a null check, so this
        // relies on the fragment still holding its activity.
        PageAnimation.pageFinish(activity);
    }

    @Override
    public void onDestroyView() {
        // activity is cleared last; any task posted afterward hits its activity == null check and
        // returns without touching the dialogs.
        super.onDestroyView();
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
        DialogUtils.dismissDialog(settingsDialog);
        settingsDialog = null;
        DialogUtils.dismissDialog(permissionDialog);
        permissionDialog = null;
        activity = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cj:
                // A true result means a permission request was sent, so the check is left to
                // onRequestPermissionsResult with code 1; false runs the check straight away.
                if (PermissionChecker3.requestRecordAudio(this, 1)) {
                    return;
                } else {
                    checkCallPermission();
                }
                break;
            case R.id.r_:
                if (PermissionChecker3.requestReadContactsPermission(this, 2)) {
                    return;
                } else {
                    checkContactPermission();
                }
                break;
            default:
                break;
        }
    }

    private void checkCallPermission() {
        // The progress dialog is created and shown on the main thread before the background task
        // starts, so every outcome below has a dialog to close.
        String progressMessage = getRes().getString(R.string.b7x);
        progressDialog = DialogHelper.createProgressDialog(activity, progressMessage);
        progressDialog.show();
        ThreadDispatcher.execute(new Runnable() {
            public void run() {
                // With no remote service the check ends quietly: the progress dialog closes and no
                // result dialog is shown.
                VoipService localBinder = PushDispatcher.getRemoteService();
                if (localBinder == null) {
                    dismissProgressOnMain();
                    return;
                }
                try {
                    int status = localBinder.getStatus();
                    // A status of 4 skips the permission check entirely: the progress dialog
                    // closes and a snackbar with text b83 and duration -1 is shown instead.
                    if (status == 4) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            public void run() {
                                // onDestroyView clears activity, so both the host state and the
                                // field are checked before any dialog is used.
                                if (PermissionCheckFragment.this.isActivityGone() || PermissionCheckFragment.this.activity == null) {
                                    return;
                                }
                                DialogUtils.dismissDialog(progressDialog);
                                progressDialog = null;
                                SnackbarUtils.showSnackbar(PermissionCheckFragment.this.activity.getWindow().getDecorView(), R.string.b83, -1);
                            }
                        });
                        return;
                    }
                    // The permission state is read on the background thread and carried to the
                    // main thread as a final local.
                    final boolean isGranted = PermissionChecker3.hasCallPermissions(getHostActivity());
                    ThreadDispatcher.postToMain(new Runnable() {
                        public void run() {
                            if (PermissionCheckFragment.this.isActivityGone() || PermissionCheckFragment.this.activity == null) {
                                return;
                            }
                            DialogUtils.dismissDialog(progressDialog);
                            progressDialog = null;
                            // Any earlier result dialog is dismissed before a new one is assigned,
                            // so repeated taps leave at most one open.
                            DialogUtils.dismissDialog(settingsDialog);
                            // Granted shows only message b1l with button nl; not granted adds
                            // title b1j with message b1k and button kt. Either button only closes
                            // the dialog.
                            if (isGranted) {
                                settingsDialog = new ConfirmDialog(PermissionCheckFragment.this.activity);
                                settingsDialog.setMessage(R.string.b1l);
                                settingsDialog.setButton(R.string.nl, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogUtils.dismissDialog(settingsDialog);
                                        settingsDialog = null;
                                    }
                                });
                                settingsDialog.show();
                            } else {
                                settingsDialog = new ConfirmDialog(PermissionCheckFragment.this.activity);
                                settingsDialog.setTitle(R.string.b1j);
                                settingsDialog.setMessage(R.string.b1k);
                                settingsDialog.setButton(R.string.kt, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogUtils.dismissDialog(settingsDialog);
                                        settingsDialog = null;
                                    }
                                });
                                settingsDialog.show();
                            }
                        }
                    });
                } catch (RemoteException e) {
                    // A remote failure ends the check like a missing service: the progress dialog
                    // closes and nothing else is shown.
                    dismissProgressOnMain();
                    return;
                }

            }
        });
    }

    /**
     * Used by the failure paths of the call check; it closes the progress dialog on the main
     * thread if the host still exists.
     */
    private void dismissProgressOnMain() {
        ThreadDispatcher.postToMain(new Runnable() {
            public void run() {
                if (isActivityGone() || activity == null) {
                    return;
                }
                DialogUtils.dismissDialog(progressDialog);
                progressDialog = null;
            }
        });
    }

    private void checkContactPermission() {
        // Reads resources and the application context from activity with no null check, so this
        // must only be called while the fragment is attached.
        String resultMessage = this.activity.getResources().getString(R.string.b80);
        final Context appContext = activity.getApplicationContext();
        progressDialog = DialogHelper.createProgressDialog(activity, resultMessage);
        progressDialog.show();
        ThreadDispatcher.execute(new Runnable() {
            public void run() {
                // This runs off the main thread, so it uses the application context taken
                // before the task was queued rather than activity.
                final boolean isGranted = PermissionChecker3.hasPhoneContacts(appContext);
                ThreadDispatcher.postToMain(new Runnable() {
                    public void run() {
                        if (isActivityGone() || activity == null) {
                            return;
                        }
                        DialogUtils.dismissDialog(progressDialog);
                        progressDialog = null;
                        // Same pattern as the call check: the previous result dialog is closed
                        // before the new one replaces it.
                        DialogUtils.dismissDialog(permissionDialog);
                        // Granted shows message b1o with button nl; not granted shows title b1m,
                        // message b1n and button kt.
                        if (isGranted) {
                            permissionDialog = new ConfirmDialog(activity);
                            permissionDialog.setMessage(R.string.b1o);
                            permissionDialog.setButton(R.string.nl, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtils.dismissDialog(permissionDialog);
                                    permissionDialog = null;
                                }
                            });
                            permissionDialog.show();
                        } else {
                            permissionDialog = new ConfirmDialog(activity);
                            permissionDialog.setTitle(R.string.b1m);
                            permissionDialog.setMessage(R.string.b1n);
                            permissionDialog.setButton(R.string.kt, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtils.dismissDialog(permissionDialog);
                                    permissionDialog = null;
                                }
                            });
                            permissionDialog.show();
                        }

                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 1 and 2 match those passed in onClick; the check runs whatever grantResults hold,
        // so the dialog reports the permission state as it is afterwards.
        switch (requestCode) {
            case 1:
                checkCallPermission();
                break;
            case 2:
                checkContactPermission();
            default:
                break;
        }
    }
}
