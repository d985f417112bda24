/*
 * A request sends its string body through Volley: getBody encodes it, parseNetworkResponse reads
 * the status and maps the bytes, and deliverResponse hands the result to the listener. One mapper
 * is shared by all requests, and caching is turned off for each of them.
 */
package com.evnetra.drivin.app.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that sends a JSON body and parses the answer with Jackson into an ApiResponse
 * holding the HTTP status code and the body as returnType. HTTP errors stay Volley's VolleyError
 * with its networkResponse.
 */
public class JacksonRequest<T> extends Request<ApiResponse<T>> {

    /**
     * Answers that carry fields returnType lacks still parse instead of failing, whatever T is.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected Context mContext;
    private final Class<T> mReturnType;
    private final String mBody;
    private final Response.Listener<ApiResponse<T>> mListener;

    public JacksonRequest(Context context, int method, String url, Class<T> returnType, String body, Response.Listener<ApiResponse<T>> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mContext = context;
        mReturnType = returnType;
        mBody = body;
        mListener = listener;
        // Keeps Volley from answering a repeated request out of its cache, so each request goes to
        // the server.
        setShouldCache(false);
    }

    /**
     * A new mutable map, so subclasses can add their headers to it.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body sends no request body; any other body is encoded as UTF-8 to match the
        // content type.
        return mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<ApiResponse<T>> parseNetworkResponse(NetworkResponse response) {
        try {
            T parsed = null;
            // An empty answer or a Void return type leaves the value null, so the ApiResponse
            // still carries the status without a body.
            if (response.data != null && response.data.length > 0 && mReturnType != Void.class) {
                parsed = MAPPER.readValue(response.data, mReturnType);
            }
            return Response.success(new ApiResponse<>(response.statusCode, parsed),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            // JSON that is malformed or does not fit returnType goes to the error listener as a
            // ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ApiResponse<T> response) {
        mListener.onResponse(response);
    }
}
