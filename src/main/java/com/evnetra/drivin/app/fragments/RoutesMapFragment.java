/*
 * Shows the active route's addresses as colored markers on a MapView, draws a planned path fetched
 * from a directions endpoint and the driven track reported by TrackingService, and opens an
 * address's detail when its info window is tapped. onCreate loads the route, addresses and last
 * stored location from SessionCache and LocationPreferences, and onCreateView starts the MapView
 * and requests the map asynchronously. onMapReady then sets up the camera and markers, starts
 * updatePOD and binds the tracking service. updatePOD sends flagged addresses through PodApi and
 * then runs VehicleTask, whose callback onTaskCompleteRoutesTask refreshes the cache, redraws
 * paths and markers, and clears the isRefreshing guard. The marker-to-address map is shared by
 * drawing, visibility toggling and info window clicks, and every lifecycle callback must be
 * forwarded to the MapView.
 */
package com.evnetra.drivin.app.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.maps.android.ui.IconGenerator;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.activities.DetailAddressActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.PodApi;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.VehicleTask;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.PolylineDecoder;
import com.evnetra.drivin.app.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A {@link Fragment} that shows the route addresses on a map.
 */
public class RoutesMapFragment extends Fragment implements OnMapReadyCallback, VehicleTask.RoutesTaskFragmentListener,
        TrackingService.TrackerListener {

    public static final String TAG = RoutesMapFragment.class.getSimpleName();

    /**
     * Static lock shared by all instances; drawCurrentRoutes and onDirectionsFetchSuccess hold it
     * while copying points into their PolylineOptions.
     */
    private static final Object sLock = new Object();

    private MapView mMapView;
    /**
     * Null until onMapReady runs, so most drawing and camera methods return early while it is
     * unset.
     */
    private GoogleMap mGoogleMap;

    /**
     * Icon for the driver position marker, built in setMapReady and reused by every
     * drawCurrentLocation call.
     */
    private BitmapDescriptor mMarkerDescriptor;
    /**
     * At most one position marker exists at a time, because drawCurrentLocation removes this one
     * before adding the next.
     */
    private Marker mPositionMarker;

    /**
     * First route of the session's route list, read once in onCreate; its started and finished
     * flags and its scenario steer camera bounds, path fetching and deposit filtering.
     */
    private Route mRoute;
    /**
     * Starts as the session's address list, but drawMarkers may replace it with a filtered copy,
     * setAddressListShouldUpdateFalse reloads it from the cache and onTaskCompleteRoutesTask
     * replaces it with fresh data.
     */
    private ArrayList<Address> mAddressList;
    /**
     * Starts at the location stored in preferences and is replaced on each onLocationChanged after
     * the segment from the previous value has been drawn.
     */
    private Location mLastLocation;

    /**
     * Initial value comes from RoutesActivity; hideClosedOrders and showClosedOrders change it and
     * doShowMarker reads it.
     */
    private Boolean mShowClosedOrders;

    /**
     * Most recent task started by updatePOD; onDestroy detaches its listener so a late result is
     * not delivered here.
     */
    private VehicleTask mVehicleTask;

    /**
     * Guards updatePOD against overlapping refreshes: set when a refresh begins and cleared on a
     * PodApi failure, on VehicleTask completion or in onDestroy.
     */
    private boolean isRefreshing = false;

    /**
     * Filled by drawMarkers and emptied by deleteMarkers; info window clicks and visibility
     * updates look addresses up through it.
     */
    private HashMap<Marker, Address> mAddressHashMap = new HashMap<>();
    /**
     * Planned paths from the directions endpoint, removed by updateRoutes before a new fetch so
     * paths are not drawn over each other.
     */
    private List<Polyline> mPolylines = new ArrayList<>();
    /**
     * Driven track segments; cleared when the tracking service connects, before its stored
     * segments are redrawn.
     */
    private List<Polyline> mPolylinesCurrentRoute = new ArrayList<>();
    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected.
     */
    private TrackingService.LocalBinder mBinder;

    /**
     * Key of the sub-bundle that holds only MapView state, written in onSaveInstanceState and read
     * in initGoogleMap.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

    /**
     * Paddings are in pixels and passed to newLatLngBounds by setOverview and setCenter.
     */
    private static final int PADDING_OVERVIEW = 100;
    private static final int PADDING_CENTER = 100;
    /**
     * Initial camera tilt in degrees; a bearing of 0 keeps north up.
     */
    private static final int DEFAULT_TILT = 45;
    private static final int DEFAULT_BEARING = 0;

    /**
     * Traffic toggle; its tint shows whether the traffic layer is on.
     */
    private FloatingActionButton mFloatingActionButton;
    private FloatingActionButton fabMyLocation;
    // SYNC INFO
    private TextView mTextView_refreshedMessage;

    /**
     * Milliseconds since the epoch of the last successful VehicleTask result; 0 means none yet, so
     * refreshStatusSyncServer leaves the label empty.
     */
    private long lastRefreshedTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires the session cache to hold at least one route and the host activity to be
        // RoutesActivity, since both get(0) and the cast below would throw otherwise.
        super.onCreate(savedInstanceState);

        SessionCache cache = SessionCache.getCache(getActivity());
        mRoute = cache.getRouteList().get(0);
        mAddressList = cache.getAddressList();
        mShowClosedOrders = ((RoutesActivity) getActivity()).getShowClosedOrders();

        // Uses the stored location rather than a live fix, so the map can be centered before any
        // location update arrives.
        mLastLocation = getmLastLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_routes_map, container, false);

        // Shown while callApiCreateAddressScenarioId waits for the server and dismissed in its
        // callbacks.
        customProgressDialog = new CustomProgressDialog();

        // Gets the MapView from the XML layout and creates it
        mMapView = rootView.findViewById(R.id.mapview);

        // Must run after mMapView is assigned, since it forwards onCreate to it and asks for the
        // map.
        initGoogleMap(savedInstanceState);


        LinearLayout back_to_routes = rootView.findViewById(R.id.back_to_routes);
        back_to_routes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on setCustomListener having been called before the user taps back.
                mCustomListener.resetOldFragment();
            }
        });

        ImageView set_center = rootView.findViewById(R.id.set_center);
        set_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCenter();
            }
        });

        ImageView set_overview = rootView.findViewById(R.id.set_overview);
        set_overview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOverview();
            }
        });

        mFloatingActionButton = rootView.findViewById(R.id.mFloatingActionButton);
        fabMyLocation = rootView.findViewById(R.id.fabMyLocation);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTrafficLayer();
            }
        });

        fabMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCameraToCurrentLocation();
            }
        });

        mTextView_refreshedMessage = rootView.findViewById(R.id.mTextView_refreshedMessage);

        return rootView;
    }


    /**
     * Restores only the MapView sub-bundle; getMapAsync later calls onMapReady on this fragment.
     */
    private void initGoogleMap(Bundle savedInstanceState) {
        // *** IMPORTANT ***
        // MapView requires that the Bundle you pass contain _ONLY_ MapView SDK
        // objects or sub-Bundles.
        Bundle mapViewBundle = null;

        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }

        // The MapView must receive onCreate before getMapAsync and before the other lifecycle
        // forwards.
        mMapView.onCreate(mapViewBundle);
        mMapView.getMapAsync(this);
    }

    private void setMapReady() {

        // Built here rather than earlier because BitmapDescriptorFactory needs the Maps SDK to be
        // initialized, which the ready map guarantees.
        mMarkerDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);

        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.setBuildingsEnabled(true);

        // Start at the last stored location
        LatLng mLatLng = getLastLocationAsLatLng(mLastLocation);

        if (mLastLocation != null) {
            drawCurrentLocation(mLastLocation);
        }
        // Starts at zoom 13 over the stored location, using the default bearing and tilt.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(mLatLng)
                .zoom(13)
                .bearing(DEFAULT_BEARING)
                .tilt(DEFAULT_TILT)
                .build();
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Markers that are not in mAddressHashMap, such as the position marker, find no address
        // and the click is ignored.
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Address address = mAddressHashMap.get(marker);
                if (address != null)
                    infoWindowClickAction(address);
            }
        });

        // Order matters: markers are drawn first, updatePOD may redraw them after fresh data
        // arrives, and binding needs mGoogleMap to be set, which is why it runs here.
        drawMarkers();

        updatePOD();

        bindTrackingService();
    }

    /**
     * The parameter shadows the field; only the given location is drawn, with the icon anchored at
     * its center.
     */
    public void drawCurrentLocation(Location mLastLocation) {
        if (mGoogleMap == null)
            return;

        double lat = mLastLocation.getLatitude();
        double lng = mLastLocation.getLongitude();

        if (mPositionMarker != null) {
            mPositionMarker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(lat, lng))
                .icon(mMarkerDescriptor)
                .anchor(0.5f, 0.5f);

        mPositionMarker = mGoogleMap.addMarker(markerOptions);
    }

    /**
     * Sets the google map camera to render all the orders
     */
    public void setOverview() {
        setCameraOnOrders(false, PADDING_OVERVIEW);
    }

    /**
     * Sets the google map camera to render only the current order position
     */
    public void setCenter() {
        setCameraOnOrders(true, PADDING_CENTER);
    }

    /**
     * Sets the google map camera to render a set of orders.
     *
     * @param centerOnly calculate bounds only on current
     */
    public void setCameraOnOrders(Boolean centerOnly, int padding) {
        if (mGoogleMap == null) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The stored driver location is always added, so the bounds hold at least that point even
        // when no address qualifies.
        LatLng latLng = getLastLocationAsLatLng(mLastLocation);
        if (latLng != null)
            builder.include(latLng);

        // Walks the list from the start, so with centerOnly the loop stops at the first qualifying
        // address in list order. The bounds then hold that address plus the stored
        // current location.
        for (int i = 0; i < mAddressList.size(); i++) {
            Address address = mAddressList.get(i);
            // Si la address está abierta o la address está cerrada y la ruta está finalizada
            if ((!address.getClosed() || mRoute.getIsFinished()) && !address.isDeposit() && address.getIsGeoref()) {
                builder.include(new LatLng(address.getLat(), address.getLng()));
                // Center should only take the first matching address into account
                if (centerOnly) {
                    break;
                }
            }
        }

        // Update camera coordinates
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        mGoogleMap.animateCamera(cu);
    }


    /**
     * Both toggles change the flag and reapply it to existing markers without recreating them.
     */
    public void hideClosedOrders() {
        mShowClosedOrders = false;
        updateMarkersVisibility();
    }

    public void showClosedOrders() {
        mShowClosedOrders = true;
        updateMarkersVisibility();
    }

    /**
     * Hides the markers in the map based on the show_closed_order variable
     */
    public void updateMarkersVisibility() {
        // Applies doShowMarker to each drawn marker, so closed addresses are hidden or shown in
        // place.
        for (Map.Entry<Marker, Address> entry : mAddressHashMap.entrySet()) {
            Marker marker = entry.getKey();
            Address mAddress = entry.getValue();

            marker.setVisible(doShowMarker(mAddress));
        }
    }

    /**
     * The caller must pass a non-null location; a new LatLng is built on every call.
     */
    public LatLng getLastLocationAsLatLng(Location mLocation) {
        return new LatLng(
                mLocation.getLatitude(),
                mLocation.getLongitude());
    }

    /**
     * Builds a Location with an empty provider from the stored latitude and longitude; needs the
     * fragment to be attached, since it reads getActivity.
     */
    public Location getmLastLocation() {

        LocationPreferences mLocationPreferences = new LocationPreferences(getActivity());
        LocationObject mLocationObject = mLocationPreferences.getLocationObject();
        Location mLocation = new Location("");
        mLocation.setLatitude(mLocationObject.getLat());
        mLocation.setLongitude(mLocationObject.getLng());

        return mLocation;
    }

    /**
     * Flips the traffic layer and tints the button white when it is off and green when it is on;
     * does nothing before the map is ready.
     */
    public void setTrafficLayer() {

        if (mGoogleMap != null) {
            if (mGoogleMap.isTrafficEnabled()) {
                mGoogleMap.setTrafficEnabled(false);
                mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white_color)));
            } else {
                mGoogleMap.setTrafficEnabled(true);
                mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
            }
        }
    }

    /**
     * Zooms to 15 on the last known location; does nothing until both the map and a location
     * exist.
     */
    public void setCameraToCurrentLocation() {

        if (mGoogleMap != null && mLastLocation != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getLastLocationAsLatLng(mLastLocation), 15));
        }

    }

    // BACK BUTTON
    private BackToOldFragment mCustomListener;

    public void setCustomListener(BackToOldFragment listener) {
        this.mCustomListener = listener;
    }

    public interface BackToOldFragment {
        void resetOldFragment();
    }

    private CustomProgressDialog customProgressDialog;

    /**
     * Applies three gates in order: server time sync when forced, forced sequence blocking, and
     * then either fetching a scenario id or opening the address directly.
     */
    public void infoWindowClickAction(Address mAddress) {

        if (mAddress != null) {

            SessionCache cache = SessionCache.getCache(getActivity());

            // When settings force server time and TimeUtils reports 0, a sync message is shown and
            // the address is not opened.
            if (cache.getAppSettings().isForce_server_time() && TimeUtils.getServerTime(getActivity(), false) == 0) {
                MessageDialogFragment.newInstance(
                        getString(R.string.title_dialog_drivin),
                        getString(R.string.msg_sync_server), null, true).show(getFragmentManager(), "message_fragment");
                return;
            }

            // Under forced sequence, an address that is not available, is started, is not finished
            // and is not closed is refused with a toast; for example a started but unfinished
            // address that is out of sequence is blocked.
            if (cache.getAppSettings().isForce_sequence() &&
                    (!mAddress.isIs_available() && mAddress.getIsStarted() && !mAddress.getIsFinished()) &&
                    !mAddress.getClosed()) {
                Toast.makeText(getActivity(), getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
                return;
            }

            // el address está pendiente y la ruta ya fue comenzada llamar a api
            if (cache.getRouteList().get(0).getIsStarted() && (!mAddress.isDeposit() && mAddress.getAddressScenarioId() == 0)) {
                callApiCreateAddressScenarioId(mAddress, cache);
            } else {
                goToAddress(mAddress, cache);
            }

        }

    }

    /**
     * The detail intent is built from the vehicle, so the chosen address and its orders are handed
     * over through the session cache, which must be set before startActivity.
     */
    private void goToAddress(Address mAddress, SessionCache cache) {

        Vehicle mVehicle = cache.getActiveVehicle();
        cache.setActiveAddress(mAddress);

        ArrayList<Orden> ordenList = mAddress.getOrders();
        cache.setOrdenList(ordenList);

        startActivity(DetailAddressActivity.getIntent(getActivity(), mVehicle));
    }

    private void callApiCreateAddressScenarioId(final Address address, SessionCache cache) {

        customProgressDialog.show(getFragmentManager(), "progress");

        Vehicle mVehicle = cache.getActiveVehicle();
        // The request is keyed by the vehicle's organization id, the address's recycler id and the
        // first route's id.
        Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(), true).getAddressScenario(mVehicle.getOrganizationId(), address.getmRecyclerId(), cache.getRouteList().get(0).getId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Skips all UI work when the fragment is no longer attached.
                if (getActivity() == null) return;
                customProgressDialog.dismissDialog();
                String message;
                if (response.isSuccessful() && response.body() != null) {

                    // Reads address_scenario.address_scenario_id from the body and stores it on
                    // both the address and the cached list before navigating.
                    JsonObject addr_scen = response.body().get("address_scenario").getAsJsonObject();

                    int addr_scen_id = addr_scen.get("address_scenario_id").getAsInt();

                    SessionCache cache = SessionCache.getCache(getActivity());
                    address.setAddressScenarioId(addr_scen_id);
                    cache.updateAddressList(address);

                    goToAddress(address, cache);

                } else {
                    // The default message holds the HTTP code and is replaced by the server's
                    // message field only when the error body parses as JSON with that field.
                    message = "Error " + response.code();
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        message = jObjError.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), message, null, true).show(getFragmentManager(), "error");
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (getActivity() == null) return;
                customProgressDialog.dismissDialog();
                // Network failures show the throwable's message as a short toast.
                Toast.makeText(getActivity(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Clears old markers, optionally keeps only the current trip, drops deposits when the scenario
     * asks for it, and adds a marker for each georeferenced address.
     */
    public void drawMarkers() {

        deleteMarkers();

        if (mAddressList == null || mGoogleMap == null)
            return;

        SessionCache cache = SessionCache.getCache(getActivity());

        // The trip kept is that of the first unfinished address; for trip numbers [1 finished, 1
        // finished, 2 unfinished, 2, 3] it is 2, so the two trip 2 addresses remain. Addresses
        // with trip number 0 seen before that match are kept as well, since tripSelected starts at
        // 0.
        if (cache.getAppSettings().isShow_current_trip()) {
            ArrayList<Address> mAddressListTemp = new ArrayList<>();
            int tripSelected = 0;
            for (int i = 0; i < mAddressList.size(); i++) {
                Address currentAddress = mAddressList.get(i);

                if (!currentAddress.getIsFinished() && tripSelected == 0)
                    tripSelected = currentAddress.getTripNumber();

                if (currentAddress.getTripNumber() == tripSelected)
                    mAddressListTemp.add(currentAddress);
            }

            // mAddressList itself is replaced, so later calls filter the already filtered list
            // until it is reloaded.
            mAddressList = mAddressListTemp;
        }

        // si el escenario tiene parametro de no deposito
        if (mRoute.getScenario().getNo_deposit()) {
            mAddressList = filterDeposits();
        }

        // Walks the list from last to first, adding one marker per georeferenced address.
        for (int i = mAddressList.size() - 1; i >= 0; i--) {

            // Get current address
            Address address = mAddressList.get(i);
            // Addresses without georeference get no marker and are absent from mAddressHashMap.
            if (address.getIsGeoref()) {
                // Add marker
                Marker item = this.addMarker(address);
                // Set marker associated address
                mAddressHashMap.put(item, address);
            }
        }
    }

    // filter the deposits
    private ArrayList<Address> filterDeposits() {

        ArrayList<Address> addressesToDraw = new ArrayList<>();

        for (Address address : mAddressList) {
            if (!address.isDeposit()) {
                addressesToDraw.add(address);
            }
        }
        return addressesToDraw;
    }

    private Marker addMarker(Address address) {
        return mGoogleMap.addMarker(getMarkerForPosition(address));
    }

    /**
     * The title joins the original position and the name, for example position 4 with name Store
     * gives "4 - Store"; without a name it is just "4". The snippet is the first address line.
     */
    private MarkerOptions getMarkerForPosition(Address address) {

        Context context = getActivity();

        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(address.getLat(), address.getLng()));

        // Set the information options for each type of marker

        String sname = "";
        int icon = 0;
        String title;
        if (address.getName() == null)
            title = "";
        else
            title = " - " + address.getName();
        String desc = address.getOriginalPosition() + title;
        options.title(desc);
        options.snippet(address.getAddress_1());

        // Compared in upper case, so any letter case of "address" takes the status colors and the
        // position label; every other type gets the deposit color and label.
        if (address.getType().toUpperCase().equals("ADDRESS")) {

            // color rojo
            int iconRejected = context.getResources().getColor(R.color.map_rejected_icon);
            // color amarillo
            int iconPartial = context.getResources().getColor(R.color.map_partial_icon);
            // color verde
            int iconAccepted = context.getResources().getColor(R.color.map_accepted_icon);
            //color azul
            int iconPending = context.getResources().getColor(R.color.route_pending_item);

            // 1: pending, 2: accepted, 3: partial, otherwise rejected
            int orderStatusTotal = getAddressStatus(address.getOrders());
            switch (orderStatusTotal) {
                case 1:
                    icon = iconPending;
                    break;
                case 2:
                    icon = iconAccepted;
                    break;
                case 3:
                    icon = iconPartial;
                    break;
                default:
                    icon = iconRejected;
                    break;
            }

            sname = Integer.toString(address.getOriginalPosition());
        } else {
            icon = context.getResources().getColor(R.color.map_deposit);
            sname = context.getString(R.string.map_deposit);
        }

        /*
            Si el address es checkpoint
                utilizar icono
                establecer dimensión
         */

        if (address.getOrderTypeIds() != null && address.getOrderTypeIds().size() > 0) {
            if (address.getOrderTypeIds().get(0) == 3) {

                int status = getAddressStatus(address.getOrders());

                switch (status) {
                    case 1:
                        options.icon(bitmapDescriptorFromVector(context, R.drawable.ic_checkpoint_pending));
                        break;
                    case 2:
                        options.icon(bitmapDescriptorFromVector(context, R.drawable.ic_checkpoint_approved));
                        break;
                    case 3:
                        options.icon(bitmapDescriptorFromVector(context, R.drawable.ic_checkpoint_partial));
                        break;
                    default:
                        options.icon(bitmapDescriptorFromVector(context, R.drawable.ic_checkpoint_rejected));
                }

                options.anchor(0.5f, 0.5f);
            } else {
                options.icon(BitmapDescriptorFactory.fromBitmap(createIcon(sname, icon)));
            }
        } else {
            options.icon(BitmapDescriptorFactory.fromBitmap(createIcon(sname, icon)));
        }

        // Visibility is set at creation so closed addresses stay hidden when the flag says so.
        options.visible(doShowMarker(address));
        return options;
    }

    /**
     * Function determines if a marker should be shown
     *
     * @param address Address object of the marker to evaluate
     * @return Boolean flag to destine if marker should be shown
     */
    private Boolean doShowMarker(Address address) {
        // If closed orders should'nt be shown and address is closed
        return mShowClosedOrders || !address.getClosed();
    }

    /**
     * Builds a bubble icon with the given background color, the iconGenText text style and no
     * content padding around the text.
     */
    private Bitmap createIcon(String text, int color) {

        IconGenerator iconFactory = new IconGenerator(getActivity());

        iconFactory.setColor(color);

        iconFactory.setTextAppearance(R.style.iconGenText);

        iconFactory.setContentPadding(0, 0, 0, 0);

        return iconFactory.makeIcon(text);
    }

    /**
     * Converts a {@link Drawable} to a {@link BitmapDescriptor},
     * for use as a marker's icon.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorDrawableResourceId) {
        Drawable background = ContextCompat.getDrawable(context, vectorDrawableResourceId);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Each call adds one polyline for its point list, colored and sized from resources, and
     * records it so clearPolylinesCurrentRoute can remove it; an empty list draws nothing.
     */
    private void drawCurrentRoutes(List<RouteCache.SerializableLatLng> points) {

        if (mGoogleMap == null || getActivity() == null) {
            return;
        }

        // Set the route options with the location points
        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(getActivity(), R.color.map_route_actual_route));
        options.width(getActivity().getResources().getDimension(R.dimen.map_route_width));

        // Only attempt to draw the points if there are any
        if (!points.isEmpty()) {
            // Points are copied under sLock, the same lock onDirectionsFetchSuccess holds while
            // building its path.
            synchronized (sLock) {
                for (RouteCache.SerializableLatLng point : points) {
                    options.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
            }

            Polyline polyline = mGoogleMap.addPolyline(options);
            mPolylinesCurrentRoute.add(polyline);

        }
    }

    /**
     * An empty list gives 1 (pending). Each status is compared with the previous one, so any
     * difference anywhere gives 3 (partial). Otherwise all orders share one status, and that
     * status is returned. For example, statuses [2, 2, 2] give 2, and [2, 1, 2]
     * give 3. Callers read 1 as pending, 2 as accepted, 3 as partial, and anything else as
     * rejected.
     */
    public int getAddressStatus(ArrayList<Orden> ordenes) {
        if (ordenes.isEmpty()) {
            return 1;
        }
        int first = ordenes.get(0).getOrder_status_id();
        int status = 1;

        for (Orden orden : ordenes) {
            if (orden.getOrder_status_id() != first) {
                status = 3;
            }
            first = orden.getOrder_status_id();
        }

        // status only ever becomes 3; otherwise the last status read is returned, which in that
        // case equals every other status.
        return status == 3 ? status : first;
    }

    /**
     * Removes each marker from the map before clearing the lookup map, so no marker is left drawn
     * without an entry.
     */
    public void deleteMarkers() {
        if (mAddressHashMap.size() > 0) {
            for (Map.Entry<Marker, Address> entry : mAddressHashMap.entrySet()) {
                Marker marker = entry.getKey();
                marker.remove();
            }
            mAddressHashMap.clear();
        }
    }

    public void clearPolylines() {
        for (Polyline mPolyline : mPolylines) {
            mPolyline.remove();
        }
        mPolylines.clear();
    }

    public void clearPolylinesCurrentRoute() {
        for (Polyline mPolyline : mPolylinesCurrentRoute) {
            mPolyline.remove();
        }
        mPolylinesCurrentRoute.clear();
    }

    /**
     * Planned paths are removed on every call, but a new fetch happens only for an unfinished
     * route with a ready map; a started route begins its path at the driver's location.
     */
    public void updateRoutes() {

        // Clear polylines to avoid draw them over
        clearPolylines();

        // Only fetch routes if the route is still not finished
        if (mRoute.getIsFinished() || mGoogleMap == null) {
            return;
        }

        fetchRoutes(mRoute.getIsStarted());
    }

    /**
     * Does nothing before the map is ready, without a scenario, vehicle or address list, or while
     * a refresh is already running.
     */
    public void updatePOD() {

        if (mGoogleMap == null)
            return;

        // Get the application context from the main activity
        final Context context = getActivity();

        // Get the centralized user session
        SessionCache cache = SessionCache.getCache(context);

        final Scenario mScenario = cache.getActiveScenario();
        final Vehicle mVehicle = cache.getActiveVehicle();
        ArrayList<Address> address_list = cache.getAddressList();

        final ArrayList<Address> addresses_to_update = new ArrayList<>();

        if (mScenario != null && mVehicle != null && address_list != null && !isRefreshing) {

            isRefreshing = true;
            for (Address mAddress : address_list) {

                // An address is queued when either of its update flags is set; contains relies on
                // Address equality.
                if ((mAddress.getShouldUpdate() && !addresses_to_update.contains(mAddress))
                        || mAddress.getShouldUpdateAddress()) {
                    addresses_to_update.add(mAddress);
                }

            }

            // With nothing to send, PodApi is skipped and VehicleTask alone refreshes the data.
            if (addresses_to_update.size() == 0) {
                // call vehicle task , actuliza pero, no vuelve a mandar
                mVehicleTask = new VehicleTask(context, mVehicle, mScenario, RoutesMapFragment.this);
                mVehicleTask.execute();
                return;
            }

            PodApi mApi = new PodApi(context, addresses_to_update, mScenario.getId(), mVehicle.getVehicleId());
            mApi.setListener(new com.android.volley.Response.Listener<ApiResponse<PodApi.PodResponse>>() {
                @Override
                public void onResponse(ApiResponse<PodApi.PodResponse> response) {
                    // Only status 200 starts VehicleTask, and isRefreshing then stays set until
                    // onTaskCompleteRoutesTask clears it; any other status clears it so a later
                    // call can retry.
                    if (response.getStatusCode() == 200) {
                        mVehicleTask = new VehicleTask(context, mVehicle, mScenario, RoutesMapFragment.this);
                        mVehicleTask.execute();
                        // Update flags are cleared only after a 200, so addresses from a failed
                        // send are picked up again by the next updatePOD.
                        setAddressListShouldUpdateFalse(addresses_to_update);
                    } else {
                        isRefreshing = false;
                    }

                    Log.i(TAG, "onResponse: " + response.getStatusCode());
                }
            });

            mApi.setErrorListener(new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error leaves the addresses flagged and only releases the guard.
                    isRefreshing = false;
                    if (error != null)
                        Log.e(TAG, "onErrorResponse: " + error.getLocalizedMessage());
                }
            });

            NetworkManager mNetworkManager = NetworkManager.getNetworkManager(getActivity());
            mNetworkManager.executeRequest(mApi);
        }


    }

    /**
     * Reloads the cached list and, for each sent address, clears the flag on the first entry with
     * the same nonzero scenario id, or with the same recycler id when the entry's scenario id is
     * 0, then writes the list back to the cache.
     */
    private void setAddressListShouldUpdateFalse(ArrayList<Address> addresses_to_update) {
        SessionCache cache = SessionCache.getCache(getActivity());
        mAddressList = cache.getAddressList();
        for (Address addrs : addresses_to_update) {

            for (int i = 0; i < mAddressList.size(); i++) {
                Address obj = mAddressList.get(i);
                if (obj.getAddressScenarioId() != 0) {
                    if (obj.getAddressScenarioId() == addrs.getAddressScenarioId()) {
                        obj.setShouldUpdate(false);
                        mAddressList.set(i, obj);
                        break;
                    }
                } else {
                    if (obj.getmRecyclerId() != null && obj.getmRecyclerId().equals(addrs.getmRecyclerId())) {
                        obj.setShouldUpdate(false);
                        mAddressList.set(i, obj);
                        break;
                    }
                }

            }

        }

        cache.setAddressList(mAddressList);

    }

    /**
     * Builds the waypoint list from open, georeferenced addresses, excluding deposits when the
     * scenario has no_deposit, and requests a route through them.
     */
    public void fetchRoutes(boolean continueFromCurrentLocation) {


        if (mAddressList == null || mAddressList.size() <= 0)
            return;

        // Filtered copy of the addresses, so the original list stays unaltered
        ArrayList<Address> mAddressesArray = new ArrayList<>();

        for (Address address : mAddressList) {

            if (mRoute.getScenario().getNo_deposit()) {
                if (!address.getClosed() && address.getIsGeoref() && !address.isDeposit())
                    mAddressesArray.add(address);
            } else {
                if (!address.getClosed() && address.getIsGeoref())
                    mAddressesArray.add(address);
            }
        }

        ArrayList<LatLng> latlngs = new ArrayList<>();

        // When continuing from the current location, the first address is replaced by it
        int fromPosition = (continueFromCurrentLocation) ? 1 : 0;

        for (int i = fromPosition; i < mAddressesArray.size(); i++) {
            Address addr = mAddressesArray.get(i);
            latlngs.add(new LatLng(addr.getLat(), addr.getLng()));
        }

        if (continueFromCurrentLocation) {
            // the first address will be the current coordinates location
            latlngs.add(0, getLastLocationAsLatLng(mLastLocation));
        }

        // At least two points are needed for a path; one filtered address while continuing gives
        // only [location], so no request is sent.
        if (latlngs.size() < 2)
            return;

        // The query is built as viaroute? followed by loc=lat,lng entries joined with &, for
        // example loc=1.0,2.0&loc=3.0,4.0.
        String params = getActivity().getString(R.string.api_osrm) + "viaroute?";
        for (int i = 0; i < latlngs.size(); i++) {
            LatLng point = latlngs.get(i);
            params += ((i != 0) ? "&" : "") + "loc=" + point.latitude + "," + point.longitude;
        }
        Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(), true).directionsOSRM(params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A successful HTTP response still has its body status checked in
                // onDirectionsFetchSuccess.
                if (response.isSuccessful()) {
                    onDirectionsFetchSuccess(response, true);
                } else {
                    onDirectionsFetchError();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onDirectionsFetchError();
            }
        });
    }

    /**
     * Draws into the map a route path set in the responses.
     *
     * @param response The {@link Response} of the directions fetch.
     */
    private void onDirectionsFetchSuccess(Response<JsonObject> response, Boolean isOSRM) {

        // Needs the body's status string to be "200" and route_geometry to be non-empty; the
        // encoded geometry is decoded by PolylineDecoder into the drawn path.
        if (getActivity() == null) return;

        JsonObject objResponse = response.body().getAsJsonObject();

        if (objResponse.get("status").getAsString().equals("200") && !objResponse.get("route_geometry").getAsString().equals("")) {
            PolylineDecoder mPolylineDecoder = new PolylineDecoder();
            List<LatLng> latLngList = mPolylineDecoder.decode(objResponse.get("route_geometry").getAsString());

            // Set the decoded route path options
            PolylineOptions options = new PolylineOptions();
            options.color(ContextCompat.getColor(getActivity(), R.color.route_planned_new_color));
            // Polyline width is in screen pixels.
            options.width(8);

            synchronized (sLock) {
                for (LatLng mLatLng : latLngList) {
                    options.add(new LatLng(mLatLng.latitude, mLatLng.longitude));
                }

                Polyline polyline = mGoogleMap.addPolyline(options);
                mPolylines.add(polyline);
            }
        } else {
            onDirectionsFetchError();
        }
    }

    /**
     * Shows a long toast only while attached; no path is drawn in this case.
     */
    private void onDirectionsFetchError() {

        if (getActivity() == null)
            return;

        Toast.makeText(getActivity(),
                getActivity().getString(R.string.task_alert_failure_to_fetch_directions),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Generated when the {@link VehicleTask} is done
     *
     * @param status Indicates how the retrieval process performed
     */
    @Override
    public void onTaskCompleteRoutesTask(DrivinErrorManager.Status status, Vehicle vehicle,
                                         Scenario scenario, ArrayList<Route> routes,
                                         ArrayList<Address> addresses, AppSettings settings,
                                         String logo, long server_time, ArrayList<EventType> eventTypeList) {

        // On OK, records the refresh time, marks addresses available by sequence and trip, stores
        // routes and settings in the cache, replaces mAddressList and redraws paths and markers;
        // in every case the guard is released and the sync label refreshed.
        if (getActivity() == null)
            return;

        FragmentActivity activity = getActivity();

        ArrayList<Address> addressArray;

        if (status == DrivinErrorManager.Status.OK) {

            // We calculate the current time reference on when we fetch the new info
            lastRefreshedTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

            // Set those orders as available according to its sequence and trip number
            addresses = Address.setAvailable(addresses);

            // Update the session objects
            SessionCache cache = SessionCache.getCache(activity);
            cache.setRouteList(routes);

            addressArray = Address.keepCollapseConfiguration(cache, addresses);

            mAddressList = addressArray;

            cache.setAppSettings(settings);

            // Update the UI
            updateRoutes();
            drawMarkers();

        } else {
            // The data fetch failed, show the status message
            Toast.makeText(getActivity(), status.getUserMessage(getActivity()),
                    Toast.LENGTH_LONG).show();
        }

        isRefreshing = false;

        refreshStatusSyncServer();
    }

    /**
     * Define the status message every time the user returns to the view
     */
    private void refreshStatusSyncServer() {

        if (getActivity() == null)
            return;

        long lastRefreshedTimeTemp = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

        String refreshedMessage = "";

        if (lastRefreshedTime != 0) {
            mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_color));

            long seconds = (lastRefreshedTimeTemp - lastRefreshedTime) / 1000;
            long minuts = seconds / 60;

            if (seconds < 30) {
                refreshedMessage = getString(R.string.update_right_now);
            } else if (minuts < 2) {
                refreshedMessage = String.format(getString(R.string.updated_minut_ago), minuts < 1 ? 1 : (int) minuts);
            } else if (minuts < 60) {

                refreshedMessage = String.format(getString(R.string.updated_minuts_ago), (int) minuts);
                if (minuts > 30) {
                    mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning_red));
                }

            } else {
                long hours = minuts / 60;
                if (hours < 2) {
                    refreshedMessage = String.format(getString(R.string.updated_hour_ago), (int) hours);
                    mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning_red));
                } else {
                    refreshedMessage = String.format(getString(R.string.updated_hours_ago), (int) hours);
                    mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning_red));
                }

            }

        }

        mTextView_refreshedMessage.setText(refreshedMessage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses or creates the sub-bundle so the MapView writes only into its own bundle, which
        // initGoogleMap reads back on recreation.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }

        mMapView.onSaveInstanceState(mapViewBundle);
    }

    // Resume MAPVEW
    @Override
    public void onResume() {
        super.onResume();
        // Refresh, marker drawing and binding all do nothing until the map is ready, so on the
        // first resume setMapReady performs them instead.
        mMapView.onResume();

        updatePOD();

        refreshStatusSyncServer();

        bindTrackingService();

        // Registered here and unregistered in onPause, so refresh broadcasts arrive only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                new IntentFilter("action.refresh"));

        drawMarkers();
    }

    /**
     * Prevents binding twice; unbindTrackingService resets it.
     */
    private boolean bounded;
    private TrackingConnection mConnection = new TrackingConnection();

    /**
     * On connect, replaces the drawn track with the service's stored segments and then attaches
     * this fragment as listener, so later fixes arrive through onLocationChanged.
     */
    private class TrackingConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mBinder = (TrackingService.LocalBinder) service;
            if (mBinder == null || mBinder.getActiveRoutePoints() == null) {
                return;
            }

            // Clear the current active points
            clearPolylinesCurrentRoute();

            CopyOnWriteArrayList<CopyOnWriteArrayList<RouteCache.SerializableLatLng>> routes = mBinder.getActiveRoutePoints();
            if (routes != null) {
                for (CopyOnWriteArrayList<RouteCache.SerializableLatLng> points : routes) {
                    drawCurrentRoutes(points);
                }
            }

            // Attach the tracker listener
            mBinder.setListener(RoutesMapFragment.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mBinder != null) {
                mBinder.setListener(null);
            }
            mBinder = null;
        }
    }

    private void bindTrackingService() {
        try {
            // The context is not available, don't bind
            if (getActivity() == null) {
                return;
            }

            // We can't bind without a google map, the UI is not even ready
            if (mGoogleMap == null) {
                return;
            }

            // Don't try to bind while already bounded
            if (bounded) {
                return;
            }

            // The intent is only valid if a tracking service is running
            Intent intent = TrackingService.getBindingIntent(getActivity());
            // Flag 0 omits BIND_AUTO_CREATE, so the connection only forms while the service
            // already exists.
            getActivity().bindService(intent, mConnection, 0);

            // Flag the bounded flag
            bounded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Detaches the listener before unbinding so no location callbacks reach the paused fragment.
     */
    private void unbindTrackingService() {
        try {

            // The context is not available
            if (getActivity() == null) {
                return;
            }

            // We can't bind without a google map, the UI is not even ready
            if (mGoogleMap == null) {
                return;
            }

            // Detach the tracker listener
            if (mBinder != null) {
                mBinder.setListener(null);
            }

            // Unbind from the service
            getActivity().unbindService(mConnection);

            // Don't use this anymore
            bounded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be stored before setMapReady, since every step there uses mGoogleMap.
        mGoogleMap = googleMap;
        setMapReady();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();

        // Unbinding and unregistering mirror the binding and registration done in onResume.
        unbindTrackingService();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onDestroy() {

        // Detaching the listener keeps a task finishing after destruction from calling back into
        // this fragment.
        if (mVehicleTask != null) {
            mVehicleTask.setListener(null);
            isRefreshing = false;
        }

        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * On action.refresh, shows the extra with the same key as a toast when it is non-empty, then
     * runs updatePOD.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                switch (intent.getAction()) {
                    case "action.refresh":
                        String message = intent.getStringExtra("action.refresh");
                        if (message != null && !message.isEmpty()) {
                            Toast.makeText(context, intent.getStringExtra("action.refresh"), Toast.LENGTH_SHORT).show();
                        }

                        updatePOD();

                        break;
                }
            }
        }
    };

    /**
     * Tracker termination does not change the map.
     */
    @Override
    public void onServiceTerminated(DrivinErrorManager.Status status) {

    }

    /**
     * Draws a two-point segment from the previous location to the new one and moves the position
     * marker; mLastLocation must be read before it is replaced at the end.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (getActivity() == null) {
            return;
        }

        Log.i(TAG, "onLocationChanged: NEW LOCATION");

        // drawing the lines
        RouteCache.SerializableLatLng currentLatLng = new RouteCache.SerializableLatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        RouteCache.SerializableLatLng nextLatLng = new RouteCache.SerializableLatLng(location.getLatitude(), location.getLongitude());

        List<RouteCache.SerializableLatLng> points = new ArrayList<>();
        points.add(currentLatLng);
        points.add(nextLatLng);

        drawCurrentRoutes(points);
        drawCurrentLocation(location);

        mLastLocation = location;
    }

}
