// Stand-in for Google Places' GeoDataClient: without Play services every query completes with GooglePlayServicesNotAvailableException.
package com.google.android.gms.location.places;

import ai.evroza.videochat.ConfigResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class GeoDataClient {

    public ConfigResult<PlaceBuffer> queryPlace(String query) {
        ConfigResult<PlaceBuffer> result = new ConfigResult<>();
        result.setException(new GooglePlayServicesNotAvailableException(1));
        return result;
    }
}
