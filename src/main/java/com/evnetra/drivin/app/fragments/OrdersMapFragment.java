/*
 * Shows the first cached route and its addresses on a map, opens an address's detail screen when
 * its marker info window is tapped, and keeps the map in step with the server. A refresh can start
 * on resume or from a local "action.refresh" broadcast. When any address is flagged, the refresh
 * first uploads those addresses through PodApi, then reloads routes through VehicleTask. The
 * task's callback stores the new routes and settings in SessionCache and redraws the markers. The
 * shared isRefreshing flag lets only one refresh run at a time. The map manager is built in
 * onCreateView, and the later lifecycle methods forward to it, so it must exist before onStart.
 */
package com.evnetra.drivin.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Looper;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DetailAddressActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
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
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.VehicleTask;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.MapViewManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Receives info-window taps from MapViewManager and reload results from VehicleTask as callbacks
 * on this instance.
 */
public class OrdersMapFragment extends Fragment implements Serializable, MapViewManager.InfoWindowClickListener, VehicleTask.RoutesTaskFragmentListener {

    public static final String TAG = "fragment_mapview";
    public static final String MAP_TAG = "fragment_inner_map";
    public static final String MAP_TITLE_TAG = "BACK";
    private MapViewManager mMapViewManager;
    private Route mRoute;
    private ArrayList<Address> mAddressList;
    /**
     * Whether markers of closed orders are shown. It is read from RoutesActivity on create and on
     * every resume, and changed by hideClosedOrders and showClosedOrders.
     */
    private Boolean mShowClosedOrders;
    /**
     * Called by the back-to-routes button, so it must be set through setCustomListener before that
     * button can be tapped.
     */
    private BackToOldFragment mCustomListener;
    private FloatingActionButton mFloatingActionButton;
    private FloatingActionButton fabMyLocation;
    /**
     * GMT epoch milliseconds of the last successful reload. It stays zero until the first one, and
     * while zero the status text stays empty.
     */
    private long lastRefreshedTime;
    private TextView mTextView_refreshedMessage;
    /**
     * The most recent reload task, kept so onDestroy can detach this fragment as its listener.
     */
    private VehicleTask mVehicleTask;
    private NetworkManager mNetworkManager;
    /**
     * Set when updatePOD starts a refresh and cleared when the upload fails or the reload reports
     * back; while set, further updatePOD calls do nothing.
     */
    private boolean isRefreshing = false;


