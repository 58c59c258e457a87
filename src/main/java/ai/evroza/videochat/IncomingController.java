package ai.evroza.videochat;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Controls of a ringing incoming call: host the first commit's panel of a call not yet answered,
 * CallInfoFragment (the peer's local time and weather, speaker; the in-call controls disabled), and
 * its answer controls, CallOptionsFragment (decline; accept, with video for a video call).
 */
public class IncomingController extends SessionController {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        FrameLayout info = new FrameLayout(inflater.getContext());
        info.setId(R.id.call_ctrl_host);
        page.addView(info);
        FrameLayout options = new FrameLayout(inflater.getContext());
        options.setId(R.id.call_options_host);
        page.addView(options);
        return page;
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
