/*
 * Shows each CustomField as a labelled text box and writes whatever the user types straight back
 * into that CustomField's value. Each getView call inflates a new row instead of reusing
 * convertView, so each row has one text watcher bound to its current item. The caller reads the
 * entered values from the same CustomField objects it passed in.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.CustomField;

import java.util.ArrayList;

public class CustomFieldsEventAdapter extends ArrayAdapter<CustomField> {
    private final Context context;
    private final ArrayList<CustomField> customFields;

    /**
     * When true, every field is labelled as required regardless of its own flag.
     */
    private final boolean all_required;

    private final LayoutInflater mInflater;

    public CustomFieldsEventAdapter(Context context, int resource, ArrayList<CustomField> objects, boolean all_required) {
        super(context, resource, objects);
        this.context = context;
        this.customFields = objects;
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.all_required = all_required;
    }

    @Override
    public int getCount() {
        return customFields.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CustomField item = getItem(position);
        View view;
        ViewHolder viewHolder = new ViewHolder();
        // A fresh inflate means addTextChangedListener never adds a second watcher to an EditText
        // that another row already used, at the cost of a new view per call.
        view = this.mInflater.inflate(R.layout.item_custom_field_events_edittext, parent,false);
        bindViewHolder(viewHolder,view,position,item);

        return view;
    }

    private void bindViewHolder(final ViewHolder viewHolder,final View view, final int position,  final CustomField customField) {
        viewHolder.textView = (TextView) view.findViewById(R.id.label);
        viewHolder.editText = (EditText) view.findViewById(R.id.editText);

        viewHolder.editText.setTag(position);
        String title;
        title = (customField.getTitle() == null) ? "" : customField.getTitle();
        // A field counts as required if its own flag or all_required is set. A title "Weight" then
        // reads "Weight *", and a null title becomes an empty string before the marker is added.
        boolean isRequired = customField.isRequired() || all_required;
        viewHolder.textView.setText(String.format("%s%s", title, (isRequired) ? " *" : ""));
        viewHolder.editText.setText((customField.getValue() != null) ? customField.getValue() : "");
        viewHolder.editText.setHint(context.getString(R.string.enter));
        // The watcher is attached after the stored value is set above, so filling in that value
        // does not fire it; only later edits reach the model.
        viewHolder.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Writes the value on every edit, so the CustomField always holds the latest text
                // without any save step.
                customField.setValue(s.toString());
                Log.i("TAG", "afterTextChanged: "+customFields.get(position).getTitle()+" "+s.toString());
            }
        });

    }

    private static class ViewHolder {
        TextView textView;
        EditText editText;
    }
}
