/*
 * Looks up shared services by string key in the KeyValueStore singleton and returns each one
 * typed. It returns null when the key is absent or holds an object of another type. The settings
 * getters all go through one private helper, which asks a SettingsService for a named store.
 */
package ai.evroza.videochat;

/** global service locator */
public class ServiceLocator extends UserDataManager {
    /** Toggled from the debug menu. */
    public static boolean threadCheckEnabled = false;

    /**
     * Fetched once when the class loads, and every getter reads from this same store.
     */
    static final KeyValueStore registry =  KeyValueStore.getInstance();

    // 1) methods for connection service interfaces

    /** get the connection service previously registered */
    public static RemoteConnectionService getConnection() {
        Object result = registry.get("dalveno.connection");
        if (result instanceof RemoteConnectionService) {
            return (RemoteConnectionService) result;
        } else {
            return null;
        }
    }

    /** get the events service previously registered */
    public static CallReporter getEvents() {
        Object result = registry.get("dalveno.events");
        if (result instanceof CallReporter) {
            return (CallReporter) result;
        } else {
            return null;
        }
    }

    /** get the settings service as a generic CachingPreferences store */
    private static CachingPreferences getSettingsFrom(String ns, String db) {
        // instanceof is also false for null, so an unregistered namespace returns null instead of
        // throwing. Callers must check the result for null.
        Object svc = registry.get(ns);
        if (svc instanceof SettingsService) {
            SettingsService settings = (SettingsService) svc;
            return settings.getSettings(db);
        } else {
            return null;
        }
    }

    public static CachingPreferences getMainSettings(String db) {
        return getSettingsFrom("dalveno.main.settings", db);
    }

    public static CachingPreferences getServiceSettings(String db) {
        return getSettingsFrom("dalveno.svc.settings", db);
    }

    /**
     * Gives the same result as getServiceSettings for the same store name.
     */
    public static CachingPreferences getService(String db) {
        return getServiceSettings(db);
    }

    public static CachingPreferences getGlobalPreferences() {
        // Reads the store named preference.global from the service settings namespace, not from
        // the main settings namespace.
        return ServiceLocator.getServiceSettings("preference.global");
    }
}
