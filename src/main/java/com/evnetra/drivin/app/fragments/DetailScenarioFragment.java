/*
 * Shows a summary of the first cached route for a scenario and vehicle passed in as arguments:
 * locations, orders, units, distance, time, plate, driver and start date. Depending on app
 * settings and whether the route is already accepted, it offers either a continue button that
 * opens RoutesActivity, or accept and reject buttons. Each of those asks for confirmation, then
 * posts the choice to the accept_route API while a progress dialog shows. Accepting continues to
 * the route; rejecting finishes the activity with RESULT_OK. The activity is closed at once when
 * there is no scenario or route.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragmento para mostrar los detalles de una ruta
 */

public class DetailScenarioFragment extends Fragment {
    public static final String TAG = DetailScenarioFragment.class.getSimpleName();
    /**
     * Argument keys that the creator must fill with Parcelable Vehicle and Scenario objects.
     */
    public static final String KEY_VEHICLE = "vehicle";
    public static final String KEY_SCENARIO = "scenario";
    private Vehicle mVehicle;
    private Scenario mScenario;
    private ArrayList<Route> mRouteList;
    private TextView mPlanName;
    private TextView mTextLocations;
    private TextView mTextOrders;
    private TextView mTextVolume;
    private TextView mTextKilometres;
    private TextView mTextEstimatedTime;
    private TextView mTextDate;
    private SimpleDateFormat mDateFormat;
    private Button mContinueLayoutButton;
    private Button mButtonCancel;
    private Button mButtonAccept;
    private View layout_buttons;
    private CustomProgressDialog customProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments are required; the route list comes from the shared session cache, not from the
        // bundle.
        Bundle bundle = getArguments();
        SessionCache cache = SessionCache.getCache(getActivity());

        mVehicle = bundle.getParcelable(KEY_VEHICLE);
        mRouteList = cache.getRouteList();
        mScenario = bundle.getParcelable(KEY_SCENARIO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_scenario,
                container, false);

        // Without a scenario or any route there is nothing to show, so the activity is closed and
        // the bare layout returned; onResume then skips its setup because the buttons were never
        // bound.
        if (mScenario == null || mRouteList.size() == 0) {
            getActivity().finish();
            return rootView;
        }


        this.customProgressDialog = new CustomProgressDialog();

        // Only the first route in the cached list is summarized.
        Route routePlan = mRouteList.get(0);

        mPlanName = rootView.findViewById(R.id.text_plan_name);
        mPlanName.setText(mScenario.getDescription());

        mTextLocations = rootView.findViewById(R.id.text_locations);
        mTextLocations.setText(String.valueOf(routePlan.getTotal_addresses()));

        mTextOrders = rootView.findViewById(R.id.text_orders);
        mTextOrders.setText(String.valueOf(routePlan.getTotal_orders()));

        mTextVolume = rootView.findViewById(R.id.text_volume);
        // Keeps the text before the first dot, so a sum printed as 12.5 shows as 12.
        mTextVolume.setText(String.valueOf(routePlan.getSumUnits1()).substring(0, String.valueOf(routePlan.getSumUnits1()).indexOf(".")));

        mTextKilometres = rootView.findViewById(R.id.text_kilometres);
        // Divided by 1000 for the kilometres field, and the time below by 60 for the hours field.
        mTextKilometres.setText(String.valueOf(routePlan.getTotal_distance()/1000));

        TextView mVehiclePlate = rootView.findViewById(R.id.lblVehiclePlate);
        mVehiclePlate.setText(mVehicle.getLicensePlate());

        TextView mDriverName = rootView.findViewById(R.id.txt_full_name);
        // Falls back to a "not specified" label when the vehicle has no full name.
        mDriverName.setText(mVehicle.getFullName() != null ? mVehicle.getFullName() : getString(R.string.not_specified));

        mTextEstimatedTime = rootView.findViewById(R.id.text_estimated_time);
        mTextEstimatedTime.setText(String.valueOf(routePlan.getTotal_time()/60) + " Hr");

        // Placeholders shown when the start time cannot be parsed.
        String dayOfMonthText = "?";
        String monthText = "???";

