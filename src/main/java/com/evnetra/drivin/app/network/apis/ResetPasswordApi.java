/*
 * Requests a password reset for a username by POSTing {"user": {"email": username}} to the reset
 * endpoint. Unlike the other calls here, it uses a plain JacksonRequest rather than the
 * authenticated one. Its response type is Void, so no reply fields are read.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.network.JacksonRequest;

public class ResetPasswordApi extends AbstractApi<ResetPasswordApi.ResetPasswordRequest, Void> {

    private Context mContext;
    private String mUsername;

    public ResetPasswordApi(Context context, String username) {
        mContext = context;
        mUsername = username;
    }

    @Override
    public Request buildRequest() {
        ResetPasswordRequest request = new ResetPasswordRequest(mUsername);
        return new JacksonRequest<>(mContext, Request.Method.POST, API.RESET_PASSWORD.getUrl(mContext, false, false), Void.class, getBodyAsJson(request), getListener(), getErrorListener());
    }

    public static class ResetPasswordRequest {
        private User mUser;

        public static class User {
            public User(String username) {
                mUsername = username;
            }

            private String mUsername;

            @JsonProperty(value = "email")
            public String getUsername() {
                return mUsername;
            }

        }

        /**
         * The username is wrapped in a nested User so Jackson emits it as an object under "user"
         * with the key "email".
         */
        public ResetPasswordRequest(String username) { mUser = new User(username); }

        @JsonProperty(value = "user")
        public User getUser() {
            return mUser;
        }
    }
}
