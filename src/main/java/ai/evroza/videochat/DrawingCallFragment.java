package ai.evroza.videochat;

/**
 * The call window of a call in which both sides draw together.
 */
public class DrawingCallFragment extends AudioCallFragment {

    @Override
    protected int getWindowTitle() {
        return R.string.call_window_drawing;
    }
}
