/*
 * Shows loads in a filterable list, lets the driver adjust item quantities through a dialog, and
 * marks a load as loaded when a scanned barcode matches its title. The host activity must
 * implement OnInteractionFragmentListener, which onAttach checks, and it is told when the view is
 * ready. LoadsAdapter shares the list object, so setList edits that list in place once the view is
 * built. A scanner broadcast receiver is registered on resume and removed on pause.
 */
package com.evnetra.drivin.app.fragments;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnetra.drivin.app.utils.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.LoadsAdapter;
import com.evnetra.drivin.app.dialogs.LoadQuantityDialog;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.model.LoadItem;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

/**
 * Gets adapter row callbacks and scanner results through the two interfaces it implements.
 */
public class ConfirmedOrdersTabFragment extends Fragment implements LoadsAdapter.LoadListener, DataEditing.OnfinishScannerListener {
    private OnInteractionFragmentListener listener;
    private DataEditing dataEditing;
    private ArrayList<Load> mLoadList;
    private LoadsAdapter mLoadsAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean mLoadConfirmationItem;
    private boolean mLoadConfirmationBarcode;


    /**
     * Callbacks the host activity must provide; onConfirmedViewCreated fires at the end of
     * onViewCreated, and after that point setList also refreshes the adapter.
     */
    public interface OnInteractionFragmentListener {
        void onListReady(ArrayList<Load> reportLoads,ArrayList<Load> boxCountLoads);
        void onConfirmedViewCreated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirmed_orders_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SessionCache cache = SessionCache.getCache(getActivity());
        AppSettings appSettings = cache.getAppSettings();
        // Settings are read again each time the view is created; mLoadConfirmationItem decides
        // whether openUnitsDialog shows anything.
        mLoadConfirmationItem = appSettings.getmLoadConfirmationItem();
        mLoadConfirmationBarcode = appSettings.ismLoadConfirmationBarcode();

        // A list passed to setList before the view existed is kept; otherwise the list starts
        // empty so the adapter always has one.
        if (mLoadList == null) {
            mLoadList = new ArrayList<>();
        }

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_loads);
        // Pull-to-refresh is turned off here; the layout only wraps the list.
        mSwipeRefreshLayout.setEnabled(false);
        ListView listView = view.findViewById(R.id.listView);
        // The adapter keeps this same list instance, which is why setList changes its contents
        // rather than replacing it.
        mLoadsAdapter = new LoadsAdapter(getActivity(), mLoadList, this);
        listView.setAdapter(mLoadsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openUnitsDialog(mLoadList.get(i), i);
            }
        });

        listener.onConfirmedViewCreated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Throws a ClassCastException right away if the host activity does not implement the
            // callback interface.
            listener = (OnInteractionFragmentListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.getApplicationContext().toString()
                    + " must implement OnQRCodeListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    private void registerScanner() {
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, false);
        }
        // Scanner results arrive as broadcasts with this action; the receiver is created once and
        // reused on every resume.
        getActivity().registerReceiver(dataEditing, new IntentFilter("action.drivin.BARCODE_DATA"));
    }

    /**
     * Paired with registerScanner; the null check covers a pause with no earlier registration.
     */
    private void unregisterScanner() {
        if (dataEditing != null) {
            getActivity().unregisterReceiver(dataEditing);
        }
    }

    @Override
    public void onLoadCheckClick(int position, Load load) {

    }

    @Override
    public void onLoadMissingClick(int position, Load load) {

    }

    /**
     * Opens the quantity dialog only when item confirmation is on and the load has at least one
     * item; the accepted items replace the load's item list.
     */
    public void openUnitsDialog(final Load load, final int loadPosition) {
        if (load.getLoadItems().size() != 0 && mLoadConfirmationItem) {
            LoadQuantityDialog.newInstance(load, new LoadQuantityDialog.OnAcceptActions() {
                @Override
                public void sendAcceptLoadQuantityChanged(ArrayList<LoadItem> loadItems) {
                    load.setLoadItems(loadItems);
                }
            }).show(getFragmentManager(), "fragment_dialog_load_qty");
        }
    }

    @Override
    public void finishScanner(String barcode, String service_code) {
        // Compares titles ignoring case, e.g. barcode "abc12" matches title "ABC12"; only the
        // first match is marked loaded and flagged as changed, then the list redraws.
        for (int i=0 ; i < mLoadList.size(); i++) {
            Load load = mLoadList.get(i);
            if (load.getTitle().toLowerCase().equals(barcode.toLowerCase())) {
                load.setStatusId(Load.LOADED_STATUS);
                load.setHasChanges(true);
                mLoadsAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Before the view exists, the given list becomes the backing list itself; after that, its
     * contents are copied into the adapter's list and the adapter is notified, and the caller's
     * list object is not kept.
     */
    public void setList(ArrayList<Load> list) {
        if (mLoadList == null) {
            this.mLoadList = list;
        }
        else {
            mLoadList.clear();
            mLoadList.addAll(list);
            mLoadsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Never returns null; before any list is set it returns a new empty list that is not attached
     * to the adapter.
     */
    public ArrayList<Load> getList() {
        if (mLoadList == null) {
            return new ArrayList<>();
        }
        return mLoadList;
    }

    /**
     * Filtering is handed to the adapter, so this needs the view to have been created.
     */
    public void query(String query) {
        mLoadsAdapter.getFilter().filter(query);
    }
}
