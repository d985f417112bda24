/*
 * Hosts a DrawingView in a non-cancelable dialog and turns the driver's strokes into a Bitmap for
 * the caller. Whether anything was drawn is tracked in mSigned: the pad's drawingStart callback
 * sets it and the clean button clears it. Accept checks that flag and the pad's bitmap, then
 * copies the drawing, dismisses the dialog and passes the copy to onSignatureFinished. Cancel just
 * dismisses. The listener and the flag are fields of a retained instance.
 */
package com.evnetra.drivin.app.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.utils.DrawingView;

/**
 * Signature pad. Accept hands a copy of the drawn bitmap to the listener; it needs at least one
 * stroke. Clean wipes the pad.
 */
public class RegisterSignatureDialog extends DialogFragment {

    /**
     * Set by newInstance and used only by accept, which passes it the finished copy.
     */
    private OnRegisterSignatureListener mListener;
    /**
     * True after drawing starts, counted since the view was built or the pad was last cleaned.
     * Accept refuses to finish while it is false.
     */
    private boolean mSigned;

    public static RegisterSignatureDialog newInstance(OnRegisterSignatureListener listener) {
        RegisterSignatureDialog dialog = new RegisterSignatureDialog();
        // The signature screen can be left only through cancel or accept, not by pressing back or
        // tapping outside.
        dialog.setCancelable(false);
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps mListener across configuration changes; mSigned is reset anyway whenever the view
        // is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Committing with state loss avoids the exception thrown after onSaveInstanceState. An
            // IllegalStateException that still occurs is logged, and the dialog is not shown.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In onStart the dialog window exists, so it can be widened to its parent's width with a
        // height that wraps the pad and buttons.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_register_signature, container, false);

        final DrawingView drawingView = view.findViewById(R.id.drawingView);
        Button buttonClean = view.findViewById(R.id.buttonClean);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        Button buttonAccept = view.findViewById(R.id.buttonAccept);

        // The pad is new with every view, so nothing is signed yet. DrawingView needs a listener
        // before its first touch.
        mSigned = false;
        drawingView.setListener(new DrawingView.DrawingOperations() {
            @Override
            public void drawingStart() {
                // DrawingView calls this when drawing starts, and one call is enough to count the
                // pad as signed.
                mSigned = true;
            }
        });

        buttonClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wiping the pad and clearing the flag go together, so pressing accept after clean
                // asks for a new signature.
                drawingView.clean();
                mSigned = false;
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
                Bitmap bitmap = drawingView.getBitmapFromDrawer();
                // If the pad is untouched or has no bitmap, a toast appears and the method returns
                // with the dialog still open, so the driver can sign and press accept again.
                if (!mSigned || bitmap == null) {
                    Toast.makeText(getActivity(), getString(R.string.must_register_signature), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The pad's bitmap is live; the listener gets a copy that no later stroke changes.
                Bitmap signature = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                // The dialog is dismissed before the copy is delivered; the pad's own bitmap stays
                // with the view.
                dismissAllowingStateLoss();
                mListener.onSignatureFinished(signature);
            }
        });

        return view;
    }

    public interface OnRegisterSignatureListener {
        void onSignatureFinished(Bitmap file_signature);
    }
}
