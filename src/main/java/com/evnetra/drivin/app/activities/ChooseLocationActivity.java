/*
 * Shows a map centered on a starting coordinate from the launching Intent, lets the user drag a
 * marker to a new spot, and returns the chosen latitude and longitude as RESULT_OK extras. The
 * currentLocation field is shared state: it is set from the Intent and overwritten at each marker
 * drag end through setFieldsLocation. It is read when the camera is recentered and when the result
 * is saved. The map arrives asynchronously, so code that touches mGoogleMap waits for onMapReady
 * or returns early while it is null. Each activity lifecycle callback is forwarded to the MapView.
 */
package com.evnetra.drivin.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.ui.IconGenerator;
import com.evnetra.drivin.app.R;

public class ChooseLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

  /**
   * Key under which the MapView's own state is nested in the activity bundle, so its sub-Bundle
   * holds only MapView data.
   */
  private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

  private static final int DEFAULT_BEARING = 0;
  /**
   * Tilt in degrees for the initial camera; the bearing of 0 keeps north up.
   */
  private static final int DEFAULT_TILT = 45;
  private TextView textViewLat;
  private TextView textViewLng;
  private Toolbar mToolbar;
  private MapView mMapView;
  private GoogleMap mGoogleMap;
  private Marker mPositionMarker;
  private FloatingActionButton fabMyLocation;
  private LatLng currentLocation;
  private Button buttonAccept;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_choose_location);

    mMapView = findViewById(R.id.mapview);
    textViewLat = findViewById(R.id.textViewLat);
    textViewLng = findViewById(R.id.textViewLng);
    fabMyLocation = findViewById(R.id.fabMyLocation);
    buttonAccept = findViewById(R.id.buttonAccept);
    mToolbar = findViewById(R.id.toolbar);

    // The launching Intent must carry extras, or getExtras() returns null and this throws; a
    // missing "lat" or "lng" key reads as 0.0.
    double lat = getIntent().getExtras().getDouble("lat");
    double lng = getIntent().getExtras().getDouble("lng");

    currentLocation = new LatLng(lat, lng);
    // Fills the text views and currentLocation before the map is ready, so Accept returns the
    // starting point even if the marker is never moved.
    setFieldsLocation(currentLocation);
    initGoogleMap(savedInstanceState);

    fabMyLocation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setCameraToCurrentLocation();
      }
    });

    buttonAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveChanges();
      }
    });

    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("");
    }
  }

  /**
   * Graba los cambios de la localización
   */
  private void saveChanges() {
    Intent data = new Intent();
    // Returns the last dragged position, or the starting one if there was no drag, under the same
    // keys it was read from.
    data.putExtra("lat", currentLocation.latitude);
    data.putExtra("lng", currentLocation.longitude);
    setResult(Activity.RESULT_OK, data);
    finish();
  }

  /**
   * Mueve la cámara a la localización actual
   */
  public void setCameraToCurrentLocation() {

    // Tapping the location button before onMapReady does nothing.
    if (mGoogleMap == null) {
      return;
    }

    //Mueve la cámara al currentLocation y le pone un zoom de 15.0f
    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15f));
  }

  /**
   * Inicializa el GoogleMap
   *
   * @param savedInstanceState
   */
  private void initGoogleMap(Bundle savedInstanceState) {
    // *** IMPORTANT ***
    // MapView requires that the Bundle you pass contain _ONLY_ MapView SDK
    // objects or sub-Bundles.
    Bundle mapViewBundle = null;
    // On first launch there is no saved state, so the MapView is created with a null bundle.
    if (savedInstanceState != null) {
      mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
    }
    //MapView es  un Widget
    mMapView.onCreate(mapViewBundle);
    //MapAsyn permite inicializar el map asyncronamente
    mMapView.getMapAsync(this);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.mGoogleMap = googleMap;
    setMapReady();
  }

  /**
   * Inicializa los valores del mapa.
   */
  private void setMapReady() {

    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    mGoogleMap.setBuildingsEnabled(true);

    //Agregar la localización inicial
    drawCurrentLocation(currentLocation);

    //Establece el target, zoom, bearing, tilt inicial.
    CameraPosition newCamPos =
        new CameraPosition(
            currentLocation,
            13f,
            DEFAULT_TILT,
            DEFAULT_BEARING);
    // moveCamera jumps without animation to zoom 13; the location button later animates to zoom 15
    // on the same stored point.
    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCamPos));

    //Establece el Listener al arrastre del marcador
    mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
      @Override
      public void onMarkerDragStart(Marker marker) {
      }

      @Override
      public void onMarkerDrag(Marker marker) {
      }

      @Override
      public void onMarkerDragEnd(Marker marker) {
        // Only the end of a drag updates the fields and currentLocation; positions during the drag
        // are ignored.
        setFieldsLocation(marker.getPosition());
      }
    });
  }

  /**
   * Establece los valores en el TextView
   *
   * @param currentLocation
   */
  private void setFieldsLocation(LatLng currentLocation) {
    //Lo establecemos en el TextView
    textViewLat.setText(getString(R.string.lat) + ": " + currentLocation.latitude);
    textViewLng.setText(getString(R.string.lng) + ": " + currentLocation.longitude);

    //Lo guardamos en un objeto
    this.currentLocation = currentLocation;
  }

  /**
   * Dibuja el Marcador en el Mapa
   *
   * @param location
   */
  public void drawCurrentLocation(LatLng location) {

    // Normally called from setMapReady, where the map is already set; the check covers any earlier
    // call.
    if (mGoogleMap == null) {
      return;
    }

    // The LatLng below is built from location.latitude and then location.longitude, so the marker
    // sits exactly at location.
    double longitude = location.latitude;
    double latitude = location.longitude;

    // Removes any previous marker, so only one draggable marker is on the map.
    if (mPositionMarker != null) {
      mPositionMarker.remove();
    }

    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(longitude, latitude)).draggable(true);

    mPositionMarker = mGoogleMap.addMarker(markerOptions);
  }

  private Bitmap createIcon(String title, int color) {
    // Renders title as a bitmap on a background of the given color, with no content padding and
    // text styled by iconGenText.
    IconGenerator iconFactory = new IconGenerator(this);
    iconFactory.setColor(color);
    iconFactory.setTextAppearance(R.style.iconGenText);
    iconFactory.setContentPadding(0, 0, 0, 0);
    return iconFactory.makeIcon(title);
  }

  /**
   * Obtiene la localización
   *
   * @param location
   * @return LatLng con la localización obtenida
   */
  public LatLng getLastLocationAsLatLng(Location location) {

    // Keeps only latitude and longitude from the platform Location.
    return new LatLng(
        location.getLatitude()
        , location.getLongitude());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up behaves like Back and finishes without a result, so the caller gets RESULT_CANCELED.
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Reuses the sub-Bundle if one is present, or creates and registers it. The MapView then
    // writes its state into it for initGoogleMap to read on recreation.
    Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
    if (mapViewBundle == null) {
      mapViewBundle = new Bundle();
      outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
    }

    mMapView.onSaveInstanceState(mapViewBundle);
  }

  @Override
  public void onResume() {
    super.onResume();
    mMapView.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
    mMapView.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    mMapView.onStop();
  }

  @Override
  public void onPause() {
    super.onPause();
    mMapView.onPause();
  }

  @Override
  public void onDestroy() {
    // The MapView is torn down before the activity's own onDestroy runs.
    mMapView.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mMapView.onLowMemory();
  }
}
