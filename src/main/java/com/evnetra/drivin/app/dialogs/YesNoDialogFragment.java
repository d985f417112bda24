/*
 * Shows a two-button confirmation whose title, message and button labels come from newInstance,
 * and reports the user's choice to a YesNoDialogListener. onCreateDialog builds the AlertDialog
 * from those fields, so they must be set before the dialog is shown.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class YesNoDialogFragment extends DialogFragment {

    private YesNoDialogFragment.YesNoDialogListener mListener;
    private String mTitle;
    private String mMessage;
    private String positiveText;
    private String negativeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields set by newInstance, including the listener,
        // across configuration changes, so onCreateDialog can rebuild the same dialog.
        setRetainInstance(true);
    }

    /**
     * With a null listener, both buttons only close the dialog.
     */
    public static YesNoDialogFragment newInstance(String title,
                                                  String message,
                                                  YesNoDialogFragment.YesNoDialogListener listener,
                                                  String positive,
                                                  String negative) {
        YesNoDialogFragment instance = new YesNoDialogFragment();
        instance.mTitle = title;
        instance.mMessage = message;
        instance.mListener = listener;
        instance.positiveText = positive;
        instance.negativeText = negative;
        return instance;
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();

        } catch (IllegalStateException ise) {
            Log.d("ABSDIALOGFRAG", "Exception", ise);
        }


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(mMessage)
                .setTitle(mTitle);

        // The positive callback receives this fragment, so the listener can tell which dialog
        // answered; the negative callback receives nothing. Either button closes the dialog, and
        // cancelling with back or an outside tap calls neither.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onYesNoDialogPositiveClick(YesNoDialogFragment.this);
                }
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onYesNoDialogNegativeClick();
                }
            }
        });

        return builder.create();
    }

    public interface YesNoDialogListener {
        void onYesNoDialogPositiveClick(DialogFragment dialog);

        void onYesNoDialogNegativeClick();
    }
}
