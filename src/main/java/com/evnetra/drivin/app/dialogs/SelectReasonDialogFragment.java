/*
 * Shows a list of Reason objects by their descriptions and returns the tapped one to the caller.
 * newInstance stores the reasons as a parcelable list in the fragment arguments and keeps the
 * listener in a field. onCreateView reads the list back, builds a parallel list of display strings
 * and binds it to a ListView. A tap dismisses the dialog and looks up the reason at the tapped
 * position in the original list, which lines up because both lists share one order.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Reason;

import java.util.ArrayList;

/**
 * Lists reasons by description. Tapping one closes the dialog and hands that reason to the
 * listener; cancel closes it without an answer.
 */
public class SelectReasonDialogFragment extends DialogFragment {

    /**
     * The arguments key under which newInstance stores the reasons and onCreateView reads them
     * back.
     */
    public static final String KEY_REASONS = "reasons";

    private OnReasonDialogListener mListener;

    /**
     * The reasons travel in the arguments; the listener is a plain field.
     */
    public static SelectReasonDialogFragment newInstance(ArrayList<Reason> reasons, OnReasonDialogListener listener) {
        SelectReasonDialogFragment fragment = new SelectReasonDialogFragment();
        Bundle bundle = new Bundle();
        // The fragment keeps its arguments when it is recreated, so the list does not depend on
        // the retained instance.
        bundle.putParcelableArrayList(KEY_REASONS, reasons);
        fragment.setArguments(bundle);
        // Unlike the reasons, the listener is kept only in this field.
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the listener across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Committing with state loss allows the dialog to be added after state is saved. If an
            // IllegalStateException still occurs, it is logged and nothing is shown.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Widens the window to its parent once the dialog exists, keeping the height to its
        // content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_select_reason, container, false);

        // Reads back the list stored by newInstance. An empty list gives an empty ListView,
        // leaving only cancel to press.
        final ArrayList<Reason> reasons = getArguments().getParcelableArrayList(KEY_REASONS);
        ArrayList<String> descriptions = new ArrayList<>();
        for (Reason reason : reasons) {
            // A null description shows as a blank row, which keeps one row per reason so the
            // positions still match.
            descriptions.add(reason.getDescription() == null ? "" : reason.getDescription());
        }

        ListView listView = view.findViewById(R.id.listView);
        // simple_list_item_1 shows each string as a single text row.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, descriptions));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The dialog is dismissed first; with a null listener, the tap just closes it.
                dismissAllowingStateLoss();
                if (mListener != null) {
                    // position indexes descriptions and reasons alike, so tapping the third row
                    // returns reasons.get(2).
                    mListener.onReason(reasons.get(position));
                }
            }
        });

        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports nothing to the listener.
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    public interface OnReasonDialogListener {
        void onReason(Reason reason);
    }
}
