/*
 * Screen that lets a driver go available for dispatch under a chosen schema and, while available,
 * sends periodic GPS waypoints to the server. On creation it asks for the last known location, and
 * only once one arrives does it load the organization's schemas, filter them by distance and fill
 * the spinner. Toggling availability sends that location and the selected schema to the server,
 * which replies with the vehicle and scenario ids. Those ids feed each waypoint record and the
 * route button, which loads scenarios and routes and then opens the routes screen. setAvailability
 * switches the status UI, location updates and the local refresh receiver on and off together, and
 * a battery receiver keeps the latest level for each waypoint.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Message;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Schema;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.tasks.ScenarioTask;
import com.evnetra.drivin.app.tasks.VehicleTask;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailabilityActivity extends AppCompatActivity {
    /**
     * Set once from the last known location before the schemas load; the availability call and the
     * schema distance filter both read it, and the periodic updates never replace it.
     */
    private Location lastLocation;
    private Spinner mSpinnerSchemas;
    private Button buttonAvailability;

    private CustomProgressDialog customProgressDialog;

    /**
     * Last state confirmed by the server through setAvailability; the toggle button sends the
     * opposite of this value.
     */
    private boolean isAvailable;
    /**
     * Filled only from a successful availability response; every waypoint record carries it, so
     * before that response it holds 0.
     */
    private int vehicle_id;
    /**
     * Stays null until an availability response succeeds, which keeps the route button from doing
     * anything before then.
     */
    private Integer scenario_id;

    private TextView textViewResult;
    private TextView textViewStatus;
    private ImageView imageView;
    /**
     * Uptime in milliseconds of the last accepted availability click, used to drop repeated taps.
     */
    private long mLastClickTime;
    private Button buttonGoToRoute;
    /**
     * Schemas backing the spinner, offset by one because spinner position 0 is the placeholder
     * entry.
     */
    private ArrayList<Schema> arrayListSchemas;

    /**
     * Location of the last waypoint handed to the network; getSpeed measures distance and time
     * against it.
     */
    private Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * True only after requestLocationUpdates actually registered the callback, so
     * removeLocationUpdates skips the removal when nothing was registered.
     */
    private boolean mClientConnected;
    private int mBatteryLevel;

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {

            // Keeps the raw "level" extra of the battery broadcast, or 0 when it is missing, for
            // the next waypoint record.
            mBatteryLevel = intent.getIntExtra("level", 0);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability);

        mSpinnerSchemas = (Spinner) findViewById(R.id.mSpinnerSchemas);
        buttonAvailability = (Button) findViewById(R.id.buttonAvailability);
        buttonGoToRoute = (Button) findViewById(R.id.buttonGoToRoute);
        customProgressDialog = new CustomProgressDialog();
        textViewResult = (TextView) findViewById(R.id.textViewResult);
        textViewStatus = (TextView) findViewById(R.id.textViewStatus);
        // Starts in the not-available state; setAvailability rewrites this text on every change.
        textViewStatus.setText(getString(R.string.current_status) + ": " + getString(R.string.not_available));
        imageView = (ImageView) findViewById(R.id.imageView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //initialize FusedClient
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        buttonAvailability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ignores taps less than 1000 ms after the last accepted one; for example, taps at
                // 5000 ms and 5600 ms uptime leave only the first handled, so two opposite toggles
                // cannot be sent in a row.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Position 0 is the placeholder added by getAdapterForSpinner, so a real schema
                // must be picked before calling the server.
                if (arrayListSchemas == null || arrayListSchemas.size() == 0 || mSpinnerSchemas.getSelectedItemPosition() == 0) {
                    Toast.makeText(AvailabilityActivity.this, "Debe seleccionar un esquema.",Toast.LENGTH_SHORT).show();
                }else{
                    // Asks for the opposite of the current state; the UI changes only after the
                    // server confirms.
                    makeAvailabilityCall(lastLocation, !isAvailable);
                }

            }
        });

        buttonGoToRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // scenario_id exists only after the server accepted an availability request.
                if(scenario_id != null){
                    makeGetScenariosApiCall();
                }
            }
        });

        // Schemas load only after a location arrives, so lastLocation is set before filterSchema
        // uses it.
        getLastLocationAvailable();

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Battery changes are delivered to mBatInfoReceiver until onDestroy unregisters it.
        registerReceiver(mBatInfoReceiver, filter);
    }


    private void makeGetScenariosApiCall() {

        // The progress dialog stays up across both the scenario task and the route task; each
        // ending branch below dismisses it.
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        final Vehicle mVehicle = SessionCache.getCache(this).getActiveVehicle();

        ScenarioTask scenarioTask = new ScenarioTask(this, mVehicle, new ScenarioTask.ScenariosTaskFragmentListener() {
            @Override
            public void onTaskCompleteScenariosTask(DrivinErrorManager.Status status, @NonNull Vehicle vehicle,
                                                    @NonNull ArrayList<Scenario> scenarioList, @NonNull AppSettings appSettings,
                                                    @Nullable String message, ArrayList<Message> messageList) {

                if(getApplicationContext() == null)return;

                if (status == DrivinErrorManager.Status.OK) {
                    VehicleTask.RoutesTaskFragmentListener mRoutesTaskFragmentListener;
                    for(Scenario scenario : scenarioList){
                        // Looks for the scenario id returned by the availability call among the
                        // vehicle's scenarios.
                        if(scenario.getId() == scenario_id){

                            mRoutesTaskFragmentListener = new VehicleTask.RoutesTaskFragmentListener() {
                                @Override
                                public void onTaskCompleteRoutesTask(DrivinErrorManager.Status status,
                                                                     @NonNull Vehicle vehicle,
                                                                     @NonNull Scenario scenario,
                                                                     @NonNull ArrayList<Route> routeList,
                                                                     @NonNull ArrayList<Address> addressList,
                                                                     @NonNull AppSettings appSettings,
                                                                     @Nullable String message, long timeToRoutes,
                                                                     @Nullable ArrayList<EventType> eventTypeList) {

                                    if(getApplicationContext() == null)return;
                                    // The route task is the last step of the chain, so the dialog
                                    // shown in makeGetScenariosApiCall is closed here.
                                    customProgressDialog.dismissDialog();

                                    if (status == DrivinErrorManager.Status.OK) {
                                        onScenarioSelected(scenario, routeList, appSettings, vehicle);
                                    } else {
                                        Toast.makeText(AvailabilityActivity.this, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            };

                            Vehicle finalMVehicle = mVehicle;
                            new VehicleTask(AvailabilityActivity.this, finalMVehicle, scenario, mRoutesTaskFragmentListener).execute();
                            // Returns so the not-found branch below does not run; the dialog stays
                            // up until the route task finishes.
                            return;
                        }
                    }
                    // Reached when the list has no scenario with the id from the availability
                    // response.
                    customProgressDialog.dismissDialog();
                    Toast.makeText(AvailabilityActivity.this, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                }else if (status == DrivinErrorManager.Status.INVALID_CREDENTIALS) {
                    customProgressDialog.dismissDialog();
                    Toast.makeText(AvailabilityActivity.this, getString(R.string.expired_session), Toast.LENGTH_LONG).show();
                    // Invalid credentials end the session instead of just showing a message.
                    SessionManager.custom_logout(AvailabilityActivity.this);
                } else {
                    customProgressDialog.dismissDialog();
                    Toast.makeText(AvailabilityActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });


        scenarioTask.execute();
    }


    public void onScenarioSelected(Scenario scenario, ArrayList<Route> routeList, AppSettings appSettings,
                                   Vehicle vehicle) {

        // Leaving for the routes screen first switches the driver to not available in the UI,
        // stopping waypoint updates and the refresh receiver.
        setAvailability(false);

        SessionCache cache = SessionCache.getCache(this);

        // Addresses cached for another scenario would not match the new routes, so they are reset
        // when the scenario is new or none is cached.
        if (cache.getActiveScenario() == null || scenario.getId() != cache.getActiveScenario().getId()) {
            // Borrar las direcciones si es un nuevo escenario
            cache.setAddressList(new ArrayList<Address>());
        }

        cache.setActiveVehicle(vehicle);
        cache.setActiveScenario(scenario);
        cache.setRouteList(routeList);
        cache.setAppSettings(appSettings);

        // The cache is filled before starting the routes screen, so that screen can read vehicle,
        // scenario, routes and settings from it.
        Intent intent = RoutesActivity.getIntent(this, vehicle, scenario);
        startActivity(intent);
    }


    /**
     * Obtiene la ultima posicion de gps
     */
    @SuppressLint("MissingPermission")
    private void getLastLocationAvailable() {

        // check if permissions are available
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // si no pidelos...
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    200);
        } else {
            // obtenga la ultima posicion de gps
            mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {

                    // A null last location can happen with no recent fix; the dialog lets the user
                    // retry the same lookup.
                    if (location != null) {
                        lastLocation = location;
                        makeCallGetSchemas();
                    } else {
                        YesNoDialogFragment.newInstance("Aviso", "No es posible obtener información del gps, ¿desea reintentar?", new YesNoDialogFragment.YesNoDialogListener() {
                            @Override
                            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                                getLastLocationAvailable();
                            }

                            @Override
                            public void onYesNoDialogNegativeClick() {
                            }
                        }, getString(R.string.accept), getString(R.string.cancel)).show(getSupportFragmentManager(), "error_gps");
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    // A failed lookup only shows the error; schemas are not loaded, so the spinner
                    // stays empty.
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Hace una llamada CLIENTE API REST
     */
    private void makeAvailabilityCall(final Location location, final boolean isAvailable) {

        // Without a location there is nothing to send, so the tap does nothing.
        if(location == null)return;

        SessionCache cache = SessionCache.getCache(this);
        Vehicle vehicle = cache.getActiveVehicle();
        int organization_id = vehicle.getOrganizationId();
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        JsonObject coordinatesObject = new JsonObject();
        coordinatesObject.addProperty("lat", lat);
        coordinatesObject.addProperty("lng", lng);
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        // The spinner index is shifted by one to skip the placeholder: position 2 selects
        // arrayListSchemas.get(1).
        Call<JsonObject> responseCall = ApiUtils.obtenerCliente(this, true)
                .putAvailable(organization_id, arrayListSchemas.get(mSpinnerSchemas.getSelectedItemPosition() - 1).getId(), isAvailable, coordinatesObject);
        responseCall.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {

                // dismissDialog itself skips work on a destroyed activity; the UI below is touched
                // only while the activity is alive.
                dismissDialog();
                if (isDestroyed()) return;

                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();

                    // A successful HTTP response can still carry success false, whose message is
                    // shown in a dialog.
                    if (responseBody.get("success").getAsBoolean()) {

                        vehicle_id = responseBody.get("vehicle_id").getAsInt();
                        // These ids come from the server for the accepted request and are reused
                        // by the waypoint records and the route button.
                        scenario_id = responseBody.get("scenario_id").getAsInt();

                        // Receives the value requested, so a confirmed "not available" turns
                        // updates off as well.
                        setAvailability(isAvailable);

                    } else {
                        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), responseBody.get("message").getAsString(), null, true).
                                show(getSupportFragmentManager(), "error");
                    }
                } else {
                    MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Error " + response.code(), null, true).
                            show(getSupportFragmentManager(), "error_novalid");
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                dismissDialog();
                if (isDestroyed()) return;
                t.printStackTrace();
                Log.e("TAG", "onFailure: " + t.getLocalizedMessage());
            }
        });
    }


    /**
     * Set availability controls
     */
    private void setAvailability(boolean isAvailable) {
        // Going available disables schema changes, starts location updates, shows the sharing
        // animation and listens for the refresh broadcast.
        if (isAvailable) {
            this.isAvailable = isAvailable;
            textViewStatus.setText(getString(R.string.current_status) + ": " + getString(R.string.available));
            textViewStatus.setTextColor(getResources().getColor(R.color.green));
            buttonAvailability.setText(getString(R.string.iam_not_available));
            buttonAvailability.setBackgroundResource(R.drawable.roundcorner_red);
            mSpinnerSchemas.setEnabled(false);

            requestLocationUpdates();
            textViewResult.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
            imageView.startAnimation(anim);
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                    new IntentFilter("action.refresh"));

            // The route button appears only when the cached settings allow placing orders.
            if (SessionCache.getCache(this).getAppSettings().isAllow_place_order()) {
                buttonGoToRoute.setVisibility(View.VISIBLE);
            }
        } else {
            // Going not available reverses each step of the branch above.
            this.isAvailable = isAvailable;

            textViewStatus.setText(getString(R.string.current_status) + ": " + getString(R.string.not_available));
            textViewStatus.setTextColor(getResources().getColor(R.color.black_color));
            buttonAvailability.setText(getString(R.string.iam_available));
            buttonAvailability.setBackgroundResource(R.drawable.roundcorner_green);
            mSpinnerSchemas.setEnabled(true);

            removeLocationUpdates();
            textViewResult.setVisibility(View.GONE);
            imageView.clearAnimation();
            imageView.setVisibility(View.GONE);
            // Unregisters the refresh receiver registered when going available.
            if (mBroadcastReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            buttonGoToRoute.setVisibility(View.GONE);
        }
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                // Shows the broadcast's "action.refresh" text, then closes this screen with
                // RESULT_OK.
                Toast.makeText(context, intent.getStringExtra("action.refresh"), Toast.LENGTH_SHORT).show();

                sendResultFinish();

            }
        }
    };


    private void sendResultFinish() {
        Intent intent = new Intent();
        // Returns OK to the caller with an empty intent; the caller is expected to refresh its own
        // data.
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar's up arrow just closes the screen.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Obtiene los esquemas de despacho
     */
    private void makeCallGetSchemas() {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        SessionCache cache = SessionCache.getCache(this);
        Vehicle vehicle = cache.getActiveVehicle();
        int organization_id = vehicle.getOrganizationId();
        // The settings flag is sent to the server and also decides below whether the schemas are
        // filtered by distance.
        Call<JsonObject> responseCall = ApiUtils.obtenerCliente(this, true)
                .getSchemas(organization_id, cache.getAppSettings().isAllow_sdd_schema());
        responseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {

                dismissDialog();
                if (isDestroyed()) return;

                if (response.isSuccessful()) {
                    // Expects a "schemas" array whose entries have "id" and "name" and may have
                    // "lat" and "lng".
                    JsonObject root = response.body().getAsJsonObject();
                    JsonArray arrayCars = root.get("schemas").getAsJsonArray();

                    arrayListSchemas = new ArrayList<>();

                    for (int i = 0; i < arrayCars.size(); i++) {

                        // A schema without both coordinates keeps lat and lng at 0, which
                        // filterSchema treats as "not filtered".
                        double lat = 0d;
                        double lng = 0d;

                        if (arrayCars.get(i).getAsJsonObject().get("lat") != null && arrayCars.get(i).getAsJsonObject().get("lng") != null) {
                            lat = arrayCars.get(i).getAsJsonObject().get("lat").getAsDouble();
                            lng = arrayCars.get(i).getAsJsonObject().get("lng").getAsDouble();
                        }
                        Schema schema = new Schema(arrayCars.get(i).getAsJsonObject().get("id").getAsInt()
                                , arrayCars.get(i).getAsJsonObject().get("name").getAsString()
                                , lat
                                , lng);

                        // The optional root "radius" is the dispatch radius in meters; 0 when
                        // absent turns the distance filter off.
                        int areaDispatch = 0;

                        if (root.get("radius") != null) {
                            areaDispatch = root.get("radius").getAsInt();
                        }


                        // When the settings flag is on, every schema is listed; otherwise only
                        // those passing filterSchema.
                        if(!cache.getAppSettings().isAllow_sdd_schema()){

                            if(filterSchema(areaDispatch,schema)){
                                arrayListSchemas.add(schema);
                            }

                        }else{
                            arrayListSchemas.add(schema);
                        }


                    }

                    // An empty result leaves the old spinner adapter in place and shows a message
                    // instead.
                    if (arrayListSchemas.size() == 0) {
                        MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin), getString(R.string.no_chema_available), null, true).show(getSupportFragmentManager(), "message");
                    } else {
                        mSpinnerSchemas.setAdapter(getAdapterForSpinner(arrayListSchemas));
                    }

                } else {
                    MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Error " + response.code(), null, true).show(getSupportFragmentManager(), "error_novalid");
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {

                dismissDialog();
                if (isDestroyed()) return;

                t.printStackTrace();
                Log.e("TAG", "onFailure: " + t.getLocalizedMessage());
            }
        });
    }

    private boolean filterSchema(int areaDispatch, Schema schema) {

        // With no radius or a schema latitude of 0 the schema is kept; for example radius 0 keeps
        // every schema.
        if(areaDispatch == 0 || schema.getLat() == 0){
            //sin radio o sin coordenadas del esquema no se filtra
            return true;

        }

        Location schemaLoc = new Location("");
        schemaLoc.setLatitude(schema.getLat());
        schemaLoc.setLongitude(schema.getLng());

        // Distance in meters from the location taken at start; with radius 500, a schema 320 m
        // away is kept and one 800 m away is dropped.
        float distanceInMeters = lastLocation.distanceTo(schemaLoc);

        if(distanceInMeters <= areaDispatch){
            return true;
        }else{
            return false;
        }

    }


    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<Schema> arrayList) {
        List<String> spinnerArray = new ArrayList<String>();
        // Placeholder at index 0; this offset is why spinner positions are reduced by one
        // elsewhere.
        spinnerArray.add(getString(R.string.choose));
        for (int i = 0; i < arrayList.size(); i++) {
            spinnerArray.add(arrayList.get(i).getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_selected_item, spinnerArray);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        return adapter;
    }



    /**
     * Dismisses the customProgressDialog
     */
    private void dismissDialog() {
        // Committing a fragment change on a destroyed activity would fail, so dismissal is skipped
        // then.
        if (isDestroyed()) return;

        // The dialog may not be showing, since each callback path calls this whether or not a show
        // preceded it.
        if (customProgressDialog != null && customProgressDialog.isAdded()) {
            customProgressDialog.dismissDialog();
        }
    }


    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {

        //validate permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Without location permission no updates are requested and mClientConnected stays
            // false.
            return;
        }

        // Passed in this order to createLocationRequest, these give an interval of 40000 ms and a
        // fastest interval of 10000 ms.
        long UPDATE_Millis = 10000L;
        long FASTEST_UPDATE_Millis = 40000L;

        //create LocationRequest
        LocationRequest mLocationRequest = createLocationRequest(UPDATE_Millis, FASTEST_UPDATE_Millis, LocationRequest.PRIORITY_HIGH_ACCURACY);

        //request location updates
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        // Marks that removeLocationUpdates has something to remove.
        mClientConnected = true;
    }


    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            // Each location in the batch is sent as its own request; an exception in one is logged
            // and the loop moves on.
            for (Location location : locationResult.getLocations()) {
                try {

                    //filter location accuracy
                    if (location.hasAccuracy() && location.getAccuracy() > 96.0F) {
                        // A location with accuracy above 96 m ends the whole callback, so no later
                        // location in the same batch is sent either.
                        return;
                    }

                    SessionCache cache = SessionCache.getCache(AvailabilityActivity.this);
                    double speed_value = getSpeed(location, 0);
                    // Server time from the settings cache is preferred; when it is 0 the fix time
                    // of the location is used instead.
                    final long current_time = SettingsCache.getCache(AvailabilityActivity.this).getServerTime();

                    // sin hora del servidor se usa la de la ubicacion
                    final long timestamp = (current_time != 0) ? current_time : location.getTime();
                    Vehicle vehicle = cache.getActiveVehicle();

                    // Lista de eventos GPS
                    ArrayList<JsonObject> gpsEvents = new ArrayList<>();

                    //Create record to send
                    JsonObject jsonObject = new JsonObject();

                    jsonObject.addProperty("organization_id", vehicle.getOrganizationId());
                    // vehicle_id comes from the availability response, not from the cached
                    // vehicle.
                    jsonObject.addProperty("vehicle_id", vehicle_id);
                    // Empty strings fill the fields this screen does not know while no route is
                    // active.
                    jsonObject.addProperty("route_id", "");
                    jsonObject.addProperty("codename", "WAYPOINT");
                    jsonObject.addProperty("lat", location.getLatitude());
                    jsonObject.addProperty("lng", location.getLongitude());
                    jsonObject.addProperty("battery_level", mBatteryLevel);
                    jsonObject.addProperty("accuracy", location.getAccuracy());
                    jsonObject.addProperty("speed", speed_value);
                    jsonObject.addProperty("acceleration", "");
                    jsonObject.addProperty("heading", "");
                    jsonObject.addProperty("timestamp", timestamp);
                    jsonObject.addProperty("synced", true);
                    jsonObject.addProperty("active", true);
                    jsonObject.addProperty("scenario_token", "");

                    gpsEvents.add(jsonObject);

                    // Wrapped so Gson serializes the list under an "events" key.
                    GpsEvents events = new GpsEvents(gpsEvents);

                    //Send Location to server

                    Call<JsonObject> call = ApiUtils.obtenerCliente(getApplicationContext(), true)
                            .sendGpsLocation(timestamp, events);

                    call.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                            if (response.isSuccessful()) {

                                // On success the status line shows the waypoint time as hours and
                                // minutes, for example 14:05.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

                                String dateTimeStart = getString(R.string.sharing_location) + "\n" + simpleDateFormat.format(new Date(timestamp));

                                textViewResult.setText(dateTimeStart);
                            }

                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });

                    // Updated right after queueing, whatever the response, so the next speed is
                    // measured from this location.
                    mLastLocation = location;


                } catch (Exception e) {
                    e.printStackTrace();

                    Log.i("TAG", "onLocationChanged: " + e.getMessage() + " Localized:" + e.getLocalizedMessage());


                }
            }

        }
    };


    /**
     * Sets the first argument as the fastest interval and the second as the regular interval.
     */
    private LocationRequest createLocationRequest(long fastest_interval, long update_interval, int priority) {

        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(update_interval);
        mLocationRequest.setFastestInterval(fastest_interval);
        mLocationRequest.setPriority(priority);
        return mLocationRequest;
    }

    // Speed in m/s from the last sent location, or the one reported by the system for the first location
    private Double getSpeed(Location location, double current_speed) {

        // Speed is distance over whole seconds: 50 m with fix times 10400 ms apart gives 10 s and
        // 5.0 m/s. A gap under one second rounds to 0 and keeps the passed-in value.
        if (mLastLocation != null) {
            double distance = location.distanceTo(mLastLocation);
            long time_period = (location.getTime() - mLastLocation.getTime()) / 1000;
            if (time_period != 0) current_speed = distance / time_period;
        } else if (location.hasSpeed()) {
            current_speed = (double) location.getSpeed();
        }
        Log.i("TAG", "getSpeed: " + current_speed);
        return ((current_speed));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates in case the screen is left while available.
        removeLocationUpdates();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBatInfoReceiver);
        // The refresh receiver is still registered when the screen is left while available.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }


    private void removeLocationUpdates() {
        // Only removes the callback when requestLocationUpdates registered it, then clears the
        // flag so a second call does nothing.
        if (mFusedLocationProviderClient != null && mClientConnected) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mClientConnected = false;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 is the request code used by getLastLocationAvailable; a grant restarts the location
        // and schema loading.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastLocationAvailable();
            }
        }
    }




    /**
     * Request body for sendGpsLocation holding the list of waypoint records.
     */
    public class GpsEvents {
        /**
         * Gson writes this list under the "events" key.
         */
        @SerializedName("events")
        private ArrayList<JsonObject> arrayList;
        public GpsEvents(ArrayList<JsonObject> eventsJsonArray) {
            this.arrayList = eventsJsonArray;
        }
    }

}
