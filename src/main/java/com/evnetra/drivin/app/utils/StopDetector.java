package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Turns a stream of GPS fixes into stops. Positions and speeds are averaged over short time
 * windows. A stop starts when the averaged speed drops below VELOCITY_THRESHOLD and ends when it
 * rises again. detectNextStop hands back the stops to send.
 */
public class StopDetector {

    public final static String TAG = "StopDetector";

    // constants
    private static double VELOCITY_THRESHOLD = 10.0 / 3.6; // in m/s, 10km/h
    private static double MIN_DURATION_VELOCITY_COMPUTATION = 1; // in seconds
    private static double VELOCITY_FILTERING_INTERVAL = 60; // in seconds
    private static double LOCATION_FILTERING_INTERVAL = 60; // in seconds

    private static double MERGE_MAX_TIME_SECONDS = 10 * 60;
    private static double MERGE_MIN_INTERVAL_SECONDS = 1 * 60;

    /**
     * Serves both as the minimum length of a valid stop and as the period between sends of an
     * ongoing stop.
     */
    private static int STOP_DETECTION_INTERVAL_SECONDS = 100;
    private static int MAX_AREA_DISTANCE = 300; // in meters.
    /**
     * Caps the raw points kept, so the 60 s filtering windows also never span more than this many
     * points.
     */
    private static int PTS_KEPT = 10;

    // stop variables
    private int mStopId = 0;
    private Double mLatitude;
    private Double mLongitude;
    /**
     * Kept in minutes while timestamps are in seconds; needMerge multiplies the stored duration by
     * 60.
     */
    private double mDurationMinuts;
    private double mStartTimestamp;
    private boolean mIsFinal = false;
    private double mLastUpdateTimestamp;

    // internal variables
    private ArrayList<Location> mLocations;
    private ArrayList<Double> mTimestamps;
    private ArrayList<Double> mVelocities;
    private ArrayList<Double> mLatitudesStops;
    private ArrayList<Double> mLongitudesStops;

    /**
     * Raw coordinates of the previous stop, kept by resetStopData so mergeStops can fold them into
     * the current stop.
     */
    private ArrayList<Double> mPrevLatitudesStops;
    private ArrayList<Double> mPrevLongitudesStops;
    /**
     * Set when a stop ends. The reset runs on the next point, so the finished stop stays readable
     * until then.
     */
    private boolean mRequireReset;

    // filtered locations, averaged over a time window.
    private ArrayList<Location> mLocationsFiltered;

    // currently stopped flag. True if the user is currently stopped.
    private boolean mIsStopped;

    private static Context mContext;

    private StopClassifier mStopClassifier;
    private DrivinStop mDrivinStop;
    private DrivinStop mPrevStop;

    /**
     * Cleared when a stop is left because its center drifted, so the next stop does not merge with
     * that one.
     */
    private boolean mNeedMerge = true;

    // stops returned by the current detection step
    private ArrayList<DrivinStop> drivinStopArrayList;

    // Actual geo center points
	 private ArrayList<Location> mActualGeoCenterPoints;
	 private Location mActualGeoCenterLocation;

    public StopDetector(Context context) {

        mContext = context;

        mLocations = new ArrayList<>();
        mTimestamps = new ArrayList<>();
        mVelocities = new ArrayList<>();
        mLatitudesStops = new ArrayList<>();
        mLongitudesStops = new ArrayList<>();
        mPrevLatitudesStops = new ArrayList<>();
        mPrevLongitudesStops = new ArrayList<>();
        mLocationsFiltered = new ArrayList<>();

		  mActualGeoCenterPoints = new ArrayList<>();

        final SessionCache sessionCache = SessionCache.getCache(mContext);
        // incrementStopId adds one again before a new stop uses the id, and writes it back to the
        // cache.
        mStopId = sessionCache.getStopId() + 1;

        // The lists must exist before this call, which clears them. mDrivinStop is still null, so
        // mPrevStop starts null.
        resetStopData();

        // The static thresholds are overwritten here for every instance; without a context the
        // defaults above stay.
        if(mContext != null){
            VELOCITY_THRESHOLD = Double.parseDouble(mContext.getResources().getString(R.string.velocity_threshold));
            MIN_DURATION_VELOCITY_COMPUTATION = Double.parseDouble(mContext.getResources().getString(R.string.min_duration_velocity_computation));
            VELOCITY_FILTERING_INTERVAL = mContext.getResources().getInteger(R.integer.velocity_filtering_interval);
            LOCATION_FILTERING_INTERVAL = mContext.getResources().getInteger(R.integer.location_filtering_interval);
            // Zero from the cache means no value, so the default stays.
            if(sessionCache.getStopArea() != 0){
                MAX_AREA_DISTANCE = sessionCache.getStopArea();
            }
            MERGE_MAX_TIME_SECONDS = mContext.getResources().getInteger(R.integer.merge_max_time);
            MERGE_MIN_INTERVAL_SECONDS = mContext.getResources().getInteger(R.integer.merge_interval);
            if(sessionCache.getStopTime() != 0){
                // Cached in minutes: 2 gives 120 seconds.
                STOP_DETECTION_INTERVAL_SECONDS = sessionCache.getStopTime() * 60;
            }
        }

        mStopClassifier = new StopClassifier(mContext, sessionCache.getmKnownStopArea());
    }

