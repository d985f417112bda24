/*
 * Shows a title-less dialog where one text value is typed and reported to a listener. newInstance
 * stores the title, message, value, caps flag and listener in plain fields; onCreateView builds
 * the view from them. show adds the fragment with a commit that tolerates saved state, and
 * onActivityCreated asks for the soft keyboard. Each button calls the listener first and then
 * dismisses the dialog.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

/**
 * Text entry for one custom field, prefilled with its current value. With caps the typed text is
 * upper-cased. The text goes to the listener as entered, empty included; the form checks blanks
 * when it is saved.
 */
public class EnterCustomFieldValueDialogFragment extends DialogFragment {

    /**
     * Both buttons call it without a check, so newInstance must be given a listener.
     */
    private EnterCustomFieldValueDialogListener mListener;

    private String mTitle;
    private String mMessage;
    private String mValue;
    private boolean mCaps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields set in newInstance are not arguments; retention keeps them.
        setRetainInstance(true);
    }

    /**
     * A null title falls back to the default dialog title, a null message hides the description
     * and a null value leaves the field empty.
     */
    public static EnterCustomFieldValueDialogFragment newInstance(String title, String message, String value, boolean caps, EnterCustomFieldValueDialogListener listener) {
        EnterCustomFieldValueDialogFragment f = new EnterCustomFieldValueDialogFragment();
        f.mTitle = title;
        f.mMessage = message;
        f.mValue = value;
        f.mCaps = caps;
        f.mListener = listener;
        return f;
    }

    /**
     * Committing with state loss allowed lets the dialog open after the host saved its state; if
     * the transaction still throws IllegalStateException, it is only logged and no dialog appears.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog gets its content, which is why
        // it runs here before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_enter_custom_field_value, container, false);
        Button buttonCancel = view.findViewById(R.id.mButtonCancel);
        Button buttonAccept = view.findViewById(R.id.mButtonAccept);
        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        final EditText editText = view.findViewById(R.id.editText);

        textViewTitle.setText(mTitle == null ? getString(R.string.title_dialog_drivin) : mTitle);
        if (mMessage == null) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(mMessage);
        }

        if (mCaps) {
            // The flag asks the keyboard for capitals; the filter upper-cases whatever arrives.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        }
        if (mValue != null) {
            editText.setText(mValue);
            // Puts the cursor after the prefilled text, so a value of "AB12" gives selection index
            // 4 and typing appends.
            editText.setSelection(editText.getText().length());
        }
        editText.requestFocus();

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDialogPositiveClick(editText.getText().toString());
                // The listener runs before the dismiss, and the state-loss variant keeps the
                // dismiss from throwing after the host saved its state.
                dismissAllowingStateLoss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDialogNegativeClick();
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Together with the focus request above, this opens the keyboard on the text field as soon
        // as the dialog shows.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * The positive call carries the field text; the negative call carries nothing.
     */
    public interface EnterCustomFieldValueDialogListener {
        void onDialogPositiveClick(String text);

        void onDialogNegativeClick();
    }
}
