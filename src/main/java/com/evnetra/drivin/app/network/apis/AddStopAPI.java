/*
 * Uploads new stops for a route in one authenticated POST. buildRequest combines the active
 * vehicle's organization id and the session user name from SessionCache into the URL, wraps the
 * stop list in AddStopRequest for serialization, and attaches whichever listeners or future are
 * set at that moment.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class AddStopAPI extends AbstractApi<AddStopAPI.AddStopRequest, AddStopAPI.AddStopResponse> {

    private Context mContext;
    private ArrayList<DrivinStop> mDrivinStops;
    private int mRouteId;

    public AddStopAPI(Context context, ArrayList<DrivinStop> drivinStops, int routeId) {
        super();
        mDrivinStops = drivinStops;
        mContext = context;
        mRouteId = routeId;
    }

    @Override
    public Request buildRequest() {
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        // String.valueOf gives the same text as plain concatenation; route 12 yields
        // "/12/stops?user=" followed by the percent-encoded name.
        url += "/" + String.valueOf(mRouteId) + "/stops?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name);

        String body = getBodyAsJson(new AddStopRequest(mDrivinStops));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url, AddStopResponse.class, body, getListener(), getErrorListener());
    }

    public static class AddStopRequest {

        private ArrayList<DrivinStop> mDrivinStops;

        public AddStopRequest(ArrayList<DrivinStop> drivinStops) {
            mDrivinStops = drivinStops;
        }

        /**
         * Written under the "stops" key of the request body.
         */
        @JsonProperty("stops")
        public ArrayList<DrivinStop> getStops() {
            return mDrivinStops;
        }

    }

    /**
     * Unknown keys in the reply are ignored, and a reply without "success" leaves isSuccess false,
     * the boolean default.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddStopResponse {

        private boolean mSuccess;

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean mSuccess) {
            this.mSuccess = mSuccess;
        }

    }

}
