package ai.evroza.videochat;

/**
 * The call window of a call while the video is being set up, before the video window takes over.
 */
public class VideoPreviewFragment extends AudioCallFragment {

    @Override
    protected int getWindowTitle() {
        return R.string.call_window_preview;
    }
}
