/*
 * Sends a POST that uploads a route's loads and an image count for the active vehicle's
 * organization, then reads back a success flag. The constructor only stores its arguments, and
 * buildRequest does all the work when it is called: it assembles the URL from the vehicle-result
 * template, the route id and query parameters, wraps the loads and count in AddLoadsRequest for
 * the JSON body, and names AddLoadsResponse as the reply type. SessionCache is read inside
 * buildRequest, so an active vehicle and session must exist at that moment.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class UpdateLoadsApi extends AbstractApi<UpdateLoadsApi.AddLoadsRequest,
        UpdateLoadsApi.AddLoadsResponse> {

    private int mRouteId;
    private Context mContext;
    private ArrayList<Load> mLoads;
    private int mCountPicture;
    private final int vrt;
    private final boolean edit_confirm_sequence;

    /**
     * The list reference is stored as given, not copied, so changes made to it before buildRequest
     * runs show up in the body.
     */
    public UpdateLoadsApi(Context context,int routeId, ArrayList<Load> mLoads, int count, int vrt, boolean edit_confirm_sequence) {
        mRouteId = routeId;
        mContext = context;
        this.mLoads = mLoads;
        this.mCountPicture = count;
        this.vrt = vrt;
        this.edit_confirm_sequence = edit_confirm_sequence;
    }

    @Override
    public Request buildRequest() {
        // For route 42, trip 7 and edit true, this yields "<formatted
        // template>/42/loads?user=<encoded name>&vehicle_result_trip_id=7&edit_sequence=true".
        // Only the user name passes through Uri.encode, so spaces or ampersands in it cannot break
        // the query string.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext)
                .getActiveVehicle().getOrganizationId()) + "/" + String.valueOf(mRouteId) + "/loads?user=" +
                Uri.encode(SessionCache.getCache(mContext).getActiveSession().name) +
                "&vehicle_result_trip_id="+vrt +
                "&edit_sequence="+edit_confirm_sequence;
        String body = getBodyAsJson(new AddLoadsRequest(mLoads, mCountPicture));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url, AddLoadsResponse.class, body,
                getListener(), getErrorListener());
    }

    public static class AddLoadsRequest {

        private ArrayList<Load> mLoads;
        private int mCountPicture;

        public AddLoadsRequest(ArrayList<Load> loads, int mCountPicture) {
            mLoads = loads;
            this.mCountPicture = mCountPicture;
        }

        /**
         * The server sees the list under the key "load", whatever the getter is called.
         */
        @JsonProperty("load")
        public ArrayList<Load> getDeliveries() {
            return mLoads;
        }

        @JsonProperty("count_images")
        public int getmCountPicture() {
            return mCountPicture;
        }
    }

    /**
     * Fields other than "success" in the reply are dropped instead of failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddLoadsResponse {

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
