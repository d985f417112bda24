package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

/**
 * One-button message dialog. OK closes it and then tells the optional listener.
 */
public class MessageDialogFragment extends DialogFragment {

    private MessageDialogListener mListener;
    private String mTitle;
    private String mMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title, message and listener live only in fields, so the instance is kept across
        // configuration changes.
        setRetainInstance(true);
    }

    /**
     * A non-cancelable dialog closes only through OK, so the listener is sure to run.
     */
    public static MessageDialogFragment newInstance(String title, String message,
                                                    MessageDialogListener listener,
                                                    boolean cancelable) {
        MessageDialogFragment f = new MessageDialogFragment();
        f.mTitle = title;
        f.mMessage = message;
        f.mListener = listener;
        f.setCancelable(cancelable);
        return f;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Often shown from network callbacks: committing with state loss avoids throwing after
        // onSaveInstanceState. An IllegalStateException is logged, and nothing is shown.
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
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_message, container, false);

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewMessage = view.findViewById(R.id.textViewMessage);
        Button buttonAccept = view.findViewById(R.id.buttonAccept);

        textViewTitle.setText(mTitle == null ? getString(R.string.title_dialog_drivin) : mTitle);
        textViewMessage.setText(mMessage);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (mListener != null) {
                    mListener.onDialogPositiveClick(MessageDialogFragment.this);
                }
            }
        });

        return view;
    }

    public interface MessageDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }
}
