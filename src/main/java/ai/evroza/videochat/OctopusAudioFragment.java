package ai.evroza.videochat;

/**
 * The call window of a voice call joined through an invite link.
 */
public class OctopusAudioFragment extends AudioCallFragment {

    @Override
    protected int getWindowTitle() {
        return R.string.call_window_link;
    }
}
