/*
 * Shows a caller-supplied list of Orden items in a searchable RecyclerView and reports the one the
 * user taps. newInstance stores the list and the listener. onCreateView builds a
 * ChooseOrderAdapter over that list and wires the search box to the adapter's filter. The adapter
 * calls back into onSelected, which forwards the order to ChooseOrderListener and closes the
 * dialog. The close button dismisses without any callback.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.ChooseOrderAdapter;
import com.evnetra.drivin.app.model.Orden;

import java.util.ArrayList;

public class ChooseOrderDialog extends DialogFragment implements ChooseOrderAdapter.OnSchemaListener {
    private SearchView searchView;
    private Button buttonClose;
    private ArrayList<Orden> orderArrayList;
    private ChooseOrderDialog.ChooseOrderListener mListener;
    private RecyclerView mRecyclerView;
    private ChooseOrderAdapter orderAdapter;

    public interface ChooseOrderListener {
        void onOrderSelected(Orden orden);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The order list and listener live only in fields set by newInstance, so retaining the
        // instance is what keeps them across configuration changes.
        setRetainInstance(true);
    }

    public ChooseOrderDialog() {

    }

    public static ChooseOrderDialog newInstance(ArrayList<Orden> orders, ChooseOrderDialog.ChooseOrderListener listener) {
        ChooseOrderDialog dialog = new ChooseOrderDialog();
        dialog.mListener = listener;
        // The adapter receives this same list reference, so the caller's list is what gets
        // displayed and filtered.
        dialog.orderArrayList = orders;

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_order, container, false);

        orderAdapter = new ChooseOrderAdapter(this.getActivity(), orderArrayList, this);

        searchView = view.findViewById(R.id.searchView);
        searchView.setEnabled(false);

        buttonClose = view.findViewById(R.id.buttonClose);

        mRecyclerView = view.findViewById(R.id.mRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(orderAdapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(),
                DividerItemDecoration.VERTICAL));

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // Filtering happens on every keystroke rather than on submit; returning false from submit
        // leaves the SearchView's default submit handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterVehicleList(newText);
                return true;
            }
        });

        // Tapping anywhere on the collapsed search view expands it for typing instead of requiring
        // a tap on the icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // Replaces the default dialog window background with the app's dialog_background drawable.
        this.getDialog().getWindow().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.dialog_background));

        return view;
    }

    private void filterVehicleList(String text) {
        // Filter.filter runs asynchronously, and the adapter's filter decides which orders stay
        // visible.
        orderAdapter.getFilter().filter(text);
    }

    @Override
    public void onSelected(Orden orden) {
        mListener.onOrderSelected(orden);
        dismissAllowingStateLoss();
    }
}
