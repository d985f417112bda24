/*
 * Sends an authenticated GET to the LOGOUT endpoint with the current time in milliseconds as a
 * query parameter, and reads the reply's success flag into LogoutResponse.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;

public class LogoutApi extends AbstractApi<Void, LogoutApi.LogoutResponse> {

    private Context mContext;

    public LogoutApi(Context context) {
        mContext = context;
    }

    @Override
    public Request buildRequest() {
        // The millisecond timestamp makes every logout URL distinct.
        String url = API.LOGOUT.getUrl(mContext, false) + "?current_time=" + System.currentTimeMillis();
        // The body argument is null because logout sends no payload.
        return new JacksonAuthenticatedRequest<>(mContext,
                Request.Method.GET,
                url,
                LogoutResponse.class,
                null,
                getListener(),
                getErrorListener());
    }

    /**
     * Overridden to true, which matches the authenticated request type built above.
     */
    @Override
    public boolean isAuthenticated() {
        return true;
    }

    //Response
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LogoutResponse {

        /**
         * Stays false when the reply has no "success" key.
         */
        private boolean mSuccess;

        public LogoutResponse() {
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
