/*
 * Posts a batch of deliveries for one route to the server as an authenticated request.
 * buildRequest reads the organization id of the active vehicle and the name of the active session
 * from SessionCache, formats them into the URL, serializes the list through getBodyAsJson and
 * hands the listeners from getListener and getErrorListener to the request. Because those
 * listeners are read during buildRequest, setListener, setErrorListener or setFuture must be
 * called before building; a future set this way takes priority over both listeners.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class AddDeliveryAPI extends AbstractApi<AddDeliveryAPI.AddDeliveryRequest, AddDeliveryAPI.AddDeliveryResponse> {

    private Context mContext;
    private ArrayList<DrivinDelivery> mDrivinDeliveries;
    private int mRouteId;

    public AddDeliveryAPI(Context context, ArrayList<DrivinDelivery> drivinDeliveries, int routeId) {
        super();
        mDrivinDeliveries = drivinDeliveries;
        mRouteId = routeId;
        mContext = context;
    }

    @Override
    public Request buildRequest() {
        // The false argument selects the non-v3 path; String.format then fills the organization id
        // into the route, and both session lookups dereference the active vehicle and session
        // directly.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        // For route 42 and user "ana" this appends "/42/deliveries?user=ana". The name is
        // percent-encoded.
        url += "/" + String.valueOf(mRouteId) + "/deliveries?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name);

        String body = getBodyAsJson(new AddDeliveryRequest(mDrivinDeliveries));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url, AddDeliveryAPI.AddDeliveryResponse.class, body, getListener(), getErrorListener());
    }

    public static class AddDeliveryRequest {

        private ArrayList<DrivinDelivery> mDrivinDeliveries;

        public AddDeliveryRequest(ArrayList<DrivinDelivery> drivinDeliveries) {
            mDrivinDeliveries = drivinDeliveries;
        }

        @JsonProperty("delivery")
        public ArrayList<DrivinDelivery> getDeliveries() {
            return mDrivinDeliveries;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddDeliveryResponse {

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
