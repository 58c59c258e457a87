package ai.evroza.videochat;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.dalveno.ui.call.map.LocationEntry;

/**
 * Checks the device location settings before requesting fused updates. Any failure falls back to
 * the last known location.
 */
public class PlayServicesLocationProvider extends LocationProvider implements LocationListener {
    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private SettingsClient settingsClient;
    private com.google.android.gms.location.LocationCallback updateCallback;
    private FailureListener failureListener;
    private boolean requesting;

    public PlayServicesLocationProvider() {
    }

    @Override
    protected void startUpdates() {
        // Prevents stacking a second request. The flag is cleared by the first result batch, by
        // the fallback lookup, or when update removal completes.
        if (requesting) {
            return;
        }

        requesting = true;
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(new OnSmsSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse result) {
                        try {
                            // A SecurityException here, meaning location permission is missing, is
                            // logged, reported as an error and clears requesting.
                            fusedClient.requestLocationUpdates(locationRequest, updateCallback, null)
                                    .addOnFailureListener(failureListener);
                        } catch (SecurityException e) {
                            FileLogger.info("Get last location failed:" + e.getMessage());
                            requesting = false;
                            notifyError();
                        }
                    }
                })
                .addOnFailureListener(failureListener);
    }

    @Override
    protected void stopUpdates() {
        // requesting is reset only after removal completes, so a startUpdates call in between
        // returns early.
        fusedClient.removeLocationUpdates(updateCallback)
                .addOnCompleteListener(new CompletionListener<Void>() {
                    @Override
                    public void onComplete(SmsTask<Void> task) {
                        requesting = false;
                    }
                });
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            notifyError();
            return;
        }

        LocationEntry loct = new LocationEntry();
        loct.accuracy = location.getAccuracy();
        loct.altitude = location.getAltitude();
        loct.direction = location.getBearing();
        loct.latitude = location.getLatitude();
        loct.longitude = location.getLongitude();
        loct.speed = location.getSpeed();
        notifyListeners(loct);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    protected void init(Context context) {
        do {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
            settingsClient = LocationServices.getSettingsClient(context);

            locationRequest = LocationRequest.a();
            locationRequest.a(10000L);
            locationRequest.b(5000L);
            locationRequest.a(102);

            settingsClient = LocationServices.getSettingsClient(context);
            LocationSettingsRequest.a builder = new LocationSettingsRequest.a();
            builder.a(locationRequest);
            settingsRequest = builder.a();

            // Delivers only the first location in the batch with valid coordinates and drops the
            // rest. requesting is cleared after every batch, valid or not.
            updateCallback = new com.google.android.gms.location.LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    boolean done = false;
                    for (Location loc : locationResult.a()) {
                        if (isValidLocation(loc)) {
                            done = true;
                            onLocationChanged(loc);
                            break;
                        }
                    }
                    if (!done && DebugFlags.enabled) {
                        FileLogger.error("Don't have valid location!");
                    }

                    requesting = false;
                }
            };

            // The last-location fallback is requested before the error is inspected; the status
            // code only selects which debug message is logged.
            failureListener = new FailureListener() {
                @Override
                public void onFailure(Exception e) {
                    requestLastLocation();

                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case 8502:
                            if (DebugFlags.enabled) {
                                FileLogger.info("Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.");
                            }

                            break;
                        case 6:
                            if (DebugFlags.enabled) {
                                FileLogger.info("Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                            }
                    }
                }
            };
        } while (false);
    }

    // Falls back to the last known location when settings or updates fail.
    private void requestLastLocation() {
        try {
            fusedClient.getLastLocation()
                    .addOnCompleteListener(new CompletionListener<Location>() {
                        @Override
                        public void onComplete(SmsTask<Location> task) {
                            // A failed task, a null result or out-of-range coordinates all end in
                            // notifyError. requesting is cleared in every case.
                            if (task == null || !task.isSuccessful() || task.getResult() == null) {
                                notifyError();
                            } else {
                                Location location = task.getResult();
                                if (isValidLocation(location)) {
                                    onLocationChanged(location);
                                } else {
                                    notifyError();
                                }
                            }
                            requesting = false;
                        }
                    });
        } catch (SecurityException e) {
            // Without permission, the error is notified and requesting is cleared.
            FileLogger.error(e.getMessage());
            requesting = false;
            notifyError();
        }
    }

    /**
     * Checks ranges only, with inclusive bounds: latitude in [-90, 90] and longitude in [-180,
     * 180].
     */
    private boolean isValidLocation(Location loc) {
        if (loc == null) {
            return false;
        }

        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        if (lat < -90 || lat > 90) {
            return false;
        }

        if (lng < -180 || lng > 180) {
            return false;
        }

        return true;
    }
}
