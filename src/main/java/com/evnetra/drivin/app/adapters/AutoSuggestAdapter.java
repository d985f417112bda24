/*
 * Backs an auto-complete text field with a list of suggestion strings that the caller replaces
 * through setData. Its Filter does no matching: for any non-null text it returns the whole current
 * list, so the dropdown holds exactly the strings last set.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestAdapter extends ArrayAdapter<String> implements Filterable {
    private List<String> mlistData = new ArrayList<>();

    public AutoSuggestAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    /**
     * Set the data source
     *
     * @param list The data to set
     */
    public void setData(List<String> list) {
        // Clears and refills the same list object rather than replacing it, so the reference the
        // filter hands out stays the live data. Nothing is notified here; the dropdown refreshes
        // when the filter publishes.
        mlistData.clear();
        mlistData.addAll(list);
    }

    @Override
    public int getCount() {
        return mlistData.size();
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return mlistData.get(position);
    }

    /**
     * Used to Return the full object directly from adapter.
     */
    public String getObject(int position) {
        return mlistData.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, which sends publishResults to the
                // invalidate branch.
                if (constraint != null) {
                    filterResults.values = mlistData;
                    filterResults.count = mlistData.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty suggestion list also gives a count of 0, so the adapter is invalidated
                // rather than refreshed.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
