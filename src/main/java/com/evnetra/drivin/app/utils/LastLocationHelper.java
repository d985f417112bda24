/*
 * Supplies a last known location. A fix cached through LocationPreferences is reused when it is at
 * most five whole minutes old; otherwise the fused location client is asked and its result is
 * cached. Age is measured on the server time from SettingsCache, with the device clock used when
 * that is 0, and the same time is stamped on each cached fix.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.evnetra.drivin.app.session.SettingsCache;

import java.util.Calendar;

public class LastLocationHelper {

    public static void getLastLocation(final Context context, FusedLocationProviderClient mFusedLocationClient, final OnLastLocationListener listener) {

        long currentTime = 0;

        currentTime = SettingsCache.getCache(context).getServerTime();


        // A server time of 0 means none is known, so the device clock is read instead.
        if (currentTime == 0)
            currentTime = Calendar.getInstance().getTimeInMillis();


        final long finalCurrentTime = currentTime;
        final LocationPreferences locationPreferences = new LocationPreferences(context);
        LocationObject locationObject = locationPreferences.getLocationObject();

        // When the stored fix is recent, the listener gets it as a Location with provider "".
        if (checkIsAcceptableLocation(locationObject, finalCurrentTime)) {

            Location location = new Location("");
            location.setLatitude(locationObject.getLat());
            location.setLongitude(locationObject.getLng());
            listener.onLastLocation(location);

        } else {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {

                    // A null fix is reported as null and leaves the cache untouched, so the next
                    // call asks the client again.
                    if (location != null) {

                        LocationObject locObject = new LocationObject(Double.valueOf(location.getSpeed()),
                                location.getAccuracy(), location.getTime(), location.getLatitude(), location.getLongitude(), finalCurrentTime);
                        locationPreferences.setLocationObject(locObject);

                        listener.onLastLocation(location);

                    } else {
                        listener.onLastLocation(null);
                    }


                }
            });
        }

    }

    private static boolean checkIsAcceptableLocation(LocationObject location, long currentTime) {

        boolean isAcceptable = false;

        if (location != null) {

            long minutes = 1;
            long seconds = 0;

            try {

                // Integer division truncates: 359999 ms gives 359 s and 5 minutes, which is still
                // accepted, while 360000 ms gives 6 minutes and is refused. A cached time later
                // than currentTime gives a negative age and is accepted.
                long difference = currentTime - location.getServer_time();
                seconds = difference / 1000;
                minutes = seconds / 60;

            } catch (Exception e) {
            }

            Log.i("LASTLOCATIONHELPER", "checkIsAcceptableLocation: minuts " + minutes + " seconds " + seconds);

            isAcceptable = minutes <= 5;

        }

        return isAcceptable;
    }

    public interface OnLastLocationListener {
        void onLastLocation(Location location);
    }


}
