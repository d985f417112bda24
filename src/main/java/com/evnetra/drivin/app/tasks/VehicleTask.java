/*
 * Downloads the route for a vehicle and scenario on a background thread and copies its settings
 * into SessionCache. It prunes RouteCache and delivers the route, addresses, event types, menu
 * settings, message and server time to a listener. On an OK status the caller's Vehicle is updated
 * in place with the plate and id from the route. When no listener is attached at completion, the
 * status is kept as a pending result. The next setListener call with a non-null listener delivers
 * it and clears it, so it is sent only once.
 */
package com.evnetra.drivin.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.apis.RoutesApi;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.util.ArrayList;
import java.util.Collections;

public class VehicleTask extends AsyncTask<Void, Void, DrivinErrorManager.Status> {

    public static final String TAG = "fragment_route_task";

    private Context mContext;

    private Vehicle mVehicle;
    private Scenario mScenario;
    private ArrayList<Route> mRoutes;
    private ArrayList<Address> mAddresses;
    private ArrayList<EventType> event_types;

    private RoutesTaskFragmentListener mListener;

    // Pending result message
    private DrivinErrorManager.Status mPendingMessage;
    private String mMessage;
    private AppSettings mAppSettings;
    private long mServerTime;


    public VehicleTask(Context context, Vehicle vehicle, Scenario scenario, RoutesTaskFragmentListener routesTaskFragmentListener) {
        this.mContext = context;
        this.mVehicle = vehicle;
        this.mScenario = scenario;
        mListener = routesTaskFragmentListener;

        mRoutes = new ArrayList<>();
        mAddresses = new ArrayList<>();
        event_types = new ArrayList<>();
        // Placeholder settings that a successful response replaces with its menu settings.
        mAppSettings = new AppSettings();
    }

    @Override
    protected void onPreExecute() {
        // Resets the pending result on the main thread before the request starts.
        mPendingMessage = null;
    }

    @Override
    protected DrivinErrorManager.Status doInBackground(Void... params) {
        TaskResponse<RoutesApi.RoutesResponse> responseTaskResponse = RoutesApi.executeRoutes(mContext, mVehicle, mScenario);

        if (responseTaskResponse.getTaskStatus() == DrivinErrorManager.Status.OK) {
            RoutesApi.RoutesResponse routesResponse = responseTaskResponse.getResponse().getBody();
            // getRoute returns a single Route, so mRoutes holds one element and mRoutes.get(0)
            // below refers to it.
            Collections.addAll(mRoutes, routesResponse.getRoute());
            // Mutates the Vehicle object supplied by the caller, which the listener also receives.
            mVehicle.setLicensePlate(routesResponse.getRoute().getVehicle_code());
            mVehicle.setVehicleId(routesResponse.getRoute().getVehicle_id());
            mServerTime = routesResponse.getParsedDateTime();
            mScenario.getReturn_trip();
            // Addresses are the route's own list, including any deposit entries.
            mAddresses = mRoutes.get(0).getAddresses();
            event_types = routesResponse.getmEventTypes();
            // mAppSettings now refers to the response's menu settings, so the offline threshold
            // below is set on that object.
            mAppSettings = routesResponse.getMenuSettings();
            SessionCache sessionCache = SessionCache.getCache(mContext);
            sessionCache.setUseGpsTracker(routesResponse.getUseGpsTracker());
            sessionCache.setStopArea(routesResponse.getStopArea());
            sessionCache.setStopTime(routesResponse.getStopTime());
            sessionCache.setmKnownStopArea(routesResponse.getmKnownStopArea());
            sessionCache.setEventTypes(routesResponse.getmEventTypes());
            sessionCache.setDrivin_event_types(routesResponse.getDrivin_event_types());
            sessionCache.setReasonList(routesResponse.getReasons());
            sessionCache.setReasonApprovedList(routesResponse.getReasonsApproved());
            sessionCache.setmReasonsGiveReceive(routesResponse.getmReasonsGiveReceive());
            sessionCache.setmReasonsAuthVisit(routesResponse.getmReasonsAuthVisit());
            sessionCache.setAll_reasons(routesResponse.getAll_reasons());
            sessionCache.setDrivinReasons(routesResponse.getDrivin_reasons());
            sessionCache.setAll_event_types(routesResponse.getAll_event_types());
            // A zero value keeps the threshold already in the menu settings; a value of 15 would
            // override it with 15.
            if (routesResponse.getmMinutsOffline() != 0)
                mAppSettings.setmMinutsThreesholdOffline(routesResponse.getmMinutsOffline());
            // Runs after mRoutes is filled, so routes not in this response are cleared from the
            // cache.
            RouteCache.getCache(mContext).clearCacheOfRoutesNotInList(mRoutes);
        }

        // The response message is used when present. Otherwise the UNKNOWN_ERROR text is used,
        // even when the status is OK.
        if (responseTaskResponse.getResponse() != null && responseTaskResponse.getResponse().getMessage() != null) {
            mMessage = responseTaskResponse.getResponse().getMessage();
        } else {
            mMessage = DrivinErrorManager.Status.UNKNOWN_ERROR.getStatusMessage();
        }

        return responseTaskResponse.getTaskStatus();
    }

    /**
     * Replaces the first route's address list with a new list holding only non-deposit addresses,
     * in their original order; requires at least one route.
     */
    private void filterAddresses(ArrayList<Route> mRoutes) {

        ArrayList<Address> list = new ArrayList<>();

        for (Address address: mRoutes.get(0).getAddresses()) {
            if(!address.isDeposit()) {
                list.add(address);
            }
        }

        mRoutes.get(0).setAddresses(list);
    }

    @Override
    protected void onPostExecute(final DrivinErrorManager.Status status) {

        // Without a listener only the status is stored. The other results already live in fields
        // and are read again when a listener is attached.
        if (mListener != null) {
            mListener.onTaskCompleteRoutesTask(status, mVehicle, mScenario, mRoutes, mAddresses, mAppSettings, mMessage, mServerTime, event_types);
        } else {
            mPendingMessage = status;
        }
    }

    /**
     * Attaching a listener after completion replays the stored result once and then resets it, so
     * a second call does not repeat it. Before completion mPendingMessage is null and only the
     * listener is stored.
     */
    public void setListener(RoutesTaskFragmentListener routesTaskFragmentListener) {
        mListener = routesTaskFragmentListener;
        // send pending execution result
        if (mListener != null && mPendingMessage != null) {
            mListener.onTaskCompleteRoutesTask(mPendingMessage, mVehicle, mScenario, mRoutes, mAddresses, mAppSettings, mMessage, mServerTime, event_types);
            mPendingMessage = null;
        }
    }

    public interface RoutesTaskFragmentListener {
        void onTaskCompleteRoutesTask(DrivinErrorManager.Status status, Vehicle vehicle,
                                      Scenario scenario, ArrayList<Route> routes, ArrayList<Address> address, AppSettings appSettings,
                                      String mMessage, long mServerTime, ArrayList<EventType> event_types);
    }
}
