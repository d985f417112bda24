/*
 * Shows the vehicle's driver name and plate above two tabs, visits and events, and passes the
 * host's commands on to those tabs. The vehicle and scenario come from the arguments under
 * KEY_VEHICLE and KEY_SCENARIO and are handed on to the visits tab. Almost every public method
 * delegates to visitsFragment, and OnEventsUpdated to the events tab. Both are set in
 * onCreateView, so these methods need the view to have been created first.
 */
package com.evnetra.drivin.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.ViewPagerAdapter;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;

import java.util.ArrayList;

public class RoutesFragment extends Fragment {

    public static final String TAG = "fragment_routes";
    private TextView txtTruck;

    private TabLayout tabLayout;
    private TextView mTextView_refreshedMessage;

    private ViewPager viewPager;
    /**
     * Public so the host can reach the events tab directly; it is replaced in onCreateView by a
     * restored or new instance.
     */
    public EventsButtonFragment eventsButtonFragment;
    private Vehicle mVehicle;
    private Scenario mScenario;

    public static final String KEY_VEHICLE = "vehicle";
    public static final String KEY_SCENARIO = "scenarios";
    private VisitsFragment visitsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present and hold a vehicle, because onCreateView reads its name
        // and plate.
        Bundle bundle = this.getArguments();
        mVehicle = bundle.getParcelable(KEY_VEHICLE);
        mScenario = bundle.getParcelable(KEY_SCENARIO);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View routes = inflater.inflate(R.layout.fragment_routes, container, false);

        txtTruck = routes.findViewById(R.id.txt_truck);
        TextView textViewDriverName = routes.findViewById(R.id.textViewDriverName);

        textViewDriverName.setText(mVehicle.getFullName());
        txtTruck.setText(mVehicle.getLicensePlate());

        mTextView_refreshedMessage = routes.findViewById(R.id.mTextView_refreshedMessage);


        tabLayout = routes.findViewById(R.id.tabLayout);
        viewPager = routes.findViewById(R.id.viewPager);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        // Child fragments restored by the child fragment manager are reused, otherwise new ones
        // are created. Only the visits tab receives the vehicle and scenario.
        visitsFragment = new VisitsFragment();
        eventsButtonFragment = new EventsButtonFragment();
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof VisitsFragment) {
                visitsFragment = (VisitsFragment) child;
            } else if (child instanceof EventsButtonFragment) {
                eventsButtonFragment = (EventsButtonFragment) child;
            }
        }


        // The visits tab gets the same vehicle and scenario this fragment received.
        Bundle args = new Bundle();
        args.putParcelable(KEY_VEHICLE, mVehicle);
        args.putParcelable(KEY_SCENARIO, mScenario);

        visitsFragment.setArguments(args);


        // The order of AddFragment sets the tab order, visits first and events second, with titles
        // from string resources.
        viewPagerAdapter.AddFragment(visitsFragment, getString(R.string.address_all_address));
        viewPagerAdapter.AddFragment(eventsButtonFragment, getString(R.string.events_title));


        viewPager.setAdapter(viewPagerAdapter);

        // Linking the tabs to the pager gives them the adapter's titles and keeps the selected tab
        // in step with swipes.
        tabLayout.setupWithViewPager(viewPager);

        return routes;
    }

    public void closePending() {
        visitsFragment.closePending();
    }

    public void activateDragAndDrop() {
        visitsFragment.activateDragAndDrop();
    }

    public void hideClosedOrders() {
        visitsFragment.hideClosedOrders();
    }

    public void showClosedOrders() {
        visitsFragment.showClosedOrders();
    }

    public void sortOrdersAscending() {
        visitsFragment.sortOrdersAscending();
    }

    public void sortOrdersDescending() {
        visitsFragment.sortOrdersDescending();
    }

    public void optimize() {
        visitsFragment.optimize();
    }

    public void refresh() {
        visitsFragment.refresh();
    }

    public void validateOdometerEndTrip(Address address) {
        visitsFragment.validateOdometerEndTrip(address);
    }

    public void tryUploadEvents(){
        visitsFragment.tryUploadingEvents(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void OnEventsUpdated(Integer totalLogs, Integer logsSent, String lastLogDate, boolean isEventsDialogShown,
                                 boolean isAddressActivityOpen ,boolean isInEndTripState, Integer logType,
                                 ArrayList<EventType> mEventTypes, ArrayList<Address> mAddresses){
        eventsButtonFragment.OnEventsUpdated(totalLogs, logsSent, lastLogDate, isEventsDialogShown,
               isAddressActivityOpen, isInEndTripState, logType, mEventTypes, mAddresses);
    }


    /**
     * Unlike the map fragment, this method does not work out the message. The caller supplies the
     * text and a color resource id, which is resolved against the activity, so the fragment must
     * be attached.
     */
    public void refreshStatusSyncServer(String message, int colorResId) {
        mTextView_refreshedMessage.setText(message);
        mTextView_refreshedMessage.setTextColor(ContextCompat.getColor(getActivity(), colorResId));
    }

    public void filter(String text) {
        visitsFragment.filter(text);
    }

    /**
     * In deposit, the plate is followed by a line break and the on-deposit label in parentheses;
     * otherwise the plain plate is restored.
     */
    public void setViewIsInDeposit(boolean value, int autoState) {
        if (value) {
            String enDeposito = getString(R.string.on_deposit);
            String plateName = mVehicle.getLicensePlate() + "\n(" + enDeposito + ")";
            txtTruck.setText(plateName);
        } else {
            txtTruck.setText(mVehicle.getLicensePlate());
        }
    }
}
