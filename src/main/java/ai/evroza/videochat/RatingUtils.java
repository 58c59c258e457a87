package ai.evroza.videochat;

import android.app.Activity;

/**
 * How the last call ended, gathered by the call page, and the rating step that follows it: a
 * call that ran normally (and was asked for a rating) opens the call-end page, an abnormal end
 * opens the failure page; calls that never connected open nothing.
 */
public class RatingUtils {

    public static boolean sVerbose = DebugFlags.enabled;
    public static boolean sShowRateDialog;
    public static boolean sEnterVideoCall;
    public static boolean sDeclined;
    public static boolean sPeerOffline;
    public static boolean sVoiceCallLimit;
    public static boolean sAbnormalEnd;
    public static boolean sPeerInCall;
    public static boolean sPeerNoAnswer;
    public static boolean sPeerRejected;

    public static class CallRateData {
        public long duration;
        public long mobileTraffic;
        public long wifiTraffic;
        public int jitterPercent;
        public long maxJitter;

        @Override
        public String toString() {
            return "duration:" + duration + ", mobile:" + mobileTraffic + ", wifi:" + wifiTraffic
                    + ", jitter%:" + jitterPercent + ", maxJitter:" + maxJitter;
        }
    }

    static boolean connectedNormally() {
        return !sDeclined && !sPeerOffline && !sVoiceCallLimit && !sPeerInCall && !sPeerNoAnswer && !sPeerRejected;
    }

    /**
     * Returns whether a page was opened for the call that just ended.
     */
    public static boolean dispatchCallEnd(Activity activity, String peerHid, int appId, CallRateData data) {
        if (sAbnormalEnd) {
            CallIntentHelper.callFailedFlag = true;
        } else if (sShowRateDialog && connectedNormally() && data != null && data.duration > 0) {
            CallIntentHelper.callEndedFlag = true;
        }
        CallIntentHelper.CallTrafficStats stats = null;
        if (data != null) {
            stats = new CallIntentHelper.CallTrafficStats();
            stats.duration = data.duration;
            stats.mobileTraffics = data.mobileTraffic;
            stats.wifiTraffics = data.wifiTraffic;
            stats.timestamp = System.currentTimeMillis();
            stats.type = appId;
        }
        return CallIntentHelper.dispatchCallEnd(activity, peerHid, appId, stats);
    }

    public static void reset() {
        sShowRateDialog = false;
        sEnterVideoCall = false;
        sDeclined = false;
        sPeerOffline = false;
        sVoiceCallLimit = false;
        sAbnormalEnd = false;
        sPeerInCall = false;
        sPeerNoAnswer = false;
        sPeerRejected = false;
    }
}
