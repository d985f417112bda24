/*
 * Dialog asking the driver to accept or reject a trip. newInstance stores the tapped address, the
 * full address list and a listener in plain fields. onCreateView keeps only the addresses whose
 * VRT equals the tapped address's, then fillHashMap counts locations, orders and volume and totals
 * units per product description for the list. setDate shows the start day of the first route held
 * in SessionCache. Either button calls the listener first and then closes the dialog.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.AcceptTripAdapter;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AcceptTripDialogFragment extends DialogFragment {

    /**
     * Source of the trip number in the title; its VRT is copied into vrt.
     */
    private Address address;
    /**
     * Trip key: addresses with this VRT form the trip shown in the dialog.
     */
    private int vrt;

    private Scenario scenario;

    private ArrayList<Address> addresses;
    private ArrayList<Address> addressesForCurrentTrip;

    private ListView listView;

    private TextView text_locations;
    private TextView text_orders;
    private TextView text_volume;
    private TextView text_date;

    private Button mButtonCancel;
    private Button mButtonAccept;

    private OnAccepTripListener listener;

    /**
     * The only place listener and data are set, so the dialog must be created through this method
     * for onCreateView to show anything.
     */
    public static AcceptTripDialogFragment newInstance(Address address, ArrayList<Address> addresses, OnAccepTripListener listener) {
        AcceptTripDialogFragment dialog = new AcceptTripDialogFragment();
        dialog.listener = listener;
        dialog.vrt = address.getVRT();
        dialog.address = address;
        dialog.addresses = addresses;
        return dialog;
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity saved its state. An
     * IllegalStateException is only logged, and the dialog is not shown.
     */
    public void show(FragmentManager fragmentManager, String simpleName) {
        try {
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, simpleName);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The size is set in onStart because the dialog window exists by then; full width, height
        // fitted to the content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built again by the system (rotation, process restore) without the caller's data and
        // listener, which only newInstance sets: the dialog closes instead.
        if (listener == null) {
            dismissAllowingStateLoss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_accept_trip, container, false);

        listView = view.findViewById(R.id.listView);

        mButtonCancel = view.findViewById(R.id.mButtonCancel);
        mButtonAccept = view.findViewById(R.id.mButtonAccept);

        text_locations = view.findViewById(R.id.text_locations);
        text_orders = view.findViewById(R.id.text_orders);
        text_volume = view.findViewById(R.id.text_volume);
        text_date = view.findViewById(R.id.text_date);
        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewDescription = view.findViewById(R.id.textViewDescription);

        textViewTitle.setText(getString(R.string.trip) + " " + address.getTripNumber());
        textViewDescription.setText(getString(R.string.wish_accept_trip));

        addressesForCurrentTrip = new ArrayList<>();
        // The loop variable hides the field address, so each list entry's own VRT is compared.
        for (Address address: addresses) {
            if (address.getVRT() == vrt) {
                addressesForCurrentTrip.add(address);
            }
        }

        // Maps product description to total units across the trip's orders.
        HashMap<String, Double> list = new HashMap<>();
        fillHashMap(list, addressesForCurrentTrip);

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReject();

                dismissAllowingStateLoss();
            }
        });

        mButtonAccept.setOnClickListener(view1 -> {
            listener.onAccept();

            dismissAllowingStateLoss();
        });

        return view;
    }

    /**
     * Deposit addresses are skipped entirely. Each remaining address adds one location, each order
     * adds one to orders and its getUnits_1 to volume, and each product adds its units to its
     * description's total. Example: two orders with "Water" 2.0 and 3.5 give one entry of 5.5.
     */
    private void fillHashMap(HashMap<String, Double> hashMap, ArrayList<Address> addresses) {
        int locations = 0;
        int orders = 0;
        int volume = 0;

        for (Address addressCurrent: addresses) {
            if (addressCurrent.isDeposit()) { continue; }

            locations++;
            for (Orden oCurrent: addressCurrent.getOrders()) {
                orders++;
                volume += oCurrent.getUnits_1();
                for (Product product: oCurrent.getProductos()) {
                    if (hashMap.containsKey(product.getDescription())) {
                        Double units = product.getUnits();
                        units += hashMap.get(product.getDescription());
                        hashMap.put(product.getDescription(), units);
                    } else {
                        hashMap.put(product.getDescription(), product.getUnits());
                    }
                }
            }
        }

        text_locations.setText(String.valueOf(locations));
        text_orders.setText(String.valueOf(orders));
        text_volume.setText(String.valueOf(volume));
        setDate();

        ArrayList<String> itemsList = new ArrayList<>();
        for (Map.Entry<String, Double> entry : hashMap.entrySet()) {
            // Whole totals print without decimals: 5.0 shows as "5", while 5.5 stays "5.5".
            String units = (entry.getValue() % 1 == 0) ? String.valueOf((int) entry.getValue().doubleValue()) : String.valueOf(entry.getValue());
            String line = units + " " +entry.getKey();
            itemsList.add(line);
        }

        // With no products the list view is left without an adapter. HashMap iteration gives the
        // lines no fixed order.
        if (itemsList.size() > 0) {
            AcceptTripAdapter adapter = new AcceptTripAdapter(getActivity(), R.layout.list_accept_trip_item, itemsList);

            listView.setAdapter(adapter);
        }
    }

    /**
     * Reads the start time of the first route only, and fails if SessionCache holds no routes.
     */
    private void setDate() {
        Route route = SessionCache.getCache(getActivity()).getRouteList().get(0);
        // Parses a UTC timestamp with milliseconds and a literal Z suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String date = "?";
        String month = "???";
        try {
            Date mDate = sdf.parse(route.getStart_time());
            // Calendar.getInstance uses the device's time zone, so near midnight the shown day can
            // differ from the UTC day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mDate);
            date = "" + calendar.get(Calendar.DAY_OF_MONTH);
            // Shows the day number and the short month name upper-cased in the device locale; on a
            // parse failure the text stays "? ???".
            month = (calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, getActivity().getResources().getConfiguration().locale)).toUpperCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        text_date.setText(date + " " + month);
    }

    public interface OnAccepTripListener {
        void onAccept();
        void onReject();
    }
}
