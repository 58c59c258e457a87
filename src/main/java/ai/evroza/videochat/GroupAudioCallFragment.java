package ai.evroza.videochat;

/**
 * The call window of a group voice call.
 */
public class GroupAudioCallFragment extends AudioCallFragment {

    @Override
    protected int getWindowTitle() {
        return R.string.call_window_group;
    }
}
