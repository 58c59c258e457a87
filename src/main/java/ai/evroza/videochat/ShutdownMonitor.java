/*
 * Relays the system shutdown broadcast to weakly held listeners once registerShutdownReceiver has
 * subscribed the shared receiver. addListener adds to the map, and nothing here removes entries.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.WeakHashMap;

public class ShutdownMonitor {
    private static boolean debug = DebugFlags.enabled;
    static WeakHashMap<ShutdownListener, Object> listeners = new WeakHashMap<>();
    static BroadcastHelper.IntentListener receiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if (ShutdownMonitor.isDebug()) {
                FileLogger.debug("Device is about to shutdown ...");
            }

            // Unlike the battery and network monitors, this calls listeners directly on the
            // delivering thread while holding the map lock. A slow onShutdown delays every later
            // listener and blocks addListener on other threads.
            synchronized (ShutdownMonitor.listeners) {
                Iterator<ShutdownListener> iterator = ShutdownMonitor.listeners.keySet().iterator();

                while (iterator.hasNext()) {
                    ShutdownMonitor.ShutdownListener listener = iterator.next();
                    if (listener != null) {
                        listener.onShutdown();
                    }
                }

            }
        }
    };

    public ShutdownMonitor() {
    }

    static boolean isDebug() {
        return debug;
    }

    static synchronized void registerShutdownReceiver(Context context) {
        BroadcastHelper.register(receiver, "android.intent.action.ACTION_SHUTDOWN");
    }

    public static void addListener(ShutdownMonitor.ShutdownListener listener) {
        synchronized (listeners) {
            // The listener is held weakly, so the caller must keep a reference to it for it to be
            // called.
            listeners.put(listener, null);
        }
    }

    public interface ShutdownListener {
        void onShutdown();
    }
}
