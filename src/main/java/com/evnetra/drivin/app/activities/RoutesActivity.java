/*
 * Coordinates the route screen around one fragment slot, R.id.layout, which holds either the list
 * fragment or a map fragment. The matching field, mRoutesFragment or mMapFragment, is set while
 * the other is null, and the menu, back key, filters and refreshes all test these fields. A
 * main-thread handler repeats checkDeposit every 15 s between onResume and onPause. Each check
 * compares the cached first route and the last stored fix with the previous result to find arrival
 * and departure. Automatic starts go to the server through Volley for a route and Retrofit for a
 * trip, then refresh the list. Finishing stops TrackingService and restarts the scenarios screen
 * as a new task.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.AvailabilityPickerDialog;
import com.evnetra.drivin.app.dialogs.ConfirmTrackingDialogFragment;
import com.evnetra.drivin.app.fragments.EventsButtonFragment;
import com.evnetra.drivin.app.fragments.OrdersMapFragment;
import com.evnetra.drivin.app.fragments.RoutesFragment;
import com.evnetra.drivin.app.fragments.RoutesMapFragment;
import com.evnetra.drivin.app.fragments.SearchByCodeFragment;
import com.evnetra.drivin.app.fragments.VisitsFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.VehicleResultApi;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.RouteUtils;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Route screen. Hosts RoutesFragment (visits and events tabs) or, from the menu, one of the two
 * map fragments in its place. It owns the plan's start and finish, the full-mode tracker, and a
 * periodic deposit check: arriving at the deposit of the route (not started) or of the next trip
 * sends "action_start_route_service" to VisitsFragment, and leaving it starts what the driver left
 * to start automatically.
 */
