/*
 * Shows a list of Orden items in a RecyclerView, each row with the order code and first address
 * line, and reports row taps to a listener by position. The caller supplies the list and the
 * listener. onBindViewHolder hands each position's Orden to the holder's bind, which sets the text
 * and wires the click. setlist swaps the backing list and redraws every row, so the caller must
 * look up a tapped position in the same list it last passed in.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Orden;

import java.util.ArrayList;

public class AssignOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private OnAssignOrderClickListener mListener;
    /**
     * Held by reference, not copied, so later changes to the caller's list show on the next bind,
     * but the view is only told to refresh through setlist.
     */
    private ArrayList<Orden> ordersList;


    public AssignOrderAdapter(Context c, ArrayList<Orden> ordersList, OnAssignOrderClickListener listener) {
        this.mContext = c;
        this.mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ordersList = ordersList;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_assign_order_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder)holder).bind(position,ordersList.get(position));
    }

    @Override
    public int getItemCount() {
        return ordersList.size();
    }

    /**
     * Replaces the whole list and calls notifyDataSetChanged, which rebinds every visible row with
     * no per-item animation.
     */
    public void setlist(ArrayList<Orden> ordersList) {
        this.ordersList = ordersList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCode;
        TextView textViewAddress1;
        View relativeLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            textViewAddress1 = itemView.findViewById(R.id.textViewAddress1);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);

        }
        /**
         * Sets the code, address and click listener again each time a holder is reused, so nothing
         * from the previous row stays behind.
         */
        public void bind( final int rowPos, Orden ordersList) {
            textViewCode.setText(ordersList.getCode());

            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the position captured at bind time, which is an index into the current
                    // list and not an order id.
                    mListener.onClick(rowPos);
                }
            });
            // A null address shows the not_specified string rather than an empty line.
            if (ordersList.getAddress_1() != null) {
                textViewAddress1.setText(ordersList.getAddress_1());
            } else {
                textViewAddress1.setText(mContext.getString(R.string.not_specified));
            }
        }

    }

    public interface OnAssignOrderClickListener{
        void onClick(int rowPos);
    }

}
