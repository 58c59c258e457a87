// Stand-in for Google Maps' OnMapReadyCallback: told when a map is ready.
package ai.evroza.videochat;

public interface MapLifecycle {
    void onMapReady(GoogleMapHandle map);
}
