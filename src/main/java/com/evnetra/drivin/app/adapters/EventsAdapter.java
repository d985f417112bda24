/*
 * Draws a list of EventType buttons, each showing the event name, an optional required marker and,
 * once recorded, the time it happened. Rows reuse convertView, so each branch below sets both
 * states of the background, enabled flag and check icon to clear what the previous row left. Taps
 * go to an optional listener by row position. Whether a recorded event can be pressed again
 * depends on its unique flag.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.EventType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class EventsAdapter extends ArrayAdapter<EventType> {
    private ArrayList<EventType> event_types;
    private final LayoutInflater mInflater;
    private OnClickListener listener;
    /**
     * Formats times as day-month-year with 24-hour time in the device's default zone, set once in
     * the constructor.
     */
    private final SimpleDateFormat df;

    public EventsAdapter(Context c, int textViewResourceId, final ArrayList<EventType> objects, OnClickListener listener) {
        super(c, textViewResourceId, objects);
        this.mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.event_types = objects;

        this.df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        TimeZone tz = TimeZone.getDefault();
        this.df.setTimeZone(tz);
        this.listener = listener;
    }


    @Override
    public View getView(final int rowPos, View convertView, ViewGroup parent) {
        //get the event for this row
        final EventType event = getItem(rowPos);

        View view = convertView;

        if (view == null) {
            view = this.mInflater.inflate(R.layout.list_events_item, parent,false);
        }

        // Lookup view for data population
        ImageView imageViewCheck = view.findViewById(R.id.imageViewCheck);
        Button buttonNext = view.findViewById(R.id.mButtonEvent);

        String name = event.getName();
        // The " *" is added only when marking is on and the event is both required and has
        // getButton true. The flag defaults to false, so no marker appears until
        // setShouldMarkRequired(true) is called.
        if (shouldMarkRequired && event.isRequired() && event.getButton()) {
            name += " *";
        }
        buttonNext.setText(name);
        // A recorded unique event is greyed out and disabled, with its time on a second line. A
        // recorded non-unique event stays blue and enabled.
        if(event.getTimestamp() != null && event.isUnique()){
            // Parses the stored timestamp string as milliseconds since the epoch. A non-numeric
            // string throws NumberFormatException here.
            long timestamp = Long.valueOf(event.getTimestamp());

            String dateString = df.format(timestamp);


            buttonNext.setText(buttonNext.getText()+"\n"+dateString);

            buttonNext.setBackgroundResource(R.drawable.roundcorner_grey);
            buttonNext.setEnabled(false);
        }else {
            buttonNext.setBackgroundResource(R.drawable.roundcorner_blue);
            buttonNext.setEnabled(true);
        }
        // The check icon depends only on whether a timestamp exists, so repeatable events also
        // show it once recorded.
        if(event.getTimestamp() != null ){
            imageViewCheck.setVisibility(View.VISIBLE);
        }else {
            imageViewCheck.setVisibility(View.GONE);
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing.
                if (listener != null)
                    listener.onClick(rowPos);
            }
        });

        // Return the completed view to render on screen
        return view;

    }

    private boolean shouldMarkRequired;

    /**
     * Affects only rows drawn afterwards, so rows already on screen change only after the list is
     * refreshed.
     */
    public void setShouldMarkRequired(boolean shouldMarkRequired) {
        this.shouldMarkRequired = shouldMarkRequired;
    }

    public interface OnClickListener {
        void onClick(int rowPosition);
    }
}
