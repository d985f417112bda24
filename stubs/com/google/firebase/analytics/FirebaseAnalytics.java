// Stand-in for FirebaseAnalytics (com.google.firebase:firebase-analytics), which sends to Firebase's
// servers, which can't be had here: each event is written to the log (tag FirebaseAnalytics).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder("event ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }
}
