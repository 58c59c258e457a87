/*
 * Shows the location carried by one chat message. The message id comes from the fragment
 * arguments. When Play Services is available, a map fragment is added, and its ready callback
 * loads the message on a background thread. Back on the main thread, permission is checked;
 * whether it is granted or denied, the address text and a fixed marker are shown. With permission,
 * the device's last position is also fetched so the camera can frame both points, and the floating
 * button hands the coordinates to an external map app or a browser.
 */
package ai.evroza.videochat;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentTransaction;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LocationEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class LocationViewer extends BaseFragment implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {
    private ViewStub locationStub;
    private FusedLocationProviderClient locationClient;
    private LocationEntry locationEntry;
    private String messageUuid;
    private TextView titleView;
    private TextView addressView;
    private GoogleMap googleMap;
    private FloatingActionButton navFab;
    /**
     * Read once when the fragment object is created. When false, no map fragment is added, so
     * onMapReady and every step after it never run.
     */
    private boolean mapSupported = PlayServices.checkPlayServices();
    /**
     * Null until requestLastLocation succeeds with a position; while it is null, moveCamera frames
     * only the entry.
     */
    private Location deviceLocation;
    private boolean locationLoaded = false;

    @Override
    protected void setupTitleBar(DalvenoContainerActivity containerActivity, AppBarLayout appBarLayout, final YCTitleBar yCTitleBar) {
        yCTitleBar.setTitle(R.string.a63);
        yCTitleBar.setNavigationIcon(R.drawable.ah1);
        yCTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon closes this screen through presentDefault.
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.nc, null);
        navFab = root.findViewById(R.id.xj);
        navFab.setOnClickListener(this);
        titleView = root.findViewById(R.id.art);
        addressView = root.findViewById(R.id.ars);
        locationStub = root.findViewById(R.id.a0b);
        Bundle bundle = getArguments();

        // Without arguments or a message id, the screen is left through presentDefault.
        if (bundle != null) {
            messageUuid = bundle.getString("key_location_msg_uuid");
            if (TextUtils.isEmpty(messageUuid)) {
                presentDefault();
            }
        } else {
            presentDefault();
        }

        if (mapSupported) {
            // The stub holds the a96 container that the map fragment replaces below. getMapAsync
            // then calls onMapReady once the map exists.
            locationStub.inflate();
            locationClient = LocationServices.getFusedLocationProviderClient(AppContext.getContext());

            SupportMapFragment mapFragment = new SupportMapFragment();
            FragmentTransaction beginTransaction = activity.getSupportFragmentManager().beginTransaction();
            beginTransaction.replace(R.id.a96, mapFragment);
            beginTransaction.commit();
            mapFragment.getMapAsync(this);
        }
        return root;
    }

    @Override
    public void onMapReady(GoogleMap googleMapHandle) {
        googleMap = googleMapHandle;
        // Loading waits for the map, so the marker and camera steps always have a map to use.
        loadEntry();
    }

    private void loadEntry() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. The stored copy is tried first, and loadMessage only
                // when none is stored; a null chat manager does nothing.
                AccountListener accountListener = ServiceLocator.getChatManager();
                if (accountListener != null) {
                    MessageEntry loadMessage = accountListener.loadStoredMessage(messageUuid);
                    if (loadMessage == null) {
                        loadMessage = accountListener.loadMessage(messageUuid);
                    }
                    // Only type 26 messages are shown; a missing message or another type leaves
                    // the screen. A matching message with no location does nothing further.
                    if (loadMessage != null && loadMessage.type == 26) {
                        locationEntry = loadMessage.location;
                        if (locationEntry != null) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // The permission step is posted back to the main thread and
                                    // skipped if the activity has gone in the meantime.
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    checkLocationPermission();
                                }
                            });
                        }
                    } else {
                        presentDefault();
                    }
                }
            }
        });
    }

    private void checkLocationPermission() {
        // Either fine or coarse permission is enough. A request with code 32769 is made only when
        // both are missing, and its answer comes back to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != 0 && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            PermissionHelper.requestFineLocationFragment(this, 32769);
        } else {
            showLocation();
        }
    }

    private void showLocation() {
        // Text is bound first, and the map steps follow only when maps are supported. addMarker
        // moves the camera to the entry at once, and the last-location callback moves it again
        // once a device position is known.
        if (locationEntry == null) {
            return;
        }
        bindEntry(locationEntry);
        if (mapSupported) {
            enableMyLocationLayer();
            requestLastLocation();
            addMarker(locationEntry);
        }
    }

    private void enableMyLocationLayer() {
        if (googleMap == null) {
            // Without a map the screen is left through presentDefault.
            presentDefault();
            return;
        }

        try {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        } catch (SecurityException e) {
            Logger.info("Exception: " + e.getMessage());
        }
    }

    private void requestLastLocation() {
        try {
            locationClient.getLastLocation().addOnCompleteListener(activity, new CompletionListener<Location>() {
                @Override
                public void onComplete(ConfigResult<Location> result) {
                    // Only a successful task with a non-null position updates deviceLocation and
                    // the camera; otherwise the view stays on the entry.
                    if (result.isSuccessful()) {
                        deviceLocation = result.getResult();
                        if (deviceLocation != null) {
                            moveCamera();
                        }
                    }
                }
            });
        } catch (SecurityException e) {
            Logger.info("Exception: " + e.getMessage());
        }
    }

    private void addMarker(LocationEntry location) {
        if (location == null) {
            return;
        }
        if (googleMap != null) {
            LatLng latLng = new LatLng(location.latitude, location.longitude);
            // The marker is fixed in place with the ags icon, and the camera moves right away,
            // framing only the entry unless a device fix is already held.
            googleMap.addMarker(new MarkerOptions().draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.ags)).position(latLng));
            moveCamera();
        }
    }

    private void bindEntry(LocationEntry location) {
        ThreadUtils.ensureUiThread();
        // The address becomes the title, with the a63 string as fallback, and the name fills the
        // second line, which is hidden when the name is empty. For example, an empty address with
        // a set name gives the a63 title with the name below.
        String title = location != null && !TextUtils.isEmpty(location.address)
                ? location.address : getString(R.string.a63);
        String name = location == null ? "" : location.name;
        titleView.setText(title);
        if (TextUtils.isEmpty(name)) {
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(name);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == 32769) {
            if (isActivityAlive()) {
                // On denial the text and marker are still shown, without the device position.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showLocation();
                } else if (locationEntry != null) {
                    bindEntry(locationEntry);
                    addMarker(locationEntry);
                }
            } else {
                // If the activity has gone, the screen is left instead of drawing.
                presentDefault();
            }
        }
    }

    private void moveCamera() {
        if (googleMap != null) {
            // Reads the locationEntry field; both callers are reached only after it is set.
            LatLng current = new LatLng(locationEntry.latitude, locationEntry.longitude);
            LatLng device = null;
            if (deviceLocation != null) {
                device = new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude());
            }
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder().include(current);
            if (device != null) {
                boundsBuilder.include(device);
            }
            // When location services are on and the points are not within 1 km, newLatLngBounds
            // fits every included point with 150 px padding. Since isNear returns false for a null
            // point, that is the entry alone when there is no device fix. When services are off,
            // or the device is within 1 km, the camera zooms to 15 on the entry.
            boolean near = isNear(current, device);

            if (LocationHelper.isLocationEnabled(AppContext.getContext()) && !near) {
                int padding = 150;
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                googleMap.moveCamera(update);
            } else {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(current, 15);
                googleMap.moveCamera(update);
            }
        }
    }

    private boolean isNear(LatLng latLng1, LatLng latLng2) {
        if (latLng2 == null || latLng1 == null) {
            return false;
        }
        // A null point is never near. Both degree differences are scaled by 111 km, longitude
        // included, and combined by Pythagoras. For example, differences of 0.005° and 0.005° give
        // 0.555 km each and about 0.785 km in all, which is near; 0.01° and 0 give 1.11 km, which
        // is not.
        double diffLat = Math.abs(latLng2.latitude - latLng1.latitude);
        double diffLng = Math.abs(latLng2.longitude - latLng1.longitude);

        // rough conversion to kilometres, about 111 km per degree
        diffLat = 111 * diffLat;
        diffLng = 111 * diffLng;

        double distance = Math.sqrt((diffLat * diffLat) + (diffLng * diffLng));
        if (distance < 1) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view == navFab) {
            // The floating button opens the entry's coordinates in a map app.
            openMapApp(activity, locationEntry);
        }
    }

    public static void openMapApp(final Activity activity, LocationEntry entry) {
        // A null entry or a missing or finishing activity does nothing, not even the analytics
        // event.
        if (entry == null) {
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // For 48.85, 2.35 the URI is geo:0,0?q=48.85,2.35; the query picks the point shown.
        final Uri uri = Uri.parse("geo:0,0?q=" + entry.latitude + "," + entry.longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Three targets are tried in turn: the Google Maps app with the geo URI, then any app that
        // takes the same URI, then a web map search in a browser. Each is launched only if
        // resolveActivity finds a handler.
        mapIntent.setPackage("com.google.android.apps.maps");
        try {
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(mapIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);

                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                } else {
                    Uri uriSearch = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + entry.latitude + "," + entry.longitude);

                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.setData(uriSearch);

                    if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(browserIntent);
                    } else {
                        if (DebugFlags.ENABLED) {
                            Logger.info("[MOLA] no browser on this device");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable during resolution or launch is swallowed and logged only when debug
            // flags are on, so the analytics event below is still sent.
            if (DebugFlags.ENABLED) {
                Logger.info("[MOLA] openMapAppException:" + e.getMessage());
            }
        }

        // Logged whenever entry and activity passed the checks above, whether or not any app
        // opened.
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "message", "location", "navi");
    }

    @Override
    public String getFragmentTag() {
        return "yc_location_detail_fragment";
    }
}
