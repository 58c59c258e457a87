package ai.evroza.videochat;

import android.os.IBinder;

/**
 * Finds the app's named services ("dalveno.voip", "dalveno.push", ...) through ServiceInteractor.
 */
public class BinderLookup {

    public static IBinder getBinder(String serviceName) {
        return ServiceInteractor.getBinder(serviceName);
    }
}
