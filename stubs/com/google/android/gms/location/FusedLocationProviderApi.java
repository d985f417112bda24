// Stand-in for FusedLocationProviderApi of Google Play services location (com.google.android.gms:play-services-location),
// which needs the Play services app, which can't be had here: the older, GoogleApiClient-based access to
// the last known location (LocationServices.FusedLocationApi).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The newest fix Android's location providers know of, or null when there is none.
     *
     * @throws SecurityException without a location permission
     */
    Location getLastLocation(GoogleApiClient client);
}
