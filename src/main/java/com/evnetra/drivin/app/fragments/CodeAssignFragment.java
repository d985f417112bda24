/*
 * Reads a code typed by the user and, when accept is pressed, passes it trimmed to the host
 * activity, which must implement OnTextCodeListener.
 */
package com.evnetra.drivin.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.evnetra.drivin.app.R;

public class CodeAssignFragment extends Fragment {

    private EditText editTextCode;
    private Button buttonAccept;
    private OnTextCodeListener listener;
    View view;

    public interface OnTextCodeListener {
        void onTextCodeFinish(String code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.code_assign_fragment, container, false);

        editTextCode = view.findViewById(R.id.editTextCode);
        buttonAccept = view.findViewById(R.id.buttonAccept);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed but not otherwise checked, so an empty code is passed on
                // too; for example, "  A12 " arrives as "A12".
                String code = editTextCode.getText().toString().trim();
                if (listener != null)
                    listener.onTextCodeFinish(code);
            }
        });
        return view;
    }

    /**
     * Only valid after onCreateView, because editTextCode is assigned there.
     */
    public void clearEditText(){
        editTextCode.setText("");
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity becomes the listener; a host that does not implement
            // OnTextCodeListener makes onAttach throw a ClassCastException.
            listener = (OnTextCodeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getApplicationContext().toString() +
                    " must implement onFragmentChangeListener");
        }
    }

}
