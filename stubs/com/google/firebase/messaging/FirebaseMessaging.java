// Stand-in for FirebaseMessaging (com.google.firebase:firebase-messaging), whose registration tokens come
// from Firebase's servers and the Play services app, which can't be had here: the registration token is
// this installation's token (FirebaseInstallations), made once and kept.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    /**
     * @throws IllegalStateException when no application is running in this process
     */
    public static FirebaseMessaging getInstance() {
        FirebaseInstallations.getInstance();
        return INSTANCE;
    }

    /**
     * Already complete when returned, so getResult can be read at once.
     */
    public Task<String> getToken() {
        Task<InstallationTokenResult> installation = FirebaseInstallations.getInstance().getToken(false);
        return installation.continueWith(Runnable::run, task -> task.getResult().getToken());
    }
}
