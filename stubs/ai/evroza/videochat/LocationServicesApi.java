// Stand-in for Play services' LocationServices: clients backed by the device's LocationManager.
package ai.evroza.videochat;

import android.content.Context;

public final class LocationServicesApi {

    private LocationServicesApi() {
    }

    public static FusedLocationClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationClient(context);
    }

    public static FusedLocationClient getFusedLocationClient(Context context) {
        return getFusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
