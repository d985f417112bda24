/*
 * Shows the first route of the cached plan as a draggable list of addresses and drives the route
 * and trip lifecycle from that list: starting the route, accepting, starting and finishing trips,
 * authorizing visits and reordering stops. Data flows from SessionCache into refreshListView,
 * which derives mVisibleAddresses and mHiddenAddresses from the cached address list and the
 * show-closed, current-trip and sort flags. refresh uploads changed addresses through PodApi when
 * there are any, then runs VehicleTask, whose onTaskCompleteRoutesTask stores the server plan back
 * in SessionCache and redraws. User actions pass through chains of dialogs (checklist form,
 * odometer, guide, deposit prompt) before each server call, and most successful calls end in
 * refresh. refresh does nothing while isRefreshing is set, and onAttach requires the host to
 * implement both listener interfaces declared near the end.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.RealmDatabase.EventTypeRealm;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.VisitType;
import com.evnetra.drivin.app.activities.DetailAddressActivity;
import com.evnetra.drivin.app.activities.FormActivity;
import com.evnetra.drivin.app.activities.LoadConfirmationActivity;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.adapters.AddressesAdapter;
import com.evnetra.drivin.app.dialogs.AcceptTripDialogFragment;
import com.evnetra.drivin.app.dialogs.AlertDialogFragment;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.StartTrackingDialog;
import com.evnetra.drivin.app.dialogs.TripOdometerDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.OptimizeApi;
import com.evnetra.drivin.app.network.apis.PodApi;
import com.evnetra.drivin.app.network.apis.RecalculateApi;
import com.evnetra.drivin.app.network.apis.VehicleResultApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.tasks.PostEventsTask;
import com.evnetra.drivin.app.tasks.VehicleTask;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.LastLocationHelper;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.RouteUtils;
import com.evnetra.drivin.app.utils.TimeUtils;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Implements the adapter's row callbacks (address tap, info tap, deposit action, accept trip,
 * expand trip) and the VehicleTask completion callback, so both the list rows and the background
 * plan load report back into this fragment.
 */
