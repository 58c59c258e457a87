package ai.evroza.videochat;

import com.dalveno.ui.DalvenoCallActivity;

/**
 * Controls while both sides draw together: hang up, microphone, speaker, and back to audio.
 */
public class DrawingController extends SessionController {

    @Override
    protected void setupButtons() {
        primaryButton.setText(R.string.call_ctrl_end);
        secondaryButton.setText(R.string.call_ctrl_audio);
    }

    @Override
    protected void onSecondary(DalvenoCallActivity activity) {
        activity.switchApp(1, true);
    }
}