    /**
     * Moves the current stop and its raw coordinates into the previous slots, where needMerge and
     * mergeStops look for them, then starts an empty stop.
     */
    private void resetStopData() {
        mPrevStop = mDrivinStop;
        mPrevLatitudesStops.clear();
        mPrevLongitudesStops.clear();
        mPrevLatitudesStops.addAll(mLatitudesStops);
        mPrevLongitudesStops.addAll(mLongitudesStops);
        mLatitudesStops.clear();
        mLongitudesStops.clear();
        mActualGeoCenterPoints.clear();

        mDrivinStop = new DrivinStop();

        mIsStopped = false;
        mRequireReset = false;

        mDurationMinuts = 0.0;
        mLatitude = null;
        mLongitude = null;
        mIsFinal = false;
    }

    private void incrementStopId(){
        // increment the stop ID for the next events
        mStopId++;
        final SessionCache sessionCache = SessionCache.getCache(mContext);
        sessionCache.setStopId(mStopId);
    }

    /**
     * Takes one fix with a millisecond timestamp. Returns null when nothing needs sending;
     * otherwise a list with the stop to send, the copy of a stop replaced by a merge, or both.
     */
    public ArrayList<DrivinStop> detectNextStop(Location location, Double timestamp, ArrayList<Address> knownStops) {

        drivinStopArrayList = new ArrayList<>();
        double timestampSeconds = timestamp / 1000; // timestamp expected in seconds

        // append point data.
        mLocations.add(location);
        mTimestamps.add(timestampSeconds);
        // filterLocations reads the newest entries, so it must run after the two adds above.
        mLocationsFiltered.add(filterLocations());
	     // Removing before adding caps the center window at nine filtered points.
	     if (mActualGeoCenterPoints.size() > 8)
		     mActualGeoCenterPoints.remove(0);
	     mActualGeoCenterPoints.add(filterLocations());
        mActualGeoCenterLocation = getCenterLocations(mActualGeoCenterPoints);

        // try to compute velocity.
        Double velocity = computeVelocity();

        if (mLocations.size() > PTS_KEPT){
            // remove oldest location
            mLocations.remove(0);
            mTimestamps.remove(0);
            if (!mVelocities.isEmpty())
                mVelocities.remove(0);
            mLocationsFiltered.remove(0);
        }

        // First point, or time since the previous one not above MIN_DURATION_VELOCITY_COMPUTATION.
        // The lists are trimmed above on this path too.
        if (velocity == null) {
            // not yet enough point data to compute velocity
            return null;
        }

        // we have a new velocity.
        mVelocities.add(velocity);

        // use the velocity averaged over a time window
        velocity = filterVelocity();

        // detect if we are stopped
        boolean isStop = detectStop(velocity);

        // Reset requested by the previous point. It runs before the branches below, and mIsStopped
        // is already false, so this point is handled as not stopped.
        if(mRequireReset){
            resetStopData();
        }

        Log.i(TAG, getPointAsString(location, velocity));

        if (mIsStopped) {
            // we were stopped
            // user is already stationary

            if (isStop) {
                // we continue to be stopped

                mIsStopped = true;
                // new location data, update it
                updateStop(location, timestampSeconds);

                // set the info in the drivin object
                updateDrivinStop(false, knownStops);

                // check if we need to merge with the previous stop or no
                if(!mNeedMerge){
                    // drop the previous stop so it is not merged
                    mPrevStop = null;
                    // The stop left by drifting is dropped, so the stop following it never merges
                    // with it.
                    mNeedMerge = true;
                }

                // user remained stationary.
                // do not update the timestamp until we are sure we are on a new stop, so we can do a merge
                if((timestampSeconds - mLastUpdateTimestamp >= MERGE_MIN_INTERVAL_SECONDS) && needMerge()){
                    // merge with previous stop!
                    mergeStops();
                }

                // the geo center moved too far away from the initial one, leave the stop
                if(shouldGetOutOfStop() && mActualGeoCenterPoints.size() > 6){
                    // The condition needs more than six center points, so the center rests on at
                    // least seven fixes since the last reset. There is no return here, so the
                    // periodic send below can still run for this point.
                    mRequireReset = true;
                    mIsStopped = false;
                    mNeedMerge = false;
                }

                // Fires once per STOP_DETECTION_INTERVAL_SECONDS after the stop began or was last
                // sent. mLastUpdateTimestamp also gates the merge check above, which waits
                // MERGE_MIN_INTERVAL_SECONDS after each of them.
                if ((timestampSeconds - mLastUpdateTimestamp) >= STOP_DETECTION_INTERVAL_SECONDS) {
                    // user remained stationary for a long time
                    // update timestamp
                    mLastUpdateTimestamp = timestampSeconds;
                    // update stop and send it to server
                    updateDrivinStop(true, knownStops);
                    Log.i(TAG, getStopAsString("UPDATE STOP"));
                    // The first send fixes the initial center; until then shouldGetOutOfStop
                    // always returns false.
                    if(mDrivinStop.getmInitialGeoCenterStopLocation() == null)
                        mDrivinStop.setmInitialGeoCenterStopLocation(mDrivinStop.getLocation());
                    drivinStopArrayList.add(mDrivinStop);
                    return drivinStopArrayList;
                }

                // update stop ONLY in local DB
                Log.i(TAG, getStopAsString("UPDATE STOP NOT SENT"));
                // return the deleted stop of a merge, if any
                if(drivinStopArrayList.size() > 0)
                    return drivinStopArrayList;
                return null;

            } else {
                // user moves and was previously stationary
                // should finish the stop
                mRequireReset = true;
                mIsStopped = false;
                // A stop counts only if it lasted STOP_DETECTION_INTERVAL_SECONDS. With 100 s, a
                // stop started at 1000 and left at 1099 is too short. The periodic send needs the
                // same span, so such a stop was never sent.
                if ((timestampSeconds - mStartTimestamp) >= STOP_DETECTION_INTERVAL_SECONDS) {
                    // final stop, valid
                    mIsFinal = true;

                    // finish the stop
                    // update the stop with the last update and finish it
                    updateDrivinStop(true, knownStops);
                    Log.i(TAG, getStopAsString("FINISH STOP"));
                    drivinStopArrayList.add(mDrivinStop);
                    return drivinStopArrayList;

                } else {
                    // final stop, invalid
                    updateDrivinStop(false, knownStops);
                    Log.i(TAG, getStopAsString("FINISH STOP TOO SHORT"));
                    return null;
                }
            }

        } else {
            // we were not stopped.
            if (isStop) {
                // not stationary before, but now.
                // starts a new stop.

                incrementStopId();
                // store timestamp. so that, if user remains stationary for long time, we know.
                mStartTimestamp = timestampSeconds;
                // Also starts the send and merge timers.
                mLastUpdateTimestamp = timestampSeconds;

                // new location data and new stop
                updateStop(location, timestampSeconds);

                // Classified at once but not returned; the first send comes
                // STOP_DETECTION_INTERVAL_SECONDS later.
                updateDrivinStop(true, knownStops);
                Log.i(TAG, getStopAsString("NEW STOP"));

                // NOT YET SENT - for long time will be sent.
                mIsStopped = true;
            } else {
                // still moving
                Log.i(TAG, getStopAsString("DRIVING"));
            }
        }

        return null;
    }

