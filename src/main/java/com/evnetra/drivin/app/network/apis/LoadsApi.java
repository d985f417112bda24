/*
 * Fetches the loads of one route for the active vehicle's organization and reads them into
 * LoadsResponse. buildRequest formats the organization id into the VEHICLE_RESULT URL template,
 * appends the route id, the session user's name and the vehicle result trip id as a query, and
 * sends an authenticated GET through JacksonAuthenticatedRequest with the inherited listeners.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

public class LoadsApi extends AbstractApi<LoadsApi.LoadsRequest, LoadsApi.LoadsResponse> {

    private Context mContext;
    private int mRouteId;
    private int mVehicleResultTripId;

    public LoadsApi(Context context, int mRouteId, int vehicleResultTripId) {
        this.mRouteId = mRouteId;
        this.mContext = context;
        this.mVehicleResultTripId = vehicleResultTripId;
    }

    @Override
    public Request buildRequest() {
        // SessionCache must already hold an active vehicle when the request is built, since its
        // organization id fills the template's placeholder.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        // The user name goes through Uri.encode while the ids are plain ints, e.g. route 42, user
        // "driver one" and trip 7 give ".../42/loads?user=driver%20one&vehicle_result_trip_id=7".
        String urlVehicleResultTrip = url + "/" + String.valueOf(mRouteId) + "/loads?" + "user="
                + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name)
                + "&vehicle_result_trip_id=" + mVehicleResultTripId;
        Log.i("TAG", "buildRequest: " + urlVehicleResultTrip);
        // The body comes from a LoadsRequest, which declares no properties of its own.
        String body = getBodyAsJson(new LoadsRequest(mContext));
        return new JacksonAuthenticatedRequest<>(mContext,
                Request.Method.GET,
                urlVehicleResultTrip,
                LoadsResponse.class,
                body,
                getListener(),
                getErrorListener());
    }

    //Request
    public static class LoadsRequest {

        public LoadsRequest(Context context) {

        }
    }

    //Response
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoadsResponse {

        /**
         * Bound to the singular JSON key "load"; it stays null when the reply omits that key.
         */
        private Load[] mLoads;
        /**
         * Defaults to false when the reply has no "success" key.
         */
        private boolean mSuccess;

        public LoadsResponse() {
            //Empty Constructor
        }

        @JsonProperty("load")
        public void setLoads(Load[] mLoads) {
            this.mLoads = mLoads;
        }

        @JsonProperty("load")
        public Load[] getLoads() {
            return mLoads;
        }

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean success) {
            mSuccess = success;
        }
    }
}
