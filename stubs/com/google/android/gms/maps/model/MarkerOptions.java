// Stand-in for Google Maps' MarkerOptions (maps rendering, not rebuilt): a marker's settings.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private Object mIcon;
    private boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /** The marker icon, as made by the app's icon factory. */
    public MarkerOptions icon(Object icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Object getIcon() {
        return mIcon;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}
