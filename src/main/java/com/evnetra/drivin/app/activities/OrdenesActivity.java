/*
 * Shows the orders of the session's active address for one vehicle in two tabs, an orders list and
 * a panel of event buttons, and offers action-bar operations: adding events or orders,
 * georeferencing, requesting visit authorization, invoices, checklists and a contactless QR. The
 * vehicle arrives as a parcelable extra made by getIntent, while the address, authorization
 * reasons, event types and settings are read from the shared SessionCache. Leaving by back or
 * pause copies the cache's current order list into the active address and stores that address back
 * in the cache, so other screens see the updated orders. When the orders fragment asks for a
 * refresh, locally queued events are grouped by route and posted.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.ViewPagerAdapter;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.ShowInvoiceDialogFragment;
import com.evnetra.drivin.app.dialogs.ShowQRContaclessDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.EventsButtonFragment;
import com.evnetra.drivin.app.fragments.OrdersFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.tasks.PostEventsTask;
import com.evnetra.drivin.app.utils.GeneralSettingsPreferences;
import com.evnetra.drivin.app.utils.InvoiceHelper;
import com.evnetra.drivin.app.utils.LastLocationHelper;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrdenesActivity extends AppCompatActivity implements EventsButtonFragment.OnEventsButtonFragmentInteractionListener, OrdersFragment.OnOrdersfragmentListener {

    /**
     * Log tag shared by every log call in this activity.
     */
    private static String TAG = OrdenesActivity.class.getSimpleName();

    private Vehicle mVehicle;
    private ArrayList<Orden> mOrdenList;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private OrdersFragment mOrdersFragment;
    private EventsButtonFragment eventsButtonFragment;

    private Address mAddress;

    private Database mDatabase;

    private CustomProgressDialog customProgressDialog;

    private FusedLocationProviderClient mFusedLocationProviderClient;

    private TextView textTitleAddres;

    /**
     * Reasons offered in the authorization dialog, read once from the cache in onCreate; the
     * chosen index points into this same list.
     */
    private ArrayList<Reason> mReasonsAuthVisit;

    /**
     * Index of the chosen reason; it starts null and is reset to 0 only when the reason list is
     * non-empty, so with no reasons the request carries a null reason_id.
     */
    private Integer mSelectionReasonPosition;

    /**
     * Builds the launch intent; onCreate reads the vehicle back under the same "vehicle" key, so
     * both keys must match.
     */
    public static Intent getIntent(Context context, Vehicle vehicle) {
        Intent intent = new Intent(context, OrdenesActivity.class);
        intent.putExtra("vehicle", (Parcelable) vehicle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordenes);

        customProgressDialog = new CustomProgressDialog();

        mDatabase = Database.getDatabase(this);

        // The active address must already be set in the cache, because its orders, address line
        // and scenario ids drive the whole screen.
        mAddress = SessionCache.getCache(this).getActiveAddress();

        mVehicle = getIntent().getParcelableExtra("vehicle");

        // Order list used by onCreateOptionsMenu for the CCU and invoice checks; checkIsAllowed
        // later replaces it with the fragment's current list.
        mOrdenList = mAddress.getOrders();

        SessionCache cache = SessionCache.getCache(this);

        mReasonsAuthVisit = cache.getmReasonsAuthVisit();

        textTitleAddres = findViewById(R.id.ordernes_text_title_address);
        textTitleAddres.setText(mAddress.getAddress_1());
        TextView txtLicensePlate = findViewById(R.id.txt_license_plate);
        txtLicensePlate.setText(mVehicle.getLicensePlate());

        mOrdersFragment = new OrdersFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("vehicle", mVehicle);
        // The orders fragment receives the same vehicle as an argument.
        mOrdersFragment.setArguments(bundle);

        tabLayout = findViewById(R.id.tabLayout);

        viewPager = findViewById(R.id.viewPager);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        eventsButtonFragment = new EventsButtonFragment();
        bundle = new Bundle();
        // Event types for the events tab come from the cache; onGetDoneEventypes later reads them
        // back from this fragment.
        bundle.putParcelableArrayList("eventlist", cache.getEventTypes());
        eventsButtonFragment.setArguments(bundle);

        // The order of AddFragment calls sets the tab order: orders first, events second.
        viewPagerAdapter.AddFragment(mOrdersFragment, getString(R.string.ordenes_allordenes));
        viewPagerAdapter.AddFragment(eventsButtonFragment, getString(R.string.events_title));

        viewPager.setAdapter(viewPagerAdapter);

        // setupWithViewPager takes the tab titles from the adapter, so the titles passed to
        // AddFragment are the ones shown.
        tabLayout.setupWithViewPager(viewPager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Location client later passed to LastLocationHelper by checkLocation.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; showDialogAskCloseOrder decides between leaving
        // and closing the visit.
        Log.i(TAG, "onBackPressed: ");
        showDialogAskCloseOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //load the address after load the other activities
        mAddress = SessionCache.getCache(this).getActiveAddress();
        // Re-read on every resume so the title matches whichever address is active in the cache
        // after other screens have run.
        textTitleAddres.setText(mAddress.getAddress_1());
    }

    /**
     * Decides how back navigation ends. A closed address exits at once, and so does an address
     * with any order whose status id is 1. Otherwise the user is asked whether to close the visit
     * now. For example, orders with status ids 2 and 3 on an open address show the dialog, while
     * adding one order with status 1 skips it.
     */
    private void showDialogAskCloseOrder() {

        mAddress = SessionCache.getCache(this).getActiveAddress();
        if(mAddress.getClosed()){//don't ask ever again
            finishOnBackPressed();
            return;
        }


        //don't show the dialog if there is at least one pending order
        for (Orden orden: mAddress.getOrders())
        {
            if(orden.getOrder_status_id() == 1) {
                finishOnBackPressed();
                return;
            }
        }

        YesNoDialogFragment dialogMsg = YesNoDialogFragment.newInstance(
                getString(R.string.title_dialog_drivin),
                getString(R.string.visit_question_close_now),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
                        // Delegates to the orders fragment's close action and does not finish this
                        // activity here.
                        mOrdersFragment.buttonCloseAction();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {
                        finishOnBackPressed();
                    }
                },
                getString(R.string.accept),getString(R.string.cancel));
        dialogMsg.show(getSupportFragmentManager(), "validate");
    }

    /**
     * Before leaving, makes the cache's order list the active address's orders and stores the
     * address both as active and in the address list. It then runs the superclass back behaviour
     * directly, because calling this class's onBackPressed would reopen the close dialog.
     */
    private void finishOnBackPressed(){
        SessionCache cache = SessionCache.getCache(this);
        mAddress = cache.getActiveAddress();
        mAddress.setOrders(cache.getOrdenList());
        cache.setActiveAddress(mAddress);
        cache.updateAddressList(mAddress);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");

        // Repeats the sync from finishOnBackPressed, so order changes held in the cache reach the
        // address even when the screen is left some other way, such as another activity opening on
        // top.
        SessionCache cache = SessionCache.getCache(this);
        mAddress = cache.getActiveAddress();
        mAddress.setOrders(cache.getOrdenList());
        cache.setActiveAddress(mAddress);
        cache.updateAddressList(mAddress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_orders, menu);

        // Assistants get only the inflated menu with add-event hidden; every other item keeps its
        // default visibility from the menu resource, and the counter and hide titles are not set.
        if (mVehicle.isIs_assistant()) {
            MenuItem itemAddEvent = menu.findItem(R.id.action_add_event);
            itemAddEvent.setVisible(false);
            return true;
        }

        MenuItem itemAddEvent = menu.findItem(R.id.action_add_event);
        // Events are allowed when settings enable them and the address is open, or when it is
        // closed but marked for revisit. Example: events on, closed, revisit true gives visible;
        // events on, closed, revisit false gives hidden.
        boolean canAddEvent = SessionCache.getCache(this).getAppSettings().getEvents() && (!mAddress.getClosed() || mAddress.getRevisit());
        itemAddEvent.setVisible(canAddEvent);

        MenuItem itemAddOder = menu.findItem(R.id.action_add_order);
        // Uses the order list captured in onCreate or by the last checkIsAllowed call, not a fresh
        // one from the fragment.
        boolean isCCUAvailable = InvoiceHelper.isCCU(mOrdenList);
        itemAddOder.setVisible(isCCUAvailable);

        AppSettings appSettings = SessionCache.getCache(this).getAppSettings();

        MenuItem itemGeoref = menu.findItem(R.id.action_georef_address);
        itemGeoref.setVisible(appSettings.getGeoref());

        MenuItem itemAuthVisit = menu.findItem(R.id.action_auth_visit);
        itemAuthVisit.setVisible(appSettings.ismAuthVisitSetting());

        MenuItem itemInvoice = menu.findItem(R.id.action_open_invoice);
        boolean isInvoiceAvailable = InvoiceHelper.isInvoice(mOrdenList);
        itemInvoice.setVisible(isInvoiceAvailable);

        MenuItem itemCounters = menu.findItem(R.id.action_show_counters);
        itemCounters.setVisible(true);

        MenuItem itemHideAccepted = menu.findItem(R.id.action_hide_accepted);
        itemHideAccepted.setVisible(true);

        MenuItem checklistItem = menu.findItem(R.id.action_checklist);
        checklistItem.setVisible(appSettings.isAllow_checklist());

        MenuItem qrItem = menu.findItem(R.id.action_show_qr);
        qrItem.setVisible(appSettings.is_contactless());

        // Titles reflect the stored preferences, so the first tap toggles in the right direction.
        GeneralSettingsPreferences settingsPreferences = new GeneralSettingsPreferences(this);
        setStateShowCountersItem(itemCounters, settingsPreferences);
        setStateHideAccepted(itemHideAccepted, settingsPreferences);

        return true;
    }

    /**
     * The title names the action the next tap performs: while accepted orders are hidden, it
     * offers to show them.
     */
    private void setStateHideAccepted(MenuItem item, GeneralSettingsPreferences preferences) {
        if (preferences.isHidingAcceptedOrders())
            item.setTitle(getString(R.string.show_accepted_orders));
        else
            item.setTitle(getString(R.string.hide_accepted_orders));
    }

    private void setHideAcceptedOrders(boolean hide) {
        mOrdersFragment.setHideAcceptedOrders(hide);
    }

    /**
     * Flips the stored preference, retitles the item to the opposite action and passes the new
     * state to the orders fragment. Example: stored true becomes false, the title becomes the hide
     * label and the fragment is told false.
     */
    private void changeHideAcceptedOrders(MenuItem item) {
        GeneralSettingsPreferences settingsPreferences = new GeneralSettingsPreferences(this);

        if (settingsPreferences.isHidingAcceptedOrders()) {
            settingsPreferences.setHidingAcceptedOrders(false);
            item.setTitle(getString(R.string.hide_accepted_orders));
        }
        else {
            settingsPreferences.setHidingAcceptedOrders(true);
            item.setTitle(getString(R.string.show_accepted_orders));
        }

        setHideAcceptedOrders(settingsPreferences.isHidingAcceptedOrders());
    }

    private void setStateShowCountersItem(MenuItem item, GeneralSettingsPreferences preferences) {
        if (preferences.isShowingOrderCounters())
            item.setTitle(getString(R.string.hide_counters));
        else
            item.setTitle(getString(R.string.show_counters));
    }

    private void setVisibilityCounters(boolean counters) {
        mOrdersFragment.setVisibilityCounters(counters);
    }

    /**
     * Same toggle as changeHideAcceptedOrders, applied to the counters preference and the
     * fragment's counter visibility.
     */
    private void changeShowCounters(MenuItem item) {
        GeneralSettingsPreferences settingsPreferences = new GeneralSettingsPreferences(this);

        if (settingsPreferences.isShowingOrderCounters()) {
            settingsPreferences.setShowingOrderCounters(false);
            item.setTitle(getString(R.string.show_counters));
        }
        else{
            settingsPreferences.setShowingOrderCounters(true);
            item.setTitle(getString(R.string.hide_counters));
        }
        setVisibilityCounters(settingsPreferences.isShowingOrderCounters());
    }

    /**
     * Ends with RESULT_OK and the extra "result" set to 1, which the calling activity receives as
     * its result.
     */
    public void finish_closing() {
        Intent intent = new Intent();

        intent.putExtra("result", 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            logout();
            return true;
        } else if (id == R.id.action_add_event) {
            // Opens the event form for the active address's scenario id, id and code; the
            // remaining flags and null arguments are passed as they stand.
            AddEventFragment addEventFragment = AddEventFragment.newInstance(mAddress.getAddressScenarioId(), mAddress.getId(), mAddress.getCode(),
                    false, false, true, null, null, null);
            addEventFragment.show(getSupportFragmentManager(), "add event");
        } else if (id == R.id.action_add_order) {
            // The orders fragment creates the new order itself; this item is visible only when
            // isCCU held for the order list.
            mOrdersFragment.createNewOrderForCCU();

        } else if (id == R.id.action_georef_address) {
            checkLocation();
        }else if (id == R.id.action_auth_visit) {
            checkIsAllowed();
        }else if (id == R.id.action_open_invoice) {
            openInvoiceInfo();
        }else if (id == R.id.action_show_counters) {
            changeShowCounters(item);
        }else if (id == R.id.action_hide_accepted) {
            changeHideAcceptedOrders(item);
        }else if (id == R.id.action_checklist) {
            openChecklist(false);
        }else if (id == R.id.action_show_qr) {
            ShowQRContaclessDialog.newInstance(mAddress.getName()).show(getSupportFragmentManager(), "qr");
        }

        // Each branch except logout also falls through to the superclass, whose result is what
        // gets returned.
        return super.onOptionsItemSelected(item);
    }

    //region section for al invoice info
    private void openChecklist(boolean automatic) {
        // A menu tap passes false for automatic, since the user opened the checklist.
        mOrdersFragment.openCheckList(automatic);
    }

    private void openInvoiceInfo() {
        ShowInvoiceDialogFragment showInvoiceDialogFragment = ShowInvoiceDialogFragment.newInstance(false);
        showInvoiceDialogFragment.show(getSupportFragmentManager(),"invoice");
    }

    /**
     * Authorization may be requested only when every order is pending (status id 1); the first
     * order that is not pending shows a toast and stops. The list is refreshed from the fragment
     * first so status changes made there count. An empty list goes straight to the dialog.
     */
    private void checkIsAllowed() {

        mOrdenList = mOrdersFragment.getOrdenList();

        for (Orden orden: mOrdenList) {
            if(orden.getOrder_status_id() != 1) {
                Toast.makeText(this,R.string.only_pending_msg,Toast.LENGTH_SHORT).show();
                return;
            }
        }

        showReasonsAuthDialog();

    }

    /**
     * Builds the descriptions in the same order as mReasonsAuthVisit, so the dialog index maps
     * straight back to a reason; item 0 starts checked.
     */
    private void showReasonsAuthDialog() {
        String[] strings = new String[mReasonsAuthVisit.size()];

        for (int i = 0; i <mReasonsAuthVisit.size() ; i++) {
            // Reset on every opening so that accepting without tapping sends the first reason,
            // matching the checked item 0.
            mSelectionReasonPosition = 0;
            strings[i] = (mReasonsAuthVisit.get(i).getDescription());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_reason);

        builder.setSingleChoiceItems(strings, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectionReasonPosition = which;
                    }
                });

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request body has the form {"address_scenario": {"reason_id": id}}.
                JsonObject o = new JsonObject();
                JsonObject oscenario = new JsonObject();
                oscenario.addProperty("reason_id", mSelectionReasonPosition != null? mReasonsAuthVisit.get(mSelectionReasonPosition).getId():null);
                o.add("address_scenario", oscenario);

                callApiAuthVisit(o);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();


    }

    /**
     * Shows the progress dialog and posts to authVisit using the organization of the cache's
     * active vehicle and the address scenario id. Both callbacks dismiss the progress dialog.
     * Success marks the address as pending authorization in the orders fragment; a non-2xx
     * response or a network failure shows the retry toast and changes nothing.
     */
    private void callApiAuthVisit(JsonObject jsonObject) {

        customProgressDialog.show(getSupportFragmentManager(), "drivin_custom_dialog");

        int organizationId = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        Call<JsonObject> call = ApiUtils.obtenerCliente(this,true).authVisit(organizationId,mAddress.getAddressScenarioId(), jsonObject);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                // Retrofit counts only 2xx status codes as successful.
                if(response.isSuccessful()) {
                    mOrdersFragment.setPendingAuthAddress(true);
                    Toast.makeText(OrdenesActivity.this,R.string.auth_sent_msg,Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(OrdenesActivity.this,R.string.error_retry,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(OrdenesActivity.this,R.string.error_retry,Toast.LENGTH_SHORT).show();
                Log.e(TAG, "onFailure: " + t.getLocalizedMessage() );
                customProgressDialog.dismissDialog();
            }
        });
    }
    //endregion

    //region section for location
    public void checkLocation() {

        // Returns silently when neither fine nor coarse location permission is granted; permission
        // is not requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The location value itself is not used; only whether it is null decides between the
        // georef screen and the warning.
        LastLocationHelper.getLastLocation(this, mFusedLocationProviderClient, location -> {
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                // Logic to handle location object
                gotoGeorefActivity();
            } else {
                showMessageLocationError();
            }
        });
    }

    public void gotoGeorefActivity() {

        // Stores this screen's address as active in the cache, because GeorefActivity is launched
        // with only a context and takes its address from there.
        SessionCache.getCache(this).setActiveAddress(mAddress);
        startActivity(GeorefActivity.getIntent(this));
    }

    private void showMessageLocationError() {
        // Warns that no last known location was available; the georef screen is not opened.
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                getString(R.string.dialog_title_warning),
                getString(R.string.unable_gps_info),
                null,
                true);
        dialog.show(getSupportFragmentManager(), "error_gps");
    }
    //endregion

    public void logout() {
        // SessionManager handles the whole logout.
        SessionManager.logout(this);
    }

    @Override
    public void onRefreshInteraction() {
        tryUploadingEvents();
    }

    /**
     * Reads queued events through a database cursor, groups them by route id and starts one
     * PostEventsTask per route with a non-empty list. Example: events for routes 7, 7 and 9 start
     * two tasks, one with 2 events for route 7 and one with 1 event for route 9. Exceptions are
     * printed and swallowed, so the refresh itself never fails.
     */
    private void tryUploadingEvents() {
        Log.i(TAG, "Uploading events");
        try {
            HashMap<Integer, ArrayList<DrivinEvent>> events = new HashMap<>();
            Cursor tmp = mDatabase.getEventsToUpdate();
            while (tmp.moveToNext()) {
                DrivinEvent event = DrivinEvent.getInstanceFromCursor(this, tmp);
                // Creates each route's list on its first event, so the add below always finds a
                // list.
                if (!events.containsKey(event.getRouteId())) {
                    events.put(event.getRouteId(), new ArrayList<>());
                }
                events.get(event.getRouteId()).add(event);
            }
            tmp.close();
            try {
                for (HashMap.Entry<Integer, ArrayList<DrivinEvent>> entry : events.entrySet()) {
                    Integer routeId = entry.getKey();
                    ArrayList<DrivinEvent> events2 = entry.getValue();
                    if (events2.size() > 0) {
                        Log.i(TAG, "Sending " + events2.size() + " events for route " + routeId);
                        // Each task receives the whole map entry (route id and its events), the
                        // vehicle and the database; the false flag is passed as it stands.
                        new PostEventsTask(this, mVehicle, entry, mDatabase, false).execute();
                    }
                }
            } catch (Exception e) {
                Bundle extra = new Bundle();
                extra.putString("description", e.getLocalizedMessage());
                e.printStackTrace();

            }
        } catch (Exception e) {
            Bundle extra = new Bundle();
            extra.putString("description", e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<EventType> onGetDoneEventypes()
    {
        if (eventsButtonFragment != null)
            return eventsButtonFragment.getEventTypes();
        return null;
    }
}
