/*
 * Wraps a Google Maps MapView for a delivery-route screen. It forwards the hosting Fragment's
 * lifecycle calls to the view and draws a marker for each geo-referenced address, a marker for the
 * device position, polylines for the driven track and for a planned route fetched over HTTP, and a
 * historical track read from the local database. Once getMapAsync reports the map through
 * onMapReady, initializeMap places the camera and runs the stored callback. Until then, and after
 * onDestroy sets mCleanedUp, the drawing methods that check these return early. The manager
 * registers itself as listener on the bound TrackingService; each fix passed to onLocationChanged
 * goes into the static mLastL, and the drawing is posted to the Handler built from the
 * constructor's Looper.
 */
package com.evnetra.drivin.app.utils;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinHistoricalData;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.GoogleDirectionsApi;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own listener for the Play services client, the tracking service, location updates
 * and map readiness, so all of those callbacks arrive on this one object and share its fields.
 */
public class MapViewManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        TrackingService.TrackerListener,
        LocationListener,
        OnMapReadyCallback {

    private static final String KEY_POINTS = "map_view_manager.route_points";
    private static final String KEY_LAST_LOCATION = "map_view_manager.last_location";

    /**
     * Fallback camera target, used by setInitialPositionMyPosition when no stored, tracked or
     * fused location can be found.
     */
    private static final double DEFAULT_LAT = -33.4199169;
    private static final double DEFAULT_LNG = -70.5865572;
    private static final int DEFAULT_ZOOM = 10;
    /**
     * Tilt and bearing for the first camera position in initializeMap; the zoom there comes from
     * the constructor's customZoom instead.
     */
    private static final int DEFAULT_TILT = 45;
    private static final int DEFAULT_BEARING = 0;

    /**
     * Pixel padding passed to newLatLngBounds by setCenter and setOverview, so points on the edge
     * of the bounds stay inside the view.
     */
    private static final int PADDING_CENTER = 100;
    private static final int PADDING_OVERVIEW = 100;
    /**
     * While false, drawCurrentLocation removes any previous accuracy circle but draws no new one.
     */
    private boolean mDrawAccuracy =  false;

    /**
     * Static, so the last fix outlives a single manager instance. onLocationChanged writes it;
     * onResume, getLastLatLng and the track drawing read it.
     */
    private static Location mLastL;
    /**
     * Static, so every instance shares it. It is held while points are copied into PolylineOptions
     * and the polylines are added.
     */
    private static final Object sLock = new Object();
    private TrackingService.LocalBinder mBinder;
    /**
     * Makes sure onDirectionsFetchError shows its toast at most once for this manager.
     */
    private Boolean mErrorShown;
    private Context mContext;
    /**
     * Set by onDestroy. Drawing and location callbacks check it and stop, because the MapView is
     * destroyed from then on.
     */
    private boolean mCleanedUp;
    private Route mRoute;
    private BitmapDescriptor mMarkerDescriptor;
    private Marker mPositionMarker;
    /**
     * Location resolved by setInitialPositionMyPosition; null when no source had a position.
     */
    public Location mLastLocation;
    private Circle mAccuracyCircle;
    private ArrayList<Address> mAddressList;
    /**
     * Links each marker drawn by drawMarkers to its address, so info-window clicks and visibility
     * updates can find the address. deleteMarkers empties it.
     */
    private HashMap<Marker, Address> mAddressHashMap;
    /**
     * Kept until onMapReady, which passes it to initializeMap.
     */
    private Runnable mInitializeCallback;
    /**
     * Boxed value that doShowMarker unboxes. setShowClosedOrders must therefore be called before
     * markers are built or their visibility is updated.
     */
    private Boolean mShowClosedOrders;
    private GoogleMap mGoogleMap;
    private GoogleApiClient mClient;
    /**
     * Holds the planned-route and driven-track polylines, which clearPolylines removes together.
     * The historical track is kept apart in mHistoricalPolylines, so clearPolylines leaves it on
     * the map.
     */
    private List<Polyline> mPolylines;
    private List<Polyline> mHistoricalPolylines;
    private MapView mMapView;
    private NetworkManager mNetworkManager;
    /**
     * One connection object for the manager's whole life, so the bind in onResume and the unbind
     * in onPause refer to the same connection.
     */
    private TrackingConnection mConnection = new TrackingConnection();
    /**
     * Set from the last isStarted passed to fetchRoutes. When it is true, drawDirectionsRoutes
     * leaves out the first point of the main line.
     */
    private Boolean mIsRouteStarted;
    private InfoWindowClickListener mInfoWindowLister;
    private MapViewManagerStatus mListener;
    /**
     * Camera target chosen in initializeMap. onLocationChanged starts the track from it when no
     * earlier fix exists.
     */
    private LatLng mInitialLatLng;

    /**
     * The constructor always overwrites this. It decides whether initializeMap and onResume draw
     * the stored historical track.
     */
    private boolean mDrawHistorical  = true;
    private ArrayList<DrivinHistoricalData> mHistoricalEvents;

    public void setListener(MapViewManagerStatus listener) {
        this.mListener = listener;
    }


    /**
     * Runs on the Looper given to the constructor. Location and service callbacks post their map
     * drawing to it.
     */
    private Handler mHandler;
    /**
     * Zoom of the first camera position, used in place of DEFAULT_ZOOM.
     */
    private int mCustomZoom;
    private Timer mTimer;

    /**
     * Only stores dependencies and builds the location client. The client is connected in
     * onCreate, and the map itself is requested later by initializeMapView.
     */
    public MapViewManager(Context context, MapView mapView, Route route, Looper looper, int customZoom, boolean drawHistorical) {
        mDrawHistorical = drawHistorical;
        this.mContext = context;
        this.mMapView = mapView;
        this.mRoute = route;
        this.mHandler = new Handler(looper);
        mCustomZoom = customZoom;
        this.mErrorShown = false;
        this.mIsRouteStarted = false;
        // Fetched with the application context rather than the given context.
        this.mNetworkManager = NetworkManager.getNetworkManager(mContext.getApplicationContext());
        this.mPolylines = new ArrayList<>();
        this.mTimer = new Timer();

        // The client reports back to this object. onConnected reads the initial position and then
        // disconnects, so the client serves that single connection.
        this.mClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void setInfoWindowListener(InfoWindowClickListener listener) {
        this.mInfoWindowLister = listener;
    }

    /**
     * Method to be called by the Fragment instance using this MapView.
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        // Creates the MapView with the saved state, if any
        if (savedInstanceState != null) {
            mMapView.onCreate(savedInstanceState);
        }
        // Connect the client to the Google Play location services.
        mClient.connect();

    }



    /**
     * Initializes the map view and keeps the callback to run once the map is ready.
     * @param savedInstanceState      the saved instance state that the case before the application switched will get us again where we were
     * @param initializeCallback      the callback that will be called when finishing life cycle initialization
     */
    public void initializeMapView(Bundle savedInstanceState, Runnable initializeCallback) {
        // Not run here: onMapReady hands it to initializeMap once the map exists, after the camera
        // has been placed.
        mInitializeCallback = initializeCallback;
        this.initializeMapView(savedInstanceState);
    }

    /**
     * Initializes the map view and requests the map asynchronously.
     * @param savedInstanceState      the saved instance state that the case before the application switched will get us again where we were
     */
    public void initializeMapView(Bundle savedInstanceState) {
        if(mMapView != null) {
            // A new list and marker map are made on every call, so earlier addresses are dropped.
            // setAddressList and drawMarkers need these objects and must run after this.
            mAddressList = new ArrayList<>();
            mAddressHashMap = new HashMap<>();
            mMapView.onCreate(savedInstanceState);


            mMapView.onResume(); // needed to get the map to display immediately

            // The map arrives later in onMapReady. Until then mGoogleMap stays null, and the
            // methods that check it do nothing.
            mMapView.getMapAsync(this);
        }
    }

    /**
     * Initialize the map. This will be called after it's ready.
     * @param initializeCallback
     */
    public void initializeMap(Runnable initializeCallback) {
        // Run before BitmapDescriptorFactory is used on the next line, since descriptors need the
        // maps library initialised.
        MapsInitializer.initialize(mContext);

        // Icon for the device-position marker that drawCurrentLocation places.
        mMarkerDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);

        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mGoogleMap.setBuildingsEnabled(true);
        // The result is not used here; the call only checks the fine-location permission.
        enableTracking();

        // Returns the last known position or the default coordinates. On the way it draws the
        // position marker and calls mListener.onConnect.
        mInitialLatLng = setInitialPositionMyPosition(true);

        // With customZoom 15, for example, the camera starts at zoom 15, tilted 45 degrees and
        // with bearing 0.
        CameraPosition camPos = CameraPosition
                .builder(
                        CameraPosition.fromLatLngZoom(
                                mInitialLatLng,
                                mCustomZoom
                        )
                )
                .bearing(DEFAULT_BEARING)
                .tilt(DEFAULT_TILT)
                .build();

        // moveCamera jumps without animation, so the map first appears already at this position.
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));

        // Runs after the camera is in place, so the callback can move it further or draw on top of
        // the map.
        if(initializeCallback != null) {
            initializeCallback.run();
        }

        // Clicks are passed to infoWindowClickAction, which looks up the address through
        // mAddressHashMap.
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                                    @Override
                                                    public void onInfoWindowClick(Marker marker) {
                                                        infoWindowClickAction(marker);
                                                    }
                                                }
        );

        if(mDrawHistorical){
            drawHistoricalEvents();
        }

    }

    public void onStart(){
        mMapView.onStart();
    }

    /**
     * bindService is called with flags 0, without BIND_AUTO_CREATE. This call does not start the
     * tracking service, and onServiceConnected fires only if the service is running.
     */
    public void onResume() {
        mMapView.onResume();

        Intent bindIntent = TrackingService.getBindingIntent(mContext);
        mContext.bindService(bindIntent, mConnection, 0);

        // Redraws the position marker from the static last fix. A null fix falls back to
        // getLastLatLngAsLocation inside drawCurrentLocation.
        drawCurrentLocation(mLastL);

        if(mDrawHistorical) {
            drawHistoricalEvents();
        }

    }

    /**
     * To save the position that the map got to.
     * @param outState
     */
    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
    }

    public void onPause() {
        mMapView.onPause();

        // Pairs with the bind in onResume. The two calls must stay balanced across pause and
        // resume, or unbindService fails on an unbound connection.
        mContext.unbindService(mConnection);
    }

    public void onStop() {
        mMapView.onStop();
    }

    public void onDestroy() {

        // Stops the timer's thread; a cancelled Timer cannot schedule tasks again.
        mTimer.cancel();
        mTimer.purge();
        // Set before the view is destroyed, so asynchronous callbacks arriving later see it and
        // return.
        mCleanedUp = true;
        mMapView.onDestroy();
    }

    /**
     * Draws the stored track as one polyline. The previous historical polylines are removed only
     * after the new one is added, so the track never disappears in between. Returns true only when
     * a line was drawn; an empty list, a missing map or a finished manager keeps the old track and
     * returns false.
     */
    private boolean drawHistorical(List<RouteCache.SerializableLatLng> routePoints) {
        if (mCleanedUp || (mGoogleMap == null)) {
            return false;
        }

        List<Polyline> polylines = new ArrayList<>();

        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(mContext, R.color.map_route_actual_route));
        options.width(mContext.getResources().getDimension(R.dimen.map_route_width));
        if (!routePoints.isEmpty()) {
            synchronized (sLock) {

                for (RouteCache.SerializableLatLng p : routePoints) {

                    options.add(new LatLng(p.getLatitude(), p.getLongitude()));

                }
            }
            polylines.add(mGoogleMap.addPolyline(options));
            if(mHistoricalPolylines != null && mHistoricalPolylines.size() > 0) {
                for(Polyline polyline : mHistoricalPolylines){
                    polyline.remove();
                }
                mHistoricalPolylines.clear();
            }
            mHistoricalPolylines = polylines;

            return true;
        }

        return false;
    }

    /**
     * Adds one driven-track polyline to mPolylines and keeps the earlier ones. onLocationChanged
     * passes two-point lists, so the track grows by one short segment per fix. The service replay
     * passes whole segments instead.
     */
    private void drawCurrentRoutes(List<RouteCache.SerializableLatLng> routePoints) {
        if (mCleanedUp || (mGoogleMap == null)) {
            return;
        }

        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(mContext, R.color.map_route_actual_route));
        options.width(mContext.getResources().getDimension(R.dimen.map_route_width));
        if (!routePoints.isEmpty()) {
            synchronized (sLock) {

                for (RouteCache.SerializableLatLng p : routePoints) {

                    options.add(new LatLng(p.getLatitude(), p.getLongitude()));

                }
            }
            Polyline polyline = mGoogleMap.addPolyline(options);
            mPolylines.add(polyline);

        }
    }

    /**
     * Draws the planned route from routePoints and ignores lists with fewer than two points. When
     * point is at least 2, the first point entries form a separate line in the next-route colour.
     * All points then form the main line in the planned colour. Example: five points with point 3
     * give a line through points 0 to 2, plus the main line through all five.
     */
    public void drawDirectionsRoutes(List<LatLng> routePoints, int point) {
        if (mCleanedUp || (routePoints.isEmpty() ) || (routePoints.size() < 2)) {
            return;
        }
        // Below 2 the first part cannot form a line of its own, so it is reset to 0 and only the
        // main line is drawn.
        if (point < 2) {
            point = 0;
        }

        if(point >= 2) {
            PolylineOptions options2 = new PolylineOptions();
            options2.color(ContextCompat.getColor(mContext, R.color.route_next_color));
            options2.width(mContext.getResources().getDimension(R.dimen.map_next_route_width));

            synchronized (sLock) {
                for (int i = 0; i < point; i++) {

                    options2.add(new LatLng(routePoints.get(i).latitude, routePoints.get(i).longitude));

                }

                Polyline polyline = mGoogleMap.addPolyline(options2);
                mPolylines.add(polyline);
            }
        }
        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(mContext, R.color.route_planned_new_color));
        options.width(mContext.getResources().getDimension(R.dimen.map_route_width));

        // A local copy, so that only the first point of this call is skipped when the route is
        // started.
        Boolean addPoint = mIsRouteStarted;
        synchronized (sLock) {
            for (LatLng p : routePoints) {
                for (int i = point; i < point; i++) {

                    options.add(new LatLng(routePoints.get(i).latitude, routePoints.get(i).longitude));

                }

                if (addPoint) {
                    addPoint = false;
                } else {

                    options.add(new LatLng(p.latitude, p.longitude));
                }
            }


            Polyline polyline =  mGoogleMap.addPolyline(options);
            mPolylines.add(polyline);
        }
    }


    public LatLng getLastLatLng() {
        LatLng latLng  = null;
        // Preferences are read on every call, so a stored location always wins over a newer fix in
        // mLastL.
        LocationPreferences locationPreferences = new LocationPreferences(mContext);
        LocationObject locationObject = locationPreferences.getLocationObject();

        // Lookup order: the location stored in preferences, then the last fix from
        // onLocationChanged, then the fused provider's last location. The fused provider is only
        // asked when fine location is granted and the client is connected. Returns null when none
        // of these yields a point.
        if (locationObject != null) {
            latLng = new LatLng(locationObject.getLat(), locationObject.getLng());
        } else if(mLastL != null) {
            latLng = new LatLng(mLastL.getLatitude(), mLastL.getLongitude());
        } else
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mClient.isConnected()) {
            // This local hides the field of the same name; the field is not updated here.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mClient);
            if (mLastLocation != null) {
                    latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }
        }

        return latLng;
    }

    /**
     * Built with an empty provider name and only latitude and longitude set, so accuracy stays 0
     * and drawCurrentLocation's circle would have radius 0.
     */
    public Location getLastLatLngAsLocation(){
        LatLng latLng = getLastLatLng();
        if(latLng == null){
            return null;    
        }
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Builds bounds from the last known position plus addresses that are geo-referenced, not
     * deposits and still open (closed ones count too once the route is finished). The loop runs
     * from the end of mAddressList, so with includeOnlyNext only the qualifying address nearest
     * the end is used. With no position and no such address, builder.build() throws
     * IllegalStateException.
     */
    public void setCameraOnOrders(Boolean includeOnlyNext, int padding){
        if(mGoogleMap == null)
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng last = getLastLatLng();
        if(last != null)
            builder.include(last);

        for(int i = mAddressList.size() - 1; i >= 0; i--){
            Address address = mAddressList.get(i);

            if(((!address.getClosed() || mRoute.getIsFinished()) && !address.isDeposit()) && address.getIsGeoref()) {
                builder.include(new LatLng(address.getLat(), address.getLng()));

                //If #includeOnlyNext is enabled, only add the first one
                if(includeOnlyNext)
                    break;
            }
        }

        // The padding keeps every included point at least that many pixels in from each edge;
        // PADDING_CENTER of 100 means 100 pixels.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        mGoogleMap.animateCamera(cu);
    }

    /**
     * Sets the camera on the overview view of the map
     */
    public void setOverview() {
        setCameraOnOrders(false, PADDING_OVERVIEW);
    }

    /**
     * Sets the camera on the center (next node) view of the map
     */
    public void setCenter() {

        setCameraOnOrders(true, PADDING_CENTER);
    }

    /**
     * Uses a fixed zoom of 15 rather than mCustomZoom. getLastLatLng is evaluated twice and reads
     * preferences each time.
     */
    public void setCameraToCurrentLocation() {
        if ( (mGoogleMap != null) && (getLastLatLng() != null) ) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getLastLatLng(), 15));
        }
    }

    /**
     * Checks whether location tracking can be enabled.
     *
     * @return true if the fine location permission is granted
     */
    public boolean enableTracking() {
        // After onDestroy this returns false whatever the permission state.
        if (mCleanedUp) {
            return false;
        }
        boolean granted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION);
        return granted;
    }

    public void setShowClosedOrders(Boolean showClosedOrders){
        this.mShowClosedOrders = showClosedOrders;
    }

    /**
     * Appends rather than replaces. Entries are added in reverse order, and any with latitude or
     * longitude exactly 0 are skipped. Example: [A, B, C] with B at longitude 0 adds C and then A.
     * It needs initializeMapView to have created mAddressList.
     */
    public void setAddressList(List<Address> addressList) {
        if(addressList != null) {
            for (int i = addressList.size() - 1; i >= 0; i--) {
                Address address = addressList.get(i);
                if(address.getLat() != 0 && address.getLng() != 0)
                    mAddressList.add(address);
            }

        }

        // Clearing the map removes every marker, circle and polyline drawn so far, so callers
        // redraw afterwards.
        if(mGoogleMap != null){
            mGoogleMap.clear();
        }
    }

    /**
     * Draws markers only when both the list and the map exist. With the show_current_trip setting
     * on, mAddressList is first narrowed to one trip and the field is replaced, so later calls
     * work on the narrowed list.
     */
    public void drawMarkers(){

        if(mAddressList != null && mGoogleMap != null) {


            if(SessionCache.getCache(mContext).getAppSettings().isShow_current_trip()) { ArrayList<Address> filteredAddressList = new ArrayList<>();
                // currentTrip is taken from the first unfinished address, and entries seen before
                // it are compared against 0. Example: [trip 1 finished, trip 1 open, trip 2 open]
                // keeps only the second entry. If every address is finished, only entries with
                // trip number 0 stay.
                int currentTrip = 0;
                for (int i = 0; i < mAddressList.size(); i++) {
                    Address a = mAddressList.get(i);
                    if (!a.getIsFinished() && currentTrip == 0) {
                        currentTrip = a.getTripNumber();

                    }

                    if (a.getTripNumber() == currentTrip) {
                    filteredAddressList.add(a);
                    }
                }

                mAddressList = filteredAddressList;
            }

            // Only geo-referenced addresses get a marker. The others are missing from
            // mAddressHashMap, so clicks and visibility updates never reach them.
            for (int i = mAddressList.size() - 1; i >= 0; i--) {
                Address currentAddress = mAddressList.get(i);

                if (currentAddress.getIsGeoref()) {
                    Marker marker = addMarker(currentAddress);
                    mAddressHashMap.put(marker, currentAddress);
                }
            }
        }
    }

    /**
     * Removes all the markers from the map view
     */
    public void deleteMarkers(){

        // Removes each marker from the map, then forgets the links. Markers added through
        // addIndividualMarker are not in this map and stay.
        if(mAddressHashMap.size() > 0){
            for (HashMap.Entry<Marker, Address> iterator : mAddressHashMap.entrySet()) {
                Marker marker = iterator.getKey();
                marker.remove();
            }

            mAddressHashMap.clear();
        }
    }

    /**
     * Determines if the given address should be shown in the map
     * or not
     * @param address
     * @return true if closed orders are shown or the address is not closed
     */
    private Boolean doShowMarker(Address address) {
        // A closed address is hidden only while mShowClosedOrders is false.
        return mShowClosedOrders || !address.getClosed();
    }

    /**
     * Changes all the markers visibility attribute
     * according to the criteria provided by #doShowMarker
     */
    public void updateMarkersVisibility() {
        // Only changes visibility, so hidden markers keep their entries and can be shown again
        // without a redraw.
        for (HashMap.Entry<Marker, Address> iterator : mAddressHashMap.entrySet()) {
            Marker marker = iterator.getKey();
            Address address = iterator.getValue();

            marker.setVisible(doShowMarker(address));
        }
    }

    private Marker addMarker(Address address) {
        Marker marker = mGoogleMap.addMarker(getMarkerForPosition(address));
        return marker;
    }

    /**
     * Renders the text in a coloured bubble with no content padding and the iconGenText style; the
     * bitmap is used as a marker icon.
     */
    private Bitmap createIcon(String iconGenText, int color) {
        IconGenerator iconFactory = new IconGenerator(mContext);

        iconFactory.setColor(color);
        iconFactory.setTextAppearance(R.style.iconGenText);
        iconFactory.setContentPadding(0, 0, 0, 0);
        Bitmap icon = iconFactory.makeIcon(iconGenText);
        return icon;
    }

    /**
     * Rasterises the vector drawable at its intrinsic size into an ARGB_8888 bitmap, because
     * marker icons are built from bitmaps here.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int vectorDrawableResourceId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorDrawableResourceId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The title is the original position plus " - name" when a name exists, so position 4 with a
     * name gives "4 - name". The snippet is the first address line. Type ADDRESS, in any case,
     * gets a numbered bubble coloured by getAddressStatus; other types get the deposit colour and
     * text.
     */
    private MarkerOptions getMarkerForPosition(Address position) {
        String iconGenText;
        int color;
        MarkerOptions marker = new MarkerOptions();

        marker.position(new LatLng(position.getLat(), position.getLng()));

        String customerName = "";
        customerName = position.getName() == null ? "" : " - " + position.getName();
        marker.title(Integer.toString(position.getOriginalPosition()) + customerName);
        marker.snippet(position.getAddress_1());

        // getType must not be null, because toUpperCase is called on it.
        if (position.getType().toUpperCase().equals("ADDRESS")) {
            final int addressStatus = getAddressStatus(position.getOrders());

            switch (addressStatus){
                case 1:
                    color = mContext.getResources().getColor(R.color.route_pending_item);
                    break;
                case 2:
                    color =  mContext.getResources().getColor(R.color.map_accepted_icon);
                    break;
                case 3:
                    color =  mContext.getResources().getColor(R.color.map_partial_icon);
                    break;
                default:
                    color =  mContext.getResources().getColor(R.color.map_rejected_icon);
                    break;
            }
            iconGenText = Integer.toString(position.getOriginalPosition());

        } else {
            color = mContext.getResources().getColor(R.color.map_deposit);
            iconGenText = mContext.getString(R.string.map_deposit);
        }

        // When the first order type id is 3, a vector icon chosen by the same status replaces the
        // bubble. It is anchored at its centre instead of the default bottom-centre anchor.
        if(position.getOrderTypeIds() != null && position.getOrderTypeIds().size() > 0 && position.getOrderTypeIds().get(0) == 3) {
            final int addressStatus = getAddressStatus(position.getOrders());
            BitmapDescriptor icon;
            switch (addressStatus){
                case 1:
                    icon = bitmapDescriptorFromVector(mContext, R.drawable.ic_checkpoint_pending);
                    break;
                case 2:
                    icon = bitmapDescriptorFromVector(mContext,R.drawable.ic_checkpoint_approved);
                    break;
                case 3:
                    icon = bitmapDescriptorFromVector(mContext,R.drawable.ic_checkpoint_partial);
                    break;
                default:
                    icon = bitmapDescriptorFromVector(mContext,R.drawable.ic_checkpoint_rejected);
                    break;
            }
            marker.icon(icon);
            marker.anchor((float)0.5, (float)0.5);
        } else {
            marker.icon(BitmapDescriptorFactory.fromBitmap(createIcon(iconGenText, color)));
        }
        // Visibility is decided when the marker is built; updateMarkersVisibility changes it
        // later.
        marker.visible(doShowMarker(position));

        return marker;
    }

    /**
     * Draws a bubble in the closed-item colour at latLng, not at the address's own coordinates,
     * numbered with getPosition rather than getOriginalPosition. The marker is not put in
     * mAddressHashMap, so deleteMarkers and info-window clicks ignore it.
     */
    public void addIndividualMarker(Address position, LatLng latLng) {
        if (mCleanedUp) {
            return;
        }

        MarkerOptions marker = new MarkerOptions();

        marker.position(latLng);

        marker.title((position.getName() == null ? position.getAddress_1() : position.getName()));
        marker.snippet(mContext.getResources().getString(R.string.actual_location));
        marker.icon(BitmapDescriptorFactory.fromBitmap(createIcon(Integer.toString(position.getPosition()), mContext.getResources().getColor(R.color.route_closed_item))));

        mGoogleMap.addMarker(marker);
    }

    /**
     * Markers without an address, such as the position marker, do nothing, and nothing happens
     * while no listener is set.
     */
    public void infoWindowClickAction(Marker marker) {
        Address address = mAddressHashMap.get(marker);
        if (address != null ) {
            if(mInfoWindowLister != null)
                mInfoWindowLister.infoWindowClickAction(address);

        }
    }

    /**
     * Removes both planned-route and driven-track lines; the historical track lives in its own
     * list and stays.
     */
    public void clearPolylines() {
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
        mPolylines.clear();
    }

    /**
     * Clears planned and driven lines, then asks for a new planned route only when the route is
     * unfinished and the map exists. A finished route ends up with no route lines.
     */
    public void updateRoutes() {
        clearPolylines();

        if(!mRoute.getIsFinished() && mGoogleMap != null){
            fetchRoutes(mRoute.getIsStarted());
        }
    }

    /**
     * Applies the same single-trip filter as drawMarkers. Unlike setAddressList it replaces the
     * list and leaves the map as it is. Without the setting the caller's list object itself is
     * kept, so later changes to that list show up here.
     */
    public void setActAddressList(ArrayList<Address> addressList){

        if(SessionCache.getCache(mContext).getAppSettings().isShow_current_trip()) {
            ArrayList<Address> filteredAddressList = new ArrayList<>();
            int currentTrip = 0;

            for (int i = 0; i < addressList.size(); i++) {
                Address a = addressList.get(i);
                if (!a.getIsFinished() && currentTrip == 0) {
                    currentTrip = a.getTripNumber();

                }

                if (a.getTripNumber() == currentTrip) {
                    filteredAddressList.add(a);
                }
            }

            int orders = filteredAddressList.size();
            mAddressList = filteredAddressList;
        }else {
            mAddressList = addressList;
        }
    }

    /**
     *
     * @param isStarted the current route status to validate if the fetchRoutes will start from my current position or from the begining of the set of orders.
     */

    public void fetchRoutes(final Boolean isStarted) {
        mIsRouteStarted = isStarted;
        List<Address> filteredAddressList;
        if(mAddressList == null || mAddressList.size() <= 0){

            return;
        } else {
            filteredAddressList = new ArrayList<>();
            for (Address address : mAddressList) {
                if(!address.getClosed() && address.getIsGeoref()) {
                    filteredAddressList.add(address);
                }
            }
        }

        // When the route is started, the first open stop is treated as reached and replaced by the
        // current position.
        int offset = isStarted ? 1 : 0;

        List<LatLng> positions = new ArrayList<LatLng>();
        for (int i = offset; i < filteredAddressList.size(); i++) {
            Address a = filteredAddressList.get(i);
            positions.add(new LatLng(a.getLat(), a.getLng()));
        }

        if (isStarted) {

            LatLng startPosition = getLastLatLng();
            if (startPosition != null) {
                positions.add(0, startPosition);
            }
        }

        // A route needs at least two points; with fewer no request is sent.
        if (positions.size() < 2) {
            return;
        }

        // The URL is the api_osrm base string plus "viaroute?" and one loc=lat,lng pair per point
        // joined by &, for example loc=1.5,2.5&loc=3.5,4.5.
        String apiCallString = mContext.getString(R.string.api_osrm) + "viaroute?";

        for(int i = 0; i < positions.size(); i++){
            LatLng latLon = positions.get(i);
            apiCallString = apiCallString.concat((i == 0 ? "" : "&") + "loc=" + latLon.latitude + "," + latLon.longitude);
        }

        Call<JsonObject> call = ApiUtils.obtenerCliente(mContext, true).directionsOSRM(apiCallString);
        call.enqueue(new Callback<JsonObject>(){
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    onDirectionsFetchSuccess2(response, true);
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
     * The body must have status "200" as a string and a non-empty route_geometry; otherwise the
     * error toast is shown. The geometry is decoded with PolylineDecoder into a width-8 line in
     * the planned colour. It joins mPolylines, so the next updateRoutes or clearPolylines removes
     * it.
     */
    private void onDirectionsFetchSuccess2(Response<JsonObject> json, Boolean animate) {
        // Handles the case that the activity to be already defunct (this
        // is an asynchronous callback).
        if (mContext == null || mCleanedUp) {
            return;
        }

        JsonObject body = json.body().getAsJsonObject();
        if(!(body.get("status").getAsString().equals("200")) || body.get("route_geometry").getAsString().equals("")) {
            onDirectionsFetchError();
            return;
        }

        PolylineDecoder decoder = new PolylineDecoder();

        List<LatLng> paths = decoder.decode(body.get("route_geometry").getAsString());
        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(mContext, R.color.route_planned_new_color));
        options.width(8);

        synchronized (sLock) {

            for (LatLng p : paths) {

                options.add(new LatLng(p.latitude, p.longitude));

            }

            Polyline polyline = mGoogleMap.addPolyline(options);
            mPolylines.add(polyline);
        }
    }


    private void onDirectionsFetchSuccess(
            GoogleDirectionsApi.DirectionsResponse response,
            Boolean animate) {
        // Handles the case that the activity to be already defunct (this
        // is an asynchronous callback).
        if (mContext == null) {
            return;
        }

        // Validates that the response contains all the data we need.
        String requestStatus = response.getStatus();
        if (!requestStatus.equals("OK") || (response.getRoutes().length == 0)) {
            onDirectionsFetchError();
            return;
        }

        GoogleDirectionsApi.DirectionsRoute route = response.getRoutes()[0];
        List<LatLng> decodedPath = new ArrayList<>();

        // Iterates and decodes the polyline path from all the legs.
        boolean first = true;
        for (GoogleDirectionsApi.DirectionsLeg leg : route.getLegs()) {
            for (GoogleDirectionsApi.DirectionsStep step : leg.getSteps()) {
                List<LatLng> paths = PolyUtil.decode(
                        step.getDirectionsPolyline().getEncodedPoints());

                for (LatLng p : paths) {
                    if (p.latitude != 0 && p.longitude != 0) {
                        decodedPath.add(p);
                        if(first) {
                            first = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a message to the user stating that the directions could not be fetched correctly.
     */
    private void onDirectionsFetchError() {
        // Handles the case that the activity to be already defunct (this
        // is an asynchronous callback).
        if (mContext == null) { return; }
        // mErrorShown is set here and nowhere reset to false, so later failures on this manager
        // show no toast.
        if (!mErrorShown) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.task_alert_failure_to_fetch_directions),
                    Toast.LENGTH_LONG).show();
            mErrorShown = true;
        }
    }

    @Override
    public void onServiceTerminated(DrivinErrorManager.Status status) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Nothing for now
    }

    /**
     * The connection is used only to read the fused last location through
     * setInitialPositionMyPosition. After the disconnect, getLastLatLng's isConnected check stops
     * asking the fused provider.
     */
    @Override
    public void onConnected(Bundle bundle) {
        setInitialPositionMyPosition(true);
        mClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Draws a segment from the previous fix, or from mInitialLatLng before any fix, to the new
     * one. It then stores the fix and redraws the position marker. The marker runnable reads the
     * static mLastL when it runs, so it shows the newest fix even if several arrive first.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mCleanedUp  ) {
            return;
        }

        // Joins the previous known point with the new location
        RouteCache.SerializableLatLng lastPoint = null;
        if(mLastL != null){
            lastPoint = new RouteCache.SerializableLatLng(mLastL.getLatitude(), mLastL.getLongitude());
        } else if(mInitialLatLng != null){
            lastPoint = new RouteCache.SerializableLatLng(mInitialLatLng.latitude, mInitialLatLng.longitude);
        }

        if(lastPoint != null && mMapView != null ) {

            // Copied into locals so the posted runnable draws this exact pair even if mLastL
            // changes before it runs.
            RouteCache.SerializableLatLng last = lastPoint;
            RouteCache.SerializableLatLng current = new RouteCache.SerializableLatLng(location.getLatitude(), location.getLongitude());
            // post the drawing to the handler's looper
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<RouteCache.SerializableLatLng> positions = new ArrayList<>();
                    positions.add(last);
                    positions.add(current);
                    drawCurrentRoutes(positions);
                }
            });
        }

        // Written only after lastPoint was taken from the old value; doing it earlier would make
        // each segment start and end at the same point.
        mLastL = location;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawCurrentLocation(mLastL);
            }
        });

    }

    /**
     * Keeps at most one position marker and one accuracy circle by removing the old ones before
     * adding new ones. A null location falls back to getLastLatLngAsLocation, whose accuracy is 0.
     */
    public void drawCurrentLocation(Location location) {
        if (mGoogleMap == null) {
            return;
        }

        if(location == null)
            location = getLastLatLngAsLocation();
        if (location == null)
            return;

        double positionLatitude = location.getLatitude();
        double positionLongitude = location.getLongitude();
        float actualAccuracy = location.getAccuracy();

        if (mPositionMarker != null) {
            mPositionMarker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(positionLatitude, positionLongitude))
                .icon(mMarkerDescriptor)
                .anchor(0.5f, 0.5f);
        mPositionMarker = mGoogleMap.addMarker(markerOptions);

        // The old circle is removed even while mDrawAccuracy is false, so turning the flag off
        // hides it at the next update.
        if (mAccuracyCircle != null) {
            mAccuracyCircle.remove();
        }

        int strokeColor = mContext.getResources().getColor(R.color.map_accepted_icon);
        int shadeColor = mContext.getResources().getColor(R.color.map_accepted_icon);


        if(mDrawAccuracy) {
            // The radius is the fix's accuracy in metres, so an accuracy of 20 draws a circle 20
            // metres across from the centre to the edge.
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(positionLatitude, positionLongitude))
                    .radius(actualAccuracy)
                    .fillColor(shadeColor)
                    .strokeColor(strokeColor)
                    .strokeWidth(2);
            mAccuracyCircle = mGoogleMap.addCircle(circleOptions);
        }
    }

    /**
     * An empty list gives 1. Otherwise returns the shared status id when every order has the same
     * one, and 3 when any two differ. For example, [2,2] gives 2 and [1,2] gives 3.
     * getMarkerForPosition maps 1, 2 and 3 to the pending, accepted and partial colours, and any
     * other id to the rejected colour.
     */
    public int getAddressStatus( ArrayList<Orden> ordenes){
        if (ordenes.isEmpty())
            return 1;
        int addressStatus = ordenes.get(0).getOrder_status_id();
        // status becomes 3 only on a mismatch; otherwise it is replaced by the shared id after the
        // loop.
        int status = 1;
        for(Orden o : ordenes){
            if(o.getOrder_status_id() != addressStatus) {
                status = 3;
                break;
            }

            addressStatus = o.getOrder_status_id();
        }
        if(status != 3)
            status = addressStatus;

        return  status;
    }

    /**
     * Returns null after onDestroy. Otherwise it returns getLastLatLng or the default coordinates,
     * draws the position marker when a real location exists, and calls mListener.onConnect both
     * times it runs: from initializeMap and from onConnected.
     */
    public LatLng setInitialPositionMyPosition(Boolean animateTowardsMyPosition) {
        if (mCleanedUp) {
            return null;
        }

        LatLng myPosition = getLastLatLng();
        if (myPosition == null) {
            myPosition = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
        }
        // Looked up again rather than reusing myPosition, so the default coordinates are never
        // drawn as the device position.
        mLastLocation = getLastLatLngAsLocation();
        if (mLastLocation != null) {
            drawCurrentLocation(mLastLocation);
        }
        if (mListener != null) {
            mListener.onConnect();
        }

        return myPosition;
    }

    /**
     * Needs an active scenario in the session cache. Reads every stored historical row for it,
     * builds a point list, adds the last known position and draws it when there are at least two
     * points. Old rows are deleted through deleteOldHistorical only when the drawing succeeded.
     */
    public void drawHistoricalEvents(){
        if(SessionCache.getCache(mContext).getActiveScenario() == null){
            return;
        }
        Database db = Database.getDatabase(mContext);

        if(mHistoricalEvents != null){
            mHistoricalEvents.clear();
        }
        mHistoricalEvents = new ArrayList<>();


        Cursor c = db.getHistoricalRoute(SessionCache.getCache(mContext).getActiveScenario().getId());

        while(c.moveToNext()){
            DrivinHistoricalData historicalDrivinService = DrivinHistoricalData.getInstanceFromCursor(mContext, c);
            mHistoricalEvents.add(historicalDrivinService);
        }
        c.close();

        List<RouteCache.SerializableLatLng> thePositions = new ArrayList<RouteCache.SerializableLatLng>();
        RouteCache.SerializableLatLng aux = null;
        for(DrivinHistoricalData historicalData : mHistoricalEvents){
            RouteCache.SerializableLatLng current = new RouteCache.SerializableLatLng(historicalData.getLatitude(), historicalData.getLongitude());

            // A row is added only when both its latitude and longitude differ from the row before;
            // sharing either one drops it. Example: (1,2) then (1,3) keeps only (1,2). aux follows
            // the previous row, not the previous kept point.
            if(aux == null || (aux.getLatitude() != current.getLatitude() && aux.getLongitude() != current.getLongitude())) {
                thePositions.add(current);
            }
            aux = current;
        }


        // Added last so the historical line reaches the current position.
        LatLng last = getLastLatLng();
        if (last != null) {
            thePositions.add(new RouteCache.SerializableLatLng(last.latitude, last.longitude));
        }
        if(thePositions.size() > 1) {
            if (drawHistorical(thePositions))
                db.deleteOldHistorical();
        }

    }

    /**
     * Toggles traffic and reports the new state to the listener. The listener is not called when
     * the map does not exist yet.
     */
    public void setTrafficLayer(OnEnableTrafficLayer listener){
        if(mGoogleMap != null) {
            if (mGoogleMap.isTrafficEnabled()) {
                mGoogleMap.setTrafficEnabled(false);
                listener.onEnable(false);
            } else {
                listener.onEnable(true);
                mGoogleMap.setTrafficEnabled(true);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Must be set before initializeMap, which uses mGoogleMap right away.
        mGoogleMap = googleMap;
        initializeMap(mInitializeCallback);
    }

    private void drawOSRM() {
    }

    /**
     * On connect, replays the service's active route segments as driven-track lines on the
     * handler's thread, then registers this manager as the tracker listener.
     */
    private class TrackingConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBinder = (TrackingService.LocalBinder) binder;

            if (mBinder == null) {
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because onServiceDisconnected can clear mBinder before the
                    // posted runnable runs.
                    if(mBinder == null || mBinder.getActiveRoutePoints() == null){
                        return;
                    }

                    CopyOnWriteArrayList<CopyOnWriteArrayList<RouteCache.SerializableLatLng>> route = mBinder.getActiveRoutePoints();
                    if(route != null) {
                        for (CopyOnWriteArrayList<RouteCache.SerializableLatLng> r : route) {
                            drawCurrentRoutes(r);
                        }
                    }
                }
            });

            mBinder.setListener(MapViewManager.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only drops the reference; the listener set on the service is not cleared here.
            mBinder = null;
        }
    }

    /**
     * Receives the address behind a clicked info window, as resolved by infoWindowClickAction.
     */
    public interface InfoWindowClickListener {
        void infoWindowClickAction(Address address);
    }

    public interface OnEnableTrafficLayer {
        /**
         * Called with the traffic state setTrafficLayer has just switched to.
         */
        void onEnable(boolean enabled);
    }

    public interface MapViewManagerStatus {
        /**
         * Called each time setInitialPositionMyPosition finishes.
         */
        void onConnect();
    }

}
