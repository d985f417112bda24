// Stand-in for LocationCallback of Google Play services location (com.google.android.gms:play-services-location),
// which needs the Play services app, which can't be had here: receives the updates that
// FusedLocationProviderClient.requestLocationUpdates asks for.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
