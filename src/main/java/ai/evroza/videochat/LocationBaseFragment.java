/*
 * Lets the user pick a nearby place and send it as a location message. searchNearby shows a
 * spinner and arms a 30-second timeout. On a worker it builds a list headed by the given position,
 * geocoded when no name or address is given, and fetches up to 15 venues around it. The parsed
 * list is posted to the main thread and shown. The header item becomes the default selection until
 * selectItem replaces it, and a tap on the pin sends the selection and leaves the page. The
 * searching flag and timeoutHandler are shared by the UI thread and the network callbacks.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;

import com.github.clans.fab.FloatingActionMenu;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LocationEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.location.YCLocationListItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LocationBaseFragment extends BaseContainerFragment implements View.OnClickListener {
    public View rootView;
    /**
     * -1 means nothing is selected; addLocationItem sets 0 when it adds the header item.
     */
    public int selectedIndex = -1;
    public double selectedLat;
    public double selectedLng;
    /**
     * Read from the fragment arguments and stored as the outgoing message's senderId.
     */
    public String peerHid;
    public ImageView pinIcon;
    public RecyclerView recyclerView;
    public LocationListAdapter adapter;
    public YCLocationListItem selectedItem = null;
    /**
     * Set only once, to the first item added across all searches.
     */
    public YCLocationListItem firstItem = null;
    public boolean requested = false;
    /**
     * True while a venue request is in flight; fetchVenues starts no new request until a callback
     * resets it.
     */
    private boolean searching = false;
    public Button retryButton;
    public ViewGroup resultContainer;
    public ViewStub emptyStub;
    public ViewStub errorStub;
    /**
     * Carries message 3, the search timeout that showProgress posts.
     */
    private Handler timeoutHandler;
    public FloatingActionMenu actionMenu;
    public CircularProgressView progressView;

    public LocationBaseFragment() {
        // Bound to the main looper, so the timeout runs on the UI thread whatever thread built the
        // fragment.
        this.timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A timeout that arrives after the host activity is gone or finishing is ignored.
                if (LocationBaseFragment.this.hostActivity == null || LocationBaseFragment.this.hostActivity.isFinishing()) {
                    return;
                }
                switch (msg.what) {
                    case 3: {
                        LocationBaseFragment.this.onTimeout();
                        break;
                    }
                }
            }
        };
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        super.setupTitleBar(activity, appBarLayout, titleBar);
        titleBar.setTitle(R.string.a67);
        titleBar.setNavigationIcon(R.drawable.apl);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        titleBar.setPositiveIcon(R.drawable.ah3);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveClick();
            }
        });
    }

    /**
     * Does nothing here; it is what the title bar's positive button calls.
     */
    public void onPositiveClick(){

    }

    @Override
    protected int getPresentType() {
        return 3;
    }

    private void onTimeout() {
        showEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            peerHid = args.getString("key_peer_hid_location_fragment");
        }
        // Inflated without a parent, so the layout attributes on the XML root are not applied.
        rootView = inflater.inflate(R.layout.nd, null);
        recyclerView = (RecyclerView) rootView.findViewById( R.id.a5q);

        progressView = (CircularProgressView) rootView.findViewById(R.id.ae9);
        actionMenu = (FloatingActionMenu) rootView.findViewById(R.id.ayy);
        pinIcon = (ImageView) rootView.findViewById(R.id.ne);
        retryButton = (Button) rootView.findViewById(R.id.ayz);
        resultContainer = (ViewGroup)rootView.findViewById(R.id.az0);
        retryButton.setOnClickListener(this);
        pinIcon.setOnClickListener(this);
        // The override logs an IndexOutOfBoundsException from super.onLayoutChildren instead of letting it
        // propagate.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Logger.debugWithThrowable( "meet a IOOBE in RecyclerView", e);
                }
            }
        });

        View head = rootView.findViewById(R.id.qv);
        ViewGroup.LayoutParams params = head.getLayoutParams();
        if (params != null) {
            // The header is 38% of the screen height, multiplied before dividing to keep integer
            // precision: a 1920 px screen gives 72960 / 100 = 729 px.
            params.height = (DisplayUtils.getScreenHeight() * 38) / 100;
            head.setLayoutParams(params);
        }

        // Menu clicks are passed on only while the host activity is alive.
        bindMenu(actionMenu);
        emptyStub = (ViewStub) rootView.findViewById(R.id.a0b);
        errorStub = (ViewStub) rootView.findViewById(R.id.zr);
        return rootView;
    }

    private void bindMenu(FloatingActionMenu actionMenu) {
        actionMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostActivity != null && !hostActivity.isFinishing()) {
                    onMenuButtonClick();
                }
            }
        });
    }

    /**
     * Empty here; bindMenu calls it when the menu button is tapped.
     */
    public void onMenuButtonClick() {

    }


    /**
     * Builds the message on the calling thread, taking address and name from selectedItem when one
     * exists; the coordinates come from the arguments.
     */
    public void sendLocation(double lat, double lng) {
        final MessageEntry message = new MessageEntry();

        message.uuid = UUID.randomUUID().toString();
        message.type = 26;
        message.mimeType = "application/location";
        message.timestamp = System.currentTimeMillis();
        message.subType = 1;
        message.direction = 5;
        message.senderId = peerHid;

        message.location = new LocationEntry();
        if (selectedItem != null) {
            message.location.address = selectedItem.address;
            message.location.name = selectedItem.district;
        }

        message.location.longitude = lng;
        message.location.latitude = lat;
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The sender hid is filled in off the UI thread; with no login or no hid the
                // message is dropped without notice.
                LoginEntry loginEntry = ServiceLocator.getLoginService().getLoginEntry();
                if (loginEntry == null || loginEntry.hid == null) {
                    return;
                }
                message.senderHid = loginEntry.hid;
                MessageActions.getInstance().sendRecordedMessage(message);
            }
        });
        // Leaves the page at once, without waiting for the send.
        presentDefault();
    }

    public void animatePin() {
        float pinY = pinIcon.getTranslationY();
        // Bounces the pin 25 px up and back to its starting offset over 500 ms.
        ObjectAnimator a = ObjectAnimator.ofFloat(pinIcon, "translationY", new float[]{pinY, pinY - 25.0f, pinY});
        a.setDuration(500);
        a.start();
    }

    public void showProgress() {
        ThreadUtils.ensureUiThread();
        // Arms the timeout: unless showResults or showEmpty removes message 3 within 30000 ms,
        // onTimeout shows the empty view.
        timeoutHandler.sendEmptyMessageDelayed(3, 30000);
        progressView.startAnimation();
        progressView.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
    }

    public void showResults() {
        ThreadUtils.ensureUiThread();
        // Cancels the pending timeout so it cannot replace the results with the empty view.
        timeoutHandler.removeMessages(3);
        progressView.stopAnimation();
        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.INVISIBLE);
    }

    public void showEmpty() {
        ThreadUtils.ensureUiThread();
        // Also the timeout's own path; it drops any further timeout messages left by repeated
        // showProgress calls.
        timeoutHandler.removeMessages(3);
        progressView.stopAnimation();
        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        resultContainer.setVisibility(View.VISIBLE);
    }

    public void showList(List<YCLocationListItem> list) {
        ThreadUtils.ensureUiThread();
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }
        // A null or empty list, or no adapter, leaves the spinner up until the 30-second timeout
        // shows the empty view.
        if (adapter != null && list != null && list.size() > 0) {
            showResults();
            adapter.items = list;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Example: lat 1.5 and lng 2.25 give ll=1.5,2.25; the v parameter is the current date as
     * yyyyMMdd in the US locale.
     */
    public String buildSearchUrl(Double lat, Double lng) {
        String version = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String latLng = lat + "," + lng;
        return "https://api.foursquare.com/v2/venues/search?client_id=" +
                "YOUR_FOURSQUARE_CLIENT_ID&" +
                "client_secret=YOUR_FOURSQUARE_CLIENT_SECRET" +
                "&v=" + version + "&ll=" + latLng + "&limit=15&radius=500";
    }

    private YCLocationListItem geocodeAddress(double lat, double lng, boolean specialLocation, int resId) {
        // Geocoder lookups block, so this runs on the worker that searchNearby starts.
        Geocoder geocoder = new Geocoder(AppContext.get(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Up to 5 candidates are requested and only the first is used; any exception leaves
            // addresses null, so the method returns null and no header item is added.
            addresses = geocoder.getFromLocation(lat, lng, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (addresses == null || addresses.size() <= 0) {
            return null;
        }
        Address address = addresses.get(0);
        // For a special location the name is blank and the string from resId goes into the last
        // argument.
        if (specialLocation) {
            return createItem("", "", address.getAddressLine(0), "", lat, lng, AppContext.get().getString(resId));
        }
        return createItem("", address.getFeatureName(), address.getAddressLine(0), "", lat, lng, "");
    }

    public void searchNearby(final Double lat, final Double lng, final String name, final String address, final boolean specialLocation, final int resId) {
        // When offline, a snackbar appears and neither the spinner nor the timeout starts.
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(hostActivity, R.string.n1, 0);
            return;
        }
        // Runs on the caller's thread, which must be the UI thread because showProgress checks it.
        showProgress();

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The header item is added first, so it sits at index 0 ahead of the venues.
                ArrayList<YCLocationListItem> list = new ArrayList<>();
                addLocationItem(lat, lng, list, name, address, specialLocation, resId);
                fetchVenues(lat, lng, list);
            }
        });
    }

    private void addLocationItem(Double lat, Double lng, List<YCLocationListItem> list,
                                 String name, String address, boolean specialLocation, int resId) {
        YCLocationListItem item;
        // The position is geocoded only when name and address are both empty; one non-empty value
        // is enough to build the item directly.
        if (TextUtils.isEmpty(address) && TextUtils.isEmpty(name)) {
            item = geocodeAddress(lat, lng, specialLocation, resId);
        } else {
            item = createItem("", name, address, "", lat, lng, "");
        }
        if (item != null) {
            list.add(item);
            if (firstItem == null) {
                firstItem = item;
            }
            // Every header item added becomes the selection at index 0, replacing any earlier one.
            selectedItem = item;
            selectedIndex = 0;
        }
    }

    private void fetchVenues(Double lat, Double lng, final List<YCLocationListItem> list) {
        String venueUrl;
        // Expected to run off the UI thread, as searchNearby arranges.
        ThreadUtils.ensureNonUiThread();
        // A call made while a request is pending returns without fetching, and its list, header
        // item included, is never shown.
        if (!searching) {
            searching = true;
            venueUrl = buildSearchUrl(lat, lng);

            Request request = new Request.Builder()
                    .url(venueUrl)
                    .method("GET", null)
                    .build();

            OkHttpClient client = new OkHttpClient();
            // enqueue runs the request and its callbacks on OkHttp's own threads, which is where
            // searching is reset.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure only the flag is reset; nothing is shown, and the timeout later
                    // brings up the empty view.
                    searching = false;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    searching = false;
                    if (!response.isSuccessful()) {
                        response.close();
                    }
                    if (response.isSuccessful()) {
                        String jsonString = response.body().string();
                        try {
                            JSONObject object = new JSONObject(jsonString);
                            JSONObject responseJson = object.getJSONObject("response");
                            JSONArray jsonArray = responseJson.getJSONArray("venues");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject venueItem = jsonArray.getJSONObject(i);
                                // Venues with no location object, or missing lat or lng (optDouble
                                // then gives NaN), are skipped.
                                JSONObject itemLocation = venueItem.optJSONObject("location");
                                if (itemLocation == null) {
                                    continue;
                                }
                                final double itemLat = itemLocation.optDouble("lat");
                                final double itemLng = itemLocation.optDouble("lng");
                                if (Double.isNaN(itemLat) || Double.isNaN(itemLng)) {
                                    continue;
                                }
                                String itemAddress = itemLocation.optString("address");
                                // Without a street address, country and city are joined by a
                                // space; if both are absent, optString yields empty strings and
                                // the address is a single space.
                                if (TextUtils.isEmpty(itemAddress)) {
                                    itemAddress = itemLocation.optString("country") + " "
                                            + itemLocation.optString("city");
                                }
                                YCLocationListItem item = createItem(venueItem.optString("id"), venueItem.optString("name"), itemAddress, "", itemLat, itemLng, "");
                                list.add(item);
                            }
                            // The list holds the header item followed by the venues and is handed
                            // to the UI thread for display.
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    showList(list);
                                }
                            });
                        } catch (JSONException e) {
                            // A malformed body is only printed; the list is not shown and the
                            // timeout fires.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Ignores null; otherwise records the item, its coordinates and its position.
     */
    public void selectItem(YCLocationListItem item, int position) {
        if (item != null) {
            selectedLat = item.latitude;
            selectedLng = item.longitude;
            selectedIndex = position;
            selectedItem = item;
        }
    }

    /**
     * Changes only the index, not selectedItem, then refreshes every row.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public YCLocationListItem createItem(String id, String name, String address, String district, double lat, double lng, String photo) {
        YCLocationListItem item = new YCLocationListItem(1);
        item.title = id;
        item.address = name;
        item.latitude = lat;
        item.longitude = lng;
        item.district = address;
        item.city = district;
        item.photoUrl = photo;
        return item;
    }

    /** A tap on the pin sends the chosen place: the one tapped in the list, else the first one found. */
    @Override
    public void onClick(View v) {
        if (v == pinIcon && selectedItem != null) {
            sendLocation(selectedItem.latitude, selectedItem.longitude);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            recyclerView.setOnTouchListener(null);
        }

        // Removes a queued timeout and drops the handler, so the timeout cannot fire after the
        // fragment is destroyed.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(3);
            timeoutHandler = null;
        }
    }

    @Override
    public String getPageName() {
        return "YCLocationBaseFragment";
    }
}
