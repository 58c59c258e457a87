package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Controls while both sides draw together: hang up, microphone and speaker; above them the first
 * commit's status panel CallStatusPanelFragment (back to voice, video).
 */
public class DrawingController extends SessionController {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View buttons = super.onCreateView(inflater, container, savedInstanceState);
        return hostColumn(inflater.getContext(), new int[] {R.id.call_status_host}, buttons);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.call_status_host) == null) {
            CallStatusPanelFragment status = new CallStatusPanelFragment();
            status.setCallInfo(peerHid, null, getCallActivity().getStartupState() == 2, null);
            getChildFragmentManager().beginTransaction().add(R.id.call_status_host, status).commitAllowingStateLoss();
        }
    }

    @Override
    protected void setupButtons() {
        primaryButton.setText(R.string.call_ctrl_end);
        secondaryButton.setVisibility(View.GONE);
    }
}
