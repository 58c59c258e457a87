package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;

/**
 * The local binder of the VoIP service ("dalveno.voip"); VoipServiceStub implements the calls.
 */
public abstract class VoipStub extends Binder implements VoipService {

    public static VoipService asInterface(IBinder binder) {
        return binder instanceof VoipService ? (VoipService) binder : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
