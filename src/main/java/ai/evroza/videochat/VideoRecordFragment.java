/*
 * Opens a full-screen video recording dialog for the hid value passed in the arguments under
 * extras.key.HID. checkAndStart needs a live activity, a non-empty hid and MediaUrlResolver
 * approval, then asks for audio, camera and storage permissions one at a time.
 * onRequestPermissionsResult carries that chain forward and calls startRecording once no request
 * is pending. startRecording refuses while an in-app call or a phone call is active; otherwise it
 * builds the dialog and a VideoRecordView on the main thread. recordView is the one live view:
 * lifecycle callbacks go to it, and dismissal, replacement and onDestroy release it and set it to
 * null.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalveno.ui.conversation.ConversationActivity;

public class VideoRecordFragment extends BaseVideoFragment {
    /**
     * Created in onCreateView, handed to every VideoRecordView, and released in onDestroy.
     */
    private TaskRunner recorder;
    private Dialog videoDialog = null;
    private VideoRecordView recordView = null;
    /**
     * Stays empty when the arguments lack the key. TextUtils.isEmpty also treats a null from
     * getString as empty, and an empty value blocks both checkAndStart and the dialog build.
     */
    private String hid = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.recorder = new TaskRunner(this);
        Bundle args = getArguments();
        if (args != null) {
            this.hid = args.getString("extras.key.HID");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void checkAndStart() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !TextUtils.isEmpty(this.hid)) {
            if (MediaUrlResolver.isSecureDecodeAllowed()) {
                // A true result from a request call is taken to mean a request is pending: the
                // method returns, and onRequestPermissionsResult resumes with code 128, 256 or 4.
                // If all three return false, recording starts at once.
                if (PermissionChecker3.requestRecordAudio(this, 128) || PermissionChecker3.requestCameraFragment(this, 256) || PermissionChecker3.requestWriteExternalStorageFragment(this, 4)) {
                    return;
                }
                startRecording(activity);
            } else {
                // When MediaUrlResolver does not allow it, only a snackbar is shown.
                SnackbarUtils.showSnackbar(activity, R.string.a_x, 0);
            }
        }
    }

    private void startRecording(final Activity activity) {
        // The media chooser is created once and reused across recordings, with this fragment as
        // both its callback and its empty listener.
        if (this.photoPicker == null) {
            this.photoPicker = new MediaChooser(getActivity());
            this.photoPicker.setCallback(this);
            this.photoPicker.setEmptyListener(this);
        }
        ThreadDispatcher.executeIo(new Runnable() {
            public void run() {
                // This runs on the I/O thread. An active peer from CallHelper blocks recording,
                // and so does any phone call state other than 0, TelephonyManager.CALL_STATE_IDLE.
                if (!TextUtils.isEmpty(CallHelper.getActivePeer())) {
                    SnackbarUtils.showSnackbar(activity, R.string.a_w, 0);
                } else if (((TelephonyManager) AppContext.getContext().getSystemService("phone")).getCallState() != 0) {
                    SnackbarUtils.showSnackbar(activity, R.string.a_w, -1);
                } else {
                    UserDataManager.getUserSettings().recordEvent("yc_v_invalid", "yc_v_invalid");
                    // Settings are read on the I/O thread and captured for the view constructor on
                    // the main thread.
                    final AppSettings userSettings = UserDataManager.getUserSettings();
                    ThreadDispatcher.postToMain(new Runnable() {
                        public void run() {
                            Activity a = VideoRecordFragment.this.getActivity();
                            // The conditions are checked again, because the fragment may have lost
                            // its activity or hid while the I/O work ran.
                            if (a != null && !a.isFinishing() && !TextUtils.isEmpty(VideoRecordFragment.this.hid)) {
                                // Any earlier dialog and view are torn down first, so this code
                                // keeps at most one recording view at a time.
                                DialogUtil.dismissDialog(VideoRecordFragment.this.videoDialog);
                                VideoRecordFragment.this.videoDialog = null;
                                if (VideoRecordFragment.this.recordView != null) {
                                    VideoRecordFragment.this.recordView.release();
                                    VideoRecordFragment.this.recordView = null;
                                }
                                final Dialog dialog = new Dialog(a, R.style.n5);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                VideoRecordFragment.this.recordView = new VideoRecordView(a, VideoRecordFragment.this.hid, userSettings, VideoRecordFragment.this.recorder);
                                VideoRecordFragment.this.recordView.setLayoutParams(params);
                                VideoRecordFragment.this.recordView.setSwitchView(VideoRecordFragment.this.photoPicker);
                                // The camera preview is started for the activity before the dialog
                                // is shown.
                                CameraPreview.getInstance().start(a);
                                // When the view reports that it is done, it dismisses its dialog,
                                // which runs the dismiss listener set below.
                                VideoRecordFragment.this.recordView.setIYCVideoRecordListener(new VideoRecordView.RecordDismissListener() {
                                    @Override
                                    public void onDismissed() {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.setContentView(VideoRecordFragment.this.recordView);
                                // The window fills the screen, sits at the bottom, and gets window
                                // animations, a solid background color and hardware acceleration.
                                Window dialogWindow = dialog.getWindow();
                                dialogWindow.setWindowAnimations(R.style.op);
                                // FLAG_KEEP_SCREEN_ON keeps the screen lit while recording.
                                dialogWindow.setGravity(Gravity.BOTTOM);
                                dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                dialogWindow.setBackgroundDrawable(new ColorDrawable(a.getResources().getColor(R.color.h1)));
                                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                                // Captured so that a dismiss from an older dialog, arriving after
                                // a newer view was installed, fails the identity check and leaves
                                // the newer view running.
                                final VideoRecordView ownView = VideoRecordFragment.this.recordView;
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The view is released however the dialog closes, unless it
                                        // was already released. Nulling it stops onResume, onPause
                                        // and onHidden from reaching a released view.
                                        if (VideoRecordFragment.this.recordView != null && VideoRecordFragment.this.recordView == ownView) {
                                            VideoRecordFragment.this.recordView.release();
                                            VideoRecordFragment.this.recordView = null;
                                        }
                                    }
                                });
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        // Back goes through
                                        // recordView.dismiss(true) and is consumed, rather than
                                        // closing the dialog directly.
                                        if (keyCode != KeyEvent.KEYCODE_BACK) {
                                            return false;
                                        }
                                        if (VideoRecordFragment.this.recordView != null) {
                                            VideoRecordFragment.this.recordView.dismiss(true);
                                        }
                                        return true;
                                    }
                                });
                                dialog.show();
                                // Stored so that the next startRecording and onDestroy can dismiss
                                // it.
                                VideoRecordFragment.this.videoDialog = dialog;
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A code is acted on only when the first result is granted (0,
        // PackageManager.PERMISSION_GRANTED). Codes not listed get only the base class handling.
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startRecording(getActivity());
                    return;
                }
                return;
            case 32:
                // Code 32 preloads MediaLoader and, if the activity is alive, runs two input
                // actions on its active input bar through mInputResponder.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    ConversationActivity activity = (ConversationActivity) getActivity();
                    MediaLoader.getInstance().preload();
                    if (activity != null && !activity.isFinishing()) {
                        ConversationInputHandler.InputAction confirmAction = ConversationInputHandler.InputAction.INPUTACTION_CONFIRM_BUTTON_CLICKED;
                        activity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL, activity.mInputBar.getActiveInputBar());
                        activity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_QUICKLY_SEND_PICTURE, activity.mInputBar.getActiveInputBar());
                        return;
                    }
                    return;
                }
                return;
            case 128:
                // With audio granted the chain moves on to camera, then storage. Recording starts
                // here only if neither of those requests is pending.
                if (grantResults.length > 0 && grantResults[0] == 0 && !PermissionChecker3.requestCameraFragment(this, 256) && !PermissionChecker3.requestWriteExternalStorageFragment(this, 4)) {
                    startRecording(getActivity());
                    return;
                }
                return;
            case 256:
                // With camera granted, the chain moves on to storage. A denial ends it.
                if (grantResults.length > 0 && grantResults[0] == 0 && !PermissionChecker3.requestWriteExternalStorageFragment(this, 4)) {
                    startRecording(getActivity());
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.recordView != null) {
            // Resume and pause reach the view only while one is live; the null checks cover the
            // time after release.
            this.recordView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.recordView != null) {
            this.recordView.onReturn();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment is treated like a pause. Showing it again does not resume the view.
        if (hidden && this.recordView != null) {
            this.recordView.onReturn();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed first, then the view is released and nulled, and last the
        // recorder shared with every view is released.
        DialogUtil.dismissDialog(this.videoDialog);
        this.videoDialog = null;
        if (this.recordView != null) {
            this.recordView.release();
            this.recordView = null;
        }
        if (this.recorder != null) {
            this.recorder.release();
        }
    }
}
