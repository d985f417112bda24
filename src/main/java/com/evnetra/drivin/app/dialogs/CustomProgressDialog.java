package com.evnetra.drivin.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

/**
 * Non-cancelable progress dialog with a fixed title and a message that can be changed while it is
 * shown.
 */
public class CustomProgressDialog extends DialogFragment {

    private TextView mTextViewMessage;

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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_custom_progress, null);

        TextView textViewTitle = (TextView) view.findViewById(R.id.mTextViewTitle);
        mTextViewMessage = (TextView) view.findViewById(R.id.mTextViewMessage);
        textViewTitle.setText(R.string.title_dialog_drivin);
        mTextViewMessage.setText(R.string.progress_processing);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        builder.setView(view);
        // Set on the fragment, which applies it to the dialog returned here.
        setCancelable(false);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        // The window exists once create() returns, so the background can be set before showing.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_blue_background);

        return dialog;
    }

    public void dismissDialog() {
        // Dismisses even after state has been saved.
        dismissAllowingStateLoss();
    }

    /**
     * Valid only after onCreateDialog has run; before that mTextViewMessage is null.
     */
    public void setMessage(String message) {
        mTextViewMessage.setText(message);
    }
}
