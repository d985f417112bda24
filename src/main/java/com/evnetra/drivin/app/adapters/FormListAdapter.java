/*
 * Flattens a list of checklist sections, each holding an optional list of forms, into one
 * scrolling list in which every section row is followed by its form rows. countItems and
 * getItemChecklist walk the same section list, so a flat position maps to a Section or a Form.
 * getItemViewType picks a row kind from that item's class and form type, and getView inflates the
 * matching layout and calls one bind method. The bind methods only show the current state of each
 * Form and forward taps, with the flat position, to the FormListAdapterListener given by the
 * owner, leaving every change of the data to it.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Checklist.Form;
import com.evnetra.drivin.app.model.Checklist.Section;

import java.util.ArrayList;

/**
 * Rows are not kept in the ArrayAdapter's own storage; every count and lookup goes through the
 * list field below.
 */
public class FormListAdapter extends ArrayAdapter<Section> {

    private static String TAG = FormListAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Source of all rows, read on each getCount and getItemChecklist call and replaced only by
     * setData.
     */
    private ArrayList<Section> list;
    private LayoutInflater mInflater;
    private final FormListAdapterListener listener;
    /**
     * Callbacks for each tappable control; where an int is passed it is the flat adapter position
     * of the form's row, counting section rows, not the form's index inside its section.
     */
    public interface FormListAdapterListener{
        void onFormListSelectedObservation(Form form);
        void onFormListSelectedBool(Form form, int position, boolean bool);
        void onFormListSelectedSimple(Form form, int position);
        void onFormListSelectedEnterText(Form form);
        void onFormListSelectedImageButton(Form form, int position);
        void OnFormListSelectedVideoButton(Form form, int position);
        void onFormListSelectedMultiple(Form form, int position);
        void onFormListSelectedSignatureButton(Form form, int position);
    }


    /**
     * The layout id only reaches the superclass, while rows use the layouts chosen in getView; no
     * list is handed to super, so the inherited item store stays empty and getCount is overridden.
     */
    public FormListAdapter(Context context, int layout, ArrayList<Section> list, FormListAdapterListener listener) {
        super(context, layout);
        this.context = context;
        this.list = list;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;

    }

    @Override
    public int getCount() {
        // Returns the flattened row count rather than the size of the superclass's empty item
        // store.
        return countItems();
    }

    /**
     * Counts one row per section plus one per form; a null list gives 0, and a section with null
     * forms adds just its own row. Example: sections holding 2, null and 1 forms give 3 + 1 + 2 =
     * 6 rows.
     */
    private int countItems(){
        int count = 0;
        if(list!= null){
            for (Section section : list){
                count++;
                ArrayList<Form> forms = section.getForms();
                if(forms!=null)
                    count+= forms.size();
            }
        }

        return count;

    }



    /**
     * A Section row is type 0, and a Form is classified by its form_type string; any form type
     * outside the cases below keeps -1 and is drawn by the simple item binder in getView.
     */
    @Override
    public int getItemViewType(int position) {
        // 0 = section, 1 = boolean, 2 = select, 3 = text-like input, 4 = multiple select, -1 = unknown
        int type = -1;
        Object item = getItemChecklist(position);

        if(item instanceof Section){
            return 0;
        }else if(item instanceof Form){
            switch (((Form) item).getForm_type()){
                case "boolean":
                    return 1;
                case "select":
                    return 2;
                case "text":
                case "integer":
                case "float":
                case "date":
                case "time":
                    return 3;
                case "select_multiple":
                    return 4;
            }
        }

        return type;
    }

    /**
     * Walks the sections in order, taking one off the position for each section row and then the
     * size of its forms, until the position lands on a section (0) or inside its forms. Trace with
     * sections holding 2, null and 1 forms: position 4 becomes 3 after the first section row and 1
     * after its two forms, then 0 after the second section row, which has no forms to skip, so the
     * third section is returned. Positions at or past getCount run beyond the last section and
     * throw IndexOutOfBoundsException.
     */
    public Object getItemChecklist(int position) {
        for (Section section : list) {
            if (position == 0)
                return section;
            position--;
            ArrayList<Form> forms = section.getForms();
            if(forms!=null) {
                int forms_size = forms.size();
                if (position < forms_size) {
                    return forms.get(position);
                }
                // otherwise jump into next section
                position -= forms_size;
            }
        }
        throw new IndexOutOfBoundsException();
    }

