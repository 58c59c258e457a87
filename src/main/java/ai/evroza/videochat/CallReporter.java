package ai.evroza.videochat;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The events service ("dalveno.events"): usage, session and call statistics reported by the app
 * and uploaded by the service.
 */
public interface CallReporter extends IInterface {

    void reportAppStart(int mainContacts, int groups, int evbeNexGroups) throws RemoteException;

    void reportAppStart() throws RemoteException;

    void reportAppActive() throws RemoteException;

    void report(String stage) throws RemoteException;

    void uploadEvents(String stage) throws RemoteException;

    boolean analyzeEvents(boolean alive, boolean newDay) throws RemoteException;

    void reportCrashCount(int count) throws RemoteException;

    void saveMessageLog(int type) throws RemoteException;

    void reportSession(long endTime, long duration, int pageCount) throws RemoteException;

    void reportCallSession(long timestamp, long duration, long flags, long peerId, long traffic, long roundTripTime,
                           long quality, long jitter, long countryCode, long resetCount, String report) throws RemoteException;

    /** The service as a CallReporter when it lives in this process, else null. */
    static CallReporter asInterface(IBinder binder) {
        return binder instanceof CallReporter ? (CallReporter) binder : null;
    }

    final class Stub {
        public static CallReporter asInterface(IBinder binder) {
            return CallReporter.asInterface(binder);
        }
    }

    final class CallReporterStub {
        public static CallReporter asInterface(IBinder binder) {
            return CallReporter.asInterface(binder);
        }
    }

    final class CallReporterFactory {
        public static CallReporter asInterface(IBinder binder) {
            return CallReporter.asInterface(binder);
        }
    }
}
