/*
 * Collects an odometer reading before tracking starts on a route. When the flag given to
 * newInstance is set, it also collects a guide text and a density. newInstance sets the route, the
 * flag and the listener, so the dialog has to be made through it. onCreateView builds the form
 * from those values, and the confirm button runs onConfirm, which checks the fields in order and
 * stops at the first bad one. Only a fully valid form reaches the listener, and the dialog then
 * dismisses itself.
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
import com.evnetra.drivin.app.model.Route;

public class StartTrackingDialog extends DialogFragment {

    private OnStartTrackingDialog mListener;
    private Route mRoute;

    private Button mButtonConfirm;
    private Button mButtonCancel;

    private EditText mEditText_odometer;
    private EditText mEditText_guide;
    private EditText mEditText_density;
    /**
     * When true, the guide and density fields are shown and required, and their text is sent to
     * the listener; when false, the listener gets null for both.
     */
    private boolean manualGuideLipigas;

    public interface OnStartTrackingDialog {
        void onStartTracking(Long odometer, String guide, String density);
    }

    public StartTrackingDialog() {
    }

    /**
     * route must not be null, because onCreateView reads its description without a check.
     * setCancelable(false) means the back key and outside taps do not close the dialog, so only
     * the two buttons end it.
     */
    public static StartTrackingDialog newInstance(Route route, boolean manualGuideLipigas, OnStartTrackingDialog listener) {
        StartTrackingDialog dialog = new StartTrackingDialog();
        dialog.setCancelable(false);
        dialog.mRoute = route;
        dialog.manualGuideLipigas = manualGuideLipigas;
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

        View view = inflater.inflate(R.layout.dialog_start_tracking, container, false);

        TextView textViewRoute = view.findViewById(R.id.txt_route);
        textViewRoute.setText(mRoute.getDescription());

        mEditText_odometer = view.findViewById(R.id.mEditText_odometer);
        mEditText_guide = view.findViewById(R.id.mEditText_guide);
        mEditText_density = view.findViewById(R.id.mEditText_density);

        mButtonConfirm = view.findViewById(R.id.mButton_accept);

        // Without the flag, the fields keep the visibility set in the layout, and onConfirm
        // ignores them.
        if (manualGuideLipigas) {
            mEditText_guide.setVisibility(View.VISIBLE);
            mEditText_density.setVisibility(View.VISIBLE);
        }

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

        return view;
    }

    private void onConfirm() {
        Long odometer;

        // After the trim, " 12345 " gives 12345. An empty string, "12a" or a value beyond the long
        // range throws, which marks the field and keeps the dialog open.
        try {
            odometer = Long.valueOf(mEditText_odometer.getText().toString().trim());
        } catch (Exception e) {
            mEditText_odometer.setError(getString(R.string.must_insert_valid));
            return;
        }

        if (manualGuideLipigas) {
            // These checks do not trim. A density made only of spaces then fails parsing, but a
            // guide made only of spaces is passed on as typed.
            if (mEditText_guide.getText().toString().isEmpty()) {
                mEditText_guide.setError(getString(R.string.must_insert_valid));
                return;
            }

            if (mEditText_density.getText().toString().isEmpty()) {
                mEditText_density.setError(getString(R.string.must_insert_valid));
                return;
            }

            double density;
            try {
                density = Double.parseDouble(mEditText_density.getText().toString());
            } catch (NumberFormatException e) {
                mEditText_density.setError(getString(R.string.must_insert_valid));
                return;
            }

            // Density must lie in [0, 1). For example, 0.55 is accepted, while 1, 1.2 and -0.1
            // mark the field.
            if (density >= 1 || density < 0) {
                mEditText_density.setError(getString(R.string.must_insert_valid));
                return;
            }

            mListener.onStartTracking(odometer, mEditText_guide.getText().toString(),
                    mEditText_density.getText().toString());
        } else mListener.onStartTracking(odometer, null, null);

        // Dismissing only after the listener call keeps the dialog open on every validation error,
        // so the user can correct the marked field.
        dismissAllowingStateLoss();
    }
}
