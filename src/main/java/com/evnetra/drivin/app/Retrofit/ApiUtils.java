package com.evnetra.drivin.app.Retrofit;

import android.content.Context;

import com.evnetra.drivin.app.R;

public class ApiUtils {

    /**
     * The RetrofitApi on the api_host base URL: authenticated picks the client that adds the
     * user's email and token, otherwise the plain client.
     */
    public static RetrofitApi obtenerCliente(Context context, boolean authenticated) {
        Context appContext = context.getApplicationContext();
        String baseUrl = appContext.getString(R.string.api_host) + "/";
        return (authenticated ? ApiClient.getAuthClient(baseUrl, appContext)
                : ApiClient.getClient(baseUrl, appContext)).create(RetrofitApi.class);
    }
}
