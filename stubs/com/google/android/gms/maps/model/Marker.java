// Stand-in for Google Maps' Marker: the options it was added with.
package com.google.android.gms.maps.model;


public class Marker {
    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
