// Stand-in for FirebaseInstallations (com.google.firebase:firebase-installations), whose tokens come from
// Firebase's servers and the Play services app, which can't be had here: this installation's token is made
// once, on first use, kept in the app's shared preferences and given by real Tasks (play-services-tasks).
// Being made, it is handed to the app's FirebaseMessagingService (onNewToken), as Firebase does.
package com.google.firebase.installations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInstallations {

    private static final String PREFERENCES = "com.google.firebase.installations";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private FirebaseInstallations() {
    }

    /**
     * @throws IllegalStateException when no application is running in this process
     */
    public static FirebaseInstallations getInstance() {
        application();
        return INSTANCE;
    }

    /**
     * The same token every time: forceRefresh has no server to refresh it from.
     */
    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        final String token = token(application());
        return Tasks.forResult(new InstallationTokenResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static synchronized String token(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).commit();
            announce(context, token);
        }
        return token;
    }

    /**
     * Starts each service of the app that takes Firebase messaging events with the new token.
     */
    private static void announce(Context context, String token) {
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(event, 0)) {
            Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(context, info.serviceInfo.name)
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
            try {
                context.startService(intent);
            } catch (IllegalStateException | SecurityException e) {
                // Background start not allowed: the token still reaches the app through getToken.
            }
        }
    }

    /**
     * The running application: Firebase is set up for it on start, before any of its code runs.
     */
    private static Context application() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Handled below.
        }
        if (context == null) {
            throw new IllegalStateException("Firebase is not initialized: no application is running in this process");
        }
        return context;
    }
}
