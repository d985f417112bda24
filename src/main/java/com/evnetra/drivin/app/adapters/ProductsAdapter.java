/*
 * Backs a product list with one of two row styles, picked by a flag fixed at construction. The
 * first style shows a product's code, description, delivered and ordered units, a status icon and
 * label, and an optional reason. The second is a compact row with code, description, capacity and
 * two percentage inputs. Rows read from mProductList, which starts as the same list as
 * originalData. The inner filter always searches originalData and swaps mProductList for the
 * matches, so an empty query brings back every product that has a description or code. Row taps go
 * to the listener set through setListener, with a different callback for each style.
 */
package com.evnetra.drivin.app.adapters;

import android.app.Activity;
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
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.utils.ReasonsHelper;

import java.util.ArrayList;
import java.util.List;

public class ProductsAdapter extends ArrayAdapter<Product> implements Filterable {

    /**
     * Status ids as stored on a product; getView maps ids 1 to 4 to an icon and reads the label
     * from mStatusList at index id - 1.
     */
    public static final int KEY_PRODUCTO_PENDIND = 1;
    public static final int KEY_PRODUCTO_FULL_ACCEPTED = 2;
    public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
    public static final int KEY_PRODUCTO_FULL_REJECTED = 4;

    /**
     * View types returned by getItemViewType; every row gets the same one, chosen by typeLipigas
     * rather than by the product.
     */
    private static final int TYPE_DRIVIN = 0;
    private static final int TYPE_LIPIGAS = 1;

    private Context mContext;
    private List<Product> mProductList;
    private final List<Product> originalData;
    private ProductoSelectedListener mListener;
    private LayoutInflater mInflater;

    /**
     * Created once and returned by every getFilter call, so all searches share this instance.
     */
    private Filter mFilter = new ItemFilter();

    /**
     * Filled in getView in the order pending, full, partial, rejected, which matches status ids 1
     * to 4.
     */
    private String[] mStatusList;

    private boolean typeLipigas;
    /**
     * Reasons searched by id to label a product that carries a reason id.
     */
    private final ArrayList<Reason> all_reasons;

    public interface ProductoSelectedListener {
        void onProductoSelected(Product product);

        void onProductoSelectedLipigas(Product product);
    }

