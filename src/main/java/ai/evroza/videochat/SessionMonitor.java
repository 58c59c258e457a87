package ai.evroza.videochat;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the VoIP service's session reports in the UI process: state changes, audio samples,
 * quality, raw messages and intents to run.
 */
public interface SessionMonitor extends IInterface {

    void reportCallInfo(String peerHid, String sessionId, int appType, int sessionState, int prevState, int endReason) throws RemoteException;

    void reportSamples(String peerHid, String sessionId, long timeStamp, double[] samples) throws RemoteException;

    void reportQuality(String peerHid, String sessionId, int appType, long sentAudio, long recvAudio, long timeStamp, int bandwidth, float quality) throws RemoteException;

    void reportMessage(String message) throws RemoteException;

    void reportIntent(Intent intent) throws RemoteException;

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
        public void reportCallInfo(String peerHid, String sessionId, int appType, int sessionState, int prevState, int endReason) throws RemoteException {
        }

        @Override
        public void reportSamples(String peerHid, String sessionId, long timeStamp, double[] samples) throws RemoteException {
        }

        @Override
        public void reportQuality(String peerHid, String sessionId, int appType, long sentAudio, long recvAudio, long timeStamp, int bandwidth, float quality) throws RemoteException {
        }

        @Override
        public void reportMessage(String message) throws RemoteException {
        }

        @Override
        public void reportIntent(Intent intent) throws RemoteException {
        }
    }
}
