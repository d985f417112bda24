// Stand-in for FirebaseCrashlytics (com.google.firebase:firebase-crashlytics), which reports to Firebase's
// servers, which can't be had here: what is recorded is written to the log (tag FirebaseCrashlytics).
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String mUserId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserId(String identifier) {
        mUserId = identifier;
        Log.i(TAG, "user " + identifier);
    }

    /**
     * A non-fatal exception, logged with its stack trace and the user it happened to.
     */
    public synchronized void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception, user " + mUserId, throwable);
    }
}
