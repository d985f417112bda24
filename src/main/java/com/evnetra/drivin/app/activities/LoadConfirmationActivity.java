/*
 * Lets the driver confirm the loads of the first cached route, either per order or per item
 * depending on an app setting, through two tabs (not confirmed and confirmed) hosted in a
 * ViewPager. The tab fragments call back here when their views are created, and once both tabs of
 * the active mode exist the not-confirmed fragment fetches data; the lists it produces come back
 * through onListReady or onListByItemReady and are pushed into both tabs. Saving gathers the
 * lists, stops on pending entries or when nothing was loaded, may first require a route photo from
 * TakeRoutePhotoActivity, then stamps every load item and posts the loads with UpdateLoadsApi,
 * closing the screen on a 201 response. Only the fragment pair of the active mode is ever created,
 * so the other pair's fields stay null.
 */
package com.evnetra.drivin.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.ViewPagerAdapter;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.fragments.ConfirmedByItemsTabFragment;
import com.evnetra.drivin.app.fragments.ConfirmedOrdersTabFragment;
import com.evnetra.drivin.app.fragments.NotConfirmedByItemsTabFragment;
import com.evnetra.drivin.app.fragments.NotConfirmedOrdersTabFragment;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.model.LoadItem;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.UpdateLoadsApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.session.SettingsCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Load Confirmation Activity
 * <p>
 * Aqui el usuario confirma las cargas de la ruta, por orden o por item.
 */
