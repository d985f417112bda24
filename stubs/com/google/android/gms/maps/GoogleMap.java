// Stand-in for GoogleMap of the Google Maps SDK (com.google.android.gms:play-services-maps), whose renderer
// runs in the Play services app, which can't be had here: a map that draws nothing but keeps the markers,
// lines, circles, camera, traffic setting and marker drag listener set on it (the map type, buildings and
// info window listener have nothing to act on and are not kept). dragMarker plays the part
// of the user's touches.
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final MapView mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean mTrafficEnabled;
    private OnMarkerDragListener mMarkerDragListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    /**
     * Removes every marker, line and circle.
     */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        int width = mView.getWidth();
        int height = mView.getHeight();
        // A map not laid out yet is taken to fill the screen.
        if (width == 0 || height == 0) {
            width = Resources.getSystem().getDisplayMetrics().widthPixels;
            height = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        mCamera = update.mMove.apply(mCamera, width, height);
    }

    /**
     * Nothing is drawn, so the camera gets where it is going at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMapType(int type) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    /**
     * The markers shown, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /**
     * The user drags a draggable marker on the map and drops it at position.
     */
    public void dragMarker(Marker marker, LatLng position) {
        if (!marker.isDraggable() || !mMarkers.contains(marker)) {
            return;
        }
        if (mMarkerDragListener != null) {
            mMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(position);
        if (mMarkerDragListener != null) {
            mMarkerDragListener.onMarkerDrag(marker);
            mMarkerDragListener.onMarkerDragEnd(marker);
        }
    }
}
