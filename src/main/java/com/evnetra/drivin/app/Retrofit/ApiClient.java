/*
 * Builds and caches two Retrofit clients that share 30-second timeouts, debug-only logging and
 * device headers for app version, device model and installation id. getAuthClient also adds the
 * active vehicle's email and the session token on each request, and installs an authenticator. On
 * a 401, the authenticator retries with a token that SessionCache already holds, or else logs in
 * again with the stored email and password, saves the new token and retries. getClient adds only
 * the device headers and uses a default Gson. Each client is built on its first call and kept in a
 * static field, so the base URL and context passed on later calls are ignored.
 */
package com.evnetra.drivin.app.Retrofit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.PreferenceUUIDUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static String TAG = "retrofit";

    //create retrofit client to generate api service
    private static Retrofit retrofit = null;

    private static final String HEADER_USER_EMAIL = "X-User-Email";
    private static final String HEADER_USER_TOKEN = "Authorization";

    private static final String CUSTOM_HEADER_VERSION = "App-Version";
    private static final String CUSTOM_HEADER_DEVICE = "Device-Name";
    private static final String CUSTOM_HEADER_INSTALLATION = "Installation-Id";

    /**
     * Full request and response bodies are logged only when the app is built debuggable; otherwise
     * logging is turned off.
     */
    private static HttpLoggingInterceptor.Level loggingLevel(Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
    }


    // generate retrofit client
    public static Retrofit getAuthClient(String BASE_URL, final Context context){

        // The client is built only on the first call. Later calls return the same instance
        // whatever BASE_URL and context they pass.
        if(retrofit == null){

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(loggingLevel(context));

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            // This interceptor is added before the logging interceptor, so logged requests already
            // carry these headers. Session values are read again on every request, so a token
            // replaced in SessionCache takes effect on the next call without rebuilding the
            // client.
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // Request customization: add request headers
                    SessionCache sessionCache = SessionCache.getCache(context);
                    String appVersion;
                    try {
                        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // If the package lookup fails, the version header is still sent, with an
                        // empty value.
                        appVersion = "";
                    }

                    String token = sessionCache.getmTokenDrivin();

                    // header() replaces any value of the same name already on the request. The
                    // method and body are carried over unchanged.
                    Request.Builder requestBuilder = original.newBuilder()
                            .header(CUSTOM_HEADER_VERSION, appVersion)
                            .header(CUSTOM_HEADER_DEVICE, Build.MODEL)
                            .header(CUSTOM_HEADER_INSTALLATION,
                                    PreferenceUUIDUtils.getInstallationId())
                            .header(HEADER_USER_EMAIL, sessionCache.getActiveVehicle().getEmail())
                            .header(HEADER_USER_TOKEN, token)
                            .method(original.method(), original.body());


                    Request request = requestBuilder.build();

                    Response response = chain.proceed(request);

                    Log.d(TAG, "intercept: " + response.code());


                    return response;
                }

            });

            // OkHttp calls this when a response is 401 Unauthorized. Returning a request retries
            // with that request; returning null gives the 401 back to the caller.
            httpClient.authenticator(new Authenticator() {
                @Nullable
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    SessionCache sessionCache = SessionCache.getCache(context);

                    // If another request has refreshed the token since this one was sent, this
                    // request's header holds the old value. It is retried with the current token
                    // without logging in again. For example, sent with token A while the cache now
                    // holds B, the retry carries B.
                    if (!response.request().header(HEADER_USER_TOKEN).equals(sessionCache.getmTokenDrivin())) {
                        // Ok, the token on the header is not the same as the current token (it's been updated already)
                        return response.request().newBuilder()
                                .header(HEADER_USER_TOKEN, sessionCache.getmTokenDrivin())
                                .build();
                    }

                    JsonObject login_body = new JsonObject();
                    JsonObject user = new JsonObject();

                    user.addProperty("email", sessionCache.getActiveVehicle().getEmail());
                    user.addProperty("password", sessionCache.getmPassword());

                    login_body.add("user", user);

                    // The login call runs synchronously on the thread that is handling this
                    // response. It passes the current time in milliseconds as the current_time
                    // query.
                    Call<JsonObject> call = ApiUtils.obtenerCliente(context, false).login(String.valueOf( System.currentTimeMillis() ), login_body);

                    String newToken = null;

                    try {
                        retrofit2.Response<JsonObject> res = call.execute();
                        JsonObject login_response = res.body();

                        // A response without a body leaves newToken null. A body that lacks
                        // auth_token or token throws, and the catch below logs it, which has the
                        // same result.
                        if (login_response != null){
                            JsonObject auth_token = login_response.get("auth_token").getAsJsonObject();

                            newToken = auth_token.get("token").getAsString();

                            // Saving the token to the cache lets the header interceptor, and the
                            // mismatch check above, use it on later requests.
                            sessionCache.setmTokenDrivin( auth_token.get("token").getAsString() );

                            Log.i(TAG, "authenticate: NEW TOKEN RETREIVED");
                        }

                    } catch (Exception e) {
                        Log.i(TAG, "authenticate: " + e.getLocalizedMessage());
                    }

                    // Without a new token the authenticator gives up, and the original 401
                    // response reaches the caller.
                    if (newToken != null){
                        return response.request().newBuilder()
                                .header(HEADER_USER_TOKEN, newToken)
                                .build();
                    } else {
                        return null;
                    }

                }
            });

            //add logging interceptor to log request and responses
            httpClient.addInterceptor(interceptor)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS);

            // With serializeNulls, request bodies include fields whose value is null as JSON null
            // instead of leaving them out.
            Gson gson = new GsonBuilder().serializeNulls().create();

            //build retrofit client
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(httpClient.build())
                    .build();

        }


        return retrofit;
    }


    /**
     * A second cached client, separate from retrofit above, with no session headers and no
     * authenticator.
     */
    private static Retrofit retrofitPlain;
    public static Retrofit getClient(String BASE_URL, final Context context){

        if(retrofitPlain == null){

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(loggingLevel(context));

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            //add logging interceptor to log request and responses
            httpClient.addInterceptor(interceptor)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS);

            // This interceptor is added after the logging interceptor, so the log shows each
            // request before these headers are set.
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // Request customization: add request headers

                    String appVersion;
                    try {
                        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        appVersion = "";
                    }

                    Request.Builder requestBuilder = original.newBuilder()
                            .header(CUSTOM_HEADER_VERSION, appVersion)
                            .header(CUSTOM_HEADER_DEVICE, Build.MODEL)
                            .header(CUSTOM_HEADER_INSTALLATION,
                                    PreferenceUUIDUtils.getInstallationId())
                            .method(original.method(), original.body());


                    Request request = requestBuilder.build();

                    Response response = chain.proceed(request);

                    Log.d(TAG, "intercept: " + response.code());
                    return response;
                }
            });


            // Uses the default GsonConverterFactory, so, unlike the authenticated client, fields
            // whose value is null are left out of request bodies.
            retrofitPlain = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

        }
        return retrofitPlain;
    }
}
