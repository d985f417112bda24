// Stand-in for Circle of the Google Maps SDK (com.google.android.gms:play-services-maps), whose renderer
// runs in the Play services app, which can't be had here: a circle kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> mShownIn;

    /**
     * Made by GoogleMap.addCircle; shownIn is the map's collection of circles, which remove leaves.
     */
    public Circle(CircleOptions options, Collection<Circle> shownIn) {
        mShownIn = shownIn;
    }

    public void remove() {
        mShownIn.remove(this);
    }
}
