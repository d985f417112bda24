/*
 * Asks the server to optimize one route of the active vehicle's organization, sending the last
 * stored device location. The constructor reads the coordinates from LocationPreferences once.
 * buildRequest formats the organization id into the OPTIMIZE URL, appends the route id and
 * "/optimize", and PUTs an OptimizeRequest of lat and lng through JacksonAuthenticatedRequest. The
 * reply fills OptimizeResponse's success flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;

public class OptimizeApi extends AbstractApi<OptimizeApi.OptimizeRequest, OptimizeApi.OptimizeResponse> {

    private static final String TAG = "Drivin Network";

    private Context mContext;
    private int mRouteId;
    /**
     * Boxed Doubles so they can stay null when no location is stored.
     */
    private Double mLng;
    private Double mLat;

    public OptimizeApi(Context context, int routeId) {
        mContext = context;
        mRouteId = routeId;
        // The location is read only here, so a location saved after construction is not sent.
        LocationObject locationObject =
                new LocationPreferences(context).getLocationObject();
        // When no location object is stored, both coordinates stay null and OptimizeRequest
        // receives nulls.
        if (locationObject != null) {
            mLat = locationObject.getLat();
            mLng = locationObject.getLng();
        }
    }

    @Override
    public Request buildRequest() {
        // The active vehicle is read when the request is built, not when the object is
        // constructed, and its organization id fills the template's placeholder.
        String url = String.format(API.OPTIMIZE.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        // E.g. route 42 turns the formatted base "<base>" into "<base>/42/optimize".
        String optimizeUrl = url + "/" + String.valueOf(mRouteId) + "/optimize";
        String body = getBodyAsJson(new OptimizeRequest(mLat, mLng));
        return new JacksonAuthenticatedRequest<>(mContext,
                Request.Method.PUT,
                optimizeUrl,
                OptimizeApi.OptimizeResponse.class,
                body,
                getListener(),
                getErrorListener());
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    //Request
    public static class OptimizeRequest {

        private Double mLat;
        private Double mLng;


        /**
         * Holds whatever the constructor captured, including nulls, and exposes the values under
         * the "lat" and "lng" JSON keys.
         */
        public OptimizeRequest(Double lat, Double lng) {
            this.mLat = lat;
            this.mLng = lng;
        }

        @JsonProperty("lat")
        public Double getLat() {
            return mLat;
        }

        @JsonProperty("lng")
        public Double getLng() {
            return mLng;
        }
    }

    //Response
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OptimizeResponse {

        /**
         * Stays false when the reply has no "success" key.
         */
        private boolean mSuccess;

        public OptimizeResponse() {
            //Empty Constructor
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
