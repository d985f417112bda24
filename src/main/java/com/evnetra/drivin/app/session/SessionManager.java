/*
 * Confirms and performs a user logout: logout only shows a confirmation dialog, and its positive
 * button calls callLogoutApi, which sends a LogoutApi request through NetworkManager. A 200 status
 * in the response leads to custom_logout, which stops the tracking service, removes the stored
 * account, clears SessionCache and opens LoginActivity as a fresh task. Any other status, or a
 * network failure, shows a toast and leaves the local session untouched.
 */
package com.evnetra.drivin.app.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.LogoutApi;
import com.evnetra.drivin.app.services.TrackingService;

public class SessionManager {

    /**
     * Nothing is cleared here; the session ends only if the user taps the logout button, and the
     * same context is kept for the network call and teardown.
     */
    public static void logout(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.logout_confirm_title));
        builder.setMessage(context.getString(R.string.logout_confirm_message));
        builder.setPositiveButton(context.getString(R.string.menu_logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callLogoutApi(context);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private static void disconnect(Context context) {
    }

    private static void callLogoutApi(final Context context) {
        LogoutApi api = new LogoutApi(context);
        NetworkManager networkManager = NetworkManager.getNetworkManager(context);
        api.setListener(new Response.Listener<ApiResponse<LogoutApi.LogoutResponse>>() {
            @Override
            public void onResponse(ApiResponse<LogoutApi.LogoutResponse> response) {
                // Only an exact 200 counts as success, so a 401, for example, shows "Error 401"
                // and keeps the user logged in.
                if(response.getStatusCode() == 200) {
                    custom_logout(context);
                } else {
                    Toast toast = Toast.makeText(context, "Error " + response.getStatusCode(), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        // Volley delivers connection failures and timeouts here instead of to the listener, so
        // these also keep the session.
        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast toast = Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        networkManager.executeRequest(api);
    }

    /**
     * Public, so callers can end the session locally without the confirmation dialog or the server
     * request.
     */
    public static void custom_logout(Context context) {
        SessionCache cache = SessionCache.getCache(context);
        Account activeSession = cache.getActiveSession();

        // The service is stopped first, while SessionCache still holds the active vehicle used to
        // build its intent.
        Intent tracker = TrackingService.getIntent(context, SessionCache.getCache(context).getActiveVehicle());
        context.stopService(tracker);

        if(activeSession != null) {
            // The name is read while activeSession is still non-null, before the account is
            // removed and the cache cleared.
            cache.setPreviousUser(activeSession.name);
            AccountManager manager = AccountManager.get(context);
            // removeAccountExplicitly exists from API 22; older devices use the asynchronous
            // removeAccount with no callback, so removal may finish after the login screen opens.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                manager.removeAccountExplicitly(activeSession);
            } else {
                manager.removeAccount(activeSession, null, null);
            }
        }
        cache.clearSession();
        Intent intent = LoginActivity.getIntent(context);
        // NEW_TASK lets a non-Activity context start the screen, and with CLEAR_TASK it removes
        // the existing back stack, so Back cannot return to logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }
}
