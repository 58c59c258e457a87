package ai.evroza.videochat;

import android.content.Context;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.call.map.LocationEntry;

import java.util.LinkedList;

/**
 * Singleton base for location sources. The "normal" and "map" users share one subscription:
 * updates start when the first becomes active and stop only when neither is.
 */
public abstract class LocationProvider {
    private static LocationProvider instance;
    private static LoginEntry loginEntry;
    protected Context context;
    private boolean mapStarted = false;
    private boolean normalStarted = false;
    private LinkedList<LocationCallback> listeners = new LinkedList<LocationCallback>();
    public long lastLocationTime = 0;

    public static synchronized LocationProvider getInstance() {
        // Rebuilds the instance when the fused provider is in use but Play services have since
        // been marked as failed. If createProvider throws, the previous instance is kept. If
        // attach throws, the new instance is kept without a context. A replaced instance stops its
        // updates.
        if (instance == null || instance instanceof PlayServicesLocationProvider && PlayServicesChecker.playServicesFailed) {
            LocationProvider old = instance;
            try {
                instance = createProvider();
                instance.attach(AppContext.get());
            } catch (Throwable ex) {
                FileLogger.infoWithThrowable("unable to init map component", ex);
            }
            if (old != null && old != instance) {
                old.stopNormal();
            }
        }
        return instance;
    }

    /**
     * Phone numbers starting with "+86" always get the platform provider without any Play services
     * check. Otherwise, Play services availability decides.
     */
    private static LocationProvider createProvider() {
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        if (accountManager != null) {
            loginEntry = accountManager.getLoginEntry();
        }

        String countryCode = "";
        if (loginEntry != null) {
            countryCode = loginEntry.phoneNumber;
        }
        if (countryCode != null && countryCode.startsWith("+86")) {
            return new SystemLocationProvider();
        }

        boolean googleServiceAvailable = PlayServicesChecker.isPlayServicesAvailable();
        FileLogger.info("googleServiceAvailable:" + googleServiceAvailable);
        return googleServiceAvailable ? new PlayServicesLocationProvider() : new SystemLocationProvider();
    }

    private void attach(Context ctx) {
        context = ctx;
        init(context);
    }

    protected abstract void startUpdates();

    protected abstract void init(Context context);

    protected abstract void stopUpdates();

    /**
     * A repeated call does nothing. If startUpdates throws, listeners get an error but
     * normalStarted stays true.
     */
    public final synchronized void startNormal() {
        if (DebugFlags.enabled) {
            FileLogger.info("Location start normal : " + normalStarted + " ,map location started : " + mapStarted);
        }
        if (!normalStarted) {
            normalStarted = true;
            if (!mapStarted) {
                try {
                    startUpdates();
                } catch (Throwable ex) {
                    if (DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("Location error.", ex);
                    }
                    notifyError();
                }
            }
        } else {
            if (DebugFlags.enabled) {
                FileLogger.info("Julian startNormal no done");
            }
        }
    }

    public final synchronized void stopMapUpdates() {
        // Stops the shared subscription only when the normal user is also inactive.
        if (mapStarted) {
            mapStarted = false;
            if (!normalStarted) {
                try {
                    stopUpdates();
                } catch (Throwable ex) {
                    if (DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("Stop location error.", ex);
                    }
                }
            }
        }
    }

    public final synchronized void stopNormal() {
        if (DebugFlags.enabled) {
            FileLogger.info("Location stop normal : " + normalStarted + " ,map location started : " + mapStarted);
        }

        if (normalStarted) {
            normalStarted = false;
            if (!mapStarted) {
                try {
                    stopUpdates();
                } catch (Throwable ex) {
                    if (DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("Stop location error.", ex);
                    }
                }
            }
        }
    }

    /**
     * Rejects null and duplicates; returns true only when the listener was added.
     */
    public boolean addListener(LocationCallback l) {
        if (l == null) {
            return false;
        }

        synchronized (listeners) {
            if (listeners.contains(l)) {
                return false;
            }

            listeners.add(l);
        }
        return true;
    }

    public boolean removeListener(LocationCallback l) {
        if (l == null) {
            return false;
        }

        synchronized (listeners) {
            return listeners.remove(l);
        }
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }

    /**
     * Listeners run newest first while the list is locked, and city is always null.
     * lastLocationTime and the saved entry are updated later on a background thread, so they can
     * lag a delivered entry.
     */
    protected void notifyListeners(final LocationEntry entry) {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; --i) {
                LocationCallback l = listeners.get(i);
                l.onLocation(null, entry);
            }
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings userSettings = UserDataManager.getUserSettings();
                if (userSettings != null) {
                    lastLocationTime = System.currentTimeMillis();
                    userSettings.setLastMapLocation(entry);
                }
            }
        });
    }

    protected void notifyError() {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; --i) {
                LocationCallback l = listeners.get(i);
                l.onError();
            }
        }
    }

    /**
     * Clears both flags without calling stopUpdates, so any active subscription keeps running.
     */
    public void reset() {
        mapStarted = false;
        normalStarted = false;
    }

    public interface LocationCallback {
        void onLocation(String city, LocationEntry loc);

        void onError();
    }
}
