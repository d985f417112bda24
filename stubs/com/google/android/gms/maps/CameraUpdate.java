// Stand-in for CameraUpdate of the Google Maps SDK (com.google.android.gms:play-services-maps), which needs
// the Play services app, which can't be had here: a camera move made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /**
         * The camera after the move, from the camera before it and the map's size in pixels.
         */
        CameraPosition apply(CameraPosition camera, int width, int height);
    }

    final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }
}
