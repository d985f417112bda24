/*
 * Lists Orden items by code in a RecyclerView, narrows them with a text query, and reports the
 * tapped Orden to a listener. originalData keeps the list given to the constructor, and
 * orderArrayList is what the rows are drawn from. The filter always searches originalData and then
 * replaces orderArrayList with its matches, so both narrowing and widening the query work from the
 * full list. Taps return the Orden object itself rather than a position, so they stay correct
 * after filtering.
 */
package com.evnetra.drivin.app.adapters;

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
import com.evnetra.drivin.app.model.Orden;

import java.util.ArrayList;
import java.util.List;

public class ChooseOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private OnSchemaListener listener;
    private ArrayList<Orden> orderArrayList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Never reassigned after construction; it is the full set that every filter run searches.
     */
    private ArrayList<Orden> originalData;
    /**
     * One filter instance is created here and returned by every getFilter call.
     */
    private Filter mFilter;

    public ChooseOrderAdapter(Context c, ArrayList<Orden> orderArrayList,OnSchemaListener listener) {
        this.mFilter = new VehicleFilter();
        this.mContext = c;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.orderArrayList = orderArrayList;
        originalData = orderArrayList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_choose_order_item, parent, false);
        return new SchemaViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((SchemaViewHolder)holder).bind(position,orderArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return orderArrayList.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class VehicleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: "+constraint);
            // The match is a case-insensitive substring test on the code. The query "ab" keeps
            // "AB12" and "xab" and drops "A-B". An empty query keeps every order whose code is
            // non-null, so orders with a null code drop out once any filter has run.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<Orden> list = originalData;
            int count = list.size();
            final ArrayList<Orden> noteList = new ArrayList<Orden>();

            for (int i = 0; i < count; i++) {
                final Orden filterableVehicle = list.get(i);
                if (filterableVehicle.getCode() != null && filterableVehicle.getCode().toLowerCase().contains(filterString)) {
                    noteList.add(filterableVehicle);
                }
            }

            results.values = noteList;
            results.count = noteList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps the displayed list for the new match list and redraws all rows; originalData
            // stays unchanged.
            orderArrayList = (ArrayList<Orden>) results.values;
            notifyDataSetChanged();
        }
    }

    public class SchemaViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCode;
        View view;

        public SchemaViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            view = itemView.findViewById(R.id.view);
        }
        public void bind( int position,Orden orden) {
            textViewCode.setText(orden.getCode());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the Orden captured at bind time, so the listener gets the filtered
                    // item directly, with no index lookup.
                    listener.onSelected(orden);
                }
            });
        }
    }

    public interface OnSchemaListener {

        void onSelected(Orden orden);
    }
}
