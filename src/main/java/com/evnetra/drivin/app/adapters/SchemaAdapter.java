/*
 * Feeds a RecyclerView with schemas, one row per schema showing its name, and filters them by
 * name. Rows bind from schemaArrayList, which starts as the same list as originalData.
 * VehicleFilter always searches originalData and swaps schemaArrayList for the matches, so
 * clearing the query brings back every schema with a name. Tapping a row's inner view passes its
 * schema to the OnSchemaListener given at construction.
 */
package com.evnetra.drivin.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Schema;

import java.util.ArrayList;
import java.util.List;

public class SchemaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Looks up the row's views once when the holder is created, so each rebind skips the
     * findViewById calls.
     */
    public class SchemaViewHolder extends RecyclerView.ViewHolder {

        TextView textViewCode;
        View view;

        public SchemaViewHolder(View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            view = itemView.findViewById(R.id.view);
        }

        /**
         * Sets the name and wires the inner view's click to this schema; this runs on every rebind
         * so a recycled holder reports its current schema.
         */
        public void bind(final int position, final Schema schema) {
            textViewCode.setText(schema.getName());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSelected(schema);
                }
            });
        }
    }

    private Filter mFilter = new VehicleFilter();
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Schema> schemaArrayList;
    private OnSchemaListener listener;
    private ArrayList<Schema> originalData;

    public interface OnSchemaListener {

        void onSelected(Schema schema);
    }

    public SchemaAdapter(Context context, ArrayList<Schema> list, OnSchemaListener listener) {
        super();
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.schemaArrayList = list;
        this.originalData = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_schema_item, parent, false);
        return new SchemaViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((SchemaViewHolder) holder).bind(position, schemaArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts the current, possibly filtered, list.
        return schemaArrayList.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Android's Filter runs performFiltering on a background thread and publishResults on the UI
     * thread.
     */
    public class VehicleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: " + constraint);
            // Matching is a case-insensitive substring test on the name. An empty query matches
            // every schema whose name is non-null.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always starts from originalData, so a new query searches the full list rather than
            // the previous result.
            final List<Schema> list = originalData;

            int count = list.size();
            final ArrayList<Schema> nlist = new ArrayList<Schema>();

            Schema filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if ((filterableString.getName() != null && filterableString.getName().toLowerCase().contains(filterString))) {
                    nlist.add(filterableString);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the displayed list, then redraws; originalData keeps every schema.
            schemaArrayList = (ArrayList<Schema>) results.values;
            notifyDataSetChanged();
        }

    }
}
