package ai.evroza.videochat;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Receives the VoIP service's session reports in the UI process: state changes, audio samples,
 * quality, raw messages and intents to run.
 */
public interface SessionMonitor extends IInterface {

    void reportCallInfo(String peerHid, String sessionId, int appType, int sessionState, int prevState, int endReason);

    void reportSamples(String peerHid, String sessionId, long timeStamp, double[] samples);

    void reportQuality(String peerHid, String sessionId, int appType, long sentAudio, long recvAudio, long timeStamp, int bandwidth, float quality);

    void reportMessage(String message);

    void reportIntent(Intent intent);

    /**
     * A local binder whose reports are ignored unless overridden.
     */
    abstract class Stub extends Binder implements SessionMonitor {

        public static SessionMonitor asInterface(IBinder binder) {
            return binder instanceof SessionMonitor ? (SessionMonitor) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void reportCallInfo(String peerHid, String sessionId, int appType, int sessionState, int prevState, int endReason) {
        }

        @Override
        public void reportSamples(String peerHid, String sessionId, long timeStamp, double[] samples) {
        }

        @Override
        public void reportQuality(String peerHid, String sessionId, int appType, long sentAudio, long recvAudio, long timeStamp, int bandwidth, float quality) {
        }

        @Override
        public void reportMessage(String message) {
        }

        @Override
        public void reportIntent(Intent intent) {
        }
    }
}
