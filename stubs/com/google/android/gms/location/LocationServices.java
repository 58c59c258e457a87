// Stand-in for Play services' LocationServices: clients backed by the device's LocationManager.
package com.google.android.gms.location;

import android.content.Context;


public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
