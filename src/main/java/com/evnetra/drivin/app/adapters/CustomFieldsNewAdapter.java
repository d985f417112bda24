/*
 * Shows a form of CustomField rows in one of three layouts chosen by data type: "document" and
 * "image" fields get a button, and any other field gets a tappable text value. The adapter never
 * edits a field itself. It passes the row position to OnCustomFieldListener to enter text, take an
 * image or take a document, and what each row displays comes only from the CustomField when the
 * row is drawn. A picture or document field that already has a value is shown with a grey,
 * disabled button. Required markers come from isRequired_by_status or the all_required flag.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.CustomField;

import java.util.ArrayList;

public class CustomFieldsNewAdapter extends ArrayAdapter<CustomField> {
    private final Context context;
    private final ArrayList<CustomField> customFields;
    private final OnCustomFieldListener listener;
    private final LayoutInflater mInflater;
    private final boolean all_required;

    public CustomFieldsNewAdapter(Context context, int resource, ArrayList<CustomField> objects,  boolean all_required,OnCustomFieldListener listener) {
        super(context, resource, objects);
        this.context = context;
        this.customFields = objects;
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.all_required = all_required;
        this.listener = listener;
    }

    /**
     * Maps data type to a layout code: "document" gives 2, "image" gives 1, and null or any other
     * string gives 0. The comparison is exact and case-sensitive, so "Image" falls to 0 and is
     * shown as a text row.
     */
    @Override
    public int getItemViewType(int position) {
        CustomField customField = customFields.get(position);
        if(customField.getData_type() !=null &&  customField.getData_type().equals("document") ){
            return 2;
        }else if(customField.getData_type() !=null &&  customField.getData_type().equals("image") ){
            return 1;
        }else {
            return 0;
        }
    }
    @Override
    public int getCount() {
        return customFields.size();
    }

    /**
     * Inflates a new view on every call rather than reusing convertView, so each row's layout
     * always matches its item's type.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CustomField item = getItem(position);
        View view;

        if(getItemViewType(position) == 0){
            ViewHolder viewHolder = new ViewHolder();
            view = this.mInflater.inflate(R.layout.item_custom_field_events, parent,false);
            bindViewHolder(viewHolder,view,position,item);
        }else if(getItemViewType(position) == 1){
            ViewHolderPicture viewHolderPicture = new ViewHolderPicture();
            view = this.mInflater.inflate(R.layout.item_custom_field_events_image, parent,false);
            bindViewHolderPicture(viewHolderPicture,view,position,item);
        }else if(getItemViewType(position) == 2){
            ViewHolderDocument viewHolderDocument = new ViewHolderDocument();
            view = this.mInflater.inflate(R.layout.item_custom_field_events_document, parent,false);
            bindViewHolderDocument(viewHolderDocument,view,position,item);
        }else {
            return convertView;
        }
        return view;
    }

    private void bindViewHolder(final ViewHolder viewHolder,final View view, final int position,  final CustomField customField) {
        viewHolder.textView = (TextView) view.findViewById(R.id.label);
        viewHolder.textViewValue = (TextView) view.findViewById(R.id.textView);
        String title = (customField.getTitle() == null) ? "" : customField.getTitle();
        // Uses isRequired_by_status, unlike the plain isRequired flag in the event-field adapter.
        boolean isRequired = customField.isRequired_by_status() || all_required;
        viewHolder.textView.setText(String.format("%s%s", title, (isRequired) ? " *" : ""));
        // The value is shown read-only; tapping it asks the listener to collect text for this
        // position.
        viewHolder.textViewValue.setText((customField.getValue() != null) ? customField.getValue() : "");
        viewHolder.textViewValue.setHint(context.getString(R.string.enter));
        viewHolder.textViewValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickEnterText(position);
            }
        });
    }

    private void bindViewHolderPicture(final ViewHolderPicture viewHolderPicture,final View view, final int position,  final CustomField customField) {
        viewHolderPicture.label = (TextView) view.findViewById(R.id.label);
        viewHolderPicture.pictureButton = view.findViewById(R.id.pictureButton);
        viewHolderPicture.label.setText(String.format("%s%s", (customField.getTitle() == null) ? "" : customField.getTitle(), (customField.isRequired_by_status() || all_required) ? " *" : ""));
        // Any non-null value locks the button. A null value leaves it blue and clickable.
        if(customField.getValue() !=null){
            viewHolderPicture.pictureButton.setEnabled(false);
            viewHolderPicture.pictureButton.setBackgroundResource(R.drawable.roundcorner_grey);
        }else{
            viewHolderPicture.pictureButton.setEnabled(true);
            viewHolderPicture.pictureButton.setBackgroundResource(R.drawable.roundcorner_blue);

            // The click listener is attached only on the enabled branch. Because the view is
            // freshly inflated, a locked button has no listener at all.
            viewHolderPicture.pictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickTakeImage(position);
                }
            });
        }
    }
    private void bindViewHolderDocument(final ViewHolderDocument viewHolderDocument,final View view, final int position,  final CustomField customField) {
        viewHolderDocument.label = (TextView) view.findViewById(R.id.label);
        viewHolderDocument.pictureButton = view.findViewById(R.id.pictureButton);
        viewHolderDocument.label.setText(String.format("%s%s", (customField.getTitle() == null) ? "" : customField.getTitle(), (customField.isRequired_by_status() || all_required) ? " *" : ""));
        // Uses the same lock rule as the picture row, but taps go to onClickTakeDocument.
        if(customField.getValue() !=null){
            viewHolderDocument.pictureButton.setEnabled(false);
            viewHolderDocument.pictureButton.setBackgroundResource(R.drawable.roundcorner_grey);
        }else{
            viewHolderDocument.pictureButton.setEnabled(true);
            viewHolderDocument.pictureButton.setBackgroundResource(R.drawable.roundcorner_blue);

            viewHolderDocument.pictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickTakeDocument(position);
                }
            });
        }
    }

    private static class ViewHolder {
        TextView textView;
        TextView textViewValue;

    }
    private static class ViewHolderPicture {
        TextView label;
        View pictureButton;
    }
    private static class ViewHolderDocument {
        TextView label;
        View pictureButton;
    }
    /**
     * Each callback receives the row position, which is an index into the list passed to the
     * constructor.
     */
    public interface OnCustomFieldListener {
        void onClickEnterText(int position);
        void onClickTakeImage(int position);
        void onClickTakeDocument(int position);

    }
}
