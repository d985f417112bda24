/*
 * Lets the user choose which volume readings to count, from a JSON array of objects that each
 * carry volume, id and datetime. It then reports the total liters and the chosen ids. onCreateView
 * turns each entry into a "Litros ... Hora ..." line in a multiple-choice list, checks every line,
 * and updates the total label through setTextLiters after each tap. Accept sums the checked
 * entries, collects their ids, calls SitrackLiterCountListener and closes, while Cancel only
 * closes. List positions map one-to-one to jsonArray indices.
 */
package com.evnetra.drivin.app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SitrackLiterCount extends DialogFragment {

    private Context context;
    private ListView listView;
    private TextView textViewLiter;
    private SitrackLiterCountListener listener;
    private JsonArray jsonArray;

    public static SitrackLiterCount newInstance(Context context, JsonArray jsonArray, SitrackLiterCountListener listener) {
        SitrackLiterCount f = new SitrackLiterCount();
        f.context = context;
        f.listener = listener;
        f.jsonArray = jsonArray;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context, listener and array are held only in fields, so keeping this instance alive
        // across activity recreation is what preserves them.
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_sitrack_liter_count, container, false);

        listView = v.findViewById(R.id.listViewSitrack);
        textViewLiter = v.findViewById(R.id.textViewLiter);

        Button buttonCancel = v.findViewById(R.id.mButtonCancel);
        Button buttonAccept = v.findViewById(R.id.mButtonAccept);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checked volume is cut to an int before it is added, so readings of 10.7 and
                // 5.6 total 15, not 16.
                int volume = 0;
                ArrayList<Integer> indexList = new ArrayList<Integer>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // Each list position is used as the index into jsonArray. This holds only because
                // listStrings was built from jsonArray in the same order.
                for (int i = 0; i < listView.getCount(); i++)
                    if (checked.get(i)) {
                        volume += (int) jsonArray.get(i).getAsJsonObject().get("volume").getAsDouble();
                        // Ids are collected in the list order of the checked entries.
                        indexList.add(jsonArray.get(i).getAsJsonObject().get("id").getAsInt());
                    }

                int sitrack_volume = Integer.parseInt(BigDecimal.valueOf(volume).setScale(0, RoundingMode.HALF_UP).toPlainString());

                listener.onSelectedLiters(sitrack_volume, indexList);
                dismissAllowingStateLoss();
            }
        });

        List<String> listStrings = new ArrayList<String>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            // Incoming timestamps are parsed as UTC, in ISO form with milliseconds and a literal
            // Z.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String timeStr = "";
            try {
                Date date = dateFormat.parse(jsonObject.get("datetime").getAsString());

                // The time is reformatted as hour and minute in the device's time zone. A time
                // part of 15:30:00.000Z therefore shows as 12:30 on a device three hours behind
                // UTC.
                dateFormat = new SimpleDateFormat("HH:mm");
                dateFormat.setTimeZone(TimeZone.getDefault());
                timeStr = dateFormat.format(date.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The volume is shown cut to a whole number, so 10.7 shows as 10.
            listStrings.add("Litros: " + (int) jsonObject.get("volume").getAsDouble() + " Hora: " + timeStr);

        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, listStrings);
        // Multiple-choice mode makes the ListView track the check state that Accept and
        // setTextLiters both read through getCheckedItemPositions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list toggles the item's check state before this
                // listener runs, so the recomputed total includes the tap.
                setTextLiters();
            }
        });
        // Every entry starts selected. setTextLiters runs after this loop, so the first label
        // shows the full total.
        for (int i = 0; i < listStrings.size(); i++)
            listView.setItemChecked(i, true);

        setTextLiters();

        return v;
    }

    /**
     * Recomputes the same truncated sum as Accept and shows it as the total-liters label, so the
     * label matches the value Accept reports.
     */
    private void setTextLiters() {
        int volume = 0;
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < listView.getCount(); i++)
            if (checked.get(i))
                volume += (int) jsonArray.get(i).getAsJsonObject().get("volume").getAsDouble();

        int sitrack_volume = Integer.parseInt(BigDecimal.valueOf(volume).setScale(0, RoundingMode.HALF_UP).toPlainString());
        textViewLiter.setText("Total litros: " + sitrack_volume);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public interface SitrackLiterCountListener {
        public void onSelectedLiters(int volume, ArrayList<Integer> indexList);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
