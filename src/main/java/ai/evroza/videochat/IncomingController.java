package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Controls of a ringing incoming call: host the panel of a call not yet answered,
 * CallInfoFragment (the peer's local time and weather, speaker; the in-call controls disabled), and
 * its answer controls, CallOptionsFragment (decline; accept, with video for a video call).
 */
public class IncomingController extends SessionController {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return hostColumn(inflater.getContext(), new int[] {R.id.call_ctrl_host, R.id.call_options_host}, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.call_ctrl_host) == null) {
            CallInfoFragment info = new CallInfoFragment();
            info.setCallInfo(peerHid, null, false, null);
            CallOptionsFragment options = new CallOptionsFragment();
            options.setCallInfo(peerHid, null, false, null);
            getChildFragmentManager().beginTransaction().add(R.id.call_ctrl_host, info)
                    .add(R.id.call_options_host, options).commitAllowingStateLoss();
        }
    }

    @Override
    protected void setupButtons() {
    }
}
