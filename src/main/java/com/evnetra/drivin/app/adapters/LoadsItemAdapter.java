/*
 * Shows load items as rows with their code, description, a loaded/total count and check and
 * missing icons, and filters them by text. originalData keeps the constructor's full list, while
 * loadList is what getCount, getItem and getView read; ItemFilter searches originalData and
 * publishResults points loadList at the matches. Icon taps go to the LoadItemListener with the
 * position and item, and nothing on the item is changed here.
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
import com.evnetra.drivin.app.model.LoadItem;

import java.util.ArrayList;
import java.util.List;

public class LoadsItemAdapter extends ArrayAdapter<LoadItem> implements Filterable {
    public static String TAG = "LOAD ADAPTER";
    private Context mContext;
    private LoadItemListener mListener;
    private LayoutInflater mInflater;
    private List<LoadItem> loadList;
    private List<LoadItem> originalData;
    private Filter mFilter = new ItemFilter();

    public LoadsItemAdapter(Context context, List<LoadItem> loadList, LoadItemListener listener) {
        // super receives no items, so the overridden getCount and getItem are the only path to the
        // data.
        super(context, R.layout.list_load_item_barcode);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both references start as one list object owned by the caller, until a filter result
        // replaces loadList.
        this.loadList = loadList;
        originalData = loadList;
        mListener = listener;
    }

    public int getCount() {
        return loadList.size();
    }

    public LoadItem getItem(int position) {
        return loadList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position);

        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.list_load_item_barcode, parent, false);
        }
        final LoadItem loadItem = getItem(position);

        TextView titleView = (TextView) rowView.findViewById(R.id.textViewtitle);
        TextView descriptionView = (TextView) rowView.findViewById(R.id.textViewDescription);
        TextView loadedUnitView = (TextView) rowView.findViewById(R.id.textViewLoadedUnits);

        titleView.setText(loadItem.getmCode());
        descriptionView.setText(loadItem.getmDescription());
        // A null loaded count shows as 0 here; an item with 8 units and no loaded count reads
        // "0/8".
        int mLoadedUnits = loadItem.getmLoadedUnits() != null?loadItem.getmLoadedUnits():0;

        loadedUnitView.setText(mLoadedUnits+"/"+loadItem.getmUnits());


        ImageView checkView = (ImageView) rowView.findViewById(R.id.load_check);
        ImageView missingView = (ImageView) rowView.findViewById(R.id.load_reject);

        // Statuses 2, 3, 4 and 6 fall through to the filled check icon, 7 fills the missing icon,
        // and all others clear both; each case sets both images because rows are recycled.
        switch (loadItem.getItem_status_id()) {
            case 2:
            case 3:
            case 4:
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


        // The click reads the position back from the tag and passes the item captured at bind
        // time.
        checkView.setTag(position);
        checkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                Log.i(TAG,"check click");
                // A null listener makes the taps do nothing beyond logging.
                if (mListener != null)
                    mListener.onLoadCheckClick(position, loadItem);
            }
        });

        missingView.setTag(position);
        missingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                Log.i(TAG,"missing click");
                if (mListener != null)
                    mListener.onLoadMissingClick(position, loadItem);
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
            // The query is lowercased and tested as a substring of the lowercased description or
            // code; "x12" matches the code "BX120".
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // The search always restarts from the full list, so deleting characters from the query
            // brings back rows removed earlier.
            List<LoadItem> list = originalData;
            int count = list.size();
            ArrayList<LoadItem> nlist = new ArrayList<LoadItem>();

            LoadItem filterableString ;

            for (int i = 0; i < count; i++)
            {
                filterableString = list.get(i);
                // Items with both description and code null are never included, even for an empty
                // query, which otherwise matches everything.
                if ((filterableString.getmDescription() != null && filterableString.getmDescription().toLowerCase().contains(filterString))
                        || (filterableString.getmCode() != null && filterableString.getmCode().toLowerCase().contains(filterString)) )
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
            // loadList now refers to the new match list; originalData is left unchanged.
            loadList = (List<LoadItem>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * position is the row's index in the current, possibly filtered, list.
     */
    public interface LoadItemListener {
        public void onLoadCheckClick(int position, LoadItem loadItem);
        public void onLoadMissingClick(int position, LoadItem loadItem);
    }
}
