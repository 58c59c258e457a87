package ai.evroza.videochat;

/**
 * Opens named key-value stores of the settings service, so they are loaded before first use.
 */
public class StorageInitializer {

    private StorageInitializer() {
    }

    public static CachingPreferences init(String name) {
        return getStore(name);
    }

    public static CachingPreferences getStore(String name) {
        return SettingsService.getInstance(AppContext.getContext()).openStore(name);
    }
}
