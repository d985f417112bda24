/*
 * Sends a PUT that starts a route for the active vehicle, with the current position, an odometer
 * reading and two extra strings, and reads back a success flag and a server timestamp.
 * buildRequest builds the organization-scoped URL ending in the route id and "/start", then
 * serializes a VehicleResultRequest whose nested Coordinates turns a possibly null Location into
 * nullable latitude and longitude. getParsedDateTime on the reply turns the server's datetime text
 * into epoch milliseconds.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class VehicleResultApi extends AbstractApi<VehicleResultApi.VehicleResultRequest,
        VehicleResultApi.VehicleResultResponse> {

    private static final String TAG = "Drivin Network";
    private Context mContext;
    private int mRouteId;
    private Location mLocation;
    private Long odometerValue;
    private final String manual_guide;
    private final String density;

    public VehicleResultApi(Context context, int routeId, Location mLocation, Long odometerValue, String manual, String density) {
        mContext = context;
        mRouteId = routeId;
        this.mLocation = mLocation;
        this.odometerValue = odometerValue;
        this.manual_guide = manual;
        this.density = density;
    }

    @Override
    public Request buildRequest() {
        // For route 42 the path ends in "/42/start"; the organization id from the active vehicle
        // fills the template's format slot.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext)
                .getActiveVehicle().getOrganizationId()) + "/" + String.valueOf(mRouteId) + "/start";
        String body = getBodyAsJson(new VehicleResultRequest(mRouteId, mLocation, odometerValue, manual_guide, density));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.PUT, url, VehicleResultResponse.class, body,
                getListener(), getErrorListener());
    }

    /**
     * Unlike UpdateLoadsApi, this class answers true here regardless of its state.
     */
    @Override
    public boolean isAuthenticated() {
        return true;
    }

    public static class VehicleResultRequest {

        private Coordinates mCoords;
        private int mRouteId;
        private Long odometerValue;
        private final String manual_guide;
        private final String density;

        public VehicleResultRequest(int routeId, Location location, Long odometerValue, String manual_guide, String density) {
            mRouteId = routeId;
            mCoords = new Coordinates(location);
            this.odometerValue = odometerValue;
            this.manual_guide = manual_guide;
            this.density = density;
        }

        @JsonProperty("coordinates")
        public Coordinates getCoordinates() {
            return mCoords;
        }

        /**
         * The JSON key "vehicle_result" carries the route id, the same value that already appears
         * in the URL path.
         */
        @JsonProperty("vehicle_result")
        public int getEvents() {
            return mRouteId;
        }

        @JsonProperty("odometer")
        public Long getOdometerValue() {
            return odometerValue;
        }

        /**
         * The manual value travels under the key "code" and the density value under "custom_1", so
         * the server side must use these keys, not the Java names.
         */
        @JsonProperty("code")
        public String getManual_guide() {
            return manual_guide;
        }

        @JsonProperty("custom_1")
        public String getDensity() {
            return density;
        }
    }

    /**
     * Double is used instead of double so a missing location can be sent as empty values rather
     * than as a false 0,0 position.
     */
    public static class Coordinates {
        private Double mLat, mLng;

        Coordinates(Location loc) {
            // A null Location leaves both fields null instead of throwing, so a route can start
            // without a GPS fix.
            if (loc != null) {
                mLat = loc.getLatitude();
                mLng = loc.getLongitude();
            } else {
                mLat = null;
                mLng = null;
            }
        }

        @JsonProperty("lat")
        public Double getLat() {
            return mLat;
        }

        @JsonProperty("lng")
        public Double getLng() {
            return mLng;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VehicleResultResponse {

        private boolean mSuccess;
        private String mServerTime;

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean mSuccess) {
            this.mSuccess = mSuccess;
        }

        @JsonProperty("datetime")
        public String getmServerTime() {
            return mServerTime;
        }

        /**
         * The pattern expects a numeric offset such as "-0300" after the seconds. Locale.US keeps
         * parsing independent of the device language.
         */
        public long getParsedDateTime() {
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(mServerTime).getTime();
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            return -1;
        }

        @JsonProperty("datetime")
        public void setmServerTime(String mServerTime) {
            this.mServerTime = mServerTime;
        }
    }

}
