package ai.evroza.videochat;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalveno.ui.call.map.LocationEntry;

/**
 * Location source built on the platform LocationManager.
 */
public class SystemLocationProvider extends LocationProvider implements LocationListener {
    private LocationManager locationManager;

    @Override
    protected void startUpdates() {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        Location last = null;

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (networkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            if (last == null) {
                last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        // The passive provider is used only when both GPS and network are disabled.
        if (!gpsEnabled && !networkEnabled) {
            boolean passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            if (passiveEnabled) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, this);
                last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }

        // Sends the cached fix through the same path as live updates, so listeners get a position
        // without waiting for the first update.
        if (last != null) {
            onLocationChanged(last);
        }
    }

    @Override
    protected void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is reported as an error rather than as an entry.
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
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void init(Context context) {
        // Must run before startUpdates, which relies on locationManager.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        MapInitializer.initialize(context);
    }
}
