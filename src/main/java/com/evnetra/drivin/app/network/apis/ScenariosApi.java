/*
 * Loads the scenarios of an organization, with app settings and messages, for the user of the
 * cached active vehicle. The URL and HTTP method are fixed in the constructor. buildRequest adds a
 * JSON body only when the method is PUT, wrapping mScenario in a ScenariosRequest.
 * executeScenarios constructs the call and passes it to the NetworkManager's fetch, which returns
 * a TaskResponse.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Message;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.TaskResponse;

public class ScenariosApi extends AbstractApi<Void, ScenariosApi.ScenariosResponse> {

    private Context mContext;
    private int mOrganizationId;
    private String mUrl;
    private int mMethod;

    private Scenario mScenario;

    public static TaskResponse<ScenariosResponse> executeScenarios(Context context, int organizationId) {
        ScenariosApi scenariosApi = new ScenariosApi(context, organizationId);
        return NetworkManager.getNetworkManager(context).fetch(scenariosApi);
    }

    public ScenariosApi(Context context, int organizationId) {
        mContext = context;
        mOrganizationId = organizationId;

        // The active vehicle is read from the session cache at construction time, so it must be
        // set before an instance is created. Its email is URI-encoded as the user query parameter.
        mUrl = API.SCENARIO_LIST.getUrl(mContext, organizationId) + "?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveVehicle().getEmail());
        mMethod = Request.Method.GET;
    }

    /**
     * Serializes with a fresh ObjectMapper, giving {"scenario": {...}}, and returns null when
     * serialization fails.
     */
    public String getBody(ScenariosRequest request) {
        final ObjectMapper mapper = new ObjectMapper();
        String jsonInString = null;
        try {
            jsonInString = mapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            return null;
        }
        return jsonInString;
    }


    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public Request buildRequest() {
        // The constructor sets the method to GET, so body stays null and the request carries no
        // payload unless mMethod is PUT.
        String body = null;

        if (mMethod == Request.Method.PUT) {
            body = getBody(new ScenariosRequest(mScenario));
        }
        return new JacksonAuthenticatedRequest<>(mContext, mMethod, mUrl, ScenariosResponse.class, body, getListener(), getErrorListener());
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScenariosResponse {

        private Scenario[] mScenarios;
        private AppSettings appSettings;

        /**
         * "messages" has no annotation, so Jackson binds it through getMessages and setMessages
         * under the same key. It stays null when the key is absent.
         */
        private Message [] messages;

        @JsonProperty(value = "scenarios")
        public Scenario[] getScenarios() {
            return mScenarios;
        }

        @JsonProperty(value = "scenarios")
        public void setScenarios(Scenario[] scenarios) {
            mScenarios = scenarios;
        }

        @JsonProperty(value = "app_settings")
        public AppSettings getAppSettings() {
            return appSettings;
        }

        @JsonProperty(value = "app_settings")
        public void setAppSettings(AppSettings appSettings) {
            this.appSettings = appSettings;
        }

        public Message[] getMessages() {
            return messages;
        }

        public void setMessages(Message[] messages) {
            this.messages = messages;
        }
    }

    public static class ScenariosRequest {

        private Scenario mEvents;

        public ScenariosRequest(Scenario events) {
            mEvents = events;
        }

        @JsonProperty("scenario")
        public Scenario getEvents() {
            return mEvents;
        }

    }

}
