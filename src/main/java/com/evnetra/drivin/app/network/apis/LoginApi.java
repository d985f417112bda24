/*
 * Authenticates a user against the LOGIN endpoint and converts the outcome into a TaskResponse
 * status. executeLogin rejects empty credentials, then runs a LoginApi through NetworkManager's
 * synchronous path and blocks on the RequestFuture for up to the configured timeout. A successful
 * body with an auth token and a parsable server datetime yields OK, an unparsable datetime yields
 * UNEXPECTED_SERVER_RESPONSE, and any other body yields WRONG_CREDENTIALS. HTTP error bodies are
 * searched for a message and reported as DUPLICATED_LOGIN, or as UNKNOWN_ERROR if reading them
 * throws; interruption, timeout or an error without a network response fall through to
 * NETWORK_ERROR. The constructor resolves the push token, buildRequest POSTs a LoginRequest, and
 * LoginResponse with its nested classes holds the parsed reply.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.network.JacksonRequest;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.TaskResponse;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LoginApi extends AbstractApi<LoginApi.LoginRequest, LoginApi.LoginResponse> {

    private String mUsername;
    private String mPassword;
    private String mTokenPush;
    private Context mContext;
    /**
     * Sent to the server as is_manual; executeLogin always passes true.
     */
    private final boolean manual;

    /**
     * Blocks the calling thread for up to R.integer.default_request_timeout_ms while the request
     * runs.
     */
    public static TaskResponse<LoginResponse> executeLogin(Context context, String username, String password, String tokenPush) {
        // TextUtils.isEmpty treats null and "" alike, so either missing credential returns
        // CREDENTIALS_INVALID_FORMAT at once, with no request sent and no response attached.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return new TaskResponse<>(DrivinErrorManager.Status.CREDENTIALS_INVALID_FORMAT, null);
        }

        NetworkManager networkManager = NetworkManager.getNetworkManager(context);
        int requestTimeoutMs = context.getResources().getInteger(R.integer.default_request_timeout_ms);
        // A null tokenPush is passed through as is, so the constructor's Firebase lookup and
        // SessionCache fallback decide which token is sent.
        RequestFuture<ApiResponse<LoginResponse>> future = networkManager.executeSyncRequest(new LoginApi(context, username, password, tokenPush,true));

        try {
            ApiResponse<LoginResponse> response = future.get(requestTimeoutMs, TimeUnit.MILLISECONDS);

            LoginResponse loginResponse = response.getBody();

            // All three checks must hold; success=false, a missing body or a missing auth_token
            // object all end as WRONG_CREDENTIALS, while the token string inside the object is not
            // inspected.
            if (loginResponse != null && loginResponse.isSuccess() && loginResponse.getAuthToken() != null) {
                //-1 means the server date time couldn't be parsed
                if (loginResponse.getParsedDateTime() == -1) {
                    return new TaskResponse<>(DrivinErrorManager.Status.UNEXPECTED_SERVER_RESPONSE, response);
                } else {
                    return new TaskResponse<>(DrivinErrorManager.Status.OK, response);
                }
            } else {
                return new TaskResponse<>(DrivinErrorManager.Status.WRONG_CREDENTIALS, response);
            }
        } catch (InterruptedException | TimeoutException e) {
            // After logging, control leaves the try block and reaches the NETWORK_ERROR result at
            // the end of the method.
            e.printStackTrace();
        } catch (ExecutionException e) {
            // A failed RequestFuture wraps the Volley error as the cause; when that error carries
            // no network response, execution also falls through to NETWORK_ERROR.
            VolleyError volleyError = (VolleyError) e.getCause();
            if (volleyError.networkResponse != null) {
                NetworkResponse networkResponse = volleyError.networkResponse;
                // The error body bytes are decoded with the platform's default charset.
                String returnString = new String(networkResponse.data);
                try {
                    Gson gson = new Gson();
                    // Gson reads the body into a raw HashMap; malformed JSON, or a message value
                    // that is not a string, throws into the catch below and gives UNKNOWN_ERROR.
                    HashMap<String, String> result = gson.fromJson(returnString, new HashMap<String, String>().getClass());
                    LoginApi.LoginResponse loginResponse = new LoginApi.LoginResponse();
                    if (result != null && result.get("message") != null) {
                        loginResponse.setMessage(result.get("message"));
                    } else {
                        // Without a usable message the HTTP code is shown instead, e.g. a 403 with
                        // body "{}" gives the message "Error 403".
                        loginResponse.setMessage("Error " + networkResponse.statusCode);
                    }
                    // Every error body that parses ends here, whatever its HTTP code, and the
                    // ApiResponse carries DUPLICATED_LOGIN's own status code rather than the HTTP
                    // one.
                    ApiResponse<LoginApi.LoginResponse> apiResponse = new ApiResponse<>(DrivinErrorManager.Status.DUPLICATED_LOGIN.getStatusCode(), loginResponse);
                    return new TaskResponse<>(DrivinErrorManager.Status.DUPLICATED_LOGIN, apiResponse);
                } catch (Exception ex) {
                    LoginApi.LoginResponse loginResponse = new LoginApi.LoginResponse();
                    loginResponse.setMessage(ex.getLocalizedMessage());
                    // Unlike the branch above, this ApiResponse keeps the real HTTP status code
                    // next to the exception text.
                    ApiResponse<LoginApi.LoginResponse> apiResponse = new ApiResponse<>(networkResponse.statusCode, loginResponse);
                    return new TaskResponse<>(DrivinErrorManager.Status.UNKNOWN_ERROR, apiResponse);
                }
            }
        }
        // Shared fallback for interruption, timeout and Volley errors without a network response;
        // the text comes from R.string.network_error.
        LoginApi.LoginResponse loginResponse = new LoginApi.LoginResponse();
        loginResponse.setMessage(context.getString(R.string.network_error));
        ApiResponse<LoginApi.LoginResponse> apiResponse = new ApiResponse<>(DrivinErrorManager.Status.NETWORK_ERROR.getStatusCode(), loginResponse);
        return new TaskResponse<>(DrivinErrorManager.Status.NETWORK_ERROR, apiResponse);
    }

    /**
     * mContext is assigned before the token lookup because the fallback reads SessionCache through
     * it.
     */
    public LoginApi(Context context, String username, String password, String tokenPush, boolean manual) {
        mContext = context;
        mUsername = username;
        mPassword = password;
        this.manual = manual;
        if(tokenPush == null){
            try {
                // Reads the Firebase token Task's result synchronously; getResult throws when the
                // task has not yet completed, which routes to the cached token.
                tokenPush = FirebaseMessaging.getInstance().getToken().getResult();
            } catch (Exception e){
                // Any failure of the Firebase lookup falls back to the token last stored in
                // SessionCache.
                tokenPush = SessionCache.getCache(mContext).getTokenPush();
            }
        }
        mTokenPush = tokenPush;
    }

    @Override
    public Request buildRequest() {
        LoginRequest loginRequest = new LoginRequest(mUsername, mPassword, mTokenPush, manual);
        // The login URL comes from API.LOGIN with true as the second argument, unlike the other
        // calls in this package; the millisecond timestamp makes every request URL distinct.
        String url = API.LOGIN.getUrl(mContext, true) + "?current_time=" + System.currentTimeMillis();
        Log.i(LoginApi.class.getSimpleName(), "buildRequest: " + url);
        // Login goes through the plain JacksonRequest, while the other calls in this package use
        // JacksonAuthenticatedRequest.
        return new JacksonRequest<>(mContext,
                Request.Method.POST,
                url,
                LoginResponse.class,
                getBodyAsJson(loginRequest),
                getListener(),
                getErrorListener());
    }

    //Request Object
    public static class LoginRequest {

        /**
         * Serialized as a single "user" object, e.g.
         * {"user":{"email":…,"password":…,"token_push":…,"is_manual":true}}.
         */
        private User mUser;

        public LoginRequest(String username, String password, String  token_push, boolean manual) {
            mUser = new User(username, password, token_push, manual);
        }

        @JsonProperty("user")
        public User getUser() {
            return mUser;
        }

        /**
         * Has annotated getters and no setters, so it is written to JSON but never read from it;
         * the username is sent under the "email" key.
         */
        public static class User{

            private String mUsername;
            private String mPassword;
            private boolean manual;
            private String mTokenPush;

            public User(String username, String password, String tokenPush, boolean manual) {
                mUsername = username;
                mPassword = password;
                mTokenPush = tokenPush;
                this.manual = manual;
            }

            @JsonProperty("email")
            public String getUsername() {
                return mUsername;
            }

            @JsonProperty("password")
            public String getPassword() {
                return mPassword;
            }

            @JsonProperty("token_push")
            public String getTokenPush() {
                return mTokenPush;
            }

            @JsonProperty("is_manual")
            public boolean isManual() {
                return manual;
            }
        }
    }

    //Response Object
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoginResponse {

        private boolean mSuccess;
        private DrivinToken mToken;
        private UserResponse mUser;
        private String mMessage;
        private String mDateTime;
        /**
         * Stays false when the reply has no require_change_password key.
         */
        private boolean mRequireChangePassword = false;

        /**
         * Stays 0 when the reply has no keep_log key.
         */
        private int keep_log;

        /**
         * One format per response instance; it parses date, a literal T, time to seconds and a
         * zone offset such as +0000 into epoch milliseconds.
         */
        private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        /**
         * Stays null when the reply has no roles key.
         */
        private ArrayList<Roles> roles;

        public LoginResponse() {
            //Empty constructor
        }

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean success) {
            mSuccess = success;
        }

        @JsonProperty("require_change_password")
        public boolean getRequireChangePassw() {
            return mRequireChangePassword;
        }

        @JsonProperty("require_change_password")
        public void setRequireChangePassw(boolean require_change_password) {
            mRequireChangePassword = require_change_password;
        }

        @JsonProperty("message")
        public String getMessage() {
            return mMessage;
        }

        @JsonProperty("message")
        public void setMessage(String message) {
            mMessage = message;
        }

        @JsonProperty("user")
        public UserResponse getUser() {
            return mUser;
        }

        @JsonProperty("user")
        public void setUser(UserResponse user) {
            mUser = user;
        }

        @JsonProperty("auth_token")
        public DrivinToken getAuthToken() {
            return mToken;
        }

        @JsonProperty("auth_token")
        public void setAuthToken(DrivinToken token) {
            mToken = token;
        }

        @JsonProperty("datetime")
        public String getDateTime() {
            return mDateTime;
        }

        /**
         * Returns epoch milliseconds, or -1 when the datetime is missing or fails to parse;
         * executeLogin tests for that -1.
         */
        public long getParsedDateTime() {
            if (mDateTime == null) {
                return -1;
            }
            try {
                return mSimpleDateFormat.parse(mDateTime).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return -1;
        }

        @JsonProperty("datetime")
        public void setDateTime(String dateTime) {
            mDateTime = dateTime;
        }

        @JsonProperty("keep_log")
        public int getKeep_log() {
            return keep_log;
        }

        @JsonProperty("keep_log")
        public void setKeep_log(int keep_log) {
            this.keep_log = keep_log;
        }

        @JsonProperty("roles")
        public ArrayList<Roles> getRoles() {
            return roles;
        }

        @JsonProperty("roles")
        public void setRoles(ArrayList<Roles> roles) {
            this.roles = roles;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Roles implements Serializable {
            private boolean chat;
            private int id;
            private int organization_id;
            private int role_id;
            private boolean is_assistant;
            private String organization_country;

            public Roles() {
                //This is a empty constructor
            }

            @JsonProperty("organization_id")
            public int getOrganization_id() {
                return organization_id;
            }

            @JsonProperty("organization_id")
            public void setOrganization_id(int organization_id) {
                this.organization_id = organization_id;
            }

            /**
             * Recomputes the flag from role_id on every call and overwrites the field, so a value
             * stored by setIs_assistant is replaced on the next read; role_id 11 gives true and 12
             * gives false.
             */
            public boolean isIs_assistant() {
                if(role_id  == 11) {
                    is_assistant = true;
                }else{
                    is_assistant = false;
                }
                return is_assistant;
            }

            public void setIs_assistant(boolean is_assistant) {
                this.is_assistant = is_assistant;
            }

            public int getRole_id() {
                return role_id;
            }

            public void setRole_id(int role_id) {
                this.role_id = role_id;
            }

            public boolean isChat() {
                return chat;
            }

            public void setChat(boolean chat) {
                this.chat = chat;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getOrganization_country() {
                return organization_country;
            }

            public void setOrganization_country(String organization_country) {
                this.organization_country = organization_country;
            }
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class DrivinToken {

            private String mToken;
            /**
             * expires_at is kept as the raw string from the reply and is not parsed here.
             */
            private String mExpirationDate;

            public DrivinToken() {
                //This is a empty constructor
            }

            @JsonProperty("token")
            public String getToken() {
                return mToken;
            }

            @JsonProperty("token")
            public void setToken(String token) {
                mToken = token;
            }

            @JsonProperty("expires_at")
            public String getExpirationDate() {
                return mExpirationDate;
            }

            @JsonProperty("expires_at")
            public void setExpirationDate(String expirationDate) {
                mExpirationDate = expirationDate;
            }


        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class UserResponse {

            private int mUserId;
            private String mEmail;
            private String mFullName;
            /**
             * Unannotated, so Jackson binds it through its getter and setter names to
             * "organization_country".
             */
            private String organization_country;

            public UserResponse() {
                //This is a empty constructor
            }

            @JsonProperty("id")
            public int getUserId() {
                return mUserId;
            }

            @JsonProperty("id")
            public void setUserId(int userId) {
                mUserId = userId;
            }

            @JsonProperty("email")
            public String getEmail() {
                return mEmail;
            }

            @JsonProperty("email")
            public void setEmail(String email) {
                mEmail = email;
            }

            @JsonProperty("full_name")
            public String getFullName() {
                return mFullName;
            }

            @JsonProperty("full_name")
            public void setFullName(String fullName) {
                mFullName = fullName;
            }

            public String getOrganization_country() {
                return organization_country;
            }

            public void setOrganization_country(String organization_country) {
                this.organization_country = organization_country;
            }
        }
    }

}
