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
 * The call window of a one-to-one voice call: hosts the status screen
 * (CallStatusFragment: the peer's face, name, status with typing dots, and the pulse) and peer
 * screen (CallPeerFragment: for a group call its count and members). The status screen's name and
 * status lines show the page's title and status and, once connected, the call duration (its own
 * duration goes through TimeFormatter's blank formats).
 */
public class AudioCallFragment extends CallScreenFragment {

    protected CallStatusFragment statusScreen;
    protected CallPeerFragment peerScreen;
    protected TextView subtitleView;
    protected String peerName;
    protected long elapsedSeconds = -1;

    protected int getWindowTitle() {
        return R.string.call_window_voice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.call_window, container, false);
        subtitleView = (TextView) view.findViewById(R.id.call_window_subtitle);
        subtitleView.setText(getWindowTitle());
        refreshViews();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusScreen = (CallStatusFragment) getChildFragmentManager().findFragmentById(R.id.call_window_status_screen);
        if (statusScreen == null) {
            statusScreen = new CallStatusFragment();
            statusScreen.setCallIds(peerHid, peerHid);
            getChildFragmentManager().beginTransaction().add(R.id.call_window_status_screen, statusScreen).commitAllowingStateLoss();
        }
        peerScreen = (CallPeerFragment) getChildFragmentManager().findFragmentById(R.id.call_window_peer);
        if (peerScreen == null) {
            peerScreen = new CallPeerFragment();
            peerScreen.setCallInfo(peerHid, peerName, !incoming, null);
            getChildFragmentManager().beginTransaction().add(R.id.call_window_peer, peerScreen).commitAllowingStateLoss();
        }
    }

    @Override
    protected boolean shouldLoadAvatar() {
        return false; // the status screen shows the face
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
        if (statusScreen != null) {
            statusScreen.onRawStats(elapsedTime, null); // the first tick stops the typing dots, starts the pulse
        }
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
        final TextView nameView = statusScreen != null ? statusScreen.nameText : null;
        final TextView statusView = statusScreen != null ? statusScreen.statusText : null;
        if (nameView == null || statusView == null) {
            return; // the status screen shows its own until its views are made
        }
        if (!TextUtils.isEmpty(peerName)) {
            nameView.setText(peerName);
        }
        final StringBuilder status = new StringBuilder();
        if (elapsedSeconds >= 0) {
            status.append(DateUtils.formatElapsedTime(elapsedSeconds));
        } else if (statusText != null) {
            status.append(statusText);
        }
        if (micMuted) {
            status.append(status.length() > 0 ? "  " : "").append(getString(R.string.call_window_muted));
        }
        if (status.length() > 0) {
            statusView.setText(status);
        }
    }
}
