package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;


/**
 * Controls of a video call: hang up and short tips over the video; on the call page
 * the status panel (back to voice, video) is CallStatusPanelFragment and the
 * microphone and speaker are CallControlFragment's. The test page drives one shared instance without a call page.
 */
public class VideoController extends SessionController {

    private static VideoController shared;

    private Object target;
    private boolean enabled = true;

    public static synchronized VideoController getInstance() {
        if (shared == null) {
            shared = new VideoController();
        }
        return shared;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (primaryButton != null) {
            primaryButton.setEnabled(enabled);
            secondaryButton.setEnabled(enabled);
        }
    }

    @Override
    public void release() {
        super.release();
        target = null;
        synchronized (VideoController.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        refresh();
    }

    public void showTip(CharSequence text, boolean fadingOnStart, boolean fadingOnComplete) {
        if (infoText != null && text != null) {
            infoText.setText(text);
            infoText.setVisibility(View.VISIBLE);
        } else if (getActivity() != null && text != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /** On the call page the status panel (CallStatusPanelFragment) and the microphone and speaker (CallControlFragment) stand above the buttons. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View buttons = super.onCreateView(inflater, container, savedInstanceState);
        if (getCallActivity() == null) {
            return buttons;
        }
        muteButton.setVisibility(View.GONE);
        speakerButton.setVisibility(View.GONE);
        return hostColumn(inflater.getContext(), new int[] {R.id.call_status_host, R.id.call_ctrl_host}, buttons);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view.findViewById(R.id.call_ctrl_host) != null
                && getChildFragmentManager().findFragmentById(R.id.call_ctrl_host) == null) {
            CallControlFragment panel = new CallControlFragment();
            panel.setCallInfo(peerHid, null, getCallActivity().getStartupState() == 2, null);
            panel.setArguments(getArguments());
            CallStatusPanelFragment status = new CallStatusPanelFragment();
            status.setCallInfo(peerHid, null, getCallActivity().getStartupState() == 2, null);
            getChildFragmentManager().beginTransaction().add(R.id.call_status_host, status)
                    .add(R.id.call_ctrl_host, panel).commitAllowingStateLoss();
        }
    }

    @Override
    protected void setupButtons() {
        primaryButton.setText(R.string.call_ctrl_end);
        secondaryButton.setVisibility(View.GONE);
        setEnabled(enabled);
    }
}