    public void setCustomListener(BackToOldFragment listener) {
        mCustomListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the first cached route, so the cache's route list must hold at least one route
        // when the fragment is created.
        mRoute = SessionCache.getCache(getActivity()).getRouteList().get(0);
        mAddressList = SessionCache.getCache(getActivity()).getAddressList();
        // The host activity must be a RoutesActivity, or this cast throws.
        mShowClosedOrders = ((RoutesActivity) getActivity()).getShowClosedOrders();

        mNetworkManager = NetworkManager.getNetworkManager(getActivity().getApplicationContext());

        if (savedInstanceState != null) {
            if (mMapViewManager != null) {
                mMapViewManager.onResume();
            }
        } else {
            mMapViewManager = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View main = inflater.inflate(R.layout.fragment_orders_map, container, false);
        MapView mapView = main.findViewById(R.id.mapview);

        // The manager is built only when none exists yet, and the setup below runs only in that
        // case.
        if (mMapViewManager == null) {
            // onCreateView runs on the UI thread, so Looper.myLooper() here returns the main
            // looper.
            mMapViewManager = new MapViewManager(getActivity().getApplicationContext(), mapView, mRoute, Looper.myLooper(), 13, true);
            mMapViewManager.onCreate(savedInstanceState);
            mMapViewManager.setInfoWindowListener(OrdersMapFragment.this);
            // Drawing needs an initialized map, so addresses, the closed-order flag, markers,
            // historical events and the current location are applied in this callback, which is
            // handed to initializeMapView.
            Runnable afterInitMapView = new Runnable() {
                @Override
                public void run() {
                    mMapViewManager.setAddressList(mAddressList);
                    mMapViewManager.setShowClosedOrders(mShowClosedOrders);
                    mMapViewManager.drawMarkers();
                    mMapViewManager.drawHistoricalEvents();
                    mMapViewManager.drawCurrentLocation(null);
                }
            };
            mMapViewManager.initializeMapView(savedInstanceState, afterInitMapView);
        }
        LinearLayout backToRoutes = main.findViewById(R.id.back_to_routes);
        backToRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCustomListener.resetOldFragment();
            }
        });

        ImageView mSetCenter = main.findViewById(R.id.set_center);
        mSetCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapViewManager.setCenter();
            }
        });

        ImageView mSetOverview = main.findViewById(R.id.set_overview);
        mSetOverview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapViewManager.setOverview();
            }
        });

        mFloatingActionButton = main.findViewById(R.id.mFloatingActionButton);
        fabMyLocation = main.findViewById(R.id.fabMyLocation);

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The manager toggles the traffic layer and reports the new state. On enables it,
                // and the button is tinted green; off tints it white.
                mMapViewManager.setTrafficLayer(new MapViewManager.OnEnableTrafficLayer() {
                    @Override
                    public void onEnable(boolean isEnable) {
                        if (isEnable)
                            mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
                        else
                            mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white_color)));
                    }
                });
            }
        });

        fabMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMapViewManager.setCameraToCurrentLocation();
            }
        });

        // Used by refreshStatusSyncServer, which therefore needs the view to exist.
        mTextView_refreshedMessage = main.findViewById(R.id.mTextView_refreshedMessage);
        
        return main;
    }


    /**
     * Starts a refresh unless one is already running or the session lacks a scenario, vehicle or
     * address list. With no flagged addresses, the reload starts right away; otherwise the flagged
     * ones are uploaded first. For example, if one of three addresses has getShouldUpdate() true,
     * PodApi sends that one address, and only a 200 reply leads to the reload.
     */
    public void updatePOD() {
        final Context context = getActivity();
        final SessionCache sessionCache = SessionCache.getCache(context);
        final Scenario scenario = sessionCache.getActiveScenario();
        final Vehicle vehicle = sessionCache.getActiveVehicle();
        final ArrayList<Address> addresses = sessionCache.getAddressList();
        final ArrayList<Address> addressesToUpdate = new ArrayList<>();

        if (scenario != null && vehicle != null && addresses != null) {

            if (!isRefreshing) {
                isRefreshing = true;

                for (Address a : addresses) {

                    // An address joins the upload when it is flagged for update or for an address
                    // update; the contains check keeps the same object from being added twice.
                    if ((a.getShouldUpdate() == true && addressesToUpdate.contains(a) == false) || a.getShouldUpdateAddress()) {
                        addressesToUpdate.add(a);
                    }
                }
                if (addressesToUpdate.size() == 0) {
                    mVehicleTask = new VehicleTask(context, vehicle, scenario, this);
                    mVehicleTask.execute();
                } else {
                    PodApi pod_api = new PodApi(context, addressesToUpdate, scenario.getId(), vehicle.getVehicleId());
                    pod_api.setListener(new Response.Listener<ApiResponse<PodApi.PodResponse>>() {
                        @Override
                        public void onResponse(final ApiResponse<PodApi.PodResponse> response) {
                            // Any other status ends the refresh without a reload. The flags stay
                            // set, so the next refresh sends the same addresses again.
                            if (response.getStatusCode() == 200) {
                                // The reload reports to this fragment, so it runs only while
                                // attached.
                                if (getActivity() != null) {
                                    mVehicleTask = new VehicleTask(context, vehicle, scenario, OrdersMapFragment.this);
                                    mVehicleTask.execute();
                                }
                                // Clears the update flags of the sent addresses in the cached
                                // list, so they are not uploaded again.
                                setAddressListShouldUpdateFalse(addressesToUpdate);
                            } else {
                                isRefreshing = false;
                            }
                            Log.i(TAG, "onResponse: " + response.getStatusCode());
                        }
                    });
                    pod_api.setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A network failure also ends the refresh and leaves the flags set for
                            // the next attempt.
                            isRefreshing = false;
                            if (volleyError != null)
                                Log.e(TAG, "onErrorResponse: " + volleyError.getLocalizedMessage());
                        }
                    });
                    NetworkManager.getNetworkManager(getActivity()).executeRequest(pod_api);
                }
            }
        }

    }

    /**
     * When force_sequence is on, an address that is not available, already started, not finished
     * and not closed cannot be opened, and a short notice is shown instead. Any other address
     * becomes the active address, its orders become the cached order list, and the detail screen
     * opens for the active vehicle. A null address is ignored.
     */
    @Override
    public void infoWindowClickAction(Address address) {

        if (address != null) {
            SessionCache sessionCache = SessionCache.getCache(getActivity());
            if (sessionCache.getAppSettings().isForce_sequence() && !address.isIs_available()
                    && address.getIsStarted() && !address.getIsFinished() && !address.getClosed()) {
                Toast.makeText(getActivity(), getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
            } else {

                sessionCache.setActiveAddress(address);
                ArrayList<Orden> ordenList = address.getOrders();
                Vehicle activeVehicle = sessionCache.getActiveVehicle();
                sessionCache.setOrdenList(ordenList);

                Intent intent = DetailAddressActivity.getIntent(getActivity(), activeVehicle);
                startActivity(intent);
            }
        }

    }

    /**
     * Applies the flag to the existing markers' visibility without redrawing them; before the map
     * exists, only the field changes.
     */
    public void hideClosedOrders() {
        mShowClosedOrders = false;
        if (mMapViewManager != null) {
            mMapViewManager.setShowClosedOrders(mShowClosedOrders);
            mMapViewManager.updateMarkersVisibility();
        }
    }

    public void showClosedOrders() {
        mShowClosedOrders = true;
        if (mMapViewManager != null) {
            mMapViewManager.setShowClosedOrders(mShowClosedOrders);
            mMapViewManager.updateMarkersVisibility();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapViewManager.onStart();
    }

    @Override
    public void onResume() {
        // Each resume refreshes the status text, starts a refresh and reloads the closed-order
        // flag and address list. It then redraws markers, historical events and location, and
        // listens for refresh broadcasts.
        super.onResume();
        refreshStatusSyncServer();
        mMapViewManager.onResume();
        updatePOD();
        mShowClosedOrders = ((RoutesActivity) getActivity()).getShowClosedOrders();

        mAddressList = SessionCache.getCache(getActivity()).getAddressList();
        mMapViewManager.setAddressList(mAddressList);

        mMapViewManager.drawMarkers();
        mMapViewManager.drawHistoricalEvents();
        mMapViewManager.drawCurrentLocation(null);

        // Registered here and unregistered in onPause, so broadcasts reach the fragment only while
        // it is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                new IntentFilter("action.refresh"));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapViewManager.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        mMapViewManager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapViewManager.onStop();
    }

    @Override
    public void onDestroy() {
        // Detaching the listener keeps a reload that finishes after destruction from calling back
        // into this fragment. Resetting the flag ends the refresh it belonged to.
        if (mVehicleTask != null) {
            mVehicleTask.setListener(null);
            isRefreshing = false;
        }
        super.onDestroy();

        mMapViewManager.onDestroy();
    }

    /**
     * On OK, this recomputes availability and records the refresh time in GMT milliseconds. It
     * stores the routes and settings in the cache and passes the addresses through
     * Address.keepCollapseConfiguration into mAddressList. The map then gets the address list,
     * updates its routes and redraws every marker. On any other status, the status's user message
     * is shown. In both cases the refresh ends and the status text is updated.
     */
    @Override
    public void onTaskCompleteRoutesTask(DrivinErrorManager.Status status, Vehicle vehicle,
                                         Scenario scenario, ArrayList<Route> routeList,
                                         ArrayList<Address> addressList, AppSettings settings,
                                         String driverImageUrl, long lastLocationUpdateMillis,
                                         ArrayList<EventType> eventTypeList) {

        Context context = getActivity();

        if (status == DrivinErrorManager.Status.OK) {
            addressList = setAvailable(addressList);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            lastRefreshedTime = calendar.getTimeInMillis();

            SessionCache sessionCache = SessionCache.getCache(context);
            sessionCache.setRouteList(routeList);
            mAddressList = Address.keepCollapseConfiguration(sessionCache, addressList);
            sessionCache.setAppSettings(settings);
            mMapViewManager.setActAddressList(addressList);
            mMapViewManager.updateRoutes();
            // Existing markers are removed before drawing, so the new set replaces the old one.
            mMapViewManager.deleteMarkers();
            mMapViewManager.drawMarkers();
        } else {
            Toast.makeText(getActivity(), status.getUserMessage(getActivity()), Toast.LENGTH_LONG).show();
        }

        isRefreshing = false;
        refreshStatusSyncServer();
    }

    /**
     * Deposits keep their flag. Any other address is available when it follows a deposit and is
     * itself open, when the address before it is closed, or when its visit is authorized. For
     * example, in deposit, A open, B open, A is available and B is not unless authorized. The
     * first address has no predecessor, so it is available only when authorized. The list is
     * changed in place and returned; null is returned as given.
     */
    private ArrayList<Address> setAvailable(ArrayList<Address> addresses) {
        if(addresses == null)return addresses;

        for (int x = 0; x < addresses.size(); x++) {

            Address a = addresses.get(x);

            if (!a.isDeposit()) {
                if ((x != 0 && (addresses.get(x - 1)).isDeposit() && !a.getClosed())
                        || (x != 0 && (addresses.get(x - 1)).getClosed())
                        || (a.getAuthorize_visit() != null && a.getAuthorize_visit())) {
                    a.setIs_available(true);
                } else {
                    a.setIs_available(false);
                }
            }
        }
        return addresses;
    }

    /**
     * Turns the age of lastRefreshedTime into a status message. Under 30 s gives the "right now"
     * text. Under 2 minutes gives the one-minute text with 1. Under 60 minutes gives a minutes
     * text, shown red above 30. Under 2 hours gives the one-hour text, otherwise the hours text,
     * both red. For example, 45 minutes shows 45 in red. It returns early when detached.
     */
    private void refreshStatusSyncServer() {
        if (this.getActivity() == null) return;
        String message = "";
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long time = calendar.getTimeInMillis();

        if (this.lastRefreshedTime != 0) {
            // The color is reset to white first, so red shows only while the latest age calls for
            // it.
            mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_color));
            long seconds = (time - this.lastRefreshedTime) / 1000L;
            long minutes = seconds / 60L;

            if (seconds < 30L) {
                message = this.getString(R.string.update_right_now);
            } else if (minutes < 2L) {
                // Ages from 30 to 59 seconds give zero minutes, which is raised to 1 so the
                // message never says zero.
                if (minutes < 1L) minutes = 1L;
                message = String.format(this.getString(R.string.updated_minut_ago), (int) minutes);
            } else if (minutes < 60L) {
                message = String.format(this.getString(R.string.updated_minuts_ago), (int) minutes);
                if (minutes > 30L)
                    mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning_red));
            } else {
                // Whole hours by integer division: 150 minutes gives 2, which uses the plural
                // text.
                long hours = minutes / 60L;
                if (hours < 2L) {
                    message = String.format(this.getString(R.string.updated_hour_ago), (int) hours);
                    mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning_red));
                } else {
                    message = String.format(this.getString(R.string.updated_hours_ago), (int) hours);
                    mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning_red));
                }
            }
        }

        mTextView_refreshedMessage.setText(message);
    }


    /**
     * On "action.refresh", shows the optional text extra stored under the same key as a short
     * toast, then starts a refresh.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;

            String action = intent.getAction();

            switch (action) {
                case "action.refresh":
                    String message = intent.getStringExtra("action.refresh");
                    if (message != null) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    updatePOD();
                    break;
            }

        }
    };

    /**
     * For each sent address, this scans the cached list. It matches by address-scenario id when
     * the cached entry's id is non-zero, and otherwise by recycler id. It clears the update flag
     * of the first match, then writes the whole list back to the cache.
     */
    private void setAddressListShouldUpdateFalse(ArrayList<Address> addressesToUpdate) {

        SessionCache sessionCache = SessionCache.getCache(getActivity());
        mAddressList = sessionCache.getAddressList();

        for (Address address : addressesToUpdate) {
            for (int x = 0; x < mAddressList.size(); x++) {
                Address updatedAddress = mAddressList.get(x);

                if (updatedAddress.getAddressScenarioId() != 0) {
                    if (updatedAddress.getAddressScenarioId() == address.getAddressScenarioId()) {
                        updatedAddress.setShouldUpdate(false);
                        mAddressList.set(x, updatedAddress);
                        break;
                    }
                } else if (updatedAddress.getmRecyclerId() != null) {
                    if (updatedAddress.getmRecyclerId().equals(address.getmRecyclerId())) {
                        updatedAddress.setShouldUpdate(false);
                        mAddressList.set(x, updatedAddress);
                        break;
                    }
                }
            }
        }
        sessionCache.setAddressList(mAddressList);
    }


    /**
     * Implemented by the owner to leave the map and return to the previous screen.
     */
    public interface BackToOldFragment {
        void resetOldFragment();
    }

}
