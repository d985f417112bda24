// Stand-in for LocationRequest of Google Play services location (com.google.android.gms:play-services-location),
// which needs the Play services app, which can't be had here: the request that FusedLocationProviderClient
// hands on to Android's LocationManager, which takes only its interval.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000L;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
