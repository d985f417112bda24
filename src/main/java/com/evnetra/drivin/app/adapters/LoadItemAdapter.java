/*
 * Builds rows for load items, each with a number picker for choosing how many of the item's units
 * are loaded. getView binds the name, code and unit total, limits the picker to the range from
 * zero to the item's unit count, and reports each picker change to the OnValuePickerChangeListener
 * given to the constructor, along with the item and row position. The adapter writes nothing back
 * to the item, so the picker's starting value comes only from the item's loaded count.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.LoadItem;

import java.util.ArrayList;

public class LoadItemAdapter extends ArrayAdapter<LoadItem> {
	private final Context mContext;
    private final LayoutInflater mInflater;
    private OnValuePickerChangeListener listener;


	public LoadItemAdapter(Context context, int resourceId, ArrayList<LoadItem> items, OnValuePickerChangeListener listener) {
		super(context, resourceId, items);
		this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;

    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) { 
        View rowView = convertView;
        if (rowView == null) {
            rowView = this.mInflater.inflate(R.layout.list_loaditem_item, parent, false);
        } 
        LoadItem currentItem = getItem(position);

        TextView nameTextView = (TextView) rowView.findViewById(R.id.mTextView_name);
        TextView codeTextView = (TextView) rowView.findViewById(R.id.mTextView_code);
        TextView unitsTextView = (TextView) rowView.findViewById(R.id.mTextView_units);
        NumberPicker numberPicker = (NumberPicker) rowView.findViewById(R.id.mNumberPicker);

        numberPicker.setMinValue(0);
        // NumberPicker clamps setValue to the current range, so the bounds are set first; an item
        // with 5 units gives the range 0 to 5.
        numberPicker.setMaxValue(currentItem.getmUnits());

        // Defaults to all units loaded when no loaded count is set yet
        int mLoadedUnits = currentItem.getmLoadedUnits() != null?currentItem.getmLoadedUnits():currentItem.getmUnits() ;
        numberPicker.setValue(mLoadedUnits);
        // The listener is replaced on every bind because rows are recycled, so a reused row
        // reports its new item and position, not the old ones.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.i("TAG", "onValueChange: "+picker.getValue());
                listener.onValueChange(currentItem ,picker.getValue(), position);

            }
        });


		// A null description shows the not_specified string instead of blank text.
		nameTextView.setText(currentItem.getmDescription() == null ? mContext.getString(R.string.not_specified) : currentItem.getmDescription());
        codeTextView.setText(currentItem.getmCode());
        // An item with 12 units shows "/12", which sits beside the picker's chosen count.
        unitsTextView.setText("/"+String.valueOf(currentItem.getmUnits()));

        return rowView;
    }

    /**
     * units is the picker's new value and pos is the adapter position of the row that changed.
     */
    public interface OnValuePickerChangeListener{
        public void onValueChange(LoadItem item,  int units, int pos);
    }
}
