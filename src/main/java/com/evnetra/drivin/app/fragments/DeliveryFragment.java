/*
 * A dialog for entering a new delivery with client name, address and description. Tapping the add
 * layout calls addDeliveryToDatabase. It stamps the delivery with the current UTC time, the last
 * stored location, the first cached route and the active vehicle's organization. It then saves it
 * to the Database and the SessionCache and asks the listener to refresh before closing.
 * setListener must be called before the dialog is shown.
 */
package com.evnetra.drivin.app.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DeliveryFragment extends DialogFragment {
    private EditText mClientName;
    private EditText mAddress1;
    private EditText mDescription;
    private Database mDatabase;
    private DeliveryActions mListener;

    public static DeliveryFragment newInstance() {
        DeliveryFragment deliveryFragment = new DeliveryFragment();
        return deliveryFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setListener(DeliveryActions listener) {
        mListener = listener;
    }

    public void addDelivery() {
    }

    /**
     * All steps run in one try block: any exception, such as one from an empty route list, shows
     * the error toast and leaves the dialog open with its input kept.
     */
    public void addDeliveryToDatabase() {
        try {
            SessionCache cache = SessionCache.getCache(getActivity());

            LocationPreferences preferences = new LocationPreferences(getActivity());
            LocationObject locationObject = preferences.getLocationObject();

            // Formats the current moment in UTC to the second, with no zone suffix.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String deliveryDate = dateFormat.format(Calendar.getInstance().getTime());

            // If no location was saved, the delivery is stored at 0, 0.
            double latitude = 0;
            double longitude = 0;
            if (locationObject != null) {
                latitude = locationObject.getLat();
                longitude = locationObject.getLng();
            }

            int routeID =  cache.getRouteList().get(0).getId();
            int organizationID = cache.getActiveVehicle().getOrganizationId();

            DrivinDelivery drivinDelivery = new DrivinDelivery(
                    organizationID,
                    routeID,
                    mAddress1.getText().toString(),
                    mClientName.getText().toString(),
                    mDescription.getText().toString(),
                    deliveryDate,
                    latitude, longitude
            );

            // Saved to the database before the cache, so a failed insert leaves the cache
            // unchanged.
            mDatabase.insert(drivinDelivery);

            cache.addDelivery(drivinDelivery);


            mListener.refresh();

            // The fragment may be detached by now, so the toast is skipped when there is no
            // activity.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.dialog_delivery_created), Toast.LENGTH_SHORT).show();
            }
            // Dismisses even if the host's state was already saved, where a plain dismiss would
            // throw.
            dismissAllowingStateLoss();
        }
        catch (Exception e) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.dialog_delivery_created_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog's title bar; window features must be requested before the dialog's
        // content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_delivery, container, false);


        // The fields are bound here, so addDeliveryToDatabase only works once the view exists.
        mDatabase = Database.getDatabase(getActivity());
        mClientName = view.findViewById(R.id.txt_address_name);
        mAddress1 = view.findViewById(R.id.txt_address_1);
        mDescription = view.findViewById(R.id.txt_description);

        LinearLayout mLayoutAddDelivery = view.findViewById(R.id.layout_add_delivery);
        mLayoutAddDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDeliveryToDatabase();
            }
        });


        return view;
    }

    public interface DeliveryActions {
        void refresh();
    }

}
