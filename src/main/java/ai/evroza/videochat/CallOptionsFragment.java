/*
 * Shows the answer panel for a call: a decline button, a voice answer, and, when the activity's
 * app id is 7, a video answer in place of the voice one. Taps run on an IO thread. Answering first
 * asks for runtime permissions; when a prompt is shown, onRequestPermissionsResult finishes the
 * answer under code 1 for voice, or 16 and then 256 for video. On creation it clears the runtime
 * manager's missed-call flag in the background.
 */
package ai.evroza.videochat;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.ui.DalvenoCallActivity;

public class CallOptionsFragment extends CallFragmentBase {

    TextView endCallButton = null;
    TextView voiceCallButton = null;
    /**
     * Bound only when the app id is 7; otherwise it stays null and has no click listener, so
     * R.id.e2 cannot reach onClick.
     */
    TextView videoCallButton = null;

    ViewGroup rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (callActivity != null) {
            // Points the activity's volume keys at the ring stream, unlike the voice-call stream
            // chosen by CallInfoFragment.
            callActivity.setVolumeControlStream(AudioManager.STREAM_RING);
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.ex, container, false);
        endCallButton = (TextView) rootView.findViewById(R.id.ff);
        voiceCallButton = (TextView) rootView.findViewById(R.id.e1);
        endCallButton.setOnClickListener(this);
        voiceCallButton.setOnClickListener(this);
        if (callActivity != null && callActivity.getAppId() == 7) {
            videoCallButton = (TextView) rootView.findViewById(R.id.e2);
            videoCallButton.setVisibility(View.VISIBLE);
            videoCallButton.setOnClickListener(this);
            
            // video call screen do not need swith to voice button
            voiceCallButton.setVisibility(View.GONE);
        }

        // Skipped when there is no runtime manager.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                CallStatsReporter manager = ServiceLocator.getCallRuntimeManager();
                if (manager != null) {
                    manager.setExistMissedCall(false);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View targetView) {

        // A null view maps to -1 and matches no branch; the activity is captured before the job
        // runs.
        final int id = targetView != null ? targetView.getId() : -1;
        final DalvenoCallActivity activity = CallOptionsFragment.this.callActivity;
        Runnable clickJob = new Runnable() {
            @Override
            public void run() {
                if (id == R.id.ff) { // end call
                    // Button changes are posted to the main thread. declineCall below runs on
                    // the IO thread without waiting for them.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached()) {
                                return;
                            }
                            if (CallOptionsFragment.this.isActivityAlive()) {
                                voiceCallButton.setEnabled(false);
                                endCallButton.setEnabled(false);
                            }
                        }
                    });
                    activity.declineCall();

                } else if (id == R.id.e1) { // votip call
                    // A true result stops here. onRequestPermissionsResult repeats these answer
                    // steps under request code 1 once the result arrives.
                    boolean mainProcess = PermissionHelper.requestRecordAudioForActivity(CallOptionsFragment.this.callActivity, 1);
                    if (mainProcess) {
                        return;
                    }

                    activity.cancelScheduledClose();
                    activity.acceptCall(1);
                    if (!activity.isGroupCall()) {
                        activity.switchApp(1, true, true);
                    }
                } else if (id == R.id.e2) { // video call
                    // Video needs the camera first, under code 16, and then audio, under code 256;
                    // a true result from either request ends this tap, and the matching permission
                    // callback carries on from there.
                    boolean mainProcess = PermissionHelper.requestCameraForActivity(CallOptionsFragment.this.callActivity, 16);
                    if (mainProcess) {
                        return;
                    }
                    mainProcess = PermissionHelper.requestRecordAudioForActivity(CallOptionsFragment.this.callActivity, 256);
                    if (mainProcess) {
                        return;
                    }
                    activity.cancelScheduledClose();
                    // Video answers pass 7 to acceptCall and switchApp, and for a non-group call
                    // the extras flag opens the self thumbnail.
                    activity.acceptCall(7);
                    if (!activity.isGroupCall()) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("extra.actions.open_self_thumbnail", true);
                        activity.switchApp(7, true, extras, true);
                    }
                }
            }
        };
        ThreadHelper.executeIo(clickJob);
    }

    @Override
    public void unbindCall() {
        super.unbindCall();
    }

    /**
     * Each code resumes the step that was waiting: 1 answers as voice, 16 goes on to the audio
     * request, and 256 answers as video. An empty or denied result does nothing, so the call stays
     * unanswered from this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final DalvenoCallActivity activity = CallOptionsFragment.this.callActivity;
                // The answer steps run on an IO thread, as they do in onClick.
                ThreadHelper.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        activity.cancelScheduledClose();
                        activity.acceptCall(1);
                        if (!activity.isGroupCall()) {
                            activity.switchApp(1, true, true);
                        }
                    }
                });
            }
        } else if (requestCode == 16) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With camera granted, audio is still needed. A true result leaves the answer to
                // the 256 branch.
                boolean mainProcess = PermissionHelper.requestRecordAudioForActivity(CallOptionsFragment.this.callActivity, 256);
                if (mainProcess) {
                    return;
                }

                final DalvenoCallActivity activity = CallOptionsFragment.this.callActivity;
                ThreadHelper.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        activity.cancelScheduledClose();
                        activity.acceptCall(7);
                        if (! activity.isGroupCall()) {
                            Bundle extras = new Bundle();
                            extras.putBoolean("extra.actions.open_self_thumbnail", true);
                            activity.switchApp(7, true, extras, true);
                        }
                    }
                });
            }
        } else if (requestCode == 256) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final DalvenoCallActivity activity = CallOptionsFragment.this.callActivity;
                ThreadHelper.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        activity.cancelScheduledClose();
                        activity.acceptCall(7);
                        if (! activity.isGroupCall()) {
                            Bundle extras = new Bundle();
                            extras.putBoolean("extra.actions.open_self_thumbnail", true);
                            activity.switchApp(7, true, extras, true);
                        }
                    }
                });
            }
        }
    }
}