    /**
     * Copy of the current stop under its own id. It is added to the result so the server can drop
     * it once it is merged into the previous stop. Null when the stop has lasted less than
     * STOP_DETECTION_INTERVAL_SECONDS (getDuration() is in minutes).
     */
    private DrivinStop makeStopTodelete() {

        if(mDrivinStop.getDuration() * 60 < STOP_DETECTION_INTERVAL_SECONDS)
            return null;

        // make the stop to delete
        return new DrivinStop(mDrivinStop.getOrganizationId(), mDrivinStop.getRouteId(),
            mDrivinStop.getStopId(), mDrivinStop.getLatitude(), mDrivinStop.getLongitude(),
            mDrivinStop.getDuration(), mDrivinStop.getStartTimestamp(), mDrivinStop.getAddressScenariosIds(),
            mDrivinStop.getOrdersIds(), mDrivinStop.getIsFinalStop(), mDrivinStop.getmEventsTimeArrayList(),
            mDrivinStop.getManual(), 0.0, true, mDrivinStop.getmType());
    }

	 /**
	  * True once the averaged center is more than twice MAX_AREA_DISTANCE from the initial center,
	  * 600 m with the 300 m default. False while no initial center is set.
	  */
	 private boolean shouldGetOutOfStop() {
			boolean getOut = false;
		 	 if(mDrivinStop.getmInitialGeoCenterStopLocation() != null) {
				 float distanceBetweenCenters = mActualGeoCenterLocation.distanceTo(mDrivinStop.getmInitialGeoCenterStopLocation());
				 int distanceToGetOut = 2 * MAX_AREA_DISTANCE;
				 if (distanceBetweenCenters > distanceToGetOut)
					 getOut = true;

				 Log.i(TAG, "shouldGetOutOfStop: " + " Distance between centers: " + distanceBetweenCenters + ", Distance to get out: " + distanceToGetOut + " EXIT: " + getOut);
			 }
		 return getOut;
	}

