package com.evnetra.drivin.app.network.apis;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base for Volley API calls. Subclasses build the Request, serialize RequestBody with
 * getBodyAsJson and receive ResponseBody wrapped in ApiResponse.
 */
public abstract class AbstractApi<RequestBody, ResponseBody> {
    private RequestFuture<ApiResponse<ResponseBody>> mFuture;
    /**
     * The default listeners do nothing, so buildRequest always has a non-null listener to pass
     * even if none was set.
     */
    private Response.Listener<ApiResponse<ResponseBody>> mListener = new Response.Listener<ApiResponse<ResponseBody>>() {
        @Override
        public void onResponse(ApiResponse<ResponseBody> response) {
            // Override me
        }
    };
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Override me
        }
    };

    protected AbstractApi() {
        // Protected constructor
    }

    /**
     * Return the available Volley listener
     * @return Returns the Future, if available, or the callback ApiResponse listener
     */
    public Response.Listener<ApiResponse<ResponseBody>> getListener() {
        // A set Future takes precedence over both listeners, so callbacks from setListener are not
        // called. RequestFuture serves as both listener and error listener.
        if (mFuture != null) {
            return mFuture;
        }
        return mListener;
    }

    /**
     * Return the available Volley error listener
     * @return Returns the Future, if available, or the default callback listener
     */
    public Response.ErrorListener getErrorListener() {
        if (mFuture != null) {
            return mFuture;
        }
        return mErrorListener;
    }

    /**
     * Set a listener for the response of the API call
     * @param listener Listener to be notified
     */
    public void setListener(Response.Listener<ApiResponse<ResponseBody>> listener) {
        mListener = listener;
    }

    /**
     * Set an error listener
     * @param errorListener Listener to be notified of errors
     */
    public void setErrorListener(Response.ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    /**
     * Set a Future for an API request (i.e: use Volley request synchronously)
     * @param future Future to be set
     */
    public void setFuture(RequestFuture<ApiResponse<ResponseBody>> future) {
        mFuture = future;
    }

    /**
     * Get the Volley cache key of the built API request
     * @return Returns the cache key
     */
    public String getCacheKey() {
        // This builds a whole new request on each call, reading session state and serializing the
        // body again.
        return buildRequest().getCacheKey();
    }

    /**
     * Get the body of a request as JSON String
     * @param object An object to be serialized
     * @return Returns a JSON String, or null if failed
     */
    protected String getBodyAsJson(RequestBody object) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // On failure this returns null, and subclasses pass that null on as the request body.
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // can't serialize
            return null;
        }
    }

    /**
     * Build the HTTP request
     * @return Returns a Request for the API call
     */
    public abstract Request buildRequest();

    /**
     * Defaults to false. None of the subclasses here override it.
     */
    public boolean isAuthenticated() {
        return false;
    }
}
