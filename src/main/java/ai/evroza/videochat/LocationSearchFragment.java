/*
 * Runs a map-and-list location picker. onCreateView adds a map fragment, and onMapReady registers
 * the camera listeners. It then either shows the location-services dialog, or checks permission,
 * enables the my-location layer and centres on the device's last known position with a nearby
 * search. After that, searches come from the autocomplete screen, the menu button, and camera idle
 * after a user gesture, and tapping a list item moves the camera. The map, the permission flag and
 * the device location are shared across these callbacks, and onDestroyView detaches every map
 * listener.
 */
package ai.evroza.videochat;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.PlaceDetectionClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.dalveno.ui.location.YCLocationListItem;

public class LocationSearchFragment extends LocationBaseFragment implements GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationChangeListener, OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private GoogleMap map;
    private PlaceDetectionClient placesClient;
    private GeoDataClient placeSearchClient;
    /**
     * The last target the camera was sent to, written by the device fix and by moveToLatLng.
     */
    private LatLng lastLatLng;
    private FusedLocationProviderClient locationClient;
    /**
     * Last fix from the fused provider; updateMyLocation clears it when permission is off.
     */
    private Location deviceLocation;
    /**
     * Set true by checkLocationPermission or by a granted request result; read by updateMyLocation
     * and fetchDeviceLocation to decide what to enable.
     */
    private boolean permissionGranted;
    /**
     * Dialog shown from onMapReady when location services are off; onDestroyView dismisses it and
     * drops the reference.
     */
    private AppDialog locationSubscription;
    private FrameLayout mapContainer;
    /**
     * Stops the autocomplete screen from opening twice. It is reset when the result for
     * request 1 arrives or when the screen cannot be launched.
     */
    private boolean searchPending = false;
    /**
     * Set when the user starts moving the map by gesture, so the next idle camera searches there.
     */
    private boolean cameraMovedByUser = false;

    @Override
    public void onPositiveClick() {
        if (!searchPending) {
            searchPending = true;
            try {
                // The bias box comes from onTimeout around the camera centre and is null if the
                // map is not ready yet. Request code 1 ties the result to the branch in
                // onActivityResult that clears searchPending.
                startActivityForResult(new PlaceAutocomplete.IntentBuilder(2).setBoundsBias(onTimeout()).build(activity), 1);
            } catch (GooglePlayServicesRepairableException e) {
                searchPending = false;
                Logger.info("e = " + e);
                // A repairable error shows the Play Services error dialog; the not-available case
                // below only logs.
                PlayServicesAvailability.getInstance().getErrorDialog(activity, e.getConnectionStatusCode(), 0).show();
            } catch (GooglePlayServicesNotAvailableException e) {
                searchPending = false;
                String message = "Google Play Services is not available: " + PlayServicesAvailability.getInstance().getErrorString(e.errorCode);
                Logger.info("e = " + message);
            }
            // The analytics event is logged on every tap that passes the guard, including when the
            // launch failed.
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "message", "location", "search");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 clears searchPending even on cancel, so the search screen can be opened again.
        if (requestCode == 1) {
            searchPending = false;
            // -1 is Activity.RESULT_OK; a cancelled or failed autocomplete shows nothing.
            if (resultCode == -1) {
                Place place = PlaceAutocomplete.getPlace(AppContext.getContext(), data);
                if (place != null) {
                    showPlace(place);
                }
            }
        } else if (requestCode == 986) {
            // Request 986 rechecks location services. If they are still off, the screen is left;
            // if they are on and the map exists, the menu returns and the permission and location
            // steps run again.
            if (!LocationHelper.isLocationEnabled(AppContext.getContext())) {
                presentDefault();
            } else {
                if (map != null) {
                    actionMenu.setVisibility(View.VISIBLE);
                    refreshMapState();
                }
            }
        }
    }

    /**
     * Builds a square bias box about 10 km across, centred on the camera. The corner distance is r
     * / sin 45° with r = 5, which gives 7.071 km. Going 7.071 km at 225° and at 45° moves 5 km on
     * each axis, so south-west lies about 5 / 111 = 0.045° lower in latitude and north-east 0.045°
     * higher. Returns null before the map is ready.
     */
    private LatLngBounds onTimeout() {
        if (map == null) {
            return null;
        }
        float searchRadius = 5;
        float offset = (float) (searchRadius / Math.sin(Math.PI / 4));
        LatLng center = map.getCameraPosition().target;
        LatLng southWest = offsetLatLng(offset, center, 225);
        LatLng northEast = offsetLatLng(offset, center, 45);
        return new LatLngBounds(southWest, northEast);
    }

    // shifts a position by a distance in km along a bearing in degrees, about 111 km per degree
    private LatLng offsetLatLng(float offset_km, LatLng offset_latlng, double offset_angleD) {
        double offset_angle = Math.PI * offset_angleD / 180;
        // Latitude moves by cos(bearing) and longitude by sin(bearing). The longitude step is
        // divided by cos(latitude) because degrees of longitude shrink away from the equator: at
        // 60° latitude, 5 km east is 5 / (111 × 0.5) ≈ 0.09°.
        double latOffset = Math.cos(offset_angle) * offset_km / 111;
        double lngOffest = offset_km * Math.sin(offset_angle) / (111 * Math.cos(offset_latlng.latitude * Math.PI / 180));
        double latFinal = offset_latlng.latitude + latOffset;
        double lngFinal = offset_latlng.longitude + lngOffest;
        return new LatLng(latFinal, lngFinal);
    }

    private void showPlace(Place place) {
        double lat = place.getLatLng().latitude;
        double lng = place.getLatLng().longitude;
        // Searches around the picked place with its name and address, then moves the camera there
        // and selects index 0.
        searchNearby(lat, lng, place.getName().toString(), place.getAddress().toString(), false, R.string.a64);
        LatLng latLng = new LatLng(lat, lng);
        moveToLatLng(latLng, 0);
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The inherited fields emptyStub, recyclerView and rootView are used only after
        // super.onCreateView has run.
        emptyStub.inflate();
        adapter = new LocationListAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        mapContainer = rootView.findViewById(R.id.a96);
        mapContainer.setVisibility(View.VISIBLE);

        // The place and location clients are built from the application context rather than from
        // this fragment's activity.
        placeSearchClient = Places.getGeoDataClient(AppContext.getContext(), null);
        placesClient = Places.getPlaceDetectionClient(AppContext.getContext(), null);
        locationClient = LocationServices.getFusedLocationProviderClient(AppContext.getContext());

        SupportMapFragment mapFragment = new SupportMapFragment();
        FragmentTransaction beginTransaction = activity.getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.a96, mapFragment);
        beginTransaction.commit();
        // The map fragment fills the a96 container made visible above. getMapAsync delivers the
        // map later to onMapReady, so map stays null until then.
        mapFragment.getMapAsync(this);
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMyLocationButtonClickListener(this);
        map.setOnMyLocationChangeListener(this);
        // Each listener set here is cleared in onDestroyView, so the map stops calling into this
        // fragment once its view is gone.
        map.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) this);
        map.setOnCameraMoveListener((GoogleMap.OnCameraMoveListener) this);
        map.setOnCameraMoveStartedListener((GoogleMap.OnCameraMoveStartedListener) this);
        map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);

        // With location services off, only the dialog and a hidden menu result. refreshMapState
        // then runs later, from onActivityResult or from the retry button.
        if (!LocationHelper.isLocationEnabled(AppContext.getContext())) {
            locationSubscription = DialogHelper.showLocationDialog(activity);
            actionMenu.setVisibility(View.INVISIBLE);
        } else {
            actionMenu.setVisibility(View.VISIBLE);
            refreshMapState();
        }
    }

    /**
     * Order matters. checkLocationPermission sets permissionGranted or starts a request, and the
     * next two calls read that flag. While a request is pending, fetchDeviceLocation does nothing,
     * and the permission result later calls updateMyLocation and, when granted, fetchDeviceLocation.
     */
    private void refreshMapState() {
        checkLocationPermission();

        updateMyLocation();
        fetchDeviceLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) {
            map.setOnMyLocationButtonClickListener((GoogleMap.OnMyLocationButtonClickListener) null);
            map.setOnMyLocationChangeListener((GoogleMap.OnMyLocationChangeListener) null);
            map.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) null);
            map.setOnCameraMoveListener((GoogleMap.OnCameraMoveListener) null);
            map.setOnCameraMoveStartedListener((GoogleMap.OnCameraMoveStartedListener) null);
            map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) null);
        }
        // The dialog is dismissed here so it does not outlive the view.
        DialogUtil.dismissDialog(locationSubscription);
        locationSubscription = null;
    }

    private void checkLocationPermission() {
        // Either fine or coarse location counts as granted (0 is PERMISSION_GRANTED). A request,
        // answered in onRequestPermissionsResult with code 32769, is made only when both are
        // missing. This method only ever sets the flag to true.
        if (ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != 0 && ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            PermissionHelper.requestFineLocationFragment(this, 32769);
        } else {
            permissionGranted = true;
        }
    }

    private void updateMyLocation() {
        if (map == null) {
            // Without a map the screen is left through presentDefault.
            presentDefault();
            return;
        }

        try {
            if (permissionGranted) {
                // setMyLocationEnabled can throw SecurityException if permission is missing at
                // runtime; the catch below only logs it.
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);
            } else {
                // Without permission, the location layer and controls are turned off and the device
                // position is cleared.
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                deviceLocation = null;
            }
        } catch (SecurityException e) {
            Logger.info("Exception: " + e.getMessage());
        }
    }

    private void fetchDeviceLocation() {
        try {
            if (permissionGranted) {
                locationClient.getLastLocation().addOnCompleteListener(activity, new CompletionListener<Location>() {
                    @Override
                    public void onComplete(ConfigResult<Location> result) {
                        if (result.isSuccessful()) {
                            deviceLocation = result.getResult();
                            Logger.info("Bram G42 mDeviceLocation = " + deviceLocation);
                            if (deviceLocation != null) {
                                LatLng latLng = new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude());
                                lastLatLng = latLng;
                                // Math.max(300, 200) is 300, so the camera animates for 300 ms to
                                // zoom 15; this matches animateCamera's 200 ms floor.
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15), Math.max(300, 200), null);
                                // Offline, the list shows its empty state instead of searching.
                                // Online, the search is centred on the device, and this is the
                                // only call here that passes true.
                                if (!NetworkChecker.isConnected()) {
                                    showEmpty();
                                } else {
                                    searchNearby(deviceLocation.getLatitude(), deviceLocation.getLongitude(), "", "", true, R.string.a65);
                                }

                            } else {
                                // A null fix or a failed task turns off the my-location button and
                                // the compass.
                                map.getUiSettings().setMyLocationButtonEnabled(false);
                                map.getUiSettings().setCompassEnabled(false);
                            }
                        } else {
                            map.getUiSettings().setMyLocationButtonEnabled(false);
                            map.getUiSettings().setCompassEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Logger.info("Exception: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void selectItem(final YCLocationListItem item, final int index) {
        super.selectItem(item, index);
        // if user clicks on an existing item in the recycler view
        if (item.latitude != 0.0d && item.longitude != 0.0d) {
            moveToLatLng(new LatLng(item.latitude, item.longitude), index);
        }
        // otherwise, user clicks on an item that is not attached with a position
        else {
            if (TextUtils.isEmpty(item.title)) {
                return;
            }

            placeSearchClient.queryPlace(item.title).addOnCompleteListener(activity, new CompletionListener<PlaceBuffer>() {
                @Override
                public void onComplete(ConfigResult<PlaceBuffer> result) {
                    if (result != null && result.isSuccessful()) {
                        PlaceBuffer placeSearchResult = result.getResult();
                        // The first returned place fills in the item's coordinates, so a later tap
                        // on the same item skips the lookup. The item then becomes selectedItem
                        // and the camera moves to it.
                        Place place = placeSearchResult.get(0);
                        if (place != null) {
                            item.latitude = place.getLatLng().latitude;
                            item.longitude = place.getLatLng().longitude;

                            selectedItem = item;
                            moveToLatLng(new LatLng(item.latitude, item.longitude), index);
                        }
                    }
                }
            });
        }
    }

    // animate camera to given latitude, longitude;
    // and select the item at index
    private void moveToLatLng(LatLng latLng, int index) {
        if (latLng == null) {
            return;
        }

        // Records the target, animates for 300 ms to zoom 15, then marks index as selected in the
        // base list.
        lastLatLng = latLng;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 15);
        animateCamera(update, 300, null);

        setSelectedIndex(index);
    }

    private void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback cancelCallback) {
        // Durations below 200 ms are raised to 200; the 300 ms used here stays 300.
        map.animateCamera(update, Math.max(durationMs, 200), cancelCallback);
    }

    @Override
    public void onMenuButtonClick() {
        if (map == null) {
            return;
        }

        // provide map center's latitude & longitude to search
        LatLng latLng = map.getCameraPosition().target;
        // Searches around the current camera centre, not the device position.
        searchNearby(latLng.latitude, latLng.longitude, "", "", false, R.string.a64);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker behaviour.
        return false;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map run its default move to the user's location.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array means the request was interrupted, so nothing changes.
        if (permissions.length == 0) {
            // request is cancelled
            return;
        }
        if (requestCode == 32769) {
            // With a live activity, a grant sets the flag and fetches the location, while a denial
            // leaves the flag as it is. A missing or finishing activity leaves the screen and
            // skips updateMyLocation.
            if (activity != null && !activity.isFinishing()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    fetchDeviceLocation();
                }
            } else {
                presentDefault();
                return;
            }
        }
        // Reached for any other request code and for both grant and denial, so the location layer
        // follows the current flag.
        updateMyLocation();
    }

    @Override
    public void onCameraIdle() {
        // The flag is set only by onCameraMoveStarted(1). It is cleared first, so one idle event gives
        // one search at the camera centre.
        if (cameraMovedByUser) {
            cameraMovedByUser = false;
            if (map != null) {
                LatLng latLng = map.getCameraPosition().target;
                searchNearby(latLng.latitude, latLng.longitude, "", "", false, R.string.a64);
            }
        }
    }

    @Override
    public void onCameraMoveStarted(int position) {
        // In the Maps API, 1 is the gesture reason. Moves started by animations or by API calls
        // leave the flag alone, so this fragment's own animateCamera calls trigger no search.
        if (position == 1) {
            cameraMovedByUser = true;
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == null) {
            return;
        }
        // Retry runs the permission and location steps again, but only once the map exists.
        if (view == retryButton && map != null) {
            refreshMapState();
        }
    }

    @Override
    public String getFragmentTag() {
        return "yc_location_fragment";
    }
}