	 /**
	  * Plain mean of degrees. An empty list divides by zero and gives NaN coordinates; the only
	  * caller adds a point first.
	  */
	 private Location getCenterLocations(ArrayList<Location> actualGeoCenterPoints) {
			double latC=0.0;
			double lngC=0.0;
			double divN=0.0;
			for (Location loc : actualGeoCenterPoints){
				latC= latC+loc.getLatitude();
				lngC=lngC+loc.getLongitude();
				divN++;
			}
			Location LocC=new Location("");
			LocC.setLatitude(latC/divN);
			LocC.setLongitude(lngC/divN);
		return LocC;
	 }

	 /**
	  * Averages the newest location with earlier ones inside LOCATION_FILTERING_INTERVAL and needs
	  * at least one stored location. totalDuration sums each point's age rather than the span.
	  * Ages 10, 20 and 30 s give totals 10, 30 and 60, so with 60 s a fourth point aged 40 s
	  * (total 100) ends the window.
	  */
	 private Location filterLocations() {
        // reference timestamp
        double referenceTimestamp = mTimestamps.get(mTimestamps.size() - 1);
        // initialize active location data.
        double accumulatedLatitude = mLocations.get(mLocations.size() - 1).getLatitude();
        double accumulatedLongitude = mLocations.get(mLocations.size() - 1).getLongitude();
        double numberOfPoints = 1;
        double totalDuration = 0.0;
        if (mLocations.size() >= 2) {
            for (int i = mLocations.size() - 2; i >= 0; i--) {
                totalDuration += referenceTimestamp - mTimestamps.get(i);
                if (totalDuration <= LOCATION_FILTERING_INTERVAL) {
                    // active point, use it for filtering
                    accumulatedLatitude += mLocations.get(i).getLatitude();
                    accumulatedLongitude += mLocations.get(i).getLongitude();
                    numberOfPoints = numberOfPoints + 1;
                } else {
                    // the point is out of time window, break loop
                    break;
                }
            }
        }

        Location filteredLocation = new Location("");
        filteredLocation.setLatitude(accumulatedLatitude / numberOfPoints);
        filteredLocation.setLongitude(accumulatedLongitude / numberOfPoints);

        return filteredLocation;
    }

    /**
     * Speed in m/s between the two newest filtered locations, e.g. 25 m in 5 s gives 5 m/s.
     * Filtered locations and timestamps are added and trimmed together, so the same indexes match.
     * Null when the gap is not above MIN_DURATION_VELOCITY_COMPUTATION, which also avoids dividing
     * by zero on repeated timestamps.
     */
    private Double computeVelocity() {
        Double velocity = null;
        if (mLocationsFiltered.size() >= 2) {
            if (mTimestamps.size() >= 2) {
                float displacement = mLocationsFiltered.get(mLocationsFiltered.size() - 1).distanceTo(mLocationsFiltered.get(mLocationsFiltered.size() - 2));

                double duration = mTimestamps.get(mLocationsFiltered.size() - 1) - mTimestamps.get(mLocationsFiltered.size() - 2);

                // skip too short intervals
                if (duration > MIN_DURATION_VELOCITY_COMPUTATION)
                    velocity = displacement / duration;
            }
        }
        return velocity;
    }

