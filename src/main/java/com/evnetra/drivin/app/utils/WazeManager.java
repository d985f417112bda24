package com.evnetra.drivin.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.evnetra.drivin.app.R;

import java.util.Locale;

public class WazeManager {

    /**
     * Formatted with Locale.US in openWaze so the decimal separator stays a dot; %f gives six
     * decimals, so a latitude of 32.1 becomes 32.100000.
     */
    private static final String WAZE_APP_URI = "waze://?ll=%f,%f&navigate=yes";
    private static final String WAZE_MARKET_URI = "market://details?id=com.waze";
    private static final String WAZE_GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.waze";


    private LatLng mCoordinates;
    private Context mContext;

    public WazeManager(Context context, LatLng coordinates) {
        this.mContext = context;
        this.mCoordinates = coordinates;
    }


    public void openWaze (){
        try {
            String url = String.format(Locale.US,WAZE_APP_URI,mCoordinates.latitude,mCoordinates.longitude);
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            mContext.startActivity( intent );
        } catch ( ActivityNotFoundException ex  ) {
            tryWazeOnMarketApp();
        }
    }

    private void tryWazeOnMarketApp() {
        try {
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( WAZE_MARKET_URI ) );
            mContext.startActivity( intent );
        } catch ( ActivityNotFoundException ex  ) {
            tryWazeOnGooglePlaySite();
        }
    }

    private void tryWazeOnGooglePlaySite() {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse( WAZE_GOOGLE_PLAY_URL)));
        }catch (ActivityNotFoundException ex  ){
            // Reached only when no installed app or browser can open any of the three URIs.
            Toast.makeText(mContext, mContext.getString( R.string.waze_not_available),Toast.LENGTH_LONG).show();
        }
    }


}
