// Stand-in for Play services' LocationSettingsRequest (location service, not rebuilt).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {

    private final List<LocationRequest> mRequests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        mRequests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    public List<LocationRequest> getLocationRequests() {
        return mRequests;
    }

    /** Builder: a(LocationRequest) adds a request, a() build. */
    public static final class a {
        private final List<LocationRequest> mRequests = new ArrayList<>();

        public a a(LocationRequest request) {
            if (request != null) {
                mRequests.add(request);
            }
            return this;
        }

        public LocationSettingsRequest a() {
            return new LocationSettingsRequest(mRequests);
        }
    }
}
