package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * In-call audio controls (one-to-one and group calls): hosts the in-call panel
 * InCallInfoFragment (hang up, microphone, speaker, drawing, video, minimize, the peer's local time
 * and weather, and for a group call its members).
 */
public class GroupAudioController extends AudioRouteController {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout host = new FrameLayout(inflater.getContext());
        host.setId(R.id.call_ctrl_host);
        return host;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.call_ctrl_host) == null) {
            InCallInfoFragment panel = new InCallInfoFragment();
            panel.setCallInfo(peerHid, null, getCallActivity().getStartupState() == 2, null);
            panel.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.call_ctrl_host, panel).commitAllowingStateLoss();
        }
    }

    @Override
    protected void setupButtons() {
    }
}
