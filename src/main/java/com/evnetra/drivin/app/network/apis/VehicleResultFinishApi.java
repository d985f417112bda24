/*
 * Sends a PUT that finishes a route: a closing comment, odometer, next-availability time and
 * finish code, the current position, and a batch of addresses with scenario and vehicle ids.
 * buildRequest builds the organization-scoped URL ending in the route id and "/finish", then
 * passes every stored value to VehicleResultFinishRequest. That class splits them into three JSON
 * sections: "vehicle_result", "coordinates" and "realm_data". The reply exposes only a success
 * flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class VehicleResultFinishApi extends AbstractApi<VehicleResultFinishApi.VehicleResultFinishRequest,
        VehicleResultFinishApi.VehicleResultFinishResponse> {

    private static final String TAG = "Drivin Network";
    private String mComment;
    private Location mlocation;
    private int mRouteId,vehicleId;
    private Context mContext;
    private ArrayList<Address> addresses_to_update;
    private int mScenarioId;
    private Long odometerValue;
    private final String timestampNextAvailability, finish_code;

    /**
     * The location must not be null. VehicleResultFinishRequest reads its latitude and longitude
     * directly, so a null here throws when buildRequest runs, not in this constructor.
     */
    public VehicleResultFinishApi(Context context, int routeId, String comment, ArrayList<Address> addresses_to_update, int scenarioId, int vehicleId, Location mlocation, Long odometerValue, String timestamp, String finish_code) {
        mContext = context;
        mRouteId = routeId;
        mComment = comment;
        this.addresses_to_update = addresses_to_update;
        mScenarioId = scenarioId;
        this.vehicleId = vehicleId;
        this.mlocation = mlocation;
        this.odometerValue = odometerValue;
        this.timestampNextAvailability = timestamp;
        this.finish_code = finish_code;
    }

    @Override
    public Request buildRequest() {
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext)
                .getActiveVehicle().getOrganizationId()) + "/" + String.valueOf(mRouteId) + "/finish";
        // Argument order must match the nested request's constructor, and several of its
        // parameters share types (int, String). A swap, for example scenarioId and vehicleId,
        // would still compile and send wrong values.
        String body = getBodyAsJson(new VehicleResultFinishRequest(mRouteId, mComment, addresses_to_update,mScenarioId, vehicleId, mlocation, odometerValue, timestampNextAvailability, finish_code));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.PUT, url, VehicleResultFinishResponse.class, body,
                getListener(), getErrorListener());
    }

    /**
     * This class takes raw coordinates, not a Location, and has no null branch. It is separate
     * from VehicleResultApi.Coordinates, which does handle a missing location.
     */
    public static class Coordinates {
        private Double mLat, mLng;

        Coordinates(Double lat, Double lng) {
            mLat = lat;
            mLng = lng;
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

    /**
     * The routeId stored here has no getter, so only the comment, odometer, availability time and
     * finish code are exposed for serialization.
     */
    public static class CustomVehicleResult {

        private String mComment, timestampNextAvailability, finish_code;
        private int mRouteId;
        private Long odometerValue;

        public CustomVehicleResult(int routeId, String comment, Long odometerValue, String timestamp, String finish_code) {
            mRouteId = routeId;
            mComment = comment;
            this.odometerValue = odometerValue;
            this.timestampNextAvailability = timestamp;
            this.finish_code = finish_code;
        }
        /**
         * This getter has no explicit JSON key, so the name under which finish_code is sent
         * depends on the mapper's getter naming.
         */
        public String getFinish_code(){ return finish_code;}

        @JsonProperty("comment")
        public String getComment() {
            return mComment;
        }

        @JsonProperty("odometer")
        public Long getOdometerValue() {
            return odometerValue;
        }

        /**
         * The next-availability timestamp is passed through as the caller's string; it is not
         * parsed or checked here.
         */
        @JsonProperty("time_availability")
        public String getTimestampNextAvailability() {
            return timestampNextAvailability;
        }
    }

    /**
     * Groups the addresses to update with the scenario and vehicle ids they belong to; it is sent
     * under the "realm_data" key.
     */
    public static class PodData {

        private ArrayList<Address> mPendingAddresses;
        private int mVehicleId, mScenarioId;

        public PodData(ArrayList<Address> pendingAddresses, int scenarioId, int vehicleId) {
            mPendingAddresses = pendingAddresses;
            mScenarioId = scenarioId;
            mVehicleId = vehicleId;
        }

        @JsonProperty("addresses")
        public ArrayList<Address> getAddressScenarios() {
            return mPendingAddresses;
        }

        @JsonProperty("vehicle_id")
        public int getVehicleId() {
            return mVehicleId;
        }

        @JsonProperty("scenario_id")
        public int getScenarioId() {
            return mScenarioId;
        }

    }

    public static class VehicleResultFinishRequest {

        private CustomVehicleResult mVehicleResult;
        private Coordinates mCoords;
        private final PodData mPodData;

        public VehicleResultFinishRequest(int routeId, String comment, ArrayList<Address> addresses,
                                          int scenarioId, int vehicleId, Location location, Long odometerValue, String timestamp, String finish_code) {
            mVehicleResult = new CustomVehicleResult(routeId, comment, odometerValue, timestamp, finish_code);
            // This line needs a non-null Location; this is where the constructor's null rule is
            // enforced.
            mCoords = new Coordinates(location.getLatitude(), location.getLongitude());
            mPodData = new PodData(addresses, scenarioId, vehicleId);
        }

        @JsonProperty("coordinates")
        public Coordinates getCoordinates() {
            return mCoords;
        }

        @JsonProperty("vehicle_result")
        public CustomVehicleResult getVehicleResult() {
            return mVehicleResult;
        }

        @JsonProperty("realm_data")
        public PodData getmPodData() {
            return mPodData;
        }


    }

    /**
     * Only "success" is mapped; any other reply fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VehicleResultFinishResponse {

        private boolean mSuccess;

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean mSuccess) {
            this.mSuccess = mSuccess;
        }
    }

}