    /**
     * Mean of the newest velocities, cut off by the same summed-age rule as filterLocations; needs
     * at least one velocity.
     */
    private Double filterVelocity() {
        // reference timestamp
        double referenceTimestamp = mTimestamps.get(mTimestamps.size() - 1);
        // initialize active velocity data.
        double activeCumulatedVelocity = mVelocities.get(mVelocities.size() - 1);
        double activeNumberOfPoints = 1;
        double totalDuration = 0.0;
        if (mVelocities.size() >= 2) {
            for (int i = mVelocities.size() - 2; i >= 0; i--) {
                totalDuration += referenceTimestamp - mTimestamps.get(i);
                if (totalDuration <= VELOCITY_FILTERING_INTERVAL) {
                    // active velocity, use it for filtering
                    activeCumulatedVelocity += mVelocities.get(i);
                    activeNumberOfPoints = activeNumberOfPoints + 1;
                } else {
                    // the velocity is out of time window, break loop
                    break;
                }
            }
        }
        Double velocity = activeCumulatedVelocity / activeNumberOfPoints;
        return velocity;
    }

    private boolean detectStop(Double velocity) {
        if (velocity == null)
            return mIsStopped;

        // Strictly below: with the default 10/3.6 m/s, about 2.78 m/s itself already counts as
        // moving.
        if (velocity < VELOCITY_THRESHOLD) {
            // user stationary
            return true;
        } else {
            // user moving
            return false;
        }
    }

    /**
     * Minutes since the stop started: 90 s gives 1.5.
     */
    private void updateStop(Location location, double timestampSeconds) {
        mLongitudesStops.add(location.getLongitude());
        mLatitudesStops.add(location.getLatitude());
        mDurationMinuts = (timestampSeconds - mStartTimestamp) / 60.0;
    }

    /**
     * The gap runs from the end of the previous stop to the start of this one. A previous stop
     * starting at 1000 and lasting 5 min ends at 1300, so a start at 1500 gives 200 s. A merge
     * needs the gap within MERGE_MAX_TIME_SECONDS and the positions within MAX_AREA_DISTANCE. A
     * gap over the limit also clears mPrevStop, so later points stop checking.
     */
    private boolean needMerge(){

        boolean needMerge = false;
        if(mPrevStop != null && mDrivinStop != null){

            double distanceWithPrevious = mPrevStop.getLocation().distanceTo(mDrivinStop.getLocation());
            double timeWithPrevious=  mDrivinStop.getStartTimestamp() - (mPrevStop.getStartTimestamp() + mPrevStop.getDuration()*60);
            if(timeWithPrevious > MERGE_MAX_TIME_SECONDS)
                mPrevStop = null;

            if(distanceWithPrevious <= MAX_AREA_DISTANCE && timeWithPrevious <= MERGE_MAX_TIME_SECONDS){
                needMerge = true;
            }
        }

        return needMerge;
    }

