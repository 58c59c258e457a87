package ai.evroza.videochat;

import android.view.View;

/**
 * In-call controls of a call joined through an invite link: like a group audio call, without the
 * switch to video.
 */
public class OctopusController extends GroupAudioController {

    @Override
    protected void setupButtons() {
        super.setupButtons();
        secondaryButton.setVisibility(View.GONE);
    }
}
