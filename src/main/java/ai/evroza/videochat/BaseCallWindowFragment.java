/*
 * Base for fragments shown inside a call window. On attach it registers itself as the call
 * listener of a CallStateObservable host and removes itself again on detach. It holds the call
 * identity, peers, audio route, mute and status values that the hosting page pushes in through
 * setters. Several setters store their values and then call an empty hook, refreshViews or
 * onStatusText, which subclasses override. The CallSessionListener methods and the other event
 * hooks are empty defaults.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Abstract fragment for call window
 */
public abstract class BaseCallWindowFragment extends Fragment implements CallSessionListener {

    /**
     * Set only in onAttach for a CallStateObservable host and cleared in onDetach; isWindowAlive
     * in subclasses depends on it.
     */
    protected Activity hostActivity = null;

    // call entities
    protected String callId;
    protected String peerId;
    protected String callType;
    protected boolean incoming;
    protected boolean active;

    /**
     * Overwrites both ids, including a peerId that setPeers may already have filled in.
     */
    public void setCallIds(String callId, String peerId) {
        this.callId = callId;
        this.peerId = peerId;
    }

    public void setCallMode(String callType, boolean incoming) {
        this.incoming = incoming;
        this.callType = callType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // first check if fragment attached to the window
        if (activity != null && activity instanceof CallStateObservable) {
            hostActivity = activity;

            // then add itself as call state listener
            CallStateObservable callWindow = (CallStateObservable)hostActivity;
            callWindow.addCallListener(this);
        }
        else if (DebugFlags.enabled) {
            throw new RuntimeException("error: fragment " + this.getClass().getSimpleName() + " should attached to call window only.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        CallStateObservable callWindow = (CallStateObservable)hostActivity;
        callWindow.removeCallListener(this);
        // Cleared so that isWindowAlive reports false once the fragment is detached.
        hostActivity = null;
    }

    // peers and state handed in by the call page
    protected String peerHid;
    protected String senderHid;
    protected String octopusId;
    protected boolean fromOctopus;
    /**
     * Stays -1 until onAppSwitch stores a target app id.
     */
    protected int appId = -1;
    protected boolean micMuted;
    protected boolean headset;
    protected boolean bluetooth;
    protected boolean handsFree;
    protected int connState;
    protected String statusText;

    /**
     * peerId falls back to peerHid only when setCallIds has not set it. With peerId null,
     * setPeers("a", "b") makes peerId "a"; with peerId "p" it stays "p".
     */
    public void setPeers(String peerHid, String senderHid) {
        this.peerHid = peerHid;
        this.senderHid = senderHid;
        if (peerId == null) {
            peerId = peerHid;
        }
    }

    public void setOctopus(String octopusId, boolean fromOctopus) {
        this.octopusId = octopusId;
        this.fromOctopus = fromOctopus;
    }

    /**
     * Called on the window that is left and on the one that is shown when the call switches
     * between audio, drawing and video.
     */
    public void onAppSwitch(int fromAppId, int toAppId) {
        // Only the destination id is kept; fromAppId is not stored.
        this.appId = toAppId;
    }

    /**
     * Each mute or route setter stores its values and then calls refreshViews, which is empty
     * here.
     */
    public void setMuted(boolean muted) {
        this.micMuted = muted;
        refreshViews();
    }

    public void setAudioRoute(boolean headset, boolean bluetooth, boolean handsFree) {
        this.headset = headset;
        this.bluetooth = bluetooth;
        this.handsFree = handsFree;
        refreshViews();
    }

    /**
     * Stores the values before forwarding them, so overrides of onStatusText can also read
     * connState and statusText.
     */
    public void setStatus(int connState, String status) {
        this.connState = connState;
        this.statusText = status;
        onStatusText(connState, status);
    }

    public void setTitle(int type, String title) { }
    public void setSubtitle(int type, String subtitle) { }

    public boolean isViewReady() {
        // True only while the fragment is added and its view exists.
        return isAdded() && getView() != null;
    }

    /**
     * Returns true when the window consumed the back key.
     */
    public boolean handleBackPressed() {
        // The default leaves the back key to the host.
        return false;
    }

    public void refreshViews() { }
    public void onSessionEnding() { }
    public void onSessionEnded(String peerId) { }
    public void onAudioLevels(long appId, double[] audioLevels) { }
    public void onProgress(long elapsedTime, int appId, float quality) { }
    public void onTraffic(long elapsedTime, int appId, float quality) { }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // Only stores the flag; nothing in this class reacts to it.
        this.active = active;
    }

    //---------------------------------------------------------------------------------------------
    // Call State Listener
    //---------------------------------------------------------------------------------------------
    @Override
    public void onSessionStarted() { }
    @Override
    public void onSessionStateChanged(int unused) { }
    public void onStatusText(int connState, String status) { }
    public void onInfoText(String info) { }
    public void onTextEvent(int textId, String text) { }
    public void onErrorText(int errCode, String error) { }
    public void onMediaStats(long seconds, int kbitsPerSecond, float packageLost) { }
    public void onAudioStats(long nowSeconds, int kbitsPerSecond, float packageLost) { }
    public void onRawStats(long nowSeconds, double[] stats) { }
    public void onPeerLeft() { }
    public boolean isVideoMode() { return false; }
}
