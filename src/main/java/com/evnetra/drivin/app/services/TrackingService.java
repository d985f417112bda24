/*
 * Runs as a sticky foreground Android service that turns fused location fixes into rows in the
 * local Database and periodically uploads pending rows to the server, asking the database to
 * delete them after a successful response. A start intent carrying a vehicle switches on full
 * tracking: each fix is filtered by accuracy, thinned by distance and time before storage, passed
 * to outlier and stop detection, appended to the current route leg and used to switch between
 * normal and low-power request intervals. A lite intent instead requests fixed-interval updates
 * and stores one row per scenario handed in through the binder. In-process clients bind to
 * LocalBinder to register listeners, which are read and written only under sLock, and to read the
 * route points and current stop. onCreate loads intervals, registers the GPS, battery and
 * airplane-mode receivers and goes to the foreground; onDestroy saves the route points,
 * unregisters them, stops both location callbacks and fires one last sync.
 */
package com.evnetra.drivin.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.model.entities.DrivinHistoricalData;
import com.evnetra.drivin.app.model.entities.DrivinLocation;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.AddDeliveryAPI;
import com.evnetra.drivin.app.network.apis.AddStopAPI;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.notifications.NotificationHandler;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.OutliersDetector;
import com.evnetra.drivin.app.utils.Preconditions;
import com.evnetra.drivin.app.utils.StopDetector;
import com.evnetra.drivin.app.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Location callbacks and broadcast receivers run on the looper of the thread that registered them,
 * so tracking state such as mLastLocation and the geo-center buffers is mutated from there, while
 * the two listener fields are the only state shared with binder callers under a lock.
 */
public class TrackingService extends Service {

    /**
     * Static monitor guarding mListener and mServiceListener; each read of a listener before
     * calling it takes this lock, so a listener cannot be swapped halfway through a notification.
     */
    private final static Object sLock = new Object();
    /**
     * Action set by getIntent; handleCommands starts full tracking only for this action and only
     * while mClientConnected is false.
     */
    private static final String ACTION_START = "action_start";
    private static final String ACTION_BIND = "action_bind";
    /**
     * Extra key under which getIntent stores the Vehicle as a Parcelable and handleCommands reads
     * it back into mVehicle.
     */
    private static final String KEY_VEHICLE = "vehicle";
    public static final String ACTION_START_ROUTE_FROM_SERVICE = "action_start_route_service";
    public static final String TAG = "Drivin Tracker";
    /**
     * Milliseconds that must pass, measured with SystemClock.elapsedRealtime, between two syncs;
     * the full-mode and lite-mode timers both compare against this one value.
     */
    private int mSyncInterval;
    /**
     * Normal-mode request intervals in milliseconds; createLocationRequest receives the min value
     * first, which becomes the requested interval, and the max value second, which becomes the
     * fastest interval.
     */
    private int mMinGpsInterval;
    private int mMaxGpsInterval;
    /**
     * Same pair used instead of the normal ones while mLowPowerMode is true.
     */
    private int mMinGpsIntervalLowPower;
    private int mMaxGpsIntervalLowPower;
    /**
     * True from the moment full-mode updates are requested; it blocks a second ACTION_START from
     * requesting again and is cleared by removeLocationUpdates, by the lite callback and when the
     * route turns out to be finished.
     */
    private boolean mClientConnected;
    /**
     * elapsedRealtime of the last full sync; seeded in onCreate, so the first full sync happens
     * one mSyncInterval after the service is created rather than on the first fix.
     */
    private long mTimeOfLastSync;
    /**
     * Starts at 0, so the first lite fix almost always triggers an upload: elapsedRealtime counts
     * from boot, and for example 3,600,000 ms since boot minus 0 exceeds a 60,000 ms interval.
     */
    private long mTimeOfLastSyncLiteGPSEvents;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Last fix accepted by either callback; the full callback compares new fixes against it for
     * speed, duplicates and outliers, and the airplane-mode receiver uses it as the event
     * position.
     */
    private Location mLastLocation;
    /**
     * Last full-mode fix actually stored as a DrivinLocation; distance and elapsed time are
     * measured from it to decide whether the next fix is stored.
     */
    private Location lastLocationToSend;
    private Address depositAddress;
    /**
     * Replaced wholesale through LocalBinder.setScenarioList; while it is null or empty the lite
     * callback only saves fixes to preferences and stores no rows.
     */
    private ArrayList<Scenario> scenariosList;
    /**
     * True while updates run on the low-power intervals; adjustPowerSettings flips it only
     * together with re-registering the location request.
     */
    private boolean mLowPowerMode;
    /**
     * Route track as a list of legs, each a list of points; loaded from RouteCache on the first
     * full start and written back to RouteCache in onDestroy.
     */
    private CopyOnWriteArrayList<CopyOnWriteArrayList<RouteCache.SerializableLatLng>> mCurrentRoutePoints;
    /**
     * Leg that updateActiveRoute appends to; a fresh leg is added each time full tracking starts,
     * so points from separate sessions are never joined into one line.
     */
    private CopyOnWriteArrayList<RouteCache.SerializableLatLng> mCurrentRouteLeg;
    /**
     * Count of consecutive full-mode fixes slower than mLowSpeedThreshold; any faster fix resets
     * it to zero.
     */
    private int mLowSpeedCounter;
    private int mLowSpeedThreshold;
    private int mMaxLowSpeedValues;
    /**
     * Vehicle from the start intent; saveDrivinLocationObject takes organization and vehicle ids
     * from it for every stored row.
     */
    private Vehicle mVehicle;
    /**
     * First route of the session, taken on full start; it supplies the route id for rows and stops
     * and the key under which route points are cached.
     */
    private Route mRoute;
    private Database mDatabase;
    /**
     * Stateful detector fed every non-outlier, non-duplicate full-mode fix; it returns the stops
     * it closes and also receives check-in events from the binder.
     */
    private StopDetector mStopDetector;
    private NetworkManager mNetworkManager;

    /**
     * Listener for raw full-mode fixes and for termination; only one is kept, a new registration
     * replaces the old one.
     */
    private TrackerListener mListener;
    /**
     * Listener for the stored-location reference point, notified from both the full and the lite
     * storage paths.
     */
    private ServiceTrackerListener mServiceListener;
    private Binder mBinder = new LocalBinder();
    /**
     * Raw EXTRA_LEVEL value from the last battery broadcast, 0 until one arrives; it is written as
     * a string into each stored location row.
     */
    public static int mBatteryLevel;

    /**
     * Judges whether a fix is implausible given the previous one; flagged fixes skip stop
     * detection but are still stored, added to the route leg and sent to the listener.
     */
    private OutliersDetector mOutliersDetector;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * In-process binder returned by onBind; its methods act directly on the service fields, so a
     * client must bind within the same process to use them.
     */
    public class LocalBinder extends Binder {
        /**
         * Replaces the current listener under sLock; passing null stops notifications.
         */
        public void setListener(TrackerListener listener) {
            synchronized (sLock) {
                mListener = listener;
            }
        }

        public void setServiceListener(ServiceTrackerListener serviceListener) {
            synchronized (sLock) {
                mServiceListener = serviceListener;
            }
        }

        public void removeListener(TrackerListener listener) {
            synchronized (sLock) {
            }
        }

        /**
         * Returns the live list rather than a copy; it is null until full tracking has started
         * once, and as a CopyOnWriteArrayList a caller iterating it sees a snapshot while the
         * service keeps appending.
         */
        public CopyOnWriteArrayList<CopyOnWriteArrayList<RouteCache.SerializableLatLng>> getActiveRoutePoints() {
            return mCurrentRoutePoints;
        }

