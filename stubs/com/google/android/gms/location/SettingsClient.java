// Stand-in for Play services' SettingsClient: checks the device's own location providers instead.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import ai.evroza.videochat.SmsTask;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Succeeds when GPS or network location is on, else fails. */
    public SmsTask<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        SmsTask<LocationSettingsResponse> task = new SmsTask<>();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager != null
                && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (enabled) {
            task.setResult(new LocationSettingsResponse());
        } else {
            task.setException(new IllegalStateException("location is turned off"));
        }
        return task;
    }
}
