package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The local proxy service as HTTP clients see it: the local port of a proxy slot, and host names
 * resolved through the proxy (hex-encoded address bytes).
 */
public interface LocalProxy extends IInterface {

    /** The local port serving the slot, or a value of 0 or less when the slot is not running. */
    int getLevel(int proxyId) throws RemoteException;

    /** The address of hostName as hex bytes, or null when it is unknown. */
    String lookup(String hostName) throws RemoteException;

    abstract class Stub extends Binder implements LocalProxy {

        public static LocalProxy asInterface(IBinder binder) {
            return binder instanceof LocalProxy ? (LocalProxy) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
