/*
 * Fetches the route assigned to a vehicle within a scenario, together with the settings and the
 * reason and event-type catalogs delivered alongside it. executeRoutes is the entry point: it
 * builds a RoutesApi from the vehicle's organization id and the scenario id and passes it to the
 * NetworkManager's fetch, which returns a TaskResponse. buildRequest issues an authenticated GET
 * with no body, and Jackson fills RoutesResponse from the reply through its accessors.
 * RoutesRequest wraps a Route under the key "route" for serialization.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.tasks.TaskResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RoutesApi extends AbstractApi<Void, RoutesApi.RoutesResponse> {

    private Context mContext;
    private int mOrganizationId;
    private int mScenarioId;

    /**
     * The vehicle is used twice: its organization id goes into the URL path, and the vehicle
     * itself is kept so buildRequest can read its email.
     */
    public static TaskResponse<RoutesApi.RoutesResponse> executeRoutes(Context context, Vehicle vehicle, Scenario scenario) {
        RoutesApi routesApi = new RoutesApi(context, vehicle.getOrganizationId(), scenario.getId(), vehicle);
        return NetworkManager.getNetworkManager(context).fetch(routesApi);
    }

    private final Vehicle vehicle;

    public RoutesApi(Context context, int organizationId, int scenarioId, Vehicle vehicle) {
        mContext = context;
        mOrganizationId = organizationId;
        mScenarioId = scenarioId;
        this.vehicle = vehicle;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public Request buildRequest() {
        // The vehicle email is URI-encoded before it is appended as the user query parameter, so
        // characters such as "@" or "+" are escaped rather than breaking the query string.
        String url = API.ROUTE_LIST.getUrl(mContext, mOrganizationId, mScenarioId) + "?user=" + Uri.encode(vehicle.getEmail());
        Log.i("ROUTE API", "buildRequest: " + url);
        return new JacksonAuthenticatedRequest<>(mContext,
                Request.Method.GET, url,
                RoutesResponse.class, null, getListener(), getErrorListener());
    }

    /**
     * ignoreUnknown lets the reply carry keys this class does not map without failing
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RoutesResponse {
        private ArrayList<Reason> mReasons;
        /**
         * These defaults stand when the reply omits the key: GPS tracking stays on and the stop
         * thresholds stay at zero.
         */
        private boolean mUseGPSTracker = true;
        private int mStopTime = 0;
        private int mStopArea = 0;
        private int mKnownStopArea = 0;
        private ArrayList<EventType> mEventTypes;
        private ArrayList<Reason> mReasonsApproved;
        private ArrayList<Reason> mReasonsGiveReceive;
        private ArrayList<Reason> mReasonsAuthVisit;
        private Route mRoute;
        private AppSettings mAppSettings;
        private String mServerTime;
        private int mMinutsOffline;

        /**
         * These fields have no annotations, so Jackson maps them by accessor name, which yields
         * JSON keys such as "message_title", "drivin_reasons" and "all_event_types" that match the
         * field names.
         */
        private String message_title;
        private String message;
        private ArrayList<Reason> drivin_reasons;
        private ArrayList<Reason> all_reasons;
        private ArrayList<EventType> drivin_event_types;
        private ArrayList<EventType> all_event_types;

        public ArrayList<EventType> getDrivin_event_types() {
            return drivin_event_types;
        }

        public void setDrivin_event_types(ArrayList<EventType> drivin_event_types) {
            this.drivin_event_types = drivin_event_types;
        }

        public ArrayList<Reason> getAll_reasons() {
            return all_reasons;
        }

        public void setAll_reasons(ArrayList<Reason> all_reasons) {
            this.all_reasons = all_reasons;
        }

        public String getMessage_title() {
            return message_title;
        }

        public void setMessage_title(String message_title) {
            this.message_title = message_title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public ArrayList<Reason> getDrivin_reasons() {
            return drivin_reasons;
        }

        public void setDrivin_reasons(ArrayList<Reason> drivin_reasons) {
            this.drivin_reasons = drivin_reasons;
        }

        public ArrayList<EventType> getAll_event_types() {
            return all_event_types;
        }

        public void setAll_event_types(ArrayList<EventType> all_event_types) {
            this.all_event_types = all_event_types;
        }

        @JsonProperty(value = "reasons")
        public ArrayList<Reason> getReasons() {
            return mReasons;
        }

        @JsonProperty(value = "reasons")
        public void setReasons(ArrayList<Reason> reasons) {
            mReasons = reasons;
        }

        /**
         * The annotation on both the getter and the setter ties the "track" key to mUseGPSTracker.
         * Without it, Jackson would derive the key "useGpsTracker" from the accessor names.
         */
        @JsonProperty(value = "track")
        public boolean getUseGpsTracker() {
            return mUseGPSTracker;
        }

        @JsonProperty(value = "track")
        public void setUseGpsTracker(boolean useGpsTracker) {
            mUseGPSTracker = useGpsTracker;
        }

        @JsonProperty(value = "stop_time")
        public int getStopTime() {
            return mStopTime;
        }

        @JsonProperty(value = "stop_time")
        public void setStopTime(int stopTime) {
            mStopTime = stopTime;
        }

        @JsonProperty(value = "stop_area")
        public int getStopArea() {
            return mStopArea;
        }

        @JsonProperty(value = "stop_area")
        public void setStopArea(int stopArea) {
            mStopArea = stopArea;
        }

        @JsonProperty(value = "reasons_approved")
        public ArrayList<Reason> getReasonsApproved() {
            return mReasonsApproved;
        }

        @JsonProperty(value = "reasons_approved")
        public void setReasonsApproved(ArrayList<Reason> mReasonsApproved) {
            this.mReasonsApproved = mReasonsApproved;
        }

        @JsonProperty(value = "route")
        public Route getRoute() {
            return mRoute;
        }

        @JsonProperty(value = "route")
        public void setRoute(Route route) {
            mRoute = route;
        }

        /**
         * The "app_settings" key is exposed through accessors named getMenuSettings and
         * setMenuSettings, and the annotation keeps the JSON key independent of those names.
         */
        @JsonProperty(value = "app_settings")
        public AppSettings getMenuSettings() {
            return mAppSettings;
        }

        @JsonProperty(value = "app_settings")
        public void setMenuSettings(AppSettings appSettings) {
            mAppSettings = appSettings;
        }

        /**
         * The server time is kept as the raw string, and getParsedDateTime converts it on demand.
         */
        @JsonProperty(value = "datetime")
        public String getmServerTime() {
            return mServerTime;
        }

        @JsonProperty(value = "stop_known_area")
        public int getmKnownStopArea() {
            return mKnownStopArea;
        }

        @JsonProperty(value = "stop_known_area")
        public void setmKnownStopArea(int mKnownStopArea) {
            this.mKnownStopArea = mKnownStopArea;
        }

        /**
         * JsonIgnore keeps this computed value out of serialized output, where Jackson would
         * otherwise emit it as "parsedDateTime".
         */
        @JsonIgnore
        public long getParsedDateTime() {
            // The pattern expects a numeric zone offset after the seconds, written without a
            // colon, such as -0300. A new formatter is built on each call.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            try {
                // Returns epoch milliseconds. If the string does not match, parse throws
                // ParseException, and if mServerTime is null, the resulting exception is caught by
                // the general handler. Both cases fall through to -1, so callers must treat -1 as
                // no usable server time.
                return format.parse(mServerTime).getTime();

            } catch (ParseException pex) {
                pex.printStackTrace();
            } catch (Exception pex) {
                pex.printStackTrace();
            }
            return -1;
        }

        @JsonProperty(value = "datetime")
        public void setmServerTime(String mServerTime) {
            this.mServerTime = mServerTime;
        }

        /**
         * "offline_alert" is an integer taken as-is from the reply, and it stays at zero when the
         * key is absent.
         */
        @JsonProperty(value = "offline_alert")
        public int getmMinutsOffline() {
            return mMinutsOffline;
        }

        @JsonProperty(value = "offline_alert")
        public void setmMinutsOffline(int mMinutsOffline) {
            this.mMinutsOffline = mMinutsOffline;
        }

        @JsonProperty(value = "reasons_give_receive")
        public ArrayList<Reason> getmReasonsGiveReceive() {
            return mReasonsGiveReceive;
        }

        @JsonProperty(value = "reasons_give_receive")
        public void setmReasonsGiveReceive(ArrayList<Reason> mReasonsGiveReceive) {
            this.mReasonsGiveReceive = mReasonsGiveReceive;
        }

        /**
         * Each reason and event-type list stays null, not empty, when its key is absent from the
         * reply, because the setter is never called.
         */
        @JsonProperty(value = "reasons_authorization_visit")
        public ArrayList<Reason> getmReasonsAuthVisit() {
            return mReasonsAuthVisit;
        }

        @JsonProperty(value = "reasons_authorization_visit")
        public void setmReasonsAuthVisit(ArrayList<Reason> mReasonsAuthVisit) {
            this.mReasonsAuthVisit = mReasonsAuthVisit;
        }

        @JsonProperty(value = "event_types")
        public ArrayList<EventType> getmEventTypes() {
            return mEventTypes;
        }

        @JsonProperty(value = "event_types")
        public void setmEventTypes(ArrayList<EventType> mEventTypes) {
            this.mEventTypes = mEventTypes;
        }

    }

    /**
     * Wraps a Route so it serializes as {"route": {...}}.
     */
    public static class RoutesRequest {

        private Route mEvents;

        public RoutesRequest(Route events) {
            mEvents = events;
        }

        @JsonProperty("route")
        public Route getEvents() {
            return mEvents;
        }
    }

}
