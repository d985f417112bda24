/*
 * Builds a GET request to the Google Directions JSON service for an ordered list of coordinates,
 * and maps the reply onto nested response classes. buildRequest uses the first point as origin and
 * the last as destination. Every point in between becomes a pipe-separated waypoint, and the
 * server API key read in the constructor is appended before the URL goes to a JacksonRequest with
 * the inherited listeners. Jackson fills DirectionsResponse, which holds routes; each route holds
 * legs and an overview polyline, and each leg holds steps that carry start and end locations and
 * their own polyline.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.network.JacksonRequest;

import java.util.ArrayList;

public class GoogleDirectionsApi extends AbstractApi<Void, GoogleDirectionsApi.DirectionsResponse> {

    /**
     * Public upper bound on intermediate points; buildRequest does not check it, so keeping the
     * list within it is up to the caller.
     */
    public static final int MAX_WAYPOINTS = 23;

    /**
     * Each prefix already ends in "=", so the value is concatenated straight after it.
     */
    private static final String PARAM_ORIGIN = "origin=";
    private static final String PARAM_DESTINATION = "destination=";
    private static final String PARAM_WAYPOINTS = "waypoints=";
    /**
     * The base ends in "?", so the first parameter is appended with no separator of its own.
     */
    private static final String URL = "https://maps.googleapis.com/maps/api/directions/json?";

    /**
     * The caller's list is stored as given, so changes the caller makes before buildRequest show
     * up in the URL; index 0 is the origin, the last index is the destination, and all others are
     * waypoints.
     */
    private ArrayList<LatLng> mCoordinates;
    private Context mContext;
    private String mApiKey;

    public GoogleDirectionsApi(Context context, ArrayList<LatLng> points) {
        // A route needs at least an origin and a destination, so a null list or one with fewer
        // than two points is refused at construction time.
        if (points == null || points.size() < 2) {
            throw new RuntimeException("Invalid Arguments");
        }
        mContext = context;
        mCoordinates = points;
        // The key is read from resources once and reused by every buildRequest call on this
        // instance.
        mApiKey = context.getString(R.string.google_server_api_key);
    }

    @Override
    public Request buildRequest() {

        LatLng currentLocation = mCoordinates.get(0);
        String origin = PARAM_ORIGIN + currentLocation.latitude + "," + currentLocation.longitude;

        String waypoints = PARAM_WAYPOINTS;
        // Walks indices 1 through size-2 inclusive; with 4 points it emits indices 1 and 2, and
        // with exactly 2 points the loop never runs and the parameter stays bare.
        for (int i = 1; i <= mCoordinates.size() - 2; i++) {
            LatLng point = mCoordinates.get(i);
            // Coordinates are written with Java's default double formatting, and a comma separates
            // latitude from longitude.
            waypoints += point.latitude + "," + point.longitude;
            // A pipe is added after every waypoint but the last one, so 4 points give
            // "waypoints=a,b|c,d" with no trailing pipe.
            if (i != mCoordinates.size() - 2) {
                waypoints += "|";
            }
        }

        LatLng last = mCoordinates.get(mCoordinates.size() - 1);
        String destination = PARAM_DESTINATION + last.latitude + "," + last.longitude;

        String key = "key=" + mApiKey;
        // Parameters are joined in a fixed order, e.g. for 3 points
        // "...json?origin=o1,o2&destination=d1,d2&waypoints=w1,w2&key=K".
        String url = URL + origin + "&" + destination + "&" + waypoints + "&" + key;

        // The body argument is null because all inputs travel in the query string of a GET.
        return new JacksonRequest<>(mContext,
                Request.Method.GET,
                url,
                DirectionsResponse.class,
                null,
                getListener(),
                getErrorListener());
    }

    //Response
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DirectionsResponse {

        /**
         * Status string exactly as the service sent it; routes stays null when the key is absent
         * from the reply.
         */
        private String mStatus;
        private DirectionsRoute[] mRoutes;

        @JsonProperty("status")
        public String getStatus() {
            return mStatus;
        }

        @JsonProperty("status")
        public void setStatus(String status) {
            this.mStatus = status;
        }

        @JsonProperty("routes")
        public DirectionsRoute[] getRoutes() {
            return mRoutes;
        }

        @JsonProperty("routes")
        public void setRoutes(DirectionsRoute[] routes) {
            mRoutes = routes;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DirectionsRoute {

        private DirectionsLeg[] mLegs;
        /**
         * Encoded polyline for the whole route, read from overview_polyline; the per-step
         * polylines are held separately in DirectionsStep.
         */
        private DirectionsPolyline mOverviewPolyline;

        @JsonProperty("legs")
        public DirectionsLeg[] getLegs() {
            return mLegs;
        }

        @JsonProperty("legs")
        public void setLegs(DirectionsLeg[] legs) {
            this.mLegs = legs;
        }

        @JsonProperty("overview_polyline")
        public DirectionsPolyline getOverviewPolyline() {
            return mOverviewPolyline;
        }

        @JsonProperty("overview_polyline")
        public void setOverviewPolyline(DirectionsPolyline overviewPolyline) {
            this.mOverviewPolyline = overviewPolyline;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DirectionsLeg {

        private DirectionsStep[] mSteps;

        @JsonProperty("steps")
        public DirectionsStep[] getSteps() {
            return mSteps;
        }

        @JsonProperty("steps")
        public void setSteps(DirectionsStep[] steps) {
            this.mSteps = steps;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DirectionsStep {

        private DirectionsLocation mStartLocation;
        private DirectionsLocation mEndLocation;
        /**
         * Encoded polyline for this single step only, bound to the step's "polyline" key.
         */
        private DirectionsPolyline mDirectionsPolyline;

        @JsonProperty("start_location")
        public DirectionsLocation getStartLocation() {
            return mStartLocation;
        }

        @JsonProperty("start_location")
        public void setStartLocation(DirectionsLocation startLocation) {
            this.mStartLocation = startLocation;
        }

        @JsonProperty("end_location")
        public DirectionsLocation getEndLocation() {
            return mEndLocation;
        }

        @JsonProperty("end_location")
        public void setEndLocation(DirectionsLocation endLocation) {
            this.mEndLocation = endLocation;
        }

        @JsonProperty("polyline")
        public DirectionsPolyline getDirectionsPolyline() {
            return mDirectionsPolyline;
        }

        @JsonProperty("polyline")
        public void setDirectionsPolyline(DirectionsPolyline directionsPolyline) {
            this.mDirectionsPolyline = directionsPolyline;
        }

    }

    /**
     * Holds one lat/lng pair; unlike the outer classes it has no ignoreUnknown annotation, so any
     * extra keys are handled by the mapper's own settings.
     */
    public static class DirectionsLocation {
        /**
         * Jackson builds the object through this no-argument constructor and then fills it via the
         * annotated setters.
         */
        public DirectionsLocation() {
            //This is a empty constructor
        }

        private double mLatitude;
        private double mLongitude;


        @JsonProperty("lat")
        public double getLatitude() {
            return mLatitude;
        }

        @JsonProperty("lat")
        public void setLatitude(double latitude) {
            this.mLatitude = latitude;
        }

        @JsonProperty("lng")
        public double getLongitude() {
            return mLongitude;
        }

        @JsonProperty("lng")
        public void setLongitude(double longitude) {
            this.mLongitude = longitude;
        }

    }

    public static class DirectionsPolyline {

        private String mPoints;

        /**
         * The getter and setter have different Java names but share the "points" JSON name, so
         * Jackson pairs them by the annotation; the value stays in its encoded form here.
         */
        @JsonProperty("points")
        public String getEncodedPoints() {
            return mPoints;
        }

        @JsonProperty("points")
        public void setPoints(String polyline) {
            this.mPoints = polyline;
        }
    }

}
