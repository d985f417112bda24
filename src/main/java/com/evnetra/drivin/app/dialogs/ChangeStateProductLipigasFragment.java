/*
 * Shows a non-cancelable dialog that collects two volume percentages for one product. Accept saves
 * them only if both are filled in, numeric, at most 90, and the second is not below the first. It
 * then writes them to the product as trimmed strings, sets status 2 with no reason, and notifies
 * the listener. The dialog changes only the product object and leaves any further saving to
 * whatever the listener does.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;

public class ChangeStateProductLipigasFragment extends DialogFragment {

    private Product mProduct;
    private Orden mOrden;
    private OnAccept mListener;

    /**
     * The first field holds the starting percentage and the second the final one; saveProduct
     * checks the pair together.
     */
    private TextInputEditText mEditTextVol1, mEditTextVol2;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. A
     * recreated instance has no product or listener, which onCreateDialog checks.
     */
    public ChangeStateProductLipigasFragment() {
    }

    public static ChangeStateProductLipigasFragment newInstance(Orden mOrden, Product mProduct, OnAccept onAccept){
        ChangeStateProductLipigasFragment dialogFragment = new ChangeStateProductLipigasFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.mOrden = mOrden;
        dialogFragment.mProduct = mProduct;
        dialogFragment.mListener = onAccept;
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Without the fields set by newInstance, the dialog dismisses itself and returns an empty
        // dialog.
        if (mProduct == null || mListener == null) {
            dismissAllowingStateLoss();
            return builder.create();
        }
        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_change_product_lipigas, null);

        TextView mTextViewTitle = root.findViewById(R.id.mTextViewTitle);
        mEditTextVol1 = root.findViewById(R.id.mEditTextVol1);
        mEditTextVol2 = root.findViewById(R.id.mEditTextVol2);
        Button mButtonCancel = root.findViewById(R.id.mButtonCancel);
        Button mButtonAccept = root.findViewById(R.id.mButtonAccept);

        mTextViewTitle.setText(mProduct.getDescription());

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        mButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProduct();
            }
        });

        // Prefills the fields only when both saved values exist, so one value alone shows nothing.
        if(mProduct.getInput_app_1() != null && mProduct.getInput_app_2() != null){
            mEditTextVol1.setText(mProduct.getInput_app_1());
            mEditTextVol2.setText(mProduct.getInput_app_2());
        }

        builder.setView(root);
        setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        return dialog;
    }

    /**
     * Examples: "30" and "45" pass, while "95" fails the limit of 90 and "50" with "40" fails the
     * order check. Non-numeric text such as "abc" throws on parsing and shows the invalid-number
     * toast.
     */
    private void saveProduct(){
        String vol1 = mEditTextVol1.getText().toString().trim();
        String vol2 = mEditTextVol2.getText().toString().trim();
        if(!vol1.isEmpty() && !vol2.isEmpty()){
            try {
                if(Double.valueOf(vol1) > 90 || Double.valueOf(vol2) > 90){
                    Toast.makeText(getActivity(), "El valor insertado debe ser menor o igual a 90.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(Double.valueOf(vol2) < Double.valueOf(vol1)){
                    Toast.makeText(getActivity(), "El porcentaje final debe ser mayor o igual al inicial.", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e){
                Toast.makeText(getActivity(), "El valor ingresado no es un número válido.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The values are kept as typed text, so "30.0" stays "30.0" rather than being
            // reformatted.
            mProduct.setInput_app_1(vol1);
            mProduct.setInput_app_2(vol2);
            mProduct.setStatus_id(2);
            mProduct.setReasonId(null);
            mListener.acceptDialog();
            dismissAllowingStateLoss();
        }else{
            Toast.makeText(getActivity(), "Debe rellenar campos obligatorios.", Toast.LENGTH_SHORT).show();
        }
    }

    public interface OnAccept {
        void acceptDialog();
    }
}