        /**
         * Builds a new DrivinStop from actualStop through the constructor, passing 0.0 for the
         * argument that follows getManual(), so the caller does not receive the detector's own
         * object; returns null while no stop has been detected.
         */
        public DrivinStop getStop() {
            if (actualStop == null) {
                return null;
            } else {
                return new DrivinStop(actualStop.getOrganizationId(), actualStop.getRouteId(), actualStop.getStopId(), actualStop.getLatitude(), actualStop.getLongitude(), actualStop.getDuration(), actualStop.getStartTimestamp(), actualStop.getAddressScenariosIds(), actualStop.getOrdersIds(), actualStop.getIsFinalStop(), actualStop.getmEventsTimeArrayList(), actualStop.getManual(), 0.0, actualStop.getDelete(), actualStop.getmType());
            }

        }

        /**
         * Routes a check-in to the stop detector when it targets the stop currently tracked, and
         * otherwise appends the two times to the given stop and stores it directly.
         */
        public void setCheckinEvent(DrivinStop stop, DrivinStop.EventsTime startTime, DrivinStop.EventsTime endTime) {
            // Without a current stop the check-in is dropped, even when it targets some other
            // stop.
            if (actualStop == null) {
                return;
            }
            if (actualStop.getStopId() == stop.getStopId()) {
                Log.i(TAG, "setCheckinEvent: igual");
                mStopDetector.addCheckInEvent(stop, startTime, endTime);
            } else {
                Log.i(TAG, "setCheckinEvent: cambio");
                // The end time is appended before the start time on this path; readers of the
                // event list see that order.
                stop.getmEventsTimeArrayList().add(endTime);
                stop.getmEventsTimeArrayList().add(startTime);
                // Inserts the caller's stop as a new row, so it is uploaded with the next stop
                // sync under its own route id.
                mDatabase.insert(stop);
            }
        }

        /**
         * Only the reference is stored; later changes the caller makes to the same list are seen
         * by the lite callback.
         */
        public void setScenarioList(ArrayList<Scenario> list) {
            scenariosList = list;
        }

        /**
         * Stops only the full-mode callback; lite updates, if running, keep going.
         */
        public void stopGPSEventsForCurrentRoute(){
            removeLocationUpdates();
        }
    }

    /**
     * elapsedRealtime at onCreate, reset to 0 in onDestroy, so a value of 0 means no instance of
     * this service is running.
     */
    private static long sStartTime;

    public static long getStartTime() {
        return sStartTime;
    }

    /**
     * Builds the command that starts full tracking; the vehicle is stored as a Parcelable extra
     * under KEY_VEHICLE.
     */
    public static Intent getIntent(Context context, Vehicle vehicle) {
        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(KEY_VEHICLE, (Parcelable) vehicle);
        return intent;
    }

    private final static String ACTION_START_LITE = "action_start_lite";

    /**
     * Builds the command that starts lite tracking; it carries no vehicle because lite rows take
     * ids from the scenarios and the session.
     */
    public static Intent getIntentLite(Context context) {
        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction(ACTION_START_LITE);
        return intent;
    }

