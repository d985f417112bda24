// Stand-in for CircleOptions of the Google Maps SDK (com.google.android.gms:play-services-maps), which needs
// the Play services app, which can't be had here. The stand-in map draws nothing, so the options are not
// kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    /**
     * In metres.
     */
    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
