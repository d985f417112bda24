/*
 * Runs the tracking checks in a fixed order and reports the first one that fails as a
 * DrivinErrorManager status, or OK when all of them pass.
 */
package com.evnetra.drivin.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.evnetra.drivin.app.session.SessionCache;

/**
 * Utility class to check all the preconditions that need to be met
 * to enable (or disable) tracking.
 */
public class Preconditions {
	public static DrivinErrorManager.Status checkTrackingPreconditions(Context pContext){
		// The permission check fails only when both fine and coarse location are denied, so coarse
		// alone is enough to pass.
		if(ContextCompat.checkSelfPermission(pContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(pContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return DrivinErrorManager.Status.PERMISSIONS_DENIED;

		LocationManager locationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
		// A disabled GPS provider is reported only when the app settings enable the GPS check;
		// otherwise control goes on to the account check.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			SessionCache session = SessionCache.getCache(pContext);
			if(session.getAppSettings().isAllow_check_gps())
				return DrivinErrorManager.Status.GPS_DISABLED;
		}
		
		if(!AccountUtils.isActiveSessionValid(pContext))
			return DrivinErrorManager.Status.ACCOUNT_DELETED;
		
		return DrivinErrorManager.Status.OK;
	}
}
