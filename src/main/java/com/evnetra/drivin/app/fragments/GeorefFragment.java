/*
 * Lets the driver correct the active address's text and pin it to the device's last saved
 * location. A MapViewManager draws the map, the fragment forwards its lifecycle calls to it, and
 * the address form becomes visible when the manager reports a connection through onConnect.
 * Tapping the form checks that the first address line is not blank and asks for confirmation.
 * process then writes the typed lines and coordinates into the address, stores it in SessionCache
 * and finishes the activity.
 */
package com.evnetra.drivin.app.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.MapViewManager;

public class GeorefFragment extends Fragment implements MapViewManager.MapViewManagerStatus {

    public static final String TAG = "fragment_georef";
    private MapViewManager mMapViewManager;
    private Context mContext;
    private LinearLayout mGeorefLayout;
    private EditText txt_detail_address;
    private EditText txt_detail_address_2;
    /**
     * The session's active address, read in onCreate and read again in onResume so that process
     * edits the current one.
     */
    private Address mAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionCache sessionCache = SessionCache.getCache(getActivity());
        mAddress = sessionCache.getActiveAddress();

        // On a fresh create the manager is reset to null so that onCreateView builds a new one;
        // after a restore, an existing manager is resumed.
        if (savedInstanceState != null) {
            if (mMapViewManager != null)
                mMapViewManager.onResume();
        } else {
            mMapViewManager = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_georef, container, false);

        MapView mapView = (MapView) rootView.findViewById(R.id.mapview);

        try {
            // Assigned before the map setup, so a failure there still shows the error toast below.
            mContext = getActivity();
            mGeorefLayout = (LinearLayout) rootView.findViewById(R.id.layout_georef_address);

            // The manager is built only once per fragment instance, with the marker runnable
            // handed to initializeMapView.
            if (mMapViewManager == null) {
                mMapViewManager = new MapViewManager(getActivity(), mapView, null, Looper.myLooper(), 12, false);
                mMapViewManager.onCreate(savedInstanceState);
                mMapViewManager.setListener(this);
                // if the address already has coordinates, show them as the first marker
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A zero latitude or a zero longitude counts as no coordinates, so no
                        // marker is placed in either case.
                        if (mAddress.getLat() != 0 && mAddress.getLng() != 0)
                            mMapViewManager.addIndividualMarker(mAddress,
                                    new LatLng(mAddress.getLat(),
                                            mAddress.getLng()));
                    }
                };
                mMapViewManager.initializeMapView(savedInstanceState, runnable);
            }

            txt_detail_address = (EditText) rootView.findViewById(R.id.txt_detail_address);
            // The fields are prefilled from the real address lines, while process writes the edits
            // into address_1 and address_2.
            String address = (mAddress.getReal_address_1() != null) ? mAddress.getReal_address_1() : "";
            txt_detail_address.setText(address);

            txt_detail_address_2 = (EditText) rootView.findViewById(R.id.txt_detail_address_2);
            address = (mAddress.getReal_address_2() != null) ? mAddress.getReal_address_2() : "";
            txt_detail_address_2.setText(address);

            mGeorefLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Text made only of whitespace counts as empty and blocks the georeference.
                    if (txt_detail_address.getText().toString().trim().isEmpty()) {
                        Toast.makeText(mContext, "El campo direccion no puede quedar vacio", Toast.LENGTH_SHORT).show();
                    } else {
                        georef_address();
                    }
                }
            });
        } catch (Exception e) {
            // After any setup failure, the map error toast is shown if the context was already
            // obtained.
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.map_error), Toast.LENGTH_SHORT).show();
                SessionCache sessionCache = SessionCache.getCache(mContext);
                Integer vehicle_id = sessionCache.getActiveVehicle().getVehicleId();
            }
        }

        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This and the lifecycle forwarders below expect onCreateView to have created
        // mMapViewManager.
        mMapViewManager.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        super.onStart();
        mMapViewManager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        mAddress = sessionCache.getActiveAddress();
        mMapViewManager.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        mMapViewManager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapViewManager.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapViewManager.onDestroy();
    }


    @Override
    public void onConnect() {
        // The address form is shown only once the map manager reports that it is connected.
        mGeorefLayout.setVisibility(View.VISIBLE);
    }

    public void process() {

        // The coordinates come from the last location stored in LocationPreferences, not from the
        // map, and are narrowed to float.
        LocationPreferences locationPreferences = new LocationPreferences(getActivity());
        LocationObject locationObject = locationPreferences.getLocationObject();

        mAddress.setAddress_1(txt_detail_address.getText().toString());
        mAddress.setAddress_2(txt_detail_address_2.getText().toString());
        mAddress.setLat((float) locationObject.getLat());
        mAddress.setLng((float) locationObject.getLng());
        mAddress.setShouldUpdateAddress(true);
        SessionCache sessionCache = SessionCache.getCache(mContext);
        // Both the active address and its entry in the session address list are replaced, with
        // shouldUpdateAddress set to true.
        sessionCache.setActiveAddress(mAddress);
        sessionCache.updateAddressList(mAddress);

        // The host activity is finished once the session holds the edited address.
        getActivity().finish();
    }


    public void georef_address() {
        // Nothing is saved unless the driver confirms; cancelling or dismissing the dialog leaves
        // the address unchanged.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.dialog_title_georef);
        alert.setMessage(R.string.dialog_confirm_georef);
        alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                process();
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.setCancelable(true);
        alert.create().show();
    }

}
