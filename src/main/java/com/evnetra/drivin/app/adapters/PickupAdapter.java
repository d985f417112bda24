/*
 * Displays pickups with their code, loaded units, a status icon and text, and a delete button that
 * appears only for pickups with no id. A status id below 1 is treated as fully accepted, and the
 * status text comes from mStatusList, which is indexed by status id minus one and rebuilt from
 * resources on each getView. Row taps and delete taps go to the PickupSelectedListener passed to
 * the constructor.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.DrivinPickup;

import java.util.List;

public class PickupAdapter extends ArrayAdapter<DrivinPickup> {
    /**
     * These four ids drive the icon switch and, minus one, index into mStatusList.
     */
    public static final int KEY_PRODUCTO_PENDIND = 1;
    public static final int KEY_PRODUCTO_FULL_ACCEPTED = 2;
    public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
    public static final int KEY_PRODUCTO_FULL_REJECTED = 4;
    private Context mContext;
    private List<DrivinPickup> mProductList;
    private PickupSelectedListener mListener;
    private LayoutInflater mInflater;

    private String[] mStatusList;

    public PickupAdapter(Context context, List<DrivinPickup> items, PickupSelectedListener listener) {
        super(context, R.layout.list_item_pickup, items);
        this.mContext = context;
        this.mProductList = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rebuilt on every bind; the order must match the constants, so index 0 holds the pending
        // text for id 1 and index 3 the rejected text for id 4.
        mStatusList = new String[]{
                mContext.getResources().getString(R.string.status_pending)
                ,mContext.getResources().getString(R.string.status_full)
                ,mContext.getResources().getString(R.string.status_partially)
                ,mContext.getResources().getString(R.string.status_rejected)};

        getItemViewType(position);
        View rowView = convertView;
        if (rowView == null) {
            rowView = this.mInflater.inflate(R.layout.list_item_pickup, parent, false);
        }
        final DrivinPickup pickup = getItem(position);
        TextView codeView = (TextView) rowView.findViewById(R.id.textViewCode);
        codeView.setText(pickup.getCode());
        ImageButton deleteButton = (ImageButton)rowView.findViewById(R.id.buttonDelete);

        TextView quantityView = (TextView) rowView.findViewById(R.id.textViewQuantity);
        quantityView.setText(String.valueOf(pickup.getLoaded_units()));

        ImageView status_icon = (ImageView) rowView.findViewById(R.id.imageViewStatus);

        int pickup_status_id = pickup.getPickup_status_id();

        // Unset statuses are shown as fully accepted
        if (pickup_status_id < 1) {
            pickup_status_id = KEY_PRODUCTO_FULL_ACCEPTED;
        }

        switch (pickup_status_id) {
            case KEY_PRODUCTO_PENDIND:
                status_icon.setImageResource(R.drawable.drivin_pending_01);
                break;
            case KEY_PRODUCTO_FULL_ACCEPTED:
                status_icon.setImageResource(R.drawable.drivin_boxgreen_01);
                break;
            case KEY_PRODUCTO_PARTIAL_REJECTED:
                status_icon.setImageResource(R.drawable.drivin_boxorange_01);
                break;
            case KEY_PRODUCTO_FULL_REJECTED:
                status_icon.setImageResource(R.drawable.drivin_boxred_01);
                break;
            // Ids above 4 get no icon.
            default:
                status_icon.setImageDrawable(null);
                break;
        }


        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPickupSelected(pickup);
                }
            }
        });

        // Only pickups without an id can be deleted here; both branches set the visibility because
        // recycled rows keep their last state.
        if (pickup.getId() == null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            deleteButton.setVisibility(View.GONE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener receives the pickup and its adapter position.
                    mListener.onPickUpTodelete(pickup, position);
                }
            }
        });

        TextView statusView = (TextView) rowView.findViewById(R.id.textViewStatus);

        // The lookup expects a status id from 1 to 4 after the adjustment above; status 3 reads
        // mStatusList[2], the partially text, and an unset status 0 becomes 2 and reads the full
        // text.
        statusView.setText(mStatusList[pickup_status_id - 1]);

        return rowView;
    }

    public interface PickupSelectedListener {
        public void onPickupSelected(DrivinPickup pickup);
        public void onPickUpTodelete(DrivinPickup pickupToDelete, int position);
    }
}
