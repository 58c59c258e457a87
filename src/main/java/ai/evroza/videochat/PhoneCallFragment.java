package ai.evroza.videochat;

/**
 * The call window of a one-to-one call over the phone line.
 */
public class PhoneCallFragment extends AudioCallFragment {

    @Override
    protected int getWindowTitle() {
        return R.string.call_window_phone;
    }
}
