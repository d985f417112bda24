/*
 * Tab that lists load items for confirmation in a ListView. The host activity must implement
 * OnInteractionFragmentListener. Once the view exists, the fragment calls
 * onConfirmedByItemViewCreated, and the host is expected to answer with setList; after that, query
 * can filter the shown items. It also reads the load-confirmation flags from the session's app
 * settings each time its view is created.
 */
package com.evnetra.drivin.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.LoadsItemAdapter;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.model.LoadItem;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class ConfirmedByItemsTabFragment extends Fragment implements LoadsItemAdapter.LoadItemListener {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView listView;
    /**
     * Created empty in onViewCreated when still null, so it is not null once the view exists.
     */
    private ArrayList<Load> mLoadList;
    private LoadsItemAdapter loadItemAdapter;
    /*
     * Load items shown in the list
     * */
    private ArrayList<LoadItem> loadItemList;
    /*
     * Flag for a full confirmation of loads
     * */
    private boolean mLoadConfirmationItem;
    /*
     * Flag for a confirmation of loads using barcode
     * */
    private boolean mLoadConfirmationBarcode;
    /**
     * Set in onAttach from the host activity; onViewCreated calls it without a null check.
     */
    private OnInteractionFragmentListener listener;

    public interface OnInteractionFragmentListener {
        void onListReady(ArrayList<Load> mLoadList, ArrayList<Load> mBackloads);

        void onConfirmedByItemViewCreated();
    }

    public ConfirmedByItemsTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_confirmed_by_items_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings are read from the session cache on every view creation, so a changed setting is
        // picked up when the view is rebuilt.
        AppSettings globalSettings = SessionCache.getCache(getActivity()).getAppSettings();
        mLoadConfirmationItem = globalSettings.getmLoadConfirmationItem();
        mLoadConfirmationBarcode = globalSettings.ismLoadConfirmationBarcode();

        if (mLoadList == null) mLoadList = new ArrayList<>();

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_loads);
        // Pull-to-refresh is switched off, so swipes on the list do not start a refresh.
        mSwipeRefreshLayout.setEnabled(false);
        listView = view.findViewById(R.id.listView);

        // Called last, after listView is assigned, so setList, which uses listView, works when the
        // host calls it from this callback.
        listener.onConfirmedByItemViewCreated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnInteractionFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getApplicationContext().toString() +
                    " must implement OnQRCodeListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds a new adapter on every call, so a later call replaces the shown list instead of
     * adding to it. listView must already exist, which means after onViewCreated.
     */
    public void setList(ArrayList<LoadItem> mLoadItem) {
        loadItemList = mLoadItem;
        loadItemAdapter = new LoadsItemAdapter(getActivity(), loadItemList, this);
        listView.setAdapter(loadItemAdapter);
    }

    public void query(String text) {
        // setList must have run first, because loadItemAdapter is null before that. The adapter's
        // Filter applies the text asynchronously and updates the list when it finishes.
        loadItemAdapter.getFilter().filter(text);
    }

    // Override from LoadItemListener
    @Override
    public void onLoadCheckClick(int position, LoadItem item) {
        // Not used
    }

    @Override
    public void onLoadMissingClick(int position, LoadItem item) {
        // Not used
    }

}