        // Parses UTC timestamps with milliseconds and a literal Z; the calendar then uses the
        // device time zone, so the day shown can differ from the UTC day near midnight.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateFormat = fmt;
        Calendar calendar;
        try {
            Date date = fmt.parse(routePlan.getStart_time());
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            dayOfMonthText = calendar.get(Calendar.DAY_OF_MONTH) + "";
            // The month is the short name in the app's configured locale, in upper case.
            monthText = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, getActivity().getResources().getConfiguration().locale)
                    .toUpperCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mTextDate = rootView.findViewById(R.id.text_date);
        mTextDate.setText(dayOfMonthText + " " + monthText);

        mContinueLayoutButton = rootView.findViewById(R.id.layout_continue_button);
        mButtonCancel = rootView.findViewById(R.id.mButtonCancel);
        mButtonAccept = rootView.findViewById(R.id.mButtonAccept);
        mContinueLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueToRoute();
            }
        });

        layout_buttons = rootView.findViewById(R.id.layout_buttons);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when onCreateView returned early.
        if (mContinueLayoutButton == null) {
            return;
        }
        setvisibilityButtonsAcceptRoute();
    }

    /**
     * Shows only the continue button when route acceptance is turned off or the first route is
     * already accepted; otherwise hides it and wires the accept and reject buttons, each of which
     * opens a confirmation dialog first.
     */
    private void setvisibilityButtonsAcceptRoute() {
        SessionCache cache = SessionCache.getCache(getActivity());
        if (!cache.getAppSettings().isAllow_accept_route() || cache.getRouteList().get(0).isIs_accepted()) {
            mContinueLayoutButton.setVisibility(View.VISIBLE);
            layout_buttons.setVisibility(View.GONE);
            return;
        }

        mContinueLayoutButton.setVisibility(View.GONE);
        layout_buttons.setVisibility(View.VISIBLE);

        mButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogAcceptRoute(getString(R.string.sure_accept_route) + "\n\n" + mScenario.getDescription(), true);
            }
        });
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogAcceptRoute(getString(R.string.sure_reject_route) + "\n\n" + mScenario.getDescription(), false);
            }
        });
    }

    /**
     * The positive button calls the API with the given choice; cancelling does nothing.
     */
    private void showDialogAcceptRoute(String message, final boolean acceptRoute) {
        YesNoDialogFragment.newInstance(getString(R.string.title_dialog_drivin), message, new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                callAcceptRouteApi(acceptRoute);
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }, getString(R.string.accept), getString(R.string.cancel)).show(getFragmentManager(), "");
    }

    /**
     * Sends {"is_accepted": true or false} for the active vehicle's organization and the first
     * cached route.
     */
    private void callAcceptRouteApi(final boolean acceptRoute) {
        customProgressDialog.show(getFragmentManager(), "custom");
        SessionCache cache = SessionCache.getCache(getActivity());
        JsonObject jsonObject = new JsonObject();
        int organizationId = cache.getActiveVehicle().getOrganizationId();
        int routeId = cache.getRouteList().get(0).getId();
        jsonObject.addProperty("is_accepted", acceptRoute);
        ApiUtils.obtenerCliente(getActivity(), true).accept_route(organizationId, routeId, jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                // The progress dialog is closed first in every case; if the fragment has been
                // detached when the response arrives, nothing else happens.
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    if (acceptRoute) {
                        continueToRoute();
                    } else {
                        sendResultFinish();
                    }
                } else {
                    // A response outside the 2xx range only shows its HTTP code, and the screen
                    // stays as it was.
                    Toast.makeText(getActivity(), "Error " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failures are only logged; the user just sees the progress dialog close.
                customProgressDialog.dismissDialog();
                Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                t.printStackTrace();
            }
        });
    }

    /**
     * A rejection returns RESULT_OK to the caller and closes the activity.
     */
    private void sendResultFinish() {
        Intent returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /**
     * Opens the route screen with the same vehicle and scenario.
     */
    public void continueToRoute() {
        startActivity(RoutesActivity.getIntent(getActivity(), mVehicle, mScenario));
    }
}
