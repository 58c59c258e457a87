// Stand-in for Google Places' Places entry point: hands out the place clients.
package ai.evroza.videochat;

import android.content.Context;

public class PlacesApi {

    public static PlaceSearchClient getPlaceSearchClient(Context context, Object options) {
        return new PlaceSearchClient();
    }

    public static PlaceDetectionClient getPlaceDetectionClient(Context context, Object options) {
        return new PlaceDetectionClient();
    }
}
