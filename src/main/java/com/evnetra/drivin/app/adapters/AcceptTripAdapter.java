/*
 * Shows each string of the list as the text of a row inflated from the accept-trip item layout. A
 * row view passed in for reuse is kept, and a new one is inflated only when none is given.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnetra.drivin.app.R;

import java.util.ArrayList;

public class AcceptTripAdapter extends ArrayAdapter<String> {

    private final ArrayList<String> arrayList;
    private LayoutInflater mInflater;

    public AcceptTripAdapter(Context context, int resource, ArrayList<String> arrayList) {
        super(context, resource, arrayList);
        this.arrayList = arrayList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // When convertView is null a row is inflated without attaching it to parent, because the
        // list attaches the returned view itself. A reused view just has its text replaced.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.list_accept_trip_item, parent, false);

        String string = arrayList.get(position);
        TextView addressText = convertView.findViewById(R.id.textViewDescription);
        addressText.setText(string);

        return convertView;

    }
}