 /**
  * Inflates a fresh row on each call from the layout that matches the view type, then passes the
  * item and its flat position to the matching bind method.
  */
 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
     View view;
     // Both lookups walk the sections from the start, so the type and the item always come from
     // the same position and the cast in each binder matches.
     final int item_viewtype = getItemViewType(position);
     final Object item = getItemChecklist(position);

     Log.i(TAG, "onCreateViewHolder: " + item_viewtype);
     if(item_viewtype == 0){
         view = mInflater.inflate(R.layout.layout_item_form_section ,parent, false);
         bindViewHolderSection(view, item, position);
     }else if(item_viewtype == 1){
         view = mInflater.inflate(R.layout.layout_item_formbool ,parent, false);
         bindViewHolderBool(view, item, position);

     }else if(item_viewtype == 2){
         view = mInflater.inflate(R.layout.layout_item_formselector ,parent, false);
         bindViewHolderSelector(view, item, position);
     }else if(item_viewtype == 3){
         view = mInflater.inflate(R.layout.layout_item_formtext ,parent, false);
         bindViewHolderText(view, item, position);

     }else if(item_viewtype == 4){
         view = mInflater.inflate(R.layout.layout_item_formselectormultiple,parent, false);
         bindViewHolderSelectorMultiple(view, item, position);
     }else{
         // Form types that have no case of their own (-1) get a plain text row built from the
         // description.
         view = mInflater.inflate(R.layout.simple_spinner_dropdown_item,parent, false);
         bindViewHolderSimpleitem(view, item, position);
     }

