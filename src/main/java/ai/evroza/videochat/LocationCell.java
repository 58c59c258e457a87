/*
 * Shows a location message as a chat cell with an address, an optional place name and an embedded
 * Google MapView, or a fallback image when Play Services are missing. The constructor checks Play
 * Services once and, if they are present, creates the MapView and requests the map asynchronously.
 * Both onMapReady and bindData move the camera to the last bound entry, so whichever of the two
 * runs second centers the map. Lifecycle calls reach the MapView only when it exists and Play
 * Services are available. Taps open a LocationViewer fragment or an external map app, and long
 * presses show a delete and forward menu.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LocationEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.lang.ref.WeakReference;

public class LocationCell extends BaseMessageCell implements OnMapReadyCallback, View.OnClickListener, View.OnLongClickListener {
    public static final int SCREEN_MIN_SIZE;
    public static final int MAP_LARGE_SIZE;
    public static final int MAP_SMALL_SIZE;

    private boolean playServicesAvailable;

    private Context appContext;

    private ViewGroup container;
    private TextView addressText;
    private TextView descriptionText;
    GoogleMap googleMap;
    MapView mapView;
    private boolean mapReady;
    ImageView fallbackImage;
    protected ConversationAdapter cellHolder;
    private WeakReference<Bitmap> thumbnailRef;
    private int boundPosition = -1;
    private MessageEntry boundEntry = null;

    static {
        int screenHeight = DisplayUtils.getScreenHeight();
        int screenWidth = DisplayUtils.getScreenWidth();
        SCREEN_MIN_SIZE = Math.min(screenHeight, screenWidth);
        MAP_LARGE_SIZE = (int) (Math.min(screenHeight, screenWidth) * 0.7);
        MAP_SMALL_SIZE = (int) (Math.min(screenHeight, screenWidth) * 0.1);
    }

    public LocationCell(Context context, LayoutInflater inflater, long viewId) {
        super(context, inflater, 26, viewId);
        this.googleMap = null;
        this.mapView = null;
        this.mapReady = false;
        this.cellHolder = null;
        this.thumbnailRef = null;
        this.boundEntry = null;
        // Checked only here, so the map or fallback choice stays fixed for the cell's whole life.
        this.playServicesAvailable = PlayServices.checkPlayServices();
        this.appContext = context;
        View contentView = inflater.inflate(R.layout.hh, null);
        container = (ViewGroup) contentView.findViewById(R.id.ag9);
        addressText = (TextView) contentView.findViewById(R.id.amr);
        descriptionText = (TextView) contentView.findViewById(R.id.bj);
        mapView = (MapView) contentView.findViewById(R.id.a98);
        fallbackImage = (ImageView) contentView.findViewById(R.id.u9);
        setContentView(contentView);
        container.setOnClickListener(this);
        View holderView = contentView.findViewById(R.id.a97);
        holderView.setOnClickListener(this);
        holderView.setOnLongClickListener(this);
        contentView.setOnLongClickListener(this);
        // The MapView gets a null Bundle because no saved state is kept, and getMapAsync registers
        // this cell as the callback that later receives the map.
        if (this.mapView != null && this.playServicesAvailable) {
            this.mapView.onCreate((Bundle) null);
            this.mapView.getMapAsync(this);
        }
    }

    @Override
    public boolean bindData(ConversationAdapter linkQuoteSign, MessageEntry messageEntry, int position, ContactManager contactStore,
            MessageStore accountListener, CircularDeque<MessageEntry> imageCache, ContactEntry contactEntry, Bitmap bitmap,
            long messageQuoteMark) {
        setCellMode(contactEntry == null ? false : messageEntry.senderHid.equals(contactEntry.account));
        int i = this.boundPosition;
        this.boundPosition = position;
        // Stored before any camera move so that onMapReady, if it fires after this bind, still
        // centers on this message.
        this.boundEntry = messageEntry;
        LocationEntry locationEntry = messageEntry.location;
        bindCell(linkQuoteSign, messageEntry, position, contactStore, imageCache, contactEntry, bitmap);
        container.setTag(messageEntry);
        this.cellHolder = linkQuoteSign;
        // An empty address shows a bracketed placeholder string in place of the address.
        if (TextUtils.isEmpty(locationEntry.address)) {
            addressText.setText("[" + AppContext.get().getResources().getString(R.string.a63) + "]");
        } else {
            addressText.setText(locationEntry.address);
            addressText.setVisibility(View.VISIBLE);
        }
        // An empty name hides the description line, so a reused cell does not show the previous
        // message's name.
        if (TextUtils.isEmpty(locationEntry.name)) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setText(locationEntry.name);
            descriptionText.setVisibility(View.VISIBLE);
        }
        if (this.playServicesAvailable) {
            mapView.setVisibility(View.VISIBLE);
            // On a first bind the map may not be ready yet; the camera move then waits for
            // onMapReady. The map is cleared so a reused cell keeps nothing drawn for the previous
            // message.
            if (this.googleMap != null && this.mapReady) {
                this.googleMap.clear();
                if (this.boundEntry != null) {
                    moveCameraTo(this.googleMap, this.boundEntry);
                }
            }
        } else {
            // Without Play Services the map is hidden and the fallback image shown; with them, the
            // fallback is hidden only once onMapReady runs.
            mapView.setVisibility(View.GONE);
            fallbackImage.setVisibility(View.VISIBLE);
        }
        return true;
    }

    public void updateNameIcon() {
        if (DebugFlags.enabled) {
            Logger.info("[ROWAN] GooglePlay Services Available:" + this.playServicesAvailable);
        }
        // With Play Services but an empty bindedUuid, neither branch runs and the tap does
        // nothing.
        if (this.playServicesAvailable && !TextUtils.isEmpty(this.bindedUuid)) {
            Bundle bundle = new Bundle();
            bundle.putString("key_location_msg_uuid", this.bindedUuid);
            DalvenoContainerActivity.presentFragmentWithAnim(this.activity, LocationViewer.class, bundle, 1);
        } else if (!this.playServicesAvailable && this.messageEntry != null) {
            // Without Play Services the location is handed to an external map app
            LocationViewer.openMapApp(this.activity, this.messageEntry.location);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps open the location only while the user may act in this conversation.
        if (this.conversationAdapter.isFriend()) {
            updateNameIcon();
        }
    }

    @Override
    protected void sendEntry(MessageEntry entry) {
        // Resends through MessageActions with its flag argument set to true.
        MessageActions.getInstance().sendMessageWithFlag(true, entry);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed when the user may not act here.
        if (!this.conversationAdapter.isFriend()) {
            return false;
        }
        // A visible reward icon adds DONATE to the usual delete and forward actions.
        if (this.rewardIcon.getVisibility() == View.VISIBLE) {
            showActionMenu(getContext(), this.messageEntry, BaseMessageCell.MessageAction.DELETE, BaseMessageCell.MessageAction.FORWARD, BaseMessageCell.MessageAction.DONATE);
            return true;
        }
        showActionMenu(getContext(), this.messageEntry, new BaseMessageCell.MessageAction[] {BaseMessageCell.MessageAction.DELETE, BaseMessageCell.MessageAction.FORWARD});
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Runs once the MapView hands over its map, which may happen after one or more binds have
        // already run.
        fallbackImage.setVisibility(View.GONE);
        // MapsInitializer is set up with the application context before the map is stored and
        // used.
        MapsInitializer.initialize(AppContext.get());
        googleMap = map;
        mapReady = true;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (boundEntry != null) {
            moveCameraTo(googleMap, boundEntry);
        }
    }

    /**
     * Centers on the entry's coordinates at zoom 13. A null location leaves the camera where it
     * is, but the map type is set either way, and nothing happens at all without Play Services.
     */
    private void moveCameraTo(GoogleMap googleMapHandle, MessageEntry messageEntry) {
        if (!this.playServicesAvailable) {
            return;
        }

        LocationEntry locationEntry = messageEntry.location;
        if (locationEntry != null) {
            googleMapHandle.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationEntry.latitude, locationEntry.longitude), 13.0f));
        }
        // 1 is the normal map type
        googleMapHandle.setMapType(1);
    }

    /**
     * Each lifecycle method below forwards to the matching MapView call only when the view exists
     * and Play Services are available, which matches the condition under which the constructor
     * created it.
     */
    @Override
    public void onResume() {
        if (this.mapView != null && this.playServicesAvailable) {
            this.mapView.onResume();
        }
    }

    @Override
    public void onStart2() {
        if (this.mapView != null && this.playServicesAvailable) {
            this.mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        if (this.mapView != null && this.playServicesAvailable) {
            this.mapView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (this.mapView != null && this.playServicesAvailable) {
            this.mapView.onDestroy();
        }
    }

    /**
     * Forwards to MapView.onLowMemory under the same guard as the lifecycle calls.
     */
    @Override
    public void cancelSendTimeout() {
        if (this.mapView != null && this.playServicesAvailable) {
            this.mapView.onLowMemory();
        }
    }
}
