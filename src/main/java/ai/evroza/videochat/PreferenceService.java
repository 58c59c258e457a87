package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Global preferences kept by the background service and shared with the UI through the
 * "dalveno.preference.global" binder.
 */
public interface PreferenceService extends IInterface {

    int getInt(String key, int defValue) throws RemoteException;

    void putInt(String key, int value) throws RemoteException;

    long getLong(String key, long defValue) throws RemoteException;

    void putLong(String key, long value) throws RemoteException;

    abstract class Stub extends Binder implements PreferenceService {

        public static PreferenceService asInterface(IBinder binder) {
            return binder instanceof PreferenceService ? (PreferenceService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
