/*
 * Asks the server to recalculate one route after its stops have been reordered, sending a PUT with
 * one entry per address. buildRequest builds the URL from the active vehicle's organization id and
 * the route id. It then turns the address list, in its current order, into CustomResult triples of
 * old position, new position and vehicle result id, and serializes them under "results" through
 * the base class's getBodyAsJson. The reply is read into RecalculateResponse, which keeps a
 * success flag and a message.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class RecalculateApi extends AbstractApi<RecalculateApi.RecalculateRequest, RecalculateApi.RecalculateResponse> {

    private static final String TAG = "Drivin Network";

    private Context mContext;
    private ArrayList<Address> mAddresses;
    private int mRouteId;

    public RecalculateApi(Context context, ArrayList<Address> addresses, int routeId) {
        mContext = context;
        mAddresses = addresses;
        mRouteId = routeId;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public Request buildRequest() {
        // With route id 42, "/42/recalculate" is appended to the formatted base URL. The
        // organization id comes from the cached active vehicle, which must exist when this runs.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId()) + "/" + String.valueOf(mRouteId) + "/recalculate";
        ArrayList<CustomResult> results = new ArrayList<>();
        // New positions follow list order but restart at zero whenever an address reports stored
        // position 0, so each run that begins at position 0 is numbered separately. For positions
        // [0, 3, 1, 0, 2] the (old, new) pairs are (0,0), (3,1), (1,2), (0,0), (2,1).
        int pos_counter = 0;
        for (int i = 0; i < mAddresses.size(); i++) {
            Address address = mAddresses.get(i);
            if (address.getPosition() == 0)
                pos_counter = 0;
            results.add(new CustomResult(address.getPosition(), pos_counter, address.getVRT()));
            pos_counter++;
        }
        String request_body = getBodyAsJson(new RecalculateRequest(results.toArray(new CustomResult[results.size()])));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.PUT, url, RecalculateResponse.class, request_body, getListener(), getErrorListener());
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RecalculateResponse {

        private boolean mSuccess;
        /**
         * This field has no annotation, so Jackson binds it through getMessage and setMessage
         * under the key "message".
         */
        private String message;

        @JsonProperty(value = "success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty(value = "success")
        public void setSuccess(boolean mSuccess) {
            this.mSuccess = mSuccess;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public static class RecalculateRequest {

        private CustomResult[] mResults;

        public RecalculateRequest(CustomResult[] r) {
            mResults = r;
        }

        @JsonProperty("results")
        public CustomResult[] getResults() {
            return mResults;
        }
    }

    public static class CustomResult {

        private int mOldPosition;
        private int mNewPosition;
        private int mVRT;

        public CustomResult(int oldPosition, int newPosition, int vrt_id) {
            mOldPosition = oldPosition;
            mNewPosition = newPosition;
            mVRT = vrt_id;
        }

        @JsonProperty("old_position")
        public int getOldPosition() {
            return mOldPosition;
        }

        @JsonProperty("new_position")
        public int getNewPosition() {
            return mNewPosition;
        }

        @JsonProperty("vehicle_result_id")
        public int getVRT() {
            return mVRT;
        }
    }

}
