package ai.evroza.videochat;

import com.dalveno.ui.DalvenoCallActivity;

/**
 * In-call audio controls (one-to-one and group calls): hang up, microphone, speaker, and a switch
 * to video.
 */
public class GroupAudioController extends AudioRouteController {

    @Override
    protected void setupButtons() {
        primaryButton.setText(R.string.call_ctrl_end);
        secondaryButton.setText(R.string.call_ctrl_video);
    }

    @Override
    protected void onSecondary(DalvenoCallActivity activity) {
        activity.switchToVideo();
    }
}
