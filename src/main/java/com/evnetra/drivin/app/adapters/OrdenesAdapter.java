/*
 * Renders orders as rows with a multi-line label, status text and icon taken from the order status
 * id, a delivery or pickup icon taken from the order type, and a reason description looked up in
 * all_reasons. Orders accepted by the VisitType check get two custom fields in the label, smaller
 * text, and their own status text for status 4. Row taps go to a listener set through setListener;
 * until it is set, taps do nothing.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.VisitType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.utils.ReasonsHelper;

import java.util.ArrayList;
import java.util.List;

public class OrdenesAdapter extends ArrayAdapter<Orden> {
	private Context mContext;
	private List<Orden> mOrdenList;
	private OrdenesSelectedListener mListener;
    private LayoutInflater mInflater;
    private final ArrayList<Reason> all_reasons;
    /**
     * Pixel text size of a freshly inflated label, used to undo the smaller size when a recycled
     * row shows an ordinary order.
     */
    private float mDefaultTextSize;

	/**
	 * The listener is not a constructor argument; it is supplied later through setListener.
	 */
	public OrdenesAdapter(Context context, List<Orden> items, ArrayList<Reason> all_reasons) {
		super(context, R.layout.list_item_ordenes, items);
		this.mContext = context;
        this.mOrdenList = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.all_reasons = all_reasons;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) { 
        View rowView = convertView;
        if (rowView == null) {
            rowView = this.mInflater.inflate(R.layout.list_item_ordenes, parent, false);
            // It is read right after inflation, before any setTextSize call, so it holds the
            // layout's own size.
            mDefaultTextSize = ((TextView) rowView.findViewById(R.id.list_item_ordenes_textview)).getTextSize();
        } 
        final Orden orden = getItem(position);
        TextView label = (TextView) rowView.findViewById(R.id.list_item_ordenes_textview);

        String code = orden.getCode();

        if (VisitType.isLipigas(orden)) {
            // For code "A1" the label becomes three lines: A1, then custom_3, then custom_2.
            code = code.concat("\n" + orden.getCustom_3() + "\n" + orden.getCustom_2());
            // setTextSize with one argument uses scaled pixels, so this is 12sp.
            label.setTextSize(12);
            label.setText(code);
        } else {
            // The description goes on a second line only when it is non-null and not empty.
            if (orden.getDescription() != null && !orden.getDescription().isEmpty()) {
                code = code.concat("\n" + orden.getDescription());
            }
            // The restore uses COMPLEX_UNIT_PX because getTextSize returned pixels; it is skipped
            // if no size has been captured yet.
            if (mDefaultTextSize > 0) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
            }
            label.setText(code);
        }
        
        TextView orden_status = (TextView)rowView.findViewById(R.id.orden_status);
        // getNameByStatus gives an empty string for unknown ids, so such rows show no status text.
        orden_status.setText(getNameByStatus(orden.getOrder_status_id()));

        // For orders accepted by the VisitType check, this replaces the status 4 text set just
        // above.
        if(VisitType.isLipigas(orden) && orden.getOrder_status_id()== 4){
            orden_status.setText("No entregado");
        }

        ImageView status_icon = (ImageView) rowView.findViewById(R.id.icon_orden_status);

        //estado de las ordenes
        switch (orden.getOrder_status_id()) {
            case 1:
                status_icon.setImageResource(R.drawable.drivin_pending_01);
                break;
            case 2:
                status_icon.setImageResource(R.drawable.drivin_boxgreen_01);
                break;
            case 3:
                status_icon.setImageResource(R.drawable.drivin_boxorange_01);
                break;
            case 4:
                status_icon.setImageResource(R.drawable.drivin_boxred_01);
                break;
            case 17:
                status_icon.setImageResource(R.drawable.canceled_pod);
                break;
            default:
                // Unknown statuses clear the icon so a recycled row does not keep its previous
                // one.
                status_icon.setImageDrawable(null);
                break;
        }
        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // position is the adapter position captured when this row was bound.
                    mListener.onOrdenSelected(orden,position);
                }
            }
        });

        ImageView pickup_delivery = (ImageView) rowView.findViewById(R.id.icon_pickdelivery);
        // The icon is cleared first, so a null type id or any id other than 1 or 2 leaves it
        // blank.
        pickup_delivery.setImageDrawable(null);
        if (orden.getOrderTypeId() != null) {
            if (orden.getOrderTypeId() == 1) {
                pickup_delivery.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drivin_delivery));
            }
            else if (orden.getOrderTypeId() == 2) {
                pickup_delivery.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drivin_pick));
            }
        }

        TextView reason_text= (TextView) rowView.findViewById(R.id.textViewReason);

        // The reason line is visible only when the order has a reason id and that id is found in
        // all_reasons; otherwise it is hidden, which also resets recycled rows.
        if (orden.getReason_id() != null) {
            Reason reason = ReasonsHelper.getReasonById(all_reasons,orden.getReason_id());

            if (reason != null) {
                reason_text.setVisibility(View.VISIBLE);
                reason_text.setText(reason.getDescription());
            }
            else {
                reason_text.setVisibility(View.GONE);
            }
        }
        else {
            reason_text.setVisibility(View.GONE);
        }
        return rowView;
    }

	/**
	 * Maps status ids 1, 2, 3, 4 and 17 to string resources and any other id to an empty string.
	 */
	private String getNameByStatus(int order_status_id) {
        switch (order_status_id) {
        case 1:
            return this.mContext.getResources().getString(R.string.status_pending);
        case 2:
            return this.mContext.getResources().getString(R.string.status_full);
        case 3:
            return this.mContext.getResources().getString(R.string.status_partially);
        case 4:
            return this.mContext.getResources().getString(R.string.status_rejected);
        case 17:
            return this.mContext.getResources().getString(R.string.status_canceled);
	    default:
            break;
        }
        return "";
    }

	public void setListener(OrdenesSelectedListener listener) {
		this.mListener = listener;
	}


	public interface OrdenesSelectedListener {
        public void onOrdenSelected(Orden orden,int position);
    }
}
