package ai.evroza.videochat;

import android.os.IBinder;

/** The "dalveno.connection" binder interface (DalvenoServiceConnection) under the name its callers use. */
public interface RemoteConnectionService extends DalvenoServiceConnection {

    class Stub {
        public static RemoteConnectionService asInterface(IBinder obj) {
            return (RemoteConnectionService) DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(obj);
        }
    }
}
