/*
 * Lists orders to receive, one row per order, with its address as the title, its code beneath and
 * a check icon that reflects the order's selected flag. The adapter never changes that flag
 * itself. Tapping the icon only passes the row position to the OnCheckListener given at
 * construction, so the icon changes only after the caller updates the order and the list is
 * redrawn.
 */
package com.evnetra.drivin.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.ReceiveActivity;

import java.util.ArrayList;

public class ReceiveAddressesAdapter extends ArrayAdapter<ReceiveActivity.OrderToReceive> {

    private OnCheckListener listener;

    public interface OnCheckListener {
        void onCheckClick(int position);
    }

    private final LayoutInflater mInflater;

    /**
     * The item layout is handed to super, but getView always inflates list_give_item.
     */
    public ReceiveAddressesAdapter(Context context, int item, ArrayList<ReceiveActivity.OrderToReceive> orders, OnCheckListener listener) {
        super(context, item, orders);
        mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        ReceiveActivity.OrderToReceive item = getItem(position);
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.list_give_item, parent, false);
        }

        TextView sub_text = rowView.findViewById(R.id.txt_description);
        TextView main_text = rowView.findViewById(R.id.txt_title);
        ImageView check_image = rowView.findViewById(R.id.check_image);
        TextView txt_position = rowView.findViewById(R.id.txt_position);
        // The position label is hidden on every row.
        txt_position.setVisibility(View.GONE);

        sub_text.setText(item.getCode());
        main_text.setText(item.getAddress_1());

        // Both icon states are set explicitly so a recycled row doesn't keep the previous order's
        // check.
        if (item.isSelected()) {
            check_image.setImageResource(R.drawable.icon_check_filled);
        } else {
            check_image.setImageResource(R.drawable.icon_check_empty);
        }

        // Set again on each bind so a recycled row reports its current position; taps do nothing
        // when the listener is null.
        check_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCheckClick(position);
                }
            }
        });

        return rowView;
    }
}
