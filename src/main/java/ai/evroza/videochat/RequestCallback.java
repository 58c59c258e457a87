package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The result of a message sent through the VoIP service: 0 sent, negative failed.
 */
public interface RequestCallback extends IInterface {

    void onResult(String uuid, int status);

    abstract class Stub extends Binder implements RequestCallback {

        public static RequestCallback asInterface(IBinder binder) {
            return binder instanceof RequestCallback ? (RequestCallback) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
