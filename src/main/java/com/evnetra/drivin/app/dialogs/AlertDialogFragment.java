/*
 * Simple alert with a title, a message and one OK button. getAlertDialog puts the request code,
 * title and message into fragment arguments, so they survive recreation, and onCreateDialog reads
 * them back. When the dialog closes, the hosting activity, if it implements AlertDialogListener,
 * receives the request code to tell which alert was closed.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

public class AlertDialogFragment extends DialogFragment {

    public static final String TAG = "fragment_dialog_permissions";

    /**
     * Argument keys written by getAlertDialog and read back in onCreateDialog.
     */
    private static final String KEY_REQUEST_CODE = "request_code";

    private static final String KEY_TITLE = "title";

    private static final String KEY_MESSAGE = "message";

    private int mRequestCode;

    private String mTitle;

    private String mMessage;

    /** Used to notify the parent when the dialog has been dismissed */
    public interface AlertDialogListener {
        public void onAlertDialogDismiss(int requestCode);
    }

    private AlertDialog mDialog;

    /**
     * Public no-argument constructor required for the framework to recreate the fragment; its
     * state comes from its arguments.
     */
    public AlertDialogFragment() {

    }

    public static AlertDialogFragment getAlertDialog(Context context, int requestCode,
                                                     String title, String message) {
        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST_CODE, requestCode);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }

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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing request code reads as 0.
        mRequestCode = args.getInt(KEY_REQUEST_CODE);
        mTitle = args.getString(KEY_TITLE);
        mMessage = args.getString(KEY_MESSAGE);
        mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing here also triggers onDismiss below, which notifies the
                        // activity.
                        dismiss();
                    }
                }).create();

        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof AlertDialogListener) {
            ((AlertDialogListener) activity).onAlertDialogDismiss(mRequestCode);
        }
    }
}
