/*
 * Lets a driver pick a handover operation from the server, load its orders into a checkable list,
 * and confirm receipt of the checked ones. Orders come either from an object_id passed in the
 * launching intent or from a chooser dialog filled by getRequestOperations. Both routes end in
 * makeGetRequestOrders, which records the operation id in id_operation for the later confirm call.
 * Each order's selected flag is toggled through onCheckClick and read back by getOrderIds, whose
 * ids are sent through putOrdersToReceive inside nested Give_operation objects. One progress
 * dialog is shown before each request and dismissed in each callback, and a local broadcast
 * receiver turns "action.receive" messages into warning dialogs while the screen is in the
 * foreground.
 */
package com.evnetra.drivin.app.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.ReceiveAddressesAdapter;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the check listener for its own orders adapter, so a tap on a row's checkbox comes back
 * to onCheckClick with that row's position.
 */
public class ReceiveActivity extends AppCompatActivity implements ReceiveAddressesAdapter.OnCheckListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button button_confirmar;
    /**
     * Rebuilt on every successful operations response and passed as the backing list of the
     * chooser dialog's adapter.
     */
    private ArrayList<Operation> operationArrayList;
    private ReceiveAddressesAdapter receiveAddressesAdapter;
    /**
     * The same list instance is shared with receiveAddressesAdapter and is cleared and refilled in
     * place, never replaced, so the adapter keeps seeing its contents.
     */
    private ArrayList<OrderToReceive> orderToReceiveList;
    /**
     * Operation whose orders are on screen; it is set from the intent extra or by
     * makeGetRequestOrders and sent again when confirming, so a confirm targets the last operation
     * loaded.
     */
    private int id_operation;
    private ListView listView;
    private Button mButton_operation;
    /**
     * Shared by all three requests; callers show it before a request and the callbacks dismiss it.
     */
    private CustomProgressDialog customProgressDialog;
    private String idOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        orderToReceiveList = new ArrayList<>();
        listView = findViewById(R.id.listView);
        // Passing this activity as the listener routes row check taps to onCheckClick.
        receiveAddressesAdapter = new ReceiveAddressesAdapter(this, R.layout.list_give_item, orderToReceiveList, this);
        listView.setAdapter(receiveAddressesAdapter);
        button_confirmar = findViewById(R.id.button_confirmar);
        listView = (ListView) findViewById(R.id.listView);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        mButton_operation = findViewById(R.id.mButton_operation);
        customProgressDialog = new CustomProgressDialog();

        mButton_operation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown here rather than inside getRequestOperations, whose
                // callbacks only dismiss it, so any other caller of that method must show it
                // first.
                customProgressDialog.show(getSupportFragmentManager(), "drivin_custom_dialog");
                getRequestOperations();
            }
        });

        button_confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmReceiveRoutes();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        // Configurar toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A launch with extras is taken as a request for one known operation; object_id must hold
        // a decimal integer string, since Integer.valueOf throws on anything else, and
        // makeGetRequestOrders uses only the id of this placeholder Operation.
        if (getIntent().getExtras() != null) {
            id_operation = Integer.valueOf(getIntent().getStringExtra("object_id"));
            makeGetRequestOrders(new Operation(id_operation, "", "", ""));
        }
    }

    /**
     * Nothing happens on an empty list; with orders present but none checked, getOrderIds returns
     * null and a warning is shown instead of a request.
     */
    private void confirmReceiveRoutes() {
        if (orderToReceiveList.size() > 0) {
            int[] orderIds = getOrderIds(orderToReceiveList);
            if (orderIds != null) {
                makeCallConfirmOrders(orderIds);
            } else {
                notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.must_select_a_order), "notify");
            }
        }
    }

    /**
     * All warnings go through this one dialog helper; the tag only names the fragment transaction.
     */
    private void notifyDialog(String title, String message, String tag) {
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message,null,true);
        dialogFragment.show(getSupportFragmentManager(), tag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back: a fresh MainActivity is started and this screen finishes.
            goTOMain();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goTOMain();
    }

    private void goTOMain() {
        startActivity(new Intent(ReceiveActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Only receives between onResume and onPause; an "action.receive" intent whose extra of the
     * same name is non-null shows that text as a warning, and other actions fall through the
     * switch untouched.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            if (intent != null) {
                String action = intent.getAction();
                // validate the intent.
                switch (action) {
                    case "action.receive":
                        if (intent.getStringExtra("action.receive") != null) {
                            notifyDialog(getString(R.string.dialog_title_warning), intent.getStringExtra("action.receive"), "notify");
                        }
                        break;
                }
            }
        }
    };

    private void makeCallConfirmOrders(int[] orderIds) {
        customProgressDialog.show(getSupportFragmentManager(), "drivin_custom_dialog");
        // The organization comes from the active vehicle in the session cache, so a vehicle must
        // be active before any request on this screen.
        int organization_id = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        // The inner instance holds only the ids and the outer only the wrapper field, so the body
        // nests the ids under give_operation; ids 10 and 30 become
        // {"give_operation":{"order_id":[10,30]}} when null fields are left out, as Gson does by
        // default.
        Give_operation give_operation = new Give_operation(orderIds);
        Give_operation give_operation1 = new Give_operation(give_operation);
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).putOrdersToReceive(organization_id, id_operation, give_operation1);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                // A non-successful HTTP response only dismisses the progress dialog, with no
                // message.
                if (response.isSuccessful()) {
                    JsonObject jsonObject = ((JsonElement) response.body()).getAsJsonObject();
                    // Reads a boolean "success" field; when it is false the server's "message"
                    // string is shown. On success the list is emptied so the confirmed orders
                    // cannot be sent again.
                    if (jsonObject.get("success").getAsBoolean()) {
                        orderToReceiveList.clear();
                        receiveAddressesAdapter.clear();
                        MessageDialogFragment.newInstance("Aviso", "Completado", null, true).show(getSupportFragmentManager(), "exito");

                    } else {
                        MessageDialogFragment.newInstance("Aviso", jsonObject.get("message").getAsString(), null, true).show(getSupportFragmentManager(), "exito");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                notifyDialog(getString(R.string.dialog_title_warning), t.getLocalizedMessage(), "notify");
            }
        });

    }

    /**
     * Two passes: the first collects checked orders, the second copies their ids in list order. It
     * returns null rather than an empty array when nothing is checked, which confirmReceiveRoutes
     * tests for. With orders 10, 20 and 30 where the first and third are checked, the result is
     * [10, 30].
     */
    private int[] getOrderIds(ArrayList<OrderToReceive> orderToReceiveArrayList) {
        int[] orderIds = null;
        // set the list of all the selected orders.
        ArrayList<OrderToReceive> orderToReceiveArrayList1 = new ArrayList<>();

        for (int i = 0; i < orderToReceiveArrayList.size(); i++) {
            OrderToReceive orderToReceive = orderToReceiveArrayList.get(i);
            if (orderToReceive.isSelected()) orderToReceiveArrayList1.add(orderToReceive);
        }

        if (orderToReceiveArrayList1.size() > 0) {
            orderIds = new int[orderToReceiveArrayList1.size()];
            for (int i = 0; i < orderToReceiveArrayList1.size(); i++) {
                orderIds[i] = orderToReceiveArrayList1.get(i).getId();
            }
        }
        return orderIds;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause pairs the receiver with visibility, so a
        // notice never tries to show a dialog on a paused screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("action.receive"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Called from onCreate with an id-only placeholder or from the chooser with a full Operation;
     * either way it stores the id before the request so a later confirm targets this operation.
     */
    private void makeGetRequestOrders(ReceiveActivity.Operation operation) {
        customProgressDialog.show(getSupportFragmentManager(), "drivin_custom_dialog");
        id_operation = operation.getId_operation();
        int organization_id = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).getOrdersToReceive(organization_id, operation.getId_operation());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    // The list is cleared only on a successful response, so a failed load keeps
                    // the orders already shown.
                    orderToReceiveList.clear();
                    JsonObject jsonObject = ((JsonElement) response.body()).getAsJsonObject();

                    // add the orders of the operation to the adapter
                    JsonArray jsonArray = jsonObject.get("give_operation").getAsJsonObject().get("orders").getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject operationObject = jsonArray.get(i).getAsJsonObject();
                        OrderToReceive orderToReceive = new Gson().fromJson(operationObject, OrderToReceive.class);
                        orderToReceiveList.add(orderToReceive);
                    }
                    // notifyDataSetChanged is enough because the adapter holds this same list
                    // instance.
                    receiveAddressesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                notifyDialog(getString(R.string.dialog_title_warning), t.getLocalizedMessage(), "notify");
            }
        });
    }

    /**
     * Disables the operations button until a response or failure arrives, so repeated taps cannot
     * queue parallel requests.
     */
    public void getRequestOperations() {
        mButton_operation.setEnabled(false);
        // request the operations available to receive.
        int organization_id = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).getOperationsToReceive(organization_id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                mButton_operation.setEnabled(true);
                if (response.isSuccessful()) {
                    // A new list on each response keeps stale entries from an earlier request out
                    // of the chooser.
                    operationArrayList = new ArrayList<>();
                    // show the dialog with the giveOperations list
                    JsonArray jsonArray = ((JsonElement) response.body()).getAsJsonObject().get("give_operations").getAsJsonArray();
                    // An empty give_operations array shows a "no operations" warning instead of an
                    // empty chooser.
                    if (jsonArray.size() > 0) {
                        // add the operations to the array.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject operationObject = jsonArray.get(i).getAsJsonObject();
                            // convierte el JSON de respuesta en un objeto
                            Operation operationDTO = new Gson().fromJson(operationObject, Operation.class);
                            operationArrayList.add(operationDTO);
                        }
                        // show the operations in a ListView
                        showOperationView();
                    } else {
                        // no have any operations.
                        notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.no_operations_receive), "notify");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                mButton_operation.setEnabled(true);
                notifyDialog(getString(R.string.dialog_title_warning), t.getLocalizedMessage(), "notify");
            }
        });
    }

    /**
     * Builds the chooser as an AlertDialog whose content is a plain ListView; a tap dismisses the
     * dialog and loads the orders for the tapped Operation.
     */
    private void showOperationView() {
        AlertDialog.Builder myalert = new AlertDialog.Builder(this);
        myalert.setTitle(R.string.operations);
        ListView listView = new ListView(this);
        listView.setAdapter(new ReceiveActivity.OperationAdapter(this, operationArrayList));
        myalert.setView(listView);
        final Dialog dialog = myalert.create();
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                Operation operation = (Operation) parent.getItemAtPosition(position);
                makeGetRequestOrders(operation);
            }
        });
    }

    @Override
    public void onCheckClick(int position) {
        // Flips the flag on the tapped row and redraws; getOrderIds reads these flags at confirm
        // time.
        if (orderToReceiveList.get(position).isSelected()) {
            orderToReceiveList.get(position).setSelected(false);
        } else {
            orderToReceiveList.get(position).setSelected(true);
        }
        receiveAddressesAdapter.notifyDataSetChanged();
    }

    /**
     * Inner class so getView can reach the activity's string resources; each row is inflated from
     * list_operation_item and recycled through convertView.
     */
    public class OperationAdapter extends ArrayAdapter<Operation> {
        private Context mContext;
        private SimpleDateFormat mDateFormat;
        private LayoutInflater mInflater;

        public OperationAdapter(@NonNull Context context, @NonNull List<Operation> objects) {
            super(context, R.layout.list_operation_item, objects);
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Locale.US keeps the numeric parse pattern independent of the device, while month
            // names below follow the device locale.
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_operation_item, parent, false);
            }
            Operation operation = getItem(position);

            // These placeholders stay when the date cannot be parsed, so the row still renders.
            String day = "?";
            String month = "???";
            try {
                // conversion from string date format to calendar class.
                Date date = mDateFormat.parse(operation.getDatetime());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // String concatenation leaves the day unpadded, so the fifth shows as 5, not 05.
                day = "" + calendar.get(Calendar.DAY_OF_MONTH);

                // get the name of the month according to the device locale
                month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, mContext.getResources().getConfiguration().locale).toUpperCase();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            TextView mTextViewDay = convertView.findViewById(R.id.txt_day);
            // The day and month views are null-checked so layouts without them still work, while
            // the user and count views are used without a check.
            if (mTextViewDay != null) mTextViewDay.setText(day);

            TextView mTextViewMonth = convertView.findViewById(R.id.txt_month);
            if (mTextViewMonth != null) mTextViewMonth.setText(month);

            TextView user = convertView.findViewById(R.id.mTextView_user);
            user.setText(operation.getUser());

            TextView count = convertView.findViewById(R.id.mTextView_count);
            // orders_count is kept as text from the JSON and placed after the localized label with
            // a single space.
            count.setText(String.format("%s %s", ReceiveActivity.this.getString(R.string.total_orders_value), operation.getOrders_count()));

            return convertView;
        }
    }

    /**
     * Request body for the confirm call; makeCallConfirmOrders sets exactly one field on each of
     * its two instances.
     */
    public class Give_operation {
        private int[] order_id;

        /**
         * Only the outer instance sets this field, which puts the inner instance's order_id array
         * under the give_operation key.
         */
        @SerializedName("give_operation")
        private ReceiveActivity.Give_operation give_operation;

        public Give_operation(ReceiveActivity.Give_operation give_operation) {
            this.give_operation = give_operation;
        }

        public Give_operation(int[] order_id) {
            this.order_id = order_id;
        }
    }

    /**
     * One order as mapped by Gson from the orders array; id_order is filled from the JSON "id"
     * key.
     */
    public class OrderToReceive {
        @SerializedName("id")
        int id_order;
        /**
         * The only field the screen changes itself, through onCheckClick.
         */
        boolean selected = false;
        String address_1;
        String code;
        String order_sub_type;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getAddress_1() {
            return address_1;
        }

        public void setAddress_1(String address_1) {
            this.address_1 = address_1;
        }

        public String getOrder_sub_type() {
            return order_sub_type;
        }

        public void setOrder_sub_type(String order_sub_type) {
            this.order_sub_type = order_sub_type;
        }

        public int getId() {
            return id_order;
        }

        public void setId(int order_id) {
            this.id_order = order_id;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /**
     * One operation as mapped from the give_operations array, with the JSON "id" key filling
     * id_operation; onCreate also builds an id-only instance with empty strings.
     */
    public class Operation {

        @SerializedName("id")
        int id_operation;
        /**
         * OperationAdapter parses this with the yyyy-MM-dd pattern, so it must start in that form
         * to show a day and month.
         */
        String datetime;
        String user;
        String orders_count;

        public Operation(int id_operation, String datetime, String user, String orders_count) {
            this.id_operation = id_operation;
            this.datetime = datetime;
            this.user = user;
            this.orders_count = orders_count;
        }

        public int getId_operation() {
            return id_operation;
        }

        public void setId_operation(int id_operation) {
            this.id_operation = id_operation;
        }

        public String getDatetime() {
            return datetime;
        }

        public void setDatetime(String datetime) {
            this.datetime = datetime;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getOrders_count() {
            return orders_count;
        }

        public void setOrders_count(String orders_count) {
            this.orders_count = orders_count;
        }
    }
}
