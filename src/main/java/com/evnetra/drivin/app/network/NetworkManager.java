/*
 * Holds two Volley request queues for the whole process and runs AbstractApi calls on them, either
 * asynchronously or by blocking on a RequestFuture. executeRequest only enqueues the built
 * request. executeSyncRequest first gives the api a RequestFuture and then enqueues the request.
 * fetch waits up to 30 s on that future and turns every outcome into a TaskResponse with a
 * DrivinErrorManager status. Errors are matched in a fixed order: NetworkError first, then known
 * message substrings, then the server body's "message" field, then a generic unknown error.
 */
package com.evnetra.drivin.app.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.network.apis.AbstractApi;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.tasks.TaskResponse;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkManager {

    private static final String TAG = "Drivin Network";

    /**
     * Created on the first getNetworkManager call. The Context passed on that first call is kept,
     * and contexts passed later are ignored.
     */
    private static NetworkManager sNetworkManager;
    private RequestQueue mRequestQueue;
    private RequestQueue mSecondaryQueue;
    private Context mContext;

    /**
     * Any queue id other than PRIMARY_REQUEST_QUEUE selects the secondary queue.
     */
    public static final int PRIMARY_REQUEST_QUEUE = 0;
    public static final int SECONDARY_REQUEST_QUEUE = 1;

    /**
     * The annotation has source retention and names no values, so the compiler does not restrict
     * which ints are passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestQueueIdentifier {
    }

    public static NetworkManager getNetworkManager(Context context) {
        if (sNetworkManager == null) {
            sNetworkManager = new NetworkManager(context);
        }
        return sNetworkManager;
    }

    private NetworkManager(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(mContext);
        // Volley.newRequestQueue starts each queue with its own dispatchers, so slow requests on
        // one queue do not hold up the other.
        mSecondaryQueue = Volley.newRequestQueue(mContext);
    }

    public void executeRequest(AbstractApi api) {
        executeRequest(api, PRIMARY_REQUEST_QUEUE);
    }

    public void executeRequest(AbstractApi api, @RequestQueueIdentifier int queueId) {
        if (queueId == PRIMARY_REQUEST_QUEUE)
            mRequestQueue.add(api.buildRequest());
        else
            mSecondaryQueue.add(api.buildRequest());
    }

    public <T> RequestFuture<ApiResponse<T>> executeSyncRequest(AbstractApi<?, T> api) {
        return executeSyncRequest(api, PRIMARY_REQUEST_QUEUE);
    }

    public <T> RequestFuture<ApiResponse<T>> executeSyncRequest(AbstractApi<?, T> api,
                                                                @RequestQueueIdentifier int queueId) {
        RequestFuture<ApiResponse<T>> future = RequestFuture.newFuture();
        // The api receives the future before buildRequest runs, so the future is already set when
        // the request is built.
        api.setFuture(future);
        if (queueId == PRIMARY_REQUEST_QUEUE)
            mRequestQueue.add(api.buildRequest());
        else
            mSecondaryQueue.add(api.buildRequest());
        return future;
    }

    /**
     * Blocks the calling thread for up to 30 seconds and never throws. Every failure comes back as
     * a TaskResponse that carries an error status.
     */
    public <T> TaskResponse<T> fetch(AbstractApi<?, T> api) {

        RequestFuture<ApiResponse<T>> future = executeSyncRequest(api);
        try {
            ApiResponse<T> object = future.get(30, TimeUnit.SECONDS);
            return new TaskResponse<>(DrivinErrorManager.Status.OK, object);
        } catch (InterruptedException | TimeoutException e) {
            e.printStackTrace();
            ApiResponse<T> errorResponse = new ApiResponse<>(
                    DrivinErrorManager.Status.NETWORK_ERROR.getStatusCode(), null,
                    mContext.getString(R.string.network_error)
            );
            return new TaskResponse<>(DrivinErrorManager.Status.NETWORK_ERROR, errorResponse);
        } catch (ExecutionException e) {
            e.printStackTrace();
            // RequestFuture reports a Volley failure as an ExecutionException whose cause is the
            // VolleyError.
            VolleyError cause = (VolleyError) e.getCause();
            ApiResponse<T> errorResponse;
            // A NetworkError gives the status CONNECTION_ERROR, while its ApiResponse carries
            // NETWORK_ERROR's code.
            if (cause instanceof NetworkError) {
                errorResponse = new ApiResponse<>(
                        DrivinErrorManager.Status.NETWORK_ERROR.getStatusCode(),
                        null,
                        mContext.getString(R.string.network_error)
                );
                return new TaskResponse<>(
                        DrivinErrorManager.Status.CONNECTION_ERROR,
                        errorResponse
                );
            } else if (cause.getMessage() != null) {
                // The substrings are checked in this order: ACCOUNT_DELETED, INVALID_CREDENTIALS,
                // WRONG_CREDENTIALS. The first match wins. A message that matches none of them
                // falls through to the body parsing below.
                if (cause.getMessage().contains(DrivinErrorManager.Status.ACCOUNT_DELETED.getStatusMessage())) {
                    errorResponse = new ApiResponse<>(
                            DrivinErrorManager.Status.ACCOUNT_DELETED.getStatusCode(), null,
                            DrivinErrorManager.Status.ACCOUNT_DELETED.getStatusMessage()
                    );
                    return new TaskResponse<>(DrivinErrorManager.Status.ACCOUNT_DELETED,
                            errorResponse);
                } else if (cause.getMessage().contains(DrivinErrorManager.Status.INVALID_CREDENTIALS.getStatusMessage())) {
                    errorResponse = new ApiResponse<>(DrivinErrorManager.Status.INVALID_CREDENTIALS.getStatusCode(), null,
                            DrivinErrorManager.Status.INVALID_CREDENTIALS.getStatusMessage());
                    return new TaskResponse<>(DrivinErrorManager.Status.INVALID_CREDENTIALS,
                            errorResponse);
                } else if (cause.getMessage().contains(DrivinErrorManager.Status.WRONG_CREDENTIALS.getStatusMessage())) {
                    errorResponse = new ApiResponse<>(DrivinErrorManager.Status.WRONG_CREDENTIALS.getStatusCode(), null,
                            DrivinErrorManager.Status.WRONG_CREDENTIALS.getStatusMessage());
                    return new TaskResponse<>(DrivinErrorManager.Status.WRONG_CREDENTIALS,
                            errorResponse);
                }
            }
            NetworkResponse networkResponse = cause.networkResponse;
            if (networkResponse != null) {
                // The body is decoded with the platform default charset.
                String data = new String(networkResponse.data);
                try {
                    Gson gson = new Gson();
                    // A "message" field replaces the default text. For example, status 500 with
                    // body {"message":"x"} gives "x", and with no field gives "Error 500". In both
                    // cases the status is NETWORK_ERROR and the code is the HTTP status.
                    HashMap map = gson.fromJson(data, new HashMap().getClass());
                    String errorMessage = "Error " + networkResponse.statusCode;
                    if (map != null && map.get("message") != null) {
                        errorMessage = (String) map.get("message");
                    }
                    Log.e(TAG, "fetch: " + errorMessage);
                    errorResponse = new ApiResponse<>(
                            networkResponse.statusCode,
                            null,
                            errorMessage
                    );
                    return new TaskResponse<>(DrivinErrorManager.Status.NETWORK_ERROR, errorResponse);
                } catch (Exception ex) {
                    errorResponse = new ApiResponse<>(
                            networkResponse.statusCode,
                            null,
                            ex.getLocalizedMessage()
                    );
                    return new TaskResponse<>(
                            DrivinErrorManager.Status.UNKNOWN_ERROR,
                            errorResponse
                    );
                }
            } else {
                // A Volley error without a response gives UNKNOWN_ERROR's code and the cause's own
                // message.
                errorResponse = new ApiResponse<>(
                        DrivinErrorManager.Status.UNKNOWN_ERROR.getStatusCode(),
                        null,
                        cause.getLocalizedMessage()
                );
                return new TaskResponse<>(DrivinErrorManager.Status.UNKNOWN_ERROR, errorResponse);
            }

        }
    }
}