     return view;
 }


    /**
     * Hides the title or the description when it is null, so the row collapses, and hides the
     * separator when the section has no forms.
     */
    private void bindViewHolderSection(View view, Object item, int position){
        final Section section = (Section) item;
        Log.i(TAG, "bindViewHolderSection: " + position );
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        View viewSeparator = view.findViewById(R.id.viewSeparator);

        if(section.getTitle()!= null) {
            textViewTitle.setText(section.getTitle());
        }else{
            textViewTitle.setVisibility(View.GONE);

        }
        if(section.getDescription()!= null) {
            textViewDescription.setText(section.getDescription());
        }else{
            textViewDescription.setVisibility(View.GONE);

        }

        if(section.getForms() == null || section.getForms().size()==0){
            viewSeparator.setVisibility(View.GONE);
        }

    }

    /**
     * Binds a yes/no form: two icons show three states (true, false and unanswered), and each
     * extra button appears only when the form requires it.
     */
    private void bindViewHolderBool(View view, Object item, int position){
        Log.i(TAG, "bindViewHolderBool: "  + " " + position);
        final Form form = (Form) item;
        final TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        final Button buttonObersation =    (Button) view.findViewById(R.id.buttonObservation);

        final ImageView btnCheck = (ImageView) view.findViewById(R.id.load_check);
        final ImageView btnReject = (ImageView) view.findViewById(R.id.load_reject);
        final View imageButton = view.findViewById(R.id.pictureButton);
        // The picture button shows whenever images are required and stays tappable; blue means no
        // images yet, grey means images are attached.
        imageButton.setVisibility((form.isRequire_image()) ? View.VISIBLE : View.GONE);
        imageButton.setBackgroundResource((form.getImages() == null) ? R.drawable.roundcorner_blue : R.drawable.roundcorner_grey);

        // Required forms get a trailing asterisk.
        textViewDescription.setText(form.getDescription() + ((form.isRequired() ? " *":"")));

        buttonObersation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onFormListSelectedObservation(form);
            }
        });
        // The observation button turns grey once an observation exists and is blue while there is
        // none.
        if(form.getObservation()== null){
            buttonObersation.setBackgroundResource(R.drawable.roundcorner_blue);

        }else{
            buttonObersation.setBackgroundResource(R.drawable.roundcorner_grey);
        }



        // Both the value object and its boolean must be non-null to show an answer; otherwise both
        // icons are drawn empty.
        if(form.getValue()!=null && form.getValue().getValue_bool()!= null){
            if(form.getValue().getValue_bool()){
                btnCheck.setImageResource(R.drawable.ic_check_full);
                btnReject.setImageResource(R.drawable.ic_reject_empty);
            }else{
                btnCheck.setImageResource(R.drawable.ic_check_empty);
                btnReject.setImageResource(R.drawable.ic_reject_full);
            }
        }else{
            btnCheck.setImageResource(R.drawable.ic_check_empty);
            btnReject.setImageResource(R.drawable.ic_reject_empty);
        }
        // These handlers set no icons, so the new answer appears only when the row is bound again
        // after the owner updates the form.
        btnCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onFormListSelectedBool(form, position, true);

            }
        });

        btnReject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                listener.onFormListSelectedBool(form, position, false);
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                listener.onFormListSelectedImageButton(form, position);
            }
        });

        //Video button implementation
        View videoButton = view.findViewById(R.id.videoButton);
        // The video button is disabled and grey once a video is stored, so it can only be tapped
        // while getVideo is null.
        videoButton.setVisibility(form.getRequires_video() ? View.VISIBLE : View.GONE);
        videoButton.setEnabled(form.getVideo() ==null);
        videoButton.setBackgroundResource(form.getVideo()==null ? R.drawable.roundcorner_blue : R.drawable.roundcorner_grey);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFormListSelectedVideoButton(form, position);
            }
        });

        //Signature button impl
        View signatureButton = view.findViewById(R.id.signatureButton);
        // The signature button follows the same rule: it is enabled and blue only while no
        // signature is stored.
        signatureButton.setVisibility(form.getRequire_signature() ? View.VISIBLE: View.GONE);
        signatureButton.setEnabled(form.getSignature() ==null);
        signatureButton.setBackgroundResource(form.getSignature()!=null ? R.drawable.roundcorner_grey : R.drawable.roundcorner_blue);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSignatureButton(form, position);
            }
        });
    }


    /**
     * Binds a single-choice form: tapping the selector area calls onFormListSelectedSimple, and
     * the picture, video and signature buttons follow the same rules as in the boolean row.
     */
    private void bindViewHolderSelector(View view, Object item, int position){
        final Form form = (Form) item;
        Log.i(TAG, "bindViewHolderSelector: " + position);

        final TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);

        final View layoutSelector = view.findViewById(R.id.layoutSelector);
        final TextView textViewTitleSelector = (TextView) view.findViewById(R.id.textViewTitleSelector);
        final View imageButton = view.findViewById(R.id.pictureButton);
        imageButton.setVisibility((form.isRequire_image()) ? View.VISIBLE : View.GONE);
        imageButton.setBackgroundResource((form.getImages() == null) ? R.drawable.roundcorner_blue : R.drawable.roundcorner_grey);

        textViewDescription.setText(form.getDescription()+ (form.isRequired() ? " *":""));

        // When a value exists, the label shows the value of its first option; with no value, the
        // freshly inflated text is left as it is.
        if(form.getValue()!=null){
            textViewTitleSelector.setText(form.getValue().getValue_options().get(0).getValue());
        }

        layoutSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onFormListSelectedSimple(form, position);
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                listener.onFormListSelectedImageButton(form, position);
            }
        });

        View videoButton = view.findViewById(R.id.videoButton);
        videoButton.setVisibility(form.getRequires_video() ? View.VISIBLE : View.GONE);
        videoButton.setBackgroundResource(form.getVideo()==null ? R.drawable.roundcorner_blue : R.drawable.roundcorner_grey);
        videoButton.setEnabled(form.getVideo() ==null);

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFormListSelectedVideoButton(form, position);
            }
        });

        //Signature button impl
        View signatureButton = view.findViewById(R.id.signatureButton);
        signatureButton.setVisibility(form.getRequire_signature() ? View.VISIBLE: View.GONE);
        signatureButton.setEnabled(form.getSignature() ==null);
        signatureButton.setBackgroundResource(form.getSignature()!=null ? R.drawable.roundcorner_grey : R.drawable.roundcorner_blue);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSignatureButton(form, position);
            }
        });
    }

    /**
     * Binds text, integer, float, date and time forms alike: all of them read value_text, and
     * tapping the field asks the listener to collect the input.
     */
    private void bindViewHolderText(View view, Object item, int position){

        final Form form = (Form) item;
        Log.i(TAG, "bindViewHolderText: " + position);
        final TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        final TextView editTextDescription = (TextView) view.findViewById(R.id.editTextDescription);
        final View imageButton = view.findViewById(R.id.pictureButton);
        imageButton.setVisibility((form.isRequire_image()) ? View.VISIBLE : View.GONE);
        imageButton.setBackgroundResource((form.getImages() == null) ? R.drawable.roundcorner_blue : R.drawable.roundcorner_grey);

        textViewDescription.setText(form.getDescription() + ((form.isRequired() ? " *":"")));
        if(form.getValue()!=null && form.getValue().getValue_text()!=null) {
            editTextDescription.setText(form.getValue().getValue_text());
        }else{
            // A fixed prompt is shown while there is no text value yet.
            editTextDescription.setText("Ingrese");
        }
        editTextDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedEnterText(form);
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                listener.onFormListSelectedImageButton(form, position);
            }
        });

        View videoButton = view.findViewById(R.id.videoButton);
        videoButton.setVisibility(form.getRequires_video() ? View.VISIBLE : View.GONE);
        videoButton.setBackgroundResource(form.getVideo()==null ? R.drawable.roundcorner_blue : R.drawable.roundcorner_grey);
        videoButton.setEnabled(form.getVideo() ==null);

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFormListSelectedVideoButton(form, position);
            }
        });
        //Signature button impl
        View signatureButton = view.findViewById(R.id.signatureButton);
        signatureButton.setVisibility(form.getRequire_signature() ? View.VISIBLE: View.GONE);
        signatureButton.setEnabled(form.getSignature() ==null);
        signatureButton.setBackgroundResource(form.getSignature()!=null ? R.drawable.roundcorner_grey : R.drawable.roundcorner_blue);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSignatureButton(form, position);
            }
        });
    }

    /**
     * Binds a multi-choice form: the whole layout_multiple area is the tap target, and its colour
     * shows whether a value is stored (blue for none, grey once answered).
     */
    private void bindViewHolderSelectorMultiple(View view, Object item, int position){
        final Form    form = (Form) item;
        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        textViewDescription.setText(form.getDescription() + ((form.isRequired() ? " *":"")));

        final View imageButton = view.findViewById(R.id.pictureButton);
        imageButton.setVisibility((form.isRequire_image()) ? View.VISIBLE : View.GONE);
        imageButton.setBackgroundResource((form.getImages() == null) ? R.drawable.roundcorner_blue : R.drawable.roundcorner_grey);
        View layoutMultiple = view.findViewById(R.id.layout_multiple);
        if(form.getValue()==null){
            layoutMultiple.setBackgroundResource(R.drawable.roundcorner_blue);
        }else{
            layoutMultiple.setBackgroundResource(R.drawable.roundcorner_grey);
        }

        layoutMultiple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onFormListSelectedMultiple(form, position);
            }
        });
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                listener.onFormListSelectedImageButton(form, position);
            }
        });

        View videoButton = view.findViewById(R.id.videoButton);
        videoButton.setVisibility(form.getRequires_video() ? View.VISIBLE : View.GONE);
        videoButton.setBackgroundResource(form.getVideo()==null ? R.drawable.roundcorner_blue : R.drawable.roundcorner_grey);
        videoButton.setEnabled(form.getVideo() ==null);

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFormListSelectedVideoButton(form, position);
            }
        });

        //Signature button impl
        View signatureButton = view.findViewById(R.id.signatureButton);
        signatureButton.setVisibility(form.getRequire_signature() ? View.VISIBLE: View.GONE);
        signatureButton.setEnabled(form.getSignature() ==null);
        signatureButton.setBackgroundResource(form.getSignature()!=null ? R.drawable.roundcorner_grey : R.drawable.roundcorner_blue);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSignatureButton(form, position);
            }
        });
    }

    /**
     * Draws an unrecognised form type as a spinner-style text row: the description in warning red
     * at 12sp, with margins given in raw pixels through new LinearLayout params.
     */
    private void bindViewHolderSimpleitem(View view, Object item, int position){

        Form user = (Form) item;
        Log.i(TAG, "bindViewHolderSimpleitem: " + position);
        CheckedTextView text1 = (CheckedTextView)
                view.findViewById(android.R.id.text1);

        text1.setText(user.getDescription());
        text1.setTextColor(context.getResources().getColor(R.color.warning_red));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(20, 8, 20, 8);
        text1.setLayoutParams(p);
        text1.setTextSize(12);

    }


    /**
     * Swaps the list reference without notifying; notifyDataSetChanged is needed before the count
     * and rows are recomputed from the new sections.
     */
    public void setData(ArrayList<Section> detail_listing) {
        list = detail_listing;
    }


}