public class RoutesActivity extends AppCompatActivity implements VisitsFragment.OnRouteCompleteListener,
        VisitsFragment.OnVisitsfragmentListener, EventsButtonFragment.OnEventsButtonFragmentInteractionListener,
        RoutesMapFragment.BackToOldFragment, OrdersMapFragment.BackToOldFragment,
        ConfirmTrackingDialogFragment.ConfirmTrackingDialogListener {

    /**
     * Request code given to the finish dialog and checked again in onConfirmTrackingDialogDismiss,
     * so dismissals with any other code are ignored.
     */
    private static final int REQUEST_FINISH_PLAN = 1;
    // Lite tracking stores a fix every 15 s, so checking more often finds nothing new.
    private static final long DEPOSIT_CHECK_MS = 15000L;

    /**
     * Read from the launching intent, then passed to every new RoutesFragment and to the screens
     * opened from the menu.
     */
    private Vehicle mVehicle;
    private Scenario mScenario;
    /**
     * Non-null only while the list fragment is in the layout; most menu actions, refreshes and
     * search filtering go through it.
     */
    private RoutesFragment mRoutesFragment;
    /**
     * Non-null only while a map fragment has replaced the list; back and the closed-orders toggle
     * test it.
     */
    private Fragment mMapFragment;
    /**
     * Search field of the current menu, replaced each time the menu is rebuilt.
     */
    private SearchView mSearchView;

    /**
     * Starts true and is only ever toggled, so the boxed value is never null when
     * getShowClosedOrders returns it.
     */
    private Boolean mShowClosedOrders = true;
    private boolean mSortAscending = true;
    /**
     * Holds the started state the visits tab last reported; it only decides whether close-pending
     * appears in the menu.
     */
    private boolean mRouteStarted;
    private boolean mTrackingStarted;

    /**
     * Bound to the main looper, so checkDeposit and its fragment updates run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Result of the previous deposit check; arrival and departure are found as changes from this
     * value.
     */
    private boolean mWasInDeposit;
    // Values of a start the driver chose to run when leaving the deposit.
    private boolean mAutoRoute;
    /**
     * Set by forceAutomaticInitTrip; on departure the trip starts through this choice only when
     * its VRT equals the watched deposit's VRT.
     */
    private Address mAutoTripAddress;
    /**
     * Only the route start passes a location; null makes startRouteAutomatically use the last
     * stored fix instead.
     */
    private Location mAutoLocation;
    private Long mAutoOdometer;
    private String mAutoGuide;
    private String mAutoDensity;

    /**
     * Re-posts itself after each run, forming a 15 s loop that lasts until onPause removes it.
     */
    private final Runnable mDepositCheck = new Runnable() {
        @Override
        public void run() {
            checkDeposit();
            mHandler.postDelayed(this, DEPOSIT_CHECK_MS);
        }
    };

    /**
     * The casts select the Parcelable overload of putExtra; onCreate reads both values back under
     * the same keys.
     */
    public static Intent getIntent(Context context, Vehicle vehicle, Scenario scenario) {
        Intent intent = new Intent(context, RoutesActivity.class);
        intent.putExtra(RoutesFragment.KEY_VEHICLE, (Parcelable) vehicle);
        intent.putExtra(RoutesFragment.KEY_SCENARIO, (Parcelable) scenario);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Either extra may be null: the title is set only with a scenario, and the menu treats a
        // missing vehicle as a driver.
        mVehicle = getIntent().getParcelableExtra(RoutesFragment.KEY_VEHICLE);
        mScenario = getIntent().getParcelableExtra(RoutesFragment.KEY_SCENARIO);
        if (mScenario != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mScenario.getDescription());
        }

        // After recreation the manager has restored whichever fragment was shown.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.layout);
        // A fragment restored after recreation is a new instance that never got setCustomListener
        // from the menu, so a map is wired to this activity again here.
        if (shown instanceof RoutesFragment) {
            mRoutesFragment = (RoutesFragment) shown;
        } else if (shown instanceof RoutesMapFragment) {
            ((RoutesMapFragment) shown).setCustomListener(this);
            mMapFragment = shown;
        } else if (shown instanceof OrdersMapFragment) {
            ((OrdersMapFragment) shown).setCustomListener(this);
            mMapFragment = shown;
        } else {
            // Nothing is in the layout yet, as on a first launch.
            showRoutesFragment();
        }
    }

    /**
     * A new RoutesFragment each time, so its tabs are built fresh after a map was shown.
     */
    private void showRoutesFragment() {
        mRoutesFragment = new RoutesFragment();
        Bundle args = new Bundle();
        args.putParcelable(RoutesFragment.KEY_VEHICLE, mVehicle);
        args.putParcelable(RoutesFragment.KEY_SCENARIO, mScenario);
        mRoutesFragment.setArguments(args);
        // Clearing the map reference makes back leave the activity again instead of rebuilding the
        // list.
        mMapFragment = null;
        // The fresh list is built in ascending order, so the menu must show that order.
        mSortAscending = true;
        // replace removes whichever fragment held R.id.layout; invalidateOptionsMenu then rebuilds
        // the menu for the list state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout, mRoutesFragment, RoutesFragment.TAG).commit();
        invalidateOptionsMenu();
    }

    /**
     * Replacing (not hiding) the list pauses VisitsFragment, so only the map syncs the plan.
     */
    private void showMap(Fragment map, String tag) {
        // With mRoutesFragment null, the menu hides the list-only items and refreshes, filters and
        // sync status updates skip the list.
        mMapFragment = map;
        mRoutesFragment = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.layout, map, tag).commit();
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first check runs 15 s after resuming, not at once; each run then schedules the next.
        mHandler.postDelayed(mDepositCheck, DEPOSIT_CHECK_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No checks run while paused and mWasInDeposit keeps its last value, so a departure during
        // the pause is caught by the first check after resuming.
        mHandler.removeCallbacks(mDepositCheck);
    }

    @Override
    public void onBackPressed() {
        // From a map, back builds a new list; only from the list does it leave the activity.
        if (mMapFragment != null) {
            resetOldFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void resetOldFragment() {
        showRoutesFragment();
    }

    public Boolean getShowClosedOrders() {
        return mShowClosedOrders;
    }

    /**
     * True when the last stored location lies within the alert threshold of the trip's deposit
     * that is not started yet.
     */
    public boolean isInDeposit(int vrt) {
        // Only the first cached route counts; no routes, or a first route without addresses, means
        // not in the deposit.
        SessionCache cache = SessionCache.getCache(this);
        if (cache.getRouteList() == null || cache.getRouteList().isEmpty()
                || cache.getRouteList().get(0).getAddresses() == null) {
            return false;
        }
        Address deposit = RouteUtils.getValidDepositAddressFromVRT(vrt, cache.getRouteList().get(0).getAddresses());
        Location location = getLastLocation();
        if (deposit == null || location == null) {
            return false;
        }
        // distanceTo gives metres: with a threshold of 100, a fix 80 m from the deposit is inside
        // and one 120 m away is not.
        return location.distanceTo(deposit.getLocation()) <= cache.getAppSettings().getAlert_start_threshold();
    }

    /**
     * Rebuilds a Location from the stored latitude and longitude only, so it has no time, accuracy
     * or altitude; null when nothing is stored.
     */
    private Location getLastLocation() {
        LocationObject object = new LocationPreferences(this).getLocationObject();
        if (object == null) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(object.getLat());
        location.setLongitude(object.getLng());
        return location;
    }

    /**
     * The route itself starts later, in the first check that finds the device outside the deposit.
     */
    public void forceAutomaticInitRoute(Location location, Long odometer, String manualGuide, String density) {
        mAutoRoute = true;
        setAutoValues(location, odometer, manualGuide, density);
        Toast.makeText(this, R.string.route_start_auto_leaving_deposit, Toast.LENGTH_LONG).show();
    }

    /**
     * The address marks which trip's deposit must be left; no location is kept, because the trip
     * start reads the last stored fix itself.
     */
    public void forceAutomaticInitTrip(Address address, Long odometer, String guide, String density) {
        mAutoTripAddress = address;
        setAutoValues(null, odometer, guide, density);
        Toast.makeText(this, R.string.trip_start_auto_leaving_deposit, Toast.LENGTH_LONG).show();
    }

    private void setAutoValues(Location location, Long odometer, String guide, String density) {
        mAutoLocation = location;
        mAutoOdometer = odometer;
        mAutoGuide = guide;
        mAutoDensity = density;
        // The choice is offered only while in the deposit, so the next check that finds the
        // device outside it means the driver left.
        mWasInDeposit = true;
    }

    /**
     * Watches the deposit of the route while it is not started, or the deposit of the next trip
     * once the previous trip has a finished visit.
     */
    private void checkDeposit() {
        SessionCache cache = SessionCache.getCache(this);
        ArrayList<Route> routes = cache.getRouteList();
        if (routes == null || routes.isEmpty() || routes.get(0).getAddresses() == null
                || routes.get(0).getAddresses().isEmpty() || routes.get(0).getIsFinished()) {
            return;
        }
        Route route = routes.get(0);
        boolean started = route.getIsStarted();
        Address tripDeposit = started ? RouteUtils.getCurrentTripToStart(this) : null;
        // The VRT to watch is the first address's for a route not yet started, otherwise the
        // deposit of the next trip, or -1 when there is none, which turns off both arrival and
        // departure.
        int vrt = started ? (tripDeposit != null ? tripDeposit.getVRT() : -1) : route.getAddresses().get(0).getVRT();
        boolean inDeposit = vrt != -1 && isInDeposit(vrt);

        if (mRoutesFragment != null && mRoutesFragment.getView() != null) {
            // The list's in-deposit state is pushed on every check, not only on changes.
            mRoutesFragment.setViewIsInDeposit(inDeposit, 0);
        }

        // Arrival fires once per entry, because mWasInDeposit turns true below. A started route
        // sends the trip's VRT, while a route not yet started sends init_route.
        if (inDeposit && !mWasInDeposit) {
            Intent intent = new Intent(TrackingService.ACTION_START_ROUTE_FROM_SERVICE);
            if (started) {
                intent.putExtra("vrt", vrt);
            } else {
                intent.putExtra("init_route", true);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (!inDeposit && mWasInDeposit && vrt != -1) {
            AppSettings settings = cache.getAppSettings();
            // && binds tighter than ||, so the driver's choice alone is enough, and the validation
            // runs only on the settings path.
            if (!started && (mAutoRoute || settings.isAllow_automatic_route_start()
                    && RouteUtils.validateIsAbleToStartRoute(this))) {
                startRouteAutomatically(route);
            } else if (started && (mAutoTripAddress != null && mAutoTripAddress.getVRT() == vrt
                    || settings.isAllow_automatic_route_start() && RouteUtils.validateIsAbleToStartTrip(tripDeposit, this))) {
                startTripAutomatically(tripDeposit);
            }
        }
        // Stored last, so the next check compares against it; setAutoValues may set it to true
        // before then.
        mWasInDeposit = inDeposit;
    }

    private void startRouteAutomatically(Route route) {
        // Cleared before the request, so after a failed start a later departure starts the route
        // only through the settings path.
        mAutoRoute = false;
        Location location = mAutoLocation != null ? mAutoLocation : getLastLocation();
        VehicleResultApi api = new VehicleResultApi(this, route.getId(), location, mAutoOdometer, mAutoGuide, mAutoDensity);
        api.setListener(new Response.Listener<ApiResponse<VehicleResultApi.VehicleResultResponse>>() {
            @Override
            public void onResponse(ApiResponse<VehicleResultApi.VehicleResultResponse> response) {
                // Only a 200 stores the server time, starts tracking and refreshes; other status
                // codes are ignored.
                if (response.getStatusCode() == 200) {
                    if (response.getBody().getmServerTime() != null) {
                        SettingsCache.getCache(RoutesActivity.this).setServerTime(response.getBody().getParsedDateTime());
                    }
                    // startPlan is guarded, so an already running tracker is not started a second
                    // time.
                    startPlan();
                    refreshRoutes();
                }
            }
        });
        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RoutesActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
        NetworkManager.getNetworkManager(this).executeRequest(api);
    }

    /**
     * Same body as the trip start in VisitsFragment.
     */
    private void startTripAutomatically(Address deposit) {
        SessionCache cache = SessionCache.getCache(this);
        // Only a start the driver chose sends the odometer, guide and density; otherwise those
        // fields go as explicit JSON nulls.
        boolean chosen = mAutoTripAddress != null;
        // Cleared before sending, so later departures start a trip only through the settings path.
        mAutoTripAddress = null;
        Location location = getLastLocation();
        JsonObject coordinates = new JsonObject();
        // Without a stored fix, the coordinates are sent as 0, 0.
        coordinates.addProperty("lat", location != null ? location.getLatitude() : 0);
        coordinates.addProperty("lng", location != null ? location.getLongitude() : 0);
        JsonObject body = new JsonObject();
        // checkDeposit confirmed that the route list is not empty just before calling this.
        body.addProperty("vehicle_result", cache.getRouteList().get(0).getId());
        if (chosen && mAutoOdometer != null) {
            body.addProperty("odometer", mAutoOdometer);
        } else {
            body.add("odometer", JsonNull.INSTANCE);
        }
        // Guide and density travel together: if either is null, code and custom_1 are both sent as
        // null.
        if (chosen && mAutoGuide != null && mAutoDensity != null) {
            body.addProperty("code", mAutoGuide);
            body.addProperty("custom_1", mAutoDensity);
        } else {
            body.add("code", JsonNull.INSTANCE);
            body.add("custom_1", JsonNull.INSTANCE);
        }
        body.add("coordinates", coordinates);

        // The trip is addressed by organization and deposit VRT; an unsuccessful response shows
        // its HTTP code and skips the refresh.
        ApiUtils.obtenerCliente(this, true)
                .startTrip(cache.getActiveVehicle().getOrganizationId(), deposit.getVRT(), body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(RoutesActivity.this, R.string.msg_trip_started, Toast.LENGTH_SHORT).show();
                            refreshRoutes();
                        } else {
                            Toast.makeText(RoutesActivity.this, "Error " + response.code(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(RoutesActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Does nothing while a map is shown or the list has no view yet.
     */
    private void refreshRoutes() {
        if (mRoutesFragment != null && mRoutesFragment.getView() != null) {
            mRoutesFragment.refresh();
        }
    }

    /**
     * Called on every load of a started route, so the tracker is started once per screen.
     */
    public void startPlan() {
        if (mTrackingStarted) {
            return;
        }
        mTrackingStarted = true;
        startService(TrackingService.getIntent(this, SessionCache.getCache(this).getActiveVehicle()));
    }

    /**
     * Asks first for the next availability when the settings want it, then shows the finish
     * dialog, which sends the finish request.
     */
    public void finishPlan() {
        if (SessionCache.getCache(this).getAppSettings().isAllow_next_availability()) {
            AvailabilityPickerDialog.newInstance(new AvailabilityPickerDialog.OnAvailabilityListener() {
                @Override
                public void onAvailability(String datetime) {
                    showFinishDialog(datetime);
                }
            }).show(getSupportFragmentManager(), "availability");
        } else {
            showFinishDialog(null);
        }
    }

    private void showFinishDialog(String timestampNextAvailability) {
        // The dialog gets the first cached route and the last stored fix, which may be null.
        Route route = SessionCache.getCache(this).getRouteList().get(0);
        ConfirmTrackingDialogFragment.getDialog(REQUEST_FINISH_PLAN, route, getLastLocation(), timestampNextAvailability)
                .show(getFragmentManager(), ConfirmTrackingDialogFragment.TAG);
    }

    @Override
    public void onConfirmTrackingDialogDismiss(boolean confirm, int requestCode, Route route) {
        // Cancelled dialogs and any other request code leave the route running.
        if (!confirm || requestCode != REQUEST_FINISH_PLAN) {
            return;
        }
        // Ends full-mode tracking; the scenarios screen starts lite mode again.
        stopService(TrackingService.getIntent(this, SessionCache.getCache(this).getActiveVehicle()));
        Intent intent = ScenariosActivity.getIntent(this, mVehicle);
        // CLEAR_TASK with NEW_TASK removes this screen and everything below it, so back from the
        // scenarios screen cannot return to the finished route.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void OnRefreshedRouteList(ArrayList<Route> job) {
        // The deposit check reads the route list the visits tab stores in the session cache.
    }

    @Override
    public void OnSetMenuVisibility(boolean isInitiatedRoute) {
        // Rebuilding the menu makes close-pending follow the route's started state.
        mRouteStarted = isInitiatedRoute;
        invalidateOptionsMenu();
    }

    @Override
    public void refreshStatusSyncServer(String text, int color, long oldTime) {
        // The text and colour reach the list only while it has a view; oldTime is not passed on.
        if (mRoutesFragment != null && mRoutesFragment.getView() != null) {
            mRoutesFragment.refreshStatusSyncServer(text, color);
        }
    }

    @Override
    public void OnSetIconified(boolean action) {
        // Clears the query without submitting it and collapses the field; an already collapsed
        // field is left alone.
        if (mSearchView != null && action && !mSearchView.isIconified()) {
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        }
    }

    @Override
    public void OnEventsUpdated(Integer eventId, Integer eventValue, String timestampString, boolean isInitiatedRoute,
                                boolean isFinished, boolean showMessage, Integer vrt,
                                ArrayList<EventType> eventList, ArrayList<Address> addresses) {
        // Forwarded only while the list exists and its events tab fragment has a view.
        if (mRoutesFragment != null && mRoutesFragment.eventsButtonFragment != null
                && mRoutesFragment.eventsButtonFragment.getView() != null) {
            mRoutesFragment.OnEventsUpdated(eventId, eventValue, timestampString, isInitiatedRoute,
                    isFinished, showMessage, vrt, eventList, addresses);
        }
    }

    @Override
    public ArrayList<EventType> onGetDoneEventypes() {
        if (mRoutesFragment != null && mRoutesFragment.eventsButtonFragment != null) {
            return mRoutesFragment.eventsButtonFragment.getEventTypes();
        }
        // Null whenever the list, and with it the events tab, is not shown.
        return null;
    }

    /**
     * A route event was registered: the plan refresh uploads it.
     */
    @Override
    public void onRefreshInteraction() {
        refreshRoutes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_routes, menu);
        AppSettings settings = SessionCache.getCache(this).getAppSettings();
        // List-only items hide while a map is shown; driver is true without a vehicle or when
        // isIs_assistant() is false.
        boolean list = mRoutesFragment != null;
        boolean driver = mVehicle == null || !mVehicle.isIs_assistant();

        menu.findItem(R.id.action_searchview).setVisible(list);
        menu.findItem(R.id.action_map_route).setVisible(list);
        menu.findItem(R.id.action_map_orders).setVisible(list);
        menu.findItem(R.id.action_search_by_code).setVisible(list);
        menu.findItem(R.id.action_show_closed).setChecked(mShowClosedOrders);
        // Checked means descending, the inverse of mSortAscending.
        menu.findItem(R.id.action_sort_descending).setVisible(list).setChecked(!mSortAscending);
        menu.findItem(R.id.action_edit_route).setVisible(list && driver && settings.getEdit());
        menu.findItem(R.id.action_optimize).setVisible(list && driver && settings.getOptimize());
        menu.findItem(R.id.action_close_pending).setVisible(list && driver && mRouteStarted
                && settings.isAllow_close_pending_addresses());
        menu.findItem(R.id.action_upload_events).setVisible(list && settings.getEvents());
        menu.findItem(R.id.action_give).setVisible(settings.ismGiveReceiveSetting());
        menu.findItem(R.id.action_assign_assistant).setVisible(driver);
        menu.findItem(R.id.action_deliveries).setVisible(settings.getDeliveries());

        // The listener goes on the search view of the menu just inflated, replacing the reference
        // from the previous build.
        mSearchView = (SearchView) menu.findItem(R.id.action_searchview).getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView default; filtering already
                // happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (mRoutesFragment != null && mRoutesFragment.getView() != null) {
                    mRoutesFragment.filter(newText);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_map_route) {
            RoutesMapFragment map = new RoutesMapFragment();
            map.setCustomListener(this);
            showMap(map, RoutesMapFragment.TAG);
        } else if (id == R.id.action_map_orders) {
            OrdersMapFragment map = new OrdersMapFragment();
            map.setCustomListener(this);
            showMap(map, OrdersMapFragment.TAG);
        } else if (id == R.id.action_search_by_code) {
            SearchByCodeFragment.newInstance(SessionCache.getCache(this).getAddressList())
                    .show(getSupportFragmentManager(), "search_by_code");
        } else if (id == R.id.action_show_closed) {
            // The flag toggles even while a map is shown; applyShowClosedOrders passes it to
            // whichever fragment is in the layout.
            mShowClosedOrders = !mShowClosedOrders;
            item.setChecked(mShowClosedOrders);
            applyShowClosedOrders();
        } else if (id == R.id.action_sort_descending) {
            mSortAscending = !mSortAscending;
            item.setChecked(!mSortAscending);
            if (mSortAscending) {
                mRoutesFragment.sortOrdersAscending();
            } else {
                mRoutesFragment.sortOrdersDescending();
            }
        } else if (id == R.id.action_edit_route) {
            mRoutesFragment.activateDragAndDrop();
        } else if (id == R.id.action_optimize) {
            mRoutesFragment.optimize();
        } else if (id == R.id.action_close_pending) {
            mRoutesFragment.closePending();
        } else if (id == R.id.action_upload_events) {
            mRoutesFragment.tryUploadEvents();
        } else if (id == R.id.action_show_pending_images) {
            startActivity(new Intent(this, UploadActivity.class).putExtra("scenario_id", mScenario.getId()));
        } else if (id == R.id.action_give) {
            startActivity(GiveActivity.getIntent(this, mVehicle, mScenario));
        } else if (id == R.id.action_assign_assistant) {
            startActivity(new Intent(this, AssignAssistant.class));
        } else if (id == R.id.action_deliveries) {
            startActivity(DeliveriesActivity.getIntent(this));
        } else if (id == R.id.action_logout) {
            SessionManager.logout(this);
        } else {
            // Unhandled items return the superclass result; every handled item returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * At most one fragment field is set at a time, so the state reaches only the fragment now
     * shown.
     */
    private void applyShowClosedOrders() {
        if (mRoutesFragment != null) {
            if (mShowClosedOrders) mRoutesFragment.showClosedOrders(); else mRoutesFragment.hideClosedOrders();
        } else if (mMapFragment instanceof RoutesMapFragment) {
            if (mShowClosedOrders) ((RoutesMapFragment) mMapFragment).showClosedOrders(); else ((RoutesMapFragment) mMapFragment).hideClosedOrders();
        } else if (mMapFragment instanceof OrdersMapFragment) {
            if (mShowClosedOrders) ((OrdersMapFragment) mMapFragment).showClosedOrders(); else ((OrdersMapFragment) mMapFragment).hideClosedOrders();
        }
    }
}