    /**
     * super receives no list, so ArrayAdapter's own storage stays empty; getCount and getItem are
     * overridden to read mProductList instead.
     */
    public ProductsAdapter(Context context, List<Product> productList, boolean typelipigas, ArrayList<Reason> all_reasons) {
        super(context, R.layout.list_item_products);
        this.mContext = context;
        this.mProductList = productList;
        this.originalData = productList;
        mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.typeLipigas = typelipigas;
        this.all_reasons = all_reasons;
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public Product getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rebuilt from the current resources on every row bind.
        mStatusList = new String[]{mContext.getResources().getString(R.string.status_pending),
                mContext.getResources().getString(R.string.status_full),
                mContext.getResources().getString(R.string.status_partially),
                mContext.getResources().getString(R.string.status_rejected)};

        int type = getItemViewType(position);

        final Product product = getItem(position);

        if (type == TYPE_DRIVIN) {

            // A recycled row is reused as is, and a new one is inflated only when none is passed
            // in.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_products, parent, false);
            }

            TextView cod = convertView.findViewById(R.id.product_cod_textview);
            cod.setText(product.getCode());

            TextView title = convertView.findViewById(R.id.product_title_textview);
            // The title is hidden when the description is null or empty, so the row collapses
            // instead of showing a blank line.
            if (product.getDescription() != null && !product.getDescription().isEmpty()) {
                title.setVisibility(View.VISIBLE);
                title.setText(product.getDescription());
            } else {
                title.setVisibility(View.GONE);
            }

            // Whole-number quantities drop the decimal. For example, 3.0 delivered of 5.0 shows
            // "3/5", while 2.5 of 5.0 shows "2.5/5".
            String str_delivered_units = (product.getDelivered_units() % 1) == 0 ? String.valueOf((int) product.getDelivered_units()) : String.valueOf(product.getDelivered_units());
            String str_units = (product.getUnits() % 1) == 0 ? String.valueOf((int) product.getUnits()) : String.valueOf(product.getUnits());

            TextView cant = convertView.findViewById(R.id.product_cant_textview);
            cant.setText(str_delivered_units + "/" + str_units);

            ImageView icon_product = convertView.findViewById(R.id.product_icon_status_imageview);
            int product_type = product.getStatus_id();
            // Statuses below pending are shown as fully accepted
            product_type = (product_type < KEY_PRODUCTO_PENDIND) ? KEY_PRODUCTO_FULL_ACCEPTED : product_type;

            // Ids 1 to 4 pick an icon, and any other id clears the image so a recycled row doesn't
            // keep the previous icon. Ids below 1 were already turned into 2 above, so status 0
            // shows the green box.
            switch (product_type) {
                case KEY_PRODUCTO_PENDIND:
                    icon_product.setImageResource(R.drawable.drivin_pending_01);
                    break;
                case KEY_PRODUCTO_FULL_ACCEPTED:
                    icon_product.setImageResource(R.drawable.drivin_boxgreen_01);
                    break;
                case KEY_PRODUCTO_PARTIAL_REJECTED:
                    icon_product.setImageResource(R.drawable.drivin_boxorange_01);
                    break;
                case KEY_PRODUCTO_FULL_REJECTED:
                    icon_product.setImageResource(R.drawable.drivin_boxred_01);
                    break;
                default:
                    icon_product.setImageDrawable(null);
                    break;
            }

            // The listener is set again on every bind because rows are recycled, so the closure
            // always holds this row's product. Taps are ignored while no listener is set.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onProductoSelected(product);
                    }
                }
            });

            TextView status = convertView.findViewById(R.id.product_status_textview);
            // The label index is the id minus one. For example, status 3 reads mStatusList[2], the
            // partial label.
            status.setText(mStatusList[product_type - 1]);

            TextView txtReason = convertView.findViewById(R.id.textViewReason);
            // The reason shows only when the product has a reason id and the helper finds a
            // matching Reason in all_reasons. In every other case it is hidden, so a recycled row
            // never shows a stale reason.
            if (product.getReasonId() != null) {
                Reason reason = ReasonsHelper.getReasonById(all_reasons, product.getReasonId());
                if (reason != null) {
                    txtReason.setVisibility(View.VISIBLE);
                    txtReason.setText(reason.getDescription());
                } else {
                    txtReason.setVisibility(View.GONE);
                }
            } else {
                txtReason.setVisibility(View.GONE);
            }
        } else {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_products_lipigas, parent, false);
            }

            TextView txtDescription = convertView.findViewById(R.id.textViewDescription);
            TextView txtVol1 = convertView.findViewById(R.id.textViewVol1);
            TextView txtVol2 = convertView.findViewById(R.id.textViewVol2);

            // A missing input is shown as "0%".
            txtVol1.setText(product.getInput_app_1() == null ? "0%" : product.getInput_app_1() + "%");
            txtVol2.setText(product.getInput_app_2() == null ? "0%" : product.getInput_app_2() + "%");

            String description;
            // Builds a three-line summary of code, description and capacity. A null code or
            // description, or units equal to 0, is replaced by the not_specified string.
            description = "C: " + (product.getCode() == null ? mContext.getString(R.string.not_specified) : product.getCode());
            description += "\nS: " + (product.getDescription() == null ? mContext.getString(R.string.not_specified) : product.getDescription());
            description += "\nCAP: " + (product.getUnits() == 0 ? mContext.getString(R.string.not_specified) : product.getUnits());
            txtDescription.setText(description);

            // Taps in this style are reported through onProductoSelectedLipigas instead of
            // onProductoSelected.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onProductoSelectedLipigas(product);
                }
            });
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the same type for every position, decided only by the constructor flag.
        return typeLipigas ? TYPE_LIPIGAS : TYPE_DRIVIN;
    }

    /**
     * Can be set after construction; rows in the first style ignore taps while this is null.
     */
    public void setListener(ProductoSelectedListener listener) {
        this.mListener = listener;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Android's Filter runs performFiltering on a background thread and publishResults on the UI
     * thread.
     */
    public class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: " + constraint);
            // Matching is a case-insensitive substring test against description or code. An empty
            // query matches every product whose description or code is non-null.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always starts from originalData, so each new query searches the full list rather
            // than the previous result.
            final List<Product> list = originalData;

            int count = list.size();
            final ArrayList<Product> nlist = new ArrayList<Product>();

            Product filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if ((filterableString.getDescription() != null && filterableString.getDescription().toLowerCase().contains(filterString)) ||
                        (filterableString.getCode() != null && filterableString.getCode().toLowerCase().contains(filterString))) {
                    nlist.add(filterableString);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Points mProductList at the new match list while originalData stays intact, then
            // redraws.
            mProductList = (List<Product>) results.values;
            notifyDataSetChanged();
        }

    }
}
