/*
 * Posts a list of events for one route as an authenticated request, following the same URL,
 * serialization and listener flow as the delivery and stop uploads; only the path suffix and the
 * body key differ. Listeners or a future must be set before buildRequest, since it reads them
 * then.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class AddEventAPI extends AbstractApi<AddEventAPI.AddEventRequest, AddEventAPI.AddEventResponse> {

    private Context mContext;
    private ArrayList<DrivinEvent> mDrivinEvents;
    private int mRouteId;

    public AddEventAPI(Context context, ArrayList<DrivinEvent> drivinEvents, int routeId) {
        super();
        mDrivinEvents = drivinEvents;
        mContext = context;
        mRouteId = routeId;
    }

    @Override
    public Request buildRequest() {
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        // Appends the route id and an encoded user name; for route 7 and user "a b" the suffix is
        // "/7/events?user=a%20b".
        url += "/" + mRouteId + "/events?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name);

        // If Jackson cannot serialize the events, getBodyAsJson returns null and that null is
        // passed as the body.
        String body = getBodyAsJson(new AddEventRequest(mDrivinEvents));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url, AddEventResponse.class, body, getListener(), getErrorListener());
    }

    public static class AddEventRequest {

        private ArrayList<DrivinEvent> mDrivinEvents;

        public AddEventRequest(ArrayList<DrivinEvent> drivinEvents) {
            mDrivinEvents = drivinEvents;
        }

        /**
         * Jackson serializes only this annotated getter, so the body is an object with a single
         * "events" array.
         */
        @JsonProperty("events")
        public ArrayList<DrivinEvent> getEvents() {
            return mDrivinEvents;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddEventResponse {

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
