// Stand-in for Play services' LocationCallback (location service, not rebuilt): receives location batches.
package com.google.android.gms.location;


public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
