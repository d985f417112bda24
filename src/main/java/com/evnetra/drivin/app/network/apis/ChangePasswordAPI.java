/*
 * Sends a new password to the password-change endpoint of an organization as an authenticated
 * POST. The caller supplies the organization id and the password; buildRequest formats the id into
 * the non-v3 URL, serializes a ChangePasswordRequest with getBody, and attaches the listeners or
 * future that were set before the call. The reply carries a success flag and an optional message.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;

public class ChangePasswordAPI extends AbstractApi<ChangePasswordAPI.ChangePasswordRequest, ChangePasswordAPI.ChangePasswordResponse> {

    private Context mContext;
    private int mOrganization;
    private String mNewPassword;

    public ChangePasswordAPI(Context context, int organization, String newPassword) {
        super();
        mContext = context;
        mOrganization = organization;
        mNewPassword = newPassword;
    }

    /**
     * Serializes with a new ObjectMapper each call and returns null if Jackson throws, so a failed
     * serialization yields a request with a null body.
     */
    public String getBody(ChangePasswordRequest changePasswordRequest) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String body = mapper.writeValueAsString(changePasswordRequest);
            return body;
        } catch (JsonProcessingException e) {
            // can't serialize
            return null;
        }
    }

    @Override
    public Request buildRequest() {
        String url = String.format(API.CHANGE_PASSWORD.getUrl(mContext, false), mOrganization);
        String body = getBody(new ChangePasswordRequest(mNewPassword));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url, ChangePasswordResponse.class, body, getListener(), getErrorListener());
    }

    public static class ChangePasswordRequest {

        private String mNewPassword;

        public ChangePasswordRequest(String newPassword) {
            mNewPassword = newPassword;
        }

        /**
         * The password is written under the "password" key, giving a body like {"password":"..."}.
         */
        @JsonProperty("password")
        public String getPassword() {
            return mNewPassword;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChangePasswordResponse {

        private boolean mSuccess;
        private String message;

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean mSuccess) {
            this.mSuccess = mSuccess;
        }

        /**
         * Not annotated, but Jackson maps the "message" key through this getter and setter pair by
         * bean naming; it stays null when the reply omits it.
         */
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

}
