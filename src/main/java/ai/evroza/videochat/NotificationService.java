package ai.evroza.videochat;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The notification service ("dalveno.notification"), implemented by NotificationPortal: the
 * resident notification and the call notification. The names callers use are the default
 * methods at the end.
 */
public interface NotificationService extends IInterface {

    void onStateChanged(boolean active, boolean connected) throws RemoteException;

    void onCallEnded() throws RemoteException;

    void showCallNotification(String hid, String peerHid, String nick, Intent intent) throws RemoteException;

    void setPermanentShown(boolean show) throws RemoteException;

    default void setNotificationActive(boolean active, boolean connected) throws RemoteException {
        onStateChanged(active, connected);
    }

    /** Lets the service re-check its notifications after a call. */
    default void ping() throws RemoteException {
        onCallEnded();
    }

    default void showNotification(String ticker, String title, String text, Intent intent) throws RemoteException {
        showCallNotification(ticker, title, text, intent);
    }

    default void setEnabled(boolean enabled) throws RemoteException {
        setPermanentShown(enabled);
    }

    default void setShowNotification(boolean show) throws RemoteException {
        setPermanentShown(show);
    }

    default void setPushEnabled(boolean enabled) throws RemoteException {
        setPermanentShown(enabled);
    }

    /** The service when it lives in this process, else null. */
    static NotificationService asInterface(IBinder binder) {
        return binder instanceof NotificationService ? (NotificationService) binder : null;
    }

    Factory factory = new Factory();

    final class Factory {
        public NotificationService create(IBinder binder) {
            return NotificationService.asInterface(binder);
        }
    }

    final class Stub {
        public static NotificationService asInterface(IBinder binder) {
            return NotificationService.asInterface(binder);
        }
    }

    final class NotificationServiceFactory {
        public static NotificationService asInterface(IBinder binder) {
            return NotificationService.asInterface(binder);
        }
    }
}
