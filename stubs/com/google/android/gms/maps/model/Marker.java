// Stand-in for Marker of the Google Maps SDK (com.google.android.gms:play-services-maps), whose renderer
// runs in the Play services app, which can't be had here: a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mShownIn;
    private LatLng mPosition;
    private final String mTitle;
    private boolean mVisible;
    private final boolean mDraggable;

    /**
     * Made by GoogleMap.addMarker; shownIn is the map's collection of markers, which remove leaves.
     */
    public Marker(MarkerOptions options, Collection<Marker> shownIn) {
        mShownIn = shownIn;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mVisible = options.mVisible;
        mDraggable = options.mDraggable;
    }

    public void remove() {
        mShownIn.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}
