/*
 * Runs the Android sync pass that pushes locally stored events, deliveries and stops to the
 * backend, plus location points when GPS tracking is enabled in the session cache, then deletes
 * the rows the server accepted. onPerformSync sets mVehicleId and calls the upload methods in a
 * fixed order. The first three group rows by route id and send one listener-based request per
 * route, whose success callback deletes that route's rows through mDatabase. Location upload sends
 * chunks as blocking requests and deletes through the ContentProviderClient. Failures go to
 * Firebase Analytics with the vehicle id; credential-related location failures are broadcast as
 * ACTION_SYNC_ERROR.
 */
package com.evnetra.drivin.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.amazonaws.regions.Regions;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.model.entities.DrivinLocation;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.model.provider.DrivinContract;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.AddDeliveryAPI;
import com.evnetra.drivin.app.network.apis.AddEventAPI;
import com.evnetra.drivin.app.network.apis.AddStopAPI;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.TrackingApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Sync adapter whose instance fields are shared between the sync thread and the response listeners
 * it creates, so mVehicleId and mDatabase are read when a callback runs, not when its request was
 * built.
 */
public class DrivinSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "Drivin Sync Adapter";
    private Context mContext;
    private NetworkManager mNetworkManager;
    /**
     * Action of the broadcast sent by notifyError; receivers filter on it and read the status code
     * from the KEY_ERROR_CODE extra.
     */
    public static final String ACTION_SYNC_ERROR = "com.evnetra.drivin.sync_error";
    public static final String KEY_ERROR_CODE = "com.evnetra.drivin.error_code";
    /**
     * Reassigned at the start of every upload method and used later by the stop, event and
     * delivery deletion callbacks, so an upload method must run before its callback can delete
     * anything.
     */
    private Database mDatabase;
    private FirebaseAnalytics mFirebaseAnalytics;
    public boolean mConnectedAWS = false;
    /**
     * Read once from resources; used both as the row argument to getLocations and as the size of
     * each location chunk sent in one request.
     */
    private int mMaxLocationPoints;
    /**
     * Set at the start of every sync, or to an empty string when the session has no active
     * vehicle, and attached as "vehicle_id" to every analytics bundle this class logs.
     */
    private String mVehicleId;

    private static final String CUSTOMER_SPECIFIC_ENDPOINT = "iot-endpoint.example";
    // Cognito pool ID.
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    private static final Regions MY_REGION = Regions.US_EAST_1;

    /**
     * Caches the network manager, the location chunk size and the analytics instance for every
     * later sync; the vehicle id is not read here because it can change between syncs.
     */
    public DrivinSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mNetworkManager = NetworkManager.getNetworkManager(mContext);
        mMaxLocationPoints = context.getResources().getInteger(R.integer.max_tracking_points_in_one_request);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Entry point called by the sync framework on its own worker thread; the account, extras
     * bundle and authority are not consulted except that the provider client is passed on for
     * location deletion.
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String s,
                              ContentProviderClient contentProviderClient,
                              SyncResult syncResult) {
        Log.i(TAG,"Sync started");
        SessionCache.getCache(mContext);
        // Looks the active vehicle up again on each sync, so a vehicle change in the session is
        // reflected in the next batch of analytics events.
        if(SessionCache.getCache(mContext).getActiveVehicle()!= null) {
            mVehicleId = String.valueOf(SessionCache.getCache(mContext).getActiveVehicle().getVehicleId());
        }else{
            mVehicleId = "";
        }
        // Events, deliveries and stops are handed to the network manager with listeners and are
        // not waited for here, while location upload blocks on each chunk, so their responses may
        // arrive in any order relative to it.
        tryUploadingEvents(account,contentProviderClient);
        tryUploadingDeliveries(account, contentProviderClient);
        tryUploadingStops(account,contentProviderClient);
        // Location points are only sent when the session enables the GPS tracker; otherwise they
        // stay in the database until a later sync with tracking on.
        if(SessionCache.getCache(mContext).getUseGpsTracker()){
            tryUploadingData(account,contentProviderClient);
        }
    }

    /**
     * Reads every pending stop, buckets them by route id, and sends one AddStopAPI request per
     * route; rows are only removed once that route's request returns HTTP 201.
     */
    private void tryUploadingStops(final Account account, final ContentProviderClient contentProviderClient) {
        Log.i(TAG,"Uploading stops");
        try {
            mDatabase = Database.getDatabase(mContext);
            // Keyed by route id, so a route's stops keep the order the cursor returned them in,
            // which the maxId choice below depends on.
            HashMap<Integer, ArrayList<DrivinStop>> organizedData = new HashMap<Integer, ArrayList<DrivinStop>>();
            Cursor StopsCursor = mDatabase.getStops();
            while (StopsCursor.moveToNext()) {
                DrivinStop data = DrivinStop.getInstanceFromCursor(mContext, StopsCursor);
                Integer routeId = data.getRouteId();
                // The list for a route is created on its first row, so every list in the map holds
                // at least one stop.
                if (!organizedData.containsKey(routeId)) {
                    organizedData.put(routeId, new ArrayList<DrivinStop>());
                }
                organizedData.get(routeId).add(data);
            }
            // Closed before any request is built, so the cursor is not held open while requests
            // are in flight.
            StopsCursor.close();

            try {
                for (Map.Entry<Integer, ArrayList<DrivinStop>> dataEntry : organizedData.entrySet()) {
                    Integer routeId = dataEntry.getKey();
                    ArrayList<DrivinStop> dataArray = dataEntry.getValue();

                    if (dataArray.size() > 0) {
                        Log.i(TAG,"Sending "+ dataArray.size() + " stops for route " + routeId);
                        // The id of the last stop read for this route; for example, rows with ids
                        // 4, 7 and 9 on route 12 give maxId 9, passed with route 12 to deleteStops
                        // when the server answers.
                        final int maxId = dataArray.get(dataArray.size()-1).getId();
                        AddStopAPI stopAPI = new AddStopAPI(mContext, dataArray, routeId);
                        stopAPI.setListener(new Response.Listener<ApiResponse<AddStopAPI.AddStopResponse>>() {
                            @Override
                            public void onResponse(ApiResponse<AddStopAPI.AddStopResponse> response) {
                                // Only 201 Created counts as success; any other status, including
                                // 200, leaves the rows in place so the next sync sends them again.
                                if(response.getStatusCode() == HttpURLConnection.HTTP_CREATED){
                                    Log.i(TAG,"Post successful, status code "+String.valueOf(response.getStatusCode()));
                                    onStopsSuccessfullyUploaded(maxId, routeId);
                                }else{
                                    Log.i(TAG,"Post unsuccessful, status code "+String.valueOf(response.getStatusCode()));
                                    Bundle bundle= new Bundle();
                                    bundle.putString("description","Could not upload to database with response code "+String.valueOf(response.getStatusCode()));
                                    bundle.putString("vehicle_id",mVehicleId);
                                    mFirebaseAnalytics.logEvent("stop_send_point_error",bundle);
                                }
                            }
                        });
                        // A transport or HTTP error is only logged; the stops stay stored and are
                        // resent on the next sync.
                        stopAPI.setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                if(mVehicleId!=null && volleyError!=null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("description", volleyError.getMessage());
                                    bundle.putString("vehicle_id", mVehicleId);
                                    mFirebaseAnalytics.logEvent("stop_send_point_error", bundle);
                                }
                            }
                        });
                        mNetworkManager.executeRequest(stopAPI);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG,"Stop upload failure, message: "+e.getMessage());
                Bundle bundle = new Bundle();
                bundle.putString("description", e.getLocalizedMessage());
                bundle.putString("vehicle_id",mVehicleId);
                mFirebaseAnalytics.logEvent("stop_send_point_error",bundle);
                e.printStackTrace();
            }
        }catch (Exception e){
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("stop_send_point_error",bundle);
            e.printStackTrace();
        }
    }

    /**
     * Same flow as stop upload, but for rows from getEventsToUpdate, sent per route with
     * AddEventAPI and deleted through deleteEvents on HTTP 201.
     */
    private void tryUploadingEvents(final Account account, final ContentProviderClient contentProviderClient) {
        Log.i(TAG,"Uploading events");
        try {
            mDatabase = Database.getDatabase(mContext);
            HashMap<Integer, ArrayList<DrivinEvent>> organizedData = new HashMap<Integer, ArrayList<DrivinEvent>>();
            // Only events returned by this query are sent; other stored events are not touched by
            // this pass.
            Cursor eventCursor = mDatabase.getEventsToUpdate();
            while (eventCursor.moveToNext()) {
                DrivinEvent data = DrivinEvent.getInstanceFromCursor(mContext, eventCursor);
                Integer routeId = data.getRouteId();
                if (!organizedData.containsKey(routeId)) {
                    organizedData.put(routeId, new ArrayList<DrivinEvent>());
                }
                organizedData.get(routeId).add(data);
            }
            eventCursor.close();

            try {
                for (Map.Entry<Integer, ArrayList<DrivinEvent>> dataEntry : organizedData.entrySet()) {
                    Integer routeId = dataEntry.getKey();
                    ArrayList<DrivinEvent> dataArray = dataEntry.getValue();

                    if (dataArray.size() > 0) {
                        Log.i(TAG,"Sending "+dataArray.size() + " events for route "+ routeId);
                        // As with stops, the last event read for the route supplies the id handed
                        // to deleteEvents, so the cursor order decides which rows are covered.
                        final int maxId = dataArray.get(dataArray.size()-1).getId();
                        AddEventAPI eventAPI = new AddEventAPI(mContext, dataArray, routeId);
                        eventAPI.setListener(new Response.Listener<ApiResponse<AddEventAPI.AddEventResponse>>() {
                            @Override
                            public void onResponse(ApiResponse<AddEventAPI.AddEventResponse> response) {
                                // A non-201 reply keeps the events and logs the status code, so
                                // they are retried on the next sync.
                                if(response.getStatusCode() == HttpURLConnection.HTTP_CREATED){
                                    Log.i(TAG,"Post successful, status code "+String.valueOf(response.getStatusCode()));
                                    onEventsSuccessfullyUploaded(maxId, routeId);
                                }else{
                                    Log.i(TAG,"Post unsuccessful, status code "+String.valueOf(response.getStatusCode()));
                                    Bundle bundle= new Bundle();
                                    bundle.putString("description","Could not upload to database with response code "+String.valueOf(response.getStatusCode()));
                                    bundle.putString("vehicle_id",mVehicleId);
                                    mFirebaseAnalytics.logEvent("events_point_error",bundle);
                                }
                            }
                        });
                        eventAPI.setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(mVehicleId!=null && error!=null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("description", error.getLocalizedMessage());
                                    bundle.putString("vehicle_id", mVehicleId);
                                    mFirebaseAnalytics.logEvent("events_point_error", bundle);
                                }
                            }
                        });
                        mNetworkManager.executeRequest(eventAPI);
                    }
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("description", e.getLocalizedMessage());
                bundle.putString("vehicle_id",mVehicleId);
                mFirebaseAnalytics.logEvent("events_point_error",bundle);
                e.printStackTrace();
            }
        }catch (Exception e){
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("events_point_error",bundle);
            e.printStackTrace();
        }
    }

    /**
     * Same flow as stop upload for deliveries: group by route, one AddDeliveryAPI request per
     * route, and deleteDeliveries with the route's last id once the reply is 201.
     */
    private void tryUploadingDeliveries(final Account account, final ContentProviderClient contentProviderClient) {
        Log.i(TAG,"Uploading deliveries");
        try {
            mDatabase = Database.getDatabase(mContext);
            HashMap<Integer, ArrayList<DrivinDelivery>> organizedData = new HashMap<Integer, ArrayList<DrivinDelivery>>();
            Cursor DeliveryCursor = mDatabase.getDeliveries();
            while (DeliveryCursor.moveToNext()) {
                DrivinDelivery data = DrivinDelivery.getInstanceFromCursor(mContext, DeliveryCursor);
                Integer routeId = data.getRouteId();
                if (!organizedData.containsKey(routeId)) {
                    organizedData.put(routeId, new ArrayList<DrivinDelivery>());
                }
                organizedData.get(routeId).add(data);
            }
            DeliveryCursor.close();

            try {
                for (Map.Entry<Integer, ArrayList<DrivinDelivery>> dataEntry : organizedData.entrySet()) {
                    Integer routeId = dataEntry.getKey();
                    ArrayList<DrivinDelivery> dataArray = dataEntry.getValue();

                    if (dataArray.size() > 0) {
                        Log.i(TAG,"Sending "+dataArray.size() + " deliveries for route "+ routeId);
                        // The last delivery read for the route; with ids 3 and 8 on route 5,
                        // deleteDeliveries receives 8 and 5.
                        final int maxId = dataArray.get(dataArray.size()-1).getId();
                        AddDeliveryAPI deliveryAPI = new AddDeliveryAPI(mContext, dataArray, routeId);
                        deliveryAPI.setListener(new Response.Listener<ApiResponse<AddDeliveryAPI.AddDeliveryResponse>>() {
                            @Override
                            public void onResponse(ApiResponse<AddDeliveryAPI.AddDeliveryResponse> response) {
                                // Only 201 triggers deletion; other statuses are logged and the
                                // deliveries remain for the next sync.
                                if(response.getStatusCode() == HttpURLConnection.HTTP_CREATED){
                                    Log.i(TAG,"Delivery post successful, status code "+String.valueOf(response.getStatusCode()));
                                    onDeliveriesSuccessfullyUploaded(maxId, routeId);
                                }else{
                                    Log.i(TAG,"Delivery post unsuccessful, status code "+String.valueOf(response.getStatusCode()));
                                    Bundle bundle= new Bundle();
                                    bundle.putString("description","Could not upload to database with response code "+String.valueOf(response.getStatusCode()));
                                    bundle.putString("vehicle_id",mVehicleId);
                                    mFirebaseAnalytics.logEvent("delivery_point_error",bundle);
                                }
                            }
                        });
                        deliveryAPI.setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(mVehicleId!=null && error!=null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("description", error.getLocalizedMessage());
                                    bundle.putString("vehicle_id", mVehicleId);
                                    mFirebaseAnalytics.logEvent("delivery_point_error", bundle);
                                }
                            }
                        });
                        mNetworkManager.executeRequest(deliveryAPI);
                    }
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("description", e.getLocalizedMessage());
                bundle.putString("vehicle_id",mVehicleId);
                mFirebaseAnalytics.logEvent("delivery_point_error",bundle);
                e.printStackTrace();
            }
        }catch (Exception e){
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("delivery_point_error",bundle);
            e.printStackTrace();
        }
    }

    /**
     * Splits stored location rows into chunks of mMaxLocationPoints and sends each with a blocking
     * TrackingApi request, deleting the sent rows after each reply. The first failure ends the
     * pass, so earlier chunks are already deleted and later ones wait for the next sync.
     */
    private void tryUploadingData(final Account account, final ContentProviderClient contentProviderClient) {
        Log.i(TAG,"Uploading data");
        try {
            mDatabase = Database.getDatabase(mContext);
            ArrayList<ArrayList<DrivinLocation>> dataToProcess = new ArrayList<ArrayList<DrivinLocation>>();
            ArrayList<DrivinLocation> tempData = new ArrayList<DrivinLocation>();
            int count = 0;
            Cursor locations = mDatabase.getLocations(mMaxLocationPoints);
            if(locations!=null){
                Log.i(TAG, "Upload locations, number of points: "+String.valueOf(locations.getCount()));
            }
            // Fills chunks in cursor order; with a chunk size of 100 and 250 rows, this yields
            // chunks of 100, 100 and 50.
            while(locations.moveToNext()){
                tempData.add(DrivinLocation.getInstanceFromCursor(mContext, locations));
                count++;
                // Once a chunk reaches the limit it is stored and a fresh list started, so no
                // chunk exceeds mMaxLocationPoints.
                if (count >= mMaxLocationPoints){
                    dataToProcess.add(tempData);
                    tempData = new ArrayList<DrivinLocation>();
                    count = 0;
                }
            }
            locations.close();
            // Keeps the final partial chunk, for example the last 50 of 250 rows; an empty
            // remainder is dropped.
            if(tempData.size() > 0 ){
                dataToProcess.add(tempData);
            }

            try{
                for(ArrayList<DrivinLocation> data : dataToProcess){
                    if(data.size() > 0){
                        Log.i(TAG,"Sending " + data.size() + " locations");
                        // The id of the last row in this chunk, which becomes the upper bound of
                        // the location deletion after the reply.
                        final int maxId = data.get(data.size() - 1).getId();
                        TrackingApi api = new TrackingApi(mContext,data);
                        // Returns a future for the request; get() below blocks this sync thread
                        // until the reply or error arrives, which keeps chunks strictly
                        // sequential.
                        RequestFuture<ApiResponse<TrackingApi.TrackingResponse>> future = mNetworkManager.executeSyncRequest(api);
                        try {
                            ApiResponse<TrackingApi.TrackingResponse> response = future.get();
                            // Deletion here follows any successful future result, without the 201
                            // check the other upload paths apply.
                            this.onDataSuccessfullyUploaded(response.getBody(),contentProviderClient, maxId, api);
                        } catch (InterruptedException e) {
                            Bundle bundle = new Bundle();
                            bundle.putString("description", e.getLocalizedMessage());
                            bundle.putString("vehicle_id",mVehicleId);
                            mFirebaseAnalytics.logEvent("tracking_point_error",bundle);
                            e.printStackTrace();
                            onDataUploadError(null,null);
                            return;
                        } catch (ExecutionException e) {
                            // The future wraps the request's failure in an ExecutionException; its
                            // cause is unwrapped here to read the HTTP response and message.
                            VolleyError httpError = (VolleyError)e.getCause();
                            Bundle bundle = new Bundle();
                            bundle.putString("description", e.getLocalizedMessage());
                            bundle.putString("vehicle_id",mVehicleId);
                            mFirebaseAnalytics.logEvent("tracking_point_error",bundle);
                            // The error message is matched against the account status texts, which
                            // may broadcast a sync error; returning stops any later chunks.
                            this.onDataUploadError(httpError.networkResponse,httpError.getMessage());
                            return;
                        }
                    }
                }
            }catch (Exception e){
                Bundle bundle = new Bundle();
                bundle.putString("description", e.getLocalizedMessage());
                bundle.putString("vehicle_id",mVehicleId);
                mFirebaseAnalytics.logEvent("tracking_point_error",bundle);
                e.printStackTrace();
            }
        }catch (Exception e){
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("tracking_point_error",bundle);
            e.printStackTrace();
        }
    }

    /**
     * Called from the stop response listener with the route's last id; a deletion failure is
     * logged and the stops are sent again on the next sync.
     */
    private void onStopsSuccessfullyUploaded(int maxId, Integer routeId){
        try{
            int deletedRows = mDatabase.deleteStops(maxId, routeId);
            Log.i(TAG,String.valueOf(deletedRows) + " rows deleted from stops table");
        }catch(Exception e){
            Log.i(TAG,"Error deleting rows from stops table");
            Bundle bundle = new Bundle();
            bundle.putString("description",e.getLocalizedMessage());
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("stop_deletion_error",bundle);
            e.printStackTrace();
        }
    }

    /**
     * Called from the event response listener; deletes the uploaded events for the route, or logs
     * the failure so they are resent next time.
     */
    private void onEventsSuccessfullyUploaded(int maxId, Integer routeId){
        try{
            int deletedRows = mDatabase.deleteEvents(maxId, routeId);
            Log.i(TAG,String.valueOf(deletedRows) + " rows deleted from events table");
        }catch(Exception e){
            Log.i(TAG,"Error deleting rows from events table");
            Bundle bundle = new Bundle();
            bundle.putString("description",e.getLocalizedMessage());
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("event_deletion_error",bundle);
            e.printStackTrace();
        }
    }
    /**
     * Called from the delivery response listener; deletes the uploaded deliveries for the route,
     * or logs the failure and leaves them for the next sync.
     */
    private void onDeliveriesSuccessfullyUploaded(int maxId, Integer routeId){
        try{
            int deletedRows = mDatabase.deleteDeliveries(maxId, routeId);
            Log.i(TAG,String.valueOf(deletedRows) + " rows deleted from deliveries table");
        }catch(Exception e){
            Log.i(TAG,"Error deleting rows from deliveries table");
            Bundle bundle = new Bundle();
            bundle.putString("description",e.getLocalizedMessage());
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("delivery",bundle);
            e.printStackTrace();
        }
    }
    /**
     * Deletes location rows through the content provider rather than mDatabase, then clears the
     * acceleration and rotation tables.
     */
    private void onDataSuccessfullyUploaded(TrackingApi.TrackingResponse body, ContentProviderClient contentProviderClient, int maxId, TrackingApi api) {
        try {
            // Removes rows up to and including the chunk's last id; with maxId 100 the selection
            // is "_id <= 100", leaving rows from later chunks in place.
            int deletedRows = contentProviderClient.delete(DrivinContract.LOCATION.getContentUri(mContext), "_id <= " + maxId, null);
            // Acceleration and rotation rows are deleted with no selection after each successful
            // chunk, so the whole table contents go, not just rows tied to this chunk.
            deletedRows = contentProviderClient.delete(DrivinContract.ACCEL.getContentUri(mContext), null, null);
            deletedRows = contentProviderClient.delete(DrivinContract.ROTATION.getContentUri(mContext), null, null);
        }catch (RemoteException e){
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("IoT_send_point_error",bundle);
            e.printStackTrace();
        }
    }

    /**
     * Logs the HTTP status when a response exists, then inspects the message text to decide
     * whether the user must be told about an account problem. With both arguments null nothing
     * happens.
     */
    private void onDataUploadError(NetworkResponse error, String reason) {
        if(error!=null){
            Bundle bundle = new Bundle();
            bundle.putString("description","Error in sync operation"+String.valueOf(error.statusCode));
            bundle.putString("vehicle_id",mVehicleId);
            mFirebaseAnalytics.logEvent("Error_sync_operation",bundle);
        }
        if (reason != null) {
            // The account-deleted text is checked first, so a message containing both status texts
            // is reported as ACCOUNT_DELETED; any other message broadcasts nothing.
            if (reason.contains(DrivinErrorManager.Status.ACCOUNT_DELETED.getStatusMessage()))
                notifyError(mContext, DrivinErrorManager.Status.ACCOUNT_DELETED);
            else if (reason
                    .contains(DrivinErrorManager.Status.INVALID_CREDENTIALS.getStatusMessage()))
                notifyError(mContext, DrivinErrorManager.Status.INVALID_CREDENTIALS);
        }
    }

    /**
     * Sends an implicit broadcast carrying the status code under KEY_ERROR_CODE, so any registered
     * receiver for ACTION_SYNC_ERROR can react outside the sync thread.
     */
    private void notifyError(Context context, DrivinErrorManager.Status status) {
        Intent errorIntent = new Intent(ACTION_SYNC_ERROR);
        errorIntent.putExtra(KEY_ERROR_CODE, status.getStatusCode());
        context.sendBroadcast(errorIntent);
    }
}