public class LoadConfirmationActivity extends AppCompatActivity implements ConfirmedOrdersTabFragment.OnInteractionFragmentListener,
        NotConfirmedOrdersTabFragment.OnInteractionFragmentListener, ConfirmedByItemsTabFragment.OnInteractionFragmentListener,
        NotConfirmedByItemsTabFragment.OnInteractionFragmentListener {

    public static final String TAG = "load_confirmation";

    /**
     * Extra key read from the photo activity's result in onActivityResult; its value becomes
     * mCountPicture.
     */
    public static final String KEY_COUNT_PICTURE = "count_picture";

    /**
     * Extra key read from the photo activity's result; its value becomes mHasRoutePicture, which
     * nextStep checks before sending.
     */
    public static final String KEY_HAS_ROUTE_PICTURE = "has_route_picture";

    public static final String KEY_LOADS = "loads";

    private static final int REQUEST_TAKE_PHOTO = 100;

    /**
     * Passed to startActivityForResult in goToRoutePhotoActivity and matched again in
     * onActivityResult to pick up the photo result.
     */
    public static final int REQUEST_TAKE_ROUTE_PHOTO = 200;

    /**
     * Creates an intent to start this activity.
     *
     * @param context application context
     * @return Intent intent
     */
    public static Intent getIntent(Context context) {
        // No extras are added here, so a caller must still put the "vrt" int that onCreate reads
        // from the extras.
        Intent intent = new Intent(context, LoadConfirmationActivity.class);
        return intent;
    }

    private SessionCache sessionCache;

    private Context mContext;

    private ConfirmedOrdersTabFragment confirmedFragment;

    private NotConfirmedOrdersTabFragment notConfirmedFragment;

    private ConfirmedByItemsTabFragment confirmedByItemsFragment;

    private NotConfirmedByItemsTabFragment notConfirmedByItemsFragment;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private Button mActionLayout;

    private ImageButton mImageButton_photo;

    /**
     * Set only from the photo activity's result; when pictures are required, nextStep sends only
     * once this is true.
     */
    private boolean mHasRoutePicture = false;

    private CustomProgressDialog customProgressDialog;

    private Menu mMenu;

    private Route route;

    /**
     * Number of pictures reported by the photo activity; it is sent to the server as part of
     * UpdateLoadsApi.
     */
    private int mCountPicture = 0;

    /**
     * Set by the fragments' view-created callbacks and never reset; data is fetched only when both
     * tabs of the active mode report in.
     */
    boolean confirmedCreated = false, notConfirmedCreated = false, confirmedByItemCreated = false, notConfirmedByItemCreated = false;

    /**
     * Copied from AppSettings in onCreate; when true the photo button is active and a route photo
     * must exist before sendData runs.
     */
    private boolean mLoadConfirmationPicture;

    /**
     * load_confirmation_list_item picks per-item mode over per-order mode; edit_confirm_sequence
     * is read from the not-confirmed order fragment at save time and sent to the API, so in
     * per-item mode it keeps its default false.
     */
    private boolean load_confirmation_list_item, edit_confirm_sequence;

    private SearchView searchView;

    /**
     * Read from the start extras and forwarded to the not-confirmed fragment, the photo activity
     * and UpdateLoadsApi.
     */
    int vrt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_confirmation);

        // Installs a VM policy built with no detections set, replacing whatever VM policy was
        // active for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        mContext = getApplicationContext();

        // getExtras() must be non-null here; a missing "vrt" key yields 0, which closes the
        // activity.
        vrt = getIntent().getExtras().getInt("vrt");

        // finish() only schedules closing, so the rest of onCreate still runs and still needs
        // cached settings and a route.
        if (vrt == 0) {

            finish();
        }
        customProgressDialog = new CustomProgressDialog();
        sessionCache = SessionCache.getCache(mContext);

        //bajo las bools settings
        AppSettings appSettings = sessionCache.getAppSettings();
        mLoadConfirmationPicture = appSettings.getLoadConfirmationPicture();
        load_confirmation_list_item = appSettings.isLoad_confirmation_list_item();

        // The cached route list must hold at least one route; its first entry supplies the id sent
        // with the update.
        route = sessionCache.getRouteList().get(0);

        mActionLayout = findViewById(R.id.layout_save_load_confirmation);
        // Also triggered by performClick from onListReady and onListByItemReady when both lists
        // come back empty.
        mActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (load_confirmation_list_item)
                    saveChangesByItems();
                else
                    saveChangesByOrders();
            }
        });

        mImageButton_photo = findViewById(R.id.mImageButton_photo);

        // With pictures disabled the button is hidden, so goToRoutePhotoActivity is only reached
        // from this click or from showTakePictureDialog.
        if (mLoadConfirmationPicture) {
            mImageButton_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToRoutePhotoActivity();
                }
            });
        } else {
            mImageButton_photo.setVisibility(View.GONE);
        }

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // Must run after load_confirmation_list_item is read and the tab views are found, since it
        // picks the fragment pair from that flag.
        setViewPagerAdapter();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

    }



    private void setViewPagerAdapter() {

        // The not-confirmed tab is added first, so it is page 0 and the first tab shown.
        if (load_confirmation_list_item) {

            confirmedByItemsFragment = new ConfirmedByItemsTabFragment();
            notConfirmedByItemsFragment = new NotConfirmedByItemsTabFragment();
            notConfirmedByItemsFragment.setVRT(vrt);

            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
            adapter.AddFragment(notConfirmedByItemsFragment, getString(R.string.unconfirm_items));
            adapter.AddFragment(confirmedByItemsFragment, getString(R.string.confirmed_items));

            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);

        } else {

            confirmedFragment = new ConfirmedOrdersTabFragment();
            notConfirmedFragment = new NotConfirmedOrdersTabFragment();
            notConfirmedFragment.setVRT(vrt);

            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
            adapter.AddFragment(notConfirmedFragment, getString(R.string.unconfirm_orders));
            adapter.AddFragment(confirmedFragment, getString(R.string.confirmed_orders));

            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);

        }

    }

    /**
     * Search only applies in per-order mode; in per-item mode the order fragments are null and the
     * query is ignored.
     */
    private void filterLoadList(String query) {

        // Los fragments por orden solo existen en el modo por ordenes
        if (confirmedFragment == null || notConfirmedFragment == null)
            return;

        confirmedFragment.query(query);
        notConfirmedFragment.query(query);

    }

    @Override
    protected void onDestroy() {
        // Do not remove this.
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        mMenu = menu;

        inflater.inflate(R.menu.menu_vehicles, menu);

        MenuItem searchItem = menu.findItem(R.id.action_searchview);

        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search));
        // Each text change filters both tabs at once; submit returns false so the SearchView keeps
        // its default submit handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterLoadList(newText);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_logout) {
            logout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void logout() {
        SessionManager.logout(this);
    }

    @Override
    public void onBackPressed() {

        //Si tiene cambios
        if (hasChanges()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mContext.getString(R.string.unsaved_changes_dialog_title));
            builder.setMessage(mContext.getString(R.string.unsaved_changes_dialog_message));
            builder.setPositiveButton(mContext.getString(R.string.save_changes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Saving here uses the per-order path, which is safe because hasChanges is
                    // only true in per-order mode.
                    saveChangesByOrders();
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.discard_changes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            //Si no tiene cambios que guardar se finaliza la actividad
            super.onBackPressed();
        }
    }

    /**
     * Actualiza los datos en la API
     */
    private void saveChangesByOrders() {

        // Confirmed loads come first, then not-confirmed ones; the order matters only for which
        // pending load is hit first.
        ArrayList<Load> list = new ArrayList<>();
        ArrayList<Load> confirmedList = confirmedFragment.getList();
        ArrayList<Load> notConfirmedList = notConfirmedFragment.getList();

        edit_confirm_sequence = notConfirmedFragment.getEditConfirmSequence();

        list.addAll(confirmedList);
        list.addAll(notConfirmedList);

        boolean hasOneConfirmed = false;

        for (Load l : list) {

            // The first pending load opens the dialog and aborts the save; accepting only calls
            // setAllRejected, so the user must press save again to send.
            if (l.getStatusId() == Load.PENDING_STATUS) {

                YesNoDialogFragment dialog = YesNoDialogFragment.newInstance("", getString(R.string.msg_not_confirmed), new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        setAllRejected();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                }, getString(R.string.accept), getString(R.string.cancel));

                dialog.show(getSupportFragmentManager(), "");
                return;
            }

            if (l.getStatusId() == Load.LOADED_STATUS) {
                hasOneConfirmed = true;
            }

        }

        // Blocks saving when there are loads but none is LOADED_STATUS, e.g. two loads both
        // rejected; an empty list passes and sends an empty update.
        if (list.size() > 0 && !hasOneConfirmed) {

            Toast.makeText(mContext, "Debe confirmar al menos una orden de su plan.", Toast.LENGTH_SHORT).show();

            return;

        }

        // Only loads flagged with changes are sent, so untouched loads are left as they are on the
        // server.
        ArrayList<Load> updateList = new ArrayList<>();

        for (Load l : list)

            if (l.getHasChanges())

                updateList.add(l);

        nextStep(updateList);

    }

    /**
     * When pictures are required and none was taken, the photo dialog is shown and nothing is
     * sent; the user must save again after returning.
     */
    private void nextStep(final ArrayList<Load> updateList) {

        if (mLoadConfirmationPicture) {

            if (mHasRoutePicture) {

                sendData(updateList);

            } else {

                showTakePictureDialog();

            }

        } else {

            sendData(updateList);

        }

    }

    /**
     * Per-item mode checks and sends only the not-confirmed fragment's loads, scanning every item
     * of each load.
     */
    private void saveChangesByItems() {

        ArrayList<Load> notConfirmedByItemsList = new ArrayList<>();

        notConfirmedByItemsList.addAll(notConfirmedByItemsFragment.getList());

        boolean hasOneConfirmed = false;

        for (Load l : notConfirmedByItemsList) {

            for (LoadItem li : l.getLoadItems()) {

                // Any pending item aborts the save with the same reject-all dialog as the
                // per-order path.
                if (li.getItem_status_id() == LoadItem.PENDING_STATUS) {

                    YesNoDialogFragment dialog = YesNoDialogFragment.newInstance("", getString(R.string.msg_not_confirmed), new YesNoDialogFragment.YesNoDialogListener() {
                        @Override
                        public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                            setAllRejected();
                        }

                        @Override
                        public void onYesNoDialogNegativeClick() {

                        }
                    }, getString(R.string.accept), getString(R.string.cancel));

                    dialog.show(getSupportFragmentManager(), "");
                    return;

                }

                if (li.getItem_status_id() == LoadItem.LOADED_STATUS) {
                    hasOneConfirmed = true;
                }
            }

        }

        // Rejects a save where loads exist but no item anywhere is LOADED_STATUS.
        if (notConfirmedByItemsList.size() > 0 && !hasOneConfirmed) {

            Toast.makeText(mContext, "Debe confirmar al menos un item de su plan.", Toast.LENGTH_SHORT).show();

            return;

        }

        //fixing status according to loaded items
        for (Load l : notConfirmedByItemsList) {

            // Derives each load's status from its items, e.g. items [missing, loaded] give
            // LOADED_STATUS, items with no LOADED_STATUS give MISSING_STATUS, and no items give
            // LOADED_STATUS.
            if (l.getLoadItems().size() == 0) {
                //sin items

                l.setStatusId(Load.LOADED_STATUS);

            } else if (checkAtLeastOneLoaded(l.getLoadItems())) {
                //al menos un item cargado

                l.setStatusId(Load.LOADED_STATUS);

            } else {
                //ningun item cargado
                l.setStatusId(Load.MISSING_STATUS);
            }

        }

        // Unlike the per-order path, every load in the list is sent, whether or not it has
        // changes.
        nextStep(notConfirmedByItemsList);

    }

    /**
     * Returns at the first loaded item; an empty list gives false, but the caller handles empty
     * lists before calling.
     */
    private boolean checkAtLeastOneLoaded(ArrayList<LoadItem> items) {

        for (LoadItem li : items)

            if (li.getItem_status_id() == LoadItem.LOADED_STATUS)

                return true;

        return false;

    }

    /**
     * Delegates to the not-confirmed fragment of the active mode, which is the only one of the
     * pair that is created.
     */
    private void setAllRejected() {

        if (load_confirmation_list_item)
            notConfirmedByItemsFragment.setAllRejected();
        else
            notConfirmedFragment.setAllRejected();
    }

    /**
     * Per-order mode reports changes if any load in either tab is flagged; per-item mode always
     * reports none.
     */
    private boolean hasChanges() {

        if (!load_confirmation_list_item) {

            ArrayList<Load> list = new ArrayList<>();
            ArrayList<Load> confirmedList = confirmedFragment.getList();
            ArrayList<Load> notConfirmedList = notConfirmedFragment.getList();

            list.addAll(confirmedList);
            list.addAll(notConfirmedList);

            for (Load l : list)

                if (l.getHasChanges())
                    return true;

        }

        return false;

    }

    /**
     * Muestra un diálogo confirmando si se desea tomar la foto.
     */
    private void showTakePictureDialog() {

        // Cancel only closes the dialog, so the pending save is dropped until the user saves
        // again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mContext.getString(R.string.unsaved_changes_dialog_title));
        builder.setMessage(R.string.message_take_picture_loadconfirmation);
        builder.setPositiveButton(mContext.getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                goToRoutePhotoActivity();
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void goToRoutePhotoActivity() {

        // vrt is forwarded so the photo activity works on the same route context.
        Intent i = new Intent(this, TakeRoutePhotoActivity.class);
        i.putExtra("vrt", vrt);
        startActivityForResult(i, REQUEST_TAKE_ROUTE_PHOTO);

    }

    private void sendData(ArrayList<Load> loads) {

        SettingsCache settingsCache = SettingsCache.getCache(mContext);

        // Items with no loaded units default to their full unit count, so an untouched item is
        // reported as fully loaded.
        for (Load l : loads)

            for (LoadItem li : l.getLoadItems()) {

                if (li.getmLoadedUnits() == null)
                    li.setmLoadedUnits(li.getmUnits());

                // Cached server time is used when set; a value of 0 ("0") falls back to device
                // epoch millis, computed again for each item so stamps may differ slightly.
                String dateMillis = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
                String serverDateMillis = String.valueOf(settingsCache.getServerTime());
                String millis = serverDateMillis.equals("0") ? dateMillis : serverDateMillis;
                li.setmLoadedAt(millis);

            }

        // Carries the route id, the loads, the picture count, vrt and the sequence flag read
        // during the per-order save.
        final UpdateLoadsApi api = new UpdateLoadsApi(mContext, route.getId(), loads, mCountPicture,vrt,edit_confirm_sequence);

        // Shown before the request; both listeners dismiss it before handling the outcome.
        customProgressDialog.show(getSupportFragmentManager(), "drivin_custom_dialog");

        api.setListener(new Response.Listener<ApiResponse<UpdateLoadsApi.AddLoadsResponse>>() {
            @Override
            public void onResponse(ApiResponse<UpdateLoadsApi.AddLoadsResponse> response) {

                if (mContext == null) {
                    return;
                }

                customProgressDialog.dismissDialog();

                // Only 201 counts as success and closes the screen; any other code shows the
                // server message or "Error <code>" and keeps the screen open for another try.
                if (response.getStatusCode() == 201) {

                    finish();

                } else {

                    String message = "Error " + response.getStatusCode();

                    if (response.getMessage() != null)
                        message = response.getMessage();

                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                }
            }

        });
        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (mContext == null) {
                    return;
                }
                customProgressDialog.dismissDialog();
                // Only an auth failure is handled, by logging out and showing the expired-session
                // toast; other errors just dismiss the progress dialog.
                if (error instanceof AuthFailureError) {

                    SessionManager.custom_logout(mContext);

                    if (mContext != null)
                        Toast.makeText(mContext, getString(R.string.expired_session), Toast.LENGTH_LONG).show();

                }

            }
        });

        NetworkManager.getNetworkManager(mContext).executeRequest(api);


    }

    /**
     * IntentIntegrator.parseActivityResult returns null for request codes that are not its
     * scanner's, so the photo result falls through to the next branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        //Scan Result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode,
                resultCode, intent);
        //check we have a valid result
        if (scanningResult != null) {
            //get content from Intent Result
            if (scanningResult.getContents() != null) {

                // Scanned text goes to whichever not-confirmed fragment exists, checking the
                // per-order one first; a cancelled scan has null contents and is ignored.
                if (notConfirmedFragment != null) {

                    notConfirmedFragment.finishScanner(scanningResult.getContents(), null);

                } else {

                    notConfirmedByItemsFragment.finishScanner(scanningResult.getContents(), null);

                }

            }
        } else if (requestCode == REQUEST_TAKE_ROUTE_PHOTO && resultCode == Activity.RESULT_OK) {

            // The photo activity must return both keys with int and boolean values, since the
            // casts unbox them directly.
            if (intent.getExtras() != null) {

                mCountPicture = (int) intent.getExtras().get(KEY_COUNT_PICTURE);

                mHasRoutePicture = (boolean) intent.getExtras().get(KEY_HAS_ROUTE_PICTURE);

            }

            super.onActivityResult(requestCode, resultCode, intent);

        } else {
            //otherwise go about as usual
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * If both lists are empty the save is triggered automatically; with empty lists it sends an
     * empty update, or asks for a photo if one is required and missing.
     */
    @Override
    public void onListReady(ArrayList<Load> confirmedOrdersList, ArrayList<Load> notConfirmedOrdersList) {

        confirmedFragment.setList(confirmedOrdersList);
        notConfirmedFragment.setList(notConfirmedOrdersList);

        if (confirmedOrdersList.size() == 0 && notConfirmedOrdersList.size() == 0)
            mActionLayout.performClick();

    }

    /**
     * Same pattern for per-item mode: both tabs get their item lists, and an empty pair triggers
     * the save click.
     */
    @Override
    public void onListByItemReady(ArrayList<LoadItem> confirmedItemsList, ArrayList<LoadItem> notConfirmedItemsList) {

        confirmedByItemsFragment.setList(confirmedItemsList);
        notConfirmedByItemsFragment.setList(notConfirmedItemsList);

        if (confirmedItemsList.size() == 0 && notConfirmedItemsList.size() == 0)
            mActionLayout.performClick();

    }

    @Override
    public void onNotConfirmedViewCreated() {

        // Each of the four view-created callbacks sets its own flag and then checks whether the
        // fetch can start.
        notConfirmedCreated = true;
        validateRefreshAction();

    }

    @Override
    public void onConfirmedViewCreated() {

        confirmedCreated = true;
        validateRefreshAction();

    }

    /**
     * Runs the fetch on every callback while both flags are true, so a recreated tab view fetches
     * again since the flags are never cleared.
     */
    private void validateRefreshAction() {

        if (confirmedCreated && notConfirmedCreated)

            notConfirmedFragment.fetchData();

    }


    @Override
    public void onNotConfirmedByItemViewCreated() {

        notConfirmedByItemCreated = true;
        validateByItemRefreshAction();

    }

    @Override
    public void onConfirmedByItemViewCreated() {

        confirmedByItemCreated = true;
        validateByItemRefreshAction();

    }

    /**
     * Per-item counterpart of validateRefreshAction, fetching through the not-confirmed item
     * fragment once both item tabs exist.
     */
    private void validateByItemRefreshAction() {

        if (confirmedByItemCreated && notConfirmedByItemCreated)

            notConfirmedByItemsFragment.fetchData();

    }
}
