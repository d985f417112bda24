/*
 * Shows a postpone picker with three preset buttons of 10, 20 and 30 minutes and a hidden
 * free-entry field, and reports the chosen number of minutes to a SelectTimePostponeListener
 * before closing. The caller builds it with newInstance and shows it with the overridden show.
 * onCreateView sends the preset buttons to the fragment's own onClick. Tapping textViewShowEdit
 * reveals the edit text with its Accept and Cancel buttons, and Accept reports the typed value
 * through the same listener.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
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

public class SelectTimePostponeDialog extends DialogFragment implements View.OnClickListener {

    private String mTitle;
    private String mMessage;
    private Button option1, option2, option3;
    private SelectTimePostponeListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title, message and listener are held only in fields and not in an arguments bundle, so
        // keeping this instance alive across activity recreation is what preserves them.
        setRetainInstance(true);
    }

    /**
     * Preset buttons report their minutes and close the dialog, as Accept does.
     */
    @Override
    public void onClick(View v) {
        // With no listener, the preset buttons only close the dialog and report nothing.
        if (mListener == null) {
            dismissAllowingStateLoss();
            return;
        }
        switch (v.getId()) {
            case R.id.option1:
                mListener.onDialogPositiveClick(10);
                break;
            case R.id.option2:
                mListener.onDialogPositiveClick(20);
                break;
            case R.id.option3:
                mListener.onDialogPositiveClick(30);
                break;
            // Any other clicked id reports nothing but still reaches the dismiss below.
            default:
                break;
        }
        dismissAllowingStateLoss();
    }

    public interface SelectTimePostponeListener {
        public void onDialogPositiveClick(int minutes);
    }

    /**
     * Title and message may be null. onCreateView then shows the default title string and hides
     * the description view.
     */
    public static SelectTimePostponeDialog newInstance(String title, String message, SelectTimePostponeListener listener) {
        SelectTimePostponeDialog f = new SelectTimePostponeDialog();
        f.mTitle = title;
        f.mMessage = message;
        f.mMessage = message;
        f.mListener = listener;
        return f;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // Adding through a transaction committed with commitAllowingStateLoss means showing after
        // the host has saved its state does not fail. Any IllegalStateException the transaction
        // still throws is logged, and the dialog is then not shown.
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.enter_time_dialog, container, false);
        final Button mButtonCancel = (Button) v.findViewById(R.id.mButtonCancel);
        final Button mButtonAccept = (Button) v.findViewById(R.id.mButtonAccept);
        TextView textViewDescription = v.findViewById(R.id.textViewDescription);
        TextView textViewTile = v.findViewById(R.id.textViewTitle);
        TextView textViewShowEdit = v.findViewById(R.id.textViewShowEdit);
        final EditText editText = v.findViewById(R.id.editText);
        option1 = v.findViewById(R.id.option1);
        option2 = v.findViewById(R.id.option2);
        option3 = v.findViewById(R.id.option3);
        // The free entry and its buttons start hidden, so only the three presets are offered until
        // the user asks for a custom value.
        editText.setVisibility(View.GONE);
        mButtonAccept.setVisibility(View.GONE);
        mButtonCancel.setVisibility(View.GONE);
        textViewShowEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setVisibility(View.VISIBLE);
                mButtonAccept.setVisibility(View.VISIBLE);
                mButtonCancel.setVisibility(View.VISIBLE);
                editText.requestFocus();
            }
        });

        if (mTitle == null) {
            textViewTile.setText(getString(R.string.title_dialog_drivin));
        } else {
            textViewTile.setText(mTitle);
        }

        if (mMessage == null) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(mMessage);
        }

        option1.setOnClickListener(this);
        option2.setOnClickListener(this);
        option3.setOnClickListener(this);
        option1.setText("10 " + getString(R.string.event_minutes));
        option2.setText("20 " + getString(R.string.event_minutes));
        option3.setText("30 " + getString(R.string.event_minutes));

        mButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String postponeMinute = editText.getText().toString();
                // An empty field does nothing, and the dialog stays open.
                if (postponeMinute.isEmpty()) {
                    return;
                }

                // The text is parsed as an int and capped. 1000 is accepted, while 1001 puts the
                // must_insert_valid error on the field and keeps the dialog open.
                int minute = Integer.parseInt(postponeMinute);
                if (minute > 1000) {
                    editText.setError(getString(R.string.must_insert_valid));
                    return;
                }
                // With no listener, a valid value is dropped but the dialog still closes.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(minute);
                }
                dismissAllowingStateLoss();
            }
        });
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be visible when the dialog window appears, so it is ready
        // when the edit text takes focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
