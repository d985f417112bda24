// Stand-in for OnMapReadyCallback of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs the Play services app, which can't be had here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
