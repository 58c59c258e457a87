// Stand-in for Play services' BitmapDescriptorFactory (maps are not rendered here): names a marker
// icon by its drawable resource.
package com.google.android.gms.maps.model;


public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static Integer fromResource(int resId) {
        return resId;
    }
}
