/*
 * Sends one address scenario to the server as an authenticated POST. Unlike the route uploads it
 * takes the organization id from its caller instead of SessionCache and adds no user query
 * parameter. buildRequest formats the organization into the non-v3 URL, serializes the scenario
 * with its own getBody helper and attaches the listeners or future set beforehand.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetra.drivin.app.model.AddressScenario;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;

public class AddressScenarioApi extends AbstractApi<AddressScenarioApi.AddressScenarioRequest, AddressScenarioApi.AddressScenarioResponse> {

    private Context mContext;
    private int mOrganization;
    private AddressScenario mAddressScenario;

    public AddressScenarioApi(Context context, AddressScenario addressScenario, int organization) {
        super();
        mContext = context;
        mAddressScenario = addressScenario;
        mOrganization = organization;
    }

    /**
     * Works like getBodyAsJson but accepts the wrapper type directly: a fresh ObjectMapper per
     * call, and null when serialization throws.
     */
    public String getBody(AddressScenarioRequest addressScenarioRequest) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String body = mapper.writeValueAsString(addressScenarioRequest);
            return body;
        } catch (JsonProcessingException e) {
            // can't serialize
            return null;
        }
    }

    @Override
    public Request buildRequest() {
        // getUrl(mContext, false) selects the regular path; the organization id is then inserted
        // by String.format.
        String url = String.format(API.ADDRESS_SCENARIO_UPDATE.getUrl(mContext, false), mOrganization);
        String body = getBody(new AddressScenarioRequest(mAddressScenario));
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url, AddressScenarioResponse.class, body, getListener(), getErrorListener());
    }

    public static class AddressScenarioRequest {

        private AddressScenario mAddressScenario;

        public AddressScenarioRequest(AddressScenario addressScenario) {
            mAddressScenario = addressScenario;
        }

        /**
         * The body becomes an object whose "address_scenario" key holds the serialized scenario.
         */
        @JsonProperty("address_scenario")
        public AddressScenario getAddressScenario() {
            return mAddressScenario;
        }

    }

    /**
     * Only "success" is read from the reply; other keys are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddressScenarioResponse {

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
