/*
 * Uploads one organization's batch of stored events on a background thread and, after a 201
 * response, updates the local event table. The map entry holds the organization id as key and the
 * events as value. The last event's id is kept as maxId and later used, with that organization id,
 * as the cut-off for the database update. The constructor flag chooses between only marking events
 * as sent and deleting then marking them. Any other response code, a timeout or a request error
 * gives a null status and leaves the database unchanged.
 */
package com.evnetra.drivin.app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.AddEventAPI;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PostEventsTask extends AsyncTask<Void, Void, DrivinErrorManager.Status> {

    public static final String TAG = "fragment_route_task";
    private Context context;
    private Scenario mScenario;
    private Map.Entry<Integer, ArrayList<DrivinEvent>> entry;
    private Vehicle mVehicle;
    private Integer maxId;
    private String mMessage;
    private final boolean eventsThatShouldNotBeDeleted;


    private final NetworkManager mNetworkManager;
    private final Database mDatabase;
    private String mVehicleId;

    public PostEventsTask(Context context, Vehicle vehicle, Map.Entry<Integer, ArrayList<DrivinEvent>> entry,
                          Database database, boolean eventsThatShouldNotBeDeleted) {
        this.context = context;
        this.mVehicle = vehicle;
        this.entry = entry;
        mNetworkManager = NetworkManager.getNetworkManager(context);
        mVehicleId = String.valueOf(vehicle.getVehicleId());
        mDatabase = database;
        this.eventsThatShouldNotBeDeleted = eventsThatShouldNotBeDeleted;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected DrivinErrorManager.Status doInBackground(Void... voids) {
        Integer organizationId = entry.getKey();
        ArrayList<DrivinEvent> events = entry.getValue();
        // Requires a non-empty event list. The last element's id becomes the cut-off passed to the
        // database calls in onEventsSuccessfullyUploaded.
        maxId = events.get(events.size()-1).getId();
        AddEventAPI addEventAPI = new AddEventAPI(context, events, organizationId);
        // executeSyncRequest returns a Volley RequestFuture. get below blocks this background
        // thread for up to 60 000 ms.
        RequestFuture<ApiResponse<AddEventAPI.AddEventResponse>> future = mNetworkManager.executeSyncRequest(addEventAPI);
        try {
            ApiResponse<AddEventAPI.AddEventResponse>  apiResponse = future.get(60 * 1000, TimeUnit.MILLISECONDS);
            // Only 201 counts as success. A 200 or any other code falls through to a null status.
            if (apiResponse.getStatusCode() == HttpURLConnection.HTTP_CREATED) {//201 created
                return DrivinErrorManager.Status.OK;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    protected void onPostExecute(DrivinErrorManager.Status status) {
        // The database update runs in onPostExecute, on the main thread, and only for an OK
        // status.
        if (status == DrivinErrorManager.Status.OK){
            onEventsSuccessfullyUploaded(maxId);
        }
    }

    /**
     * In the delete branch, deleteEvents runs before updateEventsMarkAsSent with the same cut-off
     * and organization id. Exceptions from either call are logged here and do not reach the
     * caller.
     */
    private void onEventsSuccessfullyUploaded(int maxId){
        try {
            if(eventsThatShouldNotBeDeleted){
                mDatabase.updateEventsThatShouldNotDeleteMarkAsSent(maxId, entry.getKey());
            }else {
                int rowsDeleted = mDatabase.deleteEvents(maxId, entry.getKey());
                mDatabase.updateEventsMarkAsSent(maxId, entry.getKey());
                Log.i(TAG, rowsDeleted + " rows deleted from events table");
            }
        } catch (Exception e) {
            Log.i(TAG, "Error deleting rows from events table");
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id", mVehicleId);
            e.printStackTrace();
        }
    }


    public interface PostEventsTaskListener {

        void onPostEventsTaskFinished(DrivinErrorManager.Status status, Integer vehicleId);
    }

}
