// Stand-in for PolylineOptions of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs the Play services app, which can't be had here. The stand-in map draws nothing, so the width is not
// kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xff000000;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }
}
