/*
 * Uploads a batch of recorded locations with an authenticated POST. buildRequest stamps the URL
 * with a current_time query value, preferring the server time held in SettingsCache and falling
 * back to the device clock. It then serializes the locations under "events". The reply is read
 * into TrackingResponse, which keeps only the success flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinLocation;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SettingsCache;

import java.util.ArrayList;

public class TrackingApi extends AbstractApi<TrackingApi.TrackingRequest, TrackingApi.TrackingResponse> {

    private static final String TAG = "Drivin Network";

    private Context mContext;
    private ArrayList<DrivinLocation> mDrivinLocations;

    public TrackingApi(Context context, ArrayList<DrivinLocation> drivinLocations) {
        mContext = context;
        mDrivinLocations = drivinLocations;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    /**
     * Builds the same {"events": [...]} JSON that buildRequest sends, copying the list into an
     * array first.
     */
    public String getBody() {
        return getBodyAsJson(new TrackingRequest(mDrivinLocations.toArray(new DrivinLocation[mDrivinLocations.size()])));
    }

    @Override
    public Request buildRequest() {
        // A cached server time of 0 is treated as unset, and the device's epoch milliseconds are
        // sent instead.
        long device_current_time = SettingsCache.getCache(mContext).getServerTime();
        if (device_current_time == 0) {
            device_current_time = System.currentTimeMillis();
        }
        String url = API.TRACKING.getUrl(mContext, false) + "?current_time=" + device_current_time;
        Log.i(TAG, "buildRequest: TRACKING API " + url);
        // toArray with a presized array copies the list, so an empty list is sent as an empty
        // events array.
        String request_body = getBodyAsJson(new TrackingRequest(mDrivinLocations.toArray(new DrivinLocation[mDrivinLocations.size()])));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url,
                TrackingResponse.class, request_body, getListener(), getErrorListener());
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TrackingResponse {

        private boolean mSuccess;

        @JsonProperty(value = "success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty(value = "success")
        public void setSuccess(boolean success) {
            mSuccess = success;
        }
    }

    public static class TrackingRequest {

        private DrivinLocation[] mEvents;

        public TrackingRequest(DrivinLocation[] events) {
            mEvents = events;
        }

        @JsonProperty("events")
        public DrivinLocation[] getEvents() {
            return mEvents;
        }
    }
}
