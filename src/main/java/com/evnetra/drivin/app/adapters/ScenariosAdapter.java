/*
 * Shows scenarios as cards with a day number, a short month name and a description, all taken from
 * each scenario's deploy date and text. Finished scenarios get a distinct card background. A card
 * tap calls onClick and a tap on the info icon calls onInfoClick on the listener given at
 * construction, both with the row's scenario.
 */
package com.evnetra.drivin.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Scenario;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScenariosAdapter extends ArrayAdapter<Scenario> {

    public interface OnItemAdapterClickListener {
        void onClick(Scenario scenario);

        void onInfoClick(Scenario scenario);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private OnItemAdapterClickListener onItemAdapterClickListener;
    /**
     * Parses deploy dates as year-month-day using the US locale, so parsing doesn't depend on the
     * device language; one instance is reused for every row.
     */
    private SimpleDateFormat mDateFormat;

    public ScenariosAdapter(Context context, List<Scenario> list, final OnItemAdapterClickListener onItemAdapterClickListener) {
        super(context, R.layout.list_scenario_item, list);
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.onItemAdapterClickListener = onItemAdapterClickListener;
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_scenario_item, parent, false);
        }

        CardView cardView = convertView.findViewById(R.id.card_view);

        final Scenario scenario = getItem(position);
        // These placeholders stay on the row when the deploy date can't be parsed.
        String day = "?";
        String month = "???";

        // The background is set in both branches so a recycled card doesn't keep the closed color.
        if(scenario.getIsFinished()){
            cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.scenario_closed));
        }else{
            cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.white_color));
        }

        try {
            // The day comes from an int, so it has no leading zero (day 7 shows "7"). The month is
            // the short name in the configured locale, uppercased.
            Date date = mDateFormat.parse(scenario.getDeploy_date());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            day = cal.get(Calendar.DAY_OF_MONTH) + "";
            month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, mContext.getResources().getConfiguration().locale).toUpperCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView txt_day = convertView.findViewById(R.id.txt_day);
        // The null checks let the row bind even with a layout that lacks any of these views.
        if (txt_day != null) txt_day.setText(day);
        TextView txt_month = convertView.findViewById(R.id.txt_month);
        if (txt_month != null) txt_month.setText(month);
        TextView txt_scenario = convertView.findViewById(R.id.txt_scenario);
        if (txt_scenario != null) txt_scenario.setText(scenario.getDescription());

        // Both click listeners are set again on each bind so they refer to this row's scenario.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemAdapterClickListener.onClick(scenario);
            }
        });

        ImageView mImageButton_info = convertView.findViewById(R.id.mImageButton_info);
        mImageButton_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemAdapterClickListener.onInfoClick(scenario);
            }
        });

        return convertView;
    }
}
