// Stand-in for Google Places' GeoDataClient: without Play services every query completes with PlayServicesNotAvailableException.
package ai.evroza.videochat;

public class PlaceSearchClient {

    public ConfigResult<PlaceQueryResult> queryPlace(String query) {
        ConfigResult<PlaceQueryResult> result = new ConfigResult<>();
        result.setException(new PlayServicesNotAvailableException(1));
        return result;
    }
}
