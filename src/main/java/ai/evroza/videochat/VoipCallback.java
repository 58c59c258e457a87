package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Receives the raw UDP data of an app bound to the VoIP service.
 */
public interface VoipCallback extends IInterface {

    void onData(byte[] data);

    abstract class Stub extends Binder implements VoipCallback {

        public static VoipCallback asInterface(IBinder binder) {
            return binder instanceof VoipCallback ? (VoipCallback) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
