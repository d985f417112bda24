/*
 * Sends a PUT to the offline POD endpoint carrying a batch of addresses together with a scenario
 * id and a vehicle id. The constructor only stores its inputs. buildRequest later wraps them in a
 * PodRequest, serializes it with getBody, fills the cached active vehicle's organization id into
 * the URL template, and passes the JSON to an authenticated Jackson request whose listeners come
 * from the base class. The response type declares no fields, so the reply body is accepted but
 * none of it is kept.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class PodApi extends AbstractApi<PodApi.PodRequest, PodApi.PodResponse> {

    private Context mContext;
    private ArrayList<Address> mAddresses;
    private int mScenarioId;
    private int mVehicleId;

    public PodApi(Context context, ArrayList<Address> addresses, int scenarioId, int vehicleId) {
        mContext = context;
        mAddresses = addresses;
        mScenarioId = scenarioId;
        mVehicleId = vehicleId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PodResponse {

    }

    /**
     * Serializes with a fresh ObjectMapper through the annotated PodRequest getters, giving
     * {"addresses": [...], "vehicle_id": n, "scenario_id": n}. On a JsonProcessingException it
     * returns null instead of throwing.
     */
    public String getBody(PodApi.PodRequest request) {
        final ObjectMapper mapper = new ObjectMapper();
        String jsonInString = null;
        try {
            jsonInString = mapper.writeValueAsString(request);
            Log.i("tag", jsonInString);
        } catch (JsonProcessingException e) {
            return null;
        }
        return jsonInString;
    }

    @Override
    public Request buildRequest() {
        PodRequest request = new PodRequest(mAddresses, mScenarioId, mVehicleId);

        // The organization id is read from the session cache at build time, so an active vehicle
        // must be cached before this request is built.
        String pod_url = String.format(API.OFFLINE_POD.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());

        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.PUT, pod_url, PodResponse.class, getBody(request), getListener(), getErrorListener());
    }

    public static class PodRequest {

        private ArrayList<Address> mPendingAddresses;
        private int mScenarioId;
        private int mVehicleId;

        public PodRequest(ArrayList<Address> addresses, int scenario_id, int vehicle_id) {
            mPendingAddresses = addresses;
            mScenarioId = scenario_id;
            mVehicleId = vehicle_id;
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

}
