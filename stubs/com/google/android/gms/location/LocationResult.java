// Stand-in for LocationResult of Google Play services location (com.google.android.gms:play-services-location),
// which needs the Play services app, which can't be had here: the fixes handed to a LocationCallback.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /**
     * The fixes in the order they were taken, oldest first.
     */
    public List<Location> getLocations() {
        return mLocations;
    }
}
