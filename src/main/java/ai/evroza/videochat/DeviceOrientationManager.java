/*
 * Snaps the raw angles from OrientationEventListener to right angles and broadcasts them to
 * registered listeners. One instance, built lazily from the application context, holds the
 * listener list, and every list access and broadcast locks on it. startListening and stopListening
 * enable or disable the callbacks.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;

public class DeviceOrientationManager extends OrientationEventListener {

    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    private static DeviceOrientationManager instance;

    private DeviceOrientationManager(Context context) {
        super(context);
    }

    /**
     * Not synchronized; AppContext.getContext() must already return a context when this first
     * runs.
     */
    public static DeviceOrientationManager getInstance() {
        if (instance == null) {
            Context context = AppContext.getContext();
            instance = new DeviceOrientationManager(context);
        }
        return instance;
    }

    /**
     * Snaps the reported orientation to 0, 90, 180 or 270 degrees;
     * values outside the snap ranges are ignored.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        int angle = 0;

        // Each window has exclusive bounds: 355 maps to 0 and 95 to 90, while 10 and 45 are
        // dropped.
        if ((orientation > 350 || orientation < 10)) {
            angle = 0;
        } else if (orientation > 80 && orientation < 100) {
            angle = 90;
        } else if (orientation > 170 && orientation < 190) {
            angle = 180;
        } else if (orientation > 260 && orientation < 280) {
            angle = 270;
        } else {
            return;
        }
        // Every matching reading is broadcast, even if the angle is unchanged, and listeners run
        // while the lock is held.
        synchronized (instance) {
            if (listeners != null) {
                for (Listener e : listeners) {
                    if (e != null) {
                        e.onRotationChanged(angle);
                    }
                }
            }
        }
    }

    /**
     * Null is ignored; adding a listener twice makes it run twice per broadcast.
     */
    public static void addListener(Listener l) {
        if (l != null) {
            DeviceOrientationManager instance = getInstance();
            synchronized (instance) {
                instance.listeners.add(l);
            }
        }
    }

    public static void removeListener(Listener l) {
        if (l != null) {
            DeviceOrientationManager instance = getInstance();
            synchronized (instance) {
                instance.listeners.remove(l);
            }
        }
    }

    public static void clearListeners() {
        DeviceOrientationManager instance = getInstance();
        synchronized (instance) {
            instance.listeners.clear();
        }
    }

    public static void startListening() {
        DeviceOrientationManager instance = getInstance();
        instance.enable();
    }

    public static void stopListening() {
        DeviceOrientationManager instance = getInstance();
        instance.disable();
    }

    public interface Listener {
        void onRotationChanged(int rotate);
    }
}
