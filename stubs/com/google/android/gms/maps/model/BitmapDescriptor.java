// Stand-in for BitmapDescriptor of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs the Play services app, which can't be had here: a marker image, made from a bitmap or a drawable
// resource. The stand-in map draws nothing, so the image is not kept.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
    }
}
