/*
 * Fetches the scenarios for the vehicle's organization on a background thread and hands the
 * results to a listener on the main thread. On an OK status the scenario array is copied into the
 * task's list. App settings from the response, when present, are stored in SessionCache and kept
 * for the listener. Scenarios absent from the new list are cleared from ScenarioCache, and any
 * messages are collected. A message string is chosen in every case, and the API status is passed
 * through unchanged.
 */
package com.evnetra.drivin.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Message;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.apis.ScenariosApi;
import com.evnetra.drivin.app.session.ScenarioCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.util.ArrayList;
import java.util.Collections;

public class ScenarioTask extends AsyncTask<Void, Void, DrivinErrorManager.Status> {


    public static final String TAG = "fragment_scenario_task";
    private Context mContext;

    private Vehicle mVehicle;
    private ArrayList<Scenario> mScenarios;

    private ScenariosTaskFragmentListener mListener;

    private String mMessage;

    private AppSettings appSettings;
    private ArrayList<Message> messages = new ArrayList<>();

    public ScenarioTask(Context context, Vehicle vehicle, ScenariosTaskFragmentListener scenariosTaskFragmentListener) {
        this.mContext = context;
        this.mVehicle = vehicle;
        mScenarios = new ArrayList<>();
        mListener = scenariosTaskFragmentListener;
    }

    @Override
    protected DrivinErrorManager.Status doInBackground(Void... params) {
        TaskResponse<ScenariosApi.ScenariosResponse> responseTaskResponse = ScenariosApi.executeScenarios(mContext, mVehicle.getOrganizationId());

        if(responseTaskResponse.getTaskStatus() == DrivinErrorManager.Status.OK) {
            ScenariosApi.ScenariosResponse scenariosResponse = responseTaskResponse.getResponse().getBody();
            // Collections.addAll copies the scenario array into mScenarios, so the response must
            // contain a non-null array.
            Collections.addAll(mScenarios, scenariosResponse.getScenarios());
            SessionCache sessionCache = SessionCache.getCache(mContext);
            if(scenariosResponse.getAppSettings() != null) {
                sessionCache.setAppSettings(scenariosResponse.getAppSettings());
                appSettings = scenariosResponse.getAppSettings();
            }
            // Runs after mScenarios is filled, so the cache is pruned against the freshly received
            // list.
            ScenarioCache.getCache(mContext).clearCacheOfScenariosNotInList(mScenarios);
            if(scenariosResponse.getMessages() != null)
                Collections.addAll(messages, scenariosResponse.getMessages());
        }

        // The response message is used when present. Otherwise the UNKNOWN_ERROR text is used,
        // even when the status is OK.
        if(responseTaskResponse.getResponse() != null && responseTaskResponse.getResponse().getMessage() != null) {
            mMessage = responseTaskResponse.getResponse().getMessage();
        } else {
            mMessage = DrivinErrorManager.Status.UNKNOWN_ERROR.getStatusMessage();
        }

        return responseTaskResponse.getTaskStatus();
    }

    @Override
    protected void onPostExecute(final DrivinErrorManager.Status status) {
        // With no listener the result is not delivered or kept.
        if(mListener != null) {
            // appSettings is null when the call failed or the response carried no settings.
            // messages stays empty in the same cases.
            mListener.onTaskCompleteScenariosTask(status, mVehicle, mScenarios, appSettings, mMessage, messages);
        }
    }

    @Override
    protected void onPreExecute() {

    }

    public interface ScenariosTaskFragmentListener {
        void onTaskCompleteScenariosTask(DrivinErrorManager.Status status, Vehicle vehicle, ArrayList<Scenario> scenarios, AppSettings appSettings,
                                         String mMessage, ArrayList<Message> messages);
    }
}
