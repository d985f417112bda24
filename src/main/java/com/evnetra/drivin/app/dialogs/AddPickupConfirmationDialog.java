/*
 * Confirmation dialog shown before adding a pickup. It displays a message passed to newInstance
 * and a checkbox. Accept hands the checkbox state to the listener and closes the dialog; Cancel
 * only closes it, without calling the listener.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

public class AddPickupConfirmationDialog extends DialogFragment {

    private PickupConfirmationListener mListener;

    private String message;

    private TextView textViewMessage;
    private CheckBox checkBox;
    private Button buttonAccept;
    private Button buttonCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance survives configuration changes, so the listener and message set only
        // in newInstance are still there when the view is rebuilt.
        setRetainInstance(true);
    }

    /**
     * The only place the listener and message are set; an instance created any other way has a
     * null listener.
     */
    public static AddPickupConfirmationDialog newInstance(String message,
                                                          PickupConfirmationListener listener) {
        AddPickupConfirmationDialog dialog = new AddPickupConfirmationDialog();
        dialog.mListener = listener;
        dialog.message = message;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * commitAllowingStateLoss permits showing after the activity saved its state; an
     * IllegalStateException is logged and the dialog is not shown.
     */
    public void show(FragmentManager fragmentManager, String simpleName) {
        try {
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, simpleName);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_confirmation_pickup, container, false);

        textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        buttonAccept = (Button) view.findViewById(R.id.buttonAccept);
        buttonCancel = (Button) view.findViewById(R.id.buttonCancel);

        textViewMessage.setText(message);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the checkbox state before the dialog is dismissed.
                mListener.onConfirm(checkBox.isChecked());
                dismissAllowingStateLoss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    public interface PickupConfirmationListener {

        void onConfirm(boolean isChecked);
    }

}
