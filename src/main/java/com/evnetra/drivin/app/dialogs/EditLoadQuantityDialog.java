/*
 * Lets the user set how many units of one LoadItem to keep, using a number picker, and passes the
 * chosen value to a callback. newInstance stores the item and the listener in fields,
 * onCreateDialog builds the view from them, and the save button delivers the picker value before
 * closing.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.LoadItem;

public class EditLoadQuantityDialog extends DialogFragment {

    public static final String TAG = "fragment_dialog_load_qty";
    /**
     * Set only through newInstance. The save click calls it without a null check.
     */
    private OnAcceptActions mListener;
    private LoadItem loadItem;


    private TextView textViewTitle;
    private TextView textViewDesc;
    private NumberPicker numberPicker;


    /**
     * Cancelable, so a back press or an outside touch closes the dialog without calling the
     * listener.
     */
    public static EditLoadQuantityDialog newInstance(LoadItem loadItem, OnAcceptActions listener) {
        EditLoadQuantityDialog fragment = new EditLoadQuantityDialog();
        fragment.setCancelable(true);
        fragment.mListener = listener;
        fragment.loadItem = loadItem;
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A failing commit is logged, and the dialog is then not displayed.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no item, for example when the framework rebuilt the fragment without newInstance,
        // the dialog closes itself and returns a plain default dialog.
        if (loadItem == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_load_quantity, null);

        textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewDesc = view.findViewById(R.id.textViewDesc);
        numberPicker = view.findViewById(R.id.numberPicker);

        textViewTitle.setText(loadItem.getmCode());
        textViewDesc.setText(loadItem.getmDescription());

        Button buttonSave = view.findViewById(R.id.buttonSave);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reports the picker value, then closes with state loss allowed.
                mListener.onLoadQuantityChanged(numberPicker.getValue());
                dismissAllowingStateLoss();
            }
        });

        // The range runs from 1 to the loaded units and starts at the maximum. With 5 units loaded
        // the picker offers 1 to 5, preset to 5, so the quantity can only be kept or lowered.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(loadItem.getmLoadedUnits());
        numberPicker.setValue(loadItem.getmLoadedUnits());


        builder.setView(view);

        return builder.create();
    }

    /**
     * Implemented by the caller of newInstance. It receives the value chosen on save.
     */
    public interface OnAcceptActions {
        void onLoadQuantityChanged(int newValue);
    }
}
