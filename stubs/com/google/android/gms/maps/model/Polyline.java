// Stand-in for Polyline of the Google Maps SDK (com.google.android.gms:play-services-maps), whose renderer
// runs in the Play services app, which can't be had here: a line kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> mShownIn;
    private final List<LatLng> mPoints;
    private final int mColor;

    /**
     * Made by GoogleMap.addPolyline; shownIn is the map's collection of lines, which remove leaves.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> shownIn) {
        mShownIn = shownIn;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
    }

    public void remove() {
        mShownIn.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }
}
