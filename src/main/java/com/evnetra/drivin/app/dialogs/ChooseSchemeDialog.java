/*
 * Fetches the schemas for the active vehicle's organization from the API, shows them sorted by
 * name in a searchable list, and reports the one the user picks. onCreateView builds an empty list
 * and adapter and starts the request. The Retrofit callback fills that shared list, sorts it and
 * refreshes the adapter, or dismisses the dialog on an empty result, an error response or a
 * failure. Picking a row goes through the adapter's onSelected callback to
 * ChooseSchemaDialogListener, then closes the dialog.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.SchemaAdapter;
import com.evnetra.drivin.app.model.Schema;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseSchemeDialog extends DialogFragment implements SchemaAdapter.OnSchemaListener {
    private SearchView searchView;
    private Button buttonClose;
    private ArrayList<Schema> schemaArrayList;
    private ChooseSchemaDialogListener mListener;
    private RecyclerView mRecyclerView;
    private SchemaAdapter schemaAdapter;

    public interface ChooseSchemaDialogListener {
        void onDialogPositiveClick(Schema schema);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The listener is kept only in a field, so retaining the instance is what keeps it across
        // configuration changes.
        setRetainInstance(true);
    }

    public ChooseSchemeDialog() {

    }

    public static ChooseSchemeDialog newInstance(ChooseSchemaDialogListener listener) {
        ChooseSchemeDialog dialog = new ChooseSchemeDialog();
        dialog.mListener = listener;

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Gives the dialog full screen width, with height following the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_vehicle, container, false);

        // A new list on every view creation; the adapter holds this reference, so items added in
        // the response callback show up after notifyDataSetChanged.
        schemaArrayList = new ArrayList<>();
        schemaAdapter = new SchemaAdapter(this.getActivity(), schemaArrayList, this);

        searchView = view.findViewById(R.id.searchView);
        // Search stays disabled until the schemas load successfully.
        searchView.setEnabled(false);

        buttonClose = view.findViewById(R.id.buttonClose);

        mRecyclerView = view.findViewById(R.id.mRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(schemaAdapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(),
                DividerItemDecoration.VERTICAL));

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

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
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        getSchemas();

        return view;
    }

    private void filterVehicleList(String text) {
        schemaAdapter.getFilter().filter(text);
    }

    private void getSchemas() {
        // The organization comes from the vehicle currently active in SessionCache, so one must be
        // set before this dialog opens.
        int organizationId = SessionCache.getCache(this.getActivity()).getActiveVehicle().getOrganizationId();

        Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(), true).getSchemas(organizationId, null);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response can arrive after the fragment has detached; returning early avoids
                // using getActivity, getString or dismiss without a host.
                if(getActivity() == null){
                    return;
                }
                if(response.isSuccessful() && response.body() != null){
                    searchView.setEnabled(true);
                    // Expects a top-level "schemas" array; each element is mapped to Schema with
                    // Gson.
                    JsonArray schemas = response.body().getAsJsonObject().get("schemas").getAsJsonArray();
                    for(int i = 0; i < schemas.size(); i++){
                        Schema schema = new Gson().fromJson(schemas.get(i).getAsJsonObject(), Schema.class);
                        schemaArrayList.add(schema);
                    }

                    // A successful response with no schemas shows a toast and closes the dialog
                    // instead of leaving an empty list on screen.
                    if(schemaArrayList.size() == 0){
                        Toast.makeText(getActivity(), getString(R.string.no_chema_available), Toast.LENGTH_SHORT).show();
                        dismissAllowingStateLoss();
                    } else {
                        // Case-insensitive name order, so "bravo", "Alpha", "charlie" become
                        // "Alpha", "bravo", "charlie".
                        Collections.sort(schemaArrayList, new Comparator<Schema>() {
                            @Override
                            public int compare(Schema s1, Schema s2) {
                                return s1.getName().compareToIgnoreCase(s2.getName());
                            }
                        });
                        schemaAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A non-success status or an empty body closes the dialog silently.
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(getActivity() == null){
                    return;
                }
                // A network or parsing failure closes the dialog without a message.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onSelected(Schema schema) {
        mListener.onDialogPositiveClick(schema);
        dismissAllowingStateLoss();
    }
}
