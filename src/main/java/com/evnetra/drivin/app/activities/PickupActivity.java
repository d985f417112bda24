/*
 * Lets the driver confirm the pickups of the order held as active in SessionCache, showing the
 * active address and vehicle above a list of its pickups. Codes come from typing, a single ZXing
 * scan or a batch scan screen, and end in checkExistingPickup or checkExistingPickups. Those mark
 * matches with status 2 and one loaded unit, or append new pickups, then refresh the adapter and
 * count. Accept runs checkConditions, which derives the order status, may ask for a reason, and
 * calls saveOrder to stamp time and location, update the cache and finish with RESULT_OK.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.PickupAdapter;
import com.evnetra.drivin.app.dialogs.AddPickupConfirmationDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.DrivinPickup;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.ReasonsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements the adapter's listener so that row delete requests come back to onPickUpTodelete; row
 * selection is received but does nothing.
 */
public class PickupActivity extends AppCompatActivity implements PickupAdapter.PickupSelectedListener {
    private TextView textViewAddress1;
    private ImageButton mButton_scan;
    private EditText editTextCode;
    private ImageButton mButton_add;
    private TextView pickupsCount;
    private TextView textViewPlate;
    private ListView listView;
    private Button buttonRejectAll,buttonPendingAll;
    private Button buttonAccept;
    private PickupAdapter mAdapterPickup;
    private Orden mOrden;
    /**
     * This is the list the adapter shows; every status change edits these objects in place and is
     * followed by notifyDataSetChanged and setPickupCount.
     */
    private ArrayList<DrivinPickup> drivinPickupArrayList;
    private int mRequestCode =300;
    private Address mAddress;
    private Vehicle mVehicle;
    private ArrayList<Reason> mReason;
    public static final String KEY_OT = "otot";
    /**
     * Set from the "always" choice of the add confirmation dialog; once true, unknown codes of
     * valid length are added with no dialog for the rest of this activity instance, since the flag
     * is not saved or restored.
     */
    private boolean confirm_always;

