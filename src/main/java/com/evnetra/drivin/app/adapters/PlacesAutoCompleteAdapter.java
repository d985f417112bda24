/*
 * Supplies place predictions to an autocomplete text field. The filter computes no matches itself:
 * it hands back the current predictions list unchanged, and setData refills that list in place.
 * Because predictions is the same list object given to the ArrayAdapter constructor, a refill
 * followed by filtering changes what the dropdown shows. Choosing a row puts that prediction's
 * description into the field through convertResultToString.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.autocompleteplace.Prediction;

import java.util.List;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<Prediction> {
    private Context context;
    private List<Prediction> predictions;

    public PlacesAutoCompleteAdapter(Context context, List<Prediction> results) {
        super(context, R.layout.place_row_layout, results);
        this.context = context;
        this.predictions = results;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // initialize the view
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call and convertView is ignored, with no parent passed to
        // the inflater.
        view = inflater.inflate(R.layout.place_row_layout, null);

        // With a null or empty list the inflated layout is returned without any text set.
        if(predictions != null && predictions.size() > 0) {

            Prediction prediction = predictions.get(position);
            TextView primaryNameLabel = (TextView) view.findViewById(R.id.textViewName);
            ImageView imageViewGoogle = (ImageView) view.findViewById(R.id.imageViewGoogle);

            primaryNameLabel.setText(prediction.getDescription());

            // Only the last row shows the Google attribution
            if (position == predictions.size() - 1) {
                // With 5 predictions only position 4 shows the attribution image.
                imageViewGoogle.setVisibility(View.VISIBLE);
            } else {
                imageViewGoogle.setVisibility(View.GONE);
            }

        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // A new filter object is created on each call, all sharing this adapter's predictions
        // list.
        return new PlacesAutoCompleteFilter(this, context);
    }

    public void setData(List<Prediction> list) {
        // The list is cleared and refilled in place rather than replaced, keeping the reference
        // shared with the base adapter; passing the predictions list itself would leave it empty.
        predictions.clear();
        predictions.addAll(list);
    }

    private class PlacesAutoCompleteFilter extends Filter {
    	   private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    	   private Context context;
    	   
    	   public PlacesAutoCompleteFilter(PlacesAutoCompleteAdapter placesAutoCompleteAdapter, Context context) {
               this.placesAutoCompleteAdapter = placesAutoCompleteAdapter;
               this.context = context;
           }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // init the results object
            FilterResults results = new FilterResults();

            // A null constraint leaves the count at 0, so publishResults invalidates the dropdown.
            if(constraint != null) {
                results.values = predictions;
                results.count = predictions.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Any results refresh the rows, while an empty or missing result invalidates the data
            // set so the dropdown closes.
            if ((results != null) && (results.count > 0)) {
                placesAutoCompleteAdapter.notifyDataSetChanged();
            } else {
                placesAutoCompleteAdapter.notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The chosen prediction's description is the text written into the field.
            return ((Prediction)resultValue).getDescription();
        }
    }

}
