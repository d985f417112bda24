/*
 * A dialog that starts driving navigation to an address in Google Maps or Waze. The address comes
 * from newInstance, or else from the session's active address; when neither exists, the dialog
 * dismisses itself. The Google Maps option opens a directions web URL built from the address's
 * latitude and longitude. The Waze option hands a LatLng to WazeManager. It extends the platform
 * DialogFragment rather than the AndroidX one.
 */
package com.evnetra.drivin.app.fragments;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.WazeManager;

public class SelectGpsNavigatorFragment extends DialogFragment {


    private Context mContext;
    private Address mAddress;

    public static SelectGpsNavigatorFragment newInstance(Address address, Context mContext) {
        SelectGpsNavigatorFragment fragment = new SelectGpsNavigatorFragment();
        fragment.mAddress = address;
        // The context and address are stored in fields, so after a system re-creation both are
        // null and the fallbacks in onCreateView apply.
        fragment.mContext = mContext;
        return fragment;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.select_gps_navigator, container, false);
        // Falls back to the host activity when no context was passed.
        if (mContext == null) {
            mContext = getActivity();
        }

        // Uses the session's active address when none was passed, and closes the dialog when there
        // is none either.
        if(mAddress==null) {
            SessionCache cache = SessionCache.getCache(mContext);
            mAddress = cache.getActiveAddress();
            if(mAddress==null) {
                dismissAllowingStateLoss();
            }
        }

        RelativeLayout layoutContactWhatsapp = (RelativeLayout)view.findViewById(R.id.layout_navigate_with_google);
        layoutContactWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // The destination is "lat,lng", for example "-33.4,-70.6", together with
                    // driving mode and the navigate action. If no app can open it, a "not found"
                    // toast is shown.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + mAddress.getLat()+","+mAddress.getLng() + "&travelmode=driving&dir_action=navigate"));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast t = Toast.makeText(mContext,
                            mContext.getString(R.string.not_found),
                            Toast.LENGTH_LONG);
                    t.show();
                }
            }
        });

        RelativeLayout layoutNavigateWaze = (RelativeLayout)view.findViewById(R.id.layout_navigate_with_waze);
        layoutNavigateWaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation in Waze is delegated entirely to WazeManager, using the address
                // coordinates.
                WazeManager wazeManager = new WazeManager(getActivity(), new LatLng(mAddress.getLat(), mAddress.getLng()));
                wazeManager.openWaze();
            }
        });
        return view;
    }

}
