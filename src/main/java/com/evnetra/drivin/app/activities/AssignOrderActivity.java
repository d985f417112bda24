/*
 * Collects unassigned orders and posts them for assignment under the intent's schema_id and
 * route_id. Orders are found either through a debounced auto-complete search or by typing or
 * scanning a code. Both paths call getUnassignedOrders with the active vehicle's organization id,
 * schema_id and route_id. Picked orders pass through addOrdenToList into ordersToSendArrayList,
 * which backs the recycler adapter and rejects repeated codes. Save asks for confirmation, posts
 * the selected ids, and on success finishes with RESULT_OK. An app setting decides whether the
 * searcher or the code-entry row is shown.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.AssignOrderAdapter;
import com.evnetra.drivin.app.adapters.AutoSuggestAdapter;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignOrderActivity extends AppCompatActivity implements AssignOrderAdapter.OnAssignOrderClickListener {

  private AutoSuggestAdapter autoSuggestOrderAdapter;
  /**
   * Message code used only for the debounced search; the delay below is in milliseconds.
   */
  private static final int TRIGGER_AUTO_COMPLETE = 100;
  private static final long AUTO_COMPLETE_DELAY = 300;
  private Handler handler;
  /**
   * Latest search results, kept in the same order as the suggestion strings, so a suggestion's
   * position picks the matching Orden.
   */
  private ArrayList<Orden> ordenArrayList = new ArrayList<>();
  private AssignOrderAdapter adapter;
  /**
   * Orders chosen for sending; this is the list the adapter displays, so every change must be
   * followed by notifyDataSetChanged.
   */
  private ArrayList<Orden> ordersToSendArrayList = new ArrayList<>();
  private Button buttonSave;
  private RecyclerView recyclerView;
  private Toolbar toolbar;
  private AutoCompleteTextView autoTextViewVehicle;
  private CustomProgressDialog customProgressDialog;
  /**
   * Stays null when the intent carries no route_id, and is passed that way to every API call here.
   */
  private Integer route_id;
  private int REQUEST_CODE_SCAN = 300;
  private EditText editTextCode;
  private ImageButton mButton_add,mButton_scan;
  private int schema_id;
  private View LayoutEnterCode,layoutSearcher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_assign_order);
    customProgressDialog = new CustomProgressDialog();

    // Bundle.getInt yields 0 when the key is absent.
    schema_id = getIntent().getExtras().getInt("schema_id");
    if(getIntent().getExtras().get("route_id")!=null){
      route_id = getIntent().getExtras().getInt("route_id");
    }


    // bindViews must run first: it creates the handler and the adapter that bindOrderSearcher's
    // text watcher and item listener rely on.
    bindViews();
    bindOrderSearcher();
    setDrivinActionBar();
  }

  private void bindViews() {
    buttonSave = (Button) findViewById(R.id.buttonSave);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    autoTextViewVehicle = (AutoCompleteTextView) findViewById(R.id.autoTextViewVehicle);
    LayoutEnterCode = findViewById(R.id.LayoutEnterCode);
    layoutSearcher = findViewById(R.id.layoutSearcher);
    editTextCode = (EditText) findViewById(R.id.editTextCode);
    mButton_add = (ImageButton) findViewById(R.id.mButton_add);
    mButton_scan = (ImageButton) findViewById(R.id.mButton_scan);

    adapter = new AssignOrderAdapter(getApplicationContext(), ordersToSendArrayList, this);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));

    // The delayed message runs a search only if the field still has text, so clearing the field
    // cancels nothing but triggers no request.
    handler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        if (msg.what == TRIGGER_AUTO_COMPLETE) {
          if (!TextUtils.isEmpty(autoTextViewVehicle.getText())) {
            getOrders(autoTextViewVehicle.getText().toString());
          }
        }
        return false;
      }
    });

    buttonSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendOrdersToAssign();
      }
    });

    mButton_scan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without camera permission this tap only requests it, with request code 1, and starts no
        // scan.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
          != PackageManager.PERMISSION_GRANTED){
          ActivityCompat.requestPermissions(AssignOrderActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
        }else{
          IntentIntegrator scanIntegrator = new IntentIntegrator(AssignOrderActivity.this);
          scanIntegrator.setOrientationLocked(true);
          scanIntegrator.initiateScan();
        }
      }
    });

    mButton_add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(!editTextCode.getText().toString().trim().isEmpty()){
          // The emptiness check uses the trimmed text, but the untrimmed text is sent, lowercased.
          callApiGetOrderByCode(editTextCode.getText().toString().toLowerCase());
        }
      }
    });

    editTextCode.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only an Enter key-down triggers the lookup and is reported as handled; every other key
        // event falls through.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
          (keyCode == KeyEvent.KEYCODE_ENTER)) {

          if(!editTextCode.getText().toString().trim().isEmpty()){
            callApiGetOrderByCode(editTextCode.getText().toString().toLowerCase());
          }

          return true;
        }
        return false;
      }
    });

    // A value of 1 hides the code-entry row and keeps the searcher; any other value hides the
    // searcher instead.
    if(SessionCache.getCache(this).getAppSettings().isAllow_self_assign_orders()==1){
      LayoutEnterCode.setVisibility(View.GONE);
    }else{
      layoutSearcher.setVisibility(View.GONE);
    }
  }

  private void sendOrdersToAssign() {
    // With nothing selected the button does nothing; otherwise the prompt ends with the count,
    // e.g. "\nTotal : 3".
    if (ordersToSendArrayList.size() > 0) {
      // Dialogo confirmar asignar
      String msg = getString(R.string.sure_to_assign_orders) + "\nTotal : " + ordersToSendArrayList.size();
      YesNoDialogFragment.newInstance(getString(R.string.title_dialog_drivin), msg, new YesNoDialogFragment.YesNoDialogListener() {
        @Override
        public void onYesNoDialogPositiveClick(DialogFragment dialog) {
          callApiAssignOrders();
        }
        @Override
        public void onYesNoDialogNegativeClick() {
        }
      }, getString(R.string.accept), getString(R.string.cancel)).show(getSupportFragmentManager(), "yesno");
    }
  }

  private void callApiAssignOrders() {
    JsonObject jsonBody = new JsonObject();
    // Body sent: {"orders":[{"id":…},…]}, one object per selected order, in list order.
    JsonArray orders = new JsonArray();
    JsonObject order;
    for (Orden orden : ordersToSendArrayList) {
      order = new JsonObject();
      order.addProperty("id", orden.getId());
      orders.add(order);
    }
    jsonBody.add("orders", orders);
    customProgressDialog.show(getSupportFragmentManager(), "progress");
    Call<JsonObject> call = ApiUtils.obtenerCliente(this,true).postUnassignedOrders(SessionCache.getCache(this).getActiveVehicle().getOrganizationId(),
      schema_id,route_id,jsonBody);
    call.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        customProgressDialog.dismissDialog();
        if (response.isSuccessful()) {
          // Any 2xx response ends the screen with RESULT_OK and an empty result intent.
          exitActivity();
        } else {
          // Starts as e.g. "Error 422" and is replaced by the error body's "message" field when
          // that body parses as JSON and has one.
          String errorMessage = "Error " + response.code();
          try {
            JSONObject json = new JSONObject(response.errorBody().string());
            errorMessage = json.getString("message");
          } catch (JSONException | IOException e) {
            e.printStackTrace();
          }
          Toast.makeText(AssignOrderActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }
      }
      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        // A network failure only closes the progress dialog and shows no message.
        customProgressDialog.dismissDialog();
      }
    });
  }

  public void exitActivity() {
    Intent intent = new Intent();
    setResult(RESULT_OK, intent);
    finish();
  }

  private void bindOrderSearcher() {
    autoSuggestOrderAdapter = new AutoSuggestAdapter(this,
      android.R.layout.simple_dropdown_item_1line);
    // A threshold of 1 lets suggestions appear after the first typed character.
    autoTextViewVehicle.setThreshold(1);
    autoTextViewVehicle.setAdapter(autoSuggestOrderAdapter);
    autoTextViewVehicle.setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // remove handler
          handler.removeMessages(TRIGGER_AUTO_COMPLETE);
          // The pending search is cancelled and the watcher detached, so that clearing the field
          // with setText("") does not schedule a new search. The watcher is reattached afterwards.
          autoTextViewVehicle.removeTextChangedListener(textWatcher);
          Orden orden = ordenArrayList.get(position);
          addOrdenToList(orden);
          autoTextViewVehicle.setText("");
          autoTextViewVehicle.addTextChangedListener(textWatcher);
        }
      }
    );
    autoTextViewVehicle.addTextChangedListener(textWatcher);
  }

  private void addOrdenToList(Orden orden) {
    // Duplicates are matched by exact code; since stored orders with a null code never match,
    // orders without a code can be added more than once.
    if (checkDuplicated(orden.getCode())) {
      Toast.makeText(this, getString(R.string.code_already_saved), Toast.LENGTH_SHORT).show();
    } else {
      ordersToSendArrayList.add(orden);
      adapter.notifyDataSetChanged();
    }
  }

  private boolean checkDuplicated(String code) {
    for (Orden orden : ordersToSendArrayList) {
      if (orden.getCode() != null && orden.getCode().equals(code)) {
        return true;
      }
    }
    return false;
  }

  private void setDrivinActionBar() {
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("");
    }
  }

  /**
   * Debounce: each edit cancels any pending search and schedules a new one 300 ms later, so typing
   * "ab" quickly yields a single search for "ab".
   */
  TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override
    public void afterTextChanged(Editable s) {
      handler.removeMessages(TRIGGER_AUTO_COMPLETE);
      handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE, AUTO_COMPLETE_DELAY);
    }
  };

  /**
   * Response shape for getUnassignedOrders: the matching orders under an "orders" list.
   */
  public class OrderResponse {
    public ArrayList<Orden> orders;

    public ArrayList<Orden> getOrders() {
      return orders;
    }
    public void setOrders(ArrayList<Orden> orders) {
      this.orders = orders;
    }
  }

  /**
   * Successful results replace ordenArrayList. An order with a null code gets the placeholder "Sin
   * código", so suggestion positions stay aligned with orders.
   */
  private void getOrders(String code) {
    int company_id = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
    ApiUtils.obtenerCliente(this,true).getUnassignedOrders(company_id, code,schema_id,route_id).enqueue(new Callback<OrderResponse>() {

      @Override
      public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
        if (response.isSuccessful() && response.body() != null) {
          ordenArrayList.clear();
          if (response.body().getOrders() != null) ordenArrayList.addAll(response.body().getOrders());
          List<String> stringList = new ArrayList<>();
          for (Orden orden : ordenArrayList) {
            stringList.add(orden.getCode() != null ? orden.getCode() : "Sin código");
          }
          autoSuggestOrderAdapter.setData(stringList);
          autoSuggestOrderAdapter.notifyDataSetChanged();
        } else {
          // An unsuccessful or empty response clears the suggestions but leaves ordenArrayList as
          // it was.
          ArrayList<String> strings = new ArrayList<>();
          autoSuggestOrderAdapter.setData(strings);
          autoSuggestOrderAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onFailure(Call<OrderResponse> call, Throwable t) {
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up behaves the same as the back button.
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // IntentIntegrator returns null for results that are not its own scans, and those are passed
    // to super.
    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    if (scanningResult != null) {
      String scanContent = scanningResult.getContents();
      // Contents are null when the scan was cancelled, and then nothing happens.
      if (scanContent != null) {
        editTextCode.setText(scanContent);
        // Scanned codes are sent exactly as read, without trimming or lowercasing.
        callApiGetOrderByCode(scanContent);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  private void callApiGetOrderByCode(String code) {
    // Checked before any request; the code is compared as passed in, so a typed code, already
    // lowercased, only matches stored codes of the same case.
    if(checkDuplicated(code)){
      Toast.makeText(this, getString(R.string.code_already_saved), Toast.LENGTH_SHORT).show();
      return;
    }
    customProgressDialog.show(getSupportFragmentManager(), "progress");
    int company_id = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
    ApiUtils.obtenerCliente(this,true).getUnassignedOrders(company_id, code,schema_id,route_id).enqueue(new Callback<OrderResponse>() {

      @Override
      public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
        customProgressDialog.dismissDialog();
        if (response.isSuccessful() && response.body() != null) {
          ArrayList<Orden> ordenes = response.body().getOrders();
          if (ordenes != null && ordenes.size() > 0) {
            // Only the first returned order is added, even when the server returns several.
            addOrdenToList(ordenes.get(0));
            Toast.makeText(AssignOrderActivity.this, getString(R.string.found), Toast.LENGTH_SHORT).show();
            editTextCode.setText("");
          } else {
            Toast.makeText(AssignOrderActivity.this, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
          }
        } else {
          String errorMessage = "Error " + response.code();
          try {
            JSONObject json = new JSONObject(response.errorBody().string());
            errorMessage = json.getString("message");
          } catch (JSONException | IOException e) {
            e.printStackTrace();
          }
          Toast.makeText(AssignOrderActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onFailure(Call<OrderResponse> call, Throwable t) {
        customProgressDialog.dismissDialog();
      }
    });
  }

  /**
   * Row clicks from the adapter are accepted but have no effect.
   */
  @Override
  public void onClick(int position) {

  }
}
