// Stand-in for LocationListener of Google Play services location (com.google.android.gms:play-services-location),
// which needs the Play services app, which can't be had here.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
