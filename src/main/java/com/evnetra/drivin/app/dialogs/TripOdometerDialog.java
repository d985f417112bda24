/*
 * Asks for an odometer reading at the start or end of a trip, and takes its title from the
 * beginTrip flag. When needGuide is set, it also asks for a guide text and a density. newInstance
 * sets the flags and the listener, and onCreateView builds the form and wires the confirm button
 * to onConfirm. onConfirm validates the fields in order and stops at the first bad one. A valid
 * form calls onOdometerValue once and then dismisses the dialog.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

public class TripOdometerDialog extends DialogFragment {

    private TripOdometerDialog.OnTripDialog mListener;
    /**
     * Chooses only the title: true shows the start-of-trip text, and false shows the end-of-trip
     * text.
     */
    private boolean beginTrip;
    /**
     * When true, the guide and density fields are shown and required, and their trimmed text is
     * sent; when false, both are sent as null.
     */
    private boolean needGuide;

    private Button mButtonConfirm;
    private Button mButtonCancel;

    private EditText mEditText_odometer;
    private EditText mEditTextGuide;
    private EditText mEditTextDensity;

    public interface OnTripDialog {
        void onOdometerValue(Long odometer, String guide, String density);
    }

    public TripOdometerDialog() {
    }

    /**
     * The first argument becomes needGuide and the second becomes beginTrip. The dialog is not
     * cancelable, so only its buttons close it.
     */
    public static TripOdometerDialog newInstance(boolean need, boolean beginTrip, TripOdometerDialog.OnTripDialog listener) {
        TripOdometerDialog dialog = new TripOdometerDialog();
        dialog.setCancelable(false);
        dialog.beginTrip = beginTrip;
        dialog.needGuide = need;
        dialog.mListener = listener;
        return dialog;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built again by the system (rotation, process restore) without the caller's data and
        // listener, which only newInstance sets: the dialog closes instead.
        if (mListener == null) {
            dismissAllowingStateLoss();
            return null;
        }

        View view = inflater.inflate(R.layout.dialog_odometer_trip, container, false);

        TextView title = view.findViewById(R.id.mTextView_title);
        if (beginTrip) title.setText(getString(R.string.init_trip));
        else title.setText(getString(R.string.end_trip));

        mEditTextDensity = view.findViewById(R.id.mEditTextDensity);
        mEditTextGuide = view.findViewById(R.id.mEditTextGuide);
        mEditText_odometer = view.findViewById(R.id.mEditText_odometer);

        mButtonConfirm = view.findViewById(R.id.mButton_accept);
        mButtonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();

            }
        });

        mButtonCancel = view.findViewById(R.id.mButton_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        if (needGuide) {
            mEditTextDensity.setVisibility(View.VISIBLE);
            mEditTextGuide.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void onConfirm() {
        Long odometer;

        try {
            // After the trim, " 9800 " gives 9800. An empty string, non-digits or a value beyond
            // the long range mark the field and keep the dialog open.
            odometer = Long.valueOf(mEditText_odometer.getText().toString().trim());
        } catch (Exception e) {
            mEditText_odometer.setError(getString(R.string.must_insert_valid));
            return;
        }

        // Both stay null unless needGuide is true, so the listener gets null for both in the plain
        // odometer case.
        String mGuide = null;
        String mDensity = null;

        if (needGuide) {
            // These checks trim first, so a guide or density made only of spaces is rejected here.
            if (mEditTextGuide.getText().toString().trim().isEmpty()) {
                mEditTextGuide.setError(getString(R.string.must_insert_valid));
                return;
            }

            if (mEditTextDensity.getText().toString().trim().isEmpty()) {
                mEditTextDensity.setError(getString(R.string.must_insert_valid));
                return;
            }

            double density;
            try {
                density = Double.parseDouble(mEditTextDensity.getText().toString());
            } catch (NumberFormatException e) {
                mEditTextDensity.setError(getString(R.string.must_insert_valid));
                return;
            }

            // Density must lie in [0, 1). For example, "0.8" passes, while "1.0" and "-0.2" mark
            // the field.
            if (density >= 1 || density < 0) {
                mEditTextDensity.setError(getString(R.string.must_insert_valid));
                return;
            }

            // The sent values are trimmed. parseDouble already ignores outer whitespace, so " 0.5
            // " passes validation and is sent as "0.5".
            mGuide = mEditTextGuide.getText().toString().trim();
            mDensity = mEditTextDensity.getText().toString().trim();

        }

        mListener.onOdometerValue(odometer, mGuide, mDensity);

        dismissAllowingStateLoss();
    }
}
