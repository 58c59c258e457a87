package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The VoIP process's debug service ("dalveno.debug"): reads and replaces the device audio
 * configuration as JSON.
 */
public interface DebugConfigService extends IInterface {

    String getConfig() throws RemoteException;

    void setConfig(String config) throws RemoteException;

    abstract class Stub extends Binder implements DebugConfigService {

        public static DebugConfigService asInterface(IBinder binder) {
            return binder instanceof DebugConfigService ? (DebugConfigService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
