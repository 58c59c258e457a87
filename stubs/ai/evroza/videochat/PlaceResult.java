// Stand-in for Google Places' Place: a named place at a position.
package ai.evroza.videochat;

import com.google.android.gms.maps.model.LatLng;

public class PlaceResult {
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    public PlaceResult(CharSequence name, CharSequence address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
