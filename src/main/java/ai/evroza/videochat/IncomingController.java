package ai.evroza.videochat;

import android.view.View;

import com.dalveno.ui.DalvenoCallActivity;

/**
 * Controls of a ringing incoming call: answer (with the app the caller started) or decline.
 */
public class IncomingController extends SessionController {

    @Override
    protected void setupButtons() {
        primaryButton.setText(R.string.call_ctrl_decline);
        secondaryButton.setText(R.string.call_ctrl_accept);
        muteButton.setVisibility(View.GONE);
        speakerButton.setVisibility(View.GONE);
    }

    @Override
    protected void onPrimary(DalvenoCallActivity activity) {
        activity.declineCall();
    }

    @Override
    protected void onSecondary(DalvenoCallActivity activity) {
        activity.acceptCall(appId > 0 ? appId : 1);
    }
}
