/*
 * Shows a list of plain strings, one per row, each in the text view of a list_sitrack_liter row.
 */
package com.evnetra.drivin.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evnetra.drivin.app.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class SitrackLiterAdapter extends ArrayAdapter<String> {

    private final SimpleDateFormat df;
    private List<String> event_types;

    /**
     * Callback that takes a row position; the constructor stores it.
     */
    public interface OnClickListener {
        void onClick(int position);
    }

    private final LayoutInflater mInflater;
    private OnClickListener listener;

    /**
     * The item layout is handed to super, but getView always inflates list_sitrack_liter.
     */
    public SitrackLiterAdapter(Context context, int item, List<String> orders, OnClickListener listener) {
        super(context, item, orders);
        mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        df.setTimeZone(TimeZone.getDefault());
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        // Only the string's text is bound to the row; the checkbox state is not set here.
        String item = getItem(position);
        // A recycled row is reused as is, and a new one is inflated only when none is passed in.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.list_sitrack_liter, parent, false);
        }

        TextView textView = rowView.findViewById(R.id.textView);
        CheckBox checkBox = rowView.findViewById(R.id.checkbox);

        textView.setText(item);

        return rowView;
    }
}
