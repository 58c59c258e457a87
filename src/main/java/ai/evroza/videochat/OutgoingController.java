package ai.evroza.videochat;

import android.view.View;

import com.dalveno.ui.DalvenoCallActivity;

/**
 * Controls of a call that rings at the peer: cancel, microphone and speaker.
 */
public class OutgoingController extends SessionController {

    @Override
    protected void setupButtons() {
        primaryButton.setText(R.string.call_ctrl_cancel);
        secondaryButton.setVisibility(View.GONE);
    }

    @Override
    protected void onPrimary(DalvenoCallActivity activity) {
        activity.cancelCall();
    }

    public void setAudioRoute(boolean headset, boolean bluetooth, boolean handsFree) {
        this.handsFree = handsFree;
        refresh();
    }
}
