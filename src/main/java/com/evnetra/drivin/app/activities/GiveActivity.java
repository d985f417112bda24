/*
 * Lets a driver hand over orders from the first cached route to a recipient, optionally with a
 * reason. onCreate reads the cached route list and reasons, fills a spinner whose first entry is a
 * prompt, and shows the route's open, non-deposit addresses as checkable rows with a search
 * filter. The confirm button checks the recipient text, collects order ids from checked addresses
 * and the chosen reason, then sendRoutes posts them. On a successful reply the form and all
 * selections are reset. The spinner listener sets the shared mReasonId, and filterAddressesList
 * replaces the shared mAddresses.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.GiveAddressesAdapter;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GiveActivity extends AppCompatActivity {
    private static final String TAG = GiveActivity.class.getSimpleName();

    /**
     * Starts as the first route's addresses. filterAddressesList replaces it with only the open
     * non-deposit ones when there are any; otherwise it keeps the full list.
     */
    private ArrayList<Address> mAddresses;
    private Spinner mSpinner_reasons;
    private EditText mEditText_recipient;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<Route> mRouteList;
    /**
     * Null while the spinner shows the prompt entry; otherwise the id of the reason at spinner
     * position minus one.
     */
    private Integer mReasonId;
    private ArrayList<String> mReasonString;
    private Button button_confirmar;

    private CustomProgressDialog customProgressDialog;
    private ArrayList<Reason> mReasonsGiveReceive;
    private ListView listView;
    private GiveAddressesAdapter adapter;

    /**
     * The casts pick the putExtra(String, Parcelable) overload; they throw ClassCastException if a
     * model does not implement Parcelable.
     */
    public static Intent getIntent(Context context, Vehicle mVehicle, Scenario mCurrentScenario) {
        Intent intent = new Intent(context, GiveActivity.class);
        intent.putExtra("vehicle", (Parcelable) mVehicle);
        intent.putExtra("scenarios", (Parcelable) mCurrentScenario);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give);

        mRouteList = SessionCache.getCache(this).getRouteList();
        // With an empty route list the activity finishes and returns before any view is bound,
        // because mAddresses would stay null and later loops would fail.
        if(mRouteList.size()>0)
            mAddresses = mRouteList.get(0).getAddresses();
        else {
            finish();
            return;
        }

        customProgressDialog = new CustomProgressDialog();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mEditText_recipient = (EditText) findViewById(R.id.mEditText_recipient);
        mSpinner_reasons = (Spinner)findViewById(R.id.mSpinner_reasons);
        button_confirmar = (Button)findViewById(R.id.button_confirmar);

        mReasonsGiveReceive = SessionCache.getCache(this).getmReasonsGiveReceive();
        // Position 0 is always the prompt string, so every reason sits one position later than its
        // index in mReasonsGiveReceive.
        mSpinner_reasons.setAdapter(getAdapterForSpinner());

        // With no reasons the spinner is hidden, and the click handler's mandatory-reason check is
        // skipped for the same condition.
        if(mReasonsGiveReceive.size()>0){
            mSpinner_reasons.setVisibility(View.VISIBLE);
        }
        else {
            mSpinner_reasons.setVisibility(View.GONE);
        }

        mSpinner_reasons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with reasons [A, B], position 2 maps to get(1), which is B. Position 0
                // clears the reason and disables the button.
                if(position != 0) {
                    button_confirmar.setEnabled(true);
                    button_confirmar.setClickable(true);
                    mReasonId = mReasonsGiveReceive.get(position - 1).getId();
                    button_confirmar.setBackgroundResource(R.drawable.roundcorner_green);
                }else{
                    mReasonId = null;
                    button_confirmar.setEnabled(false);
                    button_confirmar.setClickable(false);
                    button_confirmar.setBackgroundResource(R.drawable.roundcorner_white);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The layout only uses this as a container; pull-to-refresh is turned off.
        swipeRefreshLayout.setEnabled(false);
        button_confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Clears an earlier error before validating again.
                mEditText_recipient.setError(null);
                if(!mEditText_recipient.getText().toString().trim().isEmpty()) {
                    // Null means no address is checked, which leads to the "select at least one
                    // order" notice.
                    ArrayList<Integer> orderids = getOrderIds(mAddresses);
                    if (orderids != null) {
                        /* mandatory reason */
                        if(mReasonsGiveReceive.size() > 0 && mReasonId == null){
                            notifyDialog("Aviso", "Debe seleccionar un motivo", "notify");
                        }else{
                            sendRoutes(orderids, mEditText_recipient.getText().toString().trim());
                        }
                    } else {
                        notifyDialog("Aviso", "Debe seleccionar al menos una orden", "notify");
                    }
                }else
                    mEditText_recipient.setError("Debe ingresar RUT");
            }
        });

        // Must run after setContentView, since it binds the list view. The click handler reads the
        // mAddresses field at click time, so it sees the filtered list.
        filterAddressesList();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The tag names the dialog fragment in the fragment manager, so each caller passes a different
     * one.
     */
    private void notifyDialog(String title, String message, String tag){
        MessageDialogFragment.newInstance(title, message,null, true)
                .show(getSupportFragmentManager(), tag);
    }

    /**
     * Rebuilds mReasonString on each call. A new adapter starts at the prompt entry, which
     * refreshListAdapter uses to reset the choice.
     */
    public ArrayAdapter<String> getAdapterForSpinner(){
        mReasonString = new ArrayList<>();
        mReasonString.add(getString(R.string.choose_reason));
        for(int i=0;i<mReasonsGiveReceive.size();i++){
            mReasonString.add(mReasonsGiveReceive.get(i).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_selected_item, mReasonString);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        return adapter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_give_operation,menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_searchview);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        searchView.setQueryHint(getString(R.string.search));

        // Filtering happens as the text changes; submitting returns true without further action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // the adapter is only created when there are open addresses
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The toolbar's up arrow closes the activity; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps addresses that are not closed and whose type is not DEPOSIT, in any letter case.
     * Example: three addresses, one closed and one DEPOSIT, leave a list of one.
     */
    private void filterAddressesList(){
        ArrayList<Address> auxArrAdr = new ArrayList<>();
        for(int i =0; i < mAddresses.size(); i++){
            Address adr = mAddresses.get(i);
            if(!adr.getClosed() && !adr.getType().equalsIgnoreCase("DEPOSIT")){
                Log.i(TAG, "filterAddressesList: "+adr.getAddress_1());
                auxArrAdr.add(adr);
            }
        }

        /* Set the ORDERS/ADDRESESS list */
        if(auxArrAdr.size() != 0) {
            mAddresses = auxArrAdr;
            adapter = new GiveAddressesAdapter(GiveActivity.this, R.layout.list_give_item, mAddresses);
            listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(adapter);

            adapter.setListener(new GiveAddressesAdapter.OnCheckListener() {
                @Override
                public void onCheckClick(Address item, int position) {
                    // The flag is stored on the Address object itself, so getOrderIds reads the
                    // same objects the rows show; notifyDataSetChanged redraws the checkboxes.
                    if(item.isSelected()) {
                        item.setSelected(false);
                    } else {
                        item.setSelected(true);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The first pass gathers checked addresses, and the second flattens each one's orders into
     * ids. Example: checked addresses with orders [5, 6] and [7] give [5, 6, 7]. Checked addresses
     * with no orders give an empty list, which is still non-null.
     */
    private ArrayList<Integer> getOrderIds(ArrayList<Address> addresses){
        ArrayList<Address> aux = new ArrayList<Address>();
        for(int i=0;i<addresses.size();i++){
            Address ad = addresses.get(i);
            if(ad.isSelected()){
                aux.add(ad);
            }
        }

        if(aux.size()>0){
            ArrayList<Integer> orderids = new ArrayList<>();
            for(int i=0;i<aux.size();i++){
                Address ad = aux.get(i);
                if(ad.isSelected()){
                    for(Orden orden:ad.getOrders()){
                        orderids.add(orden.getId());
                    }
                }
            }
            return orderids;
        }else {
            return null;
        }
    }

    private void sendRoutes(ArrayList<Integer> order_id, String recipient){
        SessionCache cache = SessionCache.getCache(this);
        // The route id comes from the first cached route and the organization from the active
        // vehicle, both read fresh from the session cache.
        int route_id = cache.getRouteList().get(0).getId();
        int org_id = cache.getActiveVehicle().getOrganizationId();

        // The inner object holds the order ids, recipient and reason, and the outer one holds only
        // the wrapper field, so the data is sent nested under "vehicle_result". mReasonId is null
        // when no reasons exist.
        vehicle_result result = new vehicle_result(order_id, recipient, mReasonId);
        vehicle_result body = new vehicle_result(result);
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).giveOrders(org_id, route_id, body);
        // The progress dialog is shown before enqueueing and is dismissed first in both callbacks.
        customProgressDialog.show(getSupportFragmentManager(), "drivin_custom_dialog");
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    JsonObject resp = ((JsonElement) response.body()).getAsJsonObject();
                    // A successful HTTP reply can still report failure through its "success" flag;
                    // then its "message" text is shown.
                    if(resp.get("success").getAsBoolean()) {
                        MessageDialogFragment.newInstance("Aviso", "Completado", null, true).show(getSupportFragmentManager(), "Exito");
                        // Clears the form only after the server confirms the handover.
                        refreshListAdapter();
                    }else{
                        MessageDialogFragment.newInstance("Aviso", resp.get("message").getAsString(),null, true)
                                .show(getSupportFragmentManager(), "error_novalid");
                    }
                } else {
                    // Reached for non-2xx HTTP replies; onFailure covers requests that could not
                    // complete at all.
                    notifyDialog("Aviso", "No se pudo completar la operación", "error_response");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                Log.e(TAG, "onFailure: "+t.getLocalizedMessage());
                notifyDialog("Aviso", "No se pudo enviar la entrega, revise su conexión", "error_failure");
            }
        });
    }

    /**
     * Empties the recipient, puts the spinner back on the prompt and unchecks every address in
     * mAddresses before the list redraws.
     */
    private void refreshListAdapter(){
        mEditText_recipient.setText("");
        mSpinner_reasons.setAdapter(getAdapterForSpinner());
        for(Address add:mAddresses)
            add.setSelected(false);
        adapter.notifyDataSetChanged();
    }

    /* Request body; the outer instance wraps the data under "vehicle_result" */
    public class vehicle_result {
        @SerializedName("vehicle_result")
        private vehicle_result vehicle_result;

        private ArrayList<Integer> order_id;
        private String recipient;
        private Integer reason_id;

        /**
         * Builds the inner data object; its own vehicle_result field stays null.
         */
        public vehicle_result(ArrayList<Integer> order_id, String recipient, Integer reason_id) {
            this.order_id = order_id;
            this.recipient = recipient;
            this.reason_id=reason_id;
        }

        /**
         * Builds the outer wrapper; its data fields stay null.
         */
        public vehicle_result(vehicle_result inner) {
            this.vehicle_result = inner;
        }
    }
}
