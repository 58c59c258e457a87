// Stand-in for Google Maps' OnMapReadyCallback: told when a map is ready (never here, as no map renders).
package ai.evroza.videochat;

public interface MapLifecycle {
    void onMapReady(GoogleMapHandle map);
}