    public static Intent getIntent(Context context) {
        return new Intent(context, PickupActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup);

        // All three values come from the session cache, not from the intent, so the active order,
        // address and vehicle must be set before this screen starts.
        mOrden = SessionCache.getCache(this).getActiveOrden();
        mAddress = SessionCache.getCache(this).getActiveAddress();
        mVehicle = SessionCache.getCache(this).getActiveVehicle();

        drivinPickupArrayList = mOrden.getDrivin_pickups();
        mReason = SessionCache.getCache(this).getAll_reasons();

        bindView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar was just installed as the action bar, so this is non-null here; home-up taps
        // reach onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void bindView() {
        textViewAddress1 = (TextView) findViewById(R.id.textViewAddress1);
        mButton_scan = (ImageButton) findViewById(R.id.mButton_scan);
        editTextCode = (EditText) findViewById(R.id.editTextCode);
        mButton_add = (ImageButton) findViewById(R.id.mButton_add);
        pickupsCount = (TextView) findViewById(R.id.pickupsCount);
        buttonRejectAll = (Button) findViewById(R.id.buttonRejectAll);
        buttonPendingAll = (Button) findViewById(R.id.buttonPendingAll);
        textViewPlate = (TextView) findViewById(R.id.textViewPlate);
        listView = (ListView) findViewById(R.id.listView);
        buttonAccept = (Button) findViewById(R.id.buttonAccept);

        textViewAddress1.setText(mAddress.getAddress_1());
        textViewPlate.setText(mVehicle.getLicensePlate());

        mAdapterPickup = new PickupAdapter(this, drivinPickupArrayList,this);
        listView.setAdapter(mAdapterPickup);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept with an empty list only shows a toast; Reject is the path that closes an
                // order with no pickups.
                if ( drivinPickupArrayList.size() == 0) {
                    Toast.makeText(PickupActivity.this, "Debe agregar al menos un retiro para continuar.", Toast.LENGTH_LONG).show();
                }
                else
                    checkConditions();
            }
        });

        mButton_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission the tap only requests it with request code 1; the scan
                // does not start on this tap and needs another tap once permission is granted.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) PickupActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    // Reasons are looked up for status 2, supplier 0 and order types 1 and 2; when
                    // neither type has any, the batch scanner is used, otherwise a single ZXing
                    // scan whose result returns through onActivityResult.
                    ArrayList<Reason> primary_reasons =  ReasonsHelper.getReasons(SessionCache.getCache(PickupActivity.this).getAll_reasons(), 2, 0, 1);
                    ArrayList<Reason> secondary_reasons =  ReasonsHelper.getReasons(SessionCache.getCache(PickupActivity.this).getAll_reasons(), 2, 0, 2);
                    if (primary_reasons.size() == 0 && secondary_reasons.size() == 0 ) {
                        Intent intent = new Intent(PickupActivity.this, MassiveScanToApproveActivity.class);
                        intent.putExtra("inside_order", true);
                        intent.putExtra("pickup", true);
                        // The order is written back to the session cache as active before
                        // launching; the scanned codes return under
                        // REQUESTCODE_SCAN_PICKUP_MULTIPLE.
                        SessionCache.getCache(PickupActivity.this).setActiveOrden(mOrden);
                        startActivityForResult(intent, REQUESTCODE_SCAN_PICKUP_MULTIPLE);
                    }
                    else {
                        IntentIntegrator integrator = new IntentIntegrator(PickupActivity.this);
                        integrator.setOrientationLocked(true);
                        integrator.initiateScan();
                    }

                }
            }
        });
        mButton_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input is ignored; otherwise the untrimmed text is
                // lowercased before lookup, so surrounding spaces stay part of the code.
                if(!editTextCode.getText().toString().trim().isEmpty()){
                    String code = editTextCode.getText().toString().toLowerCase();
                    checkExistingPickup(code);
                }
            }
        });

        editTextCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Enter key-down is consumed even when the field is blank, so it reaches no other
                // handler; the matching key-up returns false.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER)
                {
                    if(!editTextCode.getText().toString().trim().isEmpty()){
                        String code = editTextCode.getText().toString().toLowerCase();
                        checkExistingPickup(code);
                    }
                    return true;
                }
                return false;
            }
        });

        buttonRejectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(drivinPickupArrayList.size() == 0) { //si no hay items, rechaza el order
                    // With an empty list getAddressStatus later returns the order's own status, so
                    // this 4 is the status kept and used for the reason lookup.
                    mOrden.setOrder_status_id(4);
                    checkConditions();
                }
                else//si hay items, rechaza todos los retiros
                    setAllPickupsStatus(true);
            }
        });

        buttonPendingAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending-all resets every pickup, loaded and rejected ones included, to status 1
                // with zero loaded units.
                setAllPickupsStatus(false);
            }
        });

        // A null setting counts as allowed; only an explicit false suppresses the soft keyboard on
        // the code field.
        Boolean allow_manual = SessionCache.getCache(this).getAppSettings().getAllow_enter_manual_pickup();
        if(allow_manual != null && !allow_manual) {
            if(android.os.Build.VERSION.SDK_INT >= 21){
                editTextCode.setShowSoftInputOnFocus(false);
            }
            // Returning false lets the field still take focus and key events after the keyboard is
            // hidden, so text can still arrive without the on-screen keyboard and Enter still
            // triggers the lookup.
            editTextCode.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(PickupActivity.this);
                    return false;
                }
            });
        }

        setPickupCount();
    }

    private void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Counts pickups with status 2 against the full list size; for example two loaded out of five
     * shows "Total: 2/5".
     */
    private void setPickupCount(){
        int cont = 0;
        for (DrivinPickup pickup : drivinPickupArrayList) {
            if(pickup.getPickup_status_id() == 2)
                cont++;
        }
        pickupsCount.setText(String.format("Total: %d/%d", cont,drivinPickupArrayList.size() ));
    }

    /**
     * With reject true only status 1 pickups become 4, so loaded ones are kept; with reject false
     * every pickup returns to status 1. Each changed pickup gets zero loaded units.
     */
    private void setAllPickupsStatus(boolean reject){
        for (DrivinPickup pickup : drivinPickupArrayList) {
            if (reject && pickup.getPickup_status_id() == 1) {
                pickup.setPickup_status_id(4);
                pickup.setLoaded_units(0);
            }
            else if (!reject){
                pickup.setPickup_status_id(1);
                pickup.setLoaded_units(0);
            }
        }
        mAdapterPickup.notifyDataSetChanged();
        setPickupCount();
    }

    /**
     * Stops at the first pickup with status 1 and shows a warning; accepting it turns every status
     * 1 pickup into 4 but does not continue, so Accept must be pressed again. Only when no status
     * 1 remains does it derive the order status, look up reasons for that status, supplier and
     * order type, and save directly or after a reason is chosen.
     */
    private void checkConditions(){
        for (DrivinPickup pickup : drivinPickupArrayList) {
            if(pickup.getPickup_status_id() == 1){
                YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),getString(R.string.no_pending_pickups),new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        for (DrivinPickup pickup : drivinPickupArrayList) {
                            if(pickup.getPickup_status_id() == 1){
                                pickup.setPickup_status_id(4);
                                pickup.setLoaded_units(0);
                            }
                        }
                        mAdapterPickup.notifyDataSetChanged();
                        setPickupCount();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                },getString(R.string.accept),getString(R.string.cancel));
                dialog.show(getSupportFragmentManager(),"yesno");
                return;
            }
        }
        // No pickup has status 1 by this point and real_status is true, so the pending flag cannot
        // affect the result.
        int addressStatus = getAddressStatus(mOrden,true);
        // The status is stored on the order before the reasons dialog, so it stays on the
        // in-memory order even if that dialog is dismissed without a choice and nothing is saved.
        mOrden.setOrder_status_id(addressStatus);
        mReason = ReasonsHelper.getReasons(SessionCache.getCache(this).getAll_reasons(), addressStatus, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
        if(mReason.size() > 0 ) {
            showReasonsDialog();
        }
        else
            saveOrder(mOrden);
    }

    private void showReasonsDialog(){
        AlertDialog.Builder unsuccessfulReasonDialog = new AlertDialog.Builder(this);
        unsuccessfulReasonDialog.setTitle(getString(R.string.choose_reason));
        // Names are filled in mReason order, so the clicked index which maps straight back to the
        // same Reason.
        String[] name_array = new String[mReason.size()];
        int index = 0;
        for (Reason reason: mReason ) {
            name_array[index] = reason.getDescription();
            index++;
        }
        unsuccessfulReasonDialog.setItems(name_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int reason_id = mReason.get(which).getId();
                mOrden.setReason_id(reason_id);
                saveOrder(mOrden);
            }
        });
        unsuccessfulReasonDialog.show();
    }

    @Override
    public void onPickUpTodelete(final DrivinPickup pickup, final int position) {
        // Removal happens only after confirmation and uses the position the adapter passed, so the
        // list must not change between the tap and the confirmation.
        YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),"¿Está seguro de eliminar el retiro "+pickup.getCode()+"?",new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                drivinPickupArrayList.remove(position);
                mAdapterPickup.notifyDataSetChanged();
                setPickupCount();
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        },getString(R.string.accept),getString(R.string.cancel));
        dialog.show(getSupportFragmentManager(),"yesno");
    }

    @Override
    public void onPickupSelected(DrivinPickup pickup) {

    }

    /**
     * Returns RESULT_OK with no extras; the saved data lives in the session cache updated by
     * saveOrder.
     */
    public void exitActivity(){
        Intent intent = new Intent();
        setResult(RESULT_OK,intent);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private static final int REQUESTCODE_SCAN_PICKUP_MULTIPLE = 604;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result;
        // parseActivityResult returns null for request codes other than ZXing's, so a batch scan
        // result falls into the else branch; a non-null result with null contents is a cancelled
        // single scan and is ignored.
        result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {

            if(result.getContents() != null) {
                Log.i("TAG", "onActivityResult: "+result.getContents());
                String code = result.getContents();
                checkExistingPickup(code);
            }

        }
        else{
            super.onActivityResult(requestCode, resultCode, intent);
            if (requestCode == REQUESTCODE_SCAN_PICKUP_MULTIPLE) {
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        // The batch scanner returns codes as a serializable list under "codes"; an
                        // empty list changes nothing.
                        ArrayList<String> scanned_items = (ArrayList<String>) intent.getSerializableExtra("codes");
                        if (scanned_items.size() > 0){
                            checkExistingPickups(scanned_items);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each code marks the first pickup whose code matches ignoring case as loaded; unknown codes
     * are dropped with no message, and already loaded pickups are set again without the duplicate
     * toast of the single path.
     */
    private void checkExistingPickups(ArrayList<String> codes){
        for (String code: codes) {
            for (DrivinPickup pickup : drivinPickupArrayList) {
                String drivin_code = pickup.getCode();
                if(drivin_code != null && drivin_code.equalsIgnoreCase(code)) {
                    pickup.setLoaded_units(1);
                    pickup.setPickup_status_id(2);
                    break;
                }
            }

        }
        mAdapterPickup.notifyDataSetChanged();
        setPickupCount();
    }

    private void checkExistingPickup(String code){
        boolean found = false;
        // A value of 0 means no length rule; any other value is the exact length an unknown code
        // needs before it may be added.
        int forced_characters_pickup = SessionCache.getCache(this).getAppSettings().getForce_characters_pickup();
        for (DrivinPickup pickup : drivinPickupArrayList) {
            String drivin_code = pickup.getCode();
            // Both sides are lowercased, so a scanned code in upper case still matches; only the
            // first matching pickup is considered.
            if(drivin_code != null && drivin_code.toLowerCase().equals(code.toLowerCase())) {
                if(pickup.getPickup_status_id() == 2){
                    Toast.makeText(this, code + " " + getString(R.string.code_already_saved),  Toast.LENGTH_SHORT).show();
                    // This early return skips clearing the input field at the end, so the
                    // duplicate code stays in the box.
                    return;
                }
                pickup.setLoaded_units(1);
                pickup.setPickup_status_id(2);
                found = true;
                break;
            }
        }

        if(found){
            Toast.makeText(this, getString(R.string.found),  Toast.LENGTH_SHORT).show();
            mAdapterPickup.notifyDataSetChanged();
            setPickupCount();
        }
        else{
            // For example, with a forced length of 8, "abc12345" may be added but "abc123" only
            // gets a not-found toast.
            if(forced_characters_pickup == 0 || code.length() == forced_characters_pickup){
                if (confirm_always){
                    // A new pickup has no id and one unit, and is added already loaded with status
                    // 2.
                    DrivinPickup pickup = new DrivinPickup();
                    pickup.setId(null);
                    pickup.setCode(code);
                    pickup.setUnits(1);
                    pickup.setLoaded_units(1);
                    pickup.setPickup_status_id(2);
                    mOrden.getDrivin_pickups().add(pickup);
                    mAdapterPickup.notifyDataSetChanged();
                    setPickupCount();
                }
                else {
                    AddPickupConfirmationDialog dialog = AddPickupConfirmationDialog.newInstance(getString(R.string.not_found) + ": " + code +"\n\n" +getString(R.string.wish_to_add), new AddPickupConfirmationDialog.PickupConfirmationListener() {
                        @Override
                        public void onConfirm(boolean always) {
                            // The code captured here is the method argument; the input field is
                            // cleared below before the user answers, which does not change it.
                            confirm_always = always;
                            DrivinPickup pickup = new DrivinPickup();
                            pickup.setId(null);
                            pickup.setCode(code);
                            pickup.setUnits(1);
                            pickup.setLoaded_units(1);
                            pickup.setPickup_status_id(2);
                            mOrden.getDrivin_pickups().add(pickup);
                            mAdapterPickup.notifyDataSetChanged();
                            setPickupCount();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "message");
                }
            }
            else
                Toast.makeText(this, getString(R.string.not_found) + ": " + code,  Toast.LENGTH_LONG).show();
        }
        editTextCode.setText("");
    }

    /**
     * Returns the order's own status when there are no pickups. Otherwise each status is compared
     * with the previous one: any change gives 3, and no change gives the single shared status.
     * With real_status false, a status 1 anywhere returns 1 first. For example [2, 2, 4] gives 3
     * and [4, 4] gives 4.
     */
    private int getAddressStatus(Orden order, boolean real_status){
        if(order.getDrivin_pickups().size() == 0)
            return order.getOrder_status_id();

        int last_status = order.getDrivin_pickups().get(0).getPickup_status_id();
        boolean has_pending = false;
        boolean has_different_pending = false;
        for (DrivinPickup pickup: order.getDrivin_pickups()) {
            if(!has_pending && pickup.getPickup_status_id() == 1)
                has_pending = true;
            if(pickup.getPickup_status_id() != last_status)
                has_different_pending = true;
            last_status = pickup.getPickup_status_id();
        }
        if(has_pending && !real_status)
            return 1;
        if(has_different_pending)//estados mezclados
            return 3;

        return last_status;//todos los retiros con el mismo estado
    }
    public void saveOrder(Orden order) {
        SessionCache cache = SessionCache.getCache(this);
        // Server time is used unless the settings cache reports 0; otherwise the device clock in
        // milliseconds since the epoch is used.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        String unitTimestamp = String.valueOf(cal.getTimeInMillis());
        String serverTimestamp = String.valueOf(SettingsCache.getCache(this).getServerTime());
        String timestamp;
        if(!serverTimestamp.equals("0"))
            timestamp = serverTimestamp;
        else
            timestamp = unitTimestamp;
        order.setEditedTimestamp(timestamp);

        LocationPreferences pref = new LocationPreferences(this);
        LocationObject locationObject = pref.getLocationObject();

        // Without a stored location the order gets zero coordinates, speed, accuracy and location
        // timestamp.
        double latitude = 0;
        double longitude = 0;
        double speed = 0.0;
        float accuracy = 0.0f;
        long mLocationTimestamp = 0l;
        if(locationObject != null){
            latitude = locationObject.getLat();
            longitude = locationObject.getLng();
            mLocationTimestamp = locationObject.getLocation_timestamp();
            speed = locationObject.getmSpeed();
            accuracy = locationObject.getmAccuracy();
        }

        order.setLatitude(latitude);
        order.setLongitude(longitude);
        order.setmSpeed(speed);
        order.setmAccuracy(accuracy);
        order.setmLocationTimestamp(mLocationTimestamp);

        // Once the cache's order list is updated, that list is placed on the active address and
        // the address is flagged for update.
        cache.updateOrderList(order);

        ArrayList<Orden> ordenList;
        ordenList = cache.getOrdenList();

        cache.getActiveAddress().setOrders(ordenList);
        cache.getActiveAddress().setShouldUpdate(true);

        // Pickups loaded with status 2 get the save timestamp as loaded_at; those that already
        // hold a non-empty value keep it.
        for(DrivinPickup pickup: order.getDrivin_pickups()){
            if(pickup.getPickup_status_id() == 2 && ( pickup.getLoaded_at() == null || pickup.getLoaded_at().isEmpty())) {
                pickup.setLoaded_at(timestamp);
            }
        }
        exitActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes without setting a result, so saveOrder does not run on this path.
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
