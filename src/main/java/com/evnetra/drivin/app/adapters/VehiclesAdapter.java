/*
 * Shows vehicles in a list, one row per vehicle with its license plate.
 */
package com.evnetra.drivin.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Vehicle;

import java.util.List;

public class VehiclesAdapter extends ArrayAdapter<Vehicle> {

    private LayoutInflater mInflater;

    public VehiclesAdapter(Context context, List<Vehicle> list) {
        super(context, R.layout.list_vehicle_item, list);
        this.mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, and list_vehicle_item is inflated only when none is
        // passed in.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_vehicle_item, parent, false);
        }

        Vehicle vehicle = getItem(position);

        TextView txt_vehicle = convertView.findViewById(R.id.txt_vehicle);
        // Only the plate is bound, and it is overwritten on every bind so recycled rows don't keep
        // the previous vehicle's text.
        txt_vehicle.setText(vehicle.getLicensePlate());

        return convertView;
    }
}
