/*
 * Shows the session's active address (ETA, weight, order count, time windows, service time, name,
 * code and street) and offers actions that depend on the route's state and the app settings.
 * onCreate reads the address from SessionCache and the vehicle from the intent, then shows or
 * hides layouts and binds click listeners. The address is read again in onResume and after the
 * orders screen returns, so later clicks use the current cached copy. The options menu, the
 * georeferencing check and the order-document request all read the same cache. Documents are
 * fetched through Retrofit and opened in an external viewer.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.ChooseOrderDialog;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.SelectContactMethodFragment;
import com.evnetra.drivin.app.fragments.SelectGpsNavigatorFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.LastLocationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

 public class DetailAddressActivity extends AppCompatActivity {

    public static final String TAG = "fragment_ordenes";

    /**
     * Extra key written by getIntent and read back in onCreate, so both sides must keep using this
     * constant.
     */
    public static final String KEY_VEHICLE = "vehicle";

    private TextView textViewShowOrderDocument;

    /**
     * Always the SessionCache active address, never the intent's; it is replaced in onResume and
     * onActivityResult so listeners act on the latest copy.
     */
    private Address mAddress;
    private Vehicle mVehicle;
    private ArrayList<Orden> mOrdenList;
    private Button mContinueLayoutButton;
    private FusedLocationProviderClient mFusedLocationProviderClient;


    private CustomProgressDialog progressDialog;

    /**
     * The cast requires Vehicle to implement Parcelable, otherwise it throws ClassCastException
     * here.
     */
    public static Intent getIntent(Context context, Vehicle vehicle) {
        Intent intent = new Intent(context, DetailAddressActivity.class);
        intent.putExtra(KEY_VEHICLE, (android.os.Parcelable) vehicle);
        return intent;
    }

    public void onResume(){
        super.onResume();
        // Reloaded on every resume because screens opened from here may change the active address
        // in the cache.
        mAddress = SessionCache.getCache(this).getActiveAddress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_address);

        progressDialog = new CustomProgressDialog();

        final DetailAddressActivity context = this;
        mAddress = SessionCache.getCache(this).getActiveAddress();
        // Used later by the options menu (assistant check) and by continueToOrden, which passes it
        // on to OrdenesActivity.
        mVehicle = getIntent().getParcelableExtra(KEY_VEHICLE);

        mOrdenList = mAddress.getOrders();

        HashMap KPI = mAddress.getKPI();

        TextView LabelETA = findViewById(R.id.lblETA);
        String FormattedETA;
        // If UTC formatting throws, the first five characters of the human-readable time are shown
        // instead, e.g. "14:30:00" becomes "14:30"; that fallback needs a non-null string of at
        // least five characters.
        try{
            FormattedETA = DateUtils.formatETATimeUTC(DetailAddressActivity.this,mAddress.getDelivery_time());
        }
        catch(Exception e){
            e.printStackTrace();
            FormattedETA = mAddress.getDelivery_time_human().substring(0, 5);
        }
        LabelETA.setText(FormattedETA);

        TextView LabelVolume = findViewById(R.id.lblVolume);
        // Keeps only the text before the first ".", e.g. "12.75" is shown as "12", so the "Kg"
        // value must contain a decimal point.
        LabelVolume.setText(KPI.get("Kg").toString().substring(0,KPI.get("Kg").toString().indexOf(".")));

        TextView LabelOrders = findViewById(R.id.lblOrders);
        LabelOrders.setText(String.valueOf(mAddress.getOrders_count()));

        TextView LabelTW = findViewById(R.id.lblTW);
        LabelTW.setText(KPI.get("time_windows").toString());

        TextView LabelSP = findViewById(R.id.lblST);
        LabelSP.setText(KPI.get("service_time").toString());

        textViewShowOrderDocument = findViewById(R.id.textViewShowOrderDocument);

        // Latitude and longitude both exactly 0 mean the address has no position, so the navigator
        // entry is replaced by the georeference entry.
        if(mAddress.getLng() == 0D && mAddress.getLat() == 0D){
            findViewById(R.id.layout_select_gps_navigator).setVisibility(View.GONE);
            findViewById(R.id.layout_georef_address).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.layout_select_gps_navigator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectGpsNavigatorFragment selectGpsNavigatorFragment = SelectGpsNavigatorFragment.newInstance(mAddress, getApplicationContext());
                selectGpsNavigatorFragment.show(getFragmentManager(), "select gps navigator");
            }
        });

        findViewById(R.id.layout_select_contact_method).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectContactMethodFragment selectContactMethodFragment = SelectContactMethodFragment.newInstance(
                        mAddress.getContactName(),
                        mAddress.getContactPhone(),
                        mAddress.getContactEmail(),
                        getApplicationContext()
                );
                selectContactMethodFragment.show(getSupportFragmentManager(), "select contact method");
            }
        });

        findViewById(R.id.layout_georef_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailAddressActivity.this.checkLocation();
            }
        });

        mContinueLayoutButton = findViewById(R.id.layout_continue_button);

        // The continue button works only for a regular stop (not a checkpoint or deposit) whose
        // address has started, while the first cached route is started, and while the address is
        // unfinished or marked for revisit. For example, a finished address without revisit takes
        // the else branch.
        if (!mAddress.isCheckpoint() &&
                SessionCache.getCache(this).getRouteList().get(0).getIsStarted() &&
                !mAddress.isDeposit() &&
                mAddress.getIsStarted() &&
                (!mAddress.getIsFinished() || mAddress.getRevisit()) ){
            mContinueLayoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.continueToOrden();
                }
            });
        } else {
            // The else branch also hides the georeference layout, overriding the VISIBLE set above
            // for unpositioned addresses.
            mContinueLayoutButton.setVisibility(View.GONE);
            findViewById(R.id.layout_georef_address).setVisibility(View.GONE);
        }

        // Deposits show neither name, details nor contact options, whatever the checks above
        // decided.
        if (mAddress.isDeposit()){
            findViewById(R.id.address_name_container).setVisibility(View.GONE);
            findViewById(R.id.address_details).setVisibility(View.GONE);
            findViewById(R.id.layout_select_contact_method).setVisibility(View.GONE);
        }

        TextView textViewAddressCodeTitle = findViewById(R.id.textViewAddressCodeTitle);
        TextView textViewAddressCode = findViewById(R.id.textViewAddressCode);
        TextView textViewAddressNameTitle = findViewById(R.id.textViewAddressNameTitle);
        TextView textViewAddressName = findViewById(R.id.textViewAddressName);
        TextView textViewAddress1Title = findViewById(R.id.textViewAddress1Title);
        TextView textViewAddress1 = findViewById(R.id.textViewAddress1);

        // Missing name or code is shown as the localized "not specified" text; the street line is
        // set as given.
        textViewAddressName.setText(mAddress.getReal_name() != null ? mAddress.getReal_name() : getString(R.string.not_specified));
        textViewAddressCode.setText(mAddress.getCode() != null ? mAddress.getCode() : getString(R.string.not_specified));
        textViewAddress1.setText(mAddress.getReal_address_1());

        // Checkpoints keep only the street line visible.
        if(mAddress.isCheckpoint()){
            textViewAddressCodeTitle.setVisibility(View.GONE);
            textViewAddressCode.setVisibility(View.GONE);
            textViewAddressNameTitle.setVisibility(View.GONE);
            textViewAddressName.setVisibility(View.GONE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created last in onCreate; the georeference click listener bound above relies on it,
        // which works because clicks cannot arrive before onCreate returns.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        bindShowOrderDocument();
    }

    /**
     * Depends on textViewShowOrderDocument already being bound in onCreate; when the setting is
     * off, the link is hidden and gets no listener.
     */
    private void bindShowOrderDocument() {

        if(SessionCache.getCache(this).getAppSettings().getAllow_show_order_document()){
            textViewShowOrderDocument.setPaintFlags(textViewShowOrderDocument.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textViewShowOrderDocument.setText("Consultar documento");
            textViewShowOrderDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogChooseOrder();
                }
            });
        }
        else{
            textViewShowOrderDocument.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();

        // Only the first route in the cached list decides the menu, the same rule onCreate uses
        // for the continue button.
        ArrayList<Route> routeList = SessionCache.getCache(DetailAddressActivity.this).getRouteList();
        if (routeList.get(0).getIsStarted()) {

            menuInflater.inflate(R.menu.menu_detail_address, menu);

            AppSettings appSettings = SessionCache.getCache(this).getAppSettings();

            // Assistants lose only the add-event item; the georeference item keeps whatever
            // visibility the menu resource gives it.
            if (mVehicle.isIs_assistant()) {
                menu.findItem(R.id.action_add_event).setVisible(false);
            } else {
                // Georeferencing needs a non-checkpoint address and the georef setting.
                menu.findItem(R.id.action_georef_address).setVisible(!mAddress.isCheckpoint() && appSettings.getGeoref());
                // Events need the events setting and an address that is still open or marked for
                // revisit.
                menu.findItem(R.id.action_add_event).setVisible(
                        appSettings.getEvents() &&
                                (!mAddress.getClosed() || mAddress.getRevisit())
                );
            }

        } else {
            menuInflater.inflate(R.menu.menu_scenarios, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Runs the same permission and last-location check as the georeference layout, then
            // returns the superclass result.
            case R.id.action_georef_address:
                checkLocation();
                return super.onOptionsItemSelected(item);
            case R.id.action_add_event:
                // Passes the address scenario id, id and code; the three booleans and three nulls
                // are fixed for this screen.
                AddEventFragment addEventFragment = AddEventFragment.newInstance(mAddress.getAddressScenarioId(), mAddress.getId(), mAddress.getCode(),
                        false, false, true, null, null, null);
                addEventFragment.show(getSupportFragmentManager(), "add event");
                return super.onOptionsItemSelected(item);
            case R.id.action_logout:
                logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With neither fine nor coarse location granted, it returns without prompting or showing a
     * message. Otherwise it asks LastLocationHelper for a last known fix: a non-null location
     * opens the georeference screen, and a null one shows a warning dialog.
     */
    public void checkLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LastLocationHelper.getLastLocation(getApplicationContext(), mFusedLocationProviderClient, (Location currentLocation) -> {
            if(currentLocation != null) {
                gotoGeorefActivity();
            } else {
                MessageDialogFragment warningDialog = MessageDialogFragment.newInstance(
                        getString(R.string.dialog_title_warning),
                        getString(R.string.unable_gps_info),
                        null, true);
                warningDialog.show(DetailAddressActivity.this.getSupportFragmentManager(), "error_gps");
            }
        });
    }

    public void gotoGeorefActivity() {
        startActivity(GeorefActivity.getIntent(this));
    }

    private void logout() {
        SessionManager.logout(this);
    }

    /**
     * Request code 1 is matched in onActivityResult to close this screen together with the orders
     * screen.
     */
    public void continueToOrden() {
        // Request code 1: the orders screen closed the address
        startActivityForResult(
                OrdenesActivity.getIntent(this, mVehicle),
                1
        );
    }

    /**
     * The address is reloaded for every result. Only request 1 with RESULT_OK finishes this
     * activity; cancel or other codes leave it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAddress = SessionCache.getCache(this).getActiveAddress();
        if(requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The dialog lists the current address's orders, and the chosen one is passed straight to the
     * document request.
     */
    private void showDialogChooseOrder() {

        ChooseOrderDialog chooseOrderDialog = ChooseOrderDialog.newInstance(mAddress.getOrders(), new ChooseOrderDialog.ChooseOrderListener() {
            @Override
            public void onOrderSelected(Orden orden) {
                callApiShowOrderDocument(orden);
            }
        });
        chooseOrderDialog.show(getSupportFragmentManager(), "choose_order");
    }

    /**
     * Shows the progress dialog, then calls the API with the organization of the cache's active
     * vehicle (not mVehicle) and the order id. A successful response must contain "url_pdf", which
     * is opened with ACTION_VIEW. An error response shows its JSON "message" field, or "Error "
     * plus the HTTP code if the body cannot be read or parsed, e.g. "Error 404". A network failure
     * shows the exception text.
     */
    private void callApiShowOrderDocument(Orden orden) {

        SessionCache cache = SessionCache.getCache(this);
        progressDialog.show(getSupportFragmentManager(), "");
        int organizationId = cache.getActiveVehicle().getOrganizationId();
        Call<JsonObject> orderDocumentCall = ApiUtils.obtenerCliente(this, true).getOrderDocument(organizationId, orden.getId());
        orderDocumentCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Uses dismissAllowingStateLoss because the callback can arrive after the activity
                // has saved its state.
                progressDialog.dismissAllowingStateLoss();
                if (response.isSuccessful()) {
                    String urlDocument = response.body().get("url_pdf").getAsString();
                    Intent browseUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(urlDocument));
                    startActivity(browseUrl);

                } else {
                    String errorMessage = "Error " + response.code();
                    try {
                        errorMessage = new JSONObject(response.errorBody().string()).getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(DetailAddressActivity.this,
                            errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.dismissAllowingStateLoss();
                Toast.makeText(DetailAddressActivity.this,
                        "Error: " + t.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openTest() {
        Intent browseUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("http://caoba.docele.cl/link/visor/?key=YOUR_DOCUMENT_KEY"));
        startActivity(browseUrl);
    }

}
