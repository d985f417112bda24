/*
 * A dialog that finds an order by its code and opens the orders screen for the address that holds
 * that order. A code can be typed and submitted with the search button. It can also come back from
 * the camera scanner activity, which only fills the field. A hardware scanner broadcast, received
 * between onResume and onPause, fills the field and searches at once. searchCode applies session
 * rules before navigating. When the route has started and the address has no scenario id, it first
 * fetches one from the server, stores it in SessionCache, and then navigates. The address list
 * must be given through newInstance; without it the dialog dismisses itself.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.evnetra.drivin.app.utils.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.activities.ScannerActivity;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchByCodeFragment extends DialogFragment  implements DataEditing.OnfinishScannerListener {
    private Context mContext;
    /**
     * Request code for the scanner activity; onActivityResult matches results against this value.
     */
    private int mRequestCode =1;
    private EditText mTextCode;
    private CustomProgressDialog customProgressDialog;
    /**
     * Set only by newInstance and not saved in the fragment arguments. If the system re-creates
     * this fragment, the list is null and onCreateView dismisses the dialog.
     */
    private ArrayList<Address> mAddresses;
    /**
     * Broadcast receiver that reports scanned codes through finishScanner. It is created once and
     * reused on every resume.
     */
    private DataEditing dataEditing;

    public static SearchByCodeFragment newInstance(ArrayList<Address> addressList) {
        SearchByCodeFragment fragment = new SearchByCodeFragment();
        fragment.mAddresses = addressList;
        return fragment;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for toasts, the session cache and registering or unregistering the scanner
        // receiver.
        mContext =  getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature is requested here, before the inflated content is attached to the
        // dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.search_by_order_code, container, false);
        customProgressDialog = new CustomProgressDialog();
        mTextCode = (EditText) view.findViewById(R.id.txt_order_code);
        view.findViewById(R.id.layout_scan_barcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner starts only when both camera and storage permissions are granted.
                // Otherwise this tap only requests them, and the user must tap again after
                // granting.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
                    Intent mIntent = new Intent(mContext, ScannerActivity.class);
                    // The scanned code comes back in onActivityResult, which fills the field but
                    // does not search.
                    startActivityForResult(mIntent, mRequestCode);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            }
        });

        view.findViewById(R.id.layout_search_order_by_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCode();
            }
        });

        if(mAddresses==null){
            dismissAllowingStateLoss();
        }
        return view;
    }

    /**
     * Scans addresses in list order and inner orders in order, and takes the first address with a
     * matching main or alternate code, ignoring case. For example, typing "ab12" matches an order
     * whose code is "AB12". The flag breaks the outer loop as soon as the inner loop finds a hit.
     */
    private void searchCode(){
        String code = mTextCode.getText().toString();
        Address activeAddress = null;
        for(Address address: mAddresses){
            boolean orderFound = false;
            for(Orden order: address.getOrders()){
                if(order.getCode().equalsIgnoreCase(code) || (order.getAlt_code()!=null && order.getAlt_code().equalsIgnoreCase(code))){
                    orderFound = true;
                    activeAddress = address;
                    break;
                }
            }
            if(orderFound){
                break;
            }
        }
        if(activeAddress != null) {
            SessionCache sessionCache = SessionCache.getCache(mContext);
            SessionCache session = SessionCache.getCache(mContext);
            // When the first order type id of the found address is 3, the search ends with no
            // message and no navigation.
            if(activeAddress.getOrderTypeIds()!=null&&activeAddress.getOrderTypeIds().size()>0&&activeAddress.getOrderTypeIds().get(0)==3){
                return;
            }
            // When the settings require server time and no server time is known (value 0), a sync
            // message is shown instead of navigating.
            if (session.getAppSettings().isForce_server_time() && TimeUtils.getServerTime(getActivity(), false) == 0) {
                MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),getString(R.string.msg_sync_server), null, true).show(getFragmentManager(), "message_fragment");
                return;
            }
            // With sequence enforcement on, an address that is not available but is started,
            // unfinished and not closed is refused with a toast.
            if (session.getAppSettings().isForce_sequence() &&  !activeAddress.isIs_available() && activeAddress.getIsStarted() && !activeAddress.getIsFinished() && !activeAddress.getClosed()) {
                Toast.makeText(mContext, getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
                return;
            }
            // Once the first route has started, a non-deposit address with scenario id 0 needs an
            // id from the server first. Navigation then happens in the callback, so this branch
            // returns.
            if (sessionCache.getRouteList().get(0).getIsStarted() && !activeAddress.isDeposit() && activeAddress.getAddressScenarioId() == 0) {
                callApiCreateAddressScenarioId(activeAddress);
                return;
            }
            goToOrdenes(activeAddress,sessionCache);
        }else{
            Toast.makeText(mContext, R.string.order_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the chosen address and its orders in the session cache before launching the orders
     * activity for the active vehicle.
     */
    private void goToOrdenes(Address activeAddress, SessionCache sessionCache){
        sessionCache.setActiveAddress(activeAddress);
        sessionCache.setOrdenList(activeAddress.getOrders());
        startActivityForResult(OrdenesActivity.getIntent(getActivity(), sessionCache.getActiveVehicle()), 1);
    }

    /**
     * Shows a progress dialog and asks the server for an address scenario, using the vehicle's
     * organization, the address recycler id and the first route's id.
     */
    private void callApiCreateAddressScenarioId(final Address activeAddress) {
        final SessionCache sessionCache = SessionCache.getCache(getActivity());
        customProgressDialog.show(getFragmentManager(), "progress");
        Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(), true).getAddressScenario(sessionCache.getActiveVehicle().getOrganizationId(), activeAddress.getmRecyclerId(), sessionCache.getRouteList().get(0).getId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The fragment may have been detached while the request ran; if so, the response
                // is dropped.
                if (getActivity() == null) return;
                customProgressDialog.dismissDialog();
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject jsonObject = response.body();
                    // Expects a body shaped as address_scenario.address_scenario_id.
                    int addressScenarioId = jsonObject.get("address_scenario").getAsJsonObject().get("address_scenario_id").getAsInt();
                    activeAddress.setAddressScenarioId(addressScenarioId);
                    // Writes the new id back into the cached address list, so a later search for
                    // the same address skips this request.
                    sessionCache.updateAddressList(activeAddress);
                    goToOrdenes(activeAddress,sessionCache);
                } else {
                    // The fallback text is the HTTP status, for example "Error 500". It is
                    // replaced by the "message" field when the error body is JSON that has one.
                    String errorMessage = "Error " + response.code();
                    try {
                        final String jsonBody = response.errorBody().string();
                        final JSONObject jsonObject = new JSONObject(jsonBody);
                        errorMessage = jsonObject.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), errorMessage, null, true).show(getFragmentManager(), "error");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (getActivity() == null) return;
                customProgressDialog.dismissDialog();
                Toast.makeText(getActivity(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onResume() {
        super.onResume();
        registerScanner();
    }

    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    /**
     * Registers the receiver for the scanner broadcast action. It is paired with unregisterScanner
     * in onPause, so it only listens while the dialog is resumed.
     */
    private void registerScanner() {
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, false);
        }
        mContext.registerReceiver(dataEditing, new IntentFilter("action.drivin.BARCODE_DATA"));
    }

    private void unregisterScanner() {
        if (dataEditing != null) {
            mContext.unregisterReceiver(dataEditing);
        }
    }

    /**
     * Only fills the code field; the user still has to tap search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == mRequestCode && data != null) {
            mTextCode.setText(data.getStringExtra("order_code"));
        }
    }

    /**
     * Codes from the hardware scanner fill the field and trigger the search right away.
     * service_code is not used.
     */
    @Override
    public void finishScanner(String code, String service_code) {
        mTextCode.setText(code);
        searchCode();
    }
}
