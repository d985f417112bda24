// Stand-in for RemoteMessage of Firebase Cloud Messaging (com.google.firebase:firebase-messaging), whose
// messages come from Firebase's servers, which can't be had here: a message made from the extras of the
// intent that delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static final String KEY_FROM = "from";
    public static final String KEY_NOTIFICATION_TITLE = "gcm.notification.title";
    public static final String KEY_NOTIFICATION_BODY = "gcm.notification.body";

    private final Bundle mBundle;

    /**
     * "from" is the sender, "gcm.notification.title" and "gcm.notification.body" make the
     * notification, and every other string extra not starting with "google." or "gcm." is data.
     */
    public RemoteMessage(Bundle bundle) {
        mBundle = new Bundle(bundle);
    }

    public String getFrom() {
        return mBundle.getString(KEY_FROM);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (value instanceof String && !key.equals(KEY_FROM) && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * The notification part, or null for a data-only message.
     */
    public Notification getNotification() {
        String title = mBundle.getString(KEY_NOTIFICATION_TITLE);
        String body = mBundle.getString(KEY_NOTIFICATION_BODY);
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
