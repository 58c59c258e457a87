package ai.evroza.videochat;

import android.content.Context;

/** Opens the service process's stores through the SettingsService registered in KeyValueStore. */
public class StorageFactory {

    /** Ensures the registry and the settings service exist; run once when the service starts. */
    public static void initPreferences(Context context) {
        KeyValueStore.ensureInstance();
        SettingsService.getInstance(context);
    }

    public static CachingPreferences getLoginStorage() {
        return ServiceLocator.getServiceSettings("dalveno.svc.login");
    }

    public static CachingPreferences getAliveTrackerStorage() {
        return ServiceLocator.getServiceSettings("dalveno.svc.alive");
    }
}
