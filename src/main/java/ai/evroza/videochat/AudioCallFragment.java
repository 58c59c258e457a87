package ai.evroza.videochat;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;

/**
 * The call window of a one-to-one voice call: hosts the first commit's peer screen
 * (CallPeerFragment: the peer's face, and for a group call its count and members) and shows the
 * peer's name, the connection status and, once connected, the call duration.
 */
public class AudioCallFragment extends CallScreenFragment {

    protected CallPeerFragment peerScreen;
    protected TextView nameView;
    protected TextView statusView;
    protected TextView subtitleView;
    protected String peerName;
    protected long elapsedSeconds = -1;

    protected int getWindowTitle() {
        return R.string.call_window_voice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.call_window, container, false);
        nameView = (TextView) view.findViewById(R.id.call_window_name);
        statusView = (TextView) view.findViewById(R.id.call_window_status);
        subtitleView = (TextView) view.findViewById(R.id.call_window_subtitle);
        subtitleView.setText(getWindowTitle());
        refreshViews();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        peerScreen = (CallPeerFragment) getChildFragmentManager().findFragmentById(R.id.call_window_peer);
        if (peerScreen == null) {
            peerScreen = new CallPeerFragment();
            peerScreen.setCallInfo(peerHid, peerName, !incoming, null);
            getChildFragmentManager().beginTransaction().add(R.id.call_window_peer, peerScreen).commitAllowingStateLoss();
        }
    }

    @Override
    protected boolean shouldLoadAvatar() {
        return false; // the peer screen shows the face
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nameView = null;
        statusView = null;
        subtitleView = null;
    }

    @Override
    protected void onContactEntryLoaded(String phone, ContactEntry contact) {
        if (contact != null && !TextUtils.isEmpty(contact.name)) {
            peerName = contact.name;
            refreshViews();
        }
    }

    @Override
    public void setTitle(int type, String title) {
        if (!TextUtils.isEmpty(title)) {
            peerName = title;
            refreshViews();
        }
    }

    @Override
    public void setSubtitle(int type, String subtitle) {
        if (subtitleView != null && subtitle != null) {
            subtitleView.setText(subtitle);
        }
    }

    @Override
    public void onStatusText(int connState, String status) {
        statusText = status;
        refreshViews();
    }

    @Override
    public void onProgress(long elapsedTime, int appId, float quality) {
        elapsedSeconds = elapsedTime / 1000; // the audio engine reports milliseconds
        refreshViews();
    }

    @Override
    public void onAudioLevels(long appId, double[] audioLevels) {
        if (peerScreen != null) {
            peerScreen.onAudioLevels(appId, audioLevels);
        }
    }

    @Override
    public void onSessionEnded(String peerId) {
        elapsedSeconds = -1;
        refreshViews();
    }

    @Override
    public void refreshViews() {
        if (nameView == null) {
            return;
        }
        nameView.setText(!TextUtils.isEmpty(peerName) ? peerName : IdUtils.toDisplayId(peerHid));
        final StringBuilder status = new StringBuilder();
        if (elapsedSeconds >= 0) {
            status.append(DateUtils.formatElapsedTime(elapsedSeconds));
        } else if (statusText != null) {
            status.append(statusText);
        }
        if (micMuted) {
            status.append(status.length() > 0 ? "  " : "").append(getString(R.string.call_window_muted));
        }
        statusView.setText(status);
    }
}
