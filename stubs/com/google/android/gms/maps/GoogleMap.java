// Stand-in for Google Maps' GoogleMap (maps rendering, not rebuilt): keeps the settings and listeners it is given; no map is drawn, so no listener is ever called.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onLocationChanged(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public static class CameraPosition {
        public final LatLng target;
        public final float zoom;

        public CameraPosition(LatLng target, float zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }

    public static class UiSettings {
        public boolean myLocationButtonEnabled;
        public boolean zoomControlsEnabled;
        public boolean compassEnabled;
        public boolean mapToolbarEnabled;

        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButtonEnabled = enabled;
        }

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }

        public void setCompassEnabled(boolean enabled) {
            compassEnabled = enabled;
        }

        public void setMapToolbarEnabled(boolean enabled) {
            mapToolbarEnabled = enabled;
        }
    }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private final java.util.List<Marker> markers = new java.util.ArrayList<>();
    private boolean myLocationEnabled;
    private int mapType = 1;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (update != null && update.target != null) {
            cameraPosition = new CameraPosition(update.target, update.zoom);
        }
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
    }
}