    /**
     * ACTION_BIND matches no branch in handleCommands, so binding with this intent only hands back
     * the binder and starts no tracking.
     */
    public static Intent getBindingIntent(Context context) {
        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction(TrackingService.ACTION_BIND);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        handleCommands(intent);
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mClientConnected = false;
        sStartTime = SystemClock.elapsedRealtime();
        Resources resources = getResources();
        mSyncInterval = resources.getInteger(R.integer.sync_interval_ms);
        mMinGpsInterval = resources.getInteger(R.integer.gps_min_interval_ms);
        mMaxGpsInterval = resources.getInteger(R.integer.gps_max_interval_ms);
        mMinGpsIntervalLowPower = resources.getInteger(R.integer.gps_min_interval_ms_low_power);
        mMaxGpsIntervalLowPower = resources.getInteger(R.integer.gps_max_interval_ms_low_power);
        // Seeding the timer here delays the first full sync by one mSyncInterval.
        mTimeOfLastSync = SystemClock.elapsedRealtime();


        registerReceiver(mProviderChangeBroadcastReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level reaches
        // mBatInfoReceiver soon after registering rather than at the next battery change.
        registerReceiver(mBatInfoReceiver, new
                IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        registerReceiver(mAirplaneModeBroadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        mLowSpeedThreshold = getResources().getInteger(R.integer.low_speed_threshold);
        mMaxLowSpeedValues = getResources().getInteger(R.integer.low_speed_points_before_switching_to_low_power);

        mStopDetector = new StopDetector(getApplicationContext());
        mOutliersDetector = new OutliersDetector(getApplicationContext());

        Notification notification = NotificationHandler.DrivinNotification.GPS_SERVICE.getNewNotification(this);
        // Going to the foreground in onCreate keeps the service running while tracking and shows
        // the GPS_SERVICE notification.
        startForeground(NotificationHandler.DrivinNotification.GPS_SERVICE.getNotificationId(), notification);
        // The vehicle id string is only used in analytics bundles; it becomes empty when the
        // session has no active vehicle.
        if(SessionCache.getCache(getApplicationContext()).getActiveVehicle() != null) {
            mVehicleId = String.valueOf(SessionCache.getCache(getApplicationContext()).getActiveVehicle().getVehicleId());
        }else{
            mVehicleId = "";
        }
        mNetworkManager = NetworkManager.getNetworkManager(getApplicationContext());
        // Serves both as the row limit of the location query and as the chunk size in
        // tryUploadingData.
        mMaxLocationPoints = getApplicationContext().getResources().getInteger(R.integer.max_tracking_points_in_one_request);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mDatabase = Database.getDatabase(getApplicationContext());

        // On any status other than OK, abortService shows the matching notification, tells the
        // listener and calls stopSelf.
        DrivinErrorManager.Status errorStatus = Preconditions.checkTrackingPreconditions(this);
        if (errorStatus != DrivinErrorManager.Status.OK) {
            abortService(errorStatus);
        }
    }

    private int mMaxLocationPoints;
    private String mVehicleId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommands(intent);
        return START_STICKY;
    }

    private void handleCommands(Intent intent) {
        // Null intents come from sticky restarts and are ignored.
        if (intent == null) return;
        String action = intent.getAction();
        Log.i(TAG, "Tracking service handleCommands");
        Log.i(TAG, action);
        // A repeated start while full tracking runs only logs; the vehicle and route are not
        // refreshed.
        if (mClientConnected && action.equals(ACTION_START)) {
            Log.i(TAG, "GPS service already started");
        }

        if (!mClientConnected && action.equals(ACTION_START)) {
            // Vehicle and route are read fresh on every full start that is not already connected.
            mVehicle = intent.getParcelableExtra(KEY_VEHICLE);

            // Expects the session to hold at least one route; the first one is the route tracked.
            mRoute = SessionCache.getCache(getApplicationContext()).getRouteList().get(0);

            // Cached points are loaded only when this instance has none yet, so a second start
            // keeps the in-memory legs instead of reloading them.
            if((mCurrentRoutePoints == null) && (mRoute != null)){
                mCurrentRoutePoints = RouteCache.getCache(getApplicationContext()).getRoutePoints(mRoute);
            }

            if (mCurrentRoutePoints == null) {
                mCurrentRoutePoints = new CopyOnWriteArrayList<>();
            }

            // Created before requestLocationUpdates so updateActiveRoute always has a leg to
            // append to when the first fix arrives.
            mCurrentRouteLeg = new CopyOnWriteArrayList<>();
            mCurrentRoutePoints.add(mCurrentRouteLeg);
            // Updates are requested before the finished check, so a finished route still registers
            // the callback until onDestroy removes it.
            requestLocationUpdates();

            // A route already marked finished stops the service right away; the flag is cleared so
            // a later ACTION_START is accepted again.
            if( (mRoute != null) && (mRoute.getIsFinished()) ){
                stopSelf();
                mClientConnected = false;
            }
        }

        // Lite updates start only when they are not already running; they do not stop full-mode
        // updates.
        if(!mClientConnectedLite &&  action.equals(ACTION_START_LITE)){
            requestLiteLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the service as no longer running for getStartTime.
        sStartTime = 0;
        if (mRoute != null) {
            // Skipped when full tracking never started, since points are cached per route.
            RouteCache.getCache(getApplicationContext()).setRoutePoints(mRoute, mCurrentRoutePoints);
        }
        unregisterReceiver(mProviderChangeBroadcastReceiver);
        unregisterReceiver(mBatInfoReceiver);
        unregisterReceiver(mAirplaneModeBroadcastReceiver);
        // Both callbacks are removed so no fix arrives after destruction.
        removeLocationUpdates();
        removeLocationUpdatesLite();

        Log.i(TAG, "Sending sync request");
        // Queues one last upload of deliveries, stops and, when enabled, locations.
        performSync(SystemClock.elapsedRealtime());
    }

    /**
     * Removes the full-mode callback even when the flag is already clear (the lite callback and a
     * finished route clear it while updates are still registered), so a destroyed service gets no
     * more fixes.
     */
    private void removeLocationUpdates() {
        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mClientConnected = false;
            Log.i(TAG, "remove Location Updates: FINISHED");
        }
    }

    /**
     * Single exit for fatal conditions: shows a notification for the three known statuses, stays
     * silent for others, informs the listener and stops the service.
     */
    private void abortService(DrivinErrorManager.Status errorStatus) {
        switch (errorStatus) {
            case ACCOUNT_DELETED:
                NotificationHandler.DrivinNotification.ACCOUNT_DELETED.notify(this);
                break;
            case PERMISSIONS_DENIED:
                NotificationHandler.DrivinNotification.LOCATION_PERMISSIONS_REVOKED.notify(this);
                break;
            case INVALID_CREDENTIALS:
                NotificationHandler.DrivinNotification.INVALID_CREDENTIALS.notify(this);
                break;
            default:
                break;
        }
        // The listener is notified under sLock, so a concurrent setListener cannot swap it out
        // during the call.
        synchronized (sLock) {
            if (mListener != null) {
                mListener.onServiceTerminated(errorStatus);
            }
        }
        // stopSelf ends the started state; the service is destroyed once no client remains bound.
        stopSelf();
    }

    /**
     * Runs on every location provider change and re-checks only the GPS provider, showing
     * GPS_DISABLED when it is off and cancelling it when it is on.
     */
    private BroadcastReceiver mProviderChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                NotificationHandler.DrivinNotification.GPS_DISABLED.notify(TrackingService.this);
            } else {
                NotificationHandler.DrivinNotification.GPS_DISABLED.cancel(TrackingService.this);
            }
        }
    };

    /**
     * Records one airplane_mode event per off/on cycle: turning airplane mode on stores the start
     * time, turning it off stores a DrivinEvent with the duration in whole minutes.
     */
    private BroadcastReceiver mAirplaneModeBroadcastReceiver = new BroadcastReceiver() {
        // Start time of the current airplane-mode period, null when none is open; a switch-off
        // with no recorded switch-on, for example when the service started in airplane mode,
        // records nothing.
        Long timeAirplaneModeStarted;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The system puts true under state when airplane mode is switched on and false
                // when it is switched off.
                boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);

                Calendar now = Calendar.getInstance();
                Long phoneTime = now.getTimeInMillis();
                Log.i("TAG", "addEvent phone: " + phoneTime);

                // Server time from settings is preferred; 0 means it is unknown and the phone
                // clock is used instead.
                Long timeStartEvent = SettingsCache.getCache(context).getServerTime();

                if (timeStartEvent == 0)
                    timeStartEvent = phoneTime;

                if (isAirplaneModeOn) {
                    Log.i(TAG, "onReceive: AIRPLANE MODE ON");
                    timeAirplaneModeStarted = timeStartEvent;
                    Log.i("TAG", "addEvent phone: " + timeAirplaneModeStarted);

                } else {
                    Log.i(TAG, "onReceive: AIRPLANE MODE OFF");

                    SessionCache session_cache = SessionCache.getCache(context);
                    ArrayList<EventType> eventTypes = session_cache.getDrivin_event_types();


                    // Nothing is recorded without a start time or without a session event type
                    // named airplane_mode.
                    if (timeAirplaneModeStarted == null) return;
                    if (eventTypes == null) return;
                    if (eventTypes.size() == 0) return;
                    int idEventType = 0;


                    // The loop does not break, so when several types carry the name the last one
                    // wins.
                    for (EventType eventType : eventTypes) {
                        if (eventType.getName().equals("airplane_mode")) {
                            idEventType = eventType.getId();
                        }

                    }
                    // An id of 0 means no type named airplane_mode was found.
                    if (idEventType == 0) return;

                    try {
                        int durationEventMinutes = 0;

                        try {
                            // Integer division truncates: start 1,000,000 ms and end 1,150,000 ms
                            // give 150,000 ms, 150 seconds, 2 minutes; a period under a minute is
                            // stored as 0.
                            durationEventMinutes = (int) (((timeStartEvent - timeAirplaneModeStarted) / 1000) / 60);
                        } catch (Exception e) {

                        }
                        // The event timestamp is the switch-off moment, formatted in UTC, from
                        // server time when known and the device clock otherwise.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                        Calendar calendar = Calendar.getInstance();
                        String strDate = sdf.format(calendar.getTime());

                        Long currentTime = SettingsCache.getCache(context).getServerTime();
                        if (currentTime != 0) {
                            strDate = sdf.format(currentTime);
                        }


                        // With no fix yet the event is placed at 0,0.
                        double lat = 0.0;
                        double lng = 0;

                        if (mLastLocation != null) {
                            lat = mLastLocation.getLatitude();
                            lng = mLastLocation.getLongitude();
                        }

                        // Route and organization come from the session; if either lookup throws,
                        // the catch below drops the event and the start time stays set.
                        int routeId = session_cache.getRouteList().get(0).getId();
                        int orgId = session_cache.getActiveVehicle().getOrganizationId();
                        DrivinEvent event = new DrivinEvent(orgId, routeId, idEventType, strDate, durationEventMinutes, lat, lng, null, null, null, null, null, null, null);

                        mDatabase.insert(event);
                        // Cleared only after a successful insert, so a repeated switch-off
                        // broadcast cannot store the same period twice.
                        timeAirplaneModeStarted = null;

                    } catch (Exception e) {

                    }
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Position of the last stored historical point; new historical rows are only written once a
     * fix is far enough from it.
     */
    private Location mLastHistoricalLocation;

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Stores the raw level extra; 0 when the broadcast carries none.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    /**
     * Full-mode pipeline for each fix: accuracy filter, preference snapshot, thinned storage,
     * historical data, outlier and stop detection, sync, power mode, route leg, listener;
     * mLastLocation is updated last so every step compares against the previous fix.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                try {
                    Log.i(TAG, "onLocationResult: ACCURACY: " + location.getAccuracy());
                    // A fix worse than 96 m returns from the whole callback, so later fixes in the
                    // same batch are not processed either.
                    if (location.hasAccuracy() && location.getAccuracy() > 96.0F) {
                        Log.i(TAG, "onLocationResult: BAD ACCURACY: " + location.getAccuracy());
                        return;
                    }
                    boolean hasCorrectTime = true;
                    // hasCorrectTime marks rows whose time had to fall back to the device fix time
                    // because server time was 0.
                    Long timeStartEvent = SettingsCache.getCache(TrackingService.this).getServerTime();
                    if (timeStartEvent == 0) {
                        timeStartEvent = location.getTime();
                        hasCorrectTime = false;
                    }

                    // Computed against mLastLocation before it is replaced; the first fix uses the
                    // reported speed when present.
                    double speed = getSpeed(location, 0.0);


                    LocationObject locationObject = new LocationObject();

                    locationObject.setLocation_timestamp(location.getTime());
                    locationObject.setmAccuracy(location.getAccuracy());
                    locationObject.setmSpeed(speed);
                    locationObject.setLat(location.getLatitude());
                    locationObject.setLng(location.getLongitude());
                    locationObject.setServer_time(timeStartEvent);

                    // The latest fix is saved to preferences before any threshold, so readers of
                    // LocationPreferences see every accepted fix.
                    LocationPreferences locationPreferences = new LocationPreferences(TrackingService.this);
                    locationPreferences.setLocationObject(locationObject);


                    // Historical rows carry the local calendar date with underscores, one value
                    // per day.
                    Date currentTime = Calendar.getInstance().getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
                    String strDate = sdf.format(currentTime);

                    SessionCache sessionCache = SessionCache.getCache(getApplicationContext());
                    Route route = null;
                    Integer routeId = null;
                    // Route id stays null when no route was loaded; stops and location rows then
                    // carry a null route.
                    if( mRoute != null ){
                        route = mRoute;
                        routeId = route.getId();
                    }
                    // Throws when the session has no active vehicle, which the catch below turns
                    // into skipping the rest of this fix.
                    int orgId = sessionCache.getActiveVehicle().getOrganizationId();

                    AppSettings appSettings = sessionCache.getAppSettings();
                    // A setting of 0 means not configured and falls back to 200 metres.
                    int distanceGPSTreashold = appSettings.getmGpsDistance();
                    if (distanceGPSTreashold == 0)
                        distanceGPSTreashold = 200;


                    // Runs before the duplicate check, and may overwrite the coordinates of
                    // location with an average, which every later step in this callback then uses.
                    saveDrivinLocationObject(location, routeId, speed, timeStartEvent, hasCorrectTime, distanceGPSTreashold);

                    boolean duplicatedLocation = false;
                    // A duplicate matches the previous fix exactly in latitude, longitude and
                    // time; it skips historical data and stop detection but still counts for speed
                    // and power mode.
                    if ((mLastLocation != null) && ((mLastLocation.getLatitude() == location.getLatitude()) &&
                            (mLastLocation.getLongitude() == location.getLongitude()) &&
                            (mLastLocation.getTime() == location.getTime()))) {
                        duplicatedLocation = true;
                    }

                    // The first fix after start has no predecessor and goes straight to sync,
                    // power and route steps.
                    if ((mLastLocation != null) && (!duplicatedLocation)) {
                        // Send historical data
                        if (mLastHistoricalLocation == null) {
                            mLastHistoricalLocation = mLastLocation;
                        }
                        // The distance in metres is compared with an integer resource; the
                        // reference moves only when a row is actually written.
                        boolean shouldSendLocation = mLastHistoricalLocation.distanceTo(location) > getResources().getInteger(R.integer.historical_min_distance);
                        // Without an active scenario nothing is written and the reference stays
                        // put, so distance keeps accumulating from the old point.
                        if (shouldSendLocation && SessionCache.getCache(TrackingService.this).getActiveScenario() != null) {
                            mLastHistoricalLocation = location;
                            mDatabase.insert(new DrivinHistoricalData(
                                    SessionCache.getCache(TrackingService.this).getActiveScenario().getId(),
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    strDate
                            ));
                        }
                        // Skip outliers
                        if (!mOutliersDetector.isOutlier(mLastLocation, location)) {
                            // Process next location
                            ArrayList<DrivinStop> detectedStops = mStopDetector.detectNextStop(location, timeStartEvent.doubleValue(), sessionCache.getAddressList());
                            // The detector may return null or several stops; each is stamped with
                            // route and organization and inserted, and the last non-deleted one
                            // becomes actualStop for the binder.
                            if (detectedStops != null) {
                                for (DrivinStop stop : detectedStops) {
                                    stop.setRouteId(routeId);
                                    stop.setOrganizationId(orgId);
                                    mDatabase.insert(stop);
                                    if (!stop.getDelete())
                                        TrackingService.this.actualStop = stop;
                                    Log.i(TAG, String.format("Inserted stop [%d] into SQLite database", stop.getStopId()));
                                }

                            }
                        } else {
                            Log.i(TAG, "Outliers detected");
                        }
                    }

                    // Uploads are triggered from fix arrival, so with no fixes no periodic sync
                    // happens until onDestroy.
                    performSyncIfNecessary();
                    // May re-register the request with other intervals or abort the service when
                    // fine location permission is missing.
                    adjustPowerSettings(location, speed);
                    // Every accepted fix is added to the current leg, outliers included.
                    updateActiveRoute(location);

                    // Skipped when an earlier step throws, so the next fix is still compared
                    // against the older location.
                    mLastLocation = location;
                    synchronized (sLock) {
                        if (mListener != null) {
                            mListener.onLocationChanged(location);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are caught per fix, so one bad fix does not stop the rest of the
                    // batch.
                    e.printStackTrace();
                    Log.i(TAG, "onLocationChanged: " + e.getMessage() + " Localized:" + e.getLocalizedMessage());
                }
            }
        }
    };

    /**
     * Most recent non-deleted stop returned by the detector; read by LocalBinder.getStop and
     * setCheckinEvent.
     */
    private DrivinStop actualStop;

    /**
     * The first interval becomes the desired update interval and the second the fastest one
     * accepted; every caller passes high-accuracy priority.
     */
    private LocationRequest createLocationRequest(long minInterval, long maxInterval, int priority) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(minInterval);
        locationRequest.setFastestInterval(maxInterval);
        locationRequest.setPriority(priority);
        return locationRequest;
    }

    /**
     * Example: with mSyncInterval 60,000, a last sync at 100,000 and now at 160,001, the
     * difference 60,001 exceeds the interval and a sync runs.
     */
    private void performSyncIfNecessary() {
        long timeNow = SystemClock.elapsedRealtime();
        if (timeNow - mTimeOfLastSync > mSyncInterval) {
            performSync(timeNow);
        }
    }

    /**
     * Each upload only queues asynchronous requests, so the sync time is updated on dispatch, not
     * on success, and failed rows wait a full interval for the next attempt.
     */
    private void performSync(long timeNow) {
        // Returns early when the service has no application context, since every upload step needs
        // it.
        if (getApplicationContext() == null) {
            return;
        }
        tryUploadingDeliveries();
        tryUploadingStops();
        // Locations are uploaded only when the session enables the GPS tracker; deliveries and
        // stops are always attempted.
        if (SessionCache.getCache(getApplicationContext()).getUseGpsTracker())
            tryUploadingData();
        mTimeOfLastSync = timeNow;
    }

    /**
     * Reads every pending stop, groups them by route id and sends one AddStopAPI request per
     * route, in HashMap order. Only status 201 counts as success; it calls deleteStops with the
     * route and maxId, the id of the last row read for that route. Other responses and errors only
     * log to analytics and leave the rows for the next sync.
     */
    private void tryUploadingStops() {
        Log.i(TAG, "Uploading stops");
        try {
            HashMap<Integer, ArrayList<DrivinStop>> stopsMap = new HashMap<>();
            // All pending stops are loaded into memory before any request, and the cursor is
            // closed before the network calls start.
            Cursor cursor = mDatabase.getStops();
            while (cursor.moveToNext()) {
                DrivinStop stop = DrivinStop.getInstanceFromCursor(getApplicationContext(), cursor);
                Integer routeId = stop.getRouteId();
                // A null route id is a valid HashMap key, so stops without a route are grouped and
                // sent together under null.
                if (!stopsMap.containsKey(routeId)) {
                    stopsMap.put(routeId, new ArrayList<DrivinStop>());
                }
                stopsMap.get(routeId).add(stop);
            }
            cursor.close();
            try {
                for (Map.Entry<Integer, ArrayList<DrivinStop>> entry : stopsMap.entrySet()) {
                    Integer routeId = entry.getKey();
                    ArrayList<DrivinStop> stops = entry.getValue();
                    if (stops.size() > 0) {
                        Log.i(TAG, "Sending " + stops.size() + " stops for route " + routeId);
                        // Relies on the cursor order: the id of the last stop read for this route
                        // is captured for deletion after success.
                        final int maxId = stops.get(stops.size() - 1).getId();
                        // One request per route; the listener and error listener below run when
                        // the network manager delivers the response.
                        final AddStopAPI addStopAPI = new AddStopAPI(getApplicationContext(), stops, routeId);
                        addStopAPI.setListener(new Response.Listener<ApiResponse<AddStopAPI.AddStopResponse>>() {
                            @Override
                            public void onResponse(ApiResponse<AddStopAPI.AddStopResponse> response) {
                                if (response.getStatusCode() == 201) {
                                    Log.i(TAG, "Post successful, status code " + String.valueOf(response.getStatusCode()));
                                    onStopsSuccessfullyUploaded(maxId, routeId);
                                } else {
                                    Log.i(TAG, "Post unsuccessful, status code " + String.valueOf(response.getStatusCode()));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("description", "Could not upload to database with response code " + response.getStatusCode());
                                    bundle.putString("vehicle_id", mVehicleId);
                                    mFirebaseAnalytics.logEvent("stop_send_point_error", bundle);
                                }
                            }
                        });
                        addStopAPI.setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors are logged only when both the vehicle id and the error
                                // object are present.
                                if (mVehicleId != null && error != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("description", error.getMessage());
                                    bundle.putString("vehicle_id", mVehicleId);
                                    mFirebaseAnalytics.logEvent("stop_send_point_error", bundle);
                                }

                            }
                        });
                        // Requests are only queued here; deletion happens later inside the
                        // response listener.
                        mNetworkManager.executeRequest(addStopAPI);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "Stop upload failure, message: " + e.getMessage());
                Bundle bundle = new Bundle();
                bundle.putString("description", e.getLocalizedMessage());
                bundle.putString("vehicle_id", mVehicleId);
                mFirebaseAnalytics.logEvent("stop_send_point_error", bundle);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id", mVehicleId);
            mFirebaseAnalytics.logEvent("stop_send_point_error", bundle);
            e.printStackTrace();
        }
    }


    /**
     * Same flow as tryUploadingStops for the deliveries table: group by route id, send one
     * AddDeliveryAPI per route, and delete only after status 201.
     */
    private void tryUploadingDeliveries() {
        Log.i(TAG, "Uploading deliveries");
        try {
            HashMap<Integer, ArrayList<DrivinDelivery>> stopsMap = new HashMap<>();
            Cursor cursor = mDatabase.getDeliveries();
            while (cursor.moveToNext()) {
                DrivinDelivery stop = DrivinDelivery.getInstanceFromCursor(getApplicationContext(), cursor);
                Integer routeId = stop.getRouteId();
                if (!stopsMap.containsKey(routeId)) {
                    stopsMap.put(routeId, new ArrayList<DrivinDelivery>());
                }
                stopsMap.get(routeId).add(stop);
            }
            cursor.close();
            try {
                for (Map.Entry<Integer, ArrayList<DrivinDelivery>> entry : stopsMap.entrySet()) {
                    Integer routeId = entry.getKey();
                    ArrayList<DrivinDelivery> stops = entry.getValue();
                    if (stops.size() > 0) {
                        Log.i(TAG, "Sending " + stops.size() + " deliveries for route " + routeId);
                        // Id of the last delivery read for this route, passed to the delete step
                        // on success.
                        final int maxId = stops.get(stops.size() - 1).getId();
                        final AddDeliveryAPI addStopAPI = new AddDeliveryAPI(getApplicationContext(), stops, routeId);
                        addStopAPI.setListener(new Response.Listener<ApiResponse<AddDeliveryAPI.AddDeliveryResponse>>() {
                            @Override
                            public void onResponse(ApiResponse<AddDeliveryAPI.AddDeliveryResponse> response) {
                                if (response.getStatusCode() == 201) {
                                    Log.i(TAG, "Delivery post successful, status code " + String.valueOf(response.getStatusCode()));
                                    // Any status other than 201, even another 2xx, leaves the
                                    // deliveries in place to be sent again.
                                    onDeliveriesSuccessfullyUploaded(maxId, routeId);
                                } else {
                                    Log.i(TAG, "Delivery post unsuccessful, status code " + String.valueOf(response.getStatusCode()));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("description", "Could not upload to database with response code " + response.getStatusCode());
                                    bundle.putString("vehicle_id", mVehicleId);
                                    mFirebaseAnalytics.logEvent("delivery_point_error", bundle);
                                }
                            }
                        });
                        addStopAPI.setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (mVehicleId != null && error != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("description", error.getLocalizedMessage());
                                    bundle.putString("vehicle_id", mVehicleId);
                                    mFirebaseAnalytics.logEvent("delivery_point_error", bundle);
                                }

                            }
                        });
                        mNetworkManager.executeRequest(addStopAPI);
                    }
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("description", e.getLocalizedMessage());
                bundle.putString("vehicle_id", mVehicleId);
                mFirebaseAnalytics.logEvent("delivery_point_error", bundle);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id", mVehicleId);
            mFirebaseAnalytics.logEvent("delivery_point_error", bundle);
            e.printStackTrace();
        }
    }

    /**
     * Reads at most mMaxLocationPoints rows; since the chunk size is the same number, one call
     * sends at most one chunk, e.g. with a limit of 100 and 250 pending rows, 100 go now and the
     * rest wait for later syncs.
     */
    private void tryUploadingData() {
        Log.i(TAG, "Uploading data");
        try {
            // First divide location points into chunks so as not to exceed upload limit
            ArrayList<ArrayList<DrivinLocation>> dataChunks = new ArrayList<>();
            ArrayList<DrivinLocation> currentLocations = new ArrayList<>();
            // A null cursor makes the loop below throw, which the outer catch logs to analytics.
            Cursor cursor = mDatabase.getLocations(mMaxLocationPoints);
            if (cursor != null) {
                Log.i(TAG, "Upload locations, number of points: " + cursor.getCount());
            }

            while (cursor.moveToNext()) {
                DrivinLocation location = DrivinLocation.getInstanceFromCursor(getApplicationContext(), cursor);
                currentLocations.add(location);
                if (currentLocations.size() >= mMaxLocationPoints) {
                    dataChunks.add(currentLocations);
                    currentLocations = new ArrayList<>();
                }
            }
            cursor.close();
            // Adds the last partly filled chunk, so fewer rows than the limit are still sent.
            if (currentLocations.size() > 0) {
                dataChunks.add(currentLocations);
            }
            for (ArrayList<DrivinLocation> locations : dataChunks) {
                if (locations.size() > 0) {
                    Log.i(TAG, "Sending " + dataChunks.size() + " locations");
                    // The request is stamped with server time when known and the device clock
                    // otherwise.
                    long timeNow = SettingsCache.getCache(getApplicationContext()).getServerTime();
                    if (timeNow == 0) {
                        timeNow = System.currentTimeMillis();
                    }
                    // Captured before the asynchronous call so the success handler deletes exactly
                    // up to the rows in this chunk.
                    final int maxId = locations.get(locations.size() - 1).getId();
                    ArrayList<JsonObject> jsonObjects = new ArrayList<>();
                    for (DrivinLocation drivinLocation : locations) {
                        JsonObject jsonObject = new JsonObject();
                        // Each row is mapped field by field to a JSON object; the property names
                        // are what the server receives.
                        jsonObject.addProperty("installation_id", drivinLocation.getInstallationId());
                        jsonObject.addProperty("organization_id", drivinLocation.getOrganizationId());
                        jsonObject.addProperty("vehicle_id", drivinLocation.getVehicleId());
                        jsonObject.addProperty("route_id", drivinLocation.getRouteId());
                        jsonObject.addProperty("codename", drivinLocation.getCodename());
                        jsonObject.addProperty("lat", drivinLocation.getLatitude());
                        jsonObject.addProperty("lng", drivinLocation.getLongitude());
                        jsonObject.addProperty("battery_level", drivinLocation.getBatteryLevel());
                        jsonObject.addProperty("accuracy", drivinLocation.getAccuracy());
                        jsonObject.addProperty("speed", drivinLocation.getSpeed());
                        jsonObject.addProperty("acceleration", drivinLocation.getAcceleration());
                        jsonObject.addProperty("heading", drivinLocation.getHeading());
                        jsonObject.addProperty("timestamp", drivinLocation.getTimestamp());
                        jsonObject.addProperty("synced", drivinLocation.isServerSynced());
                        jsonObject.addProperty("active", drivinLocation.isActive());
                        jsonObject.addProperty("scenario_token", drivinLocation.getmScenarioToken());
                        jsonObjects.add(jsonObject);
                    }
                    // Wrapping the list makes Gson send a body whose events field holds the array.
                    GpsEvents gpsEvents = new GpsEvents(jsonObjects);
                    Call<JsonObject> call = ApiUtils.obtenerCliente(getApplicationContext(), true).sendGpsLocation(timeNow, gpsEvents);
                    // Retrofit runs this callback after the request completes; any successful HTTP
                    // status deletes the chunk, unlike the 201-only check for stops and
                    // deliveries.
                    call.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                            if (response.isSuccessful()) {
                                onDataSuccessfullyUploaded(maxId);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("description", "fail");
                                bundle.putString("vehicle_id", mVehicleId);
                                mFirebaseAnalytics.logEvent("tracking_point_error", bundle);
                                // Called with two nulls, so neither branch inside
                                // onDataUploadError runs and only the analytics event above is
                                // logged.
                                onDataUploadError(null, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Bundle bundle = new Bundle();
                            bundle.putString("description", t.getLocalizedMessage());
                            bundle.putString("vehicle_id", mVehicleId);
                            mFirebaseAnalytics.logEvent("tracking_point_error", bundle);
                            t.printStackTrace();
                            onDataUploadError(null, null);
                        }
                    });


                }
            }
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id", mVehicleId);
            mFirebaseAnalytics.logEvent("tracking_point_error", bundle);
            e.printStackTrace();
        }
    }

    /**
     * Request body for sendGpsLocation; the list is serialized under the JSON name events.
     */
    public class GpsEvents {
        @SerializedName("events")
        private ArrayList<JsonObject> arrayList;

        public GpsEvents(ArrayList<JsonObject> arrayList) {
            this.arrayList = arrayList;
        }
    }

    /**
     * Asks the database to remove the uploaded stops identified by maxId and route id; failures
     * are only reported to analytics, so the rows may be sent again.
     */
    private void onStopsSuccessfullyUploaded(int maxId, Integer routeId) {
        try {
            int nRowsDeleted = mDatabase.deleteStops(maxId, routeId);
            Log.i(TAG, String.valueOf(nRowsDeleted) + " rows deleted from stops table");
        } catch (Exception e) {
            Log.i(TAG, "Error deleting rows from stops table");
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id", mVehicleId);
            mFirebaseAnalytics.logEvent("stop_deletion_error", bundle);
            e.printStackTrace();
        }
    }

    /**
     * Same as onStopsSuccessfullyUploaded for deliveries, reporting failures under the delivery
     * event name.
     */
    private void onDeliveriesSuccessfullyUploaded(int maxId, Integer routeId) {
        try {
            int nRowsDeleted = mDatabase.deleteDeliveries(maxId, routeId);
            Log.i(TAG, String.valueOf(nRowsDeleted) + " rows deleted from deliveries table");
        } catch (Exception e) {
            Log.i(TAG, "Error deleting rows from deliveries table");
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id", mVehicleId);
            mFirebaseAnalytics.logEvent("delivery", bundle);
            e.printStackTrace();
        }
    }

    /**
     * Deletion is keyed by maxId alone, with no route, since location chunks are not grouped by
     * route.
     */
    private void onDataSuccessfullyUploaded(int maxId) {
        try {
            int nRowsDeleted = mDatabase.deleteGPSLocation(maxId);
            Log.i(TAG, String.valueOf(nRowsDeleted) + " rows deleted from location table");
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id", mVehicleId);
            mFirebaseAnalytics.logEvent("IoT_send_point_error", bundle);
            e.printStackTrace();
        }
    }

    private void onDataUploadError(NetworkResponse response, String s) {
        // Only a non-null response produces an analytics event, with its status code appended
        // directly to the description text.
        if (response != null) {
            Bundle bundle = new Bundle();
            bundle.putString("description", "Error in sync operation" + response.statusCode);
            bundle.putString("vehicle_id", mVehicleId);
            mFirebaseAnalytics.logEvent("Error_sync_operation", bundle);
        }
        if (s != null && !s.contains(DrivinErrorManager.Status.ACCOUNT_DELETED.getStatusMessage())) {
            s.contains(DrivinErrorManager.Status.INVALID_CREDENTIALS.getStatusMessage());
        }
    }

    /**
     * Either fine or coarse permission is enough here; without both the service aborts with
     * PERMISSIONS_DENIED.
     */
    private void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            abortService(DrivinErrorManager.Status.PERMISSIONS_DENIED);
            return;
        }
        // Set before the request so a second ACTION_START during registration is ignored.
        mClientConnected = true;
        LocationRequest locationRequest = createLocationRequest(mMinGpsInterval, mMaxGpsInterval, LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Looper.myLooper() binds delivery to the calling thread; this is reached from
        // onStartCommand or onBind, which run on the main thread.
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());

        // Stopping lite updates after starting full ones leaves only the full callback active.
        removeLocationUpdatesLite();
    }


    /**
     * Last lite fix stored as a row; reference for the 50 m and time checks in saveLocationObject.
     */
    private Location lastLocationSent;
    /**
     * Full-mode fixes gathered since the last stored row; when a row is stored because of time
     * alone they are averaged into one position.
     */
    ArrayList<Location> mActualGeoCenterPoints = new ArrayList<>();

    /**
     * Stores a row when there is no previous stored fix, when the fix is more than the distance
     * threshold from it, or when checkTimeBetweenPoints reports enough elapsed minutes; e.g.
     * threshold 200 m, 150 m away and 4 minutes after a 3-minute limit stores the averaged
     * position.
     */
    private void saveDrivinLocationObject(Location location, Integer routeId, double speed, long timeStartEvent, boolean hasCorrectTime, int distanceGPSTreashold) {
        // With tracking disabled nothing is buffered or stored and the listener is not called.
        if (!SessionCache.getCache(getBaseContext()).getUseGpsTracker())
            return;
        // The current fix joins the buffer before the decision, so the average includes it.
        mActualGeoCenterPoints.add(location);
        boolean cumpleDistancia = false;
        boolean tiempoTrancurrido = false;
        if (lastLocationToSend != null) {
            cumpleDistancia = location.distanceTo(lastLocationToSend) > distanceGPSTreashold ? true : false;
            tiempoTrancurrido = checkTimeBetweenPoints(location);
        }

        // Sends the previous stored fix, or the current one when nothing is stored yet, before
        // this fix may become the new reference.
        sendLocationtoListener(lastLocationToSend,location);
        if (lastLocationToSend == null || cumpleDistancia || tiempoTrancurrido) {

            if (cumpleDistancia) {
                // Moving far enough means the buffered points belong to an old position, so they
                // are dropped and the fix is stored as it is.
                mActualGeoCenterPoints.clear();
            } else {
                // Replace the point with the average of the points collected while standing still
                if (tiempoTrancurrido && mActualGeoCenterPoints.size() > 0) {
                    Location centerlocation = getCenterLocations(mActualGeoCenterPoints);
                    // Overwrites the coordinates of the caller's Location object, so the rest of
                    // the full callback, including stop detection, route leg and listener, sees
                    // the averaged position.
                    location.setLatitude(centerlocation.getLatitude());
                    location.setLongitude(centerlocation.getLongitude());
                    Log.i(TAG, "SAVED location average points: " + mActualGeoCenterPoints.size() + " " + location.getLatitude() + ", " + location.getLongitude());
                    mActualGeoCenterPoints.clear();
                }
            }
            String scenarioToken = "";
            Scenario activeScenario = SessionCache.getCache(this).getActiveScenario();
            // Rows carry an empty token when no scenario is active.
            if (activeScenario != null) scenarioToken = activeScenario.getToken();

            // Organization and vehicle come from mVehicle; the acceleration argument is always 0.0
            // and the battery level is the last broadcast value.
            DrivinLocation drivinLocation = new DrivinLocation(TrackingService.this,
                    mVehicle.getOrganizationId(),
                    mVehicle.getVehicleId(),
                    routeId,
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy(),
                    speed,
                    0.0,
                    location.getBearing(),
                    timeStartEvent,
                    hasCorrectTime,
                    true,
                    null,
                    String.valueOf(mBatteryLevel),
                    "",
                    scenarioToken);
            mDatabase.insert(drivinLocation);

            // The reference moves only after a successful insert, so a failed insert leaves the
            // next check measured from the older point.
            lastLocationToSend = location;
        }
    }

    /**
     * Notifies the service listener under sLock, preferring the first location and falling back to
     * the second when the first is null; nothing happens without a listener.
     */
    private void sendLocationtoListener(Location location, Location nextLocation) {
        synchronized (sLock){
            if( mServiceListener != null ){
                if(location != null) {
                    mServiceListener.onManagedLocationChanged(location);
                }
                else if(nextLocation != null)
                    mServiceListener.onManagedLocationChanged(nextLocation);
            }
        }
    }

    /**
     * Plain arithmetic mean of latitudes and longitudes, e.g. (10, 20) and (12, 22) give (11, 21);
     * an empty list would divide by zero, so callers check the size first.
     */
    private Location getCenterLocations(ArrayList<Location> mActualGeoCenterPoints) {
        double lat = 0.0, lon = 0.0, n = 0;
        for (Location locatios : mActualGeoCenterPoints) {
            lat = lat + locatios.getLatitude();
            lon = lon + locatios.getLongitude();
            n++;
        }
        // An empty provider name; only the coordinates of this Location are used.
        Location center_point = new Location("");
        center_point.setLatitude(lat / n);
        center_point.setLongitude(lon / n);
        return center_point;
    }

    /**
     * Whole minutes since lastLocationToSend compared with an offline threshold from app settings,
     * defaulting to 5.
     */
    private boolean checkTimeBetweenPoints(Location location) {
        // Stays 1 only if the subtraction throws, for example with no stored fix, and 1 never
        // exceeds the threshold, which is at least 1.
        long minutes = 1;
        try {
            long milliSecondsDiff = (location.getTime() - lastLocationToSend.getTime());
            minutes = ((milliSecondsDiff / 1000) / 60);
        } catch (Exception e) {

        }
        AppSettings appSettings = SessionCache.getCache(this).getAppSettings();
        // Example: a setting of 5 gives 3, so a fix 4 minutes after the last stored one passes;
        // settings of 3 or less clamp the threshold to 1.
        long minutsThreeshold = appSettings.getmMinutsThreesholdOffline() == null ? 5 : appSettings.getmMinutsThreesholdOffline();
        if (minutsThreeshold - 2 > 1)    //reducimos dos unidades
            minutsThreeshold = minutsThreeshold - 2;
        else
            minutsThreeshold = 1;
        if (minutes > minutsThreeshold)
            return true;
        return false;
    }

    /**
     * Adds every full-mode fix that reaches this point to the current leg in arrival order.
     */
    private void updateActiveRoute(Location location){
        mCurrentRouteLeg.add(new RouteCache.SerializableLatLng(location.getLatitude(), location.getLongitude()));
    }

    private String density;
    private String manual_guide;
    private Long odometerValue;
    private boolean forceAutomaticInitTrip;
    private boolean forceAutomaticInitRoute;


    /**
     * Counts consecutive slow fixes and re-registers the request when crossing the limit; e.g.
     * with a limit of 5, the fifth slow fix switches to low power and the next faster fix resets
     * the count and restores normal intervals.
     */
    private void adjustPowerSettings(Location location, double speedDouble) {
        String strInfo;
        // Speed is in metres per second from getSpeed, compared directly with the integer
        // threshold resource.
        if (speedDouble < mLowSpeedThreshold) {
            mLowSpeedCounter++;
        } else {
            mLowSpeedCounter = 0;
        }
        strInfo = String.format("[%s] Tracker low power data: counter: %d, speed: %.3f", mLowPowerMode ? "LOW POWER" : "DEFAULT MODE", mLowSpeedCounter, speedDouble);
        Log.i(TAG, strInfo);

        // Only fine location permission satisfies this check, unlike requestLocationUpdates, which
        // also accepts coarse.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            abortService(DrivinErrorManager.Status.PERMISSIONS_DENIED);
            return;
        }

        if (!mLowPowerMode && mLowSpeedCounter >= mMaxLowSpeedValues) {
            strInfo = "Switching tracker to low power mode";
            Log.i(TAG, strInfo);
            mLowPowerMode = true;
            // The callback is removed before re-registering so the same callback is never
            // registered twice; both modes keep high-accuracy priority and differ only in
            // intervals.
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            LocationRequest locationRequest = createLocationRequest(mMinGpsIntervalLowPower, mMaxGpsIntervalLowPower, LocationRequest.PRIORITY_HIGH_ACCURACY);
            mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        } else if (mLowPowerMode && mLowSpeedCounter < mMaxLowSpeedValues) {
            strInfo = "Restoring tracker to default mode";
            Log.i(TAG, strInfo);
            mLowPowerMode = false;
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            LocationRequest locationRequest = createLocationRequest(mMinGpsInterval, mMaxGpsInterval, LocationRequest.PRIORITY_HIGH_ACCURACY);
            mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    /**
     * Example: 50 m covered in 4,500 ms truncates to 4 s and gives 12.5 m/s; fixes less than a
     * second apart keep previousSpeed, which the caller passes as 0.0.
     */
    private Double getSpeed(Location location, double previousSpeed) {
        double speed = previousSpeed;
        if (mLastLocation != null) {
            double distance = (double) location.distanceTo(mLastLocation);
            // Whole seconds elapsed since the last location
            double timeDiff = (location.getTime() - mLastLocation.getTime()) / 1000;
            if (timeDiff != 0) {
                speed = distance / timeDiff;
            }
        } else {
            // With no previous fix the device-reported speed is used when available.
            if (location.hasSpeed()) {
                speed = location.getSpeed();
            }
        }
        Log.i(TAG, "getSpeed: " + speed);
        return speed;
    }

    /**
     * Removes the lite callback only while the lite flag is set, then clears it so a later
     * ACTION_START_LITE registers again.
     */
    private void removeLocationUpdatesLite() {
        if (mClientConnectedLite && mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallbackLite);
            mClientConnectedLite = false;
            Log.i(TAG, "remove Location Updates Lite: FINISHED");
        }
    }

    /**
     * Lite pipeline: accuracy filter, preference snapshot, one storage decision per scenario, lite
     * sync, then mLastLocation; it does no stop detection, route legs or power switching.
     */
    LocationCallback mLocationCallbackLite = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            for (Location locationSend : locationResult.getLocations()) {
                try {
                    // As in full mode, a fix worse than 96 m returns from the whole batch.
                    if (locationSend.hasAccuracy() && locationSend.getAccuracy() > 96.0F) {
                        return;
                    }
                    Log.i(TAG, "NEW LOCATION LITE: " + locationSend.getAccuracy());
                    // Clearing this flag lets the next ACTION_START run a full start again, even
                    // though full updates may still be registered.
                    mClientConnected = false;

                    // The preference snapshot uses TimeUtils with true, while stored rows use the
                    // false variant below with the fix time as fallback.
                    long server_time = TimeUtils.getServerTime(TrackingService.this, true);

                    LocationObject locationObject =  new LocationObject(
                    (double) locationSend.getSpeed(),
                            locationSend.getAccuracy(),
                            locationSend.getTime(),
                            locationSend.getLatitude(),
                            locationSend.getLongitude(),
                            server_time
                    );

                    LocationPreferences locationPreferences = new LocationPreferences(TrackingService.this);
                    locationPreferences.setLocationObject(locationObject);

                    // Without scenarios only the snapshot is saved; no rows, no sync and
                    // mLastLocation is not updated.
                    if( (scenariosList == null) || (scenariosList.size() == 0) ){
                        return;
                    }

                    // Supplies the organization id for every lite row; a null vehicle makes
                    // saveLocationObject throw, caught below.
                    Vehicle vehicle = SessionCache.getCache(getApplicationContext()).getActiveVehicle();


                    long timeStartEvent = TimeUtils.getServerTime(TrackingService.this, false);
                    boolean hasCorrectTime = true;

                    if (timeStartEvent == 0) {
                        timeStartEvent = locationSend.getTime();
                        hasCorrectTime = false;
                    }

                    // Each plan is measured from the same previous fix, so storing the fix for
                    // one plan does not keep it from the others.
                    Location previousLocationSent = lastLocationSent;
                    for (Scenario scenario : scenariosList) {
                        lastLocationSent = previousLocationSent;
                        double speed = getSpeed(locationSend, lastLocationSent, 0.0);
                        // Every scenario call adds the same fix to the shared lite buffer, and an
                        // averaged store rewrites the coordinates of locationSend, so later
                        // scenarios in the loop see the averaged position.
                        saveLocationObject(locationSend, scenario, speed, timeStartEvent, hasCorrectTime, vehicle);
                    }

                    // Lite sync uploads only location rows, on its own timer.
                    performliteSyncIfNecessary();

                    mLastLocation = locationSend;

                } catch (Exception e) {
                    Log.i(TAG, "onLocationResult EXCEPTION: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * True while lite updates are registered; requestLiteLocationUpdates sets it and
     * removeLocationUpdatesLite clears it.
     */
    private boolean mClientConnectedLite;

    /**
     * Same permission rule as full mode; the lite request uses a fixed 15,000 ms interval and
     * 30,000 ms fastest interval, independent of resources.
     */
    private void requestLiteLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            abortService(DrivinErrorManager.Status.PERMISSIONS_DENIED);
            return;
        }
        mClientConnectedLite = true;
        LocationRequest locationRequest = createLocationRequest(15000l, 30000l, LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallbackLite, Looper.myLooper());
    }

    /**
     * Same computation as the two-argument getSpeed but measured from the given reference instead
     * of mLastLocation.
     */
    private Double getSpeed(Location location, Location last_location_send, double previousSpeed) {
        double speed = previousSpeed;
        if (last_location_send != null) {
            double distance = (double) location.distanceTo(last_location_send);
            // Whole seconds elapsed since the last sent location
            double timeDiff = (location.getTime() - last_location_send.getTime()) / 1000;
            if (timeDiff != 0) {
                speed = distance / timeDiff;
            }
        } else {
            if (location.hasSpeed()) {
                speed = location.getSpeed();
            }
        }
        Log.i(TAG, "getSpeed: " + speed);
        return speed;
    }

    /**
     * Lite counterpart of saveDrivinLocationObject with fixed thresholds; vehicle, route and token
     * come from the scenario and the organization from the session vehicle.
     */
    private void saveLocationObject(Location location, Scenario scenario, double speed, long timeStartEvent, boolean hasCorrectTime, Vehicle vehicle) {
        if (!SessionCache.getCache(getBaseContext()).getUseGpsTracker())
            return;
        mActualLiteGeoCenterPoints.add(location);

        boolean cumpleDistancia = false;
        boolean tiempoTrancurrido = false;

        if (lastLocationSent != null) {
            // Lite mode uses a fixed 50 m threshold instead of the app setting.
            cumpleDistancia = location.distanceTo(lastLocationSent) > 50 ? true : false;
            tiempoTrancurrido = check3MinutsTimeBetweenTwoPoints(location,lastLocationSent);
        }


        sendLocationtoListener(lastLocationSent,location);
        // First fix, moved more than 50 m or enough elapsed time: any of these stores a row.
        if (lastLocationSent == null || cumpleDistancia || tiempoTrancurrido) {

            if (cumpleDistancia) {
                mActualLiteGeoCenterPoints.clear();
            } else {
                if (tiempoTrancurrido && mActualLiteGeoCenterPoints.size() > 0) {
                    Location centerlocation = getCenterLocations(mActualLiteGeoCenterPoints);
                    location.setLatitude(centerlocation.getLatitude());
                    location.setLongitude(centerlocation.getLongitude());
                    Log.i(TAG, "SAVED location average points: " + mActualLiteGeoCenterPoints.size() + " " + location.getLatitude() + ", " + location.getLongitude());
                    mActualLiteGeoCenterPoints.clear();
                }
            }

            DrivinLocation drivinLocation = new DrivinLocation(TrackingService.this,
                    vehicle.getOrganizationId(),
                    scenario.getVehicle_id(),
                    scenario.getRoute_id(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy(),
                    speed,
                    0.0,
                    location.getBearing(),
                    timeStartEvent,
                    hasCorrectTime,
                    true,
                    "",
                    String.valueOf(mBatteryLevel),
                    "",
                    scenario.getToken());
            mDatabase.insert(drivinLocation);
            // The reference moves only on storage; the caller resets it per scenario, so the last
            // scenario in the loop decides its final value.
            lastLocationSent = location;
        }
    }

    /**
     * True when more than one whole minute has passed: 119,999 ms truncates to 1 and returns
     * false, 120,000 ms gives 2 and returns true.
     */
    private boolean check3MinutsTimeBetweenTwoPoints(Location location1, Location location2) {
        boolean canSend = false;
        long minutes = 1;
        try {
            long milliSecondsDiff = (location1.getTime() - location2.getTime());
            minutes = ((milliSecondsDiff / 1000) / 60);
        } catch (Exception e) {

        }
        if (minutes > 1)
            canSend = true;

        return canSend;
    }

    /**
     * Uploads only location rows, not stops or deliveries, and uses its own timestamp, which
     * starts at 0.
     */
    private void performliteSyncIfNecessary() {
        long timeNow = SystemClock.elapsedRealtime();
        if (timeNow - mTimeOfLastSyncLiteGPSEvents > mSyncInterval) {
            tryUploadingData();
            mTimeOfLastSyncLiteGPSEvents = timeNow;
        }
    }

    /**
     * Lite fixes gathered since the last stored lite row; shared by all scenarios and cleared
     * whenever any scenario stores a row.
     */
    private ArrayList<Location> mActualLiteGeoCenterPoints = new ArrayList<>();

    /**
     * Both methods are called while sLock is held: onLocationChanged for each processed full-mode
     * fix, onServiceTerminated from abortService.
     */
    public interface TrackerListener {
        public void onLocationChanged(Location location);
        public void onServiceTerminated(DrivinErrorManager.Status status);
    }

    /**
     * Called under sLock with the reference location chosen by sendLocationtoListener.
     */
    public interface ServiceTrackerListener {
        public void onManagedLocationChanged(Location location);
    }
}
