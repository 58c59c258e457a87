package ai.evroza.videochat;

import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.data.CallSessionEntry;
import com.dalveno.ui.call.paint.Stroke;

/**
 * CallManager under the name some callers use. The runtime call manager is made as one of these,
 * so it serves callers of either name.
 */
public class CallStatsReporter extends CallManager {

    public CallStatsReporter(CachingPreferences storage) {
        super(storage);
    }

    public void addStroke(Stroke stroke) {
        saveStroke(stroke);
    }

    public boolean addListener(CallStatusListener listener) {
        return addStatusListener(listener);
    }

    public boolean removeListener(CallStatusListener listener) {
        return removeStatusListener(listener);
    }

    public CallSessionEntry getCurrentSession() {
        return getSession();
    }

    public boolean isInCallSession() {
        return sessionRunning;
    }

    public CallRuntimeEntry getCallEntry(String thread) {
        return loadRuntimeEntry(thread);
    }

    public String getPeerOsType() {
        return getCallPeerOs();
    }
}
