package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Gets the result of a transfer page opened from a web page (local binder callback).
 */
public interface ITransferCallback extends IInterface {

    void onTransferResult(int resultCode) throws RemoteException;

    abstract class Stub extends Binder implements ITransferCallback {
        private static final String DESCRIPTOR = "ai.evroza.videochat.ITransferCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITransferCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITransferCallback ? (ITransferCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
