/*
 * Returns the first push provider that reports itself available, trying Xiaomi before GCM. It
 * records the chosen type in the push statistics settings when they exist, and returns null if
 * neither provider is available. An error while building or checking a provider is logged, and the
 * next one is tried.
 */
package ai.evroza.videochat;

import android.content.Context;

public class PushServiceFactory {

    public static PushService create(Context context, Preferences preferences) {

        // step 1. xiaomi first
        try {
            PushService xiaomi = new XiaomiPushService(context, preferences);
            // XiaomiPushService.isAvailable always returns false, so GCM is chosen whenever Play
            // Services are ready.
            if (xiaomi.isAvailable()) {
                Preferences pushStatisticsPreferences = ServiceLocator.getServiceSettings("dalveno.svc.push.statstics");
                if (null != pushStatisticsPreferences) {
                    pushStatisticsPreferences.putString("key.push.statstics.EXTERNAL_PUSH_TYPE", "xiaomi");
                }
                return xiaomi;
            }
        }
        catch (Throwable t) {
            Logger.info("error create xiaomi push, ignored");
        }

        // step 2. gcm next
        try {

            PushService gcm = new GcmPushService(context, preferences);
            if (gcm.isAvailable()) {
                Preferences pushStatisticsPreferences = ServiceLocator.getServiceSettings("dalveno.svc.push.statstics");
                if (null != pushStatisticsPreferences) {
                    pushStatisticsPreferences.putString("key.push.statstics.EXTERNAL_PUSH_TYPE", "gcm");
                }

                return gcm;
            }
        }
        catch (Throwable t) {
            Logger.info("error create google gcm, ignored");
        }

        return null;
    }
}
