/*
 * Filters GPS fixes by their reported accuracy and by the speed implied between a previous fix and
 * a new one. The thresholds start at the field values. When a Context is given, the accuracy and
 * velocity limits are read from integer resources, while the moving limit stays at its field
 * value.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.location.Location;

import com.evnetra.drivin.app.R;

public class OutliersDetector {
	private float MAX_ACCEPTED_ACCURACY = 96;
	private double MAX_ACCEPTED_VELOCITY = 55;
	private double MAX_ACCEPTED_VELOCITY_MOVING = 200;
	private Context mContext;
	
	public OutliersDetector(Context pContext){
		mContext = pContext;
		if(mContext != null){
			MAX_ACCEPTED_ACCURACY = mContext.getResources().getInteger(R.integer.outliers_accuracy_threshold);
			MAX_ACCEPTED_VELOCITY = mContext.getResources().getInteger(R.integer.outliers_velocity_threshold);
		}
	}

	public boolean isOutlier(Location loc1, Location loc2) {
		// The order of checks matters: a missing or too inaccurate new fix is rejected before the
		// previous fix is looked at, and with no previous fix the new one passes.
		if(loc2==null || (loc2.getAccuracy() > MAX_ACCEPTED_ACCURACY)) return true;
		if(loc1==null) return false;
		// Speed is in metres per second. A gap under 0.1 s, including a negative one, is floored
		// to 0.1 s, so 100 m in 2 s gives 50, which is below the default limit of 55.
		double time = (loc2.getTime() - loc1.getTime()) / 1000.0;
		if(time < 0.1) time = 0.1; //check if possible
		double speed = loc1.distanceTo(loc2) / time;
		return speed >= MAX_ACCEPTED_VELOCITY;
	}

	public boolean isAccuracyAccepted(Location loc1, Location loc2) {
		if(loc2==null || (loc2.getAccuracy() > MAX_ACCEPTED_ACCURACY)) return false;
		if(loc1==null) return true;
		double time = (loc2.getTime() - loc1.getTime()) / 1000.0;
		if(time < 0.1) time = 0.1; //check if possible
		double speed = loc1.distanceTo(loc2) / time;
		return speed < MAX_ACCEPTED_VELOCITY_MOVING;
	}

}
