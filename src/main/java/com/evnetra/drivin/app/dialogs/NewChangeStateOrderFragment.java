/*
 * Shows a non-cancelable dialog with a radio group, a cancel button and an accept button, and
 * reports the chosen order status to the listener given to newInstance. Accept turns the checked
 * button into a status number, dismisses the dialog and then calls onAccept with that number.
 * Cancel only dismisses, so the listener hears nothing. The listener lives in a field, and the
 * retained instance keeps it across configuration changes.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

/**
 * Picks the status an order gets before its delivery is printed: accepted (2) or partial (3).
 * Accept stays disabled until one is checked.
 */
public class NewChangeStateOrderFragment extends DialogFragment {

    /**
     * Used only by the accept button, after the dialog is dismissed. It is not stored in the
     * arguments, so it lasts only as long as the retained instance.
     */
    private OnAcceptChangeStatusOrder mListener;

    public static NewChangeStateOrderFragment newInstance(OnAcceptChangeStatusOrder listener) {
        NewChangeStateOrderFragment fragment = new NewChangeStateOrderFragment();
        // Not cancelable, so back presses and outside taps do nothing and the dialog ends only
        // through cancel or accept.
        fragment.setCancelable(false);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mListener, which is a plain field, when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Committing with state loss lets the dialog be added after the activity has saved its
            // state. If the transaction still throws IllegalStateException, it is logged and no
            // dialog appears.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, once the dialog window exists, to stretch the window to its parent's
        // width while its height follows the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be turned off before the dialog's content is set, and that
        // happens only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_new_change_order_status, container, false);

        final RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        final Button buttonAccept = view.findViewById(R.id.buttonAccept);

        // -1 means no button is checked; this first check covers a layout that checks a button by
        // default.
        buttonAccept.setEnabled(radioGroup.getCheckedRadioButtonId() != -1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A cleared group reports -1, which disables accept again.
                buttonAccept.setEnabled(checkedId != -1);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only radio_partial gives 3 and any other checked button gives 2, so a third
                // radio button added to the layout would also report 2.
                int status = radioGroup.getCheckedRadioButtonId() == R.id.radio_partial ? 3 : 2;
                // The dialog is dismissed first, and then the listener runs with the status read
                // just above.
                dismissAllowingStateLoss();
                mListener.onAccept(status);
            }
        });

        return view;
    }

    public interface OnAcceptChangeStatusOrder {
        void onAccept(int id_status_order);
    }
}
