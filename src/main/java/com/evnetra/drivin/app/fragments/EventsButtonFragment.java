/*
 * Shows the button-type events a driver can register for the current route stage, and records them
 * when tapped. onCreateView picks the first session route, opens a Realm instance and queries the
 * stored EventTypeRealm records. OnEventsUpdated then takes the route state from the host, filters
 * the event types by the stage that findAction computes, and stamps each type with the timestamp
 * of a matching Realm record. It pushes the result into the adapter. Tapping a row asks for
 * confirmation: unique event types are written straight to the local Database and to Realm, and
 * other types go through AddEventFragment. The host must implement
 * OnEventsButtonFragmentInteractionListener, which is told to refresh after each recorded event.
 */
package com.evnetra.drivin.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.RealmDatabase.EventTypeRealm;
import com.evnetra.drivin.app.adapters.EventsAdapter;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinTimeUtils;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class EventsButtonFragment extends Fragment implements EventsAdapter.OnClickListener {

    /**
     * Argument key for a parcelable ArrayList of EventType; a non-empty list under this key
     * replaces the initial empty event_types.
     */
    public static final String KEY_EVENTSLIST = "eventlist";
    private ListView mListEvents;

    /**
     * The list behind the adapter; OnEventsUpdated replaces it with the filtered list, and onClick
     * indexes into it by row position.
     */
    private ArrayList<EventType> event_types;
    private TextView mTextView;

    private OnEventsButtonFragmentInteractionListener mListener;

    private Database mDatabase;
    private EventsAdapter eventsAdapter;
    private Integer addressScenarioId;

    private Address address;
    private boolean is_started;
    private boolean is_finished;
    private boolean is_client;
    private Integer vehicle_result_trip_id;
    private Route route;
    private Realm realm;
    /**
     * Realm records already saved for this route, and for the address scenario when one is set;
     * compareToLocalEvents copies their timestamps onto event_types, and the change listener swaps
     * in the latest collection.
     */
    private RealmResults<EventTypeRealm> eventTypeRealms;
    private Integer addressId;
    private String addressCode;
    /**
     * Passed to the adapter in OnEventsUpdated; filterEventTypesByAction sets it true only for the
     * before_start_route and between_trips stages.
     */
    private boolean shouldMarkRequireds;

    public EventsButtonFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_button, container, false);

        mListEvents = (ListView) view.findViewById(R.id.mListEvents);
        mTextView = (TextView) view.findViewById(R.id.mTextView);
        event_types = new ArrayList<>();
        mDatabase = Database.getDatabase(getActivity());
        realm = Realm.getDefaultInstance();
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        // Without a route the visits tab finishes the activity, and this tab stays empty.
        if (sessionCache.getRouteList().isEmpty()) {
            return view;
        }
        // The route is always the first entry of the session route list.
        route = sessionCache.getRouteList().get(0);
        // The adapter is built here with the still-empty list so that OnEventsUpdated can clear
        // and refill it; when the route list is empty, the early return above leaves eventsAdapter
        // null.
        setAdapter();

        if (getArguments() != null) {
            // Having arguments means the fragment works for one address, and the scenario id is
            // taken from the session's active address.
            address = sessionCache.getActiveAddress();
            addressScenarioId = address.getAddressScenarioId();

            ArrayList<EventType> extras;
            extras = getArguments().getParcelableArrayList(KEY_EVENTSLIST);
            if (extras != null && extras.size() > 0) {
                event_types = extras;
            }
        }

        if (addressScenarioId != null) {
            Log.i("TAG", "onCreateView: " + addressScenarioId);
            // Set before OnEventsUpdated, which recomputes it in filterEventTypesByAction; for the
            // on_client stage used here it ends up false.
            shouldMarkRequireds = true;
            // Only records for this route and this address scenario are loaded, so timestamps
            // recorded under other scenarios are not shown.
            eventTypeRealms = realm.where(EventTypeRealm.class)
                    .equalTo("route_id", route.getId())
                    .and()
                    .equalTo("address_scenario_id", addressScenarioId)
                    .findAll();
            // Treats the address view as a started, unfinished route with the driver at the
            // client, which makes findAction return on_client; vehicle_result_trip_id is still
            // null at this point.
            OnEventsUpdated(addressScenarioId, address.getId(), address.getCode(), true, false, true,
                    vehicle_result_trip_id, event_types, null);
        } else {
            // Without a scenario, every record for the route is loaded.
            eventTypeRealms = realm.where(EventTypeRealm.class)
                    .equalTo("route_id", route.getId())
                    .findAll();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (eventTypeRealms != null) {
            // The listener is attached only while the fragment is started and is removed in
            // onStop, so Realm updates are not delivered to a stopped fragment.
            eventTypeRealms.addChangeListener(callback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (eventTypeRealms != null) {
            eventTypeRealms.removeChangeListener(callback);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onCreateView; the isClosed check skips a close on an
        // instance that is already shut.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    public OrderedRealmCollectionChangeListener<RealmResults<EventTypeRealm>> callback = new OrderedRealmCollectionChangeListener<RealmResults<EventTypeRealm>>() {
        @Override
        public void onChange(RealmResults<EventTypeRealm> collection, OrderedCollectionChangeSet changeSet) {
            // Keeps eventTypeRealms pointing at the latest results, for example after
            // insertEventToRealm adds a record; the adapter itself is not refreshed here.
            eventTypeRealms = collection;

            Log.i("TAG", "onChange: " + eventTypeRealms.size());
        }
    };

    private void setAdapter() {
        eventsAdapter = new EventsAdapter(getActivity(), R.layout.list_events_item, event_types, this);
        mListEvents.setAdapter(eventsAdapter);
    }

    private ArrayList<EventType> filterEventTypesByAction(ArrayList<Address> addresses) {
        // Example: before_start_route keeps button types whose subtype is before_start_route,
        // always or between_trips, while on_route keeps only on_route and always.
        String action = findAction(addresses);
        if (action.equalsIgnoreCase("between_trips") || action.equalsIgnoreCase("before_start_route")) {
            shouldMarkRequireds = true;
        } else {
            shouldMarkRequireds = false;
        }
        Log.i("TAG", "filterEventTypesByAction: " + action);

        ArrayList<EventType> eventTypes = new ArrayList<>();
        for (EventType eventType : event_types) {
            if (eventType.getButton()) {
                if (eventType.getEvent_sub_type_name().equals(action) ||
                        (eventType.getEvent_sub_type_name().equals("always"))) {
                    eventTypes.add(eventType);
                } else if (action.equals("before_start_route") &&
                        eventType.getEvent_sub_type_name().equals("between_trips")) {
                    eventTypes.add(eventType);

                } else if (action.equals("after_end_route") &&
                        eventType.getEvent_sub_type_name().equals("between_trips")) {
                    eventTypes.add(eventType);
                }
            }
        }

        // At a client, button types tied to the suppliers of the address's orders are appended
        // after the base list; they are taken from all session event types rather than from
        // event_types.
        ArrayList<Integer> supplierList = getListSupplier();
        if (action.equals("on_client")) {
            if (supplierList.size() > 0) {
                ArrayList<EventType> extraEventTypes = getExtraEventTypesBySuppliers(supplierList);
                if (extraEventTypes.size() > 0) {
                    Log.i("TAG", "extraEventTypes: " + extraEventTypes.size());
                    eventTypes.addAll(extraEventTypes);
                }
            }
        }

        return eventTypes;
    }

    private ArrayList<EventType> getExtraEventTypesBySuppliers(ArrayList<Integer> supplierList) {
        ArrayList<EventType> extraEventTypes = new ArrayList<>();
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        // A null list from the session gives an empty result. The outer loop runs per supplier, so
        // the output is grouped by supplier, and a type with supplier id 0 never matches.
        ArrayList<EventType> all_event_type = sessionCache.getAll_event_types();
        if (all_event_type != null) {
            for (Integer supplier_id : supplierList) {
                for (EventType eventType : all_event_type) {
                    if (eventType.getSupplier_id() != 0) {
                        if (supplier_id.intValue() == eventType.getSupplier_id()) {
                            if (eventType.getButton() != null && eventType.getButton()) {
                                if (eventType.getEvent_sub_type_name().equals("on_client") ||
                                        eventType.getEvent_sub_type_name().equals("always")) {
                                    extraEventTypes.add(eventType);
                                }
                            }
                        }
                    }
                }
            }
        }
        return extraEventTypes;
    }

    private ArrayList<Integer> getListSupplier() {
        // Collects the distinct non-zero supplier ids of the active address's orders in first-seen
        // order; for example, orders with suppliers 5, 0, 5, 7 give [5, 7]. Without an address the
        // list is empty.
        ArrayList<Integer> supplier_id_list = new ArrayList<>();
        if (address != null) {
            for (Orden orden : address.getOrders()) {
                if ((orden.getSupplier_id() != 0)) {
                    if (!supplier_id_list.contains(orden.getSupplier_id())) {
                        supplier_id_list.add(orden.getSupplier_id());
                    }
                }
            }
        }
        return supplier_id_list;
    }

    private String findAction(ArrayList<Address> addresses) {
        String action;

        // The checks run in priority order: being at a client wins over every route state, and
        // after_end_route is chosen only for a started, finished route outside a client.
        if (is_client) {
            action = "on_client";
        } else if (!is_started) {
            action = "before_start_route";
        } else if (!is_finished) {
            // Between start and finish, the stage depends on whether any address is still in
            // progress.
            if (checkIfThereAreMultipleTrips(addresses)) {
                action = "between_trips";
            } else {
                action = "on_route";
            }
        } else {
            action = "after_end_route";
        }

        return action;
    }

    /**
     * Returns true when no address is started and unfinished, which findAction reads as between
     * trips; an empty list also gives true. Example: addresses (started, unfinished) and
     * (finished) give false, so the stage is on_route. A null argument falls back to the session's
     * address list.
     */
    private boolean checkIfThereAreMultipleTrips(ArrayList<Address> addresses) {
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        boolean foundNotFinished = false;
        for (Address ad : addresses == null ? sessionCache.getAddressList() : addresses) {
            if (ad.getIsStarted() && !ad.getIsFinished()) {
                if (!foundNotFinished) {
                    foundNotFinished = true;
                }
            }
        }
        return !foundNotFinished;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time.
        if (context instanceof OnEventsButtonFragmentInteractionListener) {
            mListener = (OnEventsButtonFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEventsButtonFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip the refresh call.
        mListener = null;
    }

    @Override
    public void onClick(final int position) {
        // The position refers to the list that OnEventsUpdated last pushed into the adapter, which
        // is the current event_types.
        final EventType event_type = event_types.get(position);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_dialog_drivin))
                .setMessage(getString(R.string.sure_register_event) + "\n\n\"" + event_type.getName() + "\"")
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unique types are recorded at once with no extra input; the rest open
                        // AddEventFragment.
                        if (event_type.isUnique()) {
                            insertEvent(event_type);
                        } else {
                            openEventDialog(event_type);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        alertDialog.create().show();
    }

    private void openEventDialog(final EventType event_type) {
        // Passes the address and route state stored by OnEventsUpdated. The success callback acts
        // only while a listener is attached: it stamps the server time, stores the Realm record,
        // and refreshes the list and the host.
        AddEventFragment addEventFragment = AddEventFragment.newInstance(addressScenarioId, addressId, addressCode,
                is_started, is_finished, is_client, vehicle_result_trip_id, event_type, new AddEventFragment.OnAddEventFragmentListener() {
                    @Override
                    public void onEventAdded() {
                        if (mListener != null) {
                            long epochTime = DrivinTimeUtils.getServerTime(getActivity(), true);
                            event_type.setTimestamp(String.valueOf(epochTime));
                            insertEventToRealm(event_type, epochTime);
                            eventsAdapter.notifyDataSetChanged();
                            mListener.onRefreshInteraction();
                        }
                    }
                });
        addEventFragment.show(getFragmentManager(), "add event");
    }


    private void insertEvent(EventType event) {
        try {
            SessionCache sessionCache = SessionCache.getCache(getActivity());
            int event_type_id = event.getId();

            // The SQL row's date is the device clock formatted in UTC with no zone suffix, while
            // the Realm record and the shown timestamp use the server epoch time from
            // DrivinTimeUtils.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            long epochTime = DrivinTimeUtils.getServerTime(getActivity(), true);
            String date = isoFormat.format(Calendar.getInstance().getTime());
            LocationPreferences locationPreferences = new LocationPreferences(getActivity());
            LocationObject locationObject = locationPreferences.getLocationObject();
            // Without a saved location, the event is stored at 0.0, 0.0.
            Double latitude = 0.0;
            Double longitude = 0.0;
            if (locationObject != null) {
                latitude = locationObject.getLat();
                longitude = locationObject.getLng();
            }
            // The route and organization ids are read from the session rather than from the route
            // field.
            int route_id = sessionCache.getRouteList().get(0).getId();
            int organization_id = sessionCache.getActiveVehicle().getOrganizationId();

            DrivinEvent drivinEvent = new DrivinEvent(organization_id, route_id, event_type_id, date, 0, latitude, longitude, addressScenarioId,
                    addressId, addressCode, vehicle_result_trip_id, null, null, null);
            // The local database row is written before the Realm record; an exception at any step
            // here shows the error toast instead of the success one.
            mDatabase.insert(drivinEvent);

            insertEventToRealm(event, epochTime);

            event.setTimestamp(String.valueOf(epochTime));

            eventsAdapter.notifyDataSetChanged();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.add_event_success), Toast.LENGTH_SHORT).show();
            }
            if (mListener != null) {
                mListener.onRefreshInteraction();
            }
        } catch (Exception e) {
            Log.e("TAG", "addEventToDatabase: " + e.getLocalizedMessage());
            e.printStackTrace();

            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.add_event_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void insertEventToRealm(final EventType event, final long finalTimestamp) {

        // Runs synchronously; a new record whose route and scenario match the eventTypeRealms
        // query is delivered to the change listener.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Each call copies a new row, so recording the same type twice leaves two records,
                // and compareToLocalEvents takes the timestamp of the last one it iterates.
                EventTypeRealm eventTypeRealm = new EventTypeRealm(event.getId().intValue(), route.getId(),
                        event.getName(), String.valueOf(finalTimestamp), addressScenarioId);
                realm.copyToRealm(eventTypeRealm);
            }
        });
    }


    public void OnEventsUpdated(Integer address_scenario_id, Integer address_id, String address_code, boolean is_started,
                                boolean is_finished, boolean is_client, Integer vehicle_result_trip_id,
                                ArrayList<EventType> event_types, ArrayList<Address> addresses) {
        // Call only after onCreateView has created the adapter and the Realm query; onClick,
        // openEventDialog and insertEvent reuse the fields stored here.
        this.addressScenarioId = address_scenario_id;
        this.addressId = address_id;
        this.addressCode = address_code;
        this.is_started = is_started;
        this.is_finished = is_finished;
        this.is_client = is_client;
        this.vehicle_result_trip_id = vehicle_result_trip_id;
        this.event_types = event_types;
        // The raw list is stored first because filterEventTypesByAction reads event_types.
        this.event_types = filterEventTypesByAction(addresses);

        // Timestamps are copied after filtering, so only the listed types are touched.
        this.event_types = compareToLocalEvents();
        // The existing adapter is refilled in place, so the ListView keeps the same adapter.
        eventsAdapter.clear();
        eventsAdapter.addAll(this.event_types);
        eventsAdapter.setShouldMarkRequired(shouldMarkRequireds);
        eventsAdapter.notifyDataSetChanged();
        showNoEventsMessage();
    }


    private void showNoEventsMessage() {
        // The text view is shown only when filtering left no event types.
        if (event_types.size() > 0) {
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    private ArrayList<EventType> compareToLocalEvents() {
        // Scans every stored record for each type; when several records share an id, the last one
        // iterated wins. Types without a record keep whatever timestamp they already had.
        for (EventType eventType : event_types) {
            for (EventTypeRealm eventTypeRealm : eventTypeRealms) {
                if (eventTypeRealm.getId() == eventType.getId().intValue()) {
                    eventType.setTimestamp(eventTypeRealm.getTimestamp());
                }
            }
        }
        return event_types;
    }


    /**
     * Returns the filtered, timestamped list from the last OnEventsUpdated, or the initial list
     * before the first call.
     */
    public ArrayList<EventType> getEventTypes() {
        return event_types;
    }

    /**
     * Implemented by the host activity and called after each event is recorded.
     */
    public interface OnEventsButtonFragmentInteractionListener {
        void onRefreshInteraction();
    }
}
