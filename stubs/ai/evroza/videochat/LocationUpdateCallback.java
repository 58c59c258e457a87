// Stand-in for Play services' LocationCallback (location service, not rebuilt): receives location batches.
package ai.evroza.videochat;

import com.google.android.gms.location.LocationResult;

public abstract class LocationUpdateCallback {
    public void onLocationResult(LocationResult result) {
    }
}
