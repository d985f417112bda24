/*
 * Handles Firebase Cloud Messaging traffic. New push tokens are stored in the session cache.
 * Incoming messages are turned into notifications, local broadcasts, a server request, a POD
 * upload or a session check. onMessageReceived stores the application context in a field that
 * every helper reads, so the helpers work only after that assignment. A notification body
 * containing "https" becomes a link notification and ends handling early. Otherwise the data keys
 * "message" and "type" are checked independently, so one message can both post a notification and
 * trigger an action.
 */
package com.evnetra.drivin.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.activities.MainActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.PruebaResponse;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.PodApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.utils.AccountUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FireBaseMessageReceiveService extends FirebaseMessagingService {


    private static final String TAG = "FCM Service";
    private RemoteMessage.Notification mNotification;
    private Map<String, String> mData;
    private static final String NOTIFICATION_CHANNEL_ID = "drivin_channel";
    private Context context;

    public static final String REFRESH = "action.refresh";
    public static final String RECEIVE = "action.receive";


    @Override
    public void onNewToken(String token) {
        Log.d("BETA", "Refreshed token: " + token);

        SessionCache cache = SessionCache.getCache(getApplicationContext());
        cache.setTokenPush(token);


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived: " + remoteMessage.getFrom());


        context = getApplicationContext();

        // Notification IDs come from nextInt(Integer.MAX_VALUE), which is always in 0 to
        // MAX_VALUE-1, so each message gets its own notification rather than replacing the
        // previous one.
        Random rand = new Random();

        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "onMessageReceived: " + remoteMessage.getNotification().getBody());
            Log.i(TAG, "onMessageReceived: " + remoteMessage.getNotification().getTitle());

            String text = remoteMessage.getNotification().getBody();
            // A body containing "https" anywhere routes to the link notification, and the return
            // skips all data-payload handling for that message.
            if (text != null && text.contains("https")) {
                sendNotificationOpenUrl(remoteMessage.getNotification().getTitle(), text, rand.nextInt(Integer.MAX_VALUE));
                return;
            }


        }

        if (remoteMessage.getData().get("message") != null) {
            sendNotification(remoteMessage, rand.nextInt(Integer.MAX_VALUE));
        }

        // The null check keeps the string switch from throwing on a missing type. The "sync"
        // branch reads sub_type without a null check, so sync messages are expected to include it.
        if (remoteMessage.getData().get("type") != null) {
            switch (remoteMessage.getData().get("type")) {
                case "ping":
                    makePetittion(remoteMessage.getData().get("url"), remoteMessage);
                    break;
                case "sync":
                    if (remoteMessage.getData().get("sub_type").equals("pod")) {
                        updatePOD();
                    }
                    if (remoteMessage.getData().get("sub_type").equals("scenario")) {
                        enviarBroadcast(remoteMessage.getData().get("message"));
                    }
                    if (remoteMessage.getData().get("sub_type").equals("scenario_nomessage")) {
                        // An empty string is sent so receivers still get a refresh with no message
                        // text to show.
                        enviarBroadcast("");
                    }
                    break;
                case "sync_account":
                    checkUserAccount();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Logs the user out when AccountUtils reports the active session as no longer valid; a valid
     * session is left untouched.
     */
    private void checkUserAccount() {
        if(!AccountUtils.isActiveSessionValid(context)){
            SessionManager.custom_logout(context);
        }
    }

    /**
     * A local broadcast reaches only receivers registered in this app's process; the action and
     * the extra key are both REFRESH.
     */
    private void enviarBroadcast(String mensaje) {
        Intent intent = new Intent(REFRESH);
        intent.putExtra(REFRESH, mensaje);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendNotification(RemoteMessage remoteMessage, int randomNotificationInt) {

        String nBody = remoteMessage.getData().get("message");

        Log.i(TAG, "onMessageReceived: " + nBody);

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Registers the "drivin_channel" channel at default importance before posting, since on O
        // and later posting to a missing channel shows nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Channel description");
            mNotifyManager.createNotificationChannel(mChannel);

        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(nBody)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent;
        // Adds the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the parent activities that the manifest declares for LoginActivity, then puts
        // MainActivity on top, so Back from MainActivity goes through that parent chain.
        stackBuilder.addParentStack(LoginActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all these
        // notifications; the intent carries no extras, so each update changes nothing.
        pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        mBuilder.setContentIntent(pendingIntent);

        mNotifyManager.notify(randomNotificationInt, mBuilder.build());
    }

    private void sendNotificationOpenUrl(String nTitle, String nBody, int randomNotificationInt) {

        Log.i(TAG, "onMessageReceived: " + nBody);

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Channel description");
            mNotifyManager.createNotificationChannel(mChannel);

        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setContentTitle(nTitle)
                .setContentText(nBody)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The whole body text is parsed as the URI, not just the https part, so the body must be
        // only the link for ACTION_VIEW to open it. The data URI is part of intent equality, so
        // different links get separate PendingIntents even with request code 0.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nBody));
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pIntent);

        mNotifyManager.notify(randomNotificationInt, mBuilder.build());
    }

    private void makePetittion(String url, RemoteMessage remoteMessage) {
        Log.i(TAG, "makePetittion");
        // Sends the request to the URL from the data payload and passes the payload's "auth" value
        // along; the response is only logged.
        Call<PruebaResponse> call = ApiUtils.obtenerCliente(context, true).prueba(url, "hola", remoteMessage.getData().get("auth"));
        call.enqueue(new Callback<PruebaResponse>() {
            @Override
            public void onResponse(Call<PruebaResponse> call, Response<PruebaResponse> response) {
                if (response.body() != null) {
                    PruebaResponse mResponse = response.body();
                    Log.i(TAG, "onResponse: " + (mResponse != null ? mResponse.getSuccess() : null) + " - " + (mResponse != null ? mResponse.getMessage() : null));
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = null;
                    try {
                        // errorBody().string() consumes the body, so it is read once. The JSON
                        // must contain "success" and "message", or a JSONException is caught and
                        // printed.
                        jObjError = new JSONObject(response.errorBody().string());
                        Log.e(TAG, "onResponse: " + jObjError.get("success").toString() + " - " + jObjError.get("message").toString());
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<PruebaResponse> call, Throwable t) {
                Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
            }
        });
    }


    /**
     * Sends a POD request only when the cache holds an active scenario, an active vehicle and an
     * address list; if any is missing it does nothing. Both listeners only log, so the result
     * changes no state here.
     */
    public void updatePOD() {
        SessionCache cache = SessionCache.getCache(context);
        Scenario activeScenario = cache.getActiveScenario();
        Vehicle activeVehicle = cache.getActiveVehicle();
        ArrayList<Address> addressList = cache.getAddressList();
        if (activeScenario != null && activeVehicle != null && addressList != null ) {
            PodApi podApi = new PodApi(context, addressList, activeScenario.getId(), activeVehicle.getVehicleId());
            podApi.setListener(new com.android.volley.Response.Listener<ApiResponse<PodApi.PodResponse>>() {
                @Override
                public void onResponse(ApiResponse<PodApi.PodResponse> response) {
                    if (response != null) {
                        Log.i(TAG, "onResponse: " + response.getStatusCode());
                    }
                }
            });

            podApi.setErrorListener(new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        Log.e(TAG, "onErrorResponse: " + error.getLocalizedMessage());

                    }
                }
            });

            NetworkManager.getNetworkManager(getApplicationContext()).executeRequest(podApi);
        }
    }
}