    /**
     * Runs only after needMerge returned true, so mPrevStop is set. Clearing it at the end lets a
     * previous stop merge at most once. Starts 1000 and 1500 with 2 min current give 8.33 + 2 =
     * 10.33 min. mStopId also goes back to the previous id, while the cache keeps the higher
     * value.
     */
    private void mergeStops(){

        // get the deleted stop and add to array to delete duplicates on server
        DrivinStop deletedDrivinStop = makeStopTodelete();
        if(deletedDrivinStop != null)
            drivinStopArrayList.add(deletedDrivinStop);

        // merge with the previous stop.
        // merge timestamps.

        // duration now includes the removed interval between the two stops
        double fullDuration = (mDrivinStop.getStartTimestamp() - mPrevStop.getStartTimestamp()) / 60.0 + mDrivinStop.getDuration();

        updateLatitudeLongitude();

        // weighted positioning
        double altWeight = mDrivinStop.getDuration() / (mPrevStop.getDuration() + mDrivinStop.getDuration());
        double fullLatitude = mDrivinStop.getLatitude() * altWeight + mPrevStop.getLatitude() * (1 - altWeight);
        double fullLongitude = mDrivinStop.getLongitude() * altWeight + mPrevStop.getLongitude() * (1 - altWeight);

        // update merged stop
        mDrivinStop.setStopId(mPrevStop.getStopId());
        mDrivinStop.setStartTimestamp(mPrevStop.getStartTimestamp());
        mDrivinStop.setDuration(fullDuration);
        mDrivinStop.setLatitude(fullLatitude);
        mDrivinStop.setLongitude(fullLongitude);
        mDrivinStop.setmPodStop(mPrevStop.getIsFinalStop());
        mDrivinStop.setEventsTimeArrayList(mPrevStop.getmEventsTimeArrayList());
        mDrivinStop.setmInitialGeoCenterStopLocation(mPrevStop.getmInitialGeoCenterStopLocation());
		  mDrivinStop.setDelete(false);

        // set the info also in stopDetector because we still want to work with this stop.
        mDurationMinuts = fullDuration;
        mStartTimestamp = mPrevStop.getStartTimestamp();
        mStopId = mPrevStop.getStopId();
        mLatitude = fullLatitude;
        mLongitude = fullLongitude;

        // The next updateDrivinStop takes the median over both stops' points, replacing the
        // weighted position.
        mLatitudesStops.addAll(mPrevLatitudesStops);
        mLongitudesStops.addAll(mPrevLongitudesStops);
        mPrevLatitudesStops.clear();
        mPrevLongitudesStops.clear();

        mPrevStop = null;
        Log.i(TAG, getStopAsString("MERGE WITH PREVIOUS STOP, ID MERGED"));
    }

    /**
     * Classification runs only on a new stop, a periodic send and a valid finish. Address and
     * event data change only for a known stop; the type is always set.
     */
    private void updateDrivinStop(boolean isClassification, ArrayList<Address> knownStopAreas){
        mDrivinStop.setStopId(mStopId);
        updateLatitudeLongitude();
        mDrivinStop.setLatitude(mLatitude);
        mDrivinStop.setLongitude(mLongitude);
        mDrivinStop.setDuration(mDurationMinuts);
        mDrivinStop.setStartTimestamp(mStartTimestamp);
        mDrivinStop.setIsFinalStop(mIsFinal);
        if(isClassification){
            boolean isKnownStop = mStopClassifier.computeKnownStops(mDrivinStop, knownStopAreas);
            if(isKnownStop) {
                mDrivinStop.setAddressScenariosIds(mStopClassifier.getAddressScenariosIds());
                mDrivinStop.setEventsTimeArrayList(mStopClassifier.getmEventsTimeArrayList());
            }
            mDrivinStop.setmType(mStopClassifier.getType_stop());
        }
    }

    private void updateLatitudeLongitude(){
        mLatitude = getMedian(mLatitudesStops);
        mLongitude = getMedian(mLongitudesStops);
    }

    /**
     * Sorts the given list in place. An even count returns the lower middle value: [1, 2, 3, 4]
     * gives 2. An empty list throws.
     */
    public double getMedian(ArrayList<Double> values) {
        double median = 0.0;
        if (values.size() > 1) {
            Collections.sort(values);
            int n = values.size() / 2;
            if (values.size() % 2 == 0) {
                median = values.get(n-1);
            } else {
                median = values.get(n);
            }
        } else {
            median = values.get(0);
        }

        return median;
    }

    /**
     * Before a stop has a position, mLatitude and mLongitude are null and print as null.
     */
    private String getStopAsString(String message){
        return String.format("%s [%d] - Lat: %.7f, Lng: %.7f, duration: %.2f, %.0f", message, mStopId, mLatitude, mLongitude, mDurationMinuts, mStartTimestamp);
    }

    private String getPointAsString(Location location, double velocity){
        return String.format("NEW POINT - Lat: %.7f, Lng: %.7f, velocity: %.3f, accuracy: %.3f",
            location.getLatitude(), location.getLongitude(), velocity, location.getAccuracy());
    }

    /**
     * Ignored unless the given stop has the current stop's id.
     */
    public void addCheckInEvent(DrivinStop drivinStop, DrivinStop.EventsTime in, DrivinStop.EventsTime out){

        if(mDrivinStop != null && (mDrivinStop.getStopId() == drivinStop.getStopId())){
            mDrivinStop.getmEventsTimeArrayList().add(in);
            mDrivinStop.getmEventsTimeArrayList().add(out);
        }
    }
}
