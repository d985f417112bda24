package com.evnetra.drivin.app.Retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evnetra.drivin.app.R;

public class ApiUtils {

    /**
     * The RetrofitApi on the api_host base URL: authenticated picks the client that adds the
     * user's email and token, otherwise the plain client. Callbacks run on the main thread, as
     * Retrofit does by itself on Android (it tells Android by the VM name, which other hosts of the
     * app, like Robolectric's JVM, don't share).
     */
    public static RetrofitApi obtenerCliente(Context context, boolean authenticated) {
        Context appContext = context.getApplicationContext();
        String baseUrl = appContext.getString(R.string.api_host) + "/";
        return (authenticated ? ApiClient.getAuthClient(baseUrl, appContext)
                : ApiClient.getClient(baseUrl, appContext)).newBuilder()
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(RetrofitApi.class);
    }
}
