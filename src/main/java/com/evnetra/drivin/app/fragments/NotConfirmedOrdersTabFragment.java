/*
 * Lists the loads not yet confirmed for the first cached route and lets the driver mark each one
 * loaded or missing by tapping a row, by the accept and reject buttons, or by scanning barcodes.
 * The host activity must implement OnInteractionFragmentListener: fetchData splits the server's
 * loads by status and passes both lists to onListReady, and setList is what fills the shown list
 * and builds the adapter that every status change then refreshes. Settings read in onViewCreated
 * choose the mode: in barcode mode the manual toggles and buttons do nothing, and scans confirm
 * loads, optionally moving them within the list. Scanned codes reach finishScanner from the
 * DataEditing receiver, which is registered only while the fragment is resumed.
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.integration.android.IntentIntegrator;
import com.evnetra.drivin.app.utils.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.LoadsAdapter;
import com.evnetra.drivin.app.dialogs.LoadQuantityDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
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
import com.evnetra.drivin.app.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class NotConfirmedOrdersTabFragment extends Fragment implements LoadsAdapter.LoadListener, DataEditing.OnfinishScannerListener {

    /**
     * Set in onAttach from the host context; receives the split lists and the view-created signal.
     */
    private OnInteractionFragmentListener listener;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The adapter wraps this same instance, so setList refills it in place and status changes are
     * made directly on its elements.
     */
    private ArrayList<Load> mLoadList;
    private ArrayList<LoadItem> loadItemList = new ArrayList<>();
    private LoadsAdapter mLoadsAdapter;

    /**
     * The first two come from AppSettings in onViewCreated; edit_confirm_sequence turns true only
     * through the yes button in askEditSequence and nothing here resets it.
     */
    private boolean mLoadConfirmationItem, mLoadConfirmationBarcode, edit_confirm_sequence = false;
    private Button mButton_accept, mButton_reject;
    /**
     * Created on the first resume and then reused for every later register and unregister.
     */
    private DataEditing dataEditing;

    private ListView listView;
    private ImageButton imageButtonScanner;
    /**
     * Passed as the third LoadsApi argument; it stays 0 unless setVRT is called before fetchData.
     */
    int vrt;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public NotConfirmedOrdersTabFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_not_confirmed_orders_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Settings are read once per view, so later changes apply only when the view is created
        // again.
        SessionCache cache = SessionCache.getCache(getActivity());
        AppSettings appSettings = cache.getAppSettings();

        mLoadConfirmationItem = appSettings.getmLoadConfirmationItem();
        mLoadConfirmationBarcode = appSettings.ismLoadConfirmationBarcode();

        mButton_accept = (Button) view.findViewById(R.id.mButton_accept);
        mButton_reject = (Button) view.findViewById(R.id.mButton_reject);
        imageButtonScanner = (ImageButton) view.findViewById(R.id.imageButtonScanner);

        // Because the list is non-null from here on, setList always takes its branch that refills
        // the list and creates the adapter.
        this.mLoadList = new ArrayList<>();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_loads);
        // Pull-to-refresh is switched off just below, so the spinner is driven only by fetchData.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {}
        });

        mSwipeRefreshLayout.setEnabled(false);
        listView = (ListView) view.findViewById(R.id.listView);

        // Rows are handed to openUnitsDialog, which opens a dialog only when quantity confirmation
        // is on and the load has items.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                openUnitsDialog(mLoadList.get(position), position);
            }
        });

        /**
         * Hides accept or reject if LoadConfirmationBarcode
         */
        if (mLoadConfirmationBarcode) {
            mButton_accept.setVisibility(View.GONE);
            mButton_reject.setVisibility(View.GONE);
        } else {
            mButton_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setMassiveAction(true);
                }
            });
            mButton_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setMassiveAction(false);
                }
            });

        }

        // The ZXing scan is started from the activity, so its result returns to the activity
        // rather than to this fragment.
        imageButtonScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
                scanIntegrator.setOrientationLocked(true);
                scanIntegrator.initiateScan();
            }
        });

        // setList and the status methods touch listView and the adapter, so the host must hear
        // this before calling them.
        listener.onNotConfirmedViewCreated();


        // The sequence question is asked only in barcode mode and only when the edit setting is
        // on.
        if (mLoadConfirmationBarcode) {
            if (appSettings.getEdit()) {
                askEditSequence();
            }
        }
    }

    /**
     * Yes sets edit_confirm_sequence for the rest of this fragment's life; cancel leaves it false,
     * so scans confirm loads in place.
     */
    private void askEditSequence() {
        YesNoDialogFragment fragment = YesNoDialogFragment.newInstance(
                getString(R.string.title_dialog_drivin), getString(R.string.message_edit_sequence_load_confirmation),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        edit_confirm_sequence = true;
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                }, getString(R.string.accept), getString(R.string.cancel));
        fragment.show(getFragmentManager(), "yesno");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails right away with a
            // ClassCastException that carries a message.
            this.listener = (OnInteractionFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getApplicationContext().toString() + " must implement OnQRCodeListener");
        }
    }


    /**
     * Requests the route's loads; on status 200 loads with LOADED_STATUS go to the confirmed list
     * and all other statuses go to the not-confirmed list, while other status codes only stop the
     * spinner.
     */
    private void fetchData(Route route) {

        final LoadsApi api = new LoadsApi(getActivity(), route.getId(), vrt);
        mSwipeRefreshLayout.setRefreshing(true);

        api.setListener(new Response.Listener<ApiResponse<LoadsApi.LoadsResponse>>() {
            @Override
            public void onResponse(ApiResponse<LoadsApi.LoadsResponse> response) {
                // The reply can arrive after the fragment has been detached, when getActivity is
                // null and the views must not be used.
                if (getActivity() == null) {
                    return;
                }

                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                if (response.getStatusCode() == 200) {

                    ArrayList<Load> list = new ArrayList<>(Arrays.asList(response.getBody().getLoads()));
                    ArrayList<Load> confirmed = new ArrayList<>();
                    ArrayList<Load> notConfirmed = new ArrayList<>();

                    for (Load item: list) {
                        if (item.getStatusId() == Load.LOADED_STATUS) {
                            confirmed.add(item);
                        } else {
                            notConfirmed.add(item);
                        }
                    }

                    listener.onListReady(confirmed, notConfirmed);
                }
            }
        });
        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }

                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                // An auth failure ends the session and tells the user, and any other network error
                // is only dropped.
                if (error instanceof AuthFailureError) {
                    SessionManager.custom_logout(getActivity());
                    Toast.makeText(getActivity(), getString(R.string.expired_session), Toast.LENGTH_LONG).show();
                }
            }
        });
        NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
    }

    /**
     * Always uses the first cached route, so the route list must hold at least one entry or get(0)
     * throws.
     */
    public void fetchData() {
        SessionCache cache = SessionCache.getCache(getActivity());
        fetchData(cache.getRouteList().get(0));

    }

    public void setVRT(int value) {
        this.vrt = value;
    }

    public boolean getEditConfirmSequence() {
        return this.edit_confirm_sequence;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scans broadcast while the fragment is paused are not received, because the receiver only
        // lives between resume and pause.
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    private void registerScanner() {
        if (dataEditing == null) {
            this.dataEditing = new DataEditing(this, false);
        }
        // Only broadcasts with this action string reach the DataEditing receiver.
        IntentFilter intentFilter = new IntentFilter("action.drivin.BARCODE_DATA");
        getActivity().registerReceiver(dataEditing, intentFilter);
    }

    private void unregisterScanner() {
        // dataEditing is always set by the time onPause runs after a resume, so this unregisters
        // the receiver that onResume registered.
        if (dataEditing != null) {
            getActivity().unregisterReceiver(dataEditing);
        }
    }

    /**
     * Toggles loaded and pending; any status other than loaded, such as missing, becomes loaded on
     * a tap.
     */
    @Override
    public void onLoadCheckClick(int position, Load item) {
        if (mLoadConfirmationBarcode) {
            return;
        }

        // If status is accepted
        if (item.getStatusId() == Load.LOADED_STATUS) {
            // Reset status
            item.setStatusId(Load.PENDING_STATUS);
        } else {
            item.setStatusId(Load.LOADED_STATUS);
        }
        item.setHasChanges(true);
        mLoadsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMissingClick(int position, Load item) {
        if (mLoadConfirmationBarcode) {
            return;
        }

        if (item.getStatusId() == Load.MISSING_STATUS) {
            item.setStatusId(Load.PENDING_STATUS);
        } else {
            item.setStatusId(Load.MISSING_STATUS);
        }
        item.setHasChanges(true);
        mLoadsAdapter.notifyDataSetChanged();
    }

    @Override
    public void finishScanner(String result_code, String service_code) {
        validateCode(result_code);
    }

    private void validateCode(String result) {
        // The raw scan is reduced with RouteUtils.cutRangeOrderCode before it is matched against
        // load titles.
        String cutOrder = RouteUtils.cutRangeOrderCode(result, getActivity());
        checkOrdersCode(cutOrder);
    }

    private void checkOrdersCode(String orderTitle) {
        // Titles are compared without regard to case and only the first match is handled; an
        // already loaded match counts as found, so it changes nothing and shows no toast.
        Boolean hasBeenFound = false;

        for (int i=0; i<mLoadList.size(); i++) {
            Load item = mLoadList.get(i);

            if (item.getTitle().toLowerCase().equals(orderTitle.toLowerCase())) {
                hasBeenFound = true;
                // Validates if was already verified
                if (item.getStatusId() == Load.LOADED_STATUS) {
                    break;
                }

                // In sequence mode the load is confirmed and moved by sortList; otherwise it is
                // confirmed where it stands, with the server time as its scan time.
                if (edit_confirm_sequence) {
                    sortList(i, item);
                } else {
                    item.setStatusId(Load.LOADED_STATUS);
                    item.setHasChanges(true);
                    item.setScanned_at(TimeUtils.getServerTime(getActivity(), true));
                    mLoadsAdapter.notifyDataSetChanged();
                }

                break;
            }
        }

        if (!hasBeenFound) {
            Toast.makeText(getActivity(),
                    orderTitle + " " + getString(R.string.not_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Confirms the scanned load and moves it to the last pending (status 1 or 7) position
    private void sortList(int position, Load item) {
        // Example: with statuses [loaded, pending, pending, loaded], scanning index 1 skips index
        // 3, stops at index 2 as the last pending one, confirms the load and swaps 1 and 2, then
        // scrolls to index 2.
        int last_position = 0;

        for (int i=mLoadList.size()-1; i>=0; i--) {
            Load load = mLoadList.get(i);
            if (load.getStatusId() == Load.PENDING_STATUS || load.getStatusId() == Load.MISSING_STATUS) {
                last_position = i;

                // When the scanned load is itself the last pending one, it is confirmed without a
                // swap.
                if (position == last_position) {
                    item.setStatusId(Load.LOADED_STATUS);
                    item.setHasChanges(true);
                    item.setScanned_at(TimeUtils.getServerTime(getActivity(), true));
                } else {

                    item.setStatusId(Load.LOADED_STATUS);
                    item.setHasChanges(true);
                    item.setScanned_at(TimeUtils.getServerTime(getActivity(), true));

                    Collections.swap(mLoadList, position, last_position);
                }

                break;
            } else {
                // Clearing the index here means that if no pending or missing load is found, the
                // scanned load stays unchanged and the list scrolls to the top.
                last_position = 0;
            }
        }

        mLoadsAdapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(last_position);

    }


    public void openUnitsDialog (Load load, int position){
        // Accepting the dialog replaces the load's item list with the edited items, but the load's
        // status is left as it was.
        if (load.getLoadItems().size() !=0 && mLoadConfirmationItem){
            LoadQuantityDialog.newInstance(load, new LoadQuantityDialog.OnAcceptActions() {
                @Override
                public void sendAcceptLoadQuantityChanged(ArrayList<LoadItem> items) {
                    load.setLoadItems(items);
                }
            }).show(getFragmentManager(), "fragment_dialog_load_qty");
        }
    }

    /**
     * Only pending loads become missing; loaded and already missing loads keep their status,
     * whereas setMassiveAction overwrites every load.
     */
    public void setAllRejected() {
        for (Load item: mLoadList) {
            if (item.getStatusId() == Load.PENDING_STATUS) {
                item.setStatusId(Load.MISSING_STATUS);
                item.setHasChanges(true);
            }
        }
        mLoadsAdapter.notifyDataSetChanged();
    }

    public interface OnInteractionFragmentListener {
        void onListReady(ArrayList<Load> confirmed, ArrayList<Load> notConfirmed);
        void onNotConfirmedViewCreated();
    }


    public void setList(ArrayList<Load> list) {
        // The null branch only stores the reference and builds no adapter; after onViewCreated the
        // list is never null, so the other branch runs.
        if (this.mLoadList == null) {
            this.mLoadList = list;
        } else {
            this.mLoadList.clear();
            this.mLoadList.addAll(list);
            // A new adapter is built and attached on each call, so any filter text set through
            // query is dropped.
            this.mLoadsAdapter = new LoadsAdapter(this.getActivity(), this.mLoadList, this);
            listView.setAdapter(this.mLoadsAdapter);
            mLoadsAdapter.notifyDataSetChanged();
        }
    }

    public void setMassiveAction(boolean accept) {
        // An empty list is a no-op; otherwise every load gets the status, whatever it was before.
        if (mLoadList == null || mLoadList.size() == 0) {
            return;
        }

        int status = accept ? Load.LOADED_STATUS : Load.MISSING_STATUS;
        for (Load load: mLoadList) {
            load.setStatusId(status);
            load.setHasChanges(true);
        }

        mLoadsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in the adapter.
     */
    public ArrayList<Load> getList() {
        if (this.mLoadList == null) {
            return new ArrayList<>();
        }
        return this.mLoadList;
    }

    public void query(String text) {
        // Filtering goes through the adapter, so setList must have built it first.
        mLoadsAdapter.getFilter().filter(text);
    }

}
