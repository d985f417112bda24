package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.LoadItemAdapter;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.model.LoadItem;

import java.util.ArrayList;

/**
 * Edits how many units of each item of a load were loaded, from 0 to the item's units. The pickers
 * work on copies of the items, so cancel leaves the load as it was; save hands the copies to the
 * listener, which puts them on the load.
 */
public class LoadQuantityDialog extends DialogFragment {

    public static final String TAG = "fragment_dialog_load_qty";
    private OnAcceptActions mListener;
    private Load load;
    private ArrayList<LoadItem> items;

    /**
     * Listener and load are plain fields, kept across configuration changes by retention.
     */
    public static LoadQuantityDialog newInstance(Load load, OnAcceptActions listener) {
        LoadQuantityDialog fragment = new LoadQuantityDialog();
        fragment.setCancelable(true);
        fragment.mListener = listener;
        fragment.load = load;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (items == null) {
            // Items without a loaded count start at all units, as the picker shows them.
            items = new ArrayList<>();
            for (LoadItem item : load.getLoadItems()) {
                LoadItem copy = new LoadItem();
                copy.setId(item.getId());
                copy.setmUnits(item.getmUnits());
                copy.setmCode(item.getmCode());
                copy.setmDescription(item.getmDescription());
                copy.setmLoadedAt(item.getmLoadedAt());
                copy.setItem_status_id(item.getItem_status_id());
                copy.setmLoadedUnits(item.getmLoadedUnits() != null ? item.getmLoadedUnits() : item.getmUnits());
                items.add(copy);
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_load_quantity, container, false);

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewDesc = view.findViewById(R.id.textViewDesc);
        ListView listView = view.findViewById(R.id.listView);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        Button buttonSave = view.findViewById(R.id.buttonSave);

        textViewTitle.setText(load.getTitle());
        textViewDesc.setText(load.getDescription());

        // The adapter re-binds rows from the items, so each picked value is stored on its item
        // straight away.
        listView.setAdapter(new LoadItemAdapter(getActivity(), R.layout.list_loaditem_item, items,
                new LoadItemAdapter.OnValuePickerChangeListener() {
                    @Override
                    public void onValueChange(LoadItem item, int units, int pos) {
                        item.setmLoadedUnits(units);
                    }
                }));

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.sendAcceptLoadQuantityChanged(items);
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    public interface OnAcceptActions {
        void sendAcceptLoadQuantityChanged(ArrayList<LoadItem> items);
    }
}
