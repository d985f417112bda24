/*
 * Persists a single LocationObject as a JSON string under one key in a private preferences file,
 * and returns null when nothing is stored.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class LocationPreferences {

    private static final String SHARED_NAME = "pref.name";
    private static final String SHARED_LOCATION_OBJECT = "pref.location.object";

    private final SharedPreferences prefs;
    private Context context;

    public LocationPreferences(Context context) {
        prefs = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    public void setLocationObject(LocationObject locationObject) {

        // Serialization errors are swallowed, which leaves the earlier value in place; apply
        // writes to disk in the background.
        try {
            String json = new Gson().toJson(locationObject);
            prefs.edit().putString(SHARED_LOCATION_OBJECT, json).apply();
        } catch (Exception e) {

        }
    }

    public LocationObject getLocationObject() {

        String jsonObject = prefs.getString(SHARED_LOCATION_OBJECT, "");
        if (jsonObject.equals("")) {
            return null;
        }
        // Each call builds a new object, so changes made to it are not stored until
        // setLocationObject is called.
        return new Gson().fromJson(jsonObject, LocationObject.class);
    }

}
