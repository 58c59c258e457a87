// Stand-in for Play services' LocationResult (location service, not rebuilt): a batch of locations.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> mLocations;

    public LocationResult(List<Location> locations) {
        mLocations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /** The locations, oldest first. */
    public List<Location> a() {
        return mLocations;
    }

    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
