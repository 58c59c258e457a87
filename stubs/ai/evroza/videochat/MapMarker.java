// Stand-in for Google Maps' Marker: the options it was added with.
package ai.evroza.videochat;

import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarker {
    public final MarkerOptions options;

    public MapMarker(MarkerOptions options) {
        this.options = options;
    }
}
