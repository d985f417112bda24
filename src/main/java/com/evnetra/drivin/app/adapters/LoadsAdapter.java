/*
 * Shows loads as numbered rows with check and missing icons, and filters them by text. Two list
 * references are kept: originalData, the full list from the constructor, and loadList, the list
 * that getCount, getItem and getView currently read. ItemFilter searches originalData, and
 * publishResults points loadList at the matching subset, so every new filter starts again from the
 * full list. Taps on either icon go to the LoadListener with the row position and the load; the
 * adapter does not change a load's status itself.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Load;

import java.util.ArrayList;
import java.util.List;

public class LoadsAdapter extends ArrayAdapter<Load> implements Filterable{
    public static String TAG = "LOAD ADAPTER";
    private Context mContext;
	private LoadListener mListener;
    private LayoutInflater mInflater;
    private List<Load> loadList;
    /**
     * The unfiltered list; filtering reads it but never replaces it.
     */
    private List<Load> originalData;
    private Filter mFilter = new ItemFilter();

	public LoadsAdapter(Context context, List<Load> items, LoadListener listener) {
		// No items are passed to super, so ArrayAdapter's own storage stays empty; getCount and
		// getItem are overridden to read loadList instead.
		super(context, R.layout.list_load_item);
		mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
        // Both fields start as the same list object, so until a filter runs, the rows reflect that
        // caller-owned list directly.
        this.loadList = items;
        originalData = items;
    }

    public int getCount() {
        return loadList.size();
    }

    public Load getItem(int position) {
        return loadList.get(position);
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position);

        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.list_load_item, parent, false);
        }
        final Load load = getItem(position);
        
        TextView quantityView = (TextView) rowView.findViewById(R.id.txt_load_quantity);
        // The number is the position within the current, possibly filtered, list; the third
        // matching row shows 3 whatever its place in originalData.
        quantityView.setText(String.valueOf(position + 1));

        TextView titleView = (TextView) rowView.findViewById(R.id.txt_load_title);
        titleView.setText(load.getTitle());

        TextView descriptionView = (TextView) rowView.findViewById(R.id.txt_load_description);
        descriptionView.setText(load.getDescription());

        ImageView checkView = (ImageView) rowView.findViewById(R.id.load_check);
        ImageView missingView = (ImageView) rowView.findViewById(R.id.load_reject);

        // Status 6 fills the check icon, 7 fills the missing icon, and every other status leaves
        // both empty; each branch sets both images because a recycled row still holds its previous
        // icons.
        switch (load.getStatusId()) {
            case 6:
            	checkView.setImageResource(R.drawable.icon_check_filled);
            	missingView.setImageResource(R.drawable.icon_missing_empty);
        		break;
            case 7:
            	checkView.setImageResource(R.drawable.icon_check_empty);
            	missingView.setImageResource(R.drawable.icon_missing_filled);
        		break;
        	default:
            	checkView.setImageResource(R.drawable.icon_check_empty);
            	missingView.setImageResource(R.drawable.icon_missing_empty);
        		break;
        }

        // The position is stored as the view's tag and read back on click, while the load is
        // captured by the listener at bind time.
        checkView.setTag(position);
        checkView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                Log.i(TAG,"check click");
                // The listener may be null, in which case taps are only logged.
                if (mListener != null)
                    mListener.onLoadCheckClick(position, load);                
            }
        });

        missingView.setTag(position);
        missingView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                Log.i(TAG,"missing click");
                if (mListener != null)
                    mListener.onLoadMissingClick(position, load);                
            }
        });
        return rowView;
    }

    public Filter getFilter() {
        return mFilter;
    }

    public class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            Log.i("TAG", "performFiltering: "+constraint);
            // Matching is a case-insensitive substring test on description or title; "cab" matches
            // the title "Cabinet". An empty string matches every load that has a non-null
            // description or title.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // Starting from originalData rather than loadList lets a shorter query widen the
            // results again after a longer one narrowed them.
            List<Load> list = originalData;
            int count = list.size();
            ArrayList<Load> nlist = new ArrayList<Load>();

            Load filterableString ;

            for (int i = 0; i < count; i++)
            {
                filterableString = list.get(i);
                // A load whose description and title are both null never matches, not even an
                // empty query.
                if ((filterableString.getDescription() != null && filterableString.getDescription().toLowerCase().contains(filterString))
                        || (filterableString.getTitle() != null && filterableString.getTitle().toLowerCase().contains(filterString)) )
                {
                    nlist.add(filterableString);
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Only the visible list is swapped; originalData stays intact for the next filter
            // pass.
            loadList = (List<Load>) results.values;
            notifyDataSetChanged();
        }
    }

	/**
	 * Both callbacks receive the tapped row's position in the current list and the load bound to
	 * that row.
	 */
	public interface LoadListener {
        public void onLoadCheckClick(int position, Load load);
        public void onLoadMissingClick(int position, Load load);
    }
}
