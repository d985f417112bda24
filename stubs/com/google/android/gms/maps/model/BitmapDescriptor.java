// Stand-in for BitmapDescriptor of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs the Play services app, which can't be had here: a marker image, as a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /**
     * The image, or null when it is a resource.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The drawable resource, or 0 when it is a bitmap.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
