// Stand-in for Google Places' Places entry point: hands out the place clients.
package com.google.android.gms.location.places;

import android.content.Context;


public class Places {

    public static GeoDataClient getGeoDataClient(Context context, Object options) {
        return new GeoDataClient();
    }

    public static PlaceDetectionClient getPlaceDetectionClient(Context context, Object options) {
        return new PlaceDetectionClient();
    }
}
