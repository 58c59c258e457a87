package ai.evroza.videochat;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Abstract fragment for call window
 */
public abstract class BaseCallWindowFragment extends Fragment implements CallStateListener2 {

    /**
     * Set only when the attaching activity is a CallStateObservable.
     */
    protected Activity hostActivity = null;

    // call entities
    protected String callId;
    protected String peerId;
    protected String callType;
    protected boolean incoming;
    protected boolean active;

    public void setCallIds(String callId, String peerId) {
        this.callId = callId;
        this.peerId = peerId;
    }

    /**
     * Read by the loaders in onViewCreated, so this must be set before then.
     */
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
    public void f() {
        super.f();

        // Requires that onAttach registered with a CallStateObservable. The reference is cleared
        // after unregistering.
        CallStateObservable callWindow = (CallStateObservable)hostActivity;
        callWindow.removeCallListener(this);
        hostActivity = null;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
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
