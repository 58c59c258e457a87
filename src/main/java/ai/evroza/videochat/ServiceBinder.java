/*
 * Process-wide holder for one ServiceBinder set through setInstance; subclasses resolve binders by
 * name, and the connection callbacks do nothing unless overridden.
 */
package ai.evroza.videochat;

import android.content.ComponentName;
import android.os.IBinder;

public abstract class ServiceBinder {

    private static ServiceBinder instance;

    public static void setInstance(ServiceBinder serviceBinder) {
        instance = serviceBinder;
    }

    public static ServiceBinder getInstance() {
        return instance;
    }

    public abstract IBinder resolveBinder(String name);

    public void onServiceConnected(ComponentName name, IBinder binder) {
    }

    public void onServiceDisconnected(ComponentName name) {
    }
}
