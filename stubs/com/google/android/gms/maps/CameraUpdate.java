// Stand-in for Google Maps' CameraUpdate: where the camera is to go (a point and zoom, or bounds with padding).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;
    public final int padding;

    public CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target != null ? target : (bounds != null ? bounds.getCenter() : null);
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
