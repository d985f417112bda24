package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

/**
 * Text entry dialog with an optional title, message, prefilled content and input type. Only
 * non-empty text is passed to the listener.
 */
public class EnterCodeDialogFragment extends DialogFragment {

    private EnterCodeDialogListener mListener;

    private String mTitle;
    private String mMessage;
    private String content;
    private String inputType;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Retention keeps the fields set in newInstance, which are not stored as arguments.
        setRetainInstance(true); // keep on configuration chg
    }

    /**
     * inputType is matched against "integer", "float" or "date". Null or any other value keeps the
     * layout's input type.
     */
    public static EnterCodeDialogFragment newInstance(String title, String message, String content, String inputType, EnterCodeDialogListener listener) {
        EnterCodeDialogFragment f = new EnterCodeDialogFragment();

        f.mTitle = title;
        f.mMessage = message;
        f.mMessage = message;
        f.content = content;
        f.inputType = inputType;
        f.mListener = listener;

        return f;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss avoids throwing after onSaveInstanceState. An
        // IllegalStateException is logged, and the dialog is not shown.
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

        // Inflated against the container for layout params but not attached to it.
        View view = inflater.inflate(R.layout.dialog_enter_code_fragment, container, false);
        Button buttonCancel = (Button) view.findViewById(R.id.mButtonCancel);
        Button buttonAccept = (Button) view.findViewById(R.id.mButtonAccept);
        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);

        // A null title falls back to the app title; a null message hides the description entirely.
        if (mTitle == null) {
            textViewTitle.setText(getString(R.string.title_dialog_drivin));
        } else {
            textViewTitle.setText(mTitle);
        }

        if (mMessage == null) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(mMessage);
        }

        final EditText editText = (EditText) view.findViewById(R.id.editText);
        if (content != null) {
            editText.setText(content);
        }

        if (inputType != null) {
            if (inputType.equals("integer")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (inputType.equals("float")) {

                editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (inputType.equals("date")) {

                editText.setInputType(InputType.TYPE_CLASS_DATETIME);
            }
        }
        editText.requestFocus();


        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String codeReturnFinal = editText.getText().toString();
                // Empty text is ignored and the dialog stays open. Text is not trimmed, so
                // whitespace alone passes.
                if (codeReturnFinal.isEmpty()) {
                    return;
                }

                mListener.onDialogPositiveClick(codeReturnFinal);

                dismissAllowingStateLoss();
            }
        });


        // Cancel only closes the dialog; the listener is not called.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the keyboard to appear with the dialog. By onActivityCreated the dialog and its
        // window exist.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public interface EnterCodeDialogListener {
        /**
         * Receives the entered text, which is never empty.
         */
        public void onDialogPositiveClick(String code);

        public void onDialogNegativeClick();
    }

}
