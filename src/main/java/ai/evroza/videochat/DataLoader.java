package ai.evroza.videochat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lazily opened stores shared by the services: the push backup store of the VoIP service and the
 * notification settings.
 */
public class DataLoader {

    private static BackupStore backupStore;
    private static NotificationSettings settings;

    public static synchronized BackupStore getBackupStore() {
        if (backupStore == null) {
            backupStore = new BackupStore(AppContext.getContext());
        }
        return backupStore;
    }

    public static synchronized NotificationSettings getSettings() {
        if (settings == null) {
            settings = new NotificationSettings(AppContext.getContext());
        }
        return settings;
    }

    /**
     * Whether the app keeps a permanent notification in the status bar.
     */
    public static class NotificationSettings {
        private final SharedPreferences prefs;

        NotificationSettings(Context context) {
            prefs = context.getSharedPreferences("dalveno.notification", Context.MODE_PRIVATE);
        }

        public boolean isPermanentEnabled() {
            return prefs.getBoolean("permanent", false);
        }

        public void setPermanentEnabled(boolean enabled) {
            prefs.edit().putBoolean("permanent", enabled).apply();
        }
    }
}