public class VisitsFragment extends Fragment implements AddressesAdapter.AddressesSelectedListener,
        VehicleTask.RoutesTaskFragmentListener {
    /**
     * Used as the log tag for this class's Log calls.
     */
    public static final String TAG = "fragment_routes";
    /**
     * Argument key read in onCreate for the Vehicle parcelable; refresh falls back to the
     * session's active vehicle if it is null.
     */
    public static final String KEY_VEHICLE = "vehicle";
    /**
     * Argument key read in onCreate for the Scenario parcelable; refresh falls back to the
     * session's active scenario if it is null.
     */
    public static final String KEY_SCENARIO = "scenarios";
    /**
     * Checklist before starting the route; an OK result in onActivityResult continues with
     * requestLastLocation.
     */
    public static final int REQUEST_CODE_CHECKLIST = 700;
    /**
     * Checklist before starting a single trip; an OK result replays callStartTripApi with the
     * values parked in the start-trip fields.
     */
    public static final int REQUEST_CODE_CHECKLIST_FOR_STARTTRIPS = 701;
    /**
     * Checklist before finishing a trip; an OK result replays callFinishTripAPiCheckAvailability
     * with the values parked in the end-trip fields.
     */
    public static final int REQUEST_CODE_CHECKLIST_FOR_ENDTRIPS = 702;
    /**
     * Passed to requestPermissions in handleError and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 201;
    /**
     * Passed as the request code of the alert shown by handleError when the status is
     * ACCOUNT_DELETED.
     */
    private static final int REQUEST_CODE_DIALOG_ACCOUNT_DELETED = 202;
    // ComboBox de motivos para autorizar visita
    private Integer mSelectionReasonPosition;
    // Objetos para actualizar la vista de las rutas en ventana
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Holds the address rows. Dragging stays disabled except between activateDragAndDrop and the
     * confirm click, and the tap handlers read isDragEnabled to ignore taps while the order is
     * being edited.
     */
    private DragListView mDragListView;
    /**
     * Set in onAttach from the host; receives the reloaded routes, menu visibility, sync-status
     * text, event updates and the iconify request.
     */
    private OnRouteCompleteListener mCallBack;
    /**
     * Set in onAttach from the host; supplies the event types that checkRequiredEventsAreUploaded
     * inspects before a route or trip can start.
     */
    private OnVisitsfragmentListener mVisitsCallBack;
    /**
     * One button whose listener is swapped between the start-route listener (green,
     * setStateNotInitiated) and the finish-plan listener (red, setStateInitiated); it is hidden
     * for assistants and for a closed route.
     */
    private Button mActionButton;
    /**
     * Shown only in drag mode; its click sends the reordered list to RecalculateApi and returns
     * the screen to normal mode.
     */
    private Button mConfirmRouteAction;
    // Contexto
    private Context mContext;
    // Herramienta que permite acceder a las rutas, ordenes ó paradas, ect.
    private ArrayList<Route> mRouteList;
    /**
     * Read from the arguments; its id is sent with PodApi uploads and passed to VehicleTask.
     */
    private Scenario mScenario;
    /**
     * Read from the arguments; supplies the assistant flag, the organization id for the Retrofit
     * calls and the vehicle for VehicleTask.
     */
    private Vehicle mVehicle;
    /**
     * Full address list of the first route as loaded from SessionCache; reloaded by
     * refreshListView and setAddressListShouldUpdateFalse, and replaced by the adapter's list when
     * a reorder is confirmed.
     */
    private ArrayList<Address> mAddresses;
    /**
     * The list the adapter shows. Drag positions index into this list, so onItemDragStarted,
     * getClosedAddress and get_windows_tree all read it.
     */
    private ArrayList<Address> mVisibleAddresses;
    /**
     * The chained assignment evaluates mShowClosedOrders = true first and gives that value to
     * mSortOrdersAscending, so both flags start as true.
     */
    private Boolean mShowClosedOrders, mSortOrdersAscending = mShowClosedOrders = true;
    /**
     * Whether the first route is finished; verifyClosedTrip flips it only on a change, and when it
     * is true at view creation the confirm listener is not installed and the action button is
     * hidden.
     */
    private Boolean mClosed = false;
    /**
     * Set when refresh starts a load and cleared in onTaskCompleteRoutesTask or in the PodApi
     * failure paths; while set, further refresh calls return without doing anything.
     */
    private boolean isRefreshing = false;
    // Geolocalización
    private Location mLastLocation;
    /**
     * Source of the last known location for requestLastLocation and closePending.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Modificaciones creada para reordenar las paradas, establecer la nueva secuencia, metodo drag and drop
     **/
    private Address mStartAddress;
    /**
     * Addresses filtered out of view (closed ones when closed orders are hidden, other trips when
     * only the current trip shows); kept so the confirm step can put them back at their cached
     * index before recalculation.
     */
    private ArrayList<Address> mHiddenAddresses;
    /**
     * Reassigned on each plan load; its result arrives in onTaskCompleteRoutesTask.
     */
    private VehicleTask mVehicleTask;
    private AddressesAdapter addressesAdapter;
    /**
     * Local store of pending events read by tryUploadingEvents.
     */
    private Database mDatabase;
    /**
     * Active vehicle id as text, copied into the error bundles built in tryUploadingEvents.
     */
    private String mVehicleId;
    /**
     * Made visible only when the show-current-trip setting leaves no visible address.
     */
    private TextView textViewNoTrips;
    /**
     * Epoch milliseconds of the last successful plan load; 0 means no load yet, in which case
     * refreshStatusSyncServer sends an empty age text.
     */
    private long lastRefreshedTime;
    /**
     * Kept so validateInitSetting can skip a new start-route prompt while this one is still
     * attached.
     */
    private YesNoDialogFragment initRoutFromServicePopUp;
    /**
     * Kept so validateInitTripSetting can skip a new start-trip prompt while this one is still
     * attached.
     */
    private YesNoDialogFragment initTripFromServicePopUp;
    /**
     * One progress dialog shared by all server calls here; each call shows it and its callbacks
     * dismiss it.
     */
    private CustomProgressDialog customProgressDialog;
    /**
     * Registered in onStart for "action_start_route_service". An "init_route" extra of true asks
     * to start the route; otherwise the "vrt" extra (0 when absent) asks to start that trip.
     */
    BroadcastReceiver startRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The prompts need getString and getFragmentManager, which depend on the host, so
                // a broadcast that arrives after detaching is dropped.
                if (getActivity() == null) {
                    return;
                }
                boolean initRoute = intent.getBooleanExtra("init_route", false);
                if (initRoute) {
                    validateInitSetting();
                } else {
                    int vrt = intent.getIntExtra("vrt", 0);
                    validateInitTripSetting(vrt);
                }
            }
        }
    };
    /**
     * Registered in onResume for "action.refresh" and unregistered in onPause, so it only acts
     * while the screen is in the foreground.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String message = intent.getStringExtra("action.refresh");

                // A non-empty "action.refresh" extra is shown to the user as a message; the reload
                // below runs whether or not there is a message.
                if (message != null && !message.isEmpty()) {
                    MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                            intent.getStringExtra("action.refresh"), null, true).show(getFragmentManager(),
                            "message");
                }
                refresh();
            }
        }
    };
    /**
     * These six fields park the arguments of a start or end trip while the checklist FormActivity
     * is open, so that onActivityResult, which only checks the request and result codes, can
     * resume the call with the same values.
     */
    String manual_guideStartTrip;
    String densityStartTrip;
    Address addressStartTrip;
    Address addressEndTrip;
    Long odometerValueEndTrip;
    Long odometerValueStartTrip;

    /**
     * Reads the host's show-closed flag, the cached route list, the vehicle and scenario
     * arguments, and builds the progress dialog, location client and database handle used by the
     * rest of the class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored as the application context; most cache lookups and toasts in this class use it.
        mContext = getActivity().getApplicationContext();

        // Redimensionar la vista al mostrar el teclado
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The host must be a RoutesActivity; a null flag from it falls back to showing closed
        // orders.
        mShowClosedOrders = ((RoutesActivity) getActivity()).getShowClosedOrders();
        mShowClosedOrders = mShowClosedOrders != null ? mShowClosedOrders : true;
        // These null guards keep the Boolean fields safe to unbox in the later if tests.
        mSortOrdersAscending = mSortOrdersAscending != null ? mSortOrdersAscending : true;
        mClosed = mClosed != null ? mClosed : false;


        if (mContext != null)
            mRouteList = SessionCache.getCache(mContext).getRouteList();

        // The arguments bundle must be present, since both parcelables are read from it without a
        // check.
        Bundle extras = this.getArguments();
        mVehicle = extras.getParcelable(KEY_VEHICLE);
        mScenario = extras.getParcelable(KEY_SCENARIO);

        customProgressDialog = new CustomProgressDialog();
        // Establecer de forma predeterminada el valor de servicios geolocalización
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());

        mDatabase = Database.getDatabase(getActivity());
        // Requires an active vehicle in the session cache; its id is kept as text for the
        // event-upload error bundles.
        mVehicleId = String.valueOf(SessionCache.getCache(getActivity()).getActiveVehicle().getVehicleId());
    }

    /**
     * Builds the list screen from the cached first route. verifyClosedTrip runs before the action
     * button is looked up, so at that point it can only set mClosed and show the closed-trip
     * dialog; the button is hidden further down when mClosed is true. The method ends with
     * refreshListView, which fills the adapter from SessionCache.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assign a layout to this fragment
        View v = inflater.inflate(R.layout.fragment_visits, container, false);
        // Verificar si la ruta fue cerrada
        verifyClosedTrip();
        // Crear Adaptador con el rv
        if (mRouteList.size() > 0) {
            // Only the first route of the list is used anywhere in this class.
            mAddresses = mRouteList.get(0).getAddresses();
        } else {
            // With an empty plan the activity is closed and the bare layout returned;
            // addressesAdapter then stays null, which onResume checks before touching the list.
            getActivity().finish();
            return v;
        }

        mActionButton = v.findViewById(R.id.mActionButton);
        // Assistants cannot start or finish the route; INVISIBLE keeps the button's space in the
        // layout.
        if (mVehicle.isIs_assistant()) {
            mActionButton.setVisibility(View.INVISIBLE);
        }

        // A started, unfinished route gets the red finish-plan button; otherwise the green start
        // button, labelled for load confirmation when that setting is on and the first address is
        // not loaded yet, and for beginning service in every other case.
        if (mRouteList.size() > 0 && mRouteList.get(0).getIsStarted() && !mRouteList.get(0).getIsFinished()) {
            setStateInitiated();
        } else {
            setStateNotInitiated();
            if (SessionCache.getCache(mContext).getAppSettings().getLoadConfirmation()
                    && mRouteList.get(0).getAddresses() != null && mRouteList.get(0).getAddresses().size() > 0
                    && !mRouteList.get(0).getAddresses().get(0).getIs_loaded()) {
                mActionButton.setText(getString(R.string.confirm_loading));
            } else {
                mActionButton.setText(getString(R.string.begin_service));
            }
        }
        mConfirmRouteAction = v.findViewById(R.id.layout_confirm_edit_route);
        textViewNoTrips = v.findViewById(R.id.textViewNoTrips);

        mRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        mDragListView = v.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // While a row is dragged, pull-to-refresh is disabled so the vertical drag is not taken as
        // a pull, and the dragged address is recorded for the drop check.
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
                mRefreshLayout.setEnabled(false);
                // The position indexes mVisibleAddresses, the same list the adapter shows.
                mStartAddress = mVisibleAddresses.get(position);
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                mRefreshLayout.setEnabled(true);
            }
        });
        mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(mContext, R.color.dialog_background));

        // A pull disables the list until onTaskCompleteRoutesTask re-enables it at the end of the
        // load.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mDragListView.setEnabled(false);
                refresh();
            }
        });

        SessionCache cache = SessionCache.getCache(mContext);
        // The collapse setting from the cached app settings decides how the adapter first renders
        // trips.
        boolean currentCollapse = cache.getAppSettings().getmCollapse();
        mDragListView.setLayoutManager(new LinearLayoutManager(mContext));
        // Address.setAvailable is applied before the adapter is built, and refreshListView repeats
        // it on every reload.
        mAddresses = Address.setAvailable(mAddresses);
        addressesAdapter = new AddressesAdapter(mAddresses, R.layout.list_order_item_service,
                R.id.img_drag_address, false, mContext, currentCollapse, this,
                mVehicle.isIs_assistant(), cache.getAppSettings(), mRouteList.get(0));
        mDragListView.setAdapter(addressesAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        // MyDragItem copies the pressed row's texts and icons into the floating view shown while
        // dragging.
        mDragListView.setCustomDragItem(new MyDragItem(mContext, R.layout.list_order_item_service));

        // Closed and deposit rows can neither be picked up nor be dropped on, and a drop is
        // allowed only inside the index window of the dragged address's trip, so stops never move
        // between trips.
        mDragListView.setDragListCallback(new DragListView.DragListCallbackAdapter() {
            @Override
            public boolean canDragItemAtPosition(int dragPosition) {
                return !getClosedAddress().contains(dragPosition);
            }

            @Override
            public boolean canDropItemAtPosition(int dropPosition) {
                if (getClosedAddress().contains(dropPosition))
                    return false;

                if (is_a_factible_move(mStartAddress, dropPosition))
                    return true;

                return false;
            }
        });
        // Dragging starts disabled; activateDragAndDrop turns it on.
        mDragListView.setDragEnabled(false);

        // A finished route gets no confirm listener and no action button.
        if (!mClosed) {
            mConfirmRouteAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The adapter's list carries the order the user dragged into.
                    mAddresses = (ArrayList<Address>) mDragListView.getAdapter().getItemList();

                    // Esto es para toggle order
                    if (!mSortOrdersAscending) {
                        mAddresses = toggleSortOrderWithinTrip(mAddresses);
                    }
                    // Agregar las direcciones ocultas a la lista de direcciones, en su lugar de la lista completa
                    ArrayList<Address> all = SessionCache.getCache(mContext).getAddressList();
                    for (int i = 0; i < all.size(); i++) {
                        if (mHiddenAddresses.contains(all.get(i))) mAddresses.add(i, all.get(i));
                    }
                    // The server recalculates using the complete ordered list and the first
                    // route's id.
                    RecalculateApi recalculateApi =
                            new RecalculateApi(mContext, mAddresses, mRouteList.get(0).getId());

                    customProgressDialog.show(getFragmentManager(), "drivin_custom_dialog");
                    recalculateApi.setListener(new Response.Listener<ApiResponse<RecalculateApi.RecalculateResponse>>() {
                        @Override
                        public void onResponse(ApiResponse<RecalculateApi.RecalculateResponse> response) {
                            customProgressDialog.dismissDialog();
                            // A missing body shows the HTTP status code; a body reporting failure
                            // shows its message; success reloads the plan.
                            if (response.getBody() != null) {
                                if (response.getBody().isSuccess()) {
                                    refresh();
                                } else {
                                    MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                                            response.getBody().getMessage(),
                                            null,
                                            true
                                    ).show(getFragmentManager(), "msg");
                                }
                            } else {
                                MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                                        "Error " + response.getStatusCode(),
                                        null,
                                        true
                                ).show(getFragmentManager(), "msg");
                            }
                        }
                    });
                    // On a network error only a toast is shown, and only when the fragment is
                    // still attached.
                    recalculateApi.setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            customProgressDialog.dismissDialog();
                            if (mContext != null && checkFragmentAdded())
                                Toast.makeText(mContext,
                                        getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                    NetworkManager.getNetworkManager(mContext)
                            .executeRequest(recalculateApi);

                    // The screen leaves edit mode right away, without waiting for the server
                    // response.
                    mActionButton.setVisibility(View.VISIBLE);
                    mConfirmRouteAction.setVisibility(View.GONE);
                    mDragListView.setDragEnabled(false);
                    ((AddressesAdapter) mDragListView.getAdapter()).setDragMode(false); // Dont show drag button
                }
            });
        } else {
            mActionButton.setVisibility(View.GONE);
        }
        refreshListView();
        return v;
    }

    /**
     * Requires at least one location permission and returns silently without one. The location
     * from LastLocationHelper only serves as a GPS check: a null fix shows the GPS warning, while
     * closeAllPending reads the coordinates it stamps from LocationPreferences.
     */
    @SuppressLint("MissingPermission") // Already verify the permission and this take care of the last location
    public void closePending(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LastLocationHelper.getLastLocation(getActivity(), mFusedLocationProviderClient, location -> {
            if (location != null) {
                closeAllPending();
            } else {
                MessageDialogFragment.newInstance(
                        getString(R.string.dialog_title_warning),
                        getString(R.string.unable_gps_info),
                        null,
                        true
                ).show(getFragmentManager(), "error_gps");
            }
        });
    }

    /**
     * Asks for confirmation, then closes every open non-deposit address of the first route and
     * stamps its orders with the stored location and an edit timestamp, so the next refresh
     * uploads them through PodApi.
     */
    private void closeAllPending() {
        LocationPreferences preferences = new LocationPreferences(getActivity());
        // getTimeInMillis is epoch milliseconds, so the GMT zone does not change the value; it is
        // only the fallback stamp.
        Calendar loc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        String timezoneTimestamp = String.valueOf(loc.getTimeInMillis());
        String editedtimestamp = String.valueOf(SettingsCache.getCache(mContext).getServerTime());
        // A server time of 0 in SettingsCache turns into the text "0", which is treated as unset,
        // so the device time is used instead.
        if (editedtimestamp.equals("0")) {
            editedtimestamp = timezoneTimestamp;
        }
        final String finalEditedtimestamp = editedtimestamp;
        // The stored location is read once before the dialog, so all orders closed by one
        // confirmation share the same coordinates and timestamp.
        LocationObject object = preferences.getLocationObject();
        YesNoDialogFragment.newInstance(
                getString(R.string.title_dialog_drivin),
                getString(R.string.sure_close_pending_addresses),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        // Only open, non-deposit addresses change; setShouldUpdate(true) is what
                        // makes refresh include them in the PodApi upload.
                        for (Address address : mRouteList.get(0).getAddresses()) {
                            if (!address.isDeposit() && address.getClosed() == false) {
                                address.setClosed(true);
                                address.setShouldUpdate(true);

                                for (Orden o : address.getOrders()) {
                                    o.setLatitude(object.getLat());
                                    o.setLongitude(object.getLng());
                                    o.setmSpeed(object.getmSpeed());
                                    o.setmAccuracy(object.getmAccuracy());
                                    o.setmLocationTimestamp(object.getLocation_timestamp());
                                    o.setEditedTimestamp(finalEditedtimestamp);
                                }
                            }
                        }
                        // The host and SessionCache both receive the changed route, because
                        // refreshListView and refresh read the addresses back from the cache.
                        if (mCallBack != null)
                            mCallBack.OnRefreshedRouteList(mRouteList);

                        SessionCache sessionCache = SessionCache.getCache(mContext);
                        sessionCache.setRouteList(mRouteList);
                        sessionCache.setAddressList(mRouteList.get(0).getAddresses());
                        // Calling onResume reruns the sync status, the list rebuild and refresh,
                        // which uploads the addresses just marked for update.
                        onResume();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {
                        // do nothing
                    }
                },
                getString(R.string.accept),
                getString(R.string.cancel)
        ).show(getFragmentManager(), "close_pending");
    }

    /**
     * Delegates to the adapter's Filter, which runs asynchronously and updates the rows when done.
     */
    public void filter(String filterText) {
        addressesAdapter.getFilter().filter(filterText);
    }

    /**
     * Both interfaces are cast from the same host context; a host that lacks either one fails here
     * with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            mCallBack = (OnRouteCompleteListener) context;
            mVisitsCallBack = (OnVisitsfragmentListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Unregistering first keeps a second onStart after a stop from registering the same receiver
     * twice; onDestroyView removes it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.startRouteReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.startRouteReceiver,
                new IntentFilter("action_start_route_service"));
    }

    /**
     * Start-route click handler: an empty plan closes the activity, missing addresses do nothing,
     * and then the required-events check, the plan-date check and the load-confirmation check each
     * may stop the flow before checkChecklistSetting continues it.
     */
    public View.OnClickListener getStartTrackingListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If routes plan is empty, finish activity
                if (mRouteList.size() == 0) {
                    ((RoutesActivity) getActivity()).finish();
                    return;
                }
                if (mRouteList.get(0).getAddresses() == null) {
                    return;
                }

                if (!checkRequiredEventsAreUploaded()) {
                    Toast.makeText(mContext, R.string.required_events_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The current time is replaced by the server time from TimeUtils, so the date
                // comparison follows the server's clock rather than the device's.
                Date currentTime = Calendar.getInstance().getTime();
                currentTime.setTime(Long.valueOf(TimeUtils.getServerTime(getActivity(), true)));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = formatter.format(currentTime);
                // The plan date is the text of start_time before the first "T", parsed with the
                // same yyyy-MM-dd pattern as today's date.
                String planTime = mRouteList.get(0).getStart_time().substring(0,
                        mRouteList.get(0).getStart_time().indexOf("T"));
                try {
                    Date d1 = formatter.parse(planTime);
                    Date d2 = formatter.parse(currentDate);
                    // compareTo gives a negative value when today is before the plan date; only
                    // that case blocks, so starting on the plan day or later is allowed.
                    int planTimeIsGreater = d2.compareTo(d1);

                    // Equal date strings skip the comparison; the empty branch lets a later day
                    // continue.
                    if (!currentDate.equals(planTime)) {
                        if (planTimeIsGreater >= 0) {

                        } else {
                            Toast.makeText(mContext,
                                    getString(R.string.error_starting_route_bad_day),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext,
                            getString(R.string.error_starting_route_bad_day),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // With load confirmation on, an unloaded first address sends the user to
                // LoadConfirmationActivity for its vrt; the route start is not resumed from here
                // afterwards.
                if (SessionCache.getCache(getActivity()).getAppSettings().getLoadConfirmation()) {
                    if (!mRouteList.get(0).getAddresses().get(0).getIs_loaded()) {
                        YesNoDialogFragment.newInstance(
                                "Drivin",
                                getString(R.string.confirm_message),
                                new YesNoDialogFragment.YesNoDialogListener() {
                                    @Override
                                    public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
                                        Intent intent = LoadConfirmationActivity.getIntent(getActivity());
                                        intent.putExtra("vrt",
                                                mRouteList.get(0).getAddresses().get(0).getVRT());
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onYesNoDialogNegativeClick() {
                                    }
                                },
                                getString(R.string.accept),
                                getString(R.string.cancel)).show(getFragmentManager(), "validate");
                        return;
                    }
                }

                // The first address of the route is passed, and true selects the "BST" checklist
                // code.
                checkChecklistSetting(true, mRouteList.get(0).getAddresses().get(0));

            }
        };
    }

    /**
     * Blocks the start when trip acceptance is enabled and the first address is not accepted. With
     * checklists enabled, FormActivity runs first and an OK result resumes at requestLastLocation
     * through onActivityResult; otherwise requestLastLocation is called directly.
     */
    private void checkChecklistSetting(boolean isFirstTrip, Address firstAddres) {
        if (SessionCache.getCache(getActivity()).getAppSettings().isAllow_accept_route() &&
                mRouteList.get(0).getAddresses().size() > 0 &&
                !mRouteList.get(0).getAddresses().get(0).is_accepted) {
            MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                    getString(R.string.must_accept_first_trip),
                    null, true)
                    .show(getFragmentManager(), "message");
            return;
        }

        if (SessionCache.getCache(getActivity()).getAppSettings().isAllow_checklist()) {
            Intent i = new Intent(getActivity(), FormActivity.class);
            i.putExtra("code", isFirstTrip ? "BST" : "AET");
            i.putExtra("vrt_id", firstAddres.getVRT());
            startActivityForResult(i, REQUEST_CODE_CHECKLIST);
        } else {
            requestLastLocation();
        }
    }

    /**
     * Sends the route start to VehicleResultApi. The location is mLastLocation, or the coordinates
     * saved in LocationPreferences when that is null, and stays null if neither exists.
     */
    private void startRoute(Long odometerValue, String manual_guide, String density, boolean alreadyAskedForDeposit) {
        Location lastLocation = mLastLocation;
        if (lastLocation == null) {
            LocationPreferences preferences = new LocationPreferences(mContext);
            LocationObject object = preferences.getLocationObject();
            if (object != null) {
                // The empty provider string only labels the rebuilt Location; just latitude and
                // longitude are copied.
                lastLocation = new Location("");
                lastLocation.setLatitude(object.getLat());
                lastLocation.setLongitude(object.getLng());
            }
        }


        // Unless the user already answered the deposit prompt, a start while RoutesActivity
        // reports the vehicle in the deposit of the first address's trip is diverted to that
        // prompt.
        if (!alreadyAskedForDeposit &&
                ((RoutesActivity)getActivity())
                        .isInDeposit(mRouteList.get(0).getAddresses().get(0).getVRT())){
            askUserAutomaticStartOrContinue(lastLocation, odometerValue, manual_guide, density);

            return;
        }

        // The button is disabled during the request so a second tap cannot send another start;
        // both callbacks re-enable it.
        mActionButton.setEnabled(false);
        VehicleResultApi vehicleResultApi = new VehicleResultApi(mContext, mRouteList.get(0).getId(),
                lastLocation, odometerValue, manual_guide, density);
        customProgressDialog.show(getFragmentManager(), "drivin_custom_dialog");
        vehicleResultApi.setListener(new Response.Listener<ApiResponse<VehicleResultApi.VehicleResultResponse>>() {
            @Override
            public void onResponse(ApiResponse<VehicleResultApi.VehicleResultResponse> response) {
                mActionButton.setEnabled(true);
                if (mContext != null && checkFragmentAdded()) {
                    // A 200 stores the server time when the body carries one, switches the button
                    // to finish-plan and reloads the plan; other statuses only close the progress
                    // dialog.
                    if (response.getStatusCode() == 200) {
                        if (response.getBody().getmServerTime() != null) {
                            long newTime = response.getBody().getParsedDateTime();
                            SettingsCache.getCache(mContext).setServerTime(newTime);
                        }

                        setStateInitiated();
                        refresh();
                    }
                    customProgressDialog.dismissDialog();
                }
            }
        });
        vehicleResultApi.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mActionButton.setEnabled(true);
                if (mContext != null && checkFragmentAdded()) {
                    // An auth failure logs the session out; a network error only shows a toast.
                    if (error instanceof AuthFailureError) {
                        SessionManager.custom_logout(mContext);
                        if (mContext != null && checkFragmentAdded())
                            Toast.makeText(mContext,
                                    getString(R.string.expired_session), Toast.LENGTH_LONG).show();
                    } else if (mContext != null && checkFragmentAdded() && error instanceof NetworkError) {
                        Toast.makeText(mContext,
                                getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // Other errors show the "message" field of a JSON body, else "Error" plus
                        // the status code. Example: a 422 with body {"message": "m"} shows "m",
                        // with body {} shows "Error 422", and a non-JSON body shows the parse
                        // exception's text.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            // new String(byte[]) decodes the body with the platform default
                            // charset.
                            String errorString = new String(networkResponse.data);
                            try {
                                Gson gson = new Gson();
                                HashMap<String, String> o = gson.fromJson(errorString,
                                        new HashMap<String, String>().getClass());
                                String errorMessage = "Error " + networkResponse.statusCode;
                                if (o != null) {
                                    if (o.get("message") != null) {
                                        errorMessage = o.get("message");
                                    }
                                }
                                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT)
                                        .show();
                            } catch (Exception e) {
                                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mContext, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    customProgressDialog.dismissDialog();
                }
            }
        });
        NetworkManager.getNetworkManager(mContext).executeRequest(vehicleResultApi);

    }

    /**
     * With automatic start enabled, only tells the user the route will start on leaving the
     * deposit and does nothing more. Otherwise "start now" calls startRoute again with
     * alreadyAskedForDeposit true so this prompt is skipped, "automatically" hands the same values
     * to RoutesActivity.forceAutomaticInitRoute, and cancel does nothing.
     */
    private void askUserAutomaticStartOrContinue(Location location, Long odometerValue, String manual_guide, String density){
        if (SessionCache.getCache(getActivity()).getAppSettings().isAllow_automatic_route_start()){
            String message = getString(R.string.in_deposit_detected) + "\n" +
                    getString(R.string.route_start_auto_leaving_deposit);

            MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                    message, null, true ).show(getFragmentManager(), "msg");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.in_deposit_detected) + "\n" +
                getString(R.string.start_route_now_or_leave_deposit))
                .setTitle(getString(R.string.title_dialog_drivin));
        builder.setPositiveButton(getString(R.string.start_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                startRoute(odometerValue, manual_guide, density, true);
            }
        });
        builder.setNeutralButton(getString(R.string.automatically), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((RoutesActivity) getActivity()).forceAutomaticInitRoute(location, odometerValue, manual_guide, density);

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs each time a reload finds the route started, so RoutesActivity.startPlan is called again
     * on every such refresh.
     */
    private void setStateInitiated() {
        ((RoutesActivity) getActivity()).startPlan();
        mActionButton.setText(getString(R.string.finish_plan));
        mActionButton.setBackgroundResource(R.drawable.roundcorner_red);
        mActionButton.setOnClickListener(getFinishTrackingListener());
    }

    /**
     * Installs the start-route listener and picks the label from the load-confirmation setting and
     * the first address's loaded flag.
     */
    private void setStateNotInitiated() {
        mActionButton.setOnClickListener(getStartTrackingListener());
        if (SessionCache.getCache(mContext).getAppSettings().getLoadConfirmation()
                && mRouteList.get(0).getAddresses() != null && mRouteList.get(0).getAddresses().size() > 0
                && !mRouteList.get(0).getAddresses().get(0).getIs_loaded()) {
            mActionButton.setText(getString(R.string.confirm_loading));
        } else {
            mActionButton.setText(getString(R.string.begin_service));
        }
        mActionButton.setBackgroundResource(R.drawable.roundcorner_green);
    }

    /**
     * Deletes every EventTypeRealm row whose route_id matches in one transaction; the finally
     * block closes the Realm instance even when the transaction throws.
     */
    private void deleteEventsRealm(final int id) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<EventTypeRealm> rows = realm.where(EventTypeRealm.class).equalTo("route_id", id).findAll();
                    if (rows != null) {
                        rows.deleteAllFromRealm();
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Returns silently without a location permission. A non-null fix is stored in mLastLocation
     * and saved to LocationPreferences, which the trip, accept and close calls read later, and
     * then the route start continues by guide lookup, odometer dialog or a direct startRoute, in
     * that order of precedence.
     */
    @SuppressLint("MissingPermission") // Already verify the permission and this take care of the last location
    public void requestLastLocation() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mLastLocation = location;
                            LocationPreferences preferences = new LocationPreferences(mContext);

                            LocationObject object = new LocationObject();
                            object.setmSpeed((double) location.getSpeed());
                            object.setmAccuracy(location.getAccuracy());
                            object.setLocation_timestamp(location.getTime());
                            object.setLat(location.getLatitude());
                            object.setLng(location.getLongitude());
                            preferences.setLocationObject(object);

                            // When the route's addresses pass VisitType's guide check, the guide
                            // is fetched from the server before any odometer input.
                            if (VisitType.checkIsLipigas(mRouteList.get(0).getAddresses())) {
                                callApiGetGuide(null);
                            } else if (SessionCache.getCache(getActivity())
                                    .getAppSettings().ismAllowOdometer()) {
                                showOdometerStartRoute(false);
                            } else {
                                startRoute(null, null, null, false);
                            }
                        } else {
                            // A null fix shows the GPS warning and stops the start.
                            Log.e(TAG, "onSuccess: location is null");
                            MessageDialogFragment.newInstance(
                                    getString(R.string.dialog_title_warning),
                                    getString(R.string.unable_gps_info),
                                    null,
                                    true
                            ).show(getFragmentManager(), "error_gps");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(),
                                e.getLocalizedMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fetches the guide for a route start (null address) or for one trip. With a null address the
     * vrt comes from RouteUtils.getFirstTripNotStarted. Accepting the offered guide opens the
     * start dialog with all guide options; rejecting it, or a server answer with success false,
     * opens it restricted to manual entry; an HTTP error only shows the code and stops.
     */
    private void callApiGetGuide(final Address address) {
        customProgressDialog.show(getFragmentManager(), "progress");
        int first_not_started = RouteUtils.getFirstTripNotStarted(mRouteList.get(0).getAddresses());
        int first_vrt = address != null ? address.getVRT() : first_not_started;

        ApiUtils.obtenerCliente(getActivity(), true)
                .getGuideLipigas(mVehicle.getOrganizationId(), first_vrt)
                .enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        if (getActivity() == null) {
                            return;
                        }
                        customProgressDialog.dismissDialog();

                        if (response.isSuccessful()) {
                            JsonObject json = response.body();
                            // The success, code, custom_1 and detail fields are read without a
                            // presence check, so the server must send the ones each branch uses.
                            boolean success = json.get("success").getAsBoolean();
                            if (success) {
                                androidx.appcompat.app.AlertDialog.Builder builder =
                                        new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.title_dialog_drivin));
                                String message = "Guia: " + json.get("code").getAsString()
                                        + "\nDensidad: " + json.get("custom_1").getAsString();
                                builder.setMessage(message + "\n¿Desea usar esta guia o rechazarla?" +
                                        " En caso de rechazo, debe ingresarla de manera manual.");
                                builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (address != null) {
                                            showDialogStartTripWithValues(address, false);
                                        } else {
                                            showOdometerStartRoute(false);
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (address != null) {
                                            showDialogStartTripWithValues(address, true);
                                        } else {
                                            showOdometerStartRoute(true);
                                        }
                                    }
                                });
                                androidx.appcompat.app.AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                Toast.makeText(getActivity(),
                                        json.get("detail").getAsString(), Toast.LENGTH_SHORT).show();
                                if (address != null) {
                                    showDialogStartTripWithValues(address, true);
                                } else {
                                    showOdometerStartRoute(true);
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(),
                                    "Error " + response.code(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // A transport failure only closes the progress dialog; the start flow ends
                    // there.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (getActivity() == null) {
                            return;
                        }
                        customProgressDialog.dismissDialog();
                        t.printStackTrace();
                    }
                });
    }

    /**
     * The odometer, guide and density entered in StartTrackingDialog go to startRoute with the
     * deposit check still active.
     */
    private void showOdometerStartRoute(boolean showOnlyStandardGuide) {
        StartTrackingDialog.newInstance(mRouteList.get(0), showOnlyStandardGuide, new StartTrackingDialog.OnStartTrackingDialog() {
            @Override
            public void onStartTracking(Long odometer, String guide, String density) {
                startRoute(odometer, guide, density, false);
            }
        }).show(getFragmentManager(), "start_tracking");
    }

    /**
     * Wraps isAdded; callbacks use it to skip toasts and dialogs once the fragment is detached.
     */
    public boolean checkFragmentAdded() {
        return this.isAdded();
    }

    /**
     * Finishing the plan is left entirely to RoutesActivity.finishPlan.
     */
    public View.OnClickListener getFinishTrackingListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RoutesActivity) getActivity()).finishPlan();
            }
        };
    }

    /**
     * Runs only while attached. A 200 reloads the reordered plan; errors show a network toast; the
     * progress dialog is closed either way.
     */
    public void optimize() {
        if (isAdded()) {
            OptimizeApi optimizeApi = new OptimizeApi(mContext, mRouteList.get(0).getId());
            customProgressDialog.show(getFragmentManager(), "drivin_custom_dialog");
            optimizeApi.setListener(new Response.Listener<ApiResponse<OptimizeApi.OptimizeResponse>>() {
                @Override
                public void onResponse(ApiResponse<OptimizeApi.OptimizeResponse> response) {
                    if (response.getStatusCode() == 200) {
                        refresh();
                    }
                    customProgressDialog.dismissDialog();
                }
            });
            optimizeApi.setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mContext != null && checkFragmentAdded())
                        Toast.makeText(mContext,
                                getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    customProgressDialog.dismissDialog();
                }
            });
            NetworkManager.getNetworkManager(mContext).executeRequest(optimizeApi);
        }
    }

    /**
     * Order matters: the sync status and list are redrawn from the cache first so the screen is
     * current, then refresh contacts the server, and the refresh receiver is registered last,
     * paired with onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without a route the view was left empty and the activity is finishing.
        if (addressesAdapter == null) {
            return;
        }
        // Refresh the list in order to set the correspondig ordenes cout for each address
        refreshStatusSyncServer();
        refreshListView();

        refresh();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.mBroadcastReceiver,
                new IntentFilter("action.refresh"));

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mBroadcastReceiver);
    }

    /**
     * Método que muestra la lista existente para reordenarla, creado para edit_route
     */
    public void activateDragAndDrop() {
        // Turns dragging on for both the list and the adapter's drag handles, swaps the action
        // button for the confirm button, and disables pull-to-refresh so a reload cannot replace
        // the list during editing.
        mDragListView.setDragEnabled(true);
        ((AddressesAdapter) mDragListView.getAdapter()).setDragMode(true);
        mDragListView.getAdapter().notifyDataSetChanged();
        mActionButton.setVisibility(View.GONE);
        mConfirmRouteAction.setVisibility(View.VISIBLE);
        mRefreshLayout.setEnabled(false);
    }

    /**
     * These four setters change one display flag and rebuild the visible list from the cache; they
     * do not contact the server.
     */
    public void hideClosedOrders() {
        mShowClosedOrders = false;
        refreshListView();
    }

    public void showClosedOrders() {
        mShowClosedOrders = true;
        refreshListView();
    }

    public void sortOrdersAscending() {
        mSortOrdersAscending = true;
        refreshListView();
    }

    /**
     * Descending order is applied in refreshListView by reversing each trip's rows, not by sorting
     * the whole list.
     */
    public void sortOrdersDescending() {
        mSortOrdersAscending = false;
        refreshListView();
    }

    /**
     * Reverses each run of consecutive addresses that share a trip number, keeping the runs in
     * place. Example: trips [1a, 1b, 1c, 2a, 2b] become [1c, 1b, 1a, 2b, 2a]. A list of one or
     * zero is returned as the same instance; longer lists come back as a new list.
     */
    public ArrayList<Address> toggleSortOrderWithinTrip(ArrayList<Address> addresses) {
        if (addresses.size() <= 1)
            return addresses;

        ArrayList<Address> ret, subSet;
        Integer currentTrip;
        ret = new ArrayList<>(addresses.size());

        currentTrip = addresses.get(0).getTripNumber();
        subSet = new ArrayList<>();

        for (Address a : addresses) {
            // A change of trip number closes the current chunk and copies it out before starting
            // the next one.
            if (currentTrip != a.getTripNumber()) {
                // Add all si addresses in the current chunk (backwards);
                ret.addAll(subSet);
                subSet.clear();
                currentTrip = a.getTripNumber();
            }
            // Inserting at the front builds each chunk in reverse.
            subSet.add(0, a);
        }
        // The last chunk has no following trip change, so it is flushed here.
        ret.addAll(subSet);
        return ret;
    }

    /**
     * Maps each trip's vrt to the first and last index of its rows in mVisibleAddresses.
     * Ascending, a new window opens at a row whose position is 0; descending, at a DEPOSIT row
     * whose position is not 0. Example: ascending positions [0, 1, 2, 0, 1] with vrts [5, 5, 5, 6,
     * 6] give 5 → (0, 2) and 6 → (3, 4). The visible list must not be empty.
     */
    public SparseArray<Pair<Integer, Integer>> get_windows_tree() {
        SparseArray<Pair<Integer, Integer>> ret = new SparseArray<>();

        int vrt = mVisibleAddresses.get(0).getVRT();

        ArrayList<Address> addresses = new ArrayList<Address>(
                mVisibleAddresses.subList(0, mVisibleAddresses.size()));
        Address a;
        int last_start_position = 0;

        for (int i = 0; i < addresses.size(); i++) {
            a = mVisibleAddresses.get(i);

            // The first row never opens a window, since window 0 is already open.
            if (i != 0 && (a.getPosition() == 0 && mSortOrdersAscending ||
                    (a.getPosition() != 0 && !mSortOrdersAscending && a.getType().equalsIgnoreCase("DEPOSIT")))) {
                // The window closing here is keyed by the vrt of the row that opened it, and the
                // new window takes the current row's vrt.
                ret.append(vrt, new Pair<Integer, Integer>(last_start_position, i - 1));
                vrt = a.getVRT();
                last_start_position = i;
            }
        }
        // The final window runs to the last row.
        ret.append(vrt, new Pair<Integer, Integer>(last_start_position, addresses.size() - 1));

        return ret;
    }

    /**
     * A drop is allowed only within the dragged address's trip window. With the windows from the
     * example above, a vrt 5 row may drop at 0 to 2 (0 itself is refused earlier as a deposit) but
     * not at 4. A null start, meaning no drag was recorded, is refused.
     */
    public boolean is_a_factible_move(Address start, int dropPosition) {
        if (start == null)
            return false;

        SparseArray<Pair<Integer, Integer>> windows = get_windows_tree();
        if (dropPosition >= windows.get(start.getVRT()).first &&
                dropPosition <= windows.get(start.getVRT()).second) {
            return true;
        }
        return false;
    }

    /**
     * Returns the indices of rows in mVisibleAddresses that are closed or are deposits. Example:
     * visible [deposit, open, closed, open] gives [0, 2]. Both drag callbacks call it on each
     * check.
     */
    public ArrayList<Integer> getClosedAddress() {
        // Get closed addresses
        ArrayList<Integer> ClosedAddress = new ArrayList<Integer>();
        for (int i = 0; i < mVisibleAddresses.size(); i++) {
            if (mVisibleAddresses.get(i).getClosed() || mVisibleAddresses.get(i).getType().equalsIgnoreCase("DEPOSIT")) {
                ClosedAddress.add(i);
            }
        }
        return ClosedAddress;
    }

    /**
     * Pairs with the registration in onStart.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startRouteReceiver);
    }

    /**
     * Rebuilds the visible list from SessionCache: load the address list, apply
     * Address.setAvailable, hide closed non-deposit rows when closed orders are hidden, keep only
     * the current trip when that setting is on, reverse each trip for descending order, then hand
     * the result to the adapter.
     */
    public void refreshListView() {
        // mContext is only set in onCreate; without it there is no cache to read.
        if (mContext == null)
            return;
        SessionCache sessionCache = SessionCache.getCache(mContext);

        mAddresses = sessionCache.getAddressList();
        mAddresses = Address.setAvailable(mAddresses);

        // Filter hide closed orders
        if (mShowClosedOrders) {
            // When closed orders are shown, the visible list is the same list object as
            // mAddresses.
            mVisibleAddresses = mAddresses;
            mHiddenAddresses = new ArrayList<>();
        } else {
            mVisibleAddresses = new ArrayList<>();
            mHiddenAddresses = new ArrayList<>();
            for (int i = 0; i < mAddresses.size(); i++) {
                // Deposits stay visible even when closed, so each trip keeps its deposit rows.
                if (mAddresses.get(i).getClosed() &&
                        !mAddresses.get(i).getType().equalsIgnoreCase("DEPOSIT")) {
                    mHiddenAddresses.add(mAddresses.get(i));
                } else {
                    mVisibleAddresses.add(mAddresses.get(i));
                }
            }
        }

        // Keeps only the rows of the first trip that has an unfinished address. Example: visible
        // [t1 finished, t1 finished, t2 open, t2, t3] keeps the two t2 rows and moves the rest to
        // mHiddenAddresses. If every address is finished, tripNumber stays 0, only rows with trip
        // number 0 remain, and the no-trips text shows if none do.
        if (sessionCache.getAppSettings().isShow_current_trip()) {
            ArrayList<Address> checkpointAddresses = new ArrayList<>();
            int tripNumber = 0;
            for (int i = 0; i < mVisibleAddresses.size(); i++) {
                Address address = mVisibleAddresses.get(i);
                if (!address.getIsFinished() && tripNumber == 0) {
                    tripNumber = address.getTripNumber();
                }
                if (address.getTripNumber() == tripNumber) {
                    checkpointAddresses.add(address);
                } else {
                    mHiddenAddresses.add(address);
                }
            }
            mVisibleAddresses = checkpointAddresses;
            if (mVisibleAddresses.size() == 0) {
                textViewNoTrips.setVisibility(View.VISIBLE);
            } else {
                textViewNoTrips.setVisibility(View.GONE);
            }
        }


        // The reversal runs after filtering, so it acts on the rows that are actually shown.
        if (!mSortOrdersAscending) {
            mVisibleAddresses = toggleSortOrderWithinTrip(mVisibleAddresses);
        }
        addressesAdapter.setItemList(mVisibleAddresses);
        addressesAdapter.notifyDataSetChanged();

    }


    /**
     * Gathers the addresses flagged for upload from SessionCache, uploads them through PodApi, and
     * only then runs VehicleTask, so local changes reach the server before the plan is replaced.
     * With nothing flagged, VehicleTask runs at once.
     */
    public void refresh() {
        ArrayList<Address> filteredAddresses = new ArrayList();
        SessionCache sessionCache = SessionCache.getCache(mContext);
        for (Address a : sessionCache.getAddressList()) {
            // Only get changed addresses
            if (a.getShouldUpdate() && !filteredAddresses.contains(a) || a.getShouldUpdateAddress()) {
                filteredAddresses.add(a);
            }
        }

        if (mScenario == null)
            mScenario = sessionCache.getActiveScenario();

        if (mVehicle == null)
            mVehicle = sessionCache.getActiveVehicle();

        Log.i(TAG, "refresh: " + isRefreshing);
        // While a load is in progress, further calls return here; the spinner and flag are reset
        // by onTaskCompleteRoutesTask or by the PodApi failure paths.
        if (!isRefreshing) {
            mRefreshLayout.setRefreshing(true);
            isRefreshing = true;

            // Pending events are uploaded on every refresh, independently of the address upload
            // and without waiting for it.
            tryUploadingEvents(false);

            if (filteredAddresses.size() == 0) {
                mVehicleTask = new VehicleTask(mContext, mVehicle, mScenario, this);
                mVehicleTask.execute();
            } else {
                // Send the changed addresses before reloading the plan
                PodApi mPodApi = new PodApi(mContext, filteredAddresses, mScenario.getId(), mVehicle.getVehicleId());
                mPodApi.setListener(new Response.Listener<ApiResponse<PodApi.PodResponse>>() {
                    @Override
                    public void onResponse(ApiResponse<PodApi.PodResponse> response) {
                        // Only a 200 continues to the plan load and clears the upload flags; any
                        // other status stops the spinner and redraws from the cache, leaving the
                        // flags set for the next refresh.
                        if (response.getStatusCode() == 200) {
                            mVehicleTask = new VehicleTask(mContext, mVehicle, mScenario, VisitsFragment.this);
                            mVehicleTask.execute();
                            setAddressListShouldUpdateFalse(filteredAddresses);
                        } else {
                            isRefreshing = false;
                            if (mRefreshLayout != null) {
                                mRefreshLayout.setRefreshing(false);
                                refreshListView();
                            }
                        }
                    }
                });
                mPodApi.setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isRefreshing = false;
                        if (mRefreshLayout != null) {
                            mRefreshLayout.setRefreshing(false);
                            refreshListView();
                        }
                        // An auth failure logs the session out after the list has been redrawn
                        // from the cache.
                        if (error instanceof AuthFailureError) {
                            SessionManager.custom_logout(mContext);
                            if (mContext != null && checkFragmentAdded())
                                Toast.makeText(mContext,
                                        getString(R.string.expired_session),
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                });
                NetworkManager.getNetworkManager(mContext).executeRequest(mPodApi);
            }
        }
    }

    /**
     * Clears shouldUpdate on the cached copies of the uploaded addresses and writes the list back.
     * For each uploaded address, the first cached row with the same non-zero address scenario id
     * matches, or, for a cached row whose id is still 0, one with an equal recycler id.
     * getShouldUpdateAddress is not reset here.
     */
    private void setAddressListShouldUpdateFalse(ArrayList<Address> uploadedAddresses) {
        SessionCache sessionCache = SessionCache.getCache(mContext);
        mAddresses = sessionCache.getAddressList();
        for (Address uploaded : uploadedAddresses) {
            for (int i = 0; i < mAddresses.size(); i++) {
                Address cached = mAddresses.get(i);
                // Match by address scenario id, or by recycler id when it has none yet
                if (cached.getAddressScenarioId() != 0) {
                    if (cached.getAddressScenarioId() == uploaded.getAddressScenarioId()) {
                        cached.setShouldUpdate(false);
                        mAddresses.set(i, cached);
                        break;
                    }
                } else {
                    if (cached.getmRecyclerId() != null) {
                        if (cached.getmRecyclerId().equals(uploaded.getmRecyclerId())) {
                            cached.setShouldUpdate(false);
                            mAddresses.set(i, cached);
                            break;
                        }
                    }
                }
            }
        }
        sessionCache.setAddressList(mAddresses);
    }

    /**
     * Maps a status to the permission request, the GPS-disabled alert or the deleted-account
     * alert; any other status does nothing.
     */
    private void handleError(DrivinErrorManager.Status status, Route scenario) {
        if (status == DrivinErrorManager.Status.PERMISSIONS_DENIED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_PERMISSIONS);
        } else if (status == DrivinErrorManager.Status.GPS_DISABLED) {
            AlertDialogFragment.getAlertDialog(
                    mContext,
                    0,
                    getString(R.string.dialog_title_warning),
                    getString(R.string.dialog_alert_gps_not_enabled_message)).show(
                    getFragmentManager(),
                    "fragment_dialog_permissions");
        } else if (status == DrivinErrorManager.Status.ACCOUNT_DELETED) {
            AlertDialogFragment.getAlertDialog(
                    mContext,
                    REQUEST_CODE_DIALOG_ACCOUNT_DELETED,
                    getString(R.string.dialog_title_warning),
                    getString(R.string.dialog_alert_missing_account)).show(
                    getFragmentManager(),
                    "fragment_dialog_permissions");
        }
    }

    /**
     * Only a granted ACCESS_FINE_LOCATION counts; a grant of coarse location alone still shows the
     * not-granted warning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean isLocationGranted = false;

            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isLocationGranted = true;
                }
            }

            if (!isLocationGranted) {
                AlertDialogFragment.getAlertDialog(
                        mContext,
                        0,
                        getString(R.string.dialog_title_warning),
                        getString(R.string.dialog_alert_gps_permissions_not_granted_message))
                        .show(getFragmentManager(), "fragment_dialog_permissions");
            }
        }
    }

    /**
     * Acts only on a change of the first route's finished state. Open to finished sets mClosed,
     * hides the button and shows a non-cancelable notice once; finished to open clears mClosed and
     * shows the button again unless the vehicle is an assistant. Because of the flag, repeated
     * reloads of a finished route do not repeat the notice.
     */
    public void verifyClosedTrip() {
        // Por si a la tarea le llegó una ruta cerrada o si la ruta es cerrada desde el server y aun no lo sabemos
        if (!mClosed && mRouteList != null && mRouteList.size() > 0 && mRouteList.get(0).getIsFinished()) {
            mClosed = true;
            if (mActionButton != null) {
                mActionButton.setVisibility(View.GONE);
            }

            if (getActivity() != null) {
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.closed_trip);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.dialog_ok, null);
                builder.create().show();
            }
        } else if (mClosed && mRouteList != null && mRouteList.size() > 0 && !mRouteList.get(0).getIsFinished()) {
            mClosed = false;
            if (mActionButton != null && !mVehicle.isIs_assistant()) {
                mActionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the VehicleTask result. On OK it stores the routes and settings, updates the
     * adapter and host, redraws and resets the button state; on credential errors it logs out; on
     * a connection error it redraws the cached plan with a local-plan notice; otherwise it shows
     * the server message. After the detached check, every status ends by clearing the refresh
     * state.
     */
    @Override
    public void onTaskCompleteRoutesTask(final DrivinErrorManager.Status response,
                                         Vehicle vehicle,
                                         Scenario server_scenarios,
                                         ArrayList<Route> server_routes,
                                         ArrayList<Address> server_addresses,
                                         AppSettings appSettings,
                                         String message, long ServerTime,
                                         ArrayList<EventType> eventList) {
        if (getActivity() == null) {
            return;
        }

        if (response == DrivinErrorManager.Status.OK) {
            // The adapter gets the new settings and route before the list is rebuilt, so the rows
            // render with them.
            addressesAdapter.setShouldCollapse(appSettings.getmCollapse(), appSettings);
            addressesAdapter.setRoute(server_routes.get(0));
            // Set current routes
            mRouteList = server_routes;

            // Verificar si la ruta fue cerrada
            verifyClosedTrip();

            SessionCache sessionCache = SessionCache.getCache(mContext);

            // -1 means the server sent no time, and the stored server time is left as it was.
            if (ServerTime != -1) {
                SettingsCache.getCache(mContext).setServerTime(ServerTime);
            }
            // Epoch milliseconds of this successful load, the reference for the age shown by
            // refreshStatusSyncServer.
            lastRefreshedTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

            if (mCallBack != null) {
                // The started flag is read before the callbacks so the menu shows the route's
                // state as loaded.
                boolean isRoutePlanStarted = mRouteList.get(0).getIsStarted();
                mCallBack.OnRefreshedRouteList(server_routes);
                mCallBack.OnSetMenuVisibility(isRoutePlanStarted);

                Integer vrtId = Route.getLastTripIdNotFinished(mRouteList.get(0));
                mCallBack.OnEventsUpdated(
                        null,
                        null,
                        null,
                        mRouteList.get(0).getIsStarted(),
                        mRouteList.get(0).getIsFinished(),
                        false,
                        vrtId,
                        eventList,
                        mRouteList.get(0).getAddresses()
                );
            }

            sessionCache.setRouteList(server_routes);
            // Crear addresses y restablecer el estado de colapsado
            mAddresses = Address.keepCollapseConfiguration(sessionCache, server_addresses);
            sessionCache.setAppSettings(appSettings);

            // refreshListView reads the address list back from SessionCache, not from mAddresses.
            refreshListView();

            // Cambiar el estado del boton en caso de ya haber sido iniciada
            if (mRouteList.get(0).getAddresses() != null) {
                if (mRouteList.get(0).getIsStarted()) {
                    setStateInitiated();
                } else {
                    setStateNotInitiated();
                }
            }

        } else if (response == DrivinErrorManager.Status.INVALID_CREDENTIALS) {
            if (mContext != null && checkFragmentAdded()) {
                Toast.makeText(mContext,
                        getString(R.string.expired_session), Toast.LENGTH_LONG).show();
                SessionManager.custom_logout(getActivity());
            }
        } else if (response == DrivinErrorManager.Status.CONNECTION_ERROR) {
            // A connection error keeps the cached plan on screen.
            refreshListView();

            if (mContext != null && checkFragmentAdded()) {
                Toast.makeText(mContext,
                        R.string.local_plan, Toast.LENGTH_LONG).show();
            }

        } else if (response == DrivinErrorManager.Status.WRONG_CREDENTIALS) {
            if (mContext != null && checkFragmentAdded()) {
                Toast.makeText(mContext,
                        R.string.expired_session, Toast.LENGTH_LONG).show();
                SessionManager.custom_logout(getActivity());
            }
        } else {
            if (mContext != null && checkFragmentAdded())
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
        // Clearing the flag lets the next refresh run; the list disabled by a pull is enabled
        // again.
        isRefreshing = false;
        mRefreshLayout.setRefreshing(false);
        mDragListView.setEnabled(true);
        refreshStatusSyncServer();
    }

    /**
     * Floating view shown while a row is dragged; onBindDragView copies the address lines, ETA,
     * position, POD icon with its visibility and drag icon from the pressed row, then tints the
     * card. Being a static nested class, it holds no reference to the fragment.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            ((TextView) dragView.findViewById(R.id.txt_address)).setText(
                    ((TextView) clickedView.findViewById(R.id.txt_address)).getText());
            ((TextView) dragView.findViewById(R.id.txt_address2)).setText(
                    ((TextView) clickedView.findViewById(R.id.txt_address2)).getText());
            ((TextView) dragView.findViewById(R.id.txt_eta)).setText(
                    ((TextView) clickedView.findViewById(R.id.txt_eta)).getText());
            ((TextView) dragView.findViewById(R.id.txt_position_beta)).setText(
                    ((TextView) clickedView.findViewById(R.id.txt_position_beta)).getText());
            ((ImageView) dragView.findViewById(R.id.routes_logo_pod)).setImageDrawable(
                    ((ImageView) clickedView.findViewById(R.id.routes_logo_pod)).getDrawable());
            ((ImageView) dragView.findViewById(R.id.routes_logo_pod)).setVisibility(
                    ((ImageView) clickedView.findViewById(R.id.routes_logo_pod)).getVisibility());
            ((ImageView) dragView.findViewById(R.id.img_drag_address)).setImageDrawable(
                    ((ImageView) clickedView.findViewById(R.id.img_drag_address)).getDrawable());

            dragView.findViewById(R.id.card_view)
                    .setBackgroundColor(dragView.getResources().getColor(R.color.dialog_background));
        }

    }


    /**
     * Turns the age of the last load into status text and a color for the host. Example: 20 s
     * gives the "just now" text; 45 s gives minutes 0, raised to 1 for the one-minute text; 10 min
     * the plural minutes text; 31 to 59 min the same text in red; 60 to 119 min the one-hour text
     * in red; 150 min the hours text with 2 in red. With no load yet, the text is empty and the
     * color is the toolbar color.
     */
    private void refreshStatusSyncServer() {
        if (getActivity() == null) {
            return;
        }

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long nowMillis = c.getTimeInMillis();
        String text = "";
        int color = R.color.toolbar_background;
        if (lastRefreshedTime != 0) {
            long timeDiff = nowMillis - lastRefreshedTime;
            long timeDiffInSegundos = timeDiff / 1000;
            long timeDiffInMinutos = timeDiffInSegundos / 60;

            if (timeDiffInSegundos < 30) {
                text = getString(R.string.update_right_now);
            } else if (timeDiffInMinutos < 2) {
                if (timeDiffInMinutos < 1) {
                    timeDiffInMinutos = 1;
                }
                text = String.format(getString(R.string.updated_minut_ago),
                        (int) timeDiffInMinutos);
            } else if (timeDiffInMinutos < 60) {
                // menos de una hora
                text = String.format(getString(R.string.updated_minuts_ago),
                        (int) timeDiffInMinutos);
                if (timeDiffInMinutos > 30) {
                    color = R.color.warning_red;
                }
            } else {
                // una hora o más
                long timeDiffInHoras = timeDiffInMinutos / 60;
                if (timeDiffInHoras < 2) {
                    text = String.format(getString(R.string.updated_hour_ago),
                            (int) timeDiffInHoras);
                } else {
                    text = String.format(getString(R.string.updated_hours_ago),
                            (int) timeDiffInHoras);
                }
                color = R.color.warning_red;
            }
        }

        if (mCallBack != null) {
            // A plan with no visits replaces the age text with the waiting-orders text but keeps
            // the color.
            if (RouteUtils.hasNoVisits(
                    SessionCache.getCache(
                            mContext).getRouteList())) {
                text = getString(R.string.waiting_orders);
            }
            mCallBack.refreshStatusSyncServer(text, color, lastRefreshedTime);
        }
    }

    /**
     * Every order of the address must have order status id 1; any other status shows a toast and
     * stops, while an address with no orders goes straight to the reasons dialog.
     */
    private void checkIsAllowed(Address a) {
        for (Orden o : a.getOrders()) {
            if (o.getOrder_status_id() != 1) {
                Toast.makeText(getActivity(), R.string.only_pending_msg, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }
        showReasonsAuthDialog(a);
    }

    /**
     * An authorization that is already pending with no answer yet blocks a new one. The dialog
     * preselects item 0, and the stored choice starts there each time it opens; with no reasons,
     * reason_id is sent as null. Body: {"address_scenario": {"reason_id": id or null}}.
     */
    private void showReasonsAuthDialog(final Address a) {
        if (a.isHas_pending_authorize() && a.getAuthorize_visit() == null) {
            MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                    getString(R.string.pendind_auh), null, true)
                    .show(getFragmentManager(), "message");
            return;
        }
        SessionCache cache = SessionCache.getCache(getActivity());
        final ArrayList<Reason> listObject = cache.getmReasonsAuthVisit();
        // The items array runs parallel to listObject, so a selected index maps directly to the
        // reason at the same index.
        String[] items = new String[listObject.size()];
        for (int i = 0; i < listObject.size(); i++) {
            items[i] = listObject.get(i).getDescription();
        }
        androidx.appcompat.app.AlertDialog.Builder alertDialog =
                new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.choose_reason);
        mSelectionReasonPosition = listObject.isEmpty() ? null : 0;
        alertDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectionReasonPosition = which;
            }
        });

        if (listObject.size() == 0) {
            alertDialog.setMessage(R.string.no_specified_reasons);
        }

        alertDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JsonObject objectSent = new JsonObject();
                JsonObject options = new JsonObject();
                if (mSelectionReasonPosition != null) {
                    options.addProperty("reason_id",
                            listObject.get(mSelectionReasonPosition).getId());
                } else {
                    options.add("reason_id", JsonNull.INSTANCE);
                }
                objectSent.add("address_scenario", options);
                // The chosen reason is sent for this address through callApiAuthVisit.
                callApiAuthVisit(objectSent, a);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.create().show();
    }

    /**
     * Posts the authorization request for the address's scenario id under the active vehicle's
     * organization. Success marks the address as pending, which makes the next
     * showReasonsAuthDialog refuse while getAuthorize_visit() is null; any failure shows a retry
     * toast.
     */
    private void callApiAuthVisit(JsonObject body, final Address address) {
        customProgressDialog.show(getFragmentManager(), "drivin_custom_dialog");
        int organizationId = SessionCache.getCache(getActivity()).getActiveVehicle().getOrganizationId();
        ApiUtils.obtenerCliente(getActivity(), true)
                .authVisit(organizationId, address.getAddressScenarioId(), body)
                .enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            address.setHas_pending_authorize(true);
                            Toast.makeText(getActivity(), R.string.auth_sent_msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.error_retry, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(getActivity(), R.string.error_retry, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                        customProgressDialog.dismissDialog();
                    }
                });
    }

    /**
     * Callback for start first trip or other trips
     *
     * @param addressToStart address
     */
    @Override
    public void onActionButtonDepositSelected(Address addressToStart) {
        // A finished trip ignores the deposit action.
        if (addressToStart.getIsFinished()) {
            return;
        }

        // A started, unfinished trip takes the finish path. With the close-check setting on, any
        // open non-deposit address of the same vrt blocks it before the finish dialog.
        if (addressToStart.getIsStarted() && !addressToStart.getIsFinished()) {
            SessionCache c = SessionCache.getCache(getActivity());
            if (c.getAppSettings().getCheckCloseEndRoute()) {
                for (Address b : mAddresses) {
                    if (b.getVRT() == addressToStart.getVRT() && !b.getClosed() && !b.isDeposit()) {
                        Toast.makeText(mContext, getString(R.string.must_close_pending_trip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            showDialogFinishTrip(addressToStart);
        } else {
            // Otherwise the start path runs: an unloaded trip under load confirmation goes to the
            // confirmation screen, missing required events block, and the start proceeds by guide
            // lookup, odometer dialog or straight to the checklist check, in that order of
            // precedence.
            if (SessionCache.getCache(getActivity()).getAppSettings().getLoadConfirmation()) {
                if (!addressToStart.getIs_loaded()) {
                    openConfirmationActivityByTrip(addressToStart.getVRT());
                    return;
                }
            }

            if (!checkRequiredEventsAreUploaded()) {
                Toast.makeText(mContext, R.string.required_events_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            if (VisitType.checkIsLipigas(mRouteList.get(0).getAddresses())) {
                callApiGetGuide(addressToStart);
            } else if (SessionCache.getCache(getActivity())
                    .getAppSettings().ismAllowOdometer()) {
                showDialogStartTripWithValues(addressToStart, false);
            } else {
                checkChecklistSettingBeforeStartTrip(true, addressToStart, null, null, null);
            }
        }
    }

    /**
     * With force-finish-in-deposit on, needs a stored location and refuses when it lies farther
     * from the deposit than alert_start_threshold. distanceTo returns meters, so a threshold of
     * 200 with a distance of 350 blocks. A confirmed finish continues in validateOdometerEndTrip.
     */
    private void showDialogFinishTrip(final Address address) {
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        if (sessionCache.getAppSettings().getForce_finish_trip_in_deposit()) {
            LocationPreferences preferences = new LocationPreferences(getActivity());
            LocationObject object = preferences.getLocationObject();
            if (object == null) {
                MessageDialogFragment.newInstance(
                        getString(R.string.dialog_title_warning),
                        getString(R.string.unable_gps_info),
                        null,
                        true
                ).show(getFragmentManager(), "error_gps");
                return;
            }
            Location location = new Location("");
            location.setLatitude(object.getLat());
            location.setLongitude(object.getLng());

            if (location.distanceTo(address.getLocation()) > sessionCache.getAppSettings().getAlert_start_threshold()) {
                String message = getString(R.string.cant_finish_far_from_deposit);
                MessageDialogFragment msg = MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                        message,
                        null,
                        true);
                msg.show(getFragmentManager(), "msg");
                return;
            }
        }

        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.title_dialog_drivin));
        builder.setMessage(R.string.you_sure_finish_trip);
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                validateOdometerEndTrip(address);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Passes when there is no listener or no event types. Otherwise any required event type with a
     * null timestamp fails it; e.g. types [required with timestamp, required without] return
     * false.
     */
    private boolean checkRequiredEventsAreUploaded() {
        if (mVisitsCallBack == null || mVisitsCallBack.onGetDoneEventypes() == null ||
                mVisitsCallBack.onGetDoneEventypes().size() == 0) {
            return true;
        }
        for (EventType eventType : mVisitsCallBack.onGetDoneEventypes()) {
            if (eventType.isRequired() && eventType.getTimestamp() == null)
                return false;
        }
        return true;
    }

    /**
     * Asks first and only opens LoadConfirmationActivity for the given vrt on a yes; the trip
     * start is not resumed from here afterwards.
     */
    private void openConfirmationActivityByTrip(final int vrt) {
        YesNoDialogFragment.newInstance(
                "Drivin",
                getString(R.string.confirm_message),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
                        Intent intent = LoadConfirmationActivity.getIntent(getActivity());
                        intent.putExtra("vrt", vrt);
                        startActivity(intent);
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {
                    }
                },
                getString(R.string.accept),
                getString(R.string.cancel)).show(getFragmentManager(), "validate");
    }

    /**
     * Callback for accept trips
     *
     * @param address
     */
    @Override
    public void onAcceptTrip(Address address) {
        // Esto significa que estamos arrastrando la direccion, entonces no hacemos nada.
        if (mDragListView.isDragEnabled()) {
            return;
        }
        showDialogAcceptTrip(address);
    }

    /**
     * The dialog receives the address and the whole cached list; accepting and rejecting both go
     * to callApiAcceptTrip with the matching flag.
     */
    private void showDialogAcceptTrip(Address address) {
        AcceptTripDialogFragment.newInstance(address,
                SessionCache.getCache(getActivity()).getAddressList(),
                new AcceptTripDialogFragment.OnAccepTripListener() {
                    @Override
                    public void onAccept() {
                        callApiAcceptTrip(true, address);
                    }

                    @Override
                    public void onReject() {
                        callApiAcceptTrip(false, address);
                    }
                }
        ).show(getFragmentManager(), "show");

    }

    /**
     * Posts acceptance or rejection with the route id and the stored coordinates, or 0, 0 when
     * none are stored. Rejecting what RouteUtils.checkIsLastTrip reports as the last trip, decided
     * before the call, sends a successful response to ScenariosActivity in a new, cleared task;
     * other successes reload the plan and show a toast. An unsuccessful response only closes the
     * progress dialog.
     */
    private void callApiAcceptTrip(boolean isAccepted, Address address) {
        JsonObject mainJson = new JsonObject();
        JsonObject coordinates = new JsonObject();

        int organization_id = mVehicle.getOrganizationId();

        LocationPreferences preferences = new LocationPreferences(mContext);
        LocationObject object = preferences.getLocationObject();

        double lat = 0, lng = 0;
        if (object != null) {
            lat = object.getLat();
            lng = object.getLng();
        }

        coordinates.addProperty("lat", lat);
        coordinates.addProperty("lng", lng);

        mainJson.addProperty("is_accepted", isAccepted);
        mainJson.addProperty("vehicle_result", mRouteList.get(0).getId());
        mainJson.add("coordinates", coordinates);

        final boolean isCloseView = !isAccepted && RouteUtils.checkIsLastTrip(
                address, mRouteList.get(0).getAddresses()
        );
        customProgressDialog.show(getFragmentManager(), "drivin_custom_dialog");
        ApiUtils.obtenerCliente(getActivity(), true)
                .acceptTrip(organization_id, address.getVRT(), mainJson)
                .enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            if (isCloseView) {
                                Intent intent = ScenariosActivity.getIntent(getActivity(), mVehicle);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                refresh();
                                Toast.makeText(mContext,
                                        isAccepted ? getString(R.string.msg_trip_accepted) :
                                                getString(R.string.msg_trip_rejected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        t.printStackTrace();
                        customProgressDialog.dismissDialog();
                    }
                });
    }

    /**
     * The first dialog flag is true only when the addresses pass VisitType's guide check and the
     * guide was rejected; the entered values continue to the start-trip checklist check.
     */
    private void showDialogStartTripWithValues(final Address addressToStart, boolean showOnlyStandardGuide) {
        TripOdometerDialog
                .newInstance(
                        VisitType.checkIsLipigas(mRouteList.get(0).getAddresses()) && showOnlyStandardGuide,
                        true,
                        new TripOdometerDialog.OnTripDialog() {
                            @Override
                            public void onOdometerValue(Long odometer, String guide, String density) {

                                checkChecklistSettingBeforeStartTrip(true, addressToStart, odometer, guide, density);
                            }
                        })
                .show(getFragmentManager(), "trip_odometer");
    }

    /**
     * Repeats the open-address check for the trip, then collects an odometer reading when the
     * setting is on, or passes null, before the end-trip checklist check.
     */
    public void validateOdometerEndTrip(final Address a) {
        AppSettings appSettings = SessionCache.getCache(getActivity()).getAppSettings();

        if (appSettings.getCheckCloseEndRoute()) {
            for (Address b : mAddresses) {
                if (b.getVRT() == a.getVRT() && !b.getClosed() && !b.isDeposit()) {
                    Toast.makeText(mContext, getString(R.string.must_close_pending_trip), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        if (appSettings.ismAllowOdometer()) {
            TripOdometerDialog
                    .newInstance(false, false, new TripOdometerDialog.OnTripDialog() {
                        @Override
                        public void onOdometerValue(Long value, String guide, String density) {
                            checkChecklistSettingBeforeEndTrip(false, a, value);
                        }
                    })
                    .show(getFragmentManager(), "trip_odometer");
        } else {
            checkChecklistSettingBeforeEndTrip(false, a, null);
        }
    }


    /**
     * With checklists on, parks the address and odometer in the end-trip fields and opens
     * FormActivity; an OK result resumes at callFinishTripAPiCheckAvailability through
     * onActivityResult. The only caller here passes false, so the code sent is "AET".
     */
    private void checkChecklistSettingBeforeEndTrip(boolean isStartTrip, Address a, Long odometer) {
        if (SessionCache.getCache(getActivity()).getAppSettings().isAllow_checklist()) {
            this.addressEndTrip = a;
            odometerValueEndTrip = odometer;
            Intent i = new Intent(getActivity(), FormActivity.class);
            i.putExtra("code", isStartTrip ? "BST" : "AET");
            i.putExtra("vrt_id", a.getVRT());
            startActivityForResult(i, REQUEST_CODE_CHECKLIST_FOR_ENDTRIPS);
        } else {
            callFinishTripAPiCheckAvailability(a, odometer);
        }
    }

    /**
     * With the availability setting on, the user's yes or no becomes isAvailableNextTrip; without
     * it the value is true.
     */
    public void callFinishTripAPiCheckAvailability(final Address address, Long odometer) {
        SessionCache c = SessionCache.getCache(getActivity());
        if (c.getAppSettings().isAllow_finish_trip_availability()) {
            String message = getString(R.string.available_msg_next_trip);
            YesNoDialogFragment.newInstance(
                    getString(R.string.title_dialog_drivin),
                    message,
                    new YesNoDialogFragment.YesNoDialogListener() {
                        @Override
                        public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                            callFinishTripApiCheckRevisits(address, odometer, true);
                        }

                        @Override
                        public void onYesNoDialogNegativeClick() {
                            callFinishTripApiCheckRevisits(address, odometer, false);
                        }
                    }, getString(R.string.yes), getString(R.string.no)
            ).show(getFragmentManager(), "yesno");
        } else {
            callFinishTripApiCheckRevisits(address, odometer, true);
        }
    }

    /**
     * Offers to move revisits only when the driver is available, the value from
     * RouteUtils.getFirstTripNotStarted is greater than this trip's vrt, and the trip has a
     * revisit. Example: finishing vrt 10 with 11 returned and a revisit present asks; finishing
     * vrt 10 with 10 returned does not, and moveRevisits is false.
     */
    private void callFinishTripApiCheckRevisits(final Address addressToFinish, final Long odometer, final boolean isAvailableNextTrip) {
        if (isAvailableNextTrip
                && RouteUtils.getFirstTripNotStarted(mRouteList.get(0).getAddresses())
                > addressToFinish.getVRT()
                && RouteUtils.checkThereIsRevisitInCurrentTrip(addressToFinish.getVRT(), mRouteList.get(0).getAddresses())) {
            String message = getString(R.string.move_revisits_next_trip);
            YesNoDialogFragment.newInstance(
                    getString(R.string.title_dialog_drivin),
                    message,
                    new YesNoDialogFragment.YesNoDialogListener() {
                        @Override
                        public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                            callFinishTripAPiReal(addressToFinish, odometer, true, isAvailableNextTrip);
                        }

                        @Override
                        public void onYesNoDialogNegativeClick() {
                            callFinishTripAPiReal(addressToFinish, odometer, false, isAvailableNextTrip);
                        }
                    }, getString(R.string.yes), getString(R.string.no)
            ).show(getFragmentManager(), "yesno");
        } else {
            callFinishTripAPiReal(addressToFinish, odometer, false, isAvailableNextTrip);
        }

    }

    /**
     * Posts the trip finish with the route id, odometer (an explicit JSON null when absent),
     * stored coordinates, and the revisit and availability answers. Success reloads the plan and
     * deletes this route's Realm event rows; an unsuccessful response only closes the progress
     * dialog.
     */
    private void callFinishTripAPiReal(final Address addressToFinish, Long odometer, final boolean moveRevisits, final boolean isAvailableNextTrip) {
        SessionCache c = SessionCache.getCache(getActivity());
        JsonObject mainJson = new JsonObject();
        JsonObject coordinates = new JsonObject();

        int organization_id = c.getActiveVehicle().getOrganizationId();

        LocationPreferences preferences = new LocationPreferences(mContext);
        LocationObject object = preferences.getLocationObject();

        double lat = 0, lng = 0;
        if (object != null) {
            lat = object.getLat();
            lng = object.getLng();
        }

        coordinates.addProperty("lat", lat);
        coordinates.addProperty("lng", lng);

        mainJson.addProperty("vehicle_result", mRouteList.get(0).getId());
        if (odometer == null) {
            mainJson.add("odometer", JsonNull.INSTANCE);
        } else {
            mainJson.addProperty("odometer", odometer);
        }
        mainJson.add("coordinates", coordinates);
        mainJson.addProperty("move_revisits", moveRevisits);
        mainJson.addProperty("is_available_next_trip", isAvailableNextTrip);

        customProgressDialog.show(getFragmentManager(), "drivin_custom_dialog");

        ApiUtils.obtenerCliente(getActivity(), true)
                .finishTrip(organization_id, addressToFinish.getVRT(), mainJson)
                .enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            refresh();
                            Toast.makeText(mContext,
                                    getString(R.string.trip_finished), Toast.LENGTH_SHORT).show();
                            deleteEventsRealm(mRouteList.get(0).getId());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        customProgressDialog.dismissDialog();
                        Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                    }
                });
    }

    /**
     * With checklists on, parks all start values in the start-trip fields and opens FormActivity;
     * an OK result replays callStartTripApi through onActivityResult. Otherwise the start API is
     * called now with the deposit check active.
     */
    private void checkChecklistSettingBeforeStartTrip(boolean isStartTrip, Address a, Long odometer,
                                                      String guide, String density) {
        if (SessionCache.getCache(getActivity()).getAppSettings().isAllow_checklist()) {
            this.addressStartTrip = a;
            odometerValueStartTrip = odometer;
            this.manual_guideStartTrip = guide;
            this.densityStartTrip = density;
            Intent i = new Intent(getActivity(), FormActivity.class);
            i.putExtra("code", isStartTrip ? "BST" : "AET");
            i.putExtra("vrt_id", a.getVRT());
            startActivityForResult(i, REQUEST_CODE_CHECKLIST_FOR_STARTTRIPS);
        } else {
            callStartTripApi(a, odometer, guide, density, false);
        }
    }

    private void callStartTripApi(Address addressToStart, Long odometer, final String guide,
                                  final String density, boolean alreadyAskedForDeposit) {
        SessionCache c = SessionCache.getCache(getActivity());
        JsonObject mainJson = new JsonObject();
        JsonObject coordinates = new JsonObject();

        int organization_id = c.getActiveVehicle().getOrganizationId();

        LocationPreferences preferences = new LocationPreferences(mContext);
        LocationObject object = preferences.getLocationObject();

        double lat = 0, lng = 0;
        if (object != null) {
            lat = object.getLat();
            lng = object.getLng();
        }

        coordinates.addProperty("lat", lat);
        coordinates.addProperty("lng", lng);

        // code and custom_1 are sent only when both guide and density are present; if either is
        // null, both go as JSON null, e.g. a guide with no density sends neither.
        mainJson.addProperty("vehicle_result", mRouteList.get(0).getId());
        if (odometer == null) {
            mainJson.add("odometer", JsonNull.INSTANCE);
        } else {
            mainJson.addProperty("odometer", odometer);
        }
        if (guide != null && density != null) {
            mainJson.addProperty("code", guide);
            mainJson.addProperty("custom_1", density);
        } else {
            mainJson.add("code", JsonNull.INSTANCE);
            mainJson.add("custom_1", JsonNull.INSTANCE);
        }
        mainJson.add("coordinates", coordinates);

        // The deposit check comes after the body is built; on this path the body is discarded and
        // rebuilt when the prompt calls back in.
        if (!alreadyAskedForDeposit &&
                ((RoutesActivity)getActivity()).isInDeposit(addressToStart.getVRT())){
            askUserAutomaticStartOrContinueTrip(addressToStart, odometer, guide, density);
            return;
        }

        customProgressDialog.show(getFragmentManager(), "drivin_custom_dialog");

        ApiUtils.obtenerCliente(getActivity(), true)
                .startTrip(organization_id, addressToStart.getVRT(), mainJson)
                .enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        customProgressDialog.dismissDialog();
                        // Success reloads the plan; any other response shows the status code.
                        if (response.isSuccessful()) {
                            refresh();
                            Toast.makeText(mContext,
                                    getString(R.string.msg_trip_started), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Error " + response.code(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        t.printStackTrace();
                        customProgressDialog.dismissDialog();
                    }
                });
    }

    /**
     * Same choice as askUserAutomaticStartOrContinue but for one trip: informs only when automatic
     * start is enabled; otherwise "start now" retries callStartTripApi with the deposit check
     * skipped and "automatically" hands the values to RoutesActivity.forceAutomaticInitTrip.
     */
    private void askUserAutomaticStartOrContinueTrip(Address address, Long odometer, String guide,
                                                     String density){
        if (SessionCache.getCache(getActivity()).getAppSettings().isAllow_automatic_route_start()){
            String message = getString(R.string.in_deposit_detected) + "\n" +
                getString(R.string.trip_start_auto_leaving_deposit);

            MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                    message, null, true ).show(getFragmentManager(), "msg");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.in_deposit_detected) + "\n" +
                getString(R.string.start_trip_now_or_leave_deposit))
                .setTitle(getString(R.string.title_dialog_drivin));
        builder.setPositiveButton(getString(R.string.start_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callStartTripApi(address, odometer, guide, density, true);
            }
        });
        builder.setNeutralButton(getString(R.string.automatically), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((RoutesActivity) getActivity()).forceAutomaticInitTrip(address, odometer, guide, density);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Expand trip
     *
     * @param expand
     * @param tripNumber
     */
    @Override
    public void onExpandTrip(boolean expand, int tripNumber) {
        // The tripNumber argument is compared with each address's getVRT(), not with
        // getTripNumber().
        for (Address a : mAddresses) {
            if (a.getVRT() == tripNumber) {
                a.setCollapsed(!expand);
            }
        }
        addressesAdapter.notifyDataSetChanged();
    }

    /**
     * Go to orders by address
     *
     * @param a
     */
    @Override
    public void onAddressSelected(Address a) {
        // Taps are ignored while the order is being edited.
        if (mDragListView.isDragEnabled())
            return;

        SessionCache sessionCache = SessionCache.getCache(mContext);
        // With force_server_time on, no server time yet (0) blocks opening the address until a
        // sync.
        if (sessionCache.getAppSettings().isForce_server_time() &&
                TimeUtils.getServerTime(getActivity(), false) == 0) {
            MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                    getString(R.string.msg_sync_server), null, true)
                    .show(getFragmentManager(), "message_fragment");
            return;
        }

        // With force_sequence on, an unavailable address that is started, unfinished and open
        // either starts the authorization flow (when the auth-visit setting is on) or shows a
        // not-allowed message; both paths stop here.
        if (sessionCache.getAppSettings().isForce_sequence() && !a.isIs_available()
                && a.getIsStarted() && !a.getIsFinished() && !a.getClosed()) {
            if (sessionCache.getAppSettings().ismAuthVisitSetting()) {
                checkIsAllowed(a);
            } else {
                MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                        getString(R.string.not_allowed), null, true)
                        .show(getFragmentManager(), "message_fragment");
                return;
            }
            return;
        }

        // Once the route is started, a non-deposit address without a scenario id (0) gets one from
        // the server first; the callback calls back into this method, where the now non-zero id
        // lets it pass.
        if (mRouteList.get(0).getIsStarted() && !a.isDeposit()
                && a.getAddressScenarioId() == 0) {
            callApiCreateAddressScenarioId(a, false);
            return;
        }
        sessionCache.setActiveAddress(a);
        sessionCache.setOrdenList(a.getOrders());
        // Checkpoints, deposits, an unstarted route or address, and finished addresses that are
        // not revisits open the info screen; the rest open the orders screen.
        if (a.isCheckpoint() || !mRouteList.get(0).getIsStarted() ||
                a.isDeposit() ||
                !a.getIsStarted() || (a.getIsFinished() && !a.getRevisit())) {
            onAddressInfoSelected(a);
        } else {
            startActivity(OrdenesActivity.getIntent(getActivity(), mVehicle));
        }
        mCallBack.OnSetIconified(true);
    }

    /**
     * Requests the address scenario for the recycler id and route id, stores
     * address_scenario.address_scenario_id on the address and in the cache, then reruns the info
     * or orders handler chosen by openDetail. Errors show the "message" of a JSON error body, else
     * "Error" plus the code.
     */
    private void callApiCreateAddressScenarioId(final Address address, final boolean openDetail) {
        customProgressDialog.show(getFragmentManager(), "progress");
        ApiUtils.obtenerCliente(getActivity(), true)
                .getAddressScenario(mVehicle.getOrganizationId(),
                        address.getmRecyclerId(), mRouteList.get(0).getId())
                .enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        if (getActivity() == null) {
                            return;
                        }
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful() && response.body() != null) {
                            int addressScenarioId = response.body().get("address_scenario")
                                    .getAsJsonObject().get("address_scenario_id").getAsInt();
                            SessionCache sessionCache = SessionCache.getCache(getActivity());
                            address.setAddressScenarioId(addressScenarioId);
                            sessionCache.updateAddressList(address);
                            if (openDetail) {
                                onAddressInfoSelected(address);
                            } else {
                                onAddressSelected(address);
                            }
                        } else {
                            String message = "Error " + response.code();
                            try {
                                JSONObject json = new JSONObject(response.errorBody().string());
                                message = json.getString("message");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                                    message, null, true)
                                    .show(getFragmentManager(), "error");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (getActivity() == null) {
                            return;
                        }
                        customProgressDialog.dismissDialog();
                        Toast.makeText(getActivity(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Applies the same drag, server-time, sequence and scenario-id gates as onAddressSelected, but
     * always ends on the detail screen.
     */
    @Override
    public void onAddressInfoSelected(Address a) {
        if (mDragListView.isDragEnabled())
            return;

        SessionCache sessionCache = SessionCache.getCache(mContext);
        if (sessionCache.getAppSettings().isForce_server_time() &&
                TimeUtils.getServerTime(getActivity(), false) == 0) {
            MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                    getString(R.string.msg_sync_server), null, true)
                    .show(getFragmentManager(), "message_fragment");
            return;
        }

        if (sessionCache.getAppSettings().isForce_sequence() && !a.isIs_available()
                && a.getIsStarted() && !a.getIsFinished() && !a.getClosed()) {
            if (sessionCache.getAppSettings().ismAuthVisitSetting()) {
                checkIsAllowed(a);
            } else {
                MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin),
                        getString(R.string.not_allowed), null, true)
                        .show(getFragmentManager(), "message_fragment");
                return;
            }

            return;
        }

        if (mRouteList.get(0).getIsStarted() && !a.isDeposit()
                && a.getAddressScenarioId() == 0) {
            callApiCreateAddressScenarioId(a, true);
            return;
        }
        goToDetails(sessionCache, a);
        mCallBack.OnSetIconified(true);
    }

    /**
     * The detail screen reads the active address and its orders from SessionCache, so both are set
     * before it starts.
     */
    private void goToDetails(SessionCache sessionCache, Address a) {
        sessionCache.setActiveAddress(a);
        sessionCache.setOrdenList(a.getOrders());
        startActivity(DetailAddressActivity.getIntent(mContext, mVehicle));
    }

    /**
     * Reads pending events from the database, groups them by route id and starts one
     * PostEventsTask per route; showMessage picks the query and is passed on to each task.
     * Example: events for routes 3, 3 and 7 start two tasks, with two and one events.
     */
    public void tryUploadingEvents(boolean showMessage) {
        if (getActivity() == null) {
            return;
        }
        Log.i(TAG, "Uploading events");
        try {
            HashMap<Integer, ArrayList<DrivinEvent>> map = new HashMap<>();
            Cursor cursor;

            if (!showMessage) {
                cursor = mDatabase.getEventsToUpdate();
            } else {
                cursor = mDatabase.getEventsToUpdateAndDontDelete();
            }

            // Agrupar los eventos pendientes por ruta
            while (cursor.moveToNext()) {
                DrivinEvent event = DrivinEvent.getInstanceFromCursor(getActivity(), cursor);
                Integer routeId = event.getRouteId();
                if (!map.containsKey(routeId)) {
                    map.put(routeId, new ArrayList<DrivinEvent>());
                }

                map.get(routeId).add(event);
            }

            // The cursor is closed once all rows are grouped and before any task starts.
            cursor.close();

            try {
                for (Map.Entry<Integer, ArrayList<DrivinEvent>> entry : map.entrySet()) {
                    Integer routeId = entry.getKey();
                    ArrayList<DrivinEvent> events = entry.getValue();

                    if (events.size() > 0) {
                        Log.i(TAG, "Sending " + events.size() + " events for route " + routeId);
                        PostEventsTask task = new PostEventsTask(getActivity(), mVehicle, entry,
                                mDatabase, showMessage);
                        task.execute();
                    }
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("description", e.getLocalizedMessage());
                bundle.putString("vehicle_id", mVehicleId);
                e.printStackTrace();
            }

        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("description", e.getLocalizedMessage());
            bundle.putString("vehicle_id", mVehicleId);
            e.printStackTrace();
        }
    }

    private void filterAddresses() {
    }

    /**
     * Implemented by the host activity; this fragment calls it after each plan load, on
     * sync-status updates and when an address screen opens.
     */
    public interface OnRouteCompleteListener {
        void OnRefreshedRouteList(ArrayList<Route> job);

        void OnSetMenuVisibility(boolean isInitiatedRoute);

        void refreshStatusSyncServer(String text, int color, long oldTime);

        void OnSetIconified(boolean action);

        /**
         * This fragment passes null for the first three values and false for showMessage.
         */
        void OnEventsUpdated(Integer eventId, Integer eventValue, String timestampString,
                             boolean isInitiatedRoute,
                             boolean isFinished, boolean showMessage,
                             Integer vrt, ArrayList<EventType> eventList, ArrayList<Address> addresses);
    }

    /**
     * Implemented by the host activity; supplies the event types whose required entries must have
     * a timestamp before a start.
     */
    public interface OnVisitsfragmentListener {
        ArrayList<EventType> onGetDoneEventypes();
    }


    /**
     * Answers a start-trip broadcast only when the route is started and no start-trip prompt is
     * attached, and only for a deposit that RouteUtils.getValidDepositAddressFromVRT finds for the
     * vrt; a null result shows nothing.
     */
    private void validateInitTripSetting(int vrt) {
        // si la ruta no ha sido iniciada no mostrara nada
        if (!mRouteList.get(0).getIsStarted()) {
            return;
        }
        // si el pop up se esta mostrando no mostrara nada
        if (initTripFromServicePopUp != null && initTripFromServicePopUp.isAdded()) {
            return;
        }
        final Address depositAddress = RouteUtils.getValidDepositAddressFromVRT(vrt, mRouteList.get(0).getAddresses());
        if (depositAddress != null) {
            showQuestionInitTrip(depositAddress);
        }
    }

    /**
     * A yes goes through onActionButtonDepositSelected, so the trip start passes the same checks
     * as tapping the deposit's action.
     */
    private void showQuestionInitTrip(final Address depositAddress) {
        String trip_number_is = (getString(R.string.trip_number_is));
        String question = trip_number_is + ": " + depositAddress.getTripNumber();
        String msg = getString(R.string.deposit_detected_start_trip) + "\n" + question;
        initTripFromServicePopUp = YesNoDialogFragment.newInstance(
                getString(R.string.title_dialog_drivin),
                msg, new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        onActionButtonDepositSelected(depositAddress);
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {
                    }
                },
                getString(R.string.accept),
                getString(R.string.cancel)
        );
        initTripFromServicePopUp.show(getFragmentManager(), "");
    }

    /**
     * Answers a start-route broadcast only when the route is not started and no start-route prompt
     * is attached.
     */
    private void validateInitSetting() {
        // si la ruta ya fue iniciada no mostrara nada
        if (mRouteList.get(0).getIsStarted()) {
            return;
        }
        // si el pop up se esta mostrando no mostrara nada
        if (initRoutFromServicePopUp != null && initRoutFromServicePopUp.isAdded()) {
            return;
        }

        showQuestionInitRoute();
    }

    private void showQuestionInitRoute() {
        String msg = getString(R.string.deposit_detected_start_route);
        initRoutFromServicePopUp =
                YesNoDialogFragment.newInstance(
                        getString(R.string.title_dialog_drivin),
                        msg, new YesNoDialogFragment.YesNoDialogListener() {
                            @Override
                            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                                // Clicking the action button runs whichever listener it holds, so
                                // the prompt's route start goes through the same checks as a
                                // manual tap.
                                mActionButton.performClick();
                            }

                            @Override
                            public void onYesNoDialogNegativeClick() {
                            }
                        },
                        getString(R.string.accept),
                        getString(R.string.cancel)
                );
        initRoutFromServicePopUp.show(getFragmentManager(), "");
    }

    /**
     * Resumes the flow parked before each checklist form; a result other than RESULT_OK drops the
     * pending action, and the parked fields keep their values until the next start or end
     * overwrites them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHECKLIST) {
            if (resultCode == Activity.RESULT_OK) {
                requestLastLocation();
            }
        }
        if (requestCode == REQUEST_CODE_CHECKLIST_FOR_STARTTRIPS) {
            if (resultCode == Activity.RESULT_OK) {
                callStartTripApi(addressStartTrip, odometerValueStartTrip, manual_guideStartTrip, densityStartTrip, false);
            }
        }
        if (requestCode == REQUEST_CODE_CHECKLIST_FOR_ENDTRIPS) {
            if (resultCode == Activity.RESULT_OK) {
                callFinishTripAPiCheckAvailability(addressEndTrip, odometerValueEndTrip);
            }
        }
    }
}
