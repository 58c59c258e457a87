package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the "dalveno.notification" binder (NotificationPortal), and the lookup of that service
 * from a binder.
 */
public abstract class NotificationServiceFactory extends Binder implements NotificationService {

    public static NotificationService asInterface(IBinder binder) {
        return NotificationService.asInterface(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
