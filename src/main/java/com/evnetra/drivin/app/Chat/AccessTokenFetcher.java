/*
 * Asks the backend, through the Retrofit client, for an organization's chat token. It then reports
 * either the token or a single localized error text to the listener on the main thread. A failed
 * call, a non-2xx answer and a body without a token all give the same chat_token_error message.
 */
package com.evnetra.drivin.app.Chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.evnetra.drivin.app.Chat.listeners.TaskCompletionListener;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gets a chat access token for an organization from the backend ({"token": "..."}). The result is
 * delivered on the main thread.
 */
public class AccessTokenFetcher {

    private final Context context;

    public AccessTokenFetcher(Context context) {
        this.context = context;
    }

    public void fetch(int organizationId, TaskCompletionListener<String, String> listener) {
        // Every listener call is posted through this handler, so the listener always runs on the
        // main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ApiUtils.obtenerCliente(context, true).getTwilioToken(organizationId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // isSuccessful means a 2xx code. A body that is missing or lacks "token" counts as
                // an error just like a network failure.
                if (response.isSuccessful() && body != null && body.has("token")) {
                    String token = body.get("token").getAsString();
                    mainHandler.post(() -> listener.onSuccess(token));
                } else {
                    mainHandler.post(() -> listener.onError(context.getString(R.string.chat_token_error)));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures give no detail to the listener, only the shared error text.
                mainHandler.post(() -> listener.onError(context.getString(R.string.chat_token_error)));
            }
        });
    }
}
