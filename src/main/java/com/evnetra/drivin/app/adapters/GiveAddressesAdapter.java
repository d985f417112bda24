/*
 * Lists addresses with a check icon and lets a text filter narrow them by address code, first
 * address line or any order code. mAddressList is what the list shows, and originalData keeps the
 * full list that each filter pass searches, so successive filters never narrow an already filtered
 * list. OtFilter works out the matches and then replaces mAddressList. Taps on the check icon go
 * to an optional OnCheckListener with the address and its position in the list currently shown.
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
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;

import java.util.ArrayList;
import java.util.List;

public class GiveAddressesAdapter extends ArrayAdapter<Address> implements Filterable {

    private static final String TAG = GiveAddressesAdapter.class.getSimpleName();

    /**
     * Both start as the same list passed to the constructor; after filtering, mAddressList is a
     * new list while originalData still holds the full one.
     */
    private List<Address> mAddressList, originalData;
    private OnCheckListener listener;
    private final LayoutInflater mInflater;
    private final Context mContext;

    private Filter mFilter = new OtFilter();

    public GiveAddressesAdapter(Context context, int resource, List<Address> addresses) {
        super(context, resource);
        mContext = context;
        mInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mAddressList = addresses;
        originalData = addresses;
    }

    @Override
    public int getCount() {
        return mAddressList.size();
    }

    @Override
    public Address getItem(int position) {
        return mAddressList.get(position);
    }


    /**
     * Reuses convertView when one is given and sets every field again, so a recycled row keeps
     * nothing from its previous address.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Address address = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_give_item ,parent, false);
        }
        final View view = convertView;



        final TextView txt_description = (TextView) view
                .findViewById(R.id.txt_description);
        final TextView txt_description2 = (TextView) view
                .findViewById(R.id.txt_description2);
        final TextView txt_title = (TextView) view
                .findViewById(R.id.txt_title);

        final ImageView check_image = (ImageView) view
                .findViewById(R.id.check_image);

        final TextView txt_position = (TextView) view
                .findViewById(R.id.txt_position);


        // Shows the address's original position, which does not change when filtering moves the
        // row's adapter position.
        txt_position.setText(String.valueOf(address.getOriginalPosition()));
        txt_description2.setText(mContext.getString(R.string.detail_name) + ": " + (address.getReal_name()!= null ? address.getReal_name() : mContext.getString(R.string.not_specified)));

        txt_description.setText(mContext.getString(R.string.address_code) + ": " + address.getCode());
        txt_title.setText(address.getAddress_1());
        if(address.isSelected()){
            check_image.setImageResource(R.drawable.icon_check_filled);
        }else{
            check_image.setImageResource(R.drawable.icon_check_empty);
        }
        // The icon only changes when the owner updates isSelected and the list is drawn again;
        // with no listener set, the tap does nothing.
        check_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onCheckClick(address, position);
                }
            }
        });

        return convertView;
    }
    public void setListener(OnCheckListener listener) {
        this.listener = listener;
    }

    public interface OnCheckListener {
        void onCheckClick(Address address, int position);
    }

    /**
     * Searches the list currently shown, so an address that the filter removed returns -1.
     */
    @Override
    public int getPosition(Address item) {
        return mAddressList.indexOf(item);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * prefix arrives already lower-cased from performFiltering, so only the order codes are
     * lower-cased here.
     */
    private boolean checkInOrdersByCode(String prefix, Address item){
        boolean isOk = false;
        for(Orden orden: item.getOrders()){
            if(orden.getCode().toLowerCase().contains(prefix)){
                isOk = true;
                break;
            }
        }
        return isOk;
    }

    public class OtFilter extends Filter {

        /**
         * Runs on the Filter worker thread and scans originalData, keeping any address whose code,
         * first address line or any order code contains the lower-cased text; an empty text
         * matches any address with a code, an address line or an order.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            Log.i("TAG", "performFiltering: " + prefix);

            prefix = prefix.toString().toLowerCase();
            FilterResults filterResults = new Filter.FilterResults();
            final List<Address> list = originalData;

            final int count = list.size();
            final ArrayList<Address> nlist = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                Address item = list.get(i);
                if (item.getCode()!=null && item.getCode().toLowerCase().contains(prefix) ||
                        (item.getAddress_1()!=null &&item.getAddress_1().toLowerCase().contains(prefix))
                        || (checkInOrdersByCode(prefix.toString(),item))) {
                    nlist.add(item);
                }
            }
            filterResults.values = nlist;
            filterResults.count = nlist.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, final FilterResults results) {
            // Runs on the UI thread: it replaces the shown list and redraws, leaving originalData
            // as it was.
            mAddressList = (List<Address>) results.values;
            notifyDataSetChanged();
        }
    }

}
