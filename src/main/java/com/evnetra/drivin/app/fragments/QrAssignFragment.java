/*
 * Shows a button that opens ScannerActivity for a result once camera permission is granted. The
 * scanned order code is handed to the host activity, which must implement OnQRCodeListener.
 * Without permission, the first tap only requests it, so the user has to tap again after granting.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.ScannerActivity;

public class QrAssignFragment extends Fragment {
    private ImageButton imageButton;
    /**
     * Request code for the scanner; results that arrive with any other code are ignored.
     */
    private int mRequestCode = 1;
    private OnQRCodeListener listener;
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.qr_assign_fragment, container, false);

        imageButton = view.findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }
                Intent intent = new Intent(getActivity(), ScannerActivity.class);
                startActivityForResult(intent, mRequestCode);

            }
        });
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the listener fails when the fragment is attached rather than when a
        // scan finishes.
        try {
            listener = (OnQRCodeListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.getApplicationContext()
                    + " must implement OnQRCodeListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result without data is ignored. The code passed on can still be null if the
        // "order_code" extra is absent.
        if (requestCode == mRequestCode && data != null) {
            String qr = data.getStringExtra("order_code");
            Log.i("TAG", "onActivityResult: " + qr);
            if (listener != null) {
                listener.onQRCodeFinish(qr);
            }
        }
    }


    public interface OnQRCodeListener {
        public void onQRCodeFinish(String qr);
    }
}
