/*
 * Fetches the deliveries recorded for one route with an authenticated GET to the same route URL
 * that AddDeliveryAPI posts to. buildRequest pulls the organization id and user name from
 * SessionCache, and listeners or a future must be set before it runs. The reply lists deliveries
 * and a success flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Delivery;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

public class DeliveriesApi extends AbstractApi<DeliveriesApi.DeliveriesRequest, DeliveriesApi.DeliveriesResponse> {

    private Context mContext;
    private int mRouteId;

    public DeliveriesApi(Context context, int routeId) {
        super();
        mRouteId = routeId;
        mContext = context;
    }

    @Override
    public Request buildRequest() {
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        // For route 42 this becomes "/42/deliveries?user=" plus the encoded session name, matching
        // the upload path.
        url += "/" + String.valueOf(mRouteId) + "/deliveries?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name);

        String body = getBodyAsJson(new DeliveriesRequest(mContext));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.GET, url, DeliveriesResponse.class, body, getListener(), getErrorListener());
    }

    public static class DeliveriesRequest {

        public DeliveriesRequest(Context context) {
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeliveriesResponse {

        /**
         * Stays null when the reply has no "deliveries" key; unknown keys are skipped by the class
         * annotation.
         */
        private Delivery[] mDeliveries;
        private boolean mSuccess;

        /**
         * Annotated on both getter and setter so the same JSON name is used when reading and
         * writing.
         */
        @JsonProperty("deliveries")
        public void setDeliveries(Delivery[] deliveries) {
            mDeliveries = deliveries;
        }

        @JsonProperty("deliveries")
        public Delivery[] getDeliveries() {
            return mDeliveries;
        }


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
