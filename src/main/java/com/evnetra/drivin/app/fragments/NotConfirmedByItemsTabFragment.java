/*
 * Lists load items that still need confirmation and lets the driver mark each one loaded or
 * missing, either by tapping, by the bulk accept and reject buttons, or by barcode scans when the
 * barcode setting is on. fetchData requests the first cached route's loads, splits their items by
 * status into not-confirmed and confirmed lists, and passes both to the host activity through
 * OnInteractionFragmentListener. setList installs a list and builds the adapter that every edit
 * method refreshes after changing LoadItem objects in place. A DataEditing broadcast receiver is
 * registered on resume and unregistered on pause, and its scan results arrive through
 * finishScanner.
 */
package com.evnetra.drivin.app.fragments;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.integration.android.IntentIntegrator;
import com.evnetra.drivin.app.utils.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.LoadsItemAdapter;
import com.evnetra.drivin.app.dialogs.EditLoadQuantityDialog;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.model.LoadItem;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.LoadsApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.utils.RouteUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class NotConfirmedByItemsTabFragment extends Fragment
        implements DataEditing.OnfinishScannerListener,
        LoadsItemAdapter.LoadItemListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView listView;
    private ArrayList<LoadItem> loadItemList;
    private LoadsItemAdapter loadItemAdapter;
    /**
     * When true, items are confirmed only by scanning: the bulk buttons are hidden, and the check
     * and missing taps are ignored.
     */
    private boolean mLoadConfirmationBarcode;
    private boolean edit_confirm_sequence = false;
    private DataEditing dataEditing;
    private ImageButton imageButtonScanner;
    /**
     * Passed to LoadsApi on each fetch and set through setVRT. It stays 0 unless setVRT runs
     * before fetchData.
     */
    int vrt;
    /**
     * Loads from the last successful fetch. The list is replaced as a whole on each 200 response
     * and is returned by getList.
     */
    private ArrayList<Load> mLoadList = new ArrayList<>();
    /**
     * Bound in onAttach. onViewCreated and the fetch callback use it, so the host activity has to
     * implement the interface.
     */
    private OnInteractionFragmentListener listener;
    private Button mButton_accept, mButton_reject;

    public NotConfirmedByItemsTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_not_confirmed_by_items_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppSettings appSettings = SessionCache.getCache(getActivity()).getAppSettings();

        this.mLoadConfirmationBarcode = appSettings.ismLoadConfirmationBarcode();
        this.mButton_accept = view.findViewById(R.id.mButton_accept);
        this.mButton_reject = view.findViewById(R.id.mButton_reject);

        this.imageButtonScanner = view.findViewById(R.id.imageButtonScanner);
        // The scan button is shown only when barcode confirmation is enabled, which matches the
        // hidden bulk buttons below.
        this.imageButtonScanner.setVisibility(appSettings.ismLoadConfirmationBarcode() ? View.VISIBLE : View.GONE);

        // This starts empty so that setMassiveAction and checkItemsCode find no items before
        // setList replaces the list. The adapter itself is still null at this point.
        this.loadItemList = new ArrayList<>();
        this.mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_loads);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });

        // Pull-to-refresh is turned off, so the refreshing spinner is only driven from fetchData.
        this.mSwipeRefreshLayout.setEnabled(false);
        this.listView = view.findViewById(R.id.listView);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows map to loadItemList by position. The dialog opens only for items already in
                // LOADED_STATUS.
                openUnitsDialog(loadItemList.get(position), position);
            }
        });

        if (this.mLoadConfirmationBarcode) {
            this.mButton_accept.setVisibility(View.GONE);
            this.mButton_reject.setVisibility(View.GONE);

        } else {
            this.mButton_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMassiveAction(true);
                }
            });

            this.mButton_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMassiveAction(false);
                }
            });
        }

        this.imageButtonScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                integrator.setOrientationLocked(true);
                integrator.initiateScan();
            }
        });

        // The host is told the views now exist. From here on, setList can safely use listView.
        this.listener.onNotConfirmedByItemViewCreated();

        if (this.mLoadConfirmationBarcode) {
            appSettings.getEdit();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener interface fails here with a
            // ClassCastException instead of failing later on use.
            this.listener = (OnInteractionFragmentListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.getApplicationContext().toString() + " must implement OnQRCodeListener");
        }

    }

    private void fetchData(Route route) {
        LoadsApi loadsApi = new LoadsApi(getActivity(), route.getId(), vrt);
        this.mSwipeRefreshLayout.setRefreshing(true);
        loadsApi.setListener(new Response.Listener<ApiResponse<LoadsApi.LoadsResponse>>() {
            @Override
            public void onResponse(ApiResponse<LoadsApi.LoadsResponse> response) {
                // A response can arrive after the fragment has detached. Returning early avoids
                // using a null activity.
                if (getActivity() == null) {
                    return;
                }

                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                // A non-200 reply only stops the spinner, and both lists stay as they were.
                if (response.getStatusCode() == 200) {
                    ArrayList<Load> loadList = new ArrayList<>(Arrays.asList(response.getBody().getLoads()));
                    ArrayList<LoadItem> notConfirmedList = new ArrayList<>();
                    ArrayList<LoadItem> confirmedList = new ArrayList<>();
                    for (Load load : loadList) {
                        for (LoadItem loadItem : load.getLoadItems()) {
                            // Items whose status id is 6, 2, 3 or 4 go to the not-confirmed list,
                            // and every other status counts as confirmed. For example, an item
                            // with status 2 lands in notConfirmedList.
                            if (loadItem.getItem_status_id() == 6 || loadItem.getItem_status_id() == 2 ||
                                    loadItem.getItem_status_id() == 3 || loadItem.getItem_status_id() == 4) {
                                notConfirmedList.add(loadItem);
                            } else {
                                confirmedList.add(loadItem);
                            }
                        }
                    }
                    mLoadList = loadList;
                    listener.onListByItemReady(notConfirmedList, confirmedList);
                }
            }
        });

        loadsApi.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }

                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                // Other errors only stop the spinner, with no message shown.
                if (error instanceof AuthFailureError) {
                    // Invalid/expired session.
                    SessionManager.custom_logout(getActivity());
                    Toast.makeText(getActivity(), getString(R.string.expired_session), Toast.LENGTH_LONG).show();
                }
            }
        });
        NetworkManager networkManager = NetworkManager.getNetworkManager(getActivity());
        networkManager.executeRequest(loadsApi);
    }

    public void fetchData() {
        // Only the first cached route is fetched. This expects the route list to hold at least one
        // entry.
        Route route = SessionCache.getCache(getActivity()).getRouteList().get(0);
        fetchData(route);
    }

    public void setVRT(int vrt) {
        this.vrt = vrt;
    }

    public boolean getEditConfirmSequence() {
        return edit_confirm_sequence;
    }

    @Override
    public void onStart() {
        super.onStart();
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

    /**
     * Scanner handling
     */

    private void registerScanner() {
        if (this.dataEditing == null) { // we will create only one instance of dataEditing
            this.dataEditing = new DataEditing(this, false);
        }

        getActivity().registerReceiver(this.dataEditing,
                new IntentFilter("action.drivin.BARCODE_DATA"));
    }

    private void unregisterScanner() {
        if (this.dataEditing != null) {
            getActivity().unregisterReceiver(this.dataEditing);
        }
    }

    /**
     * Interaction handling
     */

    public void openUnitsDialog(final LoadItem loadItem, final int position) {
        if (loadItem.getItem_status_id() != LoadItem.LOADED_STATUS) {
            return;
        }

        final EditLoadQuantityDialog dialog = EditLoadQuantityDialog.newInstance(loadItem, new EditLoadQuantityDialog.OnAcceptActions() {
            @Override
            public void onLoadQuantityChanged(int units) {
                loadItem.setmLoadedUnits(units);
                loadItemAdapter.notifyDataSetChanged();
            }
        });
        // On accept, the chosen unit count is written into the same LoadItem and the row is
        // redrawn.
        dialog.show(getFragmentManager(), "");
    }


    @Override
    public void onLoadCheckClick(int position, final LoadItem loadItem) {
        if (this.mLoadConfirmationBarcode) {
            return;
        }

        if (loadItem.getItem_status_id() == LoadItem.LOADED_STATUS) {
            loadItem.setItem_status_id(LoadItem.PENDING_STATUS);
            loadItem.setmLoadedUnits(0);
        } else {
            loadItem.setItem_status_id(LoadItem.LOADED_STATUS);
            loadItem.setmLoadedUnits(loadItem.getmUnits());
        }

        loadItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMissingClick(int position, LoadItem loadItem) {
        if (this.mLoadConfirmationBarcode) {
            return;
        }

        if (loadItem.getItem_status_id() == LoadItem.MISSING_STATUS) {
            loadItem.setItem_status_id(LoadItem.PENDING_STATUS);
            loadItem.setmLoadedUnits(0);
        } else {
            loadItem.setItem_status_id(LoadItem.MISSING_STATUS);
            loadItem.setmLoadedUnits(0);
        }

        loadItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void finishScanner(final String code, String service_code) {
        validateCode(code);
    }

    private void validateCode(String code) {
        // The code is passed through RouteUtils.cutRangeOrderCode before matching, so the match
        // uses the value that method returns.
        code = RouteUtils.cutRangeOrderCode(code, getActivity());
        checkItemsCode(code);
    }

    private void checkItemsCode(String code) {
        // Matching ignores case, so a scanned "AB12" matches an item coded "ab12". Only the first
        // matching item is changed. A code that matches an already-loaded item returns quietly
        // without a toast.
        for (int i = 0; i < this.loadItemList.size(); i++) {
            LoadItem loadItem = this.loadItemList.get(i);
            if (loadItem.getmCode().toLowerCase().equals(code.toLowerCase())) {
                if (loadItem.getItem_status_id() == LoadItem.LOADED_STATUS) {
                    return;
                }

                loadItem.setItem_status_id(LoadItem.LOADED_STATUS);
                loadItem.setmLoadedUnits(loadItem.getmUnits());
                loadItemAdapter.notifyDataSetChanged();
                return;
            }
        }

        // The not-found message is shown only when no item code matched.
        Toast.makeText(getActivity(), code + " " + getString(R.string.not_found), Toast.LENGTH_SHORT).show();
    }

    public void setAllRejected() {
        // Only pending items become missing, while loaded or already-missing items are left alone.
        // This differs from setMassiveAction, which overwrites every item. Call setList first so
        // that loadItemAdapter exists.
        for (LoadItem loadItem : this.loadItemList) {
            if (loadItem.getItem_status_id() == LoadItem.PENDING_STATUS) {
                loadItem.setItem_status_id(LoadItem.MISSING_STATUS);
                loadItem.setmLoadedUnits(0);
            }
        }

        loadItemAdapter.notifyDataSetChanged();
    }

    public void setList(ArrayList<LoadItem> list) {
        // The list is kept by reference, so edits made here change the caller's LoadItem objects
        // too.
        this.loadItemList = list;
        loadItemAdapter = new LoadsItemAdapter(getActivity(), this.loadItemList, this);
        this.listView.setAdapter(loadItemAdapter);
    }

    public void setMassiveAction(boolean isAcpeted) {
        // If the list is empty or unset, the method returns before touching the adapter.
        if (this.loadItemList == null || this.loadItemList.size() == 0) {
            return;
        }
        int statusCode = isAcpeted ? LoadItem.LOADED_STATUS : LoadItem.MISSING_STATUS;
        for (LoadItem loadItem : this.loadItemList) {
            // Every item is overwritten whatever its current status is. Accepting gives each item
            // all its units, and rejecting sets each to 0.
            loadItem.setItem_status_id(statusCode);
            loadItem.setmLoadedUnits(isAcpeted ? loadItem.getmUnits() : 0);
        }

        loadItemAdapter.notifyDataSetChanged();
    }

    public ArrayList<Load> getList() {
        // When no fetch has succeeded, this returns the initial empty list. Otherwise it returns
        // the stored list itself rather than a copy.
        if (mLoadList == null) {
            return new ArrayList<>();
        } else {
            return mLoadList;
        }
    }

    public void query(String param) {
        // Filtering goes through the adapter, so setList has to have run first.
        this.loadItemAdapter.getFilter().filter(param);
    }

    /**
     * The host activity implements this interface. It hears when the views are ready and receives
     * both status-split item lists after each successful fetch.
     */
    public interface OnInteractionFragmentListener {
        void onNotConfirmedByItemViewCreated();

        void onListByItemReady(ArrayList<LoadItem> notConfirmedByItems,
                               ArrayList<LoadItem> confirmedByItems);
    }
}
