/*
 * Asks the user whether to revisit or to close permanently, and passes the answer to
 * OnChooseRevisitListener as a boolean, true meaning revisit. Cancel dismisses without calling the
 * listener. Accept reads the radio group's checked id, notifies the listener and dismisses.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;

public class ChooseRevisitDialogFragment extends DialogFragment{

    public interface OnChooseRevisitListener{
        void onSelectionSelected(boolean revisit);
    }
    private RadioGroup radioGroup;
    private RadioButton radioButtonRevisit, radioButtonClosePermanent;
    private OnChooseRevisitListener listener;

    /**
     * The listener is kept only in a field and instance retention is not requested, so a recreated
     * fragment has none; the accept handler checks for null because of this.
     */
    public static ChooseRevisitDialogFragment newInstance(OnChooseRevisitListener listener) {
        ChooseRevisitDialogFragment dialog = new ChooseRevisitDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Same pattern as elsewhere: the add is committed with state loss allowed, and an
     * IllegalStateException is logged instead of propagating.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to the full screen width, with the height following the
        // content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_revisit, container, false);

        radioGroup = view.findViewById(R.id.radioGroup);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        Button buttonAccept = view.findViewById(R.id.buttonAccept);
        radioButtonRevisit = view.findViewById(R.id.radioButtonRevisit);
        radioButtonClosePermanent = view.findViewById(R.id.radioButtonClosePermanent);

        // setSelected changes the View selected state, which is separate from the radio group's
        // checked state; it makes the accept condition below pass.
        radioButtonClosePermanent.setSelected(true);


        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        buttonAccept.setOnClickListener(view1 -> {
            // Passes when either button reports the View selected state. The answer itself comes
            // from the checked id, not from that state.
            if(radioButtonClosePermanent.isSelected() || radioButtonRevisit.isSelected()){
                int selectedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                boolean revisit = false;
                // Any other checked id, including -1 when nothing is checked, leaves revisit
                // false.
                if(selectedRadioButtonId == R.id.radioButtonRevisit){
                    revisit = true;
                }
                if (listener != null) {
                    listener.onSelectionSelected(revisit);
                }
                dismissAllowingStateLoss();
            }
        });

        return view;
    }
}
