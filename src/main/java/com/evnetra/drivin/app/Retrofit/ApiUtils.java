package com.evnetra.drivin.app.Retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evnetra.drivin.app.R;

import retrofit2.Retrofit;

public class ApiUtils {

    /**
     * The RetrofitApi on the api_host base URL: authenticated picks the client that adds the
     * user's email and token, otherwise the plain client. Answers come on the main thread, as
     * Retrofit does by itself only where it finds the Dalvik VM.
     */
    public static RetrofitApi obtenerCliente(Context context, boolean authenticated) {
        Context appContext = context.getApplicationContext();
        String baseUrl = appContext.getString(R.string.api_host) + "/";
        Retrofit retrofit = authenticated ? ApiClient.getAuthClient(baseUrl, appContext)
                : ApiClient.getClient(baseUrl, appContext);
        Handler main = new Handler(Looper.getMainLooper());
        return retrofit.newBuilder().callbackExecutor(main::post).build().create(RetrofitApi.class);
    }
}
